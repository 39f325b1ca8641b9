package app.viewer;

import org.w3c.dom.Node;

/**
 * A point of a colour transfer function read from XML attributes: X, the RGB Value as three
 * space separated numbers, MidPoint and Sharpness. Missing attributes keep their defaults.
 */
public class ColorPoint {

    private double x = 0.0;
    private double red = 0.0;
    private double green = 0.0;
    private double blue = 0.0;

    private double midPoint = 0.5;
    private double sharpness = 0.0;

    public double getX() {
        return x;
    }

    public double getRed() {
        return red;
    }

    public double getGreen() {
        return green;
    }

    public double getBlue() {
        return blue;
    }

    public double getMidPoint() {
        return midPoint;
    }

    public double getSharpness() {
        return sharpness;
    }

    public void readXml( Node ele ) {
        this.x = XmlUtils.getAttributeDouble( ele, "X", x );
        String rgb = XmlUtils.getAttributeText( ele, "Value", null );
        // A Value without exactly three parts leaves the colour unchanged. For example, "1 0.5 0"
        // gives red 1, green 0.5, blue 0.
        if (rgb != null) {
            String[] parts = rgb.trim().split("\\s+");
            if (parts.length == 3) {
                // A part that is not a number throws NumberFormatException. If green or blue
                // fails, red has already been set.
                this.red = Double.parseDouble(parts[0]);
                this.green = Double.parseDouble(parts[1]);
                this.blue = Double.parseDouble(parts[2]);
            }
        }
        // Each default is the current value, so a missing attribute keeps what an earlier read
        // stored.
        this.midPoint = XmlUtils.getAttributeDouble( ele, "MidPoint", midPoint );
        this.sharpness = XmlUtils.getAttributeDouble( ele, "Sharpness", sharpness );
    }
}
