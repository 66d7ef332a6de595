// Stands in for the document-store library's table-backed collection class, which can't be had here.
package oracle.soda.rdbms.impl;

import jakarta.json.JsonObject;

import oracle.soda.OracleException;

public class TableCollectionImpl extends OracleCollectionImpl
{
  TableCollectionImpl(OracleDatabaseImpl db, String name, JsonObject metadata)
  {
    super(db, name, metadata);
  }

  public OracleDocumentFragmentImpl findFragment(String key, long offset, int nbytes)
    throws OracleException
  {
    throw new OracleException("Range reads are not supported", new UnsupportedOperationException());
  }
}
