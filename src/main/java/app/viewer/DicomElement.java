package app.viewer;

import it.drarivo.medicalcore.dictionary.DicomDictionary;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * Class that represents a DICOM Data Element.
 */
public abstract class DicomElement {

  // Whether the Specific Character Set 'ISO 2022 IR 6' is handled like the Hebrew character set
  private boolean ignoreIsoIr6 = true;
  // Bytes that contain the raw value of the Data Element
  protected byte[] valueBytes = null;
  // Tag and VR of the Data Element
  protected String tag, vr;
  // Specific character set used for reading the value of any String VR's for this Data Element
  protected String specificCharset = "ISO_IR 100";
  // Information regarding the read of the Data Element from the original Input Stream
  protected long valueLength = 0, bytesRead = 0, offset = 0;
  // Byte order
  protected int byteOrder = 0xffff;
  // Parent Data Set
  protected DicomObject parent = null;
  /**
   * Only setIndex uses this field in this class.
   */
  protected int index = 0;

  /**
   * Overwrites every byte of the value of the current Data Element with a space.
   */
  protected void fillWithSpaces() {
    if ( valueBytes != null ) {
      for ( int i = 0 ; i < valueBytes.length ; i++ ) {
        // The array length stays the same, so valueLength is still correct.
        valueBytes[i] = ' ';
      }
    }
  }

  /**
   * Replaces any numeric character in the value of the Data Element with the character that is going to be input.
   * 
   * @param temp Character that is going to replace any numeric character.
   */
  protected void replaceDigits(char temp) {
    if ( valueBytes != null ) {
      int index1 = (int)'0';
      int index2 = (int)'9';

      for ( int i = 0 ; i < valueBytes.length ; i++ ) {
        // A byte holding the code of '0'..'9' is changed wherever it appears, including inside
        // multi-byte sequences.
        if ( valueBytes[i] >= index1 && valueBytes[i] <= index2 ) {
          valueBytes[i] = (byte)temp;
        }
      }
    }
  }

  /**
   * Normalizes the value of the Data Element.
   */
  public abstract void normalizeValue();

  /**
   * Sets the value of the Data Element.
   * <p>
   * If the boolean flag is on, the method will copy the array of bytes into the internal field that stores the value of the Data Element.
   * </p>
   * 
   * @param value Value of the Data Element.
   * @param copy Indicates whether we must copy the array of bytes into the internal field that stores the value of the Data Element.
   */
  public void setValue(byte[] value, boolean copy) {
    // We first check whether the array of bytes where we store the value of the Data Element is null
    if (value == null) {
      valueBytes = null;
      valueLength = 0;
      return;
    }
    // If a copy was not requested, we assign the array of bytes passed as parameter to the internal field
    if ( !copy ) {
      // Without a copy the caller and this element share the array, so later changes by either
      // side are visible to both.
      valueBytes = value;
    }
    else {
      valueBytes = new byte[value.length];
      for (int i = 0 ; i < valueBytes.length ; i++) {
        valueBytes[i] = value[i];
      }
    }
    // This replaces any length set earlier with setValueLength or read from a stream.
    valueLength = valueBytes.length;
  }

  /**
   * Returns the value of the Data Element.
   * <p>
   * If a copy of the array was not requested, we return the reference to the internal array that stores the value of the Data Element.
   * </p>
   * @param copy Indicates whether a copy of the array of bytes storing the value of the Data Element should be returned.
   * 
   * @return array of bytes storing the value of the Data Element.
   */
  public byte[] getValueBytes(boolean copy) {
    byte[] result = null;
    if (valueBytes == null) {
      return result;
    }
    if ( !copy ) {
      result = valueBytes;
    }
    else {
      result = new byte[valueBytes.length];
      for (int i = 0 ; i < result.length ; i++) {
        result[i] = valueBytes[i];
      }
    }
    return result;
  }

  public void setIndex(int temp) {
    index = temp;
  }

  /**
   * Sets the offset of the Data Element in the byte stream.
   * 
   * @param temp Offset of the Data Element in the byte stream.
   */
  public void setOffset(long temp) {
    offset = temp;
  }

  /**
   * Sets the tag of the Data Element.
   * 
   * @param el Tag of the Data Element.
   */
  public void setTag(String el) {
    tag = el;
  }

  /**
   * Sets the length of the value of the Data Element.
   * 
   * @param temp Length of the value of the Data Element.
   */
  public void setValueLength(long temp) {
    valueLength = temp;
  }

