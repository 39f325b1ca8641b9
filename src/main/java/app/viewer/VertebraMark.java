/*
 * Represents one placed vertebra point in patient space and turns it into hits on image frames.
 * match projects the stored position onto a frame's plane using the frame's centre, its row and
 * column directions and its pixel spacing. It rejects marks that lie too far from the plane or
 * whose label differs from the frame's frame-of-reference UID. Otherwise it yields a Hit holding
 * the pixel position and the distance from the plane. A Hit can gather neighbouring hits so that
 * its index range spans several marks, and it draws a circle plus a label box. Two comparators
 * order hits by mark index or by distance.
 */
package app.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Comparator;

public class VertebraMark
{
  /**
   * Vertebra names from top to bottom. A label index is a position in this array.
   */
  public static final String labels[] = {
    "C1", "C2", "C3", "C4", "C5", "C6", "C7",
    "T1", "T2", "T3", "T4", "T5", "T6", "T7", "T8", "T9","T10","T11","T12",
    "L1", "L2", "L3", "L4", "L5", "S1", "S2", "S3", "S4", "S5"
  };

  protected Study model = null;
  protected SpineChain group = null;
  /**
   * Patient-space point that match compares against the frame geometry.
   */
  protected double[] position;
  /**
   * index is the order within the chain, set by SpineChain.addMark. labelIndex points into labels
   * and is -1 when the mark is unlabelled.
   */
  protected int index = -1;
  protected int labelIndex = -1;
  protected String label;
  protected boolean highlighted = false;

  /**
   * One mark's appearance on one frame: its pixel position, its distance from the plane and, after
   * merging, the hits drawn together with it.
   */
  public static class Hit
  {
    private final VertebraMark owner;
    private final SpineChain.Result group;
    private final int column, row;
    private boolean highlighted = false;
    /**
     * Absolute distance of the mark from the frame plane. Elsewhere a value of 2 or less counts as
     * exact.
     */
    private double distance = Double.MAX_VALUE;
    private DicomImage frame;
    /**
     * Filled by SpineChain.match. It widens the index range and adds to the label text.
     */
    private ArrayList<Hit> neighbours = new ArrayList<Hit>();

    public Hit(
      VertebraMark owner,
      SpineChain.Result group,
      DicomImage frame,
      int column, int row,
      double distance)
    {
      this.owner = owner;
      this.group = group;
      this.frame = frame;
      this.column = column;
      this.row = row;
      this.distance = distance;
    }

    /**
     * True when the two index ranges touch end to end, in either order. Ranges 2..3 and 4..5 are
     * adjacent; 2..3 and 5..6 are not.
     */
    public boolean isAdjacentTo(Hit hit)
    {
      int min0 = getMinIndex();
      int max0 = getMaxIndex();
      int min1 = hit.getMinIndex();
      if (min0 != hit.getMaxIndex()+1 &&
          max0 != min1-1) return false;
      return true;
    }

    /**
     * Smallest mark index across this hit and its neighbours. getMaxIndex mirrors it with the
     * largest.
     */
    public int getMinIndex()
    {
      int result = owner.getIndex();
      for (int i=0; neighbours != null && i<neighbours.size(); i++)
      {
        result = Math.min(result, neighbours.get(i).getOwner().getIndex());
      }
      return result;
    }

    public int getMaxIndex()
    {
      int result = owner.getIndex();
      for (int i=0; neighbours != null && i<neighbours.size(); i++)
      {
        result = Math.max(result, neighbours.get(i).getOwner().getIndex());
      }
      return result;
    }

    public void addNeighbour(Hit hit)
    {
      neighbours.add(hit);
    }

    public DicomImage getFrame()
    {
      return this.frame;
    }

    public double getDistance()
    {
      return this.distance;
    }

    public VertebraMark getOwner()
    {
      return this.owner;
    }

    public SpineChain.Result getGroup()
    {
      return this.group;
    }

    public int getColumn()
    {
      return this.column;
    }

    public int getRow()
    {
      return this.row;
    }

    public void setHighlighted(boolean value)
    {
      this.highlighted = value;
    }

