/*
 * Decodes and encodes attribute-tag values of a command set. readValue splits the value field into
 * two parallel arrays, group numbers and element numbers, one entry per 4 bytes; writeValue writes
 * them back after the inherited header. The two arrays share one index, and both methods rely on
 * the inherited length having been set before they are called.
 */
package app.viewer;

import java.io.OutputStream;

/**
 * This class represents an Attribute Tag (AT) VR element. Each value is a pair of 16-bit unsigned words (group
 * number, element number), each encoded in little endian order.
 */
public class AttributeTagElement extends DicomElement2 {

    private int[] firstWords  = null;

    private int[] secondWords = null;

    public AttributeTagElement() {
        super();
    }

    /**
     * Returns the number of tag values (4 bytes each).
     */
    public int getValueCount() {
        return (int) (length / 4);
    }

    public int[] getFirstWords() {
        return firstWords;
    }

    public int[] getSecondWords() {
        return secondWords;
    }

    @Override
    public int readValue(byte[] buffer, int offset) {
        if (length == 0) {
            return 0;
        }

        // Length is floored to whole tags, so 10 bytes give 2 entries; the loop skips any leftover
        // bytes, but they still count in the returned length.
        firstWords = new int[(int) (length / 4)];
        secondWords = new int[(int) (length / 4)];

        for (int i = 0; i + 4 <= length; i += 4) {
            // Each word is two bytes, little endian, so bytes 08 00 18 00 give group 0x0008 and
            // element 0x0018; the masks remove the sign extension of Java bytes.
            firstWords[(i / 4)] = ((buffer[offset + i + 1] << 8) & 0x0000ff00) | (buffer[offset + i] & 0x000000ff);
            secondWords[(i / 4)] = ((buffer[offset + i + 3] << 8) & 0x0000ff00)
                    | (buffer[offset + i + 2] & 0x000000ff);
        }

        valueLength = length;

        return (int) valueLength;
    }

    @Override
    public int writeValue(OutputStream os) {
        int writenCount = 0;
        int temp = 0;

        temp = writeHeader(os);
        if (temp == -1) {
            return -1;
        }
        else {
            writenCount += temp;
        }

        try {
            int i = 0;
            while (i < length) {
                os.write((int) (firstWords[i / 4] & 0x000000FF));
                os.write((int) ((firstWords[i / 4] >> 8) & 0x000000FF));
                os.write((int) (secondWords[i / 4] & 0x000000FF));
                os.write((int) ((secondWords[i / 4] >> 8) & 0x000000FF));
                i += 4;
            }
        }
        catch (Exception e) {
            return -1;
        }

        return (int) (writenCount + length);
    }
}
