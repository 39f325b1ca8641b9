/*
 * Implements a two-point measurement whose distance runs along one axis only: a vertical dimension
 * line for orientation 0, or a horizontal one for orientation 1. Each picked point is joined to
 * the dimension line by a short witness segment, and a label box shows the length. setEndpoints
 * clamps the points to the image, rebuilds all three lines and recomputes the lengths. draw then
 * builds the label from those lengths and keeps its box inside the image. The mouse methods share
 * drag flags and offsets: release chooses which part the next press or drag moves. onChange writes
 * the geometry to a presentation state, and importDxf reads it back.
 */
package app.viewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.TextLayout;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

public class MeasureHvDistance extends EditTool {

  // 0: vertical dimension line, 1: horizontal dimension line
  protected int orientation = 0;

  /**
   * Runs from the first picked point (x1,y1) to the dimension line, so x1,y1 is always that point
   * and is reused as the endpoint when rebuilding.
   */
  protected Line2D.Double segmentA = null;
  /**
   * Runs from the second picked point (x1,y1) to the dimension line, mirroring segmentA.
   */
  protected Line2D.Double segmentB = null;
  /**
   * Its length is the measured pixel distance.
   */
  protected Line2D.Double dimensionLine = null;
  protected double distance = 0.0;
  /**
   * Length in physical units from pixel spacing, or -1 when it cannot be computed, which draw
   * shows as "?".
   */
  protected double scaledDistance = 0.0;
  /**
   * Top-left corner of the label box in image coordinates; rebuilt around labelCenter on every
   * labelled draw.
   */
  protected Point2D.Float labelStart = null;
  protected Point2D.Float labelEnd = null;
  /**
   * Follows the midpoint of the dimension line unless centerLocked is set.
   */
  protected Point2D.Float labelCenter = null;
  /**
   * Set once the label is moved by the user or imported; after that draw stops re-centring the
   * label on the dimension line.
   */
  protected boolean centerLocked = false;
  /**
   * Label box in screen coordinates from the last draw; hitTest and release compare mouse
   * positions against it directly.
   */
  protected RoundRectangle2D.Float labelBox = null;
  /**
   * Midpoint of the two picked points, recomputed in draw; the leader line and the exported
   * annotation anchor end here.
   */
  protected Point2D.Float labelAnchor = null;
  protected String labelText = "";

  /**
   * Drag flags set by release from what lies under the cursor and consumed by the next press or
   * drag; release clears them first.
   */
  protected boolean dragSegmentA = false;
  protected boolean dragSegmentB = false;
  protected boolean dragLabel = false;

  public MeasureHvDistance (DicomImage model) {
    super (model);
    this.name = "MEAS_HV_DIST";
  }

  public int getOrientation() {
    return orientation;
  }

  /**
   * Rebuilds from the two picked points, so the same points now produce the other layout.
   */
  public void setOrientation (int orientation) {
    if (this.orientation != orientation) {
      this.orientation = orientation;
      if (segmentA != null && segmentB != null)
        setEndpoints (segmentA.x1, segmentA.y1, segmentB.x1, segmentB.y1);
    }
  }

  /**
   * Deep-copies the three lines so that editing the clone leaves the original's geometry alone;
   * the label points and box are not re-copied here.
   */
  public Object clone() throws CloneNotSupportedException {
    MeasureHvDistance obj = (MeasureHvDistance) super.clone();
    if (segmentA != null)
      obj.segmentA = (Line2D.Double) segmentA.clone();
    else
      obj.segmentA = null;
    if (segmentB != null)
      obj.segmentB = (Line2D.Double) segmentB.clone();
    else
      obj.segmentB = null;
    if (dimensionLine != null)
      obj.dimensionLine = (Line2D.Double) dimensionLine.clone();
    else
      obj.dimensionLine = null;
    return obj;
  }

