/*
 * Handles the ten-byte release-request PDU. The header carries the type and a big-endian length,
 * and four zero bytes follow it. read takes the type from the stream only when none was given to
 * the constructor, and write sends whatever type and length are stored.
 */
package app.viewer;

public class ReleaseRqPdu extends PduItem
{
	public ReleaseRqPdu(Association peer)
	{
		this.peer = peer;
		name = "A-RELEASE-RQ";
	}

	public ReleaseRqPdu(Association peer, int type)
	{
		this.peer = peer;
		name = "A-RELEASE-RQ";
		this.type = type;
	}

	/**
	 * Sets length 4 for the reserved bytes after the header, and type byte 5.
	 */
	public void initialize()
	{
		length = 4;
		type = 5;
	}

	@Override
	public int read(CaptureInputStream s)
	{
		int pos = 0;
		int i = 0;
		byte buf[] = new byte[1024];

		try
		{
			// When type is already set, a caller has consumed the type byte, so only the other
			// nine bytes are read, starting at buf[1].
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
			// Skips the four reserved bytes without checking their content; a successful read
			// returns 10.
			pos += 4;

			return pos;
		}
		catch(Exception e)
		{
			return -1;
		}
	}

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
		buf[pos++] = 0;
		buf[pos++] = 0;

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
}
