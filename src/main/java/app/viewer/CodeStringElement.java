package app.viewer;

/**
 * This class represents a Code String (CS) VR element. The value is kept as raw bytes.
 */
public class CodeStringElement extends DicomElement2 {
}
