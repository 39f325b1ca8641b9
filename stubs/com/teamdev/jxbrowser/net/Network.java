/* Stand-in for the embedded-browser library: the engine's network service, holding the network callbacks. */
package com.teamdev.jxbrowser.net;

import com.teamdev.jxbrowser.event.Observable;

public final class Network extends Observable {
}
