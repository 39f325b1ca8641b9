/*
 * Implements a draggable text box with an optional leader line and arrowhead pointing at a target
 * point, with all points kept in image coordinates. load fills the points from a stored
 * GraphicAnnotation, converting PIXEL or DISPLAY units. onChange writes the text, box corners and
 * target back into a presentation state as a layer, a reference and a text object. draw recomputes
 * the screen-space bounds and the startPoint/endPoint corners from the anchor, the text size and
 * the zoom, so hitTest and release test against the box as last drawn. Mouse handling runs press
 * to place a new annotation, release to choose between moving the box and moving the target, and
 * drag to move it, while the rotate and flip methods remap every point.
 */
package app.viewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

/**
 * The tool for adding text annotations to the image.
 */
public class TextAnnotation extends EditTool {

    /**
     * The text editor.
     */
    protected TextEditor textEditor;

    /**
     * The annotation text.
     */
    protected String text = "";

    /**
     * The start point of the annotation.
     */
    Point2D.Float startPoint = null;

    /**
     * The end point of the annotation.
     */
    Point2D.Float endPoint = null;

    /**
     * The center of the annotation box (used for moving).
     */
    Point2D.Float anchor = null;

    /**
     * The bounds of the annotation.
     */
    RoundRectangle2D.Float bounds = null;

    /**
     * The targeted point in the image.
     */
    Point2D.Float target = null;

    /**
     * Controls whether the leader line to the target is visible.
     */
    boolean leaderEnabled = true;

    /**
     * Indicates whether the annotation is being moved.
     */
    protected boolean draggingBounds = false;

    /**
     * Indicates whether the arrow position is being changed.
     */
    protected boolean draggingTarget = false;

    /**
     * Constructs an annotation tool with default properties and values.
     */
    public TextAnnotation(DicomImage model) {
        super(model);
        // name is inherited from EditTool; this tool identifies itself as TEXT.
        name = "TEXT";
    }

    /**
     * Sets the text editor.
     */
    public void setTextEditor(TextEditor textEditor) {
        // The editor is optional: with none set, startDrag leaves the text unchanged and press
        // treats the placement as cancelled.
        this.textEditor = textEditor;
    }

    /**
     * Clones this tool.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Each mutable geometry field is replaced below by its own copy, so moving a point of the
        // clone through setLocation does not move the same point of this tool.
        TextAnnotation obj = (TextAnnotation) super.clone();
        if (startPoint != null)
            obj.startPoint = (Point2D.Float) startPoint.clone();
        else
            obj.startPoint = null;
        if (endPoint != null)
            obj.endPoint = (Point2D.Float) endPoint.clone();
        else
            obj.endPoint = null;
        if (anchor != null)
            obj.anchor = (Point2D.Float) anchor.clone();
        else
            obj.anchor = null;
        if (bounds != null)
            obj.bounds = (RoundRectangle2D.Float) bounds.clone();
        else
            obj.bounds = null;
        if (target != null)
            obj.target = (Point2D.Float) target.clone();
        else
            obj.target = null;
        return obj;
    }

    /**
     * Moves the anchor to the given image position, clamped to the image.
     */
    public void moveAnchor(float toX, float toY) {
        // Clamping runs only when a rendered image exists; otherwise the point is stored as given.
        // The upper limit is the width or height itself rather than width-1, so on a 512-wide
        // image toX=600 becomes 512 and toX=-3 becomes 0.
        if (model != null && model.getRenderedImage() != null) {
            RenderedImage image = model.getRenderedImage();
            if (toX > image.getWidth())
                toX = image.getWidth();
            if (toX < 0)
                toX = 0;
            if (toY > image.getHeight())
                toY = image.getHeight();
            if (toY < 0)
                toY = 0;
        }
        if (anchor != null) {
            // An existing anchor is updated in place; a new point is made only the first time the
            // anchor is set.
            anchor.setLocation(toX, toY);
        }
        else {
            anchor = new Point2D.Float(toX, toY);
        }
        refresh();
    }

