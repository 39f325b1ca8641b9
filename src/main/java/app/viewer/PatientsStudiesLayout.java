/*
 * Holds an opaque byte array and stores it as a LayoutData child of a PatientsStudiesPanelData
 * element. On reading, the current array is kept when that child is absent.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PatientsStudiesLayout
{
	private byte[] data = null;

	public byte[] getData()
	{
		// Returns the stored array itself, not a copy.
		return data;
	}

	public void clearData()
	{
		data = null;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public Element writeXml(Document xmlDoc, Element parentElem)
	{
		Element elem = XmlUtils.appendTextElement(xmlDoc, parentElem, "PatientsStudiesPanelData", null);
		XmlUtils.appendBytesElement(xmlDoc, elem, "LayoutData", data);
		return elem;
	}

	public void readXml(Element elem)
	{
		if (elem != null)
		{
			data = XmlUtils.getChildBytes(elem, "LayoutData", data);
		}
	}
}
