// Stands in for the document-store library's operation builder (oracle.soda), which can't be had here.
package oracle.soda;

import java.util.Set;

public interface OracleOperationBuilder
{
  OracleOperationBuilder key(String key);

  OracleOperationBuilder keys(Set<String> keys);

  OracleOperationBuilder filter(OracleDocument qbe) throws OracleException;

  OracleOperationBuilder skip(long n);

  OracleOperationBuilder limit(int n);

  OracleOperationBuilder headerOnly();

  OracleOperationBuilder version(String version);

  OracleCursor getCursor() throws OracleException;

  /** The one matching document, or null. */
  OracleDocument getOne() throws OracleException;

  long count() throws OracleException;

  int remove() throws OracleException;

  /** The replaced document's header, or null when no document matched. */
  OracleDocument replaceOneAndGet(OracleDocument doc) throws OracleException;
}
