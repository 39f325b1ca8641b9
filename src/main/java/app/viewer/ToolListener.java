/*
 * Callback interface whose one method receives a line measure tool.
 */
package app.viewer;

public interface ToolListener {
  public void onMeasureUpdated (MeasureLineTool tool);
}
