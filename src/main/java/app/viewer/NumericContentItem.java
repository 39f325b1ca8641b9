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
	 * The numeric payload is not written, so a load followed by a store drops the measured value.
	 */
	public void store(SequenceItem parent,int syntax,DicomObject dcm,String cset)
	{
		super.store(parent,syntax,dcm,cset);
	}
	
	public ConceptCode getConcept() {return this.concept;}
	
	public String getNumericValue() {return this.numericValue;}
	
	public void format(ReportVisitor v,StringBuffer sb,int tabs,Object context) {
		if (v!=null) v.visitNumeric(this,sb,tabs,context);	
	}
	
}
