package app.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * ContourGraphic is an EditTool that draws an ROI contour on a 2D image.
 * When active it also shows a label with the ROI details.
 */
public class ContourGraphic extends EditTool {
	protected float offsetX2 = 0, offsetY = 0;
	protected int labelX = 0, labelY = 0;
	protected Point2D.Float[] points = null;
	protected GeneralPath path = null;
	protected boolean filled = false;
	protected boolean closed = false;
	protected RoiContour contour = null;
	protected LabelPositioner labelPositioner;

	public ContourGraphic(DicomImage model) {
		super(model);
	}

	public void setLabelPositioner(LabelPositioner labelPositioner) {
		this.labelPositioner = labelPositioner;
	}

	public RoiContour getContour() {
		return contour;
	}

	/**
	 * Checks if the contour can be combined with another EditTool.
	 * Combination is allowed if the other tool is a ContourGraphic whose bounds are entirely inside this graphic's bounds.
	 */
	@Override
	public boolean canCombine(EditTool other) {
		if (!(other instanceof ContourGraphic)) {
			return false;
		}

		ContourGraphic otherGraphic = (ContourGraphic) other;
		// Both paths must be non-null; a graphic with no points throws here.
		Rectangle2D thisBounds = this.path.getBounds2D();
		Rectangle2D otherBounds = otherGraphic.path.getBounds2D();

		return thisBounds.contains(otherBounds);
	}

	/**
	 * Creates a deep clone of this ContourGraphic instance.
	 * The points and the graphical path are copied.
	 *
	 * @return a new ContourGraphic instance equivalent to this one
	 * @throws CloneNotSupportedException if cloning fails
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		ContourGraphic clone = (ContourGraphic) super.clone();

		// Each point is cloned, so editing the clone's points leaves this graphic unchanged.
		if (this.points != null) {
			clone.points = new Point2D.Float[this.points.length];
			for (int i = 0; i < this.points.length; i++) {
				clone.points[i] = (Point2D.Float) this.points[i].clone();
			}
		} else {
			clone.points = null;
		}

		if (this.path != null) {
			clone.path = (GeneralPath) this.path.clone();
		} else {
			clone.path = null;
		}

		return clone;
	}

	/**
	 * Adds a point to the contour at the specified (x, y) location.
	 * The coordinates are clamped to the image bounds if a rendered image is available.
	 * The new point is added to the existing points array, the path is rebuilt,
	 * and the view is refreshed.
	 *
	 * @param x the x-coordinate of the new point
	 * @param y the y-coordinate of the new point
	 */
	public void addPoint(float x, float y) {
		// Clamp the coordinates to the image bounds.
		if (this.model != null && this.model.getRenderedImage() != null) {
			RenderedImage renderedImage = this.model.getRenderedImage();
			if (x > renderedImage.getWidth()) x = renderedImage.getWidth();
			if (x < 0) x = 0;
			if (y > renderedImage.getHeight()) y = renderedImage.getHeight();
			if (y < 0) y = 0;
		}

		if (points == null) {
			points = new Point2D.Float[1];
			points[0] = new Point2D.Float(x, y);
		} else {
			// The array grows by one on each call, so adding n points copies on the order of n
			// squared elements.
			Point2D.Float[] localPoints = points;
			points = new Point2D.Float[localPoints.length + 1];
			for (int i = 0; i < localPoints.length; i++) {
				points[i] = localPoints[i];
			}
			points[localPoints.length] = new Point2D.Float(x, y);
			localPoints = null;
		}
		rebuildPath();

		// refresh
		this.refresh();
	}

