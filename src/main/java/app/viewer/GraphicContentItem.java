package app.viewer;

import java.util.ArrayList;

/**
 * Estensione di una voce del ContentSequence per gestire i content item relativi al tipo spatial o temporal coordinate
 * 
 */
public class GraphicContentItem extends ContentItem {
	 
	/**
	 * Stays null when 0070,0022 is absent, so callers of getGraphicData must handle null.
	 */
	protected float[] graphicData=null; //Richiesto
	protected String graphicType=""; //Richiesto
		
	public void load(DicomObject dcm,SequenceItem item)
	{
		super.load(dcm,item);
		FloatValue fv=(FloatValue)(item.findElement("0070,0022"));
		if (fv!=null) this.graphicData=fv.getValues();
		DicomElement el=item.findElement("0070,0023");
		if (el!=null) this.graphicType=el.getValue();
	}
	
	public void store(SequenceItem parent,int syntax,DicomObject dcm,String cset)
	{
		super.store(parent,syntax,dcm,cset);
		FloatValue fv=new FloatValue();
		fv.setTag("0070,0022");
		fv.setByteOrder(syntax);
		fv.setValues(this.graphicData);
		parent.addElement(fv);
		DicomElement el=new CodeStringValue();
		el.setTag("0070,0023");
		el.setByteOrder(syntax);
		el.setValueString(this.graphicType);
		parent.addElement(el);
	}
	
	public float[] getGraphicData() {return this.graphicData;}
	
	public String getGraphicType() {return this.graphicType;}
	
	/**
	 * Ritorna un array di ImageContentItems che si riferiscono ad immagini selezionate dal report per visualizzare la spatial/temporal coordinate. Il parametro necessario e' 
	 * il report contenente questo graphicContentItem
	 * @param report Il report che contiene questo content item
	 * @return Un ArrayList di ImageContentItems - che puo' essere vuoto se non esistono riferimenti ad immagini
	 */
	public ArrayList<ImageContentItem> getSelectedImages(ReportItem report)
	{
		ArrayList<ImageContentItem> selectedImages=new ArrayList<ImageContentItem>();
		for (int i=0; i<childrenContentItems.size(); i++)
		{
			ContentItem ci=(ContentItem)childrenContentItems.get(i);
			// A child counts when it is an IMAGE linked by SELECTED FROM. A SELECTED FROM child
			// that carries a by-reference path is resolved through the report, and the target
			// counts only if it is an IMAGE.
			if (ci.getRelationshipType().equalsIgnoreCase("SELECTED FROM") && ci.getValueType().equalsIgnoreCase("IMAGE"))
				selectedImages.add((ImageContentItem)ci);
			else if (ci.getRelationshipType().equalsIgnoreCase("SELECTED FROM") && ci.getRefContItemIds()!=null)
			{
				ContentItem target=report.findByPath(ci.getRefContItemIds());
				if (target!=null && target.getValueType().equalsIgnoreCase("IMAGE"))
					selectedImages.add((ImageContentItem)target);
			}
		}
		return selectedImages;
	}

	public void format(ReportVisitor v,StringBuffer sb,int tabs,Object context) {
		if (v!=null) v.visitGraphic(this,sb,tabs,context);	
	}
	
	
	
}
