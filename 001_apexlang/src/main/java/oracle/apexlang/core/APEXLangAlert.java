package oracle.apexlang.core;

import java.util.List;

/**
 * A message about a place in a source file: an error or a warning.
 */
public class APEXLangAlert {

    private int line;
    private int column;
    private String msg;
    private int startCharIndex;
    private String offendingSymbol;
    private int start;
    private int end;
    private String filename;
    private List<APEXLangSuggestion> suggestions;

    public APEXLangAlert(int line, int column, String msg, int startCharIndex, String offendingSymbol, int start, int end, String filename, List<APEXLangSuggestion> suggestions) {
        this.line = line;
        this.column = column;
        this.msg = msg;
        this.startCharIndex = startCharIndex;
        this.offendingSymbol = offendingSymbol == null ? "" : offendingSymbol;
        this.start = start;
        this.end = end;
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

    public int getStartCharIndex() {
        return startCharIndex;
    }

    public String getOffendingSymbol() {
        return offendingSymbol;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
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
