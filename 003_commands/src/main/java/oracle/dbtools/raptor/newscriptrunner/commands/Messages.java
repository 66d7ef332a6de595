package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the commands in this package, from the bundle of the same name; a missing key comes
 * back as !KEY!.
 */
final class Messages {
    /**
     * Loaded once with the class.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Messages.class.getName());

    private Messages() {
    }

    static String getString(String key) {
        try {
            // Texts are returned as they are, with no MessageFormat, so quotes and braces need no
            // escaping.
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
