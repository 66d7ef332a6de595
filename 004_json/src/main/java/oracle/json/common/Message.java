package oracle.json.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the common classes; the texts are in Message.properties.
 */
public enum Message
{
    EX_ILLEGAL_DATE_TIME;

    private static final ResourceBundle BUNDLE =
        ResourceBundle.getBundle("oracle.json.common.Message");

    public String get(Object[] args)
    {
        // The constant's name is the key. A missing key throws MissingResourceException, since
        // there is no !KEY! fallback here.
        return MessageFormat.format(BUNDLE.getString(name()), args);
    }
}
