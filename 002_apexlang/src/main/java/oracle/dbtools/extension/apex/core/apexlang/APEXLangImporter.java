package oracle.dbtools.extension.apex.core.apexlang;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Runs a compiled application's install script on a connection, one statement at a time, and
 * stops at the first statement the database rejects.
 */
public class APEXLangImporter {

    // The start of a PL/SQL block or unit, after any leading comment lines
    private static final Pattern PLSQL_START = Pattern.compile("\\s*(--.*\\n\\s*)*(begin|declare|create\\s+(or\\s+replace\\s+)?"
            + "(procedure|function|package|trigger|type))\\b", Pattern.CASE_INSENSITIVE);

    private final Connection connection;

    public APEXLangImporter(Connection connection, ScriptRunnerContext context, APEXApplicationInstallOverrides overrides) {
        this.connection = connection;
    }

    /**
     * Returns null when every statement ran, else the database's error mapped back to its .apx
     * file and line.
     */
    public APEXLangSyntaxError importResult(APEXLangCompilationResult result) throws IOException {
        // Statements run in order, each on its own Statement, which is closed after it runs.
        for (String sql : splitStatements(result.getScript())) {
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql);
            } catch (SQLException e) {
                // The failed statement is given with the error, as a script runner echoes it, so
                // the error can be traced to the statement's source markers.
                return APEXLangCompiler.parsePLSQLError(sql + "\n" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Splits as a script runner reads a script: a PL/SQL block or unit ends at a line holding only
     * "/", any other statement at a line ending in ";" (the ";" left out) or at a "/" line; blank
     * pieces are skipped.
     */
    static List<String> splitStatements(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // "\r?\n" also splits CRLF text; the limit of -1 keeps a trailing empty line.
        for (String line : script.split("\r?\n", -1)) {
            // A "/" line ends the current statement of either kind and is itself left out.
            if (line.trim().equals("/")) {
                addStatement(statements, current);
            } else {
                current.append(line).append('\n');
                // The whole statement gathered so far is tested from its start. "begin\n  x := 1;"
                // therefore does not end at the ";" and runs on to the "/".
                if (line.strip().endsWith(";") && !PLSQL_START.matcher(current).lookingAt()) {
                    // The line ends in ";", so the last ";" in the buffer is that one; it and the
                    // whitespace after it are dropped.
                    current.setLength(current.lastIndexOf(";"));
                    addStatement(statements, current);
                }
            }
        }
        // A final statement with no terminator is still run.
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder current) {
        String sql = current.toString().strip();
        if (!sql.isEmpty()) {
            statements.add(sql);
        }
        current.setLength(0);
    }
}
