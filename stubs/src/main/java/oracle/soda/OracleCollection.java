// Stands in for the document-store library's collection (oracle.soda), which can't be had here.
package oracle.soda;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Declares fewer methods than the library's OracleCollection, which also offers insert and save.
 */
public interface OracleCollection
{
  OracleCollectionAdmin admin();

  OracleOperationBuilder find();

  OracleDocument insertAndGet(OracleDocument doc) throws OracleException;

  OracleDocument insertAndGet(OracleDocument doc, Map<String, String> options)
    throws OracleException;

  List<OracleDocument> insertAndGet(Iterator<OracleDocument> docs) throws OracleException;

  List<OracleDocument> insertAndGet(Iterator<OracleDocument> docs, Map<String, String> options)
    throws OracleException;

  OracleDocument saveAndGet(OracleDocument doc) throws OracleException;
}
