// Stands in for the document-store library's collection class, which can't be had here. Documents
// are rows of SODA_DOCUMENT keyed by collection name and key; the metadata is a JSON object.
package oracle.soda.rdbms.impl;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import oracle.soda.OracleCollection;
import oracle.soda.OracleCollectionAdmin;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;

public class OracleCollectionImpl implements OracleCollection, OracleCollectionAdmin
{
  /** Fixed width, so that the text sorts in time order. */
  private static final DateTimeFormatter TIME_FORMAT =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

  private static final JsonObject DEFAULT_METADATA = Json.createObjectBuilder()
    .add("keyColumn", Json.createObjectBuilder().add("assignmentMethod", "UUID"))
    .add("readOnly", false)
    .build();

  final OracleDatabaseImpl db;
  final String name;
  private final JsonObject metadata;

  OracleCollectionImpl(OracleDatabaseImpl db, String name, JsonObject metadata)
  {
    this.db = db;
    this.name = name;
    this.metadata = metadata;
  }

  /** The given metadata over the defaults; a key assignment other than UUID or CLIENT is refused. */
  static JsonObject completeMetadata(JsonObject given) throws OracleException
  {
    try {
      JsonObject meta = Json.createMergePatch(given).apply(DEFAULT_METADATA).asJsonObject();
      String method = meta.getJsonObject("keyColumn").getString("assignmentMethod");
      // The SODA library also accepts other assignment methods, such as GUID and SEQUENCE; this
      // stub refuses every method but UUID and CLIENT.
      if (!method.equals("UUID") && !method.equals("CLIENT"))
        throw new OracleException("Unsupported key assignment method " + method);
      meta.getBoolean("readOnly");
      return meta;
    }
    catch (ClassCastException | NullPointerException e) {
      throw new OracleException("Invalid collection metadata " + given, e);
    }
  }

  public OracleCollectionAdmin admin()
  {
    return this;
  }

  public OracleOperationBuilder find()
  {
    return new OracleOperationBuilderImpl(this);
  }

  // ---- administration

  public String getName()
  {
    return name;
  }

  public OracleDocument getMetadata() throws OracleException
  {
    return db.createDocumentFromString(metadata.toString());
  }

  /**
   * A JSON schema of the stored JSON documents: each field's type (several when the documents
   * differ), an object's fields nested the same way. Null while there are none.
   */
  public OracleDocument getDataGuide() throws OracleException
  {
    JsonObject schema = null;
    OracleCursor docs = find().getCursor();
    for (OracleDocument doc = docs.next(); doc != null; doc = docs.next())
      if (doc.getMediaType() == null || doc.getMediaType().equalsIgnoreCase(OracleDatabaseImpl.JSON_TYPE))
        schema = schema(schema, parse(doc.getContentAsByteArray()));
    return (schema == null) ? null : db.createDocumentFromString(schema.toString());
  }

  /** The schema of the values before (null for none) with this value's added. */
  private static JsonObject schema(JsonObject seen, JsonValue value)
  {
    JsonValue.ValueType vt = value.getValueType();
    JsonString type = Json.createValue((vt == JsonValue.ValueType.TRUE || vt == JsonValue.ValueType.FALSE)
                                       ? "boolean" : vt.name().toLowerCase());
    JsonValue types = (seen == null) ? type : seen.get("type");
    if (types instanceof JsonString && !types.equals(type))
      types = Json.createArrayBuilder().add(types).build();
    if (types instanceof JsonArray && !types.asJsonArray().contains(type))
      types = Json.createArrayBuilder(types.asJsonArray()).add(type).build();
    JsonObjectBuilder out = Json.createObjectBuilder((seen == null) ? JsonValue.EMPTY_JSON_OBJECT : seen);
    out.add("type", types);
    if (vt == JsonValue.ValueType.OBJECT) {
      JsonObject fields = (seen == null || !seen.containsKey("properties")) ? JsonValue.EMPTY_JSON_OBJECT
                                                                            : seen.getJsonObject("properties");
      JsonObjectBuilder props = Json.createObjectBuilder(fields);
      for (Map.Entry<String, JsonValue> field : value.asJsonObject().entrySet())
        props.add(field.getKey(), schema(fields.getJsonObject(field.getKey()), field.getValue()));
      out.add("properties", props);
    }
    return out.build();
  }

  public boolean isReadOnly()
  {
    return metadata.getBoolean("readOnly");
  }