	/**
	 * Sets whether the contour should be closed (i.e., the last point connects back to the first).
	 * If closed, ensures the contour starts and ends with the same point.
	 * If opened, removes the duplicate closing point if present.
	 * Updates the path accordingly.
	 *
	 * @param closed true to close the contour, false to open it
	 */
	public void setClosed(boolean closed) {
		this.closed = closed;
		if (this.closed) {
			// Make sure we close before we rebuild.
			if (points != null && points.length >= 3) {
				if (points[0].x != points[points.length - 1].x || points[0].y != points[points.length - 1].y) {
					// addPoint applies clamping, rebuilds the path and refreshes the view, so
					// closing also updates the path.
					addPoint(points[0].x, points[0].y);
				}
			}
		} else {
			// Drop the duplicate closing point.
			if (points != null && points.length >= 3) {
				if (points[0].x == points[points.length - 1].x && points[0].y == points[points.length - 1].y) {
					Point2D.Float[] localPoints = points;
					// Only the final duplicate point is dropped, and the path is rebuilt to match.
					points = new Point2D.Float[localPoints.length - 1];
					for (int i = 0; i < points.length; i++) {
						points[i] = localPoints[i];
					}
					rebuildPath();
				}
			}
		}
	}

	/**
	 * Draws the contour graphic on the provided Graphics2D context.
	 * If the contour is active and not in print mode, a thicker stroke is used.
	 * The contour color is determined by the DICOM ROI color, or defaults to yellow.
	 * The path is transformed according to the viewport and zoom level.
	 * If the contour is filled, the shape is also filled.
	 * If the contour is active and not printing, a label with ROI information is drawn
	 * at the current label position.
	 *
	 * @param g2d            Graphics2D context to draw on
	 * @param viewport       The viewport representing the current view area
	 * @param origin         The origin rectangle for positioning
	 * @param zoomedRect     The zoomed rectangle area
	 * @param scaledImageRect Scaled image rectangle
	 * @param zoom           Zoom factor
	 * @param printMode      Whether the rendering is for printing (affects visuals)
	 * @param displaySettings Display settings for fonts
	 */
	@Override
	public void draw(Graphics2D g2d, Viewport viewport, Rectangle2D.Double origin, Rectangle2D.Double zoomedRect,
					 Rectangle2D.Double scaledImageRect, double zoom, boolean printMode, DisplaySettings displaySettings) {
		// With no points there is no path, and nothing is drawn.
		if (path == null) return;

		// The caller's color, font and stroke are saved so they can be restored once drawing is
		// done.
		Color presentationColor = g2d.getColor();
		Font presentationFont = g2d.getFont();
		Stroke presentationStroke = g2d.getStroke();
		int originX = (int) origin.x;
		int originY = (int) origin.y;

		// set a bigger stroke if active
		if (active && !printMode) {
			g2d.setStroke(new BasicStroke(3));
		}

		// check for color
		Color localColor = null;
		if (contour != null && contour.getStructureSet() != null) {
			localColor = new Color(contour.getStructureSet().getRed(),
					contour.getStructureSet().getGreen(),
					contour.getStructureSet().getBlue());
		} else {
			localColor = Color.YELLOW;
		}

		// Draw contour
		g2d.setColor(localColor);
		AffineTransform atZoom = AffineTransform.getTranslateInstance(originX, originY);
		atZoom.scale(zoom, zoom);
		GeneralPath translatedPath = (GeneralPath) path.createTransformedShape(atZoom);
		g2d.draw(translatedPath);

		if (filled) {
			g2d.fill(translatedPath);
		}

		// Reset stroke
		g2d.setStroke(presentationStroke);

		// Draw labels for structure set
		if (active && !printMode) {
			Font presentationFontZoomed = null;
			// Never true here, because the enclosing check already excludes print mode.
			if (printMode) {
				presentationFontZoomed = new Font("Dialog", Font.BOLD, 11);
			} else {
				presentationFontZoomed = displaySettings.getFont().deriveFont(Font.BOLD);
			}
			// correct for the zoom level
			if (scaledImageRect != null) {
				// Get the physical size of the viewport before mapping
				double dMMperInch = 25.4;
				// Example: zoomedRect height 1024 over scaledImageRect height 512 gives 2, then 2
				// * 25.4 = 50.8 mm, times a 12 pt font gives 609.6, over 72 gives a font size of
				// 8.
				double dDevicePhysicalHeightInches = zoomedRect.height / scaledImageRect.height;
				double dDevicePhysicalHeightMM = dDevicePhysicalHeightInches * dMMperInch;
				double dImagePixelFontSizeMM = presentationFontZoomed.getSize() * dDevicePhysicalHeightMM;
				double dImagePixelFontSizeInches = dImagePixelFontSizeMM / 72D; // Incoming units are in points at 72 points per inch
				// Truncation can give a size of 0 when the ratio is small.
				int barHeightFontSize = (int) dImagePixelFontSizeInches;
				presentationFontZoomed = presentationFontZoomed.deriveFont((float) barHeightFontSize);
			}

			FontMetrics metrics = g2d.getFontMetrics(presentationFontZoomed);
			g2d.setFont(presentationFontZoomed);
			String text = "";
			if (contour != null && contour.getStructureSet() != null) {
				StructureSetRoi currentSet = contour.getStructureSet();
				// Lines are separated by "\n" and split again below, since drawString draws only
				// one line.
				text = "ROI Number: " + currentSet.getRoiNumber() + "\nROI Name: " + currentSet.getRoiName() + "\nROI Volume: " + currentSet.getRoiVolume() + " mm" + "\u00B3";
			}
			int labelWidth = 0;
			StringTokenizer st = new StringTokenizer(text, "\n");
			Vector<String> lines = new Vector<String>();
			while (st.hasMoreTokens()) {
				String nextToken = st.nextToken();
				lines.addElement(nextToken);
				int stringWidth = metrics.stringWidth(nextToken);
				if (stringWidth > labelWidth) {
					labelWidth = stringWidth;
				}
			}

			int labelXc = labelX;
			int labelYc = labelY;
			int lineCount = lines.size();
			int textHeight = (metrics.getAscent() + metrics.getDescent());
			int labelHeight = (textHeight * lineCount);
			int textAscent = metrics.getAscent();
			int descH = 4;
			int arcH = 8;
			int horizontalGap = 4;
			// baseline of the first line
			labelXc += (horizontalGap + 1);
			// labelY is the top of the label; the first baseline is placed one text height lower.
			labelYc += textHeight;

			//draw the label
			g2d.setColor(new Color(50, 50, 50, 190));
			// The box reaches descH above the first line's ascent and descH below the last line,
			// and horizontalGap to each side.
			g2d.fillRoundRect(labelXc - horizontalGap, labelYc - textAscent - descH, labelWidth + horizontalGap * 2, labelHeight + descH * 2, arcH, arcH);
			g2d.setColor(Color.LIGHT_GRAY);
			g2d.drawRoundRect(labelXc - horizontalGap, labelYc - textAscent - descH, labelWidth + horizontalGap * 2, labelHeight + descH * 2, arcH, arcH);
			g2d.setColor(localColor);
			Enumeration<String> e = lines.elements();
			while (e.hasMoreElements()) {
				g2d.drawString(e.nextElement(), labelXc, labelYc);
				labelYc += textHeight;
			}
		}

		// Restore the original color and font
		g2d.setColor(presentationColor);
		g2d.setFont(presentationFont);
	}

