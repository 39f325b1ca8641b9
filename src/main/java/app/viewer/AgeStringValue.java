package app.viewer;

import java.io.OutputStream;

/**
 *
 * A class to model the AS value
 */
public class AgeStringValue extends DicomElement
{

	/**
	 * Constructor for the AgeStringValue
	 */
	public AgeStringValue()
	{
		vr = "AS";
	}

	/**
	 * Method to normalize the AgeStringValue
	 */
	@Override
    public void normalizeValue()
	{
		// Normalization overwrites the digits with '0', so "045Y" would become "000Y".
		replaceDigits( '0' );
	}

	/**
	 * Set a new value of the AgeStringValue
	 * @param strVal the value
	 * @return true or false
	 */
	@Override
    public boolean setValueString( String strVal )
	{
		// Padding is byte 0 rather than a space, which is why getValue strips zero bytes instead
		// of calling trim().
		valueBytes = encodeString( strVal, (byte) 0 );
		valueLength = valueBytes.length;

		String[] items = strVal.split( "\\\\" ); // the split function uses a regular expr. so we have to escape the backslash
		for ( int i = 0; i < items.length; i++ )
		{
			String subItem = items[ i ];
			if ( subItem.length() > 0 ) // empty values are allowed
			{
				// Each item must be three digits plus a unit letter, for example "045Y" is 45
				// years.
				if ( subItem.length() != 4 ) // it has to consist of 4 characters
				{
					return false;
				}
				else
				{
					String digits = subItem.substring( 0, 3 );
					char unit = subItem.charAt( 3 );
					try
					{
						int testVal = Integer.parseInt( digits );
						// parseInt also accepts a sign, so "-01Y" parses as -1 and is rejected
						// only by this range check.
						if ( testVal < 0 || testVal > 999 ) // should be a representable value
						{
							return false;
						}
					}
					catch ( Exception e )
					{
						return false;
					}
					if ( unit != 'D' && unit != 'W' && unit != 'M' && unit != 'Y' ) // should be a valid time identifier such as days or months
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Get the AgeStringValue as a string
	 * @return the value as a string
	 */
	@Override
    public String getValue()
	{
		if ( valueBytes == null )
		{
			return "";
		}
		else
		{
			// skip all leading and trailing bytes of value 0
			int left = 0;
			int right = 0;
			while ( left < valueBytes.length && valueBytes[ left ] == (int) 0 )
			{
				left++;
			}

			int i = valueBytes.length - 1;
			// The condition i >= left keeps an all-zero buffer from being counted twice, so the
			// resulting length is never negative.
			while ( i >= 0 && i >= left && valueBytes[ i ] == (int) 0 )
			{
				right++;
				i--;
			}
			// For example, bytes {0,'0','4','5','Y',0} give left 1 and right 1, returning "045Y".
			return new String( valueBytes, left, valueBytes.length - left - right );
		}
	}

	/**
	 * Write the attribute to a stream
	 * @param stream the stream
	 * @return the amount of bytes that has been written
	 * @throws ReadException
	 */
	@Override
    public long writeTo( OutputStream stream ) throws ReadException
	{
		long bytesWritten = 0;
		try
		{
			bytesWritten += writeTag( stream );
			if ( TransferSyntax.isExplicitVr( byteOrder ) )
			{
				stream.write( 'A' ); // AS
				stream.write( 'S' );
				bytesWritten += 2;
				if ( TransferSyntax.isNotDeflated( byteOrder ) ) // low first, high last
				{
					stream.write( ( (int) valueLength ) & 0xff );
					stream.write( ( (int) valueLength ) >> 8 & 0xff );
				}
				else
				{ // high first, low last
					stream.write( ( (int) valueLength ) >> 8 & 0xff );
					stream.write( ( (int) valueLength ) & 0xff );
				}
				bytesWritten += 2;

			}
			else
			{ // implicit VR
				if ( TransferSyntax.isNotDeflated( byteOrder ) ) // low first, high last
				{
					stream.write( ( (int) valueLength ) & 0xff );
					stream.write( ( (int) valueLength ) >> 8 & 0xff );
					stream.write( ( (int) valueLength ) >> 16 & 0xff );
					stream.write( ( (int) valueLength ) >> 24 & 0xff );
				}
				else
				{
					stream.write( ( (int) valueLength ) >> 24 & 0xff );
					stream.write( ( (int) valueLength ) >> 16 & 0xff );
					stream.write( ( (int) valueLength ) >> 8 & 0xff );
					stream.write( ( (int) valueLength ) & 0xff );
					// high first, low last
				}
				bytesWritten += 4;
			}
			// write value
			if ( valueBytes != null )
			{
				stream.write( valueBytes, 0, (int) valueLength );
				bytesWritten += valueLength;
			}
		}
		catch ( Exception e )
		{
			throw new ReadException( e.getMessage() );
		}

		return bytesWritten;
	}
}
