/*
 * Represents an association-request PDU with the same layout as the accept PDU: a header, a
 * 68-byte fixed part with two AE titles, then an application context item, presentation context
 * items of type 0x20 and an optional user information item. read parses a stream into these
 * fields. negotiateAccept then turns the parsed request into an accept PDU by passing each
 * presentation context through a TransferSyntaxList. write builds the whole PDU in memory and
 * patches the length field afterwards, so it does not depend on the setters keeping length in
 * step.
 */
package app.viewer;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class AssociateRqPdu extends PduItem
{
	private int protocolVersion = 1;
	private String calledAeTitle = "";
	private String callingAeTitle = "";
	private ApplicationContextItem applicationContext = null;
	private Vector presentationContexts = null;
	private AssociationItem2 userInfo = null;

	public AssociateRqPdu(Association peer)
	{
		this.peer = peer;
		name = "A-ASSOCIATE-RQ";
	}

	public AssociateRqPdu(Association peer, int type)
	{
		this.peer = peer;
		this.type = type;
		name = "A-ASSOCIATE-RQ";
	}

	/**
	 * Sets type byte 1 and length 68, the size of the fixed part after the header; the setters
	 * below add to this base.
	 */
	public void initialize()
	{
		type = 1;
		length = 68;
	}

	public int getProtocolVersion()
	{
		return protocolVersion;
	}

	public String getCalledAeTitle()
	{
		return calledAeTitle;
	}

	public String getCallingAeTitle()
	{
		return callingAeTitle;
	}

	public ApplicationContextItem getApplicationContext()
	{
		return applicationContext;
	}

	public int getPresentationContextCount()
	{
		if (presentationContexts == null)
			return 0;
		return presentationContexts.size();
	}

	public AssociationItem getPresentationContext(int nr)
	{
		if (presentationContexts == null)
			return null;
		if (nr >= presentationContexts.size())
			return null;
		return (AssociationItem)presentationContexts.elementAt(nr);
	}

	public AssociationItem2 getUserInfo()
	{
		return userInfo;
	}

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

	/**
	 * Adjusts length by the item length plus four when an item is added or removed, and by the
	 * difference in lengths when one item replaces another.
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
			length += (item.getLength() + 4);
		}
		else
		{
			length += item.getLength() - applicationContext.getLength();
			applicationContext = null;
		}
		applicationContext = item;
	}

	/**
	 * Each add grows length by the item length plus four; contexts keep their insertion order.
	 */
	public void addPresentationContext(AssociationItem item)
	{
		if (presentationContexts == null)
			presentationContexts = new Vector();
		presentationContexts.addElement(item);

		length += item.getLength() + 4;
	}

	public void setUserInfo(AssociationItem2 item)
	{
		if (item == null && userInfo == null)
			return;
		if (item == null && userInfo != null)
		{
			length -= userInfo.getLength() + 4;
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

	/**
	 * Builds the reply by copying both AE titles and setting an application context whose text is
	 * appContext. It adds one presentation context per requested context, in the same order, and
	 * finishes with a user information item carrying maxSize, implementId and implementVersion.
	 */
	public AssociateAcPdu negotiateAccept(String appContext, int maxSize,
			String implementId, String implementVersion)
	{
		AssociateAcPdu pdu = new AssociateAcPdu(peer);

		// Let's start with putting everything in the AC
		pdu.initialize();
		// initialize has already set length to 68, so every setter from here on adds to that base.
		pdu.setCalledAeTitle(calledAeTitle);
		pdu.setCallingAeTitle(callingAeTitle);

		ApplicationContextItem appcon = new ApplicationContextItem();
		appcon.reset();
		appcon.setText(appContext);
		pdu.setApplicationContext(appcon);

		TransferSyntaxList xfers = new TransferSyntaxList(peer.getAppConfig());

		for (int i = 0; i < getPresentationContextCount(); i++)
		{
			AssociationItem ia = getPresentationContext(i);
			AssociationItem review = null;
			// A non-null result from negotiate is added as the accepted context with reason 0. A
			// null result instead produces an item that copies the request's result value and
			// takes its reason from resultFor.
			review = xfers.negotiate(ia);
			if (review != null)
			{
				ia.getResult();
				review.setReason(0);

				pdu.addPresentationContext(review);
			}
			else
			{
				AssociationItem nack = new AssociationItem();
				nack.reset();
				nack.setResult(ia.getResult());
				nack.setReason(xfers.resultFor(ia));
				pdu.addPresentationContext(nack);
			}
		}

		// The three sub-items go in through the setApplicationContext, setPresentationContext and
		// setUserInfo methods of AssociationItem2. The local variable named length is the
		// max-length item, not the PDU length field.
		AssociationItem2 userinfo = new AssociationItem2();
		userinfo.reset();

		MaxLengthItem length = new MaxLengthItem();
		length.reset();
		length.setValue(maxSize);

		ImplementationItem impl = new ImplementationItem();
		impl.reset();
		impl.setText(implementId);

		AbstractSyntaxItem version = new AbstractSyntaxItem();
		version.reset();
		version.setText(implementVersion);

		userinfo.setApplicationContext(length);
		userinfo.setPresentationContext(impl);
		userinfo.setUserInfo(version);


		pdu.setUserInfo(userinfo);

		return pdu;
	}

	@Override
	public int read(CaptureInputStream s)
	{
		int pos = 0;
		int i = 0;
		byte buf[] = new byte[1024];

		try
		{
			if (type == 0)
			{
				// A zero type means the type byte is still unread; otherwise it was consumed by a
				// caller, and the other 73 bytes are placed from index 1.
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
			length = (int)(buf[pos] << 24) & 0xFF000000;
			length |= (int)(buf[pos + 1] << 16) & 0xFF0000;
			length |= (int)(buf[pos + 2] << 8) & 0xFF00;
			length |= (int)(buf[pos + 3]) & 0xFF;
			pos += 4;

			// protocolVersion is a big-endian 16-bit value taken from bytes 6 and 7.
			protocolVersion = (int)(buf[pos] << 8) & 0xFF00;
			protocolVersion |= (int)(buf[pos+1] & 0xFF);
			pos += 2;

			pos += 2;
			calledAeTitle = new String(buf, pos, 16);
			pos += 16;
			callingAeTitle = new String(buf, pos, 16);
			pos += 16;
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
			// length covers only the body, hence pos - 6. Reading the type byte first lets the
			// matching item read just its remainder.
			while (pos - 6 < length)
			{
				if (s.read(buf, 0, 1) != 1)
					return -1;
				itemtype = (int)(buf[0] & 0xFF);

				AssociationItem ai = null;

				switch (itemtype)
				{
				case 0x20:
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
				// Unknown items are skipped by reading their 16-bit length from buf[2] and buf[3]
				// and draining that many bytes; pos then grows by four plus the body.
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
	 * Builds the whole PDU in a ByteArrayOutputStream and sends it only once every item has been
	 * written, so an item failure leaves s untouched.
	 */
	@Override
	public int write(java.io.OutputStream s)
	{
		int pos = 0;
		int i = 0;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		try
		{
			// The type byte is written as 1 and the version as 0, 1; both are constants, not taken
			// from type or protocolVersion. The four zero bytes after the reserved byte hold the
			// place of the length, which is patched later.
			buf.write(1);
			pos ++;
			buf.write(0);
			pos ++;
			buf.write(0);
			buf.write(0);
			buf.write(0);
			buf.write(0);
			pos += 4;

			buf.write(0);
			buf.write(1);
			pos += 2;
			buf.write(0);
			buf.write(0);
			pos += 2;

			// getBytes encodes with the platform default charset, while pos advances by the
			// character count.
			buf.write(calledAeTitle.getBytes());
			pos += calledAeTitle.length();
			for (i = 0; i < 16 - calledAeTitle.length(); i++)
			{
				buf.write(0x20);
				pos++;
			}
			buf.write(callingAeTitle.getBytes());
			pos += callingAeTitle.length();
			for (i = 0; i < 16 - callingAeTitle.length(); i++)
			{
				buf.write(0x20);
				pos++;
			}
			for (i = 0; i < 32; i++)
			{
				buf.write(0);
				pos++;
			}

			int n = 0;
			// total starts at 68, the fixed part after the header, and grows by each item's byte
			// count, so it ends as the body length. pos also includes the six header bytes. For
			// example, a 21-byte application context plus one 50-byte presentation context give
			// total 139 and pos 145.
			int total = 68;

			n = applicationContext.write(buf);
			if (n == -1)
				return -1;
			total += n;
			pos += n;

			if (presentationContexts != null)
			{
				AssociationItem item = null;
				for (i = 0; i < presentationContexts.size(); i++)
				{
					item = (AssociationItem)presentationContexts.elementAt(i);
					int h = item.write(buf);
					if (h == -1)
						return -1;
					total += h;
					pos += h;
				}
			}

			if (userInfo != null)
			{
				i = userInfo.write(buf);
				if (i == -1)
					return -1;
				total += i;
				pos += i;
			}

			byte result[] = buf.toByteArray();
			// patch the PDU length now that the variable items are known
			result[2] = (byte)((total >> 24) & 0xFF);
			result[3] = (byte)((total >> 16) & 0xFF);
			result[4] = (byte)((total >> 8) & 0xFF);
			result[5] = (byte)(total & 0xFF);

			// Keeps the field equal to the value just placed in the header.
			length = total;

			s.write(result, 0, pos);
			return pos;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
}
