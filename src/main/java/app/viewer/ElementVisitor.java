/*
 * Visitor callbacks: two take a DicomImage, one a DicomObject attribute.
 */
package app.viewer;

public interface ElementVisitor 
{
    public void handleReader(DicomImage image);	
    public void writeReader(DicomImage image);	
    public void handleAttribute(DicomObject attribute);	
    
}
