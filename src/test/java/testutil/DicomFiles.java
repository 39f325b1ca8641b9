package testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes minimal explicit VR little endian Part-10 files: a 16-bit MONOCHROME2 secondary capture image. */
public final class DicomFiles {

	private DicomFiles() {
	}

	/** Writes dir/sopUid.dcm; pixels holding more than rows*cols values make a multi-frame image. */
	public static File write(File dir, String patientName, String studyUid, String seriesUid, String sopUid, int rows, int cols, short[] pixels) throws IOException {
		String sc = "1.2.840.10008.5.1.4.1.1.7";
		ByteArrayOutputStream meta = new ByteArrayOutputStream(), ds = new ByteArrayOutputStream();
		put(meta, 0x00020001, "OB", new byte[] { 0, 1 });
		put(meta, 0x00020002, "UI", sc);
		put(meta, 0x00020003, "UI", sopUid);
		put(meta, 0x00020010, "UI", "1.2.840.10008.1.2.1");
		put(ds, 0x00080016, "UI", sc);
		put(ds, 0x00080018, "UI", sopUid);
		put(ds, 0x00080060, "CS", "OT");
		put(ds, 0x00100010, "PN", patientName);
		// The patient ID comes from the name length, so "DOE^JOHN" gives "PID8".
		put(ds, 0x00100020, "LO", "PID" + patientName.length());
		put(ds, 0x0020000D, "UI", studyUid);
		put(ds, 0x0020000E, "UI", seriesUid);
		put(ds, 0x00200011, "IS", "1");
		put(ds, 0x00200013, "IS", "1");
		put(ds, 0x00280002, "US", us(1));
		put(ds, 0x00280004, "CS", "MONOCHROME2");
		// The frame count is only written for more than one frame. For example, 128 values at 8x8
		// give 2 frames. Values short of a whole frame are not counted.
		if (pixels.length > rows * cols)
			put(ds, 0x00280008, "IS", String.valueOf(pixels.length / (rows * cols)));
		put(ds, 0x00280010, "US", us(rows));
		put(ds, 0x00280011, "US", us(cols));
		put(ds, 0x00280100, "US", us(16));
		put(ds, 0x00280101, "US", us(16));
		put(ds, 0x00280102, "US", us(15));
		put(ds, 0x00280103, "US", us(0));
		// Two bytes per value, low byte first, matching the file's little-endian encoding.
		ByteBuffer px = ByteBuffer.allocate(pixels.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		px.asShortBuffer().put(pixels);
		put(ds, 0x7FE00010, "OW", px.array());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[128]);
		out.write("DICM".getBytes(StandardCharsets.US_ASCII));
		// The group length counts only the meta bytes that follow it, so it is written before
		// them.
		put(out, 0x00020000, "UL", ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(meta.size()).array());
		meta.writeTo(out);
		ds.writeTo(out);
		File f = new File(dir, sopUid + ".dcm");
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	private static byte[] us(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	private static void put(ByteArrayOutputStream b, int tag, String vr, Object value) {
		byte[] v = value instanceof byte[] ? (byte[]) value : ((String) value).getBytes(StandardCharsets.US_ASCII);
		if (v.length % 2 != 0) {
			byte[] p = new byte[v.length + 1];
			System.arraycopy(v, 0, p, 0, v.length);
			p[v.length] = (byte) (vr.equals("UI") ? 0 : ' ');
			v = p;
		}
		// OB and OW take a 12-byte header (2 reserved bytes, 4-byte length). Other VRs take 8
		// bytes with a 2-byte length, which caps them at 65535 bytes.
		boolean longLen = vr.equals("OB") || vr.equals("OW");
		ByteBuffer h = ByteBuffer.allocate(longLen ? 12 : 8).order(ByteOrder.LITTLE_ENDIAN);
		h.putShort((short) (tag >>> 16)).putShort((short) tag).put(vr.getBytes(StandardCharsets.US_ASCII));
		if (longLen)
			h.putShort((short) 0).putInt(v.length);
		else
			h.putShort((short) v.length);
		b.write(h.array(), 0, h.capacity());
		b.write(v, 0, v.length);
	}
}
