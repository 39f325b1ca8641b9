/*
 * Turns structured-report findings and measurement groups into a tree of overlay nodes on one
 * DICOM image, and paints them. setFinding and setFeature read each node's point, circle, ellipse
 * or closed polyline in image pixels. They then add child nodes for sub-findings and groups that
 * apply to the same image, build the label text and, once the image state is at least 1, apply its
 * orientation. At paint time draw and paintTree walk the tree, mapping image coordinates to the
 * screen as value times zoom plus the frame offset. paintOverlay shows the active node's label box
 * near the last mouse release, and the static paintLegend counts the image's markers into a strip
 * along the bottom. The rotate and flip methods rewrite the stored geometry and recurse through
 * the children, and release hit-tests the geometry before asking the PointMapper for a label
 * position.
 */
package app.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A node is either a finding (type 0) holding its own geometry, or a marker (type 1) with no
 * geometry of its own. A marker borrows its bounds, hit testing and cross position from the child
 * chosen by findPrimaryChild.
 */
public class CadMarker extends EditTool {
	
	public static int maxLimit = 5000;
	
	/**
	 * Values of type; most methods branch on exactly these two and do nothing for any other value
	 * given to the constructor, though setFinding and setFeature overwrite type anyway.
	 */
	private static final int TYPE_FINDING = 0;
	private static final int TYPE_MARKER = 1;
	
	protected int type = TYPE_FINDING;
	
    /**
     * Called by startDrag to unmap this node and by release to get the label position; when it is
     * null both calls are skipped.
     */
    protected PointMapper listener;
    
	/**
	 * finding is read for finding nodes and feature for marker nodes; getDataSource,
	 * getDisplayColor and buildText pick one by type.
	 */
	protected FindingNode finding = null;
	protected MeasurementGroup feature = null;
	
    /**
     * Single location from a POINT coordinate, in image pixels; paintPoint draws the symbol here,
     * and paintRelatedArrow uses the primary child's value for its cross.
     */
    protected Point2D.Float point = null;
	/**
	 * Frame of a CIRCLE or axis-aligned ELLIPSE region; paintShape prefers it over the polyline,
	 * while getBounds and hitTest prefer the path.
	 */
	protected Ellipse2D.Float circle = null;
	/**
	 * Vertices of a POLYLINE region, always ending on the starting vertex; path is rebuilt from
	 * them whenever they change.
	 */
	protected Point2D.Float points[] = null;
	protected GeneralPath path = null;
	
	/**
	 * Graphic type of the region coordinate, compared case-insensitively; it stays empty when no
	 * region was found.
	 */
	protected String shapeKind = "";
	
	/**
	 * Newline-separated label lines from buildText; labelX and labelY hold the position returned
	 * by the listener on the last successful release.
	 */
	protected String text = "";
	protected int labelX = 0;
	protected int labelY = 0;

	/**
	 * Shared by all instances and set through the static setters; getFindingIcon and
	 * getFeatureIcon choose among them and paintLegend reads their widths, so the chosen ones must
	 * be set before a legend is painted.
	 */
	public static Icon iconFindingPrimary = null;
	public static Icon iconFindingSecondary = null;
	public static Icon iconFindingDefault = null;

	public static Icon iconFeaturePrimary = null;
	public static Icon iconFeatureDefault = null;
	
	/**
	 * Screen position of the last release; paintOverlay anchors its label box 20 pixels to the
	 * right of and below it.
	 */
	protected int mouseX = 0;
	protected int mouseY = 0;
	
	/**
	 * Tree links filled by setFinding and setFeature; painting, activation and orientation changes
	 * all recurse through children.
	 */
	protected CadMarker parent = null;
	protected ArrayList<CadMarker> children = new ArrayList<CadMarker>();
	
	/**
	 * Geometry and text stay empty until setFinding or setFeature runs, and those reset type to
	 * match what they load.
	 */
	public CadMarker(DicomImage model, int type) {
		super(model);
		this.type = type;
	}
	
	/**
	 * Static, so the icon applies to every marker in the program; the same holds for the four
	 * setters that follow.
	 */
	public static void setIconFindingPrimary(Icon icon) {
		iconFindingPrimary = icon;
	}
	
	public static void setIconFindingSecondary(Icon icon) {
		iconFindingSecondary = icon;
	}
	
	public static void setIconFindingDefault(Icon icon) {
		iconFindingDefault = icon;
	}
	
	public static void setIconFeaturePrimary(Icon icon) {
		iconFeaturePrimary = icon;
	}
	
	public static void setIconFeatureDefault(Icon icon) {
		iconFeatureDefault = icon;
	}
	
	/**
	 * Geometry is deep-copied, so transforming the copy leaves this node untouched. Finding,
	 * feature, text and parent are shared, and the children list is a new list holding the same
	 * child nodes.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		CadMarker m = (CadMarker)super.clone();
		m.finding = finding;
		m.feature = feature;
		m.type = type;
		m.shapeKind = this.shapeKind;
		if(point != null) {
			m.point = (Point2D.Float)point.clone();
		}
		if(circle != null) {
			m.circle = (Ellipse2D.Float)circle.clone();
		}
		if(points != null) {
			m.points = new Point2D.Float[points.length];
			for(int i = 0; i < points.length; i++) {
				m.points[i] = (Point2D.Float)points[i].clone();
			}
		}
		else {
			m.points = null;
		}
		if(path != null) {
			m.path = (GeneralPath)path.clone();
		}
		else {
			m.path = null;
		}
		m.text = text;
		m.parent = parent;
		m.children = (ArrayList<CadMarker>)children.clone();
		return m;
	}

	/**
	 * Combines only with another CadMarker whose bounds lie wholly inside this one's. Missing
	 * bounds on either side, as for a point-only finding or a marker without a finding child,
	 * gives false. For example, bounds (0,0,100,100) contain (10,10,20,20) but not (90,90,20,20).
	 */
	@Override
	public boolean canCombine(EditTool tool) {
		if(!(tool instanceof CadMarker)) {
			return false;
		}
		CadMarker m = (CadMarker)tool;

		Rectangle2D b1 = getBounds();
		Rectangle2D b2 = m.getBounds();
		if((b1 != null) && (b2 != null)) {
			return b1.contains(b2);
		}
		
		return false;
	}
	
	/**
	 * Finding nodes prefer the polyline path, then the circle, and return null for a point-only
	 * finding. Marker nodes return the bounds of their primary child, which is always a finding
	 * node, or null when there is none.
	 */
	public Rectangle2D getBounds() {
		if(type == TYPE_FINDING) {
			if(path != null) {
				return path.getBounds2D();
			}
			else if(circle != null) {
				return circle.getBounds2D();
			}
		}
		else if(type == TYPE_MARKER) {
			CadMarker f = findPrimaryChild();
			if(f != null) {
				return f.getBounds();
			}
		}
		return null;
	}
	
	/**
	 * For feature types 0 and 1 the finding children are searched in the order finding type 0,
	 * then 2, then 1, so with children [marker, type 1 finding, type 2 finding] the type 2 finding
	 * wins. Any other feature type, or a null feature, takes the first finding child. Marker
	 * children are never returned, and the result is null for finding nodes or when no finding
	 * child matches.
	 */
	public CadMarker findPrimaryChild() {
		if(type == TYPE_MARKER) {
			if((feature != null) && ((feature.getFeatureType() == 0) || (feature.getFeatureType() == 1))) {
				// first look for a matching primary finding
				for(int j = 0; j < children.size(); j++) {
					if(children.get(j).getType() == TYPE_FINDING) {
						if(children.get(j).getFinding().getFindingType() == 0) {
							return children.get(j);
						}
					}
				}
				// then look for a matching secondary finding
				for(int j = 0; j < children.size(); j++) {
					if(children.get(j).getType() == TYPE_FINDING) {
						if(children.get(j).getFinding().getFindingType() == 2) {
							return children.get(j);
						}
					}
				}
				// then look for a matching other finding
				for(int j = 0; j < children.size(); j++) {
					if(children.get(j).getType() == TYPE_FINDING) {
						if(children.get(j).getFinding().getFindingType() == 1) {
							return children.get(j);
						}
					}
				}
			}
			else {
				for(int j = 0; j < children.size(); j++) {
					if(children.get(j).getType() == TYPE_FINDING) {
						return children.get(j);
					}
				}
			}
		}
		return null;
	}
	
	public int getType() {
		return type;
	}
	
	public Point2D.Float getPoint() {
		return point;
	}
	
