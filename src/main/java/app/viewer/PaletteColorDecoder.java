/*
 * Turns palette-indexed pixels into interleaved RGB through three colour tables read from the
 * dataset. decodeFrame reads the frame as bytes or shorts depending on bits allocated, and reads
 * each colour's descriptor and table data into 8-bit tables (16-bit tables are also kept whole).
 * It then maps every pixel through lutIndex into a buffer of three bytes per pixel. Overlay data,
 * when present, is handed to applyOverlayPixels before toRgbImage wraps the buffer.
 */
package app.viewer;

import java.awt.image.RenderedImage;

/**
 * Decodes palette color pixel data using red, green, and blue lookup tables.
 * Supports 8-bit and 16-bit LUT entries with 8-bit conversion.
 */
public class PaletteColorDecoder extends FrameDecoder {

	@Override
	public void applyModality(DicomImage image) {
		image.setInterpolationBits(8);
		image.setInterpolation(2);
	}

	@Override
	public RenderedImage decodeFrame(DicomImage image) throws LoadException {

		byte[] bytes = null;
		short[] shorts = null;

		byte[] redLut = null;
		byte[] greenLut = null;
		byte[] blueLut = null;

		int[] redLut16 = null;
		int[] greenLut16 = null;
		int[] blueLut16 = null;

		int red_len, red_start, red_size;
		red_len = red_start = red_size = 0;

		int green_len, green_start, green_size;
		green_len = green_start = green_size = 0;

		int blue_len, blue_start, blue_size;
		blue_len = blue_start = blue_size = 0;

		BufferPool pool = Messages.getCodecProvider();

		DicomObject ds = image.getDataset();
		int height = ds.getRows();
		int width = ds.getColumns();

		try {

			// Eight bits allocated gives one byte per pixel; any other value is read as shorts, so
			// only one of the two arrays is requested.
			if (dataset.getBitsAllocated() == 8) {
				bytes = image.getRawBytes();
			} else {
				shorts = image.getPixelShorts();
			}

			if (bytes == null && shorts == null) {
				throw new LoadException("Pixel Data for frame # " + image.getIndex() + " is not available");
			}

			// The descriptor's three values are read in order as entry count, first mapped pixel
			// value and bits per entry.
			int[] range = dataset.getRedPaletteDescriptor();
			red_len = range[0];
			red_start = range[1];
			red_size = range[2];

			// A count of 0 stands for 65536 entries, which does not fit in the 16-bit count field.
			if (red_len == 0) {
				red_len = ((1 << 16));
			}

			range = dataset.getGreenPaletteDescriptor();
			green_len = range[0];
			green_start = range[1];
			green_size = range[2];

			if (green_len == 0) {
				green_len = ((1 << 16));
			}

			range = dataset.getBluePaletteDescriptor();
			blue_len = range[0];
			blue_start = range[1];
			blue_size = range[2];

			if (blue_len == 0) {
				blue_len = ((1 << 16));
			}

			// All three tables are sized against the blue descriptor's entry count
			DicomElement red = dataset.getElement("0028,1201");

			// Dividing a 16-bit entry by 256 keeps its upper byte: 0xABCD (43981) gives 171
			// (0xAB).
			if (red_size == 16) {

				redLut16 = ((OtherWordValue) red).getWords();
				redLut = new byte[redLut16.length];
				for (int i2 = 0; i2 < redLut16.length; i2++) {
					redLut[i2] = (byte) (redLut16[i2] / 256);
				}

			} else {

				// A value length equal to the entry count means one byte per entry, and twice the
				// count means 16-bit words whose low byte is kept; if neither matches, the table
				// stays null.
				if (red.getValueLength() == blue_len) {

					redLut = ((OtherWordValue) red).getSwappedBytes();

				} else if (red.getValueLength() == blue_len * 2) {
					short[] lut = ((OtherWordValue) red).getShorts();
					redLut = new byte[lut.length];
					for (int i2 = 0; i2 < lut.length; i2++) {
						redLut[i2] = (byte) (lut[i2] & 0xff);
					}
				}
			}

			DicomElement green = dataset.getElement("0028,1202");

			if (green_size == 16) {

				greenLut16 = ((OtherWordValue) green).getWords();
				greenLut = new byte[greenLut16.length];
				for (int i2 = 0; i2 < greenLut16.length; i2++) {
					greenLut[i2] = (byte) (greenLut16[i2] / 256);
				}

			} else {

				if (green.getValueLength() == blue_len) {

					greenLut = ((OtherWordValue) green).getSwappedBytes();

				} else if (green.getValueLength() == blue_len * 2) {
					short[] lut = ((OtherWordValue) green).getShorts();
					greenLut = new byte[lut.length];
					for (int i2 = 0; i2 < lut.length; i2++) {
						greenLut[i2] = (byte) (lut[i2] & 0xff);
					}
				}
			}

			DicomElement blue = dataset.getElement("0028,1203");

			if (blue_size == 16) {

				blueLut16 = ((OtherWordValue) blue).getWords();
				blueLut = new byte[blueLut16.length];
				for (int i2 = 0; i2 < blueLut16.length; i2++) {
					blueLut[i2] = (byte) (blueLut16[i2] / 256);
				}

			} else {
				if (blue.getValueLength() == blue_len) {

					blueLut = ((OtherWordValue) blue).getSwappedBytes();

				} else if (blue.getValueLength() == blue_len * 2) {
					short[] lut = ((OtherWordValue) blue).getShorts();
					blueLut = new byte[lut.length];
					for (int i2 = 0; i2 < lut.length; i2++) {
						blueLut[i2] = (byte) (lut[i2] & 0xff);
					}
				}
			}

			byte[] dest = null;
			if (pool != null) {
				dest = pool.acquireBytes(width * height * 3);
			} else {
				dest = new byte[width * height * 3];
			}

			// This path is tried first because 16-bit descriptors fill the 8-bit tables as well;
			// >> 8 keeps each entry's high byte.
			if (shorts != null && redLut16 != null && greenLut16 != null && blueLut16 != null) {
				for (int i2 = 0; i2 < width * height; i2++) {
					// Masking with 0xFFFF makes a stored short such as -1 index as 65535 rather
					// than as a negative value.
					dest[i2 * 3] = (byte) ((redLut16[lutIndex(shorts[i2] & 0xFFFF, red_start, redLut16.length)] & 0xFFFF) >> 8);
					dest[i2 * 3 + 1] = (byte) ((greenLut16[lutIndex(shorts[i2] & 0xFFFF, green_start, greenLut16.length)] & 0xFFFF) >> 8);
					dest[i2 * 3 + 2] = (byte) ((blueLut16[lutIndex(shorts[i2] & 0xFFFF, blue_start, blueLut16.length)] & 0xFFFF) >> 8);
				}

			} else if (shorts != null && redLut != null && greenLut != null && blueLut != null) {
				for (int i2 = 0; i2 < width * height; i2++) {

					dest[i2 * 3] = redLut[lutIndex(shorts[i2] & 0xFFFF, red_start, redLut.length)];
					dest[i2 * 3 + 1] = greenLut[lutIndex(shorts[i2] & 0xFFFF, green_start, greenLut.length)];
					dest[i2 * 3 + 2] = blueLut[lutIndex(shorts[i2] & 0xFFFF, blue_start, blueLut.length)];
				}
			} else if (bytes != null) {
				// A table left null here throws, and the catch reports that as a LoadException.
				for (int i2 = 0; i2 < width * height; i2++) {
					dest[i2 * 3] = redLut[lutIndex(bytes[i2] & 0xFF, red_start, redLut.length)];
					dest[i2 * 3 + 1] = greenLut[lutIndex(bytes[i2] & 0xFF, green_start, greenLut.length)];
					dest[i2 * 3 + 2] = blueLut[lutIndex(bytes[i2] & 0xFF, blue_start, blueLut.length)];
				}
			}
			// Tag 6000,3000 is Overlay Data in the first overlay group; only a non-empty value is
			// applied.
			DicomElement e = dataset.getElement("6000,3000");
			if (e != null && e.getValueLength() > 0)
				applyOverlayPixels(dest, 0, height, width, false);
			// false is the flag the decoders here pass for interleaved, planar configuration 0
			// data.
			return toRgbImage(dest, height, width, false);
		} catch (Throwable t) {
			t.printStackTrace();
			// Everything except OutOfMemoryError, including a LoadException thrown above, is
			// rewrapped keeping only its message.
			if (t instanceof OutOfMemoryError) {
				throw (OutOfMemoryError) t;
			} else {
				throw new LoadException(t.getMessage());
			}
		}
	}

	// Values below the first mapped value take the first entry, values past the table the last one
	private static int lutIndex(int value, int firstMapped, int length) {
		// With firstMapped 16 and length 256, value 10 gives k = -6, which is raised to 0, and
		// value 300 gives 284, which is lowered to 255.
		int k = value - firstMapped;
		if (k < 0) k = 0;
		if (k >= length) k = length - 1;
		return k;
	}

}
