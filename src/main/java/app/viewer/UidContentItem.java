package app.viewer;

/**
 * Estensione di una voce del ContentSequence per gestire i content item relativi a un identificatore unico
 * 
 */
public class UidContentItem extends ContentItem {
	 
	protected String uid=""; //Richiesto
		
	public void load(DicomObject dcm,SequenceItem item)
	{
		super.load(dcm,item);
		DicomElement el=item.findElement("0040,A124");
		// An absent element keeps the previous value, which is "" for a new instance.
		if (el!=null) this.uid=el.getValue();
	}
	
	public void store(SequenceItem parent,int syntax,DicomObject dcm,String cset)
	{
		super.store(parent,syntax,dcm,cset);
		DicomElement el;
		el=new UidElement();
		el.setTag("0040,A124");
		el.setByteOrder(syntax);
		((DicomElement)el).setValueString(this.uid);
		parent.addElement(el);
	}
	
	public String getUid() {return this.uid;}
	
	public void setUid(String v) {this.uid=v;}
	
	public void format(ReportVisitor v,StringBuffer sb,int tabs,Object context) {
		if (v!=null) v.visitUid(this,sb,tabs,context);	
	}
	
	
}
