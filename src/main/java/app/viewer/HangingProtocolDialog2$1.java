package app.viewer;

import javax.swing.SwingUtilities;

/**
 * Task that runs on a background thread but queues all of its UI changes onto the Swing event
 * thread.
 */
class HangingProtocolDialog2$1 extends Thread {
   /**
    * False locks the controls and shows progress; true unlocks them.
    */
   final boolean startCleanup;
   final HangingProtocolDialog2 outer;
   HangingProtocolDialog2$1(HangingProtocolDialog2 outer, boolean startCleanup) {
      super();
      this.outer = outer;
      this.startCleanup = startCleanup;
   }

   public void run() {
	   
      // The dialog update is queued before the owner window update, and invokeLater runs them in
      // that order.
      SwingUtilities.invokeLater(new Runnable() {
    	  final HangingProtocolDialog2$1 cleanupTask;
    	  { 
    	    cleanupTask = HangingProtocolDialog2$1.this;
    	  }
          @Override
    	  public void run(){
       	    if( !cleanupTask.startCleanup ){ 
       		    ((HangingProtocolDialog)cleanupTask.outer.owner).lockControls();
       		    ((HangingProtocolDialog)cleanupTask.outer.owner).showProgress();
       	    }else{ 
       		    ((HangingProtocolDialog)cleanupTask.outer.owner).unlockControls();
       		}
       	  }
      });  /* invokeLater */

      SwingUtilities.invokeLater(new Runnable() {
          final HangingProtocolDialog2$1 cleanupTask;
          { 
              cleanupTask = HangingProtocolDialog2$1.this;
          }
          @Override
          public void run() {            
            // The owner window is optional; without one, only the dialog's controls are changed.
            if( cleanupTask.outer.owner.getOwner() != null ){
              if( !cleanupTask.startCleanup ){ 
            	  ((PanelContext)cleanupTask.outer.owner.getOwner()).disableButtons();
            	  ((PanelContext)cleanupTask.outer.owner.getOwner()).showBusyCursor();
            	} else{ 
            	  ((PanelContext)cleanupTask.outer.owner.getOwner()).enableButtons();
            	}
            }            
          }
      });  /* invokeLater */
      
   }
   
}
