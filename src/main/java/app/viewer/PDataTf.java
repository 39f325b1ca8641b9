/*
 * Holds a list of presentation data values behind a 6-byte header of type, zero and 32-bit
 * big-endian length. addPdv grows length by each value's length plus its 4-byte length field,
 * which is exactly what the value's own write emits, so the header matches the bytes that follow.
 * read parses values until the declared length is consumed, and write emits the header and then
 * each value in order.
 */
package app.viewer;

import java.io.OutputStream;
import java.util.Vector;

public class PDataTf extends PduItem {
	private Vector pdvs = null;

	public PDataTf(Association peer) {
		super();
		this.peer = peer;
		name = "P-DATA-TF";
	}
	
	public PDataTf(Association peer, int type) {
		super();
		this.peer = peer;
		this.type = type;
		name = "P-DATA-TF";
	}
	
	/**
	 * Clearing the values resets length to 0, so later addPdv calls start a fresh count.
	 */
	public void reset() {
		this.type = 4;
		this.length = 0;
		if(pdvs != null)
			pdvs.removeAllElements();
	}

	public void addPdv(PresentationDataValue pdv) {
		if(pdv == null) return;

		if(pdvs == null)
			pdvs = new Vector();

		pdvs.addElement(pdv);

		// For example, a value carrying 10 data bytes has length 11 because its flags byte is
		// counted, so 15 is added here and its write emits 15 bytes.
		length += (4+pdv.getLength());
	}

	public int getPdvCount() {
		if(pdvs == null)
			return 0;
		return pdvs.size();
	}

	public PresentationDataValue getPdv(int i) {
		if(pdvs == null)
			return null;
		if(i >= pdvs.size())
			return null;

		return (PresentationDataValue)pdvs.elementAt(i);
	}

	@Override
	public int read(CaptureInputStream is) {
		int offset = 0;
		byte[] buf = new byte[1024];
	
		try {
			if(type == 0) {
				int ret = (is).read(buf,0,6);
				if(ret != 6)
					return -1;
		
				type = buf[offset++]&0xff;
			}
			else {
				offset ++;
				if(is.read(buf,1,5) != 5)
					return -1;
			}
				
	
			offset ++;
	
			length = (buf[offset]<<24)&0xFF000000;
			offset ++;
			length |= ((buf[offset]<<16)&0xFF0000);
			offset ++;
			length |= ((buf[offset]<<8)&0xFF00);
			offset ++;
			length |= (buf[offset]&0xFF);
			offset ++;
	
			PresentationDataValue pdv = null;
			// offset counts the 6 header bytes, so the loop ends once the values read cover
			// length. Each value's read returns 4 + its length.
			while(offset-6 < length) {
				pdv = new PresentationDataValue();
				int ret = pdv.read(is);
				if(ret == -1)
					return -1;

				if(pdv.isCommand()) {
				}
				else {
				}
			
				if(pdv.isLast()) {
				}
				else {
				}

				offset += ret;

				if(pdvs == null)
					pdvs = new Vector();

				pdvs.addElement(pdv);
			}
		}
		catch(Exception e) {
			return -1;
		}

		return offset;
	}

	@Override
	public int write(OutputStream os) {
		int offset = 0;
		byte[] buf = new byte[1024];

		buf[offset++] = (byte)(type&0xff);
		buf[offset++] = (byte)(0x00);
	
		buf[offset++] = (byte)((length>>24)&0xff);
		buf[offset++] = (byte)((length>>16)&0xff);
		buf[offset++] = (byte)((length>>8)&0xff);
		buf[offset++] = (byte)(length&0xff);
	
		try {
			os.write(buf,0, offset);
	
			int len = -1;
			for(int i=0;i<getPdvCount();i++) {
				len = getPdv(i).write(os);
				if(len == -1)
					return -1;
				offset += len;
			}
	
			return offset;
		}
		catch(Exception e) {
			return -1;
		}
	}
}
