// Stands in for the host's terminal table formatter: lays rows out in aligned columns within a
// width; every column but the last is as wide as its longest cell, the last gets what is left.
package oracle.dbtools.util.print;

import java.util.ArrayList;
import java.util.List;

public class TerminalTableFormatter {
    private static final String GAP = "  ";

    private final List<List<String>> rows;
    private final boolean wrap;
    private final int width;

    /**
     * @param theme only EMPTY exists: no borders
     * @param wrap true to wrap a last-column cell that does not fit onto more lines, false to let it run over
     */
    public TerminalTableFormatter(List<List<String>> rows, PrintTheme theme, boolean wrap, int width) {
        this.rows = rows;
        this.wrap = wrap;
        this.width = width;
    }

    public FormattedTable format() {
        int columns = rows.stream().mapToInt(List::size).max().orElse(0);
        int[] widths = new int[columns];
        for (List<String> row : rows) {
            for (int c = 0; c < row.size() - 1; c++) {
                widths[c] = Math.max(widths[c], row.get(c).length());
            }
        }
        int indent = 0;
        for (int c = 0; c < columns - 1; c++) {
            indent += widths[c] + GAP.length();
        }
        int lastWidth = Math.max(10, width - indent);
        List<String> lines = new ArrayList<>();
        for (List<String> row : rows) {
            StringBuilder line = new StringBuilder();
            for (int c = 0; c < row.size() - 1; c++) {
                line.append(String.format("%-" + widths[c] + "s", row.get(c))).append(GAP);
            }
            String last = row.isEmpty() ? "" : row.get(row.size() - 1);
            while (wrap && last.length() > lastWidth) {
                int cut = last.lastIndexOf(' ', lastWidth);
                cut = cut > 0 ? cut : lastWidth;
                lines.add(line.append(last, 0, cut).toString().stripTrailing());
                line = new StringBuilder(" ".repeat(indent));
                last = last.substring(cut).trim();
            }
            lines.add(line.append(last).toString().stripTrailing());
        }
        return new FormattedTable(lines);
    }

    public String renderToString(FormattedTable table) {
        return String.join(System.lineSeparator(), table.getLines()) + System.lineSeparator();
    }
}
