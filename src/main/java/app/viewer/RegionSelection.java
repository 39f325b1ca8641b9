/*
 * Builds and draws a shutter region over an image, stored as a flat array of image-space
 * coordinates plus a radius for circles. The user drags out a rectangle or circle, or clicks
 * polygon vertices, through startDrag, press, drag and release, and each edit calls updateMask.
 * updateMask rebuilds an Area equal to the image bounds minus the shape. draw outlines the shape
 * in yellow while enabled is false and fills the mask in black otherwise. readFrom loads the shape
 * from a presentation state and onChange writes it back, converting between one-based stored and
 * zero-based internal coordinates, while the rotate and flip methods remap the points in place.
 */
package app.viewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

/**
 * Uses the inherited fields model, enabled, busy, cursor, name and offsetX/offsetY; enabled stays
 * false while a shape is being drawn and is set true when drawing ends or a shape is loaded.
 */
public class RegionSelection extends EditTool {

  /**
   * Most methods compare this case-insensitively against RECTANGULAR, CIRCULAR and POLYGONAL, but
   * hover switches on the exact string; any other value makes updateMask leave the mask unchanged.
   */
  private String shapeType = "POLYGONAL";
  /**
   * Stays null until updateMask first builds a shape; draw and onChange return at once while it is
   * null.
   */
  private Area mask = null;

  /**
   * The full image rectangle the mask is cut from; readFrom and startDrag set it, and the
   * rotations swap its width and height.
   */
  private Rectangle2D.Float bounds = null;
  /**
   * Rectangle: x1, y1, x2, y2; circle: centre x, y in the first two entries; polygon: one x, y
   * pair per vertex.
   */
  private float[] points = null;
  private float radius = 0;

  /**
   * Image-space point where the drag began, set in startDrag; setRectangle and setCircle test the
   * corners against it with isNear to choose which corner stays fixed when squaring.
   */
  protected float originX = 0;
  protected float originY = 0;

  public RegionSelection(DicomImage model) {
    super(model);
    name = "SHUTTER";
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Deep-copies mask, bounds and points because the rotate and flip methods change points in
    // place, and a shared array would move both copies.
    RegionSelection t = (RegionSelection) super.clone();
    if (mask != null)
      t.mask = (Area) mask.clone();
    else
      t.mask = null;
    if (bounds != null)
      t.bounds = (Rectangle2D.Float) bounds.clone();
    else
      t.bounds = null;
    if (points != null) {
      t.points = new float[points.length];
      for (int i = 0; i < points.length; i++)
        t.points[i] = points[i];
    } else
      t.points = null;
    return t;
  }

  public String getShapeType() {
    return shapeType;
  }

  public void setShapeType(String shapeType) {
    this.shapeType = shapeType;
  }

  /**
   * Clamps negative input to 0 and orders the corners so x, y is top-left with non-negative w, h.
   * Example: (50,40) to (10,90) gives x=10, w=40, y=40, h=50.
   */
  public void setRectangle(float x1, float y1, float x2, float y2, boolean combo) {
    float x = 0;
    float y = 0;
    float w = 0;
    float h = 0;
    if (x1 < 0)
      x1 = 0;
    if (x2 < 0)
      x2 = 0;
    if (y1 < 0)
      y1 = 0;
    if (y2 < 0)
      y2 = 0;
    if (x1 <= x2) {
      x = x1;
      w = x2 - x1;
    } else {
      x = x2;
      w = x1 - x2;
    }
    if (y1 <= y2) {
      y = y1;
      h = y2 - y1;
    } else {
      y = y2;
      h = y1 - y2;
    }
    // Clips to the rendered image: with width 100, x=80 and w=40, w becomes 20 so x+w stays at
    // 100.
    if ((model != null) && (model.getRenderedImage() != null)) {
      RenderedImage img = model.getRenderedImage();
      if (x > img.getWidth())
        x = img.getWidth();
      if (x < 0)
        x = 0;
      if (x + w > img.getWidth())
        w = img.getWidth() - x;
      if (y > img.getHeight())
        y = img.getHeight();
      if (y < 0)
        y = 0;
      if (y + h > img.getHeight())
        h = img.getHeight() - y;
    }
    // constrain to a square anchored at the corner nearest the origin
    if (combo) {
      // Continuing the example with the origin at (50,40): h=50 is not less than w=40, and the
      // origin matches corner (x+w, y), so h becomes 40 and the top edge stays at y=40. If the
      // origin is near no corner, the size is left unchanged.
      if (h < w) {
        if (isNear(originX, originY, x, y, 0.5))
          w = h;
        else if (isNear(originX, originY, x + w, y, 0.5)) {
          x = x + w - h;
          w = h;
        } else if (isNear(originX, originY, x + w, y + h, 0.5)) {
          x = x + w - h;
          w = h;
        } else if (isNear(originX, originY, x, y + h, 0.5))
          w = h;
      } else {
        if (isNear(originX, originY, x, y, 0.5))
          h = w;
        else if (isNear(originX, originY, x + w, y, 0.5))
          h = w;
        else if (isNear(originX, originY, x + w, y + h, 0.5)) {
          y = y + h - w;
          h = w;
        } else if (isNear(originX, originY, x, y + h, 0.5)) {
          y = y + h - w;
          h = w;
        }
      }
    }
    // Reuses the array only when it already holds four values, so switching from a polygon or
    // circle replaces the old coordinates.
    if ((points == null) || (points.length != 4)) {
      points = new float[4];
      for (int i = 0; i < points.length; i++)
        points[i] = 0;
    }
    points[0] = x;
    points[1] = y;
    points[2] = x + w;
    points[3] = y + h;
    updateMask();
    refresh();
  }

