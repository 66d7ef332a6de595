// Stands in for the document-store library's collection administration (oracle.soda), which can't be had here.
package oracle.soda;

public interface OracleCollectionAdmin
{
  String getName();

  OracleDocument getMetadata() throws OracleException;

  OracleDocument getDataGuide() throws OracleException;

  boolean isReadOnly();

  boolean isHeterogeneous();

  void drop() throws OracleException;

  void truncate() throws OracleException;

  void createIndex(OracleDocument spec) throws OracleException;
}
