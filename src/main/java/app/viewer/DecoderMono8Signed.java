/*
 * Decodes one frame of RLE-compressed 8-bit greyscale pixel data into a rendered image.
 * applyModality picks 8-bit interpolation unless the image's value range needs 16 bits.
 * decodeFrame reads the segment header and expands the run codes into a buffer of rows times
 * columns bytes. It may burn in an overlay, then hands the buffer to decode8Bit.
 */
package app.viewer;

import java.awt.image.RenderedImage;

public class DecoderMono8Signed extends FrameDecoder {

    @Override
    public void applyModality(DicomImage image) {
        // Begin with 8 bit pixels
        image.setInterpolationBits(8);
        image.setInterpolation(0);

        // Check for min & max
        double min = image.getMinValue();
        double max = image.getMaxValue();
        // The range -128 to 255 covers both signed and unsigned bytes, so a minimum of -200 or a
        // maximum of 300 forces 16-bit interpolation.
        if ((min < -128) || (max > 255)) { // out of range for 8 bits
            // Switch to 16 bit pixels
            image.setInterpolationBits(16);
            image.setInterpolation(1);
        }
    }

    @Override
    public RenderedImage decodeFrame(DicomImage image) throws LoadException {
        byte[] input = null;
        byte[] pixels = null;

        BufferPool codecProvider = Messages.getCodecProvider();
        DicomObject dicomObj = image.getDataset();

        int rows = dicomObj.getRows();
        int columns = dicomObj.getColumns();

        try {
            input = image.getRawBytes();
            if (input == null)
                throw new LoadException("Pixel Data for frame # " + image.getIndex() + " is not available");

            // Calc number of segments
            byte[] fragment = input;
            // The segment count is a little-endian 32-bit integer in the first four bytes; a set
            // top bit makes it negative, which is rejected below.
            int nseg = ((fragment[0] & 0xFF) | ((fragment[1] << 8) & 0xFF00)
                    | ((fragment[2] << 16) & 0xFF0000) | ((fragment[3] << 24) & 0xFF000000));

            if (nseg < 0)
                throw new LoadException("Invalid RLE segment count: " + nseg);

            int p = 4;
            // At most 15 segment offsets are read, each four bytes long, starting right after the
            // count.
            int[] seg = new int[Math.min(nseg, 15)];
            for (int i = 0; (i < nseg) && (i < 15); i++) {
                seg[i] = (fragment[p] & 0xFF) | ((fragment[p + 1] << 8) & 0xFF00)
                        | ((fragment[p + 2] << 16) & 0xFF0000) | ((fragment[p + 3] << 24) & 0xFF000000);

                p += 4;
            }


            if (codecProvider != null)
                pixels = codecProvider.acquireBytes(rows * columns);
            else
                pixels = new byte[rows * columns];

            byte bval;
            int count = 0;
            // Decoding starts after the 64-byte header (the 4-byte count plus 15 four-byte
            // offsets) and runs to the end of the input; writes stop once the buffer is full.
            p = 0x40; // Start of data
            while (p < fragment.length) {
                // For example, code 0x02 copies the next 3 bytes and advances p by 4.
                if ((fragment[p] >= 0x00) && (fragment[p] <= 0x7F)) {
                    // Copy the following (n + 1) bytes as they are
                    for (int i = 0; (i < fragment[p] + 1) && (count < pixels.length)
                            && (p + 1 + i < fragment.length); i++) {

                        pixels[count++] = fragment[p + 1 + i];
                    }
                    p += (fragment[p] + 2);  // Advance to next code
                } else if ((fragment[p] <= -0x01) && (fragment[p] >= -0x7F)) {
                    // Repeat the following byte (-n + 1) times
                    if (p + 1 < fragment.length) {
                        bval = fragment[p + 1];

                        // For example, code -3 writes the following byte 4 times; code -128
                        // matches neither branch and is skipped one byte at a time.
                        for (int i = 0; (i < -fragment[p] + 1) && (count < pixels.length); i++)
                            pixels[count++] = bval;
                    }
                    p += 2;  // Advance to next code
                } else
                    p++; // Skip this byte and continue
            }

            DicomElement el = dataset.getElement("6000,3000");
            if ((el != null) && (el.getValueLength() > 0)) {
                burnOverlay8(pixels, image);
            }

            return decode8Bit(pixels, image);

        } catch (Throwable e) {
            e.printStackTrace();
            // OutOfMemoryError passes through unwrapped; everything else, including the
            // LoadException above, becomes a new LoadException with the same message.
            if(e instanceof OutOfMemoryError) throw (OutOfMemoryError)e;
            throw new LoadException(e.getMessage());
        }
    }

}
