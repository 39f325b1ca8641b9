package app.viewer;

import java.awt.image.RenderedImage;

/**
 * Image reader for images encoded in DICOM RLE format
 */
public class RleImageReader extends FrameDecoder {

  /**
   * Constructor
   */
  public RleImageReader() {
    super();
  }

  /**
   * Maps a stored pixel value through a palette table whose first entry corresponds to firstMapped
   */
  private static byte paletteEntry(byte[] table, int firstMapped, byte value) {
    // The stored byte is read as unsigned, shifted by the first mapped value, and clamped to the
    // table. For example, with firstMapped 16, value 10 maps to index 0, and value 255 with a
    // 200-entry table maps to index 199.
    int i = (value & 0xff) - firstMapped;
    if (i < 0) i = 0;
    else if (i >= table.length) i = table.length - 1;
    return table[i];
  }

  /**
   * Overridden method
   */
  @Override
  public void applyModality(DicomImage frameDecoder) {

    frameDecoder.setInterpolationBits(8);
    frameDecoder.setInterpolation(2);
  }

  /**
   * Overridden method
   */
  @Override
  public RenderedImage decodeFrame(DicomImage frameDecoder) throws LoadException {

    byte[] rgbBytes = null;

    int wordsPerPixel    = 0;
    int rows             = 0;
    int columns          = 0;
    int highBit          = 0;
    int bitsAllocated    = 0;
    int bitsStored       = 0;
    int pixelRepr        = 0;
    int samplesPerPixel  = 0;
    int redAccentTableMin   = 0;
    int redAccentTableMax   = 0;
    int redAccentTableSize  = 0;
    int blueAccentTableMin  = 0;
    int blueAccentTableMax  = 0;
    int blueAccentTableSize = 0;
    int redAccentBitsAllocated  = 0;
    int blueAccentBitsAllocated = 0;
    int greenAccentBitsAllocated = 0;

    BufferPool BufferPool = Messages.getCodecProvider();

    // Get DICOM dataset
    DicomObject dataset = frameDecoder.getDataset();

    // Get basic image parameters
    rows = dataset.getRows();
    columns = dataset.getColumns();

    try {
      byte[] inData = frameDecoder.getRawBytes();

      if (inData == null) {
        throw new LoadException("Pixel Data for frame # " + frameDecoder.getIndex() + " is not available");
      }

      int[] redAccentTableParms  = dataset.getRedPaletteDescriptor();
      redAccentTableSize         = redAccentTableParms[0];
      redAccentTableMin          = redAccentTableParms[1];
      redAccentBitsAllocated     = redAccentTableParms[2];

      if (redAccentTableSize == 0) {
        // A descriptor count of 0 stands for 65536 entries in DICOM.
        redAccentTableSize = 65536;
      }

      int[] greenAccentTableParms  = dataset.getGreenPaletteDescriptor();
      int greenAccentTableSize     = greenAccentTableParms[0];
      int greenAccentTableMin      = greenAccentTableParms[1];
      greenAccentBitsAllocated     = greenAccentTableParms[2];

      if (greenAccentTableSize == 0) {
        greenAccentTableSize = 65536;
      }

      int[] blueAccentTableParms  = dataset.getBluePaletteDescriptor();
      blueAccentTableSize         = blueAccentTableParms[0];
      blueAccentTableMin          = blueAccentTableParms[1];
      blueAccentBitsAllocated     = blueAccentTableParms[2];

      if (blueAccentTableSize == 0) {
        blueAccentTableSize = 65536;
      }

      DicomElement element;
      byte[] redAccentTableValue, greenAccentTableValue, blueAccentTableValue;

      // Accent table values
      element = dataset.getElement("0028,1201"); // Red
      if (redAccentBitsAllocated == 16) {
         // 16-bit entries: keep the most significant byte of each word

        int[] redAccentTableValues = ((OtherWordValue)element).getWords();
        redAccentTableValue = new byte[redAccentTableValues.length];
         
        // A 16-bit entry keeps only its high byte. For example, 0xABCD becomes 0xAB.
        for (int i=0; i<redAccentTableValues.length; i++) redAccentTableValue[i] = (byte)(redAccentTableValues[i]/256);

      } else {
        redAccentTableValue = ((OtherWordValue)element).getSwappedBytes();
      }

      element = dataset.getElement("0028,1202"); // Green

      if (greenAccentBitsAllocated == 16) {
         // See comment above (Red)
        int[] greenAccentTableValues = ((OtherWordValue)element).getWords();
        greenAccentTableValue = new byte[greenAccentTableValues.length];
         
        for (int i=0; i<greenAccentTableValues.length; i++) greenAccentTableValue[i] = (byte)(greenAccentTableValues[i]/256);

      } else {
        greenAccentTableValue = ((OtherWordValue)element).getSwappedBytes();
      }

      element = dataset.getElement("0028,1203"); // Blue

      if (blueAccentBitsAllocated == 16) {
        // See comment above (Red)
        int[] blueAccentTableValues = ((OtherWordValue)element).getWords();
        blueAccentTableValue = new byte[blueAccentTableValues.length];
         
        for (int i=0; i<blueAccentTableValues.length; i++) blueAccentTableValue[i] = (byte)(blueAccentTableValues[i]/256);

      } else {
        blueAccentTableValue = ((OtherWordValue)element).getSwappedBytes();
      }

      // The RLE header is a fixed 64 bytes: a segment count followed by 15 offsets, each a 32-bit
      // little-endian value.
      if (inData.length < 64) {
        throw new LoadException("RLE header for frame # " + frameDecoder.getIndex() + " is incomplete");
      }

      // The four bytes are read little-endian. For example, 03 00 00 00 gives 3.
      int segments = (inData[0] & 0xff) | ((inData[1] << 8) & 0xff00) |
                ((inData[2] << 16) & 0xff0000) | ((inData[3] << 24) & 0xff000000);

      // The value is negative when the top bit is set. More than 15 segments cannot fit in the
      // header.
      if (segments < 0 || segments > 15) {
        throw new LoadException("Invalid number of RLE segments (" + segments + ") for frame # " + frameDecoder.getIndex());
      }

      int offset = 4;

      int[] offsets = new int[segments];

      // Read the segment offsets from the header (at most 15 of them)
      for (int i=0; i<segments && i < 15; i++) {
        offsets[i] = (inData[offset]   & 0xff) | ((inData[offset+1] << 8) & 0xff00) |
                    ((inData[offset+2] << 16) & 0xff0000) | ((inData[offset+3] << 24) & 0xff000000);

        offset += 4;
      }

      if (BufferPool != null) {
        // Holds 3 bytes per pixel, interleaved as R, G, B. For example, 512 x 512 pixels need
        // 786432 bytes.
        rgbBytes = BufferPool.acquireBytes(rows * columns * 3);

      } else {
        rgbBytes = new byte[rows * columns * 3];
      }

      // Decode data
      int j;
      int outIndex = 0;

      // Decoding runs from the end of the header to the end of the input as one continuous stream.
      offset = 64; // start of RLE Encoded Pixels data

      while (offset < inData.length) {
        // The encoded stream follows the 64-byte header. Each control byte is followed either by
        // a literal run or by a single byte to replicate; every decoded byte is mapped through
        // the palette tables into an RGB triplet.
        if ((inData[offset] >= 0) && (inData[offset] <= 127)) {
          // Enters this case for inData[offset] in [0...127]
          for (j=0; j < inData[offset]+1; j++) { // copy runLength+1 literal bytes starting at offset+1
            // Decoding stops at the end of the output or input buffer instead of throwing. Output
            // grows 3 bytes per decoded byte.
            if (outIndex >= rgbBytes.length) {
              break;
              
            } else if (offset+(1+j) >= inData.length) {
              break;
            }
            
            byte highByte = inData[offset+1+j];
            rgbBytes[outIndex++] = paletteEntry(redAccentTableValue, redAccentTableMin, highByte);
            rgbBytes[outIndex++] = paletteEntry(greenAccentTableValue, greenAccentTableMin, highByte);
            rgbBytes[outIndex++] = paletteEntry(blueAccentTableValue, blueAccentTableMin, highByte);
          }
          
          // A control byte n in 0..127 covers n + 1 literal bytes, so the offset moves by n + 2.
          // For example, control 2 gives 3 bytes and offset += 4.
          offset += inData[offset]+2;
          
        } else if ((inData[offset] <= -1) && (inData[offset] >= -127)) {
          // Enters this case for inData[offset] in [-127...-1]
          if (offset+1 < inData.length) {
            for (j=0; j < (-inData[offset]+1); j++) { // repeat the byte at offset+1 (-runLength+1) times

              if (outIndex >= rgbBytes.length) {
                break;
              }
              
              byte highByte = inData[offset+1];
              rgbBytes[outIndex++] = paletteEntry(redAccentTableValue, redAccentTableMin, highByte);
              rgbBytes[outIndex++] = paletteEntry(greenAccentTableValue, greenAccentTableMin, highByte);
              rgbBytes[outIndex++] = paletteEntry(blueAccentTableValue, blueAccentTableMin, highByte);
            }
          }

          offset += 2;

        } else { // -128: no operation, skip the control byte
          offset += 1;
        }
      }

       // If there are overlays, burn them into the image byte buffer
       element  = dataset.getElement("6000,3000");

       // Overlays are burned into the RGB buffer after decoding, and only when the overlay data
       // element is present and non-empty.
       if ((element != null)  && (element.getValueLength() > 0)) {
         applyOverlayPixels(rgbBytes, 0, rows, columns, false);
       }

      return toRgbImage(rgbBytes, rows, columns, false); 

    } catch (Throwable e) {
      e.printStackTrace();

      // OutOfMemoryError propagates unchanged. Every other throwable, including the LoadExceptions
      // thrown above, is rewrapped as a new LoadException that keeps only the message.
      if (e instanceof OutOfMemoryError) {
        throw (OutOfMemoryError)e;
      
      } else {
        throw new LoadException(e.getMessage());
      }
    }
  }

	
}
