/* Stand-in support for the viewer's web server (WebServerStandIn): a compact DICOM Part-10 header reader. It reads the
   preamble, "DICM", the meta group and the data set in explicit or implicit VR little endian, skips sequences and stops
   at the pixel data; only the short text values are kept. */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class DicomHeader {

	static final int TRANSFER_SYNTAX = 0x00020010, SOURCE_AE = 0x00020016, MEDIA_SOP_CLASS = 0x00020002, MEDIA_SOP_INSTANCE = 0x00020003;
	static final int CHARSET = 0x00080005, IMAGE_TYPE = 0x00080008, SOP_CLASS = 0x00080016, SOP_INSTANCE = 0x00080018;
	static final int STUDY_DATE = 0x00080020, SERIES_DATE = 0x00080021, CONTENT_DATE = 0x00080023, STUDY_TIME = 0x00080030;
	static final int SERIES_TIME = 0x00080031, CONTENT_TIME = 0x00080033, ACCESSION = 0x00080050, MODALITY = 0x00080060;
	static final int INSTITUTION = 0x00080080, REF_PHYSICIAN = 0x00080090, STUDY_DESCR = 0x00081030, SERIES_DESCR = 0x0008103E;
	static final int PATIENT_NAME = 0x00100010, PATIENT_ID = 0x00100020, ISSUER = 0x00100021, BIRTH_DATE = 0x00100030, SEX = 0x00100040;
	static final int STUDY_UID = 0x0020000D, SERIES_UID = 0x0020000E, STUDY_ID = 0x00200010, SERIES_NUMBER = 0x00200011;
	static final int INSTANCE_NUMBER = 0x00200013, FRAMES = 0x00280008, COMPLETION = 0x0040A491, VERIFICATION = 0x0040A493;
	private static final int PIXEL_DATA = 0x7FE00010;
	private static final Set<String> LONG_VRS = Set.of("OB", "OW", "OF", "OD", "OL", "OV", "SQ", "UT", "UN", "UC", "UR", "SV", "UV");

	final File file;
	final long modified;
	boolean pixelData;
	private final Map<Integer, String> values = new HashMap<>();
	private DataInputStream in;
	private boolean implicit;

	private DicomHeader(File file) {
		this.file = file;
		this.modified = file.lastModified();
	}

	/** Returns null when the file is not a DICOM Part-10 file with a SOP instance UID. */
	static DicomHeader read(File f) {
		DicomHeader h = new DicomHeader(f);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
			h.in = in;
			in.skipNBytes(128);
			if (!"DICM".equals(h.str(4)))
				return null;
			h.elements(0, false);
		} catch (EOFException e) {
			// a header without pixel data ends with the file
		} catch (IOException e) {
			return null;
		}
		h.in = null;
		if (h.get(CHARSET).contains("192")) // ISO_IR 192 is UTF-8
			h.values.replaceAll((k, v) -> new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		h.values.putIfAbsent(SOP_INSTANCE, h.get(MEDIA_SOP_INSTANCE));
		h.values.putIfAbsent(SOP_CLASS, h.get(MEDIA_SOP_CLASS));
		return h.get(SOP_INSTANCE).isEmpty() ? null : h;
	}

	String get(int tag) {
		String v = values.get(tag);
		return v == null ? "" : v;
	}

	/** Reads elements up to an item delimiter (depth > 0) or the pixel data; only depth 0 values are kept. */
	private void elements(int depth, boolean implicitOnly) throws IOException {
		while (true) {
			int tag = u16() << 16 | u16();
			if (tag == 0xFFFEE00D || tag == 0xFFFEE0DD) {
				u32();
				return;
			}
			boolean imp = implicitOnly || (implicit && tag >>> 16 != 2);
			String vr = null;
			long len;
			if (imp)
				len = u32();
			else {
				vr = str(2);
				if (LONG_VRS.contains(vr)) {
					in.skipNBytes(2);
					len = u32();
				} else
					len = u16();
			}
			if (tag == PIXEL_DATA && depth == 0) {
				pixelData = true;
				return;
			}
			if (len == 0xFFFFFFFFL)
				items(imp || "UN".equals(vr));
			else if (depth > 0 || len > 1024 || "SQ".equals(vr))
				in.skipNBytes(len);
			else {
				String v = str((int) len);
				values.put(tag, v);
				if (tag == TRANSFER_SYNTAX)
					implicit = v.equals("1.2.840.10008.1.2");
			}
		}
	}

	/** Skips the items of an undefined-length sequence up to its delimiter. */
	private void items(boolean implicitOnly) throws IOException {
		while (true) {
			int tag = u16() << 16 | u16();
			long len = u32();
			if (tag == 0xFFFEE0DD)
				return;
			if (len == 0xFFFFFFFFL)
				elements(1, implicitOnly);
			else
				in.skipNBytes(len);
		}
	}

	private int u16() throws IOException {
		int a = in.readUnsignedByte();
		return a | in.readUnsignedByte() << 8;
	}

	private long u32() throws IOException {
		long a = u16();
		return a | (long) u16() << 16;
	}

	private String str(int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		String s = new String(b, StandardCharsets.ISO_8859_1);
		int e = s.length();
		while (e > 0 && (s.charAt(e - 1) == ' ' || s.charAt(e - 1) == 0))
			e--;
		return s.substring(0, e).trim();
	}
}