  /**
   * Normalises and clips like setRectangle but always squares, then stores the square's centre and
   * half its side. Example: origin (10,10) to (30,50) gives w=20, h=40; the origin matches (x, y),
   * so h=20, centre (20,20), radius 10.
   */
  public void setCircle(float x1, float y1, float x2, float y2) {
    float x = 0;
    float y = 0;
    float w = 0;
    float h = 0;
    if (x1 < 0)
      x1 = 0;
    if (x2 < 0)
      x2 = 0;
    if (y1 < 0)
      y1 = 0;
    if (y2 < 0)
      y2 = 0;
    if (x1 <= x2) {
      x = x1;
      w = x2 - x1;
    } else {
      x = x2;
      w = x1 - x2;
    }
    if (y1 <= y2) {
      y = y1;
      h = y2 - y1;
    } else {
      y = y2;
      h = y1 - y2;
    }
    if ((model != null) && (model.getRenderedImage() != null)) {
      RenderedImage img = model.getRenderedImage();
      if (x > img.getWidth())
        x = img.getWidth();
      if (x < 0)
        x = 0;
      if (x + w > img.getWidth())
        w = img.getWidth() - x;
      if (y > img.getHeight())
        y = img.getHeight();
      if (y < 0)
        y = 0;
      if (y + h > img.getHeight())
        h = img.getHeight() - y;
    }
    if (h < w) {
      if (isNear(originX, originY, x, y, 0.5))
        w = h;
      else if (isNear(originX, originY, x + w, y, 0.5)) {
        x = x + w - h;
        w = h;
      } else if (isNear(originX, originY, x + w, y + h, 0.5)) {
        x = x + w - h;
        w = h;
      } else if (isNear(originX, originY, x, y + h, 0.5))
        w = h;
    } else {
      if (isNear(originX, originY, x, y, 0.5))
        h = w;
      else if (isNear(originX, originY, x + w, y, 0.5))
        h = w;
      else if (isNear(originX, originY, x + w, y + h, 0.5)) {
        y = y + h - w;
        h = w;
      } else if (isNear(originX, originY, x, y + h, 0.5)) {
        y = y + h - w;
        h = w;
      }
    }
    // Reuses the array only when it already holds exactly two values.
    if ((points == null) || (points.length != 2)) {
      points = new float[2];
      points[0] = 0;
      points[1] = 0;
    }
    points[0] = x + w / 2;
    points[1] = y + h / 2;
    radius = w / 2;
    updateMask();
    refresh();
  }

