/*
 * Holds the fields of an association-reject PDU and writes them as ten bytes: the six-byte header,
 * one reserved byte, then the source, reason and diagnostic bytes. read returns 0 without touching
 * the stream.
 */
package app.viewer;

public class AssociateRjPdu extends PduItem
{
	private int source = 0;
	private int reason = 0;
	private int diagnostic = 0;

	public AssociateRjPdu(Association peer)
	{
		this.peer = peer;
		name = "A-ASSOCIATE-RJ";
	}

	public AssociateRjPdu(Association peer, int type)
	{
		this.peer = peer;
		this.type = type;
		name = "A-ASSOCIATE-RJ";
	}

	/**
	 * Sets type byte 3, length 4 for the bytes after the header, and default values of 2, 3 and 2
	 * for source, reason and diagnostic.
	 */
	public void initialize()
	{
		type = 3;
		length = 4;
		source = 2;
		reason = 3;
		diagnostic = 2;
	}

	public void setSource(int value)
	{
		source = value;
	}

	public void setReason(int value)
	{
		reason = value;
	}

	public void setDiagnostic(int value)
	{
		diagnostic = value;
	}

	@Override
	public int read(CaptureInputStream s)
	{
		return 0;
	}

	/**
	 * Returns 10, or -1 if the stream throws.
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

		buf[pos++] = 0;
		buf[pos++] = (byte)(source & 0xFF);
		buf[pos++] = (byte)(reason & 0xFF);
		buf[pos++] = (byte)(diagnostic & 0xFF);

		try
		{
			s.write(buf, 0, pos);
		}
		catch(Exception e)
		{
			return -1;
		}

		return pos;
	}
}
