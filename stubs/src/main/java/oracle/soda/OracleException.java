// Stands in for the document-store library's checked exception (oracle.soda), which can't be had here.
package oracle.soda;

/**
 * A failure of a document-store operation. What this replacement can't do has an
 * UnsupportedOperationException as its cause; a database failure has the SQLException; a write
 * refused because the collection is read-only has a SecurityException.
 */
public class OracleException extends Exception
{
  public OracleException(String message)
  {
    super(message);
  }

  public OracleException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
