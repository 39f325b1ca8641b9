package app.viewer;

/**
 * This class represents a Unique Identifier (UI) VR element. The value is padded with NUL bytes to an even length,
 * and leading and trailing NUL bytes are dropped when it is read back.
 */
public class UniqueIdElement extends DicomElement2 {

    /**
     * Returns the value without leading and trailing NUL bytes, or an empty string if there is no value.
     */
    public String getString() {
        if (value == null) {
            return "";
        }

        int start = 0;
        int end = 0;

        // Leading NUL bytes are skipped as well as trailing ones.
        while (start < value.length && value[start] == 0) {
            start++;
        }

        // The check i >= start keeps an all-NUL value from being counted twice, so it gives an
        // empty string.
        for (int i = value.length - 1; i >= 0 && i >= start && value[i] == 0; i--) {
            end++;
        }

        return new String(value, start, value.length - start - end);
    }

    /**
     * Sets the value, padded with a NUL byte to an even length.
     */
    public void setString(String s) {
        // Odd lengths get a single NUL pad: "1.2.3" gives length 6.
        if (s.length() % 2 == 0) {
            length = s.length();
        }
        else {
            length = (s.length() + 1);
        }

        value = new byte[(int) length];

        int i = 0;
        while (i < s.length()) {
            value[i] = (byte) (s.charAt(i) & 0x00ff);
            i++;
        }

        while (i < length) {
            value[i] = (byte) 0;
            i++;
        }
    }
}
