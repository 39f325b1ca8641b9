package it.drarivo.imageviewer.display;

import app.viewer.ActionManager;
import app.viewer.DicomImage;
import app.viewer.ObjectUtil;
import app.viewer.PersonNameValue;
import app.viewer.Preset;
import app.viewer.ProtocolStep;
import app.viewer.Series;
import app.viewer.Study;
import app.viewer.SwingUtils;
import app.viewer.ViewerSettings;

import com.jidesoft.docking.DockableFrame;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

/**
 * Display panel of one study: a grid of series panels (MultiImagePanel), each one with its own
 * grid of image panels. It lives in a DockableFrame of the owning ScreenDisplayPanel.
 */
public class DisplayItem extends ViewerPanel {

	/** What a group of display items needs to know of a panel: the preset type and the panel itself. */
	public class LayoutInfo {
		public int getMode() {
			// 0 when no preset is applied.
			return (preset != null) ? preset.getType() : 0;
		}

		public DisplayItem getSource() {
			return DisplayItem.this;
		}
	}

	/** Further studies scrolled together with this one while manual sync is on. */
	public static class SyncStudies {
		private final ArrayList<Study> studies = new ArrayList<Study>();

		public synchronized void addSyncStudy(Study study) {
			// Null and already listed studies are ignored.
			if (study != null && !studies.contains(study))
				studies.add(study);
		}

		public synchronized void removeSyncStudy(Study study) {
			studies.remove(study);
		}

		public synchronized boolean isSyncStudy(Study study) {
			return studies.contains(study);
		}

		public synchronized ArrayList<Study> getStudies() {
			// A copy, so callers can iterate without holding the lock.
			return new ArrayList<Study>(studies);
		}
	}

	private Study study = null;
	private DockableFrame frame = null;
	private final JPanel content = new JPanel();
	private final ArrayList<MultiImagePanel> seriesPanels = new ArrayList<MultiImagePanel>();
	private int seriesRows = 1;
	private int seriesColumns = 1;
	private int startSeriesIndex = 0;
	private int dockRow = 16;
	/**
	 * -1 until setIndex is called.
	 */
	private int index = -1;
	private ImageDisplayPanel2 activePanel = null;
	private Preset preset = null;
	private ProtocolStep appliedStep = null;
	private boolean flagged = false;
	private boolean loaded = false;
	private boolean manualSync = false;
	private boolean autoSync = false;
	private boolean moviePaused = false;
	private final SyncStudies syncStudies = new SyncStudies();
	private final LayoutInfo layoutInfo = new LayoutInfo();
	private final ActionManager actions;
	private final ArrayList<DisplayListener> displayListeners = new ArrayList<DisplayListener>();
	private final ArrayList<ImageDisplayListener> listeners = new ArrayList<ImageDisplayListener>();

	public DisplayItem(ImageViewer viewer, ScreenDisplayPanel series) {
		super(viewer, series);
		setLayout(new BorderLayout());
		content.setBackground(Color.DARK_GRAY);
		add(content, BorderLayout.CENTER);
		// Each item has its own action manager bound to this panel.
		actions = new ActionManager(viewer, this);
		actions.initialize();
	}

	// ---------------------------------------------------------------- ViewerPanel

	@Override
	public void reset() {
		// Movie and sync stop first; stopManualSync(false) tells no listener, stopAutoSync does.
		stopMovie();
		stopManualSync(false);
		stopAutoSync();
		setSeriesTiling(1, 1);
	}

	@Override
	public void dispose() {
		// full screen disposes the panel while its grid is shown in the full screen window
		if (isDetached())
			return;
		stopMovie();
		synchronized (seriesPanels) {
			for (MultiImagePanel p : seriesPanels)
				p.refresh(true);
			seriesPanels.clear();
		}
		// The series panels are gone, so no image panel of them may stay active.
		activePanel = null;
	}

	@Override
	public void load() {
		createPanels();
	}

	@Override
	public void save() {
	}

	@Override
	public void onHide() {
		// Hiding frees the grid; load rebuilds it through createPanels.
		dispose();
	}

	/** The panel with the series grid; moved into the full screen window and back. */
	@Override
	public JPanel getPanel() { return content; }

	@Override
	public DockableFrame getDockableFrame() { return frame; }

