/* Stand-in for the embedded-browser library: event fired when a page has been loaded into the main frame. */
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.navigation.Navigation;

public record LoadFinished(Navigation navigation) {
}