  /**
   * Clamps the point to the image, then appends it by copying into an array two entries longer;
   * the first call creates a two-entry array.
   */
  public void addPoint(float x1, float y1) {
    if ((model != null) && (model.getRenderedImage() != null)) {
      RenderedImage img = model.getRenderedImage();
      if (x1 > img.getWidth())
        x1 = img.getWidth();
      if (x1 < 0)
        x1 = 0;
      if (y1 > img.getHeight())
        y1 = img.getHeight();
      if (y1 < 0)
        y1 = 0;
    }
    if (points == null) {
      points = new float[2];
      points[0] = x1;
      points[1] = y1;
    } else {
      float[] t = points;
      points = new float[t.length + 2];
      for (int i = 0; i < t.length; i++)
        points[i] = t[i];
      points[t.length] = x1;
      points[t.length + 1] = y1;
      t = null;
    }
    updateMask();
    refresh();
  }

  /**
   * index is the even offset of the pair to overwrite, so points must already exist. The mask is
   * rebuilt only when index is below the array length, but refresh runs either way.
   */
  public void setPoint(float x1, float y1, int index) {
    if ((model != null) && (model.getRenderedImage() != null)) {
      RenderedImage img = model.getRenderedImage();
      if (x1 > img.getWidth())
        x1 = img.getWidth();
      if (x1 < 0)
        x1 = 0;
      if (y1 > img.getHeight())
        y1 = img.getHeight();
      if (y1 < 0)
        y1 = 0;
    }
    if (index < points.length) {
      points[index] = x1;
      points[index + 1] = y1;
      updateMask();
    }
    refresh();
  }

  /**
   * Drops the last x, y pair by copying into a shorter array; the mask is not rebuilt here, and
   * startDrag follows this call with setPoint, which rebuilds it.
   */
  public void removePoint() {
    if ((points == null) || (points.length == 0))
      return;
    float[] t = points;
    points = new float[t.length - 2];
    for (int i = 0; i < points.length; i++)
      points[i] = t[i];
    t = null;
  }

  public void readFrom(DicomPresentationState dc, RenderedImage image) {
    shapeType = dc.getShutterShape();
    // The mask is always cut from the full image size, whatever the shape.
    bounds = new Rectangle2D.Float(0, 0, image.getWidth(), image.getHeight());
    // A value with further backslash-separated parts is matched by its first part only, and
    // shapeType is reduced to that part.
    if (shapeType.equalsIgnoreCase("RECTANGULAR")
        || shapeType.startsWith("RECTANGULAR\\")) {
      shapeType = "RECTANGULAR";
      points = new float[4];
      // Stored edges are one-based; subtracting 1 gives the zero-based coordinates that the other
      // methods use.
      points[0] = dc.getShutterLeftEdge() - 1;
      points[1] = dc.getShutterTopEdge() - 1;
      points[2] = dc.getShutterRightEdge() - 1;
      points[3] = dc.getShutterBottomEdge() - 1;
      updateMask();
    } else if (shapeType.equalsIgnoreCase("CIRCULAR")
        || shapeType.startsWith("CIRCULAR\\")) {
      shapeType = "CIRCULAR";
      points = new float[4];
      // points[0] takes the stored centre Y and points[1] the centre X, each made zero-based; the
      // array has four entries but only the first two are read.
      points[0] = dc.getCircularCenterY() - 1;
      points[1] = dc.getCircularCenterX() - 1;
      radius = dc.getCircularRadius();
      updateMask();
    } else if (shapeType.equalsIgnoreCase("POLYGONAL")
        || shapeType.startsWith("POLYGONAL\\")) {
      shapeType = "POLYGONAL";
      float[] t = dc.getPolygonVertices();
      // Needs at least three vertices (six numbers) and an even count; otherwise points and mask
      // keep their previous values.
      if ((t != null) && (t.length >= 6) && ((t.length % 2) == 0)) {
        // stored vertices are one-based with swapped coordinate order
        points = new float[t.length];
        for (int i = 0; i < (points.length / 2); i++) {
          // Example: a stored pair (5,12) becomes the point (11,4).
          points[i * 2] = t[i * 2 + 1] - 1;
          points[i * 2 + 1] = t[i * 2] - 1;
        }
        updateMask();
      }
    }
    // Set for every shape type, so draw fills the mask instead of outlining it.
    enabled = true;
  }

