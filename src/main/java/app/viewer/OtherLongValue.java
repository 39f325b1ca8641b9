/*
 * Holds an element's value as unsigned 32-bit integers stored in a long array, with the same text,
 * read and write paths as OtherFloatValue. Each value takes four bytes, so valueLength is four
 * times the count, and writeTo emits only the low 32 bits of each long. Byte order is chosen per
 * call from TransferSyntax.isNotDeflated(byteOrder): low byte first when it is true, high byte
 * first otherwise.
 */
package app.viewer;

import java.io.OutputStream;
import java.util.Arrays;

public class OtherLongValue extends DicomElement
{

    private long[] values;

    public OtherLongValue()
    {
        vr = "OL";
    }

    @Override
    public void normalizeValue()
    {
        // Zeroes each entry in place; the count and valueLength stay unchanged.
        if (values != null)
            for (int i = 0; i < values.length; i++)
                values[i] = 0L;
    }

    @Override
    public boolean setValueString(String s)
    {
        String[] strVal = null;
        // Splits on a literal backslash: "7\8" gives two values and an empty string gives none.
        if (s.length() > 0)
            strVal = s.split("\\\\");
        else
            strVal = new String[0];
        long[] newValue = new long[strVal.length];
        // On any parse failure, values and valueLength keep their old contents and the method
        // returns false.
        try
        {
            for (int i = 0; i < strVal.length; i++)
                newValue[i] = Long.parseLong(strVal[i]);
            values = newValue;
            // Four bytes per value even though each is parsed as a full long; two parts give a
            // valueLength of 8.
            valueLength = strVal.length * 4;
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String getValue()
    {
        String s = "";

        // At most 64 values are listed, followed by "..." when there are more.
        int displayLimit = 64;

        for (int i = 0; i < values.length && i < displayLimit; i++)
        {
            s += values[i];
            if (i != values.length - 1)
                s += "\\";
        }

        if (values.length > displayLimit)
            s += "...";
        return s;
    }

    @Override
    public long writeTo(OutputStream output) throws ReadException
    {
        long bytesWritten = 0;

        try
        {
            // 1. The DATA element goes first
            bytesWritten += super.writeTag(output);

            /**
             * Write the VR, two reserved bytes and the value length.
             */
            if (TransferSyntax.isExplicitVr(byteOrder))
            {
                // Explicit-VR header: the two VR letters, two zero bytes and a four-byte length.
                output.write('O');
                output.write('L');
                bytesWritten += 2;
                output.write(0x00);
                output.write(0x00);
                bytesWritten += 2;
                if (TransferSyntax.isNotDeflated(byteOrder))
                {
                    // The length bytes go low first here and high first in the else branch; for 8
                    // that is 08 00 00 00 versus 00 00 00 08.
                    output.write((((int) valueLength) >> 0) & 0xFF);
                    output.write((((int) valueLength) >> 8) & 0xFF);
                    output.write((((int) valueLength) >> 16) & 0xFF);
                    output.write((((int) valueLength) >> 24) & 0xFF);
                }
                else
                {
                    output.write((((int) valueLength) >> 24) & 0xFF);
                    output.write((((int) valueLength) >> 16) & 0xFF);
                    output.write((((int) valueLength) >> 8) & 0xFF);
                    output.write((((int) valueLength) >> 0) & 0xFF);
                }
                bytesWritten += 4;
            }
            else
            {
                // Implicit VR: only the four-byte length follows the tag.
                if (TransferSyntax.isNotDeflated(byteOrder))
                {
                    output.write((((int) valueLength) >> 0) & 0xFF);
                    output.write((((int) valueLength) >> 8) & 0xFF);
                    output.write((((int) valueLength) >> 16) & 0xFF);
                    output.write((((int) valueLength) >> 24) & 0xFF);
                }
                else
                {
                    output.write((((int) valueLength) >> 24) & 0xFF);
                    output.write((((int) valueLength) >> 16) & 0xFF);
                    output.write((((int) valueLength) >> 8) & 0xFF);
                    output.write((((int) valueLength) >> 0) & 0xFF);
                }
                bytesWritten += 4;
            }

            // Loops over valueLength / 4 entries, so values must be at least that long.
            for (long i = 0; i < (valueLength / 4); i++)
            {
                if (TransferSyntax.isNotDeflated(byteOrder))
                {
                    // The int cast keeps only the low 32 bits of the long; 4294967295 is written
                    // as FF FF FF FF.
                    output.write((((int) values[(int) i]) >> 0) & 0xFF);
                    output.write((((int) values[(int) i]) >> 8) & 0xFF);
                    output.write((((int) values[(int) i]) >> 16) & 0xFF);
                    output.write((((int) values[(int) i]) >> 24) & 0xFF);
                }
                else
                {
                    output.write((((int) values[(int) i]) >> 24) & 0xFF);
                    output.write((((int) values[(int) i]) >> 16) & 0xFF);
                    output.write((((int) values[(int) i]) >> 8) & 0xFF);
                    output.write((((int) values[(int) i]) >> 0) & 0xFF);
                }
                bytesWritten += 4;
            }
        }
        catch (Exception e)
        {
            throw new ReadException(e.getMessage());
        }
        return bytesWritten;
    }

    @Override
    public void readValue(CaptureInputStream input) throws LoadException
    {
        byte[] longBytes = new byte[4];
        long bytesRead = 0;
        int cursor = 0;
        int tempRead;

        if (valueLength == 0)
        {
            values = new long[0];
            return;
        }

        // Unlike OtherFloatValue, a length that is not a multiple of four is rejected outright
        // instead of skipped.
        if ((valueLength % 4) != 0)
            throw new LoadException("Abnormal value length");

        if (valueLength < 0 || valueLength / 4 > Integer.MAX_VALUE)
            throw new LoadException("Abnormal value length");

        int valueCount = (int) (valueLength / 4);
        // The array starts with at most 1024 slots and doubles, capped at valueCount, as entries
        // arrive.
        values = new long[Math.min(valueCount, 1024)];

        try
        {
            while (bytesRead < valueLength)
            {
                if (cursor == values.length)
                    values = Arrays.copyOf(values, (int) Math.min(valueCount, values.length * 2L));
                tempRead = input.read(longBytes, 0, 4);
                // A short read aborts the load with LoadException.
                if (tempRead != 4)
                    throw new LoadException("Unable to read the whole VALUE field for data element " + this.tag);
                // The four bytes are combined below. Byte 3 is the high byte when isNotDeflated is
                // true and byte 0 otherwise, so 01 00 00 00 decodes to 1 in the first case and to
                // 16777216 in the second; FF FF FF FF gives 4294967295 in both.
                bytesRead += tempRead;
                // Long masks keep the 32-bit value unsigned
                if (TransferSyntax.isNotDeflated(byteOrder))
                    values[cursor++] = ((longBytes[3] << 24) & 0xFF000000L) | ((longBytes[2] << 16) & 0x00FF0000L) | ((longBytes[1] << 8) & 0x0000FF00L) | (longBytes[0] & 0x000000FFL);
                else
                    values[cursor++] = ((longBytes[0] << 24) & 0xFF000000L) | ((longBytes[1] << 16) & 0x00FF0000L) | ((longBytes[2] << 8) & 0x0000FF00L) | (longBytes[3] & 0x000000FFL);
            }
            // Publishes the byte count to the element field that the local variable shadows.
            this.bytesRead = bytesRead;
        }
        catch (Exception e)
        {
            // Any failure, including the LoadException thrown above, is rewrapped with the
            // original exception class name in the message.
            throw new LoadException(e.getClass().getName() + ": " + e.getMessage());
        }

    }
}
