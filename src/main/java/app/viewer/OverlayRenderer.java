/*
 * Drawing calls that each name the PrintLayoutPanel2 they target: moving to a point, setting
 * stroke and fill colors, drawing rectangles and single points.
 */
package app.viewer;

import java.awt.Color;

public interface OverlayRenderer {

	public void moveTo(PrintLayoutPanel2 panel, double x, double y);
	public void setStrokeColor(PrintLayoutPanel2 panel, Color color);
	public void setFillColor(PrintLayoutPanel2 panel, Color color);
	public void drawRectangle(PrintLayoutPanel2 panel, double x, double y, double width, double height);
	public void drawPoint(PrintLayoutPanel2 panel, int x, int y);
}
