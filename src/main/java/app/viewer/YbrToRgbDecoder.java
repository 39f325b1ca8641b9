/*
 * Converts uncompressed YCbCr pixels to RGB inside the array returned by getRawBytes, then applies
 * overlay data and wraps the result. With planar configuration 0, each pixel's Y, Cb and Cr sit
 * side by side. Otherwise they form three planes of width * height bytes, and R, G and B go back
 * into the planes they came from, so the planar flag passed on is true.
 */
package app.viewer;

import java.awt.image.RenderedImage;

/**
 * Decodes YBR (YCbCr) full-resolution pixel data to RGB.
 * Converts YCbCr color space to RGB for display.
 */
public class YbrToRgbDecoder extends FrameDecoder {

	@Override
	public void applyModality(DicomImage image) {
		image.setInterpolationBits(8);
		image.setInterpolation(2);
	}

	@Override
	public RenderedImage decodeFrame(DicomImage image) throws LoadException {

		byte[] bytes = null;

		Messages.getCodecProvider();
		DicomObject ds = image.getDataset();
		int height = ds.getRows();
		int width = ds.getColumns();
		try {
			bytes = image.getRawBytes();

			if (bytes == null) {
				throw new LoadException("Pixel Data for frame # " + image.getIndex() + " is not available");
			}

			int r = 0;
			int g = 0;
			int b = 0;

			int y = 0;
			int cb = 0;
			int cr = 0;

			if (ds.getPlanarConfiguration() == 0) {
				for (int i = 0; i < bytes.length; i += 3) {

					y = bytes[i] & 0xFF;
					cb = bytes[i + 1] & 0xFF;
					cr = bytes[i + 2] & 0xFF;

					// convert to rgb

					r = (int) (1.00 * y + 1.402 * (cr - 128));
					g = (int) (1.00 * y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128));
					b = (int) (1.00 * y + 1.772 * (cb - 128));

					// The cast truncates toward zero before clamping, so -3.7 becomes -3 and then
					// 0.
					r = Math.max(r, 0);
					g = Math.max(g, 0);
					b = Math.max(b, 0);
					r = Math.min(r, 255);
					g = Math.min(g, 255);
					b = Math.min(b, 255);

					bytes[i] = (byte) r;
					bytes[i + 1] = (byte) g;
					bytes[i + 2] = (byte) b;
				}
			} else {
				// For a 4 by 2 frame the planes start at 0, 8 and 16, so pixel 3 reads Y at 3, Cb
				// at 11 and Cr at 19.
				for (int i = 0; i < width * height; i++) {

					y = bytes[i] & 0xFF;
					cb = bytes[width * height + i] & 0xFF;
					cr = bytes[width * height * 2 + i] & 0xFF;

					// convert to rgb

					r = (int) (1.00 * y + 1.402 * (cr - 128));
					g = (int) (1.00 * y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128));
					b = (int) (1.00 * y + 1.772 * (cb - 128));

					r = Math.max(r, 0);
					g = Math.max(g, 0);
					b = Math.max(b, 0);
					r = Math.min(r, 255);
					g = Math.min(g, 255);
					b = Math.min(b, 255);
					bytes[i] = (byte) r;
					bytes[width * height + i] = (byte) g;
					bytes[width * height * 2 + i] = (byte) b;

				}
			}

			// The planar check is repeated so that overlay and image get the same layout the
			// conversion used.
			if (ds.getPlanarConfiguration() == 0) {
				DicomElement e = dataset.getElement("6000,3000");
				if (e != null && e.getValueLength() > 0)
					applyOverlayPixels(bytes, 0, height, width, false);
				return toRgbImage(bytes, height, width, false);
			} else {
				DicomElement e = dataset.getElement("6000,3000");
				if (e != null && e.getValueLength() > 0)
					applyOverlayPixels(bytes, 0, height, width, true);
				return toRgbImage(bytes, height, width, true);
			}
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
