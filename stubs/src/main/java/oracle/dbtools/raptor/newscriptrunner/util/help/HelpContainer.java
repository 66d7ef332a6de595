// Stands in for the host's help container: help texts of a command, looked up by key.
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Optional;

public interface HelpContainer {
    Optional<String> getText(String key);
}
