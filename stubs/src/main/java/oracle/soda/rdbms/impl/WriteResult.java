// Stands in for the document-store library's count of a filtered write, which can't be had here.
package oracle.soda.rdbms.impl;

public class WriteResult
{
  private final long processed;
  private final long successful;

  WriteResult(long processed, long successful)
  {
    this.processed = processed;
    this.successful = successful;
  }

  public long getProcessedCount()
  {
    return processed;
  }

  public long getSuccessfulCount()
  {
    return successful;
  }
}
