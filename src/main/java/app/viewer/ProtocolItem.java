package app.viewer;

import java.io.OutputStream;

//---------------------------------------------------------------
public class ProtocolItem 
{
	/**
	 * Layout: type, reserved byte, 2-byte item length, 2-byte name length, name bytes, user data.
	 * Item length covers the name length field, the name and the data.
	 */
	private int itemType	   = 0;// 1 byte
	private int itemLength	   = 0;// 2 byte
	private int nameLength	   = 0;// 2 byte
	private String name        = "";
	private int dataLength     = 0;
	private byte[] data		   = null;

	public ProtocolItem()
	{
		itemType = 0;
		itemLength = 0;
		nameLength = 0;
		dataLength = 0;
		
		name = "";
		data = null;
	}
	//-----------------------------------------------------------------------
	public ProtocolItem(int type)
	{
		// Only the type is set here; the other fields keep their initializer values.
		itemType = type;
	}
	//-----------------------------------------------------------------------
	/*
	 * returns number of bytes written to the stream
	 */
	public int write(OutputStream output)
	{
		int nBytes = 0;
		// The whole item is built in one 1024-byte buffer and written in one call, so 6 header
		// bytes plus name plus data must fit.
		byte pduBuffer[] = new byte[1024];
		
		pduBuffer[nBytes++] = (byte) (itemType & 0x00ff);
		pduBuffer[nBytes++] = 0x00; // B2: reserved
		pduBuffer[nBytes++] = (byte) ((itemLength >> 8) & 0x00ff);
		pduBuffer[nBytes++] = (byte) (itemLength & 0x00ff);

		// Write Name Length
		pduBuffer[nBytes++] = (byte) ((nameLength >> 8) & 0x00ff);
		pduBuffer[nBytes++] = (byte) (nameLength & 0x00ff);
		
		// Write Name
		for (int i = 0; i < nameLength; i++)
		{
			// Each char is truncated to its low byte.
			pduBuffer[nBytes++] = (byte) (name.charAt(i) & 0x00ff);
		}

		// Write User Data
		for (int i=0; i < dataLength; i++)
		{
			pduBuffer[nBytes++] = data[i];
		}

		try {
			output.write(pduBuffer, 0, nBytes);
		} catch(Exception e) {
			return -1;
		}

		return nBytes;
	}
	//-----------------------------------------------------------------------
	/*
	 * returns number of bytes read from the stream
	 */
	public int read(CaptureInputStream input)
	{
		int nBytes = 0;
		int bytesReaded= 0;
		
		byte pduBuffer[] = new byte[1024];

		try {
			// Read Item Type
			if (itemType == 0)
			{
				// Reads the 4-byte header plus the 2-byte name length in one go.
				bytesReaded = input.read(pduBuffer, 0, 6);
				if (bytesReaded != 6) return -1;
				itemType = pduBuffer[nBytes++] & 0x00ff;
			}
			else
			{
				nBytes++;
				bytesReaded = input.read(pduBuffer, 1, 5);
				if (bytesReaded != 5) return -1;
			}

			// B2:  Skip reserved field
			nBytes++;

			// Read Item Length
			itemLength = ((pduBuffer[nBytes] << 8) & 0xff00) | (pduBuffer[nBytes+1] & 0x00ff); nBytes += 2;

			// Read Name Length
			nameLength = ((pduBuffer[nBytes] << 8) & 0xff00) | (pduBuffer[nBytes+1] & 0x00ff); nBytes += 2;

			// Read Name
			bytesReaded = input.read(pduBuffer, 0, nameLength);
			if (bytesReaded != nameLength)
				return -1;
			// The name is decoded with the platform default charset.
			name = new String(pduBuffer,0,nameLength);
			nBytes += nameLength;

			// Read User Data
			dataLength = itemLength - 2 - nameLength; // item length minus the 2-byte name length field and the name

			// Item length 10 with a 3-byte name leaves 5 data bytes. The data is read to the
			// buffer start, over the name bytes already copied.
			bytesReaded = input.read(pduBuffer, 0, dataLength);
			if (bytesReaded != dataLength) return -1;
			
			data = new byte[dataLength];
			for (int i = 0; i < dataLength; i++)
			{
				data[i] = pduBuffer[i];
				nBytes++;
			}

		} catch(Exception e) {
			return -1;
		}
		// On success the count is itemLength + 4.
		return nBytes;
	}

	//-----------------------------------------------------------------------

}
