/*
 * windowClosing passes the anonymisation policy from ViewerSettings to confirmSaveUserSettings;
 * unless the answer is 0, it closes the viewer and sets a static flag shared by all instances,
 * after which further windowClosing calls do nothing until resetCloseConfirmation clears it.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

//asks for confirmation when the window is closed and closes the viewer only once.
public class WindowCloseHandler extends WindowAdapter implements ComponentListener {
   
   //set once the close has been confirmed, so that further close requests are ignored
   private static boolean closeConfirmed = false;
   /**
    * Static like the flag, so the check and set are shared by every handler, and two windows
    * closing together cannot both close the viewer.
    */
   private static final Object lock = new Object();
   
   private ImageViewer imageViewer = null;
   private ViewerFrame document = null;
   private JFrame frame = null;
   
   private boolean initialShow = true;
   
   public WindowCloseHandler(ImageViewer imageViewer, ViewerFrame win, JFrame frame) {
      this.imageViewer = imageViewer;
      this.document = win;
      this.frame = frame;
   }
   
   public static void resetCloseConfirmation() {
      closeConfirmed = false;
   }

   public void windowClosing(WindowEvent e) {
      synchronized(lock) {
         if (!closeConfirmed) {
            
            int codRaspuns = imageViewer.getViewerActions().confirmSaveUserSettings(ViewerSettings.getInstance().getDicomAnonymPolicy(), true, true, true, null);
            // An answer of 0 leaves the window open and the flag unset, so the next close request
            // asks again.
            if (codRaspuns == 0) {
               return;
            }
            
            imageViewer.closeViewer();
            
            closeConfirmed = true;
         }
      }
   }
   public void windowStateChanged(WindowEvent e) {}
   public void componentResized(ComponentEvent e) {}
   public void componentMoved(ComponentEvent e) {}
   public void componentShown(ComponentEvent e) {
      initialShow = false;
   }
   public void componentHidden(ComponentEvent e) {}
}
