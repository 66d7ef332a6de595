/*
 * Collects bytes in an array that grows on demand and tracks the used length separately from the
 * capacity.
 */
package oracle.json.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer.
 */
public class ByteArray
{
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    protected byte[] data;
    protected int length = 0;

    public ByteArray()
    {
        data = new byte[256];
    }

    /**
     * Read a whole stream into a new buffer.
     */
    public static ByteArray loadStream(InputStream in) throws IOException
    {
        ByteArray result = new ByteArray();
        result.append(in);
        return result;
    }

    /**
     * Append everything the stream returns until its end.
     */
    public void append(InputStream in) throws IOException
    {
        while (true)
        {
            // At least 4096 free bytes are ensured before each read, so read is never given a
            // zero-length window; the loop ends only when read returns -1.
            ensure(4096);
            int n = in.read(data, length, data.length - length);
            if (n < 0) break;
            length += n;
        }
    }

    public void append(byte[] bytes)
    {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, length, bytes.length);
        length += bytes.length;
    }

    protected void ensure(int more)
    {
        if (length + more > data.length)
        {
            // The array doubles, or grows to exactly what is needed when that is more: a length of
            // 200 in 256 bytes with 100 more grows to 512.
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + more));
        }
    }

    public int getLength()
    {
        return length;
    }

    /**
     * The internal array, valid up to getLength().
     */
    public byte[] getArray()
    {
        // No copy is made; bytes past getLength() are stale or zero.
        return data;
    }

    public byte[] toArray()
    {
        return Arrays.copyOf(data, length);
    }

    public String getString(Charset cs)
    {
        // A null charset selects UTF-8.
        return new String(data, 0, length, (cs == null) ? DEFAULT_CHARSET : cs);
    }
}
