/*
 * Unpacks a three-segment RLE frame with the same run-length loop as RleDecoder2. It then reads
 * each pixel's three bytes as Y, Cb and Cr and converts them to RGB in place. Overlay data is
 * applied afterwards, and the buffer is wrapped as an interleaved image.
 */
package app.viewer;

import java.awt.image.RenderedImage;

/**
 * Decodes RLE-encoded YBR pixel data to RGB.
 * Handles RLE segment headers and YBR to RGB color space conversion.
 */
public class RleYbrDecoder extends FrameDecoder {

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

			int headerCount = (bytes[0] & 0xFF) | (bytes[1] << 8) & 0xFF00 | (bytes[2] << 16) & 0xFF0000
					| (bytes[3] << 24) & 0xFF000000;
			int i = 4;

			// The offset table ends at byte 64, and 4 + 15 * 4 = 64, so a count above 15 or below
			// 0 is rejected before the array is sized.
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

			// Segment 0 fills offsets 0, 3, 6 and so on, segment 1 fills 1, 4, 7 and segment 2
			// fills 2, 5, 8, giving Y, Cb and Cr for each pixel.
			int[] pos = new int[3];
			pos[0] = 0;
			pos[1] = 1;
			pos[2] = 2;

			// Pointer to current segment
			int segment = 0;

			for (i = 64; i < bytes.length;) {
				// A literal run of n + 1 bytes follows a control byte from 0 to 127.
				if (bytes[i] >= 0 && bytes[i] <= 127) {
					for (int j = 0; j < bytes[i] + 1 && pos[segment] < destUnpack.length
							&& (i + 1 + j) < bytes.length; j++) {
						destUnpack[pos[segment]] = bytes[i + 1 + j];
						pos[segment] += 3;
					}
					i = i + bytes[i] + 2;

					if (segment < pos.length - 1) {
						if (pos[segment] >= destUnpack.length || i >= headers[segment + 1]) {
							i = headers[++segment];
						}
					}

				} else if (bytes[i] <= -1 && bytes[i] >= -127) {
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

					// A no-op byte can end exactly at the next offset, so only the input position
					// is checked here.
					if (segment < pos.length - 1 && i >= headers[segment + 1]) {
						segment++;
						i = headers[segment];
					}
				}
			}

			int ybr_r, ybr_g, ybr_b;
			ybr_r = ybr_g = ybr_b = 0;
			// Convert ybr to rgb

			int y = 0;
			int cb = 0;
			int cr = 0;
			// Full-range YCbCr with 128 as chroma zero: Y 100, Cb 128, Cr 200 gives R = 100 +
			// 1.402 * 72 = 200.9, truncated to 200; G = 100 - 0.71414 * 72 = 48.6, giving 48; B =
			// 100.
			for (int i1 = 0; i1 < destUnpack.length; i1 += 3) {

				y = destUnpack[i1] & 0xFF;
				cb = destUnpack[i1 + 1] & 0xFF;
				cr = destUnpack[i1 + 2] & 0xFF;

				// convert to rgb

				ybr_r = (int) (1.00 * y + 1.402 * (cr - 128));
				ybr_g = (int) (1.00 * y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128));
				ybr_b = (int) (1.00 * y + 1.772 * (cb - 128));

				// Results are clamped to 0..255 before narrowing to a byte: Y 255 with Cr 255
				// gives R near 433, which is stored as 255.
				ybr_r = Math.max(ybr_r, 0);
				ybr_g = Math.max(ybr_g, 0);
				ybr_b = Math.max(ybr_b, 0);
				ybr_r = Math.min(ybr_r, 255);
				ybr_g = Math.min(ybr_g, 255);
				ybr_b = Math.min(ybr_b, 255);

				destUnpack[i1] = (byte) ybr_r;
				destUnpack[i1 + 1] = (byte) ybr_g;
				destUnpack[i1 + 2] = (byte) ybr_b;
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