  public void setEndpoints (double x0, double y0, double x1, double y1) {

    // All three lines are created together, so later code can rely on none of them being null
    // after the first call.
    if (segmentA == null || segmentB == null || dimensionLine == null) {
      segmentA = new Line2D.Double();
      segmentB = new Line2D.Double();
      dimensionLine = new Line2D.Double();
    }

    double a = x0;
    double b = y0;
    double c = x1;
    double d = y1;
    // Clamps each coordinate to [0, width] and [0, height], with the width and height themselves
    // still allowed.
    if (model != null && model.getRenderedImage() != null) {
      RenderedImage rendImg = model.getRenderedImage();

      if (a > rendImg.getWidth())
        a = rendImg.getWidth();
      if (a < 0.0)
        a = 0.0;
      if (c > rendImg.getWidth())
        c = rendImg.getWidth();
      if (c < 0.0)
        c = 0.0;
      if (b > rendImg.getHeight())
        b = rendImg.getHeight();
      if (b < 0.0)
        b = 0.0;
      if (d > rendImg.getHeight())
        d = rendImg.getHeight();
      if (d < 0.0)
        d = 0.0;
    }

    // Vertical layout: the dimension line sits at the x midpoint, and each witness segment runs
    // horizontally from its point to it. For (10,20) and (30,60), segmentA is (10,20)-(20,20),
    // segmentB is (30,60)-(20,60) and the dimension line is (20,20)-(20,60), so the length is 40.
    if (orientation == 0) {

      segmentA.x1 = a;
      segmentA.y1 = b;
      segmentA.x2 = a+(c-a)/2.0;
      segmentA.y2 = b;

      segmentB.x1 = c;
      segmentB.y1 = d;
      segmentB.x2 = c-(c-a)/2.0;
      segmentB.y2 = d;

      dimensionLine.x1 = a+(c-a)/2.0;
      dimensionLine.y1 = b;
      dimensionLine.x2 = a+(c-a)/2.0;
      dimensionLine.y2 = d;

    }
    else {

      // Horizontal layout: the dimension line sits at the y midpoint. For (10,20) and (30,60),
      // segmentA is (10,20)-(10,40), segmentB is (30,60)-(30,40) and the dimension line is
      // (10,40)-(30,40), so the length is 20.
      segmentA.x1 = a;
      segmentA.y1 = b;
      segmentA.x2 = a;
      segmentA.y2 = b+(d-b)/2.0;

      segmentB.x1 = c;
      segmentB.y1 = d;
      segmentB.x2 = c;
      segmentB.y2 = d-(d-b)/2.0;

      dimensionLine.x1 = a;
      dimensionLine.y1 = b+(d-b)/2.0;
      dimensionLine.x2 = c;
      dimensionLine.y2 = b+(d-b)/2.0;

    }

    // Lengths are updated before refresh so the repaint shows the new value.
    computeDistances();

    refresh();
  }

  /**
   * Locks the centre first so the next draw keeps the moved position; labelCenter must already
   * exist, which a labelled draw or importDxf ensures.
   */
  public void moveCenterBy (double dx, double dy) {
    centerLocked = true;
    setCenter ((float) (labelCenter.x + dx), (float) (labelCenter.y + dy));
  }

  public void setCenter (float x, float y) {
    float a = x;
    float b = y;
    // Clamped like the endpoints, to [0, width] and [0, height] in image coordinates.
    if (model != null && model.getRenderedImage() != null) {
      RenderedImage rendImg = model.getRenderedImage();

      if (a > rendImg.getWidth())
        a = rendImg.getWidth();
      if (a < 0.0f)
        a = 0.0f;
      if (b > rendImg.getHeight())
        b = rendImg.getHeight();
      if (b < 0.0f)
        b = 0.0f;
    }

    if (labelCenter != null)
      labelCenter.setLocation (a, b);
    else
      labelCenter = new Point2D.Float (a, b);

    refresh();
  }

  /**
   * Maps the image coordinates to the screen with zoom and origin. The hit succeeds when any of
   * the three lines, or the last drawn label box, crosses a handleSize square centred on the
   * mouse.
   */
  public boolean hitTest (int x, int y, int originX, int originY, double zoom) {

    if (segmentA == null || segmentB == null)
      return false;

    double sx1 = (int)((segmentA.x1) * zoom + originX);
    double sy1 = (int)((segmentA.y1) * zoom + originY);
    double sx2 = (int)((segmentB.x1) * zoom + originX);
    double sy2 = (int)((segmentB.y1) * zoom + originY);

    Line2D.Double seg0 = new Line2D.Double ((segmentA.x1) * zoom + originX, (segmentA.y1) * zoom + originY, (segmentA.x2) * zoom + originX, (segmentA.y2) * zoom + originY);
    Line2D.Double seg1 = new Line2D.Double ((segmentB.x1) * zoom + originX, (segmentB.y1) * zoom + originY, (segmentB.x2) * zoom + originX, (segmentB.y2) * zoom + originY);
    Line2D.Double dim = new Line2D.Double (dimensionLine.x1 * zoom + originX, dimensionLine.y1 * zoom + originY, dimensionLine.x2 * zoom + originX, dimensionLine.y2 * zoom + originY);
    Rectangle2D.Double rect = new Rectangle2D.Double (x - handleSize/2, y - handleSize/2, handleSize, handleSize);

    if (seg0.intersects (rect) || seg1.intersects (rect) || dim.intersects (rect))
      return true;
    if (labelBox != null && labelBox.intersects (rect))
      return true;
    return false;

  }

