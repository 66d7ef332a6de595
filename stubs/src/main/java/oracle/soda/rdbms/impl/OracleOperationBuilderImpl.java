// Stands in for the document-store library's operation builder class, which can't be had here.
package oracle.soda.rdbms.impl;

import java.util.Set;

import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;

public class OracleOperationBuilderImpl implements OracleOperationBuilder
{
  public OracleOperationBuilder key(String key) { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder keys(Set<String> keys) { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder filter(OracleDocument qbe) throws OracleException { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder skip(long n) { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder limit(int n) { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder headerOnly() { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder version(String version) { throw new UnsupportedOperationException(); }
  public OracleCursor getCursor() throws OracleException { throw new UnsupportedOperationException(); }
  public OracleDocument getOne() throws OracleException { throw new UnsupportedOperationException(); }
  public long count() throws OracleException { throw new UnsupportedOperationException(); }
  public int remove() throws OracleException { throw new UnsupportedOperationException(); }
  public OracleDocument replaceOneAndGet(OracleDocument doc) throws OracleException { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder returnQuery(boolean show) { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder startKey(String key, Boolean ascending, Boolean inclusive) { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder firstRowsHint(int n) { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder timeRange(String since, String until, Boolean inclusiveSince) throws OracleException { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder asOfTimestamp(String ts) throws OracleException { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder asOfScn(long scn) throws OracleException { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder eJSON() throws OracleException { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder lastModified(String ts) { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder errorOnVersionMismatch() { throw new UnsupportedOperationException(); }
  public OracleOperationBuilder project(OracleDocument proj) throws OracleException { throw new UnsupportedOperationException(); }
  public OracleDocument mergeOneAndGet(OracleDocument patch) throws OracleException { throw new UnsupportedOperationException(); }
  public OracleDocument patchOneAndGet(OracleDocument patch) throws OracleException { throw new UnsupportedOperationException(); }
  public WriteResult merge(OracleDocument patch) throws OracleException { throw new UnsupportedOperationException(); }
  public WriteResult patch(OracleDocument patch) throws OracleException { throw new UnsupportedOperationException(); }
}
