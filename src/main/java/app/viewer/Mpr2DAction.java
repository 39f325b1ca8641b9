/*
 * Binds MPR 2D navigation and plane commands to one display panel by name. actionPerformed looks
 * up a public method whose name equals the action ID and whose parameters are an ActionEvent and a
 * ViewerFrame. It then invokes that method with the event and the view model of the host's series,
 * and the annotated handlers below are those targets. The dropdown callbacks use the same
 * reflective scheme with suffixed names.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.MprDisplayPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.event.MenuEvent;

public class Mpr2DAction extends BaseAction {

	protected MprDisplayPanel display = null;

	public Mpr2DAction(String actionID, MprDisplayPanel _display) {

		super(actionID);

		display = _display;
	}

	@ActionAttributes(isAction = false)
	@Override
	public void actionPerformed(ActionEvent event) {

		try {

			// An action without a panel does nothing instead of failing on the frame lookup.
			if (display == null) {

				return;
			}

			ViewerFrame currFrame = display.getHost().getSeries().getViewModel();

			// A missing handler gets no special case here, unlike in the dropdown hooks:
			// NoSuchMethodException reaches the general catch and is printed. For the ID
			// resetToAxialMPR2DImage this calls resetToAxialMPR2DImage(event, currFrame).
			getClass().getMethod(getID(), new Class[] { ActionEvent.class, ViewerFrame.class }).invoke(this, event, currFrame);

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	@ActionAttributes(isAction = false)
	@Override
	public void populateDropdownMenu(AbstractButton parentComponent) {

		try {

			// A missing suffixed method is skipped silently, and other failures are printed.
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

	/**
	 * The order hints run from 10 to 60 in steps of 10. BaseAction.compareTo ranks lower values
	 * first, so this handler sorts first and the cut-line toggle sorts last.
	 */
	@ActionAttributes(guiOrderHint = 10, supportsKeyBinding = false, assocButtonType = 0)
	public void navigatePreviousFrameMPR2DImage(ActionEvent event, ViewerFrame parentFrame) {

		ImageViewer iv = ImageViewer.getInstance();

		// Slice stepping goes through the data manager of the viewer singleton, which is given
		// this panel.
		iv.getDataManager().moveToPreviousSlice(display);
	}

	@ActionAttributes(guiOrderHint = 20, supportsKeyBinding = false, assocButtonType = 0)
	public void navigateNextFrameMPR2DImage(ActionEvent event, ViewerFrame parentFrame) {

		ImageViewer iv = ImageViewer.getInstance();

		iv.getDataManager().moveToNextSlice(display);
	}

	@ActionAttributes(guiOrderHint = 30, supportsKeyBinding = false, assocButtonType = 0)
	public void resetToAxialMPR2DImage(ActionEvent event, ViewerFrame parentFrame) {

		// Fits the host renderer to the axial plane at the panel's current image index; the
		// coronal and sagittal variants below differ only in the plane.
		display.getHost().getImagePanel().getImageRenderer().fitAxialPlane(display.getImageIndex(), true);
	}

	@ActionAttributes(guiOrderHint = 40, supportsKeyBinding = false, assocButtonType = 0)
	public void resetToCoronalMPR2DImage(ActionEvent event, ViewerFrame parentFrame) {

		display.getHost().getImagePanel().getImageRenderer().fitCoronalPlane(display.getImageIndex(), true);
	}

	@ActionAttributes(guiOrderHint = 50, supportsKeyBinding = false, assocButtonType = 0)
	public void resetToSagittalMPR2DImage(ActionEvent event, ViewerFrame parentFrame) {

		display.getHost().getImagePanel().getImageRenderer().fitSagittalPlane(display.getImageIndex(), true);
	}

	@ActionAttributes(guiOrderHint = 60, supportsKeyBinding = false, assocButtonType = 1)
	public void mpr2DToggleCutLinesMPR2DImage(ActionEvent event, ViewerFrame parentFrame) {

		// Plane 0 decides the new state for both lines. If plane 0 is enabled and plane 1 is
		// disabled, both end up disabled, so lines that were out of step become matched again.
		boolean activated = display.getPlane(0).isEnabled();

		// Inverte lo stato di entrambe le linee di taglio in base alla prima
		display.getPlane(0).setEnabled(!activated);
		display.getPlane(1).setEnabled(!activated);

		// The repaint makes the changed cut lines show at once.
		display.repaint();
	}
}
