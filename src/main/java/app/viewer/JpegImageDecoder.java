/*
 * Turns one compressed frame into a RenderedImage and picks the interpolation settings used for
 * it. decodeFrame reads the frame's raw bytes and trims a JPEG-2000 codestream to its SOC to EOC
 * span. It then decodes with NeoJPEGDecoder when that library is loaded, or else with an ImageIO
 * reader chosen by findImageReader and run through the JAI ImageRead operation. The decoded
 * samples land in a byte or short buffer and receive overlays; palette indexes are expanded to RGB
 * by lookupPaletteBytes or lookupPaletteShorts, and the result is wrapped by decode8Bit,
 * decode16Bit or toRgbImage. Buffers come from the BufferPool returned by
 * Messages.getCodecProvider() when it is not null, and several are handed back with recycleBytes
 * once used.
 */
package app.viewer;

import com.sun.media.jai.codec.ByteArraySeekableStream;

import renlador.images.decoders.NeoJPEGDecoder;

import java.awt.color.ColorSpace;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Declares no fields of its own; applyModality and the palette lookups read the inherited dataset,
 * while decodeFrame reads image.getDataset().
 */
public class JpegImageDecoder extends FrameDecoder {

    /**
     * Chooses interpolation bits and mode from the photometric interpretation and the sample
     * range. MONOCHROME with more than 8 allocated bits gives 16 bits and mode 1. MONOCHROME with
     * 8 bits or fewer gives 8 bits and mode 0, unless its min or max falls outside -128..255.
     * Every other interpretation gives 8 bits and mode 2.
     */
    @Override
    public void applyModality(DicomImage image) {

        String pi = image.getDataset().getPhotometricInterpretation();
        int bits = dataset.getBitsAllocated();

        if (pi.startsWith("MONOCHROME")) {

            if (bits > 8) {
                image.setInterpolationBits(16);
                image.setInterpolation(1);
            }
            else {
                image.setInterpolationBits(8);
                image.setInterpolation(0);

                // Values outside the 8-bit range need a 16-bit buffer
                double min = image.getMinValue();
                double max = image.getMaxValue();

                // Widens to 16 bits and mode 1 when the value range fits neither a signed nor an
                // unsigned byte. For example, min -200 or max 300 triggers it, while min 0 and max
                // 255 keep 8 bits.
                if (min < -128 || max > 255) {
                    image.setInterpolationBits(16);
                    image.setInterpolation(1);
                }
            }
        }
        else {
            // Color images always use 8 bits per sample
            image.setInterpolationBits(8);
            image.setInterpolation(2);
        }
    }


