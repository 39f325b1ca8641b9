/*
 * Supplies the point where a contour graphic's information label is placed.
 */
package app.viewer;

import java.awt.Point;

public interface LabelPositioner {
	/**
	 * Must not return null, since ContourGraphic.release reads x and y from the returned point
	 * directly and keeps them as the label anchor.
	 */
	Point getLabelPosition(ContourGraphic contourGraphic);
}
