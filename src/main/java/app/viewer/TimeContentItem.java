package app.viewer;

/**
 * Estensione di una voce del ContentSequence per gestire i content item relativi al tipo ora
 * 
 */
public class TimeContentItem extends ContentItem {
	 
	protected String time=""; // Richiesto
		
	public void load(DicomObject dcm,SequenceItem item)
	{
		super.load(dcm,item);
		DicomElement el=item.findElement("0040,A122");
		if (el!=null) this.time=el.getValue();
	}
	
	public void store(SequenceItem parent,int syntax,DicomObject dcm,String cset)
	{
		super.store(parent,syntax,dcm,cset);
		DicomElement el=new TimeElement();
		el.setTag("0040,A122");
		el.setByteOrder(syntax);
		el.setValueString(this.time);
		parent.addElement(el);
	}
	
	public String getTime() {return this.time;}
	
	public void format(ReportVisitor v,StringBuffer sb,int tabs,Object context) {
		// Time items are passed to the visitor's date-time handler.
		if (v!=null) v.visitDateTime(this,sb,tabs,context);	
	}
	
	
}
