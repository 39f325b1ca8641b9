package app.viewer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One item of encapsulated data: a 4-byte tag, a 4-byte length and an optional value held in a
 * DataSource. readFrom fills it from a stream and writeTo writes it back in the same layout.
 */
public class ItemElement {
    /**
     * 1 = skip item values while reading
     */
    private int readMode = 0;
    private DataSource fragment = null;
    private DicomElement element = null;
    private long bytesRead = 0;
    private long valueLength = 0;
    private long length = 0;
    private long offset = 0;
    private boolean undefinedLength = false;
    private int byteOrder = 65535;

    public ItemElement(DicomElement e) {
        element = e;
    }

    public long getLength() {
        return length;
    }

    public long getValueOffset() {
        // The value starts 8 bytes past the item start, after 4 tag bytes and 4 length bytes. For
        // example, offset 100 gives 108.
        return offset + 8;
    }

    public byte[] getValue() {
        if (fragment != null) {
            return fragment.readBytes();
        } else {
            return null;
        }
    }

    public void setReadMode(int m) {
        readMode = m;
    }

    public void setLength(long l) {
        length = l;
    }

    public void setOffset(long l) {
        offset = l;
    }

    public void setFragment(DataSource f) {
        fragment = f;
    }

    public void setByteOrder(int bo) {
        byteOrder = bo;
    }

