// Stands in for the host's interface of commands that offer help text.
package oracle.dbtools.raptor.newscriptrunner;

import java.util.Optional;

public interface IHelp {
    String getCommand();

    Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath);

    boolean isSqlPlus();

    String getDescription();
}
