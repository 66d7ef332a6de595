// Stands in for the document-store library's cursor (oracle.soda), which can't be had here.
package oracle.soda;

import java.io.Closeable;

public interface OracleCursor extends Closeable
{
  /** The next document, or null after the last one. */
  OracleDocument next() throws OracleException;
}
