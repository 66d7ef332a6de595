// Stands in for the code-scanning engine's performance checks (rules 2001-2002 of rules.properties).
package oracle.dbtools.app;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PsrChecks {
    private static final PsrChecks INSTANCE = new PsrChecks();
    private static final String[] COLUMN_FUNCTIONS = {"UPPER", "LOWER", "TRUNC", "TO_CHAR", "TO_NUMBER", "TO_DATE",
        "SUBSTR", "NVL", "TRIM"};

    public static PsrChecks getInstance() {
        return INSTANCE;
    }

    /** The findings in the code, ordered by position. */
    public Set<Issue> report(String code) {
        List<Lexer.Token> tokens = Lexer.tokens(code);
        int[][] loops = Lexer.loopDepths(tokens);
        Set<Issue> issues = new TreeSet<>();
        boolean inWhere = false;
        for (int i = 0; i < tokens.size(); i++) {
            Lexer.Token t = tokens.get(i);
            Lexer.Token previous = i > 0 ? tokens.get(i - 1) : null;
            if (t.is("WHERE")) {
                inWhere = true;
            } else if (t.is(";", "GROUP", "ORDER", "HAVING", "UNION", "INTERSECT", "MINUS", "LOOP", "THEN")) {
                inWhere = false;
            } else if (inWhere && t.is(COLUMN_FUNCTIONS) && onColumn(tokens, i)) {
                CodeScan.report(issues, "2001", t);
            } else if (t.is("INSERT", "UPDATE", "DELETE", "MERGE") && loops[1][i] > 0
                    && (previous == null || previous.is(";", "LOOP", "THEN", "ELSE", "BEGIN"))) {
                CodeScan.report(issues, "2002", t);
            }
        }
        return issues;
    }

    /** Whether the call at i takes a column first, as in "UPPER(name) = ...", and is then compared. */
    private static boolean onColumn(List<Lexer.Token> tokens, int i) {
        if (i + 2 >= tokens.size() || !tokens.get(i + 1).is("(") || !tokens.get(i + 2).isWord()) {
            return false;
        }
        int depth = 0;
        for (int j = i + 1; j < tokens.size(); j++) {
            depth += tokens.get(j).is("(") ? 1 : tokens.get(j).is(")") ? -1 : 0;
            if (depth == 0) {
                return j + 1 < tokens.size() && tokens.get(j + 1).is("=", "<", ">", "!", "LIKE", "IN", "BETWEEN", "IS", "NOT");
            }
        }
        return false;
    }
}
