/*
 * Callback that receives the OverlayTextLines whose elements, description or hidable flag changed.
 */
package app.viewer;

public interface LinesListener
{
    public void onLinesChanged(OverlayTextLines lines);
}
