/*
 * Holds an element's value as an array of 32-bit floats and moves it between three forms:
 * backslash-separated text (setValueString and getValue), a stream read (readValue) and a stream
 * write (writeTo). valueLength is kept at four bytes per float. Both readValue and writeTo derive
 * the float count from valueLength, so it must stay in step with values. Byte order for each read
 * and write is chosen per call from TransferSyntax.isNotDeflated(byteOrder): low byte first when
 * it is true, high byte first otherwise.
 */
package app.viewer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class OtherFloatValue extends DicomElement{

    /**
     * getValue and writeTo index this array directly, so setValueString or readValue must have
     * assigned it first.
     */
    float[] values;
    
    public OtherFloatValue()
    {
        vr = "OF";
    }
    
    
    
    
    @Override
    public void normalizeValue()
    {
        // Zeroes each float in place and keeps the count and valueLength; does nothing when no
        // value is held.
        if (values != null)
            for (int i=0;i<values.length;i++)
                values[i] = 0.0f;
    }

    @Override
    public boolean setValueString(String s)
    {
        String[] strVal = null;
        // The regex matches one literal backslash, so "1.5\2" gives two values; an empty string
        // yields zero values and a valueLength of 0.
        if (s.length() > 0)
            strVal = s.split("\\\\");
        else
            strVal = new String[0];
        float[] newValue = new float[strVal.length];
        // values and valueLength are replaced only after every part parses, so a bad entry such as
        // "1.5\x" leaves the old value in place and returns false.
        try
        {
            for (int i=0;i<strVal.length;i++)
                newValue[i] = Float.parseFloat(strVal[i]);
            values = newValue;
            // Four bytes per float: three parts give a valueLength of 12.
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
        
        // Only the first 64 floats are shown; a longer array ends with "...".
        int displayLimit = 64;
        
        for (int i=0;i<values.length && i<displayLimit;i++)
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
                // Explicit-VR header: the two VR letters, two zero bytes, then a four-byte length,
                // eight bytes in all after the tag.
                output.write('O');
                output.write('F');
                bytesWritten += 2;
                output.write(0x00);
                output.write(0x00);
                bytesWritten += 2;
                if (TransferSyntax.isNotDeflated(byteOrder))
                {
                    // The length goes out low byte first here and high byte first in the else
                    // branch; for 12 that is 0C 00 00 00 versus 00 00 00 0C.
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
                // Implicit VR writes only the four-byte length after the tag.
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

            // The count comes from valueLength, not values.length, so values must hold at least
            // valueLength / 4 floats.
            for (long i=0;i<(valueLength / 4);i++)
            {
                if (TransferSyntax.isNotDeflated(byteOrder))
                {
                    // DataOutputStream writes a float high byte first, so its four bytes are
                    // emitted in reverse to put the low byte first; 1.0f, encoded 3F 80 00 00,
                    // goes out as 00 00 80 3F.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeFloat(values[(int) i]);
                    byte[] floatBytes = baos.toByteArray();
                    if (floatBytes.length != 4)
                        throw new ReadException("Unexpected float length");
                    output.write(floatBytes[3]);
                    output.write(floatBytes[2]);
                    output.write(floatBytes[1]);
                    output.write(floatBytes[0]);
                }
                else
                {
                    // Here the high-byte-first order of DataOutputStream is kept as is.
                    DataOutputStream dos = new DataOutputStream(output);
                    dos.writeFloat(values[(int) i]);
                }
                bytesWritten += 4;
            }
        }
        catch (Exception e)
        {
            // Any failure, I/O or otherwise, is rethrown as ReadException carrying only the
            // message.
            throw new ReadException(e.getMessage());
        }
        return bytesWritten;
    }

    @Override
    public void readValue(CaptureInputStream input) throws LoadException
    {
        byte[] floatBytes = new byte[4];
        long bytesRead = 0;
        int cursor = 0;

        // An empty value consumes nothing from the stream and leaves the bytesRead field as it
        // was.
        if (valueLength == 0)
        {
            values = new float[0];
            return;
        }

        // A length that is not a multiple of four cannot hold whole floats, so the bytes are
        // skipped, values is left empty, and valueLength is set to 0 so that a later write emits
        // no data.
        if ((valueLength % 4) != 0)
        {
            values = new float[0];
            try
            {
                this.bytesRead = input.skip(valueLength);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            valueLength = 0;
            return;
        }

        // A negative length, or more than Integer.MAX_VALUE floats, cannot be indexed as an array.
        if (valueLength < 0 || valueLength / 4 > Integer.MAX_VALUE)
            throw new LoadException("Abnormal value length");

        int valueCount = (int) (valueLength / 4);
        // The array starts at no more than 1024 slots and doubles as needed, capped at the real
        // count; for 3000 floats it goes 1024, 2048, 3000.
        values = new float[Math.min(valueCount, 1024)];

        try
        {
            while (bytesRead < valueLength)
            {
                if (cursor == values.length)
                    values = Arrays.copyOf(values, (int) Math.min(valueCount, values.length * 2L));
                if (TransferSyntax.isNotDeflated(byteOrder))
                {
                    byte[] floatBytesReverse = new byte[4];
                    byte[] floatBytes2 = new byte[4];
                    // A short read ends the load with LoadException rather than keeping a partial
                    // float.
                    int tempRead = input.read(floatBytesReverse, 0, 4);
                    if (tempRead != 4)
                        throw new LoadException("Unable to read the whole VALUE field for data element " + this.tag);
                    // Reverses the low-byte-first input so DataInputStream, which reads high byte
                    // first, can decode it; 00 00 80 3F becomes 3F 80 00 00, which is 1.0f.
                    for (int i=0;i<tempRead;i++)
                        floatBytes2[i] = floatBytesReverse[3 - i];
                    ByteArrayInputStream bais = new ByteArrayInputStream(floatBytes2);
                    DataInputStream dis = new DataInputStream(bais);
                    values[cursor++] = dis.readFloat();
                    bytesRead += 4;
                }
                else
                {
                    // Reads four bytes, high byte first, straight from the stream.
                    DataInputStream dis = new DataInputStream(input);
                    values[cursor++] = dis.readFloat();
                    bytesRead += 4;
                }
            }

            // Stores the bytes consumed in the element's field, which the local variable shadows
            // until here.
            this.bytesRead = bytesRead;
        }
        catch (Exception e)
        {

            // Wraps any failure, including the LoadException thrown above, and keeps the original
            // exception class name in the message.
            throw new LoadException(e.getClass().getName() + ": " + e.getMessage());
        }
    }
}
