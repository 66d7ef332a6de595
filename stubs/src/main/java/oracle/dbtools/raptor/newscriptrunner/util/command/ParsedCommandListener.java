// Stands in for the host's base class of commands declared by a parser type: it parses each typed
// statement that names the type and hands the result to the 4-argument handleEvent.
package oracle.dbtools.raptor.newscriptrunner.util.command;

import java.sql.Connection;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.StructuredHelpPage;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public abstract class ParsedCommandListener extends CommandListener {
    private Type type;

    protected abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
                                           ParsedCommand parsedCommand);

    protected abstract Type createType();

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        List<String> words = Type.words(cmd.getSql());
        if (words.isEmpty() || !getParserType().isNamedBy(words.get(0))) {
            return false;
        }
        ParsedCommand parsed;
        try {
            parsed = getParserType().parse(words.subList(1, words.size()), ctx.getEnvironment());
        } catch (IllegalArgumentException e) {
            ctx.writeln(e.getMessage());
            return true;
        }
        return handleEvent(conn, ctx, cmd, parsed);
    }

    @Override
    public Type getParserType() {
        if (type == null) {
            type = createType();
        }
        return type;
    }

    @Override
    public String getCommand() {
        return getParserType().getName();
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }

    /** The command's assembled help page, wrapped to the line size set in the context. */
    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
        Object lineSize = ctx.getProperty("script.runner.setlinesize");
        return new HelpPagesBuilder(ctx.getEnvironment())
                .lineSize(lineSize != null ? Integer.parseInt(lineSize.toString()) : 80)
                .enableColorCode(ctx.isCommandLine())
                .addHelpContainerFor(this)
                .addPages(new CommandPageAssemblers(getParserType()))
                .build()
                .getStructured(pagePath)
                .map(StructuredHelpPage::getContent)
                .filter(content -> !content.isEmpty());
    }
}
