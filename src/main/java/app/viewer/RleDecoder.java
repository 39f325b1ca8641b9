/*
 * Decodes one run-length-encoded, palette-colour frame into an RGB image. decodeFrame first reads
 * the red, green and blue palette descriptors and lookup tables from the dataset. It then unpacks
 * the PackBits-style segments of the raw frame into 16-bit samples: the first segment fills the
 * high bytes and the second ORs in the low bytes. Each sample is looked up in the three tables
 * through lutIndex to build interleaved RGB bytes, any overlay is burned in, and the bytes are
 * wrapped as an image. Sample and RGB buffers come from the shared pool when one is available.
 */
package app.viewer;

import java.awt.image.RenderedImage;

public class RleDecoder 
	extends FrameDecoder
{
	@Override
	public void applyModality(final DicomImage frame)
	{
		frame.setInterpolationBits(8);
		frame.setInterpolation(2);
	}

	@Override
 	public RenderedImage decodeFrame(
		final DicomImage image)
		throws LoadException
 	{
		// Per channel: the descriptor, its entry count, the first mapped input value, the bits per
		// entry, and the byte table actually used for lookup.
		int[] redDescriptor = null;
		int redEntries = 0;
		int redFirstMapped = 0;
		int redBitDepth = 0;
		byte[] redBytes = null;
		int[] greenDescriptor = null;
		int greenEntries = 0;
		int greenFirstMapped = 0;
		int greenBitDepth = 0;
		byte[] greenBytes = null;
		int[] blueDescriptor = null;
		int blueEntries = 0;
		int blueFirstMapped = 0;
		int blueBitDepth = 0;
		byte[] blueBytes = null;
		int bufIndex = 0, frameNumber = 0;
		int index = 0, i = 0;
		BufferPool pool = Messages.getCodecProvider();
		DicomObject dataset = image.getDataset();
		int rows = dataset.getRows();
		int columns = dataset.getColumns();
		
		try
		{
			final byte[] frameBytes = image.getRawBytes();
			if (frameBytes == null)
				throw new LoadException(
					"Pixel Data for frame # "+
					image.getIndex()+
					" is not available");
			redDescriptor = dataset.getRedPaletteDescriptor();
			redEntries = redDescriptor[0];
			redFirstMapped = redDescriptor[1];
			redBitDepth = redDescriptor[2];
			// An entry count of 0 in a palette descriptor stands for 65536 entries, as DICOM
			// defines it.
			if (redEntries == 0) redEntries = 65536;
			greenDescriptor = dataset.getGreenPaletteDescriptor();
			greenEntries = greenDescriptor[0];
			greenFirstMapped = greenDescriptor[1];
			greenBitDepth = greenDescriptor[2];
			if (greenEntries == 0) greenEntries = 65536;
			blueDescriptor = dataset.getBluePaletteDescriptor();
			blueEntries = blueDescriptor[0];
			blueFirstMapped = blueDescriptor[1];
			blueBitDepth = blueDescriptor[2];
			if (blueEntries == 0) blueEntries = 65536;
			// (0028,1201) holds the red palette LUT data. With 16-bit entries only the high byte
			// of each word is kept, so 0xABCD becomes 0xAB; otherwise the data is taken as bytes.
			DicomElement element = dataset.getElement("0028,1201");
			if (redBitDepth == 16)
			{
				int[] words = ((OtherWordValue)element).getWords();
				redBytes = new byte[words.length];
				for (int k=0; k<words.length; k++)
					redBytes[k] = (byte)(words[k]/256);
			}
			else
			{
				redBytes = ((OtherWordValue)element).getSwappedBytes();
			}
			element = dataset.getElement("0028,1202");
			if (greenBitDepth == 16)
			{
				int[] words = ((OtherWordValue)element).getWords();
				greenBytes = new byte[words.length];
				for (int k=0; k<words.length; k++)
					greenBytes[k] = (byte)(words[k]/256);
			}
			else
			{
				greenBytes = ((OtherWordValue)element).getSwappedBytes();
			}
			element = dataset.getElement("0028,1203");
			if (blueBitDepth == 16)
			{
				int[] words = ((OtherWordValue)element).getWords();
				blueBytes = new byte[words.length];
				for (int k=0; k<words.length; k++)
					blueBytes[k] = (byte)(words[k]/256);
			}
			else
			{
				blueBytes = ((OtherWordValue)element).getSwappedBytes();
			}
			// RLE header: segment count followed by up to 15 segment offsets.
			int segmentCount = (0xFF & frameBytes[index++]);
			// Header fields are little-endian 32-bit integers: the bytes 02 00 00 00 give a count
			// of 2.
			segmentCount |= (0xFF00 & (frameBytes[index++] << 8));
			segmentCount |= (0xFF0000 & (frameBytes[index++] << 16));
			segmentCount |= (0xFF000000 & (frameBytes[index++] << 24));
			// Only 15 offsets fit in the 64-byte header. A negative count appears when the top
			// byte has its high bit set.
			if (segmentCount < 0 || segmentCount > 15)
				throw new LoadException(
					"Invalid RLE segment count "+
					segmentCount+
					" for frame # "+
					image.getIndex());
			// segments[k] is the byte offset of segment k from the start of the frame data.
			int[] segments = new int[segmentCount];
			for (i=0; i<segmentCount && i<15; i++)
			{
				segments[i] = (0xFF & frameBytes[index++]);
				segments[i] |= (0xFF00 & (frameBytes[index++] << 8));
				segments[i] |=(0xFF0000 & (frameBytes[index++] << 16));
				segments[i] |= (0xFF000000 & (frameBytes[index++] << 24));
			}
			short[] data;
			// One 16-bit sample per pixel. Both segments decode into this same array.
			if (pool != null) data = pool.acquireShorts(rows*columns);
			else data = new short[rows*columns];
			
			// Segment data starts after the fixed 64-byte header. frameNumber is the segment being
			// decoded: 0 writes high bytes and 1 ORs in low bytes. Later segments are never
			// visited.
			index = 64;
			while (index < frameBytes.length) 
			{
				// Literal run
				if (frameBytes[index] >= 0 && frameBytes[index] <= 127	)
				{
					// A control byte n in 0..127 copies the next n+1 bytes. For example, 02
					// followed by a b c writes three samples and advances index by 4. The copy
					// also stops at the end of the sample array or of the input.
					for (i=0; i<frameBytes[index]+1 && bufIndex < data.length &&
							index+1+i < frameBytes.length;
						bufIndex++, i++)
					{
						if (frameNumber == 0)
						{
							data[bufIndex] = (short)(0xFF00 &(frameBytes[index+1+i]<<8));
						}
						else
						{
							data[bufIndex] |= (0xff & frameBytes[index+1+i]);
						}
					}
					index += (frameBytes[index])+2;
					// Go to the low byte segment.
					if (frameNumber < 1 && frameNumber+1 < segmentCount &&
							(bufIndex >= data.length ||
							index >= segments[frameNumber+1]))
					{
						frameNumber += 1;
						bufIndex = 0;
						index = segments[frameNumber];
					}
				}
				// Replicate run
				else if (frameBytes[index] <= -1 && frameBytes[index] >= -127)
				{
					// A control byte -n, with n from 1 to 127, repeats the following byte n+1
					// times. FE 07 writes 07 into three samples, and index then skips both bytes.
					if (index+1 < frameBytes.length)
					{
						for (i=0; i<(-(frameBytes[index]))+1 && bufIndex < data.length;
							bufIndex++, i++)
						{
							if (frameNumber == 0)
							{
								data[bufIndex] = (short)(0xFF00 &(frameBytes[index+1]<<8));
							}
							else
							{
								data[bufIndex] |= (0xff & frameBytes[index+1]);
							}
						}
					}
					index += 2;
					if (frameNumber < 1 && frameNumber+1 < segmentCount &&
							(bufIndex >= data.length ||
							index >= segments[frameNumber+1]))
					{
						frameNumber += 1;
						bufIndex = 0;
						index = segments[frameNumber];
					}
				}
				else
				{
					// A control byte of -128 is a no-op, so only that byte is skipped.
					index++;
					if (frameNumber < 1 && frameNumber+1 < segmentCount &&
							index >= segments[frameNumber+1])
					{
						frameNumber += 1;
						bufIndex = 0;
						index = segments[frameNumber];
					}
				}
			}
			// Three interleaved bytes per pixel, in red, green, blue order.
			byte[] rgb = null;
			if (pool != null) rgb = pool.acquireBytes(rows*columns*3);
			else rgb = new byte[rows*columns*3];
			index = 0;
			for (i=0; i<data.length; i++)
			{
				// Each channel is indexed separately because the tables can differ in first mapped
				// value and in length.
				rgb[index++] = redBytes[lutIndex(0xFFFF & data[i], redFirstMapped, redBytes.length)];
				rgb[index++] = greenBytes[lutIndex(0xFFFF & data[i], greenFirstMapped, greenBytes.length)];
				rgb[index++] = blueBytes[lutIndex(0xFFFF & data[i], blueFirstMapped, blueBytes.length)];			}
			if (pool != null)
			{
				pool.recycleShorts(data);
			}
			// (0028,3000) in the overlay group is overlay data. It is drawn into the RGB bytes
			// only when it is present and non-empty.
			DicomElement overlay = dataset.getElement("6000,3000");
			if (overlay != null &&
				overlay.getValueLength() > 0)
			{
				applyOverlayPixels(
					rgb,
					0,
					rows, columns,
					false);
			}
			return toRgbImage(
				rgb,
				rows, columns,
				false);
		}
		catch (Throwable exception)
		{
			// Every failure is printed, including the LoadExceptions thrown above. Each one is
			// raised again as a LoadException carrying only its message, while OutOfMemoryError
			// passes through unchanged.
			exception.printStackTrace();
			if (exception instanceof OutOfMemoryError)
				throw (OutOfMemoryError)exception;
			throw new LoadException(exception.getMessage());
		}
  	}

	/**
	 * Subtracts the first mapped value and clamps the result to 0..length-1. With firstMapped 100
	 * and 256 entries, a sample of 50 gives 0, 150 gives 50 and 600 gives 255.
	 */
	private static int lutIndex(int value, int firstMapped, int length)
	{
		int k = value - firstMapped;
		if (k < 0) k = 0;
		if (k >= length) k = length - 1;
		return k;
	}
}
