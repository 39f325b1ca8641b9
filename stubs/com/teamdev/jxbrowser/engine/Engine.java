/* Stand-in for the embedded-browser library: the engine, which owns the browsers and the engine-wide services. */
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.event.EngineClosed;
import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.media.MediaDevices;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.permission.Permissions;
import com.teamdev.jxbrowser.plugin.Plugins;
import com.teamdev.jxbrowser.zoom.ZoomLevels;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Engine extends Observable {
	private final EngineOptions options;
	private final List<Browser> browsers = new CopyOnWriteArrayList<>();
	private final Plugins plugins = new Plugins();
	private final Network network = new Network();
	private final ZoomLevels zoomLevels = new ZoomLevels();
	private final Permissions permissions = new Permissions();
	private final MediaDevices mediaDevices = new MediaDevices();
	private volatile boolean closed;

	private Engine(EngineOptions options) {
		this.options = options;
	}

	public static Engine newInstance(EngineOptions options) {
		return new Engine(options);
	}

	public EngineOptions options() {
		return options;
	}

	public Browser newBrowser() {
		Browser b = new Browser(this);
		browsers.add(b);
		return b;
	}

	/** Live list; a closed browser removes itself. */
	public List<Browser> browsers() {
		return browsers;
	}

	public Plugins plugins() {
		return plugins;
	}

	public Network network() {
		return network;
	}

	public ZoomLevels zoomLevels() {
		return zoomLevels;
	}

	public Permissions permissions() {
		return permissions;
	}

	public MediaDevices mediaDevices() {
		return mediaDevices;
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		browsers.forEach(Browser::close);
		closed = true;
		fire(new EngineClosed());
	}
}
