/*
 * Turns presentation state content into tools attached to a DicomImage. addShapeAnnotation adds
 * one RegionSelection when the shutter shape is rectangular, circular or polygonal. loadGraphics
 * applies the pixel spacing of the matching displayed area as calibration. It then turns each
 * graphic layer for the image into measurement tools, shapes or text annotations, with the
 * isDisplayed flag choosing which coordinate units are read.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.image.RenderedImage;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Loads graphics from a presentation state into the image passed as parameter.
 *
 */
public class GraphicsLoader {

	/**
	 * Adds a region-annotation to the specified image, to
	 * visualize the shutter of the specified presentation state.
	 */
	public static void addShapeAnnotation(ImageViewer viewer,DicomPresentationState pState,DicomImage image) {

		if (pState==null) {
			return;
		}

		// A shape matches when it equals a name, ignoring case, or starts with that name followed
		// by a backslash, where the prefix test is case-sensitive. For example, CIRCULAR\POLYGONAL
		// matches, while a shape such as NONE adds nothing.
		if (pState!=null && (pState.getShutterShape().equalsIgnoreCase("RECTANGULAR") ||
							 pState.getShutterShape().startsWith("RECTANGULAR\\") ||
							 pState.getShutterShape().equalsIgnoreCase("CIRCULAR")  ||
							 pState.getShutterShape().startsWith("CIRCULAR\\") ||
							 pState.getShutterShape().equalsIgnoreCase("POLYGONAL") ||
							 pState.getShutterShape().startsWith("POLYGONAL\\"))) {

			RenderedImage pmImage = image.getRenderedImage();

			RegionSelection sr = new RegionSelection(image);
			sr.readFrom(pState,pmImage);
			image.addTool(sr);
		}
	}


