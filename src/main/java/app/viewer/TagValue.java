/*
 * Pairs a tag string with an optional custom value, sorts by tag, and saves both as XML children.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TagValue implements Cloneable, Comparable
{
	private String tag;
	private String customValue;
	
	public TagValue()
	{
		tag = "";
		customValue = null;
	}
	
	public TagValue(String tag)
	{
		this.tag = tag;
		customValue = null;
	}
	
	public TagValue(String tag, String customValue)
	{
		this.tag = tag;
		this.customValue = customValue;
	}
	
	public int compareTo(Object o)
	{
		// Orders by String.compareTo on the tags; passing anything other than a TagValue throws
		// ClassCastException.
		return tag.compareTo(((TagValue) o).getTag());
	}
	
	public TagValue copy()
	{
		TagValue value = new TagValue();
		value.copyFrom(this);
		return value;
	}
	
	public void copyFrom(TagValue value)
	{
		this.tag = value.tag;
		this.customValue = value.customValue;
	}
	
	public String getTag()
	{
		return tag;
	}
	
	public String getCustomValue()
	{
		return customValue;
	}
	
	public void setTag(String tag)
	{
		this.tag = tag;
	}
	
	public void setCustomValue(String customValue)
	{
		this.customValue = customValue;
	}
	
	public void writeXml(Document doc, Element parent)
	{
		XmlUtils.appendTextElement(doc, parent, "Tag", tag);
		// A null custom value is left out rather than written empty, and readXml turns a missing
		// CustomValue back into null.
		if (customValue != null)
			XmlUtils.appendTextElement(doc, parent, "CustomValue", customValue);		
	}
	
	public void readXml(Node parent)
	{
		// A missing Tag keeps the current tag, whereas a missing CustomValue resets the custom
		// value to null.
		tag = XmlUtils.getChildText(parent, "Tag", tag);
		customValue = XmlUtils.getChildText(parent, "CustomValue", null);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return (TagValue) copy();
	}
}
