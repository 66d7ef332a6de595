// Stands in for the host parser's result: the command's type, its option values and its grammar value.
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Map;

public class ParsedCommand {
    private final Type type;
    private final Map<Id, Object> options;
    private final Object grammarValue;

    ParsedCommand(Type type, Map<Id, Object> options, Object grammarValue) {
        this.type = type;
        this.options = options;
        this.grammarValue = grammarValue;
    }

    public Type getType() {
        return type;
    }

    /** The typed value, Boolean.TRUE for a flag given, null for an option not given. */
    public Object getOptionValue(Id option) {
        return options.get(option);
    }

    public Object getGrammarValue() {
        return grammarValue;
    }
}
