/*
 * Encodes a string as a typed item: one type byte, a reserved byte, a 16-bit big-endian length,
 * then one byte per character. setValue keeps length equal to the character count, and read sets
 * both length and value from the stream.
 */
package app.viewer;

public class TypedStringItem
{
	private int type = 0;
	private int length = 0;
	private String value = "";

	public TypedStringItem()
	{
	}

	public TypedStringItem(int _type)
	{
		type = _type;
	}

	public int getLength()
	{
		return length;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * A null argument becomes the empty string with length 0.
	 */
	public void setValue(String src)
	{
		if (src != null)
		{
			value = src;
			length = value.length();
		}
		else
		{
			value = "";
			length = 0;
		}
	}

	public void setAbstractSyntaxType()
	{
		type = 0x30;
	}

	public int write(java.io.OutputStream s)
	{
		int pos = 0;
		int i = 0;
		byte buf[] = new byte[1024];

		buf[pos++] = (byte)(type & 0xFF);
		buf[pos++] = 0;
		buf[pos++] = (byte)((length >> 8) & 0xFF);
		buf[pos++] = (byte)(length & 0xFF);
		// Each character is cut to its low byte.
		for (i = 0; i < length; i++)
			buf[pos++] = (byte)(value.charAt(i) & 0xFF);

		try
		{
			s.write(buf, 0, pos);
			return pos;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	public int read(CaptureInputStream s)
	{
		int pos = 0;
		int i = 0;
		byte buf[] = new byte[1024];

		try
		{
			// A zero type means the type byte is still unread; otherwise the caller consumed it,
			// and three bytes are read into buf from index 1.
			if (type == 0)
			{
				if (s.read(buf, 0, 4) != 4)
					return -1;
				type = (int)(buf[pos++] & 0xFF);
			}
			else
			{
				pos++;
				if (s.read(buf, 1, 3) != 3)
					return -1;
			}
			pos++;
			length = (int)(buf[pos] << 8) & 0xFF00;
			length |= (int)(buf[pos + 1]) & 0xFF;
			pos += 2;
			// The value overwrites the header bytes in buf, which are no longer needed. A short
			// read fails the whole item. The result is 4 plus the value length, for example 22 for
			// 18 value bytes.
			if (s.read(buf, 0, length) != length)
				return -1;
			value = new String(buf, 0, length);
			return pos + length;
		}
		catch(Exception e)
		{
			return -1;
		}
	}

}
