// Stands in for the document-store library's document fragment (a byte range of a stored document), which can't be had here.
package oracle.soda.rdbms.impl;

import oracle.soda.OracleDocument;

public interface OracleDocumentFragmentImpl extends OracleDocument
{
  long getTotalDatabaseObjectLength();

  long getOffset();
}
