/*
 * Unpacks a three-segment RLE frame into one interleaved buffer of three bytes per pixel.
 * decodeFrame reads the little-endian segment count and offset table, then runs a PackBits-style
 * loop from byte 64. Segment k writes to positions k, k+3, k+6 and so on. It moves to the next
 * segment's offset when its output slots run out or its input reaches that offset.
 */
package app.viewer;

import java.awt.image.RenderedImage;

/**
 * Decodes RLE (Run-Length Encoded) pixel data with three byte segments
 * into interleaved RGB, applying overlay pixels when present.
 */
public class RleDecoder2 extends FrameDecoder {

	@Override
	public void applyModality(DicomImage image) {
		image.setInterpolationBits(8);
		image.setInterpolation(2);
	}

	@Override
	public RenderedImage decodeFrame(DicomImage image) throws LoadException {

		byte[] bytes = null;
		byte[] destUnpack = null;

		BufferPool pool = Messages.getCodecProvider();
		DicomObject ds = image.getDataset();
		int height = ds.getRows();
		int width = ds.getColumns();

		try {

			bytes = image.getRawBytes();

			if (bytes == null) {
				throw new LoadException("Pixel Data for frame # " + image.getIndex() + " is not available");
			}

			// Little-endian 32-bit count, so bytes 03 00 00 00 give 3.
			int headerCount = (bytes[0] & 0xFF) | (bytes[1] << 8) & 0xFF00 | (bytes[2] << 16) & 0xFF0000
					| (bytes[3] << 24) & 0xFF000000;
			int i = 4;

			if (headerCount < 0 || headerCount > 15) {
				throw new LoadException("Invalid RLE segment count " + headerCount + " for frame # " + image.getIndex());
			}

			int[] headers = new int[headerCount];

			for (int j = 0; j < headerCount && j < 15; j++) {
				headers[j] = (bytes[i] & 0xFF) | (bytes[i + 1] << 8) & 0xFF00 | (bytes[i + 2] << 16) & 0xFF0000
						| (bytes[i + 3] << 24) & 0xFF000000;
				i += 4;
			}

			if (pool != null) {
				destUnpack = pool.acquireBytes(width * height * 3);
			} else {
				destUnpack = new byte[width * height * 3];
			}

			int[] pos = new int[3];
			pos[0] = 0;
			pos[1] = 1;
			pos[2] = 2;

			// Pointer to current segment
			int segment = 0;

			for (i = 64; i < bytes.length;) {
				// Control byte n from 0 to 127 copies the next n + 1 bytes; for n = 2, three bytes
				// are copied and i moves ahead by 4.
				if (bytes[i] >= 0 && bytes[i] <= 127) {
					for (int j = 0; j < bytes[i] + 1 && pos[segment] < destUnpack.length
							&& (i + 1 + j) < bytes.length; j++) {
						destUnpack[pos[segment]] = bytes[i + 1 + j];
						pos[segment] += 3;
					}
					i = i + bytes[i] + 2;

					// The last segment never switches; with fewer than three offsets,
					// headers[segment + 1] throws, and that is reported as a LoadException.
					if (segment < pos.length - 1) {
						if (pos[segment] >= destUnpack.length || i >= headers[segment + 1]) {
							i = headers[++segment];
						}
					}

				} else if (bytes[i] <= -1 && bytes[i] >= -127) {
					// Control n from -1 to -127 repeats the following byte 1 - n times, so -3
					// writes it four times.
					if (i + 1 < bytes.length) {
						for (int j = 0; j < -(bytes[i]) + 1 && pos[segment] < destUnpack.length; j++) {
							destUnpack[pos[segment]] = bytes[i + 1];
							pos[segment] += 3;
						}
					}
					i += 2; // count byte plus the repeated value

					if (segment < pos.length - 1) {
						if (pos[segment] >= destUnpack.length || i >= headers[segment + 1]) {
							i = headers[++segment];
						}
					}
				} else { // -128 (0x80): no-op byte
					i++;

					if (segment < pos.length - 1 && i >= headers[segment + 1]) {
						segment++;
						i = headers[segment];
					}
				}
			}

			DicomElement e = dataset.getElement("6000,3000");
			if (e != null && e.getValueLength() > 0)
				applyOverlayPixels(destUnpack, 0, height, width, false);
			return toRgbImage(destUnpack, height, width, false);

		} catch (Throwable t) {
			t.printStackTrace();
			if (t instanceof OutOfMemoryError) {
				throw (OutOfMemoryError) t;
			} else {
				throw new LoadException(t.getMessage());
			}
		}

	}
}
