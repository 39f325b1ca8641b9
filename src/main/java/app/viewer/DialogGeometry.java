/*
 * Keeps a dialog's size and screen position and stores them as four integer XML elements. Both
 * values are created lazily and afterwards changed in place, so every caller of getSize or
 * getLocation shares the same objects.
 */
package app.viewer;

import java.awt.Dimension;
import java.awt.Point;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DialogGeometry 
{
	private Dimension size = null;
	private Point location = null;
	
	public DialogGeometry()
	{
	}
	
	public Dimension getSize() 
	{
		// The default size comes from the two PatientHistoryManager tables, both indexed by the
		// current GUI font size index.
		if (size == null)
			size = new Dimension(PatientHistoryManager.WIDTHS_BY_FONT[SwingUtils.getFontSizeIndex()],
								 PatientHistoryManager.LARGE_HEIGHTS[SwingUtils.getFontSizeIndex()]);
		
		return size;
	}
	
	public Point getLocation() 
	{
		if (location == null)
			location = new Point(-1, -1);
		
		return location;
	}
	
	/* 
	======================================================
	Persistence
	======================================================
	*/
	
	public void writeXml(Document xmlDoc, Element elem)
	{	
		XmlUtils.appendTextElement(xmlDoc, elem, "DlgWidth", "" + getSize().width);
		XmlUtils.appendTextElement(xmlDoc, elem, "DlgHeight", "" + getSize().height);
		XmlUtils.appendTextElement(xmlDoc, elem, "DlgX", "" + getLocation().x);
		XmlUtils.appendTextElement(xmlDoc, elem, "DlgY", "" + getLocation().y);
	}

	public void readXml(Node elem)
	{
		if (null == elem)
			return;
		
		int w = XmlUtils.getChildInt(elem, "DlgWidth", 0);
		int h = XmlUtils.getChildInt(elem, "DlgHeight", 0);
		
		// A stored size is used only when both sides are positive; a missing or zero entry keeps
		// the current size.
		if (w > 0 && h > 0)
			getSize().setSize(w, h);
		
		int x = XmlUtils.getChildInt(elem, "DlgX", -1);
		int y = XmlUtils.getChildInt(elem, "DlgY", -1);
		
		// The position is always replaced, and missing coordinates become -1.
		getLocation().setLocation(x,  y);
	}
}
