// Stands in for the host's builder of a help container read from a resource bundle.
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Optional;
import java.util.ResourceBundle;

public class HelpBundleBuilder {
    private final String bundleBaseName;

    public HelpBundleBuilder(String bundleBaseName) {
        this.bundleBaseName = bundleBaseName;
    }

    /** The bundle is read on first use; a missing bundle or key gives no text. */
    public HelpContainer build() {
        return key -> {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleBaseName);
            return bundle.containsKey(key) ? Optional.of(bundle.getString(key)) : Optional.empty();
        };
    }
}
