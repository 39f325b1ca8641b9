package app.viewer;

import java.io.OutputStream;

/**
 * This class implements a data element containing an ASCII string in DICOM Long Text format
 */
public class LongTextValue extends DicomElement
{
  public LongTextValue()
  {
    vr = "LT";
  }

  /**
   * Replace trailing null bytes with space bytes
   */
  @Override
  public void normalizeValue()
  {
    fillWithSpaces();
  }
  
  /**
   * Set the string; returns false if it is longer than 10240 characters
   */
  @Override
  public boolean setValueString(String value)
  {
    // The bytes are stored before the length check, so text over 10240 characters is still kept
    // even when false is returned.
    valueBytes = encodeString(value, (byte) ' ');
    valueLength = valueBytes.length;
    
    // The whole string is measured with no backslash splitting, so a backslash is ordinary text
    // here.
    if(value.length() > 10240) return false;
    return true;
  }

  /**
   * Return the decoded text string for this element
   */
  @Override
  public String getValue()
  {
    if(valueBytes == null) return "";
    // Unlike the other string types, the result is not trimmed, so leading spaces remain.
    return decodeString(valueBytes);
  }

  /**
   * Write this element to the output stream
   */
  @Override
  public long writeTo(OutputStream os) throws ReadException
  {
    long bytesWritten = 0;
    try
    {
      bytesWritten += writeTag(os);
      if(TransferSyntax.isExplicitVr(byteOrder))
      {
        // write VR
        os.write((int) 'L');
        os.write((int) 'T');
        bytesWritten += 2;
        
        // write rest of the header
        if( TransferSyntax.isNotDeflated(byteOrder) )
        {
          os.write( (int) (valueLength)       & 0x00FF );
          os.write( (int) (valueLength >>  8) & 0x00FF );
        }
        else
        {
          os.write( (int) (valueLength >>  8) & 0x00FF );
          os.write( (int) (valueLength)       & 0x00FF );
        }
        bytesWritten += 2;
      }
      else
      {
        if( TransferSyntax.isNotDeflated(byteOrder) )
        {
          os.write( (int) (valueLength)       & 0x00FF );
          os.write( (int) (valueLength >>  8) & 0x00FF );
          os.write( (int) (valueLength >> 16) & 0x00FF );
          os.write( (int) (valueLength >> 24) & 0x00FF );
        }
        else
        {
          os.write( (int) (valueLength >> 24) & 0x00FF );
          os.write( (int) (valueLength >> 16) & 0x00FF );
          os.write( (int) (valueLength >>  8) & 0x00FF );
          os.write( (int) (valueLength)       & 0x00FF );
        }
        bytesWritten += 4;
      }
      if(valueBytes != null)
      {
        // Writes exactly valueLength bytes, so valueBytes and valueLength must stay in step.
        os.write(valueBytes, 0, (int)valueLength); // write the element value
        bytesWritten += valueLength;
      }
    }
    catch(Exception e)
    {
      throw new ReadException(e.getMessage());
    }
    return bytesWritten;
  }
}
