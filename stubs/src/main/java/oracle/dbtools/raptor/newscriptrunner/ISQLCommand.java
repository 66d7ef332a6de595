// Stands in for the host's typed statement, as handed to command listeners.
package oracle.dbtools.raptor.newscriptrunner;

public interface ISQLCommand {
    String getSql();
}
