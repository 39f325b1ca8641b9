/*
 * Holds a master flag plus four groups of settings, prefixed TETR, TempPosId, BValue and
 * ImageType. Each group has an enabled flag and four strings whose names end in
 * UnlessModalityContains, UnlessManufContains, UnlessManufModNameContains and
 * UnlessSeriesDescrContains, and an extra TempPosIndex flag sits beside TempPosId. copyFrom and
 * clone copy every field, writeTo stores the settings as text elements under a caller's XML
 * element, and readFrom loads them back from such an element. The master enabled flag has no
 * setter and is not among the stored elements, so it changes only through copyFrom.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SplitByDiffSettings
implements Cloneable {
    /**
     * Defaults: every flag starts true except tempPosIndexEnabled, and every string starts empty.
     */
    private boolean enabled = true;
    /**
     * Each group starts with its flag, and the four strings after it share the group prefix.
     * writeTo and readFrom keep that grouping in the element names, e.g. tetrUnlessManufContains
     * maps to SplitByDiffTETRUnlessManufContains.
     */
    private boolean tetrEnabled = true;
    /**
     * The UnlessModalityContains strings of all four groups have no setter and change only through
     * copyFrom or readFrom.
     */
    private String tetrUnlessModalityContains = "";
    private String tetrUnlessManufContains = "";
    private String tetrUnlessManufModNameContains = "";
    private String tetrUnlessSeriesDescrContains = "";
    /**
     * tempPosIdEnabled and tempPosIndexEnabled are separate flags, stored under
     * SplitByDiffTempPosId and SplitByDiffTempPosIndex. Only the first has a setter, so
     * tempPosIndexEnabled, which starts false, can be turned on only by copyFrom or readFrom.
     */
    private boolean tempPosIdEnabled = true;
    private boolean tempPosIndexEnabled = false;
    private String tempPosIdUnlessModalityContains = "";
    private String tempPosIdUnlessManufContains = "";
    private String tempPosIdUnlessManufModNameContains = "";
    private String tempPosIdUnlessSeriesDescrContains = "";
    private boolean bValueEnabled = true;
    private String bValueUnlessModalityContains = "";
    private String bValueUnlessManufContains = "";
    private String bValueUnlessManufModNameContains = "";
    private String bValueUnlessSeriesDescrContains = "";
    private boolean imageTypeEnabled = true;
    private String imageTypeUnlessModalityContains = "";
    private String imageTypeUnlessManufContains = "";
    private String imageTypeUnlessManufModNameContains = "";
    private String imageTypeUnlessSeriesDescrContains = "";

    /**
     * Copies all 22 fields from other, including the master flag that writeTo and readFrom leave
     * out. Strings are copied as references. other must be non-null.
     */
    public void copyFrom(SplitByDiffSettings other) {
        this.enabled = other.enabled;
        this.tetrEnabled = other.tetrEnabled;
        this.tetrUnlessModalityContains = other.tetrUnlessModalityContains;
        this.tetrUnlessManufContains = other.tetrUnlessManufContains;
        this.tetrUnlessManufModNameContains = other.tetrUnlessManufModNameContains;
        this.tetrUnlessSeriesDescrContains = other.tetrUnlessSeriesDescrContains;
        this.tempPosIdEnabled = other.tempPosIdEnabled;
        this.tempPosIdUnlessModalityContains = other.tempPosIdUnlessModalityContains;
        this.tempPosIdUnlessManufContains = other.tempPosIdUnlessManufContains;
        this.tempPosIdUnlessManufModNameContains = other.tempPosIdUnlessManufModNameContains;
        this.tempPosIdUnlessSeriesDescrContains = other.tempPosIdUnlessSeriesDescrContains;
        // tempPosIndexEnabled is copied after the TempPosId strings rather than next to its own
        // field. Order does not matter here, since each line sets one field.
        this.tempPosIndexEnabled = other.tempPosIndexEnabled;
        this.bValueEnabled = other.bValueEnabled;
        this.bValueUnlessModalityContains = other.bValueUnlessModalityContains;
        this.bValueUnlessManufContains = other.bValueUnlessManufContains;
        this.bValueUnlessManufModNameContains = other.bValueUnlessManufModNameContains;
        this.bValueUnlessSeriesDescrContains = other.bValueUnlessSeriesDescrContains;
        this.imageTypeEnabled = other.imageTypeEnabled;
        this.imageTypeUnlessModalityContains = other.imageTypeUnlessModalityContains;
        this.imageTypeUnlessManufContains = other.imageTypeUnlessManufContains;
        this.imageTypeUnlessManufModNameContains = other.imageTypeUnlessManufModNameContains;
        this.imageTypeUnlessSeriesDescrContains = other.imageTypeUnlessSeriesDescrContains;
    }

    /**
     * Builds a fresh SplitByDiffSettings and fills it through copyFrom instead of calling
     * super.clone. The result is therefore always of exactly this class, even when called on a
     * subclass, and this body never raises the declared CloneNotSupportedException. Being
     * protected, it can be called only from this package and from subclasses.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        SplitByDiffSettings result = new SplitByDiffSettings();
        result.copyFrom(this);
        return result;
    }

    /**
     * Reports the master flag, which keeps its default of true unless copyFrom brings in another
     * value.
     */
    public boolean getEnabled() {
        return this.enabled;
    }

    public boolean getTetrEnabled() {
        return this.tetrEnabled;
    }

    public boolean getTempPosIdEnabled() {
        return this.tempPosIdEnabled;
    }

    public boolean getTempPosIndexEnabled() {
        return this.tempPosIndexEnabled;
    }

    public boolean getBValueEnabled() {
        return this.bValueEnabled;
    }

    public boolean getImageTypeEnabled() {
        return this.imageTypeEnabled;
    }

    /**
     * String getters return the stored reference, which is null if a setter was given null.
     */
    public String getTetrUnlessModalityContains() {
        return this.tetrUnlessModalityContains;
    }

    public String getTetrUnlessManufContains() {
        return this.tetrUnlessManufContains;
    }

    public String getTetrUnlessManufModNameContains() {
        return this.tetrUnlessManufModNameContains;
    }

    public String getTetrUnlessSeriesDescrContains() {
        return this.tetrUnlessSeriesDescrContains;
    }

    public String getTempPosIdUnlessModalityContains() {
        return this.tempPosIdUnlessModalityContains;
    }

    public String getTempPosIdUnlessManufContains() {
        return this.tempPosIdUnlessManufContains;
    }

    public String getTempPosIdUnlessManufModNameContains() {
        return this.tempPosIdUnlessManufModNameContains;
    }

    public String getTempPosIdUnlessSeriesDescrContains() {
        return this.tempPosIdUnlessSeriesDescrContains;
    }

    public String getBValueUnlessModalityContains() {
        return this.bValueUnlessModalityContains;
    }

    public String getBValueUnlessManufContains() {
        return this.bValueUnlessManufContains;
    }

    public String getBValueUnlessManufModNameContains() {
        return this.bValueUnlessManufModNameContains;
    }

    public String getBValueUnlessSeriesDescrContains() {
        return this.bValueUnlessSeriesDescrContains;
    }

    public String getImageTypeUnlessModalityContains() {
        return this.imageTypeUnlessModalityContains;
    }

    public String getImageTypeUnlessManufContains() {
        return this.imageTypeUnlessManufContains;
    }

    public String getImageTypeUnlessManufModNameContains() {
        return this.imageTypeUnlessManufModNameContains;
    }

    public String getImageTypeUnlessSeriesDescrContains() {
        return this.imageTypeUnlessSeriesDescrContains;
    }

    /**
     * Setters store their argument without checks. None exist for the master flag,
     * tempPosIndexEnabled or any UnlessModalityContains string.
     */
    public void setTetrEnabled(boolean value) {
        this.tetrEnabled = value;
    }

    public void setTempPosIdEnabled(boolean value) {
        this.tempPosIdEnabled = value;
    }

    public void setBValueEnabled(boolean value) {
        this.bValueEnabled = value;
    }

    public void setImageTypeEnabled(boolean value) {
        this.imageTypeEnabled = value;
    }

    /**
     * String setters cover the UnlessManuf, UnlessManufModName and UnlessSeriesDescr names of each
     * group, twelve in all.
     */
    public void setTetrUnlessManufContains(String value) {
        this.tetrUnlessManufContains = value;
    }

    public void setTetrUnlessManufModNameContains(String value) {
        this.tetrUnlessManufModNameContains = value;
    }

    public void setTetrUnlessSeriesDescrContains(String value) {
        this.tetrUnlessSeriesDescrContains = value;
    }

    public void setTempPosIdUnlessManufContains(String value) {
        this.tempPosIdUnlessManufContains = value;
    }

    public void setTempPosIdUnlessManufModNameContains(String value) {
        this.tempPosIdUnlessManufModNameContains = value;
    }

    public void setTempPosIdUnlessSeriesDescrContains(String value) {
        this.tempPosIdUnlessSeriesDescrContains = value;
    }

    public void setBValueUnlessManufContains(String value) {
        this.bValueUnlessManufContains = value;
    }

    public void setBValueUnlessManufModNameContains(String value) {
        this.bValueUnlessManufModNameContains = value;
    }

    public void setBValueUnlessSeriesDescrContains(String value) {
        this.bValueUnlessSeriesDescrContains = value;
    }

    public void setImageTypeUnlessManufContains(String value) {
        this.imageTypeUnlessManufContains = value;
    }

    public void setImageTypeUnlessManufModNameContains(String value) {
        this.imageTypeUnlessManufModNameContains = value;
    }

    public void setImageTypeUnlessSeriesDescrContains(String value) {
        this.imageTypeUnlessSeriesDescrContains = value;
    }

    /**
     * Appends 21 child elements to appSettingsElem. The five flags come first, with ImageType
     * ahead of TETR, followed by the four strings of each group in the order TETR, TempPosId,
     * BValue, ImageType. The master enabled flag is not written. readFrom uses the same 21 names,
     * so an element renamed here must be renamed there too, or its value is lost on reload.
     */
    public void writeTo(Document doc, Element appSettingsElem) {
        // Flags become text by string concatenation, giving "true" or "false".
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffImageType", "" + this.imageTypeEnabled);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffTETR", "" + this.tetrEnabled);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffTempPosId", "" + this.tempPosIdEnabled);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffTempPosIndex", "" + this.tempPosIndexEnabled);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffBValue", "" + this.bValueEnabled);
        // Strings are passed as stored, without conversion.
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffTETRUnlessModalityContains", this.tetrUnlessModalityContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffTETRUnlessManufContains", this.tetrUnlessManufContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffTETRUnlessManufModNameContains", this.tetrUnlessManufModNameContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffTETRUnlessSeriesDescrContains", this.tetrUnlessSeriesDescrContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffTempPosIdUnlessModalityContains", this.tempPosIdUnlessModalityContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffTempPosIdUnlessManufContains", this.tempPosIdUnlessManufContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffTempPosIdUnlessManufModNameContains", this.tempPosIdUnlessManufModNameContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffTempPosIdUnlessSeriesDescrContains", this.tempPosIdUnlessSeriesDescrContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffBValueUnlessModalityContains", this.bValueUnlessModalityContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffBValueUnlessManufContains", this.bValueUnlessManufContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffBValueUnlessManufModNameContains", this.bValueUnlessManufModNameContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffBValueUnlessSeriesDescrContains", this.bValueUnlessSeriesDescrContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffImageTypeUnlessModalityContains", this.imageTypeUnlessModalityContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffImageTypeUnlessManufContains", this.imageTypeUnlessManufContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffImageTypeUnlessManufModNameContains", this.imageTypeUnlessManufModNameContains);
        XmlUtils.appendTextElement(doc, appSettingsElem, "SplitByDiffImageTypeUnlessSeriesDescrContains", this.imageTypeUnlessSeriesDescrContains);
    }

    /**
     * Reads each of the 21 values from appSettingsNode. Every XmlUtils call gets the field's
     * current value as its last argument, so on a fresh instance the defaults above go into each
     * call. The master enabled flag is not read and keeps its value.
     */
    public void readFrom(Node appSettingsNode) {
        // Names match those writeTo produces, e.g. SplitByDiffImageType fills imageTypeEnabled.
        this.imageTypeEnabled = XmlUtils.getChildBoolean(appSettingsNode, "SplitByDiffImageType", this.imageTypeEnabled);
        this.tetrEnabled = XmlUtils.getChildBoolean(appSettingsNode, "SplitByDiffTETR", this.tetrEnabled);
        this.tempPosIdEnabled = XmlUtils.getChildBoolean(appSettingsNode, "SplitByDiffTempPosId", this.tempPosIdEnabled);
        this.tempPosIndexEnabled = XmlUtils.getChildBoolean(appSettingsNode, "SplitByDiffTempPosIndex", this.tempPosIndexEnabled);
        this.bValueEnabled = XmlUtils.getChildBoolean(appSettingsNode, "SplitByDiffBValue", this.bValueEnabled);
        // Text values are stored as getChildText returns them; nothing is trimmed or checked here.
        this.tetrUnlessModalityContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffTETRUnlessModalityContains", this.tetrUnlessModalityContains);
        this.tetrUnlessManufContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffTETRUnlessManufContains", this.tetrUnlessManufContains);
        this.tetrUnlessManufModNameContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffTETRUnlessManufModNameContains", this.tetrUnlessManufModNameContains);
        this.tetrUnlessSeriesDescrContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffTETRUnlessSeriesDescrContains", this.tetrUnlessSeriesDescrContains);
        this.tempPosIdUnlessModalityContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffTempPosIdUnlessModalityContains", this.tempPosIdUnlessModalityContains);
        this.tempPosIdUnlessManufContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffTempPosIdUnlessManufContains", this.tempPosIdUnlessManufContains);
        this.tempPosIdUnlessManufModNameContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffTempPosIdUnlessManufModNameContains", this.tempPosIdUnlessManufModNameContains);
        this.tempPosIdUnlessSeriesDescrContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffTempPosIdUnlessSeriesDescrContains", this.tempPosIdUnlessSeriesDescrContains);
        this.bValueUnlessModalityContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffBValueUnlessModalityContains", this.bValueUnlessModalityContains);
        this.bValueUnlessManufContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffBValueUnlessManufContains", this.bValueUnlessManufContains);
        this.bValueUnlessManufModNameContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffBValueUnlessManufModNameContains", this.bValueUnlessManufModNameContains);
        this.bValueUnlessSeriesDescrContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffBValueUnlessSeriesDescrContains", this.bValueUnlessSeriesDescrContains);
        this.imageTypeUnlessModalityContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffImageTypeUnlessModalityContains", this.imageTypeUnlessModalityContains);
        this.imageTypeUnlessManufContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffImageTypeUnlessManufContains", this.imageTypeUnlessManufContains);
        this.imageTypeUnlessManufModNameContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffImageTypeUnlessManufModNameContains", this.imageTypeUnlessManufModNameContains);
        this.imageTypeUnlessSeriesDescrContains = XmlUtils.getChildText(appSettingsNode, "SplitByDiffImageTypeUnlessSeriesDescrContains", this.imageTypeUnlessSeriesDescrContains);
    }
}
