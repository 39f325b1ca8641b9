package app.viewer;

import java.awt.image.RenderedImage;

/**
 * Decodes horizontally subsampled YCbCr (4:2:2) pixel data to RGB.
 * Each group of four bytes holds two luma samples sharing one chroma pair.
 * Returns null when the data is not interleaved.
 */
public class SubsampledYbrDecoder extends FrameDecoder {

	@Override
	public void applyModality(DicomImage image) {
		image.setInterpolationBits(8);
		image.setInterpolation(2);
	}

	@Override
	public RenderedImage decodeFrame(DicomImage image) throws LoadException {

		byte[] bytes = null;
		byte[] destByte = null;
		int i = 0;
		int r = 0;
		int g = 0;
		int b = 0;
		int y0, y1, cb, cr, cb0, cr0;
		y0 = y1 = cb = cr = cb0 = cr0 = 0;
		BufferPool pool = Messages.getCodecProvider();

		DicomObject ds = image.getDataset();
		int height = ds.getRows();
		int width = ds.getColumns();

		try {

			bytes = image.getRawBytes();

			if (bytes == null) {
				throw new LoadException("Pixel Data for frame # " + image.getIndex() + " is not available");
			}

			if (pool != null) {
				// Two pixels are produced per 4-byte group, six output bytes in all. For example,
				// a 640-pixel row reads 1280 input bytes.
				destByte = pool.acquireBytes(width * height * 3);
			} else {
				destByte = new byte[width * height * 3];
			}

			// Write position in destByte
			int d = 0;

			// Only interleaved data is decoded. Any other planar configuration falls through to
			// the null return.
			if (ds.getPlanarConfiguration() == 0) {
				// Each group holds Y0, Y1, Cb, Cr
				for (i = 0; i < bytes.length && d < destByte.length; i += 4) {

					// The loop also stops when d reaches the end of the output buffer, so surplus
					// input is ignored.
					y0 = bytes[i] & 0x0FF;
					y1 = bytes[i + 1] & 0x0FF;
					cb0 = bytes[i + 2] & 0x0FF;
					cr0 = bytes[i + 3] & 0x0FF;

					// convert first Y value to rgb

					r = (int) (1.00 * y0 + 1.402 * (cr0 - 128));
					g = (int) (1.00 * y0 + -0.34414 * (cb0 - 128) - 0.71414 * (cr0 - 128));
					b = (int) (1.00 * y0 + 1.772 * (cb0 - 128));

					// The int cast truncates toward zero before clamping, so -0.6 becomes 0.
					r = Math.min(Math.max(r, 0), 255);
					g = Math.min(Math.max(g, 0), 255);
					b = Math.min(Math.max(b, 0), 255);

					destByte[d++] = (byte) r;
					destByte[d++] = (byte) g;
					destByte[d++] = (byte) b;

					// Average the chroma with the next group's

					if ((i + 7) < bytes.length) {
						// The second pixel's chroma averages this group's Cb and Cr with the next
						// group's, at i+6 and i+7. For example, 100 and 103 give 101. The last
						// group reuses its own chroma.
						cb = (cb0 + (bytes[i + 6] & 0x0FF)) / 2;
						cr = (cr0 + (bytes[i + 7] & 0x0FF)) / 2;
					} else {
						cb = cb0;
						cr = cr0;
					}

					// convert second Y value to rgb

					r = (int) (1.00 * y1 + 1.402 * (cr - 128));
					g = (int) (1.00 * y1 + -0.34414 * (cb - 128) - 0.71414 * (cr - 128));
					b = (int) (1.00 * y1 + 1.772 * (cb - 128));

					r = Math.min(Math.max(r, 0), 255);
					g = Math.min(Math.max(g, 0), 255);
					b = Math.min(Math.max(b, 0), 255);

					destByte[d++] = (byte) r;
					destByte[d++] = (byte) g;
					destByte[d++] = (byte) b;

				}
				DicomElement e = dataset.getElement("6000,3000");
				if (e != null && e.getValueLength() > 0)
					applyOverlayPixels(destByte, 0, height, width, false);

				return toRgbImage(destByte, height, width, false);

			}

		} catch (Throwable t) {
			t.printStackTrace();
			if (t instanceof OutOfMemoryError) {
				throw (OutOfMemoryError) t;
			} else {
				throw new LoadException(t.getMessage());
			}
		}
		// Reached only when the planar configuration is not 0.
		return null;
	}
}
