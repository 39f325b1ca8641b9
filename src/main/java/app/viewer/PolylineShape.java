/*
 * Lets a user draw and edit a line annotation over an image. Points are kept in image pixel
 * coordinates and turned into a GeneralPath by rebuildPath, using straight segments or a cubic
 * spline when the line type is INTERPOLATED. draw scales and offsets that path onto the viewport.
 * The mode field picks segment, polyline, interpolated, rectangle or freehand behaviour, and
 * startDrag, press, drag and release build the shape while enabled is false, then move handles or
 * the whole shape once it is true. loadFrom reads a stored graphic object into points, and
 * onChange writes points back into a presentation state with a one-pixel offset.
 */
package app.viewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

/**
 * Inherited fields used throughout include model, name, enabled, active, fixed, busy, dragging,
 * offsetX/offsetY, cursor and handleSize; the mouse handlers read and set them to track whether
 * the shape is still being built or is being edited.
 */
public class PolylineShape extends EditTool {
    /**
     * Fixed corner of a rectangle in image coordinates, set when a rectangle is started and, in
     * release, to the corner opposite a grabbed handle; setRectangle compares corners against it
     * to decide which edge moves when squaring.
     */
    protected float anchorX = 0, anchorY = 0;

    /**
     * Vertices in image pixel coordinates, null until the first point is added or loaded; methods
     * that change its length also replace selected with an array of the same length.
     */
    Point2D.Float[] points = null;
    /**
     * Built from points by rebuildPath and read by draw and hitTest; the rotate and flip methods
     * transform it in place of rebuilding it.
     */
    protected GeneralPath path = null;
    /**
     * Either POLYLINE or INTERPOLATED in any letter case; rebuildPath draws a spline unless this
     * equals POLYLINE ignoring case.
     */
    protected String lineType = "POLYLINE";
    /**
     * Written to the graphic object's visible flag in onChange and read back from it in loadFrom;
     * draw fills the path when set.
     */
    protected boolean filled = false;
    /**
     * When set through setClosed, the last vertex is a copy of the first, so the closed outline is
     * carried by points rather than by the path.
     */
    protected boolean closed = false;
    protected int mode = 0; // 0=segment, 1=polyline, 2=interpolated, 3=rectangle, 4=freehand
    /**
     * Per-vertex handle flags set in release when a click lands on a handle; press and drag move
     * the flagged vertices and release clears them all first.
     */
    protected boolean[] selected = null;

    /**
     * Mode starts at 0, so the initial name is the segment name.
     */
    public PolylineShape(DicomImage image) {
        super(image);
        updateName();
    }

    /**
     * Maps mode to the tool name; a mode outside 0 to 4 yields an empty name, though setMode never
     * stores such a value.
     */
    private void updateName() {
        switch(mode) {
            case 0: name = "POLYLINE_SEGMENT"; break;
            case 1: name = "POLYLINE_POLYLINE"; break;
            case 2: name = "POLYLINE_INTERPOLATED"; break;
            case 3: name = "POLYLINE_RECTANGLE"; break;
            case 4: name = "POLYLINE_FREEHAND"; break;
            default: name = ""; break;
        }
    }

    /**
     * super.clone copies the field references, so points, path and selected are copied here to
     * keep edits on the clone from changing this shape's arrays and point objects.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        PolylineShape polylineShape = (PolylineShape) super.clone();

        if(points != null) {
            polylineShape.points = new Point2D.Float[points.length];

            for(int i=0;i<points.length;i++)
                polylineShape.points[i] = (Point2D.Float) points[i].clone();
        } else {
            polylineShape.points = null;
        }

        if(path != null) {
            polylineShape.path = (GeneralPath) path.clone();
        } else {
            polylineShape.path = null;
        }

        if(this.selected != null) {
            polylineShape.selected = new boolean[this.selected.length];

            for(int selectedIndex=0;selectedIndex<this.selected.length;selectedIndex++) {
                polylineShape.selected[selectedIndex] = this.selected[selectedIndex];
            }
        } else {
            polylineShape.selected = null;
        }

        return polylineShape;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Clamps the point into [0, width] by [0, height] of the rendered image when one exists, e.g.
     * with width 512 an x of 600 becomes 512 and an x of -3 becomes 0, then grows the array by one
     * and appends the point.
     */
    public void addPoint(float x, float y) {
        float px = x;
        float py = y;
        if(model != null && model.getRenderedImage() != null) {
            RenderedImage renderedImage = model.getRenderedImage();
            if(px > renderedImage.getWidth()) {
                px = renderedImage.getWidth();
            }
            if(px < 0) {
                px = 0;
            }
            if(py > renderedImage.getHeight()) {
                py = renderedImage.getHeight();
            }
            if(py < 0) {
                py = 0;
            }
        }
        // The first point creates a one-element array.
        if(points == null) {
            points = new Point2D.Float[1];
            points[0] = new Point2D.Float(px, py);
        } else {
            Point2D.Float[] tmp = points;
            points = new Point2D.Float[tmp.length+1];

            for(int i=0;i<tmp.length;i++)
                points[i] = tmp[i];

            points[tmp.length] = new Point2D.Float(px, py);
            tmp = null;
        }

        // A fresh array clears every handle selection, since indexes of an older selection would
        // no longer match.
        selected = new boolean[points.length];
        for(int selectedIndex=0;selectedIndex<selected.length;selectedIndex++)
            selected[selectedIndex] = false;

        // The path must be rebuilt before refresh so the redraw sees the new vertex.
        rebuildPath();

        refresh();
    }

