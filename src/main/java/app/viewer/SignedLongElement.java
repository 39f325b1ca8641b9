package app.viewer;

import java.io.OutputStream;

/**
 * A signed long (SL) element holding int values of 4 bytes each, so valueLength is 4 times the
 * count.
 */
public class SignedLongElement extends DicomElement {
    int[] values;

    public SignedLongElement() {
        vr = "SL";
    }

    @Override
    public void normalizeValue() {
        // Every value is set to 0, while the count and valueLength stay unchanged.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                values[i] = 0;
            }
        }
    }

    @Override
    public boolean setValueString(String value) {
        int[] values = null;
        String[] stringValues;
        // An empty string gives no values and length 0, rather than a failed parse of "".
        if (value.length() > 0) {
            stringValues = value.split("\\\\");
        } else {
            stringValues = new String[0];
        }
        values = new int[stringValues.length];
        try {
            for (int i = 0; i < stringValues.length; i++) {
                values[i] = Integer.parseInt(stringValues[i]);
            }
            // The fields change only after every part parses, so a false return leaves the old
            // values and length. For example, "1\\-2" gives [1, -2] and length 8.
            this.values = values;
            valueLength = stringValues.length * 4;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public String getValue() {
        String value = "";

        for (int i = 0; i < values.length; i++) {
            value += values[i];
            if (i != values.length - 1) {
                value += "\\";
            }
        }
        return value;
    }

    public int[] getValues() {
        return values;
    }

    public void setValues(int[] values) {
        if (values == null) {
            this.values = null;
            valueLength = 0;
        } else {
            valueLength = values.length * 4;
            // The array is copied, so later changes to the caller's array do not reach this
            // element.
            this.values = new int[values.length];
            for (int i = 0; i < this.values.length; i++) {
                this.values[i] = values[i];
            }
        }
    }

    @Override
    public long writeTo(OutputStream stream) throws ReadException {
        long pos = 0;
        try {
            long w = writeTag(stream);
            pos += w;
            if (TransferSyntax.isExplicitVr(byteOrder)) {
                stream.write((byte) 'S');
                stream.write((byte) 'L');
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

            // write value
            for (long i = 0; i < valueLength / 4; i++) {
                if (TransferSyntax.isNotDeflated(byteOrder)) {
                    stream.write(values[(int) i] & 0xFF);
                    stream.write((values[(int) i] >> 8) & 0xFF);
                    stream.write((values[(int) i] >> 16) & 0xFF);
                    stream.write((values[(int) i] >> 24) & 0xFF);
                } else {
                    stream.write((values[(int) i] >> 24) & 0xFF);
                    stream.write((values[(int) i] >> 16) & 0xFF);
                    stream.write((values[(int) i] >> 8) & 0xFF);
                    stream.write(values[(int) i] & 0xFF);
                }
                pos += 4;
            }

        } catch (Exception e) {
            throw new ReadException(e.getMessage());
        }
        return pos;
    }

    @Override
    public void readValue(CaptureInputStream input) throws LoadException {
        byte[] buffer = new byte[4];
        long idx = 0;
        int value = 0;
        int valueIndex = 0;

        if (valueLength == 0) {
            values = new int[0];
            return;
        } else {
            // A length that is not a multiple of 4 is rejected. For example, 10 is rejected.
            if (valueLength % 4 != 0) {
                throw new LoadException("Abnormal value length for data element " + tag);
            }
            values = new int[(int) (valueLength / 4)];
        }

        try {
            while (idx < valueLength) {
                int s = input.read(buffer, 0, 4);

                // Every read must return exactly 4 bytes, and anything fewer is reported as an
                // incomplete value.
                if (s != 4) {
                    throw new LoadException("Unable to read the whole VALUE field for data element " + tag);
                }
                idx += s;
                if (TransferSyntax.isNotDeflated(byteOrder)) {
                    // The bytes are assembled into a signed int. For example, FF FF FF FF in this
                    // order gives -1.
                    value |= (buffer[3] << 24) & 0xFF000000;
                    value |= (buffer[2] << 16) & 0xFF0000;
                    value |= (buffer[1] << 8) & 0xFF00;
                    value |= buffer[0] & 0xFF;

                } else {
                    value |= (buffer[0] << 24) & 0xFF000000;
                    value |= (buffer[1] << 16) & 0xFF0000;
                    value |= (buffer[2] << 8) & 0xFF00;
                    value |= buffer[3] & 0xFF;
                }

                values[valueIndex++] = value;

                // Reset so the next value's bits are not ORed onto this one.
                value = 0;
            }
            bytesRead = idx;
        } catch (Exception e) {
            throw new LoadException(e.getClass().getName() + ": " + e.getMessage());
        }

    }

}
