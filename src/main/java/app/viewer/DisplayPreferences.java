/*
 * Carries a snapshot of four user display settings, date format, name format, GUI font size and
 * icon size, to browser script as an object whose getters are callable from JS. fromUserSettings
 * copies them from ViewerSettings and ClientSettings at call time; the plain constructor leaves
 * the defaults 0, 0, 1 and 1.
 */
package app.viewer;

import com.teamdev.jxbrowser.js.JsAccessible;

@JsAccessible
public class DisplayPreferences {
	
	private int dateFormat = 0;
	private int nameFormat = 0;
	private int guiFontSize = 1; 
	private int guiIconsSize = 1;
	
	public DisplayPreferences() {
		
	}
	
	public static DisplayPreferences fromUserSettings() {
		DisplayPreferences prefs = new DisplayPreferences();
		prefs.dateFormat = ViewerSettings.getInstance().getBeautifFormatDate();
		prefs.nameFormat = ViewerSettings.getInstance().getBeautifFormatName();
		prefs.guiFontSize = ClientSettings.getInstance().getGuiFontSize();
		prefs.guiIconsSize = ClientSettings.getInstance().getGuiIconsSize();		
		return prefs;
	}
	
	@JsAccessible
	public int getBeautifFormatDate() {
		return this.dateFormat;
	}

	@JsAccessible
	public int getBeautifFormatName() {
		return this.nameFormat;
	}
	
	@JsAccessible
	public int getGuiFontSize() {
		return this.guiFontSize;
	}

	@JsAccessible
	public int getGuiIconsSize() {
		return this.guiIconsSize;
	}

	
	
}