    /**
     * Steps for one frame: obtain the compressed bytes, normalise a JPEG-2000 codestream, decode,
     * extract samples if JAI was used, apply overlays and palette, then wrap. Any Throwable raised
     * inside is printed. OutOfMemoryError is rethrown unchanged; everything else, including the
     * LoadExceptions thrown here, becomes a new LoadException that keeps only the message.
     */
    @Override
    public RenderedImage decodeFrame(DicomImage image)
            throws LoadException
    {
        // All four stay null unless the JAI fallback runs; the cleanup near the end closes the
        // stream and disposes the reader only when they were set.
        RenderedOp newImage = null;
        ParameterBlock pb = null;
        ImageReader reader = null;
        ByteArraySeekableStream stream = null;

        // May be null; each pool acquisition below then has a plain new-array alternative.
        BufferPool bufferPool = Messages.getCodecProvider();

        DicomObject dataset = image.getDataset();
        int height = dataset.getRows();
        int width = dataset.getColumns();
        String pi = dataset.getPhotometricInterpretation();

        byte[] rawData;
        try {
            // Total compressed length, narrowed to int. With a pool, a buffer for that length is
            // acquired and filled by readBytesInto; without one, getRawBytes supplies the array.
            int l1 = (int) image.getPixelDataSource().getTotalLength();
            if (bufferPool != null) {
                rawData = bufferPool.acquireBytes(l1);
                image.readBytesInto(rawData);
            }
            else {
                rawData = image.getRawBytes();
            }

            // Rejects a missing byte array from either source before any marker scan indexes into
            // it.
            if (rawData == null) {
                throw new LoadException("Pixel Data for frame # " + image.getIndex() + " is not available");
            }

            // In case of JPEG-2000, ensure that known markers are correctly placed
            if (TransferSyntax.isJpeg2000(dataset.getTransferSyntaxCode())) {

                // Trim state for the JPEG-2000 scan. offset is where the SOC marker starts and l
                // is the exclusive end just past the last EOC. stop is the last start index where
                // a two-byte marker still fits, and threshold keeps l - 2 from going negative.
                int offset = 0;
                int l = rawData.length;
                int stop = rawData.length - 2;
                // Java bytes are signed, so the marker bytes FF, 4F and D9 appear as -1, 79 and
                // -39. The SOC scan moves offset forward until it sits on FF 4F or passes stop:
                // for data starting 00 00 FF 4F it ends at 2, and with no SOC it ends at length -
                // 1. A buffer shorter than two bytes throws an index error in these scans, which
                // the catch turns into a LoadException.
                int threshold = 2;

                // Countermeasure # 1: search for SOC (FF4F) markers
                while (((rawData[offset] != -1) || (rawData[offset + 1] != 79)) &&
                        (++offset <= stop)) {
                }

                // Countermeasure # 2: search for EOC (FFD9) markers from the bottom up
                while ((rawData[l - 2] != -1) || (rawData[l - 1] != -39)) {
                    // Walks l down one byte at a time until the two bytes before it are FF D9. A
                    // stream ending FF D9 00 00 stops with l two below the length, so the padding
                    // is cut off later.
                    l -= 1;

                    // Reached when l drops below 2 with no FF D9 found; the buffer is then
                    // extended so that it ends with a new EOC.
                    if (l < threshold) {
                        // No EOC found: append one, replacing a single trailing zero byte if present
                        if ((rawData[rawData.length - 2] != 0) && (rawData[rawData.length - 1] == 0)) {
                            // Growing by one byte moves the old trailing zero to index length - 2
                            // of the new array, where it is overwritten by FF. A 10-byte stream
                            // ending 12 00 becomes 11 bytes ending 12 FF D9.
                            rawData = Arrays.copyOfRange(rawData, 0, rawData.length + 1);
                        }
                        else {
                            // Otherwise two new bytes are appended, so no existing data is
                            // overwritten.
                            rawData = Arrays.copyOfRange(rawData, 0, rawData.length + 2);
                        }
                        rawData[rawData.length - 2] = (byte)-1;
                        rawData[rawData.length - 1] = (byte)-39;
                        // The appended EOC becomes the end of the kept range, so only the SOC
                        // offset can still trim the front.
                        l = rawData.length;
                        break;
                    }

                }

                // Throws when the SOC position is not below the EOC end, for example an SOC found
                // at 50 while the last FF D9 ends at 40.
                if (offset >= l) {
                    throw new LoadException("Unable to find SOC and EOC markers in JPEG-2000 codestream");
                }

                // Copies only when something must be cut. The result runs from the SOC through the
                // EOC inclusive, dropping leading bytes and trailing padding.
                if (offset > 0 || l < rawData.length) {
                    rawData = Arrays.copyOfRange(rawData, offset, l);
                }
            }

            // At most one of these is filled with the decoded samples, chosen by interpretation
            // and bit depth; the later branches test which one is non-null.
            byte[] decodedBuffer8 = null;
            short[] decodedBuffer16 = null;
            stream = null;

            boolean isThereOverlayData = false;
            // Overlays are burned into the pixels later only if element 6000,0010 exists with a
            // value length of at least 2.
            DicomElement e = dataset.getElement("6000,0010");
            if (e != null && e.getValueLength() >= 2) {
                isThereOverlayData = true;
            }
            // Starts as the Bits Stored value; for JPEG processes it is replaced below by the
            // precision read from the codestream. It then selects 8- or 16-bit buffers and the
            // final output branch.
            int bitsPerPixel = dataset.getBitsStored();

            // The NeoJPEGDecoder path; when that decoder is not loaded, the ImageIO/JAI branch
            // below runs and newImage carries the result.
            if (NeoJPEGDecoder.isLoaded()) {
                boolean decodingResult = false;

                // optimize2 is true for a non-zero pixel representation and is passed unchanged to
                // every decode call. convert2 starts false and can be set only for non-monochrome
                // data.
                boolean optimize2 = dataset.getPixelRepresentation() != 0;
                // Whether the decoded samples still need a YCbCr to RGB conversion
                boolean convert2 = false;

                // For JPEG, take the bit depth from the codestream itself
                if (TransferSyntax.isJpegNonHierarchical(dataset.getTransferSyntaxCode()) ||
                        TransferSyntax.isJpegHierarchical(dataset.getTransferSyntaxCode())) {

                    // JPEG-2000 and JPEG-LS keep the dataset value.
                    bitsPerPixel = NeoJPEGDecoder.readSamplePrecision(rawData);
                }

                // Grayscale
                NeoJPEGDecoder decoder = new NeoJPEGDecoder();
                // Grayscale frames take one sample per pixel: a width * height byte buffer when
                // bitsPerPixel is 8 or less, otherwise a short buffer of the same count (512 x 512
                // gives 262144 entries). The transfer syntax picks the JPEG, JPEG-2000 or JPEGLS
                // call. If none matches, decodingResult stays false and the frame is rejected
                // below.
                if (pi.startsWith("MONOCHROME")) {
                    if (bitsPerPixel <= 8) {

                        if (bufferPool != null) decodedBuffer8 = bufferPool.acquireBytes(width * height);
                        else decodedBuffer8 = new byte[width * height];

                        if (TransferSyntax.isJpegNonHierarchical(dataset.getTransferSyntaxCode()) ||
                                TransferSyntax.isJpegHierarchical(dataset.getTransferSyntaxCode())) {

                            decodingResult = decoder.decodeJPEGByteArray(rawData, decodedBuffer8, bitsPerPixel, convert2, optimize2);
                        }
                        else {
                            if (TransferSyntax.isJpeg2000(dataset.getTransferSyntaxCode()))
                                decodingResult = decoder.decodeJPEG2000ByteArray(rawData, decodedBuffer8, bitsPerPixel, convert2, optimize2);
                            else {
                                if (TransferSyntax.isJpegPart2(dataset.getTransferSyntaxCode())) {
                                    decodingResult = decoder.decodeJPEGLSByteArray(rawData, decodedBuffer8, bitsPerPixel, convert2, optimize2);
                                }
                            }
                        }
                    }
                    else {
                        if (bufferPool != null) decodedBuffer16 = bufferPool.acquireShorts(width * height);
                        else decodedBuffer16 = new short[width * height];

                        if (TransferSyntax.isJpegNonHierarchical(dataset.getTransferSyntaxCode()) ||
                                TransferSyntax.isJpegHierarchical(dataset.getTransferSyntaxCode())) {

                            decodingResult = decoder.decodeJPEGByteArray(rawData, decodedBuffer16, bitsPerPixel, convert2, optimize2);
                        }
                        else if (TransferSyntax.isJpeg2000(dataset.getTransferSyntaxCode())) {
                            decodingResult = decoder.decodeJPEG2000ByteArray(rawData, decodedBuffer16, bitsPerPixel, convert2, optimize2);
                        }
                        else {
                            if (TransferSyntax.isJpegPart2(dataset.getTransferSyntaxCode())) {
                                decodingResult = decoder.decodeJPEGLSByteArray(rawData, decodedBuffer16, bitsPerPixel, convert2, optimize2);
                            }
                        }
                    }

                }
                else {
                    // convert2 is raised for any YBR interpretation, for non-hierarchical JPEG in
                    // debug mode, and for hierarchical JPEG with preserve order set. Whether it
                    // reaches the post-decode conversion depends on the branch taken below.
                    if (pi.contains("YBR") ||
                            (TransferSyntax.isJpegNonHierarchical(dataset.getTransferSyntaxCode()) && ImplementationIdentity.getInstance().isDebugMode()) ||
                            (TransferSyntax.isJpegHierarchical(dataset.getTransferSyntaxCode()) && ImplementationIdentity.getInstance().isPreserveOrder())
                            ) {

                        convert2 = true;
                    }
                    // A single-sample palette image decodes to one index per pixel, as bytes up to
                    // 8 bits and as shorts above that.
                    if (pi.equals("PALETTE COLOR") && dataset.getSamplesPerPixel() == 1) {

                        if (bitsPerPixel <= 8) {
                            if (bufferPool != null) decodedBuffer8 = bufferPool.acquireBytes(width * height);
                            else decodedBuffer8 = new byte[width * height];

                            if (TransferSyntax.isJpegNonHierarchical(dataset.getTransferSyntaxCode()) ||
                                    TransferSyntax.isJpegHierarchical(dataset.getTransferSyntaxCode())) {

                                decodingResult = decoder.decodeJPEGByteArray(rawData, decodedBuffer8, bitsPerPixel, convert2, optimize2);
                                // convert2 is passed to the JPEG decode and then cleared, so the
                                // YCbCr post-pass never runs on JPEG output.
                                convert2 = false;
                            }
                            else {
                                if (TransferSyntax.isJpeg2000(dataset.getTransferSyntaxCode())) {
                                    // For YBR_RCT or YBR_ICT the flag is cleared before the call,
                                    // so neither the decode call nor the post-pass is asked to
                                    // convert.
                                    if (pi.equals("YBR_RCT") || pi.equals("YBR_ICT")) convert2 = false;
                                    decodingResult = decoder.decodeJPEG2000ByteArray(rawData, decodedBuffer8, bitsPerPixel, convert2, optimize2);
                                }
                                else {
                                    if (TransferSyntax.isJpegPart2(dataset.getTransferSyntaxCode())) {
                                        decodingResult = decoder.decodeJPEGLSByteArray(rawData, decodedBuffer8, bitsPerPixel, convert2, optimize2);
                                    }
                                }
                            }
                        }
                        else {
                            if (bufferPool != null) decodedBuffer16 = bufferPool.acquireShorts(width * height);
                            else decodedBuffer16 = new short[width * height];

                            if (TransferSyntax.isJpegNonHierarchical(dataset.getTransferSyntaxCode()) ||
                                    TransferSyntax.isJpegHierarchical(dataset.getTransferSyntaxCode())) {

                                decodingResult = decoder.decodeJPEGByteArray(rawData, decodedBuffer16, bitsPerPixel, convert2, optimize2);
                                convert2 = false;
                            }
                            else if (TransferSyntax.isJpeg2000(dataset.getTransferSyntaxCode())) {
                                if (pi.equals("YBR_RCT") || pi.equals("YBR_ICT")) convert2 = false;
                                decodingResult = decoder.decodeJPEG2000ByteArray(rawData, decodedBuffer16, bitsPerPixel, convert2, optimize2);
                            }
                            else {
                                if (TransferSyntax.isJpegPart2(dataset.getTransferSyntaxCode())) {
                                    decodingResult = decoder.decodeJPEGLSByteArray(rawData, decodedBuffer16, bitsPerPixel, convert2, optimize2);
                                }
                            }
                        }
                    }
                    else {

                        // Other colour frames are decoded to three interleaved bytes per pixel,
                        // whatever bitsPerPixel says; a 100 x 50 frame needs 15000 bytes.
                        if (bufferPool != null) decodedBuffer8 = bufferPool.acquireBytes(width * height * 3);
                        else decodedBuffer8 = new byte[width * height * 3];

                        if (TransferSyntax.isJpegNonHierarchical(dataset.getTransferSyntaxCode()) ||
                                TransferSyntax.isJpegHierarchical(dataset.getTransferSyntaxCode())) {

                            decodingResult = decoder.decodeJPEGByteArray(rawData, decodedBuffer8, bitsPerPixel, convert2, optimize2);
                            convert2 = false;
                        }
                        else {
                            if (TransferSyntax.isJpeg2000(dataset.getTransferSyntaxCode())) {
                                if (pi.equals("YBR_RCT") || pi.equals("YBR_ICT")) convert2 = false;
                                decodingResult = decoder.decodeJPEG2000ByteArray(rawData, decodedBuffer8, bitsPerPixel, convert2, optimize2);
                            }
                            else {
                                if (TransferSyntax.isJpegPart2(dataset.getTransferSyntaxCode())) {
                                    // JPEG-LS output, and JPEG-2000 output with a YBR
                                    // interpretation other than RCT or ICT, keeps convert2 as set,
                                    // so the post-pass below converts it.
                                    decodingResult = decoder.decodeJPEGLSByteArray(rawData, decodedBuffer8, bitsPerPixel, convert2, optimize2);
                                }
                            }
                        }
                    }

                    // Convert remaining YCbCr samples to RGB
                    if (decodingResult && convert2) {
                        // Walks RGB triplets with the JPEG YCbCr equations, with chroma centred on
                        // 128. The (int) cast truncates, and the results are clamped to 0..255.
                        // For Y=128, Cb=128, Cr=255: r = 128 + 1.402 * 127 = 306, clamped to 255;
                        // g = 128 - 0.71414 * 127 = 37; b = 128.
                        int Y, Cb, Cr, r, g, b;
                        for (int i = 0; i < decodedBuffer8.length; i += 3) {
                            Y = decodedBuffer8[i] & 0xFF;
                            Cb = decodedBuffer8[i + 1] & 0xFF;
                            Cr = decodedBuffer8[i + 2] & 0xFF;
                            r = (int) (Y + 1.402 * (Cr - 128));
                            g = (int) (Y - 0.34414 * (Cb - 128) - 0.71414 * (Cr - 128));
                            b = (int) (Y + 1.772 * (Cb - 128));
                            r = Math.max(0, r);
                            g = Math.max(0, g);
                            b = Math.max(0, b);
                            r = Math.min(255, r);
                            g = Math.min(255, g);
                            b = Math.min(255, b);
                            decodedBuffer8[i] = (byte) r;
                            decodedBuffer8[i + 1] = (byte) g;
                            decodedBuffer8[i + 2] = (byte) b;
                        }
                    }
                }

                // Raised when the decode call reported failure or no transfer syntax matched; the
                // outer catch rewraps it with the same message.
                if (!decodingResult)
                    throw new LoadException("Decoding of image through NeoJPEGDecoder failed");
            } else {
                // Fall back to an ImageIO reader through JAI

                stream = new ByteArraySeekableStream(rawData);

                // The reader is picked from the transfer syntax UID and the bit depth; a null
                // result means no registered reader passed the filters, and the frame cannot be
                // decoded.
                reader = findImageReader(TransferSyntax.uidFromCode(dataset.getTransferSyntaxCode()),
                        bitsPerPixel);
                if (reader == null) {
                    throw new LoadException("Unable to find an appropriate JPEG decoder: neither NeoJPEGDecoder " +
                            "nor an appropriate JIIO reader is available");
                }

                // The ImageRead operation takes its parameters by position: input stream, image
                // index 0, the three flags, listeners, locale, read param and reader. The add
                // order must therefore stay as it is.
                pb = new ParameterBlock();
                pb.add(stream);
                pb.add(new Integer(0));
                pb.add(Boolean.FALSE);      // Read metadata
                    pb.add(Boolean.FALSE);      // Read thumbnails
                        pb.add(Boolean.FALSE);      // Verify input
                            pb.add(null);               // Listeners
                                pb.add(null);               // Locale
                                    pb.add(null);               // Read param
                                        pb.add(reader);

                // Read the image

                newImage = JAI.create("ImageRead", pb);
                pb.removeParameters();
                pb = null;
            }

            // Copy the samples of an image read through JAI into plain buffers
            if (newImage != null && decodedBuffer8 == null && pi.startsWith("MONOCHROME") &&
                    dataset.getSamplesPerPixel() == 1 && bitsPerPixel <= 8) {
                // Reached for grayscale of 8 bits or fewer from the JAI path. The later branches
                // send grayscale above 8 bits to short samples, 8-bit palette indexes to bytes,
                // and every other JAI result to packed RGB bytes.
                decodedBuffer8 = extractByteSamples(image, newImage);
            }
            else if (newImage != null && decodedBuffer16 == null && pi.startsWith("MONOCHROME") &&
                    dataset.getSamplesPerPixel() == 1 && bitsPerPixel > 8) {
                decodedBuffer16 = extractShortSamples(image, newImage);
            }
            else if (newImage != null && decodedBuffer8 == null && pi.equalsIgnoreCase("PALETTE COLOR") &&
                    dataset.getSamplesPerPixel() == 1 && bitsPerPixel <= 8) {
                decodedBuffer8 = extractByteSamples(image, newImage);
            }
            else if (newImage != null && decodedBuffer8 == null) {
                // Also taken for palette data above 8 bits, whose samples are then read as RGB.
                decodedBuffer8 = extractRgbBytes(image, newImage);
            }

            // The final step goes by interpretation and depth. Grayscale buffers are overlaid in
            // place and wrapped by decode8Bit or decode16Bit. Palette indexes are first expanded
            // to RGB by the lookup helpers, and anything else is treated as RGB bytes. Overlays
            // are applied before wrapping, so they are part of the returned pixels.
            RenderedImage decodedImage;

            // Apply overlays (8 or 16 bits)
            if (((decodedBuffer8 != null) && ((pi.startsWith("MONOCHROME")) &&
                    (dataset.getSamplesPerPixel() == 1) && (bitsPerPixel <= 8)))) {
                if (isThereOverlayData) {
                    burnOverlay8(decodedBuffer8, image);
                }
                decodedImage = decode8Bit(decodedBuffer8, image);
            }
            else if (((decodedBuffer16 != null) && ((pi.startsWith("MONOCHROME")) &&
                    (dataset.getSamplesPerPixel() == 1) && (bitsPerPixel > 8)))) {
                if (isThereOverlayData) {
                    burnOverlay16(decodedBuffer16, image);
                }
                decodedImage = decode16Bit(decodedBuffer16, image);
            }
            // Expand palette indexes into RGB samples
            else if (((decodedBuffer8 != null) &&
                    ((pi.equalsIgnoreCase("PALETTE COLOR")) &&
                            (dataset.getSamplesPerPixel() == 1) && (bitsPerPixel <= 8)))) {
                // The index buffer is replaced by a new width * height * 3 RGB buffer, so the
                // overlay below is drawn on colour pixels.
                decodedBuffer8 = lookupPaletteBytes(image, decodedBuffer8, 0, height, width);
                if (isThereOverlayData) {
                    applyOverlayPixels(decodedBuffer8, 0, height, width, false);
                }
                decodedImage = toRgbImage(decodedBuffer8, height, width, false);

                // Return the RGB buffer to the pool
                if (bufferPool != null) bufferPool.recycleBytes(decodedBuffer8);
            }
            else if (((decodedBuffer16 != null) &&
                    ((pi.equalsIgnoreCase("PALETTE COLOR")) &&
                            (dataset.getSamplesPerPixel() == 1) && (bitsPerPixel > 8)))) {
                // Short indexes are masked to 0..65535 inside the lookup, so 16-bit palettes can
                // address entries above 255.
                decodedBuffer8 = lookupPaletteShorts(image, decodedBuffer16, 0, height, width);

                if (isThereOverlayData) {
                    applyOverlayPixels(decodedBuffer8, 0, height, width, false);
                }

                decodedImage = toRgbImage(decodedBuffer8, height, width, false);

                // Return the RGB buffer to the pool
                if (bufferPool != null) bufferPool.recycleBytes(decodedBuffer8);
            }
            else {
                // Apply overlays
                if (isThereOverlayData) {
                    applyOverlayPixels(decodedBuffer8, 0, height, width, false);
                }
                decodedImage = toRgbImage(decodedBuffer8, height, width, false);

                // Return the RGB buffer to the pool
                if (bufferPool != null) bufferPool.recycleBytes(decodedBuffer8);
            }

            // Return the raw pixel data buffer to the pool
            if (bufferPool != null) bufferPool.recycleBytes(rawData);

            // Reader and stream exist only on the JAI path and are released once the image has
            // been built.
            if (reader != null) {
                reader.dispose();
                reader = null;
            }

            if (stream != null) {
                stream.close();
                stream = null;
            }
            return decodedImage;
        }
        catch(Throwable e) {
            // Prints the trace, then rethrows OutOfMemoryError as is. Other errors, including
            // LoadExceptions thrown above, are wrapped in a new LoadException that carries only
            // the message, so the original type and stack are not chained.
            e.printStackTrace();
            if(e instanceof OutOfMemoryError)
                throw (OutOfMemoryError) e;
            else throw new LoadException(e.getMessage());
        }
    }


