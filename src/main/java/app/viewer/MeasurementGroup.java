package app.viewer;

import java.util.ArrayList;

/**
 * A group of measurements derived from the content items of a DICOM Structured Report (SR)
 * document. A group holds the coded feature type, measurement method, modifier and evaluation
 * type, the text values of the feature, nested measurement groups and measurement items.
 * @see ObservationGroup
 */
public class MeasurementGroup {

  private CodeItem content;
  private int featureType = -1;

  private int measurementMethod = -1;
  private int modifierType = -1;
  private int evaluationType = -1;
  private String featureName = "";
  private String featureDescription = "";
  private String featureValue = "";
  private String featureUnit = "";

  private ObservationGroup tree = null;
  private MeasurementGroup parentGroup = null;
  private FindingNode parentItem = null;
  private ArrayList<MeasurementGroup> childGroups = new ArrayList();
  private ArrayList<FindingNode> measurementItems = new ArrayList();

  /**
   * Creates a measurement node for the observation tree.
   * @param tree  the observation tree.
   */
  public MeasurementGroup(ObservationGroup tree) {
    this.tree = tree;
  }

  /**
   * Reads the measurement data from the child content items of the specified code item and
   * loads the data into the fields of this node, together with nested measurement groups and
   * measurement items.
   *
   * @param contItem the code item that holds the measurement information.
   */
  public void load(CodeItem contItem) {
    // The item is kept so the label getters can look up its concept code and children later.
    this.content = contItem;

    //
    // featureType: 0 = DCM 111459, 1 = SRT F-01791, 2 = SRT F-01792, 3 = SRT F-01793
    //
    featureType = -1;
    // Maps the item's coded value to 0..3; any other scheme/value pair keeps -1. Matching is exact
    // and case-sensitive.
    ConceptCode conceptCode = contItem.getConceptCode();
    if ((conceptCode.getCodingScheme().equals("DCM")) && (conceptCode.getCodeValue().equals("111459"))) {
      featureType = 0;
    }
    else if ((conceptCode.getCodingScheme().equals("SRT")) && (conceptCode.getCodeValue().equals("F-01791"))) {
      featureType = 1;
    }
    else if ((conceptCode.getCodingScheme().equals("SRT")) && (conceptCode.getCodeValue().equals("F-01792"))) {
      featureType = 2;
    }
    else if ((conceptCode.getCodingScheme().equals("SRT")) && (conceptCode.getCodeValue().equals("F-01793"))) {
      featureType = 3;
    }

    //
    // measurementMethod: 0 = DCM 111150, 1 = DCM 111151, 2 = DCM 111152
    //
    measurementMethod = -1;
    // The method and its -1 default depend on the item returned by findRelatedItem. When it
    // returns null, the method stays -1.
    CodeItem item = ObservationGroup.findRelatedItem((ContentItem) contItem);
    if (item != null) {
      if ((item.getConceptCode().getCodingScheme().equals("DCM")) && (item.getConceptCode().getCodeValue().equals("111150"))) {
        measurementMethod = 0;
      }
      else if ((item.getConceptCode().getCodingScheme().equals("DCM")) && (item.getConceptCode().getCodeValue().equals("111151"))) {
        measurementMethod = 1;
      }
      else if ((item.getConceptCode().getCodingScheme().equals("DCM")) && (item.getConceptCode().getCodeValue().equals("111152"))) {
        measurementMethod = 2;
      }
    }

    //
    // modifierType, from the child DCM 111016: 0 = DCM 111153, 1 = DCM 111154, 2 = DCM 111155
    //
    modifierType = -1;
    ArrayList list = new ArrayList();
    // Searches direct children only (recursive is false), and only the first match is used.
    contItem.collectByConcept(list, "111016", "DCM", false);
    if (list.isEmpty() == false) {
      CodeItem node = (CodeItem) list.get(0);
      if (node != null) {
        if ((node.getConceptCode().getCodingScheme().equals("DCM")) && (node.getConceptCode().getCodeValue().equals("111153"))) {
          modifierType = 0;
        }
        else if ((node.getConceptCode().getCodingScheme().equals("DCM")) && (node.getConceptCode().getCodeValue().equals("111154"))) {
          modifierType = 1;
        }
        else if ((node.getConceptCode().getCodingScheme().equals("DCM")) && (node.getConceptCode().getCodeValue().equals("111155"))) {
          modifierType = 2;
        }
      }
    }

    //
    // evaluationType, from the child DCM 111057:
    // 0 = DCM 111156, 1 = DCM 111157, 2 = DCM 111158, 3 = DCM 111159
    //
    evaluationType = -1;
    list = new ArrayList();
    // Same search pattern as the modifier: direct children only, first match only.
    contItem.collectByConcept(list, "111057", "DCM", false);
    if (list.isEmpty() == false) {
      CodeItem node = (CodeItem) list.get(0);
      if (node != null) {
        if ((node.getConceptCode().getCodingScheme().equals("DCM")) && (node.getConceptCode().getCodeValue().equals("111156"))) {
          evaluationType = 0;
        }
        else if ((node.getConceptCode().getCodingScheme().equals("DCM")) && (node.getConceptCode().getCodeValue().equals("111157"))) {
          evaluationType = 1;
        }
        else if ((node.getConceptCode().getCodingScheme().equals("DCM")) && (node.getConceptCode().getCodeValue().equals("111158"))) {
          evaluationType = 2;
        }
        else if ((node.getConceptCode().getCodingScheme().equals("DCM")) && (node.getConceptCode().getCodeValue().equals("111159"))) {
          evaluationType = 3;
        }
      }
    }

    // The list is reused across the searches below, so it must be cleared before each
    // collectByConcept call.
    list = new ArrayList();
    featureName = "";
    list.clear();
    contItem.collectByConcept(list, "111001", "DCM", false);
    if (list.isEmpty() == false) {
      // The match is cast to TextContentItem. Any other item type under this concept would throw
      // ClassCastException.
      TextContentItem textItem = (TextContentItem) list.get(0);
      featureName = textItem.getTextValue();
    }

    featureValue = "";
    list.clear();
    contItem.collectByConcept(list, "111003", "DCM", false);
    if (list.isEmpty() == false) {
      TextContentItem textItem = (TextContentItem) list.get(0);
      featureValue = textItem.getTextValue();
    }

    featureDescription = "";
    list.clear();
    contItem.collectByConcept(list, "111002", "DCM", false);
    if (list.isEmpty() == false) {
      TextContentItem textItem = (TextContentItem) list.get(0);
      featureDescription = textItem.getTextValue();
    }

    featureUnit = "";
    list.clear();
    contItem.collectByConcept(list, "111011", "DCM", false);
    if (list.isEmpty() == false) {
      NumericContentItem numItem = (NumericContentItem) list.get(0);
      // Joins the numeric value and the unit code with a single space; a value of 12.5 with unit
      // code mm gives "12.5 mm".
      featureUnit = numItem.getNumericValue() + " " + numItem.getConcept().getCodeValue();
    }

    //
    // Load nested measurement groups (DCM 111015).
    //
    list.clear();
    // Each nested group loads its own subtree recursively, so a deep report builds the whole group
    // hierarchy here.
    contItem.collectByConcept(list, "111015", "DCM", false);
    for (int i = 0; i < list.size(); i++) {
      MeasurementGroup group = new MeasurementGroup(tree);
      // Load runs before the parent link is set, so the parent is not visible to the child during
      // its own load.
      group.load((CodeItem) list.get(i));
      group.setParentGroup(this);

      childGroups.add(group);
    }

    //
    // Load measurement items (DCM 111059).
    //
    list.clear();
    contItem.collectByConcept(list, "111059", "DCM", false);
    for (int i = 0; i < list.size(); i++) {
      // Measurement items share this group's observation tree and record this group as their
      // owner.
      FindingNode mItem = new FindingNode(tree);
      mItem.populate((CodeItem) list.get(i));
      mItem.setOwner(this);

      measurementItems.add(mItem);
    }
  }

