package app.viewer;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Data Element with VR DT (date time).
 */
public class DateTimeValue extends DicomElement {

  /**
   * Class constructor.
   */
  public DateTimeValue() {
    // The VR drives decodeString and encodeString; "DT" matches none of the text VRs there, so
    // values are always encoded and decoded with the platform default charset.
    vr = "DT";
  }

  /**
   * Normalizes the value of the Data Element.
   * <p>
   * The date part of every value is replaced by its earliest value (1900, 190001 or 19000101) and every digit of the time part is replaced by '0'.
   * </p>
   */
  @Override
  public void normalizeValue() {

    // An empty element is left untouched; setValueString is never called for it, so no pad byte is
    // added.
    if ( valueLength > 0 ) {
      String temp = getValue();
      String val = "";
      // Multiple values are separated by a backslash; the regex needs four backslashes to match a
      // single literal one.
      String[] fields = temp.split("\\\\");
      for ( int i = 0 ; i < fields.length ; i++ ) {
          String astr = fields[i];

          // The first eight characters at most are the date part; anything after them is taken as
          // time, including any '+' or '-' offset.
          String dateField = astr.substring(0, Math.min(8, astr.length()));
          String timeField = "";
          if (astr.length() > 8) {
            timeField = astr.substring(8);
          }

          // Normalize the date field
          String date = "";
          // An empty component stays empty. Lengths other than 4 or 6 (for example 5 or 7) fall
          // through to the full eight-character date.
          if (dateField.length() > 0) {
            if (dateField.length() == 4) {
              dateField = "1900";
            }
            else if (dateField.length() == 6) {
              dateField = "190001";
            }
            else {
              dateField = "19000101";
            }
          }

          // Replace every digit of the time field by '0'
          String time = "";
          // The characters '.', '+' and '-' are kept, so "20110315120530.123+0100" becomes
          // "19000101000000.000+0000" and keeps its layout.
          for (int j = 0; j < timeField.length(); j++) {
            char c = timeField.charAt(j);
            if (c >= '0' && c <= '9') {
              time = time + '0';
            } else {
              time = time + c;
            }
          }

          String normalized = dateField + time;

          if ( i > 0 ) {
            val = val + "\\";
          }
          val = val + normalized;
        }

      // The result is re-encoded and validated here. Its boolean result is ignored, because the
      // normalized value is always stored.
      setValueString(val);
    }
  }

