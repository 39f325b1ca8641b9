/*
 * Carries the engine preparation started by openDialogView back into its dialog. Each callback
 * hands its work to the Swing thread without waiting for it: onStart starts the dialog's wait
 * layer, and onReady or onFailed stops it. onReady then adds the requested tab to the panel, while
 * onFailed shows an error message.
 */
package app.viewer;

import com.teamdev.jxbrowser.engine.Engine;

import it.drarivo.imageviewer.widgets.WaitLayerUI;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

class DialogPreparationListener implements BrowserEngine {
	final JDialog dialog;
	final TabbedBrowserPanel panel;
	final BrowserConfig request;
	final BrowserEngineManager manager;
	
	DialogPreparationListener(BrowserEngineManager manager, final JDialog dialog, final TabbedBrowserPanel panel,
			final BrowserConfig r) {
		this.manager = manager;
		this.dialog = dialog;
		this.panel = panel;
		this.request = r;
	}
	
	@Override
	public void onStart() {
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				WaitLayerUI wl = SwingUtils.getWaitLayer(dialog);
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
				WaitLayerUI wl = SwingUtils.getWaitLayer(dialog);
				if (wl != null)
					wl.requestStop();
				// The dialog stays open with its empty panel; only the error message is shown.
				SwingUtils.showInfoDialog(dialog, Messages.getPrimaryLogger().getString("webBrowser.initFailed"), 
						Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
			}
		}, false);
	}

	@Override
	public void onReady(Engine e) {
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				WaitLayerUI wl = SwingUtils.getWaitLayer(dialog);
				if (wl != null)
					wl.requestStop();
				// The tab for the request is added only once the engine exists, filling the panel
				// that was shown empty.
				panel.addTab(request);
			}
		}, false);
	}	
}
