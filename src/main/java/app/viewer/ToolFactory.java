/*
 * Turns a tool command string into a new drawing or measurement tool bound to one image. Per-tool
 * defaults come from the ViewerSettings singleton. Matching runs through a chain of case-sensitive
 * equals checks, and some commands share a class and differ only in the flags or mode set
 * afterwards.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

public class ToolFactory {

	/**
	 * Builds a new tool for the given command string, set up from ViewerSettings defaults. It returns
	 * null when imgObj is null or the string is not recognised, and negString must not be null.
	 */
	public static EditTool createTool(ImageViewer iv, DicomImage imgObj, String negString) {
		if (imgObj == null)
			return null;

		// Stays null unless one of the branches below matches, so an unknown command falls through
		// to the return as null.
		EditTool gobj = null;
		if (negString.equals("MeasDistance")) {
			gobj = new MeasureLineTool(imgObj);
		} else if (negString.equals("MeasHVDistance")) {
			gobj = new MeasureHvDistance(imgObj);
			((MeasureHvDistance)gobj).setOrientation(ViewerSettings.getInstance().getMeasHvDistDefaultMode());
		} else if (negString.equals("MeasDistAndAngles")) {
			gobj = new DistAnglesTool(imgObj);
			((DistAnglesTool)gobj).setSegmentCount(ViewerSettings.getInstance().getMeasDistAndAnglesNumOfSegm());
			((DistAnglesTool)gobj).setIntersectAnglesOnly(ViewerSettings.getInstance().isMeasDistAndAnglesIntersAnglesOnly());
		} else if (negString.equals("MeasCalibrate")) {
			// Calibration uses the same class as MeasDistance but is created locked with
			// notification enabled.
			gobj = new MeasureLineTool(imgObj);
			gobj.setLocked(true);
			((MeasureLineTool)gobj).setNotifyEnabled(true);
			// The calibration bar shown for this tool on the main screen receives the measured line.
			ViewerFrame screen = iv.getFocusedScreen();
			if (screen != null && screen.getBottomBar().contentDelegate instanceof ToolListener)
				((MeasureLineTool)gobj).setListener((ToolListener)screen.getBottomBar().contentDelegate);
		} else if (negString.equals("MeasArea")) {
			gobj = new RectangleMeasure(imgObj);
		} else if (negString.equals("MeasAreaEllipse")) {
			gobj = new EllipseMeasurement(imgObj);
		} else if (negString.equals("Zoom")) {
			// Zoom builds the same rectangle class as MeasArea, but created locked and already
			// marked finished.
			gobj = new RectangleMeasure(imgObj);
			gobj.setLocked(true);
			((RectangleMeasure) gobj).setFinished(true);
		} else if (negString.equals("MeasAngleA")) {
			gobj = new AngleTool(imgObj);
			((AngleTool) gobj).setMode(0);
		} else if (negString.equals("MeasAngleB")) {
			gobj = new AngleTool(imgObj);
			((AngleTool) gobj).setMode(1);
		} else if (negString.equals("AnnotLine")) {
			gobj = new PolylineShape(imgObj);
			((PolylineShape) gobj).setMode(0);
		} else if (negString.equals("AnnotPolyline")) {
			// The filled and closed defaults come from the ViewerSettings flags named in each branch,
			// with a different pair for each shape.
			gobj = new PolylineShape(imgObj);
			((PolylineShape) gobj).setMode(1);
			((PolylineShape) gobj).setFilled(ViewerSettings.getInstance().isShowMeasFlag());
			((PolylineShape) gobj).setClosed(ViewerSettings.getInstance().isShowAnnotFlag());
		} else if (negString.equals("AnnotInterpolated")) {
			gobj = new PolylineShape(imgObj);
			((PolylineShape) gobj).setMode(2);
			((PolylineShape) gobj).setFilled(ViewerSettings.getInstance().isShowTextFlag());
			((PolylineShape) gobj).setClosed(ViewerSettings.getInstance().isShowLineFlag());
		} else if (negString.equals("AnnotFreeHand")) {
			gobj = new PolylineShape(imgObj);
			((PolylineShape) gobj).setMode(4);
			((PolylineShape) gobj).setFilled(ViewerSettings.getInstance().isShowAngleFlag());
			((PolylineShape) gobj).setClosed(ViewerSettings.getInstance().isShowRoiFlag());
		} else if (negString.equals("AnnotRectangle")) {
			gobj = new PolylineShape(imgObj);
			((PolylineShape) gobj).setMode(3);
			((PolylineShape) gobj).setFilled(ViewerSettings.getInstance().isShowStatsFlag());
		} else if (negString.equals("AnnotEllipse")) {
			// The annotation ellipse uses EllipseRegion with the shape type "ELLIPSE", a different
			// class from the EllipseMeasurement built for MeasAreaEllipse.
			gobj = new EllipseRegion(imgObj);
			((EllipseRegion) gobj).setShapeType("ELLIPSE");
			((EllipseRegion) gobj).setFilled(ViewerSettings.getInstance().isShowGridFlag());
		} else if (negString.equals("AnnotText")) {
			gobj = new TextAnnotation(imgObj);
			((TextAnnotation) gobj).setLeaderEnabled(ViewerSettings.getInstance().isShowHistFlag());
			((TextAnnotation) gobj).setTextEditor(new AnnotTextEditor(iv.getFocusedScreen()));
		} else if (negString.equals("Shutter")) {
			// The shutter's shape is taken from the shutterShape setting rather than fixed in
			// code.
			gobj = new RegionSelection(imgObj);
			((RegionSelection) gobj).setShapeType(ViewerSettings.getInstance().shutterShape);
		}		
		// Returns the configured tool, or null when no command string matched.
		return gobj;
	}
}
