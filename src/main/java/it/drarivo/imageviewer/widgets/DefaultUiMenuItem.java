package it.drarivo.imageviewer.widgets;

import javax.swing.JMenuItem;

/**
 * Menu item drawn by BasicMenuItemUIEx, which keeps it at its preferred width.
 */
public class DefaultUiMenuItem extends JMenuItem {

	@Override
	public void updateUI() {
		// updateUI also runs on look-and-feel changes, so the custom UI survives them.
		setUI(BasicMenuItemUIEx.createUI(this));
	}
}
