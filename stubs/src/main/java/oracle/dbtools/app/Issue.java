// Stands in for the code-scanning engine's finding: a rule broken at a line and column.
package oracle.dbtools.app;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Issue implements Comparable<Issue> {
    private final String rule;
    private final String message;
    private final int line;
    private final int column;

    public Issue(String rule, String message, int line, int column) {
        this.rule = rule;
        this.message = message;
        this.line = line;
        this.column = column;
    }

    /** The issues with one per rule and line (the first by column), ordered by position. */
    public static Set<Issue> filterUnique(Set<Issue> issues) {
        Map<String, Issue> unique = new LinkedHashMap<>();
        for (Issue issue : new TreeSet<>(issues)) {
            unique.putIfAbsent(issue.rule + "@" + issue.line, issue);
        }
        return new TreeSet<>(unique.values());
    }

    public String toJson() {
        return "{\"rule\": \"" + escape(rule) + "\", \"message\": \"" + escape(message) + "\", \"line\": " + line
                + ", \"column\": " + column + "}";
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return "  line " + line + ", col " + column + ": " + rule + " " + message;
    }

    @Override
    public int compareTo(Issue other) {
        int byLine = Integer.compare(line, other.line);
        int byColumn = Integer.compare(column, other.column);
        return byLine != 0 ? byLine : byColumn != 0 ? byColumn : rule.compareTo(other.rule);
    }
}
