package app.viewer;

/**
 * Estensione di una voce del ContentSequence per gestire i content item relativi a commenti
 * 
 */
public class TextContentItem extends ContentItem {
	 
	protected String textValue=""; //Richiesto e ammette un solo valore
		
	public void load(DicomObject dcm,SequenceItem item)
	{
		super.load(dcm,item);
		DicomElement el=item.findElement("0040,A160");
		if (el!=null) this.textValue=el.getValue();
	}
	
	public void store(SequenceItem parent,int syntax,DicomObject dcm,String cset)
	{
		super.store(parent,syntax,dcm,cset);
		DicomElement el;
		el=new UnlimitedTextElement2();
		el.setTag("0040,A160");
		el.setByteOrder(syntax);
		//TODO: Gestione charset specifico con UTF8?
		((DicomElement)el).setSpecificCharset(cset);
		((DicomElement)el).setValueString(this.textValue);
		parent.addElement(el);
	}
	
	public String getTextValue() {return this.textValue;}
	
	public void setTextValue(String v) {this.textValue=v;}
	
	public void format(ReportVisitor v,StringBuffer sb,int tabs,Object context) {
		if (v!=null) v.visitLongText(this,sb,tabs,context);	
	}
	
}
