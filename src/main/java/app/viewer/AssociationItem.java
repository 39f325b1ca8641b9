/*
 * Builds and parses a composite record. Its 4-byte header is followed by a result byte, a zero, a
 * reason byte and a zero, then an optional typed-string sub-item and any number of UID records.
 * length counts everything after the header, so reset starts it at 4, and addRecord and setSubItem
 * each add the child's length plus its own 4-byte header. write emits the fixed part and then
 * delegates to each child's write. read dispatches on each child's type byte and hands the stream
 * to that child.
 */
package app.viewer;

import java.io.OutputStream;
import java.util.Vector;

public class AssociationItem {
	private int type = 0;
	private int length = 0;
	private int result = 0;
	private int reason = 0;
	private TypedStringItem subItem = null;
	private Vector records = null;

	public AssociationItem() {
		subItem = null;
		records = null;
	}

	public AssociationItem(int type) {
		subItem = null;
		records = null;
		this.type = type;
	}

	public void reset() {
		this.type = 0x21;
		this.length = 4;
		this.reason = 0;
	}

	public int getRecordCount() {
		if(records == null)
			return 0;
		return records.size();
	}

	public UidItem getRecord(int i) {
		if(records == null)
			return null;
		if(i >= records.size())
			return null;
		return (UidItem)records.elementAt(i);
	}

	public TypedStringItem getSubItem() {
		return subItem;
	}

	public void setSubItem(TypedStringItem subItem) {
		if(subItem == null && this.subItem == null)
			return;

		// Replacing one sub-item with another changes length only by the size difference, since
		// the child header is already counted. For example, length 40 with a 10-char sub-item
		// becomes 45 when a 15-char one is set.
		if(subItem == null && this.subItem != null) {
			length -= (this.subItem.getLength()+4);
			this.subItem = null;
		}
		else if(subItem != null && this.subItem == null) {
			length += (subItem.getLength()+4);
		}
		else {
			length += (subItem.getLength()-this.subItem.getLength());
			this.subItem = null;
		}
		this.subItem = subItem;
	}

	public int getReason() {
		return reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void addRecord(UidItem record) {
		if(record == null)
			return;
		if(records == null)
			records = new Vector();

		records.addElement(record);

		length += (4+record.getLength());
	}

	public int getLength() {
		return length;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int r) {
		result = r;
	}

	public int write(OutputStream os) {
		int offset = 0;
		int ret = 0;
		byte[] buf = new byte[1024];
	
		buf[offset++] = (byte)(type&0xff);
		buf[offset++] = (byte)0x00;
		buf[offset++] = (byte)((length>>8)&0xff);
		buf[offset++] = (byte)(length&0xff);
	
		buf[offset++] = (byte)(result&0xff);
		buf[offset++] = (byte)0x00;
		buf[offset++] = (byte)(reason&0xff);
		buf[offset++] = (byte)0x00;
	
		try {
			os.write(buf,0,offset);
		} catch(Exception e) {
			e.printStackTrace();
			return -1;
		}
	
		if(subItem != null) {
			ret = subItem.write(os);
			if(ret == -1)
				return -1;
			else
				offset += ret;
		}
	
		if(records != null) {
			// Records are written in insertion order after the sub-item, so the returned count is
			// the 8 fixed bytes plus each child's total.
			for(int i=0;i<records.size();i++) {
				ret = ((UidItem)records.elementAt(i)).write(os);
				if(ret == -1)
					return -1;
				offset += ret;
			}
		}
	
		return offset;
	}

	public int read(CaptureInputStream is) {
		int offset = 0;
		int ret = 0;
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
	
			result = buf[offset++]&0xFF;
			offset ++;
	
			reason = buf[offset++]&0xFF;
			offset ++;
	
	
			UidItem recordItem = null;
			records = new Vector();
	
			// each sub-item starts with its type byte, read here before the item itself
			int type = 0;
			// offset includes the 4-byte header, so the loop stops once the bytes after the header
			// reach length. Each child's read counts the type byte taken here, because a non-zero
			// type makes it skip that byte.
			while(offset-4 < length) {
				ret = is.read(buf,0,1);
				if(ret != 1)
					return -1;
				type = buf[0]&0xFF;
	
				// Only types 0x30 and 0x40 are parsed, and a later 0x30 replaces the earlier
				// sub-item.
				switch(type) {
				case 0x30:
					this.subItem = (TypedStringItem)new TypedStringItem(type);
					ret = this.subItem.read(is);
					if(ret == -1)
						return -1;
					offset += ret;
					break;
	
				case 0x40:
					recordItem = (UidItem)new UidItem(type);
					ret = recordItem.read(is);
					if(ret == -1)
						return -1;
					offset += ret;
					records.addElement(recordItem);
	
					break;
				}
			}
		} catch(Exception e) {
			return -1;
		}

		return offset;
	}
}