    /**
     * Moves the target to the given image position, clamped to the image.
     */
    public void moveTarget(float toX, float toY) {
        // Same clamping as moveAnchor, applied to the arrow target instead of the box centre.
        if (model != null && model.getRenderedImage() != null) {
            RenderedImage image = model.getRenderedImage();
            if (toX > image.getWidth())
                toX = image.getWidth();
            if (toX < 0)
                toX = 0;
            if (toY > image.getHeight())
                toY = image.getHeight();
            if (toY < 0)
                toY = 0;
        }
        if (target != null) {
            target.setLocation(toX, toY);
        }
        else {
            target = new Point2D.Float(toX, toY);
        }
        refresh();
    }

    /**
     * Loads this annotation from the given graphic annotation.
     */
    public void load(GraphicAnnotation ann, RenderedImage image, DisplayedArea area) {
        // A null annotation leaves every point untouched and only marks the tool enabled, so press
        // no longer treats the next click as placing a new annotation.
        if (ann == null) {
            enabled = true;
            return;
        }
        text = ann.getText();
        // Float.NEGATIVE_INFINITY marks a corner the annotation lacks, and each corner is read
        // only when both its coordinates are present. PIXEL values are 1-origin, so 1 is
        // subtracted: a stored top-left of (1, 1) becomes image point (0, 0).
        if (ann.getAnnotationUnits().equalsIgnoreCase("PIXEL")) {
            if (ann.getTopLeftX() != Float.NEGATIVE_INFINITY
                && ann.getTopLeftY() != Float.NEGATIVE_INFINITY) {
                startPoint = new Point2D.Float(ann.getTopLeftX() - 1.0f, ann.getTopLeftY() - 1.0f);
            }
            if (ann.getBottomRightX() != Float.NEGATIVE_INFINITY
                && ann.getBottomRightY() != Float.NEGATIVE_INFINITY) {
                endPoint =
                    new Point2D.Float(ann.getBottomRightX() - 1.0f, ann.getBottomRightY() - 1.0f);
            }
        }
        else if (ann.getAnnotationUnits().equalsIgnoreCase("DISPLAY")) {
            // DISPLAY values are fractions of the display. Without a DisplayedArea they are scaled
            // by the image size, so 0.25 on a 512-wide image gives x = 128. With an area they are
            // mapped through area.transformX and transformY instead.
            if (area == null) {
                if (ann.getTopLeftX() != Float.NEGATIVE_INFINITY
                    && ann.getTopLeftY() != Float.NEGATIVE_INFINITY) {
                    startPoint =
                        new Point2D.Float(ann.getTopLeftX() * image.getWidth(), ann.getTopLeftY()
                            * image.getHeight());
                }
                if (ann.getBottomRightX() != Float.NEGATIVE_INFINITY
                    && ann.getBottomRightY() != Float.NEGATIVE_INFINITY) {
                    endPoint =
                        new Point2D.Float(ann.getBottomRightX() * image.getWidth(), ann
                            .getBottomRightY()
                            * image.getHeight());
                }
            }
            else {
                float x0 = 0;
                float y0 = 0;
                if (ann.getTopLeftX() != Float.NEGATIVE_INFINITY
                    && ann.getTopLeftY() != Float.NEGATIVE_INFINITY) {
                    x0 = area.transformX(ann.getTopLeftX());
                    y0 = area.transformY(ann.getTopLeftY());
                    startPoint = new Point2D.Float(x0, y0);
                }
                if (ann.getBottomRightX() != Float.NEGATIVE_INFINITY
                    && ann.getBottomRightY() != Float.NEGATIVE_INFINITY) {
                    x0 = area.transformX(ann.getBottomRightX());
                    y0 = area.transformY(ann.getBottomRightY());
                    endPoint = new Point2D.Float(x0, y0);
                }
            }
        }
        // The anchor is the centre of the box and is set only when both corners were read: corners
        // (10, 20) and (50, 40) give an anchor of (30, 30). A units string other than PIXEL or
        // DISPLAY leaves both corners and the anchor null.
        if (startPoint != null && endPoint != null) {
            anchor =
                new Point2D.Float((startPoint.x + endPoint.x) / 2.0f, (startPoint.y + endPoint.y) / 2.0f);
        }

        // The target uses the bounding-box units, not the annotation units, but applies the same
        // PIXEL and DISPLAY conversions as the corners.
        if (ann.getAnchorX() != Float.NEGATIVE_INFINITY
            && ann.getAnchorY() != Float.NEGATIVE_INFINITY) {
            if (ann.getBoundingBoxUnits().equalsIgnoreCase("PIXEL")) {
                target = new Point2D.Float(ann.getAnchorX() - 1.0f, ann.getAnchorY() - 1.0f);
            }
            else if (ann.getBoundingBoxUnits().equalsIgnoreCase("DISPLAY")) {
                if (area == null) {
                    target =
                        new Point2D.Float(ann.getAnchorX() * image.getWidth(), ann.getAnchorY()
                            * image.getHeight());
                }
                else {
                    float x0 = 0;
                    float y0 = 0;
                    x0 = area.transformX(ann.getAnchorX());
                    y0 = area.transformY(ann.getAnchorY());
                    target = new Point2D.Float(x0, y0);
                }
            }
        }
        // A box with no stored target gets a target on the box centre, giving the leader code in
        // draw a point to aim at.
        if (anchor != null && target == null) {
            target = new Point2D.Float(anchor.x, anchor.y);
        }
        // Leader visibility follows the stored anchor-visible flag, even when the target was
        // copied from the box centre.
        leaderEnabled = ann.isAnchorVisible();
        enabled = true;
    }

