/*
 * Encodes and decodes one variable item made of a 4-byte header (type byte, one reserved zero
 * byte, 2-byte big-endian length) followed by nested sub-items. The three setters adjust length as
 * single sub-items are added, replaced or removed, so write can emit the header first and then let
 * each sub-item write itself. read parses the header and then dispatches on each sub-item's type
 * byte until the declared length is used up, keeping known kinds and skipping the rest. Both
 * directions return the number of bytes handled, or -1 on failure.
 */
package app.viewer;

import java.io.OutputStream;
import java.util.Vector;

public class AssociationItem2
{
	/**
	 * A value of 0 tells read to take the type byte from the stream; any other value means the
	 * caller has already consumed it.
	 */
	private int type;                     // Item type 1 byte
	/**
	 * Counts only the bytes after the 4-byte header; the setters adjust it and read overwrites it
	 * from the stream.
	 */
	private int length;                   // 2 bytes

	private MaxLengthItem applicationContext;
	private ImplementationItem presentationContext;
	private AbstractSyntaxItem userInfo;
	/**
	 * Both lists are filled only by read and created on the first item of their kind, so null
	 * means none was seen; no setter changes length for their contents.
	 */
	private Vector acItems; // vector of ExtendedItem's
	private Vector protocolItems; // vector of ProtocolItem's

	//-----------------------------------------------------------------------
	public AssociationItem2()
	{
		applicationContext = null;
		presentationContext = null;
		userInfo = null;
		acItems = null;
		protocolItems = null;

		type = 0x00;
		length = 0;
	}
	//-----------------------------------------------------------------------
	public AssociationItem2(int type)
	{
		applicationContext = null;
		presentationContext = null;
		userInfo = null;
		acItems = null;
		protocolItems = null;

		// For a caller that has already read the type byte, so read takes only the remaining 3
		// header bytes.
		this.type = type;
		length = 0;
	}
	//-----------------------------------------------------------------------
	public void reset()
	{
		// A fixed non-zero type makes a later read treat the type byte as already consumed; the
		// sub-item fields are left untouched.
		type = 0x50;
		length = 0;
	}

	//-----------------------------------------------------------------------
	public int getLength() { return length; }

	//-----------------------------------------------------------------------
	public MaxLengthItem getApplicationContext()
	{
		return applicationContext;
	}

	//-----------------------------------------------------------------------
	public void setApplicationContext(MaxLengthItem applicationContext)
	{
		// Each setter has four cases: nothing to do when old and new are both null, subtract on
		// removal, add on first set, and apply the difference on replacement.
		if ((applicationContext == null) && (this.applicationContext == null))
			return;

		if ((applicationContext == null) && (this.applicationContext != null))
		{
			// The application context always counts as 8 bytes whatever it holds, so replacing one
			// with another leaves length unchanged.
			length -= 8;
			this.applicationContext = null;
		} else
		if ((applicationContext != null) && (this.applicationContext == null))
		{
			length += 8;
		} else
		{
			this.applicationContext = null;
		}

		this.applicationContext = applicationContext;
	}

	//-----------------------------------------------------------------------
	public ImplementationItem getPresentationContext()
	{
		return presentationContext;
	}

	//-----------------------------------------------------------------------
	public void setPresentationContext(ImplementationItem presentationContext)
	{
		if ((presentationContext == null) && (this.presentationContext == null))
			return;

		if ((presentationContext == null) && (this.presentationContext != null))
		{
			// A sub-item costs its own length plus its 4-byte header; removing one of length 20
			// subtracts 24.
			length -= this.presentationContext.getLength() + 4;
			this.presentationContext = null;
		} else
		if ((presentationContext != null) && (this.presentationContext == null))
		{
			length += presentationContext.getLength() + 4;
		} else
		{
			// Both headers are the same size, so only the body lengths matter: replacing a length
			// of 20 with 30 adds 10.
			length += presentationContext.getLength() -
				this.presentationContext.getLength();
			this.presentationContext = null;
		}

		this.presentationContext = presentationContext;
	}

	//-----------------------------------------------------------------------
	public AbstractSyntaxItem getUserInfo()
	{
		return userInfo;
	}

	//-----------------------------------------------------------------------
	public void setUserInfo(AbstractSyntaxItem userInfo)
	{
		if ((userInfo == null) && (this.userInfo == null))
			return;

		if ((userInfo == null) && (this.userInfo != null))
		{
			length -= this.userInfo.getLength() + 4;
			this.userInfo = null;
		} else
		if ((userInfo != null) && (this.userInfo == null))
		{
			length += userInfo.getLength() + 4;
		} else
		{
			length += userInfo.getLength() -
				this.userInfo.getLength();
			this.userInfo = null;
		}

		this.userInfo = userInfo;
	}


