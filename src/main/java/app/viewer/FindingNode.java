/*
 * Turns a structured-report content item into a tree node. populate sorts the item's concept code
 * into a numeric finding type and its related item into a stage code. It copies the first matching
 * text and numeric children into string fields, then builds MeasurementGroup markers and child
 * FindingNodes for nested items, recursing down the content tree. The ObservationGroup given to
 * the constructor is handed to every marker and child, and referencesImage uses it to resolve
 * images. populate must run before getFindingName, isFlagged or referencesImage, since these read
 * item without a null check.
 */
package app.viewer;

import java.util.ArrayList;

public class FindingNode
{
	private CodeItem item;
	/**
	 * Stays -1 when the item's concept code matches none of the codes checked in populate.
	 */
	private int findingType = -1;
	/**
	 * Stays -1 when there is no related item or its code is not one of the three recognised in
	 * populate.
	 */
	private int stageCode = -1;
	private String firstText = "";
	private String secondText = "";
	private String thirdText = "";
	private String measureOne = "";
	private String measureTwo = "";
	private String measureThree = "";
	private String measureFour = "";
	private String measureFive = "";
	private String measureSix = "";
	private String measureSeven = "";
	/**
	 * Shared with every MeasurementGroup and child node built from this one.
	 */
	private ObservationGroup lookup = null;
	private MeasurementGroup owner = null;
	private FindingNode parent = null;
	private ArrayList<MeasurementGroup> markers = new ArrayList<MeasurementGroup>();
	private ArrayList<FindingNode> children = new ArrayList<FindingNode>();
	
	public FindingNode(ObservationGroup lookup)
	{
		this.lookup = lookup;
	}
	
	public void populate(CodeItem item)
	{
		this.item = item;
		findingType = -1;
		ConceptCode code = item.getConceptCode();
		// The first matching pair wins, and the numbers are assigned per code, not by position in
		// the chain. T-04100 is accepted under either SRT or SNM3.
		if (code.getCodingScheme().equals("SRT") && code.getCodeValue().equals("F-01796"))
			findingType = 0;
		else if (code.getCodingScheme().equals("SRT") && code.getCodeValue().equals("F-01776"))
			findingType = 1;
		else if (code.getCodingScheme().equals("SRT") && code.getCodeValue().equals("F-01775"))
			findingType = 2;
		else if (code.getCodingScheme().equals("DCM") && code.getCodeValue().equals("111102"))
			findingType = 5;
		else if (code.getCodingScheme().equals("DCM") && code.getCodeValue().equals("111100"))
			findingType = 3;
		else if ((code.getCodingScheme().equals("SRT") || code.getCodingScheme().equals("SNM3")) && code.getCodeValue().equals("T-04100"))
			findingType = 4;
		stageCode = -1;
		// A null result leaves stageCode at -1.
		CodeItem scode = ObservationGroup.findRelatedItem(item);
		if (scode != null)
		{
			if (scode.getConceptCode().getCodingScheme().equals("DCM") && scode.getConceptCode().getCodeValue().equals("111150"))
				stageCode = 0;
			else if (scode.getConceptCode().getCodingScheme().equals("DCM") && scode.getConceptCode().getCodeValue().equals("111151"))
				stageCode = 1;
			else if (scode.getConceptCode().getCodingScheme().equals("DCM") && scode.getConceptCode().getCodeValue().equals("111152"))
				stageCode = 2;
		}
		// One raw list is reused for every lookup. It is cleared before each collectByConcept call
		// so that index 0 refers only to the current concept's matches.
		ArrayList aryTC = new ArrayList();
		firstText = "";
		aryTC.clear();
		item.collectByConcept(aryTC,"111001", "DCM", false);
        // Only the first match is kept. The cast requires that match to be a TextContentItem,
        // otherwise a ClassCastException ends populate.
        if (!aryTC.isEmpty()) firstText = ((TextContentItem)aryTC.get(0)).getTextValue();
        thirdText = "";
        aryTC.clear();
		item.collectByConcept(aryTC,"111003", "DCM", false);
        if (!aryTC.isEmpty()) thirdText = ((TextContentItem)aryTC.get(0)).getTextValue();
		secondText = "";
        aryTC.clear();
		item.collectByConcept(aryTC,"111002", "DCM", false);
        if (!aryTC.isEmpty()) secondText = ((TextContentItem)aryTC.get(0)).getTextValue();
        // each measurement is kept as its numeric value followed by the code value of its units;
        // getConcept holds the measurement units code (0040,08EA)
        measureOne = "";
        aryTC.clear();
        item.collectByConcept(aryTC,"111012", "DCM", false);
        if (!aryTC.isEmpty())
        {
        	NumericContentItem nci = (NumericContentItem)aryTC.get(0);
        	// For example, a numeric value of 12.5 whose units code value is mm yields "12.5 mm".
        	measureOne = nci.getNumericValue() + " " + nci.getConcept().getCodeValue();
        }
        measureTwo = "";
        aryTC.clear();
        item.collectByConcept(aryTC,"121242", "DCM", false);
        if (!aryTC.isEmpty())
        {
        	NumericContentItem nci = (NumericContentItem)aryTC.get(0);
        	measureTwo = nci.getNumericValue() + " " + nci.getConcept().getCodeValue();
        }
        measureThree = "";
        aryTC.clear();
        item.collectByConcept(aryTC,"121244", "DCM", false);
        if (!aryTC.isEmpty())
        {
        	NumericContentItem nci = (NumericContentItem)aryTC.get(0);
        	measureThree = nci.getNumericValue() + " " + nci.getConcept().getCodeValue();
        }
        measureFour = "";
        aryTC.clear();
        item.collectByConcept(aryTC,"G-A185", "SNM3", false);
        if (!aryTC.isEmpty())
        {
        	NumericContentItem nci = (NumericContentItem)aryTC.get(0);
        	measureFour = nci.getNumericValue() + " " + nci.getConcept().getCodeValue();
        }
        measureFive = "";
        aryTC.clear();
        item.collectByConcept(aryTC,"R2cn010", "99R2TECH", false);
        if (!aryTC.isEmpty())
        {
        	NumericContentItem nci = (NumericContentItem)aryTC.get(0);
        	measureFive = nci.getNumericValue() + " " + nci.getConcept().getCodeValue();
        }
        measureSix = "";
        aryTC.clear();
        item.collectByConcept(aryTC,"R2cn012", "99R2TECH", false);
        if (!aryTC.isEmpty())
        {
        	NumericContentItem nci = (NumericContentItem)aryTC.get(0);
        	measureSix = nci.getNumericValue() + " " + nci.getConcept().getCodeValue();
        }
        measureSeven = "";
        aryTC.clear();
        item.collectByConcept(aryTC,"R2cn011", "99R2TECH", false);
        if (!aryTC.isEmpty())
        {
        	NumericContentItem nci = (NumericContentItem)aryTC.get(0);
        	measureSeven = nci.getNumericValue() + " " + nci.getConcept().getCodeValue();
        }
        // Every match becomes a marker, not just the first. Each marker is loaded with the shared
        // lookup and linked back to this node.
        aryTC.clear();
        item.collectByConcept(aryTC,"111015", "DCM", false);
        for (int i = 0; i < aryTC.size(); i++)
        {
        	MeasurementGroup mg = new MeasurementGroup(lookup);
        	mg.load((CodeItem)aryTC.get(i));
        	mg.setParentItem(this);
        	markers.add(mg);
        }
        aryTC.clear();
        // Each nested match is populated recursively, so the node tree follows the nesting depth
        // of the content items.
        item.collectByConcept(aryTC,"111059", "DCM", false);
        for (int i = 0; i < aryTC.size(); i++)
        {
        	FindingNode fn = new FindingNode(lookup);
        	fn.populate((CodeItem)aryTC.get(i));
        	fn.setParent(this);
        	children.add(fn);
        }
    }
		