  /**
   * Sets a reference to the parent Data Set.
   * 
   * @param temp Parent Data Set.
   */
  public void setParent(DicomObject temp) {
    parent = temp;
  }

  /**
   * Sets the byte order.
   * 
   * @param temp Byte order of the Data Element.
   */
  public void setByteOrder(int temp) {
    byteOrder = temp;
  }

  /**
   * Sets the Specific Character Set for the Data Element.
   * <p>
   * Note that depending on the type of VR, this value might be used or ignored. The default value used is ISO_IR 100.
   * </p>
   * 
   * @param temp Specific Character Set for the Data Element.
   */
  public void setSpecificCharset(String temp) {
    specificCharset = temp;
  }

  /**
   * Checks whether the group number is odd, which is considered as indicative of a private Tag.
   * 
   * @return <code>true</code> if the Tag corresponds with a private Data Element, <code>false</code> otherwise.
   */
  public boolean isPrivate() {
    // The tag has the form "gggg,eeee"; the group is parsed as hex. A tag shorter than four
    // characters throws before the try block.
    String group = tag.substring(0, 4);
    try {
      int num = Integer.parseInt(group, 16);
      if ( num % 2 == 1 ) {
        return true;
      }
      return false;
    }
    catch (Exception exc) {
      exc.printStackTrace();
      return false;
    }
  }

  /**
   * Returns the offset of the Data Element in the byte array from which it was extracted.
   * 
   * @return Offset of the Data Element in the byte array from which it was extracted.
   */
  public long getOffset() {
    return offset;
  }

  /**
   * Returns the tag of the Data Element.
   * 
   * @return string containing the Tag of the Data Element.
   */
  public String getTag() {
    return tag;
  }

  /**
   * Returns the length of the value of the Data Element.
   * 
   * @return length of the value of the Data Element.
   */
  public long getValueLength() {
    return valueLength;
  }

  /**
   * Returns the VR of the Data Element.
   * 
   * @return VR of the Data Element.
   */
  public String getVr() {
    return vr;
  }

  /**
   * Returns the total number of bytes that correspond to the value of the Data Element, as read from the original stream.
   * 
   * @return Number of bytes corresponding to the value of the Data Element, as read from the original stream.
   */
  public long getBytesRead() {
    return bytesRead;
  }

  public long getReadLength() {
    return bytesRead;
  }

  /**
   * Returns a reference to the parent DicomObject, if it exists.
   * 
   * @return Parent DicomObject, if any.
   */
  public DicomObject getParent() {
    return parent;
  }

  /**
   * Returns the full length in bytes occupied by the Data Element.
   * 
   * @return Length of the value of the Data Element plus 8 bytes.
   */
  public long getTotalLength() {
    // The 8 bytes cover the tag and a 4-byte length, or the tag, the VR and a 2-byte length. A
    // 12-byte explicit header is not counted.
    return (valueLength + 8);
  }