	/**
	 * Tests whether the given screen coordinates (mouseX, mouseY) hit this shape.
	 * Hit test is done using a small rectangle around the click point.
	 */
	@Override
	public boolean hitTest(int mouseX, int mouseY, int originX, int originY, double zoom) {
		if (path != null) {
			// Converts screen coordinates to path coordinates by removing the origin and zoom,
			// then rounds to the nearest pixel.
			int iXc = (int) (((mouseX - originX) / zoom) + 0.5);
			int iYc = (int) (((mouseY - originY) / zoom) + 0.5);
			int iTouchRadius = 6;
			// Tests a 6 by 6 square centred on the point, so a click within 3 path units of the
			// outline counts as a hit.
			return path.intersects(iXc - iTouchRadius / 2, iYc - iTouchRadius / 2, iTouchRadius, iTouchRadius);
		}
		return false;
	}

	/**
	 * Builds a list of ContourGraphic objects from a given RtStructureReport and DicomImage.
	 * The function iterates over all contours in the report and creates ContourGraphic for each.
	 * If no valid contour graphic is created, it returns null.
	 *
	 * @param report The RtStructureReport containing the contours.
	 * @param image  The DicomImage to convert the contour points onto.
	 * @return a list of ContourGraphic objects, or null if none are created.
	 */
	public static ArrayList<ContourGraphic> fromStructureSet(RtStructureReport report, DicomImage image) {
		// Compare the UID references, if they mismatch we cannot return something useful.
		DicomObject obj = image.getDataset();
		// The report's study UID (held in its accessionNumber field) is compared with the image's
		// cached study UID; on mismatch no graphics are built.
		if (!report.getAccessionNumber().equals(obj.getStudyUidCached())) {
			// don't even bother
			return null;
		}

		// Convert to graphics
		ArrayList<RoiContour> rois = report.getContours();
		ArrayList<ContourGraphic> graphics = new ArrayList<ContourGraphic>();
		for (int i = 0; i < rois.size(); i++) {
			ContourGraphic returnVal = fromContour(rois.get(i), image);
			// do not add null elements.
			if (returnVal != null) {
				graphics.add(returnVal);
			}
		}

		// See if we got anything useful
		if (graphics.isEmpty()) {
			graphics = null;
		}
		return graphics;
	}

