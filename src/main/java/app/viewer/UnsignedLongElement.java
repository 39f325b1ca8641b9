/*
 * Element of VR UL storing values in a long array, each an unsigned 32-bit quantity, with
 * valueLength kept at 4 bytes per value. Values come from a backslash-separated decimal string,
 * from setValues, or from readValue, which decodes 4-byte groups in the order TransferSyntax
 * selects. getValue joins them back with backslashes. writeTo emits the tag, then either 'UL' with
 * a 2-byte length or a 4-byte implicit length, then 4 bytes per value. normalizeValue zeroes each
 * value in place and keeps the count.
 */
package app.viewer;

import java.io.OutputStream;

/**
 * Data element holding unsigned 32-bit integer values (VR "UL").
 */
public class UnsignedLongElement extends DicomElement
{

   /**
    * Package-visible; writeTo indexes it up to valueLength/4, so the array and valueLength must
    * stay in step.
    */
   long[] values;

   public UnsignedLongElement() {
      super();
      vr = "UL";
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
         // An empty string becomes zero values; splitting "" would give one empty part, which
         // parseLong rejects.
         if (value.length() > 0)
            strs = value.split("\\\\");
         else
            strs = new String[0];
      	long[] lvalues = new long[strs.length];
         try {
            for (int i=0; i < strs.length; i++) {
               // No 32-bit range check is made here; writeTo keeps only the low 32 bits, so
               // 4294967296 is written as 0.
               lvalues[i] = Long.parseLong(strs[i]);
            }
   			// Values and length are replaced only after every part parses, so a bad part leaves
   			// the previous value untouched.
   			values = lvalues;
            valueLength = strs.length*4;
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
   		// The array {1,2,3} gives "1\2\3", with no separator after the last value.
   		for (int i=0; i < values.length; i++) {
   			string += values[i];
   			if (i != values.length-1)
   				string += "\\";
   		}

   		return string;
   }

   public long[] getValues() {
   	return values;
   }

   public void setValues(long[] values) {
   	// Stores the caller's array itself, so later changes to it show in this element.
   	this.values = values;
      if (values == null)
         valueLength = 0;
      else
         valueLength = values.length*4;
   }

   @Override
   public long writeTo(OutputStream output) throws ReadException {
      long bytes = 0;
      try {
         bytes += writeTag(output);
         // Explicit VR uses a 2-byte length here, so only the low 16 bits of valueLength are
         // written.
         if (TransferSyntax.isExplicitVr(byteOrder)) {
            output.write('U');
            output.write('L');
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
         // Under isNotDeflated, 0x01020304 is written as 04 03 02 01; otherwise it is written as
         // 01 02 03 04.
         for (long n=0; n < valueLength/4; n++) {
            if (TransferSyntax.isNotDeflated(byteOrder)) {
               output.write((int)values[(int)n] & 0xFF);
               output.write((int)(values[(int)n] >> 8) & 0xFF);
               output.write((int)(values[(int)n] >> 16) & 0xFF);
               output.write((int)(values[(int)n] >> 24) & 0xFF);
            }
            else {
               output.write((int)(values[(int)n] >> 24) & 0xFF);
               output.write((int)(values[(int)n] >> 16) & 0xFF);
               output.write((int)(values[(int)n] >> 8) & 0xFF);
               output.write((int)values[(int)n] & 0xFF);
            }
            bytes += 4;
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
      byte[] buffer = new byte[4];
      long bytesRead = 0;
      int bytesInBuffer = 0;
      int arrayIndex = 0;

      // If this data element has zero length, then we're done already.
      if (valueLength == 0) {
         values = new long[0];
         return;
      }

      // A length that isn't a multiple of 4 can't split into whole values and is rejected before
      // allocation.
      if (valueLength % 4 != 0)
         throw new LoadException("Abnormal value length");

      values = new long[(int)(valueLength/4)];
      try {
         while (bytesRead < valueLength)
         {
            bytesInBuffer = stream.read(buffer, 0, 4);
            // A read of fewer than 4 bytes aborts the load rather than leaving a partial value.
            if (bytesInBuffer != 4)
               throw new LoadException("Unable to read the whole VALUE field for data element "+tag);

            bytesRead += bytesInBuffer;
            // Bytes 04 03 02 01 under isNotDeflated give 0x01020304. The long masks keep results
            // non-negative, up to 4294967295 for FF FF FF FF.
            if (TransferSyntax.isNotDeflated(byteOrder))
               values[arrayIndex++] = 
                  ((buffer[3] << 24) & 0xFF000000L) |
                  ((buffer[2] << 16) & 0xFF0000L) |
                  ((buffer[1] << 8) & 0xFF00L) |
                  (buffer[0] & 0xFFL);
            else
               values[arrayIndex++] =
                  ((buffer[0] << 24) & 0xFF000000L) |
                  ((buffer[1] << 16) & 0xFF0000L) |
                  ((buffer[2] << 8) & 0xFF00L) |
                  (buffer[3] & 0xFFL);
         }
         this.bytesRead = bytesRead;
         return;
      }
      catch (Exception exc) {
         // The LoadException thrown for a short read is caught here too and rewrapped with its
         // class name.
         throw new LoadException(exc.getClass().getName()+": "+exc.getMessage());
      }
   }

}
