// Stands in for the document-store library's database class, which can't be had here.
package oracle.soda.rdbms.impl;

import java.io.InputStream;
import java.sql.Connection;

import oracle.soda.OracleCollection;
import oracle.soda.OracleDatabaseAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleDocumentFactory;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.cache.DescriptorCache;

public class OracleDatabaseImpl implements OracleDocumentFactory
{
  final Connection conn;
  private final Object jProvider;

  public OracleDatabaseImpl(Connection conn, DescriptorCache cache, Object metrics,
                            boolean a, boolean b, Object jProvider, boolean c)
  {
    this.conn = conn;
    this.jProvider = jProvider;
  }

  @SuppressWarnings("unchecked")
  public <P> P getJsonFactoryProvider()
  {
    return (P)jProvider;
  }

  public OracleDatabaseAdmin admin()
  {
    throw new UnsupportedOperationException();
  }

  public OracleCollection openCollection(String name) throws OracleException
  {
    throw new UnsupportedOperationException();
  }

  public OracleCollection createCollection(String name, CollectionDescriptor desc, String mode)
    throws OracleException
  {
    throw new UnsupportedOperationException();
  }

  public OracleCollection createCollection(String name, String metadata, String mode)
    throws OracleException
  {
    throw new UnsupportedOperationException();
  }

  public OracleDocument createDocumentFromStream(InputStream content) throws OracleException
  {
    throw new UnsupportedOperationException();
  }

  public OracleDocument createDocumentFromStream(String key, InputStream content, String mediaType)
    throws OracleException
  {
    throw new UnsupportedOperationException();
  }

  public OracleDocument createDocumentFromString(String content) throws OracleException
  {
    throw new UnsupportedOperationException();
  }

  public String getAsOfTimestamp() throws OracleException
  {
    throw new OracleException("Flashback queries are not supported", new UnsupportedOperationException());
  }

  public long getAsOfScn() throws OracleException
  {
    throw new OracleException("Flashback queries are not supported", new UnsupportedOperationException());
  }
}