	/**
	 * Converts a RoiContour (3D contour) into a ContourGraphic (2D image contour).
	 * Performs plane checks, coordinate transforms, and bounds checks to ensure
	 * the contour lies within the provided DICOM image slice.
	 *
	 * @param roi   The 3D contour in patient coordinates.
	 * @param image The DICOM image to map contour points onto.
	 * @return ContourGraphic instance or null if conversion is invalid.
	 */
	public static ContourGraphic fromContour(RoiContour roi, DicomImage image) {
		if (roi == null) return null;
		String strError = "";
		StructureSetRoi referencedStructure = roi.getStructureSet();
		DicomObject dataset = image.getDataset();

		if (dataset != null && dataset.isTypeJ()) {
			// Make sure we are the right kind of contour
			double rowX = 0, rowY = 0, rowZ = 0;
			double colX = 0, colY = 0, colZ = 0;
			double loc_normalX = 0, loc_normalY = 0, loc_normalZ = 0;
			double location_x = 0, location_y = 0, location_z = 0;

			Point3D[] thePoints = null;
			// getRoiName holds the contour's geometric type (3006,0042); only these three types produce a graphic.
			if (roi.getRoiName().equals("POINT") || roi.getRoiName().equals("OPEN_PLANAR") || roi.getRoiName().equals("CLOSED_PLANAR")) {
				thePoints = roi.getPoints();

				// make sure we have some points.
				if (roi.getNumberOfPoints() < 1 || thePoints == null || thePoints.length < 1) {
					return null;
				}
			} else {
				// should not be drawing this contour
				return null;
			}

			// Need a Frame Of Reference UID
			String frameOfReferenceUID = dataset.getFrameOfReferenceUidRaw();

			// MUST be non-empty
			if (frameOfReferenceUID.length() == 0) {
				return null;
			}

			// It needs to match the contour if the contour has also been assigned one.
			if (referencedStructure != null) {
				// The match is checked only when the structure set has a non-empty reference
				// value.
				if (referencedStructure.getFrameOfReferenceUid().length() > 0) {
					if (!referencedStructure.getFrameOfReferenceUid().equals(frameOfReferenceUID)) {
						return null;
					}
				}
			}

			// Setup parameters for target image space.
			rowX = image.getRowX();
			rowY = image.getRowY();
			rowZ = image.getRowZ();
			colX = image.getColX();
			colY = image.getColY();
			colZ = image.getColZ();
			// Double.MAX_VALUE is taken as the marker for an unset orientation; any such component
			// rejects the contour.
			if (rowX == Double.MAX_VALUE || rowY == Double.MAX_VALUE || rowZ == Double.MAX_VALUE || colX == Double.MAX_VALUE || colY == Double.MAX_VALUE || colZ == Double.MAX_VALUE) {
				return null;
			}

			// Normalize.
			double magnitudeRow = Math.sqrt(rowX * rowX + rowY * rowY + rowZ * rowZ);
			rowX /= magnitudeRow;
			rowY /= magnitudeRow;
			rowZ /= magnitudeRow;

			// Divides the column cosines by the length of the already normalized row vector, which
			// is 1 at this point, so the column cosines keep their original length.
			double magnitudeColumn = Math.sqrt(rowX * rowX + rowY * rowY + rowZ * rowZ);
			colX /= magnitudeColumn;
			colY /= magnitudeColumn;
			colZ /= magnitudeColumn;

			// Cross the two
			loc_normalX = rowY * colZ - rowZ * colY;
			loc_normalY = -1 * (rowX * colZ - rowZ * colX);
			loc_normalZ = rowX * colY - rowY * colX;

			// Get it into the space of the contour.
			location_x = image.getCenterX();
			location_y = image.getCenterY();
			location_z = image.getCenterZ();
			if (location_x == Double.MAX_VALUE || location_y == Double.MAX_VALUE || location_z == Double.MAX_VALUE) {
				return null;
			}

			// Get the pixel spacing in X and Y
			double adjustX = image.getPixelSpacingX(0, 0);
			double adjustY = image.getPixelSpacingY(0, 0);
			// Zero spacing would cause division by zero in the pixel scaling below.
			if (adjustX == 0 || adjustY == 0) {
				return null;
			}

			// get array size
			int theW = dataset.getColumns();
			if (theW == 0) return null;
			int theH = dataset.getRows();
			if (theH == 0) return null;

			// Setup contour transformation
			Point2D.Float[] cPoints = new Point2D.Float[thePoints.length];
			// A single out-of-plane or out-of-bounds point rejects the whole contour.
			for (int i = 0; i < thePoints.length; i++) {
				// Move to the image origin
				double x = thePoints[i].x - location_x;
				double y = thePoints[i].y - location_y;
				double z = thePoints[i].z - location_z;

				// Project onto the row, column and normal directions
				double provisionalX1 = x * rowX + y * rowY + z * rowZ;
				double provisionalY1 = x * colX + y * colY + z * colZ;
				double distance = x * loc_normalX + y * loc_normalY + z * loc_normalZ;

				// The contour graphic MUST lay directly in the image plane
				if (Math.abs(distance) > .001) {
					return null;
				}

				// They must fall within the viewport of the image somewhere
				if (provisionalX1 < 0 || provisionalX1 > theH * adjustX) {
					return null;
				}
				if (provisionalY1 < 0 || provisionalY1 > theW * adjustY) {
					return null;
				}

				// Scale to pixel coordinates
				cPoints[i] = new Point2D.Float((float) (provisionalX1 / adjustX), (float) (provisionalY1 / adjustY));
			}

			ContourGraphic cg = new ContourGraphic(image);
			cg.contour = roi;
			cg.points = cPoints;
			cg.rebuildPath();
			cg.enabled = true;

			// Grab some useful bits from the image
			cg.width = image.getRenderedImage().getWidth();
			cg.height = image.getRenderedImage().getHeight();
			cg.transforms = image.getTransformOps();
			// Transforms are applied after the path is built, since they work on the path and
			// points.
			cg.applyTransforms();

			// Set the contour as closed, if the type of the contour is CLOSED_PLANAR
			if (roi.getRoiName().equals("CLOSED_PLANAR")) {
				cg.setClosed(true);
			}
			return cg;
		}

		// All done
		return null;
	}