    /**
     * Stores this annotation into the specified context.
     */
    @Override
    public void onChange(DicomPresentationState context) {
        // Null or empty text writes nothing at all, so no layer, reference or text object is
        // added.
        if (text == null || text.length() == 0) {
            return;
        }
        // Two layer objects are built. layer holds the name and the order taken from the context,
        // and annLayer carries the same name together with the image reference and the text
        // object.
        GraphicLayer2 layer = new GraphicLayer2(context);
        layer.setLayerDescription("");
        layer.setLayerOrder(context.nextGraphicLayerOrder());
        // The name is derived from the order, so an order of 3 gives the name TEXT_3.
        layer.setLayerName("TEXT_" + layer.getLayerOrder());
        DicomObject dcmObj = model.getDataset();
        ReferencedSeries src = new ReferencedSeries(context);
        src.setSeriesUid(dcmObj.getSeriesUidCached());
        ReferencedImage ref = new ReferencedImage(context);
        ref.setClassUid(dcmObj.getSopClassUidCached());
        ref.setInstanceUid(dcmObj.getSopInstanceUidCached());
        // Frame numbers are 1-origin, so frame index 0 is stored as frame 1.
        ref.addFrame(model.getIndex() + 1);

        GraphicLayer annLayer = new GraphicLayer(context);
        annLayer.setLayerName(layer.getLayerName());
        annLayer.addOrMergeReference(ref);

        // All Pr values include 1 because DICOM uses 1-origin indexing
        applyInverseTransforms();
        // The points are read only between applyInverseTransforms and applyTransforms, so any new
        // field written here must also sit between those two calls.
        GraphicAnnotation ann = new GraphicAnnotation(context);
        ann.setText(text);
        if (startPoint != null) {
            ann.setAnnotationUnits("PIXEL");
            // The box is written as PIXEL corners, so a startPoint of (9, 19) is stored as a
            // top-left of (10, 20).
            ann.setTopLeft(startPoint.x + 1.0f, startPoint.y + 1.0f);
            ann.setBottomRight(endPoint.x + 1.0f, endPoint.y + 1.0f);
        }
        if (target != null) {
            // The target is written as the anchor with PIXEL bounding-box units and the leader
            // flag, which is the form load reads back.
            ann.setBoundingBoxUnits("PIXEL");
            ann.setAnchorVisible(leaderEnabled);
            ann.setAnchor(target.x + 1.0f, target.y + 1.0f);
        }
        annLayer.addTextObject(ann);
        // Store into dataset.
        context.addReferencedSeriesItem(src).addOrMergeImage((ReferencedImage) ref.clone());
        // The layer item carries the name and the order, and the annotation item carries the
        // reference and the text under the same name.
        context.addGraphicLayerItem(layer);
        context.addGraphicAnnotationItem(annLayer);
        applyTransforms();
    }

