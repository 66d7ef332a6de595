package oracle.dbtools.extension.apex.core.apexlang;

/**
 * A span of a document from a start to an end position, each a 0-based line and character; the
 * end is exclusive.
 */
public class APEXLangRange {

    private final int startLine;
    private final int startCharacter;
    private final int endLine;
    private final int endCharacter;

    public APEXLangRange(int startLine, int startCharacter, int endLine, int endCharacter) {
        this.startLine = startLine;
        this.startCharacter = startCharacter;
        this.endLine = endLine;
        this.endCharacter = endCharacter;
    }

    public int startLine() {
        return startLine;
    }

    public int startCharacter() {
        return startCharacter;
    }

    public int endLine() {
        return endLine;
    }

    public int endCharacter() {
        return endCharacter;
    }
}