	/**
	 * Rebuilds the contour path from the current point set by moving to
	 * the first point and then drawing lines to the subsequent points.
	 */
	private void rebuildPath() {
		// Requires points to be non-null.
		path = new GeneralPath();
		for (int i = 0; i < points.length; i++) {
			if (i == 0) {
				path.moveTo(points[i].x, points[i].y);
			} else {
				path.lineTo(points[i].x, points[i].y);
			}
		}
	}

	/**
	 * Handles changes in the DicomPresentationState.
	 * Does nothing for contours.
	 *
	 * @param dicomPs The current DicomPresentationState.
	 */
	@Override
	public void onChange(DicomPresentationState dicomPs) {
		// Nothing to do
	}

	/**
	 * Rotates the contour by 90 degrees clockwise.
	 *
	 * @param x Image width.
	 * @param y Image height.
	 */
	@Override
	public void rotateLeft(int x, int y) {
		if (path != null) {
			GeneralPath wrkPath = null;
			PathIterator pathIterator = path.getPathIterator(null);
			float wrk[] = new float[6];
			float dest[] = new float[6];
			float xMoveTo = 0, yMoveTo = 0;
			wrkPath = new GeneralPath();
			while (!pathIterator.isDone()) {
				int type = pathIterator.currentSegment(wrk);
				if (type == PathIterator.SEG_MOVETO) {
					xMoveTo = wrk[0];
					yMoveTo = wrk[1];
					dest[0] = y - 1 - wrk[1];
					dest[1] = wrk[0];
					wrkPath.moveTo(dest[0], dest[1]);
				} else if (type == PathIterator.SEG_LINETO) {
					dest[0] = y - 1 - wrk[1];
					dest[1] = wrk[0];
					wrkPath.lineTo(dest[0], dest[1]);
				} else if (type == PathIterator.SEG_CLOSE) {
					wrkPath.closePath();
				}
				pathIterator.next();
			}
			// The points array is rotated in the same way, so a later rebuildPath gives the same
			// shape.
			if (points != null) {
				for (int i = 0; i < points.length; i++) {
					Point2D.Float p1 = new Point2D.Float();
					p1.x = y - 1 - points[i].y;
					p1.y = points[i].x;
					points[i] = p1;
				}
			}
			path = wrkPath;
		}
	}

