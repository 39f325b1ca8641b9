/*
 * Encodes and decodes 32-bit unsigned values for command set elements, such as the group length
 * that CommandSet.addGroupLength builds. setValues keeps length at four bytes per value, so
 * writeHeader, which writeValue calls first, reports the matching value length.
 */
package app.viewer;

import java.io.OutputStream;

/**
 * This class represents an Unsigned Long (UL) VR element: 32-bit unsigned integers encoded in little endian order,
 * 4 bytes each.
 */
public class UnsignedLongElement2 extends DicomElement2 {

    private long[] values = null;

    public UnsignedLongElement2() {
        super();
    }

    public long[] getValues() {
        return values;
    }

    /**
     * Sets the values and updates the value length accordingly.
     */
    public void setValues(long[] values) {
        this.values = values;
        if (values == null) {
            length = 0;
        }
        else {
            // For example, three values give a length of 12.
            length = values.length * 4;
        }
    }

    @Override
    public int readValue(byte[] data, int offset) {
        if (length == 0) {
            return 0;
        }

        values = new long[(int) (length / 4)];

        for (int i = 0; i + 4 <= length; i += 4) {
            // Bytes are assembled in long arithmetic with long masks, so a set high bit stays
            // positive: bytes 01 00 00 80 give 0x80000001, which is 2147483649.
            values[(i / 4)] = ((data[offset + i + 3] << 24) & 0xff000000L)
                    | ((data[offset + i + 2] << 16) & 0x00ff0000L) | ((data[offset + i + 1] << 8) & 0x0000ff00L)
                    | (data[offset + i] & 0x000000ffL);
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
            // Each value is written low byte first; the masks drop any bits above 32 in the long.
            for (int i = 0; i < length; i += 4) {
                os.write((int) (values[(i / 4)] & 0x000000ff));
                os.write((int) ((values[(i / 4)] >> 8) & 0x000000ff));
                os.write((int) ((values[(i / 4)] >> 16) & 0x000000ff));
                os.write((int) ((values[(i / 4)] >> 24) & 0x000000ff));
            }
        }
        catch (Exception e) {
            return -1;
        }

        return (int) (writenCount + length);
    }
}
