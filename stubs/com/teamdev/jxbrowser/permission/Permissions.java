/* Stand-in for the embedded-browser library: the engine's permission service, holding RequestPermissionCallback. */
package com.teamdev.jxbrowser.permission;

import com.teamdev.jxbrowser.event.Observable;

public final class Permissions extends Observable {
}
