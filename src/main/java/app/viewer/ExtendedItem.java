/*
 * Writes and reads a record made of the usual 4-byte type/length header, a 16-bit big-endian name
 * length, the name bytes and two flag bytes. read fills every field from the stream. write emits
 * the current fields as they stand, since nothing here derives length or nameLength from name.
 */
package app.viewer;

import java.io.OutputStream;

public class ExtendedItem {
	private int type = 0;
	private int length = 0;
	private int nameLength = 0;
	private String name = "";
	private boolean primaryFlag = false;
	private boolean secondaryFlag = false;

	public ExtendedItem() {};

	public ExtendedItem(int type) {
		this.type = type;
	}

	public int write(OutputStream os) {
		int offset = 0;
		byte[] buf = new byte[1024];
	
		buf[offset++] = (byte)(type&0xff);
		buf[offset++] = 0;
		buf[offset++] = (byte)((length>>8)&0xff);
		buf[offset++] = (byte)(length&0xff);
	
		buf[offset++] = (byte)((nameLength>>8)&0xff);
		buf[offset++] = (byte)(nameLength&0xff);
		for(int k=0;k<nameLength;k++)
			buf[offset++] = (byte)(name.charAt(k)&0xff);
	
		buf[offset++] = (byte)(primaryFlag? 1:0);
		buf[offset++] = (byte)(secondaryFlag? 1:0);
	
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
				// The fixed part read up front is 6 bytes: the header plus the name-length pair.
				if(is.read(buf,0,6) != 6)
					return -1;
				type = buf[offset++]&0xff;
			}
			else {
				offset += 1;
				if(is.read(buf,1,5) != 5)
					return -1;
			}
			offset ++;
	
			length = (buf[offset]<<8)&0xFF00;
			offset ++;
			length |= buf[offset]&0xFF;
			offset ++;
	
			nameLength = (buf[offset]<<8)&0xFF00;
			offset ++;
			nameLength |= buf[offset]&0xFF;
			offset ++;
	
			if(is.read(buf,0,nameLength) != nameLength)
				return -1;
			name = new String(buf,0,nameLength);
			offset += nameLength;
	
			if(is.read(buf,0,2) != 2)
				return -1;
			// A flag is true only when its byte is exactly 1; any other value reads as false.
			primaryFlag = (buf[0]&0xFF)==1? true:false;
			secondaryFlag = (buf[1]&0xFF)==1? true:false;
			offset += 2;
		}
		catch(Exception e) {
			return -1;
		}

		return offset;
	}
}
