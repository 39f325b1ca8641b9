/*
 * Renders a structured report tree as HTML, appended to a StringBuffer that the caller supplies,
 * through the ReportVisitor callbacks. visitReport writes the page shell and a header table, then
 * calls format on each top-level content item with depth 0 and this visitor. Each visit method
 * writes the item's header through writeItemHeader, then its own value, then calls writeChildren,
 * which recurses with depth+1 and closes the tag the header opened. Image items export a scaled
 * JPEG through exportImage, using the context cast to ImageTreeModel, and embed its file URL.
 * getInstance hands out one shared instance; the visitor keeps no per-report state.
 */
package app.viewer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

public class HtmlReportVisitor implements ReportVisitor{
	/**
	 * Created lazily on first use; getInstance is synchronized, so concurrent first calls still
	 * create only one instance.
	 */
	private static HtmlReportVisitor singleton = null;
	public static synchronized HtmlReportVisitor getInstance(){
		if (singleton == null) singleton = new HtmlReportVisitor();
		return singleton;
	}
	@Override
	public void visitReport(ReportItem item, StringBuffer buff, Object context) {

		// The context must be an ImageTreeModel or null; any other type makes this cast throw
		// ClassCastException before anything is written.
		ImageTreeModel imm = (ImageTreeModel)context;
		String headerField1 = "";
		// The bracketed modality appears only when modality is non-null and non-empty: modality
		// "SR" gives "... [ID = x [SR]], ...", while an empty modality gives "... [ID = x], ...".
		if (item.getModality() != null && item.getModality().length() > 0)
               headerField1 = PersonNameValue.formatPersonName(item.getStudyDate()) + " [ID = " + item.getStudyTime() + " [" + item.getModality() + "]], " + item.getManufacturer() + ", " + DateValue.formatDefault(item.getInstitution());
        else
               headerField1 = PersonNameValue.formatPersonName(item.getStudyDate()) + " [ID = " + item.getStudyTime() + "], " + item.getManufacturer() + ", " + DateValue.formatDefault(item.getInstitution());
		
		String headerField2 = item.getInstanceNumber() + ", " + DateValue.formatDefault(item.getSeriesUid());
		buff.append("<html>\n");
		buff.append("<head>\n");
		buff.append("<title>Structured Report</title>\n");
		buff.append("</head>\n");
		buff.append("<body>\n");
		buff.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"2\" bgcolor=\"#FFFFFF\">\n");
		buff.append("<tr bgcolor=\"#EEEEEE\">\n");
		// Labels come from message keys and are not escaped, but the value cells are; rows
		// alternate the shades #EEEEEE and #CCCCCC.
		buff.append("<td width=\"200\"><font size=\"3\" face=\"Helvetica\"><strong>" + Messages.getPrimaryLogger().getMessage("sr.patientLabel") + "&nbsp;&nbsp;</strong></font></td>\n");
		buff.append("<td width=\"400\"><font size=\"3\" face=\"Helvetica\">" + HtmlEscaper.escape(headerField1) + "&nbsp;</font></td>\n");
		buff.append("</tr>\n");
		buff.append("<tr bgcolor=\"#CCCCCC\">\n");
		buff.append("<td width=\"200\"><font size=\"3\" face=\"Helvetica\"><strong>" + Messages.getPrimaryLogger().getMessage("sr.studyLabel") + "&nbsp;&nbsp;</strong></font></td>\n");
		buff.append("<td width=\"400\"><font size=\"3\" face=\"Helvetica\">" + HtmlEscaper.escape(headerField2) + "&nbsp;</font></td>\n");
		buff.append("</tr>\n");
		buff.append("<tr bgcolor=\"#EEEEEE\">\n");
		buff.append("<td><font size=\"3\" face=\"Helvetica\"><strong>" + Messages.getPrimaryLogger().getMessage("sr.refPhysicianLabel") + "&nbsp;&nbsp;</strong></font></td>\n");
		buff.append("<td><font size=\"3\" face=\"Helvetica\">" + HtmlEscaper.escape(PersonNameValue.formatPersonName(item.getProtocolName())) + "&nbsp;</font></td>\n");
		buff.append("</tr>\n");
		buff.append("<tr bgcolor=\"#CCCCCC\">\n");
		buff.append("<td><font size=\"3\" face=\"Helvetica\"><strong>" + Messages.getPrimaryLogger().getMessage("sr.completionFlagLabel") + "&nbsp;&nbsp;</strong></font></td>\n");
		buff.append("<td><font size=\"3\" face=\"Helvetica\">" + HtmlEscaper.escape(item.getCompletionFlag()) + "&nbsp;</font></td>\n");
		buff.append("</tr>\n");
		buff.append("<tr bgcolor=\"#EEEEEE\">\n");
		buff.append("<td><font size=\"3\" face=\"Helvetica\"><strong>" + Messages.getPrimaryLogger().getMessage("sr.verificationFlagLabel") + "&nbsp;&nbsp;</strong></font></td>\n");
		// The value cell is left open here so that verifier lines can be added inside it before it
		// is closed below.
		buff.append("<td><font size=\"3\" face=\"Helvetica\">" + HtmlEscaper.escape(item.getVerificationFlag()) + "&nbsp;");
                  // Verifier details are listed only when the flag equals VERIFIED, ignoring case;
                  // getVerificationFlag must return non-null, since equalsIgnoreCase is called on
                  // it.
                  if (item.getVerificationFlag().equalsIgnoreCase("VERIFIED")) {
                        for (int i = 0; i < item.getPersonItems().size(); i++) {
                              // Each element is cast to VerificationInfo and written as a line
                              // break, then the name, the organization in brackets and the
                              // formatted date and time.
                              VerificationInfo vitem = (VerificationInfo)item.getPersonItems().elementAt(i);
							  buff.append("<br>" + HtmlEscaper.escape(PersonNameValue.formatPersonName(vitem.getObserverName())));
                              buff.append(" [" + HtmlEscaper.escape(vitem.getOrganization()) + "]");
							  buff.append(", " + DateTimeValue.formatDateAndTime(vitem.getDateTime()));
                        }   
                  }
		buff.append("</font></td>\n");
		buff.append("</tr>\n");
		buff.append("<tr bgcolor=\"#CCCCCC\">\n");
		buff.append("<td><font size=\"3\" face=\"Helvetica\"><strong>" + Messages.getPrimaryLogger().getMessage("sr.contentDateTimeLabel") + "&nbsp;&nbsp;</strong></font></td>\n");
		buff.append("<td><font size=\"3\" face=\"Helvetica\">" + HtmlEscaper.escape((DateValue.formatDefault(item.getVerifyingObserver()))) + ", " + HtmlEscaper.escape(TimeElement.formatTime(item.getVerifyingOrganization())) + "&nbsp;</font></td>\n");
		buff.append("</tr>\n");
		buff.append("</table>\n");
		buff.append("<br><hr>\n");
		// The concept meaning is written as the large italic title only when a concept code is
		// present.
		if (item.getConceptCode() != null)
			buff.append("<p><font size=\"6\" face=\"Helvetica\"><em><strong>" + HtmlEscaper.escape(item.getConceptCode().getMeaning()) + "</strong></em></font></p>\n");
		
