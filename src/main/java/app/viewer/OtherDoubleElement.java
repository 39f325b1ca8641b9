/*
 * Holds an OD value as an array of doubles, filled either from backslash-separated text or from
 * the stream 8 bytes per value. The element is written back as its tag, then the VR "OD" and two
 * reserved bytes when explicit VR applies, then a 32-bit length and the doubles. valueLength is
 * kept at 8 bytes per value, and writeTo emits valueLength/8 entries from values, so the two must
 * agree.
 */
package app.viewer;

public class OtherDoubleElement extends DicomElement {
	
	/**
	 * Stays null until setValueString or readValue assigns it; normalizeValue leaves a null array
	 * as is.
	 */
	double values[];

	public OtherDoubleElement() {
		super();
		vr = "OD";
	}

    @Override
    public void normalizeValue() {
        // Zeroes each entry but keeps the array size and valueLength, so the element still writes
        // the same number of bytes.
        if (values != null) {
            for (int i=0; i<values.length; i++) values[i] = 0.;
        }
    }

	@Override
	public boolean setValueString(String s) {
		int i;
		String sub[] = null;

		/* Division en morceaux selon le séparateur '\' */
		if (s.length() > 0) sub = s.split("\\\\");
		else sub = new String[0];

		// An empty string gives zero values and valueLength 0; "1.5\2" gives two doubles and
		// valueLength 16. If any part fails to parse, values and valueLength keep their old
		// contents and false is returned.
		double v[] = new double[sub.length];

		try {
			for (i=0; i<sub.length; i++) {
				v[i] = Double.parseDouble(sub[i]);
			}

			values = v;
			valueLength = sub.length * 8;

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	@Override
	public String getValue() {
		String s = "";

		// Only a maximum number of values is displayed, "..." is appended if there are more
		int i, max = 64;

		// With 70 values, the first 64 are joined by backslashes and "..." follows the last
		// separator.
		for (i=0; i<values.length && i<max; i++) {
			s += values[i];
			if (i != values.length-1) s += "\\";
		}

		if (values.length > max) s += "...";

		return s;
	}

	@Override
	public long writeTo(java.io.OutputStream out) throws ReadException {
		long total = 0;
		
		try {
			total += writeTag(out);

			if (TransferSyntax.isExplicitVr(byteOrder)) {
				// Write VR
				out.write((byte)0x4F); out.write((byte)0x44);
				total += 2;
				// Write reserved bytes
				out.write(0); out.write(0);
				total += 2;
				// Write 32-bit length
				if (TransferSyntax.isNotDeflated(byteOrder)) {
					out.write(((int)valueLength) & 0xFF);
					out.write((((int)valueLength) >> 8) & 0xFF);
					out.write((((int)valueLength) >> 16) & 0xFF);
					out.write((((int)valueLength) >> 24) & 0xFF);
				} else {
					out.write((((int)valueLength) >> 24) & 0xFF);
					out.write((((int)valueLength) >> 16) & 0xFF);
					out.write((((int)valueLength) >> 8) & 0xFF);
					out.write(((int)valueLength) & 0xFF);
				}
				total += 4;
			} else {
				// Write 32-bit length
				if (TransferSyntax.isNotDeflated(byteOrder)) {
					out.write(((int)valueLength) & 0xFF);
					out.write((((int)valueLength) >> 8) & 0xFF);
					out.write((((int)valueLength) >> 16) & 0xFF);
					out.write((((int)valueLength) >> 24) & 0xFF);
				} else {
					out.write((((int)valueLength) >> 24) & 0xFF);
					out.write((((int)valueLength) >> 16) & 0xFF);
					out.write((((int)valueLength) >> 8) & 0xFF);
					out.write(((int)valueLength) & 0xFF);
				}
				total += 4;
			}

			java.io.ByteArrayOutputStream bytesOut = null;
			java.io.DataOutputStream dataOut = null;

			// One double is written per 8 bytes of valueLength, so values must hold at least
			// valueLength/8 entries.
			for (long i=0; i<valueLength/8; i++) {
				if (TransferSyntax.isNotDeflated(byteOrder)) {
					bytesOut = new java.io.ByteArrayOutputStream();
					dataOut = new java.io.DataOutputStream(bytesOut);
					dataOut.writeDouble(values[(int)i]);
					byte b[] = bytesOut.toByteArray();
					if (b.length != 8) throw new ReadException("Unexpected double length");
					// DataOutputStream produces big-endian bytes; writing them from b[7] down to
					// b[0] puts the least significant byte first.
					out.write(b[7]); out.write(b[6]); out.write(b[5]); out.write(b[4]);
					out.write(b[3]); out.write(b[2]); out.write(b[1]); out.write(b[0]);
				} else {
					dataOut = new java.io.DataOutputStream(out);
					dataOut.writeDouble(values[(int)i]);
				}
				total += 8;
			}
		} catch (Exception ex) {
			throw new ReadException(ex.getMessage());
		}

		return total;
	}

	@Override
	public void readValue(CaptureInputStream cu) throws LoadException {
		long current = 0; 
		long next = 0;
		int i = 0;

		// An empty value consumes no bytes from the stream.
		if (valueLength == 0) {
			values = new double[0];
		} else if (valueLength % 8 != 0) {
			// Length is not a multiple of 8: the value is skipped
			values = new double[0];
			try {
				// Ignore:
				bytesRead = cu.skip(valueLength);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Reset so that writeTo emits no doubles, while bytesRead still counts the skipped
			// bytes.
			valueLength = 0;
		} else {
			int count = (int)(valueLength/8);
			// The array grows with the data actually read from the stream
			values = new double[Math.min(count, 1024)];

			try {
                java.io.ByteArrayInputStream bytesIn = null;
                java.io.DataInputStream dataIn = null;

				while (current < valueLength) {
					if (TransferSyntax.isNotDeflated(byteOrder)) {
						// Read the double bytes in reversed order
						byte v[] = new byte[8];
						byte b[] = new byte[8];
						next = cu.read(v, 0, 8);

						if (next != 8) throw new LoadException ("Unable to read the whole VALUE field for data element " + tag);

						// Invert
						for (int j=0; j<next; j++) b[j] = v[7-j];
                        bytesIn = new java.io.ByteArrayInputStream(b);
						dataIn = new java.io.DataInputStream(bytesIn);
						if (i == values.length) values = java.util.Arrays.copyOf(values, (int)Math.min((long)count, (long)values.length * 2));
						values[i++] = dataIn.readDouble();

						current += 8;
					} else {
						// Copy the double bytes directly
						dataIn = new java.io.DataInputStream(cu);
						double d = dataIn.readDouble();
						if (i == values.length) values = java.util.Arrays.copyOf(values, (int)Math.min((long)count, (long)values.length * 2));
						values[i++] = d;
						current += 8;
					}
				}

				bytesRead = current;
			} catch (Exception ex) {
				throw new LoadException(ex.getClass().getName() + ": " + ex.getMessage());
			}
		}
	}
}
