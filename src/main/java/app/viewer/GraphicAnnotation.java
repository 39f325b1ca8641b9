/*
 * Holds one text annotation of a presentation state and moves it between a sequence item and plain
 * fields. readFrom copies each attribute found in the item and keeps the current value for any
 * that are missing; writeTo adds the attributes back as new elements in a fixed order. Points use
 * Float.NEGATIVE_INFINITY as an unset marker: readFrom replaces a pair only when it finds exactly
 * two floats, and writeTo leaves out any point whose coordinates are not both set. Units, text,
 * justification and anchor visibility are always written.
 */
package app.viewer;

/**
 * This class represents a text object of a graphic annotation: an unformatted text with an optional bounding box
 * and an optional anchor point.
 */
public class GraphicAnnotation {

    private DicomPresentationState dataset = null;
    private String                 annotationUnits     = "PIXEL";

    private String                 boundingBoxUnits    = "PIXEL";

    private String                 text             = "";

    /**
     * Bounding box corners and the anchor start at negative infinity, meaning not set; passing
     * that value to a setter unsets the point again.
     */
    private float                  topLeftX     = Float.NEGATIVE_INFINITY;

    private float                  topLeftY     = Float.NEGATIVE_INFINITY;

    private float                  bottomRightX     = Float.NEGATIVE_INFINITY;

    private float                  bottomRightY     = Float.NEGATIVE_INFINITY;

    private String                 justification    = "LEFT";

    private float                  anchorX          = Float.NEGATIVE_INFINITY;

    private float                  anchorY          = Float.NEGATIVE_INFINITY;

    /**
     * Visible by default; readFrom keeps this value when the visibility attribute is absent.
     */
    private boolean                anchorVisible = true;

    public GraphicAnnotation(DicomPresentationState ds) {
        super();
        dataset = ds;
    }

    /**
     * Reads the text object attributes from the given sequence item.
     *
     * @param item
     *            SequenceItem
     */
    public void readFrom(SequenceItem item) {

        // Each lookup overwrites its field only when the element is found, so calling readFrom on
        // an object that already holds values merges into them instead of resetting them.
        DicomElement el = item.findElement("0070,0003");
        if (el != null) {
            annotationUnits = el.getValue();
        }

        el = item.findElement("0070,0004");
        if (el != null) {
            boundingBoxUnits = el.getValue();
        }

        el = item.findElement("0070,0006");
        if (el != null) {
            text = el.getValue();
        }

        // A point is taken only when the element holds exactly two floats, x then y; one, three or
        // no values leave the previous point in place.
        FloatValue fl = (FloatValue) item.findElement("0070,0010");

        if (fl != null) {
            float[] values = fl.getValues();
            if (values != null && values.length == 2) {
                topLeftX = values[0];
                topLeftY = values[1];
            }
        }

        fl = (FloatValue) item.findElement("0070,0011");

        if (fl != null) {
            float[] values = fl.getValues();
            if (values != null && values.length == 2) {
                bottomRightX = values[0];
                bottomRightY = values[1];
            }
        }

        el = item.findElement("0070,0012");
        if (el != null) {
            justification = el.getValue();
        }

        fl = (FloatValue) item.findElement("0070,0014");

        if (fl != null) {
            float[] values = fl.getValues();
            if (values != null && values.length == 2) {
                anchorX = values[0];
                anchorY = values[1];
            }
        }

        el = item.findElement("0070,0015");
        if (el != null) {
            // Only "Y", in any case and with surrounding spaces, counts as visible; any other
            // value, such as "N" or an empty string, hides the anchor.
            if (el.getValue().trim().equalsIgnoreCase("Y")) {
                anchorVisible = true;
            }
            else {
                anchorVisible = false;
            }
        }
    }

