/*
 * Holds a text element with VR "UC", encoded through the base class with a space pad byte and
 * accepted without validation. Its explicit-VR header carries 2 reserved bytes and a 4-byte
 * length. getTotalLength counts the same layout, so sizes summed by a containing sequence item
 * match what writeTo emits.
 */
package app.viewer;

import java.io.OutputStream;

public class UnlimitedTextElement extends DicomElement {

	public UnlimitedTextElement() {
		super();
		this.vr="UC";
	}
		
	@Override
	public void normalizeValue() { this.fillWithSpaces(); }

	@Override
	public long getTotalLength() { 
		// Example: a 20-byte value is 4+8+20 = 32 bytes with explicit VR and 4+4+20 = 28 with
		// implicit VR.
		long totalLength=4; //Tag
		
		if (TransferSyntax.isExplicitVr(this.byteOrder)) {
			totalLength+=8; // VR + Reserved + VL
		}
		else totalLength+=4; // VL
		
		totalLength+=this.valueLength;
		return totalLength;
	}
	
	@Override
	public boolean setValueString(String value) {
		// Any string is accepted; only the stored bytes and length change.
		this.valueBytes = this.encodeString(value, (byte)0x20);
		this.valueLength = valueBytes.length;
		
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
			
			// Explicit VR layout: "UC", two zero reserved bytes, then a 4-byte length, matching
			// the 12-byte header counted in getTotalLength.
			if (TransferSyntax.isExplicitVr(this.byteOrder)) {
				// Write VR
				os.write('U');
				os.write('C');
				totalLength+=2;		
				// Write reserved
				os.write(0);
				os.write(0);
				totalLength+=2;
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
			// Write VL
			else {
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
			
			// With no bytes only the header is written; otherwise exactly valueLength bytes of the
			// array follow.
			if (this.valueBytes!=null) {
				os.write(this.valueBytes, 0, (int)this.valueLength);
				totalLength+=this.valueLength;
			}
			
		} catch (Exception e) { throw new ReadException(e.getMessage()); }

		return totalLength;
	}

}
