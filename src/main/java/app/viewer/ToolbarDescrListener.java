/*
 * Callback that ToolbarDescr.fireChanged invokes, passing the toolbar concerned.
 */
package app.viewer;

public interface ToolbarDescrListener {
    public void onChanged(ToolbarDescr src);
}
