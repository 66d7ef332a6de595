// Stands in for the document-store library's database administration (oracle.soda), which can't be had here.
package oracle.soda;

import java.util.List;

public interface OracleDatabaseAdmin
{
  List<String> getCollectionNames() throws OracleException;

  List<String> getCollectionNames(int limit) throws OracleException;

  List<String> getCollectionNames(int limit, int skip) throws OracleException;

  List<String> getCollectionNames(int limit, String startName) throws OracleException;
}