    /**
     * Does nothing on a null or empty array; removing the last remaining point leaves a
     * zero-length array, not null, and rebuildPath then yields an empty path.
     */
    public void removeLastPoint() {
        if(points == null || points.length == 0)
            return;

        Point2D.Float[] tmp = points;
        points = new Point2D.Float[tmp.length-1];

        for(int i=0;i<points.length;i++)
            points[i] = tmp[i];

        tmp = null;
        selected = new boolean[points.length];
        for(int selectedIndex=0;selectedIndex<selected.length;selectedIndex++)
            selected[selectedIndex] = false;

        rebuildPath();

        refresh();
    }

    /**
     * Clamps like addPoint, then relocates the existing point object; an index at or past the end
     * leaves points and path unchanged, though refresh still runs.
     */
    public void movePoint(float x, float y, int index) {
        float px = x;
        float py = y;
        if(model != null && model.getRenderedImage() != null) {
            RenderedImage renderedImage = model.getRenderedImage();
            if(px > renderedImage.getWidth()) {
                px = renderedImage.getWidth();
            }
            if(px < 0) {
                px = 0;
            }
            if(py > renderedImage.getHeight()) {
                py = renderedImage.getHeight();
            }
            if(py < 0) {
                py = 0;
            }
        }
        if(index < points.length) {
            points[index].setLocation(px, py);

            rebuildPath();
        }

        refresh();
    }

    /**
     * Turns two opposite corners into a five-vertex outline: negative inputs are set to zero,
     * corners are ordered, the box is clamped to the image and optionally squared. Example:
     * corners (30,40) and (10,20) give left 10, top 20, width 20, height 20.
     */
    public void setRectangle(float x1, float y1, float x2, float y2, boolean square) {
        float left = 0, top = 0, width = 0, height = 0;
        float px1 = 0, px2 = 0, py1 = 0, py2 = 0;

        if(x1 < 0)
            px1 = 0;
        else
            px1 = x1;
        if(x2 < 0)
            px2 = 0;
        else
            px2 = x2;
        if(y1 < 0)
            py1 = 0;
        else
            py1 = y1;
        if(y2 < 0)
            py2 = 0;
        else
            py2 = y2;

        // Ordering the corners lets the user drag in any direction from the anchor.
        if(px1 <= px2) {
            left = px1;
            width = px2 - px1;
        } else {
            left = px2;
            width = px1 - px2;
        }
        if(py1 <= py2) {
            top = py1;
            height = py2 - py1;
        } else {
            top = py2;
            height = py1 - py2;
        }

        // Keeps left and top inside the image, then trims width and height so the far edges stay
        // inside too, e.g. image width 100, left 90 and width 30 give width 10.
        if(model != null && model.getRenderedImage() != null) {
            RenderedImage renderedImage = model.getRenderedImage();
            if(left > renderedImage.getWidth()) {
                left = renderedImage.getWidth();
            }
            if(left < 0) {
                left = 0;
            }
            if(left + width > renderedImage.getWidth()) {
                width = renderedImage.getWidth() - left;
            }
            if(top > renderedImage.getHeight()) {
                top = renderedImage.getHeight();
            }
            if(top < 0) {
                top = 0;
            }
            if(top + height > renderedImage.getHeight()) {
                height = renderedImage.getHeight() - top;
            }
        }

        // Shrinks the longer side to the shorter one while keeping the corner within 0.5 of the
        // anchor in place. Example: anchor at the top-right, width 50, height 30: left moves right
        // by 20 and width becomes 30, so the right edge stays on the anchor. If no corner is near
        // the anchor, nothing changes.
        if(square) {
            if(height < width) {
                if(this.isNear(this.anchorX, this.anchorY, left, top, 0.5)) {
                    width = height;
                } else if(this.isNear(this.anchorX, this.anchorY, left+width, top, 0.5)) {
                    left += width - height;
                    width = height;
                } else if(this.isNear(this.anchorX, this.anchorY, left+width, top+height, 0.5)) {
                    left += width - height;
                    width = height;
                } else if(this.isNear(this.anchorX, this.anchorY, left, top+height, 0.5)) {
                    width = height;
                }
            } else {
                if(this.isNear(this.anchorX, this.anchorY, left, top, 0.5)) {
                    height = width;
                } else if(this.isNear(this.anchorX, this.anchorY, left+width, top, 0.5)) {
                    height = width;
                } else if(this.isNear(this.anchorX, this.anchorY, left+width, top+height, 0.5)) {
                    top += height - width;
                    height = width;
                } else if(this.isNear(this.anchorX, this.anchorY, left, top+height, 0.5)) {
                    top += height - width;
                    height = width;
                }
            }
        }

        // Existing five points are reused and only relocated; any other length is replaced with
        // new zeroed points and cleared selection flags.
        if(this.points == null || this.points.length != 5) {
            this.points = new Point2D.Float[5];
            this.selected = new boolean[5];

            for(int i=0;i<this.points.length;i++) {
                this.points[i] = new Point2D.Float(0f, 0f);
                this.selected[i] = false;
            }
        }

        this.points[0].setLocation(left, top);
        this.points[1].setLocation(left+width, top);
        this.points[2].setLocation(left+width, top+height);
        this.points[3].setLocation(left, top+height);
        // The fifth vertex repeats the first so the straight-segment path closes the outline and
        // release can map handles 0 to 3 to corners.
        this.points[4].setLocation(left, top);

        this.rebuildPath();

        this.refresh();
    }

