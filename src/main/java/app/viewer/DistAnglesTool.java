package app.viewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Measurement made of several line segments (A, B, C, ...): the length of each segment and the
 * angles between every pair of segments, or only between the pairs that cross.
 */
public class DistAnglesTool extends EditTool {

    /** One segment, its calibrated length in mm (-1 when the image has no usable spacing). */
    public static class Segment {
        protected Line2D.Double line;
        protected String name;
        /**
         * -1 until computeDistances finds the same positive spacing at both ends.
         */
        protected double length = -1;
        protected ArrayList<Angle> angles = new ArrayList<Angle>();

        public Segment(String name, Line2D.Double line) {
            this.name = name;
            this.line = line;
        }

        public ArrayList<Angle> getAngles() {
            return angles;
        }

        public double getLength() {
            return length;
        }

        public String getName() {
            return name;
        }
    }

    /** The angle between the owning segment and another one, in degrees, and its supplement. */
    public static class Angle {
        protected Segment segment;
        protected double firstAngle;
        protected double secondAngle;

        public Angle(Segment segment, double firstAngle) {
            this.segment = segment;
            this.firstAngle = firstAngle;
            // The supplement of the angle: 60 degrees gives 120.
            this.secondAngle = 180.0 - firstAngle;
        }

        public double getFirstAngle() {
            return firstAngle;
        }

        public double getSecondAngle() {
            return secondAngle;
        }

        public Segment getSegment() {
            return segment;
        }
    }

    protected ArrayList<Segment> segments = new ArrayList<Segment>();
    /** Segments to draw before the measurement is complete; -1 until the middle button ends it. */
    protected int segmentCount = -1;
    protected boolean intersectAnglesOnly = false;
    /** Segment end being moved: segment index * 2 + end, or -1. */
    protected int dragHandle = -1;

