// Stands in for the host parser's identifier of commands, options and grammar rules.
package oracle.dbtools.raptor.newscriptrunner.util.parser;

public interface Id {
    String name();

    default String getName() {
        return name();
    }
}
