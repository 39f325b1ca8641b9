package app.viewer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class represents the part of a DICOM message which contains the list of attributes which will be employed
 * during DIMSE services operations.<br>
 * The Command Set is a data set of DICOM Data Elements, which are encoded using Implicit VR Little Endian.
 */
public class CommandSet {

    private boolean                decoded  = false;

    /**
     * Collects raw bytes over several append calls until decode is run on the whole buffer.
     */
    private ByteArrayOutputStream buffer          = null;

    private Vector                 elements  = new Vector();

    /**
     * Returns the element with the given tag, or null if there is none.
     */
    public DicomElement2 getElement(String tag) {
        for (int i = 0; i < elements.size(); i++) {
            DicomElement2 el = (DicomElement2) elements.elementAt(i);
            if (el != null && el.getTag().equals(tag)) {
                return el;
            }
        }

        return null;
    }

    public void addElement(DicomElement2 element) {
        elements.addElement(element);
    }

    /**
     * Inserts a group length element (0000,0000) at the head of the list.
     */
    public void addGroupLength() {
        long groupLength = 0;

        for (int i = 0; i < elements.size(); i++) {
            DicomElement2 element = (DicomElement2) elements.elementAt(i);
            if (element != null) {
                // Each element counts as 8 header bytes, tag and 4-byte length, plus its value;
                // one US element of length 2 gives 10.
                groupLength += 8 + element.getLength();
            }
        }

        UnsignedLongElement2 e = new UnsignedLongElement2();
        e.setTag("0000,0000");
        long[] values = { groupLength };
        e.setValues(values);
        // Inserted first and computed before insertion, so the group length excludes itself;
        // calling this twice inserts two group lengths.
        elements.insertElementAt(e, 0);
    }

    /**
     * Appends the data from the given offset to the internal buffer.
     *
     * @return int the number of read bytes -1 in case an error occured
     */
    public int append(byte[] data, int offset) {
        if (data == null) {
            return -1;
        }

        if (buffer == null) {
            buffer = new ByteArrayOutputStream();
        }

        try {
            // Everything from offset to the end of data is copied; an offset past the end throws
            // and yields -1.
            buffer.write(data, offset, data.length - offset);
        }
        catch (Exception e) {
            return -1;
        }

        return data.length - offset;
    }

    /**
     * Appends the data from the given offset and decodes the buffered command set.
     *
     * @return int the number of appended bytes -1 in case an error occured
     */
    public int read(byte[] data, int offset) {
        int temp = append(data, offset);
        if (temp == -1) {
            return -1;
        }

        if (decode() == -1) {
            return -1;
        }

        decoded = true;

        return temp;
    }

    /**
     * Decodes the buffered data into command elements.
     *
     * @return the number of decoded bytes -1 in case an error occured
     */
    public int decode() {
        int index = 0;
        int groupNumber = 0;
        int elementNumber = 0;
        String tag = null;
        long length = 0;
        String vr = null;
        DicomElement2 element = null;
        byte[] temp = null;

        // Decoding always starts at the beginning of the buffer, so decoding again after more data
        // appends elements already decoded.
        temp = buffer.toByteArray();

        if (temp.length < 8) {
            Messages.getMessageLogger().logInfo("CommandSet", "Command set buffer is too short (len = " + temp.length + ").");
            return 0;
        }

        // Stops once fewer than 8 bytes remain for a header; trailing bytes are ignored.
        while (index <= temp.length - 8) {
            groupNumber = ((temp[index + 1] << 8) & 0x0000ff00) | (temp[index] & 0x000000ff);
            index += 2;
            elementNumber = ((temp[index + 1] << 8) & 0x0000ff00) | (temp[index] & 0x000000ff);
            index += 2;
            tag = FormatUtil.formatHex(groupNumber, 4) + "," + FormatUtil.formatHex(elementNumber, 4);

            // The length is read as 32-bit unsigned, so it is never negative and the range check
            // catches values past the buffer.
            length = (((temp[index + 3] << 24) & 0xff000000L) | ((temp[index + 2] << 16) & 0x00ff0000L)
                    | ((temp[index + 1] << 8) & 0x0000ff00L) | (temp[index] & 0x000000ffL));
            index += 4;

            if (length < 0 || length > temp.length - index) {
                Messages.getMessageLogger().logError("CommandSet", "Command element (" + tag + ") length " + length
                        + " exceeds the remaining " + (temp.length - index) + " bytes.");
                return -1;
            }

            vr = DataDictionary.getVr(tag);
            if (vr.equals("UN")) {
                Messages.getMessageLogger().logInfo("CommandSet", "No known VR found for command element tag (" + tag
                        + "). Stop decoding command set.");
                // An unknown tag stops decoding without error, and the returned index points past
                // its header, not past its value.
                return index;
            }

            element = ElementFactory.create(vr);
            if (element == null) {
                Messages.getMessageLogger().logInfo("CommandSet", "No command element found for VR '" + vr + "'. Stop decoding command set.");
                return index;
            }

            element.setTag(tag);
            element.setLength(length);

            int temp2 = element.readValue(temp, index);
            if (temp2 == -1) {
                Messages.getMessageLogger().logError("CommandSet", "Failed to decode command element (" + tag + ").");
                return -1;
            }

            // Advances by what the element reports, so an element that reads fewer bytes than its
            // length would misalign the next tag.
            index += temp2;

            elements.addElement(element);
        }

        return index;
    }

    /**
     * Writes all elements to the given stream.
     *
     * @param buffer
     *            java.io.OutputStream
     * @return int the number of written bytes -1 in case an error occured
     */
    public int write(OutputStream buffer) {
        int writenCount = 0;
        int temp = 0;

        for (int i = 0; i < elements.size(); i++) {
            DicomElement2 element = (DicomElement2) elements.elementAt(i);

            // Each element knows how to write itself in a OutputStream.
            temp = element.writeValue(buffer);
            // Stops at the first failed element; bytes already written stay in the stream.
            if (temp == -1) {
                return -1;
            }

            writenCount += temp;
        }

        return writenCount;
    }
}
