/*
 * Carries an error code and prefix alongside the message for the JSON error. An SQLException keeps
 * its vendor code, with prefix "SQL" and the exception as cause. Other failures name their own
 * code and prefix.
 */
package oracle.json.rest;

import java.sql.SQLException;

/**
 * A request failure reported to the client as a JSON error.
 */
public class RestException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final int errorCode;
  private final String errorPrefix;

  public RestException(SQLException e)
  {
    super(e.getMessage(), e);
    // The vendor-specific code, not the SQLState.
    errorCode = e.getErrorCode();
    errorPrefix = "SQL";
  }

  public RestException(int errorCode, String errorPrefix, String message)
  {
    super(message);
    this.errorCode = errorCode;
    this.errorPrefix = errorPrefix;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public String getErrorPrefix()
  {
    return errorPrefix;
  }

  public String getErrorMessage()
  {
    return getMessage();
  }
}
