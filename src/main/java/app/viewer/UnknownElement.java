/*
 * Element of VR UN whose value is held in one of three forms: an in-memory byte array, a
 * DataSource that reads a byte range of the parent file on demand, or, for undefined length
 * 0xFFFFFFFF, a list of SequenceItem objects. readValue chooses the form. Zero length gives an
 * empty array. A defined length above 1024 bytes with a parent file becomes a DataSource while the
 * stream is skipped past it. Smaller lengths use the superclass reader, and undefined lengths are
 * read item by item. normalizeValue sets a zero-fill flag, which makes getValueBytes and writeTo
 * produce zeros of the stored length. setValue and setValueString clear that flag and the
 * DataSource, so the new bytes take effect.
 */
package app.viewer;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Data element of unknown type (VR "UN"), kept as raw bytes or as a sequence of items.
 */
public class UnknownElement extends DicomElement
{


   /**
    * Items read for an undefined-length value; a delimitation item ends reading but is never
    * stored here.
    */
   private Vector items = new Vector();
   /**
    * File-backed source used instead of valueBytes for large defined lengths; it is read or
    * streamed under the parent's file lock.
    */
   private DataSource fragments = null;
   /**
    * When set, the content is reported and written as valueLength zero bytes, whatever was stored
    * before.
    */
   private boolean zeroFilled = false;

   public UnknownElement() {
      super();
      vr = "UN";
   }

   public Vector getItems() {
      return items;
   }

   public int getItemCount() {
      if (items == null)
         return 0;
      return items.size();
   }

   public SequenceItem getItem(int index) {
      return (SequenceItem)items.elementAt(index);
   }

   @Override
   public void normalizeValue() {
      zeroFilled = true;
      fragments = null;
      // Drops both stored forms; only valueLength remains, which is all the zero-fill paths need.
      valueBytes = null;
   }

   @Override
   public byte[] getValueBytes(boolean clone) {
      // Zero fill applies only to a defined, positive length: valueLength 16 returns 16 zero
      // bytes. An undefined length falls through to null, because normalizeValue cleared both
      // forms.
      if (zeroFilled && valueLength != 0xFFFFFFFFl && valueLength > 0) {
         return new byte[(int)valueLength];
      }
      if (valueBytes == null && fragments == null)
         return null;
      byte[] data = null;
      if (valueBytes != null) {
         if (clone) {
            data = new byte[valueBytes.length];
            System.arraycopy(valueBytes, 0, data, 0, valueBytes.length);
         }
         else {
            data = valueBytes;
         }
      }
      else {
         if (fragments == null)
            return null;
         // File reads go through the parent's file lock, so threads reading the same file take
         // turns. Without a parent, a fresh Object is locked, which no other thread can hold.
         Object lock = null;
         if (parent != null)
            lock = parent.getFileLock();
         else
            lock = new Object();
         synchronized (lock) {
            data = fragments.readBytes();
         }
      }
      return data;
   }

   @Override
   public void setValue(byte[] data, boolean clone) {
      super.setValue(data, clone);
      fragments = null;
      zeroFilled = false;
   }

   @Override
   public boolean setValueString(String value) {
      valueBytes = encodeString(value, (byte)' ');
      valueLength = valueBytes.length;
      fragments = null;
      zeroFilled = false;
      return true;
   }

   @Override
   public String getValue() {
      // The same placeholder text is returned whatever the bytes contain.
      return "[unknown string of bytes]";
   }

   @Override
   public long getTotalLength() {
      // Header is 8 bytes, or 12 in explicit VR. For undefined length, each item's total is added,
      // plus 8 for every item before the first delimited one. Two undelimited 20-byte items in
      // explicit VR give 12+20+8+20+8=68.
      long length = 8; // tag+vl
      if (TransferSyntax.isExplicitVr(byteOrder))
         length += 4; // VR+2*reserved
      if (valueLength == 0xFFFFFFFFl) {
         boolean foundEndDelimeter = false;
         for (int i=0; i < items.size(); i++) {
            SequenceItem item = (SequenceItem)items.elementAt(i);
            item.setSyntax(byteOrder);
            length += item.getTotalLength();
            if (item.isDelimited())
               foundEndDelimeter = true;
            if (!foundEndDelimeter)
               length += 8;
         }
      }
      else {
         length += valueLength;
      }
      return length;
   }


