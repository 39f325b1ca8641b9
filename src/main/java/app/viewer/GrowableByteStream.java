package app.viewer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This class implements an output stream in which the data is
 * written into a byte array. The buffer automatically grows as data
 * is written to it.
 */
public class GrowableByteStream extends ByteArrayOutputStream {

    /**
     * Separate from count so a write position can sit before the end of the data; data past it is
     * kept.
     */
    private int writePos; // this is the position the new data will be written in the buffer

    /**
     * Creates a new byte array output stream. The buffer capacity is
     * initially 32 bytes, though its size increases if necessary.
     */
    public GrowableByteStream() {
        this(32);
    }

    /**
     * Creates a new byte array output stream, with a buffer capacity of
     * the specified size, in bytes.
     *
     * @param   size   the initial size.
     * @exception  IllegalArgumentException if size is negative.
     */
    public GrowableByteStream(int size) {
        if (size < 0)
            throw new IllegalArgumentException("Negative initial size: " + size);
        buf = new byte[size];
    }

    /**
     * Writes the specified byte to this byte array output stream.
     *
     * @param b the byte to be written.
     */
    @Override
    public synchronized void write(int b) {
        // Overwriting inside the existing data does not shrink it: the length is the larger of the
        // write end and count.
        int newcount = Math.max(writePos + 1, count); // calculate the new data length
        if (newcount > buf.length) {
            // extend the buffer
            buf = Arrays.copyOf(buf, Math.max(buf.length << 1, newcount));
        }
        buf[writePos++] = (byte)b;
        count = newcount;
    }

    /**
     * Writes len bytes from the specified byte array
     * starting at offset off to this byte array output stream.
     *
     * @param b   the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     */
    @Override
    public synchronized void write(byte b[], int off, int len) {
        // The (off + len) < 0 test catches int overflow of the sum.
        if ((off < 0) || (off > b.length) || (len < 0) ||
            ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        int newcount = Math.max(writePos + len, count); // calculate the new data length
        if (newcount > buf.length) {
            // extend the buffer
            buf = Arrays.copyOf(buf, Math.max(buf.length << 1, newcount));
        }
        System.arraycopy(b, off, buf, writePos, len);
        writePos += len;
        count = newcount;
    }

    /**
     * Reset the buffer so that you can use it again without
     * throwing away the already allocated buffer.
     */
    @Override
    public synchronized void reset() {
        // Keeps buf allocated; old bytes stay until overwritten.
        count = 0;
        writePos = 0;
    }

    /**
     * Writes the complete contents of this byte array output stream to
     * the specified output stream argument, as if by calling the output
     * stream's write method using <code>out.write(buf, 0, count)</code>.
     *
     * @param      out   the output stream to which to write the data.
     * @exception  IOException  if an I/O error occurs.
     */
    public void writeContentsTo(OutputStream out) throws IOException {
        // Not synchronized, unlike the writes, so a concurrent write may change buf or count
        // during the copy.
        out.write(buf, 0, count);
    }
}
