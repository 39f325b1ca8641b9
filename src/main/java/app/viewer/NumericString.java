/*
 * Wraps a string that compares as an integer when both sides parse as int, and as a plain string
 * otherwise, so mixed numeric and text labels can be ordered.
 */
package app.viewer;

public class NumericString implements Comparable {
    private String value;

    public NumericString(String num)
    {
        value = num;
    }

    public String getValue()
    {
        return value;
    }

    public String toString()
    {
        return value;
    }

    public boolean equals(Object object)
    {
        if (!(object instanceof NumericString))
            return false;

        NumericString other = (NumericString)object;
        int num1 = 0;
        int num2 = 0;

        try {
            num1 = Integer.parseInt(value);
            num2 = Integer.parseInt(other.getValue());
            // Equality is numeric here, so "007" equals "7".
            return num1 == num2;
        }
        catch (Exception ex) {
            return value.equals(other.getValue());
        }
    }

    public int compareTo(Object object)
    {
        // Any argument that is not a NumericString returns -1.
        if (!(object instanceof NumericString))
            return -1;
        if (this.equals(object))
            return 0;

        NumericString other = (NumericString)object;
        int num1 = 0;
        int num2 = 0;

        try {
            num1 = Integer.parseInt(value);
            num2 = Integer.parseInt(other.getValue());

            if (num1 > num2)
                return 1;
            else if (num1 < num2)
                return -1;
            else if (num1 == num2)
                return 0;
        }
        catch (Exception ex) {
        }

        // Reached when either value fails to parse: "10" against "9" returns 1 from the numeric
        // branch, but "10" against "9a" is compared as strings and gives a negative result.
        return value.compareTo(other.getValue());
    }

}
