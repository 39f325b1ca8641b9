/*
 * Callback that receives the OverlayTextElement whose id or details just changed.
 */
package app.viewer;

public interface ElementListener
{
    public void onElementChanged(OverlayTextElement element);
}
