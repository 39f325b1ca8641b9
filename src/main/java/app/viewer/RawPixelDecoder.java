/*
 * Hands uncompressed colour pixels to toRgbImage unchanged, choosing the layout flag from planar
 * configuration: 0 means interleaved samples and any other value means separate planes. Overlay
 * data, when present, is applied to the same array with the same flag. Failures other than
 * OutOfMemoryError become a LoadException.
 */
package app.viewer;

import java.awt.image.RenderedImage;

/**
 * Passes uncompressed colour pixel data through unchanged,
 * applying overlay pixels when present.
 */
public class RawPixelDecoder extends FrameDecoder {

	@Override
	public void applyModality(DicomImage image) {
		image.setInterpolationBits(8);
		image.setInterpolation(2);
	}

	@Override
	public RenderedImage decodeFrame(DicomImage image) throws LoadException {

		byte[] bytes = null;

		DicomObject ds = image.getDataset();
		int height = ds.getRows();
		int width = ds.getColumns();
		Messages.getCodecProvider();

		try {
			bytes = image.getRawBytes();

			if (bytes == null) {
				throw new LoadException("Pixel Data for frame # " + image.getIndex() + " is not available");
			}

			// The raw array itself is passed on, so no buffer is taken from the pool here.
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
