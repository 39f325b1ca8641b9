package app.viewer;

import it.drarivo.imageviewer.display.VolumeRenderingPanel;

/**
 * Same forwarding as DisplayEventForwarder, except that writeValue adds a VolumeRenderingPanel
 * instead of an MPR panel.
 */
class ImageEventForwarder implements PrintListener{

   final VolumeBuilder listener;
   final RenderingForwarderOuter outer;

   ImageEventForwarder(RenderingForwarderOuter outer, VolumeBuilder listener){
      super();
      this.outer = outer;
      this.listener = listener;
      }
   
   @Override
   public void writeTimestamped(Object source, long time, String value){
      outer.delegate.writeTimestamped(source, time, value);
      }

   @Override
   public void writeTimestampedLog(Object source, long time, String value){
      outer.delegate.writeTimestampedLog(source, time, value);
      }

   @Override
   public void writeValue(Object source, String value){
      // The delegate gets the value before the panel is scheduled, so the delegate never sees it
      // after the panel exists.
      outer.delegate.writeValue(source, value);
      SwingUtils.runOnEventThread(new Runnable(){
         @Override
         public void run(){
            // Built on the event thread for Swing. The thread switch is handled by
            // SwingUtils.runOnEventThread.
            VolumeRenderingPanel panel = new VolumeRenderingPanel(outer.owner.viewer, outer.container.getDisplay(), listener);
            outer.container.getDisplay().addPanel(panel, true);
            }}, true);
      }
   }
