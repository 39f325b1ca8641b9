/*
 * Implements an interactive distance measurement over an image: a two-point line kept in image
 * pixel coordinates, its pixel and spacing-calibrated lengths, and a movable text label. The mouse
 * callbacks startDrag, press, drag and release turn screen positions into image coordinates as
 * (screen - offset) / zoom. They then change an endpoint, the label anchor or the whole line,
 * according to grab flags that release sets by hit testing. Geometry changes go through setLine or
 * setAnchor, which clamp to the image bounds and refresh, and setLine also re-measures. draw
 * paints the line, handles and label and caches the label box in screen space for later hit tests,
 * while onChange and importFrom write and read the measurement as RE_MS_DISTANCE layers of a
 * presentation state.
 */
package app.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

/**
 * The rotate and flip hooks apply one mapping to the line, the label corners and the anchor, so
 * the label stays beside the line after an orientation change.
 */
public class MeasureLineTool extends EditTool {

	/**
	 * Endpoints in image pixel coordinates; null until the first setLine, and several methods
	 * return early or do nothing while it is null.
	 */
	protected Line2D.Double line = null;
    /**
     * Euclidean length in pixels, recomputed by updateMeasurement on each setLine.
     */
    protected double length = 0;
    /**
     * Length scaled by pixel spacing; draw formats it as millimetres, or divides by 10 for cm and
     * 25.4 for inches, and -1 means the two ends had different or non-positive spacing.
     */
    protected double calibratedLength = 0;
    /**
     * When true, press reports every change to listener through onMeasureUpdated.
     */
    protected boolean notifyEnabled = false;
    /**
     * Top-left and bottom-right label corners in image coordinates, refreshed by each labelled
     * draw and written to the presentation state as the text bounding box.
     */
    protected Point2D.Float labelMin = null;
    protected Point2D.Float labelMax = null;
    /**
     * Label centre in image coordinates; while anchorSet is false, draw recomputes it beside the
     * line on every paint, and once it is true (label drag or import) the stored position is kept.
     */
    protected Point2D.Float anchor = null;
    protected boolean anchorSet = false;
    /**
     * Label rectangle in screen coordinates from the last draw, used by hitTest and release to
     * grab the label.
     */
    protected RoundRectangle2D.Float labelBox = null;
    /**
     * Line midpoint from the last labelled draw; onChange only checks it for null to decide
     * whether to write an annotation anchor.
     */
    protected Point2D.Float midpoint = null;
    /**
     * Label text from the last draw or from importFrom; for a unit label other than mm, cm or in,
     * draw leaves it unchanged.
     */
    protected String text = "";
    /**
     * Grab modes chosen by release: dragEnd moves the first endpoint (x1, y1), dragStart the
     * second (x2, y2), dragLabel the anchor, and the inherited dragging flag moves the whole line.
     */
    protected boolean dragEnd = false;
    protected boolean dragStart = false;
    protected boolean dragLabel = false;
    protected ToolListener listener;

    public MeasureLineTool(DicomImage model) {
        super(model);
        name = "MEAS_LINE";

    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Only line is replaced with its own copy here; the other point fields keep whatever
        // super.clone produced.
        MeasureLineTool ml = (MeasureLineTool) super.clone();

        if (line != null)
            ml.line = (Line2D.Double) line.clone();
        else
            ml.line = null;

        return ml;
    }

