/*
 * Holds signed 16-bit (SS) values, parsed from and formatted as a backslash-separated string, and
 * reads and writes them as 2-byte values in the byte order chosen by the transfer syntax.
 * setValueString keeps valueLength at twice the value count, and readValue sizes the array from
 * the declared length.
 */
package app.viewer;

import java.io.OutputStream;
import java.util.Arrays;

public class SignedShortElement extends DicomElement {

	private short[] values;
	
	public SignedShortElement() {
		super();
		this.vr="SS";
	}
			
	@Override
	public void normalizeValue()		
	{
		// Zeroes every value but keeps the count and valueLength.
		if ( this.values != null ) 
		{
			for ( int i=0; i<this.values.length; i++ ) 
			{
				this.values[i] = (short)0;
			}
		}
	}
	
	@Override
	public boolean setValueString(String value) {
		
		String[] tokens = null;
		
		// An empty string gives zero values and length 0; otherwise the string splits on single
		// backslashes. Example: "-3\7" gives {-3, 7} and valueLength 4.
		if ( value.length() > 0 ) tokens = value.split("\\\\");
		else tokens = new String[0];
		
		short[] ivalues = new short[tokens.length];
				
		// Convert to short
		try {
			for(int i=0;i<tokens.length;i++) {
				ivalues[i] = (short)Short.parseShort(tokens[i]);
			}	
			// Values and length change only when every token parses; a bad or out-of-range token
			// such as 40000 leaves the earlier state and returns false.
			this.values=ivalues;
			this.valueLength = tokens.length*2;
		} catch (Exception e) {	
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	@Override
	public String getValue() {
		// Joins values with a backslash, the reverse of setValueString; values must already be
		// set.
		String v = "";		
		for(int i=0;i<this.values.length;i++)
		{
			v += this.values[i];
			if ( i != this.values.length-1 ) v += "\\";
		}
		return v;
	}
	
	public short[] getValues()
	{
		return this.values;
	}
	

	@Override
	public long writeTo(OutputStream os) throws ReadException {
		long totalLength=0;
		
		try {
			
			totalLength+=writeTag(os);
			
			if (TransferSyntax.isExplicitVr(this.byteOrder)) {
				// Write VR
				os.write('S');
				os.write('S');
				totalLength+=2;
				// Write VL
				if (TransferSyntax.isNotDeflated(this.byteOrder)) {
					os.write(((int)this.valueLength & 0x000000FF));
					os.write(((int)this.valueLength & 0x0000FF00)>>8); 
				}
				else {
					os.write(((int)this.valueLength & 0x0000FF00)>>8); 
					os.write(((int)this.valueLength & 0x000000FF));
				}
				totalLength+=2;
			}
			else {
				// Write VL
				if (TransferSyntax.isNotDeflated(this.byteOrder)) {
					os.write(((int)this.valueLength & 0x000000FF));
					os.write(((int)this.valueLength & 0x0000FF00)>>8); 
					os.write(((int)this.valueLength & 0x00FF0000)>>16); 
					os.write(((int)this.valueLength & 0xFF000000)>>24); 
				}
				else {
					os.write(((int)this.valueLength & 0xFF000000)>>24); 
					os.write(((int)this.valueLength & 0x00FF0000)>>16); 
					os.write(((int)this.valueLength & 0x0000FF00)>>8); 
					os.write(((int)this.valueLength & 0x000000FF)); 
				}						
				totalLength+=4;
			}
			
			// Writes valueLength/2 values, low byte first when isNotDeflated is true; e.g. -2
			// (0xFFFE) goes out as FE FF.
			for(long i=0;i<this.valueLength/2;i++)
			{
				if (TransferSyntax.isNotDeflated(this.byteOrder)) {
					os.write((int)(this.values[(int)i] & 0x00FF));
					os.write((int)(this.values[(int)i] & 0xFF00) >> 8);
				}
				else {
					os.write((int)(this.values[(int)i] & 0xFF00) >> 8);
					os.write((int)(this.values[(int)i] & 0x00FF));
				}
				totalLength += 2;
			}
		} catch (Exception e) { throw new ReadException(e.getMessage()); }
		
		return totalLength;
	}

	@Override
	public void readValue(CaptureInputStream cu) throws LoadException {
		int nb = 0;
		byte b[] = new byte[2];	
		long totalLength=0;

		// Zero length yields an empty array without touching the stream.
		if (this.valueLength==0) {
			this.values = new short[0];
			return;
		}
	
		// The length must be even, and its value count must fit in an int.
		if (this.valueLength<0 || this.valueLength%2!=0 || this.valueLength/2>Integer.MAX_VALUE) throw new LoadException("Abnormal value length");

		int count = (int)(this.valueLength/2);
		// Grow the array as values are actually read instead of trusting the declared length
		short[] buffer = new short[Math.min(count, 4096)];
		this.values = buffer;
		
		try {
			int i=0;
			while (totalLength < this.valueLength) {
				// Read 2 bytes
				int nbf = cu.read(b, 0, 2);
				// A short read aborts; the catch below rewraps it with the class name prefixed.
				if (nbf!=2) throw new LoadException("Unable to read the whole VALUE field for data element "+this.tag+"");

				totalLength += nbf;						
				
				if (i == buffer.length) {
					buffer = Arrays.copyOf(buffer, (int)Math.min((long)count, (long)buffer.length*2));
					this.values = buffer;
				}
				
				// Valuable svalue conversion
				if ( TransferSyntax.isNotDeflated(this.byteOrder) )
				{
					// The two bytes combine into a signed short: FE FF little endian gives 0xFFFE,
					// which is -2.
					this.values[i++] = (short)((b[1] << 8 & 0xFF00) | (b[0] & 0xFF));
				}
				else
				{
					this.values[i++] = (short)((b[0] << 8 & 0xFF00) | (b[1] & 0xFF));
				}
			}
		
			// Because growth is capped at count, the array is exactly count long once the loop
			// completes.
			this.bytesRead = totalLength;
		} catch (Exception e) { throw new LoadException(e.getClass().getName()+": "+e.getMessage()); }
	}

}
