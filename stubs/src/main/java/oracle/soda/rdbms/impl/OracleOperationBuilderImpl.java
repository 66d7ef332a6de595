// Stands in for the document-store library's operation builder class, which can't be had here. The key
// conditions go to SQL (as parameters); the query-by-example filter, skip and limit are applied to the rows.
package oracle.soda.rdbms.impl;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;

import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;

public class OracleOperationBuilderImpl implements OracleOperationBuilder
{
  /** The error code of a version mismatch, which the REST handler turns into 412. */
  static final int VERSION_MISMATCH = 1465;

  private static final List<String> PATCH_OPERATIONS =
    Arrays.asList("add", "remove", "replace", "move", "copy", "test");

  private final OracleCollectionImpl coll;
  private String key;
  private Set<String> keys;
  private QueryFilter filter;
  private long skip = 0;
  private int limit = -1;
  private boolean headerOnly = false;
  private String version;
  private boolean errorOnVersionMismatch = false;
  private String startKey;
  private boolean ascending = true;
  private boolean startInclusive = true;
  private String since;
  private String until;
  private boolean sinceInclusive = false;
  private String lastModified;
  private JsonObject projection;

  OracleOperationBuilderImpl(OracleCollectionImpl coll)
  {
    this.coll = coll;
  }

  public OracleOperationBuilder key(String key)
  {
    this.key = key;
    return this;
  }

  public OracleOperationBuilder keys(Set<String> keys)
  {
    this.keys = keys;
    return this;
  }

  public OracleOperationBuilder filter(OracleDocument qbe) throws OracleException
  {
    this.filter = new QueryFilter(OracleDatabaseImpl.parseObject(qbe.getContentAsString()));
    return this;
  }

  public OracleOperationBuilder skip(long n)
  {
    this.skip = n;
    return this;
  }

  /** A negative limit means none. */
  public OracleOperationBuilder limit(int n)
  {
    this.limit = n;
    return this;
  }

  public OracleOperationBuilder headerOnly()
  {
    this.headerOnly = true;
    return this;
  }

  public OracleOperationBuilder version(String version)
  {
    this.version = version;
    return this;
  }

  public OracleOperationBuilder errorOnVersionMismatch()
  {
    this.errorOnVersionMismatch = true;
    return this;
  }

  /** Documents from the start key on, in key order; an empty start key starts at the first. */
  public OracleOperationBuilder startKey(String key, Boolean ascending, Boolean inclusive)
  {
    this.startKey = key;
    this.ascending = (ascending == null || ascending);
    this.startInclusive = (inclusive == null || inclusive);
    return this;
  }

  /** Documents last modified after since (or at it, when inclusive) and not after until. */
  public OracleOperationBuilder timeRange(String since, String until, Boolean inclusiveSince)
    throws OracleException
  {
    this.since = (since == null) ? null : OracleCollectionImpl.normalizeTime(since);
    this.until = (until == null) ? null : OracleCollectionImpl.normalizeTime(until);
    this.sinceInclusive = (inclusiveSince != null && inclusiveSince);
    return this;
  }

  public OracleOperationBuilder lastModified(String ts)
  {
    this.lastModified = ts;
    return this;
  }

  /** Returns only the fields named (with true) in the projection. */
  public OracleOperationBuilder project(OracleDocument proj) throws OracleException
  {
    JsonObject fields = OracleDatabaseImpl.parseObject(proj.getContentAsString());
    for (Map.Entry<String, JsonValue> field : fields.entrySet())
      if (field.getValue() != JsonValue.TRUE)
        throw new OracleException("A projection names the fields to return with true: " + field.getKey());
    this.projection = fields;
    return this;
  }

  /** The SQL text is not shown. */
  public OracleOperationBuilder returnQuery(boolean show)
  {
    return this;
  }

  /** All rows are read, so the hint changes nothing. */
  public OracleOperationBuilder firstRowsHint(int n)
  {
    return this;
  }

  public OracleOperationBuilder asOfTimestamp(String ts) throws OracleException
  {
    throw new OracleException("Flashback queries are not supported", new UnsupportedOperationException());
  }

  public OracleOperationBuilder asOfScn(long scn) throws OracleException
  {
    throw new OracleException("Flashback queries are not supported", new UnsupportedOperationException());
  }

  public OracleOperationBuilder eJSON() throws OracleException
  {
    throw new OracleException("Binary JSON is not supported", new UnsupportedOperationException());
  }

  // ---- reads

  public OracleCursor getCursor() throws OracleException
  {
    Iterator<OracleDocumentImpl> docs = select(true).iterator();
    return new OracleCursor()
    {
      public OracleDocument next()
      {
        return docs.hasNext() ? docs.next() : null;
      }

      // The body is empty here because select has already read every row into a list. The
      // library's cursor keeps database resources open until close releases them.
      public void close() throws IOException
      {
      }
    };
  }

