// Stands in for the host's registry of command listeners.
package oracle.dbtools.raptor.newscriptrunner;

import java.util.ArrayList;
import java.util.List;

public final class CommandRegistry {
    private static final List<CommandListener> LISTENERS = new ArrayList<>();

    private CommandRegistry() {
    }

    public static synchronized void addListener(CommandListener listener) {
        LISTENERS.add(listener);
    }

    public static synchronized void clear() {
        LISTENERS.clear();
    }

    public static synchronized List<CommandListener> getCommandsWithHelp() {
        return new ArrayList<>(LISTENERS);
    }
}
