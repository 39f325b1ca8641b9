package app.viewer;

/**
 * Receiver of change notices from OverlayText; held only weakly there, so the registrant must keep
 * its own reference.
 */
public interface ChangeListener2
{
   /**
    * Called when the overlay text has changed.
    * 
    * @param sender the overlay text that changed
    */
   void onChanged(OverlayText sender);   

}
