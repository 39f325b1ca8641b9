/*
 * Encodes and decodes a fixed ten-byte abort PDU. The layout is a type byte, a reserved byte, a
 * four-byte big-endian length, two reserved bytes, then one source byte and one reason byte.
 * initialize fills in the values that write sends, and read fills the same fields from a stream.
 */
package app.viewer;

public class AbortPdu extends PduItem
{
	private int source = 0;
	private int reason = 0;

	public AbortPdu(Association peer)
	{
		this.peer = peer;
		type = 0;
		length = 0;
		name = "A-ABORT";
	}

	public AbortPdu(Association peer, int type)
	{
		this.peer = peer;
		this.type = type;
		length = 0;
		name = "A-ABORT";
	}

	/**
	 * Sets the type byte to 7 and the length to 4, which is the number of bytes after the six-byte
	 * header.
	 */
	public void initialize()
	{
		type = 7;
		length = 4;
		source = 2;
		reason = 0;
	}

	public int getSource()
	{
		return source;
	}

	public int getReason()
	{
		return reason;
	}

	public void setSource(int source)
	{
		this.source = source;
	}

	public void setReason(int reason)
	{
		this.reason = reason;
	}

	/**
	 * Writes the header and body to the stream in one call; returns 10, or -1 if the stream
	 * throws.
	 */
	@Override
	public int write(java.io.OutputStream s)
	{
		int pos = 0;
		byte buf[] = new byte[1024];

		buf[pos++] = (byte)(type & 0xFF);
		buf[pos++] = 0;
		buf[pos++] = (byte)((length >> 24) & 0xFF);
		buf[pos++] = (byte)((length >> 16) & 0xFF);
		buf[pos++] = (byte)((length >> 8) & 0xFF);
		buf[pos++] = (byte)(length & 0xFF);
		buf[pos++] = 0;
		buf[pos++] = 0;
		buf[pos++] = (byte)(source & 0xFF);
		buf[pos++] = (byte)(reason & 0xFF);

		try
		{
			s.write(buf, 0, pos);
			return pos;
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	@Override
	public int read(CaptureInputStream s)
	{
		int pos = 0;
		int i = 0;
		byte buf[] = new byte[1024];

		try
		{
			// A zero type means the type byte is still in the stream. Otherwise a caller has
			// already consumed it, so only nine bytes are read, into buf from index 1, which keeps
			// every later offset the same.
			if (type == 0)
			{
				if (s.read(buf, 0, 10) != 10)
					return -1;
				type = (int)(buf[pos++] & 0xFF);
			}
			else
			{
				pos++;
				if (s.read(buf, 1, 9) != 9)
					return -1;
			}
			pos++;
			length = (int)(buf[pos] << 24) & 0xFF000000;
			length |= (int)(buf[pos + 1] << 16) & 0xFF0000;
			length |= (int)(buf[pos + 2] << 8) & 0xFF00;
			length |= (int)(buf[pos + 3]) & 0xFF;
			pos += 4;

			pos += 2;
			source = (int)(buf[pos++] & 0xFF);
			reason = (int)(buf[pos++] & 0xFF);

			return pos;
		}
		catch(Exception e)
		{
			return -1;
		}
	}
}
