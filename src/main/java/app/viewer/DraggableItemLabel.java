/*
 * A Swing label that shows one protocol step as a rounded bar with an icon and the step name, or
 * acts as a narrow spacer between steps. It reaches its owning HangingProtocolPanel2 by walking up
 * the component tree: pressing a step asks the panel to select it, and layout asks the panel to
 * move its border. Each label is both a drag source and a drop target. A drag carries the source's
 * component index as text. While a drag hovers, the spacer on the hovered side gets a red border
 * and widens. On drop, both component indices are turned into step positions and the panel's
 * protocol removes and reinserts the step. initialize() must run after construction, because only
 * it registers the listeners.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class DraggableItemLabel extends JLabel
   implements StepListener, DragGestureListener, DragSourceListener,
              DropTargetListener, MouseListener
{
   /**
    * May be null; refresh() then shows an empty, iconless label.
    */
   private ProtocolStep item;
   private boolean spacer = false;
   private boolean selected = false;
   private boolean highlighted = false;
   /**
    * Read by isHighlighted(); getPreferredSize() widens a spacer while this is true.
    */
   private boolean highlightedState = false;
   /**
    * Zero until initialize() runs, so before that spacers get zero width and no minimum height
    * applies.
    */
   private int minExtent = 0;

   /**
    * All three borders are 1 pixel on every side, so swapping between them never changes the
    * insets or shifts the layout.
    */
   private static final Border normalBorder;
   private static final Border selectedBorder;
   private static final Border highlightBorder;
   static
   {
      normalBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
      selectedBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
      highlightBorder = BorderFactory.createLineBorder(Color.RED, 1);
   }

   /**
    * Mutable and static, so a change affects every label the next time it paints.
    */
   public static Color selectedColor = new Color(46, 116, 167);
   public static Color idleColor = Color.darkGray.brighter().brighter();

   public static final SVGIcon icon;
   static
   {
      // A single icon instance is shared by all labels and sized to a square of the button size.
      icon = SwingUtils.loadSvgIcon("HangingProtocol.svg");
      icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(),
                                          SwingUtils.getButtonSize()));
   }

   public DraggableItemLabel(ProtocolStep item, boolean spacer)
   {
      this.item = item;
      this.spacer = spacer;

      // A single space gives the spacer a text line, so its preferred height matches the items.
      if (spacer)
         setText(" ");
   }

   /**
    * Sets minExtent before refresh(), because refresh() revalidates and getPreferredSize() depends
    * on it. Each call registers another gesture recognizer, drop target, mouse listener and step
    * listener, so call it once per label.
    */
   public void initialize()
   {
      minExtent = SwingUtils.getButtonSize() + 2;
      setBorder(normalBorder);
      refresh();

      DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
                                                   this, DnDConstants.ACTION_MOVE, this);
      new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this);

      addMouseListener(this);

      if (item != null)
         item.addListener(this);
   }

   public void doLayout()
   {
      super.doLayout();

      // Update the border position.
      HangingProtocolPanel2 panel = (HangingProtocolPanel2)
                    SwingUtilities.getAncestorOfClass(HangingProtocolPanel2.class, this);
      if (panel != null)
         panel.updateBorderPosition();
   }

   public HangingProtocolPanel2 getOwnerPanel()
   {
      return (HangingProtocolPanel2) SwingUtilities.getAncestorOfClass(HangingProtocolPanel2.class, this);
   }

   // Update the current view.
   public void refresh()
   {
      setForeground(new Color(255, 255, 255));

      if (isSpacer())
      {
         setText(" ");
         setHighlighted(false);
         setOpaque(false);
      }
      else if (item == null)
      {
         setIcon(null);
         setText("");
         setOpaque(false);
      }
      else
      {
         setIcon(icon);
         setText(item.getStepName());
         setOpaque(false);
      }

      revalidate();
      repaint();

      // The panel is revalidated too, so a changed width (a renamed step or a resized spacer)
      // reflows the whole strip.
      HangingProtocolPanel2 panel = getOwnerPanel();
      if (panel != null)
      {
         panel.revalidate();
         panel.repaint();
      }
   }

   /**
    * Compares by identity and returns -1 when there is no parent or the label isn't among its
    * components; this index is both the drag payload and the base of the drop position.
    */
   public int indexInParent()
   {
      Container cont = getParent();
      if (cont != null)
      {
         Component c[] = cont.getComponents();
         for (int i=0; i<c.length; i++)
         {
            if (c[i] == this)
               return i;
         }
      }

      return -1;
   }

   /**
    * Setting the highlighted state and then revalidating lets getPreferredSize() widen a spacer,
    * giving visible room at the drop point.
    */
   private static void highlight(DraggableItemLabel comp)
   {
      comp.setHighlighted(true);
      comp.setBorder(highlightBorder);
      comp.revalidate();
      comp.repaint();
   }

   private static void unhighlight(DraggableItemLabel comp)
   {
      comp.setHighlighted(false);
      comp.setBorder(normalBorder);
      comp.revalidate();
      comp.repaint();
   }

   /**
    * Returns the neighbour only when it is a spacer; the cast requires every component in the
    * parent to be a DraggableItemLabel.
    */
   private DraggableItemLabel previousSibling()
   {
      int idx = indexInParent();
      if (idx > 0)   // Not the first element.
      {
         Container cont = getParent();
         if (cont != null)
         {
            DraggableItemLabel comp = (DraggableItemLabel) cont.getComponent(idx-1);
            if (comp != null && comp.isSpacer())
               return comp;
         }
      }

      return null;
   }

   private DraggableItemLabel nextSibling()
   {
      int idx = indexInParent();
      if (idx >= 0)
      {
         Container cont = getParent();
         if (cont != null)
         {
            DraggableItemLabel comp = (DraggableItemLabel) cont.getComponent(idx+1);
            if (comp != null && comp.isSpacer())
               return comp;
         }
      }

      return null;
   }

   private void highlightPrevious()
   {
      DraggableItemLabel prev = previousSibling();
      if (prev != null)
         highlight(prev);
   }

   private void highlightNext()
   {
      DraggableItemLabel next = nextSibling();
      if (next != null)
         highlight(next);
   }

   private void unhighlightPrevious()
   {
      DraggableItemLabel prev = previousSibling();
      if (prev != null)
         unhighlight(prev);
   }

   private void unhighlightNext()
   {
      DraggableItemLabel next = nextSibling();
      if (next != null)
         unhighlight(next);
   }

   /**
    * The pointer's x decides the side: with width 100, x = 50 counts as the left half and lights
    * the preceding spacer, while x = 51 lights the following one. The other side is cleared so
    * only one gap is lit at a time.
    */
   private void highlightDropSide(DropTargetDragEvent dtde)
   {
      if (dtde.getLocation().x <= (getWidth() / 2))
      {
         highlightPrevious();
         unhighlightNext();
      }
      else
      {
         highlightNext();
         unhighlightPrevious();
      }
   }

   /**
    * The selected and normal borders look the same, so a selection shows only through the bar
    * colour chosen in paintComponent().
    */
   private void updateBorder()
   {
      if (selected)
         setBorder(selectedBorder);
      else
         setBorder(normalBorder);
      repaint();
   }

   public boolean isSpacer()
   {
      return spacer;
   }

   public boolean isSelected()
   {
      return selected;
   }

   public boolean isHighlighted()
   {
      return highlightedState;
   }

   public ProtocolStep getItem()
   {
      return item;
   }

   /** Indicates if this view has been selected. */
   public void setSelected(boolean selected)
   {
      this.selected = selected;
      updateBorder();
   }

   public void setHighlighted(boolean highlighted)
   {
      highlightedState = highlighted;
   }

   /** Updates the label text when the protocol item has changed. */
   @Override
   public void onStepChanged(ProtocolStep step)
   {
      refresh();
   }

   // ======================================================
   // MouseListener methods

   @Override
   public void mouseClicked(MouseEvent me)
   {
      // Selection occurs on mouse pressed.
   }

   @Override
   public void mousePressed(MouseEvent me)
   {
      // Clearing first means that pressing a spacer leaves nothing selected.
      HangingProtocolPanel2 owner = getOwnerPanel();
      if (owner != null)
      {
         owner.clearSelection();
         if (!isSpacer())
            owner.setSelectedView(this);
      }
   }

   @Override
   public void mouseReleased(MouseEvent me)
   {
   }

   @Override
   public void mouseEntered(MouseEvent me)
   {
   }

   @Override
   public void mouseExited(MouseEvent me)
   {
   }

   // ======================================================
   // DragGestureListener methods

   public void dragGestureRecognized(DragGestureEvent dge)
   {
      // Builds a half-transparent snapshot for the drag image. Only paintComponent() is drawn, so
      // the border is not part of it.
      BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2d = image.createGraphics();
      Composite c = g2d.getComposite();
      Composite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
      g2d.setComposite(ac);
      paintComponent(g2d);
      g2d.setComposite(c);
      g2d.dispose();

      Point location = dge.getDragOrigin();
      // The payload is the source's index within its parent, as a string, which drop() parses
      // back.
      dge.startDrag(DragSource.DefaultMoveDrop,
                    image,
                    location,
                    new StringSelection("" + indexInParent()),
                    this);
   }

   // ======================================================
   // DragSourceListener methods

   public void dragEnter(DragSourceDragEvent dsde)
   {
   }

   public void dragOver(DragSourceDragEvent dsde)
   {
   }

   public void dropActionChanged(DragSourceDragEvent dsde)
   {
   }

   public void dragExit(DragSourceEvent dse)
   {
   }

   public void dragDropEnd(DragSourceDropEvent dsde)
   {
   }

   // ======================================================
   // DropTargetListener methods

   public void dragEnter(DropTargetDragEvent dtde)
   {
      // A spacer lights itself; a step lights the neighbouring spacer on the side under the
      // pointer.
      if (isSpacer())
         highlight(this);  // Spacer.
      else
         highlightDropSide(dtde); // Item.
   }

   /**
    * Repeats on each move so the lit side follows the pointer across a step's midpoint.
    */
   public void dragOver(DropTargetDragEvent dtde)
   {
      if (isSpacer())
         highlight(this);  // Spacer.
      else
         highlightDropSide(dtde); // Item.
   }

   public void dropActionChanged(DropTargetDragEvent dtde)
   {
   }

   /**
    * Both sides are cleared because either one may have been lit last.
    */
   public void dragExit(DropTargetEvent dte)
   {
      if (isSpacer())
         unhighlight(this);   // Spacer.
      else  // Item.
      {
         unhighlightPrevious();
         unhighlightNext();
      }
   }

   /**
    * With components laid out as spacer0, step1, spacer2, step3, spacer4, step5, suppose step5
    * (position 2) is dropped on the left half of step1. Then idx is 1, the new position is 0, and
    * step5 becomes the first step. Suppose instead step1 (position 0) is dropped on the right half
    * of step5. Then idx is 6, giving position 3, which drops to 2 because the removal shifts later
    * steps down, so step1 ends up last.
    */
   public void drop(DropTargetDropEvent dtde)
   {
      if (isSpacer())
         unhighlight(this);   // Spacer.
      else  // Item.
      {
         unhighlightPrevious();
         unhighlightNext();
      }

      Point pos = dtde.getLocation();

      int idx = indexInParent();
      if (idx != -1)
      {
         // The right half of a step targets the spacer after it, which has the next index.
         if (!isSpacer() && pos.x > (getWidth() / 2))
         {
            idx++;
         }

         HangingProtocolPanel2 panel = getOwnerPanel();

         // Spacers and items alternate, so halving a component index gives the step position.
         // The dragged step is removed before it is inserted, so later positions shift down by one.
         if (panel != null && dtde.isDataFlavorSupported(DataFlavor.stringFlavor))
         {
            try
            {
               int droppedIdx = Integer.parseInt((String) dtde.getTransferable().getTransferData(DataFlavor.stringFlavor));

               // The source label is looked up by its index in the panel's step list, so that list
               // must not have changed between the start of the drag and the drop.
               Component droppedCmp = panel.getStepList().getComponent(droppedIdx);
               if (droppedCmp != null && droppedCmp instanceof DraggableItemLabel)
               {
                  DraggableItemLabel droppedView = (DraggableItemLabel)droppedCmp;
                  ProtocolStep step = droppedView.getItem();
                  int oldLocation = droppedIdx / 2;
                  int newLocation = idx / 2;
                  if (newLocation > oldLocation)
                     newLocation--;

                  panel.getProtocol().removeStep(step);
                  panel.getProtocol().insertStep(newLocation, step);
                  panel.selectStep(step);
               }
            }
            catch (Exception e)
            {
               // A bad payload, an unsupported flavour or an out-of-range index is printed, and
               // the protocol stays unchanged.
               e.printStackTrace();
            }
         }
      }
   }

   // Items get extra horizontal padding of half the bar height so the text stays clear of the rounded bar ends.
   @Override
   public Insets getInsets()
   {
      if (!isSpacer())
      {
         Insets insets = super.getInsets();

         int barSize = 0;
         Font font = getFont();
         if (font != null)
         {
            FontMetrics fm = getFontMetrics(font);
            // With ascent 12 and descent 4, barSize is 18, so 9 pixels are added on the left and 9
            // on the right.
            barSize = fm.getAscent() + fm.getDescent() + 2;
         }

         insets.set(insets.top,
                    insets.left + barSize / 2, insets.bottom,
                    insets.right + barSize / 2);
         return insets;
      }

      return super.getInsets();
   }

   /**
    * Must add the same padding as getInsets(), because Swing may call either form.
    */
   @Override
   public Insets getInsets(Insets insets)
   {
      if (!isSpacer())
      {
         insets = super.getInsets(insets);

         int barSize = 0;
         Font font = getFont();
         if (font != null)
         {
            FontMetrics fm = getFontMetrics(font);
            barSize = fm.getAscent() + fm.getDescent() + 2;
         }

         insets.set(insets.top,
                    insets.left + barSize / 2, insets.bottom,
                    insets.right + barSize / 2);
         return insets;
      }

      return super.getInsets(insets);
   }

   @Override
   protected void paintComponent(Graphics g)
   {
      Graphics2D g2 = (Graphics2D) g;

      if (!isSpacer())
      {
         // Setup graphics.
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

         Stroke oldStroke = g2.getStroke();
         Paint oldPaint = g2.getPaint();
         Color oldColor = g2.getColor();

         // Text is forced to white so it reads against both bar colours.
         setForeground(Color.white);
         if (isSelected())
            g2.setColor(selectedColor);
         else
            g2.setColor(idleColor);

         // Rounded bar behind the label.
         int barSize = getHeight();
         // The stroke is as wide as the label and has round caps. With height 26 and width 120,
         // the line runs from x = 14 to 105 and the caps add 13 on each end, so the bar spans
         // about x = 1 to 118.
         g2.setStroke(new BasicStroke(barSize,  BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
         g2.drawLine(barSize / 2 + 1, getHeight() / 2, getWidth() - (barSize / 2 + 2), getHeight() / 2);

         // Restore graphics.
         g2.setStroke(oldStroke);
         g2.setPaint(oldPaint);
         g2.setColor(oldColor);
      }

      // The superclass draws the icon and text on top of the bar; this works because refresh()
      // leaves the label non-opaque, so no background covers the bar.
      super.paintComponent(g);
   }

   @Override
   public Dimension getPreferredSize()
   {
      Dimension size = super.getPreferredSize();
      // With a button size of 24, minExtent is 26: a lit spacer is 52 pixels wide and an idle one
      // 13.
      if (isSpacer())
         if (isHighlighted())
            size.width = minExtent * 2;
         else
            size.width = minExtent / 2;

      // Also applies to steps, so a short font can't make the strip lower than the button size
      // plus 2.
      if (size.height < minExtent)
         size.height = minExtent;

      return size;
   }
}
