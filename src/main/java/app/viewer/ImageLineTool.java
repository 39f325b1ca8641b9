/*
 * Draws and edits, on one reslice view, the line where another reslice plane (`plane`) cuts the
 * image shown in `view`, plus dotted slab boundary lines and a translucent band between them.
 * recomputeLines intersects the edges of the other plane's reslice rectangle, and of its two slab
 * planes, with the displayed image plane in world space. It projects the hits into image pixel
 * coordinates and replays any transpose operations in the rendered image chain so the line matches
 * the screen. draw renders everything and stores the clipped endpoints that updateHover hit-tests,
 * so draw must run before hover tests are meaningful. Dragging an endpoint rotates the plane
 * through setCropRegion, dragging the line translates it through setRange, and dragging a snapped
 * center is passed to the Cursor3D tool.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayComponent;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.MprDisplayPanel;
import it.drarivo.imageviewer.display.MprPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputEvent;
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
 * One instance per displayed plane line. All geometry (`line`, guide lines, clip points, `center`)
 * is kept in image pixel coordinates and is turned into screen coordinates as pixel * zoomFactor +
 * offset when drawn or hit-tested.
 */
public class ImageLineTool {

	protected ImageViewer imageViewer = null;
	
	/**
	 * 0 or 1; the opposite side is found as 1 - side when rotating, and it sets the center marker
	 * size to 28 or 32 pixels so the two markers stay distinguishable.
	 */
	protected int side = 0;
	protected boolean visible = false;
	protected boolean enabled = true;
	/**
	 * Panel this line is drawn on; its displayed image defines the pixel coordinate system of
	 * every stored point.
	 */
	protected MprDisplayPanel view = null;
	/**
	 * Panel whose reslice plane this line represents; its image index selects the colour, the
	 * plane widget and the target of crop and range updates.
	 */
	protected MprDisplayPanel plane = null;
	protected Line2D.Double line = new Line2D.Double(0,0,0,0);
	/**
	 * Projections of the upper and lower slab planes; both stay null when the display holds a
	 * single image or a slab plane meets the image in fewer than two points.
	 */
	protected Line2D.Double guideLine1 = null;
	protected Line2D.Double guideLine2 = null;
	/**
	 * Endpoints of `line` clipped to the visible image bounds, written by draw and read by
	 * updateHover; -Double.MAX_VALUE in both coordinates marks an endpoint whose ray never enters
	 * the visible area.
	 */
	protected Point2D.Double startClip = new Point2D.Double(0,0);
	protected Point2D.Double endClip = new Point2D.Double(0,0);
	protected Color color = Color.GREEN;
	/**
	 * Either the midpoint of `line` (updateCenter) or its crossing with the other tool's line
	 * (snapToLine).
	 */
	protected Point2D.Double center = new Point2D.Double(0,0);
	/**
	 * Only a snapped center can be hovered and dragged.
	 */
	protected boolean snapped = false;
	
	/**
	 * Hover flags rewritten by updateHover; several can be true together, and mouseDragged gives
	 * precedence in the order start, end, center, line.
	 */
	protected boolean centerSelected = false;
	protected boolean startSelected = false;
	protected boolean endSelected = false;
	protected boolean lineSelected = false;
	
	/**
	 * Last mouse position in image pixel coordinates; a line drag moves the plane by the
	 * difference from it, so it must be refreshed after every drag event.
	 */
	protected double lastX = 0;
	protected double lastY = 0;
	
	protected Cursor cursor = EditTool.defaultCursor;
	
	/**
	 * When true, draw skips the translucent fill between the guide lines but still draws them.
	 */
	protected boolean noFill = false;
	
	public ImageLineTool(ImageViewer imageViewer, int side, MprDisplayPanel view, MprDisplayPanel plane) {
		
		this.imageViewer = imageViewer;
		this.side = side;
		this.view = view;
		this.plane = plane;
		
		// The colour is picked by the reslice plane's image index, so the line has the same colour
		// wherever that plane is shown.
		setColor(MprPanel.colors[plane.getImageIndex()]);
	}
	