  public void draw (
    Graphics2D g2,
    Viewport vp,
    Rectangle2D.Double drawingRect,
    Rectangle2D.Double paperRect,
    Rectangle2D.Double displayedRect,
    double magnification,
    boolean xmlRequested,
    DisplaySettings settings) {

    // Colour, font and stroke are saved so the method can hand the graphics context back unchanged
    // at the end.
    Color save1 = g2.getColor();
    Font save2 = g2.getFont();
    Stroke save3 = g2.getStroke();

    double actualLeft = drawingRect.x;
    double actualTop = drawingRect.y;

    int originX = (int)actualLeft;
    int originY = (int)actualTop;

    TextLayout textLayout = null;

    Font font;

    // A fixed font for export output; on screen the font comes from the settings.
    if (xmlRequested) {
      font = new Font ("Dialog", Font.BOLD, 11);
    }
    else {
      font = settings.getFont().deriveFont (Font.BOLD);
    }

    // Scales the font to the paper. For a 12 pt font with a paper height of 100 and a displayed
    // height of 200, factor is 12.7 and the size becomes (int)(12*12.7/72) = 2.
    if (displayedRect != null) {
      double factor = 25.4 * (paperRect.height / displayedRect.height);
      font = font.deriveFont ((float) (int)((font.getSize() * factor) / 72.0f));
    }

    FontMetrics fontMetrics = g2.getFontMetrics (font);
    g2.setFont (font);

    // Each line is drawn twice, first wide in red and then thin in yellow on top, which outlines
    // it. Adding 0.5 before the int cast rounds to the nearest pixel for non-negative positions.
    g2.setColor (Color.RED);
    g2.setStroke (settings.getThickStroke());

    g2.drawLine (
      (int)(segmentA.getX1() * magnification + 0.5 + originX),
      (int)(segmentA.getY1() * magnification + 0.5 + originY),
      (int)(segmentA.getX2() * magnification + 0.5 + originX),
      (int)(segmentA.getY2() * magnification + 0.5 + originY)
    );

    g2.drawLine (
      (int)(segmentB.getX1() * magnification + 0.5 + originX),
      (int)(segmentB.getY1() * magnification + 0.5 + originY),
      (int)(segmentB.getX2() * magnification + 0.5 + originX),
      (int)(segmentB.getY2() * magnification + 0.5 + originY)
    );

    // The dimension line gets a dashed red underlay instead of the thick one.
    g2.setStroke (settings.getDashedThinStroke());
    g2.drawLine (
      (int)(dimensionLine.getX1() * magnification + 0.5 + originX),
      (int)(dimensionLine.getY1() * magnification + 0.5 + originY),
      (int)(dimensionLine.getX2() * magnification + 0.5 + originX),
      (int)(dimensionLine.getY2() * magnification + 0.5 + originY)
    );

    g2.setColor (Color.YELLOW);
    g2.setStroke (settings.getThinStroke());

    g2.drawLine (
      (int)(segmentA.getX1() * magnification + 0.5 + originX),
      (int)(segmentA.getY1() * magnification + 0.5 + originY),
      (int)(segmentA.getX2() * magnification + 0.5 + originX),
      (int)(segmentA.getY2() * magnification + 0.5 + originY)
    );

    g2.drawLine (
      (int)(segmentB.getX1() * magnification + 0.5 + originX),
      (int)(segmentB.getY1() * magnification + 0.5 + originY),
      (int)(segmentB.getX2() * magnification + 0.5 + originX),
      (int)(segmentB.getY2() * magnification + 0.5 + originY)
    );

    g2.setStroke (settings.getThinStroke());
    g2.drawLine (
      (int)(dimensionLine.getX1() * magnification + 0.5 + originX),
      (int)(dimensionLine.getY1() * magnification + 0.5 + originY),
      (int)(dimensionLine.getX2() * magnification + 0.5 + originX),
      (int)(dimensionLine.getY2() * magnification + 0.5 + originY)
    );
    g2.setStroke (settings.getThinStroke());

    // The label is shown while enabled, except during a drag of the lines or handles, when drag
    // has set fixed; dragging the label itself keeps it visible.
    if (enabled && (!fixed || (fixed && dragLabel))) {

      // scaledDistance is taken as millimetres: "cm" divides by 10 and "in" divides by 25.4, so
      // 50.8 gives 5.08 cm or 2 in. Any other unit leaves labelText as it was.
      if (scaledDistance >= 0) {
        if (settings.getUnitLabel().equals ("mm"))
          labelText = FormatUtil.formatFloat ((float)scaledDistance, 1) + " " + settings.getUnitLabel();
        else
        if (settings.getUnitLabel().equals ("cm"))
          labelText = FormatUtil.formatFloat ((float)scaledDistance / 10.0f, 2) + " " + settings.getUnitLabel();
        else
        if (settings.getUnitLabel().equals ("in"))
          labelText = FormatUtil.formatFloat ((float)scaledDistance / 25.4f, 2) + " " + settings.getUnitLabel();
      }
      else
        labelText = "? " + settings.getUnitLabel();
      // The ascent alone sets the text height used for the box size.
      int strWidth = fontMetrics.stringWidth (labelText);
      int strHeight = fontMetrics.getAscent();

      if (labelAnchor == null)
        labelAnchor = new Point2D.Float (
          (float)((segmentA.getX1() + segmentB.getX1()) / 2.0),
          (float)((segmentA.getY1() + segmentB.getY1()) / 2.0)
        );
      else
        labelAnchor.setLocation (
          (float)((segmentA.getX1() + segmentB.getX1()) / 2.0),
          (float)((segmentA.getY1() + segmentB.getY1()) / 2.0)
        );
      float anchorX = (float)(labelAnchor.x * magnification + originX);
      float anchorY = (float)(labelAnchor.y * magnification + originY);
      float ax = anchorX;
      float ay = anchorY;
      int marginX = 4;
      int marginY = 4;

      // Re-centred on the dimension line on every draw until the label has been locked in place.
      if (labelCenter == null || !centerLocked)
        labelCenter = new Point2D.Float (
          (float)((dimensionLine.x1 + dimensionLine.x2) / 2.0),
          (float)((dimensionLine.y1 + dimensionLine.y2) / 2.0)
        );
      float centerX = (float)(labelCenter.x * magnification + originX);
      float centerY = (float)(labelCenter.y * magnification + originY);

      // The box half-size is text plus a 4-pixel margin on each side, in screen pixels, converted
      // to image units. With strWidth 40, ascent 10 and magnification 2, the half-width is
      // (40+8)/2/2 = 12 and the half-height is (10+8)/2/2 = 4.5.
      if (labelStart == null)
        labelStart = new Point2D.Float (
          (float)(labelCenter.x - (strWidth + marginX*2)/2.0/magnification),
          (float)(labelCenter.y - (strHeight + marginY*2)/2.0/magnification)
        );
      else
        labelStart.setLocation (
          (float)(labelCenter.x - (strWidth + marginX*2)/2.0/magnification),
          (float)(labelCenter.y - (strHeight + marginY*2)/2.0/magnification)
        );
      if (labelEnd == null)
        labelEnd = new Point2D.Float (
          (float)(labelCenter.x + (strWidth + marginX*2)/2.0/magnification),
          (float)(labelCenter.y + (strHeight + marginY*2)/2.0/magnification)
        );
      else
        labelEnd.setLocation (
          (float)(labelCenter.x + (strWidth + marginX*2)/2.0/magnification),
          (float)(labelCenter.y + (strHeight + marginY*2)/2.0/magnification)
        );

      // keep the label box inside the image
      boolean recompute = false;
      // Each check shifts both corners by the same amount so the box keeps its size. The
      // end-corner checks run last, so they decide the final position when the box is larger than
      // the image.
      RenderedImage rendImg = model.getRenderedImage();

      if (labelStart.x < 0.0f) {
        float dx = 0 - labelStart.x;
        labelStart.x += dx;
        labelEnd.x += dx;
        recompute = true;
      }
      // A start at or past the right edge is moved to width-1.
      if (labelStart.x >= rendImg.getWidth()) {
        float dx = rendImg.getWidth()-1 - labelStart.x;
        labelStart.x += dx;
        labelEnd.x += dx;
        recompute = true;
      }
      if (labelStart.y < 0.0f) {
        float dy = 0 - labelStart.y;
        labelStart.y += dy;
        labelEnd.y += dy;
        recompute = true;
      }
      if (labelStart.y >= rendImg.getHeight()) {
        float dy = rendImg.getHeight()-1 - labelStart.y;
        labelStart.y += dy;
        labelEnd.y += dy;
        recompute = true;
      }

      if (labelEnd.x < 0.0f) {
        float dx = 0 - labelEnd.x;
        labelEnd.x += dx;
        labelStart.x += dx;
        recompute = true;
      }
      if (labelEnd.x >= rendImg.getWidth()) {
        float dx = rendImg.getWidth()-1 - labelEnd.x;
        labelEnd.x += dx;
        labelStart.x += dx;
        recompute = true;
      }
      if (labelEnd.y < 0.0f) {
        float dy = 0 - labelEnd.y;
        labelEnd.y += dy;
        labelStart.y += dy;
        recompute = true;
      }
      if (labelEnd.y >= rendImg.getHeight()) {
        float dy = rendImg.getHeight()-1 - labelEnd.y;
        labelEnd.y += dy;
        labelStart.y += dy;
        recompute = true;
      }

      // The centre is taken again from the shifted box so that the text and leader line stay with
      // it; centerLocked is not changed.
      if (recompute) {
        labelCenter.setLocation (
          (labelStart.x + labelEnd.x) / 2.0f, (labelStart.y + labelEnd.y) / 2.0f
        );
        centerX = (float)(labelCenter.x * magnification + originX);
        centerY = (float)(labelCenter.y * magnification + originY);
      }

      // Built whether or not the text is drawn, so hit tests still find the label. Corners are
      // rounded with arcs of 8.
      labelBox = new RoundRectangle2D.Float (
        (int)(labelStart.x * magnification + originX),
        (int)(labelStart.y * magnification + originY),
        (int)((labelEnd.x - labelStart.x) * magnification),
        (int)((labelEnd.y - labelStart.y) * magnification),
        8, 8
      );

      if (settings.isFitText()) {

        double sx = labelCenter.x * magnification + originX;
        double sy = labelCenter.y * magnification + originY;
        // tx centres the text horizontally; ty puts the baseline half an ascent below the centre,
        // which centres the glyphs vertically.
        double tx = sx - strWidth / 2;
        double ty = sy + strHeight / 2;

        g2.setStroke (settings.getThinStroke());
        g2.setColor (Color.YELLOW);
        // Leader line from the label centre to the midpoint of the picked points.
        g2.drawLine ((int)centerX, (int)centerY, (int)anchorX, (int)anchorY);
        g2.setStroke (settings.getThinStroke());

        // Export output gets an opaque box; on screen alpha 190 lets the image show through.
        if (xmlRequested)
          g2.setColor (new Color (50, 50, 50));
        else
          g2.setColor (new Color (50, 50, 50, 190));
        g2.fill (labelBox);
        g2.setColor (Color.LIGHT_GRAY);
        g2.draw (labelBox);

        g2.setColor (Color.CYAN);
        g2.drawString (labelText, (int)tx, (int)ty);
      }

    }

    // Handles mark only the two picked points, and only on screen for an active, editable tool. A
    // red square is framed by a yellow one 1 pixel larger on every side.
    if (active && !xmlRequested && enabled && !fixed) {
      g2.setColor (Color.RED);
      g2.drawRect (
        (int)(segmentA.getX1() * magnification + originX - handleSize/2 + 0.5),
        (int)(segmentA.getY1() * magnification + originY - handleSize/2 + 0.5),
        handleSize, handleSize
      );
      g2.setColor (Color.YELLOW);
      g2.drawRect (
        (int)(segmentA.getX1() * magnification + originX - handleSize/2 + 0.5 - 1),
        (int)(segmentA.getY1() * magnification + originY - handleSize/2 + 0.5 - 1),
        (handleSize+2), (handleSize+2)
      );
      g2.setColor (Color.RED);
      g2.drawRect (
        (int)(segmentB.getX1() * magnification + originX - handleSize/2 + 0.5),
        (int)(segmentB.getY1() * magnification + originY - handleSize/2 + 0.5),
        handleSize, handleSize
      );
      g2.setColor (Color.YELLOW);
      g2.drawRect (
        (int)(segmentB.getX1() * magnification + originX - handleSize/2 + 0.5 - 1),
        (int)(segmentB.getY1() * magnification + originY - handleSize/2 + 0.5 - 1),
        (handleSize+2), (handleSize+2)
      );
    }

    // Restores the state saved at the start.
    g2.setColor (save1);
    g2.setFont (save2);
    g2.setStroke (save3);
  }

