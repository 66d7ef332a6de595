package oracle.apexlang.core;

/**
 * A line and column in a source file.
 */
public class Position {

    private int line;
    private int column;

    /**
     * Stored unchecked; whether counting starts at 0 or 1 is up to whoever builds it.
     */
    public Position(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
