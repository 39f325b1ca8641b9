package app.viewer;

import java.util.Vector;

/**
 * Centralized management of look-up information...
 * 
 *
 */
public class LookupCache {

	/**
	 * Shared across byte and short tables; the oldest entries are dropped once more than 10 are
	 * held.
	 */
	static private Vector cache = new Vector();
	
	/**
	 * Attempts to return an existing 8-bit LUT by using the
	 * specified parameters. 
	 * @param littleEndian
	 * @param transferSyntax
	 * @param mode
	 * @param bitDepth
	 * @param inSlope
	 * @param inIntercept
	 * @param outSlope
	 * @param outIntercept
	 * @return a cached or newly created LUT
	 */
	public synchronized static LookupTable getByteLut(boolean littleEndian, int transferSyntax, int mode, 
			int bitDepth, double inSlope, double inIntercept, double outSlope, double outIntercept) {
		int size = cache.size();
		LookupTable lut = null;
		for(int count=0; count<size; count++) {
			lut = (LookupTable)cache.elementAt(count);
			// Doubles are compared exactly, so values differing only by rounding create separate
			// tables. littleEndian and transferSyntax are not part of the key, so a table built
			// for other values of these can be returned.
			if(lut.getInScale() == inSlope && lut.getInOffset() == inIntercept &&
					lut.getOutScale() == outSlope && lut.getOutOffset() == outIntercept &&
					lut.getMode() == mode && lut.getBitDepth() == bitDepth &&
					lut.hasByteLut()) {
				return lut;
			}
		}

		// If we get here, there was no "match". Create a new one.
		lut = LookupTable.createByteLut(littleEndian, transferSyntax, mode, bitDepth, inSlope, inIntercept, outSlope, outIntercept);
		// The new table goes to the end, so removal from index 0 evicts the oldest insertion
		// regardless of how recently it was used.
		cache.addElement(lut);
		
		// Clean up as needed
		while(cache.size() > 10) {
			cache.removeElementAt(0);
		}
		
		return lut;
	}

	/**
	 * Attempts to return an existing 16-bit LUT by using the
	 * specified parameters. 
	 * @param littleEndian
	 * @param transferSyntax
	 * @param mode
	 * @param bitDepth
	 * @param inSlope
	 * @param inIntercept
	 * @param outSlope
	 * @param outIntercept
	 * @return a cached or newly created LUT
	 */
	public synchronized static LookupTable getShortLut(boolean littleEndian, int transferSyntax, int mode, 
			int bitDepth, double inSlope, double inIntercept, double outSlope, double outIntercept) {
		// A cached table is reused only for data masked the same way (configureBits sets the mask
		// from the transfer syntax and byte order too).
		LookupTable probe = new LookupTable();
		probe.mode = mode;
		probe.bitDepth = bitDepth;
		probe.configureBits(littleEndian, transferSyntax);
		int size = cache.size();
		LookupTable lut = null;
		for(int count=0; count<size; count++) {
			lut = (LookupTable)cache.elementAt(count);
			// A match must already hold a short table; an entry holding only a byte table with the
			// same key is skipped and a second one is added.
			if(lut.getInScale() == inSlope && lut.getInOffset() == inIntercept &&
					lut.getOutScale() == outSlope && lut.getOutOffset() == outIntercept &&
					lut.getMode() == mode && lut.getBitDepth() == bitDepth &&
					lut.hasShortLut() && lut.mask == probe.mask && lut.halfRange == probe.halfRange) {
				return lut;
			}
		}
		
		lut = LookupTable.createShortLut(littleEndian, transferSyntax, mode, bitDepth, inSlope, inIntercept, outSlope, outIntercept);
		cache.addElement(lut);
		
		// Clean up as needed
		while(cache.size() > 10) {
			cache.removeElementAt(0);
		}
		return lut;
	}
}
