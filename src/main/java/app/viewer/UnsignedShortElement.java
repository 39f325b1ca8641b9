/*
 * Element of VR US storing values as an int array of unsigned 16-bit quantities, with valueLength
 * kept at 2 bytes per value. Values come from a backslash-separated decimal string, from setValues
 * (which copies its argument), or from readValue, which decodes 2-byte pairs in the order
 * TransferSyntax selects. getValue joins them with backslashes. writeTo emits the tag, then either
 * 'US' with a 2-byte length or a 4-byte implicit length, then 2 bytes per value. normalizeValue
 * zeroes the values in place.
 */
package app.viewer;

import java.io.OutputStream;

/**
 * Data element holding unsigned 16-bit integer values (VR "US").
 */
public class UnsignedShortElement extends DicomElement
{


   /**
    * writeTo reads valueLength/2 entries, so this array and valueLength must stay in step.
    */
   private int[] values;

   public UnsignedShortElement() {
      super();
      vr = "US";
   }

   @Override
   public void normalizeValue() {
      if (values != null) {
         for (int i=0; i < values.length; i++) {
            values[i] = 0;
         }
      }
   }

   @Override
   public boolean setValueString(String value) {
      String[] strs = null;
      // An empty string yields zero values; splitting "" would give one empty part, which parseInt
      // rejects.
      if (value.length() > 0)
         strs = value.split("\\\\");
      else
         strs = new String[0];
      int[] ivalues = new int[strs.length];
      try {
         for (int i=0; i < strs.length; i++) {
            // No 16-bit range check is made; writeTo keeps only the low 16 bits, so 65536 is
            // written as 0 and 65537 as 1.
            ivalues[i] = Integer.parseInt(strs[i]);
         }
         // Both fields change only after every part parses; a bad part returns false and leaves
         // the old values.
         values = ivalues;
         valueLength = strs.length*2;
         return true;
      }
      catch(Exception exc) {
         exc.printStackTrace();
         return false;
      }
   }

   @Override
   public String getValue() {
      String string = "";
      // The array {512,1} gives "512\1".
      for (int i=0; i < values.length; i++) {
         string += values[i];
         if (i != values.length-1)
            string += "\\";
      }

      return string;
   }

   public int[] getValues() {
      return values;
   }

   public void setValues(int[] value)
   {
      // A null argument clears the value to length 0, so writeTo emits only the header.
      if (value == null)
      {
         values = null;
         valueLength = 0;
         return;
      }
      valueLength = value.length*2;
      // Copies the argument, so later changes by the caller don't affect this element.
      values = new int[value.length];
      for (int i=0; i < values.length; i++) {
         values[i] = value[i];
      }

   }

   @Override
   public long writeTo(OutputStream output) throws ReadException {
      long bytes = 0;
      try {
         bytes += writeTag(output);
         // Explicit VR writes 'US' and a 2-byte length; implicit VR writes a 4-byte length.
         if (TransferSyntax.isExplicitVr(byteOrder)) {
            output.write('U');
            output.write('S');
            bytes += 2;
            if (TransferSyntax.isNotDeflated(byteOrder)) {
               output.write((int)(valueLength & 0xFF));
               output.write((int)((valueLength >> 8) & 0xFF));
            }
            else {
               output.write((int)((valueLength >> 8) & 0xFF));
               output.write((int)(valueLength & 0xFF));
            }
            bytes += 2;
         }
         else {
            if (TransferSyntax.isNotDeflated(byteOrder)) {
               output.write((int)(valueLength & 0xFF));
               output.write((int)((valueLength >> 8) & 0xFF));
               output.write((int)((valueLength >> 16) & 0xFF));
               output.write((int)((valueLength >> 24) & 0xFF));
            }
            else {
               output.write((int)((valueLength >> 24) & 0xFF));
               output.write((int)((valueLength >> 16) & 0xFF));
               output.write((int)((valueLength >> 8) & 0xFF));
               output.write((int)(valueLength & 0xFF));
            }
            bytes += 4;
         }
         // Under isNotDeflated, 0x1234 is written as 34 12; otherwise as 12 34.
         for (long n=0; n < valueLength/2; n++) {
            if (TransferSyntax.isNotDeflated(byteOrder)) {
               output.write(values[(int)n] & 0xFF);
               output.write((values[(int)n] >> 8) & 0xFF);
            }
            else {
               output.write((values[(int)n] >> 8) & 0xFF);
               output.write(values[(int)n] & 0xFF);
            }
            bytes += 2;
         }
      }
      catch(Exception exc) {
         throw new ReadException(exc.getMessage());
      }
      return bytes;
   }

   @Override
   public void readValue(CaptureInputStream stream) throws LoadException
   {
      byte[] buffer = new byte[2];
      long bytesRead = 0;
      int bytesInBuffer = 0;
      int arrayIndex = 0;

      // If this data element has zero length, then we're done already.
      if (valueLength == 0) {
         values = new int[0];
         return;
      }

      // Rejects negative, oversized or odd lengths, since the array is sized as valueLength/2
      // ints.
      if (valueLength < 0 || valueLength > Integer.MAX_VALUE || valueLength % 2 != 0)
         throw new LoadException("Abnormal value length");
      values = new int[(int)(valueLength/2)];

      try {
         while (bytesRead < valueLength)
         {
            bytesInBuffer = stream.read(buffer, 0, 2);
            if (bytesInBuffer != 2)
               throw new LoadException("Unable to read the whole VALUE field for data element "+tag);

            bytesRead += bytesInBuffer;
            // Bytes 34 12 under isNotDeflated give 0x1234; the masks keep results in 0 to 65535.
            if (TransferSyntax.isNotDeflated(byteOrder))
               values[arrayIndex++] = 
                  ((buffer[1] << 8) & 0xFF00) |
                  (buffer[0] & 0xFF);
            else
               values[arrayIndex++] =
                  ((buffer[0] << 8) & 0xFF00) |
                  (buffer[1] & 0xFF);
         }
         this.bytesRead = bytesRead;
         return;
      }
      catch (Exception exc) {
         throw new LoadException(exc.getClass().getName()+": "+exc.getMessage());
      }
   }

}
