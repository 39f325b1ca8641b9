/* Stand-in for the embedded-browser library: a page's JavaScript function (none exist without a script engine). */
package com.teamdev.jxbrowser.js;

public abstract class JsFunction extends JsObject {
	public abstract void invokeAsync(JsObject thisObject, Object... args);
}
