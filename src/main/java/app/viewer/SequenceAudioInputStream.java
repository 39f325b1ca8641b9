package app.viewer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Joins two sequential audio data pieces in one stream
 */
public class SequenceAudioInputStream extends AudioInputStream {

	/**
	 * The first stream's length comes from setFirstStreamFrames, not from the stream itself, and
	 * must be set before reading or both streams are split wrongly.
	 */
	private AudioFormat format = null;
	private AudioInputStream firstStream = null;
	private AudioInputStream secondStream = null;
	private long firstStreamFrames = 0;

	/**
	 * Counts bytes, not frames, even though frame counts are compared by multiplying with
	 * frameSize.
	 */
	private long framePosition = 0; // in bytes

	/**
	 * Zero means not yet computed, so a total of zero is recomputed on every call.
	 */
	private long cachedFrameLength = 0;

	/**
	 * Constructor
	 * 
	 * @param format audio stream format
	 * @param firstStream first audio stream
	 * @param secondStream second audio stream
	 */
	public SequenceAudioInputStream(AudioFormat format, AudioInputStream firstStream, AudioInputStream secondStream) {
		// The base class gets an empty source and an unspecified length; every read is redirected
		// to the two streams below.
		super(new ByteArrayInputStream(new byte[0]), format, AudioSystem.NOT_SPECIFIED);

		this.format = format;
		this.firstStream = firstStream;
		this.secondStream = secondStream;
		// Overrides the inherited frameSize, which all byte and frame conversions in this class
		// rely on.
		this.frameSize = this.format.getFrameSize();
	}

	public void setFirstStreamFrames(long firstStreamFrames) {
		this.firstStreamFrames = firstStreamFrames;
	}

	/*
	 * return Number of frames in this audio stream
	 * 
	 * @see javax.sound.sampled.AudioInputStream#getFrameLength()
	 */
	public long getFrameLength() {
		// The length is cached on first use, so setFirstStreamFrames must be called before that.
		if (cachedFrameLength != 0)
			return cachedFrameLength;
		cachedFrameLength = 0;
		if (this.firstStream != null) {
			cachedFrameLength += firstStreamFrames;
		}
		if (this.secondStream != null) {
			cachedFrameLength += secondStream.getFrameLength();
		}
		return cachedFrameLength;
	}

	/*
	 * Reads 1 byte from stream
	 * 
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		if (framePosition >= (getFrameLength() * frameSize)) {
			return -1;
		}

		AudioInputStream is = null;
		// Bytes below firstStreamFrames*frameSize come from the first stream. With 100 frames of 4
		// bytes, byte 399 is the last one from the first stream.
		if (framePosition < (firstStreamFrames * frameSize)) {
			is = this.firstStream;
		} else {
			is = this.secondStream;
		}

		int iResult = is.read();
		if (iResult != -1) {
			++framePosition;
		}
		return iResult;
	}

	/*
	 * read bytes from audio stream
	 * 
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte b[], int off, int len) throws IOException {
		if (framePosition >= (getFrameLength() * frameSize)) {
			return -1;
		}

		AudioInputStream is = null;
		// A bulk read is sent to one stream only if the whole range fits within the first stream
		// or begins in the second; otherwise is stays null.
		if ((framePosition < (firstStreamFrames * frameSize)) && ((framePosition + len) < (firstStreamFrames * frameSize))) {
			is = this.firstStream;
		} else if (framePosition >= (firstStreamFrames * frameSize)) {
			is = this.secondStream;
		}

		int iReadLength = 0;
		int iResult = 0;
		if (is != null) {
			iResult = is.read(b, off, len);
			if (iResult != -1) {
				iReadLength += iResult;
				framePosition += iReadLength;
			}
		} else {
			// The requested range spans both streams: read byte by byte
			while ((iReadLength < len) && ((iReadLength + off) < b.length) && (iResult != -1)) {
				iResult = read();
				if (iResult != -1) {
					b[off + iReadLength] = (byte) (iResult & 0xFF);
					iReadLength++;
				}
			}
		}

		// End of stream is reported only when nothing was read at all; a partial read returns its
		// count.
		if ((iReadLength == 0) && (iResult == -1))
			return -1;
		else
			return iReadLength;
	}

	/*
	 * Not supported, always throws an exception
	 * 
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(long n) throws IOException {
		throw new IOException("skip() is not implemented in class SequenceInputStream.");
	}

	/*
	 * Return number of bytes available
	 * 
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		int result = 0;
		AudioInputStream is = null;

		if (framePosition >= (getFrameLength() * frameSize)) {
			return 0;
		}

		if (framePosition < (firstStreamFrames * frameSize)) {
			is = this.firstStream;
		} else {
			is = this.secondStream;
		}
		// Reports only the current stream's bytes, so available() near the boundary does not
		// include the second stream.
		result = is.available();
		return result;
	}

	/**
	 * Close input stream
	 */
	public void close() throws IOException {
		if (this.firstStream != null) {
			this.firstStream.close();
		}
		if (this.secondStream != null) {
			this.secondStream.close();
		}
	}

	/*
	 * Throws exception 'not implemented'
	 * 
	 * @see java.io.InputStream#reset()
	 */
	public void reset() throws IOException {
		throw new IOException("reset() is not implemented in class SequenceInputStream.");
	}

	/*
	 * Throws Exception 'not implemented'
	 * 
	 * @see java.io.InputStream#mark(int)
	 */
	public void mark(int readlimit) {
		throw new RuntimeException("mark() is not implemented in class SequenceInputStream.");
	}

	/*
	 * Return false
	 * 
	 * @see java.io.InputStream#markSupported()
	 */
	public boolean markSupported() {
		return false;
	}
}
