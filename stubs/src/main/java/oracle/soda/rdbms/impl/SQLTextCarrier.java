// Stands in for the document-store library's interface of exceptions that carry SQL text, which can't be had here.
package oracle.soda.rdbms.impl;

public interface SQLTextCarrier
{
  String getSQL();
}
