/* Stand-in for the commercial JIDE Darcula add-on (com.jidesoft.plaf.darcula): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.plaf.darcula;

import javax.swing.UIDefaults;

import com.jidesoft.plaf.LookAndFeelFactory;

/** Gives the JIDE components the dark panel and label colours of the installed look and feel. */
public class DarculaInitializer implements LookAndFeelFactory.UIDefaultsInitializer {
	static final String[] BACKGROUNDS = { "JideTabbedPane.background", "JideTabbedPane.tabAreaBackground", "JideTabbedPane.selectedTabBackground",
			"JideButton.background", "JideSplitButton.background", "JideSplitPane.background" };
	static final String[] FOREGROUNDS = { "JideTabbedPane.foreground", "JideButton.foreground", "JideSplitButton.foreground" };

	@Override
	public void initialize(UIDefaults defaults) {
		Object background = defaults.get("Panel.background"), foreground = defaults.get("Label.foreground");
		for (String key : BACKGROUNDS)
			defaults.put(key, background);
		for (String key : FOREGROUNDS)
			defaults.put(key, foreground);
	}
}
