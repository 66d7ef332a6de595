// Stands in for the document-store library's JSON factory holder, which its database classes
// (stubs/oracle/soda) take as an argument; it lives here so that stubs/ and 004_json both see it.
package oracle.json.common;

import jakarta.json.Json;
import jakarta.json.JsonReaderFactory;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParserFactory;

/**
 * Holds the JSON-P factories, created once.
 */
public class JsonFactoryProvider
{
    private final JsonParserFactory parserFactory = Json.createParserFactory(null);
    private final JsonGeneratorFactory generatorFactory = Json.createGeneratorFactory(null);
    private final JsonReaderFactory readerFactory = Json.createReaderFactory(null);

    public JsonParserFactory getParserFactory()
    {
        return parserFactory;
    }

    public JsonGeneratorFactory getGeneratorFactory()
    {
        return generatorFactory;
    }

    public JsonReaderFactory getReaderFactory()
    {
        return readerFactory;
    }
}