    public void setListener(ToolListener listener) {
        this.listener = listener;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public void setLine(double x1, double y1, double x2, double y2) {
        // Reuses the existing Line2D when there is one, then clamps each coordinate into 0..width
        // and 0..height with the far edge allowed, so on a 512-wide image x = 600 becomes 512 and
        // x = -3 becomes 0.
        if (line == null)
            line = new Line2D.Double(x1, y1, x2, y2);
        else {
            line.x1 = x1;
            line.y1 = y1;
            line.x2 = x2;
            line.y2 = y2;
        }

        // Without a model or image the raw values are kept unclamped.
        if ((model != null) && (model.getRenderedImage() != null)) {
            RenderedImage image = model.getRenderedImage();

            if (line.x1 > image.getWidth())
                line.x1 = image.getWidth();

            if (line.x1 < 0)
                line.x1 = 0;

            if (line.x2 > image.getWidth())
                line.x2 = image.getWidth();

            if (line.x2 < 0)
                line.x2 = 0;

            if (line.y1 > image.getHeight())
                line.y1 = image.getHeight();

            if (line.y1 < 0)
                line.y1 = 0;

            if (line.y2 > image.getHeight())
                line.y2 = image.getHeight();

            if (line.y2 < 0)
                line.y2 = 0;
        }

        // Re-measuring comes before refresh because draw reads calibratedLength for the label
        // text.
        updateMeasurement();
        refresh();
    }

    /**
     * Shifts the label by an image-space delta and sets anchorSet so draw stops re-placing it;
     * anchor must already be non-null, as draw, importFrom or setAnchor leave it.
     */
    public void moveAnchorBy(double dx, double dy) {
        anchorSet = true;
        setAnchor((float) (anchor.x + dx), (float) (anchor.y + dy));
    }

    /**
     * Clamps the label centre into 0..width and 0..height, then updates the existing point in
     * place or creates it.
     */
    public void setAnchor(float x, float y) {
        float nx = x;
        float ny = y;

        if ((model != null) && (model.getRenderedImage() != null)) {
            RenderedImage image = model.getRenderedImage();

            if (nx > image.getWidth())
                nx = image.getWidth();

            if (nx < 0)
                nx = 0;

            if (ny > image.getHeight())
                ny = image.getHeight();

            if (ny < 0)
                ny = 0;
        }

        if (anchor != null)
            anchor.setLocation(nx, ny);
        else
            anchor = new Point2D.Float(nx, ny);

        refresh();
    }

    @Override
    public boolean hitTest(int x, int y, int dx, int dy, double zoom) {
        // Nothing can be hit before the first point is placed.
        if (line == null)
            return false;

        // Endpoints go to screen space as image * zoom + offset, truncated to whole pixels, which
        // is the transform the mouse handlers invert.
        double zx1 = (int) ((line.x1 * zoom) + dx);
        double zy1 = (int) ((line.y1 * zoom) + dy);
        double zx2 = (int) ((line.x2 * zoom) + dx);
        double zy2 = (int) ((line.y2 * zoom) + dy);

        Line2D.Double l2 = new Line2D.Double(zx1, zy1, zx2, zy2);
        // The pointer becomes a handleSize square centred on (x, y), so a click within about half
        // a handle of the line or label counts.
        Rectangle2D.Double hit = new Rectangle2D.Double((x - (handleSize / 2)),
                (y - (handleSize / 2)), handleSize, handleSize);

        if (l2.intersects(hit))
            return true;

        // labelBox holds screen coordinates from the last draw, so the label becomes hittable only
        // after it has been painted.
        if ((labelBox != null) && labelBox.intersects(hit))
            return true;

        return false;
    }

    @Override
    public void draw(Graphics2D g2, Viewport viewport,
        Rectangle2D.Double rect, Rectangle2D.Double rcc,
        Rectangle2D.Double paper, double zoom, boolean print,
        DisplaySettings ds) {
        // Colour and font are restored at the end, leaving the caller's Graphics2D as it was.
        Color oldColor = g2.getColor();
        Font oldFont = g2.getFont();

        // rect gives the screen origin of the image; image coordinates below are drawn at image *
        // zoom + origin.
        int ix = (int) rect.getX();
        int iy = (int) rect.getY();

        Font defaultFont = null;

        // Printing uses a fixed 11 pt bold Dialog font; the screen uses the display settings font
        // in bold.
        if (print)
            defaultFont = new Font("Dialog", Font.BOLD, 11);
        else
            defaultFont = ds.getFont().deriveFont(Font.BOLD);

        if (paper != null) {
            // With paper given, the size is scaled by (rcc height / paper height) * 25.4 / 72 and
            // truncated; e.g. rcc height 1000 and paper height 254 give a factor of 100, so 11 pt
            // becomes (int)(11 * 100 / 72) = 15.
            double fontSizeFactor = ((rcc.getHeight() / paper.getHeight()) * 25.4);
            int tempIntSize = (int) (((defaultFont.getSize() * fontSizeFactor) / 72));
            defaultFont = defaultFont.deriveFont((float) tempIntSize);
        }

        g2.setFont(defaultFont);

        FontMetrics fm = g2.getFontMetrics(defaultFont);

        int dx = 0;
        int dy = 0;

        // The red copy is shifted one pixel across the line, down for a mostly horizontal line and
        // right otherwise, so it shows as a yellow and red pair; a 45 degree line takes the else
        // branch.
        if (Math.abs(line.getX2() - line.getX1()) > Math.abs(line.getY2() -
                    line.getY1())) {
            dx = 0;
            dy = 1;
        } else {
            dx = 1;
            dy = 0;
        }

        g2.setColor(Color.YELLOW);
        g2.drawLine((int) (((line.getX1() * zoom) + 0.5) + ix),
            (int) (((line.getY1() * zoom) + 0.5) + iy),
            (int) (((line.getX2() * zoom) + 0.5) + ix),
            (int) (((line.getY2() * zoom) + 0.5) + iy));

        g2.setColor(Color.RED);

        g2.drawLine((int) (((line.getX1() * zoom) + 0.5) + ix + dx),
            (int) (((line.getY1() * zoom) + 0.5) + iy + dy),
            (int) (((line.getX2() * zoom) + 0.5) + ix + dx),
            (int) (((line.getY2() * zoom) + 0.5) + iy + dy));

        // The label is drawn only for an enabled tool, and during a drag (fixed) only when the
        // label itself is being dragged, so moving endpoints or the whole line hides it.
        if (enabled && (!fixed || (fixed && dragLabel))) {
            int lw = 0;
            int lh = 0;
            // px and py are the padding in pixels on each side of the text.
            int px = 4;
            int py = 4;

            // The -1 that updateMeasurement stores for uncalibrated spacing shows as a question
            // mark before the unit; mm asks for one decimal place, cm and in for two.
            if (calibratedLength >= 0) {
                if (ds.getUnitLabel().equals("mm"))
                    text = "" + FormatUtil.formatFloat((float) calibratedLength,
                            1) + " " + ds.getUnitLabel();
                else if (ds.getUnitLabel().equals("cm"))
                    text = "" +
                        FormatUtil.formatFloat(((float) calibratedLength / 10),
                            2) + " " + ds.getUnitLabel();
                else if (ds.getUnitLabel().equals("in"))
                    text = "" + FormatUtil.formatFloat((((float) calibratedLength) / 25.4f),
                            2) + " " + ds.getUnitLabel();
            } else
                text = "? " + ds.getUnitLabel();

            // Box size in screen pixels: text width plus padding on both sides, and ascent plus
            // padding on both sides, with no room for descent.
            lw = fm.stringWidth(text) + (px * 2);
            lh = fm.getAscent() + (py * 2);

            // midpoint is reused across paints and recomputed from the current line each time.
            if (midpoint == null)
                midpoint = new Point2D.Float((float) ((line.getX1() +
                            line.getX2()) / 2), (float) ((line.getY1() +
                            line.getY2()) / 2));
            else
                midpoint.setLocation((float) ((line.getX1() + line.getX2()) / 2),
                    (float) ((line.getY1() + line.getY2()) / 2));

            // (ax, ay) is the label centre on screen and (mx, my) the screen midpoint of the line,
            // which stays the far end of the leader line.
            float ax = (float) ((midpoint.x * zoom) + ix);
            float ay = (float) ((midpoint.y * zoom) + iy);
            float mx = ax;
            float my = ay;

            // A label-dragged or imported anchor wins; otherwise the label is placed automatically
            // and anchor is overwritten on every paint.
            if ((anchor != null) && anchorSet) {
                ax = (float) ((anchor.x * zoom) + ix);
                ay = (float) ((anchor.y * zoom) + iy);
            } else {
                // place the label beside the line, along its normal
                double vx = (line.getX2() - line.getX1());
                double vy = (line.getY2() - line.getY1());
                double v = Math.sqrt((vx * vx) + (vy * vy));
                double fdx = 1d;
                double fdy = 0d;
                double nx = 0d;
                double ny = 1d;

                // A zero-length line keeps the default direction (1, 0), so its label goes
                // straight below the point.
                if (v != 0d) {
                    vx = vx / v;
                    vy = vy / v;
                    fdx = vx;
                    fdy = vy;
                }

                // Vertical lines get the normal (1, 0), to the right, and horizontal ones (0, 1),
                // below; otherwise the normal is (1, -fdx/fdy) normalised, e.g. direction (0.6,
                // 0.8) gives (1, -0.75), length 1.25, hence (0.8, -0.6).
                if ((fdx == 0d) && (fdy != 0d)) {
                    nx = 1d;
                    ny = 0d;
                } else if ((fdy == 0d) && (fdx != 0d)) {
                    nx = 0d;
                    ny = 1d;
                } else {
                    nx = 1d;
                    ny = -fdx / fdy;
                    v = Math.sqrt((nx * nx) + (ny * ny));

                    nx = nx / v;
                    ny = ny / v;
                }

                // The offset grows with the label's extent across the line, in screen pixels: 0.75
                // * lh for a horizontal line and 0.75 * lw for a vertical one, so a 40 by 20 label
                // sits 15 pixels below a horizontal line.
                double dr = (((lw * Math.abs(fdy)) + (lh * Math.abs(fdx))) * 0.75);

                ax = (float) (mx + (nx * dr));
                ay = (float) (my + (ny * dr));
                // The screen position is converted back to image coordinates so anchor lives in
                // the same space as the line.
                anchor = new Point2D.Float((float) ((ax - ix) / zoom),
                        (float) ((ay - iy) / zoom));
            }

            // Corners sit half the box size around the anchor, with screen sizes divided by zoom;
            // a 40 by 20 box at zoom 2 spans 20 by 10 image pixels.
            if (labelMin == null)
                labelMin = new Point2D.Float((float) (anchor.x -
                            (((lw / 2.0) / zoom))),
                        (float) (anchor.y - (((lh / 2.0) / zoom))));
            else
                labelMin.setLocation((float) (anchor.x -
                        (((lw / 2.0) / zoom))),
                    (float) (anchor.y - (((lh / 2.0) / zoom))));

            if (labelMax == null)
                labelMax = new Point2D.Float((float) (anchor.x +
                            (((lw / 2.0) / zoom))),
                        (float) (anchor.y + (((lh / 2.0) / zoom))));
            else
                labelMax.setLocation((float) (anchor.x +
                        (((lw / 2.0) / zoom))),
                    (float) (anchor.y + (((lh / 2.0) / zoom))));

            // keep the label inside the image
            boolean changed = false;
            // Each shift moves both corners and keeps the box size, e.g. labelMin.x = -6 and
            // labelMax.x = 14 become 0 and 20; the max-corner checks run last, so a box larger
            // than the image ends with its right or bottom edge inside.
            RenderedImage image = model.getRenderedImage();

            if (labelMin.x < 0) {
                float dxl = 0 - labelMin.x;
                labelMin.x += dxl;
                labelMax.x += dxl;
                changed = true;
            }
            // A corner at or past the far edge is moved to width - 1 or height - 1, whereas
            // setLine lets the line reach width itself.
            if (labelMin.x >= image.getWidth()) {
                float dxl = (image.getWidth() - 1) - labelMin.x;
                labelMin.x += dxl;
                labelMax.x += dxl;
                changed = true;
            }
            if (labelMin.y < 0) {
                float dyl = 0 - labelMin.y;
                labelMin.y += dyl;
                labelMax.y += dyl;
                changed = true;
            }
            if (labelMin.y >= image.getHeight()) {
                float dyl = (image.getHeight() - 1) - labelMin.y;
                labelMin.y += dyl;
                labelMax.y += dyl;
                changed = true;
            }

            if (labelMax.x < 0) {
                float dxl = 0 - labelMax.x;
                labelMax.x += dxl;
                labelMin.x += dxl;
                changed = true;
            }
            if (labelMax.x >= image.getWidth()) {
                float dxl = (image.getWidth() - 1) - labelMax.x;
                labelMax.x += dxl;
                labelMin.x += dxl;
                changed = true;
            }
            if (labelMax.y < 0) {
                float dyl = 0 - labelMax.y;
                labelMax.y += dyl;
                labelMin.y += dyl;
                changed = true;
            }
            if (labelMax.y >= image.getHeight()) {
                float dyl = (image.getHeight() - 1) - labelMax.y;
                labelMax.y += dyl;
                labelMin.y += dyl;
                changed = true;
            }

            // After a shift the anchor is re-centred on the box so the leader and text follow it;
            // this also rewrites a label-dragged anchor that later paints keep.
            if (changed) {
                anchor.setLocation((labelMin.x + labelMax.x) / 2,
                    (labelMin.y + labelMax.y) / 2);
                ax = (float) ((anchor.x * zoom) + ix);
                ay = (float) ((anchor.y * zoom) + iy);
            }

            // labelBox is rebuilt on each labelled paint in truncated screen pixels with 8-pixel
            // rounded corners, even when fitText is off and nothing is filled.
            labelBox = new RoundRectangle2D.Float(((int) ((labelMin.x * zoom) +
                    ix)), ((int) ((labelMin.y * zoom) + iy)),
                    ((int) ((labelMax.x - labelMin.x) * zoom)),
                    ((int) ((labelMax.y - labelMin.y) * zoom)), 8f, 8f);

            // Text and box are painted only when the display settings allow text; the label
            // geometry above is updated either way.
            if (ds.isFitText()) {
                double x = ((anchor.x * zoom) + ix);
                double y = ((anchor.y * zoom) + iy);
                // The text starts half its width left of the centre, and its baseline sits half
                // the ascent below the centre, which centres the glyphs without descenders.
                x -= (lw - (px * 2)) / 2;
                y += (lh - (py * 2)) / 2;

                Stroke oldStroke = g2.getStroke();
                float[] dashArray = new float[] { 5f, 5f };
                // The leader from label centre to line midpoint is dashed 5 on, 5 off, and the
                // previous stroke is restored right after.
                Stroke newStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER, 10.0f, dashArray, 0.0f);
                g2.setStroke(newStroke);
                g2.setColor(Color.YELLOW);
                g2.drawLine((int) ax, (int) ay, (int) mx, (int) my);
                g2.setStroke(oldStroke);

                // Screen labels use a translucent dark fill with alpha 190; printed labels are
                // opaque.
                if (print)
                    g2.setColor(new Color(50, 50, 50));
                else
                    g2.setColor(new Color(50, 50, 50, 190));

                g2.fill(labelBox);

                g2.setColor(Color.LIGHT_GRAY);
                g2.draw(labelBox);
                g2.setColor(Color.CYAN);
                g2.drawString(text, (int) x, (int) y);
            }
        }

        // Endpoint handles appear only on screen for an active, enabled tool outside a drag; each
        // is a handleSize red square inside a yellow one a pixel larger on every side.
        if (active && !print && enabled && !fixed) {
            g2.setColor(Color.RED);
            g2.drawRect(((int) (((line.getX1() * zoom) + ix) -
                (handleSize / 2) + 0.5)),
                ((int) (((line.getY1() * zoom) + iy) -
                (handleSize / 2) + 0.5)), handleSize,
                handleSize);
            g2.setColor(Color.YELLOW);
            g2.drawRect(((int) (((line.getX1() * zoom) + ix) -
                (handleSize / 2) + 0.5 - 1)),
                ((int) (((line.getY1() * zoom) + iy) - (handleSize / 2) + 0.5 -
                1)), handleSize + 2, handleSize + 2);

            g2.setColor(Color.RED);
            g2.drawRect(((int) (((line.getX2() * zoom) + ix) -
                (handleSize / 2) + 0.5)),
                ((int) (((line.getY2() * zoom) + iy) -
                (handleSize / 2) + 0.5)), handleSize,
                handleSize);
            g2.setColor(Color.YELLOW);
            g2.drawRect(((int) (((line.getX2() * zoom) + ix) -
                (handleSize / 2) + 0.5 - 1)),
                ((int) (((line.getY2() * zoom) + iy) - (handleSize / 2) + 0.5 -
                1)), handleSize + 2, handleSize + 2);
        }

        g2.setColor(oldColor);
        g2.setFont(oldFont);
    }