  /**
   * Checks that the value specified in the input parameter complies with the content of the Data Element from a logical perspective.
   * 
   * @param temp String with the new value of the Data Element.
   * 
   * @return <code>true</code> if the value is correct, <code>false</code> otherwise.
   */
  @Override
  public boolean setValueString(String temp) {
    // The encoded value is stored before it is validated
    valueBytes = encodeString(temp, (byte) 0);
    valueLength = valueBytes.length;

    // Each backslash-separated value is checked on its own. An empty value (for example between
    // "\\\\") is accepted.
    String[] fields = temp.split("\\\\");
    for ( int i = 0 ; i < fields.length ; i++ ) {
        String astr = fields[i];

        if ( astr.length() > 0 ) {

          String dateField = astr.substring(0, Math.min(8, astr.length()));
          String timeField = "";
          if (astr.length() > 8) {
            timeField = astr.substring(8);
          }
          // We first split the part that contains the local time and the part that contains the offset to UTC
          String[] timeFields = timeField.split("\\+|\\-");
          String localTimeField = "";
          String utcOffset = "";
          if (timeFields.length > 0) {
            localTimeField = timeFields[0];
          }
          if (timeFields.length > 1) {
            utcOffset = timeFields[1];
          }

          if (dateField.length() > 0) {

            // Parse the Date field
            String dateTemp = "";
            String monthTemp = "";
            String dayTemp = "";
            // These defaults apply when a part is absent. Month 1 and day 1 let a 4- or
            // 6-character date pass the calendar check.
            int year = 2011, month = 1, day = 1;

            // The date string must have a length of 4, 6 or 8 characters
            if ( dateField.length() != 4 & dateField.length() != 6 & dateField.length() != 8 ) {
              return false;
            }
            // Check the year information
            if (dateField.length() >= 4) {
              dateTemp = dateField.substring(0, 4);
              try {
                year = Integer.parseInt(dateTemp);
                // parseInt accepts a leading sign, so "-123" parses to a negative year. That value
                // is rejected here, while "+123" yields 123 and passes.
                if (year < 0) {
                  return false;
                }
              }
              catch (Exception exc) {
                return false;
              }
            }

            // Check the month information
            if (dateField.length() >= 6) {
              monthTemp = dateField.substring(4, 6);
              try {
                month = Integer.parseInt(monthTemp);
                // Month 00 passes this range check but becomes -1 in the calendar below, which the
                // non-lenient calendar then rejects.
                if (month < 0 || month > 12) {
                  return false;
                }
              }
              catch (Exception exc) {
                return false;
              }
            }

            // Check the day information
            if (dateField.length() >= 8) {
              dayTemp = dateField.substring(6, 8);
              try {
                day = Integer.parseInt(dayTemp);
                if (day < 0 || day > 31) {
                  return false;
                }
              }
              catch (Exception exc) {
                return false;
              }
            }

            // Check that the date is correct
            try {
              GregorianCalendar myCal = new GregorianCalendar();
              // Non-lenient mode makes getTime throw on dates that do not exist, such as 20110230,
              // instead of rolling them over to March.
              myCal.setLenient(false);
              myCal.set(Calendar.YEAR, year);
              myCal.set(Calendar.MONTH, month - 1);
              myCal.set(Calendar.DATE, day);
              // This call forces the fields to be validated; the returned Date itself is
              // discarded.
              myCal.getTime();
            }
            catch (Exception exc) {
              return false;
            }
          }

          if (localTimeField.length() > 0) {

            String hours = "", minutes = "", seconds = "", fraction = "";

            // Hours, minutes and seconds must be given as pairs of digits
            if ( localTimeField.length() <= 6 && localTimeField.length() % 2 == 1 ) {
              return false;
            }
            // Check the hour information
            if (localTimeField.length() >= 2) {
              hours = localTimeField.substring(0, 2);
              // This is always true, because the guard above makes sure two characters exist. The
              // same holds for the other pair checks below.
              if (hours.length() != 2) {
                return false;
              }
              try {
                int num = Integer.parseInt(hours);
                if (num < 0 || num > 23) {
                  return false;
                }
              }
              catch (Exception exc) {
                return false;
              }
            }

            // Check the minutes information
            if (localTimeField.length() >= 4) {
              minutes = localTimeField.substring(2, 4);
              if (minutes.length() != 2) {
                return false;
              }
              try {
                int num = Integer.parseInt(minutes);
                if (num < 0 || num > 59) {
                  return false;
                }
              }
              catch (Exception exc) {
                return false;
              }
            }

            // Check the seconds information
            if (localTimeField.length() >= 6) {
              seconds = localTimeField.substring(4, 6);
              if (seconds.length() != 2) {
                return false;
              }
              try {
                int num = Integer.parseInt(seconds);
                if (num < 0 || num > 59) {
                  return false;
                }
              }
              catch (Exception exc) {
                return false;
              }
            }

            // Check for the existence of '.' before the optional fraction information
            if (localTimeField.length() > 6) {
              // A seventh character has to be the decimal point. "1200001" therefore fails, while
              // "120000." passes with an empty fraction.
              if (localTimeField.charAt(6) != '.') {
                return false;
              }
            }
            // Check the fraction information
            if (localTimeField.length() >= 8) {
              // The fraction only has to parse as an int. More than ten digits, or a value above
              // Integer.MAX_VALUE, throws and is rejected.
              fraction = localTimeField.substring(7);
              try {
                int num = Integer.parseInt(fraction);
                if (num < 0) {
                  return false;
                }
              }
              catch (Exception exc) {
                return false;
              }
            }
          }

          // An offset of one or three characters, such as "+1", is accepted here, because only the
          // complete two-digit pairs are inspected.
          if ( utcOffset.length() > 0 ) {

            String hours = "", minutes = "";

            // Check the hours information
            if (utcOffset.length() >= 2) {
              hours = utcOffset.substring(0, 2);
              if (hours.length() != 2) {
                return false;
              }
              try {
                int num = Integer.parseInt(hours);
                if (num < 0 || num > 23) {
                  return false;
                }
              }
              catch (Exception exc) {
                return false;
              }
            }

            // Check the minutes information
            if (utcOffset.length() >= 4) {
              minutes = utcOffset.substring(2, 4);
              if (minutes.length() != 2) {
                return false;
              }
              try {
                int num = Integer.parseInt(minutes);
                if (num < 0 || num > 59) {
                  return false;
                }
              }
              catch (Exception exc) {
                return false;
              }
            }
          }
        }
    }

    // The value is correct
    return true;
  }

