package app.viewer;

import java.io.OutputStream;

/**
 *
 * A class to model the CS value
 *
 */
public class CodeStringValue extends DicomElement
{

	/**
	 * Constructor for the CodeStringValue
	 */
	public CodeStringValue()
	{
		vr = "CS";
	}

	/**
	 * Method to normalize the CodeStringValue
	 */
	@Override
    public void normalizeValue()
	{
		fillWithSpaces();
	}

	/**
	 * Set the CodeStringValue
	 * @param strVal the new value
	 * @return true or false
	 */
	@Override
    public boolean setValueString( String strVal )
	{
		// Unlike AE, empty items are not skipped here, though an empty item passes the length
		// check anyway.
		valueBytes = encodeString( strVal, (byte) ' ' );
		valueLength = valueBytes.length;

		String[] items = strVal.split( "\\\\" ); // the split function uses a regular expr. so we have to escape the backslash
		for ( int i = 0; i < items.length; i++ )
		{
			String subItem = items[ i ];
			// A rejected value is still stored, since the bytes are assigned before this check.
			if ( subItem.length() > 16 ) // a maximum of 16 characters is allowed
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Get the value of this CodeStringValue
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
			// trim() strips the space padding added by encodeString.
			return ( new String( valueBytes ) ).trim();
		}
	}

	/**
	 * Write the attribute to a stream.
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
				stream.write( 'C' ); // CS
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
					stream.write( ( (int) valueLength ) & 0xff ); // high first, low last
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
