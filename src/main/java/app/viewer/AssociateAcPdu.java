/*
 * Builds, writes and parses an association-accept PDU. It has a six-byte header and a 68-byte
 * fixed part holding the protocol version, two 16-character AE titles and 32 reserved bytes. After
 * that come an application context item, presentation context items and an optional user
 * information item. The length field is kept by hand: initialize sets it to 68, and each set or
 * add call adjusts it by the item length plus four, so write can emit it as stored. read walks the
 * stream back into these fields, counting consumed bytes in pos until the body length is reached.
 */
package app.viewer;

import java.util.Vector;

public class AssociateAcPdu extends PduItem
{
	private int protocolVersion = 1;
	private String calledAeTitle = "";
	private String callingAeTitle = "";
	private ApplicationContextItem applicationContext = null;
	private Vector presentationContexts = null;
	private AssociationItem2 userInfo = null;

	public AssociateAcPdu(Association peer)
	{
		this.peer = peer;
		type = 0;
		length = 0;
		name = "A-ASSOCIATE-AC";
		applicationContext = null;
		presentationContexts = null;
		userInfo = null;
	}

	public AssociateAcPdu(Association peer, int type)
	{
		this.peer = peer;
		this.type = type;
		length = 0;
		name = "A-ASSOCIATE-AC";
		applicationContext = null;
		presentationContexts = null;
		userInfo = null;
	}

	/**
	 * Call this before the set and add methods, because it overwrites length with 68 and would
	 * drop what they had added.
	 */
	public void initialize()
	{
		type = 2;
		protocolVersion = 1;
		length = 68;
	}

	/**
	 * Keeps length in step with the item: adding one adds its length plus four, removing one
	 * subtracts the same, and replacing one adds the difference. For example, length 68 with a
	 * 21-byte item becomes 93, and replacing that item with a 17-byte one gives 89.
	 */
	public void setApplicationContext(ApplicationContextItem item)
	{
		if (item == null && applicationContext == null)
			return;
		if (item == null && applicationContext != null)
		{
			length -= (applicationContext.getLength() + 4);
			applicationContext = null;
		}
		else if (item != null && applicationContext == null)
		{
			length += item.getLength() + 4;
		}
		else
		{
			length += item.getLength() - applicationContext.getLength();
			applicationContext = null;
		}
		applicationContext = item;
	}

	/**
	 * Appends in call order, and write emits the contexts in that same order; each add grows
	 * length by the item length plus four.
	 */
	public void addPresentationContext(AssociationItem item)
	{
		if (presentationContexts == null)
			presentationContexts = new Vector();
		presentationContexts.addElement(item);

		length += item.getLength() + 4;
	}

	/**
	 * Uses the same length bookkeeping as setApplicationContext, applied to the user information
	 * item.
	 */
	public void setUserInfo(AssociationItem2 item)
	{
		if (item == null && userInfo == null)
			return;
		if (item == null && userInfo != null)
		{
			length -= (userInfo.getLength() + 4);
			userInfo = null;
		}
		else if (item != null && userInfo == null)
		{
			length += item.getLength() + 4;
		}
		else
		{
			length += item.getLength() - userInfo.getLength();
			userInfo = null;
		}
		userInfo = item;
	}

	public int getPresentationContextCount()
	{
		if (presentationContexts == null)
			return 0;
		return presentationContexts.size();
	}

	/**
	 * Returns null when there are no contexts or when nr is at or past the count.
	 */
	public AssociationItem getPresentationContext(int nr)
	{
		if (presentationContexts == null)
			return null;
		if (nr >= presentationContexts.size())
			return null;
		return (AssociationItem)presentationContexts.elementAt(nr);
	}

	public String getCalledAeTitle()
	{
		return calledAeTitle;
	}

	public String getCallingAeTitle()
	{
		return callingAeTitle;
	}

	public int getProtocolVersion()
	{
		return protocolVersion;
	}

	public ApplicationContextItem getApplicationContext()
	{
		return applicationContext;
	}

	public AssociationItem2 getUserInfo()
	{
		return userInfo;
	}

	/**
	 * Ignores null and keeps at most the first 16 characters, the field width that write pads to.
	 */
	public void setCalledAeTitle(String aetitle)
	{
		if (aetitle == null)
			return;
		if (aetitle.length() > 16)
			calledAeTitle = aetitle.substring(0, 16);
		else
			calledAeTitle = aetitle;
	}

	public void setCallingAeTitle(String aetitle)
	{
		if (aetitle == null)
			return;
		if (aetitle.length() > 16)
			callingAeTitle = aetitle.substring(0, 16);
		else
			callingAeTitle = aetitle;
	}

