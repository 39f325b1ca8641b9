/*
 * Chooses a concrete decoder subclass for a DICOM dataset and supplies the shared helpers those
 * subclasses use to turn decoded samples into displayable images. createDecoder picks the class
 * from the photometric interpretation, the compression type of the transfer syntax and the bit
 * layout. decode8Bit and decode16Bit apply rescale and window lookup tables to the samples in
 * place and wrap them as gray images; decode8Bit hands off to decode16Bit when its value range
 * does not fit in 8 bits. applyVoiLut sets up windowing, the overlay methods burn 60xx bitmaps
 * into pixel arrays, and inflate unpacks deflated data. Every helper reads geometry and elements
 * from the protected dataset, so setDataset must run before any of them.
 */
package app.viewer;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.zip.InflaterInputStream;

/**
 * Subclasses supply decodeFrame and applyModality. The instance helpers below share the dataset
 * field, and the static methods need no instance.
 */
public abstract class FrameDecoder {
	
	/**
	 * Source of rows, columns, bits stored, transfer syntax and overlay elements for every helper.
	 * It is null until setDataset is called, so calling a helper before that throws
	 * NullPointerException.
	 */
	protected DicomObject dataset = null;
	/**
	 * One object shared by all decoders and handed out by getLock. No method in this class
	 * synchronizes on it.
	 */
	protected static final Object LOCK = new Object();

	protected static int instanceCount = 0;

