/* Stand-in for the commercial JIDE search bar extension (com.jidesoft.swing.SearchableBarEx): built on jide-oss SearchableBar, only the members this project calls. */
package com.jidesoft.swing;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class SearchableBarEx extends SearchableBar {
	public SearchableBarEx(Searchable searchable) {
		super(searchable);
	}

	/** A bar for the searchable; the key stroke on its component opens the bar through the installer and focuses it. */
	public static SearchableBarEx install(Searchable searchable, KeyStroke keyStroke, Installer installer) {
		SearchableBarEx bar = new SearchableBarEx(searchable);
		bar.setInstaller(installer);
		((JComponent) searchable.getComponent()).registerKeyboardAction(e -> {
			installer.openSearchBar(bar);
			bar.focusSearchField();
		}, keyStroke, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		return bar;
	}
}
