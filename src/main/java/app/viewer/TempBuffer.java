package app.viewer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A wrapper for a byte buffer or temp file.
 */
public class TempBuffer {

	// Maximum size of memory buffer.
	private static long maxMemory = 10 * 1024 * 1024;
	
	// Size of the buffer.
	private long size;
	
	// Memory buffer.
	private ByteArrayOutputStream memBuffer;
	
	// Reference to a temporary file.
	private File tempFile;
	
	// Output stream buffering data to temp file.
	private OutputStream fileStream;
	
	/**
	 * Default constructor.
	 */
	public TempBuffer() {
		size = 0;
		memBuffer = null;
		tempFile = null;
	}
	
	/**
	 * Returns size of buffer.
	 */
	public long size() {
		return size;
	}
	
	/**
	 * Returns a reference to the temp file if it exists or null.
	 */
	public File getTempFile() {
		return tempFile;
	}
	
	/**
	 * Returns true if a temporary file is used for buffering data.
	 */
	public boolean isOnDisk() {
		return (tempFile != null);
	}
	
	/**
	 * Returns an input stream for reading data from the buffer.
	 */
	public InputStream openInputStream() throws FileNotFoundException {
		// The file stream must be closed first, or reads may miss data still held by the writer.
		if (tempFile != null)
			return new FileInputStream(tempFile);
		else if (memBuffer != null) {
			byte[] bytes = memBuffer.toByteArray();
			return new ByteArrayInputStream(bytes);
		}
		return null;
	}
	
	/**
	 * Returns an output stream wrapper for writing to the file.
	 */
	public OutputStream openOutputStream() {
		return new WriterStream();
	}
	
	/**
	 * Writes given bytes to internal buffer.
	 */
	public int write3(final byte[] data, final int offset) {
		if (data == null) return -1;
		return write2(data, offset, data.length - offset);
	}
	
	/**
	 * Writes given bytes to internal buffer.
	 */
	public int write2(final byte[] data, final int offset, final int len) {
		if (data == null) return -1;
		// The check uses the total after this write, so the write that crosses the limit and all
		// later ones go to disk.
		if (size + len > maxMemory) {
			// Write to file ...
			if ((tempFile == null) || (fileStream == null)) {
				try {
					// Spilling copies earlier memory data into the file first, so the byte order
					// stays the same.
					spillToDisk();
				}
				catch (Exception e) {
					return -1;
				}
			}
			try {
				fileStream.write(data, offset, len);
				size += len;
			}
			catch (Exception e) {
				return -1;
			}
		}
		else {
			// Buffer in memory ...
			if (memBuffer == null)
				memBuffer = new ByteArrayOutputStream();
			try {
				memBuffer.write(data, offset, len);
				size += len;
			}
			catch (Exception e) {
				return -1;
			}
		}
		return len;
	}
	
	/**
	 * Spills data to disk.
	 */
	private void spillToDisk() throws IOException {
		if ((tempFile == null) || (fileStream == null)) {
			// Any partial file from an earlier attempt is closed and deleted before a new one is
			// made.
			closeStream();
			deleteTempFile();
			// The temp file goes in a folder read from the configuration and is removed on exit if
			// it is not deleted sooner.
			tempFile = File.createTempFile("NL_DBB_", ".data", new File(ImplementationIdentity.getInstance().getCustomProperty()));
			tempFile.deleteOnExit();
			fileStream = new EncryptingOutputStream(new FileOutputStream(tempFile));
		}
		if (memBuffer != null) {
			memBuffer.writeTo(fileStream);
			memBuffer.close();
			memBuffer = null;
		}
	}
	
	/**
	 * Closes a stream buffering data to temp file.
	 */
	public void closeStream() {
		try {
			if (fileStream != null) {
				fileStream.close();
				fileStream = null;
			}
		}
		catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	/**
	 * Deletes and null the internal data file.
	 */
	public void deleteTempFile() {
		try {
			if (tempFile != null) {
				tempFile.delete();
				tempFile = null;
			}
		}
		catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	/**
	 * Make sure the file stream is closed.
	 */
	@Override
	protected void finalize() throws Throwable {
		// Cleans up when the object is collected, in case closeStream and deleteTempFile were
		// never called.
		closeStream();
		deleteTempFile();
		super.finalize();
	}
	
	/**
	 * A wrapper for the output stream.
	 */
	public class WriterStream extends OutputStream {

		/**
		 * Constructor.
		 */
		public WriterStream() {
			// Nothing here.
		}
		
		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(byte[])
		 */
		@Override
		public void write(byte[] data) throws IOException {
			// Write errors reported as -1 are dropped here, so callers of this stream see no
			// IOException.
			TempBuffer.this.write3(data, 0);
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(int value) throws IOException {
			byte[] temp = new byte[1];
			temp[0] = (byte)value;
			TempBuffer.this.write3(temp, 0);
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		@Override
		public void write(byte[] data, int offset, int len) throws IOException {
			TempBuffer.this.write2(data, offset, len);
		}
		
	}
	
}
