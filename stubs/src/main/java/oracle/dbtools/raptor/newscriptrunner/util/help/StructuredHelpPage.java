// Stands in for the host's assembled help page of a command, with the line where each section starts.
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Map;
import java.util.Optional;

public class StructuredHelpPage {
    private final String content;
    private final Map<String, Integer> sectionLines;

    /** @param sectionLines line number (from 1) of each section, keyed by its names in upper case */
    public StructuredHelpPage(String content, Map<String, Integer> sectionLines) {
        this.content = content;
        this.sectionLines = sectionLines;
    }

    public String getContent() {
        return content;
    }

    public Optional<Integer> getSectionLineNumber(String section) {
        return Optional.ofNullable(sectionLines.get(section.toUpperCase()));
    }
}