  @Override
  public void onChange(DicomPresentationState dc) {
    // Nothing is written until a shape exists; the presentation value written is always 0.
    if (mask == null)
      return;
    dc.setShutterShape(shapeType);
    dc.setShutterPresentationValue(0);
    // Reads points between applyInverseTransforms and applyTransforms, adding 1 to make
    // coordinates one-based and swapping polygon pairs back to the stored order, which reverses
    // readFrom.
    applyInverseTransforms();
    if (shapeType.equalsIgnoreCase("RECTANGULAR")) {
      dc.setShutterLeftTop(points[0] + 1, points[1] + 1);
      dc.setShutterRightBottom(points[2] + 1, points[3] + 1);
    } else if (shapeType.equalsIgnoreCase("CIRCULAR")) {
      dc.setCircularCenter(points[0] + 1, points[1] + 1);
      dc.setCircularRadius(radius);
    } else if (shapeType.equalsIgnoreCase("POLYGONAL")) {
      float t[] = new float[points.length];
      for (int i = 0; i < (t.length / 2); i++) {
        t[i * 2] = points[i * 2 + 1] + 1;
        t[i * 2 + 1] = points[i * 2] + 1;
      }
      dc.setPolygonVertices(t);
    }
    applyTransforms();
  }

  // the mask covers the whole image except the selected shape
  private void updateMask() {
    if (shapeType.equalsIgnoreCase("RECTANGULAR")) {
      // Swaps reversed corners in place so points stays ordered, which draw relies on for width
      // and height. Example: (30,5,10,20) becomes (10,5,30,20) with w=20.
      float w = points[2] - points[0];
      if (w < 0) {
        float t = points[0];
        points[0] = points[2];
        points[2] = t;
        w = -w;
      }
      float h = points[3] - points[1];
      if (h < 0) {
        float t = points[1];
        points[1] = points[3];
        points[3] = t;
        h = -h;
      }
      Rectangle2D.Float r = new Rectangle2D.Float(points[0], points[1], w, h);
      Area a = new Area(r);
      mask = new Area(bounds);
      mask.subtract(a);
    } else if (shapeType.equalsIgnoreCase("CIRCULAR")) {
      Ellipse2D.Float e = new Ellipse2D.Float(points[0] - radius, points[1] - radius,
          radius * 2, radius * 2);
      Area a = new Area(e);
      mask = new Area(bounds);
      mask.subtract(a);
    } else if (shapeType.equalsIgnoreCase("POLYGONAL")
        && (points != null) && (points.length >= 6)) {
      GeneralPath path = new GeneralPath();
      for (int i = 0; i < (points.length / 2); i++) {
        if (i == 0)
          path.moveTo(points[i * 2], points[i * 2 + 1]);
        else
          path.lineTo(points[i * 2], points[i * 2 + 1]);
      }
      path.closePath();
      Area a = new Area(path);
      mask = new Area(bounds);
      mask.subtract(a);
    }
  }

  @Override
  public void draw(Graphics2D g, Viewport parent, Rectangle2D.Double viewArea,
      Rectangle2D.Double orgSubImage, Rectangle2D.Double subImage, double zoom,
      boolean af, DisplaySettings ps) {
    // Screen position is the view origin plus the image coordinate times zoom. Example: x=20 at
    // zoom 2 with viewArea.x=100 lands at 140.
    if (mask == null)
      return;
    Color c = g.getColor();
    int vx = (int) viewArea.x;
    int vy = (int) viewArea.y;
    if ((enabled == false) && shapeType.equalsIgnoreCase("RECTANGULAR")) {
      g.setColor(Color.yellow);
      g.drawRect(vx + (int) (points[0] * zoom), vy + (int) (points[1] * zoom),
          (int) ((points[2] - points[0]) * zoom), (int) ((points[3] - points[1]) * zoom));
    } else if ((enabled == false) && shapeType.equalsIgnoreCase("CIRCULAR")) {
      g.setColor(Color.yellow);
      g.drawOval(vx + (int) ((points[0] - radius) * zoom), vy + (int) ((points[1] - radius) * zoom),
          (int) (radius * 2 * zoom), (int) (radius * 2 * zoom));
    } else if ((enabled == false) && shapeType.equalsIgnoreCase("POLYGONAL")) {
      // This outline is not closed, so while editing no edge joins the last vertex back to the
      // first.
      GeneralPath path = new GeneralPath();
      for (int i = 0; i < points.length; i += 2) {
        if (i == 0)
          path.moveTo(points[i], points[i + 1]);
        else
          path.lineTo(points[i], points[i + 1]);
      }
      g.setColor(Color.yellow);
      AffineTransform transform = AffineTransform.getTranslateInstance(vx, vy);
      transform.scale(zoom, zoom);
      g.draw((GeneralPath) path.createTransformedShape(transform));
    } else {
      AffineTransform transform = AffineTransform.getTranslateInstance(vx, vy);
      transform.scale(zoom, zoom);
      Area a = mask.createTransformedArea(transform);
      g.setColor(Color.black);
      g.fill(a);
    }
    // Restores the caller's colour, since g is shared with other drawing.
    g.setColor(c);
  }

