package app.viewer;

/**
 * Creates command set elements from their value representation.
 */
public class ElementFactory {

    /**
     * Returns a new element for the given value representation, or null if it is not supported.
     */
    public static DicomElement2 create(String vr) {
        // Any VR not listed, including "UN", yields null, and the caller stops decoding there.
        if (vr.equals("AE")) {
            return new ApplicationEntityElement();
        }
        else if (vr.equals("AT")) {
            return new AttributeTagElement();
        }
        else if (vr.equals("LO")) {
            return new LongStringElement();
        }
        else if (vr.equals("UI")) {
            return new UniqueIdElement();
        }
        else if (vr.equals("UL")) {
            return new UnsignedLongElement2();
        }
        else if (vr.equals("US")) {
            // US maps to UnsignedShortValue, whose code is not shown here.
            return new UnsignedShortValue();
        }
        else if (vr.equals("CS")) {
            return new CodeStringElement();
        }
        else if (vr.equals("IS")) {
            return new IntegerStringElement();
        }
        else if (vr.equals("SH")) {
            return new ShortStringElement2();
        }

        return null;
    }
}