	/**
	 * Tests the branches in order and returns the first match, or null for a null dataset or when
	 * nothing matches. isTypeC and isTypeB win over any pixel format, and MPEG (type 3) wins over
	 * any photometric interpretation. Every photometric branch requires compression type 0 or 2,
	 * so types 1 and 4 reach the last two tests whatever the photometric interpretation or bit
	 * depth.
	 */
	public static FrameDecoder createDecoder(DicomObject dset) {
		if (dset == null) return null;
		
		int frames = dset.getNumberOfFrames();
		// pixdatLen stays 0 when the pixel data element is missing, empty or has the undefined
		// length 0xFFFFFFFF. The YBR_FULL_422 length test further down can therefore only pass for
		// data with an explicit length.
		long pixdatLen = 0;
		DicomElement pixdat = dset.getElement("7FE0,0010");
		if (pixdat != null) {
			if  (pixdat.getValueLength() > 0 && pixdat.getValueLength() != 0xffffffffL)
				pixdatLen = pixdat.getValueLength();
		}
		
		// Compression types: 0 uncompressed, 1 JPEG, 2 RLE, 3 MPEG, 4 JPEG 2000
		if (dset.isTypeC()) {
			return new PlaceholderImageReader();
		} else if (dset.isTypeB()) {
			return new SrDocImage();
		} else
		if ((TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 3)) {
			return new MpgMovieImage();
		} else
		if (dset.getPhotometricInterpretation().startsWith("MONOCHROME") &&
			(TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 0) &&
			(dset.getSamplesPerPixel() == 1) &&
			(dset.getBitsAllocated() == 8) &&
			(dset.getBitsStored() == 8) &&
			(dset.getHighBit() == 7)) {
			return new ByteImageDecoder();
		} else
		if (dset.getPhotometricInterpretation().startsWith("MONOCHROME") &&
			(TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 2) &&
			(dset.getSamplesPerPixel() == 1) &&
			(dset.getBitsAllocated() == 8) &&
			(dset.getBitsStored() == 8) &&
			(dset.getHighBit() == 7)) {
			return new DecoderMono8Signed();
		} else
		if (dset.getPhotometricInterpretation().startsWith("MONOCHROME") &&
			(TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 0) &&
			(dset.getSamplesPerPixel() == 1) &&
			(dset.getBitsAllocated() == 16)) {
			// No bits-stored or high-bit test here, so any uncompressed monochrome data with 16
			// bits allocated lands in this branch. Cases with 12 bits stored in 16 bits allocated
			// are included.
			return new RleShortFrameDecoder();
		} else
		if (dset.getPhotometricInterpretation().startsWith("MONOCHROME") &&
			(TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 2) &&
			(dset.getSamplesPerPixel() == 1) &&
			(dset.getBitsAllocated() == 16)) {
			return new RleImageDecoder();
		} else
		if (dset.getPhotometricInterpretation().equals("PALETTE COLOR") &&
			(TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 0) &&
			(dset.getSamplesPerPixel() == 1) &&
			((dset.getBitsAllocated() == 8) && (dset.getBitsStored() == 8) && (dset.getHighBit() == 7) ||
			(dset.getBitsAllocated() == 16) && (dset.getBitsStored() == 16) && (dset.getHighBit() == 15))) {
			// Uncompressed palette data takes 8/8/7 or 16/16/15 layouts through one decoder, while
			// the RLE forms below split these two layouts into separate classes.
			return new PaletteColorDecoder();
		} else
		if (dset.getPhotometricInterpretation().equals("PALETTE COLOR") &&
			(TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 2) &&
			(dset.getSamplesPerPixel() == 1) &&
			(dset.getBitsAllocated() == 8) &&
			(dset.getBitsStored() == 8) &&
			(dset.getHighBit() == 7)) {
			return new RleImageReader();
		} else
		if (dset.getPhotometricInterpretation().equals("PALETTE COLOR") &&
			(TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 2) &&
			(dset.getSamplesPerPixel() == 1) &&
			(dset.getBitsAllocated() == 16) &&
			(dset.getBitsStored() == 16) &&
			(dset.getHighBit() == 15)) {
			return new RleDecoder();
		} else
		if (dset.getPhotometricInterpretation().equals("RGB") &&
			(TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 0) &&
			(dset.getSamplesPerPixel() == 3) &&
			(dset.getBitsAllocated() == 8) &&
			(dset.getBitsStored() == 8) &&
			(dset.getHighBit() == 7)) {
			return new RawPixelDecoder();
		} else
		if (dset.getPhotometricInterpretation().equals("YBR_FULL") &&
			(TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 0) &&
			(dset.getSamplesPerPixel() == 3) &&
			(dset.getBitsAllocated() == 8) &&
			(dset.getBitsStored() == 8) &&
			(dset.getHighBit() == 7)) {
			return new YbrToRgbDecoder();
		} else
		// "YBR_FULL_422" images whose pixel data length shows three full samples per pixel
		if (dset.getPhotometricInterpretation().equals("YBR_FULL_422") &&
			(TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 0) &&
			(dset.getBitsAllocated() == 8) &&
			(dset.getBitsStored() == 8) &&
			(dset.getHighBit() == 7) &&
			(pixdatLen > 0) && (frames > 0) &&
			(pixdatLen/frames == (dset.getColumns() * dset.getRows() * 3))) {
			// The integer average bytes per frame must equal rows times columns times 3. Example:
			// a 512 by 512 single frame of 786432 bytes matches here. A frame of 524288 bytes does
			// not match and falls through to SubsampledYbrDecoder. Samples per pixel is not
			// checked by either YBR_FULL_422 branch. This test must stay ahead of the general
			// YBR_FULL_422 branch.
			return new YbrToRgbDecoder();
		} else
		if (dset.getPhotometricInterpretation().equals("YBR_FULL_422") &&
			(TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 0) &&
			(dset.getBitsAllocated() == 8) &&
			(dset.getBitsStored() == 8) &&
			(dset.getHighBit() == 7)) {
			return new SubsampledYbrDecoder();
		} else
		if (dset.getPhotometricInterpretation().equals("RGB") &&
			(TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 2) &&
			(dset.getSamplesPerPixel() == 3) &&
			(dset.getBitsAllocated() == 8) &&
			(dset.getBitsStored() == 8) &&
			(dset.getHighBit() == 7)) {
			return new RleDecoder2();
		} else
		if (dset.getPhotometricInterpretation().equals("YBR_FULL") &&
			(TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 2) &&
			(dset.getSamplesPerPixel() == 3) &&
			(dset.getBitsAllocated() == 8) &&
			(dset.getBitsStored() == 8) &&
			(dset.getHighBit() == 7)) {
			return new RleYbrDecoder();
		}  else
		if (TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 1) {
			// Any JPEG transfer syntax, regardless of photometric interpretation or bit depth.
			return new JpegImageDecoder();
		} else
		if (TransferSyntax.getCompressionType(dset.getTransferSyntaxCode()) == 4) {
			return new Jp2StreamDecoder();
		}
		
		// Reached, for example, by YBR_FULL_422 under RLE or by uncompressed RGB with 16 bits
		// allocated. Callers must handle null.
		return null;
	}
	
	public static Object getLock() {
		return LOCK;
	}

	/**
	 * Must be called before any helper that reads dataset, which includes the decode, overlay and
	 * VOI methods.
	 */
	public void setDataset(DicomObject dset) {
		dataset = dset;	
	}

	public abstract RenderedImage decodeFrame(DicomImage img) throws LoadException;

	public abstract void applyModality(DicomImage img);
	
