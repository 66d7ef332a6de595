// Stands in for the document-store library's document fragment (a byte range of a stored document), which can't be had here.
package oracle.soda.rdbms.impl;

public class OracleDocumentFragmentImpl extends OracleDocumentImpl
{
  private final long offset;
  private final long total;

  OracleDocumentFragmentImpl(OracleDocumentImpl doc, byte[] part, long offset)
  {
    super(doc.key, doc.version, doc.created, doc.lastModified, doc.mediaType, part);
    this.offset = offset;
    this.total = doc.getContentLength();
  }

  public long getTotalDatabaseObjectLength()
  {
    return total;
  }

  public long getOffset()
  {
    return offset;
  }
}
