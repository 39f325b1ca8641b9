package app.viewer;

/**
 * This class represents a Short String (SH) VR element. The value is kept as raw bytes.
 */
public class ShortStringElement2 extends DicomElement2 {
}