    /**
     * Returns the pixel length and also sets length and calibratedLength, reading coordinates
     * between applyInverseTransforms and applyTransforms, so both lengths and the spacing lookups
     * use the coordinates those calls switch to.
     */
    private double updateMeasurement() {
        if (line == null)
            return 0d;

        applyInverseTransforms();

        // vx and vy end up as squared pixel differences, reused below with the squared spacing.
        double vx = (line.x1 - line.x2);
        double vy = (line.y1 - line.y2);
        vx *= vx;
        vy *= vy;

        // E.g. endpoints (10, 10) and (40, 50) give length 50; with 0.5 spacing on both axes at
        // both ends the calibrated length is sqrt(900 * 0.25 + 1600 * 0.25) = 25.
        length = Math.sqrt(vx + vy);

        // Spacing is looked up at each endpoint's truncated pixel position, because the model's
        // spacing query takes a position.
        double DeltaY1 = model.getPixelSpacingY((int) line.x1, (int) line.y1);
        double DeltaX1 = model.getPixelSpacingX((int) line.x1, (int) line.y1);
        double DeltaY2 = model.getPixelSpacingY((int) line.x2, (int) line.y2);
        double DeltaX2 = model.getPixelSpacingX((int) line.x2, (int) line.y2);

        // a calibrated length needs the same positive spacing at both ends
        if ((DeltaY1 == DeltaY2) && (DeltaX1 == DeltaX2) && (DeltaY1 > 0) &&
                (DeltaX1 > 0))
            calibratedLength = Math.sqrt((vx * DeltaX1 * DeltaX1) +
                    (vy * DeltaY1 * DeltaY1));
        else
            calibratedLength = -1;

        // Switches back to the displayed coordinates, which draw and the mouse handlers use.
        applyTransforms();

        return length;
    }