		// Top-level items get depth 0, so their headers open a paragraph rather than a blockquote.
		for (int i = 0; i < item.getContentItems().size(); i++) { // visit children
			ContentItem child = ((ContentItem)item.getContentItems().elementAt(i));
			child.format(this,buff,0,context);
		}
		buff.append("<br><hr>\n");
		buff.append("<p>&nbsp;</p>\n");
		buff.append("</body>\n");
		buff.append("</html>\n");
		
	}
	/**
	 * Opens the item's wrapper, <p> at depth 0 and <blockquote> deeper, so that nesting indents;
	 * writeChildren writes the matching close, so every visit method calls this first and
	 * writeChildren last. The relationship type is shown in parentheses, and the concept name is
	 * size 5 at the top level and size 4 below it.
	 */
	protected void writeItemHeader(ContentItem item, StringBuffer buff, int depth, Object context){
			
		if (depth > 0) buff.append("<blockquote>");
		else buff.append("<p>");
		buff.append("<font size=\"2\" face=\"Helvetica\">(" + HtmlEscaper.escape(item.getRelationshipType()) + ")</font><br/>\n");
		if (item.getConceptNameItem() != null) {
			if (depth == 0) buff.append("<font size=\"5\" face=\"Helvetica\"><em>" + HtmlEscaper.escape(item.getConceptNameItem().getMeaning()) + "</em></font><br/>\n");
			else buff.append("<font size=\"4\" face=\"Helvetica\"><em>" + HtmlEscaper.escape(item.getConceptNameItem().getMeaning()) + "</em></font><br/>\n");
		}
	}
	/**
	 * Children are formatted at depth+1 before the wrapper closes, so each child's blockquote sits
	 * inside its parent's; a container at depth 0 with one child gives
	 * <p>...<blockquote>...</blockquote></p>.
	 */
	protected void writeChildren(ContentItem item, StringBuffer buff, int depth, Object context){
		for (int i = 0; i < item.getChildrenContentItems().size(); i++) {
			ContentItem child = ((ContentItem)item.getChildrenContentItems().elementAt(i));
			child.format(this,buff,depth +1,context);
		}
		if (depth > 0) buff.append("</blockquote>");
		else buff.append("</p>");
	}
	
	@Override
	public void visitItem(ContentItem item, StringBuffer buff, int depth, Object context) {
		
		writeItemHeader(item, buff, depth,context);
		
		buff.append("<font size=\"3\" face=\"Helvetica\">");
		// Referenced ids are joined with backslashes, so {1,2,3} becomes "1\2\3"; for a null or
		// empty array only the empty font tags are written.
		long[] rciStr = item.getRefContItemIds();
		if (rciStr != null && rciStr.length > 0){
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < rciStr.length; i++){
				sb.append(rciStr[i]);
				if (i != rciStr.length -1) sb.append("\\");
			}
			buff.append("Referenced Content Item Identifier: ");
            buff.append(sb.toString());
		}
		
		
		buff.append("</font>");
		writeChildren(item, buff, depth, context);	
	}
	@Override
	public void visitCodeItem(CodeItem item, StringBuffer buff, int depth, Object context) {
		writeItemHeader(item, buff, depth,context);
		buff.append("<font size=\"3\" face=\"Helvetica\">");
		// The three code lines are skipped entirely when the item has no concept code.
		if (item.getConceptCode() != null){
			buff.append("Code Value: " + HtmlEscaper.escape(item.getConceptCode().getCodeValue())  + "<br/>\n");
			buff.append("Coding Scheme: " + HtmlEscaper.escape(item.getConceptCode().getCodingScheme())  + "<br/>\n");
			buff.append("Code Meaning: " + HtmlEscaper.escape(item.getConceptCode().getMeaning())  + "<br/>\n");
		}
		buff.append("</font>");
		writeChildren(item, buff, depth, context);
	}
	@Override
	public void visitSopReference(CompositeItem item, StringBuffer buff, int depth, Object context) {
		writeItemHeader(item, buff, depth,context);
		buff.append("<font size=\"3\" face=\"Helvetica\">");
		buff.append("SOP Class UID: " + HtmlEscaper.escape(item.getReferencedSopClassUid())  + "<br/>\n");
		buff.append("SOP Instance UID: " + HtmlEscaper.escape(item.getReferencedSopInstanceUid())  + "<br/>\n");
		buff.append("</font>");
		writeChildren(item, buff, depth, context);
		
	}
	@Override
	public void visitContainer(ContainerItem item, StringBuffer buff, int depth, Object context) {
		// A container has no value of its own, so only its header and its children are written.
		writeItemHeader(item, buff, depth,context);
		writeChildren(item, buff, depth, context);
		
	}
	@Override
	public void visitDate(DateItem item, StringBuffer buff, int depth, Object context) {
		writeItemHeader(item, buff, depth,context);
		buff.append("<font size=\"3\" face=\"Helvetica\">");
		// The date is written only when the value type is DATE, ignoring case; otherwise the item
		// shows only its header and its children.
		if (item.getValueType().equalsIgnoreCase("DATE"))
			buff.append(HtmlEscaper.escape(DateValue.formatDefault(item.getDateValue())) + "<br/>\n");
		buff.append("</font>");
		writeChildren(item, buff, depth, context);
	}
	@Override
	public void visitText(DateTimeItem item, StringBuffer buff, int depth, Object context) {
		writeItemHeader(item, buff, depth,context);
		buff.append("<font size=\"3\" face=\"Helvetica\">");
		buff.append(HtmlEscaper.escape(item.getDateTimeValue()) + "<br/>\n");
		buff.append("</font>");
		writeChildren(item, buff, depth, context);
	}
	@Override
	public void visitImage(ImageContentItem item, StringBuffer buff, int depth, Object context) {
		writeItemHeader(item, buff, depth,context);
		ImageTreeModel imm = (ImageTreeModel)context;
		buff.append("<font size=\"3\" face=\"Helvetica\">");
		
		// exportImage writes a file as a side effect; a null result, meaning no matching image or
		// a failed write, means no img tag.
		URL url = exportImage(item,imm);
		
		if (url != null)
				buff.append("<img vspace='10' src='" + url.toString() + "'><br/>\n");
		
		// The href carries the SOP instance UID and the frame numbers after "ImgSOPInstUID-"; the
		// frame part is empty when no frames are referenced. getRefFrameNumbers must be non-null,
		// since length() is called on it below.
		buff.append("<a href=\"file://ImgSOPInstUID-" + HtmlEscaper.escape(item.getRefSOPInstUID()) + "-" + HtmlEscaper.escape(item.getRefFrameNumbers()) +"\">\n");
		buff.append(HtmlEscaper.escape(Messages.getPrimaryLogger().getMessage("sr.imageLinkLabel")));
		buff.append("</a><br/>\n");
		buff.append("SOP Class UID: " + HtmlEscaper.escape(item.getRefSOPClassUID())  + "<br/>\n");
		buff.append("SOP Instance UID: " + HtmlEscaper.escape(item.getRefSOPInstUID())  + "<br/>\n");
		if (item.getRefFrameNumbers().length() > 0)
			buff.append("Referenced Frame Numbers: " + HtmlEscaper.escape(item.getRefFrameNumbers()) + "<br/>\n");
		buff.append("</font>");
		writeChildren(item, buff, depth, context);
	}
	@Override
	public void visitNumeric(NumericContentItem item, StringBuffer buff, int depth, Object context) {
		writeItemHeader(item, buff, depth,context);
		// The value is written without a font wrapper, followed by the concept meaning when a
		// concept is set.
		buff.append("Measured value: " + HtmlEscaper.escape(item.getNumericValue()));
		if (item.getConcept() != null) 
			buff.append(" " + HtmlEscaper.escape(item.getConcept().getMeaning())); 
		buff.append("<br/>\n");
		writeChildren(item, buff, depth, context);
	}
	@Override
	public void visitPersonName(PersonNameContentItem item, StringBuffer buff, int depth, Object context) {
		writeItemHeader(item, buff, depth,context);
		
		buff.append("<font size=\"3\" face=\"Helvetica\">");
		buff.append(HtmlEscaper.escape(PersonNameValue.formatPersonName(item.getPersonName())) + "<br/>\n");
		buff.append("</font>");
		
		writeChildren(item, buff, depth, context);
	}
	@Override
	public void visitGraphic(GraphicContentItem item, StringBuffer buff, int depth, Object context) {
		writeItemHeader(item, buff, depth,context);
		buff.append("<font size=\"3\" face=\"Helvetica\">");
		buff.append("Graphics Type: ");
		buff.append(HtmlEscaper.escape(item.getGraphicType()));
		buff.append("<br/>");
		buff.append("Graphics Data: ");
		// Graphic coordinates are joined with backslashes, so {1.0, 2.5} becomes "1.0\2.5"; the
		// line break is added only when data exists.
		float[] graphData = item.getGraphicData();
		if (graphData != null && graphData.length > 0){
			for (int i = 0; i < graphData.length; i++){
				buff.append(graphData[i]);
				if (i != graphData.length -1) buff.append("\\");
			}
			buff.append("<br/>");
		}
		buff.append("</font>");
		writeChildren(item, buff, depth, context);
	}
	@Override
	public void visitLongText(TextContentItem item, StringBuffer buff, int depth, Object context) {
		writeItemHeader(item, buff, depth,context);
		buff.append("<font size=\"3\" face=\"Helvetica\">");
		// Escaping runs before newlines are replaced, so the inserted <br/> tags stay as markup;
		// in the reverse order they would be escaped into visible text.
		String txtval = StringUtils.replaceAll(HtmlEscaper.escape(item.getTextValue()),"\n","<br/>");
		buff.append(txtval + "<br/>\n");
		buff.append("</font>");
		writeChildren(item, buff, depth, context);
	}
	@Override
	public void visitDateTime(TimeContentItem item, StringBuffer buff, int depth, Object context) {
		writeItemHeader(item, buff, depth,context);
		buff.append("<font size=\"3\" face=\"Helvetica\">");
		buff.append(HtmlEscaper.escape(TimeElement.formatTime(item.getTime()))  + "<br/>\n");
		buff.append("</font>");
		writeChildren(item, buff, depth, context);
	}
	@Override
	public void visitUid(UidContentItem item, StringBuffer buff, int depth, Object context) {
		writeItemHeader(item, buff, depth,context);
		buff.append("<font size=\"3\" face=\"Helvetica\">");
		buff.append(HtmlEscaper.escape(item.getUid()) + "<br/>\n");
		buff.append("</font>");
		
		writeChildren(item, buff, depth, context);
	}
	@Override
	public void visitCompositeReference(ReferencedImageItem item, StringBuffer buff, int depth, Object context) {
		writeItemHeader(item, buff, depth,context);	
		buff.append("<font size=\"3\" face=\"Helvetica\">");
		buff.append("SOP Class UID: " + HtmlEscaper.escape(item.getSopClassUid())  + "<br/>\n");
		buff.append("SOP Instance UID: " + HtmlEscaper.escape(item.getSopInstanceUid())  + "<br/>\n");
		buff.append("</font>");
		writeChildren(item, buff, depth, context);
	}
	/**
	 * Takes the first referenced frame number, which defaults to 1. It finds the model image whose
	 * dataset SOP instance UID matches the item and whose zero-based index equals frame-1, scales
	 * it to 256 pixels wide, and writes it as a JPEG into the directory given by the
	 * ImplementationIdentity custom property. Returns the file's URL, or null when nothing matches
	 * or the write fails.
	 */
	public static URL exportImage(ImageContentItem item, ImageTreeModel mod)
	{
		URL url = null;
		int frame = 1;
		String frameData = item.getRefFrameNumbers();
		if (frameData.length() > 0)
		{
			try
			{
				// Only the first of several backslash-separated frames counts: "3\5\7" becomes
				// "3", which is frame 3 and index 2. On a parse failure the trace is printed and
				// frame stays 1.
				int where = frameData.indexOf('\\');
				if (where >= 0)
					frameData = frameData.substring(0, where);
				frame = Integer.parseInt(frameData);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		for (DicomImage img : mod.collectImages())
		{
			DicomObject dset = img.getDataset();
			// The loop goes on after a match, so if several images match, the last one decides the
			// result, and a failed later write resets url to null.
			if (dset != null && dset.getSopInstanceUidCached().equals(item.getRefSOPInstUID()) && img.getIndex() == frame - 1)
			{
				int newWidth = 256;
				// The scale factor maps the rendered width to 256; a 512-pixel-wide image gives
				// 0.5.
				float factor = newWidth / (float)img.getRenderedImage().getWidth();
				java.awt.image.BufferedImage scaled = img.scaledBufferedImage(factor, BufferedImage.SCALE_FAST, true);
				
				String fileName = "SRBestIllustr_" + item.getRefSOPInstUID() + "_" + frame + ".jpg";
				// The image is skipped when the UID would put a path separator into the name, so
				// that each written file stays directly inside the configured directory.
				if (!fileName.equals(new File(fileName).getName()))
					continue;
				// The file path is the custom property value, then "/", then the generated name.
				File file = new File(ImplementationIdentity.getInstance().getCustomProperty()+"/" + fileName);
				try
				{
					ImageIO.write(scaled, "jpeg", file);
					url = file.toURI().toURL();
				}
				catch (Exception ex)
				{
				   ex.printStackTrace();	
				   // A failed write clears url, so the caller leaves out the img tag for this
				   // image.
				   file = null;
				   url = null;
				}
			}
		}
		return url;
	}

}