    ///////////////////// JPEG UTILITIES /////////////////////
    public static ImageReader findImageReader(String transferSyntax, int bitsPerPixel) {
        // Maps the transfer syntax UID to an ImageIO format name: the first UID group to
        // jpeg-lossless, the next to jpeg-ls, the JPEG-2000 group to jpeg2000, and any other UID
        // to jpeg. A reader is accepted only if its toString contains a required class name.
        // jpeg2000 then falls back to any reader, and jpeg does so only for 8 bits or fewer.
        ImageReader reader = null;
        Iterator readerIterator = null;

        if (transferSyntax.equals("1.2.840.10008.1.2.4.57") || transferSyntax.equals("1.2.840.10008.1.2.4.58") ||
                transferSyntax.equals("1.2.840.10008.1.2.4.65") || transferSyntax.equals("1.2.840.10008.1.2.4.66") ||
                transferSyntax.equals("1.2.840.10008.1.2.4.70")) {
            // JPEG lossless
            readerIterator = ImageIO.getImageReadersByFormatName("jpeg-lossless");

            // When no reader is registered for the name, scanForPlugins rescans the classpath for
            // plugins and the lookup is retried once.
            if (readerIterator.hasNext() == false) {
                ImageIO.scanForPlugins();
                readerIterator = ImageIO.getImageReadersByFormatName("jpeg-lossless");
            }

            while (readerIterator.hasNext() && reader == null) {
                reader = (ImageReader)readerIterator.next();

                // Readers are matched on the text of toString, which with the default
                // Object.toString is the class name followed by @ and a hash. Any reader without
                // the substring is discarded, and the loop keeps the first match.
                if (reader.toString().indexOf("CLibJPEGImageReader") == -1) {
                    reader = null;
                }
            }
        }
        else {
            if (transferSyntax.equals("1.2.840.10008.1.2.4.80") || transferSyntax.equals("1.2.840.10008.1.2.4.81")) {
                // JPEG-LS
                readerIterator = ImageIO.getImageReadersByFormatName("jpeg-ls");

                if (readerIterator.hasNext() == false) {
                    ImageIO.scanForPlugins();
                    readerIterator = ImageIO.getImageReadersByFormatName("jpeg-ls");
                }

                while (readerIterator.hasNext() && reader == null) {
                    reader = (ImageReader)readerIterator.next();

                    if (reader.toString().indexOf("CLibJPEGImageReader") == -1) {
                        reader = null;
                    }
                }
            }
            else {
                if (transferSyntax.equals("1.2.840.10008.1.2.4.90") ||
                        transferSyntax.equals("1.2.840.10008.1.2.4.91") ||
                        transferSyntax.equals("1.2.840.10008.1.2.4.92") ||
                        transferSyntax.equals("1.2.840.10008.1.2.4.93") ||
                        transferSyntax.equals("1.2.840.10008.1.2.4.94") ||
                        transferSyntax.equals("1.2.840.10008.1.2.4.95")
                        ) {
                    // JPEG-2000
                    readerIterator = ImageIO.getImageReadersByFormatName("jpeg2000");

                    if (readerIterator.hasNext() == false) {
                        ImageIO.scanForPlugins();
                        readerIterator = ImageIO.getImageReadersByFormatName("jpeg2000");
                    }

                    while (readerIterator.hasNext() && reader == null) {
                        reader = (ImageReader)readerIterator.next();

                        // The trailing @ requires the exact class name J2KImageReader rather than
                        // any longer name that starts with it.
                        if (reader.toString().indexOf("J2KImageReader@") == -1) {
                            reader = null;
                        }
                    }

                    // With no such reader, the first registered jpeg2000 reader is taken, whatever
                    // its class.
                    if (reader == null) {
                        readerIterator = ImageIO.getImageReadersByFormatName("jpeg2000");

                        if (readerIterator.hasNext()) {
                            reader = (ImageReader)readerIterator.next();
                        }
                    }
                }
                else {
                    // Other JPEG processes
                    readerIterator = ImageIO.getImageReadersByFormatName("jpeg");

                    if (readerIterator.hasNext() == false) {
                        ImageIO.scanForPlugins();
                        readerIterator = ImageIO.getImageReadersByFormatName("jpeg");
                    }

                    while (readerIterator.hasNext() && reader == null) {
                        reader = (ImageReader)readerIterator.next();

                        if (reader.toString().indexOf("CLibJPEGImageReader") == -1) {
                            reader = null;
                        }
                    }

                    // Any JPEG reader will do for samples of up to 8 bits
                    if ((reader == null) && (bitsPerPixel <= 8)) {
                        readerIterator = ImageIO.getImageReadersByFormatName("jpeg");

                        if (readerIterator.hasNext()) {
                            reader = (ImageReader)readerIterator.next();
                        }
                    }
                }
            }
        }

        // Null whenever no reader passed the filters. For example, a 12-bit frame of another JPEG
        // process with no CLibJPEGImageReader registered gets null.
        return reader;
    }

