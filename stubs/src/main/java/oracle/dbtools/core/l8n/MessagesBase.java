// Stands in for the command-line host's message-bundle base class, which can't be had here: it looks
// keys up in one resource bundle loaded through the given class loader.
package oracle.dbtools.core.l8n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class MessagesBase {

    private final ResourceBundle bundle;

    protected MessagesBase(String bundleName, ClassLoader loader) {
        bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), loader);
    }

    protected ResourceBundle getResourceBundle() {
        return bundle;
    }

    /**
     * A missing key gives the key itself, so a lookup never throws.
     */
    protected String getStringImpl(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    protected String formatImpl(String key, Object... arguments) {
        return MessageFormat.format(getStringImpl(key), arguments);
    }

    /**
     * Null when the value is missing or not a whole number.
     */
    protected Integer getIntegerImpl(String key) {
        try {
            return Integer.valueOf(getStringImpl(key).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