	/**
	 * Loads all graphics from a presentation state into the specified image
	 */
	public static void loadGraphics(ImageViewer viewer,DicomPresentationState pState,DicomImage image,boolean isDisplayed) {

		if (pState==null) {
			return;
		}

		// The value of element 0008,0018, or an empty string when the element is absent, is the
		// key used with the image number to find this image's areas and layers.
		DicomElement sopInstanceElement = image.getDataset().getElement("0008,0018");
		String sopInstanceUid = "";
		if (sopInstanceElement!=null) {
			sopInstanceUid = sopInstanceElement.getValue();
		}
		/* image numbers start with 1 and image-index from 0 ! */
		int imageNumber = image.getIndex()+1;

		if (pState!=null) {
			Vector displayedAreas = pState.findDisplayedAreas(sopInstanceUid,imageNumber);
			DisplayedArea displayedArea = null;
			// Only the first matching displayed area is used; when none match it stays null, and
			// the shape loaders below receive null.
			if (displayedAreas!=null&&displayedAreas.size()>0) {
				displayedArea = (DisplayedArea) displayedAreas.elementAt(0);
			}

			/* push pixel-spacing from psa to dicom-image! */
			if (displayedArea!=null && displayedArea.getPixelSpacing().length()>0) {
				// A spacing such as 0.5\0.7 splits into two tokens and becomes setCalibration(0.5,
				// 0.7). Any other token count leaves calibration alone, and a non-numeric token
				// throws NumberFormatException out of this method.
				StringTokenizer pst = new StringTokenizer(displayedArea.getPixelSpacing(),"\\");
				if (pst.countTokens()==2) {
					image.setCalibration(
						Double.parseDouble(pst.nextToken()),
						Double.parseDouble(pst.nextToken()));
				}
			}
			
			Vector graphicLayers = pState.findGraphicAnnotations(sopInstanceUid,imageNumber);

			for (int i=0; i<graphicLayers.size(); i++) {

				GraphicLayer graphicLayer = (GraphicLayer) graphicLayers.elementAt(i);


				/* check for a specialized object, like angle-tool etc. */
				if (graphicLayer.getLayerName().startsWith("RE_MS_DISTANCE") && !isDisplayed) {
					MeasureLineTool distLine = new MeasureLineTool(image);
					distLine.setActive(false);
					if (distLine.importFrom(graphicLayer)) {
						image.addTool(distLine);
					}
				}
				else if (graphicLayer.getLayerName().startsWith("RE_MS_HVDISTANCE") && !isDisplayed) {
					MeasureHvDistance distHv = new MeasureHvDistance(image);
					distHv.setActive(false);
					if (distHv.importDxf(graphicLayer)) {
						image.addTool(distHv);
					}
				}
				else if (graphicLayer.getLayerName().startsWith("RE_MS_DISTANDANGLES") && !isDisplayed) {
					DistAnglesTool distAl = new DistAnglesTool(image);
					distAl.setActive(false);
					if (distAl.importFrom(graphicLayer)) {
						image.addTool(distAl);
					}
				}
				else if (graphicLayer.getLayerName().startsWith("RE_MS_RAREA") && !isDisplayed) {
					RectangleMeasure recArea = new RectangleMeasure(image);
					recArea.setActive(false);
					if (recArea.loadFrom(graphicLayer)) {
						image.addTool(recArea);
					}
				}
				else if (graphicLayer.getLayerName().startsWith("RE_MS_EAREA") && !isDisplayed) {
					EllipseMeasurement ellArea = new EllipseMeasurement(image);
					ellArea.setActive(false);
					if (ellArea.readAnnotation(graphicLayer)) {
						image.addTool(ellArea);
					}
				}
				else if (graphicLayer.getLayerName().startsWith("RE_MS_ANGLE") && !isDisplayed) {

					AngleTool angle = new AngleTool(image);
					angle.setActive(false);

					if (angle.importDxf(graphicLayer)) {
						image.addTool(angle);
					}
				}
				else {
					/*
					 * no specialized layer, create on generic types, like
					 * point, polygon, circle and ellipse
					 */
					Vector graphicObjects = graphicLayer.getGraphicObjects();
					for (int k=0; k<graphicObjects.size(); k++) {
						GraphicObject graphicObject = (GraphicObject) graphicObjects.elementAt(k);
						// Objects are kept only when their graphic type matches the mode: DISPLAY
						// for displayed graphics, PIXEL otherwise.
						if (isDisplayed && !graphicObject.getGraphicType().equalsIgnoreCase("DISPLAY")) {
							continue;
						}
						else if (!isDisplayed && !graphicObject.getGraphicType().equalsIgnoreCase("PIXEL")) {
							continue;
						}
						RenderedImage pmImage = image.getRenderedImage();
						// POLYLINE and INTERPOLATED objects become polylines, switched to mode 4
						// when the layer name contains _FREEHAND_. CIRCLE, ELLIPSE and POINT
						// objects become ellipse regions, and other labels are ignored.
						if (graphicObject.getLabel().equalsIgnoreCase("POLYLINE")||graphicObject.getLabel().equalsIgnoreCase("INTERPOLATED")) {
							/* add a poly-line with points from the graphic object */
							PolylineShape polyline = new PolylineShape(image);
							polyline.loadFrom(graphicObject,pmImage,displayedArea);
							if (graphicLayer.getLayerName().indexOf("_FREEHAND_")!=-1) {
								polyline.setMode(4);
							}
							image.addTool(polyline);
						}
						else if (graphicObject.getLabel().equalsIgnoreCase("CIRCLE")||
								graphicObject.getLabel().equalsIgnoreCase("ELLIPSE")||
								graphicObject.getLabel().equalsIgnoreCase("POINT")) {
							/* add ellipse with points from the graphic object */
							EllipseRegion ellipse = new EllipseRegion(image);
							ellipse.load(graphicObject,pmImage,displayedArea);

							image.addTool(ellipse);
						}
					}

					/*
					 * now read all text-objects
					 */
					Vector textObjects = graphicLayer.getTextObjects();
					for (int k=0; k<textObjects.size(); k++) {
						GraphicAnnotation graphicAnnotation = (GraphicAnnotation) textObjects.elementAt(k);
						// Text objects get the same unit filter, applied to their annotation
						// units.
						if (isDisplayed && !graphicAnnotation.getAnnotationUnits().equalsIgnoreCase("DISPLAY")) {
							continue;
						}
						else if (!isDisplayed && !graphicAnnotation.getAnnotationUnits().equalsIgnoreCase("PIXEL")) {
							continue;
						}
						RenderedImage pmImage = image.getRenderedImage();
						TextAnnotation tAnnot = new TextAnnotation(image);
						tAnnot.load(graphicAnnotation,pmImage,displayedArea);
						image.addTool(tAnnot);
					}
				}
			}
		}
	}
}
