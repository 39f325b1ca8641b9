package app.viewer;

import java.io.OutputStream;

/**
 * This class implements a data element with VR "IS"
 */
public class IntegerStringValue extends DicomElement
{
  public IntegerStringValue()
  {
    vr = "IS";
  }
  
  /**
   * Replace trailing null byte(s) with space bytes
   */
  @Override
  public void normalizeValue()
  {
    fillWithSpaces();
  }

  /**
   * Set the numeric string. Each backslash-separated value must be at most
   * twelve (12) characters long and parse as an integer; otherwise false is returned.
   */
  @Override
  public boolean setValueString(String value)
  {
    // The bytes are stored before validation, so even when false is returned the new text is kept
    // and will be written.
    valueBytes = encodeString(value, (byte) ' ');
    valueLength = valueBytes.length;

    String[] valueList = value.split("\\\\");
    for(int i = 0; i < valueList.length; i++)
    {
      String temp = valueList[i];
      // Empty entries between backslashes are allowed and skip both checks.
      if(temp.length() > 0)
      {
        if(temp.length() > 12) return false;
        try
        {
          // Parsed only to validate; the stored form is the original text.
          Integer.parseInt(temp);
        }
        catch(Exception e)
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Return the decoded text string for this element
   */
  @Override
  public String getValue()
  {
    if(valueBytes == null) return "";
    // trim drops the padding spaces added when the text was encoded.
    return (new String(valueBytes)).trim();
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
        os.write((int) 'I');
        os.write((int) 'S');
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
        // Writes exactly valueLength bytes, so valueBytes must be at least that long.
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
