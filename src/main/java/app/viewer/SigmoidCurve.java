/*
 * Holds four curve parameters that only readXml can set, read from an element's X, Value, MidPoint
 * and Sharpness attributes.
 */
package app.viewer;

import org.w3c.dom.Node;

public class SigmoidCurve {

    private double x = 0.0;
    private double value = 0.0;
    
    private double midPoint = 0.5;
    private double sharpness = 0.0;

    public double getX() {
        return x;
    }

    public double getValue() {
        return value;
    }

    public double getMidPoint() {
        return midPoint;
    }

    public double getSharpness() {
        return sharpness;
    }
    

    /**
     * Each field's current value, 0 or 0.5 at first, is passed as the fallback argument for its
     * attribute.
     */
    public void readXml( Node ele ) {
        this.x = XmlUtils.getAttributeDouble( ele, "X", x );
        this.value = XmlUtils.getAttributeDouble( ele, "Value", value );
        this.midPoint = XmlUtils.getAttributeDouble( ele, "MidPoint", midPoint );
        this.sharpness = XmlUtils.getAttributeDouble( ele, "Sharpness", sharpness );
    }
}
