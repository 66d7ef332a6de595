// Stands in for the document-store library's checked exception (oracle.soda), which can't be had here.
package oracle.soda;

/**
 * A failure of a document-store operation. What this replacement can't do has an
 * UnsupportedOperationException as its cause; a database failure has the SQLException.
 */
public class OracleException extends Exception
{
  private final int errorCode;

  public OracleException(String message)
  {
    this(message, 0);
  }

  public OracleException(String message, int errorCode)
  {
    super(message);
    this.errorCode = errorCode;
  }

  public OracleException(Throwable cause)
  {
    super(cause);
    this.errorCode = 0;
  }

  public OracleException(String message, Throwable cause)
  {
    super(message, cause);
    this.errorCode = 0;
  }

  public int getErrorCode()
  {
    return errorCode;
  }
}
