/*
 * Combines several byte frames into one, pixel by pixel, by maximum (mode 0), average (1) or
 * minimum (2). prepare gathers each source's byte array and a pooled output buffer, render tasks
 * fill disjoint slices of it through renderTile, and finish wraps it in a BufferedImage with the
 * first source's sample and color model.
 */
package app.viewer;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * This class allows the creation of thick slab images (maximum, average
 * or minimum over all source frames).
 */
public class ThickSlabImage extends LazyRenderedImage2 {
	
	private int mode = 0;
	private byte[][] frameData 	= null;
	private byte[] output		= null;
	
	public ThickSlabImage() {
		super("ThickSlab");
	}
	
	/**
	 * An unchanged mode keeps the cached result; a new one clears it so the next RenderedImage
	 * query re-renders.
	 */
	public void setMode(int mode) {
		if(this.mode != mode) {
			this.mode = mode;
			clearImage();
		}
	}

	@Override
	public void prepare() {
		if(sources == null || sources.isEmpty())
			return;
		if(sources.get(0).getRenderedImage().getSampleModel().getNumBands() != 1) {
			// no special handling for multi-band sources
		}
		
		// Extract byte arrays
		int numberOfFrames = sources.size();
		// Only TYPE_BYTE sources are gathered; otherwise both arrays stay null and renderTile and
		// finish do nothing. Each frame must be at least as long as frame 0.
		if(sources.get(0).getRenderedImage().getSampleModel().getDataType() == DataBuffer.TYPE_BYTE) {
			frameData = new byte[numberOfFrames][];
			for(int count=0; count<numberOfFrames; count++) {				
				frameData[count] = ((DataBufferByte)sources.get(count).getRenderedImage().getData().getDataBuffer()).getData();
			}
			output = Messages.getCodecProvider().acquireBytes( frameData[0].length );
		}
	}
	
	@Override
	public void renderTile(int index, int count) {
		if(frameData == null || output == null)
			return;
		// This is the last frame index, hence the inclusive loops and the divide by
		// numberOfFrames+1.
		final int numberOfFrames = sources.size() - 1;
		int chunk 	= output.length/count;
		int begin	= index*chunk;
		int end		= (index + 1)*chunk;
		// The last slice takes the remainder: 1003 bytes over 8 tasks gives chunks of 125, and
		// tile 7 covers 875 to 1003.
		if(index == count - 1)
			end = output.length;
		
		if(mode == 1) { // average
			int value = 0;
			for(int scan=begin; scan<end;scan++) {
				value = 0;
				for(int fdi=0; fdi<=numberOfFrames;fdi++)
					value += (frameData[fdi][scan] & 0xff);
				// This truncates, so pixels 10 and 11 average to 10.
				value /= (numberOfFrames+1);
				output[scan] = (byte)value;
			}
		}
		else if(mode == 0) { // max
			int value = 0;
			for(int scan=begin; scan<end; scan++) {
				value = 0;
				for(int fdi=0; fdi<=numberOfFrames; fdi++)
					value = Math.max(value, frameData[fdi][scan] & 0xff);
				output[scan] = (byte)value;
			}
		}
		else if(mode == 2) { // min
			int value = Integer.MAX_VALUE;
			for(int scan=begin; scan<end; scan++) {
				value = Integer.MAX_VALUE;
				for(int fdi=0; fdi<=numberOfFrames; fdi++)
					value = Math.min(value, frameData[fdi][scan] & 0xff);
				output[scan] = (byte)value;
			}
		}
	}

	@Override
	public void finish() {
		frameData = null;
		if(output == null)
			return;
		
		DataBufferByte dataBuffer = new DataBufferByte( output, output.length );
		WritableRaster wRaster = Raster.createWritableRaster(
				sources.get(0).getRenderedImage().getData().getSampleModel(), 
				dataBuffer, new Point(0,0) );
		image = new BufferedImage(sources.get(0).getRenderedImage().getColorModel(), wRaster, false, null );
		
		// The buffer stays with the new image that wraps it; it is not handed back to the pool.
		output = null;
	}
}
