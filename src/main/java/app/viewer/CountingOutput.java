/*
 * Wraps an output stream, forwards writes to it and keeps a running count of the bytes passed
 * through, with helpers that write fixed-width little-endian integers and four-character ASCII
 * tags. The count saturates at Long.MAX_VALUE and can be reset; flush and close reach the wrapped
 * stream only when the closeUnderlying flag is set.
 */
package app.viewer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Output stream that counts the bytes written through it.
 * 
 */
public class CountingOutput
    extends FilterOutputStream
{

    protected long bytesWritten;
    private boolean closeUnderlying;

    public CountingOutput(OutputStream out)
    {
        this(out, true);
    }
    /**
     * When closeUnder is false, this wrapper's close and flush leave the wrapped stream alone.
     */
    public CountingOutput(OutputStream out, boolean closeUnder)
    {
        super(out);
        closeUnderlying = closeUnder;
    }

    /**
     * The tag must be exactly 4 characters; with the ASCII charset each character becomes one
     * byte, so exactly 4 bytes are written and counted.
     */
    public void writeType(String tag) throws IOException {
        if (tag.length() != 4) {
            throw new IllegalArgumentException("type string must have 4 characters");
        }
        try {
            out.write(tag.getBytes("ASCII"), 0, 4);
        } catch (UnsupportedEncodingException ix) {
            throw new InternalError(ix.toString());
        }
        addCount(4);
    }

    public final void writeByte(int c) throws IOException {
        out.write(c);
        addCount(1);
    }
    @Override
    public synchronized void write(byte b[], int off, int len) throws IOException {
        out.write(b, off, len);
        addCount(len);
    }
        
    @Override
    public synchronized void write(int b) throws IOException {
        out.write(b);
        addCount(1);
    }
    /**
     * Lowest byte first: 0x01020304 is written as 04 03 02 01.
     */
    public void writeInt(int v) throws IOException {
        out.write((v >>> 0) & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 24) & 0xFF);
        addCount(4);
    }
    public void writeLong(long v) throws IOException {
        out.write((int)((v >>> 0) & 0xFF));
        out.write((int)((v >>> 8) & 0xFF));
        out.write((int)((v >>> 16) & 0xFF));
        out.write((int)((v >>> 24) & 0xFF));
        out.write((int)((v >>> 32) & 0xFF));
        out.write((int)((v >>> 40) & 0xFF));
        out.write((int)((v >>> 48) & 0xFF));
        out.write((int)((v >>> 56) & 0xFF));
        addCount(8);
    }
    public void writeShort(int v) throws IOException {
        out.write((v >>> 0) & 0xFF);
        out.write((v >> 8) & 0xFF);
        addCount(2);    
    }
    public void writeUnsignedShort(int v) throws IOException {
        out.write((v >>> 0) & 0xFF);
        out.write((v >> 8) & 0xFF);
        addCount(2);    
    }

    /**
     * Example: with 9223372036854775806 already counted, adding 4 wraps to a negative value, so
     * the count is held at Long.MAX_VALUE.
     */
    protected void addCount(int len) {
        long temp = bytesWritten + len;
        // protect from overflow
        if (temp < 0) {
            temp = Long.MAX_VALUE;
        }
        bytesWritten = temp;
    }
    public final long getBytesWritten() {
        return bytesWritten;
    }    
    public void resetCount() {
        bytesWritten = 0;
    }
    @Override
    public void close() throws IOException {
        if (closeUnderlying) super.close();
    }

    @Override
    public void flush() throws IOException {
        if (closeUnderlying) super.flush();
    }
}
