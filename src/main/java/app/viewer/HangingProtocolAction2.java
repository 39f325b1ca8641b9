/*
 * Swing action that applies one hanging-protocol step to the study shown in a display item. The
 * constructor fixes the viewer, display and step and labels the action with the step's text and a
 * shared icon, and actionPerformed queues a study load with that step. Each dropdown callback
 * looks up, by reflection, a public method named from the action ID plus a fixed suffix and
 * invokes it if one exists.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.event.MenuEvent;

/**
 * HangingProtocolAction2
 * 
 * Action for Hanging Protocols
 */
public class HangingProtocolAction2 extends BaseAction {

	public static final SVGIcon hangingProtocolIcon;

	static {

		// Loaded once and shared by every instance; its preferred size is a square whose side is
		// the button size.
		hangingProtocolIcon = SwingUtils.loadSvgIcon("HangingProtocol.svg");
		hangingProtocolIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
	}

	protected ImageViewer imageViewer = null;

	protected DisplayItem display = null;

	protected ProtocolStep command = null;

	public HangingProtocolAction2(String actionID, ImageViewer _imageViewer, DisplayItem _display,
			ProtocolStep _command) {

		super(actionID);

		imageViewer = _imageViewer;
		display = _display;
		// The command must be non-null, because the action name is taken from its toString.
		command = _command;

		// Override/Change basic non-translatable properties
		putValue(NAME, command.toString());
		// Putting an icon under both keys makes BaseAction.getValue treat the icons as resolved,
		// so it never tries the ID-based icon lookup.
		putValue(SMALL_ICON, hangingProtocolIcon);
		putValue(LARGE_ICON_KEY, hangingProtocolIcon);
	}

	/**
	 * Applies the hanging protocol step to the display
	 * 
	 * @param event
	 */
	@ActionAttributes(isAction = false)
	@Override
	public void actionPerformed(ActionEvent event) {

		try {

			// Any failure while queueing is printed and otherwise ignored.
			imageViewer.getDisplayManager().queueStudyLoad(command, display.getStudy());

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	@ActionAttributes(isAction = false)
	@Override
	public void populateDropdownMenu(AbstractButton parentComponent) {

		try {

			// The name uses getID, not getGenericID, so an ID such as x[1] looks for
			// x[1]_populateDropdownMenu. A missing method is a silent no-op, while errors thrown
			// inside an existing one are printed.
			getClass().getMethod(getID() + "_populateDropdownMenu", new Class[] { AbstractButton.class })
					.invoke(this, parentComponent);

		} catch (NoSuchMethodException ex) {
			// Non esiste un tale metodo, saltiamo e non facciamo niente
		} catch (Throwable e) {

			e.printStackTrace();
		}
	}

	@ActionAttributes(isAction = false)
	@Override
	public void onDropdownMenuSelected(AbstractButton parentComponent, MenuEvent event) {

		try {

			// Same lookup, with parameter types that must match AbstractButton and MenuEvent
			// exactly.
			getClass().getMethod(getID() + "_onDropdownMenuSelected", new Class[] { AbstractButton.class, MenuEvent.class })
					.invoke(this, parentComponent, event);

		} catch (NoSuchMethodException ex) {
			// Non esiste un tale metodo, saltiamo e non facciamo niente
		} catch (Throwable e) {

			e.printStackTrace();
		}
	}

	@ActionAttributes(isAction = false)
	@Override
	public void onDropdownMenuDeselected(AbstractButton parentComponent, MenuEvent event) {

		try {

			getClass()
					.getMethod(getID() + "_onDropdownMenuDeselected",
							new Class[] { AbstractButton.class, MenuEvent.class })
					.invoke(this, parentComponent, event);

		} catch (NoSuchMethodException ex) {
			// Non esiste un tale metodo, saltiamo e non facciamo niente
		} catch (Throwable e) {

			e.printStackTrace();
		}
	}

	@ActionAttributes(isAction = false)
	@Override
	public void onDropdownMenuCanceled(AbstractButton parentComponent, MenuEvent event) {

		try {

			getClass().getMethod(getID() + "_onDropdownMenuCanceled", new Class[] { AbstractButton.class, MenuEvent.class })
					.invoke(this, parentComponent, event);

		} catch (NoSuchMethodException ex) {
			// Non esiste un tale metodo, saltiamo e non facciamo niente
		} catch (Throwable e) {

			e.printStackTrace();
		}
	}
}
