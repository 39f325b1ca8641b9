package it.drarivo.imageviewer.structuredreport;

import app.viewer.XmlUtils;

import org.w3c.dom.Node;

/**
 * A subtemplate of a rendering template: an identifier and the HTML fragment (CDATA or text)
 * whose SRFIELD_ markers the renderer fills in.
 */
public class SRTemplateEntry {
	/**
	 * Both fields default to "", so an entry that was never loaded gives empty strings rather than
	 * null.
	 */
	private String identifier = "";
	private String text = "";

	public void load(Node node) {
		this.identifier = XmlUtils.getAttributeText(node, "id", "");
		this.text = XmlUtils.getCdataValue(node);
		// CDATA is preferred; plain child text is used only when the CDATA is empty.
		if (this.text.isEmpty()) {
			this.text = XmlUtils.getChildTextValue(node);
		}
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getText() {
		return text;
	}

} // class SRTemplateEntry
