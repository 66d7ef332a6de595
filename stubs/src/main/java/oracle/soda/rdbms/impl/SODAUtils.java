// Stands in for the document-store library's database-level helpers, which can't be had here.
package oracle.soda.rdbms.impl;

import java.sql.Connection;
import java.sql.SQLException;

public class SODAUtils
{
  /** The feature level of this replacement: levels are major*10+minor; everything from 19 is served. */
  static final int LEVEL = 190;

  /**
   * The level is fixed here whatever the database, while the library asks the database for it.
   */
  public static int getDatabaseVersion(Connection conn) throws SQLException
  {
    if (conn.isClosed())
      throw new SQLException("Connection is closed");
    return LEVEL;
  }

  public static boolean sqlSyntaxBelow_12_2(int level)
  {
    return level < 122;
  }

  public static boolean sqlSyntaxBelow_19(int level)
  {
    return level < 190;
  }
}