	public boolean isVisible() {
		return visible;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public MprDisplayPanel getPlane() {
		return plane;
	}
	public int getSide() {
		return side;
	}
	public Point2D.Double getCenter() {
		return center;
	}
	public Cursor getCursor() {
		return cursor;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setCenter(Point2D.Double center) {
		this.center = center;
	}
	public void setSnapped(boolean snapped) {
		this.snapped = snapped;
	}
	
	public void setColor(Color color) {
		this.color = color;
	}
	
	/**
	 * Updates the existing Line2D in place and only allocates when none exists; guide line setters
	 * below follow the same pattern.
	 */
	public void setLine(double x1, double y1, double x2, double y2) {
		if (line == null) {
			line = new Line2D.Double(x1,y1,x2,y2);
		}
		else {
			line.x1 = x1;
			line.y1 = y1;
			line.x2 = x2;
			line.y2 = y2;
		}
	}
	public void setGuideLine1(double x1, double y1, double x2, double y2) {
		if (guideLine1 == null) {
			guideLine1 = new Line2D.Double(x1,y1,x2,y2);
		}
		else {
			guideLine1.x1 = x1;
			guideLine1.y1 = y1;
			guideLine1.x2 = x2;
			guideLine1.y2 = y2;
		}
	}
	public void setGuideLine2(double x1, double y1, double x2, double y2) {
		if (guideLine2 == null) {
			guideLine2 = new Line2D.Double(x1,y1,x2,y2);
		}
		else {
			guideLine2.x1 = x1;
			guideLine2.y1 = y1;
			guideLine2.x2 = x2;
			guideLine2.y2 = y2;
		}
	}
	
	/**
	 * Resets the center to the midpoint and drops snapping; e.g. a line from (0,0) to (100,50)
	 * gives a center of (50,25).
	 */
	public void updateCenter() {
		if (center == null) {
			center = new Point2D.Double(0,0);
		}
		if (line != null) {
			center.x = (line.x1 + line.x2) / 2;
			center.y = (line.y1 + line.y2) / 2;
		}
		snapped = false;
	}
	
	/**
	 * Places `center` at the crossing of this line with otherTool's line and returns true when it
	 * snapped. It returns false without changing the center when there is no displayed image or
	 * otherTool is null, and falls back to updateCenter when no usable crossing exists.
	 */
	public boolean snapToLine(ImageLineTool otherTool) {
		
		if (center == null) {
			center = new Point2D.Double(0,0);
		}
		
		DicomImage dicomObject = view.getDisplayedImage();
		if (dicomObject == null) {
			return false;
		}
		dicomObject.getDataset();
		
		if (otherTool != null) {
			
			// Unit direction of this line; l0 is its length in pixels.
			double x0 = line.x2 - line.x1;
			double y0 = line.y2 - line.y1;
			double l0 = Math.sqrt(x0 * x0 + y0 * y0);
			double x0N = x0 / l0;
			double y0N = y0 / l0;
			
			double x1 = otherTool.line.x2 - otherTool.line.x1;
			double y1 = otherTool.line.y2 - otherTool.line.y1;
			double l1 = Math.sqrt(x1 * x1 + y1 * y1);
			double x1N = x1 / l1;
			double y1N = y1 / l1;
			
			boolean fCoincident;
			double t0, x, y;
			
			// |cos| of the angle between the lines; above 0.999 (under about 2.6 degrees) the
			// lines are treated as coincident and no crossing is computed.
			double cosA = Math.abs(x0N * x1N + y0N * y1N);
			
			if (cosA > 0.999) {
				// coincident
				
				t0 = (center.x - line.x1) * x0N + (center.y - line.y1) * y0N;
				x = line.x1 + t0 * x0N;
				y = line.y1 + t0 * y0N;
				
				if (x < 0 || y < 0 || x >= dicomObject.getRenderedImage().getWidth() ||
						y >= dicomObject.getRenderedImage().getHeight()) {
					updateCenter();
					return false;
				}
				
				center.x = x;
				center.y = y;
				
				snapped = true;
				
				return true;
			}
			else {
				// Solves start1 + t0*d1 = start0 + s*d0 for t0 with 2D cross products. Example:
				// this line (0,0)-(10,0), other (5,-5)-(5,5): d0=(1,0), d1=(0,1), denominator -1,
				// numerator -5, so t0=5 and the crossing is (5,0).
				t0 = (otherTool.line.y1 * x0N - line.y1 * x0N - otherTool.line.x1 * y0N + line.x1 * y0N) / (x1N * y0N - y1N * x0N);
				x = otherTool.line.x1 + x1N * t0;
				y = otherTool.line.y1 + y1N * t0;
				// t1 is the crossing's distance along this line from its start.
				double t1 = (x - line.x1) * x0N + (y - line.y1) * y0N;
				
                // Accepts the crossing when it lies within the extent of at least one of the two
                // segments; in the example t0=5 within 10 and t1=5 within 10.
                fCoincident = ((t0 >= 0 && t0 <= l1) || (t1 >= 0 && t1 <= l0));
				
				if (fCoincident) {
					center.x = x;
					center.y = y;
					snapped = true;
					return true;
				}
				updateCenter();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Applies a 90 degree transpose to the line and center: (x,y) becomes (height-1-y, x), where
	 * height is that of the transpose's source image. With height 512, (10,20) becomes (491,10).
	 * Coordinates are truncated to whole pixels.
	 */
	public void rotate90(int width, int height) {
		if (line != null) {
			int x1 = height - 1 - (int)line.y1;
			int y1 = (int)line.x1;
			int x2 = height - 1 - (int)line.y2;
			int y2 = (int)line.x2;
			line.setLine(x1, y1, x2, y2);
			
			x1 = height - 1 - (int)center.y;
			y1 = (int)center.x;
			center.x = x1;
			center.y = y1;
		}
	}
	
	/**
	 * Mirrors x as width-1-x; with width 512, x=10 becomes 501. Truncates like rotate90.
	 */
	public void flipHorizontal(int width, int height) {
		if (line != null) {
			int x1 = width - 1 - (int)line.x1;
			int y1 = (int)line.y1;
			int x2 = width - 1 - (int)line.x2;
			int y2 = (int)line.y2;
			line.setLine(x1, y1, x2, y2);
			
			x1 = width - 1 - (int)center.x;
			y1 = (int)center.y;
			center.x = x1;
			center.y = y1;
		}
	}
	
	/**
	 * Mirrors y as height-1-y, truncating to whole pixels.
	 */
	public void flipVertical(int width, int height) {
		if (line != null) {
			int x1 = (int)line.x1;
			int y1 = height - 1 - (int)line.y1;
			int x2 = (int)line.x2;
			int y2 = height - 1 - (int)line.y2;
			line.setLine(x1, y1, x2, y2);
			
			x1 = (int)center.x;
			y1 = height - 1 - (int)center.y;
			center.x = x1;
			center.y = y1;
		}
	}
	
	/**
	 * Paints the line, guide lines, band, endpoint handles and center marker, then restores the
	 * caller's colour, font and stroke. As a side effect it refreshes startClip and endClip, which
	 * hover testing depends on.
	 */
	public void draw(Graphics2D graphics, int offsetX, int offsetY, double zoomFactor) {
		
		if (!visible || !enabled) return;
				
		Color color1 = graphics.getColor();
		Font font1 = graphics.getFont();
		Stroke stroke1 = graphics.getStroke();
		
		Stroke boldStroke = new BasicStroke(3);
		Stroke thinStroke = new BasicStroke(1);
		// Dashes of 5 pixels on and 5 off for the slab guide lines.
		Stroke dottedStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {5,5}, 0);
		
		int x1, x2, y1, y2;
		
		graphics.setStroke(boldStroke);
		graphics.setColor(color);
		
		x1 = (int)Math.round(line.getX1() * zoomFactor + offsetX);
		y1 = (int)Math.round(line.getY1() * zoomFactor + offsetY);
		x2 = (int)Math.round(line.getX2() * zoomFactor + offsetX);
		y2 = (int)Math.round(line.getY2() * zoomFactor + offsetY);
		graphics.drawLine( x1, y1, x2, y2);
		
		if (guideLine1 != null) {
			graphics.setStroke(dottedStroke);
			graphics.drawLine( 
					(int)Math.round(guideLine1.getX1() * zoomFactor + offsetX), 
					(int)Math.round(guideLine1.getY1() * zoomFactor + offsetY), 
					(int)Math.round(guideLine1.getX2() * zoomFactor + offsetX), 
					(int)Math.round(guideLine1.getY2() * zoomFactor + offsetY));
		}
		if (guideLine2 != null) {
			graphics.setStroke(dottedStroke);
			graphics.drawLine( 
					(int)Math.round(guideLine2.getX1() * zoomFactor + offsetX), 
					(int)Math.round(guideLine2.getY1() * zoomFactor + offsetY), 
					(int)Math.round(guideLine2.getX2() * zoomFactor + offsetX), 
					(int)Math.round(guideLine2.getY2() * zoomFactor + offsetY));
		}
		
		if (guideLine1 != null && guideLine2 != null) {
			// Quad built from guideLine1 start, guideLine1 end, guideLine2 end and guideLine2
			// start; if the two guide lines run in opposite directions this order crosses itself.
			int xPoints[] = {
					(int)Math.round(guideLine1.getX1() * zoomFactor + offsetX),
					(int)Math.round(guideLine1.getX2() * zoomFactor + offsetX),
					(int)Math.round(guideLine2.getX2() * zoomFactor + offsetX), 
					(int)Math.round(guideLine2.getX1() * zoomFactor + offsetX)
			};
			int yPoints[] = {
					(int)Math.round(guideLine1.getY1() * zoomFactor + offsetY),
					(int)Math.round(guideLine1.getY2() * zoomFactor + offsetY),
					(int)Math.round(guideLine2.getY2() * zoomFactor + offsetY), 
					(int)Math.round(guideLine2.getY1() * zoomFactor + offsetY)
			};
			
			// determine center
			int centerX = (xPoints[0] + xPoints[1] + xPoints[2] + xPoints[3]) / 4;
			int centerY = (yPoints[0] + yPoints[1] + yPoints[2] + yPoints[3]) / 4;
			
			// determine cross products of the vertices
			int crossProduct[] = new int[4];
			for (int i=0; i<4; i++) {
				int x = xPoints[i] - centerX;
				int y = yPoints[i] - centerY;
				int nextX = xPoints[(i+1)%4] - centerX;
				int nextY = yPoints[(i+1)%4] - centerY;
				// Cross product of each vertex with the next, both taken relative to the centroid;
				// its sign gives the turning direction at that corner.
				crossProduct[i] = x * nextY - y * nextX;
			}
			
			// the last two vertices are swapped when the winding is inconsistent
			int s0 = (int)Math.signum(crossProduct[0]);
			int s2 = (int)Math.signum(crossProduct[2]);
			// swap
			if (s0 != s2) {
				int tempX = xPoints[2];
				int tempY = yPoints[2];
				xPoints[2] = xPoints[3];
				yPoints[2] = yPoints[3];
				xPoints[3] = tempX;
				yPoints[3] = tempY;
			}
			if (!noFill) {
				Color currentColor = graphics.getColor();
				// Fills in the line colour at alpha 70 of 255 so the image stays visible under the
				// band.
				graphics.setColor(new Color(currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue(), 70));
				graphics.fillPolygon(xPoints, yPoints, xPoints.length);
				graphics.setColor(currentColor);
			}
		}
		
		// adjust if outside the bounding rectangle
		Rectangle rect = view.getImageBounds();
		// Converts the screen rectangle of the image back to image pixel coordinates. Example:
		// rect.x=100, offsetX=100, zoom 2, width 1024 gives x0=0 and w=512, so the bounds are
		// 0..512.
		double x0 = (rect.x - offsetX) / zoomFactor;
		double y0 = (rect.y - offsetY) / zoomFactor;
		double w = (rect.width) / zoomFactor;
		double h = (rect.height) / zoomFactor;
		int x0i = (int)Math.round(x0);
		int x1i = (int)Math.round(x0 + w);
		int y0i = (int)Math.round(y0);
		int y1i = (int)Math.round(y0 + h);
		
		double startX = line.getX1();
		double startY = line.getY1();
		double endX = line.getX2();
		double endY = line.getY2();
		
		double l = 0;
		double vx = endX-startX;
		double vy = endY-startY;
		double pmin = -Double.MAX_VALUE, pmax = Double.MAX_VALUE, p, q, r;
		
		// Unit direction from start to end; the clip parameters below are therefore distances in
		// pixels.
		l = Math.sqrt(vx*vx+vy*vy);
		vx /= l;
		vy /= l;
		
		// If the start lies outside the bounds, intersect the ray from the start with the x and y
		// slabs: pmin is where the ray enters and pmax where it leaves. A zero component leaves
		// that axis unbounded.
		if (startX < x0i || startX > x1i || startY < y0i || startY > y1i) {

			if (vx > 0) {
				pmin = (x0i - line.getX1()) / vx;
				pmax = (x1i - line.getX1()) / vx;
			}
			else {
				if (vx < 0) {
					pmax = (-x0i + line.getX1()) / -vx;
					pmin = (-x1i + line.getX1()) / -vx;
				}
			}
			
			if (vy > 0) {
				p = (y0i - line.getY1()) / vy;
				q = (y1i - line.getY1()) / vy;
				pmin = Math.max(pmin, p);
				pmax = Math.min(pmax, q);
			}
			else {
				if (vy < 0) {
					p = (-y0i + line.getY1()) / -vy;
					q = (-y1i + line.getY1()) / -vy;
					pmax = Math.min(pmax, p);
					pmin = Math.max(pmin, q);
				}
			}
			
			// An empty range, or one lying wholly behind the start, means the segment never enters
			// the bounds, and the start is marked with -Double.MAX_VALUE. Otherwise the start
			// moves to the entry point. Example: (-50,100)->(200,100) in 0..512 gives pmin=50 and
			// a start of (0,100).
			if ((pmin > pmax) || (pmin < 0 && pmax < 0)) {
				startX = -Double.MAX_VALUE;
				startY = -Double.MAX_VALUE;
			}
			else {
				r = pmin < 0 ? 0 : pmin;
				startX = line.getX1() + r * vx;
				startY = line.getY1() + r * vy;
			}
		}
		
		startClip.x = startX;
		startClip.y = startY;

		// Reverses the direction so the same clipping runs from the end point back toward the
		// start.
		vx = -vx;
		vy = -vy;
		
		if (endX < x0i || endX > x1i || endY < y0i || endY > y1i) {
			// Unlike the start case, the range is reset here because the start case may have
			// narrowed it.
			pmin = -Double.MAX_VALUE;
			pmax = Double.MAX_VALUE;
			if (vx > 0) {
				pmin = (x0i - line.getX2()) / vx;
				pmax = (x1i - line.getX2()) / vx;
			}
			else {
				if (vx < 0) {
					pmax = (-x0i + line.getX2()) / -vx;
					pmin = (-x1i + line.getX2()) / -vx;
				}
			}
			
			if (vy > 0) {
				p = (y0i - line.getY2()) / vy;
				q = (y1i - line.getY2()) / vy;
				pmin = Math.max(pmin, p);
				pmax = Math.min(pmax, q);
			}
			else {
				if (vy < 0) {
					p = (-y0i + line.getY2()) / -vy;
					q = (-y1i + line.getY2()) / -vy;
					pmax = Math.min(pmax, p);
					pmin = Math.max(pmin, q);
				}
			}
			
			if ((pmin > pmax) || (pmin < 0 && pmax < 0)) {
				endX = -Double.MAX_VALUE;
				endY = -Double.MAX_VALUE;
			}
			else {
				r = pmin < 0 ? 0 : pmin;
				endX = line.getX2() + r * vx;
				endY = line.getY2() + r * vy;
			}
		}
		
		endClip.x = endX;
		endClip.y = endY;
		
		// Handles are 12 pixel circles, drawn bold at 24 pixels while hovered; an endpoint marked
		// off-image gets no handle.
		int size = 12;
		int bigSize = 24;
		int currentSize = size;
		
		if (startX != -Double.MAX_VALUE && startY != -Double.MAX_VALUE) {
			if (startSelected) {
				graphics.setStroke(boldStroke);
				currentSize = bigSize;
			}
			else {
				graphics.setStroke(thinStroke);
				currentSize = size;
			}
			x1 = (int)Math.round(startX * zoomFactor + offsetX);
			y1 = (int)Math.round(startY * zoomFactor + offsetY);
			graphics.drawOval(x1 - currentSize / 2, y1 - currentSize / 2, currentSize, currentSize);
		}
		
		if (endX != -Double.MAX_VALUE && endY != -Double.MAX_VALUE) {
			if (endSelected) {
				graphics.setStroke(boldStroke);
				currentSize = bigSize;
			}
			else {
				graphics.setStroke(thinStroke);
				currentSize = size;
			}
			x2 = (int)Math.round(endX * zoomFactor + offsetX);
			y2 = (int)Math.round(endY * zoomFactor + offsetY);
			graphics.drawOval(x2 - currentSize / 2, y2 - currentSize / 2, currentSize, currentSize);
		}
		
		// draw the center marker
		if (center != null) {
			// The center marker only appears while an endpoint or the center is hovered; the
			// side-dependent size keeps the two tools' circles from overlapping exactly.
			if (startSelected || endSelected || centerSelected) {
				currentSize = 30;
				if (side == 0) {
					currentSize -= 2;
				}
				else if (side == 1) {
					currentSize += 2;
				}
				dottedStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2f, new float[] {4,4}, 0);
				graphics.setStroke(dottedStroke);
				double x = (center.getX() * zoomFactor + offsetX) - currentSize / 2.0;
				double y = (center.getY() * zoomFactor + offsetY) - currentSize / 2.0;
				graphics.drawOval((int)Math.round(x), (int)Math.round(y), currentSize, currentSize);
			}
		}
		
		// restore
		graphics.setStroke(stroke1);
		graphics.setColor(color1);
		graphics.setFont(font1);
	}
	
	/**
	 * Rebuilds `line` and the guide lines from the current 3D state and sets visibility. Any
	 * missing image, dataset or geometry, a zero-sized plane, or fewer than two edge crossings
	 * hides the tool and leaves the old line untouched.
	 */
	public void recomputeLines() {
		
		Vector pointsA = new Vector();	// on the reslice plane
		Vector pointsB = new Vector();	// on the upper slab plane
		Vector pointsC = new Vector();	// on the lower slab plane
		
		// Guide lines are cleared first so an early return cannot leave stale slab lines behind.
		guideLine1 = null;
		guideLine2 = null;
		
		// get the image plane widget for this plane
		DisplayComponent display = view.getHost().getImagePanel().getDisplayComponent();
		display.getPlaneWidget(view.getImageIndex());
		vtkNeoImagePlaneWidget planeWidget = display.getPlaneWidget(plane.getImageIndex());
		// Updating the reslice first makes the extent, axes and spacing read below reflect the
		// plane's current position.
		vtkImageReslice imageReslice = planeWidget.GetReslice();
		imageReslice.Update();
		
		// get the widget's plane size
		int extent[] = planeWidget.GetResliceOutput().GetExtent();
		// Extents are inclusive index ranges, so [0,255] gives 256 pixels.
		int absWidth = extent[1]-extent[0]+1;
		int absHeight = extent[3]-extent[2]+1;
        
		// get the reslicing plane coordinates information from the reslice filter
		double axisX[] = new double[3];
		double axisY[] = new double[3];
		imageReslice.GetResliceAxesDirectionCosines(axisX, axisY, new double[3]);
		double origin[] = imageReslice.GetResliceAxesOrigin();
		double spacing[] = imageReslice.GetOutputSpacing();
		
		DicomImage dicomObject = view.getDisplayedImage();
		if (dicomObject == null) {
			setVisible(false);
			return;
		}
		DicomObject dataset = dicomObject.getDataset();
		if (dataset == null) {
			setVisible(false);
			return;
		}
		
		// start with the left corner
		double x1i = origin[0];
		double y1i = origin[1];
		double z1i = origin[2];
		
		// Double.MAX_VALUE is used throughout as the marker for an unavailable coordinate; any
		// such value hides the line.
		if (x1i == Double.MAX_VALUE || y1i == Double.MAX_VALUE || z1i == Double.MAX_VALUE) {
			setVisible(false);
			return;
		}
		
		double xn = axisX[0];
		double yn = axisX[1];
		double zn = axisX[2];
		double xs = axisY[0];
		double ys = axisY[1];
		double zs = axisY[2];
		
		if (xn == Double.MAX_VALUE || yn == Double.MAX_VALUE || zn == Double.MAX_VALUE || xs == Double.MAX_VALUE || ys == Double.MAX_VALUE || zs == Double.MAX_VALUE) {
			setVisible(false);
			return;
		}
		
		double length = Math.sqrt(xn*xn+yn*yn+zn*zn);
		
		xn /= length;
		yn /= length;
		zn /= length;
		
		length = Math.sqrt(xs*xs+ys*ys+zs*zs);

		xs /= length;
		ys /= length;
		zs /= length;
		
		double widgetSpacingY = spacing[1];
		double widgetSpacingX = spacing[0];
		
		if (absHeight == 0) {
			setVisible(false);
			return;
		}
		if (absWidth == 0) {
			setVisible(false);
			return;
		}
		
		// normal of the reslice plane
		double planeNx = yn*zs - zn*ys;
		double planeNy = -(xn*zs - zn*xs);
		double planeNz = xn*ys - yn*xs;
		
		// origins of the slab boundary planes
		double upperX = Double.MAX_VALUE;
		double upperY = Double.MAX_VALUE;
		double upperZ = Double.MAX_VALUE;
		double lowerX = Double.MAX_VALUE;
		double lowerY = Double.MAX_VALUE;
		double lowerZ = Double.MAX_VALUE;
		
		// With more than one image the slab has thickness (count-1)*zoom, and its boundary planes
		// sit half that distance on each side along the normal. Example: 5 images at zoom 2 put
		// them 4 units from the reslice plane. Otherwise the boundary origins keep the MAX_VALUE
		// marker and their intersections are skipped.
		if (display.getImageCount() > 1) {
			double thickness = (display.getImageCount() - 1) * display.getZoom();
			upperX = x1i + planeNx * (thickness / 2.0);
			upperY = y1i + planeNy * (thickness / 2.0);
			upperZ = z1i + planeNz * (thickness / 2.0);
			lowerX = x1i - planeNx * (thickness / 2.0);
			lowerY = y1i - planeNy * (thickness / 2.0);
			lowerZ = z1i - planeNz * (thickness / 2.0);
		}
		
		double imageX = dicomObject.getCenterX();
		double imageY = dicomObject.getCenterY();
		double imageZ = dicomObject.getCenterZ();
		
		if (imageX == Double.MAX_VALUE || imageY == Double.MAX_VALUE || imageZ == Double.MAX_VALUE) {
			setVisible(false);
			return;
		}
		
		double rowX = dicomObject.getRowX();
		double rowY = dicomObject.getRowY();
		double rowZ = dicomObject.getRowZ();
		double colX = dicomObject.getColX();
		double colY = dicomObject.getColY();
		double colZ = dicomObject.getColZ();
		
		if (rowX == Double.MAX_VALUE || rowY == Double.MAX_VALUE || rowZ == Double.MAX_VALUE || colX == Double.MAX_VALUE || colY == Double.MAX_VALUE || colZ == Double.MAX_VALUE) {
			setVisible(false);
			return;
		}
		
		length = Math.sqrt(rowX*rowX+rowY*rowY+rowZ*rowZ);
		
		rowX /= length;
		rowY /= length;
		rowZ /= length;
		
		length = Math.sqrt(colX*colX+colY*colY+colZ*colZ);
		
		colX /= length;
		colY /= length;
		colZ /= length;
		
		// Pixel spacing is read at (0,0) and applied to the whole image.
		double pixelSpacingY = dicomObject.getPixelSpacingY(0,0);
		double pixelSpacingX = dicomObject.getPixelSpacingX(0,0);
		
		if (dataset.getRows() == 0) {
			setVisible(false);
			return;
		}
		if (dataset.getColumns() == 0) {
			setVisible(false);
			return;
		}
		
		// normal of the displayed image plane
		double imageNx = rowY*colZ - rowZ*colY;
		double imageNy = -(rowX*colZ - rowZ*colX);
		double imageNz = rowX*colY - rowY*colX;
		
		// intersect the edge along the x axis starting at the origin
		if (Math.abs(xn*imageNx+yn*imageNy+zn*imageNz) > 0.001) {
			double x2 = x1i;
			double y2 = y1i;
			double z2 = z1i;
			// Ray-plane intersection t = -N.(P-C)/(N.d), the distance along the edge from P to the
			// image plane. Example: N=(0,0,1), C at z=8, P at z=0, d=(0.6,0,0.8) gives t=10 and
			// the point (6,0,8).
			double t = (-imageNx*(x2-imageX)+-imageNy*(y2-imageY)+-imageNz*(z2-imageZ))/(imageNx*xn+imageNy*yn+imageNz*zn);
			// test if in the view
			if (t > -0.001 && t < absWidth*widgetSpacingX + 0.001) {
				pointsA.addElement(new Point3D(x2+t*xn,y2+t*yn,z2+t*zn));
			}
			
			if (upperX != Double.MAX_VALUE && upperY != Double.MAX_VALUE && upperZ != Double.MAX_VALUE) {
				double x3 = upperX;
				double y3 = upperY;
				double z3 = upperZ;
				t = (-imageNx*(x3-imageX)+-imageNy*(y3-imageY)+-imageNz*(z3-imageZ))/(imageNx*xn+imageNy*yn+imageNz*zn);
				if (t > -0.001 && t < absWidth*widgetSpacingX + 0.001) {
					pointsB.addElement(new Point3D(x3+t*xn,y3+t*yn,z3+t*zn));
				}
			}
			
			if (lowerX != Double.MAX_VALUE && lowerY != Double.MAX_VALUE && lowerZ != Double.MAX_VALUE) {
				double x3 = lowerX;
				double y3 = lowerY;
				double z3 = lowerZ;
				t = (-imageNx*(x3-imageX)+-imageNy*(y3-imageY)+-imageNz*(z3-imageZ))/(imageNx*xn+imageNy*yn+imageNz*zn);
				if (t > -0.001 && t < absWidth*widgetSpacingX + 0.001) {
					pointsC.addElement(new Point3D(x3+t*xn,y3+t*yn,z3+t*zn));
				}
			}
		}
		
		// intersect the edge along the x axis at the opposite side
		if (Math.abs(xn*imageNx+yn*imageNy+zn*imageNz) > 0.001) {
			// The opposite X edge starts one plane height further along the Y axis.
			double x2 = x1i + absHeight * widgetSpacingY * xs;
			double y2 = y1i + absHeight * widgetSpacingY * ys;
			double z2 = z1i + absHeight * widgetSpacingY * zs;
			double t = (-imageNx*(x2-imageX)+-imageNy*(y2-imageY)+-imageNz*(z2-imageZ))/(imageNx*xn+imageNy*yn+imageNz*zn);
			// test if in the view
			if (t > -0.001 && t < absWidth*widgetSpacingX + 0.001) {
				pointsA.addElement(new Point3D(x2+t*xn,y2+t*yn,z2+t*zn));
			}

			if (upperX != Double.MAX_VALUE && upperY != Double.MAX_VALUE && upperZ != Double.MAX_VALUE) {
				double x3 = upperX + absHeight * widgetSpacingY * xs;
				double y3 = upperY + absHeight * widgetSpacingY * ys;
				double z3 = upperZ + absHeight * widgetSpacingY * zs;
				t = (-imageNx*(x3-imageX)+-imageNy*(y3-imageY)+-imageNz*(z3-imageZ))/(imageNx*xn+imageNy*yn+imageNz*zn);
				if (t > -0.001 && t < absWidth*widgetSpacingX + 0.001) {
					pointsB.addElement(new Point3D(x3+t*xn,y3+t*yn,z3+t*zn));
				}
			}

			if (lowerX != Double.MAX_VALUE && lowerY != Double.MAX_VALUE && lowerZ != Double.MAX_VALUE) {
				double x3 = lowerX + absHeight * widgetSpacingY * xs;
				double y3 = lowerY + absHeight * widgetSpacingY * ys;
				double z3 = lowerZ + absHeight * widgetSpacingY * zs;
				t = (-imageNx*(x3-imageX)+-imageNy*(y3-imageY)+-imageNz*(z3-imageZ))/(imageNx*xn+imageNy*yn+imageNz*zn);
				if (t > -0.001 && t < absWidth*widgetSpacingX + 0.001) {
					pointsC.addElement(new Point3D(x3+t*xn,y3+t*yn,z3+t*zn));
				}
			}
		}
		
		// intersect the edge along the y axis starting at the origin
		if (Math.abs(xs*imageNx+ys*imageNy+zs*imageNz) > 0.001) {
			double x2 = x1i;
			double y2 = y1i;
			double z2 = z1i;
			double t = (-imageNx*(x2-imageX)+-imageNy*(y2-imageY)+-imageNz*(z2-imageZ))/(imageNx*xs+imageNy*ys+imageNz*zs);
			if (t > -0.001 && t < absHeight*widgetSpacingY + 0.001) {
				pointsA.addElement(new Point3D(x2+t*xs,y2+t*ys,z2+t*zs));
			}

			if (upperX != Double.MAX_VALUE && upperY != Double.MAX_VALUE && upperZ != Double.MAX_VALUE) {
				double x3 = upperX;
				double y3 = upperY;
				double z3 = upperZ;
				t = (-imageNx*(x3-imageX)+-imageNy*(y3-imageY)+-imageNz*(z3-imageZ))/(imageNx*xs+imageNy*ys+imageNz*zs);
				if (t > -0.001 && t < absHeight*widgetSpacingY + 0.001) {
					pointsB.addElement(new Point3D(x3+t*xs,y3+t*ys,z3+t*zs));
				}
			}

			if (lowerX != Double.MAX_VALUE && lowerY != Double.MAX_VALUE && lowerZ != Double.MAX_VALUE) {
				double x3 = lowerX;
				double y3 = lowerY;
				double z3 = lowerZ;
				t = (-imageNx*(x3-imageX)+-imageNy*(y3-imageY)+-imageNz*(z3-imageZ))/(imageNx*xs+imageNy*ys+imageNz*zs);
				if (t > -0.001 && t < absHeight*widgetSpacingY + 0.001) {
					pointsC.addElement(new Point3D(x3+t*xs,y3+t*ys,z3+t*zs));
				}
			}
		}
		
		// intersect the edge along the y axis at the opposite side
		if (Math.abs(xs*imageNx+ys*imageNy+zs*imageNz) > 0.001) {
			// The opposite Y edge starts one plane width further along the X axis.
			double x2 = x1i + absWidth * widgetSpacingX * xn;
			double y2 = y1i + absWidth * widgetSpacingX * yn;
			double z2 = z1i + absWidth * widgetSpacingX * zn;
			double t = (-imageNx*(x2-imageX)+-imageNy*(y2-imageY)+-imageNz*(z2-imageZ))/(imageNx*xs+imageNy*ys+imageNz*zs);
			if (t > -0.001 && t <= absHeight*widgetSpacingY + 0.001) {
				pointsA.addElement(new Point3D(x2+t*xs,y2+t*ys,z2+t*zs));
			}

			if (upperX != Double.MAX_VALUE && upperY != Double.MAX_VALUE && upperZ != Double.MAX_VALUE) {
				double x3 = upperX + absWidth * widgetSpacingX * xn;
				double y3 = upperY + absWidth * widgetSpacingX * yn;
				double z3 = upperZ + absWidth * widgetSpacingX * zn;
				t = (-imageNx*(x3-imageX)+-imageNy*(y3-imageY)+-imageNz*(z3-imageZ))/(imageNx*xs+imageNy*ys+imageNz*zs);
				if (t > -0.001 && t <= absHeight*widgetSpacingY + 0.001) {
					pointsB.addElement(new Point3D(x3+t*xs,y3+t*ys,z3+t*zs));
				}
			}

			if (lowerX != Double.MAX_VALUE && lowerY != Double.MAX_VALUE && lowerZ != Double.MAX_VALUE) {
				double x3 = lowerX + absWidth * widgetSpacingX * xn;
				double y3 = lowerY + absWidth * widgetSpacingX * yn;
				double z3 = lowerZ + absWidth * widgetSpacingX * zn;
				t = (-imageNx*(x3-imageX)+-imageNy*(y3-imageY)+-imageNz*(z3-imageZ))/(imageNx*xs+imageNy*ys+imageNz*zs);
				if (t > -0.001 && t <= absHeight*widgetSpacingY + 0.001) {
					pointsC.addElement(new Point3D(x3+t*xs,y3+t*ys,z3+t*zs));
				}
			}
		}
		
		// A line needs two points; only the first two collected are used, in edge order.
		if(pointsA.size() < 2) {
			setVisible(false);
			return;
		}
		
		// project the intersection points onto the displayed image
		Point3D p0 = (Point3D)pointsA.elementAt(0);
		Point3D p1 = (Point3D)pointsA.elementAt(1);
		
		// Expresses the world point relative to the image's reference point and takes its
		// components along the unit row and column directions. Dividing by the pixel spacing turns
		// those distances into pixel coordinates.
		double x = p0.getX() - imageX;
		double y = p0.getY() - imageY;
		double z = p0.getZ() - imageZ;
		
		double mx = x * rowX + y * rowY + z * rowZ;
		double my = x * colX + y * colY + z * colZ;
		
		mx /= pixelSpacingX;
		my /= pixelSpacingY;
		
		x = p1.getX() - imageX;
		y = p1.getY() - imageY;
		z = p1.getZ() - imageZ;
		
		double rx = x * rowX + y * rowY + z * rowZ;
		double ry = x * colX + y * colY + z * colZ;
		
		rx /= pixelSpacingX;
		ry /= pixelSpacingY;
		
		setLine(mx, my, rx, ry);
		
		if (pointsB.size() >= 2) {
			p0 = (Point3D)pointsB.elementAt(0);
			p1 = (Point3D)pointsB.elementAt(1);
			
			x = p0.getX() - imageX;
			y = p0.getY() - imageY;
			z = p0.getZ() - imageZ;
		
			mx = x * rowX + y * rowY + z * rowZ;
			my = x * colX + y * colY + z * colZ;
		
			mx /= pixelSpacingX;
			my /= pixelSpacingY;
		
			x = p1.getX() - imageX;
			y = p1.getY() - imageY;
			z = p1.getZ() - imageZ;
		
			rx = x * rowX + y * rowY + z * rowZ;
			ry = x * colX + y * colY + z * colZ;
		
			rx /= pixelSpacingX;
			ry /= pixelSpacingY;
			
			setGuideLine1(mx, my, rx, ry);
		}
		else {
			guideLine1 = null;	
		}
		
		if (pointsC.size() >= 2) {
			p0 = (Point3D)pointsC.elementAt(0);
			p1 = (Point3D)pointsC.elementAt(1);
			
			x = p0.getX() - imageX;
			y = p0.getY() - imageY;
			z = p0.getZ() - imageZ;
			
			mx = x * rowX + y * rowY + z * rowZ;
			my = x * colX + y * colY + z * colZ;
		
			mx /= pixelSpacingX;
			my /= pixelSpacingY;
		
			x = p1.getX() - imageX;
			y = p1.getY() - imageY;
			z = p1.getZ() - imageZ;
		
			rx = x * rowX + y * rowY + z * rowZ;
			ry = x * colX + y * colY + z * colZ;
		
			rx /= pixelSpacingX;
			ry /= pixelSpacingY;
			
			setGuideLine2(mx, my, rx, ry);
		}
		else {
			guideLine2 = null;	
		}
		
		// transform for what we have displayed
		
		Vector<RenderedOp> transforms = new Vector<RenderedOp>();
		
		// get the location of the transformations
		{
			// Walks from the displayed rendered image back through source 0 of each operation.
			// Every "transpose" is inserted at the front, so the list ends up in source-to-display
			// order.
			RenderedImage sourceImage = view.getDisplayedImage().getRenderedImage();
			// follow the transform chain
			if (sourceImage instanceof RenderedOp) {
				RenderedOp image = (RenderedOp)sourceImage;
				while (image != null && image.getNumSources() > 0 && image.getSourceObject(0) != null) {
					if (image instanceof RenderedOp) {
						String command = image.getOperationName();
						if (command.equalsIgnoreCase("transpose")) {
							transforms.insertElementAt(image, 0);
						}
						Object imageObject = image.getSourceObject(0);
						if (imageObject instanceof RenderedOp) {
							image = (RenderedOp)imageObject;
						}
						else {
							image = null;
						}
					}
					else {
						image = null;
					}
				}
			}
		}
		
		// loop the transformations forwards
		for (int i=0; i<transforms.size(); i++) {
			RenderedOp renderedOp = (RenderedOp)transforms.elementAt(i);
			String command = renderedOp.getOperationName();
			RenderedImage sourceImage = renderedOp.getSourceObject(0) instanceof RenderedImage ? (RenderedImage)renderedOp.getSourceObject(0) : null;
			if (sourceImage != null) {
				int width = sourceImage.getWidth();
				int height = sourceImage.getHeight();
				if (command.equalsIgnoreCase("transpose")) {
					TransposeType transposeType = (TransposeType)renderedOp.getObjectParameter(0);
					// A 270 degree turn is three 90 degree turns and 180 is two. Width and height
					// alternate because each turn swaps the image dimensions, and rotate90 needs
					// the height of the image it is turning.
					if (transposeType.equals(TransposeDescriptor.ROTATE_270)) {
						rotate90(width, height);
						rotate90(height, width);
						rotate90(width, height);
					}
					else if (transposeType.equals(TransposeDescriptor.ROTATE_180)) {
						rotate90(width, height);
						rotate90(height, width);
					}
					else if (transposeType.equals(TransposeDescriptor.ROTATE_90)) {
						rotate90(width, height);
					}
					else if (transposeType.equals(TransposeDescriptor.FLIP_HORIZONTAL)) {
						flipHorizontal(width, height);
					}
					else if (transposeType.equals(TransposeDescriptor.FLIP_VERTICAL)) {
						flipVertical(width, height);
					}
				}
			}
		}
		
		setVisible(true);
	}
	
	/**
	 * The tool never consumes enter, exit, click or double-click events.
	 */
	public boolean mouseEntered(ImageDisplayPanel panel, int x, int y, int modifiers) {
		return false;
	}
	public boolean mouseExited(ImageDisplayPanel panel, int x, int y, int modifiers) {
		return false;
	}
	public boolean mousePressed(ImageDisplayPanel panel, int x, int y, int modifiers) {
		
		// Records the press position in image pixel coordinates so the first line drag has a
		// reference point.
		lastX = (x - panel.getOffsetX()) / panel.getZoomFactor();
		lastY = (y - panel.getOffsetY()) / panel.getZoomFactor();
		
		return mouseMoved(panel, x, y, modifiers);
	}
	public boolean mouseClicked(ImageDisplayPanel panel, int x, int y, int modifiers) {
		return false;
	}
	public boolean mouseDoubleClicked(ImageDisplayPanel panel, int x, int y, int modifiers) {
		return false;
	}
	// The second press of a double click is handled as a press.
	public boolean mouseDoublePressed(ImageDisplayPanel panel, int x, int y, int modifiers) {
		return mousePressed(panel, x, y, modifiers);
	}
	/**
	 * Ends an endpoint drag. Only the endpoint flags are cleared; the center and line flags stay
	 * until the next hover update. Returns true when an endpoint had been held.
	 */
	public boolean mouseReleased(ImageDisplayPanel panel, int x, int y, int modifiers) {
		
		if (!visible || !enabled) return false;
		
		boolean fPrevStartSelected = startSelected;
		boolean fPrevEndSelected = endSelected;
		
		startSelected = false;
		endSelected = false;
		
		if (startSelected != fPrevStartSelected || endSelected != fPrevEndSelected) {
			view.repaint();
		}
		
		cursor = EditTool.defaultCursor;
		
		return (fPrevStartSelected || fPrevEndSelected);
	}
	/**
	 * Refreshes the hover state and reports whether any part of the tool is under the pointer, so
	 * the caller can treat the event as consumed.
	 */
	public boolean mouseMoved(ImageDisplayPanel panel, int x, int y, int modifiers) {
		
		if (!visible || !enabled) return false;
		
		updateHover(panel, x, y);
		
		return (startSelected || endSelected || centerSelected || lineSelected);
	}
	public boolean mouseDragged(ImageDisplayPanel panel, int x, int y, int modifiers) {
		
		if (!visible || !enabled) return false;
		
		// Pointer position in image pixels, rounded to whole pixels.
		int pixelX = Math.round((x - panel.getOffsetX()) / panel.getZoomFactor());
		int pixelY = Math.round((y - panel.getOffsetY()) / panel.getZoomFactor());
		
		if (startSelected) {
			
			// rotate both
			double xA, yA, lengthA;
			// Unit vectors from the center to the held endpoint and to the pointer. y is negated
			// so angles grow counterclockwise on screen.
			xA = line.getX1() - center.getX();
			yA = -(line.getY1() - center.getY());
			lengthA = Math.sqrt(xA * xA + yA * yA);
			xA /= lengthA;
			yA /= lengthA;
			
			double xB, yB, lengthB;
			xB = pixelX - center.getX();
			yB = -(pixelY - center.getY());
			lengthB = Math.sqrt(xB * xB + yB * yB);
			xB /= lengthB;
			yB /= lengthB;
			
			double angleA = 0.0;
			double angleB = 0.0;
			
			// acos gives 0..pi; for a negative y the angle is mirrored to 2pi - a, which puts it
			// in 0..2pi.
			angleA = Math.acos(xA);
			if ((xA >= 0.0 && yA >= 0.0) || (xA <= 0.0 && yA >= 0.0)) {
				// as-is
			}
			else if (xA <= 0.0 && yA <= 0.0) {
				angleA = 2.0 * Math.PI - angleA;
			}
			else if (xA >= 0.0 && yA <= 0.0) {
				angleA = 2.0 * Math.PI - angleA;
			}
			
			angleB = Math.acos(xB);
			if ((xB >= 0.0 && yB >= 0.0) || (xB <= 0.0 && yB >= 0.0)) {
				// as-is
			}
			else if (xB <= 0.0 && yB <= 0.0) {
				angleB = 2.0 * Math.PI - angleB;
			}
			else if (xB >= 0.0 && yB <= 0.0) {
				angleB = 2.0 * Math.PI - angleB;
			}
			
			// Wraps the difference into -pi..pi so a drag across the 0 angle turns the short way.
			// Example: endpoint at 350 degrees and pointer at 10 degrees gives -340, which becomes
			// +20 degrees.
			double deltaAngle = angleB - angleA;
			
			if (deltaAngle > Math.PI) {
				deltaAngle -= 2.0 * Math.PI;
			}
			else if (deltaAngle < -Math.PI) {
				deltaAngle += 2.0 * Math.PI;
			}
			
			deltaAngle = deltaAngle / Math.PI * 180.0;
			
			// display component
			DisplayComponent display = view.getHost().getImagePanel().getDisplayComponent();
			vtkNeoImagePlaneWidget planeWidget1 = display.getPlaneWidget(view.getImageIndex());
			display.getPlaneWidget(plane.getImageIndex());
			// Rotation axis is the normal of the plane shown in `view`.
			double normal[] = planeWidget1.GetNormal();
			
			DicomImage dicomObject = view.getDisplayedImage();
			
			double centerX = dicomObject.getCenterX();
			double centerY = dicomObject.getCenterY();
			double centerZ = dicomObject.getCenterZ();
			
			// Converts the center from image pixels back to world coordinates, undoing the
			// projection in recomputeLines; this world point is the pivot of the rotation.
			double offsetRow = center.x * dicomObject.getPixelSpacingX(0,0);
			double offsetCol = center.y * dicomObject.getPixelSpacingY(0,0);
			
			double worldX = centerX + offsetRow * dicomObject.getRowX() + offsetCol * dicomObject.getColX();
			double worldY = centerY + offsetRow * dicomObject.getRowY() + offsetCol * dicomObject.getColY();
			double worldZ = centerZ + offsetRow * dicomObject.getRowZ() + offsetCol * dicomObject.getColZ();
			
			double origin[] = {worldX, worldY, worldZ};
			
			// also rotate the plane of the opposite side unless ALT is held
			if ((modifiers & InputEvent.ALT_DOWN_MASK) == 0) {
				int otherSide = 1 - getSide();
				display.setCropRegion(view.getPlane(otherSide).getPlane().getImageIndex(), normal, origin, -deltaAngle, false);
			}
			
			// This changes only the crop region; line and center in this object are not moved
			// here.
			display.setCropRegion(plane.getImageIndex(), normal, origin, -deltaAngle, true);
		}
		else if (endSelected) {
			// rotate both
			double xA, yA, lengthA;
			// Same rotation as for the start handle, measured from the end point instead.
			xA = line.getX2() - center.getX();
			yA = -(line.getY2() - center.getY());
			lengthA = Math.sqrt(xA * xA + yA * yA);
			xA /= lengthA;
			yA /= lengthA;
			
			double xB, yB, lengthB;
			xB = pixelX - center.getX();
			yB = -(pixelY - center.getY());
			lengthB = Math.sqrt(xB * xB + yB * yB);
			xB /= lengthB;
			yB /= lengthB;
			
			double angleA = 0.0;
			double angleB = 0.0;
			
			angleA = Math.acos(xA);
			if ((xA >= 0.0 && yA >= 0.0) || (xA <= 0.0 && yA >= 0.0)) {
				// as-is
			}
			else if (xA <= 0.0 && yA <= 0.0) {
				angleA = 2.0 * Math.PI - angleA;
			}
			else if (xA >= 0.0 && yA <= 0.0) {
				angleA = 2.0 * Math.PI - angleA;
			}
			
			angleB = Math.acos(xB);
			if ((xB >= 0.0 && yB >= 0.0) || (xB <= 0.0 && yB >= 0.0)) {
				// as-is
			}
			else if (xB <= 0.0 && yB <= 0.0) {
				angleB = 2.0 * Math.PI - angleB;
			}
			else if (xB >= 0.0 && yB <= 0.0) {
				angleB = 2.0 * Math.PI - angleB;
			}
			
			double deltaAngle = angleB - angleA;
			
			if (deltaAngle > Math.PI) {
				deltaAngle -= 2.0 * Math.PI;
			}
			else if (deltaAngle < -Math.PI) {
				deltaAngle += 2.0 * Math.PI;
			}
			
			deltaAngle = deltaAngle / Math.PI * 180.0;
			
			// display component
			DisplayComponent display = view.getHost().getImagePanel().getDisplayComponent();
			vtkNeoImagePlaneWidget planeWidget1 = display.getPlaneWidget(view.getImageIndex());
			display.getPlaneWidget(plane.getImageIndex());
			double normal[] = planeWidget1.GetNormal();
			
			DicomImage dicomObject = view.getDisplayedImage();
			
			double centerX = dicomObject.getCenterX();
			double centerY = dicomObject.getCenterY();
			double centerZ = dicomObject.getCenterZ();
			
			double offsetRow = center.x * dicomObject.getPixelSpacingX(0,0);
			double offsetCol = center.y * dicomObject.getPixelSpacingY(0,0);
			
			double worldX = centerX + offsetRow * dicomObject.getRowX() + offsetCol * dicomObject.getColX();
			double worldY = centerY + offsetRow * dicomObject.getRowY() + offsetCol * dicomObject.getColY();
			double worldZ = centerZ + offsetRow * dicomObject.getRowZ() + offsetCol * dicomObject.getColZ();
			
			double origin[] = {worldX, worldY, worldZ};
			
			// also rotate the plane of the opposite side unless ALT is held
			if ((modifiers & InputEvent.ALT_DOWN_MASK) == 0) {
				int otherSide = 1 - getSide();
				display.setCropRegion(view.getPlane(otherSide).getPlane().getImageIndex(), normal, origin, -deltaAngle, false);
			}
			
			display.setCropRegion(plane.getImageIndex(), normal, origin, -deltaAngle, true);
		}
		else if (centerSelected) {
			// move the center through the 3D cursor tool
			Cursor3DTool cursor3DTool = (Cursor3DTool)imageViewer.getWindowManager().getComponent("Cursor3D");
			if (cursor3DTool != null) {	
				cursor3DTool.onDrag(panel, x, y, modifiers);
			}
		}
		else if (lineSelected) {
			
			// translate the plane by the mouse movement
			double pixelDeltaX = (x - panel.getOffsetX()) / panel.getZoomFactor() - lastX;
			double pixelDeltaY = (y - panel.getOffsetY()) / panel.getZoomFactor() - lastY;
			
			DicomImage dicomObject = panel.getDisplayedImage();
			
			double widgetDeltaX = pixelDeltaX * dicomObject.getPixelSpacingX(0,0);
			double widgetDeltaY = pixelDeltaY * dicomObject.getPixelSpacingY(0,0);
			
			double worldDeltaX = widgetDeltaX * dicomObject.getRowX() + widgetDeltaY * dicomObject.getColX();
			double worldDeltaY = widgetDeltaX * dicomObject.getRowY() + widgetDeltaY * dicomObject.getColY();
			double worldDeltaZ = widgetDeltaX * dicomObject.getRowZ() + widgetDeltaY * dicomObject.getColZ();
					
			DisplayComponent display = ((MprDisplayPanel)panel).getHost().getImagePanel().getDisplayComponent();
			// The world delta is passed for the reslice plane's image index, and the update goes
			// to the display of the panel that received the event.
			display.setRange(plane.getImageIndex(), new double[] {worldDeltaX, worldDeltaY, worldDeltaZ});
		}
		
		if (!startSelected && !endSelected && !centerSelected && !lineSelected) {
			cursor = EditTool.defaultCursor;
		}
		else {
			cursor = EditTool.moveCursor;
		}
		
		// remember...
		lastX = (x - panel.getOffsetX()) / panel.getZoomFactor();
		lastY = (y - panel.getOffsetY()) / panel.getZoomFactor();
		
		return (startSelected || endSelected || centerSelected || lineSelected);
	}
	/**
	 * Hover runs first so lineSelected matches the pointer. CTRL plus the wheel over the line
	 * zooms the reslice plane one step: positive rotation passes false, negative passes true. A
	 * zero rotation is consumed without zooming.
	 */
	public boolean mouseWheelMoved(ImageDisplayPanel panel, int x, int y, int rotation, int modifiers) {
		
		updateHover(panel, x, y);
		
		if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0 && lineSelected) {
			if (rotation > 0) {
				plane.zoomByStep(false);
			}
			else if (rotation < 0) {
				plane.zoomByStep(true);
			}
			return true;
		}		
		return false;
	}
	
	/**
	 * Hit-tests the pointer in screen pixels and updates the hover flags, repaints only when a
	 * flag changes, and sets the cursor. Depends on startClip and endClip from the last draw.
	 */
	protected void updateHover(ImageDisplayPanel panel, int x, int y) {
		
		boolean prevStartSelected = startSelected;
		boolean prevEndSelected = endSelected;
		boolean prevCenterSelected = centerSelected;
		boolean prevLineSelected = lineSelected;
		
		// Endpoints and the center use a square tolerance of 10 screen pixels on each axis, not a
		// circular one.
		int minDistance = 10;
		
		startSelected = false;
		endSelected = false;
		centerSelected = false;
		lineSelected = false;
		
		int x0,y0,x1,y1;
		
		x0 = (int)Math.round(panel.getOffsetX() + startClip.x * panel.getZoomFactor());
		y0 = (int)Math.round(panel.getOffsetY() + startClip.y * panel.getZoomFactor());
		
		x1 = Math.abs(x0 - x);
		y1 = Math.abs(y0 - y);
		
		if (x1 <= minDistance && y1 <= minDistance) {
			startSelected = true;
		}
		
		x0 = (int)Math.round(panel.getOffsetX() + endClip.x * panel.getZoomFactor());
		y0 = (int)Math.round(panel.getOffsetY() + endClip.y * panel.getZoomFactor());
		
		x1 = Math.abs(x0 - x);
		y1 = Math.abs(y0 - y);
		
		if (x1 <= minDistance && y1 <= minDistance) {
			endSelected = true;
		}
		
		
		// The center is only hit-testable while snapped to the other tool's line.
		if(center != null && snapped) {
			x0 = (int)Math.round(panel.getOffsetX() + center.x * panel.getZoomFactor());
			y0 = (int)Math.round(panel.getOffsetY() + center.y * panel.getZoomFactor());
		
			x1 = Math.abs(x0 - x);
			y1 = Math.abs(y0 - y);
		
			if (x1 <= minDistance && y1 <= minDistance) {
				centerSelected = true;
			}
		}
		
		double vx, vy, length;
		// Unit direction of the line in image space; uniform zoom keeps the direction the same on
		// screen.
		vx = line.x2 - line.x1;
		vy = line.y2 - line.y1;
		length = Math.sqrt(vx * vx + vy * vy);
		vx /= length;
		vy /= length;
		
		double Mx, My, Ax, Ay, k, Mx0, My0, s;
		
		Mx = x;
		My = y;
		// Screen position of the unclipped line start, used as the anchor for the perpendicular
		// distance.
		Ax = (int)Math.round(panel.getOffsetX() + line.x1 * panel.getZoomFactor());
		Ay = (int)Math.round(panel.getOffsetY() + line.y1 * panel.getZoomFactor());
		
		// projection of the mouse position onto the line
		k = (vx * Mx - vx * Ax + vy * My - vy * Ay) / ( vx * vx + vy * vy );
		
		Mx0 = Ax + k * vx;
		My0 = Ay + k * vy;
		
		// Perpendicular distance from the pointer to the infinite line, so points beyond either
		// end of the segment also count as on the line.
		s = Math.sqrt((Mx0 - x) * (Mx0 - x) + (My0 - y) * (My0 - y));
		
		if (s < minDistance) {
			lineSelected = true;
		}
		
		if (startSelected != prevStartSelected || endSelected != prevEndSelected || 
				centerSelected != prevCenterSelected || lineSelected != prevLineSelected) {
			view.repaint();
		}
		
		if (!startSelected && !endSelected && !centerSelected && !lineSelected) {
			cursor = EditTool.defaultCursor;
		}
		else {
			cursor = EditTool.moveCursor;
		}
	}
}
