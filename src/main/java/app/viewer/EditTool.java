/*
 * Abstract base for tools that draw on, and edit, an image shown in a viewer. Subclasses supply
 * drawing, hit testing, mouse press/drag/release and the coordinate rotate/flip operations. This
 * class holds the shared flags and cursors, point and line helpers that remap coordinates within a
 * w×h image, and a clamped line move. applyInverseTransforms reads the model's displayed size and
 * transform list and undoes each transform in reverse order. applyTransforms then replays the list
 * forward from the width and height left by that pass, so the two are meant to run in that order.
 * Flag changes that affect display call refresh, which asks the model to fire an overlay-list
 * change.
 */
package app.viewer;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;

import javax.swing.JPanel;

/*
 * Base class for the image tools.
 * Handles coordinate transforms, hit detection, cursor management and mouse handling.
 */
public abstract class EditTool implements ImageListener, Cloneable {

    /**
     * Static, so changing it affects every tool instance at once.
     */
    public static int handleSize = 8;
    protected DicomImage model = null;
    protected String name = "";
    protected boolean active = false;
    protected boolean locked = false;
    protected boolean enabled = false;
    protected boolean busy = false;
    protected boolean dragging = false;
    protected boolean fixed = false;
    protected double offsetX = 0;
    protected double offsetY = 0;
    /**
     * Filled from the model by applyInverseTransforms and read back by applyTransforms;
     * setTransforms can also replace it directly.
     */
    protected ArrayList<String> transforms = null;
    /**
     * After applyInverseTransforms these hold the image size in the untransformed orientation,
     * because each quarter turn undone swaps them; applyTransforms starts from these values.
     */
    protected int width = 0, height = 0;

    public static final Cursor crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
    public static final Cursor moveCursor = new Cursor(Cursor.MOVE_CURSOR);
    public static final Cursor resizeNCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
    public static final Cursor resizeNWCursor = new Cursor(Cursor.NW_RESIZE_CURSOR);
    public static final Cursor resizeNECursor = new Cursor(Cursor.NE_RESIZE_CURSOR);
    public static final Cursor resizeWCursor = new Cursor(Cursor.W_RESIZE_CURSOR);
    public static final Cursor resizeECursor = new Cursor(Cursor.E_RESIZE_CURSOR);
    public static final Cursor resizeSWCursor = new Cursor(Cursor.SW_RESIZE_CURSOR);
    public static final Cursor resizeSCursor = new Cursor(Cursor.S_RESIZE_CURSOR);
    public static final Cursor resizeSECursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
    public static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    // Invisible cursor
    public static final Cursor emptyCursor;
    static {
        // Transparent 16x16 pixel cursor image
        BufferedImage cursorImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // Create a new blank cursor.
        emptyCursor =
           Toolkit.getDefaultToolkit().createCustomCursor(
               cursorImage,new Point(0,0),"EmptyCursor");
    }
    /**
     * Starts as defaultCursor; getCursor returns whatever is stored here.
     */
    protected Cursor cursor;

    /**
     * The tool is not registered as a listener on the model here.
     */
    public EditTool(DicomImage model) {
        this.model = model;
        this.cursor = defaultCursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Without a model this does nothing.
     */
    public void refresh() {
        if (model != null) {
            model.fireOverlayListChanged();
        }
    }

    public DicomImage getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only unregisters from the previous model; the new model is stored without registering this
     * tool as its listener.
     */
    public void setModel(DicomImage model) {
        if (this.model != null) {
            this.model.removeListener(this);
        }
        this.model = model;
        return;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Refreshes only on an actual change, so repeated calls with the same value fire no overlay
     * events; setEnabled and setFixed follow the same rule.
     */
    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            refresh();
        }
    }

    /**
     * Unlike the other flag setters, this one does not refresh.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            refresh();
        }
    }

    public void setFixed(boolean fixed) {
        if (this.fixed != fixed) {
            this.fixed = fixed;
            refresh();
        }
    }

    public void setTransforms(ArrayList<String> transforms) {
        this.transforms = transforms;
    }

    /**
     * Draw the tool on the given graphics.
     */
    abstract public void draw(Graphics2D g, Viewport canvas, Rectangle2D.Double imageRect, Rectangle2D.Double screenRect, Rectangle2D.Double panneRect, double zoom, boolean blend, DisplaySettings disp);