    public boolean isUndefinedLength() {
        return undefinedLength;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public long getValueLength() {
        return (valueLength);
    }

    /**
     * The 8-byte header is always counted, and the value only when the length is defined and
     * non-zero. For example, valueLength 300 gives 308, and a delimiter gives 8.
     */
    public long getItemLength() {
        long result = 8;
        if (!undefinedLength && valueLength != 0) {
            result += valueLength;
        }
        return result;
    }

    public long writeTo(OutputStream stream) throws ReadException {
        long pos = 0;
        long offset = 0;
        try {
            // The group 0xFFFE is written low byte first when isNotDeflated holds, high byte first
            // otherwise. The element and length below follow the same order.
            if (TransferSyntax.isNotDeflated(byteOrder)) {
                stream.write(0xFE);
                stream.write(0xFF);
            } else {
                stream.write(0xFF);
                stream.write(0xFE);
            }
            pos += 2;
            if (TransferSyntax.isNotDeflated(byteOrder)) {
                // A delimiter is written as element E0DD, which readFrom recognises, and any other
                // item as E000.
                if (undefinedLength) {
                    stream.write(0xDD);
                } else {
                    stream.write(0);
                }
                stream.write(0xE0);
            } else {
                stream.write(0xE0);
                if (undefinedLength) {
                    stream.write(0xDD);
                } else {
                    stream.write(0);
                }
            }
            pos += 2;

            if (TransferSyntax.isNotDeflated(byteOrder)) {
                // The cast keeps only the low 32 bits of valueLength.
                stream.write((int) valueLength & 0xFF);
                stream.write(((int) valueLength >> 8) & 0xFF);
                stream.write(((int) valueLength >> 16) & 0xFF);
                stream.write(((int) valueLength >> 24) & 0xFF);
            } else {
                stream.write(((int) valueLength >> 24) & 0xFF);
                stream.write(((int) valueLength >> 16) & 0xFF);
                stream.write(((int) valueLength >> 8) & 0xFF);
                stream.write(((int) valueLength) & 0xFF);
            }

            pos += 4;

            // A delimiter never carries a value, so only the 8 header bytes are written and
            // counted.
            if (!undefinedLength) {
                if (fragment != null) {
                    offset = fragment.writeTo(stream);
                    pos += offset;
                }
            }
        } catch (Exception e) {
            throw new ReadException(e.getMessage());
        }
        return pos;
    }

    /**
     * Reads one item from the current stream position. Only FFFE,E000 (item) and FFFE,E0DD
     * (delimiter) are accepted. Any other tag, and any exception inside, ends in a LoadException
     * that names the exception class.
     */
    public void readFrom(InputStream stream) throws LoadException {
        byte[] buffer = new byte[6];

        int group = 0;
        int elem = 0;
        long idx = 0;
        long value = 0;
        int vr1 = 0;
        int vr2 = 0;

        String hexTag = "";
        // This is taken from offset before anything is read, so setOffset must be called first for
        // file-backed values.
        long valueOffset = offset + 8;

        Messages.getCodecProvider();

        bytesRead = 0;
        try {
            readFully(stream, buffer, 4);
            if (TransferSyntax.isNotDeflated(byteOrder)) {
                group = (buffer[1] << 8) & 0xFF00;
                group |= buffer[0] & 0xFF;
            } else {
                group = ((buffer[0]) << 8) & 0xFF00;
                group |= buffer[1] & 0xFF;
            }

            if (TransferSyntax.isNotDeflated(byteOrder)) {
                elem = (buffer[3] << 8) & 0xFF00;
                elem |= buffer[2] & 0xFF;
            } else {
                elem = (buffer[2] << 8) & 0xFF00;
                elem |= buffer[3] & 0xFF;
            }
            bytesRead += 4;

            hexTag += FormatUtil.formatHex(group, 4) + "," + FormatUtil.formatHex(elem, 4) + "";

            // For a delimiter, its 4 length bytes are consumed but ignored, and the item keeps no
            // value.
            if (hexTag.equals("FFFE,E0DD")) {
                undefinedLength = true;
                readFully(stream, buffer, 4);
                bytesRead += 4;
                valueLength = 0;
                return;
            } else if (hexTag.equals("FFFE,E000")) {
                // start of an item
                valueLength = 0;
                value = 0;
                readFully(stream, buffer, 4);
                bytesRead += 4;
                if (TransferSyntax.isNotDeflated(byteOrder)) {
                    // The long masks keep each byte unsigned, so a set top bit gives a length up
                    // to 0xFFFFFFFF rather than a negative one.
                    value |= (buffer[3] << 24) & 0xFF000000L;
                    value |= (buffer[2] << 16) & 0xFF0000L;
                    value |= (buffer[1] << 8) & 0xFF00L;
                    value |= buffer[0] & 0xFFL;

                } else {
                    value |= (buffer[0] << 24) & 0xFF000000L;
                    value |= (buffer[1] << 16) & 0xFF0000L;
                    value |= (buffer[2] << 8) & 0xFF00L;
                    value |= buffer[3] & 0xFFL;
                }
                valueLength = value;
                long read = 0;
                if (valueLength != 0) {
                    fragment = null;
                    // Read mode 1 passes over the value bytes and leaves fragment null.
                    if (readMode == 1) {
                        read = skipFully(stream, valueLength);
                    } else {
                        DicomObject pixelData = null;
                        if (element != null) {
                            pixelData = element.getParent();
                        }
                        // large values stay in the file and are only referenced
                        if ((valueLength > 1024) && (pixelData != null) && (pixelData.getFile() != null)) {
                            fragment = new DataSource(pixelData.getFile(), valueOffset, valueLength);
                            if (pixelData != null) {
                                pixelData.addListener(fragment);
                            }
                            read = skipFully(stream, valueLength);
                        } else {
                            // In-memory values go into an int-indexed array, so longer lengths are
                            // rejected here.
                            if (valueLength > Integer.MAX_VALUE) {
                                throw new LoadException("Abnormal value length for Pixel Data Item: " + valueLength);
                            }
                            fragment = new DataSource();
                            read = fragment.readFrom(stream, (int) valueLength);
                        }
                    }

                    // Fewer bytes than the length, whether skipped or read, means the stream ended
                    // inside the value.
                    if (read != valueLength) {
                        throw new LoadException("Unable to read the whole VALUE field of Pixel Data Item");
                    }
                } else {
                    // A zero-length item still gets a fragment, so getValue does not return null
                    // for it.
                    fragment = new DataSource(new byte[0]);
                }

                bytesRead += read;
            } else {
                throw new LoadException("The 'Item' Data Element was expected. Found: " + hexTag);
            }

        } catch (Exception e) {
            throw new LoadException(e.getClass().getName() + ": " + e.getMessage());
        }

    }

    /**
     * Loops because read may return fewer bytes than asked. End of stream stops the loop silently,
     * leaving the rest of the buffer as it was.
     */
    private static void readFully(InputStream stream, byte[] buffer, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int r = stream.read(buffer, n, len - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
    }

    /**
     * skip may return 0 before end of stream, so a single read() decides whether to go on. The
     * result is less than len only at end of stream.
     */
    private static long skipFully(InputStream stream, long len) throws IOException {
        long total = 0;
        while (total < len) {
            long s = stream.skip(len - total);
            if (s <= 0) {
                if (stream.read() < 0) {
                    break;
                }
                s = 1;
            }
            total += s;
        }
        return total;
    }
}
