package app.viewer;

import java.io.OutputStream;

/**
 * Unsigned 16-bit integer values (US).
 *
 */
public class UnsignedShortValue extends DicomElement2 {
	private int[] values = null;

	public int[] getValues() {
		return this.values;
	}

	public void setValues(int[] v) {
		this.values = v;
		if (v == null) {
			this.length = 0;
		} else {
			// Two bytes per value; for example, three values give a length of 6.
			this.length = (v.length) * 2;
		}
	}

	/**
	 * Read a value, convert the bytes and return the number of bytes read.
	 */
	@Override
	public int readValue(byte[] values, int start) {
		int result = 0;

		// if the element has no value just return ...
		if (this.length == 0)
			return result;

		// the value must lie completely inside the given buffer
		if (values == null || start < 0 || start > values.length || this.length < 0
				|| this.length > values.length - start)
			return -1;

		// Sized at length / 2. An odd length leaves the last byte out of every value: length 5
		// yields 2 values, yet all 5 bytes are reported as read.
		this.values = new int[(int) (this.length / 2)];

		for (int i = 0; i + 1 < this.length; i += 2) {
			// Little-endian: bytes 0x34 0x12 give 0x1234.
			int below = values[start + i] & 0x00ff;
			int above = (values[start + i + 1] << 8) & 0x00ff00;
			this.values[i/2] = above | below;
		}
		this.valueLength = this.length;
		result = (int) this.valueLength;
		return result;
	}

	/**
	 * Write the element in network format to the given output stream. Returns
	 * the number of bytes written or -1 if an error occurred.
	 */
	@Override
	public int writeValue(OutputStream out) {
		int result = 0;
		int headerlen = 0;

		headerlen = writeHeader(out);
		if (headerlen == -1)
			return -1;

		try {
			// Writes the low byte first, matching readValue. length must be twice the number of
			// values. Any exception, including a write that fails after partial output, returns
			// -1.
			for (int i = 0; i < this.length; i += 2) {
				out.write(this.values[i/2] & 0x000000ff);
				out.write((this.values[i/2] >> 8) & 0x000000ff);
			}
			result = (int) (headerlen + this.length);
		} catch (Exception ex) {
			return -1;
		}
		return result;
	}
}
