/*
 * Represents one presentation data value: a 32-bit big-endian length, a flags byte, then length -
 * 1 data bytes, so length counts the flags byte too. setData derives length from the array, and
 * read and write both return 4 + length on success when data is present.
 */
package app.viewer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class PresentationDataValue {
	private int length = 0;
	private int flags = 0;
	private byte[] data = null;

	public PresentationDataValue() {};
	
	public int getLength() {
		return length;
	}

	public int getFlags() {
		return flags;
	}

	public byte[] getData() {
		return data;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setData(byte[] data) {
		this.data = data;
		this.length = this.data.length+1;
	}

	public boolean isCommand() {
		if(data == null)
			return false;
		if((data[0]&0x01) != 0)
			return true;
		return false;
	}

	public boolean isLast() {
		if(data == null)
			return false;
		if((data[0]&0x02) != 0)
			return true;
		return false;
	}

	public int read(CaptureInputStream is) {
		int offset = 0;
		byte[] buf = new byte[1024];

		try {
			int ret = is.read(buf,0,5);
			if(ret != 5)
				return -1;
	
			length = (buf[offset]<<24)&0xFF000000;
			offset++;
			length |= (buf[offset]<<16)&0xFF0000;
			offset++;
			length |= (buf[offset]<<8)&0xFF00;
			offset++;
			length |= buf[offset]&0xFF;
			offset++;
	
			flags = buf[offset++]&0xFF;
	
			// A length below 1 cannot hold the flags byte, so it is rejected.
			if(length < 1)
				return -1;
	
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int remaining = length-1;
			// Data longer than the 1024-byte buffer is read in chunks and gathered; for example,
			// 2500 bytes are read as 1024, 1024 and 452.
			while(remaining > 0) {
				int n = Math.min(remaining, buf.length);
				ret = is.read(buf,0,n);
				if(ret != n)
					return -1;
				bos.write(buf,0,n);
				remaining -= n;
			}
			data = bos.toByteArray();
			offset += length-1;
		}
		catch(Exception e ) {
			return -1;
		}

		return offset;
	}

	public int write(OutputStream os) {
		int offset = 0;
		byte[] buf = new byte[1024];

		buf[offset++] = (byte)((length>>24)&0xff);
		buf[offset++] = (byte)((length>>16)&0xff);
		buf[offset++] = (byte)((length>>8)&0xff);
		buf[offset++] = (byte)(length&0xff);
	
		buf[offset++] = (byte)(flags&0xff);
	
		try {
			os.write(buf,0,offset);
			// With no data, only the 5 header bytes are written, whatever length says.
			if(data != null) {
				os.write(data,0,length-1);
				offset += length-1;
			}
	
			return offset;
		}
		catch(Exception e ) {
			return -1;
		}
	}
}
