package it.drarivo.imageviewer.structuredreport;

import app.viewer.ReportItem;
import app.viewer.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A rendering template read from an XML node, holding a name, a target, an optional charset
 * pattern and a list of subtemplates.
 */
public class SRRenderingTemplateXML {
	private String name = "";
	private String target = "";
	private String instNameRegEx = "";
	private ArrayList<SRTemplateEntry> subtemplates = new ArrayList<SRTemplateEntry>();

	/**
	 * Check if the given ReportItem can be viewed with the receiver
	 * template. This check is based on the instNameRegEx property of the
	 * receiver and on the charset assigned to the instance of SR.
	 * 
	 * @param report
	 *            The instance of the report to check.
	 * @return <code>true</code> in case the receiver can be used to view the
	 *         instance of SR, <code>false</code> otherwise.
	 */
	public boolean matchesInstance(ReportItem report) {
		if (report == null) {
			return false;
		}

		// Get charset from the report.
		if (this.instNameRegEx != null && !this.instNameRegEx.isEmpty()) {
			if (report.getCharset() != null && !report.getCharset().isEmpty()) {
				// String.matches must match the whole charset, so a pattern meant to find a
				// substring needs surrounding ".*", as in "(?i).*abc.*".
				if (report.getCharset().matches(this.instNameRegEx)) {
					return true;
				}
			} else {
				// We cannot get the charset. The template fails
				// the test and we return false.
				return false;
			}
		} else {
			// No restriction on the charset defined for the receiver
			// template.
			return true;
		}

		return false;
	}

	public void load(Node node) {
		// Missing attributes become empty strings, so a template without instNameRegEx matches
		// every report.
		this.name = XmlUtils.getAttributeText(node, "name", "");
		this.target = XmlUtils.getAttributeText(node, "target", "");
		this.instNameRegEx = XmlUtils.getAttributeText(node, "instNameRegEx",
				"");

		// The list is cleared so that loading again replaces the subtemplates instead of appending
		// to them.
		this.subtemplates.clear();

		Node stemp = XmlUtils.findChild(node, "Subtemplates");
		if (stemp != null) {
			NodeList children = stemp.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				// Only direct children named Subtemplate are loaded; text nodes and other elements
				// are skipped.
				if (child.getNodeName().equals("Subtemplate")) {
					SRTemplateEntry entry = new SRTemplateEntry();
					entry.load(child);
					this.subtemplates.add(entry);
				}
			}
		}
	}

	@Override
	public String toString() {
		return this.getName();
	}

	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}

	/**
	 * Returns the first subtemplate whose identifier equals id, or null if none does.
	 */
	public SRTemplateEntry findSubtemplate(String id) {
		for (int i = 0; i < this.subtemplates.size(); i++) {
			if (this.subtemplates.get(i).getIdentifier().equals(id)) {
				return this.subtemplates.get(i);
			}
		}

		return null;
	}

	/**
	 * A standalone check of how a case-insensitive pattern with surrounding ".*" matches inside a
	 * longer name.
	 */
	public static void main(String[] args) {
		boolean b = "Acme Imaging Group - Prof Doe - Westbrook Hospital"
				.matches("(?i).*westbrook.*");

		System.out.println("RegEx matches? [" + b + "]");
	}

} // class SRRenderingTemplateXML