  /**
   * Converts an array of bytes containing text data to a string. The conversion is done based on the elements of the VR and Specific Character Set that are
   * assigned to the Data Element.
   * 
   * @param temp Array of bytes to convert.
   * 
   * @return the decoded string, <code>null</code> if the array is <code>null</code>, or an empty string if the decoding fails.
   */
  protected String decodeString(byte[] temp) {

    // Check that we have a valid array of bytes
    if (temp == null) {
      return null;
    }

    String result = null;
    char[] resultArray = null;

    try {
      // We decode the value of the Data Element according to its VR and the Specific Character Set that has been assigned
      if ( ( vr.equalsIgnoreCase("LO") || vr.equalsIgnoreCase("LT") || vr.equalsIgnoreCase("PN") || vr.equalsIgnoreCase("SH") || vr.equalsIgnoreCase("ST") || vr
          .equalsIgnoreCase("UC") ) || vr.equalsIgnoreCase("UT") ) {
        // If we do not have a value for the Specific Character Set, we use the platform default encoding
        if ( specificCharset == null || specificCharset.length() == 0 ) {
          result = new String(temp);
        }
        else if ( specificCharset.equalsIgnoreCase("ISO_IR 100") || specificCharset.equalsIgnoreCase("ISO 2022 IR 100") ) {
          // ISO_IR 100 corresponds to Latin Alphabet No. 1, which coincides with ISO-8859-1
          result = new String(temp, "ISO-8859-1");
        }
        else if ( specificCharset.equalsIgnoreCase("ISO_IR 192") ) {
          result = new String(temp, "UTF-8");
        }
        else if ( specificCharset.equalsIgnoreCase("ISO_IR 144") || specificCharset.equalsIgnoreCase("ISO 2022 IR 144") ) {
          // ISO_IR 144 corresponds to Latin/Cyrillic Alphabet, which coincides with the iso-ir-144 supported encoding
          result = new String(temp, "iso-ir-144");
        }
        else if ( specificCharset.equalsIgnoreCase("ISO_IR 126") || specificCharset.equalsIgnoreCase("ISO 2022 IR 126") ) {
          // Greek (ISO_IR 126)
          resultArray = new char[temp.length];
          // Decode character by character
          for ( int i = 0 ; i < resultArray.length ; i++ ) {
            int index = temp[i] & 0x00FF;
            if ( index >= 0xB6 && index <= 0xFE ) {
              // Bytes 0xB6..0xFE map one-to-one onto U+0386..U+03CE: for example 0xC1 becomes 0xC1
              // - 0xB6 + 0x0386 = U+0391.
              int num = index - 0xB6 + 0x0386;
              resultArray[i] = (char)num;
            }
            else {
              resultArray[i] = (char)index;
            }
          }
          result = new String(resultArray);
        }
        else if ( specificCharset.equalsIgnoreCase("ISO_IR 138") || specificCharset.equalsIgnoreCase("ISO 2022 IR 138")
            || ( specificCharset.equalsIgnoreCase("ISO 2022 IR 6") && ignoreIsoIr6 ) ) {
          // Hebrew (ISO_IR 138)
          resultArray = new char[temp.length];
          // Decode character by character
          for ( int i = 0 ; i < resultArray.length ; i++ ) {
            int index = temp[i] & 0x00FF;
            if ( index >= 0xE0 && index <= 0xFA ) {
              // Bytes 0xE0..0xFA map onto U+05D0..U+05EA; a byte of 0xE0 gives U+05D0.
              int num = index - 0xE0 + 0x05D0;
              resultArray[i] = (char)num;
            }
            else {
              resultArray[i] = (char)index;
            }
          }
          result = new String(resultArray);
        }
        else if ( specificCharset.equalsIgnoreCase("ISO_IR 166") || specificCharset.equalsIgnoreCase("ISO 2022 IR 166") ) {
          // Thai (ISO_IR 166)
          resultArray = new char[temp.length];
          // Decode character by character
          for ( int i = 0 ; i < resultArray.length ; i++ ) {
            int index = temp[i] & 0x00FF;
            if ( index >= 0xA1 && index <= 0xFB ) {
              // For example 0xA1 maps to U+0E01 and 0xFB to U+0E5B; encodeString reverses this
              // over the same range.
              int num = index - 0xA1 + 0x0E01;
              resultArray[i] = (char)num;
            }
            else {
              resultArray[i] = (char)index;
            }
          }
          result = new String(resultArray);
        }
        // Any other Specific Character Set is decoded with the platform default encoding
        else {
          result = new String(temp);
        }
      }
      else {
        // We do not assume any type of encoding for the rest of the VR's
        result = new String(temp);
      }
    }
    catch (Exception exc) {
      exc.printStackTrace();
      // The error is swallowed: callers get "" and cannot tell it apart from an empty value.
      result = "";
    }

    return result;
  }