    /**
     * Only mode 2 sets the INTERPOLATED line type; any value outside 0 to 4 leaves mode and
     * lineType as they were. The path is not rebuilt here, so a new line type shows after the next
     * point edit.
     */
    public void setMode(int mode) {

        if(mode == 0) {
            lineType = "POLYLINE";
            this.mode = 0;
        } else if(mode == 1) {
            lineType = "POLYLINE";
            this.mode = 1;
        } else if(mode == 2) {
            lineType = "INTERPOLATED";
            this.mode = 2;
        } else if(mode == 3) {
            lineType = "POLYLINE";
            this.mode = 3;
        } else if(mode == 4) {
            lineType = "POLYLINE";
            this.mode = 4;
        }

        updateName();
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isFilled() {
        return filled;
    }

    /**
     * Ignored in segment mode; refresh runs only when the flag actually changes.
     */
    public void setFilled(boolean filled) {
        if(mode == 0) {
            return;
        }

        if(this.filled != filled) {
            this.filled = filled;
            refresh();
        }
    }

    /**
     * Ignored for segment and rectangle modes. Closing appends a copy of the first point when
     * there are at least three points and the ends differ, e.g. A, B, C becomes A, B, C, A;
     * opening removes the last point when it equals the first.
     */
    public void setClosed(boolean closed) {
        if(mode == 0 || mode == 3) {
            return;
        }

        if(this.closed != closed) {
            this.closed = closed;
            if(this.closed) {
                if(points != null && points.length >= 3) {
                    if(points[0].x != points[points.length - 1].x || points[0].y != points[points.length - 1].y) {
                        this.addPoint(points[0].x, points[0].y);
                    }
                }
            } else {
                if(points != null && points.length >= 3) {
                    if(points[0].x == points[points.length - 1].x && points[0].y == points[points.length - 1].y) {
                        this.removeLastPoint();
                    }
                }
            }
        }
    }

    /**
     * rectangle1 supplies the screen position of the image's origin, and image points are scaled
     * by rate and then offset by it, e.g. point (10,20) at rate 2 with origin (100,50) is drawn at
     * (120,90).
     */
    @Override
    public void draw(Graphics2D g2d, Viewport viewport, Rectangle2D.Double rectangle1, Rectangle2D.Double rectangle2, Rectangle2D.Double rectangle3,
                     double rate, boolean drawDisabled, DisplaySettings displaySettings) {
        if(path == null)
            return;

        // The origin is truncated to whole pixels before building the transform.
        int rx = (int) rectangle1.x;
        int ry = (int) rectangle1.y;
        Color oldColor = g2d.getColor();

        // Color and font are saved here and restored at the end so later painters on the same
        // Graphics2D get their own settings back.
        Font tmpFont = g2d.getFont();
        g2d.setColor(Color.YELLOW);

        AffineTransform tx;
        GeneralPath sh;

        tx = AffineTransform.getTranslateInstance(rx, ry);
        tx.scale(rate, rate);
        // A translate instance followed by scale applies the scale to each point first and the
        // translation second, matching the formula used for the handles below.
        sh = (GeneralPath) path.createTransformedShape(tx);
        g2d.draw(sh);
        if(filled) {
            g2d.fill(sh);
        }

        // Handles appear only on a finished shape that is active and not fixed; drag sets fixed,
        // so handles hide while a handle or the shape is being moved.
        if(active && !drawDisabled && enabled && !fixed) {
            // Freehand shapes have one vertex per drag event, so only their two end points get
            // handles.
            if(mode == 4) {
                g2d.setColor(Color.RED);
                // Each handle is a red square centred on the point, using integer half of
                // handleSize and +0.5 for rounding, inside a yellow square one pixel larger on
                // every side.
                g2d.drawRect((int) (points[0].x * rate + rx - (handleSize / 2) + 0.5),
                        (int) (points[0].y * rate + ry - (handleSize / 2) + 0.5), handleSize, handleSize);
                g2d.setColor(Color.YELLOW);
                g2d.drawRect((int) (points[0].x * rate + rx - (handleSize / 2) + 0.5 - 1.0),
                        (int) (points[0].y * rate + ry - (handleSize / 2) + 0.5 - 1.0), handleSize + 2, handleSize + 2);
                g2d.setColor(Color.RED);
                g2d.drawRect((int) (points[points.length - 1].x * rate + rx - (handleSize / 2) + 0.5),
                        (int) (points[points.length - 1].y * rate + ry - (handleSize / 2) + 0.5), handleSize, handleSize);
                g2d.setColor(Color.YELLOW);
                g2d.drawRect((int) (points[points.length - 1].x * rate + rx - (handleSize / 2) + 0.5 - 1.0),
                        (int) (points[points.length - 1].y * rate + ry - (handleSize / 2) + 0.5 - 1.0), handleSize + 2, handleSize + 2);
            } else {
                for (int i = 0; i < points.length; i++) {
                    g2d.setColor(Color.RED);
                    g2d.drawRect((int) (points[i].x * rate + rx - (handleSize / 2) + 0.5),
                            (int) (points[i].y * rate + ry - (handleSize / 2) + 0.5), handleSize, handleSize);
                    g2d.setColor(Color.YELLOW);
                    g2d.drawRect((int) (points[i].x * rate + rx - (handleSize / 2) + 0.5 - 1.0),
                            (int) (points[i].y * rate + ry - (handleSize / 2) + 0.5 - 1.0), handleSize + 2, handleSize + 2);
                }
            }
        }

        g2d.setColor(oldColor);
        g2d.setFont(tmpFont);
    }

    /**
     * The first pair is the cursor position and the second the image origin on screen; the path is
     * mapped to screen space the same way draw does and tested against a handleSize square centred
     * on the cursor.
     */
    @Override
    public boolean hitTest(int imageOffsetX, int imageOffsetY, int originPointX, int originPointY, double rate) {
        if(this.path != null) {
            AffineTransform affineTransform = AffineTransform.getTranslateInstance(originPointX, originPointY);
            affineTransform.scale(rate, rate);
            GeneralPath shape = (GeneralPath) this.path.createTransformedShape(affineTransform);

            if(shape.intersects(new Rectangle2D.Double(imageOffsetX - handleSize / 2, imageOffsetY - handleSize / 2, handleSize, handleSize)))
                return true;
        }

        return false;
    }

    /**
     * A null object, a label other than POLYLINE or INTERPOLATED, fewer than two rows or a point
     * array not exactly twice the row count leaves points untouched; every exit marks the shape
     * finished by setting enabled.
     */
    public void loadFrom(GraphicObject graphicObject, RenderedImage renderedImage, DisplayedArea transform) {
        if(graphicObject == null) {
            enabled = true;
            return;
        }
        if(!graphicObject.getLabel().equalsIgnoreCase("POLYLINE") && !graphicObject.getLabel().equalsIgnoreCase("INTERPOLATED")) {
            enabled = true;
            return;
        }

        // The label is stored before the row check, so an object rejected below still changes the
        // line type.
        lineType = graphicObject.getLabel();
        int rows = graphicObject.getRows();
        if(rows < 2) {
            enabled = true;
            return;
        }

        // The visible flag doubles as the fill setting, mirroring onChange.
        filled = graphicObject.isVisible();

        float[] floats = graphicObject.getPoints();
        if(floats == null || floats.length != rows*2) {
            enabled = true;
            return;
        }

        // Points of a graphic type other than PIXEL or DISPLAY stay at (0,0).
        points = new Point2D.Float[rows];
        this.selected = new boolean[rows];

        for(int i=0;i<rows;i++) {
            float px = 0, py = 0;
            points[i] = new Point2D.Float();
            this.selected[i] = false;
            // PIXEL coordinates are stored one-based, so (11,21) loads as (10,20), the inverse of
            // the +1 in onChange.
            if(graphicObject.getGraphicType().equalsIgnoreCase("PIXEL")) {
                points[i].x = floats[i*2]-1;
                points[i].y = floats[i*2+1]-1;
            } else if(graphicObject.getGraphicType().equalsIgnoreCase("DISPLAY")) {
                // Without a transform, DISPLAY values are fractions of the image size, e.g.
                // (0.5,0.25) on a 512 by 256 image becomes (256,64).
                if(transform == null) {
                    points[i].x = floats[i*2] * renderedImage.getWidth();
                    points[i].y = floats[i*2+1] * renderedImage.getHeight();
                } else {
                    px = floats[i*2];
                    py = floats[i*2+1];

                    px = transform.transformX(px);
                    py = transform.transformY(py);
                    points[i].x = px;
                    points[i].y = py;
                }
            }
        }

        rebuildPath();

        enabled = true;
    }

    /**
     * Expects points to be non-null. With a POLYLINE type or at most two points it joins the
     * vertices with straight lines; otherwise it builds separate splines for x and y over the
     * vertex index and samples each segment.
     */
    private void rebuildPath() {
        this.path = new GeneralPath();

        if(this.lineType.equalsIgnoreCase("POLYLINE") || points.length <= 2) {
            for (int index = 0; index < points.length; index++) {
                if (index == 0)
                    path.moveTo(points[index].x, points[index].y);
                else
                    path.lineTo(points[index].x, points[index].y);
            }
        } else {
            float[] xArray = new float[points.length];
            float[] yArray = new float[points.length];

            for(int i=0;i<points.length;i++) {
                xArray[i] = points[i].x;
                yArray[i] = points[i].y;
            }

            SplineSegment[] xSpline = this.computeSplineSegments(xArray);
            SplineSegment[] ySpline = this.computeSplineSegments(yArray);

            path.moveTo(xSpline[0].evaluate(0), ySpline[0].evaluate(0));

            // The sampling step is the reciprocal of the first two points' distance, so a first
            // segment 10 pixels long gives a step of 0.1, about ten line pieces per spline segment
            // for every segment.
            double step = 1.0 / (points[0].distance(points[1]) * 1);

            for(int splineIndex=0;splineIndex<xSpline.length;splineIndex++) {
                for(double t=step;t<=1.0;t+=step) {
                    path.lineTo(xSpline[splineIndex].evaluate(t), ySpline[splineIndex].evaluate(t));
                }
            }
        }
    }

    /**
     * Does nothing without points. Otherwise it adds a new graphic layer, a reference to the
     * current image frame and a graphic object holding the points to the presentation state.
     */
    @Override
    public void onChange(DicomPresentationState dicomPresentationState) {
        if(this.points == null)
            return;

        GraphicLayer2 graphicLayer = new GraphicLayer2(dicomPresentationState);
        graphicLayer.setLayerDescription("");
        graphicLayer.setLayerOrder(dicomPresentationState.nextGraphicLayerOrder());

        // Layer names combine the line type and the layer order, e.g. POLYLINE with order 3 gives
        // POLYLINE_3, and POLYLINE_FREEHAND_3 in freehand mode.
        if(mode == 4) {
            graphicLayer.setLayerName(lineType + "_FREEHAND_" + graphicLayer.getLayerOrder());
        } else {
            graphicLayer.setLayerName(lineType + "_" + graphicLayer.getLayerOrder());
        }

        DicomObject referencedImageSop = model.getDataset();

        ReferencedSeries referencedSeries = new ReferencedSeries(dicomPresentationState);
        referencedSeries.setSeriesUid(referencedImageSop.getSeriesUidCached());

        ReferencedImage referencedImage = new ReferencedImage(dicomPresentationState);
        referencedImage.setClassUid(referencedImageSop.getSopClassUidCached());
        referencedImage.setInstanceUid(referencedImageSop.getSopInstanceUidCached());
        // Frame numbers are written one-based, so model index 0 is frame 1.
        referencedImage.addFrame(model.getIndex() + 1);
        GraphicLayer graphicAnnotation = new GraphicLayer(dicomPresentationState);
        graphicAnnotation.setLayerName(graphicLayer.getLayerName());
        graphicAnnotation.addOrMergeReference(referencedImage);

        GraphicObject graphicObject = new GraphicObject(dicomPresentationState);
        graphicObject.setLabel(lineType);
        graphicObject.setVisible(filled);
        graphicObject.setGraphicType("PIXEL");

        // Points are copied between applyInverseTransforms and the applyTransforms call at the
        // end, so the written coordinates are those produced by the inverse call rather than the
        // on-screen orientation.
        applyInverseTransforms();

        graphicObject.setRows(points.length);
        // Two floats per vertex, x then y, matching the rows*2 layout that loadFrom checks.
        float[] floatArray = new float[points.length * 2];
        for(int i=0;i<points.length;i++) {
            floatArray[i*2] = points[i].x + 1; // Correcting DICOM pixel offset
            floatArray[i*2+1] = points[i].y + 1; // Correcting DICOM pixel offset

        }
        graphicObject.setPoints(floatArray);
        graphicAnnotation.addGraphicObject(graphicObject);

        dicomPresentationState.addReferencedSeriesItem(referencedSeries).addOrMergeImage((ReferencedImage) referencedImage.clone());
        dicomPresentationState.addGraphicLayerItem(graphicLayer);
        dicomPresentationState.addGraphicAnnotationItem(graphicAnnotation);

        this.applyTransforms();
    }

    /**
     * One cubic piece of a spline over t from 0 to 1; evaluate uses Horner's form, e.g. constant
     * 0, linear 1, quadratic 0, cubic 0 at t 0.5 gives 0.5.
     */
    class SplineSegment {
        private double constant;
        private double linear;
        private double quadratic;
        private double cubic;

        protected SplineSegment(double constant, double linear, double quadratic, double cubic) {
            this.constant = constant;
            this.linear = linear;
            this.quadratic = quadratic;
            this.cubic = cubic;
        }

        protected float evaluate(double t) {
            return (float) (((this.cubic * t + this.quadratic) * t + this.linear) * t + this.constant);
        }
    }

    /**
     * Fits a natural cubic spline through the values, which needs at least two. It solves the
     * tridiagonal system 2z0+z1=3(p1-p0), z(i-1)+4zi+z(i+1)=3(p(i+1)-p(i-1)),
     * z(n-1)+2zn=3(pn-p(n-1)) for end slopes z by a forward sweep (c, u) and back substitution,
     * then builds one segment per gap.
     */
    private SplineSegment[] computeSplineSegments(float[] points) {
        int n = points.length - 1;
        double[] c = new double[n+1];
        double[] u = new double[n+1];
        double[] z = new double[n+1];
        c[0] = 0.5;

        for (int i = 1; i < n; i++) {
            c[i] = 1 / (4 - c[i-1]);
        }

        // The last row uses 2 instead of 4 on the diagonal because the end condition has only one
        // neighbour.
        c[n] = 1 / (2 - c[n - 1]);
        u[0] = 3.0 * (points[1] - points[0]) * c[0];

        for (int i = 1; i < n; i++) {
            u[i] = (3.0 * (points[i+1] - points[i-1]) - u[i-1]) * c[i];
        }

        u[n] = (3.0 * (points[n] - points[n-1]) - u[n-1]) * c[n];
        // Back substitution starts from the last slope, which depends on no later one.
        z[n] = u[n];

        for (int i = n - 1; i >= 0; i--) {
            z[i] = u[i] - c[i] * z[i+1];
        }

        SplineSegment[] segments = new SplineSegment[n];
        for (int i = 0; i < n; i++) {
            // These coefficients make each segment pass through p(i) at t 0 and p(i+1) at t 1 with
            // slopes z(i) and z(i+1). Example: values 0, 1, 2 give all slopes 1 and segments with
            // constant 0 or 1, linear 1, quadratic 0, cubic 0, a straight line.
            segments[i] = new SplineSegment(points[i], z[i], 3.0 * (points[i+1] - points[i]) - 2.0 * z[i] - z[i+1], 2.0 * (points[i] - points[i+1]) + z[i] + z[i+1]);
        }

        return segments;
    }

    /**
     * Rotates a quarter turn by mapping (x,y) to (height-1-y, x), e.g. with height 100 the point
     * (10,20) becomes (79,10). The sampled path is transformed segment by segment without
     * rebuilding, and points get new objects with the same mapping; nothing changes while path is
     * null.
     */
    @Override
    public void rotateLeft(int width, int height) {
        if(path != null) {
            PathIterator pathIterator = path.getPathIterator(null);
            float[] coords = new float[6];
            float[] newCoords = new float[6];
            int startX = 0;
            int startY = 0;
            GeneralPath rotatedPath = new GeneralPath();

            while(!pathIterator.isDone()) {
                int segmentType = pathIterator.currentSegment(coords);
                if(segmentType == PathIterator.SEG_MOVETO) {
                    int subpathOpen = 1;
                    newCoords[0] = height - 1 - coords[1];
                    newCoords[1] = coords[0];
                    rotatedPath.moveTo(newCoords[0], newCoords[1]);
                } else if(segmentType == PathIterator.SEG_LINETO) {
                    int subpathOpen = 1;
                    newCoords[0] = height - 1 - coords[1];
                    newCoords[1] = coords[0];
                    rotatedPath.lineTo(newCoords[0], newCoords[1]);
                } else if(segmentType == PathIterator.SEG_CLOSE) {
                    int subpathOpen = 0;
                    rotatedPath.closePath();
                }
                pathIterator.next();
            }

            if(points != null) {
                for(int i=0;i<points.length;i++) {
                    Point2D.Float rotated = new Point2D.Float();
                    rotated.x = height - 1 - points[i].y;
                    rotated.y = points[i].x;
                    points[i] = rotated;
                }
            }

            path = rotatedPath;
        }
    }

    /**
     * Maps (x,y) to (y, width-1-x), e.g. with width 200 the point (10,20) becomes (20,189), for
     * both path and points.
     */
    @Override
    public void rotateRight(int width, int height) {
        if(path != null) {
            PathIterator pathIterator = path.getPathIterator(null);
            float[] coords = new float[6];
            float[] newCoords = new float[6];
            int startX = 0;
            int startY = 0;
            GeneralPath rotatedPath = new GeneralPath();

            while(!pathIterator.isDone()) {
                int segmentType = pathIterator.currentSegment(coords);
                if(segmentType == PathIterator.SEG_MOVETO) {
                    int subpathOpen = 1;
                    newCoords[0] = coords[1];
                    newCoords[1] = width - 1 - coords[0];
                    rotatedPath.moveTo(newCoords[0], newCoords[1]);
                } else if(segmentType == PathIterator.SEG_LINETO) {
                    int subpathOpen = 1;
                    newCoords[0] = coords[1];
                    newCoords[1] = width - 1 - coords[0];
                    rotatedPath.lineTo(newCoords[0], newCoords[1]);
                } else if(segmentType == PathIterator.SEG_CLOSE) {
                    int subpathOpen = 0;
                    rotatedPath.closePath();
                }
                pathIterator.next();
            }

            if(points != null) {
                for(int i=0;i<points.length;i++) {
                    Point2D.Float rotated = new Point2D.Float();
                    rotated.x = points[i].y;
                    rotated.y = width - 1 - points[i].x;
                    points[i] = rotated;
                }
            }

            path = rotatedPath;
        }
    }

    /**
     * Mirrors x to width-1-x, e.g. x 10 in a 200-wide image becomes 189, for both path and points.
     */
    @Override
    public void flipHorizontal(int width, int height) {
        if(path != null) {
            PathIterator pathIterator = path.getPathIterator(null);
            float[] coords = new float[6];
            float[] newCoords = new float[6];
            int startX = 0;
            int startY = 0;
            GeneralPath flippedPath = new GeneralPath();

            while(!pathIterator.isDone()) {
                int segmentType = pathIterator.currentSegment(coords);
                if(segmentType == PathIterator.SEG_MOVETO) {
                    int subpathOpen = 1;
                    newCoords[0] = width - 1 - coords[0];
                    newCoords[1] = coords[1];
                    flippedPath.moveTo(newCoords[0], newCoords[1]);
                } else if(segmentType == PathIterator.SEG_LINETO) {
                    int subpathOpen = 1;
                    newCoords[0] = width - 1 - coords[0];
                    newCoords[1] = coords[1];
                    flippedPath.lineTo(newCoords[0], newCoords[1]);
                } else if(segmentType == PathIterator.SEG_CLOSE) {
                    int subpathOpen = 0;
                    flippedPath.closePath();
                }
                pathIterator.next();
            }

            if(points != null) {
                for(int i=0;i<points.length;i++) {
                    Point2D.Float flipped = new Point2D.Float();
                    flipped.x = width - 1 - points[i].x;
                    flipped.y = points[i].y;
                    points[i] = flipped;
                }
            }

            path = flippedPath;
        }
    }

    /**
     * Mirrors y to height-1-y for both path and points, leaving x unchanged.
     */
    @Override
    public void flipVertical(int width, int height) {
        if(path != null) {
            PathIterator pathIterator = path.getPathIterator(null);
            float[] coords = new float[6];
            float[] newCoords = new float[6];
            int startX = 0;
            int startY = 0;
            GeneralPath flippedPath = new GeneralPath();

            while(!pathIterator.isDone()) {
                int segmentType = pathIterator.currentSegment(coords);
                if(segmentType == PathIterator.SEG_MOVETO) {
                    int subpathOpen = 1;
                    newCoords[0] = coords[0];
                    newCoords[1] = height - 1 - coords[1];
                    flippedPath.moveTo(newCoords[0], newCoords[1]);
                } else if(segmentType == PathIterator.SEG_LINETO) {
                    int subpathOpen = 1;
                    newCoords[0] = coords[0];
                    newCoords[1] = height - 1 - coords[1];
                    flippedPath.lineTo(newCoords[0], newCoords[1]);
                } else if(segmentType == PathIterator.SEG_CLOSE) {
                    int subpathOpen = 0;
                    flippedPath.closePath();
                }
                pathIterator.next();
            }

            if(points != null) {
                for(int i=0;i<points.length;i++) {
                    Point2D.Float flipped = new Point2D.Float();
                    flipped.x = points[i].x;
                    flipped.y = height - 1 - points[i].y;
                    points[i] = flipped;
                }
            }

            path = flippedPath;
        }
    }

    /**
     * Requires model to be non-null, unlike addPoint; when there is no image or no points, only
     * refresh runs.
     */
    public void translate(double dx, double dy) {
        RenderedImage renderedImage = model.getRenderedImage();
        if(points != null && renderedImage != null) {
            // allowed movement range that keeps every point inside the image
            double minDx = -99999.0;
            double minDy = -99999.0;
            double maxDx = 99999.0;
            double maxDy = 99999.0;

            // The wide starting limits are narrowed by each point, so afterwards any move within
            // the limits keeps every point in [0, width] by [0, height]. Example: x values 10 and
            // 90 in a 100-wide image allow dx from -10 to 10, so a dx of 25 moves by 10.
            for(int i=0;i<points.length;i++) {
                if(-points[i].x > minDx) {
                    minDx = -points[i].x;
                }
                if(renderedImage.getWidth() - points[i].x < maxDx) {
                    maxDx = renderedImage.getWidth() - points[i].x;
                }
                if(-points[i].y > minDy) {
                    minDy = -points[i].y;
                }
                if(renderedImage.getHeight() - points[i].y < maxDy) {
                    maxDy = renderedImage.getHeight() - points[i].y;
                }
            }

            double moveX = dx;
            if(moveX < minDx) {
                moveX = minDx;
            }
            if(moveX > maxDx) {
                moveX = maxDx;
            }
            double moveY = dy;
            if(moveY < minDy) {
                moveY = minDy;
            }
            if(moveY > maxDy) {
                moveY = maxDy;
            }

            for(int i=0;i<points.length;i++) {
                points[i].setLocation(points[i].x + moveX, points[i].y + moveY);
            }

            rebuildPath();
        }

        refresh();
    }

    /**
     * Screen positions are turned into image coordinates as (originX - pointX) / rate, e.g. cursor
     * 120, image origin 100, rate 2 gives 10. A single click while building starts a rectangle at
     * a zero-size box or adds a vertex; the offset stored at the end is the base for later
     * translation deltas.
     */
    @Override
    public boolean startDrag(int originX, int originY, int pointX, int pointY, int modifiers, int clickCount, double rate, JPanel jPanel) {
        if(clickCount == 1) {
            if(! enabled) {
                cursor = crosshairCursor;
                if(mode == 3) {
                    this.anchorX = (float) (originX - pointX) / ((float) rate);
                    this.anchorY = (float) (originY - pointY) / ((float) rate);
                    setRectangle(this.anchorX, this.anchorY, this.anchorX, this.anchorY, false);
                } else {
                    this.addPoint((float) ((originX - pointX) / rate), (float) ((originY - pointY) / rate));

                    // the second point follows the cursor until the shape is finished
                    if(mode != 4 && points.length == 1) {
                        this.addPoint((float) ((originX - pointX) / rate), (float) ((originY - pointY) / rate));
                    }
                }
            }

            offsetX = (originX - pointX) / rate;
            offsetY = (originY - pointY) / rate;
        } else if(clickCount == 2 && ! enabled) {
            cursor = crosshairCursor;
            if(mode == 1 || mode == 2) {
                removeLastPoint();
                movePoint((float) ((originX - pointX) / rate), (float) ((originY - pointY) / rate), points.length - 1);

                enabled = true;

                if(closed) {
                    setClosed(true);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Shift requests a square rectangle. While building, segment and rectangle modes place their
     * final point and finish, freehand just finishes, and the polyline modes move the last point
     * and finish only when busy is set.
     */
    @Override
    public boolean press(int originX, int originY, int pointX, int pointY, int modifiers, double rate, JPanel jPanel) {
        fixed = false;
        cursor = crosshairCursor;
        boolean square = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;

        if(! enabled) {
            if(mode == 0) {
                movePoint((float) ((originX - pointX) / rate), (float) ((originY - pointY) / rate), points.length - 1);

                enabled = true;

                return true;
            } else if(mode == 3) {
                setRectangle(this.anchorX, this.anchorY, (float) (originX - pointX) / ((float) rate), (float) (originY - pointY) / ((float) rate), square);

                enabled = true;

                return true;
            } else if(mode == 4) {
                enabled = true;

                if(closed) {
                    setClosed(true);
                }

                return true;
            } else {
                movePoint((float) ((originX - pointX) / rate), (float) ((originY - pointY) / rate), points.length - 1);

                if(busy) {
                    enabled = true;

                    if(closed) {
                        setClosed(true);
                    }

                    return true;
                }
            }
        } else {
            // Once finished, flagged handles follow the cursor; in rectangle mode the grabbed
            // corner is checked in order 0 to 3 and the box is rebuilt from the cursor and the
            // anchor recorded in release.
            boolean selectedAny = false;

            for(int selectedIndex=0;selectedIndex<this.selected.length;selectedIndex++) {
                if(mode == 3) {
                    if(this.selected[0]) {
                        active = true;
                        selectedAny = true;

                        this.setRectangle((float) (originX - pointX) / ((float) rate), (float) (originY - pointY) / ((float) rate), this.anchorX, this.anchorY, square);
                    }
                    else if(this.selected[1]) {
                        active = true;
                        selectedAny = true;

                        this.setRectangle((float) (originX - pointX) / ((float) rate), (float) (originY - pointY) / ((float) rate), this.anchorX, this.anchorY, square);
                    }
                    else if(this.selected[2]) {
                        active = true;
                        selectedAny = true;

                        this.setRectangle(this.anchorX, this.anchorY, (float) (originX - pointX) / ((float) rate), (float) (originY - pointY) / ((float) rate), square);
                    }
                    else if(this.selected[3]) {
                        active = true;
                        selectedAny = true;

                        this.setRectangle(this.anchorX, this.anchorY, (float) (originX - pointX) / ((float) rate), (float) (originY - pointY) / ((float) rate), square);
                    }
                } else {
                    if (this.selected[selectedIndex]) {
                        active = true;
                        selectedAny = true;

                        movePoint((float) ((originX - pointX) / rate), (float) ((originY - pointY) / rate), selectedIndex);
                    }
                }
            }

            // With no handle grabbed and dragging set by release, the shape moves by the cursor's
            // change since the stored offset, e.g. offset 10 and cursor now at 13 moves it by 3.
            if(!selectedAny && dragging) {
                active = true;

                translate(((originX - pointX) / rate) - offsetX, ((originY - pointY) / rate) - offsetY);
            }
        }

        return false;
    }

    /**
     * While building, a rectangle follows the cursor from its anchor, freehand appends one vertex
     * per drag event and the other modes move the last vertex. Once finished it moves handles or
     * the whole shape, and sets fixed so draw hides the handles meanwhile.
     */
    @Override
    public boolean drag(int originX, int originY, int pointX, int pointY, int modifiers, double rate, JPanel jPanel) {
        boolean square = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;

        if(! enabled) {
            cursor = crosshairCursor;
            if (mode == 3) {
                setRectangle(anchorX, anchorY, (float) (originX - pointX) / ((float) rate), (float) (originY - pointY) / ((float) rate), square);
            } else if (mode == 4) {
                this.addPoint((float) ((originX - pointX) / rate), (float) ((originY - pointY) / rate));
            } else {
                movePoint((float) ((originX - pointX) / rate), (float) ((originY - pointY) / rate), points.length - 1);
            }
        } else {
            boolean selectedAny = false;

            fixed = true;
            cursor = crosshairCursor;
            for(int selectedIndex=0;selectedIndex<this.selected.length;selectedIndex++) {
                if(mode == 3) {
                    if(this.selected[0]) {
                        active = true;
                        selectedAny = true;

                        this.setRectangle((float) (originX - pointX) / ((float) rate), (float) (originY - pointY) / ((float) rate), this.anchorX, this.anchorY, square);
                    }
                    else if(this.selected[1]) {
                        active = true;
                        selectedAny = true;

                        this.setRectangle((float) (originX - pointX) / ((float) rate), (float) (originY - pointY) / ((float) rate), this.anchorX, this.anchorY, square);
                    }
                    else if(this.selected[2]) {
                        active = true;
                        selectedAny = true;

                        this.setRectangle(this.anchorX, this.anchorY, (float) (originX - pointX) / ((float) rate), (float) (originY - pointY) / ((float) rate), square);
                    }
                    else if(this.selected[3]) {
                        active = true;
                        selectedAny = true;

                        this.setRectangle(this.anchorX, this.anchorY, (float) (originX - pointX) / ((float) rate), (float) (originY - pointY) / ((float) rate), square);
                    }
                } else {
                    if (this.selected[selectedIndex]) {
                        active = true;
                        selectedAny = true;

                        movePoint((float) ((originX - pointX) / rate), (float) ((originY - pointY) / rate), selectedIndex);
                    }
                }
            }

            if(!selectedAny && dragging) {
                active = true;

                this.translate(((originX - pointX) / rate) - offsetX, ((originY - pointY) / rate) - offsetY);
            }
        }

        // Updating the offset after every event makes each translation incremental rather than
        // relative to where the drag began.
        offsetX = (originX - pointX) / rate;
        offsetY = (originY - pointY) / rate;

        return false;
    }

    /**
     * Clears every handle flag and the dragging flag first. While building, the last vertex snaps
     * to the cursor except in rectangle mode; on a finished, active shape it selects the handle
     * under the cursor or arms dragging when the cursor is on the path.
     */
    @Override
    public boolean release(int originX, int originY, int pointX, int pointY, int modifiers, double rate, JPanel jPanel) {
        for(int selectedIndex=0;selectedIndex<this.selected.length;selectedIndex++)
            this.selected[selectedIndex] = false;

        dragging = false;

        if(! enabled) {
            if(mode != 3) {
                movePoint((float) ((originX - pointX) / rate), (float) ((originY - pointY) / rate), points.length - 1);
            }
        } else {
            if (active) {
                if(mode != 4) {
                    // Each handle's hit box is a handleSize square around the point's screen
                    // position, e.g. point (10,20), rate 2, origin (100,50), handleSize 8 covers x
                    // 116 to 124 and y 86 to 94. The loop returns on the first hit, so a
                    // rectangle's repeated fifth vertex is not reached when the first one matches.
                    for (int i = 0; i < points.length; i++) {
                        Rectangle2D.Double rectangle2D = new Rectangle2D.Double(points[i].x * rate + pointX - handleSize / 2,
                                points[i].y * rate + pointY - handleSize / 2, handleSize, handleSize);

                        if (rectangle2D.contains(originX, originY)) {
                            this.selected[i] = true;

                            // The anchor becomes the diagonally opposite corner, pairing 0 with 2
                            // and 1 with 3, so resizing through setRectangle keeps that corner
                            // fixed.
                            if (mode == 3) {
                                if (i == 0) {
                                    this.anchorX = points[2].x;
                                    this.anchorY = points[2].y;
                                    cursor = resizeNWCursor;
                                } else if (i == 1) {
                                    this.anchorX = points[3].x;
                                    this.anchorY = points[3].y;
                                    cursor = resizeNECursor;
                                } else if (i == 2) {
                                    this.anchorX = points[0].x;
                                    this.anchorY = points[0].y;
                                    cursor = resizeSECursor;
                                } else if (i == 3) {
                                    this.anchorX = points[1].x;
                                    this.anchorY = points[1].y;
                                    cursor = resizeSWCursor;
                                }
                            } else {
                                cursor = moveCursor;
                            }

                            return true;
                        }
                    }
                }

                // A hit on the path itself sets dragging, which press and drag read to translate
                // the whole shape.
                if(this.hitTest(originX, originY, pointX, pointY, rate)) {
                    dragging = true;
                    cursor = moveCursor;

                    return true;
                }
            }

            cursor = crosshairCursor;
        }

        return false;
    }

    /**
     * Measures the shape's size on screen: for a rectangle the smaller of its scaled width and
     * height, otherwise the summed scaled segment lengths. Points (0,0) and (3,4) give 5 at rate
     * 1, which returns true, and 10 at rate 2, which returns false; no points gives 0 and true.
     */
    @Override
    public boolean hover(int originX, int originY, double rate, JPanel jPanel) {
        double hitLength = 0.0;

        if(points != null) {
            if(mode == 3) {
                if(points.length >= 4) {
                    hitLength = Math.min((points[1].x - points[0].x) * rate, (points[2].y - points[1].y) * rate);
                }
            } else {
                for (int i = 1; i < points.length; i++) {
                    hitLength += Math.sqrt((points[i].x - points[i - 1].x) * rate * (points[i].x - points[i - 1].x) * rate
                            + (points[i].y - points[i - 1].y) * rate * (points[i].y - points[i - 1].y) * rate);
                }
            }
        }
        return hitLength <= 5;
    }
}