  /** Documents of any media type are taken when the metadata names a media type column. */
  public boolean isHeterogeneous()
  {
    return metadata.containsKey("mediaTypeColumn");
  }

  public boolean hasClientAssignedKeys()
  {
    return metadata.getJsonObject("keyColumn").getString("assignmentMethod").equals("CLIENT");
  }

  public boolean isDualityViewBased()
  {
    return false;
  }

  public boolean isBinary()
  {
    return false;
  }

  public void drop() throws OracleException
  {
    execute("DELETE FROM SODA_DOCUMENT WHERE COLL = ?", name);
    execute("DELETE FROM SODA_INDEX WHERE COLL = ?", name);
    execute("DELETE FROM SODA_COLLECTION WHERE NAME = ?", name);
    commitDefinition();
  }

  public void truncate() throws OracleException
  {
    checkWritable();
    execute("DELETE FROM SODA_DOCUMENT WHERE COLL = ?", name);
    commitDefinition();
  }

  /** Records the index specification under its name; a second index of the same name is refused. */
  public void createIndex(OracleDocument spec) throws OracleException
  {
    String index = indexName(spec);
    if (execute("SELECT 1 FROM SODA_INDEX WHERE COLL = ? AND NAME = ?", name, index) > 0)
      throw new OracleException("Index " + index + " already exists");
    // Only the specification is stored. Unlike the SODA library, this builds no database index, so
    // finds scan all documents of the collection.
    execute("INSERT INTO SODA_INDEX (COLL, NAME, SPEC) VALUES (?, ?, ?)", name, index, spec.getContentAsString());
    commitDefinition();
  }

  /** Drops the index named in the specification; dropping an absent index does nothing. */
  public void dropIndex(OracleDocument spec) throws OracleException
  {
    execute("DELETE FROM SODA_INDEX WHERE COLL = ? AND NAME = ?", name, indexName(spec));
    commitDefinition();
  }

  private static String indexName(OracleDocument spec) throws OracleException
  {
    JsonObject ispec = OracleDatabaseImpl.parseObject(spec.getContentAsString());
    if (ispec.get("name") == null || ispec.get("name").getValueType() != JsonValue.ValueType.STRING)
      throw new OracleException("An index specification needs a \"name\" string");
    return ispec.getString("name");
  }

  // ---- writes

  public OracleDocument insertAndGet(OracleDocument doc) throws OracleException
  {
    checkWritable();
    return insert(doc);
  }

  public OracleDocument insertAndGet(OracleDocument doc, Map<String, String> options)
    throws OracleException
  {
    checkOptions(options);
    return insertAndGet(doc);
  }

  /** Reads all documents first, so that an invalid one inserts none. */
  public List<OracleDocument> insertAndGet(Iterator<OracleDocument> docs) throws OracleException
  {
    checkWritable();
    List<OracleDocument> input = new ArrayList<OracleDocument>();
    while (docs.hasNext()) {
      OracleDocument doc = docs.next();
      if (doc == null)
        throw new OracleException("Invalid document at position " + input.size());
      checkContent(doc.getContentAsByteArray(), doc.getMediaType());
      input.add(doc);
    }
    List<OracleDocument> result = new ArrayList<OracleDocument>(input.size());
    for (OracleDocument doc : input)
      result.add(store(doc));
    return result;
  }

  public List<OracleDocument> insertAndGet(Iterator<OracleDocument> docs, Map<String, String> options)
    throws OracleException
  {
    checkOptions(options);
    return insertAndGet(docs);
  }

  /** Inserts, or replaces the document of the same key (client-assigned keys only). */
  public OracleDocument saveAndGet(OracleDocument doc) throws OracleException
  {
    checkWritable();
    if (!hasClientAssignedKeys())
      return insert(doc);
    OracleDocumentImpl old = (OracleDocumentImpl)find().key(doc.getKey()).getOne();
    if (old == null)
      return insert(doc);
    return update(old, doc.getContentAsByteArray(), doc.getMediaType());
  }

  private void checkOptions(Map<String, String> options) throws OracleException
  {
    if (options != null && "eJSON".equalsIgnoreCase(options.get("format")))
      throw new OracleException("Binary JSON is not supported", new UnsupportedOperationException());
  }

  void checkWritable() throws OracleException
  {
    if (isReadOnly())
      throw new OracleException("Collection " + name + " is read-only", new SecurityException());
  }

