// Part of the stand-in for the code-scanning engine: splits SQL and PL/SQL text into words and
// symbols with their line and column, skipping comments, and keeping string literals whole.
package oracle.dbtools.app;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

final class Lexer {

    private Lexer() {
    }

    /** A word, a quoted string or a one-character symbol, with its line and column (from 1). */
    static final class Token {
        final String text;
        final String upper;
        final boolean literal;
        final int line;
        final int column;

        Token(String text, boolean literal, int line, int column) {
            this.text = text;
            this.upper = text.toUpperCase();
            this.literal = literal;
            this.line = line;
            this.column = column;
        }

        boolean is(String... words) {
            return !literal && Arrays.asList(words).contains(upper);
        }

        boolean isWord() {
            return !literal && !text.isEmpty() && Character.isJavaIdentifierStart(text.charAt(0));
        }
    }

    static List<Token> tokens(String code) {
        List<Token> tokens = new ArrayList<>();
        int line = 1;
        int lineStart = 0;
        int i = 0;
        while (i < code.length()) {
            char c = code.charAt(i);
            int start = i;
            if (code.startsWith("--", i)) {
                int lineEnd = code.indexOf('\n', i);
                i = lineEnd < 0 ? code.length() : lineEnd;
            } else if (code.startsWith("/*", i)) {
                i = end(code, "*/", i + 2);
            } else if (c == '\'') {
                do {
                    i = end(code, "'", i + 1);
                } while (i < code.length() && code.charAt(i) == '\'');
                tokens.add(new Token(code.substring(start, i), true, line, start - lineStart + 1));
            } else if ((c == 'q' || c == 'Q') && code.startsWith("'", i + 1) && i + 2 < code.length()) {
                char open = code.charAt(i + 2);
                int at = "[{<(".indexOf(open);
                char close = at < 0 ? open : "]}>)".charAt(at);
                i = end(code, close + "'", i + 3);
                tokens.add(new Token(code.substring(start, i), true, line, start - lineStart + 1));
            } else if (c == '"') {
                i = end(code, "\"", i + 1);
                tokens.add(new Token(code.substring(start + 1, Math.max(start + 1, i - 1)), false, line, start - lineStart + 1));
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                while (i < code.length() && (Character.isLetterOrDigit(code.charAt(i)) || "_$#".indexOf(code.charAt(i)) >= 0)) {
                    i++;
                }
                tokens.add(new Token(code.substring(start, i), false, line, start - lineStart + 1));
            } else {
                i++;
                if (!Character.isWhitespace(c)) {
                    tokens.add(new Token(String.valueOf(c), false, line, start - lineStart + 1));
                }
            }
            // count the line breaks the token, comment or blank spanned
            for (int k = start; k < i && k < code.length(); k++) {
                if (code.charAt(k) == '\n') {
                    line++;
                    lineStart = k + 1;
                }
            }
        }
        return tokens;
    }

    /** The position after the next closing text from a position, or the end of the code. */
    private static int end(String code, String closing, int from) {
        int at = code.indexOf(closing, from);
        return at < 0 ? code.length() : at + closing.length();
    }

    /**
     * For each token: [0] how many loops it is inside, [1] how many of those are cursor FOR loops
     * ("FOR r IN cursor LOOP", "FOR r IN (SELECT ...) LOOP", not a number range "1 .. n").
     */
    static int[][] loopDepths(List<Token> tokens) {
        int[][] depths = new int[2][tokens.size()];
        Deque<Boolean> loops = new ArrayDeque<>();
        int header = -1;
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            Token next = i + 1 < tokens.size() ? tokens.get(i + 1) : t;
            if (t.is("FOR") && !next.is("UPDATE", "SELECT")) {
                header = i;
            } else if (t.is(";")) {
                header = -1;
            } else if (t.is("LOOP") && i > 0 && tokens.get(i - 1).is("END")) {
                loops.poll();
            } else if (t.is("LOOP")) {
                boolean cursor = false;
                for (int h = header + 1; header >= 0 && h < i; h++) {
                    cursor |= tokens.get(h).is("IN");
                    if (tokens.get(h).is(".") && tokens.get(h + 1).is(".")) {
                        cursor = false;
                        break;
                    }
                }
                loops.push(cursor);
                header = -1;
            }
            depths[0][i] = loops.size();
            depths[1][i] = (int) loops.stream().filter(b -> b).count();
        }
        return depths;
    }
}