    /**
     * Hit test.
     */
    @Override
    public boolean hitTest(int x, int y, int xoffs, int yoffs, double zoom) {
        // bounds is already in screen pixels, so x and y are tested directly. The target is in
        // image units and is scaled by zoom and shifted by the offsets: a target of (100, 50) at
        // zoom 2 with offsets (10, 0) and handleSize 8 gives a square from (206, 96) to (214,
        // 104).
        if (bounds != null && bounds.contains(x, y)) {
            return true;
        }
        // The target handle counts as a hit only while the leader is shown.
        if (leaderEnabled && target != null) {
            Shape shape =
                new Rectangle2D.Double((target.x * zoom) + xoffs - handleSize / 2,
                    (target.y * zoom) + yoffs - handleSize / 2, handleSize, handleSize);
            if (shape.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws this annotation.
     */
    @Override
    public void draw(final Graphics2D g,
        final Viewport viewport,
        final Rectangle2D.Double offset,
        final Rectangle2D.Double psize,
        final Rectangle2D.Double size,
        final double zoom,
        final boolean export,
        final DisplaySettings settings) {
        // The colour and font are saved here and restored at the end, so the caller's Graphics2D
        // is left as it was.
        Color oldColor = g.getColor();
        Font oldFont = g.getFont();

        int xoffs = (int) offset.x;
        int yoffs = (int) offset.y;

        Font font = null;

        // Export uses a fixed bold 11-point Dialog font; on screen the bold form of the
        // display-settings font is used.
        if (export) {
            font = new Font("Dialog", Font.BOLD, 11);
        }
        else {
            font = settings.getFont().deriveFont(Font.BOLD);
        }
        // With an output size, the point size is multiplied by psize.height/size.height*25.4/72
        // and truncated to an int. For example, 11 pt with psize.height 1000 and size.height 254
        // gives a ratio of 100, and 11*100/72 = 15.27 becomes 15 pt.
        if (size != null) {
            // Scale the point size to the output size (25.4 mm per inch, 72 points per inch)
            double ratio = psize.height / size.height * 25.4;
            font = font.deriveFont((float) ((int) (font.getSize() * ratio / 72.0)));
        }
        FontMetrics fm = g.getFontMetrics(font);
        g.setFont(font);
        // Text width and line height in pixels set the box size, with 4 pixels of padding on each
        // side, so the box is tw+8 by th+8.
        int tw = fm.stringWidth(text);
        int th = fm.getAscent() + fm.getDescent();

        int px = 4;
        int py = 4;
        // A target with no box gets an anchor placed up and left of it by half the box size in
        // image units. With tw 60, th 14 and zoom 2 the box is 68 by 22, so the anchor is
        // (target.x-17, target.y-5.5).
        if (anchor == null && startPoint == null && target != null) {
            anchor =
                new Point2D.Float((float) (target.x - ((tw + 2 * px) / 2) / zoom),
                    (float) (target.y - ((th + 2 * py) / 2) / zoom));
        }

        // The box is centred on the anchor in screen space, and startPoint is rewritten from the
        // anchor on every draw, so the corners follow moves and changes to the text, font or zoom.
        // Halving uses integer division, so a 69-pixel-wide box starts 34 pixels left of the
        // centre.
        if (anchor != null) {
            bounds =
                new RoundRectangle2D.Float((int) (anchor.x * zoom + xoffs - (tw + px * 2) / 2),
                    (int) (anchor.y * zoom + yoffs - (th + py * 2) / 2), tw + px * 2, th + py * 2,
                    8, 8);
            if (startPoint == null) {
                startPoint =
                    new Point2D.Float((float) (anchor.x - ((tw + 2 * px) / 2) / zoom),
                        (float) (anchor.y - ((th + 2 * py) / 2) / zoom));
            }
            else {
                startPoint.setLocation((float) (anchor.x - ((tw + 2 * px) / 2) / zoom),
                    (float) (anchor.y - ((th + 2 * py) / 2) / zoom));
            }

            if (endPoint == null) {
                // endPoint is startPoint plus the full box size in image units, so a 68 by 22 box
                // at zoom 2 spans 34 by 11.
                endPoint =
                    new Point2D.Float((float) (startPoint.x + (tw + px * 2) / zoom),
                        (float) (startPoint.y + (th + py * 2) / zoom));
            }
            else {
                endPoint.setLocation((float) (startPoint.x + (tw + px * 2) / zoom),
                    (float) (startPoint.y + (th + py * 2) / zoom));
            }
        }
        else if (startPoint != null) {
            // Without an anchor the box is pinned by its top-left at startPoint, and endPoint is
            // not touched.
            bounds =
                new RoundRectangle2D.Float((int) (startPoint.x * zoom + xoffs),
                    (int) (startPoint.y * zoom + yoffs), tw + px * 2, th + py * 2, 8, 8);
        }

        // The leader runs from the box centre to the target, both converted to screen pixels.
        if (leaderEnabled) {
            // Draw leader line
            float xc = bounds.x + bounds.width / 2.0f;
            float yc = bounds.y + bounds.height / 2.0f;
            float tx = (float) (target.x * zoom + xoffs);
            float ty = (float) (target.y * zoom + yoffs);
            Shape line = new Line2D.Float(xc, yc, tx, ty);
            g.setColor(Color.YELLOW);
            g.drawLine((int) xc, (int) yc, (int) tx, (int) ty);

            // Draw handle
            g.setColor(Color.RED);
            // This red square marks the box centre, where the leader starts.
            g.drawRect((int) xc - handleSize / 2, (int) yc - handleSize / 2, handleSize, handleSize);

            // Draw handle at the target
            g.setColor(Color.RED);
            g.drawRect((int) tx - handleSize / 2, (int) ty - handleSize / 2, handleSize, handleSize);

            // Draw arrow head at the target
            double length = Math.sqrt((xc - tx) * (xc - tx) + (yc - ty) * (yc - ty));
            double cosa = (xc - tx) / length;
            double sina = (yc - ty) / length;
            double atrig = Math.asin(sina);
            double acos = Math.acos(cosa);
            double angle = 0.0;

            if (atrig >= 0.0 && acos <= Math.PI / 2.0) {
                angle = atrig;
            }
            else if (atrig >= 0.0 && acos >= Math.PI / 2.0) {
                angle = acos;
            }
            else if (atrig <= 0.0 && acos >= Math.PI / 2.0) {
                angle = Math.PI - atrig;
            }
            else if (atrig <= 0.0 && acos <= Math.PI / 2.0) {
                angle = -acos;
            }
            // The two arms lie 30 degrees either side of that direction, so they open towards the
            // box. With the box straight to the right the angle is 0, and the 15-pixel arms end
            // near (tx+13, ty-7.5) and (tx+13, ty+7.5) before truncation.
            angle -= Math.PI / 6.0;
            double angle2 = angle + Math.PI / 3.0;
            double armLength = 15;
            double armx1 = armLength * Math.cos(angle);
            double army1 = armLength * Math.sin(angle);
            double armx2 = armLength * Math.cos(angle2);
            double army2 = armLength * Math.sin(angle2);

            g.setColor(Color.YELLOW);
            g.drawLine((int) (tx + armx1), (int) (ty + army1), (int) tx, (int) ty);
            g.drawLine((int) (tx + armx2), (int) (ty + army2), (int) tx, (int) ty);
        }

        // Fill background before drawing text
        if (export) {
            // Export fills with opaque dark grey; on screen an alpha of 190 out of 255 lets the
            // image show through.
            g.setColor(new Color(50, 50, 50));
        }
        else {
            g.setColor(new Color(50, 50, 50, 190));
        }
        g.fill(bounds);
        g.setColor(Color.LIGHT_GRAY);
        g.draw(bounds);

        // Draw text
        float x = (float) (startPoint.x * zoom + xoffs + px);
        float y = (float) (startPoint.y * zoom + yoffs + py + fm.getAscent());
        g.setColor(Color.CYAN);
        g.drawString(text, (int) x, (int) y);
        // Handles appear only on screen for an active, enabled tool that is not fixed. drag calls
        // setFixed(true) and press calls setFixed(false).
        if (active && !export && enabled && !fixed) {
            int x0 = (int) bounds.x;
            int y0 = (int) bounds.y;
            int x1 = x0 + (int) bounds.width;
            int y1 = y0 + (int) bounds.height;

            // Draw 8 handle points for a rounded box - corners and center
            // edges.
            g.setColor(Color.RED);
            // Each handle is a red square inside a yellow square one pixel larger on every side:
            // corners first, then the top and bottom midpoints, then the left and right ones.
            g.drawRect(x0 - handleSize / 2, y0 - handleSize / 2, handleSize, handleSize);
            g.setColor(Color.YELLOW);
            g.drawRect(x0 - handleSize / 2 - 1, y0 - handleSize / 2 - 1, handleSize + 2, handleSize + 2);
            g.setColor(Color.RED);
            g.drawRect(x1 - handleSize / 2, y0 - handleSize / 2, handleSize, handleSize);
            g.setColor(Color.YELLOW);
            g.drawRect(x1 - handleSize / 2 - 1, y0 - handleSize / 2 - 1, handleSize + 2, handleSize + 2);

            g.setColor(Color.RED);
            g.drawRect(x0 - handleSize / 2, y1 - handleSize / 2, handleSize, handleSize);
            g.setColor(Color.YELLOW);
            g.drawRect(x0 - handleSize / 2 - 1, y1 - handleSize / 2 - 1, handleSize + 2, handleSize + 2);
            g.setColor(Color.RED);
            g.drawRect(x1 - handleSize / 2, y1 - handleSize / 2, handleSize, handleSize);
            g.setColor(Color.YELLOW);
            g.drawRect(x1 - handleSize / 2 - 1, y1 - handleSize / 2 - 1, handleSize + 2, handleSize + 2);

            g.setColor(Color.RED);
            g.drawRect( (x1 + x0) / 2 - handleSize / 2, y0 - handleSize / 2, handleSize, handleSize);
            g.setColor(Color.YELLOW);
            g.drawRect( (x1 + x0) / 2 - handleSize / 2 - 1, y0 - handleSize / 2 - 1, handleSize + 2, handleSize + 2);
            g.setColor(Color.RED);
            g.drawRect( (x1 + x0) / 2 - handleSize / 2, y1 - handleSize / 2, handleSize, handleSize);
            g.setColor(Color.YELLOW);
            g.drawRect( (x1 + x0) / 2 - handleSize / 2 - 1, y1 - handleSize / 2 - 1, handleSize + 2, handleSize + 2);

            g.setColor(Color.RED);
            g.drawRect(x0 - handleSize / 2, (y1 + y0) / 2 - handleSize / 2, handleSize, handleSize);
            g.setColor(Color.YELLOW);
            g.drawRect(x0 - handleSize / 2 - 1, (y1 + y0) / 2 - handleSize / 2 - 1, handleSize + 2, handleSize + 2);
            g.setColor(Color.RED);
            g.drawRect(x1 - handleSize / 2, (y1 + y0) / 2 - handleSize / 2, handleSize, handleSize);
            g.setColor(Color.YELLOW);
            g.drawRect(x1 - handleSize / 2 - 1, (y1 + y0) / 2 - handleSize / 2 - 1, handleSize + 2, handleSize + 2);
            if (leaderEnabled) {
                // The target gets only the yellow outer square here, because its red square was
                // drawn with the leader.
                g.setColor(Color.YELLOW);
                g.drawRect( (int) (float) (target.x * zoom + xoffs) - handleSize / 2 - 1, (int) (float) (target.y * zoom + yoffs) - handleSize / 2 - 1,
                    handleSize + 2, handleSize + 2);
            }
        }
        // This restores the state saved at the start, after all the colour changes above.
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    /**
     * Rotates the points by 90 degrees clockwise within an image of the given size.
     */
    @Override
    public void rotateLeft(int width, int height) {
        // (x, y) maps to (height-1-y, x), so on a 100-high image (0, 0) goes to (99, 0) and (10,
        // 0) goes to (99, 10). Only height enters the formula, and each point is replaced by a new
        // object.
        if (startPoint != null) {
            float minx = (height - 1) - startPoint.y;
            float miny = startPoint.x;
            startPoint = new Point2D.Float(minx, miny);
        }
        if (endPoint != null) {
            float minx = (height - 1) - endPoint.y;
            float miny = endPoint.x;
            endPoint = new Point2D.Float(minx, miny);
        }
        if (anchor != null) {
            float minx = (height - 1) - anchor.y;
            float miny = anchor.x;
            anchor = new Point2D.Float(minx, miny);
        }
        if (target != null) {
            float minx = (height - 1) - target.y;
            float miny = target.x;
            target = new Point2D.Float(minx, miny);
        }
    }

    /**
     * Rotates the points by 90 degrees counter-clockwise within an image of the given size.
     */
    @Override
    public void rotateRight(int width, int height) {
        // (x, y) maps to (y, width-1-x), so on a 200-wide image (10, 5) goes to (5, 189). Only
        // width enters the formula.
        if (startPoint != null) {
            float minx = startPoint.y;
            float miny = (width - 1) - startPoint.x;
            startPoint = new Point2D.Float(minx, miny);
        }
        if (endPoint != null) {
            float minx = endPoint.y;
            float miny = (width - 1) - endPoint.x;
            endPoint = new Point2D.Float(minx, miny);
        }
        if (anchor != null) {
            float minx = anchor.y;
            float miny = (width - 1) - anchor.x;
            anchor = new Point2D.Float(minx, miny);
        }
        if (target != null) {
            float minx = target.y;
            float miny = (width - 1) - target.x;
            target = new Point2D.Float(minx, miny);
        }
    }

    /**
     * Mirrors the points horizontally within an image of the given size.
     */
    @Override
    public void flipHorizontal(int width, int height) {
        // x maps to width-1-x, so on a 512-wide image 0 and 511 swap places and 100 becomes 411.
        // startPoint can end up right of endPoint until draw re-derives both from the anchor.
        if (startPoint != null) {
            float minx = (width - 1) - startPoint.x;
            float miny = startPoint.y;
            startPoint = new Point2D.Float(minx, miny);
        }
        if (endPoint != null) {
            float minx = (width - 1) - endPoint.x;
            float miny = endPoint.y;
            endPoint = new Point2D.Float(minx, miny);
        }
        if (anchor != null) {
            float minx = (width - 1) - anchor.x;
            float miny = anchor.y;
            anchor = new Point2D.Float(minx, miny);
        }
        if (target != null) {
            float minx = (width - 1) - target.x;
            float miny = target.y;
            target = new Point2D.Float(minx, miny);
        }
    }

    /**
     * Mirrors the points vertically within an image of the given size.
     */
    @Override
    public void flipVertical(int width, int height) {
        // y maps to height-1-y, the vertical counterpart of flipHorizontal.
        if (startPoint != null) {
            float minx = startPoint.x;
            float miny = (height - 1) - startPoint.y;
            startPoint = new Point2D.Float(minx, miny);
        }
        if (endPoint != null) {
            float minx = endPoint.x;
            float miny = (height - 1) - endPoint.y;
            endPoint = new Point2D.Float(minx, miny);
        }
        if (anchor != null) {
            float minx = anchor.x;
            float miny = (height - 1) - anchor.y;
            anchor = new Point2D.Float(minx, miny);
        }
        if (target != null) {
            float minx = target.x;
            float miny = (height - 1) - target.y;
            target = new Point2D.Float(minx, miny);
        }
    }

    /**
     * Moves the box of this annotation by the given offset.
     */
    public void translate(double dx, double dy) {
        // Only the box moves and the target stays put. Clamping and the refresh come from
        // moveAnchor, and an anchor must already exist.
        moveAnchor((float) (anchor.x + dx), (float) (anchor.y + dy));
    }

    /**
     * Handles a mouse click; a double click opens the text editor.
     */
    @Override
    public boolean startDrag(int x, int y, int xoffs, int yoffs, int ctrl, int clicks, double zoom,
        JPanel panel) {
        // A double click on an active, enabled tool opens the editor. A null result from a cancel
        // or a missing editor keeps the old text and does not mark the model modified.
        if (enabled && active && clicks == 2) {
            String txt = null;
            if (textEditor != null) {
                txt = textEditor.edit(this, text);
            }
            if (txt != null) {
                text = txt;
                model.setModified(true);
            }
        }
        // The click is stored in image units as the reference point that drag subtracts to get the
        // move distance.
        offsetX = (x - xoffs) / zoom;
        offsetY = (y - yoffs) / zoom;
        return false;
    }

    /**
     * Press method - places the target and the box of a new annotation and asks for its text.
     */
    @Override
    public boolean press(int x, int y, int xoffs, int yoffs, int ctrl, double zoom, JPanel parent) {
        setFixed(false);
        cursor = crosshairCursor;
        // A tool that is not enabled is still being placed. The first press puts the target and
        // the anchor at the click and opens the editor, while a later press with a target only
        // moves the box and enables the tool. At zoom 2 with offsets (10, 20), a click at (110,
        // 60) lands on image point (50, 20).
        if (!enabled) {
            if (target != null) {
                moveAnchor((float) (x - xoffs) / (float) (zoom), (float) (y - yoffs) / (float) (zoom));
                setEnabled(true);
                return true;
            }
            // Setting the anchor here means draw centres the box on the target rather than
            // offsetting it, until release or the next press moves the anchor.
            moveTarget((float) (x - xoffs) / (float) (zoom), (float) (y - yoffs) / (float) (zoom));
            moveAnchor((float) (x - xoffs) / (float) (zoom), (float) (y - yoffs) / (float) (zoom));
            String txt = null;
            if (textEditor != null) {
                txt = textEditor.edit(this, text);
            }
            if (txt != null) {
                text = txt;
            }
            else {
                // Cancelling the editor clears the target and the box, so the next press starts
                // placement over.
                target = null;
                anchor = null;
                startPoint = null;
                endPoint = null;
            }
        }
        return false;
    }

    /**
     * Drag method - moves the box or the target.
     */
    @Override
    public boolean drag(int x, int y, int xoffs, int yoffs, int ctrl, double zoom, JPanel parent) {
        if (enabled) {
            setFixed(true);
            cursor = crosshairCursor;
            // The mode chosen by release decides the action. draggingBounds shifts the box by the
            // image-space movement since the last event, so a move from (50, 20) to (53, 18) calls
            // translate(3, -2). draggingTarget puts the target under the cursor.
            if (draggingBounds) {
                active = true;
                translate( ((x - xoffs) / zoom - offsetX), ((y - yoffs) / zoom - offsetY));
            }
            else if (draggingTarget) {
                active = true;
                moveTarget((float) (x - xoffs) / (float) (zoom), (float) (y - yoffs) / (float) (zoom));
            }
        }
        // The current position always becomes the reference for the next drag step, even when
        // nothing moved.
        offsetX = (x - xoffs) / zoom;
        offsetY = (y - yoffs) / zoom;
        return false;
    }

    /**
     * Release method - selects the box or the target handle under the cursor for dragging.
     */
    @Override
    public boolean release(int x, int y, int xoffs, int yoffs, int ctrl, double zoom, JPanel parent) {
        // Both modes are cleared first, so a release away from the box and the target handle
        // leaves nothing to drag.
        draggingBounds = false;
        draggingTarget = false;
        if (!enabled) {
            // During placement the box follows the release point, so pressing at the target spot
            // and releasing elsewhere separates the box from the target.
            if (target != null) {
                moveAnchor((float) (x - xoffs) / (float) (zoom), (float) (y - yoffs) / (float) (zoom));
            }
        }
        else {
            if (active) {
                // A box loaded without an anchor gets one at the centre of its corners, giving
                // later translate calls an anchor to move.
                if (anchor == null) {
                    anchor =
                        new Point2D.Float( ( (startPoint.x + endPoint.x) / 2.0f), ( (startPoint.y + endPoint.y) / 2.0f));
                }
                // bounds is in screen space as last drawn. The box is tested before the target
                // handle, so where the two overlap, moving the box wins.
                if (bounds.contains(x, y)) {
                    draggingBounds = true;
                    cursor = moveCursor;
                    return true;
                }
                if (leaderEnabled && target != null) {
                    // This is the same target square that hitTest uses, centred on the target at
                    // the current zoom and offsets.
                    Shape shape =
                        new Rectangle2D.Double( (target.x * zoom) + xoffs - handleSize / 2,
                            (target.y * zoom) + yoffs - handleSize / 2, handleSize, handleSize);
                    if (shape.contains(x, y)) {
                        draggingTarget = true;
                        cursor = moveCursor;
                        return true;
                    }
                }
                cursor = crosshairCursor;
            }
        }
        return false;
    }

    /**
     * Returns true if the leader line is visible.
     */
    public boolean getLeaderEnabled() {
        return leaderEnabled;
    }

    /**
     * Sets the leader line visibility.
     */
    public void setLeaderEnabled(boolean enabled) {
        // Only the flag is stored; draw, hitTest and release read it on every call.
        this.leaderEnabled = enabled;
    }
}
