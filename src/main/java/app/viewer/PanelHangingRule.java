/*
 * Holds one panel's rule inside a view layout: criteria that decide whether a DicomObject may be
 * placed in panel panelNumber, plus display settings (alignment, forced zoom, view offset,
 * orientation) that are stored and saved but not used in matching. matches runs eight text filters
 * in a fixed order, then the SOP Class UID, then the nested TagRuleTableModel of custom attribute
 * rules, stopping at the first failure. Rules order by panel number through compareTo. clone and
 * copyFrom carry every setting except the owner, and writeXml and readXml save and restore them as
 * named child elements, falling back to the field defaults for missing ones.
 */
package app.viewer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PanelHangingRule
        implements Comparable {
    private int panelNumber = -1; //which panel this rule applies towards

    //These values are not matched...
    private int alignHoriz = 1; //horiz align
    /**
     * Alignment codes default to 1 and are stored and saved as given; nothing here limits their
     * range.
     */
    private int alignVert = 1; //vert align
    private float forcedZoom = -1.0f; //-1 if disabled.
    private boolean forcedZoomWrtToFit = false;
    /**
     * Integer.MIN_VALUE is the unset value; readXml restores it when the element is missing.
     */
    private int forcedViewX = Integer.MIN_VALUE; //Pixel location of viewed (zoomed) image,
    private int forcedViewY = Integer.MIN_VALUE; //Pixel location of viewed (zoomed) image,
    /**
     * Orientation strings default to empty, which readXml also restores when the element is
     * missing.
     */
    private String forcedMainOrientTopSide = "";
    private String forcedMainOrientLeftSide = "";

    /**
     * Pattern strings for the eight filters; each is read only when its match type is non-zero,
     * and its meaning depends on that type.
     */
    private String bodyPartEx = "";
    private String laterality = "";
    private String imageLaterality = "";
    private String frameLaterality = "";
    private String viewPosition = "";
    private String viewCode = "";
    private String seriesDescr = "";
    private String seriesNumber = "";

    /**
     * Default 1 by 1; matches never looks at these.
     */
    private int imageRows = 1;
    private int imageCols = 1;
    /**
     * Empty means any SOP class is accepted.
     */
    private String sopClassUid = "";

    //Match types: 0 = always, 1 = contains, 2 = exactly, 3 = regex, 4 = doesn't contain.
    private int bodyPartExMatchType = 0;
    private int lateralityMatchType = 0;
    private int imageLateralityMatchType = 0;
    private int frameLateralityMatchType = 0;
    private int viewPositionMatchType = 0;
    private int viewCodeMatchType = 0;
    private int seriesDescrMatchType = 0;
    private int seriesNumberMatchType = 0;

    /**
     * Created with the rule and never replaced: copyFrom and readXml fill this same instance, and
     * getCustomAttributeRules hands out this live object.
     */
    private TagRuleTableModel customAttributeRules = new TagRuleTableModel();

    /**
     * Not touched by copyFrom or readXml; clone passes it through the constructor, so a clone
     * shares the source's owner.
     */
    private ViewConfig owner = null;

    /**
     * Builds the copy with the same owner and panel number, then copyFrom brings over the other
     * settings, including filling the clone's own custom-rule table.
     */
    @Override
    public Object clone() {
        PanelHangingRule c = new PanelHangingRule(this.owner, this.panelNumber);
        c.copyFrom(this);
        return c;
    }

    /**
     * Copies all settings except the owner from an existing PanelHangingRule.
     *
     * @param sourcePhr
     */
    public void copyFrom(PanelHangingRule sourcePhr) {
        // sourcePhr must not be null. Strings are assigned by reference; since String is
        // immutable, a later setter call on either rule does not affect the other.
        this.panelNumber = sourcePhr.panelNumber;
        this.alignHoriz = sourcePhr.alignHoriz;
        this.alignVert = sourcePhr.alignVert;
        this.forcedZoom = sourcePhr.forcedZoom;
        this.forcedZoomWrtToFit = sourcePhr.forcedZoomWrtToFit;
        this.forcedViewX = sourcePhr.forcedViewX;
        this.forcedViewY = sourcePhr.forcedViewY;
        this.forcedMainOrientTopSide = sourcePhr.forcedMainOrientTopSide;
        this.forcedMainOrientLeftSide = sourcePhr.forcedMainOrientLeftSide;
        this.seriesNumberMatchType = sourcePhr.seriesNumberMatchType;
        this.seriesDescrMatchType = sourcePhr.seriesDescrMatchType;
        this.bodyPartEx = sourcePhr.bodyPartEx;
        this.bodyPartExMatchType = sourcePhr.bodyPartExMatchType;
        this.laterality = sourcePhr.laterality;
        this.lateralityMatchType = sourcePhr.lateralityMatchType;
        this.imageLaterality = sourcePhr.imageLaterality;
        this.imageLateralityMatchType = sourcePhr.imageLateralityMatchType;
        this.frameLaterality = sourcePhr.frameLaterality;
        this.frameLateralityMatchType = sourcePhr.frameLateralityMatchType;
        this.viewPosition = sourcePhr.viewPosition;
        this.viewPositionMatchType = sourcePhr.viewPositionMatchType;
        this.viewCode = sourcePhr.viewCode;
        this.viewCodeMatchType = sourcePhr.viewCodeMatchType;
        this.seriesDescr = sourcePhr.seriesDescr;
        this.seriesNumber = sourcePhr.seriesNumber;
        this.imageRows = sourcePhr.imageRows;
        this.imageCols = sourcePhr.imageCols;
        this.sopClassUid = sourcePhr.sopClassUid;

        // The rules are copied into this rule's existing table, so the two rules keep separate
        // table objects.
        this.customAttributeRules.copyFrom(sourcePhr.customAttributeRules);
    }

    /**
     * All other settings start at the field defaults: every match type 0 and an empty SOP class
     * UID, so those checks pass and the outcome of matches rests on customAttributeRules.matches.
     */
    public PanelHangingRule(ViewConfig owner, int panelNumber) {
        super();
        this.owner = owner;
        this.panelNumber = panelNumber;
    }

    /**
     * Orders ascending by panel number: panel 2 against panel 5 gives -3, so panel 2 sorts first.
     * A null argument also throws ClassCastException, since instanceof is false for null.
     */
    @Override
    public int compareTo(Object o) {
        if (!(o instanceof PanelHangingRule)) {
            throw new ClassCastException("Unable to compare PanelHangingRule with a different class");
        }
        PanelHangingRule r2 = (PanelHangingRule) o;
        return this.panelNumber - r2.panelNumber;
    }

    /**
     * Returns the rule's own table, not a copy; editing it changes how this rule matches.
     */
    public TagRuleTableModel getCustomAttributeRules() {
        return customAttributeRules;
    }

    public int getPanelNumber() {
        return panelNumber;
    }

    public int getAlignHoriz() {
        return alignHoriz;
    }

    public int getAlignVert() {
        return alignVert;
    }

    public float getForcedZoom() {
        return forcedZoom;
    }

    public boolean isForcedZoomWrtToFit() {
        return forcedZoomWrtToFit;
    }

    /**
     * Integer.MIN_VALUE while no view offset has been forced.
     */
    public int getForcedViewX() {
        return forcedViewX;
    }

    public int getForcedViewY() {
        return forcedViewY;
    }

    public String getForcedMainOrientTopSide() {
        return forcedMainOrientTopSide;
    }

    public String getForcedMainOrientLeftSide() {
        return forcedMainOrientLeftSide;
    }


    public int getImageRows() {
        return imageRows;
    }

    public int getImageCols() {
        return imageCols;
    }

    public String getBodyPartEx() {
        return bodyPartEx;
    }

    public String getLaterality() {
        return laterality;
    }

    public String getImageLaterality() {
        return imageLaterality;
    }

    public String getFrameLaterality() {
        return frameLaterality;
    }

    public String getViewPosition() {
        return viewPosition;
    }

    public String getViewCode() {
        return viewCode;
    }

    public String getSeriesDescr() {
        return seriesDescr;
    }

    public String getSeriesNumber() {
        return seriesNumber;
    }

    /**
     * Match-type getters return the raw code stored, normally 0 to 4 as listed above the fields;
     * nothing here keeps them in that range.
     */
    public int getBodyPartExMatchType() {
        return bodyPartExMatchType;
    }

    public int getLateralityMatchType() {
        return lateralityMatchType;
    }

    public int getImageLateralityMatchType() {
        return imageLateralityMatchType;
    }

    public int getFrameLateralityMatchType() {
        return frameLateralityMatchType;
    }

    public int getViewPositionMatchType() {
        return viewPositionMatchType;
    }

    public int getViewCodeMatchType() {
        return viewCodeMatchType;
    }

    public int getSeriesDescrMatchType() {
        return seriesDescrMatchType;
    }

    public int getSeriesNumberMatchType() {
        return seriesNumberMatchType;
    }

    public String getSopClassUid() {
        return sopClassUid;
    }

    /**
     * The only way to change the owner after construction, because copyFrom leaves it alone.
     */
    public void setOwner(ViewConfig owner) {
        this.owner = owner;
    }

    /**
     * Changing the number moves this rule within any ordering built with compareTo.
     */
    public void setPanelNumber(int panelNumber) {
        this.panelNumber = panelNumber;
    }

    public void setAlignHoriz(int alignHoriz) {
        this.alignHoriz = alignHoriz;
    }

    public void setAlignVert(int alignVert) {
        this.alignVert = alignVert;
    }

    /**
     * Passing -1 switches zoom forcing back off, as in the default.
     */
    public void setForcedZoom(float forcedZoom) {
        this.forcedZoom = forcedZoom;
    }

    public void setForcedZoomWrtToFit(boolean forcedZoomWrtToFit) {
        this.forcedZoomWrtToFit = forcedZoomWrtToFit;
    }

    /**
     * Both coordinates are set together; passing Integer.MIN_VALUE for both restores the unset
     * default.
     */
    public void setForcedView(int x, int y) {
        this.forcedViewX = x;
        this.forcedViewY = y;
    }

    public void setForcedMainOrientLeftSide(String forcedMainOrientLeftSide) {
        this.forcedMainOrientLeftSide = forcedMainOrientLeftSide;
    }

    public void setForcedMainOrientTopSide(String forcedMainOrientTopSide) {
        this.forcedMainOrientTopSide = forcedMainOrientTopSide;
    }

    public void setImageRows(int imageRows) {
        this.imageRows = imageRows;
    }

    public void setImageCols(int imageCols) {
        this.imageCols = imageCols;
    }

    /**
     * With match type 3 the value must be valid regex syntax, or matches throws
     * PatternSyntaxException once it reaches this field.
     */
    public void setBodyPartEx(String bodyPartEx) {
        this.bodyPartEx = bodyPartEx;
    }

    public void setLaterality(String laterality) {
        this.laterality = laterality;
    }

    public void setImageLaterality(String imageLaterality) {
        this.imageLaterality = imageLaterality;
    }

    public void setFrameLaterality(String frameLaterality) {
        this.frameLaterality = frameLaterality;
    }

    public void setViewPosition(String viewPosition) {
        this.viewPosition = viewPosition;
    }

    public void setViewCode(String viewCode) {
        this.viewCode = viewCode;
    }

    public void setSeriesDescr(String seriesDescr) {
        this.seriesDescr = seriesDescr;
    }

    public void setSeriesNumber(String seriesNumber) {
        this.seriesNumber = seriesNumber;
    }

    /**
     * No range check: a code outside 0..4 is stored as given and makes matches reject every object
     * at this field.
     */
    public void setBodyPartExMatchType(int bodyPartExMatchType) {
        this.bodyPartExMatchType = bodyPartExMatchType;
    }

    public void setLateralityMatchType(int lateralityMatchType) {
        this.lateralityMatchType = lateralityMatchType;
    }

    public void setImageLateralityMatchType(int imageLateralityMatchType) {
        this.imageLateralityMatchType = imageLateralityMatchType;
    }

    public void setFrameLateralityMatchType(int frameLateralityMatchType) {
        this.frameLateralityMatchType = frameLateralityMatchType;
    }

    public void setViewPositionMatchType(int viewPositionMatchType) {
        this.viewPositionMatchType = viewPositionMatchType;
    }

    public void setViewCodeMatchType(int viewCodeMatchType) {
        this.viewCodeMatchType = viewCodeMatchType;
    }

    public void setSeriesDescrMatchType(int seriesDescrMatchType) {
        this.seriesDescrMatchType = seriesDescrMatchType;
    }

    public void setSeriesNumberMatchType(int seriesNumberMatchType) {
        this.seriesNumberMatchType = seriesNumberMatchType;
    }

    /**
     * Null or empty switches the SOP class check off in matches.
     */
    public void setSopClassUid(String sopClassUid) {
        this.sopClassUid = sopClassUid;
    }

    public boolean matches(DicomObject ap) {
        // A null object is rejected before any field of the rule is consulted.
        if (ap == null) {
            return false;
        }

        // r is reset to 0 before each check and set to 1 when the check passes; a check left at 0
        // returns false at once, so later accessors on ap are not called.
        int r = 0;

        //1. Body part
        r = 0;
        // Type 0 passes without reading the object. A code outside 0 to 4, such as 5, reaches none
        // of the branches below, so r stays 0 and the rule fails.
        if (bodyPartExMatchType == 0) {
            r = 1;
        } else {
            // Each filter reads the DicomObject accessor of its own attribute; the matching that
            // follows is the same for every field. Types 1, 2 and 4 compare in lower case. Type 3
            // is a case-sensitive full-string regex on the raw value, so "CHEST" against pattern
            // "CH" fails, but against "CH.*" it passes. An invalid pattern throws
            // PatternSyntaxException.
            String checkStr = ap.getBodyPartExamined();
            String checkStrLc = checkStr.toLowerCase();
            if (bodyPartExMatchType == 1) {
                // Contains with an empty pattern always passes, because any string contains "".
                if (checkStrLc.contains(bodyPartEx.toLowerCase())) {
                    r = 1;
                }
            } else if (bodyPartExMatchType == 4) {
                // Doesn't-contain with an empty pattern therefore always fails; with pattern
                // "lat", "CHEST LAT" lowercases to "chest lat" and fails, while "CHEST PA" passes.
                if (!checkStrLc.contains(bodyPartEx.toLowerCase())) {
                    r = 1;
                }
            } else if (bodyPartExMatchType == 2) {
                // Whole-value equality ignoring case: "Chest" passes against "CHEST", but "CHEST
                // LAT" does not.
                if (checkStrLc.equals(bodyPartEx.toLowerCase())) {
                    r = 1;
                }
            } else if (bodyPartExMatchType == 3) {
                if (checkStr.matches(bodyPartEx)) {
                    r = 1;
                }
            }
        }
        // Because this returns before later fields are read, a bad regex in a later field throws
        // only for objects that pass every earlier check.
        if (r == 0) {
            return false;
        }
        //2. Laterality
        r = 0;
        if (lateralityMatchType == 0) {
            r = 1;
        } else {
            // Laterality is taken from the raw accessor and goes through the same five match
            // types.
            String checkStr = ap.getLateralityRaw();
            String checkStrLc = checkStr.toLowerCase();
            if (lateralityMatchType == 1) {
                if (checkStrLc.contains(laterality.toLowerCase())) {
                    r = 1;
                }
            } else if (lateralityMatchType == 4) {
                if (!checkStrLc.contains(laterality.toLowerCase())) {
                    r = 1;
                }
            } else if (lateralityMatchType == 2) {
                if (checkStrLc.equals(laterality.toLowerCase())) {
                    r = 1;
                }
            } else if (lateralityMatchType == 3) {
                if (checkStr.matches(laterality)) {
                    r = 1;
                }
            }
        }
        if (r == 0) {
            return false;
        }
        //3. image Laterality
        r = 0;
        if (imageLateralityMatchType == 0) {
            r = 1;
        } else {
            // Image laterality, also from its raw accessor, is tested independently of the
            // series-level laterality above.
            String checkStr = ap.getImageLateralityRaw();
            String checkStrLc = checkStr.toLowerCase();
            if (imageLateralityMatchType == 1) {
                if (checkStrLc.contains(imageLaterality.toLowerCase())) {
                    r = 1;
                }
            } else if (imageLateralityMatchType == 4) {
                if (!checkStrLc.contains(imageLaterality.toLowerCase())) {
                    r = 1;
                }
            } else if (imageLateralityMatchType == 2) {
                if (checkStrLc.equals(imageLaterality.toLowerCase())) {
                    r = 1;
                }
            } else if (imageLateralityMatchType == 3) {
                if (checkStr.matches(imageLaterality)) {
                    r = 1;
                }
            }
        }
        if (r == 0) {
            return false;
        }
        //4. frame Laterality
        r = 0;
        if (frameLateralityMatchType == 0) {
            r = 1;
        } else {
            // Only frame 0 is consulted, so later frames with a different laterality have no
            // effect on the result.
            String checkStr = ap.getFrameLateralityRaw(0);
            String checkStrLc = checkStr.toLowerCase();
            if (frameLateralityMatchType == 1) {
                if (checkStrLc.contains(frameLaterality.toLowerCase())) {
                    r = 1;
                }
            } else if (frameLateralityMatchType == 4) {
                if (!checkStrLc.contains(frameLaterality.toLowerCase())) {
                    r = 1;
                }
            } else if (frameLateralityMatchType == 2) {
                if (checkStrLc.equals(frameLaterality.toLowerCase())) {
                    r = 1;
                }
            } else if (frameLateralityMatchType == 3) {
                if (checkStr.matches(frameLaterality)) {
                    r = 1;
                }
            }
        }
        if (r == 0) {
            return false;
        }
        //5. view position
        r = 0;
        if (viewPositionMatchType == 0) {
            r = 1;
        } else {
            // View position uses the same case-insensitive comparisons for types 1, 2 and 4.
            String checkStr = ap.getViewPosition();
            String checkStrLc = checkStr.toLowerCase();
            if (viewPositionMatchType == 1) {
                if (checkStrLc.contains(viewPosition.toLowerCase())) {
                    r = 1;
                }
            } else if (viewPositionMatchType == 4) {
                if (!checkStrLc.contains(viewPosition.toLowerCase())) {
                    r = 1;
                }
            } else if (viewPositionMatchType == 2) {
                if (checkStrLc.equals(viewPosition.toLowerCase())) {
                    r = 1;
                }
            } else if (viewPositionMatchType == 3) {
                if (checkStr.matches(viewPosition)) {
                    r = 1;
                }
            }
        }
        if (r == 0) {
            return false;
        }
        //6. view Code
        r = 0;
        if (viewCodeMatchType == 0) {
            r = 1;
        } else {
            // The view code is compared through its value accessor.
            String checkStr = ap.getViewCodeValue();
            String checkStrLc = checkStr.toLowerCase();
            if (viewCodeMatchType == 1) {
                if (checkStrLc.contains(viewCode.toLowerCase())) {
                    r = 1;
                }
            } else if (viewCodeMatchType == 4) {
                if (!checkStrLc.contains(viewCode.toLowerCase())) {
                    r = 1;
                }
            } else if (viewCodeMatchType == 2) {
                if (checkStrLc.equals(viewCode.toLowerCase())) {
                    r = 1;
                }
            } else if (viewCodeMatchType == 3) {
                if (checkStr.matches(viewCode)) {
                    r = 1;
                }
            }
        }
        if (r == 0) {
            return false;
        }
        //7. series Descr
        r = 0;
        if (seriesDescrMatchType == 0) {
            r = 1;
        } else {
            // The series description comes from the object's cached accessor.
            String checkStr = ap.getSeriesDescriptionCached();
            String checkStrLc = checkStr.toLowerCase();
            if (seriesDescrMatchType == 1) {
                if (checkStrLc.contains(seriesDescr.toLowerCase())) {
                    r = 1;
                }
            } else if (seriesDescrMatchType == 4) {
                if (!checkStrLc.contains(seriesDescr.toLowerCase())) {
                    r = 1;
                }
            } else if (seriesDescrMatchType == 2) {
                if (checkStrLc.equals(seriesDescr.toLowerCase())) {
                    r = 1;
                }
            } else if (seriesDescrMatchType == 3) {
                if (checkStr.matches(seriesDescr)) {
                    r = 1;
                }
            }
        }
        if (r == 0) {
            return false;
        }
        //8. series number
        r = 0;
        if (seriesNumberMatchType == 0) {
            r = 1;
        } else {
            // The series number is compared as text: type 2 with "1" rejects "01", and type 1 with
            // "1" also accepts "10" and "21".
            String checkStr = ap.getSeriesNumberCached();
            String checkStrLc = checkStr.toLowerCase();
            if (seriesNumberMatchType == 1) {
                if (checkStrLc.contains(seriesNumber.toLowerCase())) {
                    r = 1;
                }
            } else if (seriesNumberMatchType == 4) {
                if (!checkStrLc.contains(seriesNumber.toLowerCase())) {
                    r = 1;
                }
            } else if (seriesNumberMatchType == 2) {
                if (checkStrLc.equals(seriesNumber.toLowerCase())) {
                    r = 1;
                }
            } else if (seriesNumberMatchType == 3) {
                if (checkStr.matches(seriesNumber)) {
                    r = 1;
                }
            }
        }
        if (r == 0) {
            return false;
        }
        //SOP Class UID: only checked when it is filled in.
        r = 0;
        if (this.sopClassUid == null || this.sopClassUid.isEmpty()) {
            r = 1;
        } else {
            String sopClassUid2 = this.sopClassUid;
            String checkSCUid = ap.getSopClassUidCached();
            // Exact, case-sensitive equality; unlike the text filters there is no contains or
            // regex form.
            if (checkSCUid.equals(sopClassUid2)) {
                r = 1;
            }
        }
        if (r == 0) {
            return false;
        }
        //Check items from the configurable custom attribute rules.
        r = 0;
        // Custom attribute rules run last, only after every built-in check has passed, and their
        // result decides the outcome.
        if (this.customAttributeRules.matches(ap)) {
            r = 1;
        } else {
            return false;
        }

        return true;
    }

    public void writeXml(org.w3c.dom.Document xmldoc, org.w3c.dom.Element parentElement) {
        // Writes every setting except the owner as a text child; numbers and booleans go through
        // string concatenation, so a disabled zoom is written as "-1.0", an unset view X as
        // "-2147483648" and the flag as "true" or "false". The element names must stay identical
        // to the ones readXml looks up.
        XmlUtils.appendTextElement(xmldoc, parentElement, "PanelNumber", "" + this.getPanelNumber());

        XmlUtils.appendTextElement(xmldoc, parentElement, "BodyPartEx", this.getBodyPartEx());
        XmlUtils.appendTextElement(xmldoc, parentElement, "BodyPartExMatchType", "" + this.getBodyPartExMatchType());
        XmlUtils.appendTextElement(xmldoc, parentElement, "Laterality", this.getLaterality());
        XmlUtils.appendTextElement(xmldoc, parentElement, "LateralityMatchType", "" + this.getLateralityMatchType());
        XmlUtils.appendTextElement(xmldoc, parentElement, "ImageLaterality", this.getImageLaterality());
        XmlUtils.appendTextElement(xmldoc, parentElement, "ImageLateralityMatchType", "" + this.getImageLateralityMatchType());
        XmlUtils.appendTextElement(xmldoc, parentElement, "FrameLaterality", this.getFrameLaterality());
        XmlUtils.appendTextElement(xmldoc, parentElement, "FrameLateralityMatchType", "" + this.getFrameLateralityMatchType());
        XmlUtils.appendTextElement(xmldoc, parentElement, "ViewPosition", this.getViewPosition());
        XmlUtils.appendTextElement(xmldoc, parentElement, "ViewPositionMatchType", "" + this.getViewPositionMatchType());
        XmlUtils.appendTextElement(xmldoc, parentElement, "ViewCode", this.getViewCode());
        XmlUtils.appendTextElement(xmldoc, parentElement, "ViewCodeMatchType", "" + this.getViewCodeMatchType());
        XmlUtils.appendTextElement(xmldoc, parentElement, "SeriesDescr", this.getSeriesDescr());
        XmlUtils.appendTextElement(xmldoc, parentElement, "SeriesDescrMatchType", "" + this.getSeriesDescrMatchType());
        XmlUtils.appendTextElement(xmldoc, parentElement, "SeriesNumber", this.getSeriesNumber());
        XmlUtils.appendTextElement(xmldoc, parentElement, "SeriesNumberMatchType", "" + this.getSeriesNumberMatchType());

        XmlUtils.appendTextElement(xmldoc, parentElement, "ImageCols", "" + this.getImageCols());
        XmlUtils.appendTextElement(xmldoc, parentElement, "ImageRows", "" + this.getImageRows());
        XmlUtils.appendTextElement(xmldoc, parentElement, "AlignHoriz", "" + this.getAlignHoriz());
        XmlUtils.appendTextElement(xmldoc, parentElement, "AlignVert", "" + this.getAlignVert());

        XmlUtils.appendTextElement(xmldoc, parentElement, "ForcedZoom", "" + this.getForcedZoom());
        XmlUtils.appendTextElement(xmldoc, parentElement, "ForcedZoomWrtToFit", "" + this.isForcedZoomWrtToFit());

        XmlUtils.appendTextElement(xmldoc, parentElement, "ForcedViewX", "" + this.getForcedViewX());
        XmlUtils.appendTextElement(xmldoc, parentElement, "ForcedViewY", "" + this.getForcedViewY());

        XmlUtils.appendTextElement(xmldoc, parentElement, "ForcedMainOrientTopSide", "" + this.getForcedMainOrientTopSide());
        XmlUtils.appendTextElement(xmldoc, parentElement, "ForcedMainOrientLeftSide", "" + this.getForcedMainOrientLeftSide());
        XmlUtils.appendTextElement(xmldoc, parentElement, "SOPClassUID", this.getSopClassUid());

        // The custom rules nest under their own element, which the table's writeXml then fills.
        Element el2 = XmlUtils.appendTextElement(xmldoc, parentElement, "CustDcmAttrMatchRuleRepo", "");
        this.customAttributeRules.writeXml(xmldoc, el2);

    }

    public void readXml(Node parentNode) {
        // Each missing element falls back to the same value as the field's initializer, e.g. no
        // ForcedViewX gives Integer.MIN_VALUE, so partial XML yields a new rule's defaults for the
        // absent settings.
        this.panelNumber = XmlUtils.getChildInt(parentNode, "PanelNumber", -1);

        this.bodyPartEx = XmlUtils.getChildText(parentNode, "BodyPartEx", "");
        this.bodyPartExMatchType = XmlUtils.getChildInt(parentNode, "BodyPartExMatchType", 0);
        this.laterality = XmlUtils.getChildText(parentNode, "Laterality", "");
        this.lateralityMatchType = XmlUtils.getChildInt(parentNode, "LateralityMatchType", 0);
        this.imageLaterality = XmlUtils.getChildText(parentNode, "ImageLaterality", "");
        this.imageLateralityMatchType = XmlUtils.getChildInt(parentNode, "ImageLateralityMatchType", 0);
        this.frameLaterality = XmlUtils.getChildText(parentNode, "FrameLaterality", "");
        this.frameLateralityMatchType = XmlUtils.getChildInt(parentNode, "FrameLateralityMatchType", 0);
        this.viewPosition = XmlUtils.getChildText(parentNode, "ViewPosition", "");
        this.viewPositionMatchType = XmlUtils.getChildInt(parentNode, "ViewPositionMatchType", 0);
        this.viewCode = XmlUtils.getChildText(parentNode, "ViewCode", "");
        this.viewCodeMatchType = XmlUtils.getChildInt(parentNode, "ViewCodeMatchType", 0);
        this.seriesDescr = XmlUtils.getChildText(parentNode, "SeriesDescr", "");
        this.seriesDescrMatchType = XmlUtils.getChildInt(parentNode, "SeriesDescrMatchType", 0);
        this.seriesNumber = XmlUtils.getChildText(parentNode, "SeriesNumber", "");
        this.seriesNumberMatchType = XmlUtils.getChildInt(parentNode, "SeriesNumberMatchType", 0);

        this.imageCols = XmlUtils.getChildInt(parentNode, "ImageCols", 1);
        this.imageRows = XmlUtils.getChildInt(parentNode, "ImageRows", 1);
        this.alignHoriz = XmlUtils.getChildInt(parentNode, "AlignHoriz", 1);
        this.alignVert = XmlUtils.getChildInt(parentNode, "AlignVert", 1);

        // Zoom and its flag fall back to -1.0 and false, the disabled defaults.
        this.forcedZoom = XmlUtils.getChildFloat(parentNode, "ForcedZoom", -1.0f);
        this.forcedZoomWrtToFit = XmlUtils.getChildBoolean(parentNode, "ForcedZoomWrtToFit", false);
        this.forcedViewX = XmlUtils.getChildInt(parentNode, "ForcedViewX", Integer.MIN_VALUE);
        this.forcedViewY = XmlUtils.getChildInt(parentNode, "ForcedViewY", Integer.MIN_VALUE);
        this.forcedMainOrientTopSide = XmlUtils.getChildText(parentNode, "ForcedMainOrientTopSide", "");
        this.forcedMainOrientLeftSide = XmlUtils.getChildText(parentNode, "ForcedMainOrientLeftSide", "");

        // A missing element gives an empty UID, which switches the SOP class check off.
        this.sopClassUid = XmlUtils.getChildText(parentNode, "SOPClassUID", "");

        Node nd2 = XmlUtils.findChild(parentNode, "CustDcmAttrMatchRuleRepo");
        // Without this element the custom rules are left as they were, not cleared, so reading
        // into a reused rule keeps its earlier custom rules.
        if (nd2 != null) {
            this.customAttributeRules.readXml(nd2);
        }

    }
}