   @Override
   public long writeTo(OutputStream output) throws ReadException {
      long bytes = 0;
      try {
         bytes += writeTag(output);
         // Explicit VR writes 'UN', two zero reserved bytes, then a 4-byte length; implicit VR
         // writes only the 4-byte length.
         if (TransferSyntax.isExplicitVr(byteOrder)) {
            output.write('U');
            output.write('N');
            bytes += 2;
            output.write(0);
            output.write(0);
            bytes += 2;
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
         if (valueLength != 0xFFFFFFFFl) {
            if (zeroFilled && valueLength > 0) {
               for (int i=0; i < valueLength; i++) {
                  output.write(0);
               }
               bytes += valueLength;
            }
            else {
               // A file-backed value takes precedence over valueBytes, and it is streamed under
               // the same lock as getValueBytes uses.
               if (fragments != null) {
                  Object lock = null;
                  if (parent != null)
                     lock = parent.getFileLock();
                  else
                     lock = new Object();
                  synchronized (lock) {
                     bytes += fragments.writeTo(output);
                  }
               }
               else if (valueBytes != null) {
                  // Writes the whole array rather than valueLength bytes, so both must agree.
                  output.write(valueBytes);
                  bytes += valueBytes.length;
               }
            }
         }
         else {
            boolean foundEndDelimeter = false;
            for (int i=0; i < items.size(); i++) {
               SequenceItem item = (SequenceItem)items.elementAt(i);
               // Items are written with syntax 0 whatever this element's byteOrder is.
               item.setSyntax(0);
               bytes += item.write(output);
               if (item.isDelimited())
                  foundEndDelimeter = true;
            }
            // If no item carried a delimiter, appends the sequence delimitation item, tag
            // (FFFE,E0DD) with zero length. Under isNotDeflated, each 16-bit half of the tag goes
            // low byte first.
            if (valueLength == 0xFFFFFFFFl && !foundEndDelimeter) {
               if (TransferSyntax.isNotDeflated(byteOrder)) {
                  output.write(0xFE);
                  output.write(0xFF);
               }
               else {
                  output.write(0xFF);
                  output.write(0xFE);
               }
               bytes += 2;
               if (TransferSyntax.isNotDeflated(byteOrder)) {
                  output.write(0xDD);
                  output.write(0xE0);
               }
               else {
                  output.write(0xE0);
                  output.write(0xDD);
               }
               bytes += 2;
               // Zero length of the delimitation item
               output.write(0);
               output.write(0);
               output.write(0);
               output.write(0);
               bytes += 4;
            }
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
      long bytesRead = 0;
      long offset = 0;

      if (valueLength == 0)
      {
         valueBytes = new byte[0];
         return;
      }

      // Rejects negative lengths and defined lengths over 256 MiB (268435456 bytes); the undefined
      // length 0xFFFFFFFF passes through to the item loop.
      if (valueLength < 0 || (valueLength > 256*1024*1024 && valueLength != 0xFFFFFFFFl))
      {
         throw new LoadException("Unable to read a UN Data Element with invalid Value Length (Tag = "+tag+", VL = "+valueLength+")");
      }

      // The value starts after a 12-byte explicit or 8-byte implicit header; that file position is
      // what DataSource needs.
      if (TransferSyntax.isExplicitVr(byteOrder))
         offset = this.offset+12;
      else
         offset = this.offset+8;

      try
      {
         if (valueLength != 0xFFFFFFFFl) {
            // Large values stay in the file and are read on demand
            if (valueLength > 1024 && parent != null && parent.getFile() != null) {
               // DataSource records the file, offset and length, and is registered with the parent
               // through addListener.
               fragments = new DataSource(parent.getFile(), offset, valueLength);
               if (parent != null)
                  parent.addListener(fragments);
               // Advances the stream past the value without reading it; a short skip discards the
               // source and fails the load.
               bytesRead = stream.skip(valueLength);
               if (bytesRead != valueLength) {
                  fragments = null;
                  throw new LoadException("Unable to read the whole VALUE field for data element "+tag);
               }
            }
            else {
               // Small values, or any value with no parent file, are read into memory by the
               // superclass.
               super.readValue(stream);
               bytesRead = getBytesRead();
            }
            this.bytesRead = bytesRead;
         }
         else
         {
            // Sequence of items with 'undefined' length.
            // Read items.
            bytesRead = 0;
            boolean moreItems = true;
            long itemOffset = 0;
            if (TransferSyntax.isExplicitVr(byteOrder))
               itemOffset = this.offset+12;
            else
               itemOffset = this.offset+8;
            while (moreItems)
            {
               SequenceItem item = new SequenceItem(parent);
               // Items use syntax 0 when isKeepAlive holds, and otherwise inherit this element's
               // byteOrder.
               if (ImplementationIdentity.getInstance().isKeepAlive())
                  item.setSyntax(0);
               else
                  item.setSyntax(byteOrder);
               item.setOffset(itemOffset);
               item.setCharset(specificCharset);
               item.read(stream);
               // getPosition is the number of bytes the item consumed; it feeds both the running
               // total and the next item's file offset.
               bytesRead += item.getPosition();
               itemOffset += item.getPosition();
               if (item.isDelimited()) {
                  moreItems = false;
               }
               else {
                  items.addElement(item);
               }
               // Also stops once bytesRead reaches valueLength; with the undefined length
               // 0xFFFFFFFF this acts as a 4294967295-byte cap.
               if (bytesRead >= valueLength)
                  moreItems = false;
            }
            this.bytesRead = bytesRead;
            return;
         }
      }
      catch (Exception exc) {
         exc.printStackTrace();
         // Any failure, including an inner LoadException, is rewrapped with its class name
         // prefixed to the message.
         throw new LoadException(exc.getClass().getName()+": "+exc.getMessage());
      }
   }

}
