// Stands in for the document-store library's database class, which can't be had here. It keeps
// collections, documents and index specifications in three tables of the JDBC connection it is given.
package oracle.soda.rdbms.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.soda.OracleCollection;
import oracle.soda.OracleDatabaseAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleDocumentFactory;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.cache.DescriptorCache;

public class OracleDatabaseImpl implements OracleDocumentFactory
{
  static final String JSON_TYPE = "application/json";

  private static final String[] SCHEMA = {
    "CREATE TABLE IF NOT EXISTS SODA_COLLECTION (NAME VARCHAR(255) PRIMARY KEY, METADATA CLOB)",
    "CREATE TABLE IF NOT EXISTS SODA_DOCUMENT (COLL VARCHAR(255) NOT NULL, ID VARCHAR(255) NOT NULL, " +
      "DOC_VERSION VARCHAR(64), CREATED VARCHAR(32), LAST_MODIFIED VARCHAR(32), MEDIA_TYPE VARCHAR(255), " +
      "CONTENT BLOB, PRIMARY KEY (COLL, ID))",
    "CREATE TABLE IF NOT EXISTS SODA_INDEX (COLL VARCHAR(255) NOT NULL, NAME VARCHAR(255) NOT NULL, " +
      "SPEC CLOB, PRIMARY KEY (COLL, NAME))"
  };

  final Connection conn;
  private final JsonFactoryProvider jProvider;
  private boolean schemaReady = false;

  /** The cache, metrics and the three flags the handler passes change nothing here. */
  public OracleDatabaseImpl(Connection conn, DescriptorCache cache, MetricsCollector metrics,
                            boolean a, boolean b, JsonFactoryProvider jProvider, boolean c)
  {
    this.conn = conn;
    this.jProvider = jProvider;
  }

  public JsonFactoryProvider getJsonFactoryProvider()
  {
    return jProvider;
  }

  /** Creates the tables on first use by this object. */
  Connection connection() throws OracleException
  {
    if (!schemaReady) {
      try (Statement st = conn.createStatement()) {
        for (String ddl : SCHEMA)
          st.execute(ddl);
      }
      catch (SQLException e) {
        throw new OracleException(e.getMessage(), e);
      }
      schemaReady = true;
    }
    return conn;
  }

  /** Commits a change the caller never commits (collections, indexes, truncate). */
  void commitDefinition() throws SQLException
  {
    if (!conn.getAutoCommit())
      conn.commit();
  }

  public OracleDatabaseAdmin admin()
  {
    return new OracleDatabaseAdmin()
    {
      public List<String> getCollectionNames() throws OracleException
      {
        return names(-1, 0, null);
      }

      public List<String> getCollectionNames(int limit) throws OracleException
      {
        return names(limit, 0, null);
      }

      public List<String> getCollectionNames(int limit, int skip) throws OracleException
      {
        return names(limit, skip, null);
      }

      public List<String> getCollectionNames(int limit, String startName) throws OracleException
      {
        return names(limit, 0, startName);
      }
    };
  }

  /** Collection names in name order, from startName (inclusive) on, after skip, at most limit. */
  private List<String> names(int limit, int skip, String startName) throws OracleException
  {
    List<String> names = new ArrayList<String>();
    String sql = "SELECT NAME FROM SODA_COLLECTION WHERE NAME >= ? ORDER BY NAME";
    try (PreparedStatement ps = connection().prepareStatement(sql)) {
      ps.setString(1, startName == null ? "" : startName);
      try (ResultSet rs = ps.executeQuery()) {
        for (int row = 0; rs.next() && (limit < 0 || names.size() < limit); row++) {
          if (row >= skip)
            names.add(rs.getString(1));
        }
      }
    }
    catch (SQLException e) {
      throw new OracleException(e.getMessage(), e);
    }
    return names;
  }

  /** The collection, or null when there is none of that name. */
  public OracleCollection openCollection(String name) throws OracleException
  {
    String sql = "SELECT METADATA FROM SODA_COLLECTION WHERE NAME = ?";
    try (PreparedStatement ps = connection().prepareStatement(sql)) {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next())
          return null;
        return new TableCollectionImpl(this, name, parseObject(rs.getString(1)));
      }
    }
    catch (SQLException e) {
      throw new OracleException(e.getMessage(), e);
    }
  }

  /**
   * The descriptor and mode are dropped here, so the new collection gets only default metadata.
   * The library builds the collection from the descriptor it is given.
   */
  public OracleCollection createCollection(String name, CollectionDescriptor desc, String mode)
    throws OracleException
  {
    return createCollection(name, (String)null, mode);
  }

  /**
   * Creates the collection with its metadata (defaults for what is not given); returns null
   * when the collection already exists.
   */
  public OracleCollection createCollection(String name, String metadata, String mode)
    throws OracleException
  {
    if (name == null || name.isEmpty())
      throw new OracleException("A collection needs a name");
    if (openCollection(name) != null)
      return null;
    JsonObject meta = OracleCollectionImpl.completeMetadata(
      metadata == null ? JsonValue.EMPTY_JSON_OBJECT : parseObject(metadata));
    String sql = "INSERT INTO SODA_COLLECTION (NAME, METADATA) VALUES (?, ?)";
    try (PreparedStatement ps = connection().prepareStatement(sql)) {
      ps.setString(1, name);
      ps.setString(2, meta.toString());
      ps.executeUpdate();
      commitDefinition();
    }
    catch (SQLException e) {
      throw new OracleException(e.getMessage(), e);
    }
    return new TableCollectionImpl(this, name, meta);
  }

  public OracleDocument createDocumentFromStream(InputStream content) throws OracleException
  {
    return createDocumentFromStream(null, content, null);
  }

  /** A document not yet stored; a null media type means JSON. */
  public OracleDocument createDocumentFromStream(String key, InputStream content, String mediaType)
    throws OracleException
  {
    try {
      byte[] bytes = (content == null) ? null : content.readAllBytes();
      return new OracleDocumentImpl(key, null, null, null,
                                    mediaType == null ? JSON_TYPE : mediaType, bytes);
    }
    catch (IOException e) {
      throw new OracleException(e.getMessage(), e);
    }
  }

  public OracleDocument createDocumentFromString(String content) throws OracleException
  {
    return new OracleDocumentImpl(null, null, null, null, JSON_TYPE,
                                  content == null ? null : content.getBytes(StandardCharsets.UTF_8));
  }

  public String getAsOfTimestamp() throws OracleException
  {
    throw new OracleException("Flashback queries are not supported", new UnsupportedOperationException());
  }

  public long getAsOfScn() throws OracleException
  {
    throw new OracleException("Flashback queries are not supported", new UnsupportedOperationException());
  }

  /** Reads JSON text that must be an object; anything else is a request error. */
  static JsonObject parseObject(String text) throws OracleException
  {
    JsonValue value = parse(text);
    if (value.getValueType() != JsonValue.ValueType.OBJECT)
      throw new OracleException("A JSON object is needed");
    return value.asJsonObject();
  }

  static JsonValue parse(String text) throws OracleException
  {
    if (text == null)
      throw new OracleException("No JSON content");
    try (JsonReader reader = Json.createReader(new StringReader(text))) {
      return reader.readValue();
    }
    catch (JsonException e) {
      throw new OracleException("Invalid JSON: " + e.getMessage(), e);
    }
  }
}
