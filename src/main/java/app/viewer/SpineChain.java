/*
 * Keeps an ordered chain of vertebra marks that form one labelled spine and matches them against
 * an image frame. Marks are appended in order, and each takes its position in the chain as its
 * index. setLabelStart assigns consecutive vertebra labels up or down from a chosen start. The
 * mutating methods notify the owning study, when there is one. match asks each mark for a hit on a
 * frame and collects the hits into a Result, sorted by distance and possibly merged with nearby
 * hits; Result.draw paints the hits and dashed connectors between adjacent ones.
 */
package app.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpineChain
{
  /**
   * Counts constructed chains across all instances. It is only incremented, in the constructor.
   */
  protected static int instanceCount = 0;
  protected Study model = null;
  protected boolean closed = false;
  /**
   * Kept in insertion order. Only the last mark can be removed, so each mark's index still equals
   * its position.
   */
  protected ArrayList<VertebraMark> marks = new ArrayList<VertebraMark>();

  /**
   * The hits that one chain produced on one frame, held for drawing.
   */
  public static class Result
  {
    private SpineChain spine = null;
    private ArrayList<VertebraMark.Hit> hits = new ArrayList<VertebraMark.Hit>();

    public Result(SpineChain spine)
    {
      this.spine = spine;
    }

    public SpineChain getSpine()
    {
      return this.spine;
    }

    public void addHit(VertebraMark.Hit hit)
    {
      hits.add(hit);
    }

    public void addAll(List<VertebraMark.Hit> hits)
    {
      this.hits.addAll(hits);
    }

    public ArrayList<VertebraMark.Hit> getHits()
    {
      return hits;
    }

    /**
     * Hits arrive sorted by distance from match. When there is a single hit, or when only the
     * first hit is exact (distance 2 or less) and the second is not, only that first hit is drawn.
     * Otherwise dashed connectors are drawn, then every hit.
     */
    public void draw(
      Graphics2D g,
      Rectangle2D.Double origin,
      Rectangle2D.Double viewport,
      Rectangle2D.Double paper,
      double zoom,
      boolean printing,
      DisplaySettings settings)
    {
      Color oldColor = g.getColor();
      java.awt.Font oldFont = g.getFont();
      java.awt.Stroke oldStroke = g.getStroke();

      // Closed chains get 3-pixel connectors instead of 1-pixel ones. The colour is yellow either
      // way.
      float lineWidth = 1.0f;
      if (getSpine().isClosed())
      {
        lineWidth = 3.0f;
        g.setColor(java.awt.Color.YELLOW);
      }
      else
      {
        g.setColor(java.awt.Color.YELLOW);
      }

      if (hits.size() == 1 || (hits.size() >= 2 &&
          hits.get(0).getDistance() <= 2 &&
          hits.get(1).getDistance() > 2))
      {
        hits.get(0).draw(g, origin, viewport, paper, zoom, printing, settings);
      }
      else
      {
        // The copy is sorted by mark index to find connectors, which leaves the distance order of
        // hits intact for drawing.
        ArrayList<VertebraMark.Hit> copy = (ArrayList<VertebraMark.Hit>)hits.clone();
        Collections.sort(copy, new VertebraMark.LabelComparator());

        for (int m=0; m<copy.size()-1; m++)
        {
          VertebraMark.Hit hit0 = copy.get(m);
          VertebraMark.Hit hit1 = copy.get(m+1);
          // Neighbouring entries get a line only when their index ranges touch, for example a hit
          // covering marks 2..3 next to one at mark 4.
          if (hit1.isAdjacentTo(hit0))
          {
            Point point0 = hit0.getFrame().mapPointFromView(hit0.getColumn(), hit0.getRow());
            if (point0 == null) continue;
            // Image coordinates are scaled by zoom, shifted by the view origin and rounded to the
            // nearest pixel.
            int x0 = (int)(point0.getX()*zoom + origin.x + 0.5);
            int y0 = (int)(point0.getY()*zoom + origin.y + 0.5);
            Point point1 = hit1.getFrame().mapPointFromView(hit1.getColumn(), hit1.getRow());
            if (point1 == null) continue;
            int x1 = (int)(point1.getX()*zoom + origin.x + 0.5);
            int y1 = (int)(point1.getY()*zoom + origin.y + 0.5);
            float dash[] = { 4.0f, 2.0f };
            g.setStroke(
              new BasicStroke(
                lineWidth,
                BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER,
                1.0f, dash, 0.0f));
            g.drawLine(x0, y0, x1, y1);
          }
        }

        // The caller's stroke is restored before the hits draw their own circles and labels.
        g.setStroke(oldStroke);

        // Drawing runs from farthest to closest, so the closest hit ends up on top.
        for (int m=hits.size()-1; m>=0; m--)
        {
          hits.get(m).draw(g, origin, viewport, paper, zoom, printing, settings);
        }
      }

      g.setColor(oldColor);
      g.setFont(oldFont);
      g.setStroke(oldStroke);
    }
  }

  public SpineChain(Study model)
  {
    this.model = model;
    this.instanceCount += 1;
  }

  /**
   * Only the first and last marks are compared, so labels are expected to run monotonically along
   * the chain, as setLabelStart assigns them. Returns -1 when the chain is empty.
   */
  public int getMinLabelIndex()
  {
    if (!marks.isEmpty())
    {
      int index0 = marks.get(0).getLabelIndex();
      int index1 = marks.get(marks.size()-1).getLabelIndex();
      return Math.min(index0, index1);
    }
    return -1;
  }

  public int getMaxLabelIndex()
  {
    if (!marks.isEmpty())
    {
      int index0 = marks.get(0).getLabelIndex();
      int index1 = marks.get(marks.size()-1).getLabelIndex();
      return Math.max(index0, index1);
    }
    return -1;
  }

  public Study getModel()
  {
    return this.model;
  }

  public boolean isClosed()
  {
    return this.closed;
  }

  public int size()
  {
    return this.marks.size();
  }

  public VertebraMark getMark(int which)
  {
    if (which >= 0 && which < this.marks.size())
    {
      return this.marks.get(which);
    }
    return null;
  }

  /**
   * Requires this chain to have labelled ends. The three tests catch another range that starts
   * inside this one, ends inside it, or encloses it. For example, this chain at 5..8 and another
   * at 7..10 overlap.
   */
  public boolean overlapsOther()
  {
    if (this.model != null)
    {
      int minIndex = this.getMinLabelIndex(), maxIndex = this.getMaxLabelIndex();
      if (minIndex >= 0 && maxIndex >= 0)
      {
        ArrayList<SpineChain> others = this.model.getSpineLabels();
        for (int i=0; i<others.size(); i++)
        {
          if (!others.get(i).equals(this))
          {
            int index0 = others.get(i).getMinLabelIndex();
            int index1 = others.get(i).getMaxLabelIndex();
            if ((index0 >= minIndex && index0 <= maxIndex) ||
                (index1 >= minIndex && index1 <= maxIndex) ||
                (index0 <= minIndex && index1 >= maxIndex)) return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Lists every label span a chain of this length could take. With 3 marks the list runs C1 - C3,
   * C2 - C4 and so on up to S3 - S5, 27 entries in all. reverse writes each span from its end. An
   * empty chain gives an empty list.
   */
  public ArrayList<String> labelRanges(boolean reverse)
  {
    ArrayList<String> result = new ArrayList<String>();
    for (int i=0; this.size() > 0 && i+this.size()-1<VertebraMark.labels.length; i++)
    {
      String label1 = VertebraMark.labels[i];
      String label2 = VertebraMark.labels[i+this.size()-1];
      if (reverse)
        result.add(label2+" - "+label1);
      else
        result.add(label1+" - "+label2);
    }
    return result;
  }

  /**
   * Labels the marks consecutively from the given label. Going forward from C3 gives C3, C4, C5,
   * and going in reverse gives C3, C2, C1. An unknown label resets every mark to -1.
   */
  public void setLabelStart(
    String label,
    boolean reverse)
  {
    int index = VertebraMark.indexOfLabel(label);
    if (index >= 0)
    {
      if (reverse == true)
      {
        for (int m=0; m<this.size(); m++)
        {
          this.getMark(m).setLabelIndex(index-m);
        }
      }
      else
      {
        for (int m=0; m<this.size(); m++)
        {
          this.getMark(m).setLabelIndex(index+m);
        }
      }
    }
    else
    {
      for (int m=0; m<this.size(); m++)
      {
        this.getMark(m).setLabelIndex(-1);
      }
    }
    if (this.model != null)
      this.model.notifySpineLabelsModified();
  }

  public void setClosed(boolean closed)
  {
    if (this.closed != closed)
    {
      this.closed = closed;
      if (this.model != null)
        this.model.notifySpineLabelsModified();
    }
  }

  /**
   * The index is set to the current size before the add, so indexes run 0, 1, 2 in order.
   */
  public void addMark(VertebraMark mark)
  {
    mark.setIndex(this.marks.size());
    this.marks.add(mark);
    if (this.model != null)
      this.model.notifySpineLabelsModified();
  }

  /**
   * Does nothing, and sends no notification, when the chain is empty.
   */
  public void removeLast()
  {
    if (!this.marks.isEmpty())
    {
      this.marks.remove(this.marks.size()-1);
      if (this.model != null)
        this.model.notifySpineLabelsModified();
    }
  }

  /**
   * Each mark lying close enough to the frame's plane yields a hit. The hits are then sorted
   * closest first.
   */
  public Result match(DicomImage frame, double pixelSpacing)
  {
    Result group = new Result(this);
    ArrayList<VertebraMark.Hit> hits = new ArrayList<VertebraMark.Hit>();
    for (int i=0; i<this.marks.size(); i++)
    {
      VertebraMark.Hit hit = this.marks.get(i).match(group, frame);
      if (hit != null)
        hits.add(hit);
    }

    Collections.sort(hits, new VertebraMark.DistanceComparator());

    // On isotropic frames every hit stands alone. Otherwise, walking the sorted list, each hit
    // absorbs the following hits that lie within 50 in-plane units and are not exact. The first
    // hit that fails either test starts the next group.
    if (frame.isIsotropic())
    {
      group.addAll(hits);
    }
    else
    {
      // Hits merged into a neighbour list are not added again on their own.
      int k0 = 0;
      while (k0<hits.size())
      {
        VertebraMark.Hit hit0 = hits.get(k0);
        k0 += 1;
        for (; k0<hits.size(); k0+=1)
        {
          VertebraMark.Hit hit1 = hits.get(k0);
          // Pixel positions are scaled by one spacing for both axes. With a spacing of 0.5, two
          // hits 60 columns apart lie 30 apart and merge.
          double ax = hit0.getColumn()*pixelSpacing;
          double ay = hit0.getRow()*pixelSpacing;
          double bx = hit1.getColumn()*pixelSpacing;
          double by = hit1.getRow()*pixelSpacing;
          double distance = Math.sqrt((ax-bx)*(ax-bx)+(ay-by)*(ay-by));
          if (distance <= 50 && hit1.getDistance() > 2)
            hit0.addNeighbour(hit1);
          else
            break;
        }
        group.addHit(hit0);
      }
    }

    return group;
  }
}
