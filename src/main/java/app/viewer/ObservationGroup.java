/*
 * Turns a report content tree into finding nodes and measurement groups and answers per-image
 * queries over them. load runs the inherited load, then turns each DCM 111059 code item into a
 * FindingNode and each DCM 111015 code item into a MeasurementGroup. It skips any such item whose
 * parent is itself a 111059 or 111015 code item. collectObservations and collectImages filter
 * those lists for one image, while hasMatchingImage, getConceptCodeValue and getConceptMeaning
 * read the first 111028 or 111017 node of the tree. The static finders locate related code items
 * and spatial coordinate items below a given item.
 */
package app.viewer;

import java.util.ArrayList;

public class ObservationGroup extends ReportItem {
	/**
	 * Both lists are filled by load and never cleared, so calling load a second time appends
	 * duplicates.
	 */
	protected ArrayList<FindingNode> observations = new ArrayList<FindingNode>();
	protected ArrayList<MeasurementGroup> images = new ArrayList<MeasurementGroup>();

	public ObservationGroup() {
		conceptLabel = "4000";
	}

	public ObservationGroup(DicomObject dataSet) {
		super(dataSet);
		conceptLabel = "4000";
	}

	@Override
	public void load() {
		super.load();

		// Skips a 111059 item whose direct parent is a DCM 111059 or 111015 code item; a null
		// parent, or one that is not a CodeItem, does not cause a skip.
		ArrayList findings = getItemsWith111059();
		for (int ii = 0; ii < findings.size(); ii++) {
			ContentItem ci = ((CodeItem) findings.get(ii)).getParentContentItem();
			if ((ci != null) && (ci instanceof CodeItem)) {
				ConceptCode cc = ((CodeItem) ci).getConceptNameItem();
				if ((cc.getCodingScheme().equals("DCM")) && (cc.getCodeValue().equals("111059"))) {
					continue;
				}
				if ((cc.getCodingScheme().equals("DCM")) && (cc.getCodeValue().equals("111015"))) {
					continue;
				}
			}
			FindingNode fn = new FindingNode(this);
			fn.populate((CodeItem) findings.get(ii));
			observations.add(fn);
		}
		// The same parent rule applies to 111015 items, which become MeasurementGroups.
		ArrayList<CodeItem> relatedImages = getItemsWith111015();
		for (int ii = 0; ii < relatedImages.size(); ii++) {
			ContentItem ci = ((CodeItem) relatedImages.get(ii)).getParentContentItem();
			if ((ci != null) && (ci instanceof CodeItem)) {
				ConceptCode cc = ((CodeItem) ci).getConceptNameItem();
				if ((cc.getCodingScheme().equals("DCM")) && (cc.getCodeValue().equals("111059"))) {
					continue;
				}
				if ((cc.getCodingScheme().equals("DCM")) && (cc.getCodeValue().equals("111015"))) {
					continue;
				}
			}

			MeasurementGroup mg = new MeasurementGroup(this);
			mg.load((CodeItem) relatedImages.get(ii));
			images.add(mg);
		}
	}

	/**
	 * Appends to the caller's list instead of returning a new one; only flagged nodes that
	 * reference image are added.
	 */
	public void collectObservations(ArrayList<FindingNode> obs, DicomImage image) {
		for (int ii = 0; ii < observations.size(); ii++) {
			if (observations.get(ii).isFlagged() && (observations.get(ii).referencesImage(image))) {
				obs.add((FindingNode) observations.get(ii));
			}
		}
	}

	/**
	 * Adds each group whose acceptAny accepts the image to the caller's list.
	 */
	public void collectImages(ArrayList<MeasurementGroup> im, DicomImage image) {
		for (int ii = 0; ii < images.size(); ii++) {
			if (images.get(ii).acceptAny(image))
				im.add((MeasurementGroup) images.get(ii));
		}
	}