    @Override
    public void update() {
        // Re-measures without calling refresh, unlike setLine.
        updateMeasurement();
    }

    // rotates the geometry by 90 degrees within an image of the given height
    @Override
    public void rotateLeft(int x, int y) {
        // Only y, the image height, is used: (px, py) maps to (y - 1 - py, px), so with height 100
        // the point (10, 20) becomes (79, 10); lengths are preserved and nothing is re-measured.
        if (line != null)
            line.setLine((y - 1) - line.y1, line.x1, (y - 1) - line.y2,
                line.x2);

        if (labelMin != null)
            labelMin = new Point2D.Float((y - 1.0f) - labelMin.y, labelMin.x);

        if (labelMax != null)
            labelMax = new Point2D.Float((y - 1.0f) - labelMax.y, labelMax.x);

        if (anchor != null)
            anchor = new Point2D.Float((y - 1.0f) - anchor.y, anchor.x);
    }

    // rotates the geometry by 90 degrees the other way within an image of the given width
    @Override
    public void rotateRight(int x, int y) {
        // Only x, the image width, is used: (px, py) maps to (py, x - 1 - px), so with width 100
        // the point (10, 20) becomes (20, 89).
        if (line != null)
            line.setLine(line.y1, (x - 1) - line.x1, line.y2,
                (x - 1) - line.x2);

        if (labelMin != null)
            labelMin = new Point2D.Float(labelMin.y, (x - 1.0f) - labelMin.x);

        if (labelMax != null)
            labelMax = new Point2D.Float(labelMax.y, (x - 1.0f) - labelMax.x);

        if (anchor != null)
            anchor = new Point2D.Float(anchor.y, (x - 1.0f) - anchor.x);
    }

