package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Cursor;
import java.awt.event.InputEvent;

import javax.swing.Icon;

/**
 * Base of the mouse tools. The mouse handlers call the mouseXxx methods with the panel under the
 * pointer; they remember that panel as the tool's canvas and pass the event on to the onXxx hooks
 * that the tools override.
 */
public abstract class Tool
{
	protected ImageViewer viewer = null;
	protected String name = null;
	protected boolean wheelEnabled = false;
	protected Cursor cursor = null;
	/**
	 * The panel of the current gesture, or null after reset().
	 */
	protected ImageDisplayPanel canvas = null;
	/**
	 * True while the middle button is down, so its release fires onWheelRelease once.
	 */
	protected boolean wheelDown = false;
	protected SVGIcon icon = null;
	
	
	public Tool(ImageViewer viewer, String name)
	{
		this.viewer = viewer;
		this.name = name;
		// This runs from the base constructor, so an overriding getDefaultCursor must not rely on
		// the subclass's own fields.
		this.cursor = getDefaultCursor();
	}
	
	
	public String getName()
	{ return name; }
	
	
	public String getLabel()
	{ return name; }
	
	
	/** Id stored in the settings for the tool of a button. */
	public String getToolId()
	{ return name; }
	
	
	/** The icon of the tool's association action; null when there is none. */
	public SVGIcon getIcon()
	{
		// The icon is loaded on first use and cached. A failed or non-SVG lookup leaves null and
		// is tried again on the next call.
		if (icon == null)
		{
			try
			{
				// The action id is built from the name: "Pan" gives
				// "imageToolAssocPanToLeftMouseBtn".
				Icon i = BaseAction.loadIconFromActionID("imageToolAssoc" + name + "ToLeftMouseBtn");
				if (i instanceof SVGIcon)
					icon = (SVGIcon) i;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return icon;
	}
	
	
	public Cursor getCursor()
	{ return cursor; }
	
	
	public Cursor getDefaultCursor()
	{ return EditTool.defaultCursor; }
	
	
	/**
	 * Options panel shown for this tool; null when the tool has none.
	 */
	public WindowLevelToolBase createHandler(ViewerFrame frame)
	{ return null; }
	
	
	public void reset()
	{
		canvas = null;
		wheelDown = false;
		cursor = getDefaultCursor();
	}
	
	
	/** Drops a half-done gesture, e.g. before a popup menu opens over it. */
	public void abort()
	{ reset(); }
	
	
	/**
	 * Makes the panel the tool's canvas. Returns true when the event must be ignored: the panel
	 * changed since the press, or it shows no image.
	 */
	protected boolean updateTarget(ImageDisplayPanel panel)
	{
		// The canvas is updated even when it changed, so the next event on the same panel is
		// accepted.
		boolean changed = (canvas != panel);
		canvas = panel;
		return changed || (panel == null) || (panel.getDisplayedImage() == null);
	}
	
	
	/**
	 * Gives the shape the transforms of the image shown in the panel, so its coordinates follow
	 * the rotated or flipped display.
	 */
	protected void applyToDisplay(EditTool shape, ImageDisplayPanel panel)
	{
		if ((shape != null) && (panel != null) && (panel.getDisplayedImage() != null))
			shape.setTransforms(panel.getDisplayedImage().getTransformOps());
	}
	
	
	// dispatch from the mouse handlers
	
	public void mousePressed(ImageDisplayPanel panel, int x, int y, int modifiers)
	{
		// Set on press, so later events on the same panel pass updateTarget.
		canvas = panel;
		// onPress always runs. With several buttons down, the left, right and middle hooks each
		// fire, in that order.
		onPress(panel, x, y, modifiers);
		if ((modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0)
			onLeftPress(panel, x, y, modifiers);
		if ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0)
			onRightPress(panel, x, y, modifiers);
		if ((modifiers & InputEvent.BUTTON2_DOWN_MASK) != 0)
		{
			wheelDown = true;
			onWheelPress(panel, x, y, modifiers);
		}
	}
	
	
	/** A double press goes to onWheelPress, where multi-point shapes finish. */
	public void mouseDoublePressed(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ onWheelPress(panel, x, y, modifiers); }
	
	
	public void mouseReleased(ImageDisplayPanel panel, int x, int y, int modifiers)
	{
		onRelease(panel, x, y, modifiers);
		// Fires once the middle button no longer appears in the modifiers. onWheelRelease also
		// receives every move.
		if (wheelDown && ((modifiers & InputEvent.BUTTON2_DOWN_MASK) == 0))
		{
			wheelDown = false;
			onWheelRelease(panel, x, y, modifiers);
		}
	}
	
	
	public void mouseDragged(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ onDrag(panel, x, y, modifiers); }
	
	
	/** A move goes to onWheelRelease, where a shape being drawn follows the pointer; (-1, -1) means the pointer left the panel. */
	public void mouseMoved(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ onWheelRelease(panel, x, y, modifiers); }
	
	
	public void mouseClicked(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ onClick(panel, x, y, modifiers); }
	
	
	public void mouseDoubleClicked(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ onDoubleClick(panel, x, y, modifiers); }
	
	
	/** Wheel rotation, forwarded only to tools that take the wheel. */
	public void wheelMoved(ImageDisplayPanel panel, int amount, int modifiers)
	{
		// wheelEnabled starts false, so only tools that turn it on get wheel events.
		if (wheelEnabled)
			onMove(panel, amount, modifiers);
	}
	
	
	// hooks
	
	public void onPress(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ }
	
	public void onRelease(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ }
	
	public void onDrag(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ }
	
	public void onHover(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ }
	
	public void onClick(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ }
	
	public void onDoubleClick(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ }
	
	public void onMove(ImageDisplayPanel panel, int amount, int modifiers)
	{ }
	
	public void onLeftPress(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ }
	
	public void onRightPress(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ }
	
	public void onWheelPress(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ }
	
	public void onWheelRelease(ImageDisplayPanel panel, int x, int y, int modifiers)
	{ }
}
