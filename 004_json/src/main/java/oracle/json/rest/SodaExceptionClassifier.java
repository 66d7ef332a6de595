package oracle.json.rest;

import java.sql.SQLException;

import oracle.soda.OracleException;

/**
 * Sorts document-store exceptions into the error types the handler maps to HTTP statuses:
 * 1 database failure, 2 request error (bad input, such as JSON that does not parse), 3 not
 * implemented, 6 forbidden (a write to a read-only collection).
 */
public class SodaExceptionClassifier
{
  private SodaExceptionClassifier()
  {
  }

  public static int getErrorType(OracleException e)
  {
    // Only the direct cause is examined, not the rest of the chain. An exception with no cause
    // counts as a request error.
    Throwable cause = e.getCause();
    if (cause instanceof UnsupportedOperationException)
      return 3;
    if (cause instanceof SQLException)
      return 1;
    if (cause instanceof SecurityException)
      return 6;
    return 2;
  }

  /**
   * The code of the SQL failure that caused the exception, else 0.
   */
  public static int getErrorCode(OracleException e)
  {
    if (e.getCause() instanceof SQLException)
      return ((SQLException) e.getCause()).getErrorCode();
    return 0;
  }

  public static String getErrorPrefix(OracleException e)
  {
    if (e.getCause() instanceof SQLException)
      return "SQL";
    return "SODA";
  }

  public static String getErrorMessage(OracleException e)
  {
    String msg = e.getMessage();
    // Falls back to the cause's toString, which includes its class name; with no cause, the result
    // can still be null.
    if (msg == null && e.getCause() != null)
      msg = e.getCause().toString();
    return msg;
  }
}