    /**
     * Writes the text object attributes into the given sequence item. Unset points are not written.
     */
    public void writeTo(SequenceItem item, int byteOrder, DicomObject object) {
        // The specific character set comes from the target object's (0008,0005) and is applied
        // only to the text element; if that attribute is missing or empty, the charset string
        // stays empty.
        String charset = "";
        DicomElement el = object.getElement("0008,0005");
        if (el != null && el.getValueLength() != 0) {
            charset = el.getValue();
        }

        CodeStringValue cs = new CodeStringValue();
        cs.setTag("0070,0003");
        cs.setValueString(annotationUnits);
        cs.setByteOrder(byteOrder);
        item.addElement(cs);

        cs = new CodeStringValue();
        cs.setTag("0070,0004");
        cs.setValueString(boundingBoxUnits);
        cs.setByteOrder(byteOrder);
        item.addElement(cs);

        ShortTextElement ste = new ShortTextElement();
        ste.setTag("0070,0006");
        ste.setSpecificCharset(charset);
        ste.setValueString(text);
        ste.setByteOrder(byteOrder);
        item.addElement(ste);

        // Both coordinates must be set, so a point with x = 10 and y still at negative infinity is
        // left out.
        if (topLeftX != Float.NEGATIVE_INFINITY && topLeftY != Float.NEGATIVE_INFINITY) {
            FloatValue fl = new FloatValue();
            fl.setTag("0070,0010");
            float[] values = { topLeftX, topLeftY };
            fl.setValues(values);
            fl.setByteOrder(byteOrder);
            item.addElement(fl);
        }

        if (bottomRightX != Float.NEGATIVE_INFINITY && bottomRightY != Float.NEGATIVE_INFINITY) {
            FloatValue fl = new FloatValue();
            fl.setTag("0070,0011");
            float[] values = { bottomRightX, bottomRightY };
            fl.setValues(values);
            fl.setByteOrder(byteOrder);
            item.addElement(fl);
        }

        cs = new CodeStringValue();
        cs.setTag("0070,0012");
        cs.setValueString(justification);
        cs.setByteOrder(byteOrder);
        item.addElement(cs);

        if (anchorX != Float.NEGATIVE_INFINITY && anchorY != Float.NEGATIVE_INFINITY) {
            FloatValue fl = new FloatValue();
            fl.setTag("0070,0014");
            float[] values = { anchorX, anchorY };
            fl.setValues(values);
            fl.setByteOrder(byteOrder);
            item.addElement(fl);
        }

        cs = new CodeStringValue();
        cs.setTag("0070,0015");
        // Visibility is always written as "Y" or "N", so a value that was read as anything else
        // comes back as "N".
        if (anchorVisible) {
            cs.setValueString("Y");
        }
        else {
            cs.setValueString("N");
        }
        cs.setByteOrder(byteOrder);
        item.addElement(cs);
    }

    public String getAnnotationUnits() {
        return annotationUnits;
    }

    public String getBoundingBoxUnits() {
        return boundingBoxUnits;
    }

    public String getText() {
        return text;
    }

    public float getTopLeftX() {
        return topLeftX;
    }

    public float getTopLeftY() {
        return topLeftY;
    }

    public float getBottomRightX() {
        return bottomRightX;
    }

    public float getBottomRightY() {
        return bottomRightY;
    }

    public float getAnchorX() {
        return anchorX;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public boolean isAnchorVisible() {
        return anchorVisible;
    }

    public void setAnnotationUnits(String units) {
        annotationUnits = units;
    }

    public void setBoundingBoxUnits(String units) {
        boundingBoxUnits = units;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Coordinates are stored as given; nothing here checks the top left corner against the bottom
     * right one.
     */
    public void setTopLeft(float x, float y) {
        topLeftX = x;
        topLeftY = y;
    }

    public void setBottomRight(float x, float y) {
        bottomRightX = x;
        bottomRightY = y;
    }

    public void setAnchor(float x, float y) {
        anchorX = x;
        anchorY = y;
    }

    public void setAnchorVisible(boolean visible) {
        anchorVisible = visible;
    }
}
