package oracle.json.parser;

/**
 * A query, index or patch specification that can't be read.
 */
public class QueryException extends Exception
{
  /**
   * The message carries all the detail, since there is no cause.
   */
  public QueryException(String message)
  {
    super(message);
  }
}
