/*
 * Carries one 32-bit number in a record: the 4-byte type/length header followed by the value in
 * big-endian order. reset sets the type code and a length of 4, which is the value's size, and
 * read always consumes 8 bytes.
 */
package app.viewer;

import java.io.OutputStream;

public class MaxLengthItem {
	private int type = 0;
	private int length = 0;
	private int value = 0;

	public MaxLengthItem() {};

	public MaxLengthItem(int type) {
		this.type = type;
	}

	public void reset() {
		this.type = 0x51;
		this.length = 4;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int len) {
		this.value = len;
	}

	public int write(OutputStream os) {
		int offset = 0;
		byte[] buf = new byte[1024];

		buf[offset++] = (byte)(type&0xff);
		buf[offset++] = (byte)0x00;
		buf[offset++] = (byte)((length>>8)&0xff);
		buf[offset++] = (byte)(length&0xff);
		
		// The most significant byte goes first; for example, 16384 is written as 00 00 40 00.
		buf[offset++] = (byte)((value>>24)&0xff);
		buf[offset++] = (byte)((value>>16)&0xff);
		buf[offset++] = (byte)((value>>8)&0xff);
		buf[offset++] = (byte)(value&0xff);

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
				if(is.read(buf,0,8) != 8)
					return -1;
				type = buf[offset++]&0xff;
			}
			else {
				offset ++;
				if(is.read(buf,1,7) != 7)
					return -1;
			}
			offset ++;
	
			length = (buf[offset]<<8)&0xFF00;
			offset ++;
			length |= buf[offset]&0xFF;
			offset ++;
	
			// Each byte is shifted and then masked so that a negative byte does not spread its
			// sign bits into higher positions.
			value = (buf[offset]<<24)&0xFF000000;
			offset ++;
			value |= ((buf[offset]<<16)&0xFF0000);
			offset ++;
			value |= ((buf[offset]<<8)&0xFF00);
			offset ++;
			value |= (buf[offset]&0xFF);
			offset ++;
		}
		catch(Exception e) {
			return -1;
		}

		return offset;
	}
}
