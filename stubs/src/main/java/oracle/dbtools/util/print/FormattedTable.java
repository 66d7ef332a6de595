// Stands in for the host's laid-out table: its text lines, ready to print.
package oracle.dbtools.util.print;

import java.util.List;

public class FormattedTable {
    private final List<String> lines;

    FormattedTable(List<String> lines) {
        this.lines = lines;
    }

    List<String> getLines() {
        return lines;
    }
}
