/*
 * Adapts a document to the key, version, timestamp, media-type and content accessors: the base
 * class answers null or zero for each, and the inner SodaDocumentWrapper forwards each to an
 * OracleDocument. The wrapper opens the document's content stream up front and registers it with
 * the shared closer, so it can be closed there if close() is not reached. wrap() creates wrappers
 * that share this instance's closer.
 */
package oracle.json.rest;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import oracle.json.restcommon.ResourceCloser;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.OracleDocumentImpl;

// Tiny wrapper class for JSON documents
class DocumentWrapper implements Closeable
{
  protected final ResourceCloser closer;

  protected DocumentWrapper(ResourceCloser closer)
  {
    this.closer = closer;
  }

  String getKey()          { return null; }
  String getVersion()      { return null; }
  String getLastModified() { return null; }
  String getCreatedOn()    { return null; }
  String getContentType()  { return null; }
  int getContentLength()     { return 0; }
  byte[] getContentBytes() throws IOException { return null; }

  @Override public void close() throws IOException {}

  /**
   * Being an inner class, each instance needs an enclosing DocumentWrapper; wrap() supplies one.
   */
  class SodaDocumentWrapper extends DocumentWrapper
  {
    private OracleDocument doc       = null;
    private InputStream docStream = null;

    SodaDocumentWrapper(ResourceCloser closer, OracleDocument doc)
    {
      super(closer);
      this.doc = doc;

      // If this InputStream is left open, register it so that it
      // gets closed by the closer.
      try
      {
        // If opening the stream fails, the exception is dropped and docStream stays null, so
        // nothing is registered or closed later.
        docStream = ((OracleDocumentImpl)doc).getContentAsStream();
      }
      catch (OracleException e) {}

      if (docStream != null && closer != null)
      {
        closer.register(docStream);
      }
    }

    @Override
    String getKey()
    {
      return doc.getKey();
    }

    @Override
    String getVersion()
    {
      return doc.getVersion();
    }

    @Override
    String getLastModified()
    {
      return doc.getLastModified();
    }

    @Override
    String getCreatedOn()
    {
      return doc.getCreatedOn();
    }

    @Override
    String getContentType()
    {
      return doc.getMediaType();
    }

    @Override
    int getContentLength()
    {
      return doc.getContentLength();
    }

    @Override
    byte[] getContentBytes() throws IOException
    {
      byte content[] = null;
      // After this, close() no longer closes or unregisters the stream opened in the constructor.
      docStream = null;

      try
      {
        content = doc.getContentAsByteArray();
      }
      catch (OracleException e)
      {
        // Content stream may have been closed from under us
        Throwable t = e.getCause();
        // Other OracleExceptions are passed on wrapped, so a failed read is not taken for a
        // document without content.
        if (t != null && t instanceof IOException)
        {
          // An IOException cause is rethrown as is, keeping its own type for the caller.
          throw (IOException) t;
        }
        throw new IOException(e);
      }

      return content;
    }

    @Override
    public void close() throws IOException
    {
      if (docStream != null)
      {
        docStream.close();
        if (closer != null)
        {
          closer.unregister(docStream);
        }
        // Nulling the field makes a second close() a no-op.
        docStream = null;
      }
    }
  }

  DocumentWrapper wrap(OracleDocument doc)
  {
    return new SodaDocumentWrapper(closer, doc);
  }
}
