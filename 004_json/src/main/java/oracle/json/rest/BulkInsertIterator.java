/*
 * Reads a stream that must hold one top-level JSON array and yields its elements one by one. The
 * constructor consumes the opening bracket. Each next() copies one element's parser events into a
 * fresh generator, counting nesting in level until it returns to zero, then passes the text to
 * makeNextDocument. lastEvent carries the first unwritten event between calls, so hasNext can spot
 * the closing bracket. A JSON error sets level to -1, ending the iteration.
 */
package oracle.json.rest;

import jakarta.json.JsonException;
import jakarta.json.stream.JsonGenerationException;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;

import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import oracle.json.common.JsonFactoryProvider;

// This iterator is used for converting JSON text values to documents.
// It expects the input stream to start with an array token.
public abstract class BulkInsertIterator<E> implements Iterator<E>
{
  protected final static Logger log = Logger.getLogger(BulkInsertIterator.class.getName());

  private final JsonParser jParser;
  private final JsonGeneratorFactory factory;
  private StringWriter strWriter       = null;
  private JsonGenerator generator      = null;

  /**
   * The parser event already read but not yet written; END_ARRAY here means the outer array is
   * exhausted.
   */
  protected JsonParser.Event lastEvent = null;
  /**
   * Nesting depth inside the current element; the outer array's own brackets are not counted, and
   * -1 marks input that cannot be iterated further.
   */
  protected int level                  = 0;

  BulkInsertIterator(JsonFactoryProvider jProvider, InputStream inp)
  {
    jParser = jProvider.getParserFactory().createParser(inp);
    factory = jProvider.getGeneratorFactory();
    initIteration();
    if (level < 0)
    {
      throw new IllegalArgumentException(RestMessage.RR_INVALID_BULK_INSERT.get(new Object[0]));
    }
  }

  protected abstract E makeNextDocument(String content);

  private void initIteration()
  {
    if (lastEvent == null)
    {
      try
      {

        lastEvent = jParser.next();
        if (lastEvent != JsonParser.Event.START_ARRAY)
        {
          level = -1;
        }
        else
        {
          // Step past '[' so lastEvent is the first element's opening event, or END_ARRAY for an
          // empty array.
          lastEvent = jParser.next();
        }
      }
      catch (JsonException e)
      {
        String emsg = e.getMessage();
        log.warning(emsg);

        // emsg should already be in localized form
        throw new IllegalArgumentException(emsg);
      }
    }
  }

  public boolean hasNext()
  {
    if (level < 0)
      return false;
    return (lastEvent != JsonParser.Event.END_ARRAY);
  }

  /**
   * Member name seen in KEY_NAME, held until the following value or container start writes it,
   * then cleared so array items are written unnamed.
   */
  private String key = null;
  protected void writeNextEvent(JsonParser.Event event)
    throws JsonGenerationException
  {
    if (event == JsonParser.Event.KEY_NAME)
    {
      key = jParser.getString();
    }
    else if (event == JsonParser.Event.VALUE_STRING)
    {
      if (key != null)
        generator.write(key, jParser.getString());
      else
        generator.write(jParser.getString());
      key = null;
    }
    else if (event == JsonParser.Event.VALUE_NUMBER)
    {
      BigDecimal decval = jParser.getBigDecimal();

      // Strip trailing zeros to decide whether this is a
      // floating point value or an integer.
      if (decval.stripTrailingZeros().scale() <= 0)
      {
        if (key != null) generator.write(key, decval.toBigInteger());
        else generator.write(decval.toBigInteger());
      }
      else
      {
        if (key != null) generator.write(key, decval);
        else generator.write(decval);
      }
      key = null;
    }
    else if (event == JsonParser.Event.VALUE_TRUE)
    {
      if (key != null)
        generator.write(key, true);
      else
        generator.write(true);
      key = null;
    }
    else if (event == JsonParser.Event.VALUE_FALSE)
    {
      if (key != null)
        generator.write(key, false);
      else
        generator.write(false);
      key = null;
    }
    else if (event == JsonParser.Event.VALUE_NULL)
    {
      if (key != null)
        generator.writeNull(key);
      else
        generator.writeNull();
      key = null;
    }
    else if (event == JsonParser.Event.START_ARRAY)
    {
      level++;
      if (key == null)
        generator.writeStartArray();
      else
        generator.writeStartArray(key);
      key = null;
    }
    else if (event == JsonParser.Event.START_OBJECT)
    {
      level++;
      if (key == null)
        generator.writeStartObject();
      else
        generator.writeStartObject(key);
      key = null;
    }
    else if (event == JsonParser.Event.END_OBJECT)
    {
      // Leaving an object.
      level--;
      generator.writeEnd();
    }
    else if (event == JsonParser.Event.END_ARRAY)
    {
      // Leaving an array.
      level--;
      generator.writeEnd();
    }
  }

  public E next()
  {
    // Exhaustion is reported by returning null, not by throwing.
    if (!hasNext())
      return null;

    strWriter = new StringWriter();
    generator = factory.createGenerator(strWriter);
    try
    {
      do
      {
        // A scalar element leaves level at 0, so the loop writes exactly one event; an object or
        // array loops until its matching end event drops level back to 0.
        writeNextEvent(lastEvent);
        if (!jParser.hasNext())
        {
          // Input ended inside an element: no document is produced.
          lastEvent = null;
          return null;
        }

        lastEvent = jParser.next();

      } while (level > 0);

      // End of a document.
      generator.flush();
      generator.close();

      // Close the parser at the end of the iteration.
      if (lastEvent == JsonParser.Event.END_ARRAY)
      {
        // hasNext now returns false, so no further parser access follows the outer closing
        // bracket.
        jParser.close();
      }
    }
    catch (JsonException e)
    {
      String emsg = e.getMessage();
      log.warning(emsg);

      // Change state to avoid further attempts to access the parser.
      level = -1;
      // emsg should already be in localized form
      throw new NoSuchElementException(emsg);
    }

    return makeNextDocument(strWriter.toString());
  }

  public void remove()  { }
}
