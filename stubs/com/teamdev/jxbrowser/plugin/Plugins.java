/* Stand-in for the embedded-browser library: the engine's plugin service, holding AllowPluginCallback. */
package com.teamdev.jxbrowser.plugin;

import com.teamdev.jxbrowser.event.Observable;

public final class Plugins extends Observable {
}