  /**
   * Measures in untransformed image coordinates, where pixel spacing applies, and then puts the
   * display transforms back. The two calls must stay paired, or the geometry stays in the wrong
   * frame.
   */
  private double computeDistances() {

    if (dimensionLine == null)
      return 0.0;

    applyInverseTransforms();

    double d1 = (dimensionLine.x1 - dimensionLine.x2) * (dimensionLine.x1 - dimensionLine.x2);
    double d2 = (dimensionLine.y1 - dimensionLine.y2) * (dimensionLine.y1 - dimensionLine.y2);

    distance = Math.sqrt (d1 + d2);

    // Spacing is sampled at both ends of the dimension line, with coordinates truncated to int.
    double sy1 = model.getPixelSpacingY ((int)dimensionLine.x1, (int)dimensionLine.y1);
    double sx1 = model.getPixelSpacingX ((int)dimensionLine.x1, (int)dimensionLine.y1);
    double sy2 = model.getPixelSpacingY ((int)dimensionLine.x2, (int)dimensionLine.y2);
    double sx2 = model.getPixelSpacingX ((int)dimensionLine.x2, (int)dimensionLine.y2);

    double a0 = 0.0;
    double b0 = 0.0;

    // physical distance only when the spacing is the same at both ends
    if (sy1 == sy2 && sx1 == sx2 && sy1 > 0.0 && sx1 > 0.0) {
      scaledDistance = Math.sqrt (d1 * sx1 * sx1 + d2 * sy1 * sy1);
    }
    else
      scaledDistance = -1.0;

    applyTransforms();

    return distance;
  }

