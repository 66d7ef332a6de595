package oracle.apexlang.core;

import org.antlr.v4.runtime.Token;

/**
 * A key: value line as written in source, before it is matched to a property.
 */
public class RawParameter {

    private String groupName;
    private String key;
    private String value;
    private boolean array;
    private Token token;

    /**
     * When array is true, value already holds the items joined by new lines.
     */
    public RawParameter(String groupName, String key, String value, boolean array, Token token) {
        this.groupName = groupName;
        this.key = key;
        this.value = value;
        this.array = array;
        this.token = token;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getKey() {
        return key;
    }

    /**
     * The text after the colon. For an array, its items joined by new lines.
     */
    public String getValue() {
        return value;
    }

    public boolean isArray() {
        return array;
    }

    public Token getToken() {
        return token;
    }

    /**
     * ANTLR counts lines from 1 and char positions from 0, so the line is one-based and the column
     * zero-based.
     */
    public int getLine() {
        return token.getLine();
    }

    public int getColumn() {
        return token.getCharPositionInLine();
    }

    /**
     * Start and end are both inclusive: a five-character token at offset 10 gives 10 and 14.
     */
    public int getStart() {
        return token.getStartIndex();
    }

    /**
     * The offset of the last character (inclusive).
     */
    public int getEnd() {
        return token.getStopIndex();
    }
}
