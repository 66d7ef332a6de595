/*
 * Pulls documents from a SODA cursor one at a time and feeds them to CursorInputStream, passing
 * the row limit and the duality-view flag on to it.
 */
package oracle.json.rest;

import java.io.IOException;

import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;

/**
 * Renders the documents of a cursor as a JSON response.
 */
class SodaInputStream extends CursorInputStream
{
  private final OracleCursor cursor;
  private boolean closed = false;

  SodaInputStream(OracleCursor cursor, int rowLimit, boolean dualityView)
  {
    super(rowLimit, dualityView);
    this.cursor = cursor;
  }

  @Override
  protected DocumentWrapper nextDoc() throws IOException
  {
    OracleDocument doc;
    try {
      doc = cursor.next();
    }
    catch (OracleException e) {
      // Cursor failures are rethrown as IOException to fit the stream contract.
      throw new IOException(e);
    }
    // A null document marks the end of the cursor.
    if (doc == null)
      return null;
    return new DocumentWrapper(closer).wrap(doc);
  }

  @Override
  protected boolean isClosed()
  {
    return closed;
  }

  @Override
  public void close() throws IOException
  {
    // The flag makes close idempotent, so the cursor is closed once however often close is called.
    if (!closed) {
      closed = true;
      cursor.close();
    }
  }
}