  public void update() {
    computeDistances();
  }

  /**
   * A quarter turn swaps vertical and horizontal, so orientation toggles. labelAnchor is not
   * rotated because draw recomputes it.
   */
  public void rotateLeft (int x, int y) {
    rotateLineLeft (segmentA, x, y);
    rotateLineLeft (segmentB, x, y);
    rotateLineLeft (dimensionLine, x, y);
    rotatePointLeft (labelStart, x, y);
    rotatePointLeft (labelEnd, x, y);
    rotatePointLeft (labelCenter, x, y);
    orientation = 1 - orientation;
  }

  public void rotateRight (int x, int y) {
    rotateLineRight (segmentA, x, y);
    rotateLineRight (segmentB, x, y);
    rotateLineRight (dimensionLine, x, y);
    rotatePointRight (labelStart, x, y);
    rotatePointRight (labelEnd, x, y);
    rotatePointRight (labelCenter, x, y);
    orientation = 1 - orientation;
  }

  /**
   * A flip keeps the axis, so orientation is unchanged.
   */
  public void flipHorizontal (int x, int y) {
    flipLineHorizontal (segmentA, x, y);
    flipLineHorizontal (segmentB, x, y);
    flipLineHorizontal (dimensionLine, x, y);
    flipPointHorizontal (labelStart, x, y);
    flipPointHorizontal (labelEnd, x, y);
    flipPointHorizontal (labelCenter, x, y);
  }

