/*
 * Uses the same text record as the other string items: a 4-byte header of type, zero and 16-bit
 * big-endian length, followed by the text bytes. reset picks the type code, and setText sets
 * length to the character count.
 */
package app.viewer;

import java.io.OutputStream;

public class ImplementationItem {
	private int type = 0;
	private int length = 0;
	private String text = "";

	public ImplementationItem() {};

	public ImplementationItem(int type) {
		this.type = type;
	}

	public void reset() {
		this.type = 0x52;
		this.length = 0;
	}

	public int getLength() {
		return length;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		length = this.text.length();
	}

	public int write(OutputStream os) {
		int offset = 0;
		// The buffer is sized exactly to header plus text, so length must match the text held,
		// which setText ensures.
		byte[] buf = new byte[4 + length];

		buf[offset++] = (byte)(type&0xff);
		buf[offset++] = 0;
		buf[offset++] = (byte)((length>>8)&0xff);
		buf[offset++] = (byte)(length&0xff);
		for(int k=0;k<length;k++)
			buf[offset++] = (byte)(text.charAt(k)&0xff);

		try {
			os.write(buf,0,offset);
			return offset;
		}
		catch(Exception e) {
			return -1;
		}
	}

	public int read(CaptureInputStream is) {
		int offset = 0;
		byte[] buf = new byte[1024];

		try {
			if(type == 0) {
				if(is.read(buf,0,4) != 4)
					return -1;
				type = buf[offset++]&0xff;
			}
			else {
				offset ++;
				if(is.read(buf,1,3) != 3)
					return -1;
			}
			offset ++;
	
			length = (buf[offset]<<8)&0xFF00;
			offset ++;
			length |= buf[offset]&0xFF;
			offset ++;
	
			if(is.read(buf,0,length) != length)
				return -1;
			text = new String(buf,0,length);
			offset += length;
		}
		catch(Exception e) {
			return -1;
		}

		return offset;
	}
}
