package app.viewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Angle measurement. Mode 0: three points, the angle at the middle one. Mode 1: two separate
 * lines, the angle between their directions. A is the angle, B its supplement (180 - A).
 */
public class AngleTool extends EditTool {

    /** When set only angle A is shown. */
    protected static boolean flipLabels = false;

    /**
     * Changing this after points exist reinterprets them, because getPointCount, getLines and
     * updateMeasurement read it on every call.
     */
    protected int mode = 0;
    protected ArrayList<Point2D.Float> points = new ArrayList<Point2D.Float>();
    /**
     * -1 while the angle is incomplete or a line has zero length, otherwise 0..180 degrees.
     */
    protected float angleA = -1;
    /** Point being moved, or -1. */
    protected int dragPoint = -1;

    public AngleTool(DicomImage model) {
        super(model);
        name = "MEAS_ANGLE";
    }

    public static boolean isFlipLabels() {
        return flipLabels;
    }

    public static void setFlipLabels(boolean flip) {
        flipLabels = flip;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        AngleTool t = (AngleTool) super.clone();
        // New list and copied points, so moving a handle of the clone leaves this tool's points
        // unchanged.
        t.points = new ArrayList<Point2D.Float>();
        for (Point2D.Float p : points)
            t.points.add((Point2D.Float) p.clone());
        return t;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public float getAngleA() {
        return angleA;
    }

    public float getAngleB() {
        // Example: A = 30 gives B = 150. B stays -1 while A is undefined.
        return (angleA < 0) ? -1 : (180f - angleA);
    }

    private int getPointCount() {
        // Mode 0 shares the vertex between both rays, so three points suffice. Mode 1 needs two
        // ends per line.
        return (mode == 0) ? 3 : 4;
    }

    /** The two lines of the angle, as far as they are drawn. */
    private ArrayList<Line2D.Double> getLines() {
        ArrayList<Line2D.Double> lines = new ArrayList<Line2D.Double>();
        if (points.size() >= 2)
            lines.add(new Line2D.Double(points.get(0), points.get(1)));
        if ((mode == 0) && (points.size() >= 3))
            lines.add(new Line2D.Double(points.get(1), points.get(2)));
        if ((mode == 1) && (points.size() >= 4))
            lines.add(new Line2D.Double(points.get(2), points.get(3)));
        return lines;
    }

    /** Recomputes angle A in untransformed image coordinates, with the pixel spacing applied. */
    private void updateMeasurement() {
        // Reset first, so that the early return leaves the angle undefined.
        angleA = -1;
        if (points.size() < getPointCount())
            return;
        // From here on every path must reach applyTransforms below. A return between the two would
        // leave the points untransformed.
        applyInverseTransforms();
        Point2D.Float p0 = points.get(0), p1 = points.get(1), p2 = points.get(2);
        // Spacing is sampled at point 1. That is the vertex in mode 0 and the end of the first
        // line in mode 1.
        double sx = model.getPixelSpacingX((int) p1.x, (int) p1.y);
        double sy = model.getPixelSpacingY((int) p1.x, (int) p1.y);
        // If either spacing is not positive, both become 1, so the angle is measured in plain
        // pixels instead of with one axis scaled.
        if ((sx <= 0) || (sy <= 0)) {
            sx = 1;
            sy = 1;
        }
        // mode 0: both rays leave the middle point; mode 1: the directions of the two lines
        double ax = (p0.x - p1.x) * sx, ay = (p0.y - p1.y) * sy;
        double bx = (p2.x - p1.x) * sx, by = (p2.y - p1.y) * sy;
        // Directions run from the first to the second point of each line. Drawing one line the
        // other way round turns A into B.
        if (mode == 1) {
            Point2D.Float p3 = points.get(3);
            ax = (p1.x - p0.x) * sx;
            ay = (p1.y - p0.y) * sy;
            bx = (p3.x - p2.x) * sx;
            by = (p3.y - p2.y) * sy;
        }
        // Zero when either vector has zero length. A then stays -1 rather than dividing by zero.
        double n = Math.hypot(ax, ay) * Math.hypot(bx, by);
        if (n > 0)
            angleA = (float) Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, ((ax * bx) + (ay * by)) / n))));
        applyTransforms();
    }

    @Override
    public void update() {
        updateMeasurement();
    }

    @Override
    public boolean hitTest(int x, int y, int dx, int dy, double zoom) {
        // Square of handleSize pixels centred on the mouse, in screen coordinates.
        Rectangle2D.Double hit = new Rectangle2D.Double(x - (handleSize / 2), y - (handleSize / 2), handleSize, handleSize);
        for (Line2D.Double l : getLines())
            if (new Line2D.Double((l.x1 * zoom) + dx, (l.y1 * zoom) + dy, (l.x2 * zoom) + dx, (l.y2 * zoom) + dy).intersects(hit))
                return true;
        return false;
    }

    @Override
    public void draw(Graphics2D g2, Viewport viewport, Rectangle2D.Double rect, Rectangle2D.Double rcc,
        Rectangle2D.Double paper, double zoom, boolean print, DisplaySettings ds) {
        Color oldColor = g2.getColor();
        Font oldFont = g2.getFont();
        double ix = rect.getX();
        double iy = rect.getY();

        for (Line2D.Double l : getLines()) {
            int x1 = (int) ((l.x1 * zoom) + ix), y1 = (int) ((l.y1 * zoom) + iy);
            int x2 = (int) ((l.x2 * zoom) + ix), y2 = (int) ((l.y2 * zoom) + iy);
            g2.setColor(Color.YELLOW);
            g2.drawLine(x1, y1, x2, y2);
            g2.setColor(Color.RED);
            g2.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
        }

        if (angleA >= 0) {
            String text = "A = " + FormatUtil.formatFloat(angleA, 1) + "\u00B0";
            if (!flipLabels)
                text += "  B = " + FormatUtil.formatFloat(getAngleB(), 1) + "\u00B0";
            // The label sits at the vertex in mode 0 and at the start of the second line in mode
            // 1.
            Point2D.Float at = points.get((mode == 0) ? 1 : 2);
            g2.setFont(oldFont.deriveFont(Font.BOLD));
            g2.setColor(Color.CYAN);
            g2.drawString(text, (int) ((at.x * zoom) + ix) + handleSize, (int) ((at.y * zoom) + iy) - handleSize);
        }

        // Handles are shown only while editing on screen, never in print or while an enabled angle
        // is dragged.
        if (active && !print && !fixed) {
            g2.setColor(Color.RED);
            for (Point2D.Float p : points)
                g2.drawRect((int) ((p.x * zoom) + ix) - (handleSize / 2), (int) ((p.y * zoom) + iy) - (handleSize / 2), handleSize, handleSize);
        }

        g2.setColor(oldColor);
        g2.setFont(oldFont);
    }

    /** Sets a point, clamped to the image. */
    private void movePoint(int index, double x, double y) {
        RenderedImage image = model.getRenderedImage();
        // The range 0..width is inclusive, so with width 512 a point may sit at x = 512.
        points.get(index).setLocation(Math.max(0, Math.min(image.getWidth(), x)), Math.max(0, Math.min(image.getHeight(), y)));
    }

    /** Moves all points by (mx, my), limited so that they stay inside the image. */
    private void translateClamped(double mx, double my) {
        RenderedImage image = model.getRenderedImage();
        // The shift is first reduced over all points, so the angle keeps its shape at the border.
        // Example: points at x 10 and 500 in a 512 wide image turn mx = 20 into 12.
        for (Point2D.Float p : points) {
            mx = Math.max(-p.x, Math.min(image.getWidth() - p.x, mx));
            my = Math.max(-p.y, Math.min(image.getHeight() - p.y, my));
        }
        for (Point2D.Float p : points)
            p.setLocation(p.x + mx, p.y + my);
    }

    /**
     * Mouse press. While the angle is drawn each press adds the next point: the first press of a
     * line adds its two ends, the third point of mode 0 is added alone.
     */
    @Override
    public boolean startDrag(int x, int y, int dx, int dy, int buttons, int button, double zoom, JPanel panel) {
        // Screen to image coordinates: remove the panel offset, then the zoom.
        float ix = (float) ((x - dx) / zoom);
        float iy = (float) ((y - dy) / zoom);
        // Points are added only while the angle is still being drawn. Otherwise the press only
        // records the start of a drag.
        if (!enabled && (points.size() < getPointCount())) {
            cursor = crosshairCursor;
            // Mode 0: the first press adds points 0 and 1, the second adds point 2 alone. Mode 1:
            // each press adds both ends of a line. The last added point follows the mouse.
            if ((points.size() % 2 == 0) || (mode == 1))
                points.add(new Point2D.Float(ix, iy));
            if (points.size() < getPointCount())
                points.add(new Point2D.Float(ix, iy));
            dragPoint = points.size() - 1;
            movePoint(dragPoint, ix, iy);
        }
        offsetX = ix;
        offsetY = iy;
        return false;
    }

    @Override
    public boolean drag(int x, int y, int dx, int dy, int buttons, double zoom, JPanel panel) {
        double ix = (x - dx) / zoom;
        double iy = (y - dy) / zoom;
        // An enabled angle counts as fixed while dragged, which hides its handles. press clears
        // this again.
        fixed = enabled;
        if (dragPoint >= 0) {
            active = true;
            movePoint(dragPoint, ix, iy);
        } else if (dragging) {
            active = true;
            // The delta is taken from the previous event, and the offset is updated below, so
            // steps do not accumulate.
            translateClamped(ix - offsetX, iy - offsetY);
        }
        offsetX = ix;
        offsetY = iy;
        updateMeasurement();
        refresh();
        return false;
    }

    /** Mouse release: places the point being drawn; the last point completes the angle. */
    @Override
    public boolean press(int x, int y, int dx, int dy, int buttons, double zoom, JPanel panel) {
        fixed = false;
        boolean complete = false;
        if (!enabled && (dragPoint >= 0)) {
            // Once the last point is placed the tool becomes enabled, and later gestures edit the
            // angle instead of adding points.
            movePoint(dragPoint, (x - dx) / zoom, (y - dy) / zoom);
            dragPoint = -1;
            if (points.size() >= getPointCount()) {
                enabled = true;
                complete = true;
            }
        }
        updateMeasurement();
        refresh();
        return complete;
    }

    /** Picks what the next gesture edits: a point, else the whole angle. */
    @Override
    public boolean release(int x, int y, int dx, int dy, int buttons, double zoom, JPanel panel) {
        // A handle takes priority over a line, and the first point within handleSize / 2 wins.
        dragPoint = -1;
        dragging = false;
        if (active && enabled) {
            for (int i = 0; (i < points.size()) && (dragPoint < 0); i++)
                if (isNear(x, y, (points.get(i).x * zoom) + dx, (points.get(i).y * zoom) + dy, handleSize / 2))
                    dragPoint = i;
            if (dragPoint < 0)
                dragging = hitTest(x, y, dx, dy, zoom);
            cursor = ((dragPoint >= 0) || dragging) ? moveCursor : crosshairCursor;
            return (dragPoint >= 0) || dragging;
        }
        return false;
    }

    @Override
    public void rotateLeft(int w, int h) {
        for (Point2D.Float p : points)
            rotatePointLeft(p, w, h);
    }

    @Override
    public void rotateRight(int w, int h) {
        for (Point2D.Float p : points)
            rotatePointRight(p, w, h);
    }

    @Override
    public void flipHorizontal(int w, int h) {
        for (Point2D.Float p : points)
            flipPointHorizontal(p, w, h);
    }

    @Override
    public void flipVertical(int w, int h) {
        for (Point2D.Float p : points)
            flipPointVertical(p, w, h);
    }

    /** Stores the points as one polyline (mode 0) or two lines (mode 1) of a RE_MS_ANGLE layer. */
    @Override
    public void onChange(DicomPresentationState dc) {
        // An incomplete angle is not stored.
        if (points.size() < getPointCount())
            return;

        GraphicLayer2 gl2 = new GraphicLayer2(dc);
        gl2.setLayerDescription("");
        // The layer order goes into the name so that every stored angle gets its own layer.
        // importDxf matches on the prefix only.
        gl2.setLayerOrder(dc.nextGraphicLayerOrder());
        gl2.setLayerName("RE_MS_ANGLE_" + gl2.getLayerOrder());

        DicomObject dob = model.getDataset();
        ReferencedSeries rs = new ReferencedSeries(dc);
        rs.setSeriesUid(dob.getSeriesUidCached());
        ReferencedImage rif = new ReferencedImage(dc);
        rif.setClassUid(dob.getSopClassUidCached());
        rif.setInstanceUid(dob.getSopInstanceUidCached());
        // Frame numbers are stored 1-based. The model index is 0-based.
        rif.addFrame((model.getIndex() + 1));

        GraphicLayer gl = new GraphicLayer(dc);
        gl.setLayerName(gl2.getLayerName());
        gl.addOrMergeReference(rif);

        // Coordinates are stored untransformed. The display transforms are reapplied below.
        applyInverseTransforms();
        // Mode 0 writes one object of 3 points. Mode 1 writes two objects of 2 points, one per
        // line.
        for (int first = 0; first < points.size(); first += (mode == 0) ? 3 : 2) {
            int count = (mode == 0) ? 3 : 2;
            float[] p = new float[count * 2];
            for (int i = 0; i < count; i++) {
                p[i * 2] = points.get(first + i).x;
                p[(i * 2) + 1] = points.get(first + i).y;
            }
            GraphicObject go = new GraphicObject(dc);
            go.setLabel("POLYLINE");
            go.setVisible(false);
            go.setGraphicType("PIXEL");
            go.setRows(count);
            go.setPoints(p);
            gl.addGraphicObject(go);
        }
        applyTransforms();

        ReferencedSeries rsn = dc.addReferencedSeriesItem(rs);
        rsn.addOrMergeImage((ReferencedImage) rif.clone());
        dc.addGraphicLayerItem(gl2);
        dc.addGraphicAnnotationItem(gl);
    }

    /** Reads the angle back from a RE_MS_ANGLE layer: one 3 point polyline or two lines. */
    public boolean importDxf(GraphicLayer gl) {
        enabled = true;
        if ((gl == null) || !gl.getLayerName().startsWith("RE_MS_ANGLE") || (gl.getGraphicObjects() == null))
            return false;
        points.clear();
        for (int i = 0; i < gl.getGraphicObjects().size(); i++) {
            float[] p = ((GraphicObject) gl.getGraphicObjects().elementAt(i)).getPoints();
            // Null point arrays are skipped and an odd trailing coordinate is ignored.
            for (int j = 0; (p != null) && (j + 1 < p.length); j += 2)
                points.add(new Point2D.Float(p[j], p[j + 1]));
        }
        // 3 points give mode 0 and 4 give mode 1. Any other count returns false with points
        // already replaced.
        if ((points.size() != 3) && (points.size() != 4))
            return false;
        mode = (points.size() == 3) ? 0 : 1;
        updateMeasurement();
        return true;
    }
}