	/**
	 * Rotates the contour by 90 degrees counter-clockwise.
	 *
	 * @param x Image width.
	 * @param y Image height.
	 */
	@Override
	public void rotateRight(int x, int y) {
		if (path != null) {
			GeneralPath wrkPath = null;
			PathIterator pathIterator = path.getPathIterator(null);
			float wrk[] = new float[6];
			float dest[] = new float[6];
			float xMoveTo = 0, yMoveTo = 0;

			wrkPath = new GeneralPath();
			while (!pathIterator.isDone()) {
				int type = pathIterator.currentSegment(wrk);
				if (type == PathIterator.SEG_MOVETO) {
					xMoveTo = wrk[0];
					yMoveTo = wrk[1];
					dest[0] = wrk[1];
					dest[1] = x - 1 - wrk[0];
					wrkPath.moveTo(dest[0], dest[1]);
				} else if (type == PathIterator.SEG_LINETO) {
					dest[0] = wrk[1];
					dest[1] = x - 1 - wrk[0];
					wrkPath.lineTo(dest[0], dest[1]);
				} else if (type == PathIterator.SEG_CLOSE) {
					wrkPath.closePath();
				}
				pathIterator.next();
			}
			if (points != null) {
				for (int i = 0; i < points.length; i++) {
					Point2D.Float p1 = new Point2D.Float();
					p1.x = points[i].y;
					p1.y = x - 1 - points[i].x;
					points[i] = p1;
				}
			}
			path = wrkPath;
		}
	}

	/**
	 * Mirrors the contour horizontally.
	 *
	 * @param x Image width.
	 * @param y Image height.
	 */
	@Override
	public void flipHorizontal(int x, int y) {
		if (path != null) {
			GeneralPath wrkPath = null;
			PathIterator pathIterator = path.getPathIterator(null);
			float wrk[] = new float[6];
			float dest[] = new float[6];
			float xMoveTo = 0, yMoveTo = 0;
			wrkPath = new GeneralPath();
			while (!pathIterator.isDone()) {
				int type = pathIterator.currentSegment(wrk);
				if (type == PathIterator.SEG_MOVETO) {
					xMoveTo = wrk[0];
					yMoveTo = wrk[1];
					dest[0] = x - 1 - wrk[0];
					dest[1] = wrk[1];
					wrkPath.moveTo(dest[0], dest[1]);
				} else if (type == PathIterator.SEG_LINETO) {
					dest[0] = x - 1 - wrk[0];
					dest[1] = wrk[1];
					wrkPath.lineTo(dest[0], dest[1]);
				} else if (type == PathIterator.SEG_CLOSE) {
					wrkPath.closePath();
				}
				pathIterator.next();
			}
			if (points != null) {
				for (int i = 0; i < points.length; i++) {
					Point2D.Float p1 = new Point2D.Float();
					p1.x = x - 1 - points[i].x;
					p1.y = points[i].y;
					points[i] = p1;
				}
			}
			path = wrkPath;
		}
	}

