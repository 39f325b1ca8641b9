package app.viewer;

/**
 * Passes each print event on to outer.delegate. writeValue also opens an MPR panel for the
 * listener.
 */
class DisplayEventForwarder implements PrintListener{

   final VolumeBuilder listener;
   final ForwarderOuter outer;

   DisplayEventForwarder(ForwarderOuter outer, VolumeBuilder listener){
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
      outer.delegate.writeValue(source, value);
      // The panel is added from the event thread, because Swing components must be touched there.
      // writeValue may be called from another thread.
      SwingUtils.runOnEventThread(new Runnable(){
         @Override
         public void run(){
            // A new panel is created on every writeValue call, so repeated values add repeated
            // panels.
            MprPanel panel = new MprPanel(outer.owner.viewer, outer.container.getDisplay(), listener);
            outer.container.getDisplay().addPanel(panel, true);
            }}, true);
      }
   }
