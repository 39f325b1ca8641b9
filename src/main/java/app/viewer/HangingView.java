/*
 * Describes where a hanging view is placed: a screen device index, a dock side, an initial dock
 * index and a name, all tied to a parent hanging protocol. A copy keeps the source's parent
 * protocol and takes its other four fields from the source. writeTo and readFrom store those four
 * values as child elements. When the stored screen index element lacks the SortedByX attribute,
 * readFrom converts it through SwingUtils.getValidScreenIndex.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HangingView {
	private HangingProtocol protocol = null; // parent HP
	
	private int devIndex = 0; // screen device index
	private int dockSide = 16; // side on which the view is docked
	private int dockInitIndex = 0; // initial index of the docked panel
	private String hangingViewName = ""; // name used to identify the hanging view
	
	public HangingView(HangingProtocol protocol) {
		this.protocol = protocol;
	}
	
	public HangingView(HangingProtocol protocol, int devIndex, String hangingViewName) {
		this.protocol = protocol;
		this.devIndex = devIndex;
		this.hangingViewName = hangingViewName;
	}

	public HangingView copy() {
		// The copy gets this view's protocol through the constructor, because copyFrom copies only
		// the four placement fields.
		HangingView obj = new HangingView(protocol);
		obj.copyFrom(this);
		return obj;
	}

	public void copyFrom(HangingView obj) {
		devIndex = obj.devIndex;
		hangingViewName = obj.hangingViewName;
		dockSide = obj.dockSide;
		dockInitIndex = obj.dockInitIndex;
	}

	public int getDevIndex() {
		return devIndex;
	}

	public int getDockSide() {
		return dockSide;
	}

	public int getDockInitIndex() {
		return dockInitIndex;
	}

	public String getHangingViewName() {
		return hangingViewName;
	}

	public void setProtocol(HangingProtocol protocol) {
		this.protocol = protocol;
	}
	
	public void setDevIndex(int devIndex) {
		this.devIndex = devIndex;
	}

	public void setDockSide(int dockSide) {
		this.dockSide = dockSide;
	}

	public void setDockInitIndex(int dockInitIndex) {
		this.dockInitIndex = dockInitIndex;
	}
	
	public void setHangingViewName(String hangingViewName) {
		this.hangingViewName = hangingViewName;
	}
	
	/**
	 * Writes the hanging view parameters to xml
	 */
	public void writeTo(Document doc, Element elem) {
		// SortedByX marks the index as already converted, so a later readFrom does not pass it
		// through getValidScreenIndex a second time.
		XmlUtils.appendTextElement(doc, elem, "ScreenDevIndex", Integer.toString(devIndex)).setAttribute("SortedByX", "true");
		XmlUtils.appendTextElement(doc, elem, "ScreenDockSide", Integer.toString(dockSide));
		XmlUtils.appendTextElement(doc, elem, "ScreenDockInitIndex", Integer.toString(dockInitIndex));
		XmlUtils.appendTextElement(doc, elem, "HangingViewName", hangingViewName);
	}
	
	/**
	 * Copies the hanging view parameters from elem to this
	 */
	public void readFrom(Node elem) {
		// Each value falls back to its current field value when its child element is missing, so
		// reading into a fresh view keeps its defaults.
		devIndex = XmlUtils.getChildInt(elem, "ScreenDevIndex", devIndex);
		Node node = XmlUtils.findChild(elem, "ScreenDevIndex");
		// The conversion runs only when the element exists and SortedByX is absent or false; if
		// the element is missing, devIndex stays as it was.
		if (node != null && !XmlUtils.getAttributeBoolean(node, "SortedByX", false)) {
			// index not yet sorted by x: convert it
			devIndex = SwingUtils.getValidScreenIndex(devIndex);			
		}
		dockSide = XmlUtils.getChildInt(elem, "ScreenDockSide", dockSide);
		dockInitIndex = XmlUtils.getChildInt(elem, "ScreenDockInitIndex", dockInitIndex);
		hangingViewName = XmlUtils.getChildText(elem, "HangingViewName", hangingViewName);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

}
