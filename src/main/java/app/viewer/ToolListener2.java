package app.viewer;

/**
 * Told when the tool of a mouse button, of the wheel or the active tool changes.
 */
public interface ToolListener2 {
	/**
	 * Called only when the tool really changes; either tool may be null.
	 */
	public void activeToolChanged(Tool oldTool, Tool newTool);
	/**
	 * newTool is never null here; oldTool may be.
	 */
	public void leftButtonToolChanged(Tool oldTool, Tool newTool);
	public void rightButtonToolChanged(Tool oldTool, Tool newTool);
	public void wheelToolChanged(Tool oldTool, Tool newTool);
}
