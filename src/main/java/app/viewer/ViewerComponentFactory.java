/*
 * Returns a CStoreHandler for messages whose ImageRegistry label has level 0 or 1. Unregistered
 * messages, which get level -1, and all other levels fall back to the superclass.
 */
package app.viewer;

public class ViewerComponentFactory extends ServiceFactory {
    public MessageService createCodec(String message) {
        CodeLabel label = ImageRegistry.getInstance().lookup(message);
        int level = -1;
        if (label != null) {
            level = label.getLevel();
        }
        if(( level == 0 )||(level == 1 )){
            return new CStoreHandler();
        }else{
            return super.createCodec(message);
        }

    }
}
