package it.drarivo.imageviewer.display;

import app.viewer.FormatUtil;
import app.viewer.Messages;
import app.viewer.Study;
import app.viewer.VolumeActionRegistry;
import app.viewer.VolumeBuilder;
import app.viewer.VolumeRenderPanel2;

import com.jidesoft.docking.DockableFrame;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

/**
 * 3D volume rendering of one volume: the rendering view with its toolbar, docked in the screen
 * like a study panel.
 */
public class VolumeRenderingPanel extends ViewerPanel {

	/**
	 * getVolume() returns null when the builder has no series, and callers must allow for that.
	 */
	private final VolumeBuilder volume;
	private final VolumeActionRegistry actions;
	private final ViewerPanel2 renderPanel;
	private final VolumeRenderPanel2 toolbar;
	private final JPanel content = new JPanel(new BorderLayout());
	private DockableFrame frame;

	public VolumeRenderingPanel(ImageViewer viewer, ScreenDisplayPanel series, VolumeBuilder volume) {
		super(viewer, series);
		this.volume = volume;
		actions = new VolumeActionRegistry(viewer, this);
		// the toolbar reads the render panel in its constructor
		renderPanel = new ViewerPanel2(this, volume);
		toolbar = new VolumeRenderPanel2(this);
		content.add(toolbar, BorderLayout.NORTH);
		content.add(renderPanel, BorderLayout.CENTER);
		setLayout(new BorderLayout());
		add(content, BorderLayout.CENTER);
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
		return content;
	}

	@Override
	public DockableFrame getDockableFrame() {
		// Stays null until createFrame() has run.
		return frame;
	}

	public VolumeActionRegistry getActions() {
		return actions;
	}

	public ViewerPanel2 getRenderPanel() {
		return renderPanel;
	}

	public VolumeRenderPanel2 getToolbar() {
		return toolbar;
	}

	/** The study of the source series; the screen closes this panel together with that study. */
	public Study getVolume() {
		return volume.getSeries() != null ? volume.getSeries().getStudy() : null;
	}

	public DockableFrame createFrame() {
		// The timestamp suffix gives each frame created here its own key, so the keys of
		// successive volume rendering frames stay apart.
		frame = new DockableFrame("VolumeRenderingContentDisplayPanel." + FormatUtil.nextTimestamp());
		frame.setAvailableButtons(1);
		frame.setShowGripper(true);
		String title = Messages.getPrimaryLogger().getMessage("button.volRend");
		// The " - description" suffix is added only when both the series and its description are
		// non-null.
		if (volume.getSeries() != null && volume.getSeries().getDescription() != null) {
			title += " - " + volume.getSeries().getDescription();
		}
		frame.setTitle(title);
		frame.setSideTitle(title);
		frame.setTabTitle(title);
		frame.getContext().setInitMode(4);
		frame.getContext().setInitSide(16);
		frame.getContext().setInitIndex(0);
		// The same 402 x 402 size is used undocked, docked and auto-hidden.
		frame.setUndockedBounds(new Rectangle(100, 100, 402, 402));
		frame.setDockedWidth(402);
		frame.setDockedHeight(402);
		frame.setAutohideWidth(402);
		frame.setAutohideHeight(402);
		frame.getContentPane().add(this, BorderLayout.CENTER);

		// This action always reports itself disabled. Sharing it across the float, dock, auto-hide
		// and maximize slots makes those controls inert, so Close is the only working frame
		// action.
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
		frame.setCloseAction(actions.getAction("closeVolumeRenderingPanel"));

		// The view is attached only after the frame is fully configured and holds this panel.
		renderPanel.attachView();
		return frame;
	}
}
