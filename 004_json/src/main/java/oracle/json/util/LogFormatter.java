package oracle.json.util;

/**
 * Helpers for writing request-supplied text into the log.
 */
public class LogFormatter
{
    private LogFormatter()
    {
    }

    /**
     * Replace control characters (line breaks among them) so that a value cannot forge log lines.
     */
    public static String sanitizeString(String s)
    {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F, so CR, LF and
            // tab become '_' and the length stays the same.
            sb.append(Character.isISOControl(c) ? '_' : c);
        }
        return sb.toString();
    }
}