    ////////////////// JAI UTILITIES /////////////////////

    public byte[] lookupPaletteBytes(DicomImage image, byte[] buffer, int offset, int height, int width) {

        // Expands one byte index per pixel into interleaved RGB through three tables, built from
        // elements 0028,1201, 0028,1202 and 0028,1203 for red, green and blue in that order.
        // Descriptor entry 2 is compared with 16 to choose the table format, and entry 1 is
        // subtracted from every index before the lookup. The result has height * width * 3 bytes.
        byte[] redBuffer = null;
        byte[] greenBuffer = null;
        byte[] blueBuffer = null;
        byte[] dataBuffer = null;
        int[] words = null;
        byte[] bytes = null;
        int i;

        int bitsInRed = dataset.getRedPaletteDescriptor()[2];
        int bitsInGreen = dataset.getGreenPaletteDescriptor()[2];
        int bitsInBlue = dataset.getBluePaletteDescriptor()[2];
        int firstInRed = dataset.getRedPaletteDescriptor()[1];
        int firstInGreen = dataset.getGreenPaletteDescriptor()[1];
        int firstInBlue = dataset.getBluePaletteDescriptor()[1];

        DicomElement entry = dataset.getElement("0028,1201");

        if (bitsInRed == 16) { // 16-bit color palette. Convert it by discarding the least significant byte
            // A US element is read through UnsignedShortElement and any other VR through
            // OtherWordValue words; the VR test ignores case.
            if (entry.getVr().equalsIgnoreCase("US")) {
                words = ((UnsignedShortElement)entry).getValues();
            }
            else words = ((OtherWordValue)entry).getWords();

            redBuffer = new byte[words.length];
            // Integer division by 256 keeps the high byte of each 16-bit entry, e.g. 0x1234 (4660)
            // becomes 0x12 (18).
            for (i = 0; i < words.length; i++)
                redBuffer[i] = (byte)(words[i] / 256);

        }
        else {
            // Tables not marked as 16-bit are taken as the element's swapped bytes, and each byte
            // is used as one entry.
            bytes = ((OtherWordValue)entry).getSwappedBytes();
            redBuffer = bytes;
        }

        entry = dataset.getElement("0028,1202");

        if (bitsInGreen == 16) {
            if (entry.getVr().equalsIgnoreCase("US")) {
                words = ((UnsignedShortElement)entry).getValues();
            }
            else words = ((OtherWordValue)entry).getWords();

            greenBuffer = new byte[words.length];
            for (i = 0; i < words.length; i++) {
                greenBuffer[i] = (byte)(words[i] / 256);
            }
        }
        else {
            bytes = ((OtherWordValue)entry).getSwappedBytes();
            greenBuffer = bytes;
        }

        entry = dataset.getElement("0028,1203");

        if (bitsInBlue == 16) {
            if (entry.getVr().equalsIgnoreCase("US")) {
                words = ((UnsignedShortElement)entry).getValues();
            }
            else words = ((OtherWordValue)entry).getWords();

            blueBuffer = new byte[words.length];
            for (i = 0; i < words.length; i++)
                blueBuffer[i] = (byte)(words[i] / 256);
        }
        else {
            bytes = ((OtherWordValue)entry).getSwappedBytes();
            blueBuffer = bytes;
        }
        entry = null;

        // Return direct byte pixel buffer
        BufferPool bufferPool = Messages.getCodecProvider();
        // The output is interleaved RGB with three bytes per pixel, taken from the pool when one
        // is available.
        if (bufferPool != null) dataBuffer = bufferPool.acquireBytes(height * width * 3);
        else dataBuffer = new byte[height * width * 3];

        // Translate indexes to colors
        for (i = 0; i < height * width; i++) {
            // & 0xFF turns the signed byte into an index in 0..255 (byte -1 becomes 255) before
            // the first mapped value is subtracted. With a first value of 16, index 10 maps to -6
            // and is clamped to entry 0.
            dataBuffer[0 + i * 3] = paletteEntry(redBuffer, (buffer[i] & 0xFF) - firstInRed);
            dataBuffer[1 + i * 3] = paletteEntry(greenBuffer, (buffer[i] & 0xFF) - firstInGreen);
            dataBuffer[2 + i * 3] = paletteEntry(blueBuffer, (buffer[i] & 0xFF) - firstInBlue);
        }

        return dataBuffer;
    }

