/*
 * Draws a round badge holding the active tool's icon in the lower-left corner of a frame's glass
 * pane, and decides for each point whether the glass pane or the content underneath gets the
 * mouse. The constructor installs the panel as the root pane's glass pane and registers it with
 * the window manager as a tool listener. activeToolChanged then repaints only the badge area,
 * while resize and move events repaint the whole overlay because the badge is anchored to the
 * bottom edge. As a drop target listener it lets only file-list drags hover and refuses every
 * drop.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class GlassOverlay extends JPanel implements ToolListener2, DropTargetListener, ComponentListener, MouseMotionListener {
   
   /**
    * Width of the badge ring; fillColor is used for the badge interior and borderColor for its
    * ring.
    */
   private final Stroke outlineStroke = new BasicStroke(2.0f);
   private final Color borderColor = new Color(220, 220, 220);
   private final Color fillColor = new Color(64, 64, 64);
   
   private JRootPane rootPane;
   private ViewerFrame viewer;
   /**
    * Holds the mouse, motion and wheel listeners registered through the synchronized overrides
    * below, instead of JPanel's own listener storage.
    */
   private EventListenerList listeners = new EventListenerList();
    
   public GlassOverlay(ViewerFrame viewer, JRootPane rootPane) {
      this.viewer = viewer;
      this.rootPane = rootPane;
      // Becoming the glass pane places this panel above the content pane; setOpaque(false) lets
      // the content show through, and the null layout means children are not positioned
      // automatically.
      this.rootPane.setGlassPane(this);

      setOpaque(false);
      setVisible(true);
      setLayout(null);
      setDoubleBuffered(true);
      
      addComponentListener(this);
      
      // Registering here is what makes activeToolChanged fire; the same window manager supplies
      // the active tool icon in paintComponent.
      ImageViewer.getInstance().getWindowManager().addToolListener(this);
   }
   
   /**
    * Listeners added here are kept only in the private list and read back by the matching getter;
    * JPanel's own add method is not called.
    */
   public synchronized void addMouseListener(MouseListener mouseListener) {
      listeners.add(MouseListener.class, mouseListener);
   }

   public synchronized MouseListener[] getMouseListeners() {
      return (MouseListener[]) listeners.getListeners(MouseListener.class);
   }

   public synchronized void removeMouseListener(MouseListener mouseListener) {
      listeners.remove(MouseListener.class, mouseListener);
   }

   public synchronized MouseMotionListener[] getMouseMotionListeners() {
      return (MouseMotionListener[]) listeners.getListeners(MouseMotionListener.class);
   }

   public synchronized void addMouseMotionListener(MouseMotionListener mouseMotionListener) {
      listeners.add(MouseMotionListener.class, mouseMotionListener);
   }

   public synchronized void removeMouseMotionListener(MouseMotionListener mouseMotionListener) {
      listeners.remove(MouseMotionListener.class, mouseMotionListener);
   }

   public synchronized void addMouseWheelListener(MouseWheelListener mouseWheelListener) {
      listeners.add(MouseWheelListener.class, mouseWheelListener);
   }

   public synchronized MouseWheelListener[] getMouseWheelListeners() {
      return (MouseWheelListener[]) listeners.getListeners(MouseWheelListener.class);
   }

   public synchronized void removeMouseWheelListener(MouseWheelListener mouseWheelListener) {
      listeners.remove(MouseWheelListener.class, mouseWheelListener);
   }
   
   /**
    * Converts the point to content-pane coordinates and claims it (true) when nothing lies under
    * it or the deepest component there shows the default cursor; a component with any other cursor
    * makes this return false, so the point counts as outside the glass pane. Points at or above
    * the content pane's top edge (y <= 0) are claimed.
    */
   public boolean contains(int x, int y) {
      Container parent = rootPane.getContentPane();
      Point point = SwingUtilities.convertPoint(this, x, y, parent);

      if (point.y > 0) {
         Component deepestComponentAt = SwingUtilities.getDeepestComponentAt(parent, point.x, point.y);
         if ((deepestComponentAt == null) || (deepestComponentAt.getCursor() == Cursor.getDefaultCursor())) {
            return true;
         } else {
            return false;
         }
      }
      return true;
   }
   /**
    * Only the active tool appears in the badge, so changes to the button and wheel bindings need
    * no repaint.
    */
   public void leftButtonToolChanged(Tool oldTool, Tool newTool) {}
   public void rightButtonToolChanged(Tool oldTool, Tool newTool) {}
   public void wheelToolChanged(Tool oldTool, Tool newTool) {}

   public void activeToolChanged(Tool oldTool, Tool newTool) {
      SwingUtils.runOnEventThread(new Runnable() {
         public void run() {
            //de facut un calcul de repaint
            int x = 4;
            int y = 2;
        
            // Same geometry as paintComponent: with a toolbar size of 24, r is 48 and the 48x48
            // box starts at x = -12 + 4 = -8 and y = height - 48 + 12 - 2 = height - 38, so only
            // the badge is repainted, synchronously through paintImmediately.
            int r = (int) (SwingUtils.getToolbarSize() * 2.0);
            Rectangle rect = new Rectangle(-((r - SwingUtils.getToolbarSize())/2) + x,  getHeight() - r + ((r - SwingUtils.getToolbarSize())/2) - y, r, r);
            paintImmediately(rect);
         }
      }, false);
   }

   /**
    * The badge position depends on getHeight(), so a resize or move repaints the whole overlay.
    */
   public void componentResized(ComponentEvent e) {
      repaint();
   }
   public void componentMoved(ComponentEvent e) {
      repaint();
   }

   public void componentShown(ComponentEvent e) {}
   public void componentHidden(ComponentEvent e) {}

   public void mouseDragged(MouseEvent e) {}
   public void mouseMoved(MouseEvent e) {}

   /**
    * Drags that do not carry a Java file list are rejected on entry and again on every move over
    * the overlay.
    */
   public void dragEnter(DropTargetDragEvent e) {
      if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
         e.rejectDrag();
      }
   }
   
   public void dragOver(DropTargetDragEvent e) {
      if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
         e.rejectDrag();
      }
   }
   
   public void dropActionChanged(DropTargetDragEvent e) {}
   public void dragExit(DropTargetEvent e) {}

   public void drop(final DropTargetDropEvent e) {
      try {
         //drops on the overlay are always refused
         e.rejectDrop();
         // dropComplete(false) reports the transfer to the drag source as failed; any exception is
         // printed and not rethrown.
         e.dropComplete(false);
      }catch(Exception e2) {
         e2.printStackTrace();
      }
   }

   protected void paintComponent(Graphics g) {
      try {
         long time = System.nanoTime();
         
         Graphics2D d2 = (Graphics2D) g;
         // Colour and stroke are saved here and restored after drawing; the rendering hints set
         // below are not restored.
         Color c = d2.getColor();
         Stroke s = d2.getStroke();
         
         d2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
         d2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         d2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
         d2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
         d2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
         d2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
         d2.setStroke(outlineStroke);
         
         //round badge behind the active tool icon, in the lower-left corner
         int x = 4;
         int y = 2;
        
         // The circle is twice the toolbar size and shifted left and down by half the difference,
         // so it is clipped slightly at the left and bottom edges: with toolbar size 24 it spans x
         // from -8 to 40 and reaches 10 pixels below the panel.
         int r = (int) (SwingUtils.getToolbarSize() * 2.0);
         d2.setColor(fillColor);
         d2.fillOval(-((r - SwingUtils.getToolbarSize())/2) + x, getHeight() - r + ((r - SwingUtils.getToolbarSize())/2) - y, r, r);
         d2.setColor(borderColor);
         d2.drawOval(-((r - SwingUtils.getToolbarSize())/2) + x, getHeight() - r + ((r - SwingUtils.getToolbarSize())/2) - y, r, r);
         
         SVGIcon svg = ImageViewer.getInstance().getWindowManager().getActiveTool().getIcon();
         // The icon is bottom-aligned: its lower edge sits y + 1 pixels above the panel bottom and
         // its left edge at x + 1.
         svg.paintIcon(this, g, x + 1, getHeight() - svg.getIconHeight() - 1 - y);
         
         d2.setColor(c);
         d2.setStroke(s);
         
         time = System.nanoTime() - time;
      }catch(Throwable t) {
         // Any Throwable, including one from the active tool lookup, is printed and not rethrown
         // out of painting.
         t.printStackTrace();
      }
   }
}
