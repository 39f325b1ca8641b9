package app.viewer;

import java.io.OutputStream;

/**
 * A short string (SH) element, holding backslash-separated values of up to 16 characters each.
 */
public class ShortStringElement extends DicomElement {
    public ShortStringElement() {
        vr = "SH";
    }

    @Override
    public void normalizeValue() {
        fillWithSpaces();
    }

    @Override
    public boolean setValueString(String value) {
        // The bytes and length are stored before validation, so a false return still leaves the
        // new value in place. 0x20 (space) is passed to encodeString.
        valueBytes = encodeString(value, (byte) 0x20);
        valueLength = valueBytes.length;

        // Each backslash-separated value may have at most 16 characters, and empty values pass.
        // For example, "ABC\\D" is accepted.
        String[] values = value.split("\\\\");
        for (int i = 0; i < values.length; i++) {
            String v = values[i];
            if (v.length() > 0) {
                if (v.length() > 16) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String getValue() {
        if (valueBytes == null) {
            return "";
        } else {
            // The trim drops leading and trailing spaces, such as padding.
            return decodeString(valueBytes).trim();
        }
    }

    @Override
    public long writeTo(OutputStream stream) throws ReadException {
        long pos = 0;
        try {
            long w = writeTag(stream);
            pos += w;
            // Explicit VR writes "SH" and a 2-byte length. Implicit VR writes no VR and a 4-byte
            // length.
            if (TransferSyntax.isExplicitVr(byteOrder)) {
                stream.write((byte) 'S');
                stream.write((byte) 'H');
                pos += 2;
                if (TransferSyntax.isNotDeflated(byteOrder)) {
                    stream.write((int) valueLength & 0xFF);
                    stream.write(((int) valueLength >> 8) & 0xFF);
                } else {
                    stream.write(((int) valueLength >> 8) & 0xFF);
                    stream.write((int) valueLength & 0xFF);
                }
                pos += 2;
            } else {
                if (TransferSyntax.isNotDeflated(byteOrder)) {
                    stream.write((int) valueLength & 0xFF);
                    stream.write(((int) valueLength >> 8) & 0xFF);
                    stream.write(((int) valueLength >> 16) & 0xFF);
                    stream.write(((int) valueLength >> 24) & 0xFF);
                } else {
                    stream.write(((int) valueLength >> 24) & 0xFF);
                    stream.write(((int) valueLength >> 16) & 0xFF);
                    stream.write(((int) valueLength >> 8) & 0xFF);
                    stream.write((int) valueLength & 0xFF);
                }
                pos += 4;
            }

            if (valueBytes != null) {
                stream.write(valueBytes, 0, (int) valueLength);
                pos += valueLength;
            }

        } catch (Exception e) {
            throw new ReadException(e.getMessage());
        }
        return pos;
    }
}