  /**
   * Returns the value of the Data Element formatted for display.
   * 
   * @return the formatted value of the Data Element.
   */
  @Override
  public String getDisplayValue() {
    // A value shorter than eight characters is shown with an empty date part; see
    // formatDateAndTime.
    return DateTimeValue.formatDateAndTime(getValue());
  }

  /**
   * Returns the value of the Data Element, without the leading and trailing zero bytes.
   * 
   * @return the value of the Data Element, decoded with the platform default character set.
   */
  @Override
  public String getValue() {
    String val = "";
    if (valueBytes == null) {
      return val;
    }
    // Find out how many zeros are at the beginning of the array
    int beginning = 0, ending = 0, i = 0;
    while ( i < valueBytes.length && valueBytes[i] == 0 ) {
      i += 1;
    }
    beginning = i;

    // Find out how many zeros are at the end of the array
    i = valueBytes.length - 1;
    // "i >= beginning" stops an all-zero array from being counted twice, so the length passed to
    // String is 0 rather than negative.
    while ( i >= 0 && i >= beginning && (valueBytes[i] == 0) ) {
      ending += 1;
      i -= 1;
    }

    val = new String(valueBytes, beginning, valueBytes.length - beginning - ending);

    return val;
  }

  /**
   * Returns a text string that contains the date and time expressed according to a more suitable format than the usual DICOM notation.
   * 
   * @param timeField string containing the date and time expressed in the original DICOM format.
   * 
   * @return string containing the date and time expressed according to a beautified format.
   */
  public static String formatDateAndTime(String timeField) {
    String dateField = "";
    String time = "";

    // A date shorter than eight characters (YYYY or YYYYMM) is discarded, and its digits are not
    // moved into the time part either.
    if (timeField.length() >= 8) {
      dateField = timeField.substring(0, 8);
    }
    if (timeField.length() > 8) {
      time = timeField.substring(8);
    }

    // Format the date and the time parts
    dateField = DateValue.formatDefault(dateField);
    time = TimeElement.formatTime(time);

    return dateField + ", " + time;
  }

  /**
   * Writes the Data Element to the output stream specified in the input parameter.
   * 
   * @param mos Stream where the Data Element will be written
   * 
   * @return number of bytes written to the stream
   * 
   * @throws ReadException Problem affecting the writing of the Data Element.
   */
  @Override
  public long writeTo(OutputStream mos) throws ReadException {
    long written = 0;

    try {
      // (1) Write the Tag to the stream
      written += writeTag(mos);

      // (2) Write the VR to the stream, unless we have defined an implicit transfer syntax
      if ( TransferSyntax.isExplicitVr(this.byteOrder) ) {
        // We write the VR for this Data Element
        mos.write('D');
        mos.write('T');
        written += 2;

        // We write the VL for this Data Element
        long vl = this.valueLength;
        // isNotDeflated chooses little-endian order; otherwise the most significant byte is
        // written first. writeTag follows the same rule.
        if ( TransferSyntax.isNotDeflated(this.byteOrder) ) {
          // In the explicit form only two bytes are written, so lengths above 65535 are cut to
          // their low 16 bits.
          mos.write((((int)vl)) & 0xff);
          mos.write((((int)vl) >> 8) & 0xff);
        }
        else {
          mos.write((((int)vl) >> 8) & 0xff);
          mos.write((((int)vl)) & 0xff);
        }
        written = written + 2;
      }
      // Implicit VR: the value length is written on 4 bytes
      else {

        long vl = this.valueLength;
        if ( TransferSyntax.isNotDeflated(this.byteOrder) ) {
          mos.write((((int)vl)) & 0xff);
          mos.write((((int)vl) >> 8) & 0xff);
          mos.write((((int)vl) >> 16) & 0xff);
          mos.write((((int)vl) >> 24) & 0xff);
        }
        else {
          mos.write((((int)vl) >> 24) & 0xff);
          mos.write((((int)vl) >> 16) & 0xff);
          mos.write((((int)vl) >> 8) & 0xff);
          mos.write((((int)vl)) & 0xff);
        }
        written = written + 4;
      }

      // (3) Write the Value of this Data Element to the stream
      if ( valueBytes != null ) {
        // valueLength must not exceed valueBytes.length, or write throws; setValueLength can set
        // the two independently.
        mos.write(valueBytes, 0, (int) valueLength);
        written = written + valueLength;
      }

    }
    catch (Exception exc) {
      // Every failure, including an IOException or a malformed tag, is reported as a ReadException
      // with the cause's message only.
      throw new ReadException( exc.getMessage() );
    }

    return written;
  }

}