	/**
	 * Two groups are equal when their content ids match, which is what list contains and remove
	 * calls use; getContentId must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ObservationGroup))
			return false;
		ObservationGroup r = (ObservationGroup) o;
		return getContentId().equals(r.getContentId());
	}

	/**
	 * Only the first DCM 111028 node is examined. It returns true as soon as any IMAGE item
	 * collected below that node is referenced by image, and false when there is no such node.
	 */
	public boolean hasMatchingImage(DicomImage image) {
		ArrayList fingindingNodes = new ArrayList();
		this.collectMatching(fingindingNodes, "111028", "DCM", false);

		if (!fingindingNodes.isEmpty()) {
			ContentItem i = (ContentItem) fingindingNodes.get(0);
			ArrayList imageItems = new ArrayList();
			i.collectByValueType(imageItems, "IMAGE", false);
			for (int ii = 0; ii < imageItems.size(); ii++) {
				if (((ImageContentItem) imageItems.get(ii)).isReferencedBy(image)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads the concept code of the first DCM 111017 node, which must be a CodeItem; it returns an
	 * empty string when there is no such node or the node has no code.
	 */
	public String getConceptCodeValue() {
		ArrayList flowSheetNodes = new ArrayList();
		this.collectMatching(flowSheetNodes, "111017", "DCM", false);
		ConceptCode code;
		if (!flowSheetNodes.isEmpty()) {
			ContentItem i = (ContentItem) flowSheetNodes.get(0);
			code = ((CodeItem) i).getConceptCode();
			if (code != null) {
				return code.getCodeValue();
			}
		}
		return "";
	}

	/**
	 * Uses the same lookup as getConceptCodeValue but returns the meaning.
	 */
	public String getConceptMeaning() {
		ArrayList flowSheetNodes = new ArrayList();
		this.collectMatching(flowSheetNodes, "111017", "DCM", false);
		ConceptCode code;
		if (!flowSheetNodes.isEmpty()) {
			ContentItem i = (ContentItem) flowSheetNodes.get(0);
			code = ((CodeItem) i).getConceptCode();
			if (code != null) {
				return code.getMeaning();
			}
		}
		return "";
	}

	/**
	 * Get code items with concept name DCM 111059
	 * 
	 * @return a list of CodeItem
	 */
	public ArrayList<CodeItem> getItemsWith111059() {
		CodeItem ci;
		ConceptCode cc;
		ArrayList<CodeItem> narrowedResult = new ArrayList<CodeItem>();
		ArrayList items = new ArrayList();
		// Collects CODE items through collectByValue, then keeps those whose concept name has
		// scheme DCM and code 111059; every collected item must be a CodeItem with a non-null
		// concept name.
		collectByValue(items, "CODE", true);
		for (int ii = 0; ii < items.size(); ii++) {
			ci = ((CodeItem) items.get(ii));
			cc = ci.getConceptNameItem();
			if ((cc.getCodingScheme().equals("DCM")) && (cc.getCodeValue().equals("111059"))) {
				narrowedResult.add(((CodeItem) items.get(ii)));
			}
		}
		return narrowedResult;
	}

	/**
	 * Get code items with concept name DCM 111015
	 * 
	 * @return a list of CodeItem
	 */
	public ArrayList<CodeItem> getItemsWith111015() {
		CodeItem ci;
		ConceptCode cc;
		ArrayList<CodeItem> narrowedResult = new ArrayList<CodeItem>();
		ArrayList items = new ArrayList();
		// Uses the same filter as getItemsWith111059, with code 111015.
		collectByValue(items, "CODE", true);
		for (int ii = 0; ii < items.size(); ii++) {
			ci = ((CodeItem) items.get(ii));
			cc = ci.getConceptNameItem();
			if ((cc.getCodingScheme().equals("DCM")) && (cc.getCodeValue().equals("111015"))) {
				narrowedResult.add(((CodeItem) items.get(ii)));
			}
		}
		return narrowedResult;
	}

	/**
	 * Get the first item below the given one with concept DCM 111056
	 * 
	 * @return a reference to a CodeItem, or null
	 */
	public static CodeItem findRelatedItem(ContentItem parent) {
		ArrayList list = new ArrayList();
		// The first match in collection order wins, and a match that is not a CodeItem fails the
		// cast.
		parent.collectByConcept(list, "111056", "DCM", false);
		if (!list.isEmpty()) {
			CodeItem i = (CodeItem) list.get(0);
			return i;
		}
		return null;
	}

	/**
	 * Get the first SCOORD item below the given one with concept DCM 111010
	 * 
	 * @return a reference to a GraphicContentItem, or null
	 */
	public static GraphicContentItem findPointScoord(CodeItem parent) {
		ArrayList scoords = new ArrayList();
		parent.collectByValueType(scoords, "SCOORD", false);
		for (int jj = 0; jj < scoords.size(); jj++) {
			GraphicContentItem scoord = (GraphicContentItem) scoords.get(jj);
			ConceptCode cc = scoord.getConceptNameItem();
			// Only SCOORD items named DCM 111010 qualify, and the first one in collection order is
			// returned.
			if (cc.getCodingScheme().equals("DCM") && (cc.getCodeValue().equals("111010"))) {
				return scoord;
			}
		}
		return null;
	}

	/**
	 * Get the first SCOORD item below the given one with concept DCM 111041, 111007 or 111045
	 * 
	 * @return a reference to a GraphicContentItem, or null
	 */
	public static GraphicContentItem findRegionScoord(CodeItem parent) {
		ArrayList scoords = new ArrayList();
		parent.collectByValueType(scoords, "SCOORD", false);
		for (int jj = 0; jj < scoords.size(); jj++) {
			GraphicContentItem scoord = (GraphicContentItem) scoords.get(jj);
			ConceptCode cc = scoord.getConceptNameItem();
			// The scheme must be DCM and the code any one of the three values.
			if (cc.getCodingScheme().equals("DCM") && (cc.getCodeValue().equals("111041")
					|| (cc.getCodeValue().equals("111007"))
					|| (cc.getCodeValue().equals("111045")))) {
				return scoord;
			}
		}
		return null;
	}

}
