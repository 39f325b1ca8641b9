/*
 * Builds a horizontal strip that shows the hanging step applied to the selected study, buttons for
 * the previous and next hanging step, a job progress panel, and a slot holding a tool-specific
 * content panel. buildUi must run after construction, because it creates the child components and
 * registers this panel as a listener on the display manager, the selected image panel, its image,
 * that image's series and the study panel. Most display, image and series events are handed on to
 * the current content delegate, which is replaced whenever the active tool changes. The series
 * field tracks the study panel whose applied hanging step sets the menu button's label.
 */
package app.viewer;

import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayListener;
import it.drarivo.imageviewer.display.DisplayListener2;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.ImageDisplayListener;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.ImageDisplayPanel2;
import it.drarivo.imageviewer.display.MoviePlayer;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.Timer;
import javax.swing.border.MatteBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Most listener callbacks are either empty or only pass the event on to contentDelegate when one
 * is set, so tool-specific behaviour lives in the delegate.
 */
public class HangingStepPanel extends JPanel implements SeriesListener, ImageListener, ToolListener2,
		ImageDisplayListener, DisplayListener, DisplayListener2 {
	/**
	 * The parent frame is passed to tool handlers when delegates are created, and JobProgressPanel
	 * reaches it to show alerts.
	 */
	protected ViewerFrame viewerContext;
	/**
	 * Holds the content delegate alone in BorderLayout.CENTER; setContentDelegate empties and
	 * refills it, and it is null until buildUi runs.
	 */
	protected JPanel buttonPanel;
	/**
	 * This may be null, before buildUi or when no tool is active, so every forwarding method
	 * checks it first.
	 */
	protected WindowLevelToolBase contentDelegate;
	/**
	 * Name of the EditTool that updateContent last built content for; the empty string means there
	 * was no selection, and onFlip compares against this value.
	 */
	protected String currentSelectionId = "";
	/**
	 * Created in the constructor and set to null by dispose.
	 */
	protected Timer refreshTimer;
	protected JideSplitButton hangingStepMenuButton;
	protected JideButton previousStepButton;
	protected JideButton nextStepButton;
	protected JobProgressPanel jobPanel;
	/**
	 * Study panel that this panel listens to; it is replaced, with its listener moved, only when
	 * selectedImageDisplayPanelChanged finds a different one.
	 */
	protected DisplayItem series = null;

	public HangingStepPanel(ViewerFrame parent) {
		this.viewerContext = parent;

		// Tick interval for refreshTimer, so the check below runs about four times a second.
		int delay = 250; // milliseconds

		// Swing timers fire on the event dispatch thread, so this runs there; each tick
		// deactivates the delegate if it is found active, so an active state lasts at most about
		// one tick.
		ActionListener action = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Refresh the content.
				if (contentDelegate != null && contentDelegate.isActive()) {
					contentDelegate.deactivate();
				}
			}
		};

		// A javax.swing.Timer repeats by default, so this keeps firing from construction until
		// dispose stops it.
		refreshTimer = new Timer(delay, action);
		refreshTimer.start();

		// Height is fixed to the large button size, while the width may range from 100 to 10000 so
		// the parent layout can stretch the strip sideways.
		setMinimumSize(new Dimension(100, SwingUtils.getLargeButtonSize()));
		setMaximumSize(new Dimension(10000, SwingUtils.getLargeButtonSize()));
		// Draws only a 2-pixel light grey line along the top edge.
		setBorder(new MatteBorder(2, 0, 0, 0, new Color(220, 220, 220)));
	}

	/**
	 * Disposes the control releasing resources.
	 */
	public void dispose() {
		// The null check lets a second dispose call skip stopping the timer.
		if (refreshTimer != null) {
			refreshTimer.stop();
			refreshTimer = null;
		}

		// This works on whichever panel is selected at dispose time, not the one that was selected
		// when the listeners were registered.
		unregisterListeners();
	}

	public JobProgressPanel getJobPanel() {
		return jobPanel;
	}

	public ViewerFrame getViewerContext() {
		return viewerContext;
	}

	/**
	 * Reads the current selection once; later changes are followed by
	 * selectedImageDisplayPanelChanged and displayedImageChanged, which move the listeners.
	 */
	private void registerListeners() {
		ImageViewer mainForm = ImageViewer.getInstance();
		mainForm.getDisplayManager().addListener(this);

		ImageDisplayPanel selectedImagePanel = mainForm.getDisplayManager().getSelectedPanel();
		if (selectedImagePanel != null) {
			selectedImagePanel.addListener(this);

			DicomImage image = selectedImagePanel.getDisplayedImage();
			if (image != null) {
				image.addListener(this);

				if (image.getSeries() != null) {
					image.getSeries().addListener(this);
				}
			}

			// Only ImageDisplayPanel2 exposes a display state; for other panel types the series
			// field keeps its previous value, which is null on the first call.
			if (selectedImagePanel instanceof ImageDisplayPanel2) {
				ImageDisplayPanel2 panel2 = (ImageDisplayPanel2) selectedImagePanel;
				MultiImagePanel displayState = panel2.getDisplayState();
				if (displayState != null) {
					this.series = displayState.getStudyPanel();

					if (this.series != null) {
						this.series.addListener(this);
					}
				}
			}
		}
	}

	/**
	 * Removes this panel from the display manager and from the currently selected panel, its
	 * displayed image and that image's series.
	 */
	private void unregisterListeners() {
		ImageViewer mainForm = ImageViewer.getInstance();
		mainForm.getDisplayManager().removeListener(this);

		ImageDisplayPanel selectedImagePanel = mainForm.getDisplayManager().getSelectedPanel();
		if (selectedImagePanel != null) {
			selectedImagePanel.removeListener(this);

			DicomImage image = selectedImagePanel.getDisplayedImage();
			if (image != null) {
				image.removeListener(this);

				if (image.getSeries() != null) {
					image.getSeries().removeListener(this);
				}
			}
		}
	}

	/**
	 * Initializes the components.
	 */
	public void buildUi() {
		// 2 = line axis
		this.setLayout(new JideBoxLayout(this, 2));

		// Added as VARY, so this slot takes the spare width; the separators are FIX and the
		// buttons and job panel are FLEXIBLE.
		this.buttonPanel = new JPanel();
		this.buttonPanel.setLayout(new BorderLayout(0, 0));

		this.add(buttonPanel, JideBoxLayout.VARY);

		JSeparator separator = new JSeparator(JSeparator.VERTICAL);
		separator.setMaximumSize(new Dimension(2, 100));
		this.add(separator, JideBoxLayout.FIX);

		this.hangingStepMenuButton = new JideSplitButton();
		this.hangingStepMenuButton.setText("Hanging Step");
		this.hangingStepMenuButton.setAlwaysDropdown(true);
		this.hangingStepMenuButton.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// The popup is cleared and rebuilt every time it opens, so its items match the
				// study selected at that moment; with no study selected it stays empty.
				hangingStepMenuButton.getPopupMenu().removeAll();

				// The study is read from the display manager here rather than from the series
				// field.
				DisplayItem study = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
				if (study != null) {
					ImageViewer.getInstance().getAnnotationsHelper().addHangingStepItems(study,
							hangingStepMenuButton.getPopupMenu());
					// Separates the hanging step items from the hanging view items.
					hangingStepMenuButton.getPopupMenu().add(new JSeparator());
					ImageViewer.getInstance().getAnnotationsHelper().addHangingViewItems(study,
							hangingStepMenuButton.getPopupMenu());
				}
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});

		this.add(hangingStepMenuButton, JideBoxLayout.FLEXIBLE);

		// The button is built from a shared action, so its command comes from the action manager;
		// the icon is read from the action's SmallIcon value and cast to SVGIcon, which throws
		// ClassCastException if the value is another icon type.
		KeyBinding action = ImageViewer.getInstance().getActionManager().getAction("displayApplyPrevHangStep");
		this.previousStepButton = new JideButton(action) {
			@Override
			public Point getToolTipLocation(MouseEvent event) {
				// Places the tooltip one large-button height above the button's top-left corner,
				// so it appears above the strip.
				return new Point(0, -SwingUtils.getLargeButtonSize());
			}
		};
		SVGIcon icon = (SVGIcon) action.getValue("SmallIcon");
		this.previousStepButton.setIcon(icon);
		this.previousStepButton.setFocusPainted(false);

		this.add(previousStepButton, JideBoxLayout.FLEXIBLE);

		action = ImageViewer.getInstance().getActionManager().getAction("displayApplyNextHangStep");
		this.nextStepButton = new JideButton(action) {
			@Override
			public Point getToolTipLocation(MouseEvent event) {
				return new Point(0, -SwingUtils.getLargeButtonSize());
			}
		};
		icon = (SVGIcon) action.getValue("SmallIcon");
		this.nextStepButton.setIcon(icon);
		this.nextStepButton.setFocusPainted(false);

		this.add(nextStepButton, JideBoxLayout.FLEXIBLE);

		separator = new JSeparator(JSeparator.VERTICAL);
		separator.setMaximumSize(new Dimension(2, 100));
		this.add(separator, JideBoxLayout.FIX);

		// JobProgressPanel is given this panel so it can reach the viewer frame when it shows job
		// alerts.
		this.jobPanel = new JobProgressPanel(this);
		this.jobPanel.updateJob();
		this.add(jobPanel, JideBoxLayout.FLEXIBLE);

		// Listeners are registered only after all components exist, because events and
		// updateHangingStepLabel use hangingStepMenuButton.
		registerListeners();

		// With no active tool the slot stays empty until activeToolChanged supplies a delegate.
		Tool activeTool = ImageViewer.getInstance().getWindowManager().getActiveTool();
		if (activeTool != null) {
			WindowLevelToolBase contentPanelDelegate = activeTool.createHandler(viewerContext);
			this.setContentDelegate(contentPanelDelegate);
		}

		// Uses the study panel that registerListeners may have just stored in series.
		updateHangingStepLabel();
	}

	@Override
	public void leftButtonToolChanged(Tool oldValue, Tool newValue) {
	}

	@Override
	public void rightButtonToolChanged(Tool oldValue, Tool newValue) {
	}

	@Override
	public void wheelToolChanged(Tool oldValue, Tool newValue) {
	}

	@Override
	public void activeToolChanged(Tool oldValue, Tool newValue) {
		// newValue must not be null here, otherwise createHandler throws NullPointerException; the
		// new delegate replaces the old one in buttonPanel.
		WindowLevelToolBase contentPanelDelegate = newValue.createHandler(viewerContext);
		this.setContentDelegate(contentPanelDelegate);
	}

	@Override
	public void displayedImageChanged(ImageDisplayPanel panel, DicomImage oldImage, DicomImage newImage) {
		// Moves the image and series listeners from the old image to the new one so later events
		// follow what the panel shows; the delegate is told only after this rewiring.
		if (oldImage != null) {
			if (oldImage.getSeries() != null) {
				oldImage.getSeries().removeListener(this);
			}

			oldImage.removeListener(this);
		}

		if (newImage != null) {
			if (newImage.getSeries() != null) {
				newImage.getSeries().addListener(this);
			}

			newImage.addListener(this);
		}

		if (this.contentDelegate != null) {
			this.contentDelegate.displayedImageChanged(panel, oldImage, newImage);
		}
	}

	@Override
	public void zoomFactorModified(ImageDisplayPanel panel) {
		if (this.contentDelegate != null) {
			this.contentDelegate.zoomFactorModified(panel);
		}
	}

	@Override
	public void densityValueChanged(ImageDisplayPanel panel) {
		if (this.contentDelegate != null) {
			this.contentDelegate.densityValueChanged(panel);
		}
	}

	@Override
	public void onImageAdded(Series series, DicomImage image) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onImageAdded(series, image);
		}
	}

	@Override
	public void onImageReplaced(Series series, DicomImage oldImage, DicomImage newImage) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onImageReplaced(series, oldImage, newImage);
		}
	}

	@Override
	public void onSelectedChanged(Series series, boolean selected) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onSelectedChanged(series, selected);
		}
	}

	@Override
	public void onCineChanged(Series series, boolean cine) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onCineChanged(series, cine);
		}
	}

	@Override
	public void onOpen(DicomImage image) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onOpen(image);
		}
	}

	@Override
	public void onClose(DicomImage image) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onClose(image);
		}
	}

	@Override
	public void onSave(DicomImage image) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onSave(image);
		}
	}

	@Override
	public void onDelete(DicomImage image) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onDelete(image);
		}
	}

	@Override
	public void onExport(DicomImage image) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onExport(image);
		}
	}

	@Override
	public void onPrint(DicomImage image) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onPrint(image);
		}
	}

	@Override
	public void onSelect(DicomImage image) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onSelect(image);
		}
	}

	@Override
	public void onRefresh(DicomImage image) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onRefresh(image);
		}
	}

	@Override
	public void onZoom(DicomImage image) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onZoom(image);
		}
	}

	@Override
	public void onRotate(DicomImage image) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onRotate(image);
		}
	}

	@Override
	public void onFlip(DicomImage image) {
		// The active tool must not be null here. Content is rebuilt only for the two shape
		// selection tools, and only when the selection changed: for example, a stored id of "A"
		// with a selection named "B" rebuilds, as does a stored "A" with no selection, while no
		// selection and an empty stored id does nothing.
		String name = ImageViewer.getInstance().getWindowManager().getActiveTool().getName();
		if (name.equalsIgnoreCase("SelMeasShape") || name.equalsIgnoreCase("SelAnnotShape")) {
			// Modify the contents of the panel using the selected shape
			EditTool sel = WindowLevelToolBase.findActiveToolState(getViewerContext());
			boolean updated = (sel != null && (!sel.getName().equals(currentSelectionId)))
					|| (sel == null && (!currentSelectionId.equals("")));
			if (updated) {
				this.updateContent();
			}
		}

		// Runs after any rebuild above, so a delegate just created by updateContent also receives
		// this event.
		if (this.contentDelegate != null) {
			this.contentDelegate.onFlip(image);
		}
	}

	@Override
	public void onReset(DicomImage image) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onReset(image);
		}
	}

	@Override
	public void onClear(DicomImage image) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onClear(image);
		}
	}

	@Override
	public void onImagesCompared(RenderedImage image1, RenderedImage image2) {
		if (this.contentDelegate != null) {
			this.contentDelegate.onImagesCompared(image1, image2);
		}
	}

	@Override
	public void selectedImageDisplayPanelChanged(ImageDisplayPanel oldValue, ImageDisplayPanel newValue) {
		// Stays null unless the new panel is an ImageDisplayPanel2 with a display state, so
		// choosing another panel type drops the tracked study panel.
		DisplayItem newSeries = null;

		// Remove listeners from the old panel.
		if (oldValue != null) {
			DicomImage image = oldValue.getDisplayedImage();
			if (image != null) {
				if (image.getSeries() != null) {
					image.getSeries().removeListener(this);
				}

				image.removeListener(this);
			}

			oldValue.removeListener(this);
		}

		if (newValue != null) {
			DicomImage image = newValue.getDisplayedImage();
			if (image != null) {
				if (image.getSeries() != null) {
					image.getSeries().addListener(this);
				}

				image.addListener(this);
			}

			if (newValue instanceof ImageDisplayPanel2) {
				ImageDisplayPanel2 panel2 = (ImageDisplayPanel2) newValue;
				MultiImagePanel displayState = panel2.getDisplayState();
				if (displayState != null) {
					newSeries = displayState.getStudyPanel();
				}
			}

			newValue.addListener(this);
		}

		// The delegate is told after the image and series listeners have been moved to the new
		// panel.
		if (this.contentDelegate != null) {
			this.contentDelegate.selectedImageDisplayPanelChanged(oldValue, newValue);
		}

		// equalsNullSafe treats two nulls as equal, so moving between panels of the same study
		// keeps the listener in place and skips the label refresh.
		if (!ObjectUtil.equalsNullSafe(this.series, newSeries)) {
			if (this.series != null) {
				this.series.removeListener(this);
			}

			this.series = newSeries;

			if (this.series != null) {
				this.series.addListener(this);
			}

			// The label is refreshed only when the tracked study panel actually changed.
			updateHangingStepLabel();
		}
	}

	@Override
	public void hoverImageDisplayPanelChanged(ImageDisplayPanel oldValue, ImageDisplayPanel newValue) {
		if (this.contentDelegate != null) {
			this.contentDelegate.hoverImageDisplayPanelChanged(oldValue, newValue);
		}
	}

	@Override
	public void movieStarted(MoviePlayer moviePlayer) {
	}

	@Override
	public void movieStopped(MoviePlayer moviePlayer) {
	}

	@Override
	public void newDICOMImageHung(DicomImage dicomImage) {
	}

	@Override
	public void displayedViewingSeriesChanged(MultiImagePanel multiImagePanel, Series oldValue, Series newValue) {
	}

	@Override
	public void displayedViewingSeriesChangedInStudyPanel(DisplayItem series, MultiImagePanel multiStudyPanel,
			Series oldValue, Series newValue) {
		if (this.contentDelegate != null) {
			this.contentDelegate.displayedViewingSeriesChangedInStudyPanel(series, multiStudyPanel, oldValue, newValue);
		}
	}

	@Override
	public void displayedImageChangedInStudyPanel(DisplayItem series, MultiImagePanel multiStudyPanel,
			ImageDisplayPanel imagePanel, DicomImage oldImage, DicomImage newImage) {
		if (this.contentDelegate != null) {
			this.contentDelegate.displayedImageChangedInStudyPanel(series, multiStudyPanel, imagePanel, oldImage,
					newImage);
		}
	}

	@Override
	public void parentScreenDisplayPanelChanged(ScreenDisplayPanel oldValue, ScreenDisplayPanel newValue) {
	}

	@Override
	public void studyViewPresetChanged(DisplayItem study, Preset oldValue, Preset newValue) {
	}

	/**
	 * Fired by the tracked study panel when its hanging step changes, which keeps the menu button
	 * text current.
	 */
	@Override
	public void appliedHangingStepChanged(DisplayItem series, ProtocolStep oldValue, ProtocolStep newValue) {
		updateHangingStepLabel();
	}

	@Override
	public void seriesTilingChanged(DisplayItem series, int index1, int index2, int index3, int index4) {
	}

	@Override
	public void autoSyncStarted(DisplayItem study) {
	}

	@Override
	public void autoSyncEnded(DisplayItem study) {
	}

	@Override
	public void manualSyncStarted(DisplayItem study) {
	}

	@Override
	public void manualSyncEnded(DisplayItem study) {
	}

	@Override
	public void seriesTilingChangedInStudyPanel(DisplayItem series, int index1, int index2, int index3, int index4) {
		if (this.contentDelegate != null) {
			this.contentDelegate.seriesTilingChangedInStudyPanel(series, index1, index2, index3, index4);
		}
	}

	/**
	 * Replaces whatever the slot held before; a new delegate is deactivated before it is shown,
	 * and a null one leaves the slot empty; revalidate and repaint are needed because the child
	 * components changed.
	 */
	private void setContentDelegate(WindowLevelToolBase contentDelegate) {
		this.contentDelegate = contentDelegate;

		buttonPanel.removeAll();

		if (this.contentDelegate != null) {
			this.contentDelegate.deactivate();

			buttonPanel.add(this.contentDelegate, BorderLayout.CENTER);
		}

		this.revalidate();
		this.repaint();
	}

	/**
	 * currentSelectionId is updated before the new delegate is installed; with a selection, a tool
	 * built for that EditTool is shown, otherwise SelectStackInfoPanelAlt is used as the fallback.
	 */
	private void updateContent() {
		EditTool sel = WindowLevelToolBase.findActiveToolState(getViewerContext());
		if (sel != null) {
			currentSelectionId = sel.getName();

			// Get the content appropriate for the current selection if available.
			WindowLevelToolBase contentPanelDelegate = WindowLevelToolBase
					.createTool(getViewerContext(), sel);
			setContentDelegate(contentPanelDelegate);
		} else {
			currentSelectionId = "";
			setContentDelegate(new SelectStackInfoPanelAlt(viewerContext));
		}
	}

	/**
	 * May be called from any thread, since the work goes through SwingUtils.runOnEventThread;
	 * series is read when the task runs, not when it is queued.
	 */
	public void updateHangingStepLabel() {
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				ProtocolStep appliedHangingStep = null;

				if (series != null) {
					appliedHangingStep = series.getAppliedHangingStep();
				}

				// With an applied step, the button shows the step's toString text and the hanging
				// protocol icon; otherwise it shows the localized no-step message and no icon.
				if (appliedHangingStep != null) {
					hangingStepMenuButton.setIcon(HangingProtocolAction.hangingProtocolIcon);
					hangingStepMenuButton.setText(appliedHangingStep.toString());
				} else {
					hangingStepMenuButton.setIcon(null);
					hangingStepMenuButton.setText(Messages.getPrimaryLogger().getMessage("display.noHangStep"));
				}

				hangingStepMenuButton.revalidate();
				hangingStepMenuButton.repaint();
			}
		}, false);
	}
}
