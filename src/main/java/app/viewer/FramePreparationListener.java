/*
 * Carries the engine preparation started by openFrameView back into its frame. Each callback hands
 * its work to the Swing thread without waiting for it: onStart starts the frame's wait layer, and
 * onReady or onFailed stops it. onReady then adds the requested tab to the panel, while onFailed
 * shows an error message.
 */
package app.viewer;

import com.teamdev.jxbrowser.engine.Engine;

import it.drarivo.imageviewer.widgets.WaitLayerUI;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

class FramePreparationListener implements BrowserEngine {
	final JFrame frame;
	final TabbedBrowserPanel panel;
	final BrowserConfig request;
	final BrowserEngineManager manager;
	
	FramePreparationListener(BrowserEngineManager manager, final JFrame frame, final TabbedBrowserPanel panel,
			final BrowserConfig r) {
		this.manager = manager;
		this.frame = frame;
		this.panel = panel;
		this.request = r;
	}
	
	@Override
	public void onStart() {
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				WaitLayerUI wl = SwingUtils.getWaitLayer(frame);
				if (wl != null)
					wl.start();
			}
		}, false);
	}

	@Override
	public void onFailed() {
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				WaitLayerUI wl = SwingUtils.getWaitLayer(frame);
				if (wl != null)
					wl.requestStop();
				// The frame stays open with its empty panel; only the error message is shown.
				SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("webBrowser.initFailed"), 
						Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
			}
		}, false);
	}

	@Override
	public void onReady(Engine e) {
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				WaitLayerUI wl = SwingUtils.getWaitLayer(frame);
				if (wl != null)
					wl.requestStop();			
				// The tab for the request is added only once the engine exists, filling the panel
				// that was shown empty.
				panel.addTab(request);
			}
		}, false);
	}	
}
