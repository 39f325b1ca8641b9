package it.drarivo.imageviewer.display;

import app.viewer.ClientSettings;
import app.viewer.FormatUtil;
import app.viewer.Messages;
import app.viewer.MprActionRegistry;
import app.viewer.MprPrefs;
import app.viewer.MprToolbar;
import app.viewer.MprWheelPanel;
import app.viewer.Study;
import app.viewer.SwingUtils;
import app.viewer.ViewerSettings;
import app.viewer.VolumeBuilder;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideToggleButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Multiplanar reconstruction of one volume: three 2D plane panels, the 3D view of the planes and
 * the thick slab toolbar, docked in the screen like a study panel.
 */
public class MprPanel extends ViewerPanel {

	/** Plane colours as VTK RGB triples (0 axial, 1 coronal, 2 sagittal). */
	public static final double[][] colorMatrix = DisplayColors.planeColors;
	/** The same plane colours for the 2D cut lines. */
	public static final Color[] colors = new Color[colorMatrix.length];
	/** True while the 3D view is part of the layout, so plane changes are rendered in it. */
	public static boolean active = true;

	static {
		// Colour components are taken as floats, so each value must lie in 0..1.
		for (int i = 0; i < colorMatrix.length; i++) {
			colors[i] = new Color((float) colorMatrix[i][0], (float) colorMatrix[i][1], (float) colorMatrix[i][2]);
		}
	}

	// layout modes: 0 = 2x2 with 3D, 1 = 4x1 with 3D, 2 = 1x4 with 3D, 3 = 3x1 without 3D, 4 = 1x3 without 3D, 5 = 2x2 without 3D
	private static final int[][] GRID = { { 2, 2 }, { 1, 4 }, { 4, 1 }, { 1, 3 }, { 3, 1 }, { 2, 2 } };

	private final VolumeBuilder volume;
	private final MprDisplayPanel[] panels = new MprDisplayPanel[3];
	private final JPanel[] cells = new JPanel[3];
	private final ImageViewPanel imagePanel;
	private final JPanel view3D;
	private final JPanel content = new JPanel(new BorderLayout());
	private final JPanel grid = new JPanel();
	private final MprActionRegistry actions;
	private final Toolbar toolbar;
	private DockableFrame frame;
	private int layoutMode;