  public OracleDocument getOne() throws OracleException
  {
    List<OracleDocumentImpl> docs = select(true);
    return docs.isEmpty() ? null : docs.get(0);
  }

  public long count() throws OracleException
  {
    return select(false).size();
  }

  // ---- writes

  public int remove() throws OracleException
  {
    coll.checkWritable();
    List<OracleDocumentImpl> docs = select(true);
    for (OracleDocumentImpl doc : docs)
      coll.delete(doc.getKey());
    return docs.size();
  }

  /** Replaces the document of the key; null when there is none (or its version differs). */
  public OracleDocument replaceOneAndGet(OracleDocument doc) throws OracleException
  {
    coll.checkWritable();
    OracleDocumentImpl old = one();
    if (old == null)
      return null;
    return coll.update(old, doc.getContentAsByteArray(), doc.getMediaType());
  }

  /** Applies a JSON Patch (RFC 6902) to the document of the key. */
  public OracleDocument patchOneAndGet(OracleDocument patch) throws OracleException
  {
    return changeOne(patch, false);
  }

  /** Applies a JSON merge patch (RFC 7396) to the document of the key. */
  public OracleDocument mergeOneAndGet(OracleDocument patch) throws OracleException
  {
    return changeOne(patch, true);
  }

  public WriteResult patch(OracleDocument patch) throws OracleException
  {
    return changeAll(patch, false);
  }

  public WriteResult merge(OracleDocument patch) throws OracleException
  {
    return changeAll(patch, true);
  }

  private OracleDocument changeOne(OracleDocument patch, boolean merge) throws OracleException
  {
    JsonValue change = readChange(patch, merge);
    coll.checkWritable();
    OracleDocumentImpl old = one();
    if (old == null)
      return null;
    try {
      return coll.update(old, apply(change, old, merge), OracleDatabaseImpl.JSON_TYPE);
    }
    catch (JsonException e) {
      throw new OracleException("The patch does not apply: " + e.getMessage(), e);
    }
  }

  /** Every matching document is processed; those the patch applies to are counted as successful. */
  private WriteResult changeAll(OracleDocument patch, boolean merge) throws OracleException
  {
    JsonValue change = readChange(patch, merge);
    coll.checkWritable();
    List<OracleDocumentImpl> docs = select(true);
    long done = 0;
    for (OracleDocumentImpl doc : docs) {
      byte[] content;
      try {
        content = apply(change, doc, merge);
      }
      catch (JsonException e) {
        continue;
      }
      coll.update(doc, content, OracleDatabaseImpl.JSON_TYPE);
      done++;
    }
    return new WriteResult(docs.size(), done);
  }

  private static JsonValue readChange(OracleDocument patch, boolean merge) throws OracleException
  {
    JsonValue change = OracleDatabaseImpl.parse(patch.getContentAsString());
    if (merge)
      return change;
    if (change.getValueType() != JsonValue.ValueType.ARRAY)
      throw new OracleException("A JSON Patch is an array of operations");
    for (JsonValue op : change.asJsonArray()) {
      JsonValue name = (op instanceof JsonObject) ? op.asJsonObject().get("op") : null;
      if (!(name instanceof JsonString) || !PATCH_OPERATIONS.contains(((JsonString)name).getString()) ||
          !(op.asJsonObject().get("path") instanceof JsonString))
        throw new OracleException("Invalid JSON Patch operation " + op);
    }
    return change;
  }

  private static byte[] apply(JsonValue change, OracleDocumentImpl doc, boolean merge)
    throws OracleException
  {
    JsonValue target = OracleCollectionImpl.parse(doc.getContentAsByteArray());
    JsonValue result = merge ? Json.createMergePatch(change).apply(target)
                             : Json.createPatch(change.asJsonArray()).apply((JsonStructure)target);
    return OracleCollectionImpl.toBytes(result);
  }

  /** The one document of the key, with its content; null when none or its version differs. */
  private OracleDocumentImpl one() throws OracleException
  {
    if (key == null)
      throw new OracleException("A key is needed to change one document");
    boolean wasHeaderOnly = headerOnly;
    headerOnly = false;
    List<OracleDocumentImpl> docs = select(true);
    headerOnly = wasHeaderOnly;
    return docs.isEmpty() ? null : docs.get(0);
  }