  @Override
  public boolean hitTest(int x, int y, int startX, int startY, double zoom) {
    // Never reports a hit, whatever the coordinates.
    return false;
  }

  // rotate the points a quarter turn
  @Override
  public void rotateLeft(int x, int y) {
    // Swaps the bounds' width and height, then maps each point (px, py) to (y-1-py, px). Example
    // with y=100: (10,20) becomes (79,10). The radius is unchanged.
    float x0 = 0;
    float y0 = 0;
    if (bounds != null)
      bounds = new Rectangle2D.Float(0, 0, (float) bounds.getHeight(), (float) bounds.getWidth());
    if (points != null) {
      for (int i = 0; i < (points.length / 2); i++) {
        x0 = y - 1 - points[i * 2 + 1];
        y0 = points[i * 2];
        points[i * 2] = x0;
        points[i * 2 + 1] = y0;
      }
    }
    updateMask();
  }

  // rotate the points a quarter turn the other way
  @Override
  public void rotateRight(int x, int y) {
    // Maps each point (px, py) to (py, x-1-px). Example with x=200: (10,20) becomes (20,189).
    float x0 = 0;
    float y0 = 0;
    if (bounds != null)
      bounds = new Rectangle2D.Float(0, 0, (float) bounds.getHeight(), (float) bounds.getWidth());
    if (points != null) {
      for (int i = 0; i < (points.length / 2); i++) {
        x0 = points[i * 2 + 1];
        y0 = x - 1 - points[i * 2];
        points[i * 2] = x0;
        points[i * 2 + 1] = y0;
      }
    }
    updateMask();
  }

  // mirror the points horizontally
  @Override
  public void flipHorizontal(int x, int y) {
    // Maps each px to x-1-px and keeps py; bounds keep their size. Example with x=100: 10 becomes
    // 89.
    float x0 = 0;
    float y0 = 0;
    if (points != null) {
      for (int i = 0; i < (points.length / 2); i++) {
        x0 = x - 1 - points[i * 2];
        y0 = points[i * 2 + 1];
        points[i * 2] = x0;
        points[i * 2 + 1] = y0;
      }
    }
    updateMask();
  }

  // mirror the points vertically
  @Override
  public void flipVertical(int x, int y) {
    // Maps each py to y-1-py and keeps px. Example with y=100: 20 becomes 79.
    float x0 = 0;
    float y0 = 0;
    if (points != null) {
      for (int i = 0; i < (points.length / 2); i++) {
        x0 = points[i * 2];
        y0 = y - 1 - points[i * 2 + 1];
        points[i * 2] = x0;
        points[i * 2 + 1] = y0;
      }
    }
    updateMask();
  }

  @Override
  public boolean startDrag(int x, int y, int startX, int startY, int modifiers, int clicks,
      double zoom, JPanel view) {
    // Only acts while a shape is being drawn. The origin is the screen offset divided by zoom:
    // x=250, startX=50, zoom=2 gives 100.
    if (enabled == false) {
      cursor = crosshairCursor;
      RenderedImage img = model.getRenderedImage();
      model.renderImage(false);
      bounds = new Rectangle2D.Float(0, 0, img.getWidth(), img.getHeight());
      originX = (float) (x - startX) / (float) zoom;
      originY = (float) (y - startY) / (float) zoom;
      // Rectangles and circles start at zero size on the origin.
      if (shapeType.equalsIgnoreCase("RECTANGULAR"))
        setRectangle(originX, originY, originX, originY, false);
      else if (shapeType.equalsIgnoreCase("CIRCULAR"))
        setCircle(originX, originY, originX, originY);
      else if (shapeType.equalsIgnoreCase("POLYGONAL")) {
        // On the first click a second copy of the vertex is added, so the last pair becomes the
        // moving vertex that press, drag and release update through setPoint.
        if (clicks == 1) {
          addPoint((float) ((x - startX) / zoom), (float) ((y - startY) / zoom));
          if (points.length == 2)
            addPoint((float) ((x - startX) / zoom), (float) ((y - startY) / zoom));
        } else if (clicks == 2) {
          removePoint();
          setPoint((float) ((x - startX) / zoom), (float) ((y - startY) / zoom), points.length - 2);
          enabled = true;
          return true;
        }
      }
    }
    // Records the offset on every call, even when nothing was drawn.
    offsetX = (x - startX) / zoom;
    offsetY = (y - startY) / zoom;
    return false;
  }