    /**
     * Builds the same three tables as lookupPaletteBytes, but reads one short index per pixel, so
     * palettes with more than 256 entries can be addressed.
     */
    public byte[] lookupPaletteShorts(DicomImage image, short[] buffer, int offset, int height, int width) {
        byte[] redBuffer = null;
        byte[] greenBuffer = null;
        byte[] blueBuffer = null;
        byte[] dataBuffer = null;
        int[] words = null;
        byte[] bytes = null;
        int i;

        int bitsInRed = dataset.getRedPaletteDescriptor()[2];
        int bitsInGreen = dataset.getGreenPaletteDescriptor()[2];
        int bitsInBlue = dataset.getBluePaletteDescriptor()[2];
        int firstInRed = dataset.getRedPaletteDescriptor()[1];
        int firstInGreen = dataset.getGreenPaletteDescriptor()[1];
        int firstInBlue = dataset.getBluePaletteDescriptor()[1];

        DicomElement entry = dataset.getElement("0028,1201");

        if (bitsInRed == 16) { // 16-bit color palette. Convert it by discarding the least significant byte
            if (entry.getVr().equalsIgnoreCase("US")) {
                words = ((UnsignedShortElement)entry).getValues();
            }
            else words = ((OtherWordValue)entry).getWords();

            redBuffer = new byte[words.length];
            for (i = 0; i < words.length; i++)
                redBuffer[i] = (byte)(words[i] / 256);
        }
        else {
            bytes = ((OtherWordValue)entry).getSwappedBytes();
            redBuffer = bytes;
        }

        entry = dataset.getElement("0028,1202");

        if (bitsInGreen == 16) {
            if (entry.getVr().equalsIgnoreCase("US")) {
                words = ((UnsignedShortElement)entry).getValues();
            }
            else words = ((OtherWordValue)entry).getWords();

            greenBuffer = new byte[words.length];
            for (i = 0; i < words.length; i++)
                greenBuffer[i] = (byte)(words[i] / 256);
        }
        else {
            bytes = ((OtherWordValue)entry).getSwappedBytes();
            greenBuffer = bytes;
        }

        entry = dataset.getElement("0028,1203");

        if (bitsInBlue == 16) {
            if (entry.getVr().equalsIgnoreCase("US")) {
                words = ((UnsignedShortElement)entry).getValues();
            }
            else words = ((OtherWordValue)entry).getWords();

            blueBuffer = new byte[words.length];
            for (i = 0; i < words.length; i++)
                blueBuffer[i] = (byte)(words[i] / 256);

        }
        else {
            bytes = ((OtherWordValue)entry).getSwappedBytes();
            blueBuffer = bytes;
        }

        entry = null;

        // Return direct byte pixel buffer
        BufferPool bufferPool = Messages.getCodecProvider();
        if (bufferPool != null) dataBuffer = bufferPool.acquireBytes(height * width * 3);
        else dataBuffer = new byte[height * width * 3];

        // Translate indexes to colors
        for (i = 0; i < height * width; i++) {
            // & 0xFFFF reads the short as unsigned, so short -1 becomes index 65535 and then
            // clamps to the last table entry.
            dataBuffer[0 + i * 3] = paletteEntry(redBuffer, (buffer[i] & 0xFFFF) - firstInRed);
            dataBuffer[1 + i * 3] = paletteEntry(greenBuffer, (buffer[i] & 0xFFFF) - firstInGreen);
            dataBuffer[2 + i * 3] = paletteEntry(blueBuffer, (buffer[i] & 0xFFFF) - firstInBlue);
        }

        return dataBuffer;
    }

