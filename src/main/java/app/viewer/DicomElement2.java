package app.viewer;

import java.util.StringTokenizer;

/**
 * This class represents a generic command set data element, encoded in implicit VR little endian form. For each
 * data element, the following fields are present in order:
 * <ol>
 * <li>Data Element Tag (group number and element number, 2 bytes each)</li>
 * <li>Value Length (4 bytes)</li>
 * <li>Value Field</li>
 * </ol>
 */
public abstract class DicomElement2 {

    /**
     * The Data Element Tag as "gggg,eeee": group number and element number in hexadecimal.
     */
    protected String tag;

    /**
     * The Value Length: the length in bytes of the value field.
     */
    protected long length;

    /**
     * The number of value bytes decoded by the last read.
     */
    protected long valueLength;

    protected byte[]   value    = null;

    public DicomElement2() {
        super();
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long len) {
        length = len;
    }

    /**
     * Writes the tag and the value length in little endian order.
     *
     * @param buffer
     *            java.io.OutputStream
     * @return int the number of bytes written -1 in case an error occured
     */
    public int writeHeader(java.io.OutputStream buffer) {
        int writenCount = 0;
        // No VR field is written because the command set uses implicit VR, so this stays 0.
        int writenVrCount = 0;
        int temp = 0;

        try {
            StringTokenizer st = new StringTokenizer(tag, ",");
            if (st.countTokens() != 2) {
                // Thrown only to reach the catch below, which turns any malformed tag into -1.
                throw new ReadException("The tag has an abnormal format");
            }

            String group = st.nextToken();
            String element = st.nextToken();

            int groupNumber = Integer.parseInt(group, 16);
            int elementNumber = Integer.parseInt(element, 16);

            // Each number is written low byte first, in little endian order; group 0x0000 and
            // element 0x0900 give 00 00 00 09.
            buffer.write(groupNumber & 0x00ff);
            buffer.write((groupNumber >> 8) & 0x00ff);
            buffer.write(elementNumber & 0x00ff);
            buffer.write((elementNumber >> 8) & 0x00ff);
            temp = 4;

            // The low 32 bits of the length are written low byte first; larger values are
            // truncated.
            buffer.write((int) (length & 0x000000ff));
            buffer.write((int) ((length >> 8) & 0x000000ff));
            buffer.write((int) ((length >> 16) & 0x000000ff));
            buffer.write((int) ((length >> 24) & 0x000000ff));
            temp += 4;

            writenCount += (temp + writenVrCount);
        }
        catch (Exception e) {
            return -1;
        }

        return writenCount;
    }

    /**
     * Reads the value field from the given data, starting at the given offset. Subclasses may decode the value.
     *
     * @param data
     *            the buffer to read from
     * @param offset
     *            the offset of the value field in the buffer
     * @return int the number of bytes read
     */
    public int readValue(byte[] data, int offset) {
        if (length == 0) {
            return 0;
        }

        // The caller has to ensure offset + length stays within data, otherwise an index error is
        // thrown.
        value = new byte[(int) length];
        for (int i = 0; i < length; i++) {
            value[i] = (byte) data[i + offset];
        }

        valueLength = value.length;

        return (int) valueLength;
    }

    /**
     * Writes the header followed by the value field. Subclasses may encode the value.
     *
     * @param buffer
     *            java.io.OutputStream
     * @return int the number of bytes written -1 in case an error occured
     */
    public int writeValue(java.io.OutputStream buffer) {
        int writenCount = 0;
        int temp = 0;

        temp = writeHeader(buffer);
        if (temp == -1) {
            return -1;
        }
        writenCount += temp;

        try {
            if (value != null) {
                buffer.write(value);
            }
        }
        catch (Exception e) {
            return -1;
        }

        // The count is added only after a successful write, so a partial write reports -1 rather
        // than a count.
        if (value != null) {
            writenCount += value.length;
        }

        return writenCount;
    }
}
