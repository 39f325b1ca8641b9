/*
 * Fetches one frame of JPEG 2000 pixel data over HTTP for a DICOM image and turns it into a
 * displayable image, and picks how that image is interpolated. decodeFrame appends the frame
 * number to the provider URL and requires an image/jp2 response. It unwraps deflate or gzip
 * content, buffers the whole body in memory and decodes it with JAI through an ImageReader chosen
 * by transfer syntax and bits stored. It then branches on photometric interpretation, samples per
 * pixel and bits stored, burning in an overlay when one is present. applyModality sets the
 * interpolation depth and mode used for display.
 */
package app.viewer;

import com.sun.media.jai.codec.ByteArraySeekableStream;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageReader;
import javax.media.jai.JAI;

public class Jp2StreamDecoder extends JpegImageDecoder {

    @Override
    public void applyModality(DicomImage dicom) {
        String photometric = dicom.getDataset().getPhotometricInterpretation();
        int bitsStored = dataset.getBitsStored();
        if (photometric.startsWith("MONOCHROME")) {
            if (bitsStored > 8) {
                dicom.setInterpolationBits(16);
                dicom.setInterpolation(1);
            } else {
                dicom.setInterpolationBits(8);
                dicom.setInterpolation(0);
                double min = dicom.getMinValue();
                double max = dicom.getMaxValue();
                // Narrow data whose range does not fit a byte is promoted to 16 bits, e.g. min
                // -200 or max 300 switches to 16/1.
                if (min < -128.0D || max > 255.0D) {
                    dicom.setInterpolationBits(16);
                    dicom.setInterpolation(1);
                }
            }
        } else {
            dicom.setInterpolationBits(8);
            dicom.setInterpolation(2);
        }
    }

