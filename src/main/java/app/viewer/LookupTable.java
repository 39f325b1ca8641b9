package app.viewer;

public class LookupTable {

	protected double inScale = 1.0, inOffset = 0.0;
	protected double outOffset = 0.0, outScale = 1.0;
	protected int mode = 0;
	protected int bitDepth = 8;
	/**
	 * Defaults: full 16-bit mask, 8-bit sign bit, and no sign extension until configureBits runs.
	 */
	protected int mask = 0xFFFF, halfRange = 0x80, rgbMask = 0;
	
	protected byte[] byteLut = null;
	protected short[] shortLut = null;
	protected int[] intLut = null;
	
	public static LookupTable createByteLut(boolean littleEndian, int transferSyntax, int mode, 
			int bitDepth, double inScale, double inOffset, double outScale, double outOffset) {
		LookupTable lut = new LookupTable();
		
		lut.mode = mode;
		lut.bitDepth = bitDepth;
		lut.inScale = inScale;lut.inOffset = inOffset;
		lut.outOffset = outOffset;lut.outScale = outScale;
		
		lut.initMask(littleEndian, transferSyntax);
		lut.buildByteLut();
		return lut;
	}
	
	public static LookupTable createShortLut(boolean littleEndian, int transferSyntax, int mode, 
			int bitDepth, double inScale, double inOffset, double outScale, double outOffset) {
		LookupTable lut = new LookupTable();
		
		lut.mode = mode;
		lut.bitDepth = bitDepth;
		lut.inScale = inScale;lut.inOffset = inOffset;
		lut.outOffset = outOffset;lut.outScale = outScale;
		
		lut.configureBits(littleEndian, transferSyntax);
		lut.buildShortLut();
		return lut;
	}
	
	/**
	 * Maps the given byte values in place through the byte lookup table,
	 * which holds for each input value v:
	 *    	out = (v * in_scale + in_offset) * out_scale + out_offset
	 * @param inA
	 * @param image
	 */
	public void applyByteLut(byte[] inA, DicomImage image) {
		// A missing table or input leaves the data untouched.
		if(byteLut == null || inA == null) return;
		int length = inA.length;
		for(int count = 0; count < length; count++)
			inA[count] = byteLut[ 0xFF & inA[count] ];
	}
	
	/**
	 * Maps the given short values in place through the short lookup table,
	 * which holds for each input value v:
	 *    	out = (v * in_scale + in_offset) * out_scale + out_offset
	 * @param inA
	 * @param image
	 */
	public void applyShortLut(short[] inA, DicomImage image) {
		if(shortLut == null || inA == null) return;
		int length = inA.length;
		for(int count=0; count < length; count++)
			inA[count] = shortLut[ 0xFFFF & inA[count] ];
	}
	
	/**
	 * Builds the lookup table of byte values based on
	 * the following linear function of input value v:
	 *    	out = (v * in_scale + in_offset) * out_scale + out_offset
	 */
	private void buildByteLut() {
		byteLut = new byte[ 256 ];
		int index = 0,i = 0;
		for(index=0; index < 256; ++index) {
			// The cast to byte re-signs the index, so with mask -1 (mode 1) index 200 enters as
			// -56; with 0xFF it stays 200. Adding 0.5 rounds by truncation, which rounds negative
			// results toward zero.
			i = (int)((((byte)index & mask) * inScale + inOffset) * outScale + outOffset + 0.5);
			byteLut[index] = (byte)i;
		}
	}
	
