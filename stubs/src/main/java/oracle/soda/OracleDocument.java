// Stands in for the document-store library's document interface (oracle.soda), which can't be had here.
package oracle.soda;

public interface OracleDocument
{
  String getKey();

  String getVersion();

  String getLastModified();

  String getCreatedOn();

  String getMediaType();

  int getContentLength();

  String getContentAsString() throws OracleException;

  byte[] getContentAsByteArray() throws OracleException;
}
