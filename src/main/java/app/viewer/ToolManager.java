package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Holds the mouse tools of the viewer and which one is bound to the left button (0), the right
 * button (1) and the wheel (2). The active tool is the one handling the current mouse gesture.
 */
public class ToolManager
{
	/** Action id suffix of the tool association actions, per button. */
	private static final String[] BUTTON_SUFFIX = { "ToLeftMouseBtn", "ToRightMouseBtn", "ToMouseWheel" };

	/** Tool names in menu order; a tool's position is its index in the tool selection menu. */
	private static final String[] TOOL_NAMES = { "SelectStack", "Zoom", "Magnifier", "Pan", "Shutter", "WindowLevel", "Cursor3D", "SpineLabel",
		"SelMeasShape", "MeasCalibrate", "MeasDistance", "MeasHVDistance", "MeasDistAndAngles", "MeasArea", "MeasAreaEllipse", "MeasAngleA",
		"MeasAngleB", "MeasDensity", "AnnotLine", "AnnotPolyline", "AnnotInterpolated", "AnnotFreeHand", "AnnotEllipse", "AnnotRectangle",
		"AnnotText", "SelAnnotShape" };

	private ImageViewer viewer = null;
	private final ArrayList<Tool> tools = new ArrayList<Tool>();
	/**
	 * Indexed by button: 0 left, 1 right, 2 wheel. An entry is null when findTool found no tool of
	 * that name.
	 */
	private final Tool[] buttonTools = new Tool[3];
	private Tool activeTool = null;
	/**
	 * Weak references, so the manager never keeps a listener alive; cleared entries are dropped by
	 * getListeners.
	 */
	private final ArrayList<WeakReference<ToolListener2>> listeners = new ArrayList<WeakReference<ToolListener2>>();
	
	
	public ToolManager(ImageViewer viewer)
	{
		this.viewer = viewer;
		
		for (String name : TOOL_NAMES)
		{
			Tool tool = createTool(name);
			if (tool != null)
				tools.add(tool);
		}
		
		buttonTools[0] = findTool("SelectStack");
		buttonTools[1] = findTool("WindowLevel");
		buttonTools[2] = findTool("SelectStack");
	}
	
	
	private Tool createTool(String name)
	{
		switch (name)
		{
		case "SelectStack":	return new SelectStackTool(viewer);
		case "WindowLevel":	return new WindowLevelTool(viewer);
		case "Cursor3D":	return new Cursor3DTool(viewer);
		case "SpineLabel":	return new SpineLabelTool(viewer);
		case "MeasDensity":	return new DensityTool(viewer);
		case "Pan":			return new PanTool(viewer);
		case "Magnifier":	return new MagnifierTool(viewer);
		}
		// Every name without its own class gets a generic InteractionTool carrying that name.
		return new InteractionTool(viewer, name);
	}
	
	
	public Tool findTool(String name)
	{
		for (Tool t : tools)
			if (t.getName().equals(name))
				return t;
		return null;
	}
	
	public Tool getTool(String name)
	{ return findTool(name); }
	
	public Tool getComponent(String name)
	{ return findTool(name); }
	
	
	public Tool getLeftTool()
	{ return buttonTools[0]; }
	
	public Tool getRightTool()
	{ return buttonTools[1]; }
	
	public Tool getWheelTool()
	{ return buttonTools[2]; }
	
	public Tool getLeftButtonTool()
	{ return buttonTools[0]; }
	
	public Tool getRightButtonTool()
	{ return buttonTools[1]; }
	
	
	public Tool getActiveTool()
	{ return activeTool; }
	
	public Tool getCurrentTool()
	{ return activeTool; }
	
	public void setCurrentTool(Tool tool)
	{ setActiveTool(tool); }
	
	public void setActiveTool(Tool tool)
	{
		Tool old = activeTool;
		activeTool = tool;
		// Listeners are told only on a real change; setting the same tool again is silent.
		if (old != tool)
			for (ToolListener2 l : getListeners())
				l.activeToolChanged(old, tool);
	}
	
	
	public void activateLeftTool(Tool tool)
	{ setButtonTool(0, tool); }
	
	public void activateRightTool(Tool tool)
	{ setButtonTool(1, tool); }
	
	public void activateWheelTool(Tool tool)
	{ setButtonTool(2, tool); }
	
