/*
 * Holds the values of an "FD" element as a double array. setValueString parses backslash-separated
 * text and sets valueLength to 8 bytes per value, and getValue joins the values back into that
 * text. readValue decodes valueLength bytes from a stream, and writeTo emits the tag, the VR when
 * explicit, the length and then the 8-byte values. When TransferSyntax.isNotDeflated(byteOrder) is
 * true, each value's bytes are reversed from DataOutputStream/DataInputStream order; otherwise
 * they pass through big-endian. writeTo loops valueLength/8 times over values, so the two must
 * agree.
 */
package app.viewer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This class implements a data element with VR "FD"
 */
public class DoubleValue extends DicomElement
{
  /**
   * Null until setValueString or readValue assigns it; after a full read its length equals
   * valueLength/8.
   */
  double[] values;
  
  public DoubleValue()
  {
    vr = "FD";
  }
  
  /**
   * Set every value to 0
   */
  @Override
  public void normalizeValue()
  {
    if(values != null)
    {
      for(int i = 0; i < values.length; i++) values[i] = 0;
    }
  }

  /**
   * Decode a string into an array of doubles by splitting the string at backslashes.
   */
  @Override
  public boolean setValueString(String value)
  {
    RuntimeException rte = null;
    String[] valueList;
    // An empty string gives zero values, because "".split would yield one empty item that
    // parseDouble rejects. For example, "1.5\2" gives two values and valueLength 16.
    if(value.length() > 0) valueList = value.split("\\\\"); else valueList = new String[0];
    double[] doubleValues = new double[valueList.length];
    try
    {
      for(int i = 0; i < valueList.length; i++)
      {
        doubleValues[i] = Double.parseDouble(valueList[i]);
      }
      // values and valueLength change only after every item parses, so a parse failure leaves the
      // previous state intact.
      values = doubleValues;
      valueLength = 8*valueList.length;
      return true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Create a string representation of this element's value
   */
  @Override
  public String getValue()
  {
    String result = "";
    for(int i = 0; i < values.length; i++)
    {
      result += values[i];
      if(i != values.length-1) result += "\\"; // add delimiter, unless this is the last item
    }
    return result;
  }
  
  public double[] getValues()
  {
    return values;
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
      // Explicit VR writes the 2-character VR and then a 2-byte length; implicit VR writes only a
      // 4-byte length.
      if(TransferSyntax.isExplicitVr(byteOrder))
      {
        // write VR
        os.write((int) 'F');
        os.write((int) 'D');
        bytesWritten += 2;
        
        // write rest of the header
        if( TransferSyntax.isNotDeflated(byteOrder) )
        {
          // Low byte first, so valueLength 16 is written as 0x10 0x00.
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
      
      DataOutputStream dos;
      // The loop count comes from valueLength, not values.length.
      for(long i = 0; i < valueLength/8; i++)
      {
        // DataOutputStream writes big endian, so for little endian the bytes are written in reverse order.
        if(TransferSyntax.isNotDeflated(byteOrder))
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          dos = new DataOutputStream(baos);
          dos.writeDouble(values[(int)i]);
          byte[] buffer = baos.toByteArray();
          // writeDouble emits exactly 8 bytes, and this check keeps the fixed indices below in
          // range.
          if(buffer.length != 8) throw new ReadException("Unexpected double length");
          // Writing the big-endian buffer from last to first produces little-endian output.
          os.write(buffer[7]);
          os.write(buffer[6]);
          os.write(buffer[5]);
          os.write(buffer[4]);
          os.write(buffer[3]);
          os.write(buffer[2]);
          os.write(buffer[1]);
          os.write(buffer[0]);
        }
        else // big endian - just write it directly to the DataOutputStream
        {
          dos = new DataOutputStream(os);
          dos.writeDouble(values[(int)i]);
        }
        bytesWritten += 8;
      }
    }
    catch(Exception e)
    {
      throw new ReadException(e.getMessage());
    }
    return bytesWritten;
  }

  @Override
  public void readValue(CaptureInputStream stream) throws LoadException
  {
    long bytesProcessed = 0;
    int i = 0;
    // A zero length yields an empty array and consumes nothing from the stream.
    if(valueLength == 0) // null values
    {
      values = new double[0];
      return;
    }
    
    // A length that is not a multiple of 8 skips the value bytes and records the skipped count in
    // bytesRead. valueLength is then reset to 0, so a later writeTo emits an empty value.
    if(valueLength % 8 != 0) // invalid value, try to skip it
    {
      values = new double[0];
      try
      {
        bytesRead = stream.skip(valueLength);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      valueLength = 0;
      return;
    }
    
    long count = valueLength/8;
    // The count must fit an int array index.
    if(count < 0 || count > Integer.MAX_VALUE) throw new LoadException("Invalid value length for data element "+this.tag);
    // the array grows as values are actually read from the stream
    values = new double[(int)Math.min(count, 1024)];
    try
    {
      while(bytesProcessed < valueLength)
      {
        if(i == values.length) values = Arrays.copyOf(values, (int)Math.min(count, 2L*values.length));
        if(TransferSyntax.isNotDeflated(byteOrder))
        {
          byte[] value = new byte[8];
          byte[] backwards_value = new byte[8];
          // A short read throws, and the catch below rewraps it with the exception's class name in
          // front.
          int num = stream.read(value, 0, 8);
          if(num != 8) throw new LoadException("Unable to read the whole VALUE field for data element "+this.tag);
          for(int bufferCounter = 0; bufferCounter < num; bufferCounter++) // reverse the bytes to big-endian
          {
            backwards_value[bufferCounter] = value[(7-bufferCounter)];
          }
          ByteArrayInputStream bais = new ByteArrayInputStream(backwards_value);
          DataInputStream dis = new DataInputStream(bais);
          values[i++] = dis.readDouble();                         // read the double value
          bytesProcessed += 8;
        }
        else
        {
          // readDouble reads 8 bytes straight from the stream in big-endian order.
          DataInputStream dis = new DataInputStream(stream);      // big-endian
          values[i++] = dis.readDouble();                         // read the double value
          bytesProcessed += 8;
        }
      }
      // bytesRead is set only after every value has been read.
      bytesRead = bytesProcessed;
    }
    catch(Exception e)
    {
      throw new LoadException( e.getClass().getName()+": "+e.getMessage() );
    }
  }
}