	/** Builds the frame at the given dock side and index, like the other viewer panels. */
	public DockableFrame createFrame(int side, int index) {
		frame = new DockableFrame("DisplayItem." + getId());
		frame.setAvailableButtons(1);
		frame.setShowGripper(true);
		frame.getContext().setInitMode(4);
		frame.getContext().setInitSide(side);
		frame.getContext().setInitIndex(index);
		frame.getContentPane().add(this, BorderLayout.CENTER);
		frame.setCloseAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Closing goes through the host, with the close policy from the settings.
				series.closeStudyPanel(DisplayItem.this, ViewerSettings.getInstance().getCloseStudyPolicy());
			}
		});
		// Titles are set now in case the study was set before the frame existed.
		updateState();
		return frame;
	}

	/** True while the series grid is shown outside this panel (full screen). */
	public boolean isDetached() { return content.getParent() != this; }

	public void setDockRow(int dockRow) {
		this.dockRow = dockRow;
	}

	public int getPanelIndex() { return dockRow; }

	// ---------------------------------------------------------------- owner

	public ScreenDisplayPanel getHost() { return series; }
	public ScreenDisplayPanel getHostPanel() { return series; }
	public ScreenDisplayPanel getContainer() { return series; }
	public ScreenDisplayPanel getPanelContainer() { return series; }
	public ScreenDisplayPanel getDisplayPanel() { return series; }
	public ScreenDisplayPanel getScreenPanel() { return series; }
	public ScreenDisplayPanel getParentContainer() { return series; }
	public ActionManager getActions() { return actions; }

	// ---------------------------------------------------------------- study / state

	public Study getStudy() { return study; }

	public void setStudy(Study study) {
		// The same study again (null-safe) skips the title update.
		if (ObjectUtil.equalsNullSafe(this.study, study))
			return;
		this.study = study;
		updateState();
	}

	/** Shows the study in the frame titles. */
	public void updateState() {
		// Titles need both frame and study; whichever comes later fills them in.
		if (frame != null && study != null) {
			String title = PersonNameValue.formatPersonName(study.getPatientName());
			frame.setTitle(title);
			frame.setSideTitle(title);
			frame.setTabTitle(title);
		}
		repaint();
	}

	public boolean isFlagged() { return flagged; }

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public boolean isLoaded() { return loaded; }

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public int getIndex() { return index; }

	public void setIndex(int index) {
		this.index = index;
	}

	public LayoutInfo getLayoutInfo() { return layoutInfo; }
	public LayoutInfo getCine() { return layoutInfo; }

	// ---------------------------------------------------------------- series grid

	public void createPanels() {
		// Builds only when empty; a grid that exists is changed through setSeriesTiling.
		if (getPanelCount() == 0)
			buildPanels();
	}

	public void initialize() {
		createPanels();
	}

	public void initDisplay() {
		createPanels();
	}

	/** Trims or adds series panels to fill seriesRows x seriesColumns, then lays them out. */
	private void buildPanels() {
		synchronized (seriesPanels) {
			// Trims from the end; the active image panel is dropped when its series panel goes.
			while (seriesPanels.size() > seriesRows * seriesColumns) {
				MultiImagePanel p = seriesPanels.remove(seriesPanels.size() - 1);
				if (activePanel != null && activePanel.getDisplayState() == p)
					activePanel = null;
				p.refresh(true);
			}
		}
		// new panels are built outside the lock: building takes the AWT tree lock, which painting holds while it asks for the panels
		for (int n = getPanelCount(); n < seriesRows * seriesColumns; n = getPanelCount()) {
			MultiImagePanel p = new MultiImagePanel(viewer, this, n);
			synchronized (seriesPanels) {
				if (seriesPanels.size() == n)
					seriesPanels.add(p);
			}
		}
		invalidateLayout();
	}

	public void invalidateLayout() {
		// Snapshot and size are taken now, so the deferred layout uses the state of this call.
		final ArrayList<MultiImagePanel> panels = getSeriesPanels();
		final int rows = seriesRows;
		final int cols = seriesColumns;
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				content.removeAll();
				content.setLayout(new GridLayout(rows, cols, 2, 2));
				for (int i = 0; i < panels.size(); i++) {
					// Indices are renumbered by grid position on every layout.
					panels.get(i).setIndex(i);
					content.add(panels.get(i));
				}
				content.revalidate();
				content.repaint();
			}
		}, false);
	}

	/** Takes over rows x columns panels of a group, starting at start. */
	public void assignPanels(ArrayList<MultiImagePanel> panels, int start) {
		synchronized (seriesPanels) {
			seriesPanels.clear();
			// Example: start 4 on a 2 x 2 grid takes panels 4 to 7; a shorter list takes fewer and
			// buildPanels adds new ones.
			for (int i = start; i < panels.size() && seriesPanels.size() < seriesRows * seriesColumns; i++) {
				// Taken panels now report to this item.
				panels.get(i).setStudyPanel(this);
				seriesPanels.add(panels.get(i));
			}
		}
		buildPanels();
	}

	public void setSeriesTiling(int rows, int columns) {
		// Both sizes are clamped to at least 1.
		rows = Math.max(1, rows);
		columns = Math.max(1, columns);
		int oldRows = seriesRows;
		int oldColumns = seriesColumns;
		// An unchanged size returns only when panels exist, so the first call always builds them.
		if (rows == oldRows && columns == oldColumns && !seriesPanels.isEmpty())
			return;
		seriesRows = rows;
		seriesColumns = columns;
		buildPanels();
		// Refills the new grid from the current start series.
		if (study != null)
			showSeriesFrom(startSeriesIndex, false);
		for (DisplayListener l : getDisplayListeners())
			l.seriesTilingChanged(this, oldColumns, oldRows, columns, rows);
		for (ImageDisplayListener l : getListeners())
			l.seriesTilingChangedInStudyPanel(this, oldColumns, oldRows, columns, rows);
		ImageViewer.getInstance().getDisplayManager().fireSeriesTilingChanged(this, oldColumns, oldRows, columns, rows);
	}

	public void setGridSize(int rows, int columns) {
		setSeriesTiling(rows, columns);
	}

	/** One panel per series of the study, on the squarest grid that holds them. */
	public void autoSetSeriesTiling() {
		// Example: 5 series give 3 columns and 2 rows; no study or no series gives 1 x 1.
		int count = (study != null) ? Math.max(1, study.getSeriesCount()) : 1;
		int columns = (int) Math.ceil(Math.sqrt(count));
		int rows = (int) Math.ceil((double) count / columns);
		// With an unchanged grid setSeriesTiling returns early, so the series are shown here;
		// otherwise setSeriesTiling shows them.
		setStartSeriesIndex(0, rows == seriesRows && columns == seriesColumns);
		setSeriesTiling(rows, columns);
	}

	/** Sets the image grid of every series panel. */
	public void setImageTiling(int rows, int columns) {
		for (MultiImagePanel p : getSeriesPanels())
			p.setGridSize(rows, columns);
	}

	public void setTileGridSize(int rows, int columns) {
		setImageTiling(rows, columns);
	}

	public int getRows() { return seriesRows; }
	public int getColumns() { return seriesColumns; }
	public int getRowCount() { return seriesRows; }
	public int getColumnCount() { return seriesColumns; }
	public int getTileRows() { return seriesRows; }
	public int getTileColumns() { return seriesColumns; }
	public int getTilingRows() { return seriesRows; }
	public int getTilingCols() { return seriesColumns; }
	public int getSeriesRows() { return seriesRows; }
	public int getSeriesColumns() { return seriesColumns; }
	public int getSeriesCellsX() { return seriesRows; }
	public int getSeriesCellsY() { return seriesColumns; }
	public TileSizeProvider getSeriesItems() { return new TileSizeProvider(this, 0); }
	public TileSizeProvider getImageItems() { return new TileSizeProvider(this, 1); }

	public ArrayList<MultiImagePanel> getSeriesPanels() {
		synchronized (seriesPanels) {
			return new ArrayList<MultiImagePanel>(seriesPanels);
		}
	}

	public int getPanelCount() {
		synchronized (seriesPanels) {
			return seriesPanels.size();
		}
	}

	public MultiImagePanel getPanel(int i) {
		synchronized (seriesPanels) {
			// An index out of range gives null.
			return (i >= 0 && i < seriesPanels.size()) ? seriesPanels.get(i) : null;
		}
	}

	public MultiImagePanel getPanelAt(int i) { return getPanel(i); }
	public MultiImagePanel getMultiPanel(int i) { return getPanel(i); }
	public MultiImagePanel getMultiImagePanel(int i) { return getPanel(i); }
	public MultiImagePanel getTile(int i) { return getPanel(i); }

	/** All image panels of all series panels. */
	public Vector<ImageDisplayPanel> getPanels() {
		Vector<ImageDisplayPanel> panels = new Vector<ImageDisplayPanel>();
		for (MultiImagePanel p : getSeriesPanels())
			panels.addAll(p.getPanels());
		return panels;
	}

	public ArrayList<ImageDisplayPanel2> getAnnotations() {
		ArrayList<ImageDisplayPanel2> panels = new ArrayList<ImageDisplayPanel2>();
		for (ImageDisplayPanel p : getPanels())
			panels.add((ImageDisplayPanel2) p);
		return panels;
	}

	public ArrayList<MultiImagePanel> getMeasurements() { return getSeriesPanels(); }

	public boolean containsSeries(Series s) {
		for (MultiImagePanel p : getSeriesPanels())
			if (p.getSeries() != null && p.getSeries().equals(s))
				return true;
		return false;
	}

	public boolean containsImage(DicomImage image) {
		for (MultiImagePanel p : getSeriesPanels())
			if (p.containsImage(image))
				return true;
		return false;
	}

	public int getDisplayedSeriesCount() {
		int count = 0;
		for (MultiImagePanel p : getSeriesPanels())
			if (p.getSeries() != null)
				count++;
		return count;
	}

	/** Shows the series of the study from index on, one per series panel. */
	public void showSeriesFrom(int index, boolean selectPanel) {
		// The start is kept even without a study, for when one is set.
		startSeriesIndex = Math.max(0, index);
		if (study == null)
			return;
		createPanels();
		ArrayList<MultiImagePanel> panels = getSeriesPanels();
		for (int i = 0; i < panels.size(); i++) {
			int n = startSeriesIndex + i;
			// Panels past the last series are emptied.
			if (n < study.getSeriesCount())
				panels.get(i).showSeries(study.getSeries(n), selectPanel && i == 0, false);
			else
				panels.get(i).disposePanels();
		}
	}

	public void setStartSeriesIndex(int index, boolean show) {
		startSeriesIndex = Math.max(0, index);
		if (show)
			showSeriesFrom(startSeriesIndex, false);
	}

	/** Next page of series within this panel only. */
	public void fallbackForward() {
		// Example: start 0, 4 panels, 6 series shows from 4; from 4 there is no further page.
		if (study != null && startSeriesIndex + getPanelCount() < study.getSeriesCount())
			showSeriesFrom(startSeriesIndex + getPanelCount(), false);
	}

	public void fallbackBackward() {
		if (startSeriesIndex > 0)
			showSeriesFrom(Math.max(0, startSeriesIndex - getPanelCount()), false);
	}

	/** Puts a newly arrived image in the panel of its series, or in the first empty one. */
	public void addImage(DicomImage image) {
		createPanels();
		MultiImagePanel target = null;
		for (MultiImagePanel p : getSeriesPanels()) {
			// A panel already showing the series wins even after an empty one; the first empty
			// panel is only the fallback.
			if (ObjectUtil.equalsNullSafe(p.getSeries(), image.getSeries())) {
				target = p;
				break;
			}
			if (target == null && p.getSeries() == null)
				target = p;
		}
		// With no match and no empty panel the image is not shown, but listeners are still told.
		if (target != null)
			target.displayImage(image);
		for (DisplayListener l : getDisplayListeners())
			l.newDICOMImageHung(image);
	}

	public void refresh() {
		invalidateLayout();
		for (MultiImagePanel p : getSeriesPanels())
			p.redrawPanels();
	}

	public void refreshDisplay() {
		for (MultiImagePanel p : getSeriesPanels())
			p.refreshPanels();
	}

	public void refreshView() {
		refreshDisplay();
	}

	public void renderScaledImage() {
		for (ImageDisplayPanel p : getPanels())
			p.renderScaledImage();
	}

	// ---------------------------------------------------------------- selection

	public void setSelectedPanel(ImageDisplayPanel panel) {
		// Only image panels of this item's series panels can become active.
		if (panel instanceof ImageDisplayPanel2 && getSeriesPanels().contains(((ImageDisplayPanel2) panel).getDisplayState()))
			activePanel = (ImageDisplayPanel2) panel;
	}

	public ImageDisplayPanel2 getActivePanel() { return activePanel; }

	/** The active image panel, or with orFirst the first one when none is active. */
	public ImageDisplayPanel2 getPanel(boolean orFirst) {
		if (activePanel != null || !orFirst)
			return activePanel;
		MultiImagePanel p = getPanel(0);
		return (p != null) ? p.getPanel(0) : null;
	}

	public ImageDisplayPanel2 getCurrentView() { return getPanel(true); }

	/** The series panel of the active image panel, or with orFirst the first one. */
	public MultiImagePanel getActivePanel(boolean orFirst) {
		// An active panel whose series panel is no longer here counts as none.
		if (activePanel != null && getSeriesPanels().contains(activePanel.getDisplayState()))
			return activePanel.getDisplayState();
		return orFirst ? getPanel(0) : null;
	}

	public MultiImagePanel getTilingPanel(boolean orFirst) { return getActivePanel(orFirst); }

	/** First image panel, with withImage the first one showing an image. */
	public ImageDisplayPanel2 findFirstPanel(boolean withImage) {
		for (MultiImagePanel p : getSeriesPanels()) {
			ImageDisplayPanel2 panel = withImage ? p.getFirstImagePanel() : p.getPanel(0);
			if (panel != null)
				return panel;
		}
		return null;
	}

	public void showPanel(ImageDisplayPanel2 panel) {
		// The host activates this item before the panel is selected.
		series.activatePanel(this);
		ImageViewer.getInstance().getDisplayManager().setSelectedPanel(panel);
	}

	public void selectFirst() {
		ImageDisplayPanel2 panel = findFirstPanel(true);
		if (panel != null)
			ImageViewer.getInstance().getDisplayManager().setSelectedPanel(panel);
	}

	// ---------------------------------------------------------------- zoom (scope 0 panel, 1 series, 2 study)

	private List<ImageDisplayPanel> getScopePanels(int scope) {
		ArrayList<ImageDisplayPanel> panels = new ArrayList<ImageDisplayPanel>();
		// Scope 2 takes every panel; scopes 0 and 1 need an active panel and give an empty list
		// without one.
		if (scope == 2) {
			panels.addAll(getPanels());
		} else if (activePanel != null) {
			if (scope == 1)
				panels.addAll(activePanel.getDisplayState().getPanels());
			else
				panels.add(activePanel);
		}
		return panels;
	}

	public void setDisplayMode(int scope) {
		for (ImageDisplayPanel p : getScopePanels(scope))
			p.refitImage();
	}

	public void setViewMode(int scope) {
		for (ImageDisplayPanel p : getScopePanels(scope))
			p.zoomOut();
	}

	public void zoomStep(boolean up, int scope) {
		for (ImageDisplayPanel p : getScopePanels(scope))
			if (p.getDisplayedImage() != null)
				p.zoomByStep(up);
	}

	public void setFlag(boolean up, int scope) {
		zoomStep(up, scope);
	}

	// ---------------------------------------------------------------- presets and hanging

	public Preset getPreset() { return preset; }

	/** Applies the preset; a viewer screen preset sets the series grid. With show the series are shown again. */
	public void setPreset(Preset preset, boolean show) {
		Preset old = this.preset;
		this.preset = preset;
		// Only type 1 presets change the series grid; other types leave it as it is.
		if (preset != null && preset.getType() == 1 && preset.getData() != null)
			setSeriesTiling(preset.getData().getSeriesRows(), preset.getData().getSeriesCols());
		if (show)
			showSeriesFrom(startSeriesIndex, false);
		// Listeners are told only when the preset changes; reapplying the same one tiles again
		// silently.
		if (!ObjectUtil.equalsNullSafe(old, preset))
			for (DisplayListener l : getDisplayListeners())
				l.studyViewPresetChanged(this, old, preset);
	}

	public void applyPreset(Preset preset, boolean show) {
		setPreset(preset, show);
	}

	public void setStack(ProtocolStep step) {
		ProtocolStep old = appliedStep;
		appliedStep = step;
		if (!ObjectUtil.equalsNullSafe(old, step))
			for (DisplayListener l : getDisplayListeners())
				l.appliedHangingStepChanged(this, old, step);
	}

	public ProtocolStep getAppliedHangingStep() { return appliedStep; }
	public ProtocolStep getCurrentStep() { return appliedStep; }
	public ProtocolStep getCurrentProtocolStep() { return appliedStep; }
	public ProtocolStep getSelectedStep() { return appliedStep; }

	// ---------------------------------------------------------------- sync scrolling

	public SyncStudies getSyncStudies() { return syncStudies; }
	public boolean isManualSyncEnabled() { return manualSync; }
	public boolean isManualSyncActive() { return manualSync; }
	public boolean isSyncScrollEnabled() { return manualSync; }
	public boolean isSynced() { return manualSync; }
	public boolean isAutoSyncEnabled() { return autoSync; }
	public boolean isAutoSyncActive() { return autoSync; }
	public boolean isAutoSyncScrollEnabled() { return autoSync; }
	public boolean isLinked() { return autoSync; }

	public void startManualSync(boolean notify) {
		// Repeated starts and stops are ignored and tell no listener.
		if (manualSync)
			return;
		manualSync = true;
		if (notify)
			for (DisplayListener l : getDisplayListeners())
				l.manualSyncStarted(this);
	}

	public void stopManualSync(boolean notify) {
		if (!manualSync)
			return;
		manualSync = false;
		if (notify)
			for (DisplayListener l : getDisplayListeners())
				l.manualSyncEnded(this);
	}

	/** With enabled, shows the study's key images in the active series panel, one per cell on the squarest grid. */
	public void setSyncEnabled(boolean enabled) {
		ArrayList<DicomImage> keys = new ArrayList<DicomImage>();
		// With enabled false the list stays empty and the panel is left as it is.
		if (enabled && study != null)
			study.fillSeriesExtra(keys);
		MultiImagePanel p = getActivePanel(true);
		if (keys.isEmpty() || p == null)
			return;
		int columns = (int) Math.ceil(Math.sqrt(keys.size()));
		// Example: 5 key images give 3 columns and 2 rows; the sixth cell is cleared.
		p.setGridSize((keys.size() + columns - 1) / columns, columns);
		for (int i = 0; i < p.getPanels().size(); i++)
			if (i < keys.size())
				p.showImage(keys.get(i), i, 1.0F, true, false, false);
			else
				p.getPanel(i).clear();
	}

	public void disableSyncScroll() {
		stopManualSync(true);
	}

	public void startAutoSync() {
		// Unlike manual sync, starting and stopping auto sync always notifies.
		if (autoSync)
			return;
		autoSync = true;
		for (DisplayListener l : getDisplayListeners())
			l.autoSyncStarted(this);
	}

	public void stopAutoSync() {
		if (!autoSync)
			return;
		autoSync = false;
		for (DisplayListener l : getDisplayListeners())
			l.autoSyncEnded(this);
	}

	public void disableAutoSyncScroll(boolean notify) {
		if (!autoSync)
			return;
		// Same as stopAutoSync, except that listeners are told only with notify.
		autoSync = false;
		if (notify)
			for (DisplayListener l : getDisplayListeners())
				l.autoSyncEnded(this);
	}

	public void ungroupViews() {
		stopManualSync(true);
		stopAutoSync();
	}

	/** Series panels moved together: this item's, plus those of the sync studies under manual sync. */
	private ArrayList<MultiImagePanel> getSyncedPanels() {
		ArrayList<MultiImagePanel> panels = getSeriesPanels();
		// Under manual sync the series panels of the other items showing the sync studies join;
		// this item is skipped so its panels are not added twice.
		if (manualSync)
			for (Study s : syncStudies.getStudies())
				for (DisplayItem item : ImageViewer.getInstance().getDisplayManager().getSeriesPanelsForStudy(s))
					if (item != this)
						panels.addAll(item.getSeriesPanels());
		return panels;
	}

	public void showIndex(int frame, boolean showMessages) {
		for (MultiImagePanel p : getSyncedPanels())
			if (p.getSeries() != null)
				p.jumpToFrame(p.getPanel(0), frame, showMessages);
	}

	public void scrollBy(int delta, boolean showMessages) {
		for (MultiImagePanel p : getSyncedPanels()) {
			if (p.getSeries() == null)
				continue;
			// A delta of 0 moves nothing.
			if (delta > 0)
				p.stepForward(p.getPanel(0), delta, showMessages);
			else if (delta < 0)
				p.stepBack(p.getPanel(0), -delta, showMessages);
		}
	}

	/** Brings the other series panels to the image position of the given panel. */
	public void syncPanel(ImageDisplayPanel2 source) {
		DicomImage image = source.getDisplayedImage();
		// A panel without an image gives nothing to sync to.
		if (image == null)
			return;
		for (MultiImagePanel p : getSyncedPanels())
			if (p != source.getDisplayState() && p.getSeries() != null)
				p.jumpToFrame(p.getPanel(0), image.getSeries().getImages().indexOf(image), false);
	}

	// ---------------------------------------------------------------- cine

	public void playMovie() {
		MultiImagePanel p = getActivePanel(true);
		if (p != null) {
			moviePaused = false;
			p.getMovie().play();
		}
	}

	public void stopMovie() {
		moviePaused = false;
		for (MultiImagePanel p : getSeriesPanels())
			p.pauseMovie();
	}

	public boolean isMoviePlaying() {
		for (MultiImagePanel p : getSeriesPanels())
			if (p.getMovie().isRunning())
				return true;
		return false;
	}

	public boolean isMoviePaused() { return moviePaused; }

	/** Pauses a running movie and steps its frames by delta. */
	public void stepMovie(int delta, boolean showMessages) {
		MultiImagePanel p = getActivePanel(true);
		if (p == null)
			return;
		// Pausing is remembered, so isMoviePaused tells a step pause from a stop.
		if (p.getMovie().isRunning()) {
			p.pauseMovie();
			moviePaused = true;
		}
		// The active image panel steps when it belongs to this series panel; otherwise its first
		// one.
		ImageDisplayPanel2 panel = (activePanel != null && activePanel.getDisplayState() == p) ? activePanel : p.getPanel(0);
		if (delta > 0)
			p.stepForward(panel, delta, showMessages);
		else if (delta < 0)
			p.stepBack(panel, -delta, showMessages);
	}

	// ---------------------------------------------------------------- screenshots

	/** The series grid as shown, selection borders included. */
	public BufferedImage captureScreen() {
		// At least 1 x 1, as BufferedImage rejects a zero size before the grid is laid out.
		BufferedImage image = new BufferedImage(Math.max(1, content.getWidth()), Math.max(1, content.getHeight()), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		content.paint(g);
		g.dispose();
		return image;
	}

	/** The series grid rendered from the series panels, without selection borders. */
	public BufferedImage renderScreen() {
		BufferedImage image = new BufferedImage(Math.max(1, content.getWidth()), Math.max(1, content.getHeight()), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// Filled first, so the gaps between tiles show the grid background.
		g.setColor(content.getBackground());
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		for (MultiImagePanel p : getSeriesPanels()) {
			BufferedImage tile = p.renderToImage();
			// Bounds are relative to content, where the series panels are laid out.
			Rectangle r = p.getBounds();
			if (tile != null)
				g.drawImage(tile, r.x, r.y, r.width, r.height, null);
		}
		g.dispose();
		return image;
	}

	// ---------------------------------------------------------------- listeners

	public void addDisplayListener(DisplayListener l) {
		synchronized (displayListeners) {
			// A listener added twice is kept once.
			if (!displayListeners.contains(l))
				displayListeners.add(l);
		}
	}

	public void removeDisplayListener(DisplayListener l) {
		synchronized (displayListeners) {
			displayListeners.remove(l);
		}
	}

	protected ArrayList<DisplayListener> getDisplayListeners() {
		synchronized (displayListeners) {
			// A copy, so listeners may add or remove themselves while being notified.
			return new ArrayList<DisplayListener>(displayListeners);
		}
	}

	public void addListener(ImageDisplayListener l) {
		synchronized (listeners) {
			if (!listeners.contains(l))
				listeners.add(l);
		}
	}

	public void removeListener(ImageDisplayListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	protected ArrayList<ImageDisplayListener> getListeners() {
		synchronized (listeners) {
			return new ArrayList<ImageDisplayListener>(listeners);
		}
	}

	/** Called by a series panel when it starts showing another series. */
	public void seriesChanged(MultiImagePanel panel, Series oldSeries, Series newSeries) {
		for (DisplayListener l : getDisplayListeners())
			l.displayedViewingSeriesChanged(panel, oldSeries, newSeries);
		for (ImageDisplayListener l : getListeners())
			l.displayedViewingSeriesChangedInStudyPanel(this, panel, oldSeries, newSeries);
	}

	/** Called by a series panel after it showed an image. */
	public void imageShown(DicomImage image) {
		// Any shown image marks the item as loaded.
		loaded = true;
	}
}
