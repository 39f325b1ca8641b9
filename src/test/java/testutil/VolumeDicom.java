package testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes a small axial CT stack (explicit VR little endian) whose voxels come from a function of (x, y, z). */
public final class VolumeDicom {

	public interface Voxel {
		int at(int x, int y, int z);
	}

	private VolumeDicom() {
	}

	/** Writes {@code depth} slices of size x size, 1 mm pixels, 2 mm apart; returns the folder. */
	public static File write(int size, int depth, Voxel v) throws IOException {
		return write(size, depth, v, 0, 0);
	}

	/** As {@link #write(int, int, Voxel)}; a window width above 0 adds that window and rescale intercept -1024, slope 1 (a CT in HU). */
	public static File write(int size, int depth, Voxel v, int center, int width) throws IOException {
		File dir = Files.createTempDirectory("vol").toFile();
		for (int z = 0; z < depth; z++) {
			byte[] px = new byte[size * size * 2];
			for (int y = 0; y < size; y++)
				for (int x = 0; x < size; x++) {
					// i is the byte offset of the voxel, row by row. For example, size 4, x=1, y=2
					// gives 2*9=18. Only the low 16 bits of the value are kept, low byte first.
					int s = v.at(x, y, z), i = 2 * (y * size + x);
					px[i] = (byte) s;
					px[i + 1] = (byte) (s >> 8);
				}
			String sop = "1.2.826.0.1.3680043.9.7.3." + (z + 1);
			ByteArrayOutputStream meta = new ByteArrayOutputStream(), d = new ByteArrayOutputStream();
			el(meta, 0x0002, 0x0002, "UI", "1.2.840.10008.5.1.4.1.1.2");
			el(meta, 0x0002, 0x0003, "UI", sop);
			el(meta, 0x0002, 0x0010, "UI", "1.2.840.10008.1.2.1");
			el(d, 0x0008, 0x0016, "UI", "1.2.840.10008.5.1.4.1.1.2");
			el(d, 0x0008, 0x0018, "UI", sop);
			el(d, 0x0008, 0x0060, "CS", "CT");
			el(d, 0x0010, 0x0010, "PN", "MPR^TEST");
			el(d, 0x0010, 0x0020, "LO", "MPR1");
			el(d, 0x0018, 0x0050, "DS", "2");
			el(d, 0x0020, 0x000D, "UI", "1.2.826.0.1.3680043.9.7.1");
			el(d, 0x0020, 0x000E, "UI", "1.2.826.0.1.3680043.9.7.2");
			el(d, 0x0020, 0x0013, "IS", String.valueOf(z + 1));
			// The third position value is 2*z, so slice 3 sits at 6, matching the 2 mm spacing.
			el(d, 0x0020, 0x0032, "DS", "0\\0\\" + (2 * z));
			el(d, 0x0020, 0x0037, "DS", "1\\0\\0\\0\\1\\0");
			// These elements are written as raw bytes in the same layout el produces: group,
			// element, VR, 2-byte length, value.
			d.write(new byte[] { 0x28, 0, 2, 0, 'U', 'S', 2, 0, 1, 0 });
			el(d, 0x0028, 0x0004, "CS", "MONOCHROME2");
			// size is written as a single low byte with a zero high byte, so sizes above 255 wrap.
			// For example, 256 is written as 0.
			d.write(new byte[] { 0x28, 0, 0x10, 0, 'U', 'S', 2, 0, (byte) size, 0, 0x28, 0, 0x11, 0, 'U', 'S', 2, 0, (byte) size, 0 });
			el(d, 0x0028, 0x0030, "DS", "1\\1");
			d.write(new byte[] { 0x28, 0, 0, 1, 'U', 'S', 2, 0, 16, 0, 0x28, 0, 1, 1, 'U', 'S', 2, 0, 16, 0, 0x28, 0, 2, 1, 'U', 'S', 2, 0, 15, 0,
					0x28, 0, 3, 1, 'U', 'S', 2, 0, 0, 0 });
			// The three-argument write passes width 0, which leaves these elements out.
			if (width > 0) {
				el(d, 0x0028, 0x1050, "DS", String.valueOf(center));
				el(d, 0x0028, 0x1051, "DS", String.valueOf(width));
				el(d, 0x0028, 0x1052, "DS", "-1024");
				el(d, 0x0028, 0x1053, "DS", "1");
			}
			// OW takes 2 reserved zero bytes before its 4-byte length.
			d.write(new byte[] { (byte) 0xE0, 0x7F, 0x10, 0, 'O', 'W', 0, 0 });
			d.write(le(px.length), 0, 4);
			d.write(px);
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.write(new byte[128]);
			f.write("DICM".getBytes(StandardCharsets.US_ASCII));
			// The group length element (group 2, element 0, UL, length 4) must precede the meta
			// bytes it counts.
			f.write(new byte[] { 2, 0, 0, 0, 'U', 'L', 4, 0 });
			f.write(le(meta.size()), 0, 4);
			meta.writeTo(f);
			d.writeTo(f);
			// One file per slice, named s0.dcm, s1.dcm and so on.
			Files.write(new File(dir, "s" + z + ".dcm").toPath(), f.toByteArray());
		}
		return dir;
	}

	private static void el(ByteArrayOutputStream o, int g, int e, String vr, String val) {
		byte[] b = val.getBytes(StandardCharsets.US_ASCII);
		// Rounds the length up to even; for example, 3 becomes 4.
		int n = b.length + (b.length & 1);
		// write(int) keeps only the low 8 bits, so the value followed by the value shifted right 8
		// gives little endian.
		o.write(g);
		o.write(g >> 8);
		o.write(e);
		o.write(e >> 8);
		o.write(vr.charAt(0));
		o.write(vr.charAt(1));
		// The length takes two bytes, so el only suits values under 65536 bytes.
		o.write(n);
		o.write(n >> 8);
		o.write(b, 0, b.length);
		if (n > b.length)
			o.write(vr.equals("UI") ? 0 : ' ');
	}

	private static byte[] le(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}
}
