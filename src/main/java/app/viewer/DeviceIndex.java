/*
 * Holds a screen device index and a flag for inverting vertical toolbars, and saves or restores
 * both as child elements of an XML element through XmlUtils.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Container for screen config
 *
 */
public class DeviceIndex {

	private int devIndex = -1;
	private boolean invertVerticalToolbars = false;
	
    public DeviceIndex(int devIndex) {
		this.devIndex = devIndex;
	}

	public int getDevIndex() {
		return devIndex;
	}

	public boolean isInvertVerticalToolbars() {
		return invertVerticalToolbars;
	}
	
	public void setInvertVerticalToolbars(boolean invertVerticalToolbars) {
		this.invertVerticalToolbars = invertVerticalToolbars;
	}
	
	public Element writeTo(Document doc, Element parentElement) {
		Element e0;
		
		// Wraps the fields in its own DeviceIndex element and returns it so callers can
		// add attributes.
		e0 = XmlUtils.appendTextElement(doc, parentElement, "ImagingWindowConfig", (String)null);

		// Both values are written in their Java string forms, for example 3 becomes "3" and false
		// becomes "false", under the same child names that readFrom looks up.
		XmlUtils.appendTextElement(doc, e0, "DevIndex", Integer.toString(devIndex));
		XmlUtils.appendTextElement(doc, e0, "InvertVerticalToolbars", Boolean.toString(invertVerticalToolbars));

		return e0;
	}
	
	public void readFrom(Element parentElement) {
		// A null element leaves both fields unchanged, and a missing child keeps the field's
		// current value because that value is passed in as the default.
		if (parentElement != null) {
			devIndex = XmlUtils.getChildInt(parentElement, "DevIndex", devIndex);
			invertVerticalToolbars = XmlUtils.getChildBoolean(parentElement, "InvertVerticalToolbars", invertVerticalToolbars);
		}
	}


}
