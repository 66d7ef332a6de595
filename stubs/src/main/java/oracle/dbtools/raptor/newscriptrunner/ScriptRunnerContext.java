// Stands in for the command-line host's script context: output, session variables and properties.
package oracle.dbtools.raptor.newscriptrunner;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

public class ScriptRunnerContext {

    /** Session variables the host keeps in the context map. */
    public enum SqlplusVariable {
        _PWD
    }

    private final Map<String, Object> map = new HashMap<>();
    private final Map<String, Object> properties = new HashMap<>();
    private final Environment environment = new Environment();

    public ScriptRunnerContext() {
        map.put(SqlplusVariable._PWD.toString(), System.getProperty("user.dir"));
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public void write(String text) {
        System.out.print(text);
        System.out.flush();
    }

    public void writeln(String text) {
        write(text + System.lineSeparator());
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Environment getEnvironment() {
        return environment;
    }

    /** True when a user types at a terminal. */
    public boolean isCommandLine() {
        return System.console() != null;
    }

    /** No line-editing console is attached in this stand-in, so callers use their default width. */
    public ConsoleReader getSQLPlusConsoleReader() {
        return null;
    }

    /** The host's line-editing console. */
    public interface ConsoleReader {
        int getWidth();
    }
}
