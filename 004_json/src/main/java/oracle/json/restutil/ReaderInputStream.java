package oracle.json.restutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import oracle.json.util.ByteArray;

/**
 * Converts a text character stream into a byte stream
 * in the default character set.
 */
public class ReaderInputStream extends InputStream
{
    private static final int FETCH_SIZE = 4096;
    private final Reader reader;
    private byte[] single = new byte[1];
    protected boolean closed = false;
    private byte[] temp = null;
    private int temploc = 0;
    private int templen = 0;

    /**
     * Constructor
     */
    public ReaderInputStream(Reader r)
    {
        this.reader = r;
    }

    /**
     * Constructor
     */
    public ReaderInputStream(InputStream in, Charset cs)
    {
        // The bytes are decoded with cs and re-encoded in ByteArray.DEFAULT_CHARSET, so this
        // constructor converts between the two character sets.
        this(new BufferedReader(new InputStreamReader(in, cs)));
    }

    /**
     * A mark() is not supported.
     */
    @Override
    public boolean markSupported()
    {
        return false;
    }

    /**
     * A mark() is not supported.
     */
    @Override
    public void mark(int readLimit)
    {
        /* nothing */
    }

    /**
     * A mark() is not supported.
     */
    @Override
    public void reset() throws IOException
    {
        super.reset();
    }

    /**
     * There is never anything available without blocking.
     */
    @Override
    public int available()
    {
        return 0;
    }

    /**
     * Skip bytes by reading them.
     */
    @Override
    public long skip(long n) throws IOException
    {
        return super.skip(n);
    }

    /**
     * Refills temp with up to FETCH_SIZE chars from the reader (one more to end a surrogate pair)
     * once the previous batch is used up, then copies at most len of the buffered bytes. Returns -1
     * at end of input and 0 only when len is 0.
     */
    private int getData(byte[] b, int off, int len) throws IOException
    {
        if (templen == 0)
        {
            if (closed) return -1;
            char[] cbuf = new char[FETCH_SIZE + 1];
            int clen = reader.read(cbuf, 0, FETCH_SIZE);
            // A zero or negative count is taken as end of input. Closing here makes every later
            // call return -1 through the closed check above.
            if (clen <= 0)
            {
                close();
                return -1;
            }
            // A high surrogate at the end of the batch takes its low surrogate from the reader too,
            // so the pair is encoded as one character and not as two replacement bytes.
            if (Character.isHighSurrogate(cbuf[clen - 1]) && reader.read(cbuf, clen, 1) == 1)
                clen++;
            String cstr = new String(cbuf, 0, clen);
            // Multi-byte characters can make this batch longer than FETCH_SIZE bytes. The rest is
            // kept in temp for later calls.
            temp = cstr.getBytes(ByteArray.DEFAULT_CHARSET);
            templen = temp.length;
            temploc = 0;
        }

        if (len > templen) len = templen;
        if (len > 0) System.arraycopy(temp, temploc, b, off, len);
        templen -= len;
        temploc += len;
        return len;
    }

    /**
     * Read 1 byte
     */
    @Override
    public int read() throws IOException
    {
        int n = read(single);
        // The mask keeps a 0xFF byte as 255 so it cannot be mistaken for the -1 end marker.
        if (n == 1) return (single[0] & 0xFF);
        return n;
    }

    /**
     * Read into a byte array.
     */
    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    /**
     * Read bytes into an array slice.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int total = 0;
        if (len > 0)
        {
            while (len > 0)
            {
                int n = getData(b, off, len);
                if (n <= 0)
                {
                    // -1 is returned only when nothing was copied. A partial read returns the
                    // count copied before the end.
                    if (total == 0) total = -1;
                    return total;
                }
                len -= n;
                off += n;
                total += n;
            }
        }

        return total;
    }

    /**
     * Close the underlying reader.
     */
    @Override
    public void close() throws IOException
    {
        // The flag makes repeated close calls no-ops, including the one getData makes at end of
        // input.
        if (!closed)
        {
            closed = true;
            if (reader != null) reader.close();
            super.close();
        }
    }

}