  /**
   * Returns the list of nested measurement groups contained in this node.
   * Measurement items are not returned in this list.
   *
   * @return   the list of nested measurement groups contained in this node.
   */
  public ArrayList<MeasurementGroup> getChildGroups() {
    return childGroups;
  }

  /**
   * Returns the list of measurement items owned by this node.
   *
   * @return   the list of measurement items owned by this node.
   */
  public ArrayList<FindingNode> getMeasurementItems() {
    return measurementItems;
  }

  /**
   * Returns the content item of this node.
   * @return    the content item of this node.
   */
  public CodeItem getContent() {
    return content;
  }

  /**
   * Returns the type of this feature: 0 to 3, or -1 if the feature code is not recognized.
   * @return    the type of this feature
   */
  public int getFeatureType() {
    return featureType;
  }

  /**
   * Returns the label of the feature type of this measurement group. The label is looked up
   * by the key <code>"cadMarkers.feature." + codingScheme + "." + codeValue</code> of the concept
   * code of the content item, like "cadMarkers.feature.DCM.111459".
   *
   * @return    the label of the feature type, or "Unknown" if none is found.
   */
  public String getFeatureLabel() {
    // Needs load() to have run first: content is null before that.
    ConceptCode concept = content.getConceptCode();
    String key = "cadMarkers.feature." + concept.getCodingScheme() + "." + concept.getCodeValue();
    String value = Messages.getPrimaryLogger().getMessage(key);
    if (value != null) return value;
    else return "Unknown";
  }

