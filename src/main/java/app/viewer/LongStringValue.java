package app.viewer;

import java.io.OutputStream;

/**
 * This class implements a data element containing an ASCII string in DICOM Long String format
 */
public class LongStringValue extends DicomElement
{
  public LongStringValue()
  {
    vr = "LO";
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
   * Set the string; returns false if any backslash-separated value is longer than 64 characters
   */
  @Override
  public boolean setValueString(String value)
  {
    // The bytes are stored before the length check, so a value over 64 characters is still kept
    // and written even though false is returned.
    valueBytes = encodeString(value, (byte) ' ');
    valueLength = valueBytes.length;

    String[] valueList = value.split("\\\\");
    for(int i = 0; i < valueList.length; i++)
    {
      String temp = valueList[i];
      if(temp.length() > 0)
      {
        // The limit is on characters per backslash-separated value, not on the encoded byte count.
        if(temp.length() > 64) return false;
      }
    }
    return true;
  }
  
  @Override
  public String getValue()
  {
    if(valueBytes == null) return "";
    // trim removes the padding spaces added by encoding.
    return decodeString(valueBytes).trim();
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
        os.write((int) 'O');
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