    @Override
    public RenderedImage decodeFrame(DicomImage dicom) throws LoadException {
        RenderedImage ri = null;
        String url = "";
        boolean useCaches = false;
        Messages.getTransferHandler().initialize();
        DicomObject dataset = dicom.getDataset();
        int rows = dataset.getRows();
        int columns = dataset.getColumns();
        String photometric = dataset.getPhotometricInterpretation();
        if ((url = dataset.getPixelDataProviderUrl()) != null && url.length() > 0) {
            try {
                String requestUrl;
                // The frame index is zero-based but the server parameter is one-based, so index 0
                // sends stream=1, joined with & when the URL already has a query and with ?
                // otherwise.
                if (url.indexOf("?") != -1) {
                    requestUrl = url + "&" + "stream=" + (dicom.getIndex() + 1);
                } else {
                    requestUrl = url + "?" + "stream=" + (dicom.getIndex() + 1);
                }
                URL openURL = new URL(requestUrl);
                URLConnection connection = null;
                InputStream input = null;
                String mt = "";
                String ce = "";
                int size = 0;
                int byteCount = 0;
                connection = openURL.openConnection();
                connection.setUseCaches(useCaches);
                input = connection.getInputStream();
                if (connection.getContentType() != null) {
                    mt = connection.getContentType().trim();
                }
                // The whole header is compared, so a missing content type or one with parameters
                // is rejected here.
                if (!mt.equalsIgnoreCase("image/jp2")) {
                    String message = requestUrl + " does not correspond to a image/jp2 stream. " + mt + " streams not supported.";
                    throw new LoadException(message);
                }
                // Only deflate and gzip are unwrapped; any other encoding is read as delivered.
                if ((ce = connection.getContentEncoding()) != null) {
                    ce = connection.getContentEncoding();
                    if (ce.equalsIgnoreCase("deflate")) {
                        input = new InflaterInputStream(input);
                    } else if (ce.equalsIgnoreCase("gzip")) {
                        input = new GZIPInputStream(input);
                    }
                }
                size = connection.getContentLength();
                InputStream reader = new BufferedInputStream(input);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buf = new byte[128 * 1024];
                int num = 0;
                byteCount = 0;
                // Reads until read reports no more bytes, holding the entire body in memory;
                // byteCount ends as the total read.
                while ((num = reader.read(buf)) > 0) {
                    output.write(buf, 0, num);
                    byteCount += num;
                }
                output.close();
                try {
                    reader.close();
                } catch (Exception ex) {
                }
                // The bytes are wrapped in a seekable stream for the JAI ImageRead operation.
                ByteArraySeekableStream ss = new ByteArraySeekableStream(output.toByteArray());

                boolean isOverlay = false;
                // An overlay is treated as present when element 6000,0010 exists with a value
                // length of at least 2 bytes.
                DicomElement pixelAttr = dataset.getElement("6000,0010");
                if (pixelAttr != null) {
                    long lgth = pixelAttr.getValueLength();
                    if (lgth >= 2) {
                        isOverlay = true;
                    }
                }

                String transferSyntaxUID = TransferSyntax.uidFromCode(dataset.getTransferSyntaxCode());
                int bitsStored = dataset.getBitsStored();
                ImageReader reader2 = findImageReader(transferSyntaxUID, bitsStored);
                // Parameters go in the positional order the ImageRead operation expects: the
                // stream, image index 0, three flags off, three nulls, then the chosen reader.
                ParameterBlock pb = new ParameterBlock();
                pb.add(ss);
                pb.add(new Integer(0));
                pb.add(Boolean.FALSE);
                pb.add(Boolean.FALSE);
                pb.add(Boolean.FALSE);
                pb.add(null);
                pb.add(null);
                pb.add(null);
                pb.add(reader2);
                ri = JAI.create("ImageRead", pb);
                pb.removeParameters();
                pb = null;
                // Handles 8-bit single-sample grayscale: the overlay is burned into the byte
                // samples before decode8Bit runs, and ri remains the image JAI read.
                if ((photometric.equalsIgnoreCase("MONOCHROME1") || photometric.equalsIgnoreCase("MONOCHROME2")) && (dataset.getSamplesPerPixel() == 1) && (dataset.getBitsStored() == 8)) {
                    byte[] bpix = extractByteSamples(dicom, ri);
                    if (isOverlay) {
                        burnOverlay8(bpix, dicom);
                    }
                    decode8Bit(bpix, dicom);
                } else if ((photometric.equalsIgnoreCase("MONOCHROME1") || photometric.equalsIgnoreCase("MONOCHROME2")) && (dataset.getSamplesPerPixel() == 1) && ((dataset.getBitsStored() == 10) || (dataset.getBitsStored() == 12) || (dataset.getBitsStored() == 13) || (dataset.getBitsStored() == 14) || (dataset.getBitsStored() == 15) || (dataset.getBitsStored() == 16))) {
                    short[] spix = extractShortSamples(dicom, ri);
                    if (isOverlay) {
                        burnOverlay16(spix, dicom);
                    }
                    ri = decode16Bit(spix, dicom);
                } else if (photometric.equalsIgnoreCase("PALETTE COLOR") && (dataset.getSamplesPerPixel() == 1) && (dataset.getBitsStored() == 8)) {
                    // Palette samples are expanded through the lookup into bytes, overlaid, then
                    // built into an RGB image.
                    byte[] bpix = lookupPaletteBytes(dicom, extractByteSamples(dicom, ri), 0, rows, columns);
                    if (isOverlay) {
                        applyOverlayPixels(bpix, 0, rows, columns, false);
                    }
                    ri = toRgbImage(bpix, rows, columns, false);
                } else {
                    // Any remaining combination is decoded as RGB bytes.
                    byte[] bpix = extractRgbBytes(dicom, ri);
                    if (isOverlay) {
                        applyOverlayPixels(bpix, 0, rows, columns, false);
                    }
                    ri = toRgbImage(bpix, rows, columns, false);
                    bpix = null;
                }
                // The reader and seekable stream are released only after the final image has been
                // built from their output.
                if (reader2 != null) {
                    reader2.dispose();
                    reader2 = null;
                }
                if (ss != null) {
                    ss.close();
                    ss = null;
                }
                return ri;
            } catch (Throwable t) {
                // OutOfMemoryError is rethrown unchanged. Any other throwable is replaced by a
                // LoadException carrying only its message, including the one thrown for a wrong
                // content type.
                t.printStackTrace();
                if (t instanceof OutOfMemoryError) {
                    throw (OutOfMemoryError) t;
                } else {
                    throw new LoadException(t.getMessage());
                }
            }
        }
        return ri;
    }
}
