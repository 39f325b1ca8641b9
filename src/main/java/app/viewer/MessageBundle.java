package app.viewer;

import java.util.Properties;

/**
 * The string table: key to localised text. Subclasses (AppletResourceLoader) fill the properties.
 * A key that is not in the table gives null.
 */
public class MessageBundle {

	protected Properties properties = new Properties();

	/**
	 * Null when the key is missing; the aliases below return the same value.
	 */
	public String getString(String key) {
		return properties.getProperty(key);
	}

	public String getMessage(String key) {
		return getString(key);
	}

	public String getText(String key) {
		return getString(key);
	}

	public String translate(String key) {
		return getString(key);
	}

	public String getLabel(String key) {
		return getString(key);
	}

	public String getCaption(String key) {
		return getString(key);
	}

	public String get(String key) {
		return getString(key);
	}

	public String getPlainString(String key) {
		return getString(key);
	}

	/** The entry escaped for use inside an HTML label. */
	public String getHtmlString(String key) {
		return HtmlEscaper.escape(getString(key));
	}

	/** The entry ending with trailing (added when it is missing). */
	public String getStringWithTrailing(String key, String trailing) {
		String s = getString(key);
		// The trailing text is added once only: with ":" "Name" becomes "Name:", while "Name:"
		// stays as it is.
		if (s == null || trailing == null || s.endsWith(trailing)) return s;
		return s + trailing;
	}

	/** The entry without trailing at its end. */
	public String getStringNoTrailing(String key, String trailing) {
		String s = getString(key);
		// An empty trailing leaves the entry unchanged.
		if (s == null || trailing == null || trailing.length() == 0) return s;
		// Only one occurrence is removed: "Name::" becomes "Name:".
		if (s.endsWith(trailing)) s = s.substring(0, s.length() - trailing.length());
		return s;
	}

	public String getStringWithColon(String key) {
		return getStringWithTrailing(key, ":");
	}

	public String getStringNoColon(String key) {
		return getStringNoTrailing(key, ":");
	}
}