    /**
     * Maps the hit to screen pixels the same way draw does, then tests whether the given point
     * lies within 5 pixels. A point 3 right and 4 down is exactly 5 away and counts.
     */
    public boolean isNear(
      int viewerX, int viewerY,
      int originX, int originY,
      double zoom)
    {
      Point point = getFrame().mapPointFromView(getColumn(), getRow());
      if (point == null) return false;
      int imageX = (int)(point.getX()*zoom + originX + 0.5);
      int imageY = (int)(point.getY()*zoom + originY + 0.5);
      double distance = Math.sqrt(
        (viewerX-imageX)*(viewerX-imageX) +
        (viewerY-imageY)*(viewerY-imageY));
      if (distance <= 5) return true;
      return false;
    }

    public void draw(
      Graphics2D g,
      Rectangle2D.Double origin,
      Rectangle2D.Double viewport,
      Rectangle2D.Double paper,
      double zoom,
      boolean printing,
      DisplaySettings settings)
    {
      // Nothing is drawn when there is no frame or the point cannot be mapped into the view.
      if (getFrame() == null) return;
      Point point = getFrame().mapPointFromView(getColumn(), getRow());
      if (point == null) return;
      int imageX = (int)(point.getX()*zoom + origin.x + 0.5);
      int imageY = (int)(point.getY()*zoom + origin.y + 0.5);
      Color oldColor = g.getColor();
      java.awt.Font oldFont = g.getFont();
      java.awt.Stroke oldStroke = g.getStroke();

      Font labelFont = null;

      if (printing)
      {
        // Printing uses a fixed font. On screen the configured font is used, in bold.
        labelFont = new Font("Dialog", Font.BOLD, 11);
      }
      else
      {
        labelFont = settings.getFont().deriveFont(Font.BOLD);
      }

      if (paper != null)
      {
        // When drawing onto paper, the font size is scaled by viewport height over paper height
        // times 25.4, then divided by 72 and truncated. With a viewport height of 1000 and a paper
        // height of 254, 11 points becomes 11*100/72 = 15.3, which truncates to 15.
        double fontPointsPerMillimeter = (viewport.height/paper.height)*25.4;
        labelFont = labelFont.deriveFont(
          (float)(int)(labelFont.getSize()*fontPointsPerMillimeter/72.0));
      }

      g.setFont(labelFont);
      FontMetrics metrics = g.getFontMetrics(labelFont);

      if (getGroup().getSpine().isClosed())
      {
        g.setStroke(new java.awt.BasicStroke(3.0f));
        g.setColor(java.awt.Color.YELLOW);
      }
      else
      {
        g.setColor(java.awt.Color.YELLOW);
      }
      // The 10-pixel circle centred on the hit is drawn whether or not the label is shown.
      g.drawOval(imageX-5, imageY-5, 10, 10);

      // The label is drawn only when the hit's centre lies inside the viewport, edges included.
      boolean isInRange = true;
      if (imageX < viewport.x)
        isInRange = false;
      if (imageX > viewport.x+viewport.width)
        isInRange = false;
      if (imageY < viewport.y)
        isInRange = false;
      if (imageY > viewport.y+viewport.height)
        isInRange = false;

      if (isInRange)
      {
        // The text is the owner's label, or #n with a 1-based index, then each neighbour's label
        // after a slash. The first neighbour is always considered, but later ones only while they
        // are exact. An exact hit also skips inexact neighbours. For example, an exact L2 with an
        // exact L3 and an inexact L4 reads L2/L3.
        boolean isExactDistance = getDistance() <= 2.0;
        String label = "";
        if (getOwner().getLabelIndex() >= 0)
          label += labels[getOwner().getLabelIndex()];
        else
          label += "#"+(getOwner().getIndex()+1);
        for (int k=0; neighbours != null && k<neighbours.size(); k++)
        {
          if (k >= 1 && neighbours.get(k).getDistance() > 2) break;
          if (isExactDistance && !(neighbours.get(k).getDistance() <= 2)) continue;
          label += "/";
          if (neighbours.get(k).getOwner().getLabelIndex() >= 0)
            label += labels[neighbours.get(k).getOwner().getLabelIndex()];
          else
            label += "#"+(neighbours.get(k).getOwner().getIndex()+1);
        }
        int width = metrics.stringWidth(label);
        int height = metrics.getAscent();

        // Upward direction, projected onto the image axes below.
        double[] upward = new double[]{
          0.0, -1.0, 0.0};

        // These dot products give the image x and y weights. On a frame with row (1,0,0) and
        // column (0,1,0) they come out as 0 and -1, which moves the box up the screen.
        double dotx = VectorMath.dot(upward, new double[]{
          frame.getRowX(), frame.getRowY(), frame.getRowZ()});
        double doty = VectorMath.dot(upward, new double[]{
          frame.getColX(), frame.getColY(), frame.getColZ()});

        // Fall back to pointing left when the image plane is nearly horizontal.
        double norm = Math.sqrt(dotx*dotx+doty*doty);
        if (norm < 0.5)
        {
          dotx = -1;
          doty = 0;
        }

        // The offset is 30 patient units turned into pixels. With a spacing of 0.5 and a zoom of
        // 2, a full-weight axis moves the box 120 pixels.
        double scaleh = 1.0/frame.getPixelSpacingX(getColumn(), getRow());
        double scalev = 1.0/frame.getPixelSpacingY(getColumn(), getRow());

        int offsetX = (int)(30*scaleh*dotx * zoom);
        int offsetY = (int)(30*scalev*doty * zoom);

        int margin = 3;
        float rectWidth = width + 2*margin;
        float rectHeight = height + 2*margin;
        float rectX = imageX + offsetX - rectWidth/2;
        float rectY = imageY + offsetY - rectHeight/2;

        // Clamps the box into the viewport, left and top first, then right and bottom.
        if (rectX < viewport.x)
          rectX = (float)viewport.x;
        if (rectY < viewport.y)
          rectY = (float)viewport.y;
        if (rectX + rectWidth > viewport.x + viewport.width)
          rectX -= (rectX + rectWidth - (viewport.x + viewport.width));
        if (rectY + rectHeight > viewport.y + viewport.height)
          rectY -= (rectY + rectHeight - (viewport.y + viewport.height));

        RoundRectangle2D.Float shape = new RoundRectangle2D.Float(
          rectX, rectY, rectWidth, rectHeight, 8, 8);

        float dash[] = { 3.0f, 3.0f };
        g.setStroke(
          new BasicStroke(
            1.0f,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER,
            1.0f, dash, 0.0f));
        // A dashed leader runs from the hit centre to the box centre. It is drawn before the box,
        // so the fill covers its inner end.
        g.drawLine(
          imageX,
          imageY,
          (int)(rectX + rectWidth/2),
          (int)(rectY + rectHeight/2));
        g.setStroke(new java.awt.BasicStroke(1.0f));

        // Screen labels are translucent dark grey; printed labels are opaque.
        if (printing)
          g.setColor(new java.awt.Color(50, 50, 50));
        else
          g.setColor(new java.awt.Color(50, 50, 50, 190));
        g.fill(shape);
        g.setColor(java.awt.Color.LIGHT_GRAY);
        g.draw(shape);
        g.setColor(java.awt.Color.CYAN);
        // The text baseline sits one margin plus the ascent below the top of the box.
        g.drawString(label,
          shape.x + margin,
          shape.y + margin + metrics.getAscent());
      }

      g.setColor(oldColor);
      g.setFont(oldFont);
      g.setStroke(oldStroke);
    }
  }

