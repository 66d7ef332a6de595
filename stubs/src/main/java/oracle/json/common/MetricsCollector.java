// Stands in for the document-store library's metrics collector, which its database class
// (stubs/oracle/soda) takes as an argument; it lives here so that stubs/ and 004_json both see it.
package oracle.json.common;

/**
 * Passed through to the database handle; collects nothing here.
 */
public class MetricsCollector
{
}
