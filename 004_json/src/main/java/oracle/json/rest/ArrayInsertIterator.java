/*
 * Yields one OracleDocument per element of a JSON array stream, parsing the element text produced
 * by the base iterator with the given document factory.
 */
package oracle.json.rest;

import java.io.InputStream;

import oracle.soda.OracleDocument;
import oracle.soda.OracleDocumentFactory;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.OracleDatabaseImpl;

class ArrayInsertIterator extends BulkInsertIterator<OracleDocument>
{
  private final OracleDocumentFactory jfactory;

  ArrayInsertIterator(OracleDocumentFactory jfactory, InputStream inp)
  {
    super(((OracleDatabaseImpl)jfactory).getJsonFactoryProvider(), inp);
    this.jfactory = jfactory;
  }

  protected OracleDocument makeNextDocument(String content)
  {
    OracleDocument odoc = null;

    try
    {
      odoc = jfactory.createDocumentFromString(content);
    }
    catch (OracleException e)
    {
      // Conversion failures are only logged, and that element comes back as null.
      log.severe(e.getMessage());
    }

    return odoc;
  }
}
