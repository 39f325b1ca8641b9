/*
 * Shows, in one image panel, the line where another MPR panel's reslice plane cuts the displayed
 * image, with optional dashed lines and a translucent band for the top and bottom of a slab, and
 * turns mouse drags on it into plane rotations or translations. updateFromReslice rebuilds
 * primaryLine and the side lines from the VTK reslice geometry and the image orientation, replays
 * the image's JAI transposes on them, and sets active only on success. paint draws them and stores
 * the clipped end points that updateHover hit-tests. The hover flags then choose what
 * onMouseDragged does, pivoting rotations on the shared midpoint.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayComponent;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.MprPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.RenderedImage;
import java.util.Vector;

import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

import vtk.vtkImageReslice;
import vtk.vtkNeoImagePlaneWidget;

/**
 * Geometry is kept in image pixel coordinates of the displayed image; paint and the hit tests
 * convert to screen with screen = image * zoom + offset, and the mouse handlers convert back with
 * (screen - offset) / zoom.
 */
public class LineAnnotation
{
	/**
	 * Used only to look up the tool registered as Cursor3D when the cursor ring is dragged.
	 */
	protected ImageViewer viewer = null;

	/**
	 * Picks the other overlay through 1 - viewIndex when a rotation is applied to both views, and
	 * sizes the cursor ring in paint: 0 gives 28 pixels, 1 gives 32, any other value 30.
	 */
	protected int viewIndex = 0;
	/**
	 * Set by updateFromReslice; while false, paint draws nothing and the move, release and drag
	 * handlers return false at once (a press still records its position).
	 */
	protected boolean active = false;
	protected boolean enabled = true;
	/**
	 * Panel the line is drawn on; its displayed image supplies the plane orientation, pixel
	 * spacing and rendered size, and its image bounds limit the clipping in paint.
	 */
	protected ImageDisplayPanel display = null;
	/**
	 * Panel whose reslice plane this line shows; its panel index picks the color, the plane widget
	 * read by updateFromReslice, and the plane that drags change.
	 */
	protected it.drarivo.imageviewer.display.MprDisplayPanel slice = null;
	/**
	 * End points in image pixel coordinates of display; updateFromReslice sets them and the
	 * transpose helpers rewrite them in place.
	 */
	protected Line2D.Double primaryLine = new Line2D.Double(0.0, 0.0, 0.0, 0.0);
	/**
	 * Trace of the slab's top plane; null when the view holds one image or fewer than two
	 * crossings were found, and paint then draws neither this dashed line nor the band.
	 */
	protected Line2D.Double sideLineA = null;
	protected Line2D.Double sideLineB = null;
	/**
	 * Start of primaryLine clipped by paint to the visible image area, in image coordinates;
	 * -Double.MAX_VALUE in both components means the line does not reach the visible area from
	 * this end.
	 */
	protected Point2D.Double clippedStart = new Point2D.Double(0.0, 0.0);
	protected Point2D.Double clippedEnd = new Point2D.Double(0.0, 0.0);
	protected Color color = Color.GREEN;
	/**
	 * Pivot for handle rotations and centre of the cursor ring; updateMidpoint puts it halfway
	 * along primaryLine and snapToLine moves it to a crossing or projection.
	 */
	protected Point2D.Double midpoint = new Point2D.Double(0.0, 0.0);
	/**
	 * True only after snapToLine placed the midpoint; updateHover tests the cursor ring only while
	 * this holds.
	 */
	protected boolean midpointValid = false;

	/**
	 * Hover flags recomputed by updateHover from the last pointer position; more than one can be
	 * true at once, and onMouseDragged checks them in the order start, end, cursor, line.
	 */
	protected boolean cursor3DHovered = false;
	protected boolean startHovered = false;
	protected boolean endHovered = false;
	protected boolean lineHovered = false;
	/**
	 * Last pointer position in image coordinates; line drags send the difference from it as an
	 * increment and then overwrite it.
	 */
	protected double dragStartX = 0.0;
	protected double dragStartY = 0.0;
	protected Cursor cursor = EditTool.defaultCursor;
	/**
	 * When true, paint still draws the dashed side lines but skips the translucent band between
	 * them.
	 */
	protected boolean noFill = false;
	/**
	 * When false, paint draws no end handles, though updateHover still hit-tests the clipped end
	 * points.
	 */
	protected boolean handlesVisible = true;
	/**
	 * Switches the primary line from a solid three-pixel stroke to a dashed one of the same width.
	 */
	protected boolean highlighted = false;

	/**
	 * Constructs a line annotation associated with a given display panel and
	 * slice panel.
	 */
	public LineAnnotation(
		ImageViewer viewer,
		int viewIndex,
		ImageDisplayPanel display,
		it.drarivo.imageviewer.display.MprDisplayPanel slice)
	{
		this.viewer = viewer;
		this.viewIndex = viewIndex;
		this.display = display;
		this.slice = slice;
		// The color comes from MprPanel.colors at the slice panel's index, so slice must be
		// non-null and its index within that array.
		this.setColor(MprPanel.colors[slice.getPanelIndex()]);
	}

	public void setHandlesVisible(boolean v)
	{
		handlesVisible = v;
	}