	//-----------------------------------------------------------------------
	/*
	 * returns number of bytes written to the stream
	 */
	public int write(OutputStream output)
	{
		
		// Only the 4-byte header goes through this buffer; each sub-item streams its own bytes.
		byte[] pduBuffer = new byte[1024];
		int nBytes = 0;
		
		pduBuffer[nBytes++] = (byte) (type & 0x00ff);
		pduBuffer[nBytes++] = 0x00; // 1 byte reserved

		// Big-endian length; 300 is written as 0x01 then 0x2C.
		pduBuffer[nBytes++] = (byte) ((length >> 8) & 0x00ff);
		pduBuffer[nBytes++] = (byte) (length & 0x00ff);

		try {
			output.write(pduBuffer, 0, nBytes);
		} catch(Exception e) {
			return -1;
		}

		// Sub-items go out in this fixed order. A -1 from any of them returns -1 at once, with the
		// bytes already written left on the stream.
		if (applicationContext != null)
		{
			int bytesSent = applicationContext.write(output);
			if (bytesSent == -1) return -1;
			nBytes += bytesSent;
		}

		if (presentationContext != null)
		{
			int bytesSent = presentationContext.write(output);
			if (bytesSent == -1) return -1;
			nBytes += bytesSent;
		}

		if (acItems != null)
		{
			for(int i = 0; i < acItems.size(); i++)
			{
		 		int bytesSent = ((ExtendedItem)acItems.elementAt(i)).write(output);
		 		if (bytesSent == -1) return -1;
				nBytes += bytesSent;
			}
		}

		if (userInfo != null)
		{
			int bytesSent = userInfo.write(output);
			if (bytesSent == -1) return -1;
			nBytes += bytesSent;
		}


		if (protocolItems != null)
		{
			for(int i=0; i < protocolItems.size(); i++)
			{
				int bytesSent = ((ProtocolItem)protocolItems.elementAt(i)).write(output);
				if (bytesSent == -1) return -1;
				nBytes += bytesSent;
			}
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
		int bytesReaded = 0;
		
		byte pduBuffer[] = new byte[1024];
	   
		try {
			// Read Item Type
			if (type == 0) {
				// Type not yet known: all four header bytes are read and the type taken from the
				// first.
				bytesReaded = input.read(pduBuffer, 0, 4);
				if (bytesReaded != 4) return -1;
				type = pduBuffer[nBytes++] & 0x00ff;
			} else {
				// The caller already consumed the type byte; it is still counted so the result
				// covers the whole item.
				nBytes++;
				bytesReaded = input.read(pduBuffer, 1, 3);
				if (bytesReaded != 3) return -1;
			}

			// B2:  Skip reserved field
			nBytes++;

			// Read Association Item Length
			length = ((pduBuffer[nBytes] << 8) & 0xff00) | (pduBuffer[nBytes+1] & 0x00ff); nBytes += 2;

			int itemType = 0;

			// The length was assembled above with masks so bytes at or above 0x80 are not
			// sign-extended. It excludes the 4 header bytes, so a length of 300 ends the loop once
			// nBytes reaches 304.
			while (nBytes - 4 < length) {
				// Only the sub-item's type byte is read here; the sub-item built with that type
				// reads the rest of its header and counts this byte too, keeping nBytes in step
				// with the stream.
				bytesReaded = input.read(pduBuffer, 0, 1);
				if (bytesReaded != 1)
					return -1;
				itemType = pduBuffer[0] & 0x00ff;

				UnknownItem unknownItem;
				ExtendedItem acItem;
				ProtocolItem protocolItem;
				switch(itemType) 
				{
					case 0x51:
						// A second item of a single-valued kind replaces the first.
						applicationContext = new MaxLengthItem(	itemType);
						bytesReaded = applicationContext.read(input);
						if (bytesReaded == -1) return -1;
						nBytes += bytesReaded;
						break;
					case 0x52:
						presentationContext = new ImplementationItem( itemType);
						bytesReaded = presentationContext.read(input);
						if (bytesReaded == -1) return -1;
						nBytes += bytesReaded;
						break;
					case 0x54:
						// Repeatable kinds are appended in arrival order, which write keeps.
						acItem = new ExtendedItem(itemType);
						bytesReaded = acItem.read(input);
						if (bytesReaded == -1) return -1;
						if (acItems == null)
							acItems = new Vector();
						acItems.addElement(acItem);
						nBytes += bytesReaded;
						break;
					case 0x55:
						userInfo = new AbstractSyntaxItem( itemType);
						bytesReaded = userInfo.read(input);
						if (bytesReaded == -1) return -1;
						nBytes += bytesReaded;
						break;
					case 0x56:
						protocolItem = new ProtocolItem(itemType);
						bytesReaded = protocolItem.read(input);
						if (bytesReaded == -1) return -1;
						if (protocolItems == null)
							protocolItems = new Vector();
						protocolItems.addElement(protocolItem);
						nBytes += bytesReaded;
						break;
					default: // Unknown item types are read and skipped
						// The unknown item reads and discards its body, so the loop can move on to
						// the next sub-item.
						unknownItem = new UnknownItem();
						unknownItem.setType(itemType);
						bytesReaded = unknownItem.read(input);
						if (bytesReaded == -1) return -1;
						nBytes += bytesReaded;
						break;
				}
			}
		} catch(Exception e) {
			// A short read or any exception ends parsing with -1; fields already set stay as they
			// are.
			return -1;
		}
	   
		return nBytes;
	}

	//-----------------------------------------------------------------------

}
