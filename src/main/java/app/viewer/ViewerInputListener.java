/*
 * Routes mouse, wheel and drag-and-drop events on one image canvas to the viewer's tools and to
 * the canvas itself. The viewer and canvas are set once in the constructor and shared by every
 * handler. Left-button press, drag and release go to the tool the window manager returns for
 * "Pan", wheel turns go to the one for "Zoom", and a right double-click fits the image. A drop of
 * image or series data shows the first image it carries. Pointer handlers stop early when the
 * canvas shows no image.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class ViewerInputListener implements DropTargetListener, MouseListener,
        MouseMotionListener, MouseWheelListener
{

    /**
     * Gives access to the window manager, which is asked for a tool by name on each event rather
     * than caching the tool here.
     */
    private ImageViewer viewer = null;
    /**
     * The canvas whose events are handled; every handler reads its displayed image and the press
     * and drop paths change it.
     */
    private ImagePanel canvas = null;

    public ViewerInputListener (ImageViewer viewer, ImagePanel canvas)
    {
        super();
        this.viewer = viewer;
        this.canvas = canvas;
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    /**
     * Makes the canvas the controller's filter before the no-image check, so a press on an empty
     * canvas still selects it.
     */
    public void mousePressed(MouseEvent e)
    {
        canvas.requestFocusInWindow();
        ScreenDisplayPanel irender = canvas.getImageRenderer();
        ViewerController controller = canvas.getDocument().getModel();
        DicomImage img = canvas.getDisplayedImage();
        // Button state is read from the extended modifiers because during a press they include the
        // button just pressed.
        boolean mleft = (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) ==
                InputEvent.BUTTON1_DOWN_MASK;
        boolean mmiddle = (e.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) ==
                InputEvent.BUTTON2_DOWN_MASK;
        boolean mright = (e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) ==
                InputEvent.BUTTON3_DOWN_MASK;
        boolean kctrl = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) ==
                InputEvent.CTRL_DOWN_MASK;
        boolean kshift = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) ==
                InputEvent.SHIFT_DOWN_MASK;

        controller.setFilter(canvas);
        Tool pan = viewer.getWindowManager().getTool("Pan");
        if (img == null)
        {
            return;
        }
        if (mleft)
        {
            if (e.getClickCount() == 1)
            {
                // The tool gets the press unless the image is enhanced and the tool's name is not
                // "SelectStack"; for a plain image it is always forwarded.
                if (pan != null && !(img.isEnhanced() && !pan.getName().equals("SelectStack")))
                {
                    pan.onPress(canvas, e.getX(), e.getY(), e.getModifiersEx());
                }
            } else if (e.getClickCount() == 2)
            {
                if (pan != null && !(img.isEnhanced() && !pan.getName().equals("SelectStack")))
                {
                    pan.onWheelPress(canvas, e.getX(), e.getY(),
                            e.getModifiersEx());
                }
            }
            // The cursor is synced on every left press, even when the enhanced check kept the
            // event from the tool.
            if (pan != null && !canvas.getCursor().equals(pan.getCursor()))
            {
                canvas.setCursor(pan.getCursor());
            }
        } else if (mright)
        {
            if (e.getClickCount() == 2)
            {
                canvas.fitImage();
            }
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        DicomImage img;
        Tool pan;

        canvas.getImageRenderer().repaint();
        img = canvas.getDisplayedImage();
        // getButton is used here because on release the extended modifiers no longer include the
        // released button.
        boolean mleft = e.getButton() == MouseEvent.BUTTON1;
        boolean mmiddle = e.getButton() == MouseEvent.BUTTON2;
        boolean mright = e.getButton() == MouseEvent.BUTTON3;
        boolean kctrl = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) ==
                InputEvent.CTRL_DOWN_MASK;
        if (img == null)
        {
            return;
        }
        // A release with Ctrl held is dropped before any button is looked at, so the tool gets no
        // onRelease.
        if (kctrl)
        {
            return;
        } else if (mleft)
        {
            pan = viewer.getWindowManager().getTool("Pan");
            if (pan != null)
            {
                // Unlike the press path, no "SelectStack" exception applies, so an enhanced image
                // never forwards a release.
                if (!img.isEnhanced())
                {
                    pan.onRelease(canvas, e.getX(), e.getY(), e.getModifiersEx());
                }
            }
            if (pan != null && !canvas.getCursor().equals(pan.getCursor()))
            {
                canvas.setCursor(pan.getCursor());
            }
        }
    }

    public void mouseDragged(MouseEvent e)
    {
        DicomImage img;
        Tool pan;

        canvas.getImageRenderer().repaint();
        img = canvas.getDisplayedImage();
        // During a drag getButton gives no button, so the held button is taken from the down masks
        // instead.
        boolean mleft = (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) ==
                InputEvent.BUTTON1_DOWN_MASK;
        boolean mmiddle = (e.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) ==
                InputEvent.BUTTON2_DOWN_MASK;
        boolean mright = (e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) ==
                InputEvent.BUTTON3_DOWN_MASK;
        boolean kctrl = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) ==
                InputEvent.CTRL_DOWN_MASK;
        if (img == null)
        {
            return;
        }
        if (mleft)
        {
            pan = viewer.getWindowManager().getTool("Pan");
            if (pan != null)
            {
                // Drags on enhanced images are not forwarded, and the cursor is then left as it
                // was.
                if (!img.isEnhanced())
                {
                    pan.onDrag(canvas, e.getX(), e.getY(), e.getModifiersEx());
                    if (!canvas.getCursor().equals(pan.getCursor()))
                    {
                        canvas.setCursor(pan.getCursor());
                    }
                }
            }
        }
    }

    public void mouseMoved(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * The image flavor is tested first, so a transfer that supports both flavors is handled as an
     * image.
     */
    public void drop(DropTargetDropEvent event)
    {
        try
        {
            DataFlavor image_flavor = ImageTransferable.createFlavor();
            DataFlavor series_flavor = SeriesCollection.createDataFlavor();

            if (event.isDataFlavorSupported(image_flavor))
            {
                event.acceptDrop(DnDConstants.ACTION_COPY);
                ImageTransferable transfer = (ImageTransferable) event.getTransferable().
                        getTransferData(image_flavor);
                // An empty transfer is still accepted and reported as a successful drop, with the
                // canvas unchanged.
                if (transfer.getImageCount() > 0)
                {
                    DicomImage dimg = transfer.getImage(0);
                    canvas.displayImage (dimg, 1.0f, true, true);
                    canvas.requestFocusInWindow();
                }
                event.dropComplete(true);
            } else if (event.isDataFlavorSupported(series_flavor))
            {
                event.acceptDrop(DnDConstants.ACTION_COPY);
                SeriesCollection coll = (SeriesCollection) event.getTransferable().getTransferData(series_flavor);
                if (coll.size() > 0)
                {
                    // Only the first image of the first series is shown; other series in the
                    // collection are not used.
                    DicomImage dimg = coll.get(0).getImage(0);
                    canvas.displayImage (dimg, 1.0f, true, true);
                    canvas.requestFocusInWindow();
                }
                event.dropComplete(true);
            } else
            {
                event.rejectDrop();
                event.dropComplete(false);
            }
        } catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Accepts a drag only for the two flavors that drop handles, and makes this canvas the
     * controller's filter as soon as the drag enters.
     */
    public void dragEnter(DropTargetDragEvent event)
    {
        ScreenDisplayPanel irender = canvas.getImageRenderer();
        ViewerController controller = canvas.getDocument().getModel();
        DicomImage img = null;
        DataFlavor image_flavor = ImageTransferable.createFlavor();
        DataFlavor series_flavor = SeriesCollection.createDataFlavor();

        try
        {
            if (event.isDataFlavorSupported(image_flavor))
            {
                event.acceptDrag(DnDConstants.ACTION_COPY);
                controller.setFilter(canvas);
            } else if (event.isDataFlavorSupported(series_flavor))
            {
                event.acceptDrag(DnDConstants.ACTION_COPY);
                controller.setFilter(canvas);
            } else
            {
                event.rejectDrag();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void dragExit(DropTargetEvent dte)
    {
    }

    public void dragOver(DropTargetDragEvent dtde)
    {
    }

    public void dropActionChanged(DropTargetDragEvent dtde)
    {
    }

    /**
     * Wheel input goes to the "Zoom" tool, not the "Pan" tool used by the button handlers.
     */
    public void mouseWheelMoved(MouseWheelEvent e)
    {
        canvas.getImageRenderer().repaint();

        Tool pan = viewer.getWindowManager().getTool("Zoom");

        if (pan != null)
        {
            // Consuming the event keeps an enclosing scroll pane from also scrolling, but only
            // when a zoom tool exists.
            e.consume();
            long when = e.getWhen();
            long current = System.currentTimeMillis();
            // Both times are milliseconds since the epoch; an event stamped 1000 and handled at
            // 1300 gives a diff of 300 and is skipped.
            long diff = current - when;
            // ignore stale wheel events and only handle unit scrolling
            if (diff < 250)
            {
                if (e.getScrollType() == 0)
                {
                    // The rotation is signed, negative when the wheel turns away from the user, so
                    // the tool receives the direction together with the click count.
                    pan.onMove(canvas, e.getWheelRotation(),
                            e.getModifiersEx());
                }
            }
        }
    }
}
