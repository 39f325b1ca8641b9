/*
 * Decodes RLE-compressed 16-bit frames built from two segments, the first holding each pixel's
 * high byte and the second its low byte. applyModality always selects the 16-bit gray layout.
 * decodeFrame checks the 64-byte header, expands the runs into an interleaved byte array, joins
 * byte pairs into shorts, may pass them to burnOverlay16 and builds the image with decode16Bit.
 */
package app.viewer;

import java.awt.image.RenderedImage;

public class RleImageDecoder extends FrameDecoder {

	public RleImageDecoder() {
		super();
	}

	public void applyModality( DicomImage frame ){
		frame.setInterpolationBits(16);
		frame.setInterpolation(1);
	}
	public RenderedImage decodeFrame( DicomImage frame ) throws FrameDecodeException{

		DicomObject dataset = null;
		short[] pixelData = null;
		int rows = 0, cols = 0;

		BufferPool pool=null;
		pool=Messages.getCodecProvider();

		dataset = frame.getDataset();
		rows = dataset.getRows();
		cols = dataset.getColumns();

		try {
			byte[] rawData = frame.getRawBytes();
			if ( rawData == null ) {
				throw new FrameDecodeException("Pixel Data for frame # " + frame.getIndex() + " is not available");
			}

			// The header is a little-endian segment count and fifteen 4-byte offsets, 4+15*4 = 64
			// bytes.
			if ( rawData.length < 64 ) {
				throw new FrameDecodeException("RLE header for frame # " + frame.getIndex() + " is incomplete");
			}

			int numberOfSegments = 0, offset = 4;
			// Little-endian, e.g. bytes 02 00 00 00 give 2 segments.
			numberOfSegments = ( ( (rawData[0]       & 0xFF) )
					| ( (rawData[1]  << 8 & 0xFF00) )
					| ( (rawData[2] << 16 & 0xFF0000))
					| ( (rawData[3] << 24 & 0xFFFFFFFF) ) );

			if ( numberOfSegments < 0 || numberOfSegments > 15 ) {
				throw new FrameDecodeException("Invalid number of RLE segments (" + numberOfSegments + ") for frame # " + frame.getIndex());
			}

			int[] segOffsets = new int[numberOfSegments];

			for ( int s = 0 ; s < numberOfSegments && s < 15; s++) {
				segOffsets[s] = ( ( rawData[offset]     & 0xFF     )
						|       ( rawData[offset + 1] << 8  & 0xFF00   )
						|       ( rawData[offset + 2] << 16 & 0xFF0000 )
						|       ( rawData[offset + 3] << 24 & 0xFFFFFFFF ) );

				if ( segOffsets[s] < 0 || segOffsets[s] > rawData.length ) {
					throw new FrameDecodeException("Invalid RLE segment offset for frame # " + frame.getIndex());
				}

				offset += 4;
			}

			byte[] decodedData = null;
			if (pool!=null){
				decodedData=pool.acquireBytes(rows*cols*2);
			}
			else{
				decodedData=new byte[rows*cols*2];
			}

			// Next write index per segment, 0 for high bytes and 1 for low bytes; each write steps
			// by 2 so the segments interleave.
			int[] dstp = new int[2];
			int dstIdx = 0, srcIdx = 64;

			dstp[0] = 0;
			dstp[1] = 1;

			while (srcIdx < rawData.length) {
				// Control byte n from 0 to 127 copies the next n+1 bytes, e.g. 3 copies four bytes
				// and moves srcIdx on by 5.
				if ( rawData[srcIdx] >= 0 && rawData[srcIdx] <= 127 ){
					for ( int i = 0; i < rawData[srcIdx] + 1; i++ ) {
						if ( dstp[dstIdx] < decodedData.length && srcIdx + 1 + i < rawData.length ){
							decodedData[ dstp[dstIdx] ] = rawData[srcIdx + 1 + i];
							dstp[dstIdx] += 2;
						}
					}

					srcIdx += rawData[srcIdx] + 2;

					// Switches segment once its output is full or the source reaches the next
					// segment's offset.
					if ( dstIdx < dstp.length - 1 ) {
						if ( dstp[dstIdx] >= decodedData.length || srcIdx >= segOffsets[dstIdx + 1] ) {
							srcIdx = segOffsets[++dstIdx];
						}
					}
				} 
				else if ( rawData[srcIdx] <= -1 && rawData[srcIdx] >= -127 ) {
					// Control byte n from -1 to -127 repeats the next byte -n+1 times, e.g. -3
					// writes it four times, and srcIdx moves on by 2.
					if ( srcIdx + 1 < rawData.length ){
						for ( int j = 0; j < -rawData[srcIdx] + 1 && dstp[dstIdx] < decodedData.length; j++ ){
							decodedData[ dstp[dstIdx] ] = rawData[srcIdx + 1];
							dstp[dstIdx] += 2;
						}
					}

					srcIdx += 2;

					if ( dstIdx < dstp.length - 1 ) {
						if ( dstp[dstIdx] >= decodedData.length || srcIdx >= segOffsets[dstIdx + 1] ) {
							srcIdx = segOffsets[++dstIdx];
						}
					}
				} 
				else {
					// Control byte -128 produces no output.
					srcIdx++;

					if ( dstIdx < dstp.length - 1 &&
							srcIdx >= segOffsets[dstIdx + 1] ) {
						srcIdx = segOffsets[++dstIdx];
					}
				}
			}

			pixelData = null;
			if ( pool!=null ){
				pixelData=pool.acquireShorts(decodedData.length / 2);
			}
			else{
				pixelData = new short[decodedData.length / 2];
			}

			// The even byte is the high byte, e.g. 0x01 then 0x2C give 0x012C, which is 300.
			for (int i = 0, j = 0; i < decodedData.length; i += 2, j++)
				pixelData[j] = (short) (   decodedData[i + 1]       & 0xFF
						| (decodedData[i    ] << 8 & 0xFF00  ));


			DicomElement overlayData = this.dataset.getElement("6000,0010");
			if ( overlayData != null && overlayData.getValueLength() >= 2 ) {
				burnOverlay16(pixelData, frame);
			}

			return decode16Bit(pixelData, frame);

		} 
		catch (Throwable ex) {
			ex.printStackTrace();
			if ( ex instanceof OutOfMemoryError ) {
				throw (OutOfMemoryError) ex;
			}
			else{
				throw new FrameDecodeException(ex.getMessage());
			}
		}
	}
}
