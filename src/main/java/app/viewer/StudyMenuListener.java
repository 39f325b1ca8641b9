/*
 * Callbacks fired for double- and right-clicks on a study, with the whole current selection.
 */
package app.viewer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

public interface StudyMenuListener {
		
	public void onDoubleClick(MouseEvent evt, Study2 study, ArrayList<Study2> selectedStudies);
	
	public void onRightClick(MouseEvent evt, Study2 study, ArrayList<Study2> selectedStudies);

}