    // mirrors the geometry horizontally
    @Override
    public void flipHorizontal(int x, int y) {
        // (px, py) maps to (x - 1 - px, py), so with width 100 column 0 becomes 99 and 99 becomes
        // 0; label points are replaced by new objects.
        if (line != null)
            line.setLine((x - 1) - line.x1, line.y1, (x - 1) - line.x2,
                line.y2);

        if (labelMin != null)
            labelMin = new Point2D.Float((x - 1.0f) - labelMin.x, labelMin.y);

        if (labelMax != null)
            labelMax = new Point2D.Float((x - 1.0f) - labelMax.x, labelMax.y);

        if (anchor != null)
            anchor = new Point2D.Float((x - 1.0f) - anchor.x, anchor.y);
    }

    // mirrors the geometry vertically
    @Override
    public void flipVertical(int x, int y) {
        // (px, py) maps to (px, y - 1 - py), so with height 100 row 0 becomes 99.
        if (line != null)
            line.setLine(line.x1, (y - 1) - line.y1, line.x2,
                (y - 1) - line.y2);

        if (labelMin != null)
            labelMin = new Point2D.Float(labelMin.x, (y - 1.0f) - labelMin.y);

        if (labelMax != null)
            labelMax = new Point2D.Float(labelMax.x, (y - 1.0f) - labelMax.y);

        if (anchor != null)
            anchor = new Point2D.Float(anchor.x, (y - 1.0f) - anchor.y);
    }

