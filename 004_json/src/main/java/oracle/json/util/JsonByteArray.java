package oracle.json.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A byte buffer that JSON text is written into piece by piece.
 */
public class JsonByteArray extends ByteArray
{
    public void append(String s)
    {
        append(s.getBytes(DEFAULT_CHARSET));
    }

    private void append(char c)
    {
        ensure(1);
        // Keeps only the low byte; used only for ASCII punctuation.
        data[length++] = (byte) c;
    }

    public void appendOpenBrace()  { append('{'); }
    public void appendCloseBrace() { append('}'); }
    public void appendOpenArray()  { append('['); }
    public void appendCloseArray() { append(']'); }
    public void appendComma()      { append(','); }
    public void appendColon()      { append(':'); }

    /**
     * Write a string as a quoted, escaped JSON string.
     */
    public void appendValue(String s)
    {
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '"':  sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            case '\b': sb.append("\\b"); break;
            case '\f': sb.append("\\f"); break;
            default:
                if (c < 0x20)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
        }
        sb.append('"');
        append(sb.toString());
    }

    public void reset()
    {
        // Keeps the array; old bytes past the length are simply overwritten later.
        length = 0;
    }

    /**
     * Detect the Unicode encoding of JSON text from its first bytes (byte order mark, or the
     * pattern of zero bytes around the first character). Two non-zero first bytes other than a
     * byte order mark mean UTF-8 whatever follows, so that a buffer's unused tail of zeros after
     * short text is not taken for UTF-32LE. Returns null for an empty array.
     */
    public static Charset getJsonCharset(byte[] b)
    {
        if (b == null || b.length == 0) return null;
        int n = b.length;
        // Matches a zero-zero start, e.g. 00 00 00 7B, and the big-endian byte order mark 00 00 FE
        // FF.
        if (n >= 4 && b[0] == 0 && b[1] == 0 && (b[2] != 0 || b[3] != 0))
            return Charset.forName("UTF-32BE");
        // Matches 7B 00 00 00 and the mark FF FE 00 00. This must run before the UTF-16 mark check
        // below, which would otherwise take FF FE 00 00 as UTF-16.
        if (n >= 4 && b[2] == 0 && b[3] == 0 &&
            (b[1] == 0 ? b[0] != 0 : (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE))
            return Charset.forName("UTF-32LE");
        // The UTF_16 charset reads the mark to pick the byte order and drops it.
        if (n >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF)
            return StandardCharsets.UTF_16;
        if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)
            return StandardCharsets.UTF_16;
        // One zero byte before the first character means UTF-16BE (00 7B); one after it means
        // UTF-16LE (7B 00).
        if (n >= 2 && b[0] == 0 && b[1] != 0)
            return StandardCharsets.UTF_16BE;
        if (n >= 2 && b[0] != 0 && b[1] == 0)
            return StandardCharsets.UTF_16LE;
        return StandardCharsets.UTF_8;
    }
}