  /**
   * Orders hits by their owner's chain index, ascending. Non-Hit objects fail the cast.
   */
  public static class LabelComparator implements Comparator
  {
    public int compareLabel(Hit hit0, Hit hit1)
    {
      if (hit0.getOwner().getIndex() < hit1.getOwner().getIndex())
        return -1;
      if (hit0.getOwner().getIndex() > hit1.getOwner().getIndex())
        return 1;
      return 0;
    }

    @Override
    public int compare(Object object0, Object object1)
    {
      return compareLabel((Hit)object0, (Hit)object1);
    }
  }

  /**
   * Orders hits closest first. SpineChain.match relies on this order for merging, and Result.draw
   * relies on it for drawing.
   */
  public static class DistanceComparator implements Comparator
  {
    public int compareDistance(Hit hit0, Hit hit1)
    {
      if (hit0.getDistance() < hit1.getDistance())
        return -1;
      if (hit0.getDistance() > hit1.getDistance())
        return 1;
      return 0;
    }

    @Override
    public int compare(Object object0, Object object1)
    {
      return compareDistance((Hit)object0, (Hit)object1);
    }
  }

  public VertebraMark(Study model, SpineChain group, double[] position, String label)
  {
    this.model = model;
    this.group = group;
    this.position = position;
    this.label = label;
  }