  public void flipVertical (int x, int y) {
    flipLineVertical (segmentA, x, y);
    flipLineVertical (segmentB, x, y);
    flipLineVertical (dimensionLine, x, y);
    flipPointVertical (labelStart, x, y);
    flipPointVertical (labelEnd, x, y);
    flipPointVertical (labelCenter, x, y);
  }

  public void translateBy (double dx, double dy) {

    // The move is limited once by the two picked points, which span all three lines, so every
    // line moves by the same amount at the image edge and the measurement keeps its shape.
    RenderedImage rendImg = model.getRenderedImage();
    // Example: with picked x values 10 and 30, width 100 and dx = -15, the result is max(-10,
    // min(-15, 70)) = -10, so the left point stops at 0.
    dx = Math.max (-Math.min (segmentA.x1, segmentB.x1), Math.min (dx, rendImg.getWidth() - Math.max (segmentA.x1, segmentB.x1)));
    dy = Math.max (-Math.min (segmentA.y1, segmentB.y1), Math.min (dy, rendImg.getHeight() - Math.max (segmentA.y1, segmentB.y1)));

    translateLine (segmentA, dx, dy);
    translateLine (segmentB, dx, dy);
    // The label is not moved here; it follows the dimension line unless locked.
    translateLine (dimensionLine, dx, dy);

    refresh();
  }

  public double getDistance() {
    return distance;
  }

  public double getScaledDistance() {
    return scaledDistance;
  }

  /**
   * Adds a new graphic layer to the presentation state for the current frame: three hidden
   * polylines and one text annotation, in untransformed pixel coordinates.
   */
  public void onChange (DicomPresentationState dicomPres) {

    if (segmentA == null || segmentB == null || dimensionLine == null)
      return;

    GraphicLayer2 gLayer = new GraphicLayer2 (dicomPres);
    gLayer.setLayerDescription ("");
    gLayer.setLayerOrder (dicomPres.nextGraphicLayerOrder());
    // importDxf recognises the layer by this name prefix.
    gLayer.setLayerName ("RE_MS_HVDISTANCE_" + gLayer.getLayerOrder());

    DicomObject dicomObj = model.getDataset();

    ReferencedSeries refSeries = new ReferencedSeries (dicomPres);
    refSeries.setSeriesUid (dicomObj.getSeriesUidCached());

    ReferencedImage refImage = new ReferencedImage (dicomPres);
    refImage.setClassUid (dicomObj.getSopClassUidCached());
    refImage.setInstanceUid (dicomObj.getSopInstanceUidCached());
    // The frame number is the zero-based model index plus one.
    refImage.addFrame (model.getIndex()+1);

    GraphicLayer gLayerObj = new GraphicLayer (dicomPres);
    gLayerObj.setLayerName (gLayer.getLayerName());
    gLayerObj.addOrMergeReference (refImage);

    // Switches to untransformed coordinates for the export; applyTransforms at the end switches
    // back.
    applyInverseTransforms();

    // The order segmentA, segmentB, dimension line must match importDxf, which reads the polylines
    // by index.
    GraphicObject go0 = new GraphicObject (dicomPres);
    go0.setLabel ("POLYLINE");
    go0.setVisible (false);
    go0.setGraphicType ("PIXEL");
    go0.setRows (2);
    float[] points0 = new float[4];
    points0[0] = (float)segmentA.getX1();
    points0[1] = (float)segmentA.getY1();
    points0[2] = (float)segmentA.getX2();
    points0[3] = (float)segmentA.getY2();
    go0.setPoints (points0);
    gLayerObj.addGraphicObject (go0);

    GraphicObject go1 = new GraphicObject (dicomPres);
    go1.setLabel ("POLYLINE");
    go1.setVisible (false);
    go1.setGraphicType ("PIXEL");
    go1.setRows (2);
    float[] points1 = new float[4];
    points1[0] = (float)segmentB.getX1();
    points1[1] = (float)segmentB.getY1();
    points1[2] = (float)segmentB.getX2();
    points1[3] = (float)segmentB.getY2();
    go1.setPoints (points1);
    gLayerObj.addGraphicObject (go1);

    GraphicObject go2 = new GraphicObject (dicomPres);
    go2.setLabel ("POLYLINE");
    go2.setVisible (false);
    go2.setGraphicType ("PIXEL");
    go2.setRows (2);
    float[] points2 = new float[4];
    points2[0] = (float)dimensionLine.getX1();
    points2[1] = (float)dimensionLine.getY1();
    points2[2] = (float)dimensionLine.getX2();
    points2[3] = (float)dimensionLine.getY2();
    go2.setPoints (points2);
    gLayerObj.addGraphicObject (go2);

    GraphicAnnotation go3 = new GraphicAnnotation (dicomPres);
    go3.setAnnotationUnits ("PIXEL");
    go3.setBoundingBoxUnits ("PIXEL");
    go3.setText (labelText);
    if (labelStart != null)
      go3.setTopLeft ((float)labelStart.x, (float)labelStart.y);
    if (labelEnd != null)
      go3.setBottomRight ((float)labelEnd.x, (float)labelEnd.y);
    if (labelAnchor != null)
      go3.setAnchor ((float)labelAnchor.x, (float)labelAnchor.y);
    go3.setAnchorVisible (true);
    gLayerObj.addTextObject (go3);

    // Later calls use the item that is returned, and the image reference is merged into that item.
    refSeries = dicomPres.addReferencedSeriesItem (refSeries);
    refSeries.addOrMergeImage ((ReferencedImage) refImage.clone());

    dicomPres.addGraphicLayerItem (gLayer);
    dicomPres.addGraphicAnnotationItem (gLayerObj);

    applyTransforms();
  }

