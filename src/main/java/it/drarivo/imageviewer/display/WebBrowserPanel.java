package it.drarivo.imageviewer.display;

import app.viewer.BrowserConfig;
import app.viewer.BrowserEngine;
import app.viewer.BrowserEngineManager;
import app.viewer.FormatUtil;
import app.viewer.TabbedBrowserPanel;
import app.viewer.SwingUtils;
import app.viewer.KeyBinding;
import app.viewer.ViewerFrame;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

/**
 * Panel hosting an embedded browser (JxBrowser) inside a {@link DockableFrame}.
 * Title/icon and behavior are configured via {@link BrowserConfig}.
 */
public class WebBrowserPanel extends ViewerPanel implements DockableFrameListener {
	DockableFrame frame;
	BrowserConfig settings;
	TabbedBrowserPanel engineView;
	private KeyBinding session;
	AbstractAction closeAction;
	
	public WebBrowserPanel(ImageViewer imgViewer, ScreenDisplayPanel series, BrowserConfig settings) {
		super(imgViewer, series);
		this.settings = settings;
	}
	@Override
	public void reset() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void load() {
	}

	@Override
	public void save() {
	}

	@Override
	public JPanel getPanel() {
		return this;
	}
	public DockableFrame createFrame() {

		// The default placement uses side 16 and index 0.
		ViewerFrame vi = getSeries().getViewModel();
		return buildFrame(vi, 16, 0);
	}
	public DockableFrame buildFrame(ViewerFrame vi, int side, int index) {
		setLayout(new BorderLayout(0, 0));

		// The timestamp suffix keeps frame keys distinct when several browser panels exist at
		// once.
		frame = new DockableFrame("WebBrowserContentDisplayPanel." + FormatUtil.nextTimestamp());
		frame.setAvailableButtons(1);
		frame.setShowGripper(true);
		if (settings != null) {
			frame.setTitle(settings.getTitle());
			frame.setSideTitle(settings.getTitle());
			frame.setTabTitle(settings.getTitle());
		}
		frame.getContext().setInitMode(4);
		frame.getContext().setInitSide(side);
		frame.getContext().setInitIndex(index);
		// Set icon from settings when provided
		if (settings != null && settings.getIconPath() != null && !settings.getIconPath().isEmpty()) {
			SVGIcon icon = SwingUtils.loadSvgIcon(settings.getIconPath());
			icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
			frame.setFrameIcon(icon);
		}
		// Default sizes
		int width = 400;
		int height = 400;
		// 400 + 2 gives 402 x 402 for the undocked, docked and autohide sizes alike. The undocked
		// frame sits at (100, 100).
		frame.setUndockedBounds(new Rectangle(100, 100, width + 2, height + 2));
		frame.setDockedWidth(width + 2);
		frame.setDockedHeight(height + 2);
		frame.setAutohideWidth(width + 2);
		frame.setAutohideHeight(height + 2);

		frame.getContentPane().add(this, BorderLayout.CENTER);
		// Disabled actions for the DisplayPanel.
		AbstractAction emptyAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
			}
			@Override
		    public boolean isEnabled() {
		        return false;
		    }
		};

		frame.setFloatingAction(emptyAction);
		frame.setDockableAction(emptyAction);
		frame.setAutohideAction(emptyAction);
		frame.setHideAutohideAction(emptyAction);
		frame.setMaximizeAction(emptyAction);
		frame.setMaximizable(false);
		frame.setFloatable(false);
		frame.addDockableFrameListener(this);
		// Closing goes through the series, so it can drop this panel from its list. The
		// preparation listener disables this action while the engine loads.
		this.closeAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				series.closeReportPanel(WebBrowserPanel.this);
			}

			@Override
		    public boolean isEnabled() {
		        return super.isEnabled();
		    }
		};
		frame.setCloseAction(this.closeAction);
		return frame;
	}
	/**
	 * Creates the browser view and prepares the engine asynchronously.
	 *
	 * Nothing is done if a browser view already exists. The engine preparation runs
	 * on a separate thread to avoid blocking the UI thread.
	 *
	 * @param session The session associated with the panel.
	 * @param vi The viewer frame used to create the browser view.
	 */
	private void startEngine(KeyBinding session, ViewerFrame vi) {
		// This makes repeated open calls no-ops until unload clears engineView.
		if (this.engineView != null) {
			return;
		}
		try {
			this.session = session;
			BrowserConfig ts = null;
			if (this.settings != null) {
				ts = this.settings;
			} else {
				ts = new BrowserConfig();
			}
			// When settings were supplied, these two setters change that same object, so the
			// toolbar and background values stay in this panel's settings afterwards.
			ts.setToolbarVisible(false);
			ts.setBackgroundColor(Color.darkGray);
			this.engineView = BrowserEngineManager.getInstance().createEmptyView(vi, ts);
			this.add(this.engineView, BorderLayout.CENTER);
			// The wait layer must wrap the frame before the engine thread starts, because the
			// preparation callbacks look it up with getWaitLayer(frame) and skip start/stop when
			// it is absent.
			SwingUtils.wrapWithWaitLayer(this.frame);
			// Avoid UI thread blocking on engines initialization
			final BrowserEngine listener = new EnginePreparationListener(this);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					BrowserEngineManager.getInstance().initEngine(listener);
				}
			};
			// initEngine runs on its own thread so the UI thread is not blocked. Its callbacks
			// return to the event thread through EnginePreparationListener.
			Thread enginePreparingThread = new Thread(runnable, "WebBrowserEnginePreparation");
			enginePreparingThread.setPriority(Thread.NORM_PRIORITY);
			enginePreparingThread.start();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Opens the specified session by initializing an engine for the given frame.
	 *
	 * This method starts the engine only if the used frame has already been created.
	 *
	 * @param session The session associated with the panel.
	 * @param vi The viewer frame used to create the browser view.
	 */
	public void open(KeyBinding session, ViewerFrame vi) {
		// buildFrame must have run first. The wait layer and the preparation callbacks both work
		// on frame.
		if (this.frame == null) {
			return;
		}
		this.startEngine(session, vi);
		return;
	}
	/**
	 * Releases resources allocated by the associated dockable frame.
	 *
	 * This method removes all components from the content pane of the dockable frame,
	 * clears linked UI elements, and handles any engine cleanup if no browser instances remain open.
	 */
	public void unload() {
		if (this.frame == null) {
			return;
		}
		this.frame.getContentPane().removeAll();
		// Tabs are released before the shared-engine check so that this panel's browsers no longer
		// count as open. The engine is closed only when no panel anywhere still has one.
		if (this.engineView != null) {
			this.engineView.releaseTabs();
			// Close the engine once no browser remains open
			if (!BrowserEngineManager.getInstance().hasOpenBrowsers()) {
				BrowserEngineManager.getInstance().closeEngine();
			}
			this.engineView = null;
		}
		this.frame.revalidate();
		this.frame.repaint();
	}
	@Override
	public DockableFrame getDockableFrame() {
		return frame;
	}

	@Override
	public void dockableFrameAdded(DockableFrameEvent event) {
		// An exclusive browser disables its linked action while its frame is in the layout, and
		// dockableFrameRemoved enables it again, so only one such frame can be opened through that
		// action.
		if (settings != null && settings.isExclusive() && settings.getLinkedAction() != null) {
			settings.getLinkedAction().setEnabled(false);
		}
	}
	@Override
	public void dockableFrameRemoved(DockableFrameEvent event) {
		if (settings != null && settings.isExclusive() && settings.getLinkedAction() != null) {
			settings.getLinkedAction().setEnabled(true);
		}
	}
	@Override
	public void dockableFrameShown(DockableFrameEvent event) {
	}
	@Override
	public void dockableFrameHidden(DockableFrameEvent event) {
	}
	@Override
	public void dockableFrameDocked(DockableFrameEvent event) {
	}
	@Override
	public void dockableFrameFloating(DockableFrameEvent event) {
	}
	@Override
	public void dockableFrameAutohidden(DockableFrameEvent event) {
	}
	@Override
	public void dockableFrameAutohideShowing(DockableFrameEvent event) {
	}
	@Override
	public void dockableFrameActivated(DockableFrameEvent event) {
		// A browser frame holds no display component, so activating it clears the active
		// component.
		ImageViewer.getInstance().getDisplayManager().setSelectedPanel((ImageDisplayPanel)null);
	}
	@Override
	public void dockableFrameDeactivated(DockableFrameEvent event) {
	}
	@Override
	public void dockableFrameTabShown(DockableFrameEvent event) {
	}
	@Override
	public void dockableFrameTabHidden(DockableFrameEvent event) {
	}
	@Override
	public void dockableFrameMaximized(DockableFrameEvent event) {
	}
	@Override
	public void dockableFrameRestored(DockableFrameEvent event) {
	}
	/**
	 * After a drag into another docking container, move this panel's registration from the old
	 * series to the new one. The order is remove, add, then setSeries, so getSeries() still names
	 * the old series while it is being detached.
	 */
	@Override
	public void dockableFrameTransferred(DockableFrameEvent event) {
		DockableFrame df = event.getDockableFrame();
		Container container = df.getDockingManager().getContentContainer();
		if (container instanceof ScreenDisplayPanel) {
			ScreenDisplayPanel oldSeries = getSeries();
			ScreenDisplayPanel newSeries = (ScreenDisplayPanel)container;
			oldSeries.removePanelFromList(this);
			newSeries.addPanel(this);
			setSeries(newSeries);
		}
	}
	@Override
	public void dockableFrameMoved(DockableFrameEvent event) {
	}

}