    /**
     * Returns the finding's item for finding nodes and the feature's content for marker nodes, or
     * null when the matching source is missing.
     */
    public CodeItem getDataSource() {
    	CodeItem item = null;
    	if(getType() == TYPE_FINDING) {
    		if(getFinding() != null) {
    			item = getFinding().getItem();
    		}
    	}
    	else if(getType() == TYPE_MARKER) {
    		if(getFeature() != null) {
    			item = getFeature().getContent();
    		}
    	}
    	return item;
    }
	
	public FindingNode getFinding() {
		return finding;
	}
	
	public MeasurementGroup getFeature() {
		return feature;
	}
    
    public void setListener(PointMapper listener) {
    	this.listener = listener;
    }
    
    public void setParent(CadMarker parent) {
    	this.parent = parent;
    }
    
	/**
	 * Entry point for painting; it draws nothing while the model's shutter flag is off. Children
	 * are painted before this node, so its own shape and symbol lie on top. A finding node gives
	 * each child a full draw, including point symbols, whereas a marker node sends its children
	 * through paintTree, which paints outlines only. The north-arrow setting gates outlines and
	 * the markers setting gates symbols.
	 */
	@Override
	public void draw(Graphics2D graphics, Viewport viewport, Rectangle2D.Double totalFrameRect, Rectangle2D.Double imageRect, Rectangle2D.Double rect, double zoom, boolean thumbnail, DisplaySettings settings) {
		if(!model.isShutterOn()) {
			return;
		}

		if(type == TYPE_FINDING) {
			for(int j = 0; j < children.size(); j++) {
				children.get(j).draw(graphics, viewport, totalFrameRect, imageRect, rect, zoom, thumbnail, settings);
			}
			
			if(settings.isShowNorthArrow()) {
				paintShape(graphics, viewport, totalFrameRect, imageRect, rect, zoom, thumbnail, settings);
			}
			if(settings.isShowMarkers()) {
				paintPoint(graphics, viewport, totalFrameRect, imageRect, rect, zoom, thumbnail, settings);
			}
		}
		else if(type == TYPE_MARKER) {
			for(int j = 0; j < children.size(); j++) {
				children.get(j).paintTree(graphics, viewport, totalFrameRect, imageRect, rect, zoom, thumbnail, settings);
			}

			if(settings.isShowNorthArrow()) {
				paintSelf(graphics, viewport, totalFrameRect, imageRect, rect, zoom, thumbnail, settings);
			}
			if(settings.isShowMarkers()) {
				paintRelatedArrow(graphics, viewport, totalFrameRect, imageRect, rect, zoom, thumbnail, settings);
			}
		}
	}
	
	/**
	 * Outline-only pass: each node paints before its children, so descendants end up above
	 * ancestors; point symbols and related crosses are never drawn here.
	 */
	public void paintTree(Graphics2D graphics, Viewport viewport, Rectangle2D.Double totalFrameRect, Rectangle2D.Double imageRect, Rectangle2D.Double rect, double zoom, boolean thumbnail, DisplaySettings settings) {
		if(type == TYPE_FINDING) {
			if(settings.isShowNorthArrow()) {
				paintShape(graphics, viewport, totalFrameRect, imageRect, rect, zoom, thumbnail, settings);
			}
			
			for(int j = 0; j < children.size(); j++) {
				children.get(j).paintTree(graphics, viewport, totalFrameRect, imageRect, rect, zoom, thumbnail, settings);
			}
		}
		else if(type == TYPE_MARKER) {
			if(settings.isShowNorthArrow()) {
				paintSelf(graphics, viewport, totalFrameRect, imageRect, rect, zoom, thumbnail, settings);
			}

			for(int j = 0; j < children.size(); j++) {
				children.get(j).paintTree(graphics, viewport, totalFrameRect, imageRect, rect, zoom, thumbnail, settings);
			}
		}
	}