	/**
	 * Packs three 8-bit channels into 0xRRGGBB ints and wraps them in an RGB image with no alpha.
	 * buffer must hold at least 3 times width times height bytes. A shorter buffer throws inside
	 * the try, and the method prints the error and returns null.
	 */
	public RenderedImage toRgbImage(byte[] buffer, int width, int height, boolean planar) {
		BufferPool bufPool = Messages.getCodecProvider();
		
		if (buffer == null) return null;
		
		BufferedImage fbi = null;

		try {
			int[]	samples = null;
			
			// The provider pool supplies the int array when one is registered; otherwise a fresh
			// array of width times height is allocated.
			if (bufPool != null) samples = bufPool.acquireInts(width * height);
			else samples = new int[width * height];

			if (planar) {
				// Planar layout keeps the red plane at offset 0, green at width times height and
				// blue at twice that. Example: with width times height equal to 4, pixel 1 reads
				// bytes 1, 5 and 9.
				for (int i = 0, j = 0, k = width * height, n = width * height * 2; i < samples.length; i++, j++, k++, n++) {
					// Java bytes are signed, so each shifted value is masked to drop sign
					// extension. Example: byte 0x80 shifted left 16 gives 0xFF800000, and the mask
					// keeps 0x800000.
					samples[i] = (buffer[j] << 16) & 0xFF0000 | (buffer[k] << 8) & 0xFF00 | (buffer[n]) & 0xFF; 
				}
				int[] bitMasks = new int[] { 0xFF0000, 0xFF00, 0xFF };
				ColorModel cm = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
				// The scanline stride equals width, so rows are packed with no padding. The masks
				// match the DirectColorModel so each int decodes as red, green and blue.
				WritableRaster raster = Raster.createWritableRaster(new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, width, height, width, bitMasks), new DataBufferInt(samples, samples.length), null);
				fbi = new BufferedImage(cm, raster, false, null);
			}
			else {
				// Interleaved layout: pixel i takes bytes 3i, 3i+1 and 3i+2 as red, green and
				// blue.
				for (int i = 0, j = 0; i < samples.length; i++, j += 3) {
					samples[i] = (buffer[j] << 16) & 0xFF0000 | (buffer[j+1] << 8) & 0xFF00 | (buffer[j+2]) & 0xFF; 
				}
				int[] bitMasks = new int[] { 0xFF0000, 0xFF00, 0xFF };
				ColorModel cm = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
				WritableRaster raster = Raster.createWritableRaster(new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, width, height, width, bitMasks), new DataBufferInt(samples, samples.length), null);
				fbi = new BufferedImage(cm, raster, false, null);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return fbi;
	}