    /**
     * Draw an additional overlay; does nothing by default.
     */
    public void paintOverlay(Graphics2D g, Viewport canvas, Rectangle2D.Double imageRect, Rectangle2D.Double screenRect, Rectangle2D.Double panneRect, double zoom, boolean blend, DisplaySettings disp) {
        return;
    }

    /**
     * Hit test.
     *
     * @param x the x coordinate to test
     * @param y the y coordinate to test
     * @param zoom the zoom level of the canvas
     *
     * @return true if the click has hit this tool, false otherwise
     */
    abstract public boolean hitTest(int x, int y, int width, int height, double zoom);

    /**
     * Change callback; ignored by default.
     */
    public void onChange(DicomPresentationState pr) {
    }

    /**
     * Tests a square, not a circle, with inclusive bounds: (10,10) and (13,7) with threshold 3
     * count as near because each axis differs by exactly 3.
     */
    public boolean isNear(double x1, double y1, double x2, double y2, double threshold) {
        if ((Math.abs(x1 - x2) <= threshold) && (Math.abs(y1 - y2) <= threshold)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the image size and the transform list from the model and undoes
     * the transforms on the tool's coordinates, last transform first.
     */
    public void applyInverseTransforms() {
        // With no model, width, height and transforms keep their earlier values, so a later
        // applyTransforms uses those values.
        if ( model == null )
            return;

        // The rendered image has the displayed orientation, i.e. the size after all transforms.
        this.width = model.getRenderedImage().getWidth();
        this.height = model.getRenderedImage().getHeight();
        this.transforms = model.getTransformOps();
        // Walks the list backwards, because a sequence of transforms is undone in reverse order.
        for ( int i = transforms.size()-1; i >= 0; i-- ) {
            String tr = (String)transforms.get(i);

            if ( tr.equalsIgnoreCase("F_H")) {
                flipHorizontal(width, height);
            }

            else if ( tr.equalsIgnoreCase("R_90")) {
                // An R_90 is undone with rotateRight at the current size, then the size is swapped
                // because a quarter turn exchanges the sides: 512×256 becomes 256×512.
                rotateRight(width, height);
                int t = width;
                width = height;
                height = t;
            }

            else if ( tr.equalsIgnoreCase("R_180")) {
                // Two quarter turns; the second gets the swapped size, since after the first the
                // image is h×w. The two swaps cancel, so width and height stay as they are.
                rotateRight(width, height);
                rotateRight(height, width);
            }

            else if ( tr.equalsIgnoreCase("R_270")) {
                // An R_270 is undone with rotateLeft, the opposite direction to R_90, followed by
                // the same size swap.
                rotateLeft(width, height);
                int t = width;
                width = height;
                height = t;
            }

        }

    }

    /**
     * Applies the stored transforms to the tool's coordinates, first transform first,
     * using the size stored by applyInverseTransforms.
     */
    public void applyTransforms() {
        // Null when no transform list has been loaded or set; there is then nothing to reapply.
        if ( transforms == null ) {
            return;
        }
        // Forward order; each entry uses the opposite rotation to the one in
        // applyInverseTransforms, so the coordinates return to the displayed orientation.
        for ( int i = 0; i < transforms.size(); i++ ) {
                String tr = (String)transforms.get(i);
                
                if ( tr.equalsIgnoreCase("F_H")) {
                    flipHorizontal(width, height);
                }

                else if ( tr.equalsIgnoreCase("R_90")) {
                    // rotateLeft undoes the rotateRight used for R_90 in the inverse pass, and the
                    // size is swapped back.
                    rotateLeft(width, height);
                    int t = width;
                    width = height;
                    height = t;
                }

                else if ( tr.equalsIgnoreCase("R_180")) {
                    // As in the inverse pass, the second quarter turn uses the swapped size.
                    rotateLeft(width, height);
                    rotateLeft(height, width);
                }

                else if ( tr.equalsIgnoreCase("R_270")) {
                    rotateRight(width, height);
                    int t = width;
                    width = height;
                    height = t;
                }

        }
    }

    /**
     * By default a tool cannot be merged with another; subclasses may override this.
     */
    public boolean canCombine(EditTool tool) { return false; }

    /**
     * Object.clone copies fields one by one, so the copy shares the model and the transforms list
     * with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void onOpen(DicomImage image) {
        return;
    }
    public void onClose(DicomImage image) {
        return;
    }
    public void onSave(DicomImage image) {
        return;
    }
    public void onDelete(DicomImage image) {
        return;
    }
    public void onExport(DicomImage image) {
        return;
    }
    public void onPrint(DicomImage image) {
        return;
    }
    public void onSelect(DicomImage image) {
        return;
    }
    public void onRefresh(DicomImage image) {
        return;
    }
    public void onZoom(DicomImage image) {
        return;
    }
    public void onRotate(DicomImage image) {
        return;
    }
    public void onFlip(DicomImage image) {
        return;
    }
    public void onReset(DicomImage image) {
        return;
    }
    /**
     * Runs the update hook, which does nothing here but subclasses may override, then fires an
     * overlay change.
     */
    public void onClear(DicomImage image) {
        update();
        refresh();
    }
    /**
     * Callback for two compared images; ignored by default.
     */
    public void onImagesCompared(RenderedImage im1, RenderedImage im2) {
        return;
    }

    /**
     * Rotates the tool's coordinates for an image of the given size.
     */
    abstract public void rotateLeft(int w, int h);

    /**
     * Rotates the tool's coordinates the other way for an image of the given size.
     */
    abstract public void rotateRight(int w, int h);

    /**
     * Flips the tool's coordinates horizontally for an image of the given size.
     */
    abstract public void flipHorizontal(int w, int h);

    /**
     * Flips the tool's coordinates vertically for an image of the given size.
     */
    abstract public void flipVertical(int w, int h);

    /**
     * Hook called by onClear.
     */
    public void update() {
        return;
    }

    /**
     * Maps (x,y) to (h-1-y, x); w is not used. For example, in a 4-wide, 3-high image, (0,0)
     * becomes (2,0) in the resulting 3×4 image.
     */
    protected void rotatePointLeft(Point2D.Float pt, int w, int h) {
        if (pt == null) {
            return;
        }
        /* rotate 90 (height -1) - y,  x*/
        pt.setLocation((float) (h - 1) - pt.y , (float) pt.x);
        return;
    }

    /**
     * Maps (x,y) to (y, w-1-x); h is not used. rotatePointRight(h,w) undoes rotatePointLeft(w,h):
     * (h-1-y, x) maps back to (x, h-1-(h-1-y)) = (x,y).
     */
    protected void rotatePointRight(Point2D.Float pt, int w, int h) {
        if (pt == null) {
            return;
        }
        /* rotate -90 ,(width -1) - x */
        pt.setLocation((float) pt.y, (float) (w - 1) - pt.x);
        return;
    }

    /**
     * Mirrors x about the last column index; applying it twice restores the point, e.g. with w=4,
     * x=1 gives 2 and then 1 again.
     */
    protected void flipPointHorizontal(Point2D.Float pt, int w, int h) {
        if (pt == null) {
            return;
        }
        /* flip horizontal */
        pt.setLocation((float) (w - 1) - pt.x, (float) pt.y);
        return;
    }

    /**
     * Mirrors y about the last row index, so it is its own inverse.
     */
    protected void flipPointVertical(Point2D.Float pt, int w, int h) {
        if (pt == null) {
            return;
        }
        /* flip vertical */
        pt.setLocation((float) pt.x, (float) (h - 1) - pt.y);
        return;
    }

    /**
     * Applies the same mapping as rotatePointLeft to both endpoints.
     */
    protected void rotateLineLeft(Line2D.Double line, int w, int h) {
        if (line == null) {
            return;
        }
        /* rotate 90 (height -1) - y,  x*/
        line.setLine((double) (h - 1) - line.y1, 
                     line.x1,
                     (double) (h - 1) - line.y2,
                     line.x2);
        return;
    }

    /**
     * Applies the same mapping as rotatePointRight to both endpoints.
     */
    protected void rotateLineRight(Line2D.Double line, int w, int h) {
        if (line == null) {
            return;
        }

        /* rotate -90 ,(width -1) - x */
        line.setLine(line.y1,
                     (double) (w - 1) - line.x1,
                     line.y2,
                     (double) (w - 1) - line.x2);
        return;
    }

    /**
     * Mirrors both endpoints' x coordinates; y is unchanged.
     */
    protected void flipLineHorizontal(Line2D.Double line, int w, int h) {
        if (line == null) {
            return;
        }

        /* flip horizontal */
        line.setLine((double) (w - 1) - line.x1,
                      line.y1,
                     (double) (w - 1) - line.x2,
                      line.y2);
        return;
    }

    /**
     * Mirrors both endpoints' y coordinates; x is unchanged.
     */
    protected void flipLineVertical(Line2D.Double line, int w, int h) {
        if (line == null) {
            return;
        }
        /* flip vertical */
        line.setLine(line.x1,
                     (double) (h - 1) - line.y1,
                     line.x2,
                     (double) (h - 1) - line.y2);
        return;
    }

    /**
     * Needs a non-null model, whose image is read first. Clamps the offset so that both endpoints
     * stay within 0..width and 0..height, then moves the whole line. With width 100, x1=10, x2=90
     * and mx=20, the range is -10..10, so the line moves by 10 to span 20..100.
     */
    protected void translateLine(Line2D.Double line, double mx, double my) {
        RenderedImage image = model.getRenderedImage();
        if (line == null) {
            return;
        }

        // Wide starting limits, narrowed by each endpoint below.
        double min_mx = -99999.0;
        double min_my = -99999.0;
        double max_mx = 99999.0;
        double max_my = 99999.0;

        // The lower limit is the larger of the two negated coordinates, so neither endpoint can go
        // below 0.
        if (-(double) line.x1 > min_mx) {
            min_mx = -(double) line.x1;
        }
        if (-(double) line.x2 > min_mx) {
            min_mx = -(double) line.x2;
        }

        // The upper limit is the smaller gap to the image edge; it uses the full width, not
        // width-1.
        if ((double) (image.getWidth() - line.x1) < max_mx) {
            max_mx = image.getWidth() - line.x1;
        }

        if ((double) (image.getWidth() - line.x2) < max_mx) {
            max_mx = image.getWidth() - line.x2;
        }

        if (-(double) line.y1 > min_my) {
            min_my = -(double) line.y1;
        }
        if (-(double) line.y2 > min_my) {
            min_my = -(double) line.y2;
        }
        if ((double) (image.getHeight() - line.y1) < max_my) {
            max_my = image.getHeight() - line.y1;
        }
        if ((double) (image.getHeight() - line.y2) < max_my) {
            max_my = image.getHeight() - line.y2;
        }

        /* check boundaries */
        if (mx < min_mx) {
            mx = min_mx;
        }
        if (mx > max_mx) {
            mx = max_mx;
        }
        if (my < min_my) {
            my = min_my;
        }
        if (my > max_my) {
            my = max_my;
        }
        line.setLine( line.x1 + mx, line.y1 + my,
                      line.x2 + mx, line.y2 + my );
        return;
    }

    public abstract boolean press(int x, int y, int width, int height, int docked, double zoom, JPanel pn);

    public abstract boolean  drag(int x, int y, int width, int height, int docked, double zoom, JPanel pn);

    public abstract boolean  release(int x, int y, int width, int height, int docked, double zoom, JPanel pn);

    /**
     * Hover is ignored by default and reports false.
     */
    public boolean hover(int x, int y, double zoom, JPanel pn) {
        return false;
    }

    public abstract boolean startDrag(int x, int y, int width, int height, int sX, int sY, double zoom, JPanel pn);
}