  /**
   * Converts a text string to an array of bytes in the format defined by the VR and Specific Character Set of the Data Element.
   * 
   * @param temp String to convert.
   * @param pad Byte used to add at the end so the length of the resulting array of bytes is an even number.
   * 
   * @return Array of bytes that contain the text of the Data Element in the correct format.
   */
  protected byte[] encodeString(String temp, byte pad) {

    // Check that we have a valid string
    if (temp == null) {
      return null;
    }

    byte[] result = null;
    byte[] resultArray = null;
    char[] array = null;
    int index = 0;

    try {
      // We encode the text string according to its VR and the Specific Character Set that has been assigned
      if ( ( vr.equalsIgnoreCase("LO") || vr.equalsIgnoreCase("LT") || vr.equalsIgnoreCase("PN") || vr.equalsIgnoreCase("SH") || vr.equalsIgnoreCase("ST") || vr
          .equalsIgnoreCase("UC") ) || vr.equalsIgnoreCase("UT") ) {
        // If we do not have a value for the Specific Character Set, we use the platform default encoding
        if ( specificCharset == null || specificCharset.length() == 0 ) {
          result = temp.getBytes();
        }
        else if ( specificCharset.equalsIgnoreCase("ISO_IR 100") || specificCharset.equalsIgnoreCase("ISO 2022 IR 100") ) {
          // ISO_IR 100 corresponds to Latin Alphabet No. 1, which coincides with ISO-8859-1
          result = temp.getBytes("ISO-8859-1");
        }
        else if ( specificCharset.equalsIgnoreCase("ISO_IR 192") ) {
          result = temp.getBytes("UTF-8");
        }
        else if ( specificCharset.equalsIgnoreCase("ISO_IR 144") || specificCharset.equalsIgnoreCase("ISO 2022 IR 144") ) {
          // ISO_IR 144 corresponds to Latin/Cyrillic Alphabet, which coincides with the iso-ir-144 supported encoding
          result = temp.getBytes("iso-ir-144");
        }
        else if ( specificCharset.equalsIgnoreCase("ISO_IR 126") || specificCharset.equalsIgnoreCase("ISO 2022 IR 126") ) {
          // Greek (ISO_IR 126)
          array = temp.toCharArray();
          result = new byte[array.length];
          index = 0;
          // Encode character by character
          for ( int i = 0 ; i < array.length ; i++ ) {
            int val = array[i] & 0x0000FFFF;
            if ( val >= 0x0386 && val <= 0x03CE ) {
              int num = 0xB6 + ( val - 0x0386 );
              result[i] = (byte)num;
            }
            else {
              // Characters outside the Greek block keep only their low byte, so any other
              // non-Latin-1 character is silently mangled.
              result[i] = (byte)( val & 0x000000FF );
            }
          }
        }
        else if ( specificCharset.equalsIgnoreCase("ISO_IR 138") || specificCharset.equalsIgnoreCase("ISO 2022 IR 138")
            || ( specificCharset.equalsIgnoreCase("ISO 2022 IR 6") && ignoreIsoIr6 ) ) {
          // Hebrew (ISO_IR 138)
          array = temp.toCharArray();
          result = new byte[array.length];
          index = 0;
          // Encode character by character
          for ( int i = 0 ; i < array.length ; i++ ) {
            int val = array[i] & 0x0000FFFF;
            if ( val >= 0x05D0 && val <= 0x05EA ) {
              // "+" binds tighter than "&", so the mask applies to the whole sum; for example
              // U+05D0 maps to 0xE0.
              result[i] = (byte)( val - 0x05D0 + 0xE0 & 0x000000FF );
            }
            else {
              result[i] = (byte)( val & 0x000000FF );
            }
          }
        }
        else if ( specificCharset.equalsIgnoreCase("ISO_IR 166") || specificCharset.equalsIgnoreCase("ISO 2022 IR 166") ) {
          // Thai (ISO_IR 166)
          array = temp.toCharArray();
          result = new byte[array.length];
          index = 0;
          // Encode character by character
          for ( int i = 0 ; i < array.length ; i++ ) {
            int val = array[i] & 0x0000FFFF;
            if ( val >= 0x0E01 && val <= 0x0E5B ) {
              int num = 0xA1 + ( val - 0x0E01 );
              result[i] = (byte)num;
            }
            else {
              result[i] = (byte)( val & 0x000000FF );
            }
          }
        }
        // Any other Specific Character Set is encoded with the platform default encoding
        else {
          result = temp.getBytes();
        }
      }
      else {
        // We do not assume any type of encoding for the rest of the VR's
        result = temp.getBytes();
      }

      // If the length of the final array of bytes is odd, we need to create a new one with an additional byte
      if ( result.length % 2 == 1 ) {
        resultArray = new byte[result.length + 1];
        // Copy the values from result to resultArray
        for ( int i = 0 ; i < result.length ; i++ ) {
          resultArray[i] = result[i];
        }
      }
      else {
        resultArray = result;
      }

      // Finally, fill the extra bytes with the pad byte
      for ( int i = result.length ; i < resultArray.length ; i++ ) {
        resultArray[i] = pad;
      }
    }
    catch (Exception exc) {
      exc.printStackTrace();
      // On failure an empty array is returned, not null, so callers set valueLength to 0.
      resultArray = new byte[0];
    }

    return resultArray;
  }

