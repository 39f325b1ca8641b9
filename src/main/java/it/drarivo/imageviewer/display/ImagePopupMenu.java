/*
 * Builds the right-click menu for an image display from actions looked up by name in the
 * application's action manager, so each item's label, icon and handler come from those shared
 * actions. The constructor assembles everything once: the tiling and alignment submenus, then
 * three menus taken from the window manager, then optional geometry, filter, key-image and reset
 * sections, each gated by ViewerSettings flags and/or DemoLicense feature checks. Before each
 * display, show passes the invoking component to updateSelection, so the tiling grid reflects and
 * drives the grid of the panel that was clicked.
 */
package it.drarivo.imageviewer.display;

import app.viewer.SwingUtils;
import app.viewer.Messages;
import app.viewer.ViewerSettings;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.widgets.SizeGridPane;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ImagePopupMenu extends JPopupMenu
{
	/**
	 * Both are set once in the constructor; every builder method below dereferences series, so it
	 * must not be null.
	 */
	private ImageViewer viewer = null;
	private ScreenDisplayPanel series = null;
	
	private JMenu tilingMenu;
	/**
	 * Grid picker placed inside tilingMenu; it is created by createTilingMenu and retargeted by
	 * updateSelection on each show, so it must exist before the popup is first shown.
	 */
	private SizeGridPane tilingWidget;
	private JMenu alignMenu;
	/**
	 * Item fields are created eagerly, so they exist even when their section is disabled; the
	 * create methods only attach actions to them.
	 */
	private JMenuItem alignTopLeft = new JMenuItem();
	private JMenuItem alignTopCenter = new JMenuItem();
	private JMenuItem alignTopRight = new JMenuItem();
	private JMenuItem alignCenterLeft = new JMenuItem();
	private JMenuItem alignCenterCenter = new JMenuItem();
	private JMenuItem alignCenterRight = new JMenuItem();
	private JMenuItem alignBottomLeft = new JMenuItem();
	private JMenuItem alignBottomCenter = new JMenuItem();
	private JMenuItem alignBottomRight = new JMenuItem();
	private JMenu firstMenu;
	private JMenu secondMenu;
	private JMenu thirdMenu;
	
	/**
	 * Placeholder instances; the constructor replaces them with built menus only when the matching
	 * section is enabled, and otherwise never adds them.
	 */
	private JMenu geometryMenu = new JMenu();
	private JMenuItem rotateCounterClockwiseItem = new JMenuItem();
	private JMenuItem rotateClockwiseItem = new JMenuItem();
	private JMenuItem flipHorizontalItem = new JMenuItem();
	private JMenuItem flipVerticalItem = new JMenuItem();
	private JMenu filterMenu = new JMenu();
	private JMenuItem unsharpMaskItem = new JMenuItem();
	
	private JMenuItem sharpenItem = new JMenuItem();
	private JMenuItem softenItem = new JMenuItem();
	private JMenuItem sobelHorizontalItem = new JMenuItem();
	private JMenuItem sobelVerticalItem = new JMenuItem();
	private JMenuItem prewittHorizontalItem = new JMenuItem();
	private JMenuItem prewittVerticalItem = new JMenuItem();
	private JMenuItem toggleKeyImageItem = new JMenuItem();
	private JMenuItem viewKeyImagesItem = new JMenuItem();
	
	private JMenuItem resetStudyItem = new JMenuItem();
	private JMenuItem resetSeriesItem = new JMenuItem();
	private JMenuItem resetImageItem = new JMenuItem();
	
	/**
	 * The order of add calls is the on-screen order; each optional section adds its own separator,
	 * so a disabled section leaves no stray separator.
	 */
	public ImagePopupMenu(ImageViewer viewer, ScreenDisplayPanel series) {
		this.viewer = viewer;
		this.series = series;
		tilingMenu = createTilingMenu();
		add(tilingMenu);
		alignMenu = createAlignmentMenu();
		add(alignMenu);
		// add items
		firstMenu = this.viewer.getWindowManager().getMenu(0);
		thirdMenu = this.viewer.getWindowManager().getMenu(2);
		secondMenu = this.viewer.getWindowManager().getMenu(1);
		addSeparator();
		// Added in window-manager index order 0, 2, 1, so the menu at index 2 sits between the
		// other two.
		add(firstMenu);
		add(thirdMenu);
		add(secondMenu);

		if (ViewerSettings.getInstance().enableGeomOps) {
			geometryMenu = createGeometryMenu();
			addSeparator();
			add(geometryMenu);
		} 
		// Filters need both the settings flag and a licensed feature; the feature checks here and
		// below pass fixed codes to DemoLicense.hasFeature.
		if (ViewerSettings.getInstance().enableEnhancOps && DemoLicense.hasFeature(512)) {
			filterMenu = createFilterMenu();
			addSeparator();
			add(filterMenu);
		}
		// Both key-image items get their actions whenever the feature is present, but the toggle
		// item is shown only if marking is enabled in settings; the view item is shown regardless.
		if (DemoLicense.hasFeature(1024)){
			createKeyImageMenu();
			addSeparator();
			if(ViewerSettings.getInstance().enableMarkKeyImages)
				add(toggleKeyImageItem);
			
			add(viewKeyImagesItem);
		}
		if (ViewerSettings.getInstance().enableReset) {
			// createResetMenu must run before the adds so the items already carry their actions.
			createResetMenu();
			addSeparator();
			add(resetImageItem);
			add(resetSeriesItem);
			add(resetStudyItem);
		}
	}

	@Override
	public void show(Component invoker, int x, int y) {
		// Runs before super.show, so the grid already holds the clicked panel's action and size
		// when the popup appears.
		updateSelection(invoker);
		super.show(invoker, x, y);
	}
	
	protected void updateSelection(Component invoker){
		// Only an ImageDisplayPanel2 invoker updates the widget; for any other component it keeps
		// whatever action and size it had before. The action named displayChangeMode comes from
		// that panel's own interactor, so a pick in the grid acts on the panel that was clicked,
		// and the highlight is set from the panel's current row and column counts.
		if (invoker instanceof ImageDisplayPanel2) {
			ImageDisplayPanel2 d = (ImageDisplayPanel2) invoker;
			MultiImagePanel state = d.getDisplayState();
			state.getStudyPanel().getSeries().getViewModel();
			tilingWidget.setAction(state.getInteractor().getAction("displayChangeMode"));
			tilingWidget.setCurrentSize(state.getRows(), state.getColumns());
		}
	}

	private JMenu createTilingMenu() {
		JMenu menu = new JMenu();
		menu.setFont(SwingUtils.defaultFont);
		menu.setText(Messages.getPrimaryLogger().getString("operation.imageTiling"));

		tilingWidget = new SizeGridPane(null);
		tilingWidget.buildLayout();
		// setPopup links the grid back to this popup; the grid's action is left unset here and
		// supplied on each show by updateSelection.
		tilingWidget.setPopup(this);
		tilingWidget.setActionPrefix("imageTiling");

		menu.add(tilingWidget);

		return menu;
	}
	
	private JMenu createAlignmentMenu() {
		series.getViewModel();
		
		JMenu menu = new JMenu();
		// The submenu takes its label and icon from the seriesAlignment action; the nine items
		// follow as three rows of top, center and bottom, each left to right.
		menu.setAction(ImageViewer.getInstance().getActionManager().getAction("seriesAlignment"));
		
		alignTopLeft.setAction(ImageViewer.getInstance().getActionManager().getAction("seriesAlignTopLeft"));
		alignTopCenter.setAction(ImageViewer.getInstance().getActionManager().getAction("seriesAlignTopCenter"));
		alignTopRight.setAction(ImageViewer.getInstance().getActionManager().getAction("seriesAlignTopRight"));
		alignCenterLeft.setAction(ImageViewer.getInstance().getActionManager().getAction("seriesAlignCenterLeft"));
		alignCenterCenter.setAction(ImageViewer.getInstance().getActionManager().getAction("seriesAlignCenterCenter"));
		alignCenterRight.setAction(ImageViewer.getInstance().getActionManager().getAction("seriesAlignCenterRight"));
		alignBottomLeft.setAction(ImageViewer.getInstance().getActionManager().getAction("seriesAlignBottomLeft"));
		alignBottomCenter.setAction(ImageViewer.getInstance().getActionManager().getAction("seriesAlignBottomCenter"));
		alignBottomRight.setAction(ImageViewer.getInstance().getActionManager().getAction("seriesAlignBottomRight"));
		
		menu.add(alignTopLeft);
		menu.add(alignTopCenter);
		menu.add(alignTopRight);
		menu.add(alignCenterLeft);
		menu.add(alignCenterCenter);
		menu.add(alignCenterRight);
		menu.add(alignBottomLeft);
		menu.add(alignBottomCenter);
		menu.add(alignBottomRight);
		
		return menu;
	}

	private JMenu createGeometryMenu() {
		series.getViewModel();
		JMenu menu = new JMenu();
		menu.setFont(SwingUtils.defaultFont);
		menu.setText(Messages.getPrimaryLogger().getString("operation.geometry.groupCaption"));

		// Each item shows its action's ShortDescription as the label, and the tooltip is cleared
		// so that text is not repeated on hover; the cast requires that value to be a String.
		rotateClockwiseItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageRotateClockwise"));
		rotateClockwiseItem.setText((String) rotateClockwiseItem.getAction().getValue("ShortDescription"));
		rotateClockwiseItem.setToolTipText(null);
		rotateCounterClockwiseItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageRotateCounterClockwise"));
		rotateCounterClockwiseItem.setText((String) rotateCounterClockwiseItem.getAction().getValue("ShortDescription"));
		rotateCounterClockwiseItem.setToolTipText(null);
		flipHorizontalItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageFlipHorizontal"));
		flipHorizontalItem.setText((String) flipHorizontalItem.getAction().getValue("ShortDescription"));
		flipHorizontalItem.setToolTipText(null);
		flipVerticalItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageFlipVertical"));
		flipVerticalItem.setText((String) flipVerticalItem.getAction().getValue("ShortDescription"));
		flipVerticalItem.setToolTipText(null);
		
		menu.add(rotateClockwiseItem);
		menu.add(rotateCounterClockwiseItem);
		menu.add(flipHorizontalItem);
		menu.add(flipVerticalItem);

		return menu;
	}

	private JMenu createFilterMenu() {
		series.getViewModel();
		JMenu menu = new JMenu();
		menu.setAction(ImageViewer.getInstance().getActionManager().getAction("imageFilter"));
		// Same labelling pattern as the geometry items, applied to the submenu itself; the filter
		// items keep the labels their actions set.
		menu.setText((String) menu.getAction().getValue("ShortDescription"));
		menu.setToolTipText(null);
		
		unsharpMaskItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageUnsharpMask"));
		
		sharpenItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageSharpen"));
		softenItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageSoften"));

		sobelHorizontalItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageSobelHorizontal"));
		sobelVerticalItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageSobelVertical"));

		prewittHorizontalItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imagePrewittHorizontal"));
		prewittVerticalItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imagePrewittVertical"));

		menu.add(unsharpMaskItem);
		menu.add(sharpenItem);
		menu.add(softenItem);
		menu.add(sobelHorizontalItem);
		menu.add(sobelVerticalItem);
		menu.add(prewittHorizontalItem);
		menu.add(prewittVerticalItem);
		return menu;
	}
	
	private void createResetMenu(){
		series.getViewModel();
		// Only attaches actions; the constructor decides whether and where the items appear.
		resetImageItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageResetSelImage"));
		resetSeriesItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageResetSelSeries"));
		resetStudyItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageResetSelStudy"));
	}
	
	private void createKeyImageMenu(){
		series.getViewModel();
		toggleKeyImageItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageToggleKeyImageOnSelImage"));
		viewKeyImagesItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageViewKeyImagesOfSelStudy"));
		// The view item's label is replaced by the action's ShortDescription, while the toggle
		// item keeps the label its action sets.
		viewKeyImagesItem.setText((String) viewKeyImagesItem.getAction().getValue("ShortDescription"));
	}
}
