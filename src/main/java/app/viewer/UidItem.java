package app.viewer;

import java.io.OutputStream;

/**
   Helper class used to read and write type/length/value items.
 */
//-----------------------------------------------------------------------
public class UidItem
{
	// type is 1 byte
	// length is 2 bytes
	// value  is 1-N bytes
	public int   type;
	public int   length;
	public String  value = "";

	public UidItem()
	{
		type   = 0;
		length = 0;
		value  = "";
	}
	//-----------------------------------------------------------------------
	public UidItem(int type)
	{
		// Only the type is set; length stays 0 and value stays empty from the field defaults.
		this.type = type;
	}
	//-----------------------------------------------------------------------
	public int getLength()
	{
		return length;
	}
	//-----------------------------------------------------------------------
	public String getValue()
	{
		return value;
	}
	//-----------------------------------------------------------------------
	public void setValue(String value)
	{
		if (value != null) {
			this.value = value;
			// Length counts chars, and write emits one byte per char, so only chars below 256
			// survive unchanged.
			length = this.value.length();
		} else {
			this.value  = "";
			length = 0;
		}
	}
	//-----------------------------------------------------------------------
	public void resetType() { type = 0x40; }
	//-----------------------------------------------------------------------
	/**
       Returns number of bytes written to the stream
	 */
	public int write(OutputStream output)
	{
		int nBytes = 0;
		// Header plus value share one 1024-byte buffer, so the value must fit in 1020 bytes.
		byte pduBuffer[] = new byte[1024];

		pduBuffer[nBytes++] = (byte) (type & 0x00ff);
		pduBuffer[nBytes++] = 0x00;              // 1 byte: reserved
		pduBuffer[nBytes++] = (byte) ((length >> 8) & 0x00ff);
		pduBuffer[nBytes++] = (byte) (length & 0x00ff);

		// Write item value
		for (int i = 0; i < length; i++) {
			pduBuffer[nBytes++] = (byte) (value.charAt(i) & 0x00ff);
		}

		try {
			output.write(pduBuffer, 0, nBytes);
		} catch(Exception e) {
			e.printStackTrace();
			return -1;
		}

		return nBytes;
	}
	//-----------------------------------------------------------------------
	/**
       Returns number of bytes read from the stream
	 */
	public int read(CaptureInputStream input)
	{
		int nBytes = 0;
		int bytesReaded = 0;

		byte pduBuffer[] = new byte[1024];

		try {
			// Read Item Type
			if (type == 0) {
				// Type 0 means the type byte is still on the stream; otherwise the caller already
				// consumed it.
				bytesReaded = input.read(pduBuffer, 0, 4);
				if (bytesReaded != 4) return -1;
				type = pduBuffer[nBytes++] & 0x00ff;
			} else {
				nBytes++;
				bytesReaded = input.read(pduBuffer, 1, 3);
				if (bytesReaded != 3) return -1;
			}

			// B2:  Skip reserved field
			nBytes++;

			// Read Item Length
			length = ((pduBuffer[nBytes] << 8) & 0xff00) | (pduBuffer[nBytes+1] & 0x00ff); nBytes += 2;

			// Read item value
			bytesReaded = input.read(pduBuffer, 0, length);
			if (bytesReaded != length) {
				return -1;
			}
			// The value is decoded with the platform default charset.
			value = new String(pduBuffer,0,length);
			nBytes += length;

		} catch(Exception e) {
			return -1;
		}

		// The count includes the 4 header bytes, so an 18-char value returns 22.
		return nBytes;
	}
}
