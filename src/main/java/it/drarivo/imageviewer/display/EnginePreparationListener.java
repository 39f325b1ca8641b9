/*
 * Reacts to the three stages of browser engine preparation for a WebBrowserPanel, running each
 * reaction on the Swing event thread. On start it disables closing and starts the wait layer. On
 * failure it re-enables closing, stops the wait layer and shows an error dialog. When ready it
 * also adds a tab built from the panel's settings.
 */
package it.drarivo.imageviewer.display;

import app.viewer.BrowserEngine;
import app.viewer.Messages;
import app.viewer.SwingUtils;

import com.teamdev.jxbrowser.engine.Engine;

import it.drarivo.imageviewer.widgets.WaitLayerUI;

import javax.swing.JOptionPane;

/**
 * Implements {@link BrowserEngine} callbacks allowing to get notifications
 * about the JxBrowser engine preparation state.
 * 
 */
class EnginePreparationListener implements BrowserEngine {
	/**
	 * The panel's package-private frame, close action, view and settings are read directly.
	 */
	final WebBrowserPanel owner;

	EnginePreparationListener(WebBrowserPanel owner) {
		this.owner = owner;
	}
	@Override
	public void onStart() {
		// Callbacks may arrive on the preparation thread, so Swing work is passed to the event
		// thread.
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				// closeAction stays null until the panel builds its frame.
				if (owner.closeAction != null) {
					owner.closeAction.setEnabled(false);
				}
				WaitLayerUI layerUI = SwingUtils.getWaitLayer(owner.frame);
				if (layerUI != null) {
					layerUI.start();
				}
			}
		}, false);
	}
	@Override
	public void onFailed() {
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				if (owner.closeAction != null) {
					owner.closeAction.setEnabled(true);
				}
				WaitLayerUI layerUI = SwingUtils.getWaitLayer(owner.frame);
				if (layerUI != null) {
					layerUI.requestStop();
				}
				SwingUtils.showInfoDialog(owner.frame, Messages.getPrimaryLogger().getMessage("webBrowser.initFailed"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
			}
		}, false);
	}
	@Override
	public void onReady(final Engine engine) {
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				if (owner.closeAction != null) {
					owner.closeAction.setEnabled(true);
				}
				WaitLayerUI layerUI = SwingUtils.getWaitLayer(owner.frame);
				if (layerUI != null) {
					layerUI.requestStop();
				}
				// The view was created before preparation began, and the tab is added only once
				// the engine exists.
				owner.engineView.addTab(owner.settings);
			}
		}, false);
	}
}
