/*
 * Percent-encodes a string for a URI. The text is turned into UTF-8 bytes; ASCII letters, digits
 * and the caller's keep set are copied, and every other byte becomes %XX in upper-case hex.
 */
package oracle.json.util;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of URI parts.
 */
public class UriTools
{
    private static final String HEX = "0123456789ABCDEF";

    private UriTools()
    {
    }

    /**
     * Encode one path step: everything but unreserved characters is escaped, "/" included.
     */
    public static String encodePath(String s)
    {
        return encode(s, "-._~!$&'()*+,;=:@");
    }

    /**
     * Encode a query argument value.
     */
    public static String encodeArg(String s)
    {
        return encode(s, "-._~!$'()*,:@/");
    }

    private static String encode(String s, String keep)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (byte b : s.getBytes(StandardCharsets.UTF_8))
        {
            int c = b & 0xFF;
            // Bytes of 0x80 and above belong to multi-byte characters and are always escaped, so
            // encodePath("a b/é") gives "a%20b%2F%C3%A9".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                (c < 0x80 && keep.indexOf(c) >= 0))
            {
                sb.append((char) c);
            }
            else
            {
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xF));
            }
        }
        return sb.toString();
    }
}
