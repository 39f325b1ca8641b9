/*
 * Decodes frames whose pixel data are single bytes. applyModality runs first and picks the 8-bit
 * layout (interpolation 0) or the 16-bit one (1). decodeFrame reads the frame's raw bytes, passes
 * them to burnOverlay8 when overlay data exist, and builds the image with decode8Bit.
 */
package app.viewer;

import java.awt.image.RenderedImage;

public class ByteImageDecoder extends FrameDecoder {

	public ByteImageDecoder() {
		super();
	}

	public void applyModality( DicomImage frame ){
		double minValue=0d;
		double maxValue=0d;

		frame.setInterpolationBits(8);
		frame.setInterpolation(0);

		minValue=frame.getMinValue();
		maxValue=frame.getMaxValue();

		// values outside the 8-bit range need signed 16-bit storage
		if (minValue<-128d || maxValue>255d){
			// Example: minimum 0 and maximum 4095 fail the bounds above, so interpolation 1 makes
			// LazyRenderedImage use 16-bit gray.
			frame.setInterpolationBits(16);
			frame.setInterpolation(1);
		}
	}
	public RenderedImage decodeFrame( DicomImage frame ) throws FrameDecodeException {

		DicomObject dataset = null;
		byte[] pixelData = null;
		int rows = 0, cols = 0;

		dataset = frame.getDataset();
		rows = dataset.getRows();
		cols = dataset.getColumns();

		try {
			pixelData = frame.getRawBytes();
			if ( pixelData == null ) {
				throw new FrameDecodeException("Pixel Data for frame # " + frame.getIndex() + " is not available");
			}

			DicomElement element = this.dataset.getElement("6000,3000");
			if ( element != null && element.getValueLength() > 0 ){
				burnOverlay8(pixelData, frame);
			}
			return decode8Bit(pixelData, frame);
		} 
		catch (Throwable ex) {
			ex.printStackTrace();
			// Out-of-memory errors pass through unchanged; any other throwable is rewrapped with
			// only its message.
			if ( ex instanceof OutOfMemoryError ) {
				throw (OutOfMemoryError) ex;
			}
			else{
				throw new FrameDecodeException(ex.getMessage());
			}
		}
	}
}
