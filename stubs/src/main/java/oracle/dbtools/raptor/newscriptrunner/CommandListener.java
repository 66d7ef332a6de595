// Stands in for the host's base class of commands: each gets every typed statement in turn.
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public abstract class CommandListener implements IHelp {

    /** @return true when this listener handled the statement */
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /** The grammar the statement is parsed against, or null for a listener that parses itself. */
    public Type getParserType() {
        return null;
    }
}
