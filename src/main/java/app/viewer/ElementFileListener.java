/*
 * Callback contract: handle a given object, or save one to a file.
 */
package app.viewer;

import java.io.File;

public interface ElementFileListener
{
   public void handleElement(DicomObject element);
   public void saveElement(DicomObject element, File output);
}
