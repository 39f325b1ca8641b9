/*
 * Declares the callbacks that a report visitor implements: one per structured-report value type,
 * as the trailing comments mark, plus visitReport for the root. Each item method receives the
 * node, the output buffer shared by the whole traversal, the nesting depth and an untyped context
 * object. visitReport has no depth parameter because it is where the traversal starts.
 */
package app.viewer;

public interface ReportVisitor {
	public void 	visitItem(			ContentItem item,			StringBuffer buff, int depth, Object context);
	public void 	visitContainer(		ContainerItem item,	 		StringBuffer buff, int depth, Object context); // CONTAINER
	public void 	visitCompositeReference(	ReferencedImageItem comp, 	StringBuffer buff, int depth, Object context); // COMPOSITE
	public void 	visitCodeItem(		CodeItem codeItem,	 		StringBuffer buff, int depth, Object context); // CODE
	public void 	visitImage(			ImageContentItem item, 		StringBuffer buff, int depth, Object context); // IMAGE
	public void 	visitReport(		ReportItem item,	 		StringBuffer buff, Object context);			// root node
	public void 	visitDateTime(		TimeContentItem item,		StringBuffer buff, int depth, Object context); // TIME
	/**
	 * The trailing comments give each method's value type: visitText takes a DateTimeItem for
	 * DATETIME, and visitDateTime takes a TimeContentItem for TIME.
	 */
	public void 	visitText(			DateTimeItem item, 			StringBuffer buff, int depth, Object context); // DATETIME
	public void 	visitPersonName(	PersonNameContentItem item, StringBuffer buff, int depth, Object context); // PNAME
	public void 	visitUid(			UidContentItem item,		StringBuffer buff, int depth, Object context); // UIDREF
	public void 	visitNumeric(		NumericContentItem item,	StringBuffer buff, int depth, Object context); // NUM
	public void 	visitLongText(		TextContentItem item,		StringBuffer buff, int depth, Object context); // TEXT
	public void 	visitDate(			DateItem item, 				StringBuffer buff, int depth, Object context); // DATE
	public void 	visitGraphic(		GraphicContentItem item, 	StringBuffer buff, int depth, Object context); // GRAPHICS
	/**
	 * This method has no type marker and takes a CompositeItem; it is separate from
	 * visitCompositeReference, which takes a ReferencedImageItem.
	 */
	public void 	visitSopReference(CompositeItem item, StringBuffer buff, int depth, Object context);

}
