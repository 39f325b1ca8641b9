/*
 * Decodes one 16-bit frame into a rendered image and always requests 16-bit interpolation. For
 * transfer syntax code 171 the samples come from inflating the raw frame bytes; otherwise they
 * come straight from the image's short array. An overlay may then be burned in before decode16Bit
 * builds the image.
 */
package app.viewer;

import java.awt.image.RenderedImage;

public class RleShortFrameDecoder extends FrameDecoder {

    @Override
    public void applyModality(DicomImage image) {
        // 16 bit pixels needed
        image.setInterpolationBits(16);
        image.setInterpolation(1);
    }

    @Override
    public RenderedImage decodeFrame(DicomImage image) throws LoadException {
        short[] pixels = null;
        byte[] input = null;

        try {
            if (dataset.getTransferSyntaxCode() == 171) {

                BufferPool codecProvider = Messages.getCodecProvider();

                // Fetch the raw frame bytes
                input = image.getRawBytes();

                // Decompress into 16 bit samples
                pixels = inflateToShorts(input);

                // Return the raw buffer to the pool if available
                if (codecProvider != null)
                    codecProvider.recycleBytes(input);

            } else {

                pixels = image.getPixelShorts();
            }

            if (pixels == null)
                throw new LoadException("Pixel Data for frame # " + image.getIndex() + " is not available");

            DicomElement el = dataset.getElement("6000,0010");
            // The overlay is burned in only when this element holds at least two bytes.
            if ((el != null) && (el.getValueLength() >= 2)) {
                burnOverlay16(pixels, image);
            }

            return decode16Bit(pixels, image);

        } catch (Throwable e) {
            e.printStackTrace();
            if(e instanceof OutOfMemoryError) throw (OutOfMemoryError)e;
            throw new LoadException(e.getMessage());
        }
    }

}
