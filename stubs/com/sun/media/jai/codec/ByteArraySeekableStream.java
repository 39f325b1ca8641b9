/* Stand-in for JAI's codec class com.sun.media.jai.codec.ByteArraySeekableStream: a seekable input stream over a byte array. */
package com.sun.media.jai.codec;

import java.io.InputStream;

/**
 * Extends only InputStream; in JAI it extends SeekableStream, with its DataInput readers.
 */
public class ByteArraySeekableStream extends InputStream {

	private final byte[] src;
	private final int offset, length;
	private int pointer;

	public ByteArraySeekableStream(byte[] src, int offset, int length) {
		this.src = src;
		this.offset = offset;
		this.length = length;
	}

	public ByteArraySeekableStream(byte[] src) {
		this(src, 0, src.length);
	}

	public boolean canSeekBackwards() { return true; }
	public long getFilePointer() { return pointer; }
	public void seek(long pos) { pointer = (int) pos; }
	public long length() { return length; }
	public int available() { return Math.max(0, length - pointer); }

	public int read() {
		return pointer < length ? src[offset + pointer++] & 0xFF : -1;
	}

	public int read(byte[] b, int off, int len) {
		if (len == 0)
			return 0;
		int n = Math.min(len, available());
		if (n == 0)
			return -1;
		System.arraycopy(src, offset + pointer, b, off, n);
		pointer += n;
		return n;
	}

	public long skip(long n) {
		long k = Math.max(0, Math.min(n, available()));
		pointer += k;
		return k;
	}
}
