/*
 * Holds one name paired with a Vector of values; the no-argument constructor leaves values null,
 * and getValues returns the stored Vector itself.
 */
package app.viewer;

import java.util.Vector;

public class NamedValues {
    private String name = "";
    private Vector values = null;

    public NamedValues()
    {
    }

    public NamedValues(String newName, Vector newValues)
    {
        name = newName;
        values = newValues;
    }

    public String getName()
    {
        return name;
    }

    public Vector getValues()
    {
        return values;
    }

    public void setName(String newName)
    {
        name = newName;
    }


}
