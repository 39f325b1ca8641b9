/*
 * Adapts a VolumeBuilder listener into a ValueWriter for VolumeCheckTaskDisplay. The two
 * timestamped writes are relayed unchanged. writeValue relays the value and then schedules,
 * through SwingUtils.runOnEventThread, the creation of an MprPanel that is added to the image
 * panel of outer.viewer.
 */
package app.viewer;

import it.drarivo.imageviewer.display.MprPanel;

/**
 * Passes each print event on to outer.progressTarget. writeValue also opens an MPR panel for the
 * listener.
 */
class DisplayEventForwarder implements ValueWriter{

   final VolumeBuilder listener;
   final VolumeCheckTaskDisplay outer;

   DisplayEventForwarder(VolumeCheckTaskDisplay outer, VolumeBuilder listener){
      super();
      this.outer = outer;
      this.listener = listener;
      }
   
   @Override
   public void writeTimestamped(Object source, long time, String value){
      outer.progressTarget.writeTimestamped(source, time, value);
      }

   @Override
   public void writeTimestampedLog(Object source, long time, String value){
      outer.progressTarget.writeTimestampedLog(source, time, value);
      }

   @Override
   public void writeValue(Object source, String value){
      // The value reaches progressTarget before the panel work is scheduled.
      outer.progressTarget.writeValue(source, value);
      SwingUtils.runOnEventThread(new Runnable(){
         @Override
         public void run(){
            // The panel is built from outer.outer.viewer and from the image panel of outer.viewer,
            // two separate viewer references.
            MprPanel panel = new MprPanel(outer.outer.viewer, outer.viewer.getImagePanel(), listener);
            outer.viewer.getImagePanel().addMprPanel(panel, true);
            }}, true);
      }
   }
