/*
 * Consumes one item whose type is not handled elsewhere: reads the 4-byte header, takes the
 * big-endian length, then reads and discards that many body bytes through a fixed 1024-byte
 * buffer. The return value counts the header too, or is -1 on a short read or exception.
 */
package app.viewer;

//-----------------------------------------------------------------------
public class UnknownItem 
{
	// type is 1 byte
	// length is 2 bytes
	  
	private int type;
	private int length;

	//-----------------------------------------------------------------------
	public UnknownItem() 
	{
		type   = 0;
		length = 0;
	}
	
	//-----------------------------------------------------------------------
	public void setType(int type) 
	{
		// A non-zero type tells read the caller already consumed the type byte, so only 3 header
		// bytes are read, yet that byte is still counted.
		this.type = type;
	}

	//-----------------------------------------------------------------------
	/*
	 * returns number of bytes read 
	 */
	public int read(CaptureInputStream input)
	{
		int nBytes = 0;
		int bytesReaded= 0;
		
		byte pduBuffer[] = new byte[1024];

		try {
			// Read Item Type
			if (type == 0) 
			{
				bytesReaded = input.read(pduBuffer, 0, 4);
				if (bytesReaded != 4) return -1;
				type = pduBuffer[nBytes++] & 0x00ff;
			} 
			else 
			{
				nBytes++;
				bytesReaded = input.read(pduBuffer, 1, 3);
				if (bytesReaded != 3) return -1;
			} 
			

			// B2:  Skip reserved field
			nBytes++;

			// Read Unknown Data Item Length
			length = ((pduBuffer[nBytes] << 8) & 0xff00) | (pduBuffer[nBytes+1] & 0x00ff); nBytes += 2;

			
			// Body bytes discarded so far.
			int dataLength = 0;
			// Read Unknown Data Item
			while((nBytes-4) < length) 
			{
				// Reads at most 1024 bytes per pass: a length of 2500 reads 1024, 1024, then 452,
				// returning 2504; a length of 0 skips the loop and returns 4.
				if((length - dataLength) > 1024) 
				{
					bytesReaded = input.read(pduBuffer, 0, 1024);
					if (bytesReaded != 1024) return -1;
					dataLength += 1024;
					nBytes += 1024;
				} 
				else 
				{
					bytesReaded = input.read(pduBuffer, 0, length - dataLength);
					if (bytesReaded != length - dataLength) return -1;
					nBytes += length - dataLength;
					dataLength += (length - dataLength);
				}
			}
		} catch(Exception e) {
			return -1;
		}
		
		return nBytes;
	}

	//-----------------------------------------------------------------------
}
