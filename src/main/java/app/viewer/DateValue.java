package app.viewer;

import java.io.OutputStream;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 *
 * A class to model the DA value
 */
public class DateValue extends DicomElement
{

	/**
	 * Constructor for DateValue
	 */
	public DateValue()
	{
		vr = "DA";
	}

	/**
	 * Method to normalize the DateValue
	 */
	@Override
    public void normalizeValue()
	{
		// An empty value is left untouched; otherwise every date becomes 1 January 1900 and the
		// item count stays the same.
		if ( valueLength > 0 )
		{
			String oldValue = getValue();
			String newValue = "";

			// split in possible subitems
			String[] items = oldValue.split( "\\\\" ); // the split function uses a regular expr. so we have to escape the backslash

			String newDate = "";
			for ( int i = 0; i < items.length; i++ )
			{
				String subItem = items[ i ];
				if ( subItem.length() == 8 )
				{ // yyyyMMdd -> 19000101
					newDate = "19000101";
				}
				else if ( subItem.length() == 10 )
				{ // keep the separators: yyyy?MM?dd -> 1900?01?01
					// In a 10-character item the separators sit at positions 4 and 7, for example
					// "2011.05.17" gives "1900.01.01".
					char c1 = subItem.charAt( 4 );
					char c2 = subItem.charAt( 7 );
					newDate = "1900" + c1 + "01" + c2 + "01";
				}
				else
				{
					newDate = "19000101"; // default
				}
				if ( i > 0 )
				{
					newValue += "\\";
				}
				newValue += newDate;
			}
			// The rebuilt string goes through setValueString, which re-encodes and resets
			// valueLength.
			setValueString( newValue );
		}
	}

