/*
 * Wraps a raw DICOM person-name string: toString shows it formatted, compareTo orders by the raw
 * text and treats non-NameValue objects as equal.
 */
package app.viewer;

public class NameValue implements Comparable
{
	// DICOM person name value
	private String value = "";
	
	public NameValue(String v)
	{
		value = v;
	}
	
	@Override
	public String toString()
	{
		return PersonNameValue.formatPersonName(value);
	}
	
	public int compareTo(Object o)
	{
		if (!(o instanceof NameValue))
			return 0;
		NameValue names = (NameValue)o;
		return value.compareTo(names.value);
	}

}
