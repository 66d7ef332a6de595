package oracle.json.restutil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An input stream that can be re-read any number of times.
 * The stream is buffered up the first time that it is read.
 */
public class RewindableInputStream extends FilterInputStream
{
    private static final int BUFFER_UNIT = 4096;
    private static final byte[] NULL_DEST = null;
    private int total = 0;
    private int pos = 0;
    /**
     * Stays at Integer.MAX_VALUE until the end of input or close sets it to total. Once pos
     * reaches it, fill reads nothing more.
     */
    private int limit = Integer.MAX_VALUE;
    private int markPos = 0;
    /**
     * Keeps every byte read from the underlying stream so that rewind can replay it. It only
     * grows, so memory grows with the stream length.
     */
    private byte[] buffer = new byte[BUFFER_UNIT];
    protected boolean closed = false;

    /**
     * Create a rewindable input stream.
     */
    public RewindableInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * Rewind the stream.
     */
    public void rewind() throws IOException
    {
        // Also clears the mark, so a later reset goes to the start as well.
        markPos = 0;
        pos = 0;
    }

    /**
     * A mark() is supported.
     */
    @Override
    public boolean markSupported()
    {
        return true;
    }

    /**
     * A mark() records the current stream position.
     */
    @Override
    public void mark(int readLimit)
    {
        markPos = pos;
    }

    /**
     * A reset() moves back to the last mark, or the beginning of the stream.
     */
    @Override
    public void reset() throws IOException
    {
        pos = markPos;
    }

    /**
     * Determine how many bytes can be read without blocking.
     */
    @Override
    public int available() throws IOException
    {
        // Counts unread buffered bytes plus whatever the underlying stream reports.
        return total - pos + super.available();
    }

    /**
     * Skip a number of bytes by filling the buffer.
     */
    @Override
    public long skip(long n) throws IOException
    {
        // A null destination still buffers the skipped bytes, so rewind or reset can read them
        // again. At the end nothing is skipped.
        return Math.max(read(NULL_DEST, (int) n), 0);
    }

    /**
     * Read 1 byte
     */
    @Override
    public int read() throws IOException
    {
        int n = read(NULL_DEST, 0, 1);
        // With a null destination consume only moves pos forward, so the byte is taken from the
        // buffer just behind it.
        if (n == 1) return (buffer[pos - 1] & 0xFF);
        return n;
    }

    /**
     * Read into a byte array.
     */
    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, b.length);
    }

    /**
     * Read into a limited byte array.
     */
    public int read(byte[] b, int len) throws IOException
    {
        return read(b, 0, len);
    }

    /**
     * Read into an array slice.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        // Consume existing buffered bytes first.
        int n = consume(b, off, len);
        len -= n;
        off += n;

        // Read more bytes only if needed.
        if (len > 0)
        {
            // fill returns the count it actually added. This bounds the second consume when the
            // input ends early.
            len = fill(len);
            n += consume(b, off, len);
            // Nothing buffered and nothing more to read is the end of the stream.
            if (n == 0) return -1;
        }
        return n;
    }

    /**
     * Fill the buffer if needed.
     */
    private int fill(int len) throws IOException
    {
        if ((pos == limit) || (len == 0)) return 0;

        // Grow the buffer if needed
        int bufsz = buffer.length;
        while ((bufsz - total) < len) bufsz *= 2;
        // Doubling example: length 4096, total 4000, len 200 grows the buffer to 8192.
        buffer = Arrays.copyOf(buffer, bufsz);

        // Keep reading until the requested count is buffered or the end is reached
        int nbytes = 0;
        while (len > 0)
        {
            int n = in.read(buffer, total, len);
            if (n < 0)
            {
                // Recording the end in limit makes later fills stop at once when pos reaches it.
                limit = total;
                len = 0;
            }
            else
            {
                total += n;
                nbytes += n;
                len -= n;
            }
        }

        return nbytes;
    }

    /**
     * Consume buffered data.
     */
    private int consume(byte[] b, int off, int len)
    {
        int n = 0;
        if ((len > 0) && (pos < total))
        {
            n = total - pos;
            if (n > len) n = len;
            if (b != null) System.arraycopy(buffer, pos, b, off, n);
            pos += n;
        }
        return n;
    }

    /**
     * Close the underlying stream; buffered data remains readable.
     */
    @Override
    public void close() throws IOException
    {
        if (!closed)
        {
            closed = true;
            super.close();
            // After close the limit equals total, so fill never reads the closed stream again.
            limit = total;
        }
    }

}
