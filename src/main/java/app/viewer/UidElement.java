/*
 * Element of VR UI whose value is stored as bytes built by encodeString with a zero pad argument,
 * and read back by getValue with zero bytes stripped from both ends. setValueString checks each
 * backslash-separated part for at most 64 characters of digits and dots only. normalizeValue
 * replaces the value with one from generateUid: the implementation UID prefix plus a millisecond
 * timestamp. A static counter shared by all instances keeps those timestamps strictly increasing.
 * writeTo emits the tag, then either the VR with a 2-byte length or a 4-byte length, then the
 * bytes.
 */
package app.viewer;

import java.io.OutputStream;

/**
 * Data element holding one or more unique identifiers (VR "UI").
 */
public class UidElement extends DicomElement
{
   /**
    * Last timestamp handed out by generateUid; it is static and public, so every instance and any
    * other class sees and shares the same counter.
    */
   public static long lastTimestamp = 0;


   public UidElement() {
      super();
      vr = "UI";
   }

   @Override
   public void normalizeValue() {
      setValueString(generateUid());
   }

   /**
    * Accepts 1 to 64 digits and dots, and rejects a dot followed by zero and another digit:
    * "1.2.05" fails on ".05", while "1.2.0" passes because nothing follows the zero.
    */
   static public boolean isVersionString(String version) {
      if (version == null)
         return false;
      if (!version.matches("[0-9\\.]{1,64}"))
         return false;
      if (version.matches(".*\\.0[0-9]+.*"))
         return false;
      return true;
   }

   /**
    * Synchronized so the read, compare and store of lastTimestamp happen as one step; two calls in
    * millisecond 1000 yield suffixes 1000 and 1001.
    */
   static synchronized public String generateUid() {
      String base = ImplementationIdentity.getInstance().getImplementationUid();
      long tstamp = System.currentTimeMillis();

      // Keep generated values strictly increasing
      if (tstamp <= lastTimestamp)
         tstamp = lastTimestamp+1;
      if (tstamp == 0)
         tstamp = 1;
      lastTimestamp = tstamp;
      // The timestamp is appended directly to the base string, with no separator added here.
      return base + tstamp;
   }

   @Override
   public boolean setValueString(String value) {
      // Bytes and length are stored before validation, so a false return still leaves the new
      // value in place.
      valueBytes = encodeString(value, (byte)0);
      valueLength = valueBytes.length;
      String[] uids = value.split("\\\\");
      for (int i=0; i < uids.length; i++) {
         String uid = uids[i];
         // Empty parts, as between two adjacent separators, skip the checks and pass.
         if (uid.length() > 0) {
            if (uid.length() > 64) {
               return false;
            }
            for (int j=0; j < uid.length(); j++) {
               char c = uid.charAt(j);
               if (!Character.isDigit(c) && c != '.') {
                  return false;
               }
            }
         }
      }
      return true;
   }

   @Override
   public String getValue() {
      if (valueBytes == null)
         return "";
      int start = 0;
      int end = 0;
      // Counts zero bytes at both ends: for {0,'1','.','2',0,0}, start is 1 and end is 2, giving
      // "1.2". The i >= start bound stops an all-zero array from being counted twice, so it yields
      // an empty string.
      for (; start < valueBytes.length && valueBytes[start] == 0; start++);
      for (int i = valueBytes.length-1; i >= 0 && i >= start && valueBytes[i] == 0; i--, end++);
      return new String(valueBytes, start, valueBytes.length-start-end);
   }

   @Override
   public long writeTo(OutputStream output) throws ReadException {
      long bytes = 0;
      try {
         bytes += writeTag(output);
         if (TransferSyntax.isExplicitVr(byteOrder)) {
            long vl = valueLength;
            output.write('U');
            output.write('I');
            bytes += 2;
            // When isNotDeflated holds, the low length byte goes first; otherwise the high byte
            // goes first.
            if (TransferSyntax.isNotDeflated(byteOrder)) {
               output.write((int)(vl & 0xFF));
               output.write((int)((vl >> 8) & 0xFF));
            }
            else {
               output.write((int)((vl >> 8) & 0xFF));
               output.write((int)(vl & 0xFF));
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

         if (valueBytes != null) {
            // Writes valueLength bytes from valueBytes; setValueString keeps that length equal to
            // the array length.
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
