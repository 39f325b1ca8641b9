package app.viewer;

import java.io.OutputStream;

/**
 *
 * A class to model de AE value
 */
public class ApplicationEntityValue extends DicomElement
{

	/**
	 * Constructor for the ApplicationEntityValue
	 */
	public ApplicationEntityValue()
	{
		vr = "AE";
	}

	/**
	 * Method to normalize the ApplicationEntityValue
	 */
	@Override
    public void normalizeValue()
	{
		fillWithSpaces();
	}

	/**
	 * Set a new value off the ApplicationEntityValue
	 * @param strVal the value
	 * @return true or false
	 */
	@Override
    public boolean setValueString( String strVal )
	{
		// The bytes are stored before validation, so a rejected string still replaces the value;
		// the return value only reports whether every item is at most 16 characters.
		valueBytes = encodeString( strVal, (byte) ' ' );
		valueLength = valueBytes.length;

		String[] items = strVal.split( "\\\\" ); // the split function uses a regular expr. so we have to escape the backslash
		for ( int i = 0; i < items.length; i++ )
		{
			String subItem = items[ i ];
			// An empty item between two backslashes, as in "A\\\\B", is accepted; only non-empty
			// items are length-checked.
			if (subItem.length() > 0) // empty values are allowed
			{
				if ( subItem.length() > 16 ) // a maximum of 16 characters is allowed
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Get the ApplicationEntityValue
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
			return ( new String( valueBytes ) ).trim();
		}
	}

	/**
	 * Write the element to a stream.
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
			// Explicit VR writes the two VR characters and a 2-byte length; implicit VR writes a
			// 4-byte length with no VR characters.
			if ( TransferSyntax.isExplicitVr( byteOrder ) )
			{
				stream.write( 'A' ); // AE
				stream.write( 'E' );
				bytesWritten += 2;
				if ( TransferSyntax.isNotDeflated( byteOrder ) ) // low first, high last
				{
					// The length is cut to 16 bits here, so a value longer than 65535 bytes writes
					// a wrong length field.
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
			// Any I/O failure is rethrown as ReadException with only the original message.
			throw new ReadException( e.getMessage() );
		}

		return bytesWritten;
	}
}
