package app.viewer;

import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 *
 * A class to model the DS value
 */
public class DecimalStringValue extends DicomElement
{

	/**
	 * Constructor for DecimalStringValue
	 */
	public DecimalStringValue()
	{
		vr = "DS";
	}

	/**
	 * Method to normalize the DecimalStringValue
	 */
	@Override
    public void normalizeValue()
	{
		fillWithSpaces();
	}

	/**
	 * Set a new value for the DecimalStringValue
	 * @param strVal the value
	 * @return true or false
	 */
	@Override
    public boolean setValueString( String strVal )
	{
		// The value is stored even when validation fails; the return value only signals validity.
		valueBytes = encodeString( strVal, (byte) ' ' );
		valueLength = valueBytes.length;

		String[] items = strVal.split( "\\\\" ); // the split function uses a regular expr. so we have to escape the backslash
		for ( int i = 0; i < items.length; i++ )
		{
			String subItem = items[ i ];
			if ( subItem.length() > 0 ) // empty values are allowed
			{
				// Items longer than 16 characters are rejected before parsing, so a long but valid
				// number like "1.23456789012345678" fails.
				if ( subItem.length() > 16 ) // a maximum of 16 characters is allowed
				{
					return false;
				}
				// subitem has to be a convertible double string
				try
				{
					// Parsing acts only as a check, so exponent forms such as "1e3" are accepted.
					@SuppressWarnings( "unused" )
					double tmpDouble = Double.parseDouble( subItem );
				}
				catch ( Exception e )
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Get the value for the DecimalStringValue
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
			// Commas become dots so that values written with a decimal comma still parse as
			// doubles.
			return ( new String( valueBytes ) ).trim().replaceAll( "[,]", "." ); // convert ',' to '.'
		}
	}

	/**
	 * Get a token from the DecimalStringValue
	 * @param index the index of the token
	 * @return the token as a string
	 */
	public String getToken( int index )
	{
		// Both backslash and space separate tokens, so padding between items never produces empty
		// tokens.
		StringTokenizer tstg = new StringTokenizer( getValue(), "\\ " );
		if ( index < tstg.countTokens() )
		{
			String toReturn = "";
			// The tokenizer cannot jump ahead, so it steps through tokens up to the index and
			// returns the last one read.
			for ( int i = 0; i <= index; i++ )
			{
				toReturn = tstg.nextToken();
			}
			return toReturn;
		}
		else
		{
			return "";
		}
	}

	/**
	 * Get the doubles from the DecimalStringValue
	 * @return the doubles
	 */
	public double[] getDoubles()
	{
		// A zero length returns an empty array; otherwise at least one entry is returned, even for
		// a value of only spaces.
		if ( valueLength == 0 )
		{
			return new double[ 0 ];
		}
		else
		{
			String[] items = getValue().split( "\\\\" ); // the split function uses a regular expr. so we have to escape the backslash
			double[] values = new double[ items.length ];
			for ( int i = 0; i < items.length; i++ )
			{
				String subItem = items[ i ];
				try
				{
					values[ i ] = Double.parseDouble( subItem );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					// An item that fails to parse becomes 0, so the array always has one entry per
					// backslash-separated item.
					values[ i ] = 0;
				}
			}
			return values;
		}
	}

	/**
	 * Write the DecimalStringValue to a stream
	 * @param stream the stream to write to
	 * @return the amount of bytes written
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
				stream.write( 'D' ); // DS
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