	/**
	 * Builds the lookup table of short values based on
	 * the following linear function of input value v:
	 *    	out = (v * in_scale + in_offset) * out_scale + out_offset
	 */
	private void buildShortLut() {
		shortLut = new short[ 0x10000 ];
		int index = 0,i = 0;
		if(mode == 1) {
			short unsigned = 0;
			for(index = 0; index < 0x10000; ++index) {
				unsigned = (short)index;
				// For bit depth 12 with mode 1, index 0x800 has the sign bit set and becomes
				// 0xF800 as a short, i.e. -2048.
				if((unsigned & halfRange) != 0)
					unsigned |= rgbMask; // sign-extend from the stored bit depth
				i = (int)((unsigned * inScale + inOffset) * outScale + outOffset + 0.5);
				// The result is cast to short without clamping, so values outside -32768..32767
				// wrap.
				shortLut[index] = (short)i;
			}
		}
		else {
			for(index = 0; index < 0x10000; ++index) {
				// Non-signed modes keep only the stored bits; with mask 0xFFF index 0x1FFF reads
				// as 0xFFF.
				i = (int)((((short)index & mask) * inScale + inOffset) * outScale + outOffset + 0.5);
				shortLut[index] = (short)i;
			}
		}
	}
	
	/**
	 * Init the masks depending on the incoming image data.
	 * @param littleEndian
	 * @param transferSyntax
	 */
	private void initMask(boolean littleEndian, int transferSyntax) {
		// Mode 1 keeps the byte's sign; other modes treat bytes as unsigned.
		if(mode == 1) mask = -1;
		else mask = 0xFF;
	}
	
	/**
	 * Sets mask, sign bit and sign extension bits for the bit depth.
	 * @param littleEndian
	 * @param transferSyntax
	 */
	void configureBits(boolean littleEndian, int transferSyntax) {
		// init
		mask = 0xFFFF;
		halfRange = 0x80;
		rgbMask = 0;
		
		// basics
		mask = 0xFFFF;
		halfRange = 0x80;
		rgbMask = 0;
		
		// JPEG-encoded unsigned data with more than 8 and up to 16 bits
		// (not flagged little endian) uses the full 16-bit range.
		if( (TransferSyntax.isJpegNonHierarchical(transferSyntax) ||
			TransferSyntax.isJpegHierarchical(transferSyntax) ||
			TransferSyntax.isJpegPart2(transferSyntax) ||
			TransferSyntax.isJpeg2000(transferSyntax)) &&
			(mode == 0) &&
			(bitDepth > 8) &&
			(bitDepth <= 16) &&
			(!littleEndian)) {
			mask = 0xFFFF;
			halfRange = 0x8000;
			rgbMask = 0xFFFF0000;
		}
		else if(bitDepth == 8) {
			mask = 0xFF;
			rgbMask = 0xFFFFFF00;
			halfRange = 0x80;
		}
		else if(bitDepth == 10) {
			mask = 0x3FF;
			rgbMask = 0xFFFFFC00;
			halfRange = 0x200;
		}
		else if(bitDepth == 12) {
			mask = 0xFFF;
			rgbMask = 0xFFFFF000;
			halfRange = 0x800;
		}
		else if(bitDepth == 13) {
			mask = 0x1FFF;
			rgbMask = 0xFFFFE000;
			halfRange = 0x1000;
		}
		else if(bitDepth == 14) {
			mask = 0x3FFF;
			rgbMask = 0xFFFFC000;
			halfRange = 0x2000;
		}
		else if(bitDepth == 15) {
			mask = 0x7FFF;
			rgbMask = 0xFFFF8000;
			halfRange = 0x4000;
		}
		else if(bitDepth == 16) {
			mask = 0xFFFF;
			rgbMask = 0xFFFF0000;
			halfRange = 0x8000;
		}
	}
	
	public boolean hasByteLut() {
		return byteLut != null;
	}
	
	public boolean hasShortLut() {
		return shortLut != null;
	}

	public double getInScale() {
		return inScale;
	}

	public double getInOffset() {
		return inOffset;
	}

	public int getMode() {
		return mode;
	}

	public int getBitDepth() {
		return bitDepth;
	}

	public double getOutOffset() {
		return outOffset;
	}

	public double getOutScale() {
		return outScale;
	}

}