    /**
     * Moves the whole line by an image-space delta, shrinking the delta so neither endpoint leaves
     * 0..width or 0..height and the shape is kept; with x1 = 5, x2 = 50 and width 100 the allowed
     * dx range is -5 to 50, so dx = -10 becomes -5.
     */
    public void translateClamped(double dx, double dy) {
        RenderedImage image = model.getRenderedImage();

        if (line != null) {
            // The ±99999 start values are replaced by the tighter per-endpoint limits below.
            double minX = -99999, maxX = 99999;
            double minY = -99999, maxY = 99999;

            if ((-line.x1) > minX)
                minX = (-line.x1);

            if ((-line.x2) > minX)
                minX = (-line.x2);

            if ((image.getWidth() - line.x1) < maxX)
                maxX = (image.getWidth() - line.x1);

            if ((image.getWidth() - line.x2) < maxX)
                maxX = (image.getWidth() - line.x2);

            if ((-line.y1) > minY)
                minY = (-line.y1);

            if ((-line.y2) > minY)
                minY = (-line.y2);

            if ((image.getHeight() - line.y1) < maxY)
                maxY = (image.getHeight() - line.y1);

            if ((image.getHeight() - line.y2) < maxY)
                maxY = (image.getHeight() - line.y2);

            double ndx = dx;

            if (ndx < minX)
                ndx = minX;

            if (ndx > maxX)
                ndx = maxX;

            double ndy = dy;

            if (ndy < minY)
                ndy = minY;

            if (ndy > maxY)
                ndy = maxY;

            // setLine clamps again, re-measures and refreshes.
            setLine(line.x1 + ndx, line.y1 + ndy, line.x2 + ndx,
                line.y2 + ndy);
        }
    }

    public double getLength() {
        return length;
    }

    public double getCalibratedLength() {
        return calibratedLength;
    }

