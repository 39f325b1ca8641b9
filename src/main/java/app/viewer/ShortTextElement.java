/*
 * Models a short-text (ST) element: text is encoded through the base class with a space (0x20) pad
 * byte, and writeTo emits tag, optional VR, length and value bytes in the layout the transfer
 * syntax selects.
 */
package app.viewer;

import java.io.OutputStream;

public class ShortTextElement extends DicomElement {

	public ShortTextElement() {
		super();
		this.vr="ST";
	}
			
	@Override
	public void normalizeValue() { this.fillWithSpaces(); }

	@Override
	public boolean setValueString(String value) {
		// Bytes and valueLength are stored before validation, so a value over 1024 characters is
		// kept even though false is returned.
		this.valueBytes = this.encodeString(value, (byte)0x20);
		this.valueLength = valueBytes.length;
		
		// Validate
		if (value.length()>1024) return false;
		return true;
	}

	@Override
	public String getValue() {
		if (this.valueBytes==null) return "";
		return this.decodeString(this.valueBytes);
	}

	@Override
	public long writeTo(OutputStream os) throws ReadException {
		long totalLength=0;
		
		try {

			totalLength+=this.writeTag(os);
			
			// Explicit VR writes "ST" and a 2-byte length; implicit VR writes only a 4-byte
			// length. Example: a 10-byte value in explicit little endian gives 'S','T',0x0A,0x00.
			if (TransferSyntax.isExplicitVr(this.byteOrder)) {
				// Write VR
				os.write('S');
				os.write('T');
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
			
			if (this.valueBytes!=null) {
				os.write(this.valueBytes, 0, (int)this.valueLength);
				totalLength+=this.valueLength;
			}
			
		} catch (Exception e) { throw new ReadException(e.getMessage()); }

	
		return totalLength;
	}

}
