package app.viewer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 *
 * A class to model the AT value
 */
public class AttributeTagValue extends DicomElement
{

	/** The group array. */
	private int[] groups = null;

	/** The element array. */
	private int[] elements = null;

	/**
	 * Constructor for the AttributeTagValue
	 */
	public AttributeTagValue()
	{
		vr = "AT";
	}

	/**
	 * Method to normalize the AttributeTagValue
	 */
	@Override
    public void normalizeValue()
	{
		// Normalization zeroes every tag but keeps the count, so the written length is unchanged.
		if ( groups != null )
		{
			// this may be a peculiar kind of normalization
			for ( int i = 0; i < groups.length; i++ )
			{
				groups[ i ] = 0;
			}
		}
		if ( elements != null )
		{
			// this may be a peculiar kind of normalization
			for ( int i = 0; i < elements.length; i++ )
			{
				elements[ i ] = 0;
			}
		}
	}

	/**
	 * Set a new value
	 * @param strVal the value
	 * @return true or false
	 */
	@Override
    public boolean setValueString( String strVal )
	{
		String[] items = null;
		// An empty string would otherwise split into one empty item and produce a length of 4
		// instead of 0.
		if ( strVal.length() > 0 )
		{
			items = strVal.split( "\\\\" ); // the split function uses a regular expression so we have to escape the backslash
		}
		else
		{
			items = new String[ 0 ];
		}

		int[] aGroups = new int[ items.length ];
		int[] anElements = new int[ items.length ];

		try
		{
			for ( int i = 0; i < items.length; i++ )
			{
				String item = items[ i ];
				if ( item.length() > 0 ) // empty values are allowed
				{
					// An 11-character item such as "(0010,0020)" loses its first and last
					// characters, leaving "0010,0020".
					if ( item.length() == 11 )
					{ // strip the first and last character, e.g. enclosing brackets
						item = item.substring( 1, 10 );
					}
					if ( item.length() != 9 )
					{ // should be a valid data element tag
						return false;
					}
					String strGroup = item.substring( 0, 4 );
					// The character at index 4 is skipped and is not checked to be a comma.
					String strElement = item.substring( 5, 9 );

					// An empty item leaves group and element 0 and still counts 4 bytes toward
					// valueLength.
					aGroups[ i ] = Integer.parseInt( strGroup, 16 );
					anElements[ i ] = Integer.parseInt( strElement, 16 );
				}
			}
			// all information is correct
			groups = aGroups;
			elements = anElements;
			// Each tag takes 4 bytes: a 2-byte group followed by a 2-byte element.
			valueLength = items.length * 4;
			return true;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Format an entry in the AttributeTagValue
	 * @param index stands for the index in the array
	 * @return the formatted value
	 */
	public String formatTag( int index )
	{
		String result = "";

		if ( groups != null && index < groups.length && elements != null && index < elements.length )
		{
			result += "" + FormatUtil.formatHex( groups[ index ], 4 ) + "," + FormatUtil.formatHex( elements[ index ], 4 ) + "";
		}
		return result;
	}

	/**
	 * Get the AttributeTagValue
	 * @return the AttributeTagValue as a string
	 */
	@Override
    public String getValue()
	{
		String result = "";

		if ( groups != null && elements != null )
		{
			// The loop runs to valueLength / 4, so valueLength must match the array lengths set
			// together with it.
			for ( int i = 0; i < valueLength / 4; i++ )
			{
				String tagString = "" + FormatUtil.formatHex( groups[ i ], 4 ) + "," + FormatUtil.formatHex( elements[ i ], 4 ) + "";

				result += tagString;
				if ( i != ( valueLength / 4 ) - 1 ) // not for the last element
				{
					result += "\\";
				}
			}
			return result;
		}
		else
		{
			return result;
		}
	}

	/**
	 * Writes the attribute to a stream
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
				stream.write( 'A' ); // AT
				stream.write( 'T' );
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
			for ( long i = 0; i < valueLength / 4; i++ )
			{
				if ( TransferSyntax.isNotDeflated( byteOrder ) ) // low first, high last
				{
					stream.write( groups[ (int) i ] & 0xff );
					stream.write( groups[ (int) i ] >> 8 & 0xff );
					stream.write( elements[ (int) i ] & 0xff );
					stream.write( elements[ (int) i ] >> 8 & 0xff );
				}
				else
				{
					stream.write( groups[ (int) i ] >> 8 & 0xff );
					stream.write( groups[ (int) i ] & 0xff );
					stream.write( elements[ (int) i ] >> 8 & 0xff );
					stream.write( elements[ (int) i ] & 0xff );
					// high first, low last
				}
				bytesWritten += 4;
			}
		}
		catch ( Exception e )
		{
			throw new ReadException( e.getMessage() );
		}

		return bytesWritten;
	}

	/**
	 * Method to read the AttributeTagValue
	 * @param stream the stream
	 * @throws LoadException
	 */
	@Override
    public void readValue( CaptureInputStream stream ) throws LoadException
	{
		// The upper bound keeps the later int casts from overflowing.
		if ( valueLength < 0 || valueLength > Integer.MAX_VALUE )
		{
			throw new LoadException( "Invalid VALUE length " + valueLength + " for data element " + tag );
		}
		if ( valueLength == 0 )
		{
			groups = new int[ 0 ];
			elements = new int[ 0 ];
		}
		else
		{
			try
			{
				// read all bytes from stream
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// Reading uses chunks of at most 8192 bytes, so a large declared length never
				// allocates one big temporary array up front.
				byte[] chunk = new byte[ (int) Math.min( valueLength, 8192 ) ];
				long bytes = 0;
				while ( bytes < valueLength )
				{
					long n = stream.read( chunk, 0, (int) Math.min( chunk.length, valueLength - bytes ) );
					// A stream that ends early stops the loop, and the byte count check below then
					// reports the short read.
					if ( n <= 0 )
					{
						break;
					}
					buffer.write( chunk, 0, (int) n );
					bytes += n;
				}
				if ( bytes != valueLength )
				{
					throw new LoadException( "Unable to read the whole VALUE field for data element " + tag );
				}
				byte[] bytesRead = buffer.toByteArray();
				this.bytesRead = bytes;
				groups = new int[ (int) ( valueLength / 4 ) ];
				elements = new int[ (int) ( valueLength / 4 ) ];

				// A length that is not a multiple of 4 leaves trailing bytes to index past the
				// array, which surfaces as a LoadException.
				for ( int i = 0; i < valueLength; i += 4 )
				{
					// parse bytesRead array and extract groups and elements
					if ( TransferSyntax.isNotDeflated( byteOrder ) ) // low first, high last
					{
						// The masks 0xff and 0xff00 remove sign extension from Java's signed
						// bytes, for example bytes 0x10,0x00 give group 0x0010.
						groups[ i / 4 ] = ( bytesRead[ i + 1 ] << 8 ) & 0xff00 | bytesRead[ i ] & 0xff;
						elements[ i / 4 ] = ( bytesRead[ i + 3 ] << 8 ) & 0xff00 | bytesRead[ i + 2 ] & 0xff;
					}
					else
					{
						groups[ i / 4 ] = ( bytesRead[ i ] << 8 ) & 0xff00 | bytesRead[ i + 1 ] & 0xff;
						elements[ i / 4 ] = ( bytesRead[ i + 2 ] << 8 ) & 0xff00 | bytesRead[ i + 3 ] & 0xff;
					}
				}
			}
			catch ( Exception e )
			{
				throw new LoadException( e.getClass().getName() + ": " + e.getMessage() );
			}
		}
	}
}
