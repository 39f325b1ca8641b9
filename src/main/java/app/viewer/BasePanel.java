/*
 * Abstract Swing panel that holds a parent toolbar descriptor and a working model descriptor.
 * After notifyParent subscribes it to the parent, each onChanged callback calls the subclass's
 * update(). registerModel copies the working model back into the parent.
 */
package app.viewer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class BasePanel extends JPanel implements ToolbarDescrListener
{
	protected ToolbarDescr parentPanel = null;
	protected ToolbarDescr model = null;
	protected ToolbarButtonEditor settings = null;

	public BasePanel(ToolbarDescr parentPanel, ToolbarDescr initialSelection)
	{
		super();
		this.parentPanel = parentPanel;
		this.model = initialSelection;
	}

	/**
	 * With a null parent this does nothing, so the panel gets no change callbacks.
	 */
	public void notifyParent()
	{
		if (parentPanel != null)
		{
			parentPanel.addListener(this);
		}
	}

	public ToolbarsSettingsPanel findTopPanel()
	{
		// Returns null when the panel is not inside a ToolbarsSettingsPanel.
		return (ToolbarsSettingsPanel) SwingUtilities.getAncestorOfClass(ToolbarsSettingsPanel.class, this);
	}

	// properties
	public ToolbarDescr getParentPanel() {
		return parentPanel;
	}
	public abstract void setLabel(String label);
	public abstract void setSelection(ButtonDescr selection);
	public abstract void setReport(ToolbarItem report);
	public abstract ToolbarItem getReport();
	public void setSettings(ToolbarButtonEditor settings) {
		this.settings = settings;
	}
	/**
	 * copies the model into the parent descriptor
	 */
	public void registerModel()
	{
		// Unlike notifyParent there is no null check, so parentPanel must be set before calling.
		this.parentPanel.copyFrom(this.model);
	}
	public abstract void refresh();
	public abstract void update();
	@Override
	public void onChanged(ToolbarDescr data) 
	{
		update();
	}

}
