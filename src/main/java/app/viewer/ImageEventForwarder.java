/*
 * Does the same job as the display forwarder, but for VolumeCheckTaskImage. Progress and log
 * messages go straight to outer.progressTarget. Each writeValue call also schedules, through
 * SwingUtils.runOnEventThread, a new VolumeRenderingPanel for the listener on outer.viewer's image
 * panel.
 */
package app.viewer;

import it.drarivo.imageviewer.display.VolumeRenderingPanel;

class ImageEventForwarder implements ValueWriter{

   final VolumeBuilder listener;
   final VolumeCheckTaskImage outer;

   ImageEventForwarder(VolumeCheckTaskImage outer, VolumeBuilder listener){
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
      outer.progressTarget.writeValue(source, value);
      SwingUtils.runOnEventThread(new Runnable(){
         @Override
         public void run(){
            // Every writeValue call builds and adds its own panel, so two calls add two panels.
            VolumeRenderingPanel panel = new VolumeRenderingPanel(outer.outer.viewer, outer.viewer.getImagePanel(), listener);
            outer.viewer.getImagePanel().addVolumeRenderingPanel(panel, true);
            }}, true);
      }
   }
