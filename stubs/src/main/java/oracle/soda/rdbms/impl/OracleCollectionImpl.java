// Stands in for the document-store library's collection class, which can't be had here.
package oracle.soda.rdbms.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.soda.OracleCollection;
import oracle.soda.OracleCollectionAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;

public class OracleCollectionImpl implements OracleCollection
{
  public OracleCollectionAdmin admin()
  {
    throw new UnsupportedOperationException();
  }

  public OracleOperationBuilder find()
  {
    throw new UnsupportedOperationException();
  }

  public OracleDocument insertAndGet(OracleDocument doc) throws OracleException
  {
    throw new UnsupportedOperationException();
  }

  public OracleDocument insertAndGet(OracleDocument doc, Map<String, String> options)
    throws OracleException
  {
    throw new UnsupportedOperationException();
  }

  public List<OracleDocument> insertAndGet(Iterator<OracleDocument> docs) throws OracleException
  {
    throw new UnsupportedOperationException();
  }

  public List<OracleDocument> insertAndGet(Iterator<OracleDocument> docs, Map<String, String> options)
    throws OracleException
  {
    throw new UnsupportedOperationException();
  }

  public OracleDocument saveAndGet(OracleDocument doc) throws OracleException
  {
    throw new UnsupportedOperationException();
  }

  public boolean isDualityViewBased()
  {
    return false;
  }

  public boolean isBinary()
  {
    return false;
  }

  public boolean hasClientAssignedKeys()
  {
    throw new UnsupportedOperationException();
  }

  public void dropIndex(OracleDocument spec) throws OracleException
  {
    throw new UnsupportedOperationException();
  }
}
