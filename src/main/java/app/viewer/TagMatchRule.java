/*
 * Tests one element of a DicomObject, found by tag path, against a value using one of five
 * numbered matching modes. The rule is saved as TagPath, MatchingType and Value XML children.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TagMatchRule
{
	private String tagPath;
	private int matchingType = 1;
	private String value;
	
	public void writeXml(Document doc, Element parent)
	{
		XmlUtils.appendTextElement(doc, parent, "TagPath", tagPath);
		XmlUtils.appendTextElement(doc, parent, "MatchingType", "" + this.matchingType);
		XmlUtils.appendTextElement(doc, parent, "Value", value);
	}
	
	public void readXml(Node parent)
	{
		tagPath = XmlUtils.getChildText(parent, "TagPath", "");
		// A missing MatchingType reads as 0, the existence-only mode, not the field's default of
		// 1.
		matchingType = XmlUtils.getChildInt(parent, "MatchingType", 0);
		value = XmlUtils.getChildText(parent, "Value", "");
	}
	
	public Object clone()
	{
		TagMatchRule rule = new TagMatchRule();
		rule.copyFrom(this);
		return rule;
	}
	
	public void copyFrom(TagMatchRule rule)
	{
		this.tagPath = rule.tagPath;
		this.matchingType = rule.matchingType;
		this.value = rule.value;
	}
	
	public boolean matches(DicomObject dobj)
	{
		boolean ok = false;
		if (dobj == null) return false;
		DicomElement el = dobj.getElement(tagPath);
		if (el == null) return false;
		if (matchingType == 0) return true;
		String val = el.getValue();
		// Modes 1, 2 and 4 compare lower-cased text. Mode 3 uses the original text with
		// String.matches, which must match the whole value. Unknown modes return false. Example:
		// value "head" against "CT Head" is true for mode 1 and false for modes 2, 3 and 4.
		String lval = val.toLowerCase();
		if (matchingType == 1) // CONTAINS
		{
			ok = lval.indexOf(value.toLowerCase()) >= 0;
		}
		else if (matchingType == 4) // DOES NOT CONTAINS (negate the CONTAINS)
		{
			ok = lval.indexOf(value.toLowerCase()) < 0;
		}
		else if (matchingType == 2) // EXACTLY
		{
			ok = lval.equals(value.toLowerCase());
		}
		else if (matchingType == 3) // REGEX
		{
			ok = val.matches(value);
		}
		return ok;
	}
	
	public String getTagPath()
	{
		return tagPath;
	}
	
	public int getMatchingType()
	{
		return matchingType;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setTagPath(String tagPath)
	{
		this.tagPath = tagPath;
	}
	
	public void setMatchingType(int matchingType)
	{
		this.matchingType = matchingType;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}
}