	/**
	 * Wraps the byte array directly as a one-band 8-bit gray image, with no copy, so later writes
	 * to buffer show in the image. On failure the error is printed and null is returned, because
	 * fbi is still unset.
	 */
	public RenderedImage toGrayImage(byte[] buffer, int width, int height) {
		if (buffer == null) return null;
		
		BufferedImage fbi = null;
		
		try {
			DataBufferByte dbb = new DataBufferByte(buffer, buffer.length);
			WritableRaster raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1, width, new int[] {0}), dbb, null);
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			ColorModel cm = new ComponentColorModel(cs, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
			fbi = new BufferedImage(cm, raster, false, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return fbi;
	}

	/**
	 * Same as toGrayImage but with unsigned 16-bit samples, so each short is read in the range 0
	 * to 65535. The depth argument does not affect the result.
	 */
	public RenderedImage toShortImage(short[] sarr, int width, int height, int depth) {
		if (sarr == null) return null;
		
		BufferedImage fbi = null;
		
		try {
			DataBufferUShort dbus = new DataBufferUShort(sarr, sarr.length);
			WritableRaster raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, 1, width, new int[] {0}), dbus, null);
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			ColorModel cm = new ComponentColorModel(cs, false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
			fbi = new BufferedImage(cm, raster, false, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return fbi;
	}

	/**
	 * Works on pixels in place. If the frame's value range fits in 8 bits, it marks the frame for
	 * 8-bit interpolation, runs a byte lookup table only when window or rescale differs from
	 * identity, and wraps the bytes as gray. Otherwise it widens the samples and delegates to
	 * decode16Bit. The tests are negated comparisons, so a NaN minimum or maximum still takes the
	 * 8-bit path.
	 */
	public RenderedImage decode8Bit(byte[] pixels, DicomImage frameInfo) {
		DicomObject	frameDset = frameInfo.getDataset();
		boolean signed = false;
		
		frameInfo.setInterpolationBits(8);
		int rows = dataset.getRows();
		int cols = dataset.getColumns();
		int bitsStored = dataset.getBitsStored();
		double minValue = frameInfo.getMinValue();
		double maxValue = frameInfo.getMaxValue();
		double windowOffset = frameInfo.getWindowOffset();
		double windowScale = frameInfo.getWindowScale();
		double slope = frameInfo.getRescaleSlope();
		double intercept = frameInfo.getRescaleIntercept();
		String rescaleType = frameInfo.getRescaleType(); 
		
		// Determine signedness
		DicomElement bsires = dataset.getElement("6000,0102");
		// signed becomes true only when element 6000,0102 is an UnsignedShortElement of at least
		// one value whose first value is positive. The flag is passed to the lookup cache.
		if ((bsires != null) && (bsires.getValueLength() >= 2))
			if (bsires instanceof UnsignedShortElement)
				if (((UnsignedShortElement)bsires).getValues()[0] > 0) signed = true; 
		
		if (!(minValue < -128) && !(maxValue > 255)) {
			frameInfo.setInterpolation(0);

			// Save min and max values
			if (rescaleType.equalsIgnoreCase("HU") || ObjectUtil.equalsNullSafe(frameDset.getSopClassUidCached(), "1.2.840.10008.5.1.4.1.1.2") || ObjectUtil.equalsNullSafe(frameDset.getSopClassUidCached(), "1.2.840.10008.5.1.4.1.1.2.1")) {
				// HU rescale type, or the CT Image Storage and Enhanced CT Image Storage SOP
				// classes of the frame's own dataset, select the -128 to 128 pixel size. All other
				// frames get 0, 0.
				frameInfo.setPixelSize(-128, 128);
			} else {
				frameInfo.setPixelSize(0, 0);
			}

			// Identity means window offset 0, scale 1, slope 1 and intercept 0. Any difference in
			// one of these builds or fetches a lookup table; otherwise the bytes are used
			// unchanged.
			if ((windowOffset != 0) || (windowScale != 1) ||
				(slope != 1) || (intercept != 0)) {
				// Create LUT to handle bit shifting and windowing
				LookupTable byteLut = LookupCache.getByteLut(signed, dataset.getTransferSyntaxCode(),
					dataset.getPixelRepresentation(), bitsStored, slope, intercept, windowScale, windowOffset);
				// Rewrites pixels in place, so the caller's array holds the mapped values
				// afterwards.
				byteLut.applyByteLut(pixels, frameInfo);
				
				frameInfo.setRescaleSlope(slope);
				frameInfo.setRescaleIntercept(intercept);
			}
			
			RenderedImage fbi = toGrayImage(pixels, rows, cols);
			
			return fbi;
		}

		// Values outside the 8-bit range: widen to 16-bit samples
		short[] shorts = new short[rows * cols];
		for (int i = 0; i < shorts.length; i++) {
			shorts[i] = (short)(pixels[i] & 0xff);
		}
		// Switches the frame to the 16-bit monochrome lookup table before decode16Bit sets 16
		// interpolation bits and interpolation mode 1.
		frameInfo.useMonochromeLut16();
		return decode16Bit(shorts, frameInfo);
	}

	/**
	 * Configures a LutController for the frame according to its interpolation mode. Modes 0 and 1,
	 * the 8-bit and 16-bit gray paths, apply in order: the VOI lookup array, inversion, the
	 * window, the presentation lookup table and the presentation palette. Mode 2 gets a fixed
	 * window. Any other mode only creates the controller with original values turned off.
	 */
	public void applyVoiLut(DicomImage frameInfo) {
		DicomObject frameDset = frameInfo.getDataset();
		
		LutController pic = new LutController(frameInfo);
		pic.setUseOriginal(false);
		if ((frameInfo.getInterpolation() == 0) || (frameInfo.getInterpolation() == 1)) {
			frameInfo.applyPresentationSize();

			// Initialize window and level settings from the VOI LUT data (if present)
			if (frameInfo.getLutData() != null) {
				pic.applyLutArray(frameInfo.getLutData(), frameInfo.getLutFirstValue(), frameInfo.getLutBitDepth(), this.dataset);
			}

			// Inversion is set when there is no presentation state and the data is MONOCHROME1, or
			// when the presentation lookup table shape is INVERSE. This method never clears the
			// flag.
			if (((frameInfo.getPresentation() == null) && (frameDset.getPhotometricInterpretation().equalsIgnoreCase("MONOCHROME1"))) || 
				((frameInfo.getPresentation() != null) && (frameInfo.getPresentation().getPresentationLutShape().equalsIgnoreCase("INVERSE")))) {
				frameInfo.setInverted(true);
			}
			if (frameInfo.getLutData() != null) {
				// Width is the lookup range times window scale, and center is the lookup center
				// times scale plus offset, both truncated to int. Example: range 400, center 40,
				// scale 1 and offset 1024 give applyWindow(400, 1064).
				pic.applyWindow((int)(frameInfo.getLutRange() * frameInfo.getWindowScale()), (int)(frameInfo.getLutCenter() * frameInfo.getWindowScale() + frameInfo.getWindowOffset()));
				pic.autoWindow();
				frameInfo.setDisplaySize(frameInfo.getDisplayWidth(), frameInfo.getDisplayHeight());
			} else
			if (frameInfo.getLutRange() != 0) {
				pic.applyWindow((int)(frameInfo.getLutRange() * frameInfo.getWindowScale()), (int)(frameInfo.getLutCenter() * frameInfo.getWindowScale() + frameInfo.getWindowOffset()));
			} else {
				// With no stored range, the window covers the full sample range: width 256 at
				// center 128 for 8 bits, or width 65536 at center 32768 for 16 bits. autoWindow
				// then runs.
				if (frameInfo.getInterpolationBits() == 8)
					pic.applyWindow(256, 128);
				else
					pic.applyWindow(65536, 32768);
				pic.autoWindow();
				frameInfo.setDisplaySize(frameInfo.getDisplayWidth(), frameInfo.getDisplayHeight());
			}

			// Add LUT from presentation state
			if ((frameInfo.getPresentation() != null) && (frameInfo.getPresentation().getLutData() != null)) {
				pic.applyLutValues(frameInfo.getPresentation().getLutData(), frameInfo.getPresentation().getLutBitDepth());
			}

			// Add palette color LUT from presentation state
			if (frameInfo.getPresentation() != null) {
				byte[][] palette = frameInfo.getPresentation().getPaletteData();
				if (palette != null) {
					pic.applyPalette(palette, "Loaded PS LUT");
				}
			}

		}
		else
		if (frameInfo.getInterpolation() == 2) {
			// Interpolation mode 2 always uses width 256 at center 128, and the display size is
			// set to the same pair.
			pic.applyWindow(256, 128);
			frameInfo.setDisplaySize(256, 128);
		}
	}	

	/**
	 * Always takes the 16-bit path with interpolation mode 1. The HU and CT test here reads the
	 * decoder's dataset rather than the frame dataset that decode8Bit uses. The lookup table
	 * follows the same identity rule and also rewrites shorts in place.
	 */
	public RenderedImage decode16Bit(short[] shorts, DicomImage frameInfo) {
		boolean signed = false;

		frameInfo.setInterpolationBits(16);
		int rows = dataset.getRows();
		int cols = dataset.getColumns();
		int bitsStored = dataset.getBitsStored();
		double windowOffset = frameInfo.getWindowOffset();
		double windowScale = frameInfo.getWindowScale();
		double slope = frameInfo.getRescaleSlope();
		double intercept = frameInfo.getRescaleIntercept();
		String rescaleType = frameInfo.getRescaleType(); 

		// Determine signedness
		DicomElement bsires = dataset.getElement("6000,0102");
		if ((bsires != null) && (bsires.getValueLength() >= 2))
			if (bsires instanceof UnsignedShortElement)
				if (((UnsignedShortElement)bsires).getValues()[0] > 0) signed = true; 
		
		frameInfo.setInterpolation(1);
		
		// Save min and max values
		if (rescaleType.equalsIgnoreCase("HU") ||
			(ObjectUtil.equalsNullSafe(dataset.getSopClassUidCached(), "1.2.840.10008.5.1.4.1.1.2")) ||
			(ObjectUtil.equalsNullSafe(dataset.getSopClassUidCached(), "1.2.840.10008.5.1.4.1.1.2.1"))) {
			// A CT or HU frame gets the full signed 16-bit range -32768 to 32767; all other frames
			// get 0, 0.
			frameInfo.setPixelSize(-32768, 32767);
		} else {
			frameInfo.setPixelSize(0, 0);
		}

		// Adjust pixel values
		if ((windowOffset != 0) || (windowScale != 1) ||
			(slope != 1) || (intercept != 0)) {
			LookupTable shortLut = LookupCache.getShortLut(signed, dataset.getTransferSyntaxCode(),
				dataset.getPixelRepresentation(), bitsStored, slope, intercept, windowScale, windowOffset);
			shortLut.applyShortLut(shorts, frameInfo);
			frameInfo.setRescaleSlope(slope);
			frameInfo.setRescaleIntercept(intercept);
		}

		RenderedImage fbi = toShortImage(shorts, rows, cols, bitsStored);

		return fbi;
	}

	/**
	 * Burns separate overlay bitmaps into an 8-bit pixel array. Groups 6000, 6002 and so on up to
	 * 601E are visited, and the walk stops at the first group with no 3000 element. A group is
	 * drawn only when its type element is "G" and it has origin, rows and columns elements. A set
	 * bit writes 0xFF, or 0x00 when the frame is inverted. Errors are printed per group and the
	 * walk continues. The method always returns true.
	 */
	public boolean burnOverlay8(byte[] pixels, DicomImage frameInfo) {
			int bufWidth = dataset.getRows();
			int bufHeight = dataset.getColumns();
			int overlayColor = 0xFF;

			if (frameInfo.isInverted()) overlayColor = 0x00;

			// Process group 60xx overlay data
			int group = 0x6000;
			String ggroup = FormatUtil.formatHex(group, 4);
			DicomElement overlayData = dataset.getElement(ggroup + ",3000");
			while ((overlayData != null) && (group <= 0x601E)) {
			try {
				// Load the overlay parameters
				DicomElement oriElement = dataset.getElement(ggroup + ",0050");
				DicomElement oclElement = dataset.getElement(ggroup + ",0040");
				UnsignedShortElement orsElement = (UnsignedShortElement)dataset.getElement(ggroup + ",0010");
				UnsignedShortElement ocsElement = (UnsignedShortElement)dataset.getElement(ggroup + ",0011");

				if ((overlayData != null) && (overlayData.getValueLength() > 0) &&
					(oriElement != null) && (oclElement != null) && oclElement.getValue().equals("G") &&
					(orsElement != null) && (ocsElement != null)) {
					// Burn binary data in Other Word element into displayed pixel array
					byte[] bitPIxels = null;
					if (overlayData.getVr().equals("OW")) {
						// OW overlay data is read through getSwappedBytes; any other VR uses the
						// element's raw value bytes.
						bitPIxels = ((OtherWordValue)overlayData).getSwappedBytes();
					} else {
						bitPIxels = overlayData.getValueBytes(false);
					}
					int originRowStart = 0;
					int originColStart = 0;
					String originValues = oriElement.getValue();
					// The origin is split on backslash or comma. Unless it yields exactly two
					// tokens, the group is skipped. The 1-based values are converted to 0-based.
					StringTokenizer stk = new StringTokenizer(originValues, "\\,");
					if (stk.countTokens() == 2) {
						originRowStart = Integer.parseInt(stk.nextToken().trim());
						originColStart = Integer.parseInt(stk.nextToken().trim());
						originRowStart--;
						originColStart--;

						int pixOffset = 0;
						int bitOffset = 0;
						int rowcnt = 0;
						int colcnt = 0;
						int maskrows = orsElement.getValues()[0];
						int maskcols = ocsElement.getValues()[0];
						byte pixVal;
						while (pixOffset < bitPIxels.length) {
							pixVal = (byte)((bitPIxels[pixOffset] >> bitOffset) & 0x01);
							// The first origin value offsets the column counter and the second
							// offsets the row counter. Bits that land outside the buffer or past
							// the array end are dropped.
							int xcnt = originRowStart + colcnt;
							int ycnt = originColStart + rowcnt;
							if ((xcnt >= 0) && (ycnt >= 0) && (xcnt < bufWidth) && (ycnt < bufHeight) &&
								(ycnt * bufWidth + xcnt < pixels.length)) {
								if (pixVal != 0) {
									pixels[ycnt * bufWidth + xcnt] = (byte)overlayColor;
								}
							}
							// Increment the bitmap pointer
							if (bitOffset == 7) {
								bitOffset = 0;
								pixOffset++;
							} else {
								bitOffset++;
							}
							colcnt++;
							// Wraps to the next row after maskcols bits. The loop ends when the
							// bytes run out, whatever the rows element says, and a column count of
							// 0 never wraps.
							if (colcnt == maskcols) {
									colcnt = 0;
									rowcnt++;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

				// Check for the next overlay group
				group += 2;
				ggroup = FormatUtil.formatHex(group, 4);
				overlayData = dataset.getElement(ggroup + ",3000");
			}

		return true;
	}
	
	/**
	 * Burns overlays into a 16-bit pixel array, with 0xFFFF for set bits or 0x0000 when inverted.
	 * Unlike burnOverlay8, the walk is driven by the rows element 0010, so a group without a 3000
	 * element is still visited. Such a group can take the embedded branch, where the overlay lives
	 * in pixel bits above the high bit.
	 */
	public boolean burnOverlay16(short[] pixels, DicomImage frameInfo) {
		int bufWidth = dataset.getRows();
		int bufHeight = dataset.getColumns();
		int highBit = dataset.getHighBit();
		int overlayColor = 0xFFFF;

		if (frameInfo.isInverted()) overlayColor = 0x0000;
		
		// Process group 60xx overlay data
		int group = 0x6000;
		String ggroup = FormatUtil.formatHex(group, 4);
		DicomElement overlayPix = dataset.getElement(ggroup + ",0010");
		while ((overlayPix != null) && (group <= 0x601E)) {
			try {
					overlayPix = dataset.getElement(ggroup + ",3000");
					DicomElement oriElement = dataset.getElement(ggroup + ",0050");
					DicomElement oclElement = dataset.getElement(ggroup + ",0040");
					UnsignedShortElement obaElement = (UnsignedShortElement)dataset.getElement(ggroup + ",0100");
					UnsignedShortElement ohbElement = (UnsignedShortElement)dataset.getElement(ggroup + ",0102");
					UnsignedShortElement orsElement = (UnsignedShortElement)dataset.getElement(ggroup + ",0010");
					UnsignedShortElement ocsElement = (UnsignedShortElement)dataset.getElement(ggroup + ",0011");
					// A separate bitmap present and non-empty is drawn exactly as in burnOverlay8;
					// the embedded branch below is tried only when this test fails.
					if ((overlayPix != null) && (overlayPix.getValueLength() > 0) &&
						(oriElement != null) && (oclElement != null) && oclElement.getValue().equals("G") &&
						(orsElement != null) && (ocsElement != null)) {
					byte[] bitPIxels = null;
					if (overlayPix.getVr().equals("OW")) {
						bitPIxels = ((OtherWordValue)overlayPix).getSwappedBytes();
					} else {
						bitPIxels = overlayPix.getValueBytes(false);
					}
					int originRowStart = 0;
					int originColStart = 0;
					String originValues = oriElement.getValue();
					StringTokenizer stk = new StringTokenizer(originValues, "\\,");
					if (stk.countTokens() == 2) {
						originRowStart = Integer.parseInt(stk.nextToken().trim());
						originColStart = Integer.parseInt(stk.nextToken().trim());
						originRowStart--;
						originColStart--;

						int pixOffset = 0;
						int bitOffset = 0;
						int rowcnt = 0;
						int colcnt = 0;
						int maskrows = orsElement.getValues()[0];
						int maskcols = ocsElement.getValues()[0];
						byte pixVal;
						while (pixOffset < bitPIxels.length) {
							pixVal = (byte)((bitPIxels[pixOffset] >> bitOffset) & 0x01);
							int xcnt = originRowStart + colcnt;
							int ycnt = originColStart + rowcnt;
							if ((xcnt >= 0) && (ycnt >= 0) && (xcnt < bufWidth) && (ycnt < bufHeight) &&
								(ycnt * bufWidth + xcnt < pixels.length)) {
								if (pixVal != 0) {
									pixels[ycnt * bufWidth + xcnt] = (short)overlayColor;
								}
							}
							// Increment the bitmap pointer
							if (bitOffset == 7) {
								bitOffset = 0;
								pixOffset++;
							} else {
								bitOffset++;
							}
							colcnt++;
							if (colcnt == maskcols) {
									colcnt = 0;
									rowcnt++;
							}
						}
					}
				}
					else
				// Overlay stored in unused high bits of the pixel data
				if ((oriElement != null) && (oclElement != null) && oclElement.getValue().equals("G") &&
					(obaElement != null) && (obaElement.getValueLength() >= 2) &&
					(ohbElement != null) && (ohbElement.getValueLength() >= 2) && (ohbElement.getValues()[0] > highBit) &&
					(orsElement != null) && (orsElement.getValueLength() >= 2) && (orsElement.getValues()[0] == bufHeight) &&
					(ocsElement != null) && (ocsElement.getValueLength() >= 2) && (ocsElement.getValues()[0] == bufWidth)) {
					int originRowStart = 0;
					int originColStart = 0;
					String originValues = oriElement.getValue();
					StringTokenizer stk = new StringTokenizer(originValues, "\\,");
					if (stk.countTokens() == 2) {
						originRowStart = Integer.parseInt(stk.nextToken().trim());
						originColStart = Integer.parseInt(stk.nextToken().trim());
						if ((originRowStart == 1) && (originColStart == 1)) {
							// Example: with highBit 11 and bit position 12, the mask is 0x1000, so
							// a sample of 0x1234 becomes the overlay color. For bit 15 the short
							// mask is negative, but the int promotion of both operands still
							// isolates that bit.
							short mask = (short)(0x01 << ohbElement.getValues()[0]);
							short sval;
							for (int i = 0; i < pixels.length; i++) {
								sval = pixels[i];
								if ((sval & mask) != 0) {
									pixels[i] = (short)overlayColor;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Check for the next overlay group
			group += 2;
			ggroup = FormatUtil.formatHex(group, 4);
			overlayPix = dataset.getElement(ggroup + ",0010");
		}

		return true;
	}

	/**
	 * Burns overlays as white into an 8-bit RGB buffer that starts at pixelOffset, in planar or
	 * interleaved layout, using the given width and height. A group is drawn only if it has bits
	 * allocated 1 and bit position 0. All three channels are set to 0xFF whatever the inversion
	 * state.
	 */
	public boolean applyOverlayPixels(byte[] pixels, int pixelOffset, int bufWidth, int bufHeight, boolean planar) {
		// Process group 60xx overlay data
		int group = 0x6000;
		String ggroup = FormatUtil.formatHex(group, 4);
		DicomElement overlayData = dataset.getElement(ggroup + ",3000");
		while ((overlayData != null) && (group <= 0x601E)) {
			try {
				// Load the overlay parameters
				DicomElement oriElement = dataset.getElement(ggroup + ",0050");
				DicomElement oclElement = dataset.getElement(ggroup + ",0040");
				UnsignedShortElement obaElement = (UnsignedShortElement)dataset.getElement(ggroup + ",0100");
				UnsignedShortElement ohbElement = (UnsignedShortElement)dataset.getElement(ggroup + ",0102");
				UnsignedShortElement orsElement = (UnsignedShortElement)dataset.getElement(ggroup + ",0010");
				UnsignedShortElement ocsElement = (UnsignedShortElement)dataset.getElement(ggroup + ",0011");

				if ((overlayData != null) && (oriElement != null) && (oclElement != null) && oclElement.getValue().equals("G") &&
					(obaElement != null) && (obaElement.getValueLength() >= 2) && (obaElement.getValues()[0] == 1) &&
					(ohbElement != null) && (ohbElement.getValueLength() >= 2) && (ohbElement.getValues()[0] == 0) &&
					oclElement.getValue().equals("G") &&
					(orsElement != null) && (ocsElement != null)) {
					// Burn binary data in Other Word element into displayed pixel array
					byte[] bitPIxels = null;
					if (overlayData.getVr().equals("OW")) {
						bitPIxels = ((OtherWordValue)overlayData).getSwappedBytes();
					} else {
						bitPIxels = overlayData.getValueBytes(false);
					}
					int originRowStart = 0;
					int originColStart = 0;
					String originValues = oriElement.getValue();
					StringTokenizer stk = new StringTokenizer(originValues, "\\,");
					if (stk.countTokens() == 2) {
						originRowStart = Integer.parseInt(stk.nextToken().trim());
						originColStart = Integer.parseInt(stk.nextToken().trim());
						originRowStart--;
						originColStart--;

						int pixOffset = 0;
						int bitOffset = 0;
						int rowcnt = 0;
						int colcnt = 0;
						int maskrows = orsElement.getValues()[0];
						int maskcols = ocsElement.getValues()[0];
						byte pixVal;
						while (pixOffset < bitPIxels.length) {
							pixVal = (byte)((bitPIxels[pixOffset] >> bitOffset) & 0x01);
							int xcnt = originRowStart + colcnt;
							int ycnt = originColStart + rowcnt;
							if ((xcnt >= 0) && (ycnt >= 0) && (xcnt < bufWidth) && (ycnt < bufHeight) &&
								(pixelOffset + bufWidth * bufHeight * 3 <= pixels.length)) {
								if (pixVal != 0) {
									if (planar) {
										// Planar example: width 4, height 2 and pixel (1, 1) write
										// pixelOffset plus 5, 13 and 21.
										pixels[pixelOffset + ycnt * bufWidth + xcnt] = (byte)0xff;
										pixels[pixelOffset + bufWidth * bufHeight + ycnt * bufWidth + xcnt] = (byte)0xff;
										pixels[pixelOffset + bufWidth * bufHeight * 2 + ycnt * bufWidth + xcnt] = (byte)0xff;
									} else {
										// Interleaved example: the same pixel writes pixelOffset
										// plus 15, 16 and 17.
										pixels[pixelOffset + ycnt * bufWidth * 3 + xcnt * 3] = (byte)0xff;
										pixels[pixelOffset + ycnt * bufWidth * 3 + xcnt * 3 + 1] = (byte)0xff;
										pixels[pixelOffset + ycnt * bufWidth * 3 + xcnt * 3 + 2] = (byte)0xff;
									}
								}
							}
							// Increment the bitmap pointer
							if (bitOffset == 7) {
								bitOffset = 0;
								pixOffset++;
							} else {
								bitOffset++;
							}
							colcnt++;
							if (colcnt == maskcols) {
									colcnt = 0;
									rowcnt++;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Check for the next overlay group
			group += 2;
			ggroup = FormatUtil.formatHex(group, 4);
			overlayData = dataset.getElement(ggroup + ",3000");
		}

		return true;
	}

	/**
	 * Skips a 16-byte prefix, then inflates the rest as a zlib stream through InflaterInputStream.
	 * The input is read in 1024-byte chunks until read returns zero or -1. The chunk buffer comes
	 * from the pool when one is registered and is recycled afterwards; the returned array is newly
	 * built by the output stream.
	 */
	public byte[] inflate(byte[] data) throws IOException {
		BufferPool bufPool = Messages.getCodecProvider();
		
		// Skip the 16-byte header before the deflated data
		ByteArrayInputStream binp = new ByteArrayInputStream(data, 16, data.length - 16);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		InflaterInputStream zinp = new InflaterInputStream(binp);
		byte[] ba;
		if (bufPool != null) ba = bufPool.acquireBytes(1024);
		else ba = new byte[1024];
		byte[] tmp = null;
		boolean done = false;
		int cnt = 0;
		while (!done) {
			cnt = zinp.read(ba);
			if (cnt > 0) {
				bout.write(ba, 0, cnt);
			} else {
				done = true;
			}
		}
		binp.close();
		bout.close();
		tmp = bout.toByteArray();
		
		if (bufPool != null) bufPool.recycleBytes(ba);
		
		return tmp;
	}

	/**
	 * Inflates, then joins byte pairs as little-endian shorts. Example: bytes 0x34, 0x12 give
	 * 0x1234. An odd trailing byte is dropped by the division by 2. The inflated byte array is
	 * recycled to the pool when one is registered.
	 */
	public short[] inflateToShorts(byte[] data) throws IOException {
		BufferPool bufPool = Messages.getCodecProvider();
		
		byte[] ba = inflate(data);
		short[] arr;
		if (bufPool != null) arr = bufPool.acquireShorts(ba.length/2);
		else arr = new short[ba.length/2];
		for (int i = 0, j = 0; i < arr.length; i++, j += 2)
			arr[i] = (short)((ba[j] & 0xff) | ((ba[j + 1] << 8) & 0xff00));
		
		if (bufPool != null) bufPool.recycleBytes(ba);
		
		return arr;
	}
	
}