  /**
   * Linear search. An unknown or null label returns -1.
   */
  public static int indexOfLabel(String label)
  {
    for (int i=0; i<labels.length; i++)
    {
      if (labels[i].equals(label))
        return i;
    }
    return -1;
  }

  public int getLabelIndex()
  {
    return this.labelIndex;
  }

  public int getIndex()
  {
    return this.index;
  }

  public double[] getPosition()
  {
    return this.position;
  }

  public String getLabel()
  {
    return this.label;
  }

  public SpineChain getGroup()
  {
    return this.group;
  }

  /**
   * Only position changes notify the study. setLabelIndex and setIndex do not, so callers such as
   * SpineChain send the notification themselves.
   */
  public void setPosition(double[] position)
  {
    this.position = position;
    if (this.model != null)
      this.model.notifySpineLabelsModified();
  }

  public void setLabelIndex(int index)
  {
    this.labelIndex = index;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  public Hit match(SpineChain.Result group, DicomImage frame)
  {
    DicomObject dataset = frame.getDataset();

    double[] origin = new double[]{
      frame.getCenterX(),
      frame.getCenterY(),
      frame.getCenterZ()};
    double[] horizontal = new double[]{
      frame.getRowX(),
      frame.getRowY(),
      frame.getRowZ()};
    // The directions are normalised so that the dot products below give plain lengths. Their cross
    // product is the plane normal.
    VectorMath.normalize(horizontal);
    double[] vertical = new double[]{
      frame.getColX(),
      frame.getColY(),
      frame.getColZ()};
    VectorMath.normalize(vertical);
    double[] normal = VectorMath.cross(horizontal, vertical);

    // The spacing at pixel (0,0) is used for the whole frame.
    double scaleh = frame.getPixelSpacingX(0, 0);
    double scalev = frame.getPixelSpacingY(0, 0);

    // The frame is rejected when any coordinate equals Double.MAX_VALUE, when either spacing is
    // zero, or when this mark's label differs from the frame-of-reference UID.
    if (horizontal[0] == Double.MAX_VALUE ||
        horizontal[1] == Double.MAX_VALUE ||
        horizontal[2] == Double.MAX_VALUE ||
        vertical[0] == Double.MAX_VALUE ||
        vertical[1] == Double.MAX_VALUE ||
        vertical[2] == Double.MAX_VALUE)
      return null;
    if (scaleh == 0 || scalev == 0) return null;
    if (origin[0] == Double.MAX_VALUE ||
        origin[1] == Double.MAX_VALUE ||
        origin[2] == Double.MAX_VALUE) return null;
    if (!ObjectUtil.equalsNullSafe(this.getLabel(), dataset.getFrameOfReferenceUidRaw())) return null;

    // Distance of the mark from the image plane.
    double[] delta = VectorMath.subtract(this.getPosition(), origin);
    double offset = Math.abs(VectorMath.dot(delta, normal));
    // A mark more than 25 units off the plane gives no hit. One 10 units away gives a hit with a
    // distance of 10.
    if (offset > 25.0) return null;

    double rfactor = VectorMath.dot(delta, horizontal);
    double cfactor = VectorMath.dot(delta, vertical);

    // Offsets from the centre are divided by the spacing and rounded. For example, 12.3 along the
    // row at a spacing of 0.5 is 24.6, which becomes column 25.
    int col = (int)(rfactor / scaleh + 0.5);
    int row = (int)(cfactor / scalev + 0.5);

    // A position falling outside these pixel bounds gives no hit.
    if (col < 0 || col >= dataset.getRows()) return null;
    if (row < 0 || row >= dataset.getColumns()) return null;

    return new Hit(this, group, frame, col, row, offset);
  }
}
