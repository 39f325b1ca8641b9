/*
 * Receives change notifications from a RenderableView; each callback passes its source view, so
 * one listener can serve several views.
 */
package app.viewer;

public interface ViewListener
{
    public void onSliceChanged(RenderableView view, int slice);
    public void onZoomChanged(RenderableView view, int zoom);
    public void onPlaneUpdated(RenderableView view, int plane, boolean live);
    public void onModeChanged(RenderableView view, int mode);
    public void onPositionChanged(RenderableView view, int position);
}