  /**
   * Returns the name of this feature, i.e. the content of the text item DCM 111001.
   *
   * @return    the name of this feature.
   */
  public String getFeatureName() {
    return featureName;
  }

  /**
   * Returns the description of this feature, i.e. the content of the text item DCM 111002.
   *
   * @return    the description of this feature.
   */
  public String getFeatureDescription() {
    return featureDescription;
  }

  /**
   * Returns the value of this feature, i.e. the content of the text item DCM 111003.
   *
   * @return    the value of this feature.
   */
  public String getFeatureValue() {
    return featureValue;
  }

  /**
   * Returns the numeric value and unit code of the numeric item DCM 111011.
   *
   * @return    the value and unit of the feature.
   */
  public String getFeatureUnit() {
    return featureUnit;
  }

  /**
   * Returns the label of the derivation of this measurement group, looked up by the concept
   * code of the child item DCM 111016.
   * @return    the label of the derivation, or "Unknown".
   */
  public String getDerivationType() {
    String label = "Unknown";

    ArrayList list = new ArrayList();
    // Uses the same "cadMarkers.feature." key prefix as getFeatureLabel, keyed by the first direct
    // DCM 111016 child.
    content.collectByConcept(list, "111016", "DCM", false);
    if (list.isEmpty() == false) {
      CodeItem node = (CodeItem) list.get(0);
      if (node != null) {
        ConceptCode concept = node.getConceptCode();
        if (concept != null) {
          String key = "cadMarkers.feature." + concept.getCodingScheme() + "." + concept.getCodeValue();
          String value = Messages.getPrimaryLogger().getMessage(key);

          if (value != null) label = value;
          else label = "Unknown";
        }
      }
    }

    return label;
  }

  /**
   * Returns the label of the measurement type of this measurement group, looked up by the
   * concept code of the child item DCM 111057, using the key
   * <code>"cadMarkers.feature." + codingScheme + "." + codeValue</code>.
   *
   * @return    the label of the measurement type, or "Unknown".
   */
  public String getMeasurementType() {
    String label = "Unknown";

    ArrayList list = new ArrayList();
    // Looked up from the first direct DCM 111057 child; "Unknown" when there is none or no message
    // exists.
    content.collectByConcept(list, "111057", "DCM", false);
    if (list.isEmpty() == false) {
      CodeItem node = (CodeItem) list.get(0);
      if (node != null) {
        ConceptCode concept = node.getConceptCode();
        if (concept != null) {
          String key = "cadMarkers.feature." + concept.getCodingScheme() + "." + concept.getCodeValue();
          String value = Messages.getPrimaryLogger().getMessage(key);
          if (value != null) label = value;
          else label = "Unknown";
        }
      }
    }

    return label;
  }

  /**
   * Checks all measurement items owned by this group for this image, and returns <code>true</code>
   * if any one of those items references this image.
   *
   * @param image      the image to check.
   *
   * @return <code>true</code> if any measurement item references the image, <code>false</code> otherwise.
   */
  public boolean acceptAny(DicomImage image) {
    // Stops at the first item that references the image. An empty item list returns false.
    for (int i = 0; i < measurementItems.size(); i++) {
      FindingNode item = measurementItems.get(i);
      boolean b = item.referencesImage(image);
      if (b) return true;
    }

    return false;
  }

  /**
   * Sets the parent measurement group of this node.
   * @param group  the parent measurement group.
   */
  public void setParentGroup(MeasurementGroup group) {
    parentGroup = group;
  }

  /**
   * Sets the parent finding node of this node.
   * @param item  the parent finding node.
   */
  public void setParentItem(FindingNode item) {
    parentItem = item;
  }
}
