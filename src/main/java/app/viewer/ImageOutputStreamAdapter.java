/*
 * Lets code that expects a java.io.OutputStream write into a javax.imageio ImageOutputStream by
 * forwarding every write, flush and close to the wrapped stream.
 */
package app.viewer;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.stream.ImageOutputStream;

public class ImageOutputStreamAdapter extends OutputStream {

    protected ImageOutputStream imageStream;

    public ImageOutputStreamAdapter(ImageOutputStream imageStream) {
        this.imageStream = imageStream;
        }

    @Override
    public void write(int value) throws IOException{
        imageStream.write(value);
        }

    @Override
    public void write(byte[] bytes) throws IOException{
        // Goes through the three-argument overload, so a subclass that overrides only that
        // overload also sees whole-array writes.
        write(bytes, 0, bytes.length);
        }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException{
        imageStream.write(bytes, offset, length);
        }

    @Override
    public void flush() throws IOException{
        imageStream.flush();
        }

    @Override
    public void close() throws IOException{
        // The finally block closes the wrapped stream even when flushing throws, and the flush
        // exception still propagates.
        try {
            flush();
            } 
        finally {
            imageStream.close();
            }
        }

    }
