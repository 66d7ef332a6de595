/*
 * Pairs a file path with a line-and-column Position; both are returned exactly as given, the
 * position through getPostion.
 */
package oracle.apexlang.core;

/**
 * A position in a named source file.
 */
public class Location {

    private String filePath;
    private Position position;

    public Location(String filePath, Position position) {
        this.filePath = filePath;
        this.position = position;
    }

    public String getFilePath() {
        return filePath;
    }

    public Position getPostion() {
        return position;
    }
}
