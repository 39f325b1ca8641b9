package app.viewer;

/**
 * Estensione di una voce del ContentSequence per gestire i content item relativi al tipo nome di persona
 * 
 */
public class PersonNameContentItem extends ContentItem {
	 
	protected String personName=""; // Richiesto
		
	public void load(DicomObject dcm,SequenceItem item)
	{
		super.load(dcm,item);
		DicomElement el=item.findElement("0040,A123");
		// An absent element keeps the previous name, which is "" for a new instance.
		if (el!=null) this.personName=el.getValue();
	}
	
	public void store(SequenceItem parent,int syntax,DicomObject dcm,String cset)
	{
		super.store(parent,syntax,dcm,cset);
		DicomElement el;
		el=new PersonNameValue();
		el.setTag("0040,A123");
		el.setByteOrder(syntax);
		//TODO: Gestione charset specifico
		((DicomElement)el).setSpecificCharset(cset);
		((DicomElement)el).setValueString(this.personName);
		parent.addElement(el);
	}
	
	public String getPersonName() {return this.personName;}
	
	public void setPersonName(String v) {this.personName=v;}
	
	public void format(ReportVisitor v,StringBuffer sb,int tabs,Object context) {
		if (v!=null) v.visitPersonName(this,sb,tabs,context);	
	}
	
}