	public MprPanel(ImageViewer viewer, ScreenDisplayPanel series, VolumeBuilder volume) {
		super(viewer, series);
		this.volume = volume;
		actions = new MprActionRegistry(viewer, this);

		// all three panels must exist before any initPanel, each one reads the other two
		for (int i = 0; i < 3; i++) {
			panels[i] = new MprDisplayPanel(viewer, this, i);
		}
		// ImageViewPanel reads getSeries2 in its constructor, so volume must already be assigned.
		imagePanel = new ImageViewPanel(this);
		for (int i = 0; i < 3; i++) {
			panels[i].initPanel();
			cells[i] = new JPanel(new BorderLayout());
			cells[i].add(new MprToolbar(panels[i]), BorderLayout.NORTH);
			cells[i].add(panels[i], BorderLayout.CENTER);
		}
		view3D = new JPanel(new BorderLayout());
		view3D.add(new MprWheelPanel(imagePanel), BorderLayout.NORTH);
		view3D.add(imagePanel, BorderLayout.CENTER);

		toolbar = new Toolbar();
		grid.setBackground(Color.BLACK);
		content.add(toolbar, BorderLayout.NORTH);
		content.add(grid, BorderLayout.CENTER);
		setLayout(new BorderLayout());
		add(content, BorderLayout.CENTER);

		// The default layout is the 2x2 grid, with the 3D view when it is enabled in the settings
		// and a black fourth cell otherwise.
		layoutMode = ClientSettings.getInstance().isMpr3dViewEnabled() ? 0 : 5;
		rebuildGrid();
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
	public void onHide() {
		// Hiding detaches the mouse and drop handlers of the three plane panels.
		for (int i = 0; i < 3; i++) {
			panels[i].disposePanel();
		}
	}

	@Override
	public JPanel getPanel() {
		return content;
	}

	@Override
	public DockableFrame getDockableFrame() {
		return frame;
	}

	public MprDisplayPanel getPanel(int index) {
		return panels[index];
	}

	public ImageViewPanel getImagePanel() {
		return imagePanel;
	}

	public MprActionRegistry getActions() {
		return actions;
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public ScreenDisplayPanel getScreenPanel() {
		return series;
	}

	/** The volume the planes are resliced from. */
	public VolumeBuilder getSeries2() {
		return volume;
	}

	/** The study of the source series; the screen closes this panel together with that study. */
	public Study getVolume() {
		// Returns null when the volume has no source series.
		return volume.getSeries() != null ? volume.getSeries().getStudy() : null;
	}

	public void setLayoutMode(int mode) {
		// The new mode takes effect only on the next rebuildGrid.
		layoutMode = mode;
	}

	public void rebuildGrid() {
		grid.removeAll();
		// GRID holds rows then columns, indexed by layoutMode. A mode outside 0..5 throws here.
		grid.setLayout(new GridLayout(GRID[layoutMode][0], GRID[layoutMode][1], 2, 2));
		for (int i = 0; i < 3; i++) {
			grid.add(cells[i]);
		}
		// active is static, so the last panel to rebuild its grid sets it for every MPR panel.
		// Modes 0..2 show the 3D view.
		active = layoutMode < 3;
		if (active) {
			grid.add(view3D);
		} else if (layoutMode == 5) {
			JPanel empty = new JPanel();
			empty.setBackground(Color.BLACK);
			grid.add(empty);
		}
		grid.revalidate();
		grid.repaint();
	}

	/** Marks the given panel as the selected one of this MPR. */
	public void setSelectedPanel(ImageDisplayPanel selected) {
		for (int i = 0; i < 3; i++) {
			if (panels[i] == selected) {
				panels[i].setFocusBorder();
			} else {
				panels[i].setPlainBorder();
			}
		}
	}

	/** After a plane was moved from the given panel, every panel recomputes its cut lines. */
	public void syncViews(MprDisplayPanel source) {
		// Every panel resyncs, including the source, since one moved plane changes the cut lines
		// in all of them.
		for (int i = 0; i < 3; i++) {
			panels[i].syncPlanes(true);
			panels[i].repaint();
		}
	}

	/** Fits the images of the three planes to their panels. */
	public void startPlayback(int scope) {
		for (int i = 0; i < 3; i++) {
			panels[i].refitImage();
		}
	}

	/** Zooms the three planes out. */
	public void resetPanels(int scope) {
		for (int i = 0; i < 3; i++) {
			panels[i].zoomOut();
		}
	}

	/** Zooms the three planes one step in (true) or out (false). */
	public void applyFlagToPanels(boolean in, int scope) {
		for (int i = 0; i < 3; i++) {
			panels[i].zoomByStep(in);
		}
	}

	public DockableFrame createFrame() {
		// The timestamp suffix keeps frame keys distinct when several MPR panels exist at once.
		frame = new DockableFrame("MPRContentDisplayPanel." + FormatUtil.nextTimestamp());
		frame.setAvailableButtons(1);
		frame.setShowGripper(true);
		String title = Messages.getPrimaryLogger().getMessage("button.mpr");
		if (volume.getSeries() != null && volume.getSeries().getDescription() != null) {
			title += " - " + volume.getSeries().getDescription();
		}
		frame.setTitle(title);
		frame.setSideTitle(title);
		frame.setTabTitle(title);
		frame.getContext().setInitMode(4);
		frame.getContext().setInitSide(16);
		frame.getContext().setInitIndex(0);
		frame.setUndockedBounds(new Rectangle(100, 100, 402, 402));
		frame.setDockedWidth(402);
		frame.setDockedHeight(402);
		frame.setAutohideWidth(402);
		frame.setAutohideHeight(402);
		frame.getContentPane().add(this, BorderLayout.CENTER);

		// This action is always disabled, so the float, dock, autohide and maximize buttons of the
		// frame do nothing. Only close has a real action.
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
		frame.setCloseAction(actions.getAction("closeMPRMainPanel"));

		// The 3D display is attached only once the frame and its content exist.
		imagePanel.getDisplayComponent().attach();
		return frame;
	}

	/**
	 * MPR toolbar: thick slab switch, the slab settings (mode, slices, spacing) shown on request,
	 * cut plane reset, full screen and close.
	 */
	public class Toolbar extends JPanel {

		// vtkImageReslice slab modes
		private final JComboBox<String> modeCombo = new JComboBox<String>(new String[] { "MinIP", "MIP", "Mean", "Sum" });
		private final JSpinner slicesSpinner;
		private final JSpinner spacingSpinner;
		private final JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));

		Toolbar() {
			super(new FlowLayout(FlowLayout.LEFT, 2, 2));
			MprPrefs prefs = ViewerSettings.getInstance().getMprPrefs();
			// An index outside the four modes makes setSelectedIndex throw
			// IllegalArgumentException.
			modeCombo.setSelectedIndex(prefs.getThickSlabMode());
			// SpinnerNumberModel throws IllegalArgumentException when the stored preference lies
			// outside 1..999 or 0.1..100.
			slicesSpinner = new JSpinner(new SpinnerNumberModel(prefs.getThickSlabNumOfSlices(), 1, 999, 1));
			spacingSpinner = new JSpinner(new SpinnerNumberModel(prefs.getThickSlabSpacingMm(), 0.1, 100.0, 0.1));

			add(button(new JideToggleButton(), "mprToggleThickSlab"));
			add(button(new JideButton(), "mprShowHideThickSlabSettings"));
			settingsPanel.add(modeCombo);
			settingsPanel.add(slicesSpinner);
			settingsPanel.add(spacingSpinner);
			settingsPanel.setVisible(false);
			add(settingsPanel);
			add(button(new JideButton(), "mpr3DResetCutPlanes"));
			add(button(new JideButton(), "displayEnterFullScreen"));
			add(button(new JideButton(), "closeMPRMainPanel"));

			// a changed setting is applied at once while thick slab is on
			modeCombo.addActionListener(e -> applySettings());
			slicesSpinner.addChangeListener(e -> applySettings());
			spacingSpinner.addChangeListener(e -> applySettings());
		}

		private AbstractButton button(AbstractButton b, String actionId) {
			b.setAction(actions.getAction(actionId));
			// Only SVG icons are resized to the button size.
			if (b.getIcon() instanceof SVGIcon) {
				((SVGIcon) b.getIcon()).setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
			}
			b.setFocusPainted(false);
			return b;
		}

		private void applySettings() {
			Action thickSlab = actions.getAction("mprToggleThickSlab");
			// The setting is reapplied by firing the toggle action again, and only while thick
			// slab is selected. When it is off, the values wait until it is switched on.
			if (Boolean.TRUE.equals(thickSlab.getValue(Action.SELECTED_KEY))) {
				thickSlab.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "mprToggleThickSlab"));
			}
		}

		/** The slab mode of vtkImageReslice (0 min, 1 max, 2 mean, 3 sum). */
		public int getActiveImage() {
			return modeCombo.getSelectedIndex();
		}

		/** The number of slices in the slab. */
		public int getActiveSeries() {
			return ((Number) slicesSpinner.getValue()).intValue();
		}

		/** The spacing of the slab slices in mm. */
		public double getOffset() {
			return ((Number) spacingSpinner.getValue()).doubleValue();
		}

		public void toggleSettingsVisibility() {
			settingsPanel.setVisible(!settingsPanel.isVisible());
			// Revalidating lets the flow layout make or reclaim room for the settings.
			revalidate();
		}
	}
}
