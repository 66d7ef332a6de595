package oracle.dbtools.codescan;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the codescan extension, from the bundle of the same name; a missing key comes back as
 * !KEY!.
 */
public final class CodescanMessages {
    /**
     * Loaded once with the class. A missing bundle fails here, not on each call.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(CodescanMessages.class.getName());

    private CodescanMessages() {
    }

    public static String format(String key, Object... arguments) {
        try {
            // MessageFormat reads quotes and braces in the texts as syntax, so a literal quote is
            // written ''.
            return MessageFormat.format(BUNDLE.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
