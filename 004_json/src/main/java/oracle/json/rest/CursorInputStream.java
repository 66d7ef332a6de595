package oracle.json.rest;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.json.common.Configuration;
import oracle.json.restcommon.ResourceCloser;
import oracle.json.util.JsonByteArray;
import oracle.json.util.UriTools;

//
// CursorInputStream generates a multi-document response when backed
// by a document cursor.  Note that this is an input stream from
// the point of view of the application serving the request, hence
// it reads data from somewhere (a cursor) and writes that data out
// (to an HTTP response).
//
// The main buffer handling methods and interface to subclass methods
// that read database data are included in this base class.
//

abstract class CursorInputStream extends InputStream
  implements Closeable
{
  protected final static Logger log =
    Logger.getLogger(CursorInputStream.class.getName());

  // Frame the items in the response using an object with an
  // items field.  This also allows additional metadata like
  // links or total hit count to be added later.
  private static final String RESPONSE_LEAD_STRING = "{\"items\":[";
  private static final byte[] RESPONSE_LEAD_BYTES =
    RESPONSE_LEAD_STRING.getBytes(Configuration.DEFAULT_CHARSET);
  private static final byte[] NULL_VALUE_BYTES =
    "null".getBytes(Configuration.DEFAULT_CHARSET);

  // State constants
  private static final int READ_STATE_START = 0;
  /**
   * States run START, FETCH, then alternate KEY (row metadata buffered) and NEXT (payload
   * buffered) until fetch returns CLOSE after buffering the trailer.
   */
  private static final int READ_STATE_FETCH = 1;
  private static final int READ_STATE_NEXT  = 2;
  private static final int READ_STATE_KEY   = 3;
  private static final int READ_STATE_CLOSE = 4;

  // Document content pending output.
  private byte[] payload   = null;

  // Active buffer (points either to document text, metadata, or trailer).
  private byte[] buffer = null;
  private int bufpos    = 0;
  private int bufend    = 0;
  private byte[] single = new byte[1];
  private JsonByteArray scratch = new JsonByteArray();

  // state control
  private int readState   = READ_STATE_START;
  private int rowCount    = 0;
  /**
   * A non-positive rowLimit means no limit.
   */
  private int rowLimit    = -1;

  // Response formatting control
  private boolean dataOnly        = false;
  private boolean keysOnly        = false;
  private boolean isBinary        = true;
  private boolean useIntegerVersion = false;
  private byte[] responseLead     = RESPONSE_LEAD_BYTES;

  // Query reformulation options
  private int serverLimit = -1;

  // Pagination support data
  private int pageSize = -1;
  private String pageUri = null;
  private long startOffset = -1;
  private long totalResults = -1;

  // Aggregation support
  private String counterName = null;

  private boolean descending = false;  // Flip prev/next direction to expand before list.
  private String firstKey = null;      // Use first key for prev link for normal queries.
  private String lastKey = null;       // Use last key for next link for normal queries.

  // AS-OF support
  private String asOfTimestamp = null;
  private String asOfScn = null;

  protected byte[] internalSql = null;

  protected ResourceCloser closer = null;

  /**
   * Holds keys in page order for the keyPositions map; it exists only when neither keysOnly nor
   * dataOnly is set.
   */
  private ArrayList<String> crossReference = null;

  private boolean isDualityViewCollection = false;

  CursorInputStream(int rowLimit, boolean isDualityViewCollection)
  {
    this.rowLimit = rowLimit;
    this.isDualityViewCollection = isDualityViewCollection;
  }

  void setCloser(ResourceCloser closer)
  {
    this.closer = closer;
  }

  void setBinaryMode(boolean binaryMode)
  {
    isBinary = binaryMode;
  }

  void enableIntegerVersion()
  {
    useIntegerVersion = true;
  }

  /**
   * Has no effect once keys-only or data-only mode is set, and setting either mode later discards
   * the list.
   */
  void enableCrossReference()
  {
    if (!keysOnly && !dataOnly)
    {
      crossReference = new ArrayList<String>();
    }
  }

  void renderCounter(String counterName)
  {
    this.counterName = counterName;
  }

  /**
   * Replaces the default {"items":[ lead with the given name as the array field. It must be called
   * before the first read, since the lead is emitted once in the START state.
   */
  void setCollectionName(String name)
  {
    scratch.reset();
    scratch.appendOpenBrace();
    scratch.appendValue(name);
    scratch.appendColon();
    scratch.appendOpenArray();
    responseLead = scratch.toArray();
  }

  void setStartOffset(long startOffset)
  {
    this.startOffset = startOffset;
  }

  void setPageSize(int pageSize)
  {
    this.pageSize = pageSize;
  }

  void setPageUri(String pageUri)
  {
    this.pageUri = pageUri;
  }

  void setServerLimit(int serverLimit)
  {
    this.serverLimit = serverLimit;
  }

  void setTotalResults(long totalResults)
  {
    this.totalResults = totalResults;
  }

  void setDescending()
  {
    this.descending = true;
  }

  void setAsOf(String asOfTimestamp, String asOfScn)
  {
    this.asOfTimestamp = asOfTimestamp;
    this.asOfScn = asOfScn;
  }

  void setDataOnly()
  {
    this.dataOnly = true;
    this.keysOnly = false;
    this.crossReference = null;
  }

  void setKeysOnly()
  {
    this.keysOnly = true;
    this.dataOnly = false;
    this.crossReference = null;
  }

  /**
   * The SCN takes precedence over the timestamp when both are set.
   */
  private String buildSelfLink(String key)
  {
    String uri = pageUri + "/" + key;
    if (asOfScn != null)
    {
      uri += "?scn=";
      uri += asOfScn;
    }
    else if (asOfTimestamp != null)
    {
      uri += "?asOf=";
      uri += asOfTimestamp;
    }

    return uri;
  }

  /**
   * Paged links already carry a query string, so extra arguments are joined with &. Non-paged
   * links are written as given.
   */
  private void writeLink(String relation, String uri,
                         boolean paged, String method)
  {
    if (paged)
    {
      if (keysOnly)
        uri += "&fields=id";
      else if (dataOnly)
        uri += "&fields=value";

      if (asOfScn != null)
      {
        uri += "&scn=";
        uri += asOfScn;
      }
      else if (asOfTimestamp != null)
      {
        uri += "&asOf=";
        uri += asOfTimestamp;
      }
    }

    scratch.appendOpenBrace();
    scratch.appendValue("rel");
    scratch.appendColon();
    scratch.appendValue(relation);

    scratch.appendComma();
    scratch.appendValue("href");
    scratch.appendColon();
    scratch.appendValue(uri);

    if (method != null)
    {
      scratch.appendComma();
      scratch.appendValue("method");
      scratch.appendColon();
      scratch.appendValue(method);
    }

    scratch.appendCloseBrace();
  }

  /**
   * Closes the last row object (only when at least one row was written), the items array and the
   * whole response. The result is a copied array, so later scratch resets do not affect it.
   */
  private void writeTrailer(boolean hasMore)
  {
    scratch.reset();
    if (rowCount > 0)
      scratch.appendCloseBrace();

    scratch.appendCloseArray();

    scratch.appendComma();
    scratch.appendValue("hasMore");
    scratch.appendColon();
    scratch.append(hasMore ? "true" : "false");

    scratch.appendComma();
    scratch.appendValue("count");
    scratch.appendColon();
    scratch.append(Integer.toString(rowCount));

    if (counterName != null)
    {
      scratch.appendComma();
      scratch.appendValue(counterName);
      scratch.appendColon();
      // The counter field repeats the row count of this page.
      scratch.append(Integer.toString(rowCount));
    }

    if (descending)
    {
      scratch.appendComma();
      scratch.appendValue("descending");
      scratch.appendColon();
      scratch.append("true");
    }

    if (startOffset >= 0)
    {
      scratch.appendComma();
      scratch.appendValue("offset");
      scratch.appendColon();
      scratch.append(Long.toString(startOffset));
    }

    // Add the limit to the response if limits were set on the server.
    if (serverLimit >= 0)
    {
      scratch.appendComma();
      scratch.appendValue("limit");
      scratch.appendColon();
      scratch.append(Integer.toString(serverLimit));
    }

    if (totalResults >= 0)
    {
      scratch.appendComma();
      scratch.appendValue("totalResults");
      scratch.appendColon();
      scratch.append(Long.toString(totalResults));
    }

    if (pageSize > 0 && pageUri != null)
    {
      String sLimit = "&limit=" + Integer.toString(pageSize);
      boolean addComma = false;

      if (crossReference != null)
        sLimit += "&keyPositions=true";

      if (internalSql != null)
        sLimit += "&sqlStatement=true";

      scratch.appendComma();
      scratch.appendValue("links");
      scratch.appendColon();
      scratch.appendOpenArray();

      // Finding the elements before is easy if there is an offset,
      // otherwise a key is needed.

      if (startOffset > 0)
      {
        String uri = pageUri + "?offset=0" + sLimit;
        writeLink("first", uri, true, null);
        scratch.appendComma();

        // For example startOffset 25 and pageSize 10 give prev offset 15, while startOffset 5 is
        // clamped to 0. Offset 0 gets no first or prev link.
        long off = startOffset - pageSize;
        if (off < 0)
          off = 0;

        uri = pageUri + "?offset=" + Long.toString(off) + sLimit;
        writeLink("prev", uri, true, null);
        addComma = true;
      }
      else if ((startOffset < 0) && (!descending || hasMore))
      {
        // If the page is empty there is no key to build prev from.
        // For a descending query the prev link uses the last key.

        String beforeKey = descending ? lastKey : firstKey;
        if (beforeKey != null)
        {
          beforeKey = UriTools.encodeArg(beforeKey);
          String uri = pageUri + "?toID=" + beforeKey + sLimit;
          writeLink("prev", uri, true, null);
          addComma = true;
        }
      }

      // At the end of the query results, next should not be present
      if (hasMore || descending)
      {
        // For a descending query next is written even when hasMore is false.
        if (startOffset >= 0)
        {
          if (addComma)
            scratch.appendComma();

          // Add the link to next section
          long off = startOffset + pageSize;
          // For example startOffset 25 plus pageSize 10 gives next offset 35.
          String uri = pageUri + "?offset=" + Long.toString(off) + sLimit;
          writeLink("next", uri, true, null);
          addComma = true;
        }
        else
        {
          // Without an offset, pass the last key of this page (or the
          // first key for a descending query) as the starting key of
          // the next page.

          String afterKey = descending ? firstKey : lastKey;
          if (afterKey != null)
          {
            if (addComma)
              scratch.appendComma();

            afterKey = UriTools.encodeArg(afterKey);
            String uri = pageUri + "?fromID=" + afterKey + sLimit;
            writeLink("next", uri, true, null);
            addComma = true;
          }
        }
      }

      String customMethod = "POST";

      if (addComma)
        scratch.appendComma();

      String uri = pageUri + "?action=query";
      writeLink("query", uri, false, customMethod);

      scratch.appendComma();
      uri = pageUri + "?action=insert";
      writeLink("bulk-create", uri, false, customMethod);

      scratch.appendComma();
      uri = pageUri + "?action=replace";
      writeLink("replace", uri, false, customMethod);

      scratch.appendComma();
      uri = pageUri + "?action=delete";
      writeLink("delete-matching", uri, false, customMethod);

      scratch.appendComma();
      uri = pageUri + "?action=update";
      writeLink("patch-matching", uri, false, customMethod);

      if (!isDualityViewCollection)
      {
        scratch.appendComma();
        uri = pageUri + "?action=index";
        writeLink("create-index", uri, false, customMethod);

        scratch.appendComma();
        uri = pageUri + "?action=unindex";
        writeLink("delete-index", uri, false, customMethod);
      }

      scratch.appendCloseArray();
    }

    if (asOfScn != null)
    {
      scratch.appendComma();
      scratch.appendValue("scn");
      scratch.appendColon();
      // The SCN is written as a bare token, while asOf is written as a quoted string.
      scratch.append(asOfScn);
    }
    else if (asOfTimestamp != null)
    {
      scratch.appendComma();
      scratch.appendValue("asOf");
      scratch.appendColon();
      scratch.appendValue(asOfTimestamp);
    }

    if (internalSql != null)
    {
      scratch.appendComma();
      scratch.appendValue("sqlStatement");
      scratch.appendColon();
      // internalSql is appended as raw bytes, so it must already be valid JSON text.
      scratch.append(internalSql);
    }

    if (crossReference != null)
    {
      int sz = crossReference.size();
      if (sz > 0)
      {
        scratch.appendComma();
        scratch.appendValue("keyPositions");
        scratch.appendColon();
        scratch.appendOpenBrace();
        // sz is reused as the 0-based position of each key in fetch order, for example
        // {"k1":0,"k2":1}.
        sz = 0;
        for (String xref : crossReference)
        {
          if (sz > 0)
            scratch.appendComma();
          scratch.appendValue(xref);
          scratch.appendColon();
          scratch.append(Integer.toString(sz));
          sz++;
        }

        scratch.appendCloseBrace();
      }
    }

    scratch.appendCloseBrace();
    buffer = scratch.toArray();
    bufpos = 0;
    bufend = buffer.length;
  }

  protected abstract DocumentWrapper nextDoc() throws IOException;

  /**
   * Returns READ_STATE_KEY after buffering the next row's metadata, or READ_STATE_CLOSE after
   * buffering the trailer. A closed stream ends without a trailer.
   */
  private int fetch(boolean nextRow) throws IOException
  {
    if (isClosed())
      return READ_STATE_CLOSE;

    DocumentWrapper doc = nextDoc();
    if (doc == null)
    {
      // Offset paged queries have a known upper bound
      if (startOffset >= 0)
      {
        // For example offset 20 with 7 rows fetched gives totalResults 27.
        totalResults = rowCount + startOffset;
      }

      writeTrailer(false);
      return READ_STATE_CLOSE;
    }

    // One row beyond rowLimit is fetched to learn whether more exist. That row is uncounted and
    // never emitted, and hasMore becomes true.
    rowCount++;
    if (rowLimit > 0 && rowCount > rowLimit)
    {
      rowCount--;
      writeTrailer(true);
      return READ_STATE_CLOSE;
    }

    String key   = doc.getKey();
    String etag  = doc.getVersion();
    String mtime = doc.getLastModified();
    String ctime = doc.getCreatedOn();

    // Used by pagination when not using ID based pages
    if (crossReference != null)
      crossReference.add(key);

    if (firstKey == null)
      firstKey = key;

    lastKey = key;   // Always capture the last key

    scratch.reset();
    // "},{" closes the previous row's object, which is left open so that its payload can follow
    // its metadata.
    if (nextRow)
      scratch.append("},{");
    else
      scratch.append("{");

    boolean appendComma = false;
    if (!dataOnly)
    {
      scratch.append("\"id\":");
      scratch.appendValue(key);

      if (etag != null)
      {
        scratch.append(",\"etag\":");
        // With integer versions the etag is written unquoted, so it must be numeric text.
        if (useIntegerVersion)
          scratch.append(etag);
        else
          scratch.appendValue(etag);
      }
      if (mtime != null)
      {
        scratch.append(",\"lastModified\":");
        scratch.appendValue(mtime);
      }
      if (ctime != null)
      {
        scratch.append(",\"created\":");
        scratch.appendValue(ctime);
      }
      appendComma = true;
    }

    if (pageUri != null)
    {
      String uri = buildSelfLink(key);
      if (appendComma)
        scratch.appendComma();

      scratch.appendValue("links");
      scratch.appendColon();
      scratch.appendOpenArray();
      writeLink("self", uri, false, null);
      scratch.appendCloseArray();
      appendComma = true;
    }

    boolean jsonData = true;
    String ctype = doc.getContentType();
    if (ctype != null && !ctype.equals("application/json"))
      jsonData = false;

    payload = null;
    if (jsonData)
    {
      if (!keysOnly)
      {
        payload  = doc.getContentBytes();
        if (payload != null)
        {
          if (payload.length == 0)
          {
            // An empty body becomes null so that the "value" member always has a value.
            payload = NULL_VALUE_BYTES;
          }
          else if (isBinary)
          {
            // Convert the content to the default character set if needed
            Charset docCs = JsonByteArray.getJsonCharset(payload);
            // For example a UTF-16 document is decoded and re-encoded in the default charset so
            // the whole response uses one encoding.
            if (docCs != null &&
                !docCs.equals(Configuration.DEFAULT_CHARSET))
            {
              payload = new String(payload, docCs).getBytes(Configuration.DEFAULT_CHARSET);
            }
          }
        }
      }
    }
    else
    {
      // Non-JSON content is described by media type and length only; its bytes are not emitted.
      if (appendComma)
        scratch.appendComma();

      scratch.append("\"mediaType\":");
      scratch.appendValue(ctype);

      int doclen = doc.getContentLength();
      if (doclen >= 0)
      {
        scratch.append(",\"bytes\":");
        scratch.append(Integer.toString(doclen));
      }

      appendComma = true;
    }

    // Release any resources associated with the last fetched document.
    doc.close();

    // The content was already copied into payload, so the document can be closed before the
    // payload is sent.
    if (payload != null)
    {
      if (appendComma)
        scratch.appendComma();
      scratch.append("\"value\":");
    }

    // buffer aliases scratch's internal array and is valid only up to getLength(). It must be
    // drained before the next fetch resets scratch, which holds because nextState runs only once
    // buffer is null.
    buffer = scratch.getArray();
    bufpos = 0;
    bufend = scratch.getLength();

    return READ_STATE_KEY;
  }

  private void nextState() throws IOException
  {
    switch (readState)
    {
    case READ_STATE_START:
      buffer     = responseLead;
      bufpos     = 0;
      bufend     = buffer.length;
      // Moves to READ_STATE_FETCH.
      readState += 1;
      break;
    // The row's metadata has been sent. Send its payload next, or fetch the next row when there is
    // none.
    case READ_STATE_KEY:
      readState = READ_STATE_NEXT;
      if (payload != null)
      {
        buffer     = payload;
        bufpos     = 0;
        bufend     = buffer.length;
        break;
      }
      /* falls through */
    case READ_STATE_FETCH:
    case READ_STATE_NEXT:
      readState  = fetch(readState == READ_STATE_NEXT);
      break;
    // Once the trailer is drained the stream closes itself; buffer stays null, so fill returns 0.
    case READ_STATE_CLOSE:
      close();
      break;
    }
  }

  /**
   * Copies at most len bytes from the active buffer and advances the state machine when the buffer
   * is empty. Returns 0 only when no more output exists.
   */
  private int fill(byte[] b, int off, int len) throws IOException
  {
    if (buffer == null)
      nextState();

    if (buffer == null)
      return 0;

    int n = bufend - bufpos;
    if (n > len)
      n = len;

    System.arraycopy(buffer, bufpos, b, off, n);
    bufpos += n;
    if (bufpos == bufend)
      buffer = null;

    return n;
  }

  // overridden by subclass
  protected abstract boolean isClosed();

  @Override
  public int available()
  {
    int sz = 0;
    if (buffer != null)
      sz = bufend - bufpos;

    // When buffer is null the next read calls nextState(), which may
    // block, so report at least one byte while the stream is open.
    if (sz == 0 && !isClosed())
      sz = 1;

    return sz;
  }

  @Override
  public int read() throws IOException
  {
    int n = read(single, 0, single.length);
    // Masks the byte to 0..255 so it cannot be confused with -1 at end of stream.
    if (n == 1)
      return single[0] & 0xFF;

    return n;
  }

  @Override
  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  // This read method is full.  Will read chunks until all requested
  // data is filled or no more data is available.
  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    int totalbytes = 0;
    while (len > 0)
    {
      int nbytes = fill(b, off, len);
      if (nbytes <= 0)
        break;

      off += nbytes;
      len -= nbytes;
      totalbytes += nbytes;
    }

    // len is unchanged when nothing was copied, so -1 is returned only for a nonzero request at
    // end of data; a zero-length request returns 0.
    if (totalbytes == 0 && totalbytes < len)
      return -1;

    return totalbytes;
  }

  // Implemented by sub class.
  @Override public abstract void close() throws IOException;
}
