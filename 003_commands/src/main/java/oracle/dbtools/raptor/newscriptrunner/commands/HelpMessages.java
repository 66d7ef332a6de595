package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Help texts of the topics the help command offers, from the bundle of the same name: a text under
 * each topic's name (SET and SHOW variables as SETxxx and SHOWxxx) and a one-line description
 * under TOPIC_DESC. A missing key comes back as !KEY!.
 */
final class HelpMessages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(HelpMessages.class.getName());

    private HelpMessages() {
    }

    /** The topics: every key but the descriptions. */
    static Enumeration<String> getKeys() {
        // This drops TOPIC_DESC and any other key ending in _DESC. The order is that of the
        // bundle's key set, not sorted.
        return Collections.enumeration(BUNDLE.keySet().stream().filter(key -> !key.endsWith("_DESC")).toList());
    }

    static String getString(String key) {
        try {
            // A missing topic gives !KEY! rather than an exception.
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
