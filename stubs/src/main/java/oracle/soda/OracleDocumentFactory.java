// Stands in for the document-store library's document factory (oracle.soda), which can't be had here.
package oracle.soda;

public interface OracleDocumentFactory
{
  OracleDocument createDocumentFromString(String content) throws OracleException;
}
