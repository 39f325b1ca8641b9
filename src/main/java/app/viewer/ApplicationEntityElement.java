package app.viewer;

/**
 * This class represents an Application Entity (AE) VR element. The value is padded with spaces (20H) to an even
 * length, and leading and trailing spaces are dropped when it is read back.
 */
public class ApplicationEntityElement extends DicomElement2 {

    /**
     * Returns the value without leading and trailing spaces, or null if there is no value.
     */
    public String getString() {
        // With no value the result is null, unlike UniqueIdElement, which returns an empty string.
        if (value == null) {
            return null;
        }

        return new String(value).trim();
    }

    /**
     * Sets the value, padded with spaces to an even length.
     */
    public void setString(String s) {
        // Odd lengths are padded to even: "AB1" gives length 4, with a trailing space.
        if (s.length() % 2 == 0) {
            length = s.length();
        }
        else {
            length = (s.length() + 1);
        }

        value = new byte[(int) length];

        int i = 0;
        while (i < s.length()) {
            // Only the low 8 bits of each char are kept, so characters beyond Latin-1 are
            // truncated.
            value[i] = (byte) (s.charAt(i) & 0x00ff);
            i++;
        }

        while (i < length) {
            value[i] = (byte) 0x20;
            i++;
        }
    }
}
