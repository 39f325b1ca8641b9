package app.viewer;

/**
 * This class represents an Integer String (IS) VR element. The value is kept as raw bytes.
 */
public class IntegerStringElement extends DicomElement2 {
}