  /**
   * The matching documents in key order. Key, start key, times and collection are SQL
   * parameters; version, filter, and (when paged) skip and limit are applied to the rows read.
   */
  private List<OracleDocumentImpl> select(boolean paged) throws OracleException
  {
    List<String> params = new ArrayList<String>();
    StringBuilder sql = new StringBuilder(
      "SELECT ID, DOC_VERSION, CREATED, LAST_MODIFIED, MEDIA_TYPE, CONTENT FROM SODA_DOCUMENT WHERE COLL = ?");
    params.add(coll.name);
    if (key != null) {
      sql.append(" AND ID = ?");
      params.add(key);
    }
    if (keys != null) {
      if (keys.isEmpty())
        return new ArrayList<OracleDocumentImpl>();
      sql.append(" AND ID IN (?").append(", ?".repeat(keys.size() - 1)).append(")");
      params.addAll(keys);
    }
    if (startKey != null && !startKey.isEmpty()) {
      sql.append(" AND ID ").append(ascending ? ">" : "<").append(startInclusive ? "= ?" : " ?");
      params.add(startKey);
    }
    if (since != null) {
      sql.append(" AND LAST_MODIFIED ").append(sinceInclusive ? ">= ?" : "> ?");
      params.add(since);
    }
    if (until != null) {
      sql.append(" AND LAST_MODIFIED <= ?");
      params.add(until);
    }
    if (lastModified != null) {
      sql.append(" AND LAST_MODIFIED = ?");
      params.add(lastModified);
    }
    sql.append(ascending ? " ORDER BY ID" : " ORDER BY ID DESC");

    List<OracleDocumentImpl> docs = new ArrayList<OracleDocumentImpl>();
    long skipped = 0;
    try (PreparedStatement ps = coll.db.connection().prepareStatement(sql.toString())) {
      for (int i = 0; i < params.size(); i++)
        ps.setString(i + 1, params.get(i));
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next() && !(paged && limit >= 0 && docs.size() >= limit)) {
          OracleDocumentImpl doc = new OracleDocumentImpl(rs.getString(1), rs.getString(2), rs.getString(3),
                                                          rs.getString(4), rs.getString(5), rs.getBytes(6));
          if (version != null && !version.equals(doc.getVersion())) {
            if (errorOnVersionMismatch)
              throw new OracleException("Document " + doc.getKey() + " has another version",
                new SQLException("Version mismatch", "72000", VERSION_MISMATCH));
            continue;
          }
          if (filter != null && !(isJson(doc) && filter.matches(OracleCollectionImpl.parse(doc.content))))
            continue;
          if (paged && skipped < skip) {
            skipped++;
            continue;
          }
          docs.add(shape(doc));
        }
      }
    }
    catch (SQLException e) {
      throw new OracleException(e.getMessage(), e);
    }
    return docs;
  }

  private static boolean isJson(OracleDocumentImpl doc)
  {
    return doc.getMediaType() == null || doc.getMediaType().equalsIgnoreCase(OracleDatabaseImpl.JSON_TYPE);
  }

  /** Drops the content for header-only reads, or keeps the projected fields. */
  private OracleDocumentImpl shape(OracleDocumentImpl doc) throws OracleException
  {
    byte[] content = doc.content;
    if (headerOnly)
      content = null;
    else if (projection != null && isJson(doc)) {
      JsonValue value = OracleCollectionImpl.parse(content);
      JsonObject out = JsonValue.EMPTY_JSON_OBJECT;
      for (String path : projection.keySet())
        out = merge(out, pick(value, path.split("\\."), 0));
      content = OracleCollectionImpl.toBytes(out);
    }
    return new OracleDocumentImpl(doc.key, doc.version, doc.created, doc.lastModified, doc.mediaType, content);
  }

  /** The value at the dotted path inside objects of the same nesting; empty when the path is missing. */
  private static JsonObject pick(JsonValue from, String[] steps, int i)
  {
    if (from.getValueType() != JsonValue.ValueType.OBJECT || !from.asJsonObject().containsKey(steps[i]))
      return JsonValue.EMPTY_JSON_OBJECT;
    JsonValue value = from.asJsonObject().get(steps[i]);
    if (i < steps.length - 1) {
      value = pick(value, steps, i + 1);
      if (value.asJsonObject().isEmpty())
        return JsonValue.EMPTY_JSON_OBJECT;
    }
    return Json.createObjectBuilder().add(steps[i], value).build();
  }

  /** The members of both, objects under the same name merged in turn. */
  private static JsonObject merge(JsonObject a, JsonObject b)
  {
    JsonObjectBuilder out = Json.createObjectBuilder(a);
    for (Map.Entry<String, JsonValue> m : b.entrySet()) {
      JsonValue old = a.get(m.getKey());
      boolean objects = old != null && old.getValueType() == JsonValue.ValueType.OBJECT &&
                        m.getValue().getValueType() == JsonValue.ValueType.OBJECT;
      out.add(m.getKey(), objects ? merge(old.asJsonObject(), m.getValue().asJsonObject()) : m.getValue());
    }
    return out.build();
  }
}