  /**
   * Every rejected layer still sets enabled and returns false. On success the layer's name prefix,
   * its three two-row polylines and their four-value point arrays have been checked.
   */
  public boolean importDxf (GraphicLayer gLayer) {

    if (gLayer == null || !gLayer.getLayerName().startsWith ("RE_MS_HVDISTANCE")) {
      enabled = true;
      return false;
    }

    if (gLayer.getGraphicObjects() == null || gLayer.getGraphicObjects().size() != 3) {
      enabled = true;
      return false;
    }
    GraphicObject go0 = (GraphicObject) gLayer.getGraphicObjects().elementAt (0);
    if (!go0.getLabel().equalsIgnoreCase ("POLYLINE") || go0.getRows() != 2) {
      enabled = true;
      return false;
    }
    float[] points0 = go0.getPoints();
    if (points0 == null || points0.length != 4) {
      enabled = true;
      return false;
    }

    GraphicObject go1 = (GraphicObject) gLayer.getGraphicObjects().elementAt (1);
    if (!go1.getLabel().equalsIgnoreCase ("POLYLINE") || go1.getRows() != 2) {
      enabled = true;
      return false;
    }
    float[] points1 = go1.getPoints();
    if (points1 == null || points1.length != 4) {
      enabled = true;
      return false;
    }

    GraphicObject go2 = (GraphicObject) gLayer.getGraphicObjects().elementAt (2);
    if (!go2.getLabel().equalsIgnoreCase ("POLYLINE") || go2.getRows() != 2) {
      enabled = true;
      return false;
    }
    float[] points2 = go2.getPoints();
    if (points2 == null || points2.length != 4) {
      enabled = true;
      return false;
    }
    // Equal x values at both ends of the stored dimension line mean vertical (0); otherwise
    // horizontal.
    if (points2[0] == points2[2])
      orientation = 0;
    else
      orientation = 1;

    // Only the two picked points are read; the segments and dimension line are rebuilt from them.
    setEndpoints (
      points0[0], points0[1],
      points1[0], points1[1]
    );

    // Only the first text object is used. Its box becomes the label and the centre is locked so
    // draw keeps the imported position.
    if (gLayer.getTextObjects().size() > 0) {
      GraphicAnnotation go3 = (GraphicAnnotation) gLayer.getTextObjects().elementAt (0);
      if (go3 != null) {
        labelText = go3.getText();
        labelStart =
          new Point2D.Float (go3.getTopLeftX(), go3.getTopLeftY());
        labelEnd =
          new Point2D.Float (go3.getBottomRightX(), go3.getBottomRightY());
        labelCenter = new Point2D.Float (
          (labelStart.x + labelEnd.x) / 2.0f, (labelStart.y + labelEnd.y) / 2.0f
        );
        centerLocked = true;
      }
    }

    enabled = true;
    return true;
  }

  /**
   * For a new measurement both endpoints start at the press point, giving zero length. The offset
   * in image coordinates is the base for the first delta.
   */
  public boolean startDrag (
    int x, int y,
    int originX, int originY,
    int imageRenderedWidth, int imageRenderedHeight,
    double magnification,
    JPanel imagePanel) {

    if (!enabled) {
      cursor = crosshairCursor;
      setEndpoints ((x-originX)/magnification, (y-originY)/magnification, (x-originX)/magnification, (y-originY)/magnification);
    }

    offsetX = (x-originX)/magnification;
    offsetY = (y-originY)/magnification;
    return false;
  }

