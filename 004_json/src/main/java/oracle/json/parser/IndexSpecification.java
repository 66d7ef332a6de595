/*
 * Holds the body until parse is called. parse reads one JSON object and requires a string "name".
 * If "spatial" is present, it keeps a string as its plain value and anything else as its JSON
 * text. The spatial path stays null before parse, or when "spatial" is absent.
 */
package oracle.json.parser;

import java.io.InputStream;

import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import oracle.json.common.JsonFactoryProvider;

/**
 * Reads an index specification: a JSON object with a "name", and for a
 * spatial index the path of its geometry in "spatial".
 */
public class IndexSpecification
{
  private final JsonFactoryProvider jProvider;
  private final InputStream body;
  private String spatialPath = null;

  public IndexSpecification(JsonFactoryProvider jProvider, InputStream body)
  {
    this.jProvider = jProvider;
    this.body = body;
  }

  public void parse() throws QueryException
  {
    try (JsonReader reader = jProvider.getReaderFactory().createReader(body)) {
      JsonValue value = reader.readValue();
      if (value.getValueType() != JsonValue.ValueType.OBJECT)
        throw new QueryException("An index specification must be a JSON object");
      JsonObject spec = value.asJsonObject();
      // A missing name and a name of the wrong type both give the same message.
      if (spec.get("name") == null || spec.get("name").getValueType() != JsonValue.ValueType.STRING)
        throw new QueryException("An index specification needs a \"name\" string");
      JsonValue spatial = spec.get("spatial");
      if (spatial != null)
        spatialPath = (spatial.getValueType() == JsonValue.ValueType.STRING)
          ? spec.getString("spatial") : spatial.toString();
    }
    catch (JsonException e) {
      // Malformed JSON becomes a QueryException with the parser's message; the reader and body are
      // closed by the try.
      throw new QueryException("Invalid index specification: " + e.getMessage());
    }
  }

  public String getSpatialPath()
  {
    return spatialPath;
  }
}