  @Override
  public boolean press(int x, int y, int startX, int startY, int modifiers, double zoom, JPanel view) {
    // Shift turns on squaring for rectangles only; circles are always squared.
    boolean combo = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
    cursor = crosshairCursor;
    if (enabled == false) {
      // Rectangles and circles take their final shape from the origin to this point, and drawing
      // ends.
      if (shapeType.equalsIgnoreCase("RECTANGULAR")) {
        setRectangle(originX, originY, (float) ((x - startX) / zoom), (float) ((y - startY) / zoom),
            combo);
        enabled = true;
        return true;
      } else if (shapeType.equalsIgnoreCase("CIRCULAR")) {
        setCircle(originX, originY, (float) ((x - startX) / zoom), (float) ((y - startY) / zoom));
        enabled = true;
        return true;
      } else if (shapeType.equalsIgnoreCase("POLYGONAL")) {
        // Polygons move their last vertex and end drawing only when the inherited busy flag is
        // true.
        setPoint((float) ((x - startX) / zoom), (float) ((y - startY) / zoom), points.length - 2);
        if (busy == true) {
          enabled = true;
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean drag(int x, int y, int startX, int startY, int modifiers, double zoom, JPanel view) {
    boolean combo = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
    // Updates the shape live from the stored origin to the current pointer, in image coordinates.
    if (enabled == false) {
      cursor = crosshairCursor;
      if (shapeType.equalsIgnoreCase("RECTANGULAR"))
        setRectangle(originX, originY, (float) (x - startX) / (float) zoom,
            (float) (y - startY) / (float) zoom, combo);
      else if (shapeType.equalsIgnoreCase("CIRCULAR"))
        setCircle(originX, originY, (float) (x - startX) / (float) zoom,
            (float) (y - startY) / (float) zoom);
      else if (shapeType.equalsIgnoreCase("POLYGONAL"))
        setPoint((float) ((x - startX) / zoom), (float) ((y - startY) / zoom), points.length - 2);
    }
    offsetX = (x - startX) / zoom;
    offsetY = (y - startY) / zoom;
    return false;
  }

  @Override
  public boolean release(int x, int y, int startX, int startY, int modifiers, double zoom, JPanel view) {
    // Only polygons change here, by moving the last vertex; rectangles and circles keep the shape
    // that drag set.
    if (enabled == false) {
      cursor = crosshairCursor;
      if (shapeType.equalsIgnoreCase("POLYGONAL"))
        setPoint((float) ((x - startX) / zoom), (float) ((y - startY) / zoom), points.length - 2);
    }
    return false;
  }

  @Override
  public boolean hover(int x, int y, double zoom, JPanel view) {
    // Returns true when there is no shape or it is at most 5 screen pixels across. Example: at
    // zoom 2, a rectangle 2 units wide gives 4 and returns true.
    if (points == null)
      return true;
    switch (shapeType) {
      case "RECTANGULAR":
        float w = Math.abs(points[2] - points[0]);
        float h = Math.abs(points[3] - points[1]);
        return (w * zoom <= 5 || h * zoom <= 5);
      case "CIRCULAR":
        return (radius * zoom <= 5);
      case "POLYGONAL":
        // A polygon counts only with exactly two vertices, the state right after its first click,
        // and both extents must be small; other shapeType strings reach the final false.
        if (points.length == 4) {
          w = Math.abs(points[2] - points[0]);
          h = Math.abs(points[3] - points[1]);
          return (w * zoom <= 5 && h * zoom <= 5);
        }
    }
    return false;
  }

}
