package app.viewer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Modified buffered stream used to store and decode encrypted files.
 * The data read can be decoded and a copy of it can be stored in a
 * file, optionally encoded.
 */
public class CaptureInputStream extends BufferedInputStream {
	/** Indicates whether we are storing a stream in a file */
	private boolean recording = false;

	/** Storing path */
	private String filePath = "";

	/** File OutputStream */
	private OutputStream fileOutput = null;

	/** Indicates whether we are decoding a stream */
	private boolean decrypt = false;
	/** Indicates whether the stored data is encoded */
	private boolean encrypt = false;

	/** Buffer of data returned before the stream */
	private byte[] buffer = null;

	/** Current read position in the buffer */
	private int position = 0;

	/** Flag that indicates whether the app must abort reading or not */
	private boolean aborted = false;

	/** Bytes read so far */
	private long bytesRead = 0;

	/** Listener notified of the number of bytes read */
	private ValueWriter listener = null;

	/**
	 * Constructor. Sets default parameters for all variables.
	 * @param in inputStream to capture
	 */
	public CaptureInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Finalize method
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		closeOutput();
	}

	/**
	 * Close method
	 */
	public void close() throws IOException {
		super.close();
		closeOutput();
	}

	/**
	 * @return number of bytes skipped
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(long n) throws IOException {
		// The pool may be null; then a fresh array is used and nothing is recycled.
		BufferPool buffers = Messages.getCodecProvider();
		byte[] buf = null;

		long read = 0;
		int availableBuffer = 0;

		// read all in a rough way
		if (!recording) {
			// Without recording, buffered bytes are skipped by moving the position, and the rest
			// through the parent skip, with nothing decoded or counted.
			if (buffer != null && position < buffer.length) {
				availableBuffer=buffer.length-position;
				long size = 0;
				if (n > availableBuffer)
					size = availableBuffer;
				else
					size = n;
				position += size;
				read += size;
			}
			// get rest of data
			// don't loose time creating and copying stuff
			while (read < n) {
				// A skip of zero or less is treated as end of data, so the result can be smaller
				// than n.
				long available = super.skip(n - read);
				if (available <= 0)
					break;
				read += available;
			}

			return read;
		}

		openOutput();

		// get available data from the buffer
		if (buffer != null && position < buffer.length) {
			availableBuffer=buffer.length-position;
			long size = 0;
			if (n > availableBuffer)
				size = availableBuffer;
			else
				size = n;

			// When storing encoded, the encode call works on the array in place, so the bytes are
			// decoded again after writing to keep the buffer readable.
			if (encrypt) {
				fileOutput.write(
					FileUtils.encode(buffer, position, (int) size),
					position,
					(int) size);
				// decode again the buffer data
				FileUtils.decode(buffer, position, (int) size);
			} else
				fileOutput.write(buffer, position, (int) size);

			position += size;
			read += size;
		}

		// get rest of data
		// don't loose time creating and copying stuff
		if (read < n) {
			if (buffers != null)
				buf = buffers.acquireBytes(2048);
			else
				buf = new byte[2048];

			while (read < n) {
				long toRead = n - read;
				if (toRead > 2048)
					toRead = 2048;

				// When recording, skipped data is read through read() so it is stored in the file
				// and counted like read data.
				long readTemp = read(buf, 0, (int) toRead);
				if (readTemp <= 0)
					break;
				read += readTemp;
			}

			if (buffers != null)
				buffers.recycleBytes(buf);
		}

		return read;
	}

	/**
	 * Reads next byte of information from the buffer or the stream
	 */
	public int read() throws IOException {
		byte[] value = null;
		// get available data from the buffer
		if (buffer != null && position < buffer.length)
			return (((int) buffer[position++]) & 0xff);
		else {
			value = new byte[1];
			// get new byte from the stream
			int size = super.read(value, 0, 1);

			// decrypt data if required
			if (decrypt)
				FileUtils.decode(value);

			// Interruption is checked after the byte has been consumed, so that byte is lost if
			// the exception is thrown.
			if (Thread.currentThread().isInterrupted()) {
				throw new IOException("The read operation has been interrupted");
			}

			if (size == 1) {
				if (recording) {

					openOutput();

					if (encrypt)
						fileOutput.write(FileUtils.encode(value));
					else
						fileOutput.write(value);
				}
				bytesRead += 1;
				if (listener != null)
					listener.writeTimestampedLog(this, bytesRead, null);

				// Masking with 0xff maps the byte to 0..255 so it can't be mistaken for -1 end of
				// stream.
				return (((int) value[0]) & 0xff);
			} else
				return size;
		}
	}

	/**
	 * @see java.io.FilterInputStream#read(byte[])
	 */
	public int read(byte b[]) throws IOException {
		if (b == null) {
			throw new NullPointerException("The supplied buffer is NULL");
		}

		int max = b.length;
		int read = 0;
		int availableBuffer = 0;
		int bread = 0;

		// The loop tries to fill the whole array, blocking until it is full or the stream ends.
		while (read < max) {
			if (buffer != null && position < buffer.length) {
				// consume data from buffer
				bread = 0;
				for (int i = 0; i < max && position < buffer.length; i++) {
					b[i] = buffer[position++];
					bread++;
				}
			} else {
				bread = 0;
				// read new bytes from the stream
				bread = super.read(b, read, Math.min(max - read, 1048576));

				// decrypt data if required
				if (decrypt)
					FileUtils.decode(b, read, bread);

				if (Thread.currentThread().isInterrupted()) {
					throw new IOException(
						"The read operation has been interrupted");
				}

				if (recording) {
					if (bread > 0) {
						openOutput();

						if (encrypt) {
							fileOutput.write(
								FileUtils.encode(b, read, bread),
								read,
								bread);
							// decode again the buffer data
							FileUtils.decode(b, read, bread);
						} else {
							fileOutput.write(b, read, bread);
						}
					}
				}
				if (bread > 0) {
					bytesRead += bread;
					if (listener != null)
						listener.writeTimestampedLog(this, bytesRead, null);
				}
			}

			// A -1 after some bytes were read returns the count; -1 is returned only when nothing
			// was read.
			if (bread != -1)
				read += bread;
			else {
				if (read == 0)
					read = -1;
				break;
			}
		}

		return read;

	}

	/**
	 * @see java.io.BufferedInputStream#read(byte[], int, int)
	 */
	public int read(byte b[], int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException("The supplied buffer is NULL");
		}

		// The check is on length alone, not on off + len.
		if (b.length < len) {
			throw new IOException(
				"Buffer is too short to contain the requested number of bytes");
		}

		int max = len;
		int avail = 0;
		int read = 0;

		int bread = 0;

		while (read < max) {
			if (buffer != null && position < buffer.length) {
				// consume data from buffer
				bread = 0;
				// Buffered bytes are copied from off onward, so the count is added to read before
				// the next stream pass.
				for (int i = 0; i < max && position < buffer.length; i++) {
					b[i + off] = buffer[position++];
					bread++;
				}
			} else {
				bread = 0;
				// read new bytes from the stream
				bread = super.read(b, read + off, Math.min(max - read, 1048576));

				// decrypt data if required
				if (decrypt)
					FileUtils.decode(b, read + off, bread);

				if (Thread.currentThread().isInterrupted()) {
					throw new IOException(
						"The read operation has been interrupted");
				}

				if (recording) {
					if (bread > 0) {
						openOutput();

						if (encrypt) {
							fileOutput.write(
								FileUtils.encode(b, read + off, bread),
								read + off,
								bread);
							// decode again the buffer data
							FileUtils.decode(b, read + off, bread);
						} else {
							fileOutput.write(b, read + off, bread);
						}
					}
				}
				if (bread > 0) {
					bytesRead += bread;
					if (listener != null)
						listener.writeTimestampedLog(this, bytesRead, null);
				}
			}

			if (bread != -1)
				read += bread;
			else {
				if (read == 0)
					read = -1;
				break;
			}

		}

		return read;
	}

	/**
	 * Determines if there are enough available bytes to be read in the buffer
	 * 
	 * @param len number of bytes we need to know if there are available
	 * 
	 * @return <code>true</code> in the case there are enough bytes, 
	 * <code>false</code> in other case
	 */
	public boolean hasAvailable(int len) {
		if (buffer != null && buffer.length - position >= len)
			return true;
		return false;
	}

	/**
	 * Advances the current position in the buffer
	 * 
	 * @param len number of bytes we need to advance
	 */
	public void advance(int len) {
		// No bounds check; a position past the end makes the buffer count as used up.
		position += len;
	}

	/**
	 * Sets a new content for internal buffer
	 * 
	 * @param buffer array of bytes that indicates content
	 */
	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
		// Setting a buffer resets the position, so its bytes are returned before any further
		// stream data.
		this.position = 0;
	}

	/**
	 * Appends a new set of bytes to the current buffer. 
	 * It is assumed that the array is large enough to contain 
	 * the indicated number of bytes. 
	 * @param buf buffer with the new data to add
	 * @param length number of bytes to add
	 */
	public void appendBuffer(byte[] buf, int length) {
		// nothing to append
		if (buf == null || buf.length == 0)
			return;

		byte[] oldBuffer = buffer;
		if (oldBuffer != null)
			buffer = new byte[oldBuffer.length + length];
		else
			buffer = new byte[length];

		int i = 0;
		if (oldBuffer != null)
			for (; i < oldBuffer.length; i++)
				buffer[i] = oldBuffer[i];

		int j = 0;
		// Copies exactly length bytes; a shorter buf throws an index exception.
		for (; j < length;)
			buffer[i++] = buf[j++];
	}

	/**
	 * Changes the current buffer capture
	 * @param on <code>true</code> to enable capture, <code>false</code> otherwise
	 */
	public void setRecording(boolean on) {
		this.recording = on;
	}

	/**
	 * Changes the current file path
	 * @param file path to storing file
	 */
	public void setFilePath(String file) {
		filePath = file;
	}

	/**
	 * Opens the output stream
	 */
	public void openOutput() throws IOException {
		if (fileOutput == null) {
			// ensure directory exists
			String parentDirectory=new File(filePath).getParent();
			if (parentDirectory!=null) {
			    File path=new File(parentDirectory);
				if (!path.exists())
				    path.mkdirs();
			}

			// The file is opened in append mode, so data from earlier runs is kept.
			fileOutput = new FileOutputStream(filePath, true);
		}
	}

	/**
	 * Closes the output stream
	 */
	public void closeOutput() throws IOException {
		// The reference is cleared, so after closing, a later write reopens the file.
		if (fileOutput != null) {
			try {
				fileOutput.close();
			} finally {
				fileOutput = null;
			}
		}
	}
	
	/**
	 * Sets a new listener notified of the bytes read
	 * @param listener object notified of the bytes read
	 */
	public void setListener(ValueWriter listener) {
		this.listener = listener;
	}

	/**
	 * Indicates that reading operations must abort
	 */
	public void abort() {
		aborted = true;
	}

	/**
	 * @return <code>true</code> if the reading operations must abort,
	 * <code>false</code> otherwise
	 */
	public boolean isAborted() {
		return aborted;
	}

	/**
	 * Changes the current deciphering flag
	 * @param on <code>true</code> to enable decrypting, <code>false</code> otherwise
	 */
	public void setDecrypt(boolean on) {
		this.decrypt = on;
	}

	/**
	 * Changes the current ciphering flag
	 * @param on <code>true</code> to enable encrypting, <code>false</code> otherwise
	 */
	public void setEncrypt(boolean on) {
		this.encrypt = on;
	}
}
