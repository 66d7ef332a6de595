/*
 * Holds one diagnostic tied to a source position (file, line, column, message, offending text and
 * any completion suggestions), and toString renders it as file:line:column: msg.
 */
package oracle.apexlang.core;

import java.util.List;

/**
 * A message about a place in a source file: an error or a warning.
 */
public class APEXLangAlert {

    private int line;
    private int column;
    private String msg;
    private String offendingSymbol;
    private String filename;
    private List<APEXLangSuggestion> suggestions;

    public APEXLangAlert(int line, int column, String msg, int startCharIndex, String offendingSymbol, int start, int end, String filename, List<APEXLangSuggestion> suggestions) {
        this.line = line;
        this.column = column;
        this.msg = msg;
        // A null offending symbol is stored as an empty string, so getOffendingSymbol never
        // returns null.
        this.offendingSymbol = offendingSymbol == null ? "" : offendingSymbol;
        this.filename = filename;
        this.suggestions = suggestions;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public String getMsg() {
        return msg;
    }

    public String getOffendingSymbol() {
        return offendingSymbol;
    }

    public String getFilename() {
        return filename;
    }

    public List<APEXLangSuggestion> getSuggestions() {
        return suggestions;
    }

    @Override
    public String toString() {
        return filename + ":" + line + ":" + column + ": " + msg;
    }
}
