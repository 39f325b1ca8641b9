package app.viewer;

/**
 * Estensione di una voce del ContentSequence per gestire i content item relativi a dati numerici
 * 
 */
public class NumericContentItem extends ContentItem {
	 
	/**
	 * Stays null when the Measured Value Sequence or its concept sequence is missing or empty.
	 */
	protected ConceptCode concept; // Richiesto
	protected String numericValue=""; //Richiesto - double
	
	
	/**
	 * Only the first item of each sequence is read. If the sequence is missing, numericValue stays
	 * "".
	 */
	public void load(DicomObject dcm,SequenceItem item)
	{
		super.load(dcm,item);
		//MeasuredValueSequence
		SequenceElement el=(SequenceElement)(item.findElement("0040,A300"));
		if (el!=null && el.getItemCount()>0) 
		{
			item=el.getItem(0);
			//ConceptCodeSequence
			el=(SequenceElement)(item.findElement("0040,08EA"));
			if (el!=null && el.getItemCount()>0) 
			{	
					SequenceItem conceptItem=el.getItem(0);
					concept=new ConceptCode();
					concept.load(conceptItem);
			}
			//Numeric value
			DicomElement el2=item.findElement("0040,A30A");
			if (el2!=null) this.numericValue=el2.getValue();
		}
	}
	
	/**
	 * The Measured Value Sequence is always written; its item, with the units code and the
	 * numeric value, only when a units code was loaded.
	 */
	public void store(SequenceItem parent,int syntax,DicomObject dcm,String cset)
	{
		super.store(parent,syntax,dcm,cset);
		//MeasuredValueSequence
		SequenceElement el=new SequenceElement();
		el.setTag("0040,A300");
		el.setByteOrder(syntax);
		parent.addElement(el);
		if (concept!=null)
		{
			SequenceItem item=new SequenceItem(parent.getParent());
			item.setSyntax(syntax);
			el.addItem(item);
			//ConceptCodeSequence
			el=new SequenceElement();
			el.setTag("0040,08EA");
			el.setByteOrder(syntax);
			item.addElement(el);
			SequenceItem conceptItem=new SequenceItem(parent.getParent());
			concept.store(conceptItem,syntax,cset);
			el.addItem(conceptItem);
			//Numeric value
			DicomElement el2=new DecimalStringValue();
			el2.setTag("0040,A30A");
			el2.setByteOrder(syntax);
			el2.setValueString(this.numericValue);
			item.addElement(el2);
		}
	}
	
	public ConceptCode getConcept() {return this.concept;}
	
	public String getNumericValue() {return this.numericValue;}
	
	public void format(ReportVisitor v,StringBuffer sb,int tabs,Object context) {
		if (v!=null) v.visitNumeric(this,sb,tabs,context);	
	}
	
}
