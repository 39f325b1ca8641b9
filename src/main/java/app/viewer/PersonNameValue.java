/*
 * Represents a person-name data element. setValueString encodes the text with a space as pad byte
 * and checks each backslash-separated value against a 64-character limit. getValue decodes and
 * trims the stored bytes, and getDisplayValue rearranges their caret-separated components into one
 * of three orders chosen by an integer option. writeTo emits the tag, the VR when it applies, a 2-
 * or 4-byte length in the chosen byte order, and then the stored bytes.
 */
package app.viewer;

import java.io.OutputStream;

/**
 * Implementation of a DICOM data element whose value is a person name.
 */
public class PersonNameValue extends DicomElement
{
    public PersonNameValue()
    {
        vr = "PN";
    }

    /**
     * Fill the value field of the data element.
     */
    @Override
    public void normalizeValue()
    {
        this.fillWithSpaces();
    }

    /**
     * Parse a string
     * @return false if a component of the value is longer than 64 characters
     */
    @Override
    public boolean setValueString(String input)
    {
        // length = N
        valueBytes = encodeString(input, (byte) ' ');
        // The bytes and length are stored before validation, so a false return still leaves the
        // new value in place.
        valueLength = valueBytes.length;
        
        // The regex is one escaped backslash, so "Doe^John\Roe^Ann" splits into two values that
        // are checked separately.
        String[] tokens = input.split("\\\\");
        for (int i = 0; i < tokens.length; i++)
        {
            String dv = tokens[i];
            if (dv.length() > 0 && dv.length() > 64)
            {
                // Stops at the first value longer than 64 characters; shorter values after it are
                // not examined.
                return false;
            }
        }
        return true;
    }

    /**
     * Get the value field of the data element as a displayable string.
     * @return the formatted value field of the data element
     */
    @Override
    public String getValue()
    {
        if (valueBytes == null)
            return "";
        // Trimming drops the pad spaces added on encoding and any leading blanks.
        return decodeString(valueBytes).trim();
    }

    /**
     * Get the value field of the data element as a displayable string.
     * @return the formatted value field of the data element
     */
    @Override
    public String getDisplayValue()
    {
        return formatPersonName(getValue());
    }

    public static String formatPersonName(String input)
    {
        // The option comes from getShutdownDelay; only 0, 1 and 2 select an ordering.
        return formatComponents(input, ImplementationIdentity.getInstance().getShutdownDelay());
    }

    public static String formatComponents(String input, int options)
    {
        // For any other option no case matches, output stays empty, and only the prefix and suffix
        // can appear.
        String output = "";
        // Family Name^Given Name^Middle Name^Name Prefix^Name Suffix
        String[] strings = input.split("\\^");
        String family = "";
        String given = "";
        String middle = "";
        String prefix = "";
        String suffix = "";
        // Missing trailing components stay empty: "Doe^John" gives family "Doe", given "John", and
        // empty middle, prefix and suffix.
        if (strings != null && strings.length >= 1)
            family = strings[0];
        if (strings != null && strings.length >= 2)
            given = strings[1];
        if (strings != null && strings.length >= 3)
            middle = strings[2];
        if (strings != null && strings.length >= 4)
            prefix = strings[3];
        if (strings != null && strings.length >= 5)
            suffix = strings[4];

        switch (options)
        {
            // Family, Given Middle
            case 2:
            {
                // "Doe^John^Q" becomes "Doe, John Q". An empty family still leaves the comma, as
                // in ", John".
                output = family;
                if (!given.isEmpty())
                    output += ", " + given;
                if (!middle.isEmpty())
                    output += " " + middle;
                break;
            }
            // Given Middle Family
            case 1:
            {
                // Spaces go only between non-empty parts, so "Doe^John" becomes "John Doe" and
                // "^John" becomes "John".
                if (!given.isEmpty())
                    output += given;
                if (!middle.isEmpty())
                {
                    if (!output.isEmpty())
                        output += " ";
                    output += middle;
                }
                if (!family.isEmpty())
                {
                    if (!output.isEmpty())
                        output += " ";
                    output += family;
                }
                break;
            }
            // Family Given Middle
            case 0:
            {
                // "Doe^John^Q" becomes "Doe John Q". An empty family gives a leading space.
                output = family;
                if (!given.isEmpty())
                    output += " " + given;
                if (!middle.isEmpty())
                    output += " " + middle;
                break;
            }
        }

        // Prefix and suffix wrap every ordering. "Doe^John^^Dr^Jr" with option 0 gives "Dr Doe
        // John Jr", because the empty middle between the carets is kept by split.
        if (!prefix.isEmpty())
            output = prefix + " " + output;
        if (!suffix.isEmpty())
            output += " " + suffix;
        return output;
    }
    
    @Override
    public long writeTo(OutputStream bus) throws ReadException
    {
        long outputLength = 0;

        try
        {
            outputLength += writeTag(bus);
            // With explicit VR the length field is 2 bytes after the two VR letters; with implicit
            // VR it is 4 bytes.
            if (TransferSyntax.isExplicitVr(byteOrder) == true)
            {
                // VR ([P][N])
                bus.write('P');
                bus.write('N');
                outputLength += 2;
                // Field length (valueLength < 0xFFFF)
                if (TransferSyntax.isNotDeflated(byteOrder) == true)
                {
                    bus.write((int) valueLength & 0xff);
                    bus.write(((int) valueLength >> 8) & 0xff);
                }
                else
                {
                    bus.write(((int) valueLength >> 8) & 0xff);
                    bus.write((int) valueLength & 0xff);
                }
                outputLength += 2;
            }
            else
            {
                // Field length
                if (TransferSyntax.isNotDeflated(byteOrder) == true)
                {
                    // When isNotDeflated holds, the length is written low byte first; otherwise it
                    // is written high byte first.
                    bus.write((int) valueLength & 0xff);
                    bus.write(((int) valueLength >> 8) & 0xff);
                    bus.write(((int) valueLength >> 16) & 0xff);
                    bus.write(((int) valueLength >> 24) & 0xff);
                }
                else
                {
                    bus.write(((int) valueLength >> 24) & 0xff);
                    bus.write(((int) valueLength >> 16) & 0xff);
                    bus.write(((int) valueLength >> 8) & 0xff);
                    bus.write((int) valueLength & 0xff);
                }
                outputLength += 4;
            }

            // With no stored bytes, only the header is written and counted.
            if (valueBytes != null)
            {
                bus.write(valueBytes, 0, (int)valueLength);
                outputLength += valueLength;
            }
        }
        catch (Exception e)
        {
            // Any stream failure surfaces as a ReadException that carries only the original
            // message.
            throw new ReadException(e.getMessage());
        }
        // The count is what writeTag reports plus the header and value. With explicit VR and a
        // 10-byte value, that is the tag bytes plus 2, plus 2, plus 10.
        return outputLength;
    }

}
