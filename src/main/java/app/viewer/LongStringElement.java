package app.viewer;

/**
 * This class represents a Long String (LO) VR element. The value is kept as raw bytes.
 */
public class LongStringElement extends DicomElement2 {
}