	public void setHighlighted(boolean v)
	{
		highlighted = v;
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public it.drarivo.imageviewer.display.MprDisplayPanel getSlice()
	{
		return slice;
	}

	public int getViewIndex()
	{
		return viewIndex;
	}

	public Point2D.Double getMidpoint()
	{
		return midpoint;
	}

	public Cursor getCursor()
	{
		return cursor;
	}

	public void setActive(boolean newActive)
	{
		this.active = newActive;
	}

	public void setEnabled(boolean newEnabled)
	{
		this.enabled = newEnabled;
	}

	public void setMidpoint(Point2D.Double newMidpoint)
	{
		this.midpoint = newMidpoint;
	}

	public void setMidpointValid(boolean newValid)
	{
		this.midpointValid = newValid;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	/**
	 * Updates the existing Line2D in place and allocates one only when the field is null; the two
	 * side-line setters below follow the same pattern.
	 */
	public void setPrimaryLine(double x1, double y1, double x2, double y2)
	{
		if (this.primaryLine == null)
		{
			this.primaryLine = new Line2D.Double(x1, y1, x2, y2);
			return;
		}
		this.primaryLine.x1 = x1;
		this.primaryLine.y1 = y1;
		this.primaryLine.x2 = x2;
		this.primaryLine.y2 = y2;
	}

	public void setSideLineA(double x1, double y1, double x2, double y2)
	{
		if (this.sideLineA == null)
		{
			this.sideLineA = new Line2D.Double(x1, y1, x2, y2);
			return;
		}
		this.sideLineA.x1 = x1;
		this.sideLineA.y1 = y1;
		this.sideLineA.x2 = x2;
		this.sideLineA.y2 = y2;
	}

	public void setSideLineB(double x1, double y1, double x2, double y2)
	{
		if (this.sideLineB == null)
		{
			this.sideLineB = new Line2D.Double(x1, y1, x2, y2);
			return;
		}
		this.sideLineB.x1 = x1;
		this.sideLineB.y1 = y1;
		this.sideLineB.x2 = x2;
		this.sideLineB.y2 = y2;
	}

	public void updateMidpoint()
	{
		// Creates a midpoint if none exists, then places it halfway along primaryLine, e.g. (10,
		// 20) to (30, 60) gives (20, 40); with no primaryLine the old coordinates stay.
		if (this.midpoint == null)
			this.midpoint = new Point2D.Double(0.0, 0.0);
		if (this.primaryLine != null)
		{
			this.midpoint.x = (this.primaryLine.x1 + this.primaryLine.x2)
				/ 2.0;
			this.midpoint.y = (this.primaryLine.y1 + this.primaryLine.y2)
				/ 2.0;
		}
		// A computed halfway point is not a crossing with another line, so it is marked invalid
		// and the cursor ring stops being hit-tested.
		this.midpointValid = false;
	}

	/**
	 * Moves the midpoint to the intersection of this line with the line of the
	 * given annotation, or projects it onto this line when both lines are
	 * nearly parallel.
	 * 
	 * @param annotation
	 *            LineAnnotation whose line is intersected with this one
	 * @return true if the midpoint was moved and marked valid
	 */
	public boolean snapToLine(LineAnnotation annotation)
	{
		// Ensures a midpoint object exists so both branches below can write into it; with a null
		// annotation the method returns false and leaves it alone.
		if (this.midpoint == null)
			this.midpoint = new Point2D.Double(0.0, 0.0);

		// With no displayed image there are no bounds to test against, so nothing is snapped.
		DicomImage image = this.display.getDisplayedImage();
		if (image == null)
			return false;
		image.getDataset();

		if (annotation != null)
		{
			// Check if the other line is nearly parallel or anti-parallel
			double vector0X = this.primaryLine.x2 - this.primaryLine.x1;
			double vector0Y = this.primaryLine.y2 - this.primaryLine.y1;
			double length0 = Math
				.sqrt(vector0X * vector0X + vector0Y * vector0Y);
			// Both directions become unit vectors, so projections below are lengths in image
			// pixels and length0, length1 are the segment lengths. A zero-length line gives NaN
			// here; then no comparison below holds and the midpoint falls back to updateMidpoint.
			vector0X /= length0;
			vector0Y /= length0;
			double vector1X = annotation.primaryLine.x2 - annotation.primaryLine.x1;
			double vector1Y = annotation.primaryLine.y2 - annotation.primaryLine.y1;
			double length1 = Math
				.sqrt(vector1X * vector1X + vector1Y * vector1Y);
			vector1X /= length1;
			vector1Y /= length1;
			// The absolute dot product is the cosine of the angle between the lines, so above
			// 0.999 they are within about 2.6 degrees of parallel or anti-parallel, where a
			// crossing would lie far off or not exist.
			if (Math.abs(vector0X * vector1X + vector0Y * vector1Y) > 0.999)
			{
				// Project the midpoint onto this line
				double distance = (this.midpoint.x - this.primaryLine.x1) * vector0X;
				distance += (this.midpoint.y - this.primaryLine.y1) * vector0Y;

				// distance is the midpoint's signed position along this line from its start; e.g.
				// start (0, 0), direction (1, 0) and midpoint (40, 7) give distance 40 and the
				// foot (40, 0).
				double p0x = this.primaryLine.x1 + distance * vector0X;
				double p0y = this.primaryLine.y1 + distance * vector0Y;

				// Check if the projection is outside the image bounds
				if ((p0x < 0.0) || (p0y < 0.0)
					|| (p0x >= image.getRenderedImage().getWidth())
					|| (p0y >= image.getRenderedImage().getHeight()))
				{
					// A foot outside the rendered image (x or y below 0, x at or past its width, y
					// at or past its height) is rejected, and the midpoint returns to the middle
					// of primaryLine.
					this.updateMidpoint();
					return false;
				}
				else
				{
					// Adjust the midpoint to be the projected point
					this.midpoint.x = p0x;
					this.midpoint.y = p0y;
					this.midpointValid = true;
				}
				return true;
			}
			else
			{
				// Calculate the intersection of the two infinite lines
				// Distance is measured along the other line from its start
				// point to the intersection
				double distance = ((annotation.primaryLine.y1 * vector0X) - (this.primaryLine.y1 * vector0X)
					- (annotation.primaryLine.x1 * vector0Y) + (this.primaryLine.x1 * vector0Y))
					/ ((vector1X * vector0Y) - (vector1Y * vector0X));

				// Calculate the intersection point
				double p1x = annotation.primaryLine.x1 + (distance * vector1X);
				// distance solves start0 + s * dir0 = start1 + t * dir1 for t by crossing both
				// sides with dir0: t = ((start0 - start1) x dir0) / (dir1 x dir0). Example: this
				// line (0, 0) to (10, 0), other (5, -5) to (5, 5): t = -5 / -1 = 5, so the
				// crossing is (5, 0).
				double p1y = annotation.primaryLine.y1 + (distance * vector1Y);

				// Distance of the intersection along this line
				double distance0 = (p1x - this.primaryLine.x1) * vector0X
					+ (p1y - this.primaryLine.y1) * vector0Y;

				// Check if the intersection is on either line
				if (((distance >= 0.0) && (distance <= length1))
					|| ((distance0 >= 0) && (distance0 <= length0)))
				{
					// We have an intersection
					// Adjust the midpoint to be the intersection point
					this.midpoint.x = p1x;
					this.midpoint.y = p1y;
					this.midpointValid = true;
					return true;
				}
				else
				{
					// Reached only when the crossing lies outside both segments; a crossing inside
					// either one is accepted above, measured by distance along the other line and
					// distance0 along this one.
					this.updateMidpoint();
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Maps the primaryLine end points and the midpoint by (x, y) to (imgheight - 1 - y, x),
	 * truncating each coordinate to an int first; with imgheight 100, (10.7, 20.9) becomes (79,
	 * 10). The midpoint must be non-null whenever primaryLine is set.
	 */
	public void rotate90(int imgwidth, int imgheight)
	{
		// Rotate the points
		if (this.primaryLine != null)
		{
			int x0 = imgheight - 1 - (int) this.primaryLine.y1;
			int y0 = (int) this.primaryLine.x1;
			int x1 = imgheight - 1 - (int) this.primaryLine.y2;
			int y1 = (int) this.primaryLine.x2;
			this.primaryLine.setLine(x0, y0, x1, y1);
			x0 = imgheight - 1 - (int) this.midpoint.y;
			y0 = (int) this.midpoint.x;
			this.midpoint.setLocation(x0, y0);
		}
	}

	/**
	 * Mirrors x as imgwidth - 1 - x and keeps y, truncating to int; with width 512, x 100 becomes
	 * 411.
	 */
	public void flipHorizontal(int imgwidth, int imgheight)
	{
		// Flip the points
		if (this.primaryLine != null)
		{
			int x0 = imgwidth - 1 - (int) this.primaryLine.x1;
			int y0 = (int) this.primaryLine.y1;
			int x1 = imgwidth - 1 - (int) this.primaryLine.x2;
			int y1 = (int) this.primaryLine.y2;
			this.primaryLine.setLine(x0, y0, x1, y1);
			x0 = imgwidth - 1 - (int) this.midpoint.x;
			y0 = (int) this.midpoint.y;
			this.midpoint.setLocation(x0, y0);
		}
	}

	/**
	 * Mirrors y as imgheight - 1 - y and keeps x, truncating to int; with height 256, y 0 becomes
	 * 255.
	 */
	public void flipVertical(int imgwidth, int imgheight)
	{
		// Flip the points
		if (this.primaryLine != null)
		{
			int x0 = (int) this.primaryLine.x1;
			int y0 = (imgheight - 1) - (int) this.primaryLine.y1;
			int x1 = (int) this.primaryLine.x2;
			int y1 = (imgheight - 1) - (int) this.primaryLine.y2;
			this.primaryLine.setLine(x0, y0, x1, y1);
			x0 = (int) this.midpoint.x;
			y0 = (imgheight - 1) - (int) this.midpoint.y;
			this.midpoint.setLocation(x0, y0);
		}
	}

	/**
	 * Draw this annotation in the given graphics transformed by the given
	 * offset and zoom factor.
	 */
	public void paint(
		Graphics2D g2d, 
		int offsetX, 
		int offsetY, 
		double zoomFactor)
	{
		// Inactive or disabled annotations draw nothing and leave clippedStart and clippedEnd as
		// they were, so hit tests keep using the last painted positions.
		if (!this.active || !this.enabled)
			return;

		// Saved settings are restored at the end, so the caller's Graphics2D comes back with the
		// same stroke, color and font.
		Color savedColor = g2d.getColor();
		Font savedFont = g2d.getFont();
		Stroke savedStroke = g2d.getStroke();

		Stroke solidStroke = new BasicStroke(3);
		Stroke solidThinStroke = new BasicStroke(1);
		// Five pixels on, five off, shared by the side lines and the highlighted primary line.
		float dash1[] =
		{5.0f, 5.0f};
		Stroke dashedStroke = new BasicStroke(1,
			BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER,
			10.0f,
			dash1,
			0.0f);

		Stroke dashedStrokeThick = new BasicStroke(3,
			BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER,
			10.0f,
			dash1,
			0.0f);

		int startX = 0;
		int startY = 0;
		int endX = 0;
		int endY = 0;

		if (this.highlighted)
			g2d.setStroke(dashedStrokeThick);
		else
			g2d.setStroke(solidStroke);
		g2d.setColor(this.color);

		// Image to screen is round(value * zoom + offset); e.g. x1 100 at zoom 1.5 and offsetX 20
		// gives 170. The primary line is drawn unclipped; the clipping further down only places
		// the handles.
		g2d.drawLine(
			(int) Math.round((this.primaryLine.getX1() * zoomFactor)
				+ (double) offsetX),
			(int) Math.round((this.primaryLine.getY1() * zoomFactor)
				+ (double) offsetY),
			(int) Math.round((this.primaryLine.getX2() * zoomFactor)
				+ (double) offsetX),
			(int) Math.round((this.primaryLine.getY2() * zoomFactor)
				+ (double) offsetY));

		if (this.sideLineA != null)
		{
			g2d.setStroke(dashedStroke);
			g2d.drawLine(
				(int) Math.round((this.sideLineA.getX1() * zoomFactor)
					+ (double) offsetX),
				(int) Math.round((this.sideLineA.getY1() * zoomFactor)
					+ (double) offsetY),
				(int) Math.round((this.sideLineA.getX2() * zoomFactor)
					+ (double) offsetX),
				(int) Math.round((this.sideLineA.getY2() * zoomFactor)
					+ (double) offsetY));
		}

		if (this.sideLineB != null)
		{
			g2d.setStroke(dashedStroke);
			g2d.drawLine(
				(int) Math.round((this.sideLineB.getX1() * zoomFactor)
					+ (double) offsetX),
				(int) Math.round((this.sideLineB.getY1() * zoomFactor)
					+ (double) offsetY),
				(int) Math.round((this.sideLineB.getX2() * zoomFactor)
					+ (double) offsetX),
				(int) Math.round((this.sideLineB.getY2() * zoomFactor)
					+ (double) offsetY));
		}

		// The band needs both side lines; its corners run A start, A end, B end, B start.
		if ((this.sideLineA != null) && (this.sideLineB != null))
		{
			// Fill polygon defined by sideLineA and sideLineB
			int[] xPoints =
			{(int) Math
				.round((this.sideLineA.getX1() * zoomFactor) + (double) offsetX),
				(int) Math.round((this.sideLineA.getX2() * zoomFactor)
					+ (double) offsetX),
				(int) Math.round((this.sideLineB.getX2() * zoomFactor)
					+ (double) offsetX),
				(int) Math.round((this.sideLineB.getX1() * zoomFactor)
					+ (double) offsetX)};

			int[] yPoints =
			{(int) Math
				.round((this.sideLineA.getY1() * zoomFactor) + (double) offsetY),
				(int) Math.round((this.sideLineA.getY2() * zoomFactor)
					+ (double) offsetY),
				(int) Math.round((this.sideLineB.getY2() * zoomFactor)
					+ (double) offsetY),
				(int) Math.round((this.sideLineB.getY1() * zoomFactor)
					+ (double) offsetY)};

			// Calculate the centroid as the average of the points
			int centroidX = (xPoints[0] + xPoints[1] + xPoints[2] + xPoints[3])
				/ 4;
			// Integer centroid of the four corners, used only to test the corner order.
			int centroidY = (yPoints[0] + yPoints[1] + yPoints[2] + yPoints[3])
				/ 4;

			// Calculate the coordinates relative to the centroid (instead of
			// relative to the origin)
			int x0 = xPoints[0] - centroidX;
			// Corners relative to the centroid; cross(v0, v1) and cross(v2, v3) share a sign when
			// the corners run around the shape. A (0,0)-(10,0) with B (0,10)-(10,10) gives both
			// crosses 50, no swap. With B reversed the order (0,0),(10,0),(0,10),(10,10) crosses
			// itself; the signs are 50 and -50, so corners 2 and 3 are swapped.
			int y0 = yPoints[0] - centroidY;
			int x1 = xPoints[1] - centroidX;
			int y1 = yPoints[1] - centroidY;
			int x2 = xPoints[2] - centroidX;
			int y2 = yPoints[2] - centroidY;
			int x3 = xPoints[3] - centroidX;
			int y3 = yPoints[3] - centroidY;

			// If the sign of the z component of the cross products of two pairs
			// of consecutive vectors (clockwise and RH coordinates) differs,
			// then the polygon is not convex
			if (Math.signum((x0 * y1) - (y0 * x1)) != Math
				.signum((x2 * y3) - (y2 * x3)))
			{
				// Rearrange the order of the points
				int tmp = xPoints[2];
				int tmp2 = yPoints[2];
				xPoints[2] = xPoints[3];
				yPoints[2] = yPoints[3];
				xPoints[3] = tmp;
				yPoints[3] = tmp2;
			}
			if (!noFill)
			{
				// Fill in the polygon
				Color tmpColor = g2d.getColor();
				// Same hue at alpha 70 of 255, so the image stays visible under the band; the
				// earlier color is put back for the handles.
				Color fillColor = new Color(tmpColor.getRed(),
					tmpColor.getGreen(),
					tmpColor.getBlue(),
					70);
				// Apply the fill color and fill in the polygon
				g2d.setColor(fillColor);
				g2d.fillPolygon(xPoints, yPoints, xPoints.length);
				g2d.setColor(tmpColor);
			}
		}

		// Clip the line to the visible image area, in image coordinates
		Rectangle bounds = display.getImageBounds();
		// The panel's image bounds are in screen pixels; subtracting the offset and dividing by
		// zoom gives image coordinates, e.g. bounds.x 20, offsetX 20 and zoom 2 give left 0, and a
		// 1024-pixel width gives 512.
		double left = (double) (bounds.x - offsetX) / zoomFactor;
		double top = (double) (bounds.y - offsetY) / zoomFactor;
		double width = (double) bounds.width / zoomFactor;
		double height = (double) bounds.height / zoomFactor;

		// Rounded edges of the visible area in image pixels; end points lying on an edge count as
		// inside.
		int imgLeft = (int) Math.round(left);
		int imgTop = (int) Math.round(top);
		int imgRight = (int) Math.round(left + width);
		int imgBottom = (int) Math.round(top + height);

		// Calculate the unit vector of the axis line
		double x = primaryLine.getX2() - primaryLine.getX1();
		double y = primaryLine.getY2() - primaryLine.getY1();
		double length = Math.sqrt(x * x + y * y);
		double vectorX = x / length;
		double vectorY = y / length;

		// Start-point clipping: the ray from the start toward the end is intersected with the
		// visible rectangle using per-axis parameter intervals, measured in image pixels along the
		// unit direction.
		x = primaryLine.getX1();
		y = primaryLine.getY1();
		// Defaults for an axis the direction does not move along, so that axis puts no limit on
		// the interval.
		double lowX = -Double.MAX_VALUE;
		double highX = Double.MAX_VALUE;
		double lowY = -Double.MAX_VALUE;
		double highY = Double.MAX_VALUE;
		double low = -Double.MAX_VALUE / 2.0;
		double high = Double.MAX_VALUE / 2.0;
		// A start point already inside the rounded rectangle is kept unchanged.
		if ((x < imgLeft) || (x > imgRight) || (y < imgTop) || (y > imgBottom))
		{
			// Calculate the intersections with the image boundaries
			if (vectorX > 0.0)
			{
				// Parameters at which the ray crosses the left and right edges; e.g. x1 -50,
				// vectorX 1 and edges 0 and 512 give lowX 50 and highX 562.
				lowX = (imgLeft - primaryLine.getX1()) / vectorX;
				highX = (imgRight - primaryLine.getX1()) / vectorX;
			}
			else if (vectorX < 0.0)
			{
				// Same crossings for a leftward ray, written so that lowX is still the nearer
				// edge.
				highX = (-imgLeft + primaryLine.getX1()) / -vectorX;
				lowX = (-imgRight + primaryLine.getX1()) / -vectorX;
			}

			if (vectorY > 0.0)
			{
				lowY = (imgTop - primaryLine.getY1()) / vectorY;
				highY = (imgBottom - primaryLine.getY1()) / vectorY;
			}
			else if (vectorY < 0.0)
			{
				highY = (-imgTop + primaryLine.getY1()) / -vectorY;
				lowY = (-imgBottom + primaryLine.getY1()) / -vectorY;
			}

			// Find the largest of the lows, and the smallest of the highs
			low = Math.max(lowX, lowY);
			// The ray is inside the rectangle between the latest entry and the earliest exit. In
			// the test below && binds before ||, so it reads low > high, or both limits negative,
			// meaning the rectangle lies wholly behind the point.
			high = Math.min(highX, highY);

			// The line misses the visible area if the interval is empty or
			// lies entirely behind the end point
			if ((low > high) || (low < 0.0) && (high < 0.0))
			{
				// Mark the end point as not visible
				x = -Double.MAX_VALUE;
				y = -Double.MAX_VALUE;
			}
			else
			{
				// Move the end point to the first visible position
				if (low < 0.0)
					low = 0.0;
				// The interval is not capped at the segment length, so when the segment ends
				// before the visible area the start can move past primaryLine's end to where the
				// extended line enters.
				x = primaryLine.getX1() + (low * vectorX);
				y = primaryLine.getY1() + (low * vectorY);
			}
		}
		clippedStart.x = x;
		clippedStart.y = y;

		// End point
		vectorX = -vectorX;
		// The end point is clipped the same way along the reversed direction, walking from the end
		// toward the start.
		vectorY = -vectorY;

		x = primaryLine.getX2();
		y = primaryLine.getY2();
		lowX = -Double.MAX_VALUE;
		highX = Double.MAX_VALUE;
		lowY = -Double.MAX_VALUE;
		highY = Double.MAX_VALUE;
		low = -Double.MAX_VALUE / 2.0;
		high = Double.MAX_VALUE / 2.0;
		if ((x < imgLeft) || (x > imgRight) || (y < imgTop) || (y > imgBottom))
		{
			// Calculate the intersections with the image boundaries
			if (vectorX > 0.0)
			{
				lowX = (imgLeft - primaryLine.getX2()) / vectorX;
				highX = (imgRight - primaryLine.getX2()) / vectorX;
			}
			else if (vectorX < 0.0)
			{
				highX = (-imgLeft + primaryLine.getX2()) / -vectorX;
				lowX = (-imgRight + primaryLine.getX2()) / -vectorX;
			}

			if (vectorY > 0.0)
			{
				lowY = (imgTop - primaryLine.getY2()) / vectorY;
				highY = (imgBottom - primaryLine.getY2()) / vectorY;
			}
			else if (vectorY < 0.0)
			{
				highY = (-imgTop + primaryLine.getY2()) / -vectorY;
				lowY = (-imgBottom + primaryLine.getY2()) / -vectorY;
			}

			// Find the largest of the lows, and the smallest of the highs
			low = Math.max(lowX, lowY);
			high = Math.min(highX, highY);

			// The line misses the visible area if the interval is empty or
			// lies entirely behind the end point
			if ((low > high) || (low < 0.0) && (high < 0.0))
			{
				// Mark the end point as not visible
				x = -Double.MAX_VALUE;
				y = -Double.MAX_VALUE;
			}
			else
			{
				// Move the end point to the first visible position
				if (low < 0.0)
					low = 0.0;
				x = primaryLine.getX2() + (low * vectorX);
				y = primaryLine.getY2() + (low * vectorY);
			}
		}

		// clippedEnd feeds updateHover; x and y keep these values and are what the end-handle test
		// below checks.
		clippedEnd.x = x;
		clippedEnd.y = y;

		// Draw handles on the line
		if (this.handlesVisible)
		{
			// Increase the size of the handles if hovering over them
			int handleSize = 12;
			// Handle diameters in screen pixels: 12 normally, 24 with the three-pixel stroke while
			// hovered; the hit box in updateHover stays 10 pixels either way.
			int largeHandleSize = 24;

			// A handle whose point was marked with -Double.MAX_VALUE is not drawn.
			if ((clippedStart.x != -Double.MAX_VALUE) && (clippedStart.y != -Double.MAX_VALUE))
			{
				// Draw the start handle
				if (startHovered)
				{
					handleSize = largeHandleSize;
					g2d.setStroke(solidStroke);
				}
				else
				{
					handleSize = 12;
					g2d.setStroke(solidThinStroke);
				}
				startX = (int) Math.round((clippedStart.x * zoomFactor)
					+ (double) offsetX);
				startY = (int) Math.round((clippedStart.y * zoomFactor)
					+ (double) offsetY);
				// drawOval takes the top-left corner, so half the size is subtracted to centre the
				// circle; size 12 at (200, 100) starts the box at (194, 94).
				g2d.drawOval(startX - (handleSize / 2),
					startY - (handleSize / 2),
					handleSize,
					handleSize);
			}
			if ((x != -Double.MAX_VALUE) && (y != -Double.MAX_VALUE))
			{
				// Draw the end handle
				if (endHovered)
				{
					handleSize = largeHandleSize;
					g2d.setStroke(solidStroke);
				}
				else
				{
					handleSize = 12;
					g2d.setStroke(solidThinStroke);
				}
				endX = (int) Math.round((clippedEnd.x * zoomFactor)
					+ (double) offsetX);
				endY = (int) Math.round((clippedEnd.y * zoomFactor)
					+ (double) offsetY);
				g2d.drawOval(endX - (handleSize / 2),
					endY - (handleSize / 2),
					handleSize,
					handleSize);
			}
		}

		// The ring appears while either handle or the ring itself is hovered, whether or not
		// midpointValid is set and whatever handlesVisible says.
		if ((this.midpoint != null)
			&& (startHovered || endHovered || cursor3DHovered))
		{

			// Draw a 3D cursor at the midpoint of the line
			int ovalWidth = 30;
			// Alter the size of the oval depending upon the view
			if (viewIndex == 0)
				ovalWidth -= 2;
			else
				if (viewIndex == 1)
					ovalWidth += 2;

			int ovalHeight = ovalWidth;
			// Set the drawing to a dashed line
			float dash[] =
			{4.0f, 4.0f};
			// Four on, four off, a finer dash than the side lines use.
			Stroke dashedStroke2 = new BasicStroke(1,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER,
				2.0f,
				dash,
				0.0f);
			g2d.setStroke(dashedStroke2);

			// Draw halfway across ovalHeight in each direction
			double midX = (this.midpoint.getX() * zoomFactor) + (double) offsetX
				- (double) (ovalWidth / 2);
			// ovalWidth / 2 is integer division, so a 30-pixel ring is shifted by 15 to centre it
			// on the midpoint.
			double midY = (this.midpoint.getY() * zoomFactor) + (double) offsetY
				- (double) (ovalHeight / 2);

			g2d.drawOval((int) Math.round(midX),
				(int) Math.round(midY),
				ovalWidth,
				ovalHeight);
		}

		// Restore previous drawing settings
		g2d.setStroke(savedStroke);
		g2d.setColor(savedColor);
		g2d.setFont(savedFont);
	}/* paint */

	/**
	 * Recalculates the primary line, and the side lines of the slab when the
	 * slab has more than one slice, from the current reslice plane of the
	 * associated MPR panel projected onto the displayed image.
	 */
	public void updateFromReslice()
	{
		double p0x, p0y, p0z;
		double p0yPhys, p0xPhys, p1yPhys, p1xPhys;
		double distance;

		// Intersection points of the reslice frame edges with the displayed
		// image plane: for the reslice plane, the top and the bottom of the
		// slab
		Vector tmpPoints = new Vector();
		// tmpPoints2 and tmpPoints3 hold the crossings of the same rectangle shifted to the top
		// and bottom offsets computed further down.
		Vector tmpPoints2 = new Vector();
		Vector tmpPoints3 = new Vector();

		// Side lines are cleared first, so any early return leaves none to draw; primaryLine keeps
		// its old values but active becomes false.
		sideLineA = null;
		sideLineB = null;

		DisplayComponent view = this.slice.getHost().getImagePanel()
			.getDisplayComponent();

		// Get the reslice which used by vtk
		vtkNeoImagePlaneWidget planeWidget = view.getPlaneWidget(slice
			.getPanelIndex());
		// Update makes the reslice output current before its extent and axes are read.
		vtkImageReslice reslice = planeWidget.GetReslice();
		reslice.Update();

		// Get the width and height of the reslice plane
		int[] ranges = planeWidget.GetResliceOutput().GetExtent();
		// The extent holds inclusive index ranges, so [0, 511, 0, 255] gives width 512 and height
		// 256.
		int width = ranges[1] - ranges[0] + 1;
		int height = ranges[3] - ranges[2] + 1;

		// Get the reslice dircos vectors, origin and spacing
		double[] xVector = new double[3];
		double[] yVector = new double[3];
		double[] zVector = new double[3];
		reslice.GetResliceAxesDirectionCosines(xVector, yVector, zVector);
		double[] resliceOrigin = reslice.GetResliceAxesOrigin();
		double[] resliceSpacing = reslice.GetOutputSpacing();

		DicomImage displayedImage = this.display.getDisplayedImage();

		// the image is invalid
		if (displayedImage == null)
		{
			this.setActive(false);
			return;
		}

		// If the DICOM data is not loaded in, return
		DicomObject dataset = displayedImage.getDataset();
		if (dataset == null)
		{
			this.setActive(false);
			return;
		}

		// Get the reslice origin
		double resliceOriginX = resliceOrigin[0];
		double resliceOriginY = resliceOrigin[1];
		double resliceOriginZ = resliceOrigin[2];

		// Double.MAX_VALUE serves as the unset marker here and for the top and bottom origins; any
		// such component deactivates the line.
		if ((resliceOriginX == Double.MAX_VALUE)
			|| (resliceOriginY == Double.MAX_VALUE)
			|| (resliceOriginZ == Double.MAX_VALUE))
		{
			this.setActive(false);
			return;
		}

		// Get the reslice direction cosines
		double resliceXVectorX = xVector[0];
		double resliceXVectorY = xVector[1];
		double resliceXVectorZ = xVector[2];
		double resliceYVectorX = yVector[0];
		double resliceYVectorY = yVector[1];
		double resliceYVectorZ = yVector[2];
		if ((resliceXVectorX == Double.MAX_VALUE)
			|| (resliceXVectorY == Double.MAX_VALUE)
			|| (resliceXVectorZ == Double.MAX_VALUE)
			|| (resliceYVectorX == Double.MAX_VALUE)
			|| (resliceYVectorY == Double.MAX_VALUE)
			|| (resliceYVectorZ == Double.MAX_VALUE))
		{
			this.setActive(false);
			return;
		}

		// Normalise reslice vectors
		double magnitude = Math.sqrt((resliceXVectorX * resliceXVectorX)
			+ (resliceXVectorY * resliceXVectorY)
			+ (resliceXVectorZ * resliceXVectorZ));
		// Unit axes make a distance along them comparable with the count-times-spacing edge
		// lengths used in the range checks.
		resliceXVectorX /= magnitude;
		resliceXVectorY /= magnitude;
		resliceXVectorZ /= magnitude;

		magnitude = Math.sqrt((resliceYVectorX * resliceYVectorX)
			+ (resliceYVectorY * resliceYVectorY)
			+ (resliceYVectorZ * resliceYVectorZ));
		resliceYVectorX /= magnitude;
		resliceYVectorY /= magnitude;
		resliceYVectorZ /= magnitude;

		// Spacing of the pixels in xVector and yVector
		double pixelSpacingY = resliceSpacing[1];
		double pixelSpacingX = resliceSpacing[0];

		// The reslice output must not be empty
		int slice0Count = height;
		// slice0Count is the sample count along the reslice y axis and slice1Count along x; times
		// the matching spacing they give the edge lengths used below.
		if (slice0Count == 0)
		{
			this.setActive(false);
			return;
		}

		int slice1Count = width;
		if (slice1Count == 0)
		{
			this.setActive(false);
			return;
		}

		// Normal (cross product) of the reslice x and y vectors
		double resliceNormalX = (resliceXVectorY * resliceYVectorZ)
			- (resliceXVectorZ * resliceYVectorY);
		double resliceNormalY = -((resliceXVectorX * resliceYVectorZ) - (resliceXVectorZ * resliceYVectorX));
		double resliceNormalZ = (resliceXVectorX * resliceYVectorY)
			- (resliceXVectorY * resliceYVectorX);

		// Origins of the top and bottom planes of the slab
		double topOriginX = Double.MAX_VALUE;
		double topOriginY = Double.MAX_VALUE;
		double topOriginZ = Double.MAX_VALUE;
		double bottomOriginX = Double.MAX_VALUE;
		double bottomOriginY = Double.MAX_VALUE;
		double bottomOriginZ = Double.MAX_VALUE;
		if (view.getImageCount() > 1)
		{
			// Only with more than one image is the plane copied to plus and minus half of (image
			// count - 1) * zoom along the normal; e.g. 5 images at zoom 2 give offsets of 4. With
			// one image the origins stay Double.MAX_VALUE and the top and bottom edges are
			// skipped.
			double slabThickness = (view.getImageCount() - 1)
				* view.getZoom();
			topOriginX = resliceOriginX + resliceNormalX * (slabThickness / 2.0);
			topOriginY = resliceOriginY + resliceNormalY * (slabThickness / 2.0);
			topOriginZ = resliceOriginZ + resliceNormalZ * (slabThickness / 2.0);
			bottomOriginX = resliceOriginX - resliceNormalX * (slabThickness / 2.0);
			bottomOriginY = resliceOriginY - resliceNormalY * (slabThickness / 2.0);
			bottomOriginZ = resliceOriginZ - resliceNormalZ * (slabThickness / 2.0);
		}

		// Position of the displayed image
		double displayedPlaneOriginX = displayedImage.getCenterX();
		// This point and the row and column cosines define the displayed plane, and the point is
		// also the origin of the pixel coordinates computed at the end.
		double displayedPlaneOriginY = displayedImage.getCenterY();
		double displayedPlaneOriginZ = displayedImage.getCenterZ();
		if ((displayedPlaneOriginX == Double.MAX_VALUE)
			|| (displayedPlaneOriginY == Double.MAX_VALUE)
			|| (displayedPlaneOriginZ == Double.MAX_VALUE))
		{
			this.setActive(false);
			return;
		}

		double rowCosineX = displayedImage.getRowX();
		double rowCosineY = displayedImage.getRowY();
		double rowCosineZ = displayedImage.getRowZ();
		double colCosineX = displayedImage.getColX();
		double colCosineY = displayedImage.getColY();
		double colCosineZ = displayedImage.getColZ();

		if ((rowCosineX == Double.MAX_VALUE)
			|| (rowCosineY == Double.MAX_VALUE)
			|| (rowCosineZ == Double.MAX_VALUE)
			|| (colCosineX == Double.MAX_VALUE)
			|| (colCosineY == Double.MAX_VALUE)
			|| (colCosineZ == Double.MAX_VALUE))
		{
			this.setActive(false);
			return;
		}

		// Normalise vectors
		magnitude = Math.sqrt((rowCosineX * rowCosineX)
			+ (rowCosineY * rowCosineY) + (rowCosineZ * rowCosineZ));
		double rowCosineXNorm = rowCosineX / magnitude;
		double rowCosineYNorm = rowCosineY / magnitude;
		double rowCosineZNorm = rowCosineZ / magnitude;

		magnitude = Math.sqrt((colCosineX * colCosineX)
			+ (colCosineY * colCosineY) + (colCosineZ * colCosineZ));
		double colCosineXNorm = colCosineX / magnitude;
		double colCosineYNorm = colCosineY / magnitude;
		double colCosineZNorm = colCosineZ / magnitude;

		// Mind the crossed names: pixelSpacingXFloat holds getPixelSpacingY and pixelSpacingYFloat
		// holds getPixelSpacingX; the projection later divides the row offset by
		// pixelSpacingYFloat and the column offset by pixelSpacingXFloat.
		double pixelSpacingXFloat = displayedImage.getPixelSpacingY(0, 0);
		double pixelSpacingYFloat = displayedImage.getPixelSpacingX(0, 0);

		if (dataset.getColumns() == 0)
		{
			this.setActive(false);
			return;
		}

		if (dataset.getRows() == 0)
		{
			this.setActive(false);
			return;
		}
		double displayedPlaneNormalX = (rowCosineYNorm * colCosineZNorm)
			- (rowCosineZNorm * colCosineYNorm);
		double displayedPlaneNormalY = -((rowCosineXNorm * colCosineZNorm) - (rowCosineZNorm * colCosineXNorm));
		double displayedPlaneNormalZ = (rowCosineXNorm * colCosineYNorm)
			- (rowCosineYNorm * colCosineXNorm);

		// Dot products of the reslice axes with the displayed plane normal
		double xDotNormal = (displayedPlaneNormalX * resliceXVectorX)
			+ (displayedPlaneNormalY * resliceXVectorY)
			+ (displayedPlaneNormalZ * resliceXVectorZ);
		// Each dot product is the cosine between a reslice axis and the displayed normal; at 0.001
		// or less in magnitude the edges along that axis count as parallel to the displayed plane
		// and add no crossings.
		double yDotNormal = (displayedPlaneNormalX * resliceYVectorX)
			+ (displayedPlaneNormalY * resliceYVectorY)
			+ (displayedPlaneNormalZ * resliceYVectorZ);

		// Edge along the reslice x axis through the origin
		if (Math.abs(xDotNormal) > 0.001)
		{
			p0x = resliceOriginX;
			p0y = resliceOriginY;
			p0z = resliceOriginZ;
			// Ray-plane crossing: t = -n . (p0 - O) / (n . d) is the distance along the unit axis
			// d from p0 to the displayed plane. Example: n (0, 0, 1), O (0, 0, 10), p0 at the
			// origin and d (0, 0.6, 0.8) give t = 12.5 and the point (0, 7.5, 10).
			distance = (-displayedPlaneNormalX * (p0x - displayedPlaneOriginX)
				+ -displayedPlaneNormalY * (p0y - displayedPlaneOriginY)
				+ -displayedPlaneNormalZ * (p0z - displayedPlaneOriginZ))
				/ xDotNormal;
			// Kept only if the crossing lies on the edge itself, from 0 to the edge length with
			// 0.001 of slack; e.g. 512 samples at spacing 0.5 allow t just under 256.001.
			if ((distance > -0.001)
				&& (distance < (slice1Count * pixelSpacingX) + 0.001))
				tmpPoints
					.addElement(new Point3D(p0x + (distance * resliceXVectorX),
						p0y + (distance * resliceXVectorY),
						p0z + (distance * resliceXVectorZ)));
			// The top and bottom copies repeat the test from their shifted origins along the same
			// axis and feed their own lists.
			if ((topOriginX != Double.MAX_VALUE)
				&& (topOriginY != Double.MAX_VALUE)
				&& (topOriginZ != Double.MAX_VALUE))
			{
				p0x = topOriginX;
				p0y = topOriginY;
				p0z = topOriginZ;
				distance = (-displayedPlaneNormalX * (p0x - displayedPlaneOriginX)
					+ -displayedPlaneNormalY * (p0y - displayedPlaneOriginY)
					+ -displayedPlaneNormalZ * (p0z - displayedPlaneOriginZ))
					/ xDotNormal;
				if ((distance > -0.001)
					&& (distance < (slice1Count * pixelSpacingX) + 0.001))
					tmpPoints2
						.addElement(new Point3D(p0x + (distance * resliceXVectorX),
							p0y + (distance * resliceXVectorY),
							p0z + (distance * resliceXVectorZ)));
			}
			if ((bottomOriginX != Double.MAX_VALUE)
				&& (bottomOriginY != Double.MAX_VALUE)
				&& (bottomOriginZ != Double.MAX_VALUE))
			{
				p0x = bottomOriginX;
				p0y = bottomOriginY;
				p0z = bottomOriginZ;
				distance = (-displayedPlaneNormalX * (p0x - displayedPlaneOriginX)
					+ -displayedPlaneNormalY * (p0y - displayedPlaneOriginY)
					+ -displayedPlaneNormalZ * (p0z - displayedPlaneOriginZ))
					/ xDotNormal;
				if ((distance > -0.001)
					&& (distance < (slice1Count * pixelSpacingX) + 0.001))
					tmpPoints3
						.addElement(new Point3D(p0x + (distance * resliceXVectorX),
							p0y + (distance * resliceXVectorY),
							p0z + (distance * resliceXVectorZ)));
			}
		}

		// Edge along the reslice x axis at the far end of the y axis
		if (Math.abs(xDotNormal) > 0.001)
		{
			// The opposite x edge starts at the far end of the y axis, slice0Count * pixelSpacingY
			// from the origin.
			p0x = resliceOriginX + slice0Count * pixelSpacingY * resliceYVectorX;
			p0y = resliceOriginY + slice0Count * pixelSpacingY * resliceYVectorY;
			p0z = resliceOriginZ + slice0Count * pixelSpacingY * resliceYVectorZ;
			distance = (-displayedPlaneNormalX * (p0x - displayedPlaneOriginX)
				+ -displayedPlaneNormalY * (p0y - displayedPlaneOriginY)
				+ -displayedPlaneNormalZ * (p0z - displayedPlaneOriginZ))
				/ xDotNormal;
			if ((distance > -0.001)
				&& (distance < (slice1Count * pixelSpacingX) + 0.001))
				tmpPoints
					.addElement(new Point3D(p0x + (distance * resliceXVectorX),
						p0y + (distance * resliceXVectorY),
						p0z + (distance * resliceXVectorZ)));
			if ((topOriginX != Double.MAX_VALUE)
				&& (topOriginY != Double.MAX_VALUE)
				&& (topOriginZ != Double.MAX_VALUE))
			{
				p0x = topOriginX + slice0Count * pixelSpacingY * resliceYVectorX;
				p0y = topOriginY + slice0Count * pixelSpacingY * resliceYVectorY;
				p0z = topOriginZ + slice0Count * pixelSpacingY * resliceYVectorZ;
				distance = (-displayedPlaneNormalX * (p0x - displayedPlaneOriginX)
					+ -displayedPlaneNormalY * (p0y - displayedPlaneOriginY)
					+ -displayedPlaneNormalZ * (p0z - displayedPlaneOriginZ))
					/ xDotNormal;
				if ((distance > -0.001)
					&& (distance < (slice1Count * pixelSpacingX) + 0.001))
					tmpPoints2
						.addElement(new Point3D(p0x + (distance * resliceXVectorX),
							p0y + (distance * resliceXVectorY),
							p0z + (distance * resliceXVectorZ)));
			}
			if ((bottomOriginX != Double.MAX_VALUE)
				&& (bottomOriginY != Double.MAX_VALUE)
				&& (bottomOriginZ != Double.MAX_VALUE))
			{
				p0x = bottomOriginX + slice0Count * pixelSpacingY * resliceYVectorX;
				p0y = bottomOriginY + slice0Count * pixelSpacingY * resliceYVectorY;
				p0z = bottomOriginZ + slice0Count * pixelSpacingY * resliceYVectorZ;
				distance = (-displayedPlaneNormalX * (p0x - displayedPlaneOriginX)
					+ -displayedPlaneNormalY * (p0y - displayedPlaneOriginY)
					+ -displayedPlaneNormalZ * (p0z - displayedPlaneOriginZ))
					/ xDotNormal;
				if ((distance > -0.001)
					&& (distance < (slice1Count * pixelSpacingX) + 0.001))
					tmpPoints3
						.addElement(new Point3D(p0x + (distance * resliceXVectorX),
							p0y + (distance * resliceXVectorY),
							p0z + (distance * resliceXVectorZ)));
			}
		}

		// Edge along the reslice y axis through the origin
		if (Math.abs(yDotNormal) > 0.001)
		{
			// Edges along the reslice y axis divide by yDotNormal and are bounded by slice0Count *
			// pixelSpacingY.
			p0x = resliceOriginX;
			p0y = resliceOriginY;
			p0z = resliceOriginZ;
			distance = (-displayedPlaneNormalX * (p0x - displayedPlaneOriginX)
				+ -displayedPlaneNormalY * (p0y - displayedPlaneOriginY)
				+ -displayedPlaneNormalZ * (p0z - displayedPlaneOriginZ))
				/ yDotNormal;
			if ((distance > -0.001)
				&& (distance < (slice0Count * pixelSpacingY) + 0.001))
				tmpPoints
					.addElement(new Point3D(p0x + (distance * resliceYVectorX),
						p0y + (distance * resliceYVectorY),
						p0z + (distance * resliceYVectorZ)));
			if ((topOriginX != Double.MAX_VALUE)
				&& (topOriginY != Double.MAX_VALUE)
				&& (topOriginZ != Double.MAX_VALUE))
			{
				p0x = topOriginX;
				p0y = topOriginY;
				p0z = topOriginZ;
				distance = (-displayedPlaneNormalX * (p0x - displayedPlaneOriginX)
					+ -displayedPlaneNormalY * (p0y - displayedPlaneOriginY)
					+ -displayedPlaneNormalZ * (p0z - displayedPlaneOriginZ))
					/ yDotNormal;
				if ((distance > -0.001)
					&& (distance < (slice0Count * pixelSpacingY) + 0.001))
					tmpPoints2
						.addElement(new Point3D(p0x + (distance * resliceYVectorX),
							p0y + (distance * resliceYVectorY),
							p0z + (distance * resliceYVectorZ)));
			}
			if ((bottomOriginX != Double.MAX_VALUE)
				&& (bottomOriginY != Double.MAX_VALUE)
				&& (bottomOriginZ != Double.MAX_VALUE))
			{
				p0x = bottomOriginX;
				p0y = bottomOriginY;
				p0z = bottomOriginZ;
				distance = (-displayedPlaneNormalX * (p0x - displayedPlaneOriginX)
					+ -displayedPlaneNormalY * (p0y - displayedPlaneOriginY)
					+ -displayedPlaneNormalZ * (p0z - displayedPlaneOriginZ))
					/ yDotNormal;
				if ((distance > -0.001)
					&& (distance < (slice0Count * pixelSpacingY) + 0.001))
					tmpPoints3
						.addElement(new Point3D(p0x + (distance * resliceYVectorX),
							p0y + (distance * resliceYVectorY),
							p0z + (distance * resliceYVectorZ)));
			}
		}

		// Edge along the reslice y axis at the far end of the x axis
		if (Math.abs(yDotNormal) > 0.001)
		{
			// The opposite y edge starts slice1Count * pixelSpacingX along the x axis.
			p0x = resliceOriginX + slice1Count * pixelSpacingX * resliceXVectorX;
			p0y = resliceOriginY + slice1Count * pixelSpacingX * resliceXVectorY;
			p0z = resliceOriginZ + slice1Count * pixelSpacingX * resliceXVectorZ;
			distance = (-displayedPlaneNormalX * (p0x - displayedPlaneOriginX)
				+ -displayedPlaneNormalY * (p0y - displayedPlaneOriginY)
				+ -displayedPlaneNormalZ * (p0z - displayedPlaneOriginZ))
				/ yDotNormal;
			if ((distance > -0.001)
				&& (distance <= (slice0Count * pixelSpacingY) + 0.001))
				tmpPoints
					.addElement(new Point3D(p0x + (distance * resliceYVectorX),
						p0y + (distance * resliceYVectorY),
						p0z + (distance * resliceYVectorZ)));
			if ((topOriginX != Double.MAX_VALUE)
				&& (topOriginY != Double.MAX_VALUE)
				&& (topOriginZ != Double.MAX_VALUE))
			{
				p0x = topOriginX + slice1Count * pixelSpacingX * resliceXVectorX;
				p0y = topOriginY + slice1Count * pixelSpacingX * resliceXVectorY;
				p0z = topOriginZ + slice1Count * pixelSpacingX * resliceXVectorZ;
				distance = (-displayedPlaneNormalX * (p0x - displayedPlaneOriginX)
					+ -displayedPlaneNormalY * (p0y - displayedPlaneOriginY)
					+ -displayedPlaneNormalZ * (p0z - displayedPlaneOriginZ))
					/ yDotNormal;
				if ((distance > -0.001)
					&& (distance <= (slice0Count * pixelSpacingY) + 0.001))
					tmpPoints2
						.addElement(new Point3D(p0x + (distance * resliceYVectorX),
							p0y + (distance * resliceYVectorY),
							p0z + (distance * resliceYVectorZ)));
			}
			if ((bottomOriginX != Double.MAX_VALUE)
				&& (bottomOriginY != Double.MAX_VALUE)
				&& (bottomOriginZ != Double.MAX_VALUE))
			{
				p0x = bottomOriginX + slice1Count * pixelSpacingX * resliceXVectorX;
				p0y = bottomOriginY + slice1Count * pixelSpacingX * resliceXVectorY;
				p0z = bottomOriginZ + slice1Count * pixelSpacingX * resliceXVectorZ;
				distance = (-displayedPlaneNormalX * (p0x - displayedPlaneOriginX)
					+ -displayedPlaneNormalY * (p0y - displayedPlaneOriginY)
					+ -displayedPlaneNormalZ * (p0z - displayedPlaneOriginZ))
					/ yDotNormal;
				if ((distance > -0.001)
					&& (distance <= (slice0Count * pixelSpacingY) + 0.001))
					tmpPoints3
						.addElement(new Point3D(p0x + (distance * resliceYVectorX),
							p0y + (distance * resliceYVectorY),
							p0z + (distance * resliceYVectorZ)));
			}
		}

		// If we don't have at least two intersections, then don't draw the
		// reference line
		if (tmpPoints.size() < 2)
		{
			// A plane that crosses the displayed plane outside the reslice rectangle, or runs
			// parallel to it, leaves fewer than two points and the line is deactivated; when more
			// are found only the first two are used.
			this.setActive(false);
			return;
		}
		Point3D referenceP0 = (Point3D) tmpPoints.elementAt(0);
		Point3D referenceP1 = (Point3D) tmpPoints.elementAt(1);

		// Convert scanner Cartesian coordinates to pixel coordinates in the
		// plane of the display panel

		// Treat the point as the origin of a vector
		p0x = referenceP0.getX() - displayedPlaneOriginX;
		// Pixel coordinates in the displayed image: the offset from the displayed origin is
		// projected onto the unit row and column directions and divided by the spacing. Example:
		// offset (10, 0, 0), row (1, 0, 0) and spacing 0.5 give x = 20.
		p0y = referenceP0.getY() - displayedPlaneOriginY;
		p0z = referenceP0.getZ() - displayedPlaneOriginZ;

		// Take the dot product of each of the unit vectors
		double vectorX = (p0x * rowCosineXNorm) + (p0y * rowCosineYNorm)
			+ (p0z * rowCosineZNorm);
		double vectorY = (p0x * colCosineXNorm) + (p0y * colCosineYNorm)
			+ (p0z * colCosineZNorm);
		p0xPhys = vectorX / pixelSpacingYFloat;
		p0yPhys = vectorY / pixelSpacingXFloat;

		// Treat the point as the origin of a vector
		p0x = referenceP1.getX() - displayedPlaneOriginX;
		p0y = referenceP1.getY() - displayedPlaneOriginY;
		p0z = referenceP1.getZ() - displayedPlaneOriginZ;

		// Take the dot product of each of the unit vectors
		vectorX = (p0x * rowCosineXNorm) + (p0y * rowCosineYNorm)
			+ (p0z * rowCosineZNorm);
		vectorY = (p0x * colCosineXNorm) + (p0y * colCosineYNorm)
			+ (p0z * colCosineZNorm);
		p1xPhys = vectorX / pixelSpacingYFloat;
		p1yPhys = vectorY / pixelSpacingXFloat;

		// Set the displayed line end points from the data
		this.setPrimaryLine(p0xPhys, p0yPhys, p1xPhys, p1yPhys);

		// Line of the top plane of the slab
		if (tmpPoints2.size() >= 2)
		{
			// The top-plane crossings become side line A by the same projection; with fewer than
			// two it is cleared.
			referenceP0 = (Point3D) tmpPoints2.elementAt(0);
			referenceP1 = (Point3D) tmpPoints2.elementAt(1);

			p0x = referenceP0.getX() - displayedPlaneOriginX;
			p0y = referenceP0.getY() - displayedPlaneOriginY;
			p0z = referenceP0.getZ() - displayedPlaneOriginZ;
			vectorX = (p0x * rowCosineXNorm) + (p0y * rowCosineYNorm)
				+ (p0z * rowCosineZNorm);
			vectorY = (p0x * colCosineXNorm) + (p0y * colCosineYNorm)
				+ (p0z * colCosineZNorm);
			p0xPhys = vectorX / pixelSpacingYFloat;
			p0yPhys = vectorY / pixelSpacingXFloat;

			p0x = referenceP1.getX() - displayedPlaneOriginX;
			p0y = referenceP1.getY() - displayedPlaneOriginY;
			p0z = referenceP1.getZ() - displayedPlaneOriginZ;
			vectorX = (p0x * rowCosineXNorm) + (p0y * rowCosineYNorm)
				+ (p0z * rowCosineZNorm);
			vectorY = (p0x * colCosineXNorm) + (p0y * colCosineYNorm)
				+ (p0z * colCosineZNorm);
			p1xPhys = vectorX / pixelSpacingYFloat;
			p1yPhys = vectorY / pixelSpacingXFloat;

			this.setSideLineA(p0xPhys, p0yPhys, p1xPhys, p1yPhys);
		}
		else
		{
			sideLineA = null;
		}

		// Line of the bottom plane of the slab
		if (tmpPoints3.size() >= 2)
		{
			// The bottom-plane crossings become side line B the same way.
			referenceP0 = (Point3D) tmpPoints3.elementAt(0);
			referenceP1 = (Point3D) tmpPoints3.elementAt(1);

			p0x = referenceP0.getX() - displayedPlaneOriginX;
			p0y = referenceP0.getY() - displayedPlaneOriginY;
			p0z = referenceP0.getZ() - displayedPlaneOriginZ;
			vectorX = (p0x * rowCosineXNorm) + (p0y * rowCosineYNorm)
				+ (p0z * rowCosineZNorm);
			vectorY = (p0x * colCosineXNorm) + (p0y * colCosineYNorm)
				+ (p0z * colCosineZNorm);
			p0xPhys = vectorX / pixelSpacingYFloat;
			p0yPhys = vectorY / pixelSpacingXFloat;

			p0x = referenceP1.getX() - displayedPlaneOriginX;
			p0y = referenceP1.getY() - displayedPlaneOriginY;
			p0z = referenceP1.getZ() - displayedPlaneOriginZ;
			vectorX = (p0x * rowCosineXNorm) + (p0y * rowCosineYNorm)
				+ (p0z * rowCosineZNorm);
			vectorY = (p0x * colCosineXNorm) + (p0y * colCosineYNorm)
				+ (p0z * colCosineZNorm);
			p1xPhys = vectorX / pixelSpacingYFloat;
			p1yPhys = vectorY / pixelSpacingXFloat;

			this.setSideLineB(p0xPhys, p0yPhys, p1xPhys, p1yPhys);
		}
		else
		{
			sideLineB = null;
		}

		// Transpose ops found on the rendered image's source chain, ordered oldest first, so the
		// line is moved in the same order the image was.
		Vector tranforms = new Vector();
		// Rotate and Flip the coordinates in the same manner as to the
		// image
		RenderedImage renderedImage = this.display.getDisplayedImage()
			.getRenderedImage();
		if (renderedImage instanceof RenderedOp)
		{
			RenderedOp ro = (RenderedOp) renderedImage;
			// Follows source 0 from the newest op back toward the original; each transpose is
			// inserted at the front, so after the walk the first element is the one applied first.
			while ((ro != null) && (ro.getNumSources() > 0)
				&& (ro.getSourceObject(0) != null))
			{
				if (!(ro instanceof RenderedOp))
					break;

				if (ro.getOperationName().equalsIgnoreCase("transpose"))
					tranforms.insertElementAt(ro, 0);

				if (ro.getSourceObject(0) instanceof RenderedOp)
					ro = (RenderedOp) ro.getSourceObject(0);
				else
					ro = null;
			}
		}

		// Apply the transforms in the order they were applied to the image
		for (int j = 0; j < tranforms.size(); ++j)
		{
			RenderedOp ro = (RenderedOp) tranforms.elementAt(j);
			String opName = ro.getOperationName();
			Object o = ro.getSourceObject(0);

			if (o instanceof RenderedImage)
			{
				RenderedImage ri = (RenderedImage) o;
				// Width and height come from the op's source, the image before this transpose,
				// which is the frame the coordinates are in at this step.
				int imgwidth = ri.getWidth();
				int imgheight = ri.getHeight();

				if (opName.equalsIgnoreCase("transpose"))
				{
					TransposeType transType = (TransposeType) ro
						.getObjectParameter(0);
					// Each quarter turn swaps the dimensions, so the arguments alternate between
					// calls; three quarter turns give ROTATE_270 and two give ROTATE_180. Any
					// other TransposeType, such as FLIP_DIAGONAL, leaves the coordinates
					// unchanged.
					if ((transType.equals(TransposeDescriptor.ROTATE_270)))
					{
						// rotate 270cc
						rotate90(imgwidth, imgheight);
						rotate90(imgheight, imgwidth);
						rotate90(imgwidth, imgheight);
					}
					else if ((transType.equals(TransposeDescriptor.ROTATE_180)))
					{
						// rotate 180
						rotate90(imgwidth, imgheight);
						rotate90(imgheight, imgwidth);
					}
					else if ((transType.equals(TransposeDescriptor.ROTATE_90)))
					{
						// rotate 90
						rotate90(imgwidth, imgheight);
					}
					else
						if ((transType
							.equals(TransposeDescriptor.FLIP_HORIZONTAL)))
						{
							// flip horizontal
							flipHorizontal(imgwidth, imgheight);
						}
						else
							if ((transType
								.equals(TransposeDescriptor.FLIP_VERTICAL)))
							{
								// flip vertical
								flipVertical(imgwidth, imgheight);
							}
				}
			}
		}
		// Reached only when every check passed and the primary line was set.
		this.setActive(true);
	}

	public boolean onMouseDown(
		ImageDisplayPanel panel,
		int x,
		int y,
		int modifiers)
	{
		return false;
	}

	public boolean onMouseUp(
		ImageDisplayPanel panel,
		int x,
		int y,
		int modifiers)
	{
		return false;
	}

	public boolean onMousePressed(
		ImageDisplayPanel panel,
		int x,
		int y,
		int modifiers)
	{
		// Records the press in image coordinates as the base for line drags, e.g. x 220 with
		// offsetX 20 and zoom 2 gives 100, then runs the hover test, whose flags decide which drag
		// mode follows.
		this.dragStartX = (x - panel.getOffsetX()) / panel.getZoomFactor();
		this.dragStartY = (y - panel.getOffsetY()) / panel.getZoomFactor();
		return this.onMouseMoved(panel, x, y, modifiers);
	}

	public boolean onMouseClicked(
		ImageDisplayPanel panel,
		int x,
		int y,
		int modifiers)
	{
		return false;
	}

	public boolean onMouseReleased(
		ImageDisplayPanel panel,
		int x,
		int y,
		int modifiers)
	{
		if (!this.active || !this.enabled)
			return false;
		// A release ends a handle drag: the result tells whether one was in progress, and the
		// handle flags are cleared so the next drag needs a fresh hover. cursor3DHovered and
		// lineHovered stay as they were.
		boolean dragging = startHovered || endHovered;
		boolean prevStartHovered = startHovered;
		boolean prevEndHovered = endHovered;
		startHovered = false;
		endHovered = false;
		// The flags were just set false, so this repaints exactly when a handle had been hovered,
		// shrinking its enlarged circle.
		if ((startHovered != prevStartHovered)
			|| (endHovered != prevEndHovered))
		{
			display.repaint();
		}
		cursor = EditTool.defaultCursor;
		return dragging;
	}

	public boolean onMouseMoved(
		ImageDisplayPanel panel,
		int x,
		int y,
		int modifiers)
	{
		// An inactive or disabled line reports no hit and leaves the hover flags untouched.
		if (!this.active || !this.enabled)
			return false;
		updateHover(panel, x, y);
		return (startHovered || endHovered || cursor3DHovered || lineHovered);
	}

	public boolean onMouseDragged(
		ImageDisplayPanel panel,
		int x,
		int y,
		int modifiers)
	{
		if (!this.active || !this.enabled)
			return false;
		// Pointer position in image coordinates, rounded to whole pixels, used as the target
		// direction for handle rotations.
		int xrelative = Math.round((x - panel.getOffsetX())
			/ panel.getZoomFactor());
		int yrelative = Math.round((y - panel.getOffsetY())
			/ panel.getZoomFactor());

		double angle = 0.0;

		// Hover flags are not recomputed while dragging, so the mode set by the last press or move
		// stays in force until release.
		if (startHovered)
		{
			double[] v0 = new double[2];
			// Calculate the angle of rotation from the vector that was clicked
			v0[0] = primaryLine.getX1() - this.midpoint.getX();
			// The y components are negated so angles grow counter-clockwise on screen, where y
			// increases downward.
			v0[1] = -(primaryLine.getY1() - this.midpoint.getY());
			double magnitude = Math.sqrt(v0[0] * v0[0] + v0[1] * v0[1]);
			double norm_x0 = v0[0] / magnitude;
			double norm_y0 = v0[1] / magnitude;

			// Normalise the vector to the current mouse position
			double[] v1 =
			{xrelative - this.midpoint.getX(), -(yrelative - this.midpoint.getY())};
			magnitude = Math.sqrt(v1[0] * v1[0] + v1[1] * v1[1]);
			double norm_x1 = v1[0] / magnitude;
			double norm_y1 = v1[1] / magnitude;
			// acos gives 0 to pi; for vectors with negative y the quadrant checks below replace it
			// with 2 pi minus it, giving a full 0 to 2 pi angle.
			double angle0 = Math.acos(norm_x0);

			if ((norm_x0 >= 0.0) && (norm_y0 >= 0.0))
			{
				// first quadrant
			}
			else
				if ((norm_x0 <= 0.0) && (norm_y0 >= 0.0))
				{
					// second quadrant
				}
				else
					if ((norm_x0 <= 0.0) && (norm_y0 <= 0.0))
					{
						// third quadrant
						angle0 = ((double) 2 * Math.PI) - angle0;
					}
					else
						if ((norm_x0 >= 0.0) && (norm_y0 <= 0.0))
						{
							// fourth quadrant
							angle0 = ((double) 2 * Math.PI) - angle0;
						}

			double angle1 = Math.acos(norm_x1);

			if ((norm_x1 >= 0.0) && (norm_y1 >= 0.0))
			{
				// first quadrant
			}
			else
				if ((norm_x1 <= 0.0) && (norm_y1 >= 0.0))
				{
					// second quadrant
				}
				else
					if ((norm_x1 <= 0.0) && (norm_y1 <= 0.0))
					{
						// third quadrant
						angle1 = ((double) 2 * Math.PI) - angle1;
					}
					else
						if ((norm_x1 >= 0.0) && (norm_y1 <= 0.0))
						{
							// fourth quadrant
							angle1 = ((double) 2 * Math.PI) - angle1;
						}
			// The turn from handle direction to pointer direction, wrapped into -pi to pi and then
			// made degrees. A handle right of the midpoint and the pointer straight above give 0
			// and 90, so +90; a handle at 350 and pointer at 10 give -340, wrapped to +20.
			angle = angle1 - angle0;

			if (angle > Math.PI)
			{
				angle -= (2.0 * Math.PI);
			}
			else
				if (angle < -Math.PI)
				{
					angle += (2.0 * Math.PI);
				}
			angle = (angle / Math.PI) * 180.0;

			DisplayComponent view = this.slice.getHost().getImagePanel()
				.getDisplayComponent();
			vtkNeoImagePlaneWidget planeWidget;

			// Get the plane widget and the original and normal coordinates
			planeWidget = view.getPlaneWidget(display.getPanelIndex());
			// The plane widget of the panel this line is drawn on; its normal is the axis the
			// plane is turned around.
			double[] planeNormal = planeWidget.GetNormal();

			DicomImage image = display.getDisplayedImage();
			double originX = image.getCenterX();
			double originY = image.getCenterY();
			double originZ = image.getCenterZ();
			double imageX = midpoint.x * image.getPixelSpacingX(0, 0);
			// The midpoint back in 3D: the displayed origin plus midpoint.x times spacing X along
			// the row and midpoint.y times spacing Y along the column. Example: midpoint (100,
			// 50), spacings 0.5, row (1, 0, 0), column (0, 1, 0) and origin zero give (50, 25, 0).
			double imageY = midpoint.y * image.getPixelSpacingY(0, 0);

			double screenX = originX + imageX * image.getRowX()
				+ imageY * image.getColX();
			double screenY = originY + imageX * image.getRowY()
				+ imageY * image.getColY();
			double screenZ = originZ + imageX * image.getRowZ()
				+ imageY * image.getColZ();

			double[] planeCenter =
			{screenX, screenY, screenZ};

			// Unless the 0x200 modifier bit is set, also rotate the other view
			if ((modifiers & 0x200) == 0)
			{
				// When bit 0x200 of modifiers is clear and display is an MprDisplayPanel, the
				// slice of the overlay at 1 - viewIndex is turned with last argument false; this
				// line's own slice is then turned with true in every case, both by the negated
				// angle.
				int overlayIndex = 1 - this.getViewIndex();
				if (display instanceof MprDisplayPanel)
				{
					// Apply transform to the acquired slice
					view.setCropRegion(((MprDisplayPanel) display)
						.getOverlay(overlayIndex).getSlice().getPanelIndex(),
						planeNormal,
						planeCenter,
						-angle,
						false);
				}
			}

			// Apply transform to the acquired slice
			view.setCropRegion(slice.getPanelIndex(),
				planeNormal,
				planeCenter,
				-angle,
				true);
		}
		else
			if (endHovered)
			{
				// Same rotation as for the start handle, measured from primaryLine's end point
				// instead.
				double[] v0 = new double[2];
				// Calculate the angle of rotation from the vector that was
				// clicked
				v0[0] = primaryLine.getX2() - this.midpoint.getX();
				v0[1] = -(primaryLine.getY2() - this.midpoint.getY());
				double magnitude = Math.sqrt(v0[0] * v0[0] + v0[1] * v0[1]);
				double norm_x0 = v0[0] / magnitude;
				double norm_y0 = v0[1] / magnitude;

				// Normalise the vector to the current mouse position
				double[] v1 =
				{xrelative - this.midpoint.getX(), -(yrelative - this.midpoint.getY())};
				magnitude = Math.sqrt(v1[0] * v1[0] + v1[1] * v1[1]);
				double norm_x1 = v1[0] / magnitude;
				double norm_y1 = v1[1] / magnitude;

				double angle0 = Math.acos(norm_x0);

				if ((norm_x0 >= 0.0) && (norm_y0 >= 0.0))
				{
					// first quadrant
				}
				else
					if ((norm_x0 <= 0.0) && (norm_y0 >= 0.0))
					{
						// second quadrant
					}
					else
						if ((norm_x0 <= 0.0) && (norm_y0 <= 0.0))
						{
							// third quadrant
							angle0 = ((double) 2 * Math.PI) - angle0;
						}
						else
							if ((norm_x0 >= 0.0) && (norm_y0 <= 0.0))
							{
								// fourth quadrant
								angle0 = ((double) 2 * Math.PI) - angle0;
							}

				double angle1 = Math.acos(norm_x1);

				if ((norm_x1 >= 0.0) && (norm_y1 >= 0.0))
				{
					// first quadrant
				}
				else
					if ((norm_x1 <= 0.0) && (norm_y1 >= 0.0))
					{
						// second quadrant
					}
					else
						if ((norm_x1 <= 0.0) && (norm_y1 <= 0.0))
						{
							// third quadrant
							angle1 = ((double) 2 * Math.PI) - angle1;
						}
						else
							if ((norm_x1 >= 0.0) && (norm_y1 <= 0.0))
							{
								// fourth quadrant
								angle1 = ((double) 2 * Math.PI) - angle1;
							}
				angle = angle1 - angle0;

				if (angle > Math.PI)
				{
					angle -= (2.0 * Math.PI);
				}
				else
					if (angle < -Math.PI)
					{
						angle += (2.0 * Math.PI);
					}
				angle = (angle / Math.PI) * 180.0;

				DisplayComponent view = this.slice.getHost().getImagePanel()
					.getDisplayComponent();
				vtkNeoImagePlaneWidget planeWidget;

				// Get the plane widget and the original and normal coordinates
				planeWidget = view.getPlaneWidget(display.getPanelIndex());
				double[] planeNormal = planeWidget.GetNormal();

				DicomImage image = display.getDisplayedImage();
				double originX = image.getCenterX();
				double originY = image.getCenterY();
				double originZ = image.getCenterZ();
				double imageX = midpoint.x * image.getPixelSpacingX(0, 0);
				double imageY = midpoint.y * image.getPixelSpacingY(0, 0);

				double screenX = originX + imageX * image.getRowX()
					+ imageY * image.getColX();
				double screenY = originY + imageX * image.getRowY()
					+ imageY * image.getColY();
				double screenZ = originZ + imageX * image.getRowZ()
					+ imageY * image.getColZ();

				double[] planeCenter =
				{screenX, screenY, screenZ};

				// Unless the 0x200 modifier bit is set, also rotate the other
				// view
				if ((modifiers & 0x200) == 0)
				{
					int overlayIndex = 1 - this.getViewIndex();
					if (display instanceof MprDisplayPanel)
					{
						// Apply transform to the acquired slice
						view.setCropRegion(((MprDisplayPanel) display)
							.getOverlay(overlayIndex).getSlice().getPanelIndex(),
							planeNormal,
							planeCenter,
							-angle,
							false);
					}
				}
				// Apply transform to the acquired slice
				view.setCropRegion(slice.getPanelIndex(),
					planeNormal,
					planeCenter,
					-angle,
					true);
			}
			else
				if (cursor3DHovered)
				{
					// The cursor drag goes to the tool registered as Cursor3D; if none is found
					// nothing is moved.
					Cursor3DTool tool = (Cursor3DTool) this.viewer
						.getWindowManager().findTool("Cursor3D");
					if (tool != null)
						tool.onDrag(panel, x, y, modifiers);
				}
				else
					if (lineHovered)
					{
						double thisX = (x - panel.getOffsetX())
							/ panel.getZoomFactor();
						double thisY = (y - panel.getOffsetY())
							/ panel.getZoomFactor();

						// Pointer movement in image pixels since the previous drag event, not
						// since the press, because dragStart is overwritten at the end of each
						// call.
						double normXSpacing = thisX - dragStartX;
						double normYSpacing = thisY - dragStartY;

						// Convert the pixel offset into a translation along
						// the image axes
						DicomImage image = panel.getDisplayedImage();
						double pixelSpacingX = normXSpacing
							* image.getPixelSpacingX(0, 0);
						// Pixel offsets times spacing become lengths along the row and column,
						// summed into a 3D translation; e.g. a move of (4, -2) pixels at spacing
						// 0.5 is 2 along the row and -1 along the column.
						double pixelSpacingY = normYSpacing
							* image.getPixelSpacingY(0, 0);

						double[] vector1 =
						{pixelSpacingX * image.getRowX(),
							pixelSpacingX * image.getRowY(),
							pixelSpacingX * image.getRowZ()};

						double[] vector2 =
						{pixelSpacingY * image.getColX(),
							pixelSpacingY * image.getColY(),
							pixelSpacingY * image.getColZ()};

						// Take the sum of the row and column displacements
						double vectorX = (vector1[0] + vector2[0]);
						double vectorY = (vector1[1] + vector2[1]);
						double vectorZ = (vector1[2] + vector2[2]);
						double[] translationMatrix =
						{vectorX, vectorY, vectorZ};

						// panel must be an MprDisplayPanel here, or the cast throws
						// ClassCastException; the increment is passed to setRange for this line's
						// slice.
						DisplayComponent view = ((MprDisplayPanel) panel)
							.getSession().getImagePanel().getDisplayComponent();
						view.setRange(this.slice.getPanelIndex(),
							translationMatrix);
					}

		// update the cursor depending upon the hover state
		if (((startHovered) || (endHovered) || (cursor3DHovered) || lineHovered) == true)
		{
			cursor = EditTool.moveCursor;
		}
		else
		{
			cursor = EditTool.defaultCursor;
		}
		// Updated after every drag event so the next line drag measures only the new movement.
		this.dragStartX = (x - panel.getOffsetX()) / panel.getZoomFactor();
		this.dragStartY = (y - panel.getOffsetY()) / panel.getZoomFactor();
		return (startHovered || endHovered || cursor3DHovered || lineHovered);
	}

	public boolean onMouseWheel(
		ImageDisplayPanel panel,
		int x,
		int y,
		int wheelRotation,
		int modifiers)
	{
		// Refreshes hover before the check, so the wheel acts without a prior move event; this
		// runs even while the line is inactive or disabled.
		this.updateHover(panel, x, y);
		// Change the scroll lock for the panel with the hovered line
		if (((modifiers & 0x80) != 0) && (lineHovered))
		{
			// With bit 0x80 set over the line, positive rotation calls zoomByStep(false) and
			// negative zoomByStep(true); a rotation of 0 changes nothing but is still reported as
			// handled.
			if (wheelRotation > 0)
				this.slice.zoomByStep(false);
			else
				if (wheelRotation < 0)
					this.slice.zoomByStep(true);
			return true;
		}
		return false;
	}

	protected void updateHover(ImageDisplayPanel panel, int x, int y)
	{
		boolean prevStartHovered = startHovered;
		boolean prevEndHovered = endHovered;
		boolean prevCursor3DHovered = cursor3DHovered;
		boolean prevLineHovered = lineHovered;
		// Hit tests run in screen pixels: a point counts when the pointer is within 10 pixels of
		// it on both axes, a square box rather than a circle.
		int hoverRadius = 10;
		int xRelative = 0;
		int yRelative = 0;

		startHovered = false;
		endHovered = false;
		cursor3DHovered = false;
		lineHovered = false;

		// The clipped start from the last paint, converted to screen. Example: point (90, 40),
		// offset (20, 20), zoom 2 give (200, 100); a pointer at (208, 95) is 8 and 5 away, so the
		// start is hovered.
		xRelative = (int) Math.round(panel.getOffsetX() + clippedStart.x
			* panel.getZoomFactor());
		yRelative = (int) Math.round(panel.getOffsetY() + clippedStart.y
			* panel.getZoomFactor());
		int distX = Math.abs(xRelative - x);
		int distY = Math.abs(yRelative - y);
		if ((distX <= hoverRadius) && (distY <= hoverRadius))
			startHovered = true;

		xRelative = (int) Math.round(panel.getOffsetX() + clippedEnd.x
			* panel.getZoomFactor());
		yRelative = (int) Math.round(panel.getOffsetY() + clippedEnd.y
			* panel.getZoomFactor());
		distX = Math.abs(xRelative - x);
		distY = Math.abs(yRelative - y);
		if ((distX <= hoverRadius) && (distY <= hoverRadius))
			endHovered = true;

		// The ring is a target only while snapToLine's placement holds.
		if ((midpoint != null) && this.midpointValid)
		{
			xRelative = (int) Math.round(panel.getOffsetX() + midpoint.x
				* panel.getZoomFactor());
			yRelative = (int) Math.round(panel.getOffsetY() + midpoint.y
				* panel.getZoomFactor());
			distX = Math.abs(xRelative - x);
			distY = Math.abs(yRelative - y);
			if ((distX <= hoverRadius) && (distY <= hoverRadius))
				cursor3DHovered = true;
		}

		// Check if hovering over the line
		double xDiff = primaryLine.x2 - primaryLine.x1;
		double yDiff = primaryLine.y2 - primaryLine.y1;
		double lineLength = Math.sqrt(xDiff * xDiff + yDiff * yDiff);
		double unitVectorX = xDiff / lineLength;
		// Direction of primaryLine; zoom scales both axes equally, so the image-space direction
		// also holds on screen.
		double unitVectorY = yDiff / lineLength;
		double tempX = x;
		double tempY = y;
		double addX = primaryLine.x1;
		double addY = primaryLine.y1;
		addX = (int) Math.round(panel.getOffsetX() + addX
			* panel.getZoomFactor());
		addY = (int) Math.round(panel.getOffsetY() + addY
			* panel.getZoomFactor());
		// Projects the pointer onto the infinite line through the start's screen position; the
		// divisor is 1 for a unit vector. Distance is to that line, not the segment, so the line
		// counts as hovered past its ends. Example: start (0, 0), direction (1, 0), pointer (50,
		// 7) gives foot (50, 0) and distance 7, under 10.
		double scalar = (unitVectorX * tempX - unitVectorX * addX
			+ unitVectorY * tempY - unitVectorY * addY) / (unitVectorX
			* unitVectorX + unitVectorY * unitVectorY);
		double resX = addX + scalar * unitVectorX;
		double resY = addY + scalar * unitVectorY;
		double dist = Math.sqrt((resX - x) * (resX - x) + (resY - y)
			* (resY - y));
		if (dist < hoverRadius)
			lineHovered = true;

		// Check if any of the hovered states have changed
		if ((startHovered != prevStartHovered)
			|| (endHovered != prevEndHovered)
			|| (cursor3DHovered != prevCursor3DHovered)
			|| (lineHovered != prevLineHovered))
		{
			// Repaints only when some flag changed, so handle sizes and the ring follow the
			// pointer without a redraw on every move.
			display.repaint();
		}
		if (((startHovered) || (endHovered) || (cursor3DHovered) || lineHovered) == true)
		{
			cursor = EditTool.moveCursor;
		}
		else
		{
			cursor = EditTool.defaultCursor;
		}
	}
}