	private void setButtonTool(int button, Tool tool)
	{
		// A null tool is ignored, leaving the binding as it was.
		if (tool == null)
			return;
		Tool old = buttonTools[button];
		buttonTools[button] = tool;
		// Same tool again: stored, but listeners are not told.
		if (old == tool)
			return;
		for (ToolListener2 l : getListeners())
		{
			if (button == 0)
				l.leftButtonToolChanged(old, tool);
			else if (button == 1)
				l.rightButtonToolChanged(old, tool);
			else
				l.wheelToolChanged(old, tool);
		}
	}
	
	/** Starts the tool afresh and makes it the active one. */
	public void applyTool(Tool tool)
	{
		if (tool == null)
			return;
		// The tool is reset before it becomes active, so listeners of the change already see it
		// started afresh.
		tool.reset();
		setActiveTool(tool);
	}
	
	
	/** Binds the tools stored in the settings and marks their actions as selected. */
	public void restoreSelections()
	{
		// Names come from the settings; a name with no matching tool leaves that button bound as
		// before.
		String[] names = { ViewerSettings.getInstance().leftTool, ViewerSettings.getInstance().rightTool, ViewerSettings.getInstance().wheelTool };
		for (int b = 0; b < 3; b++)
		{
			Tool tool = findTool(names[b]);
			if (tool == null)
				continue;
			setButtonTool(b, tool);
			// The action id joins prefix, tool name and button suffix, e.g.
			// "imageToolAssocZoomToLeftMouseBtn" for Zoom on the left button.
			Action action = viewer.getActionManager().getAction("imageToolAssoc" + tool.getName() + BUTTON_SUFFIX[b]);
			if (action != null)
				action.putValue(Action.SELECTED_KEY, Boolean.TRUE);
		}
		// Only after all three buttons are bound does the left button tool become the active one.
		setActiveTool(buttonTools[0]);
	}
	
	
	public void addToolListener(ToolListener2 l)
	{
		synchronized (listeners)
		{
			listeners.add(new WeakReference<ToolListener2>(l));
		}
	}
	
	public void register(ToolListener2 l)
	{ addToolListener(l); }
	
	protected ArrayList<ToolListener2> getListeners()
	{
		ArrayList<ToolListener2> list = new ArrayList<ToolListener2>();
		synchronized (listeners)
		{
			// Walks backwards so removing a cleared reference does not shift entries still to
			// visit; inserting at 0 keeps registration order.
			for (int i = listeners.size() - 1; i >= 0; i--)
			{
				ToolListener2 l = listeners.get(i).get();
				if (l == null)
					listeners.remove(i);
				else
					list.add(0, l);
			}
		}
		// A copy, so a listener may register or be collected while the others are being notified.
		return list;
	}
	
	
	/** Adds one entry per tool that has an association action for the button, skipping index skip. */
	private void addToolItems(Object menu, int button, int skip)
	{
		for (int i = 0; i < TOOL_NAMES.length; i++)
		{
			// A skip of -1 matches no index, so every tool is offered.
			if (i == skip)
				continue;
			Action action = viewer.getActionManager().getAction("imageToolAssoc" + TOOL_NAMES[i] + BUTTON_SUFFIX[button]);
			if (action == null)
				continue;
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
			// Only the entry of the tool bound to this button starts selected; none is when the
			// button has no tool.
			item.setSelected((buttonTools[button] != null) && buttonTools[button].getName().equals(TOOL_NAMES[i]));
			// The menu must be a JMenu or a JPopupMenu; anything else throws ClassCastException.
			if (menu instanceof JMenu)
				((JMenu) menu).add(item);
			else
				((JPopupMenu) menu).add(item);
		}
	}
	
	public void populateToolMenu(JPopupMenu menu, int button)
	{
		// Emptied first, so populating the same menu again does not duplicate the entries.
		menu.removeAll();
		addToolItems(menu, button, -1);
	}
	
	public JPopupMenu getPopupMenu(int button)
	{
		JPopupMenu menu = new JPopupMenu();
		addToolItems(menu, button, -1);
		return menu;
	}
	
	public JPopupMenu getToolsPopup(int button)
	{ return getPopupMenu(button); }
	
	/** Left button tools, without the tool at index skip. */
	public JPopupMenu createToolPopupMenu(int skip)
	{
		JPopupMenu menu = new JPopupMenu();
		addToolItems(menu, 0, skip);
		return menu;
	}
	
	public JMenu getMenu(int button)
	{
		// The submenu takes its title action from prefix and suffix alone, e.g.
		// "imageToolAssocToMouseWheel" for button 2.
		JMenu menu = new JMenu(viewer.getActionManager().getAction("imageToolAssoc" + BUTTON_SUFFIX[button]));
		addToolItems(menu, button, -1);
		return menu;
	}
}