    // Indexes below the start of the palette map to its first entry, beyond the end to its last
    private static byte paletteEntry(byte[] palette, int index) {
        // Clamps into 0..length-1: with 256 entries, index 300 reads entry 255 and -5 reads entry
        // 0. An empty table still throws, because the clamp then yields index 0.
        return palette[Math.max(0, Math.min(index, palette.length - 1))];
    }

    // Copy the first band of the image into a byte buffer
    protected byte[] extractByteSamples(DicomImage image, RenderedImage newImage) {
        // getData returns the whole image as one Raster. Band 0 is copied row by row into index i
        // + j * width, and the byte cast keeps only the low 8 bits of each sample.
        byte[] buffer;
        Raster raster;

        raster = newImage.getData();
        int width = raster.getWidth();
        int height = raster.getHeight();

        // Return direct byte pixel buffer, if possible
        BufferPool bufferPool = Messages.getCodecProvider();
        if (bufferPool != null) buffer = bufferPool.acquireBytes(width * height);
        else buffer = new byte[width * height];

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                buffer[i + j * width] = (byte)raster.getSample(i, j, 0);
            }
        }

        return buffer;
    }

    // Copy the first band of the image into a short buffer
    protected short[] extractShortSamples(DicomImage image, RenderedImage newImage) {
        // Same copy as extractByteSamples, but into shorts. The cast keeps the low 16 bits, so a
        // sample of 40000 is stored as -25536 and reads back as 40000 when masked with 0xFFFF.
        short[] buffer;
        Raster raster;

        raster = newImage.getData();
        int width = raster.getWidth();
        int height = raster.getHeight();

        // Return direct short pixel buffer, if possible
        BufferPool bufferPool = Messages.getCodecProvider();
        if (bufferPool != null) buffer = bufferPool.acquireShorts(width * height);
        else buffer = new short[width * height];

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                buffer[i + j * width] = (short)raster.getSample(i, j, 0);
            }
        }

        return buffer;
    }

    /**
     * Produces interleaved RGB bytes from a decoded image. RGB data already packed as exactly
     * width * height * 3 bytes is returned as the raster's own array. Other RGB and YCbCr data are
     * copied into a new or pooled buffer, and any other colour space returns null.
     */
    public byte[] extractRgbBytes(DicomImage image, RenderedImage newImage) {
        ColorSpace cSpace;
        int cSpaceType;
        byte[] buffer;
        Raster raster;
        int i, j, k;
        int y, cb, cr, r, g, b;
        SampleModel smodel;

        cSpace = newImage.getColorModel().getColorSpace();
        cSpaceType = cSpace.getType();
        raster = newImage.getData();
        smodel = raster.getSampleModel();
        int width = raster.getWidth();
        int height = raster.getHeight();

        if (cSpaceType == ColorSpace.TYPE_RGB && smodel instanceof ComponentSampleModel) {
            ComponentSampleModel csm = (ComponentSampleModel)smodel;
            int[] offsets = csm.getBandOffsets();

            // The direct path needs band offsets 0, 1, 2, a pixel stride of 3 and a scanline
            // stride of width * 3, meaning rows are tightly packed R, G, B triplets.
            if (csm.getNumBands() == 3 && offsets[0] == 0 && offsets[1] == 1 && offsets[2] == 2 &&
                    csm.getPixelStride() == 3 && csm.getScanlineStride() == width * 3) {
                DataBuffer db = raster.getDataBuffer();
                if (db instanceof DataBufferByte) {
                    DataBufferByte dbb = (DataBufferByte)db;
                    byte[] directBuffer = dbb.getData();
                    // Rejects a backing array of any other size; a 100 x 50 image must have
                    // exactly 15000 bytes.
                    if (directBuffer.length == width * height * 3) {
                        // Samples are already packed as RGB triplets: return them directly
                        return dbb.getData();
                    }
                }
            }
        }

        BufferPool bufferPool = Messages.getCodecProvider();
        if (bufferPool != null) buffer = bufferPool.acquireBytes(width * height * 3);
        else buffer = new byte[width * height * 3];

        k = 0; // Avoid a few arithmetics by replacing "i + j*width" with a counter
        // RGB samples of any depth are copied with & 0xFF, keeping only the low byte of each band.
        if (cSpaceType == ColorSpace.TYPE_RGB) {

            for (j = 0; j < height; j++) {
                for (i = 0; i < width; i++) {

                    r = raster.getSample(i, j, 0);
                    g = raster.getSample(i, j, 1);
                    b = raster.getSample(i, j, 2);

                    buffer[k++] = (byte)(r & 0xFF);
                    buffer[k++] = (byte)(g & 0xFF);
                    buffer[k++] = (byte)(b & 0xFF);
                }
            }
        }
        else {
            // Uses the same equations as the post-pass in decodeFrame; Y = 100 with Cb = Cr = 128
            // gives the grey triplet 100, 100, 100.
            if (cSpaceType == ColorSpace.TYPE_YCbCr) {

                for (j = 0; j < height; j++) {
                    for (i = 0; i < width; i++) {

                        y = raster.getSample(i, j, 0) & 0xFF;
                        cb = raster.getSample(i, j, 1) & 0xFF;
                        cr = raster.getSample(i, j, 2) & 0xFF;

                        // YCbCr to RGB (JPEG conversion)
                        r = (int) (y + 1.402 * (cr - 128));
                        g = (int) (y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128));
                        b = (int) (y + 1.772 * (cb - 128));

                        // Clamp values if necessary
                        r = (r < 0 ? 0 : r);
                        r = (r > 255 ? 255 : r);
                        g = (g < 0 ? 0 : g);
                        g = (g > 255 ? 255 : g);
                        b = (b < 0 ? 0 : b);
                        b = (b > 255 ? 255 : b);

                        buffer[k++] = (byte)(r & 0xFF);
                        buffer[k++] = (byte)(g & 0xFF);
                        buffer[k++] = (byte)(b & 0xFF);
                    }
                }
            }
            else {
                return null; // Other color spaces are not supported
            }
        }
        return buffer;
    }
}
