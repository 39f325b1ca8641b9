/*
 * Element of VR UT holding text as bytes built by encodeString with a space pad argument, and
 * decoded by decodeString for display. getTotalLength and writeTo use the same layout. In explicit
 * VR the header is the tag, 'UT', two reserved zero bytes and a 4-byte length (12 bytes); in
 * implicit VR it is the tag and a 4-byte length (8 bytes). normalizeValue overwrites the content
 * through the superclass fillWithSpaces.
 */
package app.viewer;

import java.io.OutputStream;

/**
 * Data element holding unlimited text (VR "UT").
 */
public class UnlimitedTextElement2 extends DicomElement
{

   public UnlimitedTextElement2() {
      super();
      vr = "UT";
   }

   @Override
   public void normalizeValue() {
      fillWithSpaces();
   }

   @Override
   public long getTotalLength() {
      // With valueLength 10, explicit VR gives 4+8+10=22 bytes and implicit VR gives 4+4+10=18.
      long length = 4; // tag
      if (TransferSyntax.isExplicitVr(byteOrder))
         length += 8; // VR+2*reserved+VL
      else
         length += 4; // VL
      return length+valueLength;
   }

   @Override
   public boolean setValueString(String value) {
      valueBytes = encodeString(value, (byte)' ');
      // valueLength always tracks the encoded array, which writeTo relies on when it writes
      // valueLength bytes.
      valueLength = valueBytes.length;
      return true;
   }

   @Override
   public String getValue() {
      // A value never set reads as an empty string rather than failing.
      if (valueBytes == null)
         return "";
      return decodeString(valueBytes);
   }

   @Override
   public long writeTo(OutputStream output) throws ReadException {
      long bytes = 0;
      try {
         bytes += writeTag(output);
         // The two reserved zero bytes and the 4-byte length match the 8 bytes counted in
         // getTotalLength.
         if (TransferSyntax.isExplicitVr(byteOrder)) {
            output.write('U');
            output.write('T');
            bytes += 2;
            output.write(0);
            output.write(0);
            bytes += 2;
            // Under isNotDeflated the length goes low byte first; otherwise the high byte goes
            // first.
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
         if (valueBytes != null) {
            // Writes exactly valueLength bytes from valueBytes; a null array writes only the
            // header.
            output.write(valueBytes, 0, (int)valueLength);
            bytes += valueLength;
         }
      }
      catch(Exception exc) {
         throw new ReadException(exc.getMessage());
      }
      return bytes;
   }


}