	@Override
	public int read(CaptureInputStream s)
	{
		int pos = 0;
		int i = 0;
		byte buf[] = new byte[1024];

		try
		{
			// A zero type means the type byte is still unread; otherwise a caller has consumed it,
			// and the remaining 73 bytes land from index 1 so the offsets stay the same.
			if (type == 0)
			{
				if (s.read(buf, 0, 74) != 74)
					return -1;
				type = (int)(buf[pos++] & 0xFF);
			}
			else
			{
				pos++;
				if (s.read(buf, 1, 73) != 73)
					return -1;
			}
			pos++;
			// Each mask after a shift drops the sign extension of a negative byte. For example,
			// byte 0x80 shifted left 16 gives 0xFF800000, and the 0xFF0000 mask leaves 0x800000.
			length = (int)(buf[pos] << 24) & 0xFF000000;
			length |= (int)(buf[pos + 1] << 16) & 0xFF0000;
			length |= (int)(buf[pos + 2] << 8) & 0xFF00;
			length |= (int)(buf[pos + 3]) & 0xFF;
			pos += 4;

			protocolVersion = (int)(buf[pos] << 8) & 0xFF00;
			protocolVersion |= (int)(buf[pos+1] & 0xFF);
			pos += 2;

			pos += 2;
			// The titles are taken at their full 16-byte width, so any space padding stays in the
			// string.
			calledAeTitle = new String(buf, pos, 16);
			pos += 16;
			callingAeTitle = new String(buf, pos, 16);
			pos += 16;
			// pos is now 74, the header plus the fixed part, matching the bytes read above.
			pos += 32;

			applicationContext = new ApplicationContextItem();
			i = applicationContext.read(s);
			if (i == -1)
				return -1;
			pos += i;
			presentationContexts = new Vector();

			int subpos = 0;
			int itemtype = 0;
			AssociationItem item = null;
			// length counts the bytes after the six-byte header, so 6 is subtracted from pos
			// before comparing. The type byte of each item is read here and passed to the item's
			// constructor, so that item's read consumes only the rest.
			while (pos - 6 < length)
			{
				if (s.read(buf, 0, 1) != 1)
					return -1;
				itemtype = (int)(buf[0] & 0xFF);

				AssociationItem ai = null;

				switch (itemtype)
				{
				case 0x21:
					ai = new AssociationItem(itemtype);
					item = (AssociationItem)ai;
					i = item.read(s);
					if (i == -1)
						return -1;
					pos += i;
					presentationContexts.addElement(item);
					break;
				case 0x50:
					userInfo = new AssociationItem2(itemtype);
					i = userInfo.read(s);
					if (i == -1)
						return -1;
					pos += i;
					break;
				// Unknown item types are skipped. Three more bytes are read, giving a 16-bit
				// length in buf[2] and buf[3]; that many bytes are drained in chunks of up to
				// 1024, and then pos advances by the four header bytes plus the body.
				default:
				{
					if (s.read(buf, 1, 3) != 3)
						return -1;
					int skip = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
					int left = skip;
					while (left > 0)
					{
						int n = s.read(buf, 0, Math.min(left, buf.length));
						if (n <= 0)
							return -1;
						left -= n;
					}
					pos += 4 + skip;
					break;
				}
				}
			}

			return pos;
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	/**
	 * Sends the header and fixed part using the stored length, then writes each item straight to
	 * the stream. Returns the total number of bytes written, or -1 at the first failure; bytes
	 * already sent stay sent.
	 */
	@Override
	public int write(java.io.OutputStream s)
	{
		int pos = 0;
		int i = 0;
		byte buf[] = new byte[1024];

		buf[pos++] = (byte)(type & 0xFF);
		buf[pos++] = 0;
		buf[pos++] = (byte)((length >> 24) & 0xFF);
		buf[pos++] = (byte)((length >> 16) & 0xFF);
		buf[pos++] = (byte)((length >> 8) & 0xFF);
		buf[pos++] = (byte)(length & 0xFF);

		buf[pos++] = (byte)((protocolVersion >> 8) & 0xFF);
		buf[pos++] = (byte)(protocolVersion & 0xFF);
		buf[pos++] = 0;
		buf[pos++] = 0;

		// Each character is cut to its low byte. i carries over from the copy loop, so the space
		// padding starts where the title ends and fills the field to 16.
		for (i = 0; i < calledAeTitle.length(); i++)
			buf[pos++] = (byte)(calledAeTitle.charAt(i) & 0xFF);
		for (; i < 16; i++)
			buf[pos++] = (byte)((int)' ');
		for (i = 0; i < callingAeTitle.length(); i++)
			buf[pos++] = (byte)(callingAeTitle.charAt(i) & 0xFF);
		for (; i < 16; i++)
			buf[pos++] = (byte)((int)' ');
		for (i = 0; i < 32; i++)
			buf[pos++] = 0;

		try
		{
			s.write(buf, 0, pos);
		}
		catch(Exception e)
		{
			return -1;
		}

		if (applicationContext != null)
		{
			i = applicationContext.write(s);
			if (i == -1)
				return -1;
			pos += i;
		}

		if (presentationContexts != null)
		{
			AssociationItem item = null;
			for (i = 0; i < presentationContexts.size(); i++)
			{
				item = (AssociationItem)presentationContexts.elementAt(i);
				int h = item.write(s);
				if (h == -1)
					return -1;
				pos += h;
			}
		}

		if (userInfo != null)
		{
			i = userInfo.write(s);
			if (i == -1)
				return -1;
			pos += i;
		}

		return pos;
	}
}
