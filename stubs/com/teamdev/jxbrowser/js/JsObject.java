/* Stand-in for the embedded-browser library: a JavaScript object; with no script engine it only keeps the properties put into it. */
package com.teamdev.jxbrowser.js;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class JsObject {
	private final Map<String, Object> properties = new ConcurrentHashMap<>();

	public boolean putProperty(String name, Object value) {
		properties.put(name, value);
		return true;
	}

	@SuppressWarnings("unchecked")
	public <T> Optional<T> property(String name) {
		return Optional.ofNullable((T) properties.get(name));
	}
}
