/* Stand-in for JAI's javax.media.jai.LookupTableJAI (Java Advanced Imaging): per-band lookup tables, kept by reference as JAI does. */
package javax.media.jai;

import java.awt.image.DataBuffer;
import java.lang.reflect.Array;

public class LookupTableJAI {

	private final Object[] data;
	private final int dataType;
	private final int offset;

	private LookupTableJAI(Object[] data, int dataType, int offset) {
		this.data = data;
		this.dataType = dataType;
		this.offset = offset;
	}

	public LookupTableJAI(byte[] data) { this(data, 0); }
	public LookupTableJAI(byte[] data, int offset) { this(new Object[] { data }, DataBuffer.TYPE_BYTE, offset); }
	public LookupTableJAI(byte[][] data) { this(data, DataBuffer.TYPE_BYTE, 0); }
	public LookupTableJAI(short[] data, boolean isUShort) { this(new Object[] { data }, isUShort ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_SHORT, 0); }
	public LookupTableJAI(int[] data) { this(new Object[] { data }, DataBuffer.TYPE_INT, 0); }

	public int getDataType() { return dataType; }
	public int getNumBands() { return data.length; }
	public int getNumEntries() { return Array.getLength(data[0]); }
	public int getOffset() { return offset; }
	public byte[] getByteData(int band) { return dataType == DataBuffer.TYPE_BYTE ? (byte[]) data[band] : null; }
	public short[] getShortData(int band) { return data[band] instanceof short[] ? (short[]) data[band] : null; }

	/** The table entry for a sample; samples outside the table take its first or last entry. */
	int lookup(int band, int value) {
		// JAI indexes the table directly and throws ArrayIndexOutOfBoundsException for such
		// samples; this stub clamps the index instead.
		int i = Math.max(0, Math.min(getNumEntries() - 1, value - offset));
		switch (dataType) {
			case DataBuffer.TYPE_BYTE: return ((byte[]) data[band])[i] & 0xFF;
			case DataBuffer.TYPE_USHORT: return ((short[]) data[band])[i] & 0xFFFF;
			case DataBuffer.TYPE_SHORT: return ((short[]) data[band])[i];
			default: return ((int[]) data[band])[i];
		}
	}
}