	public ArrayList<MeasurementGroup> getMarkers()
	{
		return markers;
	}
		
	public ArrayList<FindingNode> getChildren()
	{
		return children;
	}
	
	public CodeItem getItem()
	{
		return item;
	}
	
	public int getFindingType()
	{
		return findingType;
	}
	
	public String getFindingName()
	{
		ConceptCode code = item.getConceptCode();
        // The key is built from scheme and value, so scheme DCM with value 111100 looks up
        // "cadMarkers.finding.DCM.111100". A missing entry gives "Unknown".
        String fn = Messages.getPrimaryLogger().getMessage("cadMarkers.finding." + code.getCodingScheme() + "." + code.getCodeValue());
        return fn != null ? fn : "Unknown";
	}
	
	public String getFirstText(){ return firstText; }
	public String getSecondText(){ return secondText; }
	public String getThirdText(){ return thirdText; }
	
	public String getMeasureOne()
	{
		return measureOne;
	}
	public String getMeasureTwo() 
	{
		return measureTwo;
	}
	
	public String getMeasureThree() {
		return measureThree;
	}
	
	public String getMeasureFour() {
		return measureFour;
	}
	
	public String getMeasureFive() {
		return measureFive;
	}

	public String getMeasureSix() {
		return measureSix;
	}
	
	public String getMeasureSeven() {
		return measureSeven;
	}
	
	/**
	 * Looks up the related item again on each call instead of reading stageCode. It returns true
	 * for the same two codes that give stageCode 0 or 1, and unlike populate it tolerates null
	 * codes.
	 */
	public boolean isFlagged()
	{
		CodeItem scode = ObservationGroup.findRelatedItem((ContentItem)getItem());
		if (scode != null && scode.getConceptCode() != null && scode.getConceptCode().getCodingScheme() != null && scode.getConceptCode().getCodeValue() != null)
		{
			if (scode.getConceptCode().getCodingScheme().equals("DCM") && (scode.getConceptCode().getCodeValue().equals("111150") || scode.getConceptCode().getCodeValue().equals("111151")))
				return true;
		}
		return false;
	}
	
	public boolean referencesImage(DicomImage img)
	{
		// A point coordinate is preferred and a region is the fallback. With neither, or with no
		// lookup, the result is false.
		GraphicContentItem sd = ObservationGroup.findPointScoord(getItem());
		if (sd == null) sd = ObservationGroup.findRegionScoord(getItem());
		if (sd != null && lookup != null)
		{
			ArrayList list = sd.getSelectedImages(lookup);
			for (int i = 0; i < list.size(); i++)
			{
				// Returns on the first selected image that img references.
				if (((ImageContentItem)list.get(i)).isReferencedBy(img))
					return true;
			}
		}
		return false;
	}
	
	public void setOwner(MeasurementGroup mg)
	{
		owner = mg;
	}
	
	public void setParent(FindingNode parent)
	{
		this.parent = parent;
	}

}
