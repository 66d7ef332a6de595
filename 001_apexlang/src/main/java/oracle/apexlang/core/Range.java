package oracle.apexlang.core;

/**
 * A span of character offsets in a source file.
 */
public class Range {

    private int start;
    private int end;

    /**
     * Stored unchecked. Whether end is inclusive depends on the source: ParsingUtil builds
     * exclusive ends, while RawParameter.getEnd is inclusive.
     */
    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
