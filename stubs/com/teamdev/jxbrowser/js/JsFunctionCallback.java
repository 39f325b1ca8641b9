/* Stand-in for the embedded-browser library: a Java function handed to the page. */
package com.teamdev.jxbrowser.js;

@FunctionalInterface
public interface JsFunctionCallback {
	Object invoke(Object... args);
}
