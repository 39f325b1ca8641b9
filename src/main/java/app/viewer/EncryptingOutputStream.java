package app.viewer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that optionally encodes the data written to it.
 * When encoding, the supplied array is decoded again after writing.
 */
public class EncryptingOutputStream extends BufferedOutputStream {
	/** Working Flag*/
	private boolean encrypting = false;

	/**
	 * Builds the new stream
	 * @param out output stream that sends data to file or other resource
	 */
	public EncryptingOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Specifies whether the stream will be working in 
	 * encoding mode or will simply copy the 
	 * contents of the buffer.
	 * @param b <code>true</code> to enable encoding mode, 
	 * <code>false</code> otherwise
	 */
	public void setEncrypting(boolean b) {
		this.encrypting = b;
	}

	/**
	 * Writes 1 byte to the stream. This byte will be encoded or written
	 * as is, depending on the current value of the flag.
	 */
	public synchronized void write(int b) throws IOException {
		// Masking keeps the value in 0..255 as write(int) expects.
		if (encrypting)
			super.write(((int) FileUtils.encode((byte) b)) & 0xFF); // ensure positive value
		else
			super.write(b);
	}

	/**
	 * Writes several bytes to the stream. All this bytes will be encoded 
	 * or written as is, depending on the current value of the flag.
	 */
	public synchronized void write(byte[] bs, int off, int len)
		throws IOException {
		if (encrypting) {
			// The array is encoded in place to be written, then decoded so the caller gets its
			// data back unchanged.
			super.write(FileUtils.encode(bs, off, len), off, len);
			FileUtils.decode(bs, off, len);
		} else
			super.write(bs, off, len);
	}

	/**
	 * Writes several bytes to the stream. All this bytes will be encoded 
	 * or written as is, depending on the current value of the flag.
	 */
	public void write(byte[] bs) throws IOException {
		// A null array throws NullPointerException here.
		write(bs, 0, bs.length);
	}

}