  /** JSON content must be a JSON object; other media types only in heterogeneous collections. */
  void checkContent(byte[] content, String mediaType) throws OracleException
  {
    if (mediaType != null && !mediaType.equalsIgnoreCase(OracleDatabaseImpl.JSON_TYPE)) {
      if (!isHeterogeneous())
        throw new OracleException("Collection " + name + " takes JSON documents only");
      return;
    }
    if (content == null || parse(content).getValueType() != JsonValue.ValueType.OBJECT)
      throw new OracleException("A JSON document must be an object");
  }

  private OracleDocument insert(OracleDocument doc) throws OracleException
  {
    checkContent(doc.getContentAsByteArray(), doc.getMediaType());
    return store(doc);
  }

  /** Inserts a document whose content has been checked. */
  private OracleDocument store(OracleDocument doc) throws OracleException
  {
    byte[] content = doc.getContentAsByteArray();
    String key = doc.getKey();
    if (hasClientAssignedKeys()) {
      if (key == null || key.isEmpty())
        throw new OracleException("Collection " + name + " needs a key for each document");
      if (find().key(key).headerOnly().getOne() != null)
        throw new OracleException("A document with key " + key + " already exists");
    }
    else {
      key = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
    String now = now();
    String version = version(content);
    execute("INSERT INTO SODA_DOCUMENT (COLL, ID, DOC_VERSION, CREATED, LAST_MODIFIED, MEDIA_TYPE, CONTENT) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?)", name, key, version, now, now, doc.getMediaType(), content);
    return new OracleDocumentImpl(key, version, now, now, doc.getMediaType(), null);
  }

  /** Writes new content over a stored document; returns the new header. */
  OracleDocumentImpl update(OracleDocumentImpl old, byte[] content, String mediaType)
    throws OracleException
  {
    checkWritable();
    checkContent(content, mediaType);
    String now = now();
    String version = version(content);
    execute("UPDATE SODA_DOCUMENT SET DOC_VERSION = ?, LAST_MODIFIED = ?, MEDIA_TYPE = ?, CONTENT = ? " +
            "WHERE COLL = ? AND ID = ?", version, now, mediaType, content, name, old.getKey());
    return new OracleDocumentImpl(old.getKey(), version, old.getCreatedOn(), now, mediaType, null);
  }

  void delete(String key) throws OracleException
  {
    checkWritable();
    execute("DELETE FROM SODA_DOCUMENT WHERE COLL = ? AND ID = ?", name, key);
  }

  /**
   * Runs a statement with its parameters (text, or bytes); returns the count of rows changed, or
   * for a SELECT 1 when it finds a row.
   */
  private int execute(String sql, Object... params) throws OracleException
  {
    try (PreparedStatement ps = db.connection().prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        if (params[i] instanceof byte[])
          ps.setBytes(i + 1, (byte[])params[i]);
        else
          ps.setString(i + 1, (String)params[i]);
      }
      if (sql.startsWith("SELECT")) {
        try (ResultSet rs = ps.executeQuery()) {
          return rs.next() ? 1 : 0;
        }
      }
      return ps.executeUpdate();
    }
    catch (SQLException e) {
      throw new OracleException(e.getMessage(), e);
    }
  }

  private void commitDefinition() throws OracleException
  {
    try {
      db.commitDefinition();
    }
    catch (SQLException e) {
      throw new OracleException(e.getMessage(), e);
    }
  }

  static String now()
  {
    return TIME_FORMAT.format(Instant.now());
  }

  /** The instant of a time given by a client, in the stored form. */
  static String normalizeTime(String time) throws OracleException
  {
    try {
      return TIME_FORMAT.format(Instant.parse(time));
    }
    catch (RuntimeException e) {
      throw new OracleException("Invalid time " + time, e);
    }
  }

  /** The version is a digest of the content, so it changes whenever the content does. */
  private static String version(byte[] content)
  {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(content == null ? new byte[0] : content);
      return String.format("%064X", new BigInteger(1, digest));
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Reads JSON bytes in any Unicode encoding (below 4 bytes, which can't tell it, in UTF-8). */
  static JsonValue parse(byte[] content) throws OracleException
  {
    if (content.length < 4)
      return OracleDatabaseImpl.parse(new String(content, StandardCharsets.UTF_8));
    try (JsonReader reader = Json.createReader(new ByteArrayInputStream(content))) {
      return reader.readValue();
    }
    catch (JsonException e) {
      throw new OracleException("Invalid JSON: " + e.getMessage(), e);
    }
  }

  static byte[] toBytes(JsonValue value)
  {
    return value.toString().getBytes(StandardCharsets.UTF_8);
  }
}
