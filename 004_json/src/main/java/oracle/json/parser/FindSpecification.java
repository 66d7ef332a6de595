/*
 * Parses a request body into either a key set or a filter with an optional patch, merge and
 * projection. The constructor reads one JSON value and requires an object. If $keys is present, it
 * must be the only member and an array of strings. $patch, $merge and $project are then each kept
 * as their JSON text, or null when absent. isFilter is true when there is no key list, and
 * requires_12_2 is true when any of the three is present.
 */
package oracle.json.parser;

import java.io.InputStream;
import java.util.HashSet;

import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import oracle.json.common.JsonFactoryProvider;

/**
 * Reads a query specification: a JSON object that is either a key list
 * <code>{"$keys":["k1","k2"]}</code> or a filter, whose conditions may come with a
 * <code>"$patch"</code> (JSON Patch array), a <code>"$merge"</code> (merge patch object)
 * and a <code>"$project"</code> (object of the fields to return).
 */
public class FindSpecification
{
  /**
   * Null means the specification is a filter rather than a key list.
   */
  private HashSet<String> keys = null;
  private String patch = null;
  private String merge = null;
  private String projection = null;

  public FindSpecification(InputStream body, JsonFactoryProvider jProvider)
    throws QueryException
  {
    JsonObject spec;
    // Closing the JsonReader also closes the body stream.
    try (JsonReader reader = jProvider.getReaderFactory().createReader(body)) {
      JsonValue value = reader.readValue();
      if (value.getValueType() != JsonValue.ValueType.OBJECT)
        throw new QueryException("A query specification must be a JSON object");
      spec = value.asJsonObject();
    }
    catch (JsonException e) {
      // Malformed JSON becomes a QueryException carrying the parser's message.
      throw new QueryException("Invalid query specification: " + e.getMessage());
    }

    JsonValue keyList = spec.get("$keys");
    if (keyList != null) {
      // For example, {"$keys":["a"],"$patch":[]} is refused, so a key list never has a patch,
      // merge or projection.
      if (spec.size() > 1 || keyList.getValueType() != JsonValue.ValueType.ARRAY)
        throw new QueryException("A key list is an object with only a \"$keys\" array");
      keys = new HashSet<String>();
      for (JsonValue key : keyList.asJsonArray()) {
        if (key.getValueType() != JsonValue.ValueType.STRING)
          throw new QueryException("Keys must be strings: " + key);
        // Duplicate keys collapse in the set, so ["a","a"] gives one key.
        keys.add(((JsonString)key).getString());
      }
    }
    patch = member(spec, "$patch", JsonValue.ValueType.ARRAY);
    merge = member(spec, "$merge", JsonValue.ValueType.OBJECT);
    projection = member(spec, "$project", JsonValue.ValueType.OBJECT);
  }

  private static String member(JsonObject spec, String name, JsonValue.ValueType type)
    throws QueryException
  {
    JsonValue value = spec.get(name);
    if (value == null)
      return null;
    if (value.getValueType() != type)
      throw new QueryException(name + " must be a JSON " + type.toString().toLowerCase());
    // The JSON text of the value is returned unparsed; {"$merge":{"a":1}} gives {"a":1}.
    return value.toString();
  }

  public boolean isFilter()
  {
    return keys == null;
  }

  /** Patches, merges and projections need the 12.2 syntax. */
  public boolean requires_12_2()
  {
    return patch != null || merge != null || projection != null;
  }

  public String getPatch()
  {
    return patch;
  }

  public String getMerge()
  {
    return merge;
  }

  public String getProjection()
  {
    return projection;
  }

  public HashSet<String> getKeys()
  {
    return keys;
  }
}