	/**
	 * Mirrors the contour vertically.
	 *
	 * @param xn Image width.
	 * @param yn Image height.
	 */
	@Override
	public void flipVertical(int xn, int yn) {
		if (path != null) {
			GeneralPath wrkPath = null;
			PathIterator pathIterator = path.getPathIterator(null);
			float wrk[] = new float[6];
			float dest[] = new float[6];
			float xMoveTo = 0, yMoveTo = 0;

			wrkPath = new GeneralPath();
			while (!pathIterator.isDone()) {
				int type = pathIterator.currentSegment(wrk);
				if (type == PathIterator.SEG_MOVETO) {
					xMoveTo = wrk[0];
					yMoveTo = wrk[1];
					dest[0] = wrk[0];
					dest[1] = yn - 1 - wrk[1];
					wrkPath.moveTo(dest[0], dest[1]);
				} else if (type == PathIterator.SEG_LINETO) {
					dest[0] = wrk[0];
					dest[1] = yn - 1 - wrk[1];
					wrkPath.lineTo(dest[0], dest[1]);
				} else if (type == PathIterator.SEG_CLOSE) {
					wrkPath.closePath();
				}
				pathIterator.next();
			}
			if (points != null) {
				for (int i = 0; i < points.length; i++) {
					Point2D.Float p1 = new Point2D.Float();
					p1.x = points[i].x;
					p1.y = yn - 1 - points[i].y;
					points[i] = p1;
				}
			}
			path = wrkPath;
		}
	}

	/**
	 * Starts dragging the contour editing tool.
	 * Not supported for contours.
	 *
	 * @param x Drag start x-coordinate.
	 * @param y Drag start y-coordinate.
	 * @param offsetX Horizontal offset.
	 * @param offsetY Vertical offset.
	 * @param button Mouse button.
	 * @param modifiers Key modifiers.
	 * @param zoom Zoom factor.
	 * @param comp Component referencing GUI.
	 * @return false.
	 */
	@Override
	public boolean startDrag(int x, int y, int offsetX, int offsetY, int button, int modifiers, double zoom, JPanel comp) {
		return false;
	}

	/**
	 * Mouse press event for the contour editing tool.
	 * Not supported for contours.
	 *
	 * @param x The x-coordinate of the mouse press, relative to some panel.
	 * @param y The y-coordinate of the mouse press, relative to some panel.
	 * @param offsetX The horizontal offset of the displayed contour within the panel.
	 * @param offsetY The vertical offset of the displayed contour within the panel.
	 * @param button The mouse button that was pressed (e.g., MouseEvent.BUTTON1).
	 * @param zoom The current zoom factor of the viewer.
	 * @param comp The panel where the press occurred.
	 * @return false.
	 */
	@Override
	public boolean press(int x, int y, int offsetX, int offsetY, int button, double zoom, JPanel comp) {
		return false;
	}

	/**
	 * Mouse drag event for the contour editing tool.
	 * Not supported for contours.
	 *
	 * @param x Drag x-coordinate.
	 * @param y Drag y-coordinate.
	 * @param offsetX Horizontal offset.
	 * @param offsetY Vertical offset.
	 * @param button Mouse button.
	 * @param zoom Zoom factor.
	 * @param comp Component referencing GUI.
	 * @return false.
	 */
	@Override
	public boolean drag(int x, int y, int offsetX, int offsetY, int button, double zoom, JPanel comp) {
		return false;
	}

	/**
	 * Mouse release event for the contour editing tool.
	 * If the release hits the contour, the label is moved to the position
	 * given by the label positioner.
	 *
	 * @param x Release x-coordinate.
	 * @param y Release y-coordinate.
	 * @param offsetX Horizontal offset.
	 * @param offsetY Vertical offset.
	 * @param button Mouse button.
	 * @param zoom Zoom factor.
	 * @param comp Component referencing GUI.
	 * @return true if the label was moved, false otherwise.
	 */
	@Override
	public boolean release(int x, int y, int offsetX, int offsetY, int button, double zoom, JPanel comp) {
		// The label moves only when a positioner is set and the release hits the outline.
		if (hitTest(x, y, offsetX, offsetY, zoom) && labelPositioner != null) {
			Point position = labelPositioner.getLabelPosition(this);
			this.labelX = position.x;
			this.labelY = position.y;
			return true;
		}
		return false;
	}
}
