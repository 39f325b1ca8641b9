package app.viewer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A class for reading data from a "generic" source.
 */
public class DataSource implements ElementFileListener {

	// Reference to data file.
	private File file;
	
	// Byte offset to data.
	private long offset;
	
	// Length of data.
	private long length;
	
	// Data buffer.
	private byte[] data;
	
	// Encrypted file ...
	private boolean encrypted;
	
	/**
	 * Default constructor.
	 */
	public DataSource() {
		file = null;
		// An offset of -1 marks "no file block", so reads fall through to the buffer or return
		// nothing.
		offset = -1L;
		length = 0L;
		data = null;
		encrypted = false;
	}
	
	/**
	 * Constructor for a byte stream from a file.
	 * @param file The data file.
	 * @param offs Byte offset to data block.
	 * @param len Length of data block.
	 */
	public DataSource(final File file, final long offs, final long len) {
		this.file = file;
		this.offset = offs;
		this.length = len;
		data = null;
		// Encryption is flagged only when enabled globally and this exact file path is registered
		// as encrypted.
		if ((Messages.getDataDictionary().isConnected() == true) &&
			(Messages.getDataDictionary().isValidName(file.getAbsolutePath()) == true))
			setEncrypted(true);
	}
	
	/**
	 * Constructor for a byte stream from a buffer.
	 * @param buff The buffer.
	 */
	public DataSource(final byte[] buff) {
		this.file = null;
		this.offset = -1L;
		this.length = 0L;
		this.data = buff;
		encrypted = false;
	}
	
	/**
	 * Handle deserialized dataset item.
	 * @param obj A dataset item.
	 */
	@Override
	public void handleElement(final DicomObject obj) {
		// Nothing to do here.
	}
	
	/**
	 * Set data file.
	 * @param f The data file.
	 */
	@Override
	public void saveElement(final DicomObject obj, final File f) {
		if (f != null)
			setFile(f);
	}
	
	/**
	 * Returns true if there is a data block.
	 */
	public boolean hasData() {
		return (data != null);
	}
	
	/**
	 * Read data directly into the specified buffer.
	 * @param buffer A buffer to read the data into.
	 * @param offset Starting position in the buffer.
	 * @return The number of bytes written to the buffer.
	 */
	public int readInto(final byte[] buffer, final int offset) {
		if (data != null) {
			// From an internal buffer.
			if ((data.length + offset) > buffer.length)
				return 0;
			System.arraycopy(data, 0, buffer, offset, data.length);
			return data.length;
		}
		else if ((file != null) && (this.offset >= 0) && (this.length > 0)) {
			try {
				// From a file.
				synchronized (FrameDecoder.getLock()) {
					RandomAccessFile raf = new RandomAccessFile(file, "r");
					raf.seek(this.offset);
					int br = 0, bytesRead = -1;
					while (br < this.length) {
						// Reads go in chunks of at most 8192 bytes; the length is cast to int, so
						// a block over 2 GB is not supported.
						int nb = (int)this.length - br;
						if (nb > 8192)
							nb = 8192;
						bytesRead = raf.read(buffer, br + offset, nb);
						// Each chunk is decoded in place right after it is read, using the chunk's
						// own position.
						if (encrypted == true)
							FileUtils.decode(buffer, br + offset, bytesRead);
						if (bytesRead > 0)
							br += bytesRead;
						else
							break;
					}
					raf.close();
					return br;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * Read data into a byte array.
	 * @return A byte array containing the data.
	 */
	public byte[] readBytes() {
		if (data != null) {
			// From an internal buffer.
			return data;
		}
		else if ((file != null) && (offset >= 0) && (length > 0)) {
			try {
				// From a file.
				byte[] buff = null;
				BufferPool pool = Messages.getCodecProvider();
				if (pool != null)
					buff = pool.acquireBytes((int)length);
				else
					buff = new byte[(int)length];
				synchronized (FrameDecoder.getLock()) {
					RandomAccessFile raf = new RandomAccessFile(file, "r");
					raf.seek(offset);
					int br = 0, bytesRead = -1;
					while (br < length) {
						int nb = (int)length - br;
						if (nb > 8192)
							nb = 8192;
						bytesRead = raf.read(buff, br, nb);
						if (encrypted == true)
							FileUtils.decode(buff, br, bytesRead);
						if (bytesRead > 0)
							br += bytesRead;
						else
							break;
					}
					raf.close();
					return buff;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns length of data element in bytes.
	 */
	public long getLength() {
		if (data != null)
			return (long)data.length;
		return length;
	}
	
	/**
	 * Set data file.
	 * @param file A file.
	 */
	public void setFile(final File file) {
		this.file = file;
	}
	
	/**
	 * Set data buffer.
	 * @param buff A data buffer.
	 */
	public void setData(final byte[] buff) {
		this.data = buff;
	}
	
	/**
	 * Read data from an input stream.
	 * @param is An input stream.
	 * @param length Number of bytes to read.
	 * @return The effective length of data.
	 */
	public int readFrom(final InputStream is, final int length) throws IOException {
		BufferPool pool = Messages.getCodecProvider();
		if (pool != null)
			data = pool.acquireBytes(length);
		else
			data = new byte[length];
		// Returns whatever one read call gives, which can be fewer than length bytes, or -1 at end
		// of stream.
		return is.read(data, 0, length);
	}
	
	/**
	 * Writes the data block, decrypted if needed, to an output stream.
	 */
	public long writeTo(final OutputStream os) throws IOException {
		long bytesWritten = 0;
		if (data != null) {
			// From an internal buffer.
			return FileUtils.writeBytes(data, os, 8192);
		}
		else if ((file != null) && (offset >= 0) && (length > 0)) {
			synchronized (FrameDecoder.getLock()) {
				// From a file.
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				raf.seek(offset);
				long bytesRead = 0;
				int nb = 0, br = -1;
				byte[] buffer = null;
				BufferPool pool = Messages.getCodecProvider();
				if (pool != null)
					buffer = pool.acquireBytes(8192);
				else
					buffer = new byte[8192];
				while (bytesRead < length) {
					long rem = length - bytesRead;
					if (rem > 8192)
						nb = 8192;
					else
						nb = (int)rem;
					br = raf.read(buffer, 0, nb);
					if (encrypted == true)
						FileUtils.decode(buffer, 0, br);
					if (br > 0) {
						bytesRead += br;
						os.write(buffer, 0, br);
					}
					else
						break;
				}
				// Only a pooled chunk buffer goes back to the pool; it is not returned when an
				// exception is thrown.
				if (pool != null)
					pool.recycleBytes(buffer);
				raf.close();
				bytesWritten = bytesRead;
			}
		}
		return bytesWritten;
	}

	/**
	 * @param encrypted the encrypted to set
	 */
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
}
