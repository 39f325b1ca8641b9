package it.drarivo.imageviewer.structuredreport;

import app.viewer.ContentItem;
import app.viewer.DateTimeValue;
import app.viewer.DateValue;
import app.viewer.HtmlEscaper;
import app.viewer.HtmlReportVisitor;
import app.viewer.PersonNameValue;
import app.viewer.ReportItem;
import app.viewer.TimeElement;
import app.viewer.VerificationInfo;

/**
 * Renders a report to HTML through a rendering template: the "Report" subtemplate is the page and
 * the "ItemHeader" subtemplate the heading of each content item; their SRFIELD_ markers are
 * replaced by the report values. Without a template or subtemplate the plain HTML rendering is
 * used.
 */
public class SRHtmlRenderer extends HtmlReportVisitor {
	/**
	 * May be null; then every part falls back to the plain HTML rendering.
	 */
	private SRRenderingTemplateXML template;

	public SRHtmlRenderer(SRRenderingTemplateXML template) {
		this.template = template;
	}

	private String subtemplate(String id) {
		if (template == null)
			return null;
		SRTemplateEntry entry = template.findSubtemplate(id);
		// An entry with empty text is returned as "", not null. That empty text replaces the plain
		// rendering instead of falling back to it.
		return entry == null ? null : entry.getText();
	}

	@Override
	public void visitReport(ReportItem item, StringBuffer buff, Object context) {
		String page = subtemplate("Report");
		if (page == null) {
			super.visitReport(item, buff, context);
			return;
		}

		// Same header values as the plain rendering.
		String patient = PersonNameValue.formatPersonName(item.getStudyDate()) + " [ID = " + item.getStudyTime();
		if (item.getModality() != null && item.getModality().length() > 0)
			patient += " [" + item.getModality() + "]";
		patient += "], " + item.getManufacturer() + ", " + DateValue.formatDefault(item.getInstitution());
		String study = item.getInstanceNumber() + ", " + DateValue.formatDefault(item.getSeriesUid());
		// The flag is escaped here and not at the replacement, because observer lines add their
		// own br markup. Each name and organization is escaped separately.
		String verification = HtmlEscaper.escape(item.getVerificationFlag());
		if (item.getVerificationFlag().equalsIgnoreCase("VERIFIED")) {
			for (int i = 0; i < item.getPersonItems().size(); i++) {
				VerificationInfo vitem = (VerificationInfo) item.getPersonItems().elementAt(i);
				verification += "<br>" + HtmlEscaper.escape(PersonNameValue.formatPersonName(vitem.getObserverName()))
						+ " [" + HtmlEscaper.escape(vitem.getOrganization()) + "], " + DateTimeValue.formatDateAndTime(vitem.getDateTime());
			}
		}

		// Items are formatted through this visitor, so nested items also use the ItemHeader
		// subtemplate. The result is HTML and is inserted unescaped.
		StringBuffer content = new StringBuffer();
		for (int i = 0; i < item.getContentItems().size(); i++) {
			((ContentItem) item.getContentItems().elementAt(i)).format(this, content, 0, context);
		}

		// String.replace substitutes every occurrence, and markers missing from the template are
		// skipped.
		page = page.replace("SRFIELD_PATIENT", HtmlEscaper.escape(patient));
		page = page.replace("SRFIELD_STUDY", HtmlEscaper.escape(study));
		page = page.replace("SRFIELD_REFPHYSICIAN", HtmlEscaper.escape(PersonNameValue.formatPersonName(item.getProtocolName())));
		page = page.replace("SRFIELD_COMPLETIONFLAG", HtmlEscaper.escape(item.getCompletionFlag()));
		page = page.replace("SRFIELD_VERIFICATIONFLAG", verification);
		page = page.replace("SRFIELD_CONTENT_DATETIME", HtmlEscaper.escape(DateValue.formatDefault(item.getVerifyingObserver()))
				+ ", " + HtmlEscaper.escape(TimeElement.formatTime(item.getVerifyingOrganization())));
		page = page.replace("SRFIELD_DOCTITLE", item.getConceptCode() != null ? HtmlEscaper.escape(item.getConceptCode().getMeaning()) : "");
		// Content goes in last, so SRFIELD_ text inside the report content is never substituted.
		page = page.replace("SRFIELD_REPORT_CONTENT", content.toString());
		buff.append(page);
	}

	@Override
	protected void writeItemHeader(ContentItem item, StringBuffer buff, int depth, Object context) {
		String header = subtemplate("ItemHeader");
		if (header == null) {
			super.writeItemHeader(item, buff, depth, context);
			return;
		}

		// Opens the same element that writeChildren closes.
		buff.append(depth > 0 ? "<blockquote>" : "<p>");
		header = header.replace("SRFIELD_RELATIONSHIP", HtmlEscaper.escape(item.getRelationshipType()));
		header = header.replace("SRFIELD_CONCEPTNAME", item.getConceptNameItem() != null ? HtmlEscaper.escape(item.getConceptNameItem().getMeaning()) : "");
		// The depth is written as a plain decimal, 0 for top-level items.
		header = header.replace("SRFIELD_DEPTH", "" + depth);
		buff.append(header);
	}

} // class SRHtmlRenderer
