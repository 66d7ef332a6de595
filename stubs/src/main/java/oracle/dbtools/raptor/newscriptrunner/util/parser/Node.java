// Stands in for the host parser's parse-tree node: the value a matched word or rule yields.
package oracle.dbtools.raptor.newscriptrunner.util.parser;

public class Node {
    private final Object value;

    Node(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