	/**
	 * Set a new value for the DateValue
	 * @param strVal the new value
	 * @return true or false
	 */
	@Override
    public boolean setValueString( String strVal )
	{
		valueBytes = encodeString( strVal, (byte) ' ' );
		valueLength = valueBytes.length;

		String[] items = strVal.split( "\\\\" ); // the split function uses a regular expr. so we have to escape the backslash
		for ( int i = 0; i < items.length; i++ )
		{
			String subItem = items[ i ];
			if ( subItem.length() > 0 ) // empty values are allowed
			{
				// Only the compact 8-character form is accepted here, even though formatDate also
				// reads 10-character forms.
				if ( subItem.length() != 8 ) // format: yyyyMMdd
				{
					return false;
				}
				String syear = "";
				String smonth = "";
				String sday = "";

				int year = 2011;
				int month = 1;
				int day = 1;
				syear = subItem.substring( 0, 4 );
				try
				{
					year = Integer.parseInt( syear );
					if ( year < 0 ) // no dates before Christ
					{
						return false;
					}
				}
				catch ( Exception e )
				{
					return false;
				}
				smonth = subItem.substring( 4, 6 );
				try
				{
					month = Integer.parseInt( smonth );
					// Month 0 and day 0 pass these range checks and are rejected only by the
					// calendar check below.
					if ( month < 0 || month > 12 ) // should be a valid month
					{
						return false;
					}
				}
				catch ( Exception e )
				{
					return false;
				}
				sday = subItem.substring( 6, 8 );
				try
				{
					day = Integer.parseInt( sday );
					if ( day < 0 || day > 31 ) // should be a valid day
					{
						return false;
					}
				}
				catch ( Exception e )
				{
					return false;
				}
				// last check: is the date a valid date in the calendar system
				try
				{
					GregorianCalendar gc = new GregorianCalendar();
					// A non-lenient calendar makes getTime throw for dates such as 20110230
					// instead of rolling them into March.
					gc.setLenient( false ); // only accurate dates
					gc.set( GregorianCalendar.YEAR, year );
					// Calendar months start at 0, so month 1 is set as 0.
					gc.set( GregorianCalendar.MONTH, month - 1 );
					gc.set( GregorianCalendar.DAY_OF_MONTH, day );
					gc.getTime(); // throws an exception when date is not valid
				}
				catch ( Exception e )
				{ // -> no valid date
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Get the value of the DateValue
	 * @return the DateValue as a string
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
			return ( new String( valueBytes ).trim() );
		}
	}

	/**
	 * Get the display value of the DateValue
	 * @return the display value as a string
	 */
	@Override
    public String getDisplayValue()
	{
		return formatDefault( getValue() );
	}

	/**
	 * Format the default value
	 * @param strValue the value to format
	 * @return the formated value
	 */
	public static String formatDefault( String strValue )
	{
		ImplementationIdentity config = ImplementationIdentity.getInstance();
		// ImplementationIdentity keeps the date display format index (ViewerSettings.getBeautifFormatDate,
		// copied in configureDicomSettings) under the name connectionTimeout; values outside 0 to 8
		// fall back to yyyy.mm.dd.
		return formatDate( strValue, config.getConnectionTimeout() ); // the index of the date format
	}

	/**
	 * Format the date
	 * @param unformattedDate the unformatted date
	 * @param format the format per input parameter
	 * @return the formatted date
	 */
	public static String formatDate( String unformattedDate, int format )
	{
		// input is: yyyyMMdd or a 10 character date with separators
		String srcDate = unformattedDate;
		if ( srcDate.equalsIgnoreCase( "" ) )
		{
			return "";
		}

		// retrieve date items from format
		String year = "";
		String month = "";
		String day = "";
		// Any length other than 8 or 10 yields an empty string, and a 10-character value without
		// exactly three tokens yields only the separators.
		if ( srcDate.length() == 8 )
		{
			year = srcDate.substring( 0, 4 );
			month = srcDate.substring( 4, 6 );
			day = srcDate.substring( 6, 8 );
		}
		else if ( srcDate.length() == 10 )
		{ // days can also be formated as such: yyyy.mm.dd or yyyy/mm/dd etc. This is no conform the standard
			// The tokenizer splits on '.', '/' and '-', so "2011/05/17" becomes year 2011, month
			// 05, day 17.
			StringTokenizer stg = new StringTokenizer( srcDate, "./-" );

			if ( stg.countTokens() == 3 )
			{
				year = stg.nextToken();
				month = stg.nextToken();
				day = stg.nextToken();
			}
		}
		else
		{
			return "";
		}
		String result = "";
		switch ( format )
		{
		case 0: // yyyy.mm.dd
			result = year + "." + month + "." + day;
			break;
		case 1: // dd.mm.yyyy
			result = day + "." + month + "." + year;
			break;
		case 2: // mm.dd.yyyy
			result = month + "." + day + "." + year;
			break;
		case 3: // yyyy-mm-dd
			result = year + "-" + month + "-" + day;
			break;
		case 4: // dd-mm-yyyy
			result = day + "-" + month + "-" + year;
			break;
		case 5: // mm-dd-yyyy
			result = month + "-" + day + "-" + year;
			break;
		case 6: // yyyy/mm/dd
			result = year + "/" + month + "/" + day;
			break;
		case 7: // dd/mm/yyyy
			result = day + "/" + month + "/" + year;
			break;
		case 8: // mm/dd/yyyy
			result = month + "/" + day + "/" + year;
			break;
		default: // yyyy.mm.dd
			result = year + "." + month + "." + day;
			break;
		} // end switch
		return result;
	}

	/**
	 * Write the attribute to a stream
	 * @param os the stream
	 * @return the amount of bytes that has been written
	 * @throws ReadException
	 */
	@Override
    public long writeTo( OutputStream os ) throws ReadException
	{
		long bytesWritten = 0;
		try
		{
			bytesWritten += writeTag( os );
			if ( TransferSyntax.isExplicitVr( byteOrder ) )
			{
				os.write( 'D' ); // DA
				os.write( 'A' );
				bytesWritten += 2;
				if ( TransferSyntax.isNotDeflated( byteOrder ) ) // low first, high last
				{
					os.write( ( (int) valueLength ) & 0xff );
					os.write( ( (int) valueLength ) >> 8 & 0xff );
				}
				else
				{ // high first, low last
					os.write( ( (int) valueLength ) >> 8 & 0xff );
					os.write( ( (int) valueLength ) & 0xff );
				}
				bytesWritten += 2;

			}
			else
			{ // implicit VR
				if ( TransferSyntax.isNotDeflated( byteOrder ) ) // low first, high last
				{
					os.write( ( (int) valueLength ) & 0xff );
					os.write( ( (int) valueLength ) >> 8 & 0xff );
					os.write( ( (int) valueLength ) >> 16 & 0xff );
					os.write( ( (int) valueLength ) >> 24 & 0xff );
				}
				else
				{
					os.write( ( (int) valueLength ) >> 24 & 0xff );
					os.write( ( (int) valueLength ) >> 16 & 0xff );
					os.write( ( (int) valueLength ) >> 8 & 0xff );
					os.write( ( (int) valueLength ) & 0xff ); // high first, low last
				}
				bytesWritten += 4;
			}
			// write value
			if ( valueBytes != null )
			{
				os.write( valueBytes, 0, (int) valueLength );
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
