/* Stand-in for the commercial JIDE Darcula add-on (com.jidesoft.plaf.darcula): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.plaf.darcula;

import java.util.HashMap;
import java.util.Map;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

import com.jidesoft.plaf.LookAndFeelFactory;

/** Puts back the JIDE colours recorded by saveDefaultValues whenever the JIDE defaults are installed again. */
public class DarculaCustomizer implements LookAndFeelFactory.UIDefaultsCustomizer {
	private static final Map<String, Object> saved = new HashMap<>();

	public static void saveDefaultValues() {
		saved.clear();
		for (String[] keys : new String[][] { DarculaInitializer.BACKGROUNDS, DarculaInitializer.FOREGROUNDS })
			for (String key : keys)
				if (UIManager.get(key) != null)
					saved.put(key, UIManager.get(key));
	}

	@Override
	public void customize(UIDefaults defaults) {
		for (Map.Entry<String, Object> e : saved.entrySet())
			defaults.put(e.getKey(), e.getValue());
	}
}