    public DistAnglesTool(DicomImage model) {
        super(model);
        name = "MEAS_DISTANDANGLES";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The lines are cloned so the copy and the original never move the same Line2D. The angles
        // are rebuilt rather than copied, because each Angle points at a Segment of its own list.
        DistAnglesTool t = (DistAnglesTool) super.clone();
        t.segments = new ArrayList<Segment>();
        for (Segment s : segments)
            t.segments.add(new Segment(s.name, (Line2D.Double) s.line.clone()));
        t.computeDistances();
        return t;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    public void setIntersectAnglesOnly(boolean intersectAnglesOnly) {
        this.intersectAnglesOnly = intersectAnglesOnly;
        // Recomputed at once, so the angle lists follow the new rule without waiting for a drag.
        computeDistances();
    }

    public void setIntersAnglesOnly(boolean intersectAnglesOnly) {
        setIntersectAnglesOnly(intersectAnglesOnly);
    }

    public boolean isIntersAnglesOnly() {
        return intersectAnglesOnly;
    }

    public ArrayList<Segment> getSegments() {
        return segments;
    }

    /**
     * Drops the segments beyond a set count, then recomputes lengths and angles in untransformed
     * image coordinates.
     */
    public void computeDistances() {
        // Only a positive count trims segments; -1 keeps them all.
        while (segmentCount > 0 && segments.size() > segmentCount)
            segments.remove(segments.size() - 1);

        // Lengths and angles use untransformed image coordinates, where the pixel spacing applies.
        // applyTransforms below must always follow, or the lines stay untransformed.
        applyInverseTransforms();
        for (Segment s : segments) {
            s.angles.clear();
            double sx1 = model.getPixelSpacingX((int) s.line.x1, (int) s.line.y1);
            double sy1 = model.getPixelSpacingY((int) s.line.x1, (int) s.line.y1);
            double sx2 = model.getPixelSpacingX((int) s.line.x2, (int) s.line.y2);
            double sy2 = model.getPixelSpacingY((int) s.line.x2, (int) s.line.y2);
            // A length needs the same positive spacing at both ends. A 30 by 40 px segment at 0.5
            // mm per pixel is hypot(15, 20) = 25 mm.
            if ((sx1 == sx2) && (sy1 == sy2) && (sx1 > 0) && (sy1 > 0))
                s.length = Math.hypot((s.line.x2 - s.line.x1) * sx1, (s.line.y2 - s.line.y1) * sy1);
            else
                s.length = -1;
        }
        for (int i = 0; i < segments.size(); i++) {
            // Each pair is visited once, and its angle is stored on both segments.
            for (int j = i + 1; j < segments.size(); j++) {
                Line2D.Double a = segments.get(i).line;
                Line2D.Double b = segments.get(j).line;
                if (intersectAnglesOnly && !a.intersectsLine(b))
                    continue;
                double angle = angleBetween(a, b);
                segments.get(i).angles.add(new Angle(segments.get(j), angle));
                segments.get(j).angles.add(new Angle(segments.get(i), angle));
            }
        }
        applyTransforms();
        refresh();
    }

    /** Angle between the directions of two segments, 0 to 180 degrees, with the pixel spacing applied. */
    private double angleBetween(Line2D.Double a, Line2D.Double b) {
        // The spacing at a's first end applies to both lines. A non-positive spacing falls back to
        // 1, so the angle is measured in pixels.
        double sx = model.getPixelSpacingX((int) a.x1, (int) a.y1);
        double sy = model.getPixelSpacingY((int) a.x1, (int) a.y1);
        if ((sx <= 0) || (sy <= 0)) {
            sx = 1;
            sy = 1;
        }
        double ax = (a.x2 - a.x1) * sx, ay = (a.y2 - a.y1) * sy;
        double bx = (b.x2 - b.x1) * sx, by = (b.y2 - b.y1) * sy;
        double n = Math.hypot(ax, ay) * Math.hypot(bx, by);
        // A zero-length segment has no direction. It returns 0 instead of dividing by zero.
        if (n == 0)
            return 0;
        // Rounding can push the cosine slightly past ±1, where acos gives NaN. Perpendicular
        // segments give 90.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, ((ax * bx) + (ay * by)) / n))));
    }

    @Override
    public void update() {
        computeDistances();
    }

    private Line2D.Double toScreen(Line2D.Double l, double zoom, double dx, double dy) {
        // Image to screen is zoom then offset; startDrag and drag use the reverse, (x - dx) /
        // zoom.
        return new Line2D.Double((l.x1 * zoom) + dx, (l.y1 * zoom) + dy, (l.x2 * zoom) + dx, (l.y2 * zoom) + dy);
    }

    @Override
    public boolean hitTest(int x, int y, int dx, int dy, double zoom) {
        // A handleSize square centred on the pointer.
        Rectangle2D.Double hit = new Rectangle2D.Double(x - (handleSize / 2), y - (handleSize / 2), handleSize, handleSize);
        for (Segment s : segments)
            if (toScreen(s.line, zoom, dx, dy).intersects(hit))
                return true;
        return false;
    }

    /** Index of the segment end under (x, y) in screen coordinates, or -1. */
    private int findHandle(int x, int y, int dx, int dy, double zoom) {
        for (int i = 0; i < segments.size(); i++) {
            Line2D.Double l = toScreen(segments.get(i).line, zoom, dx, dy);
            // The first end wins over the second, and lower segments win where handles overlap.
            if (isNear(x, y, l.x1, l.y1, handleSize / 2))
                return i * 2;
            if (isNear(x, y, l.x2, l.y2, handleSize / 2))
                return (i * 2) + 1;
        }
        return -1;
    }

    @Override
    public void draw(Graphics2D g2, Viewport viewport, Rectangle2D.Double rect, Rectangle2D.Double rcc,
        Rectangle2D.Double paper, double zoom, boolean print, DisplaySettings ds) {
        Color oldColor = g2.getColor();
        Font oldFont = g2.getFont();
        g2.setFont(oldFont.deriveFont(Font.BOLD));

        for (Segment s : segments) {
            Line2D.Double l = toScreen(s.line, zoom, rect.getX(), rect.getY());
            g2.setColor(Color.YELLOW);
            g2.draw(l);
            g2.setColor(Color.RED);
            // A red copy one pixel off the yellow line keeps the segment visible on any
            // background.
            g2.drawLine((int) l.x1 + 1, (int) l.y1 + 1, (int) l.x2 + 1, (int) l.y2 + 1);
            g2.setColor(Color.CYAN);
            g2.drawString(s.name, (int) ((l.x1 + l.x2) / 2) + handleSize, (int) ((l.y1 + l.y2) / 2) - handleSize);

            // Handles show only while the measurement is active and not fixed, and never on print.
            if (active && !print && !fixed) {
                g2.setColor(Color.RED);
                g2.drawRect((int) l.x1 - (handleSize / 2), (int) l.y1 - (handleSize / 2), handleSize, handleSize);
                g2.drawRect((int) l.x2 - (handleSize / 2), (int) l.y2 - (handleSize / 2), handleSize, handleSize);
            }
        }

        // The colour and font are put back for whatever draws next with the same Graphics2D.
        g2.setColor(oldColor);
        g2.setFont(oldFont);
    }

    /** Moves every segment by (mx, my), limited so that all ends stay inside the image. */
    private void translateClamped(double mx, double my) {
        RenderedImage image = model.getRenderedImage();
        for (Segment s : segments) {
            // The move is limited by every segment, so the whole measurement moves as one without
            // changing shape. An end at x = 3 limits a leftward move to -3.
            mx = Math.max(mx, -Math.min(s.line.x1, s.line.x2));
            mx = Math.min(mx, image.getWidth() - Math.max(s.line.x1, s.line.x2));
            my = Math.max(my, -Math.min(s.line.y1, s.line.y2));
            my = Math.min(my, image.getHeight() - Math.max(s.line.y1, s.line.y2));
        }
        for (Segment s : segments)
            translateLine(s.line, mx, my);
    }

    /** Sets one end of the segment of the handle, clamped to the image. */
    private void moveHandle(int handle, double x, double y) {
        RenderedImage image = model.getRenderedImage();
        // An end may lie on the image edge itself: 0 to width inclusive.
        x = Math.max(0, Math.min(image.getWidth(), x));
        y = Math.max(0, Math.min(image.getHeight(), y));
        // handle / 2 is the segment and handle % 2 the end. Handle 5 moves the second end of
        // segment 2.
        Line2D.Double l = segments.get(handle / 2).line;
        if ((handle % 2) == 0)
            l.setLine(x, y, l.x2, l.y2);
        else
            l.setLine(l.x1, l.y1, x, y);
    }

    /**
     * Mouse press. While the measurement is drawn, the left button starts a new segment and the
     * middle button (button 2) ends a measurement with no set count; true means complete.
     */
    @Override
    public boolean startDrag(int x, int y, int dx, int dy, int buttons, int button, double zoom, JPanel panel) {
        double ix = (x - dx) / zoom;
        double iy = (y - dy) / zoom;
        // enabled stays false while the measurement is being drawn.
        if (!enabled) {
            cursor = crosshairCursor;
            if (button == 2) {
                // With no segments drawn, the middle button ends nothing.
                if (segments.isEmpty())
                    return false;
                enabled = true;
                computeDistances();
                return true;
            }
            // Named by position: the first segment is A, the third C.
            segments.add(new Segment(String.valueOf((char) ('A' + segments.size())), new Line2D.Double(ix, iy, ix, iy)));
            // The new segment's second end. For the third segment it is 3 * 2 - 1 = 5, so dragging
            // pulls it away from the press point.
            dragHandle = (segments.size() * 2) - 1;
        }
        offsetX = ix;
        offsetY = iy;
        return false;
    }

    @Override
    public boolean drag(int x, int y, int dx, int dy, int buttons, double zoom, JPanel panel) {
        double ix = (x - dx) / zoom;
        double iy = (y - dy) / zoom;
        // During a drag of a completed measurement, fixed hides the handles. press clears it.
        fixed = enabled;
        if (dragHandle >= 0) {
            active = true;
            moveHandle(dragHandle, ix, iy);
        } else if (dragging) {
            active = true;
            translateClamped(ix - offsetX, iy - offsetY);
        }
        offsetX = ix;
        offsetY = iy;
        // Recomputed on every move, so lengths and angles follow the pointer.
        computeDistances();
        return false;
    }

    /** Mouse release: ends the segment being drawn; the last one of a set count completes the measurement. */
    @Override
    public boolean press(int x, int y, int dx, int dy, int buttons, double zoom, JPanel panel) {
        fixed = false;
        if (!enabled && !segments.isEmpty()) {
            if (dragHandle >= 0)
                moveHandle(dragHandle, (x - dx) / zoom, (y - dy) / zoom);
            dragHandle = -1;
            // With a set count, the segment that reaches it ends the measurement; with -1, only
            // the middle button does.
            if ((segmentCount > 0) && (segments.size() >= segmentCount)) {
                enabled = true;
                computeDistances();
                return true;
            }
            computeDistances();
        }
        return false;
    }

    /** Picks what the next gesture edits: a segment end, else the whole measurement. */
    @Override
    public boolean release(int x, int y, int dx, int dy, int buttons, double zoom, JPanel panel) {
        // Cleared first, so a press away from the measurement edits nothing.
        dragHandle = -1;
        dragging = false;
        // Only a completed, active measurement can be picked for editing.
        if (active && enabled) {
            dragHandle = findHandle(x, y, dx, dy, zoom);
            if (dragHandle < 0)
                dragging = hitTest(x, y, dx, dy, zoom);
            cursor = ((dragHandle >= 0) || dragging) ? moveCursor : crosshairCursor;
            return (dragHandle >= 0) || dragging;
        }
        return false;
    }

    @Override
    public void rotateLeft(int w, int h) {
        for (Segment s : segments)
            rotateLineLeft(s.line, w, h);
    }

    @Override
    public void rotateRight(int w, int h) {
        for (Segment s : segments)
            rotateLineRight(s.line, w, h);
    }

    @Override
    public void flipHorizontal(int w, int h) {
        for (Segment s : segments)
            flipLineHorizontal(s.line, w, h);
    }

    @Override
    public void flipVertical(int w, int h) {
        for (Segment s : segments)
            flipLineVertical(s.line, w, h);
    }

    /** Stores every segment as a two point polyline of a RE_MS_DISTANDANGLES layer. */
    @Override
    public void onChange(DicomPresentationState dc) {
        // An empty measurement adds no layer to the presentation state.
        if (segments.isEmpty())
            return;

        GraphicLayer2 gl2 = new GraphicLayer2(dc);
        gl2.setLayerDescription("");
        gl2.setLayerOrder(dc.nextGraphicLayerOrder());
        // The layer order in the name keeps several measurements apart. importFrom matches only
        // the prefix.
        gl2.setLayerName("RE_MS_DISTANDANGLES_" + gl2.getLayerOrder());

        DicomObject dob = model.getDataset();
        ReferencedSeries rs = new ReferencedSeries(dc);
        rs.setSeriesUid(dob.getSeriesUidCached());
        ReferencedImage rif = new ReferencedImage(dc);
        rif.setClassUid(dob.getSopClassUidCached());
        rif.setInstanceUid(dob.getSopInstanceUidCached());
        // Frame numbers start at 1; the model index starts at 0.
        rif.addFrame((model.getIndex() + 1));

        GraphicLayer gl = new GraphicLayer(dc);
        gl.setLayerName(gl2.getLayerName());
        gl.addOrMergeReference(rif);

        // Points are stored untransformed, so they do not depend on the current rotation or flip.
        // applyTransforms at the end restores the display coordinates.
        applyInverseTransforms();
        for (Segment s : segments) {
            GraphicObject go = new GraphicObject(dc);
            go.setLabel("POLYLINE");
            go.setVisible(false);
            go.setGraphicType("PIXEL");
            go.setRows(2);
            go.setPoints(new float[] { (float) s.line.x1, (float) s.line.y1, (float) s.line.x2, (float) s.line.y2 });
            gl.addGraphicObject(go);
        }

        ReferencedSeries rsn = dc.addReferencedSeriesItem(rs);
        rsn.addOrMergeImage((ReferencedImage) rif.clone());
        dc.addGraphicLayerItem(gl2);
        dc.addGraphicAnnotationItem(gl);
        applyTransforms();
    }

    /** Reads the segments back from a RE_MS_DISTANDANGLES layer; false when it holds none. */
    public boolean importFrom(GraphicLayer gl) {
        // enabled is set even when nothing is imported.
        enabled = true;
        if ((gl == null) || !gl.getLayerName().startsWith("RE_MS_DISTANDANGLES") || (gl.getGraphicObjects() == null))
            return false;
        segments.clear();
        for (int i = 0; i < gl.getGraphicObjects().size(); i++) {
            GraphicObject go = (GraphicObject) gl.getGraphicObjects().elementAt(i);
            float[] p = go.getPoints();
            // Only two-point POLYLINE objects become segments; others are skipped. Names are given
            // again by position.
            if (go.getLabel().equalsIgnoreCase("POLYLINE") && (go.getRows() == 2) && (p != null) && (p.length == 4))
                segments.add(new Segment(String.valueOf((char) ('A' + segments.size())), new Line2D.Double(p[0], p[1], p[2], p[3])));
        }
        if (segments.isEmpty())
            return false;
        // The count becomes the number read, so computeDistances keeps every imported segment.
        segmentCount = segments.size();
        computeDistances();
        return true;
    }
}
