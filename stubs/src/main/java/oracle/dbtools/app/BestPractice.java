// Stands in for the code-scanning engine's coding-guideline checks (rules 1001-1004 of rules.properties).
package oracle.dbtools.app;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BestPractice {
    private static final BestPractice INSTANCE = new BestPractice();

    /** Rules not to report, by id ("1001" or "1001: text") or by name; read by PsrChecks too. */
    public Set<String> ruleExclusions = new HashSet<>();

    public static BestPractice getInstance() {
        return INSTANCE;
    }

    /** The findings in the code, ordered by position. */
    public Set<Issue> report(String code) {
        List<Lexer.Token> tokens = Lexer.tokens(code);
        int[][] loops = Lexer.loopDepths(tokens);
        Set<Issue> issues = new TreeSet<>();
        for (int i = 0; i < tokens.size(); i++) {
            Lexer.Token t = tokens.get(i);
            if (t.is("SELECT")) {
                int j = i + 1;
                while (j < tokens.size() && tokens.get(j).is("DISTINCT", "ALL", "UNIQUE")) {
                    j++;
                }
                if (j < tokens.size() && tokens.get(j).is("*")) {
                    CodeScan.report(issues, "1001", t);
                }
            } else if (t.is("WHEN") && i + 1 < tokens.size() && tokens.get(i + 1).is("OTHERS") && !raises(tokens, i + 2)) {
                CodeScan.report(issues, "1002", t);
            } else if (t.is("COMMIT") && loops[0][i] > 0) {
                CodeScan.report(issues, "1003", t);
            } else if (t.is("GOTO")) {
                CodeScan.report(issues, "1004", t);
            }
        }
        return issues;
    }

    /**
     * Whether the handler starting at a position raises: it runs to the next WHEN or to the END
     * that closes its block, past any blocks, IFs, loops and CASEs nested in it.
     */
    private static boolean raises(List<Lexer.Token> tokens, int from) {
        int depth = 0;
        for (int i = from; i < tokens.size(); i++) {
            Lexer.Token t = tokens.get(i);
            if (t.is("RAISE", "RAISE_APPLICATION_ERROR")) {
                return true;
            } else if (t.is("BEGIN", "IF", "LOOP", "CASE")) {
                depth++;
            } else if (t.is("END")) {
                if (depth == 0) {
                    return false;
                }
                depth--;
                if (i + 1 < tokens.size() && tokens.get(i + 1).is("IF", "LOOP", "CASE")) {
                    i++;
                }
            } else if (t.is("WHEN") && depth == 0) {
                return false;
            }
        }
        return false;
    }
}