    @Override
    public void onChange(DicomPresentationState dc) {
        if (line == null)
            return;

        // Layer names are RE_MS_DISTANCE_ plus the layer order, and importFrom recognises its
        // layers by that prefix.
        GraphicLayer2 gl2 = new GraphicLayer2(dc);
        gl2.setLayerDescription("");
        gl2.setLayerOrder(dc.nextGraphicLayerOrder());
        gl2.setLayerName("RE_MS_DISTANCE_" + gl2.getLayerOrder());

        DicomObject dob = model.getDataset();

        ReferencedSeries rs = new ReferencedSeries(dc);
        rs.setSeriesUid(dob.getSeriesUidCached());

        ReferencedImage rif = new ReferencedImage(dc);
        rif.setClassUid(dob.getSopClassUidCached());
        rif.setInstanceUid(dob.getSopInstanceUidCached());

        rif.addFrame((model.getIndex() + 1));

        GraphicLayer gl = new GraphicLayer(dc);
        gl.setLayerName(gl2.getLayerName());
        gl.addOrMergeReference(rif);

        // Points and label are written in the coordinates applyInverseTransforms switches to;
        // applyTransforms at the end switches back.
        applyInverseTransforms();

        GraphicObject go = new GraphicObject(dc);
        go.setLabel("POLYLINE");
        go.setVisible(false);
        go.setGraphicType("PIXEL");
        // Two rows of (x, y) give the four floats below, in the order x1, y1, x2, y2 that
        // importFrom reads back.
        go.setRows(2);

        float[] points = new float[4];
        points[0] = (float) line.getX1();
        points[1] = (float) line.getY1();
        points[2] = (float) line.getX2();
        points[3] = (float) line.getY2();

        go.setPoints(points);

        gl.addGraphicObject(go);

        GraphicAnnotation ga = new GraphicAnnotation(dc);
        ga.setAnnotationUnits("PIXEL");
        ga.setBoundingBoxUnits("PIXEL");
        ga.setText(this.text);

        // Corners and anchor are written only when a labelled draw or an import has set them; the
        // anchor written is the current line midpoint, not the label centre.
        if (labelMin != null)
            ga.setTopLeft(labelMin.x, labelMin.y);

        if (labelMax != null)
            ga.setBottomRight(labelMax.x, labelMax.y);

        if (midpoint != null)
            ga.setAnchor((float) ((line.getX1() + line.getX2()) / 2),
                (float) ((line.getY1() + line.getY2()) / 2));

        ga.setAnchorVisible(true);

        gl.addTextObject(ga);

        // The series entry returned by the state gets a copy of the image reference, while rif
        // itself stays in the annotation layer.
        ReferencedImage rifcopy = (ReferencedImage) rif.clone();
        ReferencedSeries rsn = dc.addReferencedSeriesItem(rs);
        rsn.addOrMergeImage(rifcopy);
        dc.addGraphicLayerItem(gl2);
        dc.addGraphicAnnotationItem(gl);

        applyTransforms();
    }

    /**
     * Restores a measurement written by onChange and returns false for a layer that does not
     * match; every exit path sets enabled, so later mouse input edits rather than starts a new
     * line.
     */
    public boolean importFrom(GraphicLayer gl) {
        if ((gl != null) && gl.getLayerName().startsWith("RE_MS_DISTANCE")) {
            if ((gl.getGraphicObjects() == null) ||
                    (gl.getGraphicObjects().size() != 1)) {
                enabled = true;
                return false;
            }

            GraphicObject go = (GraphicObject) gl.getGraphicObjects()
                                                 .elementAt(0);

            // A match needs a POLYLINE graphic with exactly two rows and four point values.
            if (!go.getLabel().equalsIgnoreCase("POLYLINE") ||
                    (go.getRows() != 2)) {
                enabled = true;

                return false;
            }

            float[] points = go.getPoints();

            if ((points == null) || (points.length != 4)) {
                enabled = true;

                return false;
            }

            // setLine clamps the imported points to the current image and recomputes both lengths.
            setLine(points[0], points[1], points[2], points[3]);

            // Only the first text object is read; its box centre becomes the anchor, and anchorSet
            // keeps draw from re-placing it.
            if (gl.getTextObjects().size() > 0) {
                GraphicAnnotation ga = (GraphicAnnotation) gl.getTextObjects()
                                                             .elementAt(0);

                if (ga != null) {
                    text = ga.getText();
                    labelMin = new Point2D.Float(ga.getTopLeftX(),
                            ga.getTopLeftY());
                    labelMax = new Point2D.Float(ga.getBottomRightX(),
                            ga.getBottomRightY());
                    anchor = new Point2D.Float((labelMin.x + labelMax.x) / 2,
                            (labelMin.y + labelMax.y) / 2);
                    anchorSet = true;
                }
            }
        } else {
            enabled = true;

            return false;
        }

        // Success is reported even when the layer has no text, in which case draw places the label
        // automatically.
        enabled = true;

        return true;
    }

    @Override
    public boolean startDrag(int x, int y, int dx, int dy, int tx, int ty,
        double zoom, JPanel panel) {
        boolean rendered = false;

        // Before a line exists, the pointer converted as (x - dx) / zoom starts a zero-length
        // line; e.g. x = 250, dx = 50, zoom 2 gives 100.
        if (!enabled) {
            cursor = crosshairCursor;
            setLine(((x - dx) / zoom), ((y - dy) / zoom),
                ((x - dx) / zoom), ((y - dy) / zoom));
            rendered = false;
        }

        // offsetX and offsetY hold the last pointer position in image coordinates; press and drag
        // move things by the difference from it.
        offsetX = ((x - dx) / zoom);
        offsetY = ((y - dy) / zoom);

        return rendered;
    }

