package app.viewer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This class implements a data element with VR "FL"
 */
public class FloatValue extends DicomElement
{
  float[] values;
  
  public FloatValue()
  {
    vr = "FL";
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
   * Decode a string into an array of floats by splitting the string at backslashes.
   */
  @Override
  public boolean setValueString(String value)
  {
    RuntimeException rte = null;
    String[] valueList;
    if(value.length() > 0) valueList = value.split("\\\\"); else valueList = new String[0];
    float[] floatValues = new float[valueList.length];
    try
    {
      for(int i = 0; i < valueList.length; i++)
      {
        floatValues[i] = Float.parseFloat(valueList[i]);
      }
      // values and valueLength change only after every entry parses, so a failure keeps the old
      // value.
      values = floatValues;
      valueLength = 4*valueList.length;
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
    if(values == null) return result;
    for(int i = 0; i < values.length; i++)
    {
      result += values[i];
      if(i != values.length-1) result += "\\"; // add delimiter, unless this is the last item
    }
    return result;
  }
  
  public float[] getValues()
  {
    return values;
  }
  
  /**
   * Sets the value for this element.
   * @param values  The array of float values which make up the element's data field
   */
  public void setValues(float[] values)
  {
    // A null array clears the value and sets the length to 0, so writeTo emits a header with no
    // value bytes.
    if(values == null)
    {
      this.values = null;
      valueLength = 0;
      return;
    }
    
    valueLength = 4*values.length;
    // Takes a copy, so later changes to the caller's array do not alter this element.
    this.values = new float[values.length];
    for(int i = 0; i < this.values.length; i++) this.values[i] = values[i];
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
        os.write((int) 'F');
        os.write((int) 'L');
        bytesWritten += 2;
        
        // write rest of the header
        if( TransferSyntax.isNotDeflated(byteOrder) )
        {
          // The explicit-VR header holds a 2-byte length, so only the low 16 bits are written.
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
      // The value count comes from valueLength, so it must match values.length.
      for(long i = 0; i < valueLength/4; i++)
      {
        // DataOutputStream writes big endian, so for little endian the bytes are written in reverse order.
        if(TransferSyntax.isNotDeflated(byteOrder))
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          dos = new DataOutputStream(baos);
          dos.writeFloat(values[(int)i]);
          byte[] buffer = baos.toByteArray();
          // Guards the byte reversal below, which assumes exactly 4 bytes per float.
          if(buffer.length != 4) throw new ReadException("Unexpected float length");
          os.write(buffer[3]);
          os.write(buffer[2]);
          os.write(buffer[1]);
          os.write(buffer[0]);
        }
        else // big endian - just write it directly to the DataOutputStream
        {
          dos = new DataOutputStream(os);
          dos.writeFloat(values[(int)i]);
        }
        bytesWritten += 4;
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
    if(valueLength == 0) // null values
    {
      values = new float[0];
      return;
    }
    
    // A length that is not a multiple of 4 cannot hold whole floats; the element is left empty and
    // its bytes are skipped to keep the stream aligned.
    if(valueLength % 4 != 0) // invalid value, try to skip it
    {
      values = new float[0];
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
    
    // These buffers are reused for every value; each read overwrites all 4 bytes.
    byte[] value = new byte[4];
    byte[] backwards_value = new byte[4];
    long count = valueLength/4;
    // Each FL value takes exactly 4 bytes, so 12 bytes gives 3 values; out-of-range counts are
    // rejected before allocation.
    if(count < 0 || count > Integer.MAX_VALUE) throw new LoadException("Invalid value length for data element "+this.tag);
    // the array grows as values are actually read from the stream
    values = new float[(int)Math.min(count, 1024)];
    try
    {
      while(bytesProcessed < valueLength)
      {
        // Doubles capacity up to count, e.g. 1024, 2048, ... so an overstated length cannot force
        // a large allocation ahead of the data.
        if(i == values.length) values = Arrays.copyOf(values, (int)Math.min(count, 2L*values.length));
        if(TransferSyntax.isNotDeflated(byteOrder))
        {
          int num = stream.read(value, 0, 4);
          // A short read means the field was cut off, so the element fails instead of holding
          // partial data.
          if(num != 4) throw new LoadException("Unable to read the whole VALUE field for data element "+this.tag);
          // Reverses the 4 little-endian bytes, since DataInputStream only reads big-endian.
          for(int bufferCounter = 0; bufferCounter < num; bufferCounter++) // reverse the bytes to big-endian
          {
            backwards_value[bufferCounter] = value[(3-bufferCounter)];
          }
          ByteArrayInputStream bais = new ByteArrayInputStream(backwards_value);
          DataInputStream dis = new DataInputStream(bais);
          values[i++] = dis.readFloat();                          // read the float value
          bytesProcessed += 4;
        }
        else
        {
          DataInputStream dis = new DataInputStream(stream);      // big-endian
          values[i++] = dis.readFloat();                          // read the float value
          bytesProcessed += 4;
        }
      }
      bytesRead = bytesProcessed;
    }
    catch(Exception e)
    {
      throw new LoadException( e.getClass().getName()+": "+e.getMessage() );
    }
  }
}