	/**
	 * Draws the circle or polyline as a two-pass outline, a wide dark-gray stroke under a narrow
	 * stroke in the display color, and restores the caller's color, font and stroke afterwards.
	 */
	public void paintShape(Graphics2D graphics, Viewport viewport, Rectangle2D.Double totalFrameRect, Rectangle2D.Double imageRect, Rectangle2D.Double rect, double zoom, boolean thumbnail, DisplaySettings settings) {
		Color c = graphics.getColor();
		Font f = graphics.getFont();
		Stroke s = graphics.getStroke();

		// ratio scales stroke widths by the height ratio of the two rectangles times 25.4/72. With
		// imageRect.height 720 and rect.height 360 the scale is 2 and the ratio about 0.706, so
		// the strokes become about 2.12 and 0.71 pixels, or 3.53 and 2.12 when active. Without
		// rect the ratio stays 1.
		double ratio = 1;
		float primaryLineWidth = settings.getThickStroke().getLineWidth();
		float secondaryLineWidth = settings.getThinStroke().getLineWidth()/2;
		
		if(rect != null) {
			double scale = imageRect.height/rect.height;
			ratio = scale * 25.4 / 72.0;
			
			// Thumbnails shrink strokes by a further 0.7 and never get the thicker active strokes
			// below.
			if(thumbnail) {
				ratio *= 0.7;
				primaryLineWidth = (float)(4*scale);
				secondaryLineWidth = (float)(1*scale);
			}
		}
		
		float strokeSize1 = (float)(3*ratio);
		float strokeSize2 = (float)(1*ratio);

		// Active nodes get 5- and 3-unit strokes instead of 3 and 1.
		if(active && !thumbnail) {
			strokeSize1 = (float)(5*ratio);
			strokeSize2 = (float)(3*ratio);
		}

		BasicStroke stroke1 = new BasicStroke(strokeSize1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		BasicStroke stroke2 = new BasicStroke(strokeSize2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

		Color displayColor = viewport.mapColor(getDisplayColor());
		
		if(circle != null) {
			// Image-pixel frame mapped to the screen as value times zoom plus the frame offset;
			// for example, x 40 at zoom 1.5 with offset 100 lands at 160.
			Ellipse2D.Float circleScaled = new Ellipse2D.Float((float)(circle.x * zoom + totalFrameRect.x), (float)(circle.y * zoom + totalFrameRect.y), (float)(circle.width * zoom), (float)(circle.height * zoom));
			graphics.setColor(viewport.mapColor(Color.DARK_GRAY));
			graphics.setStroke(stroke1);
			graphics.draw(circleScaled);
			graphics.setColor(displayColor);
			graphics.setStroke(stroke2);
			graphics.draw(circleScaled);
		}
		else if((points != null) && (shapeKind.equalsIgnoreCase("POLYLINE")) && (path != null)) {
			// The scale is concatenated after the translation, so it acts on the path first: each
			// vertex becomes vertex times zoom plus offset, matching the circle mapping above.
			AffineTransform t = AffineTransform.getTranslateInstance(totalFrameRect.x, totalFrameRect.y);
			t.scale(zoom, zoom);
			GeneralPath scaledPath = (GeneralPath)path.createTransformedShape(t);
			graphics.setColor(viewport.mapColor(Color.DARK_GRAY));
			graphics.setStroke(stroke1);
			graphics.draw(scaledPath);
			graphics.setColor(displayColor);
			graphics.setStroke(stroke2);
			graphics.draw(scaledPath);
		}
		else if((points != null) && (shapeKind.equalsIgnoreCase("POINT") || shapeKind.equalsIgnoreCase("MULTIPOINT"))) {
			for(int j = 1; j < points.length; j++) {
				drawDot(graphics, viewport, (float)(points[j].x * zoom + totalFrameRect.x), (float)(points[j].y * zoom + totalFrameRect.y), secondaryLineWidth, strokeSize1, strokeSize2, displayColor);
			}
		}
		
		graphics.setColor(c);
		graphics.setFont(f);
		graphics.setStroke(s);
	}
	
	/**
	 * Chooses the symbol by finding type: a triangle for type 2, an eight-armed star for type 0,
	 * and a dot for type 1 and every other type. The triangle and star are sized by the thick
	 * stroke width, the dot by half the thin stroke width. s1 and s2 are the under- and
	 * over-stroke widths, 5 and 3 times ratio, or 7 and 5 when active outside thumbnails. A
	 * non-null point implies finding was set, since only setFinding and clone assign both.
	 */
	private void paintPoint(Graphics2D graphics, Viewport viewport, Rectangle2D.Double totalFrameRect, Rectangle2D.Double imageRect, Rectangle2D.Double rect, double zoom, boolean thumbnail, DisplaySettings settings) {
		Color displayColor = viewport.mapColor(getDisplayColor());
		
		if(point != null) {
			float x = (float)(point.x * zoom + totalFrameRect.x);
			float y = (float)(point.y * zoom + totalFrameRect.y);

			double ratio = 1;
			float primaryLineWidth = settings.getThickStroke().getLineWidth();
			float secondaryLineWidth = settings.getThinStroke().getLineWidth()/2;
			
			if(rect != null) {
				double scale = imageRect.height/rect.height;
				ratio = scale * 25.4 / 72.0;
				
				if(thumbnail) {
					ratio *= 0.7;
					primaryLineWidth = (float)(4*scale);
					secondaryLineWidth = (float)(1*scale);
				}
			}

			float s1 = (float)(5*ratio);
			float s2 = (float)(3*ratio);
			
			if(active && !thumbnail) {
				s1 = (float)(7*ratio);
				s2 = (float)(5*ratio);
			}
			
			if(finding.getFindingType() == 2) {
				drawTriangle(graphics, viewport, x, y, primaryLineWidth, s1, s2, displayColor);
			}
			else if(finding.getFindingType() == 0) {
				drawX(graphics, viewport, x, y, primaryLineWidth, s1, s2, displayColor);
			}
			else if(finding.getFindingType() == 1) {
				drawDot(graphics, viewport, x, y, secondaryLineWidth, s1, s2, displayColor);
			}
			else {
				drawDot(graphics, viewport, x, y, secondaryLineWidth, s1, s2, displayColor);
			}
		}
	}
	
	public void paintSelf(Graphics2D graphics, Viewport viewport, Rectangle2D.Double totalFrameRect, Rectangle2D.Double imageRect, Rectangle2D.Double rect, double zoom, boolean thumbnail, DisplaySettings settings) {
	}
	
	/**
	 * Only a marker whose feature has type 0 shows anything: a cross at the primary child's point,
	 * sized like paintPoint's symbols. A primary child with a region but no point gets no cross.
	 */
	private void paintRelatedArrow(Graphics2D graphics, Viewport viewport, Rectangle2D.Double totalFrameRect, Rectangle2D.Double imageRect, Rectangle2D.Double rect, double zoom, boolean thumbnail, DisplaySettings settings) {
		Color displayColor = getDisplayColor();
		
		CadMarker f = findPrimaryChild();
		
		if((f != null) && (f.getPoint() != null)) {
			double ratio = 1;
			float primaryLineWidth = settings.getThickStroke().getLineWidth();
			float secondaryLineWidth = settings.getThinStroke().getLineWidth()/2;
			
			if(rect != null) {
				double scale = imageRect.height/rect.height;
				ratio = scale * 25.4 / 72.0;
				
				if(thumbnail) {
					ratio *= 0.7;
					primaryLineWidth = (float)(4*scale);
					secondaryLineWidth = (float)(1*scale);
				}
			}

			float s1 = (float)(5*ratio);
			float s2 = (float)(3*ratio);
			
			if(active && !thumbnail) {
				s1 = (float)(7*ratio);
				s2 = (float)(5*ratio);
			}
			
			if((feature != null) && (feature.getFeatureType() == 0)) {
				drawCross(graphics, viewport, (float)(f.getPoint().x * zoom + totalFrameRect.x), (float)(f.getPoint().y * zoom + totalFrameRect.y), primaryLineWidth, s1, s2, displayColor);
			}
		}
	}
	
    /**
     * Draws a plus sign centred on (x, y) whose arms span primaryLineWidth in total, first in
     * black with the wide stroke, then in the display color with the narrow stroke, which leaves a
     * dark rim. Coordinates are truncated to int, so a width of 10 at x 100.7 spans 95 to 105.
     */
    private static void drawCross(Graphics2D graphics, Viewport viewport, float x, float y, float primaryLineWidth, float strokeSize1, float strokeSize2, Color displayColor) {
		Color c = graphics.getColor();
		Font f = graphics.getFont();
		Stroke saveStroke = graphics.getStroke();
		
		BasicStroke stroke2 = new BasicStroke(strokeSize2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		
		graphics.setStroke(new BasicStroke(strokeSize1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		graphics.setColor(viewport.mapColor(Color.BLACK));
		graphics.drawLine((int)(x - primaryLineWidth/2), (int)(y), (int)(x + primaryLineWidth/2), (int)(y));
		graphics.drawLine((int)(x), (int)(y - primaryLineWidth/2), (int)(x), (int)(y + primaryLineWidth/2));

		graphics.setStroke(stroke2);
		graphics.setColor(displayColor);
		graphics.drawLine((int)(x - primaryLineWidth/2), (int)(y), (int)(x + primaryLineWidth/2), (int)(y));
		graphics.drawLine((int)(x), (int)(y - primaryLineWidth/2), (int)(x), (int)(y + primaryLineWidth/2));

		graphics.setColor(c);
		graphics.setFont(f);
		graphics.setStroke(saveStroke);
    }

    /**
     * Upward-pointing triangle whose base lies primaryLineWidth/2 below the centre and whose apex
     * lies the same distance above. The wide black outline goes first; the fill and narrow outline
     * in the display color then cover its inner half.
     */
    private static void drawTriangle(Graphics2D graphics, Viewport viewport, float x, float y, float primaryLineWidth, float strokeSize1, float strokeSize2, Color displayColor) {
		Color c = graphics.getColor();
		Font f = graphics.getFont();
		Stroke saveStroke = graphics.getStroke();
		
		BasicStroke stroke2 = new BasicStroke(strokeSize2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		BasicStroke stroke1 = new BasicStroke(strokeSize1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    	
		Polygon polygon = new Polygon();
		polygon.addPoint((int)(x - primaryLineWidth/2), (int)(y + primaryLineWidth/2));
		polygon.addPoint((int)(x + primaryLineWidth/2), (int)(y + primaryLineWidth/2));
		polygon.addPoint((int)(x), (int)(y - primaryLineWidth/2));

		graphics.setStroke(stroke1);
		graphics.setColor(viewport.mapColor(Color.BLACK));
		graphics.drawPolygon(polygon);
		
		graphics.setStroke(stroke2);
		graphics.setColor(displayColor);
		graphics.fillPolygon(polygon);
		graphics.drawPolygon(polygon);
    	
		graphics.setColor(c);
		graphics.setFont(f);
		graphics.setStroke(saveStroke);
    }
    
    /**
     * Eight-armed star: horizontal and vertical arms of half-length primaryLineWidth/2, plus two
     * diagonals, each drawn black-wide and then color-narrow.
     */
    private static void drawX(Graphics2D graphics, Viewport viewport, float x, float y, float primaryLineWidth, float strokeSize1, float strokeSize2, Color displayColor) {
		Color c = graphics.getColor();
		Font f = graphics.getFont();
		Stroke saveStroke = graphics.getStroke();
    	
		BasicStroke stroke2 = new BasicStroke(strokeSize2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		BasicStroke stroke1 = new BasicStroke(strokeSize1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		
		// Each diagonal offset is the half-length times cos 45°, so the diagonal arms reach the
		// same radius as the straight ones: for width 10 the offset is about 3.54, and the
		// diagonal end lies 5 units from the centre.
		float lineSegmentLength = (float)(primaryLineWidth/2 * Math.cos(Math.PI/4));

		graphics.setStroke(stroke1);
		graphics.setColor(viewport.mapColor(Color.BLACK));
		graphics.drawLine((int)(x - primaryLineWidth/2), (int)(y), (int)(x + primaryLineWidth/2), (int)(y));
		graphics.drawLine((int)(x), (int)(y - primaryLineWidth/2), (int)(x), (int)(y + primaryLineWidth/2));
		graphics.drawLine((int)(x - lineSegmentLength), (int)(y - lineSegmentLength), (int)(x + lineSegmentLength), (int)(y + lineSegmentLength));
		graphics.drawLine((int)(x + lineSegmentLength), (int)(y - lineSegmentLength), (int)(x - lineSegmentLength), (int)(y + lineSegmentLength));

		graphics.setStroke(stroke2);
		graphics.setColor(displayColor);
		graphics.drawLine((int)(x - primaryLineWidth/2), (int)(y), (int)(x + primaryLineWidth/2), (int)(y));
		graphics.drawLine((int)(x), (int)(y - primaryLineWidth/2), (int)(x), (int)(y + primaryLineWidth/2));
		graphics.drawLine((int)(x - lineSegmentLength), (int)(y - lineSegmentLength), (int)(x + lineSegmentLength), (int)(y + lineSegmentLength));
		graphics.drawLine((int)(x + lineSegmentLength), (int)(y - lineSegmentLength), (int)(x - lineSegmentLength), (int)(y + lineSegmentLength));

		graphics.setColor(c);
		graphics.setFont(f);
		graphics.setStroke(saveStroke);
    }

    /**
     * Fills a disc of diameter primaryLineWidth centred on (x, y) in the display color only;
     * unlike the other symbols it has no dark rim, and the stroke widths do not affect a fill.
     */
    private static void drawDot(Graphics2D graphics, Viewport viewport, float x, float y, float primaryLineWidth, float strokeSize1, float strokeSize2, Color displayColor) {
		Color c = graphics.getColor();
		Font f = graphics.getFont();
		Stroke saveStroke = graphics.getStroke();

		BasicStroke stroke2 = new BasicStroke(strokeSize2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		BasicStroke stroke1 = new BasicStroke(strokeSize1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

		Ellipse2D.Float dot = new Ellipse2D.Float((float)(x - primaryLineWidth/2), (float)(y - primaryLineWidth/2), (float)(primaryLineWidth), (float)(primaryLineWidth));

		graphics.setStroke(stroke2);
		graphics.setColor(displayColor);
		graphics.fill(dot);

		graphics.setColor(c);
		graphics.setFont(f);
		graphics.setStroke(saveStroke);
    }

	/**
	 * Draws the label box only for an active node outside thumbnails with non-empty text;
	 * otherwise the graphics are left untouched. A marker node lists its own lines first and then
	 * each child's lines, each child block in that child's color under a gray separator.
	 */
	@Override
	public void paintOverlay(Graphics2D graphics, Viewport viewport, Rectangle2D.Double totalFrameRect, Rectangle2D.Double imageRect, Rectangle2D.Double rect, double zoom, boolean thumbnail, DisplaySettings settings) {
		if((text == null) || text.isEmpty()) {
			return;
		}
		Color c = graphics.getColor();
		Font f = graphics.getFont();
		Stroke saveStroke = graphics.getStroke();
		
		Color displayColor = getDisplayColor();

		graphics.setColor(displayColor);
		
		if(active && !thumbnail) {
			Font textFont = null;
			if(thumbnail) {
				textFont = new Font("Dialog", Font.BOLD, 11);
			}
			else {
				textFont = settings.getFont().deriveFont(Font.BOLD);
			}
			
			// Font size scales by the same 25.4/72 ratio as the strokes and is truncated to whole
			// points, exactly as in paintLegend.
			if(rect != null) {
				double ratio = (double)((imageRect.height/rect.height));
				ratio = ratio * 25.4 / 72d;
				textFont = textFont.deriveFont((float)((int)(textFont.getSize() * ratio)));
			}
			
			FontMetrics fm = graphics.getFontMetrics(textFont);

			graphics.setFont(textFont);

			String token = "";
			int width = 0;
			int height = 0;
			// StringTokenizer drops empty tokens, so blank lines from doubled newlines are neither
			// counted nor drawn; height counts lines, not pixels.
			StringTokenizer st = new StringTokenizer(text, "\n");
			Vector v = new Vector();
			while(st.hasMoreTokens()) {
				token = st.nextToken();
				v.addElement(token);
				width = Math.max(width, fm.stringWidth(token));
				height++;
			}
			
			// Child lines are only measured here, widening the box and adding to the line count;
			// they are drawn after this node's lines below.
			if(getType() == TYPE_MARKER) {
				for(int j = 0; j < children.size(); j++) {
					st = new StringTokenizer(children.get(j).getText(), "\n");
					while(st.hasMoreTokens()) {
						token = st.nextToken();
						width = Math.max(width, fm.stringWidth(token));
						height++;
					}
				}
			}
			
			final int x = mouseX + 20;
			final int y = mouseY + 20;

			int lineHeight = fm.getAscent() + fm.getDescent();
			// The box is the widest line plus 6 pixels on each side, and line count times line
			// height plus 4 pixels top and bottom; three lines of height 15 give 53 pixels.
			int heightSize = lineHeight * height;

			int rectPadding = 4;
			int textPadding = 6;
			
			Rectangle r = new Rectangle(x, y, width + textPadding*2, heightSize + rectPadding*2);
			int offsetX = x;
			int offsetY = y;
			
			// keep the label box inside the image area
			if(r.x < imageRect.x) {
				double offset = imageRect.x - r.x;
				r.x += offset;
				offsetX += offset;
			}
			// The right edge is checked after the left, so a box wider than the image ends flush
			// with the right edge and overflows on the left. offsetX and offsetY move in step with
			// the box, so the text stays inside it.
			if((r.x + r.width) > (imageRect.x + imageRect.width)) {
				double offset = (r.x + r.width) - (imageRect.x + imageRect.width);
				r.x -= offset;
				offsetX -= offset;
			}
			if(r.y < imageRect.y) {
				double offset = imageRect.y - r.y;
				r.y += offset;
				offsetY += offset;
			}
			if((r.y + r.height) > (imageRect.y + imageRect.height)) {
				double offset = (r.y + r.height) - (imageRect.y + imageRect.height);
				r.y -= offset;
				offsetY -= offset;
			}

			graphics.setColor(new Color(50, 50, 50, 190));
			graphics.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);
			
			graphics.setColor(Color.LIGHT_GRAY);
			graphics.drawRoundRect(r.x, r.y, r.width, r.height, 8, 8);
			
			int realX = offsetX + textPadding;
			// The first baseline sits one ascent below the top padding; each later line moves down
			// by ascent plus descent.
			int realY = offsetY + rectPadding + fm.getAscent();
			
			graphics.setColor(displayColor);
			Enumeration e = v.elements();
			while(e.hasMoreElements()) {
				graphics.drawString((String)e.nextElement(), realX, realY);
				realY += lineHeight;
			}
			
			if(getType() == TYPE_MARKER) {
				for(int j = 0; j < children.size(); j++) {
					graphics.setColor(Color.LIGHT_GRAY);
					// Before each child's block, a separator is drawn at the top of that block's
					// first text line, across the full padded box width.
					graphics.drawLine(realX - textPadding, realY - fm.getAscent(), realX + width + textPadding, realY - fm.getAscent());
					
					graphics.setColor(children.get(j).getDisplayColor());
					st = new StringTokenizer(children.get(j).getText(), "\n");
					while(st.hasMoreTokens()) {
						token = st.nextToken();
						graphics.drawString(token, realX, realY);
						realY += lineHeight;
					}
				}
			}
		}
		
		graphics.setColor(c);
		graphics.setFont(f);
		graphics.setStroke(saveStroke);
	}
	
	/**
	 * Draws a strip along the bottom of the image counting three kinds of node. Crosses count
	 * marker nodes with feature type 0, triangles count findings of type 2, and stars count
	 * findings of type 0, in the colors getDisplayColor gives those types. It returns early for a
	 * null model, when reservedHeight is set, when either the inner-border or neighbors setting is
	 * off, or while the shutter flag is off. Only nodes in the roi lists are counted, not their
	 * children, and every entry is cast to CadMarker, so those lists must hold only CadMarker
	 * instances.
	 */
	public static void paintLegend(DicomImage model, Graphics2D graphics, Viewport viewport, Rectangle2D.Double totalFrameRect, Rectangle2D.Double imageRect, Rectangle2D.Double rect, double zoom, boolean thumbnail, boolean reservedHeight, DisplaySettings settings) {
		if(model == null) {
			return;
		}

		if(reservedHeight) {
			return;
		}
		
		if(!settings.isShowInnerBorder() || !settings.isShowNeighbors()) {
			return;
		}
		
		if(!model.isShutterOn()) {
			return;
		}
		
		int bulletCount = 0;
		int triangleCount = 0;
		int redXCount = 0;

		// a multi-frame image whose series holds one image per frame: count the markers of every image in the series
		boolean runThrough = false;
		DicomObject dicomObject = model.getDataset();
		Series series = model.getSeries();
		if((dicomObject.getNumberOfFrames() > 1) && (series.getImageCount() == dicomObject.getNumberOfFrames())) {
			runThrough = true;
			
			// Each image in the series contributes its own roi list, and the title below switches
			// to the series wording.
			for(DicomImage im : (Vector<DicomImage>)series.getImages()) {
				ArrayList rois = im.getRois();
				if(rois != null) {
					for(int j = 0; j < rois.size(); j++) {
						if((((CadMarker)rois.get(j)).getType() == TYPE_MARKER) && (((CadMarker)rois.get(j)).getFeature() != null) && (((CadMarker)rois.get(j)).getFeature().getFeatureType() == 0)) {
							bulletCount++;
						}
						else if((((CadMarker)rois.get(j)).getType() == TYPE_FINDING) && (((CadMarker)rois.get(j)).getFinding() != null) && (((CadMarker)rois.get(j)).getFinding().getFindingType() == 2)) {
							triangleCount++;
						}
						else if((((CadMarker)rois.get(j)).getType() == TYPE_FINDING) && (((CadMarker)rois.get(j)).getFinding() != null) && (((CadMarker)rois.get(j)).getFinding().getFindingType() == 0)) {
							redXCount++;
						}
					}
				}
			}
		}
		else {
			// Otherwise only this image's nodes are counted, and the title keeps the image
			// wording.
			ArrayList rois = model.getRois();
			if(rois != null) {
				for(int j = 0; j < rois.size(); j++) {
					if((((CadMarker)rois.get(j)).getType() == TYPE_MARKER) && (((CadMarker)rois.get(j)).getFeature() != null) && (((CadMarker)rois.get(j)).getFeature().getFeatureType() == 0)) {
						bulletCount++;
					}
					else if((((CadMarker)rois.get(j)).getType() == TYPE_FINDING) && (((CadMarker)rois.get(j)).getFinding() != null) && (((CadMarker)rois.get(j)).getFinding().getFindingType() == 2)) {
						triangleCount++;
					}
					else if((((CadMarker)rois.get(j)).getType() == TYPE_FINDING) && (((CadMarker)rois.get(j)).getFinding() != null) && (((CadMarker)rois.get(j)).getFinding().getFindingType() == 0)) {
						redXCount++;
					}
				}
			}
		}
		
		Color c = graphics.getColor();
		Font f = graphics.getFont();
		Stroke saveStroke = graphics.getStroke();

		Font baseFont = null;
		if(reservedHeight) {
			baseFont = new Font("Dialog", Font.BOLD, 11);
		}
		else {
			baseFont = settings.getFont().deriveFont(Font.BOLD);
		}
	
		Icon iconFinding = getFindingIcon(model);
		Icon iconMarker = getFeatureIcon(model);

		double ratio = 1;
		float primaryLineWidth = settings.getThickStroke().getLineWidth();
		float secondaryLineWidth = settings.getThinStroke().getLineWidth()/2;
		
		// textSize is the wider icon's width; it feeds the row height and leaves room for the two
		// icons after the title.
		int textSize = Math.max(iconFinding.getIconWidth(), iconMarker.getIconWidth());

		if(rect != null) {
			double ratio2 = (imageRect.height/rect.height);
			ratio = (ratio2 * 25.4) / 72d;

	        // Font size follows the height-ratio scaling and is truncated to whole points: size 12
	        // with a height ratio of 2 gives 12 × 2 × 25.4 / 72 ≈ 8.47, so 8.
	        baseFont = baseFont.deriveFont((float)((int)(baseFont.getSize() * ((25.4 * (imageRect.height/rect.height)) / 72d))));

			if(reservedHeight) {
				ratio *= 0.7;
				primaryLineWidth = (float)(4*ratio2);
				secondaryLineWidth = (float)(1*ratio2);
			}
		}
		
		FontMetrics fm = graphics.getFontMetrics(baseFont);

		graphics.setFont(baseFont);

		float strokeSize1 = (float)(5*ratio);
		float strokeSize2 = (float)(3*ratio);
		
		int pointExtra = 0;
		// Row height is the largest of the font's line height, 1.4 times the thick stroke width
		// and 1.3 times the icon width. Line height 15, width 10 and icon 16 give 15, 14 and 20,
		// so 20, and the strip is 28 pixels tall with padding.
		int textHeight = Math.max(fm.getAscent() + fm.getDescent(), (int)(primaryLineWidth*1.4));
		textHeight = Math.max(textHeight, (int)(textSize*1.3));
		
		String text = Messages.getPrimaryLogger().getString("cadMarkers.legendTitle.onImage");
		if(runThrough) {
			text = Messages.getPrimaryLogger().getString("cadMarkers.legendTitle.onSeries");
		}
		
		// The title pill reserves 2.75 icon widths after the text; the icons start 0.5 and 1.75
		// widths past the text, so the second ends exactly at the reserved edge.
		int titleWidth = (int)(fm.stringWidth(text) + (textSize * 2.75));
		int maxWidth = Math.max(pointExtra, titleWidth);
		String bullet = "   =   " + bulletCount;
		int bulletWidth = (int)primaryLineWidth + fm.stringWidth(bullet);
		maxWidth = Math.max(maxWidth, bulletWidth);
		String triangle = "   =   " + triangleCount;
		int triangleWidth = (int)primaryLineWidth + fm.stringWidth(triangle);
		maxWidth = Math.max(maxWidth, triangleWidth);
		String redX = "   =   " + redXCount;
		int redXWidth = (int)primaryLineWidth + fm.stringWidth(redX);
		maxWidth = Math.max(maxWidth, redXWidth);

		int padding = 4;
		int paddingR = 4;
		int paddingL = 8 + pointExtra;
		int height = textHeight * 1 + paddingR * 2;
		
		// The strip sits 4 pixels in from the image's left and bottom edges.
		final int x = (int)(imageRect.x + padding);
		final int y = (int)((imageRect.y + imageRect.height) - height - padding);
		
		// Reserves the strip height plus both paddings on the viewport; the background spans the
		// image width minus the paddings and the viewport's reserved width.
		viewport.reserveHeight(padding * 2 + height);
		
		int strX = x + paddingL;
		// strY is the vertical centre of the strip; text baselines go half an ascent below it to
		// centre the glyphs, and symbols are centred on it.
		int strY = y + (height/2);
	
		Rectangle r = new Rectangle(x, y, (int)(imageRect.width - (padding * 2) - viewport.getReservedWidth()), height);
		
		graphics.setColor(new Color(50, 50, 50, 190));
		graphics.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);

		graphics.setColor(Color.LIGHT_GRAY);
		graphics.fillRoundRect(x, y, titleWidth + paddingL * 2, height, 8, 8);
		graphics.setColor(Color.DARK_GRAY);

		graphics.drawString(text, strX, strY + (fm.getAscent()/2));
		
		int legendWidth = fm.stringWidth(text);
		
		int icon1X = (int)(strX + legendWidth + (textSize * 0.5));
		int icon1Y = (int)(strY - (textSize/2f));
		int icon2X = (int)(strX + legendWidth + (textSize * 1.75));
		int icon2Y = (int)(strY - (textSize/2f));
		
		iconFinding.paintIcon(null, graphics, icon1X, icon1Y);
		iconMarker.paintIcon(null, graphics, icon2X, icon2Y);
		
		// The first item starts just past the title pill plus one thick stroke width; after each
		// item modX advances by that item's width plus 1.5 stroke widths.
		int modX = (int)(strX + (titleWidth + paddingL * 2 + (primaryLineWidth * 1.0f)));
		int modY = strY;
		
		graphics.setColor(Color.LIGHT_GRAY);
		graphics.drawRoundRect(r.x, r.y, r.width, r.height, 8, 8);
		graphics.setColor(getOrangeColor());
		
		// Each symbol is centred half a stroke width left of its count text and drawn in the
		// graphics color set just above.
		drawCross(graphics, viewport, modX - (primaryLineWidth/2), modY, primaryLineWidth, strokeSize1, strokeSize2, graphics.getColor());

		graphics.drawString(bullet, modX, strY + (fm.getAscent()/2));
		
		modX += (bulletWidth + (primaryLineWidth * 1.5));

		graphics.setColor(getLightGreenColor());
		
		drawTriangle(graphics, viewport, modX - (primaryLineWidth/2), modY, primaryLineWidth, strokeSize1, strokeSize2, graphics.getColor());

		graphics.drawString(triangle, modX, strY + (fm.getAscent()/2));

		modX += (triangleWidth + (primaryLineWidth * 1.5));
	
		graphics.setColor(getCyanColor());
		
		drawX(graphics, viewport, modX - (primaryLineWidth/2), modY, primaryLineWidth, strokeSize1, strokeSize2, graphics.getColor());

		graphics.drawString(redX, modX, strY + (fm.getAscent()/2));

		modX += (redXWidth + (primaryLineWidth * 1.5));

		graphics.setColor(c);
		graphics.setFont(f);
		graphics.setStroke(saveStroke);
	}

	/**
	 * Finding nodes test the screen point against their geometry; marker nodes defer to the
	 * primary child and return false when there is none. Screen coordinates are converted to image
	 * pixels with rounding: x 250 with left 50 at zoom 2 gives 100.5, so 100.
	 */
	@Override
	public boolean hitTest(int x, int y, int totalLeft, int totalTop, double zoom) {
		boolean hit = false;
		if(type == TYPE_FINDING) {
			int imageX = (int)(((x - totalLeft) / zoom) + 0.5);
			int imageY = (int)(((y - totalTop) / zoom) + 0.5);
			final int size = 6;
			if(path != null) {
				// Paths and circles are tested with a 6-pixel image-space square around the point
				// against the shape's interior, so a click inside a closed outline also hits.
				hit = path.intersects(imageX - (size/2), imageY - (size/2), size, size);
			}
			else if(circle != null) {
				hit = circle.intersects(imageX - (size/2), imageY - (size/2), size, size);
			}
			else if(point != null) {
				// Point findings use a fixed 4-pixel screen radius around the zoomed position, so
				// the target size does not change with zoom.
				final int radius = 4;
				Ellipse2D.Float circle = new Ellipse2D.Float((float)((point.x * zoom) + totalLeft - radius), (float)((point.y * zoom) + totalTop - radius), radius*2, radius*2);
				hit = circle.contains(x, y);
			}
		}
		else if(type == TYPE_MARKER) {
			CadMarker f = findPrimaryChild();
			if(f != null) {
				hit = f.hitTest(x, y, totalLeft, totalTop, zoom);
			}
		}
		return hit;
	}

	/**
	 * Activation spreads down the whole tree, so the thicker strokes apply to every descendant.
	 */
	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		for(int j = 0; j < children.size(); j++) {
			children.get(j).setActive(active);
		}
	}
	
    /**
     * Loads a finding's geometry, children and text, turning this into a finding node. An unusable
     * coordinate sets enabled and returns at once, so such a node gets no children and no text.
     * That covers a point of another type or without exactly two values, and a region without
     * data, of the wrong length or of an unhandled type.
     */
    public void setFinding(FindingNode finding) {
		this.finding = finding;
		type = TYPE_FINDING;

        GraphicContentItem shape = ObservationGroup.findPointScoord(finding.getItem());
        if(shape != null) {
        	if(!shape.getGraphicType().equalsIgnoreCase("POINT")) {
        		enabled = true;
        		return;
        	}
 	   		float shapeData[] = shape.getGraphicData();
 	   		if(shapeData == null) {
 	   			enabled = true;
 	   			return;
 	   		}
 	   		if(shapeData.length != 2) {
 	   			enabled = true;
 	   			return;
 	   		}
 	   		// Point graphic data is an x, y pair in image pixels.
 	   		point = new Point2D.Float(shapeData[0], shapeData[1]);
        }

        shape = ObservationGroup.findRegionScoord(finding.getItem());
        if(shape != null) {
	   		float shapeData[] = shape.getGraphicData();
	   		if(shapeData == null) {
	   			enabled = true;
	   			return;
	   		}
	        // shapeKind is kept even if the region turns out to be unusable below.
	        shapeKind = shape.getGraphicType();
	        Point2D.Float origin = null;
	        Point2D.Float radius = null;
	        double rad = 0;
	        if(shapeKind.equalsIgnoreCase("CIRCLE")) {
	        	if(shapeData.length != 4) {
	    			enabled = true;
	    			return;
	    		}
				// CIRCLE data is the centre followed by a point on the circumference; for example,
				// centre (100,100) and edge (110,100) give radius 10 and the frame (90, 90, 20,
				// 20).
				origin = new Point2D.Float(shapeData[0], shapeData[1]);
				radius = new Point2D.Float(shapeData[2], shapeData[3]);
				rad = origin.distance(radius);
				
				circle = new Ellipse2D.Float((float)(origin.x - rad), (float)(origin.y - rad), (float)(rad * 2), (float)(rad * 2));
	        }
	        else if(shapeKind.equalsIgnoreCase("ELLIPSE")) {
	        	if(shapeData.length != 8) {
	    			enabled = true;
	    			return;
	    		}
	        	Point2D.Float a1 = null;
	        	Point2D.Float a2 = null;
	        	Point2D.Float b1 = null;
	        	Point2D.Float b2 = null;
	        	double aRad = 0;
	        	double bRad = 0;
	            // ELLIPSE data is two axis end-point pairs, and only axes parallel to the image
	            // edges set a size. A horizontal first axis gives the width and the second the
	            // height, a vertical one the reverse, and the frame starts at the smaller
	            // coordinate of each. For any other orientation w and h stay 0. For example, a1
	            // (10,50), a2 (90,50), b1 (50,30) and b2 (50,70) give the frame (10, 30, 80, 40).
	            a1 = new Point2D.Float(shapeData[0], shapeData[1]);
	            a2 = new Point2D.Float(shapeData[2], shapeData[3]);
	            b1 = new Point2D.Float(shapeData[4], shapeData[5]);
	            b2 = new Point2D.Float(shapeData[6], shapeData[7]);
	            if(a1 != null) {
		        	aRad = a1.distance(a2);
		        	bRad = b1.distance(b2);
		        	Point2D.Float rect = new Point2D.Float();
		        	float w = 0;
		        	float h = 0;
		            if(a1.y == a2.y) {
		            	if(a1.x < a2.x) {
		            		rect.x = a1.x;
		            	}
		            	else {
		            		rect.x = a2.x;
		            	}
		            	if(b1.y < b2.y) {
		            		rect.y = b1.y;
		            	}
		            	else {
		            		rect.y = b2.y;
		            	}
			        	w = (float)aRad;
			        	h = (float)bRad;
		            }
		            else if(a1.x == a2.x) {
		            	if(a1.y < a2.y) {
		            		rect.y = a1.y;
		            	}
		            	else {
		            		rect.y = a2.y;
		            	}
		            	if(b1.x < b2.x) {
		            		rect.x = b1.x;
		            	}
		            	else {
		            		rect.x = b2.x;
		            	}
			        	w = (float)bRad;
			        	h = (float)aRad;
		            }
		            
					circle = new Ellipse2D.Float((float)(rect.x), (float)(rect.y), (float)(w), (float)(h));
	            }
	        }
	        else if(shapeKind.equalsIgnoreCase("POLYLINE")) {
	        	// POLYLINE data is x, y pairs, and an odd count is rejected. If the last pair
	        	// differs from the first, one extra slot holds the first vertex again, so six
	        	// values (three vertices) become four points, and that slot shares the first
	        	// vertex's object.
	        	if(shapeData.length % 2 != 0) {
	    			enabled = true;
	    			return;
	    		}
	        	boolean same = false;
	        	if((shapeData[0] == shapeData[shapeData.length - 2]) && (shapeData[1] == shapeData[shapeData.length - 1])) {
	        		same = true;
	        	}
	        	int size = shapeData.length/2;
	        	if(same) {
	        		points = new Point2D.Float[size];
	        	}
	        	else {
	        		points = new Point2D.Float[size+1];
	        	}
	    		for(int j = 0; j < size; j++) {
	    			points[j] = new Point2D.Float();
	    			points[j].x = shapeData[j*2];
	    			points[j].y = shapeData[(j*2)+1];
	    		}
	    		// close the outline if it is open
	    		if(!same) {
	    			points[size] = points[0];
	    		}

	    		path = buildPath();
	        }
	        else {
	        	enabled = true;
	        	return;
	        }
        }
	    
	    // Sub-findings that reference this image become finding children through setFinding;
	    // measurement groups accepted for this image become marker children through setFeature, so
	    // the whole subtree is built here.
	    ArrayList findings = finding.getChildren();
	    for(int j = 0; j < findings.size(); j++) {
	    	if(((FindingNode)findings.get(j)).referencesImage(model)) {
	    		CadMarker f = new CadMarker(model, TYPE_FINDING);
	    		f.setParent(this);
	    		f.setFinding((FindingNode)findings.get(j));
	    		children.add(f);
	    	}
	    }

	    ArrayList markers = finding.getMarkers();
	    for(int j = 0; j < markers.size(); j++) {
	    	if(((MeasurementGroup)markers.get(j)).acceptAny(model)) {
	    		CadMarker f = new CadMarker(model, TYPE_MARKER);
	    		f.setParent(this);
	    		f.setFeature((MeasurementGroup)markers.get(j));
	    		children.add(f);
	    	}
	    }
	    
	    // Text is built after the children exist; enabled is set on this full path as well as on
	    // the early returns above.
	    buildText();

	    enabled = true;
	    
	    // Orientation is applied only once the model state reaches 1; onOpen repeats the same
	    // check.
	    if(model.getState() >= 1) {
	    	updateOrientation();
	    }
    }
    
    /**
     * Turns this into a marker node: measurement items that reference this image become finding
     * children, and child groups accepted for it become marker children, each recursing. Every
     * measurement item is cast to FindingNode. Text and orientation then follow as in setFinding.
     */
    public void setFeature(MeasurementGroup feature) {
		this.feature = feature;
		type = TYPE_MARKER;

	    ArrayList types = feature.getMeasurementItems();
	    for(int j = 0; j < types.size(); j++) {
	    	if(((FindingNode)types.get(j)).referencesImage(model)) {
	    		CadMarker f = new CadMarker(model, TYPE_FINDING);
	    		f.setParent(this);
	    		f.setFinding((FindingNode)types.get(j));
	    		children.add(f);
	    	}
	    }
	    
	    ArrayList markers = feature.getChildGroups();
	    for(int j = 0; j < markers.size(); j++) {
	    	if(((MeasurementGroup)markers.get(j)).acceptAny(model)) {
	    		CadMarker f = new CadMarker(model, TYPE_MARKER);
	    		f.setParent(this);
	    		f.setFeature((MeasurementGroup)markers.get(j));
	    		children.add(f);
	    	}
	    }
	    
		buildText();
		
	    enabled = true;
	    
	    if(model.getState() >= 1) {
	    	updateOrientation();
	    }
	}
    
    /**
     * Connects the vertices in order with straight segments; closure comes from the repeated first
     * vertex, not from closePath. It returns null unless shapeKind is POLYLINE and needs points to
     * be set.
     */
    private GeneralPath buildPath() {
       	GeneralPath path = null;
       	if(shapeKind.equalsIgnoreCase("POLYLINE")) {
       		path = new GeneralPath();
	        for(int j = 0; j < points.length; j++) {
	           	if(j == 0) {
	           		path.moveTo(points[j].x, points[j].y);
	           	}
	           	else {
	           		path.lineTo(points[j].x, points[j].y);
	           	}
	        }
       	}
        return path;
    }
	
	/**
	 * Checks the state of this node's own model, not the argument.
	 */
	@Override
	public void onOpen(DicomImage model) {
		if(this.model.getState() >= 1) {
			updateOrientation();
		}
	}
	
	// rotates the geometry by a quarter turn inside a frame of the given size
	@Override
	public void rotateLeft(int frameWidth, int frameHeight) {
		if(circle != null) {
			float tmp = frameHeight - 1 - circle.y - (circle.height - 1);
			circle.setFrame(tmp, circle.x, circle.height, circle.width);
		}
		if(points != null) {
			// Each vertex gets a new object rather than being changed in place. This matters
			// because a closed outline stores its first vertex object twice, and an in-place
			// change would move it twice.
			for(int j = 0; j < points.length; j++) {
				Point2D.Float p = new Point2D.Float();
	    		p.x = frameHeight - 1 - points[j].y;
	    		p.y = points[j].x;
	    		points[j] = p;
			}

    		path = buildPath();
		}
		if(point != null) {
			Point2D.Float p = new Point2D.Float();
    		p.x = frameHeight - 1 - point.y;
    		p.y = point.x;
    		point = p;
		}
		if(children != null) {
			for(int j = 0; j < children.size(); j++) {
				children.get(j).rotateLeft(frameWidth, frameHeight);
			}
		}
	}
	
	// rotates the geometry by a quarter turn the other way inside a frame of the given size
	@Override
	public void rotateRight(int frameWidth, int frameHeight) {
		if(circle != null) {
			float tmp = frameWidth - 1 - circle.x - (circle.width - 1);
			circle.setFrame(circle.y, tmp, circle.height, circle.width);
		}
		if(points != null) {
			for(int j = 0; j < points.length; j++) {
				Point2D.Float p = new Point2D.Float();
	    		p.x = points[j].y;
	    		p.y = frameWidth - 1 - points[j].x;
	    		points[j] = p;
			}

    		path = buildPath();
		}
		if(point != null) {
			Point2D.Float p = new Point2D.Float();
    		p.x = point.y;
    		p.y = frameWidth - 1 - point.x;
    		point = p;
		}
		if(children != null) {
			for(int j = 0; j < children.size(); j++) {
				children.get(j).rotateRight(frameWidth, frameHeight);
			}
		}
	}
	
	// mirrors the geometry horizontally
	@Override
	public void flipHorizontal(int frameWidth, int frameHeight) {
		if(circle != null) {
			float tmp = frameWidth - 1 - circle.x - (circle.width - 1);
			circle.setFrame(tmp, circle.y, circle.width, circle.height);
		}
		if(points != null) {
			for(int j = 0; j < points.length; j++) {
				Point2D.Float p = new Point2D.Float();
	    		p.x = frameWidth - 1 - points[j].x;
	    		p.y = points[j].y;
	    		points[j] = p;
			}

    		path = buildPath();
		}
		if(point != null) {
			Point2D.Float p = new Point2D.Float();
    		p.x = frameWidth - 1 - point.x;
    		p.y = point.y;
    		point = p;
		}
		if(children != null) {
			for(int j = 0; j < children.size(); j++) {
				children.get(j).flipHorizontal(frameWidth, frameHeight);
			}
		}
	}
	
	// mirrors the geometry vertically
	@Override
	public void flipVertical(int frameWidth, int frameHeight) {
		if(circle != null) {
			float tmp = frameHeight - 1 - circle.y - (circle.height - 1);
			circle.setFrame(circle.x, tmp, circle.width, circle.height);
		}
		if(points != null) {
			for(int j = 0; j < points.length; j++) {
				Point2D.Float p = new Point2D.Float();
	    		p.x = points[j].x;
	    		p.y = frameHeight - 1 - points[j].y;
	    		points[j] = p;
			}

    		path = buildPath();
		}
		if(point != null) {
			Point2D.Float p = new Point2D.Float();
    		p.x = point.x;
    		p.y = frameHeight - 1 - point.y;
    		point = p;
		}
		if(children != null) {
			for(int j = 0; j < children.size(); j++) {
				children.get(j).flipVertical(frameWidth, frameHeight);
			}
		}
	}
	
	/**
	 * A single click that hits this node asks the listener to unmap it; the method always returns
	 * false, leaving the drag unclaimed.
	 */
	@Override
	public boolean startDrag(int x, int y, int offX, int offY, int button, int clicks, double zoom, JPanel panel) {
		if(clicks == 1) {
			if(hitTest(x, y, offX, offY, zoom)) {
				if(listener != null) {
					listener.unmapPoint(this);
				}
			}
		}
		return false;
	}
	
	/**
	 * Presses and drags return false and change nothing.
	 */
	@Override
	public boolean press(int x, int y, int offX, int offY, int button, double zoom, JPanel panel) {
		return false;
	}
	
	@Override
	public boolean drag(int x, int y, int offX, int offY, int button, double zoom, JPanel panel) {
		return false;
	}
	
	/**
	 * The mouse position is stored before the hit test, so the overlay box follows every release,
	 * hit or not. A hit with a listener stores the mapped label point and returns true.
	 */
	@Override
	public boolean release(int x, int y, int offX, int offY, int button, double zoom, JPanel panel) {
		mouseX = x;
		mouseY = y;
		if(hitTest(x, y, offX, offY, zoom)) {
			if(listener != null) {
				Point p = listener.mapPoint(this);
				labelX = p.x;
				labelY = p.y;
				return true;
			}
		}
		return false;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * Picks the primary icon for two specific VOI LUT labels, the secondary icon for two others,
	 * and the default for the rest; the label is compared with equals, so it must not be null.
	 */
	public static Icon getFindingIcon(DicomImage model) {
		Icon iconFinding;
		
		String vLabel = model.getVoiLutLabel();
		if(vLabel.equals("111241") || vLabel.equals("111242")) {
			iconFinding = iconFindingPrimary;
		}
		else if(vLabel.equals("111243") || vLabel.equals("111244")) {
			iconFinding = iconFindingSecondary;
		}
		else {
			iconFinding = iconFindingDefault;
		}
		return iconFinding;
	}
	
	/**
	 * Three specific labels select the primary feature icon; every other label selects the
	 * default.
	 */
	public static Icon getFeatureIcon(DicomImage model) {
		Icon iconFeature;
		
		String vLabel = model.getVoiLutLabel();
		if(vLabel.equals("111241") || vLabel.equals("111243") || vLabel.equals("111245")) {
			iconFeature = iconFeaturePrimary;
		}
		else {
			iconFeature = iconFeatureDefault;
		}
		return iconFeature;
	}

	/**
	 * Palette shared by getDisplayColor and paintLegend.
	 */
	public static Color getDefaultColor() {
		return Color.YELLOW;
	}

	public static Color getCyanColor() {
		return Color.CYAN;
	}

	public static Color getOrangeBrightColor() {
		return Color.ORANGE.brighter();
	}

	public static Color getLightGreenColor() {
		return new Color(228, 254, 126);
	}

	public static Color getLavenderColor() {
		return new Color(255, 192, 255);
	}

	public static Color getPinkColor() {
		return Color.PINK;
	}

	public static Color getPinkBrightColor() {
		return Color.PINK.brighter();
	}

	public static Color getOrangeColor() {
		return Color.ORANGE;
	}
	
	/**
	 * Finding types 0 to 5 map to cyan, bright orange, light green, pink, bright pink and
	 * lavender. Marker nodes with feature type 0 are orange, and everything else, including a
	 * missing finding or feature, is yellow.
	 */
	protected Color getDisplayColor() {
		Color displayColor = getDefaultColor();
        if(type == TYPE_FINDING) {
			if(finding != null) {
				if(finding.getFindingType() == 0) {
					displayColor = getCyanColor();
				}
				else if(finding.getFindingType() == 1) {
					displayColor = getOrangeBrightColor();
				}
				else if(finding.getFindingType() == 2) {
					displayColor = getLightGreenColor();
				}
				else if(finding.getFindingType() == 5) {
					displayColor = getLavenderColor();
				}
				else if(finding.getFindingType() == 3) {
					displayColor = getPinkColor();
				}
				else if(finding.getFindingType() == 4) {
					displayColor = getPinkBrightColor();
				}
			}
		}
        else if(type == TYPE_MARKER) {
            if((feature != null) && (feature.getFeatureType() == 0)) {
                displayColor = getOrangeColor();
            }
        }
        return displayColor;
	}
	
	/**
	 * Rebuilds text from scratch as "label: value" lines, with labels looked up from Messages by
	 * key. Optional rows are skipped when their value is empty, and the last row has no trailing
	 * newline. Finding types outside 0 to 5 leave text empty, which suppresses the overlay.
	 */
	protected void buildText() {
		text = "";
        if((type == TYPE_MARKER) && (feature != null)) {
            text += Messages.getPrimaryLogger().getString("cadMarkers.featureType") + ": " + feature.getFeatureLabel() + "\n";
            if(!feature.getDerivationType().isEmpty()) {
                text += Messages.getPrimaryLogger().getString("cadMarkers.compositeType") + ": " + feature.getDerivationType() + "\n";
            }
            if(!feature.getMeasurementType().isEmpty()) {
                text += Messages.getPrimaryLogger().getString("cadMarkers.scopeOfFeature") + ": " + feature.getMeasurementType() + "\n";
            }
            if(!feature.getFeatureName().isEmpty()) {
                // The algorithm row follows the pattern "X, v1.2 [D]" for name X, value 1.2 and
                // description D.
                text += Messages.getPrimaryLogger().getString("cadMarkers.algorithm") + ": " + feature.getFeatureName() + ", v" + feature.getFeatureValue() + " [" + feature.getFeatureDescription() + "]\n";
            }
            if(!feature.getFeatureUnit().isEmpty()) {
                text += Messages.getPrimaryLogger().getString("cadMarkers.certOfFeat") + ": " + feature.getFeatureUnit();
            }
        } 
        else if((type == TYPE_FINDING) && (finding != null)) {
            if(finding.getFindingType() == 0) {
                text += Messages.getPrimaryLogger().getString("cadMarkers.findingType") + ": " + finding.getFindingName() + "\n";
                if(!finding.getFirstText().isEmpty()) {
                	// Findings use the same pattern with the first, third and second texts, in
                	// that order.
                	text += Messages.getPrimaryLogger().getString("cadMarkers.algorithm") + ": " + finding.getFirstText() + ", v" + finding.getThirdText() + " [" + finding.getSecondText() + "]\n";
                }
                if(!finding.getMeasureOne().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.certOfFinding") + ": " + finding.getMeasureOne() + "\n";
                }
                if(!finding.getMeasureFour().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.longAxis") + ": " + finding.getMeasureFour() + "\n";
                }
                if(!finding.getMeasureTwo().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.distFromNipple") + ": " + finding.getMeasureTwo() + "\n";
                }
                if(!finding.getMeasureThree().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.distFromChestwall") + ": " + finding.getMeasureThree() + "\n";
                }
                if(!finding.getMeasureFive().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.density") + ": " + finding.getMeasureFive() + "\n";
                }
                if(!finding.getMeasureSeven().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.degrOfSpiculation") + ": " + finding.getMeasureSeven();
                }
            }
            else if(finding.getFindingType() == 2) {
				// Type 2 counts the collected items under the fixed concept whose code has the
				// scheme and value checked below; the count row is always added, even when it is
				// 0.
				ArrayList measurements = new ArrayList();
				finding.getItem().collectByConcept(measurements, "111059", "DCM", true);
 		        int cCount = 0;
				for(int j = 0; j < measurements.size(); j++) {
					ConceptCode c = ((CodeItem)measurements.get(j)).getConceptCode();
					if(c != null) {
						if(c.getCodingScheme().equals("SRT")) {
							if(c.getCodeValue().equals("F-01776")) {
								cCount++;
							}
						}
					}
				}
                
                text += Messages.getPrimaryLogger().getString("cadMarkers.findingType") + ": " + finding.getFindingName() + "\n";
                if(!finding.getFirstText().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.algorithm") + ": " + finding.getFirstText() + ", v" + finding.getThirdText() + " [" + finding.getSecondText() + "]\n";
                }
                if(!finding.getMeasureOne().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.certOfFinding") + ": " + finding.getMeasureOne() + "\n";
                }
                if(!finding.getMeasureFour().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.longAxis") + ": " + finding.getMeasureFour() + "\n";
                }
                if(!finding.getMeasureTwo().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.distFromNipple") + ": " + finding.getMeasureTwo() + "\n";
                }
                if(!finding.getMeasureThree().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.distFromChestwall") + ": " + finding.getMeasureThree() + "\n";
                }
                if(!finding.getMeasureSix().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.contrast") + ": " + finding.getMeasureSix() + "\n";
                }
                text += Messages.getPrimaryLogger().getString("cadMarkers.numOfCalcif") + ": " + cCount;
            }
            else if(finding.getFindingType() == 1) {
                text += Messages.getPrimaryLogger().getString("cadMarkers.findingType") + ": " + finding.getFindingName() + "\n";
                if(!finding.getFirstText().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.algorithm") + ": " + finding.getFirstText() + ", v" + finding.getThirdText() + " [" + finding.getSecondText() + "]\n";
                }
                if(!finding.getMeasureOne().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.certOfFinding") + ": " + finding.getMeasureOne() + "\n";
                }
                if(!finding.getMeasureFour().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.longAxis") + ": " + finding.getMeasureFour() + "\n";
                }
                if(!finding.getMeasureTwo().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.distFromNipple") + ": " + finding.getMeasureTwo() + "\n";
                }
                if(!finding.getMeasureThree().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.distFromChestwall") + ": " + finding.getMeasureThree();
                }
            }
            else if(finding.getFindingType() == 3) {
	           	// Types 3, 4 and 5 show only the finding name and the optional algorithm row.
	           	text += Messages.getPrimaryLogger().getString("cadMarkers.findingType") + ": " + finding.getFindingName() + "\n";
                if(!finding.getFirstText().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.algorithm") + ": " + finding.getFirstText() + ", v" + finding.getThirdText() + " [" + finding.getSecondText() + "]";
                }
            }
            else if(finding.getFindingType() == 4) {
	           	text += Messages.getPrimaryLogger().getString("cadMarkers.findingType") + ": " + finding.getFindingName() + "\n";
                if(!finding.getFirstText().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.algorithm") + ": " + finding.getFirstText() + ", v" + finding.getThirdText() + " [" + finding.getSecondText() + "]";
                }
            }
            else if(finding.getFindingType() == 5) {
	           	text += Messages.getPrimaryLogger().getString("cadMarkers.findingType") + ": " + finding.getFindingName() + "\n";
                if(!finding.getFirstText().isEmpty()) {
                	text += Messages.getPrimaryLogger().getString("cadMarkers.algorithm") + ": " + finding.getFirstText() + ", v" + finding.getThirdText() + " [" + finding.getSecondText() + "]";
                }
            }
        }
	}
	
	/**
	 * Reads the model's transform list and rendered size into the inherited fields, then passes
	 * them on to applyTransforms.
	 */
	protected void updateOrientation() {
        this.transforms = model.getTransformOps();
        this.width = model.getRenderedImage().getWidth();
        this.height = model.getRenderedImage().getHeight();
        
        // undo the quarter-turn rotations so width and height refer to the unrotated frame
    	for(int j = transforms.size() - 1; j >= 0; j--) {
    		String transform = (String)transforms.get(j);
    		// Each quarter turn swaps width and height, so a 600 × 400 rendering with one R_90
    		// gives 400 × 600, while two turns cancel out; other entries leave the size alone.
    		if(transform.equalsIgnoreCase("R_90")) {
               	int t = width;
                width = height;
                height = t;
    		}
    		else if(transform.equalsIgnoreCase("R_270")) {
                int t = width;
                width = height;
                height = t;
    		}
    	}
    	
        applyTransforms();
	}
}