  /**
   * Reads the value of the Data Element from the stream specified in the input parameter.
   * 
   * @param cis Stream to read from.
   * 
   * @throws LoadException Problem affecting the reading of the value.
   */
  public void readValue(CaptureInputStream cis) throws LoadException {
    if ( valueLength == 0 ) {
      return;
    }
    // A length above Integer.MAX_VALUE cannot be held in one Java array, so it is refused before
    // any allocation.
    if ( valueLength < 0 || valueLength > Integer.MAX_VALUE ) {
      throw new LoadException("Invalid length of the VALUE field of data element " + tag);
    }
    try {
      // Read the value that corresponds with this Data Element, in chunks, so that memory grows with the data actually present
      int length = (int)valueLength;
      // The buffer grows with each successful read, so a forged large length does not allocate its
      // full size before any data arrives.
      byte[] chunk = new byte[Math.min(length, 65536)];
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
      long res = 0;
      while ( res < length ) {
        int n = (int)cis.read(chunk, 0, (int)Math.min(chunk.length, length - res));
        // A read that returns 0 or -1 ends the loop; the length check below then reports a short
        // value.
        if ( n <= 0 ) {
          break;
        }
        buffer.write(chunk, 0, n);
        res += n;
      }

      if ( res != valueLength ) {
        throw new LoadException("Unable to read the whole VALUE field of data element " + tag);
      }
      valueBytes = buffer.toByteArray();
      // For a zero length, the method returns early and neither valueBytes nor bytesRead is
      // changed.
      bytesRead = res;
    }
    catch (Exception exc) {
      throw new LoadException( exc.getClass().getName() + ": " + exc.getMessage() );
    }
  }

  /**
   * Writes the Tag which corresponds to the Data Element to the output stream specified in the input parameter.
   * 
   * @param mos Stream where the Data Element will be written.
   * 
   * @return number of bytes written to the stream.
   * 
   * @throws ReadException Problem affecting the writing of the Tag.
   */
  public long writeTag(OutputStream mos) throws ReadException {
    long written = 0;
    int i = 0;
    int num = 0;

    try {
      // We check that the proper number of tokens exists within the tag
      StringTokenizer lector = new StringTokenizer(tag, ",");
      // The tag must be exactly "group,element". Each half is hex and is written as 16 bits, so
      // the upper bits are dropped.
      if ( lector.countTokens() != 2 ) {
        throw new ReadException("The tag has an abnormal format");
      }

      // Write the Tag of this Data Element
      String group = lector.nextToken();
      String element = lector.nextToken();
      i = Integer.parseInt(group, 16);
      num = Integer.parseInt(element, 16);
      if ( TransferSyntax.isNotDeflated(byteOrder) ) {
        mos.write(i & 0x000000FF);
        mos.write( ( i >> 8 ) & 0x000000FF );
      }
      else {
        mos.write( ( i >> 8 ) & 0x000000FF );
        mos.write(i & 0x000000FF);
      }
      written = written + 2;
      if ( TransferSyntax.isNotDeflated(byteOrder) ) {
        mos.write(num & 0x000000FF);
        mos.write( ( num >> 8 ) & 0x000000FF );
      }
      else {
        mos.write( ( num >> 8 ) & 0x000000FF );
        mos.write(num & 0x000000FF);
      }
      written = written + 2;

    }
    catch (ReadException exc) {
      // This is rethrown as-is so that its message is not wrapped a second time by the generic
      // handler.
      throw exc;
    }
    catch (Exception e) {
      throw new ReadException( e.getMessage() );
    }

    return written;
  }

  public abstract String getValue();

  public String getDisplayValue() {
    return getValue();
  }

  public abstract boolean setValueString(String temp);

  public abstract long writeTo(OutputStream mos) throws ReadException;

  public void appendDescription(StringBuilder sb, int level) {
    for (int i = 0 ; i < level ; i++) {
      sb.append("  ");
    }
    sb.append(tag);
    sb.append(" [");
    sb.append(DicomDictionary.getName(tag));
    sb.append("], ");
    sb.append("VR: ");
    sb.append(vr);
    sb.append(", VL: ");
    sb.append(valueLength);
    sb.append(", offset: ");
    sb.append(getOffset());
    sb.append(" --> value: ");
    // getValue on subclasses can return the raw decoded bytes, so binary values may add
    // unprintable characters.
    sb.append(getValue());
  }
}
