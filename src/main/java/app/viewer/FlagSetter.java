/*
 * Seven setters, each applying one boolean flag to the target that the input string names.
 */
package app.viewer;

public interface FlagSetter
{
	public void setEnabled(String input, boolean enabled);
	public void setVisible(String input, boolean visible);
	public void setSelected(String input, boolean selected);
	public void setReadOnly(String input, boolean readOnly);
	public void setModified(String input, boolean modified);
	public void setLocked(String input, boolean locked);
	public void setExpanded(String input, boolean expanded);
}