  /**
   * On the first call for a new measurement the second point follows the mouse, the tool becomes
   * enabled and true is returned. After that, whichever drag flag release set chooses between
   * moving a picked point, the label or the whole measurement. Clearing fixed makes the label
   * visible again.
   */
  public boolean press (
    int x, int y,
    int originX, int originY,
    int imageRenderedWidth,
    double magnification,
    JPanel imagePanel) {

    fixed = false;
    cursor = crosshairCursor;

    if (!enabled) {
      if (segmentA != null)
        setEndpoints (segmentA.x1, segmentA.y1, (x-originX)/magnification, (y-originY)/magnification);
    }
    else
    if (dragSegmentA) {
      cursor = moveCursor;
      active = true;
      setEndpoints (
        (x-originX)/magnification,
        (y-originY)/magnification,
        segmentB.x1, segmentB.y1);
    }
    else
    if (dragSegmentB) {
      cursor = moveCursor;
      active = true;
      setEndpoints (
        segmentA.x1, segmentA.y1,
        (x-originX)/magnification,
        (y-originY)/magnification
      );
    }
    else
    if (dragLabel) {
      cursor = moveCursor;
      active = true;
      moveCenterBy (
        (x-originX)/magnification - offsetX,
        (y-originY)/magnification - offsetY
      );
    }
    else
    if (dragging) {
      cursor = moveCursor;
      active = true;
      translateBy (
        (x-originX)/magnification - offsetX,
        (y-originY)/magnification - offsetY
      );
    }

    if (!enabled) {
      enabled = true;
      return true;
    }

    return false;
  }

  /**
   * Moves the same part as press, but sets fixed so draw hides the label, unless the label itself
   * is being dragged.
   */
  public boolean drag (
    int x, int y,
    int originX, int originY,
    int imageRenderedWidth,
    double magnification,
    JPanel imagePanel) {

    if (!enabled) {
      cursor = crosshairCursor;

      if (segmentA != null)
        setEndpoints (segmentA.x1, segmentA.y1, (x-originX)/magnification, (y-originY)/magnification);
    }
    else
    {
      fixed = true;
      cursor = crosshairCursor;
      if (dragSegmentA) {
        active = true;
        setEndpoints (
          (x-originX)/magnification,
          (y-originY)/magnification,
          segmentB.x1, segmentB.y1);
      }
      else
      if (dragSegmentB) {
        active = true;
        setEndpoints (
          segmentA.x1, segmentA.y1,
          (x-originX)/magnification,
          (y-originY)/magnification
        );
      }
      else
      if (dragLabel) {
        active = true;
        moveCenterBy (
          (x-originX)/magnification - offsetX,
          (y-originY)/magnification - offsetY
        );
      }
      else
      if (dragging) {
        active = true;
        translateBy (
          (x-originX)/magnification - offsetX,
          (y-originY)/magnification - offsetY
        );
      }
    }

    // The offset is updated after each step, so the next delta is incremental rather than measured
    // from the press point.
    offsetX = (x-originX)/magnification;
    offsetY = (y-originY)/magnification;
    return false;
  }

  /**
   * Clears the drag flags, then tests in priority order: handle A, handle B, label box, any line.
   * Where a handle overlaps the label, the handle wins. The chosen flag drives the next press and
   * drag.
   */
  public boolean release (
    int x, int y,
    int originX, int originY,
    int imageRenderedWidth,
    double magnification,
    JPanel imagePanel) {

    dragSegmentA = false;
    dragSegmentB = false;
    dragLabel = false;
    dragging = false;

    if (!active || !enabled)
      return false;

    Rectangle2D.Double rect;

    rect = new Rectangle2D.Double (
      segmentA.x1 * magnification + originX - handleSize/2,
      segmentA.y1 * magnification + originY - handleSize/2,
      handleSize,handleSize
    );
    if (rect.contains (x, y)) {
      dragSegmentA = true;
      cursor = moveCursor;
      return true;
    }
    rect = new Rectangle2D.Double (
      segmentB.x1 * magnification + originX - handleSize/2,
      segmentB.y1 * magnification + originY - handleSize/2,
      handleSize,handleSize
    );
    if (rect.contains (x, y)) {
      dragSegmentB = true;
      cursor = moveCursor;
      return true;
    }
    if (labelBox != null && labelBox.contains (x, y)) {
      dragLabel = true;
      cursor = moveCursor;
      return true;
    }

    boolean hit = hitTest (x, y, originX, originY, magnification);
    if (hit) {
      dragging = true;
      cursor = moveCursor;
    }
    else
      cursor = crosshairCursor;
    return hit;
  }

  /**
   * Ignores the position and reports true when the measured length on screen is at most 5 pixels;
   * for example, 2 pixels at magnification 2 gives 4.
   */
  public boolean hover (int x, int y, double magnication, JPanel imagePanel) {
    double value = distance * magnication;
    return value <= 5.0;
  }
}
