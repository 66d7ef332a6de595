// Stands in for the host's set of assembled help pages, one per command.
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Map;
import java.util.Optional;

public class HelpPages {
    private final Map<String, StructuredHelpPage> pages;

    HelpPages(Map<String, StructuredHelpPage> pages) {
        this.pages = pages;
    }

    /** The page of the command named by the path's first component, in any case. */
    public Optional<StructuredHelpPage> getStructured(String pagePath) {
        return Optional.ofNullable(pages.get(pagePath.split("/")[0].toUpperCase()));
    }
}