    @Override
    public boolean press(int x, int y, int dx, int dy, int tx, double zoom,
        JPanel panel) {
        // Clearing fixed lets draw show the label and handles again.
        fixed = false;

        boolean processOriginalEvent = false;

        cursor = crosshairCursor;

        // While no line is finished, the press sets the second endpoint; the block at the end then
        // marks the tool enabled and returns true.
        if (!enabled) {
            if (line != null)
                setLine(line.x1, line.y1, ((x - dx) / zoom), ((y - dy) / zoom));

            processOriginalEvent = false;
        } else if (dragEnd) {
            cursor = moveCursor;
            active = true;
            setLine(((x - dx) / zoom), ((y - dy) / zoom), line.x2, line.y2);
            processOriginalEvent = false;
        } else if (dragStart) {
            cursor = moveCursor;
            active = true;
            setLine(line.x1, line.y1, ((x - dx) / zoom), ((y - dy) / zoom));
            processOriginalEvent = false;
        } else if (dragLabel) {
            cursor = moveCursor;
            active = true;
            moveAnchorBy(((x - dx) / zoom) - offsetX,
                ((y - dy) / zoom) - offsetY);
            processOriginalEvent = false;
        } else if (dragging) {
            cursor = moveCursor;
            active = true;
            translateClamped(((x - dx) / zoom) - offsetX,
                ((y - dy) / zoom) - offsetY);
            processOriginalEvent = false;
        }

        // The listener is told on every press, after the line has been updated.
        if (notifyEnabled && (listener != null))
            listener.onMeasureUpdated(this);

        if (!enabled) {
            enabled = true;
            processOriginalEvent = true;
        }

        return processOriginalEvent;
    }

    @Override
    public boolean drag(int x, int y, int dx, int dy, int tx, double zoom,
        JPanel panel) {
        boolean processOriginalEvent = false;

        // Before enabling, dragging stretches the second endpoint away from the first.
        if (!enabled) {
            processOriginalEvent = false;
            cursor = crosshairCursor;

            if (line != null)
                setLine(line.x1, line.y1, ((x - dx) / zoom), ((y - dy) / zoom));
        } else {
            // Setting fixed hides the handles, and the label unless it is the thing dragged, until
            // the next press.
            fixed = true;
            processOriginalEvent = false;
            cursor = crosshairCursor;

            if (dragEnd) {
                active = true;
                setLine(((x - dx) / zoom), ((y - dy) / zoom), line.x2, line.y2);
            } else if (dragStart) {
                active = true;
                setLine(line.x1, line.y1, ((x - dx) / zoom), ((y - dy) / zoom));
            } else if (dragLabel) {
                active = true;
                moveAnchorBy(((x - dx) / zoom) - offsetX,
                    ((y - dy) / zoom) - offsetY);
            } else if (dragging) {
                active = true;
                translateClamped(((x - dx) / zoom) - offsetX,
                    ((y - dy) / zoom) - offsetY);
            }
        }

        // Offsets are updated after every drag so each call moves by the step since the previous
        // event, not since the press.
        offsetX = ((x - dx) / zoom);
        offsetY = ((y - dy) / zoom);

        return processOriginalEvent;
    }

    @Override
    public boolean release(int x, int y, int dx, int dy, int tx, double zoom,
        JPanel panel) {
        // All grab flags are cleared first, so at most one is set when release returns.
        dragEnd = false;
        dragStart = false;
        dragLabel = false;
        dragging = false;

        // Hit tests run in priority order, first endpoint handle, second endpoint handle, label
        // box, then the line; the first match sets its flag and the move cursor and returns true.
        if (active && enabled) {
            Rectangle2D.Double dragRect1 = new Rectangle2D.Double(((line.x1 * zoom) + dx) -
                    (handleSize / 2),
                    ((line.y1 * zoom) + dy) -
                    (handleSize / 2), handleSize, handleSize);

            Rectangle2D.Double dragRect2 = new Rectangle2D.Double(((line.x2 * zoom) + dx) -
                    (handleSize / 2),
                    ((line.y2 * zoom) + dy) -
                    (handleSize / 2), handleSize, handleSize);

            if (dragRect1.contains(x, y)) {
                dragEnd = true;
                cursor = moveCursor;

                return true;
            } else if (dragRect2.contains(x, y)) {
                dragStart = true;
                cursor = moveCursor;

                return true;
            } else if ((labelBox != null) && labelBox.contains(x, y)) {
                dragLabel = true;
                cursor = moveCursor;

                return true;
            } else if (hitTest(x, y, dx, dy, zoom)) {
                dragging = true;
                cursor = moveCursor;

                return true;
            }

            cursor = crosshairCursor;
        }

        return false;
    }

    @Override
    public boolean hover(int x, int y, double zoom, JPanel panel) {
        // True when the line is at most 5 screen pixels long, e.g. length 2 at zoom 2 gives 4.
        return (length * zoom) <= 5;
    }
}
