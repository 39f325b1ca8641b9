/*
 * Builds the viewer's image menus and carries out the commands those menus trigger on the selected
 * image, series or study. Menu builders take Swing actions by key from the viewer's action manager
 * and use ButtonGroups to make choices exclusive. Most command handlers read the selection from
 * the display manager and a scope setting from ViewerSettings (0 for the selected image, 1 for its
 * series, 2 for its study) to gather a Vector of images. Contrast, filter and geometry work then
 * runs on that list through LutController, KernelFilters or ImageTransformer, and most of these
 * paths flag each touched image afterwards. The volume-rendering and MPR launchers load the VTK
 * native libraries and hand the series to a task that runs on its own thread.
 */
package app.viewer;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.DisplaySet;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.ImageDisplayPanel2;
import it.drarivo.imageviewer.display.MprDisplayPanel;
import it.drarivo.imageviewer.display.MprPanel;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.frames.ImageInfoDialog;
import it.drarivo.imageviewer.frames.ProgressDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import vtk.vtkNativeLibrary;
import vtk.vtkObject;

/** Handles image menu commands for the viewer. */
public class ImageViewerMenuActions {
	/**
	 * The viewer passed to the constructor. Menu builders and the spine-label handlers read its
	 * action and window managers from this field, while most command handlers reach the viewer
	 * through ImageViewer.getInstance() instead.
	 */
	ImageViewer viewer = null;

	public ImageViewerMenuActions(ImageViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Passing true only restores each image's window to its column and row counts. Unlike
	 * resetContrast, it skips removing inverts and resetting the LUT.
	 */
	public void resetWindowLevel(ViewerFrame screenPanel) { resetPosition(screenPanel, true); }

	/**
	 * Fills menu in place with four titled sections: zoom, contrast, geometry and enhancement.
	 * Each section is a bold label plus three radio items for image, series and study scope, with
	 * a separator after every section except the last. Each call creates new items and groups, so
	 * calling it twice on one menu duplicates the sections. Each radio item takes its properties
	 * from the action the action manager returns for its key.
	 */
	public void addOpsOptionsItems(JMenu menu) {
		ButtonGroup zoomGroup = new ButtonGroup();
		JRadioButtonMenuItem zoomImageItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem zoomSeriesItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem zoomStudyItem = new JRadioButtonMenuItem();
		// Putting the three scope items in one ButtonGroup keeps at most one of them selected per
		// section. The groups of the other sections are independent of this one.
		zoomGroup.add(zoomImageItem);
		zoomGroup.add(zoomSeriesItem);
		zoomGroup.add(zoomStudyItem);
		zoomImageItem.setAction(viewer.getActionManager().getAction("imageZoomOpsApplyToImage"));
		zoomSeriesItem.setAction(viewer.getActionManager().getAction("imageZoomOpsApplyToSeries"));
		zoomStudyItem.setAction(viewer.getActionManager().getAction("imageZoomOpsApplyToStudy"));
		// The label is a plain JLabel, not a menu item, so it acts as a heading that cannot be
		// chosen. The empty 5-pixel border pads it on all four sides.
		JLabel zoomLabel = new JLabel(Messages.getPrimaryLogger().getMessage("operation.zoomOpsOptions"));
		zoomLabel.setFont(zoomLabel.getFont().deriveFont(Font.BOLD));
		zoomLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		menu.add(zoomLabel);
		menu.add(zoomImageItem);
		menu.add(zoomSeriesItem);
		menu.add(zoomStudyItem);
		menu.addSeparator();

		ButtonGroup contrGroup = new ButtonGroup();
		JRadioButtonMenuItem contrImageItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem contrSeriesItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem contrStudyItem = new JRadioButtonMenuItem();
		contrGroup.add(contrImageItem);
		contrGroup.add(contrSeriesItem);
		contrGroup.add(contrStudyItem);
		contrImageItem.setAction(viewer.getActionManager().getAction("imageContrOpsApplyToImage"));
		contrSeriesItem.setAction(viewer.getActionManager().getAction("imageContrOpsApplyToSeries"));
		contrStudyItem.setAction(viewer.getActionManager().getAction("imageContrOpsApplyToStudy"));
		JLabel contrLabel = new JLabel(Messages.getPrimaryLogger().getMessage("operation.contrOpsOptions"));
		contrLabel.setFont(contrLabel.getFont().deriveFont(Font.BOLD));
		contrLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		menu.add(contrLabel);
		menu.add(contrImageItem);
		menu.add(contrSeriesItem);
		menu.add(contrStudyItem);
		menu.addSeparator();

		ButtonGroup geomGroup = new ButtonGroup();
		JRadioButtonMenuItem geomImageItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem geomSeriesItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem geomStudyItem = new JRadioButtonMenuItem();
		geomGroup.add(geomImageItem);
		geomGroup.add(geomSeriesItem);
		geomGroup.add(geomStudyItem);
		geomImageItem.setAction(viewer.getActionManager().getAction("imageGeomOpsApplyToImage"));
		geomSeriesItem.setAction(viewer.getActionManager().getAction("imageGeomOpsApplyToSeries"));
		geomStudyItem.setAction(viewer.getActionManager().getAction("imageGeomOpsApplyToStudy"));
		JLabel geomLabel = new JLabel(Messages.getPrimaryLogger().getMessage("operation.geomOpsOptions"));
		geomLabel.setFont(geomLabel.getFont().deriveFont(Font.BOLD));
		geomLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		menu.add(geomLabel);
		menu.add(geomImageItem);
		menu.add(geomSeriesItem);
		menu.add(geomStudyItem);
		menu.addSeparator();

		ButtonGroup enhanceGroup = new ButtonGroup();
		JRadioButtonMenuItem enhanceImageItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem enhanceSeriesItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem enhanceStudyItem = new JRadioButtonMenuItem();
		enhanceGroup.add(enhanceImageItem);
		enhanceGroup.add(enhanceSeriesItem);
		enhanceGroup.add(enhanceStudyItem);
		enhanceImageItem.setAction(viewer.getActionManager().getAction("imageEnhanceOpsApplyToImage"));
		enhanceSeriesItem.setAction(viewer.getActionManager().getAction("imageEnhanceOpsApplyToSeries"));
		enhanceStudyItem.setAction(viewer.getActionManager().getAction("imageEnhanceOpsApplyToStudy"));
		JLabel enhanceLabel = new JLabel(Messages.getPrimaryLogger().getMessage("operation.enhanceOpsOptions"));
		enhanceLabel.setFont(enhanceLabel.getFont().deriveFont(Font.BOLD));
		enhanceLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		menu.add(enhanceLabel);
		menu.add(enhanceImageItem);
		menu.add(enhanceSeriesItem);
		menu.add(enhanceStudyItem);
	}

	/**
	 * Uses the same four scope groups and action keys as addOpsOptionsItems, but each group goes
	 * into its own titled submenu instead of a label plus separator, so no separators are added.
	 * When a scope action is added or renamed, both builders have to be changed together.
	 */
	public void addOpsOptionsMenus(JMenu menu) {
		ButtonGroup zoomGroup = new ButtonGroup();
		JRadioButtonMenuItem zoomImageItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem zoomSeriesItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem zoomStudyItem = new JRadioButtonMenuItem();
		zoomGroup.add(zoomImageItem);
		zoomGroup.add(zoomSeriesItem);
		zoomGroup.add(zoomStudyItem);
		zoomImageItem.setAction(viewer.getActionManager().getAction("imageZoomOpsApplyToImage"));
		zoomSeriesItem.setAction(viewer.getActionManager().getAction("imageZoomOpsApplyToSeries"));
		zoomStudyItem.setAction(viewer.getActionManager().getAction("imageZoomOpsApplyToStudy"));
		JMenu zoomMenu = new JMenu(Messages.getPrimaryLogger().getMessage("operation.zoomOpsOptions"));
		menu.add(zoomMenu);
		zoomMenu.add(zoomImageItem);
		zoomMenu.add(zoomSeriesItem);
		zoomMenu.add(zoomStudyItem);

		ButtonGroup contrGroup = new ButtonGroup();
		JRadioButtonMenuItem contrImageItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem contrSeriesItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem contrStudyItem = new JRadioButtonMenuItem();
		contrGroup.add(contrImageItem);
		contrGroup.add(contrSeriesItem);
		contrGroup.add(contrStudyItem);
		contrImageItem.setAction(viewer.getActionManager().getAction("imageContrOpsApplyToImage"));
		contrSeriesItem.setAction(viewer.getActionManager().getAction("imageContrOpsApplyToSeries"));
		contrStudyItem.setAction(viewer.getActionManager().getAction("imageContrOpsApplyToStudy"));
		JMenu contrMenu = new JMenu(Messages.getPrimaryLogger().getMessage("operation.contrOpsOptions"));
		menu.add(contrMenu);
		contrMenu.add(contrImageItem);
		contrMenu.add(contrSeriesItem);
		contrMenu.add(contrStudyItem);

		ButtonGroup geomGroup = new ButtonGroup();
		JRadioButtonMenuItem geomImageItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem geomSeriesItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem geomStudyItem = new JRadioButtonMenuItem();
		geomGroup.add(geomImageItem);
		geomGroup.add(geomSeriesItem);
		geomGroup.add(geomStudyItem);
		geomImageItem.setAction(viewer.getActionManager().getAction("imageGeomOpsApplyToImage"));
		geomSeriesItem.setAction(viewer.getActionManager().getAction("imageGeomOpsApplyToSeries"));
		geomStudyItem.setAction(viewer.getActionManager().getAction("imageGeomOpsApplyToStudy"));
		JMenu geomMenu = new JMenu(Messages.getPrimaryLogger().getMessage("operation.geomOpsOptions"));
		menu.add(geomMenu);
		geomMenu.add(geomImageItem);
		geomMenu.add(geomSeriesItem);
		geomMenu.add(geomStudyItem);

		ButtonGroup enhanceGroup = new ButtonGroup();
		JRadioButtonMenuItem enhanceImageItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem enhanceSeriesItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem enhanceStudyItem = new JRadioButtonMenuItem();
		enhanceGroup.add(enhanceImageItem);
		enhanceGroup.add(enhanceSeriesItem);
		enhanceGroup.add(enhanceStudyItem);
		enhanceImageItem.setAction(viewer.getActionManager().getAction("imageEnhanceOpsApplyToImage"));
		enhanceSeriesItem.setAction(viewer.getActionManager().getAction("imageEnhanceOpsApplyToSeries"));
		enhanceStudyItem.setAction(viewer.getActionManager().getAction("imageEnhanceOpsApplyToStudy"));
		JMenu enhanceMenu = new JMenu(Messages.getPrimaryLogger().getMessage("operation.enhanceOpsOptions"));
		menu.add(enhanceMenu);
		enhanceMenu.add(enhanceImageItem);
		enhanceMenu.add(enhanceSeriesItem);
		enhanceMenu.add(enhanceStudyItem);
	}

	/**
	 * Adds up to three groups to a popup: views from every hanging protocol matching the item's
	 * study, the study's US view names, and its US stage names. Each entry is a
	 * HangingProtocolAction on the applyStudyViewPreset command, wrapping a Preset whose second
	 * argument is 1, 2 or 3 depending on the group. Nothing is added when the item has no study.
	 */
	public void addHangingViewItems(DisplayItem item, JPopupMenu menu) {
		Study study = item.getStudy();
		if ((study == null)) {
			return;
		}

		// This header is added before any protocol is checked, so the popup can show the title
		// with no entries under it.
		JLabel lbl = new JLabel(Messages.getPrimaryLogger().getMessage("display.hangViews"));
		lbl.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));

		menu.add(lbl);

		// addedViews records whether the current group produced an entry. A separator is added
		// only after a non-empty group, and the flag is then cleared for the next group.
		boolean addedViews = false;
		ArrayList protocols = ClientSettings.getInstance().getHangingProtocols().findMatches(study);

		/* Regular views. */
		HashSet viewNames = new HashSet();
		// Views are deduplicated by view name across all matched protocols. If two protocols both
		// define a view with the same name, only the first protocol's ViewConfig becomes an entry.
		for (int i = 0; i < protocols.size(); i++) {
			HangingProtocol protocol = (HangingProtocol) protocols.get(i);
			for (int j = 0; j < protocol.viewCount(); j++) {
				ViewConfig viewConfig = protocol.getView(j);
				if (!viewNames.contains(viewConfig.getViewName())) {
					viewNames.add(viewConfig.getViewName());
					Preset preset = new Preset(viewConfig, 1);
					menu.add(new HangingProtocolAction("applyStudyViewPreset", viewer, item, preset));
					addedViews = true;
				}
			}
		}
		if (addedViews) {
			menu.add(new JSeparator());
			addedViews = false;
		}

		/* US views. */
		ArrayList usViewNames = new ArrayList();
		// fillUsViewNames appends into the list it is given. The header is created inside the loop
		// at i == 0, so an empty list adds neither a header nor a separator.
		study.fillUsViewNames(usViewNames);

		for (int i = 0; i < usViewNames.size(); i++) {
			if (i == 0) {
				lbl = new JLabel(Messages.getPrimaryLogger().getMessage("display.usViews"));
				lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
				lbl.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
				menu.add(lbl);
			}
			Preset preset = new Preset(usViewNames.get(i), 2);
			menu.add(new HangingProtocolAction("applyStudyViewPreset", viewer, item, preset));
			addedViews = true;
		}
		if (addedViews) {
			menu.add(new JSeparator());
			addedViews = false;
		}

		/* US stages. */
		ArrayList usStageNames = new ArrayList();
		study.fillUsStageNames(usStageNames);

		// Follows the same pattern as the US views, except that no separator follows this last
		// group.
		for (int i = 0; i < usStageNames.size(); i++) {
			if (i == 0) {
				lbl = new JLabel(Messages.getPrimaryLogger().getMessage("display.usStages"));
				lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
				lbl.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
				menu.add(lbl);
			}
			Preset preset = new Preset(usStageNames.get(i), 3);
			menu.add(new HangingProtocolAction("applyStudyViewPreset", viewer, item, preset));
		}
	}

	/**
	 * Lists the hanging steps of every protocol that matches the item's study as radio items
	 * sharing one ButtonGroup, so at most one step across all protocols shows as chosen. A step is
	 * offered only when DisplaySet.create can build a display set for it from this study. The
	 * method returns before adding the header when the item has no study.
	 */
	public void addHangingStepItems(DisplayItem item, JPopupMenu menu) {
		/* Steps */
		Study study = item.getStudy();
		if ((study == null)) {
			return;
		}
		ArrayList protocols = ClientSettings.getInstance().getHangingProtocols().findMatches(study);

		JLabel lbl = new JLabel();
		lbl.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		lbl.setText(Messages.getPrimaryLogger().getMessage("display.hangSteps"));
		menu.add(lbl);

		ButtonGroup gr = new ButtonGroup();

		for (int i = 0; i < protocols.size(); i++) {
			// The separator is added per protocol index, before that protocol's steps are checked,
			// so it appears whether or not either neighbouring protocol adds items.
			if (i > 0) {
				menu.add(new JSeparator());
			}
			HangingProtocol protocol = (HangingProtocol) protocols.get(i);
			for (int j = 0; j < protocol.stepCount(); j++) {
				ProtocolStep step = protocol.getStep(j);
				if (DisplaySet.create(step, study) != null) {
					HangingProtocolAction2 action = new HangingProtocolAction2("applyHangingStep", viewer, item, step);
					JRadioButtonMenuItem rmi = new JRadioButtonMenuItem(action);
					gr.add(rmi);
					// Only the entry whose step equals the item's current step is preselected; the
					// ButtonGroup keeps later selections exclusive.
					if (ObjectUtil.equalsNullSafe(step, item.getSelectedStep())) {
						rmi.setSelected(true);
					}
					menu.add(rmi);
				}
			}
		}
	}

	/**
	 * Adds two radio items bound to the key-image toggle actions, one for the selected image and
	 * one for its series. Because they share a ButtonGroup, choosing one shows it as selected and
	 * clears the other.
	 */
	public void populateKeyImageMenu(JPopupMenu menu, ViewerFrame screenPanel) {
		JRadioButtonMenuItem toggleKeyImageItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem toggleKeyImagesItem = new JRadioButtonMenuItem();
		ButtonGroup keyImageGroup = new ButtonGroup();
		keyImageGroup.add(toggleKeyImageItem);
		keyImageGroup.add(toggleKeyImagesItem);

		toggleKeyImageItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageToggleKeyImageOnSelImage"));
		toggleKeyImagesItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageToggleKeyImageOnSelSeries"));

		menu.add(toggleKeyImageItem);
		menu.add(toggleKeyImagesItem);
	}

	/**
	 * Adds three reset actions for image, series and study scope, grouped like the key-image items
	 * so that only the last one used shows as selected.
	 */
	public void populateResetMenu(JPopupMenu menu, ViewerFrame screenPanel) {
		JRadioButtonMenuItem resetSelectedImageItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem resetSelectedSeriesItem = new JRadioButtonMenuItem();
		JRadioButtonMenuItem resetSelectedStudyItem = new JRadioButtonMenuItem();
		ButtonGroup resetGroup = new ButtonGroup();
		resetGroup.add(resetSelectedImageItem);
		resetGroup.add(resetSelectedSeriesItem);
		resetGroup.add(resetSelectedStudyItem);

		resetSelectedImageItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageResetSelImage"));
		resetSelectedSeriesItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageResetSelSeries"));
		resetSelectedStudyItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageResetSelStudy"));

		menu.add(resetSelectedImageItem);
		menu.add(resetSelectedSeriesItem);
		menu.add(resetSelectedStudyItem);
	}

	public void populateFilterMenu(JPopupMenu menu, ViewerFrame screenPanel) {
		// These are plain, ungrouped JMenuItems, so no filter is shown as the current one. In the
		// menu, unsharp mask comes first, followed by sharpen, soften and then the Sobel and
		// Prewitt pairs.
		JMenuItem sharpenItem = new JMenuItem();
		JMenuItem softenItem = new JMenuItem();
		JMenuItem unsharpMaskItem = new JMenuItem();
		JMenuItem sobelHItem = new JMenuItem();
		JMenuItem sobelVItem = new JMenuItem();
		JMenuItem prewHItem = new JMenuItem();
		JMenuItem prewVItem = new JMenuItem();

		/* Configure buttons. */
		unsharpMaskItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageUnsharpMask"));
		sharpenItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageSharpen"));
		softenItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageSoften"));
		sobelHItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageSobelHorizontal"));
		sobelVItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imageSobelVertical"));
		prewHItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imagePrewittHorizontal"));
		prewVItem.setAction(ImageViewer.getInstance().getActionManager().getAction("imagePrewittVertical"));

		menu.add(unsharpMaskItem);
		menu.add(sharpenItem);
		menu.add(softenItem);
		menu.add(sobelHItem);
		menu.add(sobelVItem);
		menu.add(prewHItem);
		menu.add(prewVItem);
	}

	/**
	 * Builds eleven items that all share the imageApplyPseudoColorLut action and differ only in
	 * message key and icon. applyPseudoColorLut maps the localized text of these same keys back to
	 * palette names, so a key used here and the branch that matches it there must change together.
	 * The no-LUT key has no branch there and falls through to a LUT reset.
	 */
	public void populatePseudoColorMenu(JPopupMenu menu, ViewerFrame screenPanel) {
		JMenuItem noLutItem = new JMenuItem();
		JMenuItem thermalLutItem = new JMenuItem();
		JMenuItem blackBodyLutItem = new JMenuItem();
		JMenuItem spectralLutItem = new JMenuItem();
		JMenuItem rainbowLutItem = new JMenuItem();
		JMenuItem RedLutItem = new JMenuItem();
		JMenuItem GreenLutItem = new JMenuItem();
		JMenuItem BlueLutItem = new JMenuItem();
		JMenuItem CyanLutItem = new JMenuItem();
		JMenuItem MagentaLutItem = new JMenuItem();
		JMenuItem YellowLutItem = new JMenuItem();

		/* Configure buttons. */
		int w = 16;
		// The icons are 16 by 16 pixels: an 8-row gray ramp on top and the palette below, as drawn
		// by createLutIcon.
		int h = 16;
		viewer.configureButton(noLutItem, "operation.pseudoColor.noLUTLabel", null, null, null, false, true, ImageViewer.getInstance().getActionManager().getAction("imageApplyPseudoColorLut"));
		// With a null palette, createLutIcon draws the same gray ramp in both halves.
		noLutItem.setIcon(createLutIcon(null, w, h));

		viewer.configureButton(thermalLutItem, "operation.pseudoColor.thermalLUTLabel", null, null, null, false, true, ImageViewer.getInstance().getActionManager().getAction("imageApplyPseudoColorLut"));
		// Each palette is requested from LutController.createPalette by name, always with the
		// second argument 8, and the icon samples it across its width.
		thermalLutItem.setIcon(createLutIcon(LutController.createPalette("Thermal", 8), w, h));

		viewer.configureButton(blackBodyLutItem, "operation.pseudoColor.blackBodyLUTLabel", null, null, null, false, true, ImageViewer.getInstance().getActionManager().getAction("imageApplyPseudoColorLut"));
		blackBodyLutItem.setIcon(createLutIcon(LutController.createPalette("BlackBody", 8), w, h));

		viewer.configureButton(spectralLutItem, "operation.pseudoColor.spectralLUTLabel", null, null, null, false, true, ImageViewer.getInstance().getActionManager().getAction("imageApplyPseudoColorLut"));
		spectralLutItem.setIcon(createLutIcon(LutController.createPalette("Spectral", 8), w, h));

		viewer.configureButton(rainbowLutItem, "operation.pseudoColor.rainbowLUTLabel", null, null, null, false, true, ImageViewer.getInstance().getActionManager().getAction("imageApplyPseudoColorLut"));
		rainbowLutItem.setIcon(createLutIcon(LutController.createPalette("Rainbow", 8), w, h));

		viewer.configureButton(RedLutItem, "operation.pseudoColor.redLUTLabel", null, null, null, false, true, ImageViewer.getInstance().getActionManager().getAction("imageApplyPseudoColorLut"));
		RedLutItem.setIcon(createLutIcon(LutController.createPalette("Red", 8), w, h));

		viewer.configureButton(GreenLutItem, "operation.pseudoColor.greenLUTLabel", null, null, null, false, true, ImageViewer.getInstance().getActionManager().getAction("imageApplyPseudoColorLut"));
		GreenLutItem.setIcon(createLutIcon(LutController.createPalette("Green", 8), w, h));

		viewer.configureButton(BlueLutItem, "operation.pseudoColor.blueLUTLabel", null, null, null, false, true, ImageViewer.getInstance().getActionManager().getAction("imageApplyPseudoColorLut"));
		BlueLutItem.setIcon(createLutIcon(LutController.createPalette("Blue", 8), w, h));

		viewer.configureButton(CyanLutItem, "operation.pseudoColor.cyanLUTLabel", null, null, null, false, true, ImageViewer.getInstance().getActionManager().getAction("imageApplyPseudoColorLut"));
		CyanLutItem.setIcon(createLutIcon(LutController.createPalette("Cyan", 8), w, h));

		viewer.configureButton(MagentaLutItem, "operation.pseudoColor.magentaLUTLabel", null, null, null, false, true, ImageViewer.getInstance().getActionManager().getAction("imageApplyPseudoColorLut"));
		MagentaLutItem.setIcon(createLutIcon(LutController.createPalette("Magenta", 8), w, h));

		viewer.configureButton(YellowLutItem, "operation.pseudoColor.yellowLUTLabel", null, null, null, false, true, ImageViewer.getInstance().getActionManager().getAction("imageApplyPseudoColorLut"));
		YellowLutItem.setIcon(createLutIcon(LutController.createPalette("Yellow", 8), w, h));

		menu.add(noLutItem);
		menu.add(thermalLutItem);
		menu.add(blackBodyLutItem);
		menu.add(spectralLutItem);
		menu.add(rainbowLutItem);
		menu.add(RedLutItem);
		menu.add(GreenLutItem);
		menu.add(BlueLutItem);
		menu.add(CyanLutItem);
		menu.add(MagentaLutItem);
		menu.add(YellowLutItem);
	}

	/**
	 * Draws a small swatch for a palette given as three byte rows, read as red, green and blue.
	 * The image is first filled with the background colour of a new JRadioButtonMenuItem, so any
	 * pixels left undrawn match the menu. For each column i, the palette entry is j = round(i /
	 * width * (n - 1)). For example, with width 16, n 256 and i 8 this is 127.5 + 0.5, giving 128.
	 */
	private ImageIcon createLutIcon(byte[][] lut, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g2d = img.createGraphics();
		g2d.setColor((new JRadioButtonMenuItem()).getBackground());
		g2d.fillRect(0,0,width,height);
		// n is the number of entries: 256 for the plain gray ramp, otherwise the length of the red
		// row. The green and blue rows are read with the same index.
		int n = 256;
		if (lut != null) {
			n = lut[0].length;
		}
		for (int i = 0; i < width; i++) {
			int j = (int)((double)i / (double)width * (double)(n - 1) + 0.5);
			Color cr = null;
			if (lut == null) {
				cr = new Color(j,j,j);
			} else {
				// Java bytes are signed, so masking with 0xff turns, for example, byte -1 into 255
				// and keeps each Color argument within 0..255.
				cr = new Color(lut[0][j] & 0xff, lut[1][j] & 0xff, lut[2][j] & 0xff);
			}
			/* Upper half: gray reference ramp; lower half: the palette colors. */
			int cg = j / (n / 256);
			g2d.setColor(new Color(cg,cg,cg));
			g2d.drawLine(i, 0, i, height / 2 - 1);

			g2d.setColor(cr);
			// The top line spans rows 0 to height / 2 - 1 and this line starts at height / 2 + 1,
			// so row height / 2 keeps the background fill as a divider (row 8 when height is 16).
			// The end row, height, lies one past the image and is clipped.
			g2d.drawLine(i, height / 2 + 1, i, height);
		}
		return new ImageIcon(img);
	}

	/**
	 * Shared body of autoWindow (mode 1) and invertImage (mode 0). It gathers images by the
	 * contrast scope: 2 collects every study image through fillImages, 1 takes the series' own
	 * image Vector, and 0 wraps only the selected image. When the chosen level has no object, for
	 * example scope 1 with no series, images stays null and nothing changes.
	 */
	private void applyLevelMode(ViewerFrame screenPanel, int mode) {
		// isSelectedPanelReady(true) gates the whole command; when it returns false, no image is
		// touched.
		if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true)) {
			return;
		}

		DicomImage displayedImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

		Series displayedSeries = null;
		Study displayedStudy = null;
		// The series and study are derived from the selected image, so whenever images ends up
		// non-null the selected image was non-null too.
		if (displayedImage != null) {
			displayedSeries = displayedImage.getSeries();
			if (displayedSeries != null) {
				displayedStudy = displayedSeries.getStudy();
			}
		}

		Vector images = null;

		if ((ViewerSettings.getInstance().contrOpsApplyTo == 2) && (displayedStudy != null)) {
			images = new Vector();
			displayedStudy.fillImages(images);

		} else if ((ViewerSettings.getInstance().contrOpsApplyTo == 1) && (displayedSeries != null)) {
			images = displayedSeries.getImages();

		} else if ((ViewerSettings.getInstance().contrOpsApplyTo == 0) && (displayedImage != null)) {
			images = new Vector();
			images.add(displayedImage);
		}

		if (images != null) {
			// One LutController covers the whole list, so auto-window or invert applies to every
			// collected image in a single call.
			LutController lutController = new LutController(images);
			if (mode == 1) {
				lutController.autoWindow();
			} else if (mode == 0) {
				lutController.toggleInvert();
			}

			for (int i = 0; i < images.size(); i++) {
				DicomImage image = (DicomImage) images.elementAt(i);
				image.setModified(true);
				// Sets the window from the display size after the LUT change.
				image.setWindow(image.getDisplayWidth(), image.getDisplayHeight());
			}
		}
	}

	/**
	 * Restores each image's window to its column and row counts for the images chosen by the
	 * contrast scope, using the same selection rules as applyLevelMode. When appliedToAll is false
	 * (resetContrast), a LutController over the same list also removes inverts and resets the LUT.
	 * Unlike applyLevelMode, this method does not flag images as modified.
	 */
	private void resetPosition(ViewerFrame screenPanel, boolean appliedToAll) {
		if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true)) {
			return;
		}

		DicomImage displayedImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

		Series displayedSeries = null;
		Study displayedStudy = null;
		if (displayedImage != null) {
			displayedSeries = displayedImage.getSeries();
			if (displayedSeries != null) {
				displayedStudy = displayedSeries.getStudy();
			}
		}

		Vector images = null;

		if ((ViewerSettings.getInstance().contrOpsApplyTo == 2) && (displayedStudy != null)) {
			images = new Vector();
			displayedStudy.fillImages(images);

		} else if ((ViewerSettings.getInstance().contrOpsApplyTo == 1) && (displayedSeries != null)) {
			images = displayedSeries.getImages();

		} else if ((ViewerSettings.getInstance().contrOpsApplyTo == 0) && (displayedImage != null)) {
			images = new Vector();
			images.add(displayedImage);

		}

		if (images != null) {
			for (int i = 0; i < images.size(); i++) {
				DicomImage image = (DicomImage) images.elementAt(i);
				// The window pair comes straight from the image's size; for example, an image with
				// 512 columns and 256 rows gets setWindow(512, 256).
				image.setWindow(image.getColumns(), image.getRows());
			}
			if (!appliedToAll) {
				LutController lut = new LutController(images);
				lut.removeInverts();
				lut.resetLut();
			}
		}
	}

	/**
	 * Applies or clears a colour palette chosen by its menu label. lutLabel is compared with the
	 * localized text of each pseudo-colour message key to find a palette name. A label that
	 * matches none of them, such as the no-LUT entry, leaves the name empty and resets the LUT
	 * instead. The palette is built once from the first collected image and then applied to the
	 * whole list.
	 */
	public void applyPseudoColorLut(ViewerFrame screenPanel, String lutLabel) {
		if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true)) {
			return;
		}

		ImageDisplayPanel imgDispPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		DicomImage displayedImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

		Series displayedSeries = null;
		Study displayedStudy = null;
		if (displayedImage != null) {
			displayedSeries = displayedImage.getSeries();
			if (displayedSeries != null) {
				displayedStudy = displayedSeries.getStudy();
			}
		}

		// Matching is done on translated text, so it depends on the same Messages lookup the menu
		// used. If two keys translate to the same text, the first matching branch wins.
		String lutName = "";
		if(lutLabel.equals(Messages.getPrimaryLogger().getMessage("operation.pseudoColor.thermalLUTLabel"))) {
			lutName = "Thermal";
		}else if(lutLabel.equals(Messages.getPrimaryLogger().getMessage("operation.pseudoColor.blackBodyLUTLabel"))) {
			lutName = "BlackBody";
		}else if(lutLabel.equals(Messages.getPrimaryLogger().getMessage("operation.pseudoColor.spectralLUTLabel"))) {
			lutName = "Spectral";
		}else if(lutLabel.equals(Messages.getPrimaryLogger().getMessage("operation.pseudoColor.rainbowLUTLabel"))) {
			lutName = "Rainbow";
		}else if(lutLabel.equals(Messages.getPrimaryLogger().getMessage("operation.pseudoColor.redLUTLabel"))) {
			lutName = "Red";
		}else if(lutLabel.equals(Messages.getPrimaryLogger().getMessage("operation.pseudoColor.greenLUTLabel"))) {
			lutName = "Green";
		}else if(lutLabel.equals(Messages.getPrimaryLogger().getMessage("operation.pseudoColor.blueLUTLabel"))) {
			lutName = "Blue";
		}else if(lutLabel.equals(Messages.getPrimaryLogger().getMessage("operation.pseudoColor.cyanLUTLabel"))) {
			lutName = "Cyan";
		}else if(lutLabel.equals(Messages.getPrimaryLogger().getMessage("operation.pseudoColor.magentaLUTLabel"))) {
			lutName = "Magenta";
		}else if(lutLabel.equals(Messages.getPrimaryLogger().getMessage("operation.pseudoColor.yellowLUTLabel"))) {
			lutName = "Yellow";
		}

		Vector images = null;

		// Unlike the other scopes, study scope always creates a Vector. An MPR panel contributes
		// the images shown in its host's three planes (indexes 0 to 2) instead of the study's
		// images, skipping null ones. With no host and no study, the Vector stays empty.
		if ((ViewerSettings.getInstance().contrOpsApplyTo == 2)) {
			images = new Vector();
			if (imgDispPanel instanceof MprDisplayPanel) {
				MprPanel mprHost = ((MprDisplayPanel) imgDispPanel).getHost();
				if (mprHost != null) {
					DicomImage img = mprHost.getPanel(0).getDisplayedImage();
					if (img != null) {
						images.add(img);
					}

					img = mprHost.getPanel(1).getDisplayedImage();
					if (img != null) {
						images.add(img);
					}

					img = mprHost.getPanel(2).getDisplayedImage();
					if (img != null) {
						images.add(img);
					}
				}

			} else if (displayedStudy != null) {
				displayedStudy.fillImages(images);
			}

		} else if ((ViewerSettings.getInstance().contrOpsApplyTo == 1) && (displayedSeries != null)) {
			images = displayedSeries.getImages();

		} else if ((ViewerSettings.getInstance().contrOpsApplyTo == 0) && (displayedImage != null)) {
			images = new Vector();
			images.add(displayedImage);
		}

		if (images != null) {
			LutController lutController = new LutController(images);
			byte[][] lut = null;
			// Building a palette needs both a name and at least one image; otherwise, including
			// the empty-list case, the LUT is reset. When paletteFor returns null, no palette is
			// applied, but the images are still flagged modified below.
			if ((lutName.length() > 0) && (images.size() > 0)) {
				lut = LutController.paletteFor(lutName, (DicomImage) images.get(0));
				if (lut != null) {
					lutController.applyPalette(lut, lutName);
				}
			} else {
				lutController.resetLut();
			}

			for (int i = 0; i < images.size(); i++) {
				DicomImage image = (DicomImage) images.get(i);
				image.setModified(true);
			}
		}
	}

	/**
	 * Mode 1 selects LutController.autoWindow in applyLevelMode; invertImage passes 0, which
	 * selects toggleInvert.
	 */
	public void autoWindow(ViewerFrame screenPanel) {
		applyLevelMode(screenPanel, 1);

	}

	public void invertImage(ViewerFrame screenPanel) {
		applyLevelMode(screenPanel, 0);
	}

	/**
	 * Passing false means that, besides restoring the window, the LUT inverts are removed and the
	 * LUT itself is reset.
	 */
	public void resetContrast(ViewerFrame screenPanel) {
		resetPosition(screenPanel, false);
	}

	/**
	 * Sets the window from a pair dx, dy measured on the selected image and spreads it according
	 * to the contrast scope. For series and study scope the pair is first made independent of the
	 * selected image: actualDx = dx / scale and actualDy = (dy - offset) / scale. Each target
	 * image then maps it back using its own scale and offset. For example, dx 400 and dy 1100 on
	 * an image with scale 2 and offset 100 give 200 and 500, so an image with scale 4 and offset
	 * -50 receives setWindow(800, 1950).
	 */
	public void setWindowValues(ViewerFrame screenPanel, int dx, int dy) {
		ImageDisplayPanel imagePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (imagePanel == null) {
			return;
		}

		// The method returns without change when no panel is selected or the panel shows no image;
		// isSelectedPanelReady is not consulted here.
		DicomImage img = imagePanel.getDisplayedImage();
		if (img == null) {
			return;
		}

		Series s = null;
		Study study = null;
		s = img.getSeries();
		if (s != null) {
			study = s.getStudy();
		}

		/* Offsets in image coordinates, independent of the display scale. */
		double actualDx = (double) dx / img.getWindowScale();
		double actualDy = ((double) dy - (double) img.getWindowOffset()) / img.getWindowScale();

		if (ViewerSettings.getInstance().contrOpsApplyTo == 2) {
			// At study scope, an MPR panel updates only the three planes of its host, skipping
			// planes that have no image.
			if (imagePanel instanceof MprDisplayPanel) {
				MprPanel mpr = ((MprDisplayPanel) imagePanel).getHost();
				if (mpr != null) {
					DicomImage curImg = mpr.getPanel(0).getDisplayedImage();
					if (curImg != null) {
						curImg.setWindow((int) Math.round(actualDx * (double) curImg.getWindowScale()), (int) Math.round(actualDy * (double) curImg.getWindowScale() + (double) curImg.getWindowOffset()));
						curImg.setModified(true);
					}

					curImg = mpr.getPanel(1).getDisplayedImage();
					if (curImg != null) {
						curImg.setWindow((int) Math.round(actualDx * (double) curImg.getWindowScale()), (int) Math.round(actualDy * (double) curImg.getWindowScale() + (double) curImg.getWindowOffset()));
						curImg.setModified(true);
					}

					curImg = mpr.getPanel(2).getDisplayedImage();
					if (curImg != null) {
						curImg.setWindow((int) Math.round(actualDx * (double) curImg.getWindowScale()), (int) Math.round(actualDy * (double) curImg.getWindowScale() + (double) curImg.getWindowOffset()));
						curImg.setModified(true);
					}
				}
			} else if (study != null) {
				// Other panels at study scope visit every series of the study and every image by
				// index, so each study image is converted and flagged modified.
				ArrayList seriesList = study.getSeriesList();
				for (int i = 0; i < seriesList.size(); i++) {
					Series ss = (Series) seriesList.get(i);
					for (int j = 0; j < ss.getImageCount(); j++) {
						DicomImage curImg = ss.getImage(j);
						curImg.setWindow((int) Math.round(actualDx * (double) curImg.getWindowScale()), (int) Math.round(actualDy * (double) curImg.getWindowScale() + (double) curImg.getWindowOffset()));
						curImg.setModified(true);
					}
				}
			}
		} else if (ViewerSettings.getInstance().contrOpsApplyTo == 1) {
			// The selected image belongs to its own series, so it is rewritten too; its own scale
			// and offset turn the pair back into dx and dy, up to rounding.
			if (s != null) {
				for (int j = 0; j < s.getImageCount(); j++) {
					DicomImage curImg = s.getImage(j);
					curImg.setWindow((int) Math.round(actualDx * (double) curImg.getWindowScale()), (int) Math.round(actualDy * (double) curImg.getWindowScale() + (double) curImg.getWindowOffset()));
					curImg.setModified(true);
				}
			}
		} else if (ViewerSettings.getInstance().contrOpsApplyTo == 0) {
			if (img != null) {
				// At image scope the raw pair is used as given, with no scale or offset
				// conversion.
				img.setWindow(dx, dy);
				img.setModified(true);
			}
		}
	}

	/**
	 * 2D panels go through applyTransform code 5, which calls rotate270 (a transpose turns
	 * clockwise, so 270 is a quarter turn counter-clockwise). MPR panels rotate the active plane
	 * by -90 degrees.
	 */
	public void rotateCounterClockwise(ViewerFrame screenPanel) {
		ImageDisplayPanel imagePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		// Only ImageDisplayPanel2 and ImagePanel take the 2D path. Any other panel type, or no
		// selection at all, leads to no action.
		if ((imagePanel instanceof ImageDisplayPanel2) || (imagePanel instanceof ImagePanel)) {
			applyTransform(screenPanel, 5);

		} else if (imagePanel instanceof MprDisplayPanel) {
			((MprDisplayPanel) imagePanel).getHost().getImagePanel().getImageRenderer().rotatePlaneAroundNormal(((MprDisplayPanel) imagePanel).getImageIndex(), (-90.0d), true);
		}
	}

	/**
	 * 2D panels use code 4, which calls rotate90. MPR panels rotate by +90 degrees.
	 */
	public void rotateClockwise(ViewerFrame screenPanel) {
		ImageDisplayPanel imagePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if ((imagePanel instanceof ImageDisplayPanel2) || (imagePanel instanceof ImagePanel)) {
			applyTransform(screenPanel, 4);

		} else if (imagePanel instanceof MprDisplayPanel) {
			((MprDisplayPanel) imagePanel).getHost().getImagePanel().getImageRenderer().rotatePlaneAroundNormal(((MprDisplayPanel) imagePanel).getImageIndex(), (90.0d), true);
		}
	}

	/**
	 * 2D panels use transform code 2, which is flipHorizontal in applyTransform. MPR panels flip
	 * the plane selected by the panel's image index with flipPlaneAroundVector1.
	 */
	public void flipHorizontal(ViewerFrame screenPanel) {
		ImageDisplayPanel imagePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if ((imagePanel instanceof ImageDisplayPanel2) || (imagePanel instanceof ImagePanel)) {
			applyTransform(screenPanel, 2);

		} else if (imagePanel instanceof MprDisplayPanel) {
			((MprDisplayPanel) imagePanel).getHost().getImagePanel().getImageRenderer().flipPlaneAroundVector1(((MprDisplayPanel) imagePanel).getImageIndex(), true);
		}
	}

	/**
	 * Uses the same dispatch as flipHorizontal, with code 3 for 2D panels and
	 * flipPlaneAroundVector2 for MPR panels.
	 */
	public void flipVertical(ViewerFrame screenPanel) {
		ImageDisplayPanel imagePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if ((imagePanel instanceof ImageDisplayPanel2) || (imagePanel instanceof ImagePanel)) {
			applyTransform(screenPanel, 3);

		} else if (imagePanel instanceof MprDisplayPanel) {
			((MprDisplayPanel) imagePanel).getHost().getImagePanel().getImageRenderer().flipPlaneAroundVector2(((MprDisplayPanel) imagePanel).getImageIndex(), true);
		}
	}

	/**
	 * Calls applyTransform with code 6 (removeTransposes) without checking the panel type. It
	 * therefore runs, subject to the ready check, even for MPR panels, which the flip and rotate
	 * commands route elsewhere.
	 */
	public void resetGeomTransforms(ViewerFrame screenPanel) {
		applyTransform(screenPanel, 6);
	}

	// actions applied on the active image panel layout
	public void alignImageTopLeft(ViewerFrame screenPanel) {
		// The nine alignImage handlers place the selected panel in a 3 by 3 grid. Rows 0, 1 and 2
		// mean top, center and bottom; columns 0, 1 and 2 mean left, center and right. Each
		// handler does nothing when no panel is selected.
		ImageDisplayPanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (invokingPanel != null) {
			invokingPanel.setLayoutRow(0);
			invokingPanel.setLayoutColumn(0);
		}
	}

	public void alignImageTopCenter(ViewerFrame screenPanel) {
		ImageDisplayPanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (invokingPanel != null) {
			invokingPanel.setLayoutRow(0);
			invokingPanel.setLayoutColumn(1);
		}
	}

	public void alignImageTopRight(ViewerFrame screenPanel) {
		ImageDisplayPanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (invokingPanel != null) {
			invokingPanel.setLayoutRow(0);
			invokingPanel.setLayoutColumn(2);
		}
	}

	public void alignImageCenterLeft(ViewerFrame screenPanel) {
		ImageDisplayPanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (invokingPanel != null) {
			invokingPanel.setLayoutRow(1);
			invokingPanel.setLayoutColumn(0);
		}
	}

	public void alignImageCenterCenter(ViewerFrame screenPanel) {
		ImageDisplayPanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (invokingPanel != null) {
			invokingPanel.setLayoutRow(1);
			invokingPanel.setLayoutColumn(1);
		}
	}

	public void alignImageCenterRight(ViewerFrame screenPanel) {
		ImageDisplayPanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (invokingPanel != null) {
			invokingPanel.setLayoutRow(1);
			invokingPanel.setLayoutColumn(2);
		}
	}

	public void alignImageBottomLeft(ViewerFrame screenPanel) {
		ImageDisplayPanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (invokingPanel != null) {
			invokingPanel.setLayoutRow(2);
			invokingPanel.setLayoutColumn(0);
		}
	}

	public void alignImageBottomCenter(ViewerFrame screenPanel) {
		ImageDisplayPanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (invokingPanel != null) {
			invokingPanel.setLayoutRow(2);
			invokingPanel.setLayoutColumn(1);
		}
	}

	public void alignImageBottomRight(ViewerFrame screenPanel) {
		ImageDisplayPanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (invokingPanel != null) {
			invokingPanel.setLayoutRow(2);
			invokingPanel.setLayoutColumn(2);
		}
	}

	// actions applied on multi panel layout
	public void alignSeriesTopLeft(ViewerFrame screenPanel) {
		// The alignSeries handlers use the same 3 by 3 codes but act on the selected study panel's
		// offsets: Y holds the row and X the column. For example, bottom-center is setOffsetY(2)
		// followed by setOffsetX(1).
		MultiImagePanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if (invokingPanel != null) {
			invokingPanel.setOffsetY(0);
			invokingPanel.setOffsetX(0);
		}
	}

	public void alignSeriesTopCenter(ViewerFrame screenPanel) {
		MultiImagePanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if (invokingPanel != null) {
			invokingPanel.setOffsetY(0);
			invokingPanel.setOffsetX(1);
		}
	}

	public void alignSeriesTopRight(ViewerFrame screenPanel) {
		MultiImagePanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if (invokingPanel != null) {
			invokingPanel.setOffsetY(0);
			invokingPanel.setOffsetX(2);
		}
	}

	public void alignSeriesCenterLeft(ViewerFrame screenPanel) {
		MultiImagePanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if (invokingPanel != null) {
			invokingPanel.setOffsetY(1);
			invokingPanel.setOffsetX(0);
		}
	}

	public void alignSeriesCenterCenter(ViewerFrame screenPanel) {
		MultiImagePanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if (invokingPanel != null) {
			invokingPanel.setOffsetY(1);
			invokingPanel.setOffsetX(1);
		}
	}

	public void alignSeriesCenterRight(ViewerFrame screenPanel) {
		MultiImagePanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if (invokingPanel != null) {
			invokingPanel.setOffsetY(1);
			invokingPanel.setOffsetX(2);
		}
	}

	public void alignSeriesBottomLeft(ViewerFrame screenPanel) {
		MultiImagePanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if (invokingPanel != null) {
			invokingPanel.setOffsetY(2);
			invokingPanel.setOffsetX(0);
		}
	}

	public void alignSeriesBottomCenter(ViewerFrame screenPanel) {
		MultiImagePanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if (invokingPanel != null) {
			invokingPanel.setOffsetY(2);
			invokingPanel.setOffsetX(1);
		}
	}

	public void alignSeriesBottomRight(ViewerFrame screenPanel) {
		MultiImagePanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if (invokingPanel != null) {
			invokingPanel.setOffsetY(2);
			invokingPanel.setOffsetX(2);
		}
	}

	/**
	 * The effect depends on the active panel type. ImageDisplayPanel2 sets the display mode using
	 * the zoom scope. ImagePanel refits the image. The MPR types act on their host or
	 * session with argument 1.
	 */
	public void zoomToFit(ViewerFrame screenPanel) {
		ImageDisplayPanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (invokingPanel == null) {
			return;
		}
		if (invokingPanel instanceof ImageDisplayPanel2) {
			// For ImageDisplayPanel2 the change goes to the selected series panel rather than the
			// image panel, with zoomOpsApplyTo passed as the scope. If no series panel is
			// selected, nothing changes.
			DisplayItem item = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
			if (item == null) {
				return;
			}
			item.setDisplayMode(ViewerSettings.getInstance().zoomOpsApplyTo);

		} else if (invokingPanel instanceof ImagePanel) {
			invokingPanel.refitImage();

		} else if (invokingPanel instanceof MprDisplayPanel) {
			MprPanel host = ((MprDisplayPanel) invokingPanel).getHost();
			if (host == null) {
				return;
			}
			host.startPlayback(1);
		}
	}

	/**
	 * Resets zoom using the same three-way dispatch as zoomToFit: setViewMode with the zoom scope
	 * for ImageDisplayPanel2, zoomOut for ImagePanel, and resetPanels(1) on the MPR host. Other
	 * panel types are ignored.
	 */
	public void zoomReset(ViewerFrame screenPanel) {
		ImageDisplayPanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (invokingPanel == null) {
			return;
		}
		if (invokingPanel instanceof ImageDisplayPanel2) {
			DisplayItem item = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
			if (item == null) {
				return;
			}
			item.setViewMode(ViewerSettings.getInstance().zoomOpsApplyTo);

		} else if (invokingPanel instanceof ImagePanel) {
			invokingPanel.zoomOut();

		} else if (invokingPanel instanceof MprDisplayPanel) {
			MprPanel host = ((MprDisplayPanel) invokingPanel).getHost();
			if (host == null) {
				return;
			}
			host.resetPanels(1);
		}
	}

	/**
	 * The true argument is passed to each panel type's own call. For ImagePanel that
	 * call is zoomByStep(true).
	 */
	public void zoomIn(ViewerFrame screenPanel) {
		ImageDisplayPanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (invokingPanel == null) {
			return;
		}
		if (invokingPanel instanceof ImageDisplayPanel2) {
			DisplayItem item = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
			if (item == null) {
				return;
			}
			item.setFlag(true, ViewerSettings.getInstance().zoomOpsApplyTo);

		} else if (invokingPanel instanceof ImagePanel) {
			invokingPanel.zoomByStep(true);

		} else if (invokingPanel instanceof MprDisplayPanel) {
			MprPanel host = ((MprDisplayPanel) invokingPanel).getHost();
			if (host == null) {
				return;
			}
			host.applyFlagToPanels(true, 1);
		}
	}

	/**
	 * Same calls as zoomIn, with false.
	 */
	public void zoomOut(ViewerFrame screenPanel) {
		ImageDisplayPanel invokingPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (invokingPanel == null) {
			return;
		}
		if (invokingPanel instanceof ImageDisplayPanel2) {
			DisplayItem item = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
			if (item == null) {
				return;
			}
			item.setFlag(false, ViewerSettings.getInstance().zoomOpsApplyTo);

		} else if (invokingPanel instanceof ImagePanel) {
			invokingPanel.zoomByStep(false);

		} else if (invokingPanel instanceof MprDisplayPanel) {
			MprPanel host = ((MprDisplayPanel) invokingPanel).getHost();
			if (host == null) {
				return;
			}
			host.applyFlagToPanels(false, 1);
		}
	}

	/**
	 * Each filter command forwards a fixed code to applyFilterInternal: 7 sharpen, 8 soften
	 * (applyBlur), 9 unsharp mask, 10 and 11 Sobel horizontal and vertical, 12 and 13 Prewitt
	 * horizontal and vertical, and 14 remove filters. The codes are defined only by the branches
	 * there, so both sides must change together.
	 */
	public void sharpen(ViewerFrame screenPanel) {
		applyFilterInternal(screenPanel, 7);
	}

	public void soften(ViewerFrame screenPanel) {
		applyFilterInternal(screenPanel, 8);
	}

	public void unsharpMask(ViewerFrame screenPanel) {
		applyFilterInternal(screenPanel, 9);
	}

	public void sobelVertical(ViewerFrame screenPanel) {
		applyFilterInternal(screenPanel, 11);
	}

	public void sobelHorizontal(ViewerFrame screenPanel) {
		applyFilterInternal(screenPanel, 10);
	}

	public void prewittVertical(ViewerFrame screenPanel) {
		applyFilterInternal(screenPanel, 13);
	}

	public void prewittHorizontal(ViewerFrame screenPanel) {
		applyFilterInternal(screenPanel, 12);
	}

	public void resetEnhancements(ViewerFrame screenPanel) {
		applyFilterInternal(screenPanel, 14);
	}

	/**
	 * Scope codes for resetByScope are 15 for the selected image, 16 for its series panel and 17
	 * for the study.
	 */
	public void resetSelImage(ViewerFrame screenPanel) {
		resetByScope(screenPanel, 15);
	}

	public void resetSelSeries(ViewerFrame screenPanel) {
		resetByScope(screenPanel, 16);
	}

	public void resetSelStudy(ViewerFrame screenPanel) {
		resetByScope(screenPanel, 17);
	}

	/**
	 * Flips the image's disk-backed state by passing the negation of isDiskBacked() to
	 * setDiskFlag. Nothing happens when no image is selected.
	 */
	public void toggleKeyImageOnSelImage(ViewerFrame screenPanel) {
		DicomImage img = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		if (img == null) {
			return;
		}
		img.setDiskFlag(!img.isDiskBacked());
	}

	/**
	 * The new value comes from the selected image alone and is written to every image of its
	 * series, so a series with mixed flags ends up uniform. For example, if the selected image is
	 * not disk-backed, every image gets true.
	 */
	public void toggleKeyImageOnSelSeries(ViewerFrame screenPanel) {
		DicomImage img = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		if (img == null) {
			return;
		}
		boolean flag = !img.isDiskBacked();
		Vector images = img.getSeries().getImages();
		for (int i = 0; i < images.size(); i++) {
			((DicomImage) images.elementAt(i)).setDiskFlag(flag);
		}
	}

	/**
	 * Enables sync on the selected series panel, and returns without change when none is selected.
	 */
	public void viewKeyImagesOfSelStudy(ViewerFrame screenPanel) {
		DisplayItem item = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
		if (item == null) {
			return;
		}
		item.setSyncEnabled(true);
	}

	/**
	 * These are three independent, ungrouped check items, so the current, first-and-last and all
	 * reference-line toggles can be on at the same time.
	 */
	public void addRefLineMenuItems(JMenu menu) {
		JCheckBoxMenuItem toggleCurrentRefLineItem = new JCheckBoxMenuItem();
		JCheckBoxMenuItem toggleFirstAndLastRefLinesItem = new JCheckBoxMenuItem();
		JCheckBoxMenuItem toggleAllRefLinesItem = new JCheckBoxMenuItem();

		/* Configure buttons. */
		toggleCurrentRefLineItem.setAction(viewer.getActionManager().getAction("imageToggleCurRefLine"));
		toggleFirstAndLastRefLinesItem.setAction(viewer.getActionManager().getAction("imageToggleFirstLastRefLines"));
		toggleAllRefLinesItem.setAction(viewer.getActionManager().getAction("imageToggleAllRefLines"));

		menu.add(toggleCurrentRefLineItem);
		menu.add(toggleFirstAndLastRefLinesItem);
		menu.add(toggleAllRefLinesItem);

	}

	/**
	 * Builds the overlay menu: six independent toggles, then a grid-step submenu whose four radio
	 * items share one ButtonGroup, then a separator. Only when DemoLicense.hasFeature(131072)
	 * holds does it also add the CADSR marker toggle and its options submenu. Everything is added
	 * at the end, so the conditional items always come after the separator.
	 */
	public void addOverlayMenu(JMenu overlayMenu) {
        JCheckBoxMenuItem imageToggleStackWidgetButton = new JCheckBoxMenuItem(viewer.getActionManager().getAction("imageToggleStackWidget"));
        JCheckBoxMenuItem imageToggleAnnotationsButton = new JCheckBoxMenuItem(viewer.getActionManager().getAction("imageToggleAnnotations"));
        JCheckBoxMenuItem imageToggleOrientMarkersButton = new JCheckBoxMenuItem(viewer.getActionManager().getAction("imageToggleOrientMarkers"));
        JCheckBoxMenuItem imageToggleRulersButton = new JCheckBoxMenuItem(viewer.getActionManager().getAction("imageToggleRulers"));
        JCheckBoxMenuItem imageToggleGridButton = new JCheckBoxMenuItem(viewer.getActionManager().getAction("imageToggleGrid"));
        JCheckBoxMenuItem imageToggleTomoMiniScoutWidgetButton = new JCheckBoxMenuItem(viewer.getActionManager().getAction("imageToggleTomoMiniScoutWidget"));

        JMenu imageGridOptionsButton = new JMenu(viewer.getActionManager().getAction("imageGridOptions"));
        JRadioButtonMenuItem imageGridStep1CmButton = new JRadioButtonMenuItem(viewer.getActionManager().getAction("imageGridStep1Cm"));
        JRadioButtonMenuItem imageGridStep2CmButton = new JRadioButtonMenuItem(viewer.getActionManager().getAction("imageGridStep2Cm"));
        JRadioButtonMenuItem imageGridStep5CmButton = new JRadioButtonMenuItem(viewer.getActionManager().getAction("imageGridStep5Cm"));
        JRadioButtonMenuItem imageGridStep10CmButton = new JRadioButtonMenuItem(viewer.getActionManager().getAction("imageGridStep10Cm"));

        ButtonGroup imageGridStepButtons = new ButtonGroup();
        imageGridStepButtons.add(imageGridStep1CmButton);
        imageGridStepButtons.add(imageGridStep2CmButton);
        imageGridStepButtons.add(imageGridStep5CmButton);
        imageGridStepButtons.add(imageGridStep10CmButton);

        imageGridOptionsButton.add(imageGridStep1CmButton);
        imageGridOptionsButton.add(imageGridStep2CmButton);
        imageGridOptionsButton.add(imageGridStep5CmButton);
        imageGridOptionsButton.add(imageGridStep10CmButton);

        // Without the licensed feature these stay null, and the null checks at the end keep them
        // out of the menu.
        JCheckBoxMenuItem imageToggleCADSRMarkersButton = null;
        JMenu imageCADSRMarkersOptionsButton = null;

        if(DemoLicense.hasFeature(131072)) {
            imageToggleCADSRMarkersButton = new JCheckBoxMenuItem(viewer.getActionManager().getAction("imageToggleCADSRMarkers"));
            imageCADSRMarkersOptionsButton = new JMenu(viewer.getActionManager().getAction("imageCADSRMarkersOptions"));
            JRadioButtonMenuItem imageCADSRMarkersSetDrawCentersOnlyButton = new JRadioButtonMenuItem(viewer.getActionManager().getAction("imageCADSRMarkersSetDrawCentersOnly"));
            JRadioButtonMenuItem imageCADSRMarkersSetDrawContoursOnlyButton = new JRadioButtonMenuItem(viewer.getActionManager().getAction("imageCADSRMarkersSetDrawContoursOnly"));
            JRadioButtonMenuItem imageCADSRMarkersSetDrawCentersAndContoursButton = new JRadioButtonMenuItem(viewer.getActionManager().getAction("imageCADSRSetDrawCentersAndContours"));
            JCheckBoxMenuItem imageCADSRMarkersToggleDrawLegendButton  = new JCheckBoxMenuItem(viewer.getActionManager().getAction("imageToggleCADSRMarkersDrawLegend"));

            // The three drawing-style radio items are mutually exclusive; the legend toggle is a
            // separate check item placed after a separator.
            ButtonGroup imageCADSRTelomereStyleButtons = new ButtonGroup();
            imageCADSRTelomereStyleButtons.add(imageCADSRMarkersSetDrawCentersOnlyButton);
            imageCADSRTelomereStyleButtons.add(imageCADSRMarkersSetDrawContoursOnlyButton);
            imageCADSRTelomereStyleButtons.add(imageCADSRMarkersSetDrawCentersAndContoursButton);

            imageCADSRMarkersOptionsButton.add(imageCADSRMarkersSetDrawCentersOnlyButton);
            imageCADSRMarkersOptionsButton.add(imageCADSRMarkersSetDrawContoursOnlyButton);
            imageCADSRMarkersOptionsButton.add(imageCADSRMarkersSetDrawCentersAndContoursButton);

            imageCADSRMarkersOptionsButton.addSeparator();
            imageCADSRMarkersOptionsButton.add(imageCADSRMarkersToggleDrawLegendButton);
            // The options submenu is enabled according to the toggle's selected state at the
            // moment the menu is built; nothing here updates it when the toggle changes later.
            imageCADSRMarkersOptionsButton.setEnabled(imageToggleCADSRMarkersButton.isSelected());
        }

        overlayMenu.add(imageToggleStackWidgetButton);
        overlayMenu.add(imageToggleAnnotationsButton);
        overlayMenu.add(imageToggleOrientMarkersButton);
        overlayMenu.add(imageToggleRulersButton);
        overlayMenu.add(imageToggleGridButton);
        overlayMenu.add(imageToggleTomoMiniScoutWidgetButton);
        overlayMenu.add(imageGridOptionsButton);
        overlayMenu.addSeparator();
        if(imageToggleCADSRMarkersButton != null) {overlayMenu.add(imageToggleCADSRMarkersButton);}
        if(imageCADSRMarkersOptionsButton != null) {overlayMenu.add(imageCADSRMarkersOptionsButton);}
	}

	/** Shows the information dialog for the given screen panel. */
	public void showDicomInfo(ViewerFrame screenPanel, Component opener) {
		ImageInfoDialog dialog = new ImageInfoDialog(viewer, screenPanel);
		dialog.setVisible(true);
		dialog.setLocationRelativeTo(opener);
	}

	/**
	 * Moves the active flag from the first active overlay item that has a successor to that
	 * successor, then stops. If the only active item is the last one, or none is active, nothing
	 * changes. For example, with items A, B, C and B active, B becomes inactive and C becomes
	 * active.
	 */
	public void selectNextAnnotation(ViewerFrame screenPanel) {
		screenPanel.getImagePanel();
		DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		if (image != null) {
			boolean foundSelected  = false;
			Vector shapes = image.getOverlayItems();
			int i;
			for (i = 0; i < shapes.size(); i++) {
				EditTool shape = (EditTool) shapes.elementAt(i);
				if (shape.isActive() && i < shapes.size() - 1) {
					EditTool sel = (EditTool) shapes.elementAt(i + 1);
					shape.setActive(false);
					sel.setActive(true);
					foundSelected = true;
					return;
				}
			}
		}
	}

	/**
	 * Mirrors selectNextAnnotation: the first active item past index 0 hands the active flag to
	 * its predecessor. When only the first item is active, nothing moves.
	 */
	public void selectPrevAnnotation(ViewerFrame screenPanel) {
		screenPanel.getImagePanel();
		DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		if (image != null) {
			boolean foundSelected = false;
			Vector shapes = image.getOverlayItems();
			int i;
			for (i = 0; i < shapes.size(); i++) {
				EditTool shape = (EditTool) shapes.elementAt(i);
				if (shape.isActive() && i > 0) {
					EditTool sel = (EditTool) shapes.elementAt(i - 1);
					shape.setActive(false);
					sel.setActive(true);
					foundSelected = true;
					return;
				}
			}
		}
	}

	/**
	 * Turns the last active overlay item on the selected image back into an editable shape when it
	 * is a DistAnglesTool. The overlay list is scanned from the end, so the most recently added
	 * active item wins. A warning is shown when the panel already holds an overlay, when the
	 * active item has the wrong type, or when no item is active.
	 */
	public void addSegmMeasDistAndAngles(ViewerFrame screenPanel) {
		ImageDisplayPanel imagePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		DicomImage image = null;
		if (imagePanel != null) {
			image = imagePanel.getDisplayedImage();
			// A non-null panel overlay makes the command stop with a warning instead of replacing
			// that overlay.
			if (imagePanel.getOverlay() != null) {
				SwingUtils.showInfoDialog(screenPanel, Messages.getPrimaryLogger().getMessage("tool.MeasDistAndAngles.editShape.curShapeNotNull"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		if (image != null) {
			Vector shapes = image.getOverlayItems();
			if (shapes != null) {
				for (int i = shapes.size() - 1; i >= 0; i--) {
					EditTool shape = (EditTool) shapes.elementAt(i);
					if (shape.isActive()) {
						if (shape instanceof DistAnglesTool) {
							Tool t = ImageViewer.getInstance().getWindowManager().getCurrentTool();
							if (t instanceof InteractionTool) {
								((DistAnglesTool) shape).setSegmentCount(ViewerSettings.getInstance().getMeasDistAndAnglesNumOfSegm());
								// The shape is handed over only when the current tool is an
								// InteractionTool. Its segment count comes from the settings; it
								// is then removed from the image's tool list, disabled, and made
								// both the panel overlay and the tool's current shape. With any
								// other tool active, the method returns with no change and no
								// message.
								image.removeTool(shape);
								shape.setEnabled(false);
								imagePanel.setOverlay(shape);
								((InteractionTool) t).setCurrentShape(shape);
							}
						} else {
							SwingUtils.showInfoDialog(screenPanel, Messages.getPrimaryLogger().getMessage("tool.MeasDistAndAngles.editShape.incorrectShapeType"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
						}
						return;
					}
				}
			}
		}

		SwingUtils.showInfoDialog(screenPanel, Messages.getPrimaryLogger().getMessage("tool.MeasDistAndAngles.editShape.noShapeSel"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Uses the same selection and warnings as addSegmMeasDistAndAngles, but the active
	 * DistAnglesTool stays on the image. Its segment count is set from the settings and its
	 * distances are recomputed in place.
	 */
	public void removeLastSegmMeasDistAndAngles(ViewerFrame screenPanel) {
		ImageDisplayPanel imagePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		DicomImage image = null;
		if (imagePanel != null) {
			image = imagePanel.getDisplayedImage();
			if (imagePanel.getOverlay() != null) {
				SwingUtils.showInfoDialog(screenPanel, Messages.getPrimaryLogger().getMessage("tool.MeasDistAndAngles.editShape.curShapeNotNull"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		if (image != null) {
			Vector shapes = image.getOverlayItems();
			if (shapes != null) {
				for (int i = shapes.size() - 1; i >= 0; i--) {
					EditTool shape = (EditTool) shapes.elementAt(i);
					if (shape.isActive()) {

						if (shape instanceof DistAnglesTool) {
							((DistAnglesTool) shape).setSegmentCount(ViewerSettings.getInstance().getMeasDistAndAnglesNumOfSegm());
							((DistAnglesTool) shape).computeDistances();
						} else {
							SwingUtils.showInfoDialog(screenPanel, Messages.getPrimaryLogger().getMessage("tool.MeasDistAndAngles.editShape.incorrectShapeType"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
						}

						return;
					}
				}
			}
		}

		SwingUtils.showInfoDialog(screenPanel, Messages.getPrimaryLogger().getMessage("tool.MeasDistAndAngles.editShape.noShapeSel"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Computes a ratio from two horizontal distance measurements (orientation 1) on the selected
	 * image. With exactly two, the shorter one is d1 and the longer d2; with fewer, a warning is
	 * shown. With more, two dialog loops let the user step through the candidates and confirm d1
	 * and then d2. The result dialog shows both lengths in the startup unit and d1 / d2 as a
	 * percentage with one decimal.
	 */
	public void measureCtrOnSelImage(ViewerFrame screenPanel) {
		ImageDisplayPanel imagePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		DicomImage image = null;
		if (imagePanel != null) {
			image = imagePanel.getDisplayedImage();
		}

		ArrayList hDistances = new ArrayList();
		MeasureHvDistance d1 = null;
		MeasureHvDistance d2 = null;

		/* Collect the horizontal distance measurements (orientation 1). */
		if (image != null) {
			Vector shapes = image.getOverlayItems();
			if (shapes != null) {
				for (int i = 0; i < shapes.size(); i++) {
					EditTool shape = (EditTool) shapes.elementAt(i);
					if (shape instanceof MeasureHvDistance) {
						if (((MeasureHvDistance) shape).getOrientation() == 1) {
							hDistances.add((MeasureHvDistance) shape);
						}
					}
				}
			}
		}

		// On a tie the else branch runs, so equal lengths make the second collected measurement
		// d1.
		if (hDistances.size() == 2) {
			if (((MeasureHvDistance) hDistances.get(0)).getScaledDistance() < ((MeasureHvDistance) hDistances.get(1)).getScaledDistance()) {
				d1 = (MeasureHvDistance) hDistances.get(0);
				d2 = (MeasureHvDistance) hDistances.get(1);
			} else {
				d1 = (MeasureHvDistance) hDistances.get(1);
				d2 = (MeasureHvDistance) hDistances.get(0);
			}
		} else if (hDistances.size() < 2) {
			SwingUtils.showInfoDialog(screenPanel, Messages.getPrimaryLogger().getMessage("tool.MeasHVDistance.measureCTRTooFewHDists"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
			return;
		} else {
			// ask user for D1
			String[] options = {Messages.getPrimaryLogger().getMessage("tool.MeasHVDistance.measureCTRSelCurAnnot"), Messages.getPrimaryLogger().getMessage("tool.MeasHVDistance.measureCTRSelNextAnnot"), Messages.getPrimaryLogger().getMessage("frame.generic.cancelCaption")};
			// The dialog result is compared by identity with these option Strings, so only one of
			// these exact instances counts as OK or Next. Every tool is then deactivated so that a
			// single candidate can be highlighted.
			image.deactivateTools();
			Vector shapes = image.getOverlayItems();
			if (shapes != null) {
				// Activates the first horizontal measurement, so the first dialog opens with a
				// candidate already highlighted.
				for (int i = 0; i < shapes.size(); i++) {
					EditTool shape = (EditTool) shapes.elementAt(i);
					if (shape instanceof MeasureHvDistance) {
						if (((MeasureHvDistance) shape).getOrientation() == 1) {
							shape.setActive(true);
							break;
						}
					}
				}
			}
			String msg = Messages.getPrimaryLogger().getMessage("tool.MeasHVDistance.measureCTRTooManyHDists") + "\n" + "\n" + Messages.getPrimaryLogger().getMessage("tool.MeasHVDistance.measureCTRSelCardioSizeAnnot") + "\n";
			Object ret = null;
			boolean hasChosenD1 = false;
			MeasureHvDistance curSelMeas = null;
			// Each pass re-reads the active horizontal measurement, which the Next branch changes.
			// OK accepts whatever is active; if nothing is active, d1 stays null and no result
			// dialog appears.
			while (!hasChosenD1) {
				ret = SwingUtils.showOptionsDialog(screenPanel, msg, Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), options);

				curSelMeas = null;
				int curSelId = -1;
				for (int i = 0; i < shapes.size(); i++) {
					EditTool shape = (EditTool) shapes.elementAt(i);
					if (shape.isActive() && shape instanceof MeasureHvDistance) {
						if (((MeasureHvDistance) shape).getOrientation() == 1) {
							curSelMeas = (MeasureHvDistance) shape;
							curSelId = i;
							break;
						}
					}
				}

				if (ret == options[0]) { // ok
					d1 = curSelMeas;
					hasChosenD1 = true;
				} else if (ret == options[1]) { // next
					// Next activates the first horizontal measurement after the current index, or
					// else wraps around to the first one before it. For example, with horizontal
					// items at indexes 1, 4 and 6 and index 6 active, it wraps to 1. With nothing
					// active (curSelId -1), Next does nothing and the dialog reopens.
					if (shapes != null && curSelId >= 0) {
						EditTool nextSel = null;
						for (int i = curSelId + 1; i < shapes.size(); i++) {
							EditTool o = (EditTool) shapes.elementAt(i);
							if (o instanceof MeasureHvDistance) {
								if (((MeasureHvDistance) o).getOrientation() == 1) {
									nextSel = o;
									image.deactivateTools();
									o.setActive(true);
									break;
								}
							}
						}
						if (nextSel == null) {
							for (int i = 0; i < curSelId; i++) {
								EditTool o = (EditTool) shapes.elementAt(i);
								if (o instanceof MeasureHvDistance) {
									if (((MeasureHvDistance) o).getOrientation() == 1) {
										nextSel = o;
										image.deactivateTools();
										o.setActive(true);
										break;
									}
								}
							}
						}
					}
				} else { // cancel
					// Cancel, or any dialog result that is not one of the first two option
					// objects, ends the command without a result.
					ret = null;
					curSelMeas = null;
					curSelId = -1;
					return;
				}
			}

			// ask user for D2
			image.deactivateTools();
			if (shapes != null) {
				for (int i = 0; i < shapes.size(); i++) {
					EditTool shape = (EditTool) shapes.elementAt(i);
					if (shape instanceof MeasureHvDistance && shape != d1) {
						if (((MeasureHvDistance) shape).getOrientation() == 1) {
							shape.setActive(true);
							break;
						}
					}
				}
			}

			msg = Messages.getPrimaryLogger().getMessage("tool.MeasHVDistance.measureCTRTooManyHDists") + "\n" + "\n" + Messages.getPrimaryLogger().getMessage("tool.MeasHVDistance.measureCTRSelThoracicWidthAnnot") + "\n";

			ret = null;

			boolean hasChosenD2 = false;
			curSelMeas = null;
			while (!hasChosenD2) {

				ret = SwingUtils.showOptionsDialog(screenPanel, msg, Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), options);

				curSelMeas = null;
				int curSelId = -1;
				for (int i = 0; i < shapes.size(); i++) {
					EditTool shape = (EditTool) shapes.elementAt(i);
					if (shape.isActive() && shape instanceof MeasureHvDistance) {
						if (((MeasureHvDistance) shape).getOrientation() == 1) {
							curSelMeas = (MeasureHvDistance) shape;
							curSelId = i;
							break;
						}
					}
				}

				if (ret == options[0]) { // ok
					d2 = curSelMeas;
					hasChosenD2 = true;
				} else if (ret == options[1]) { // next
					if (shapes != null && curSelId >= 0) {
						EditTool nextSel = null;
						for (int i = curSelId + 1; i < shapes.size(); i++) {
							EditTool o = (EditTool) shapes.elementAt(i);
							if (o instanceof MeasureHvDistance) {
								if (((MeasureHvDistance) o).getOrientation() == 1) {
									nextSel = o;
									image.deactivateTools();
									o.setActive(true);
									break;
								}
							}
						}
						if (nextSel == null) {
							for (int i = 0; i < curSelId; i++) {
								EditTool o = (EditTool) shapes.elementAt(i);
								if (o instanceof MeasureHvDistance) {
									if (((MeasureHvDistance) o).getOrientation() == 1) {
										nextSel = o;
										image.deactivateTools();
										o.setActive(true);
										break;
									}
								}
							}
						}
					}
				} else { // cancel
					ret = null;
					curSelMeas = null;
					curSelId = -1;
					return;
				}
			}
		}


		// For example, d1 of 120 and d2 of 300 give 40.0%; in cm the lengths show as 12.0 and
		// 30.0. A length of 254 shows as 10.00 in. When the unit setting is not mm, cm or in, both
		// length strings stay empty while the ratio is still shown.
		if (d1 != null && d2 != null) {
			String strD1 = "";
			String strD2 = "";

			String strRatio = FormatUtil.formatDouble(( d1.getScaledDistance() / d2.getScaledDistance()) * 100.0, 1) + "%";
	      	if (ViewerSettings.getInstance().getMeasUnitOnStartup().equals("mm")) {
	      		strD1 = FormatUtil.formatDouble(d1.getScaledDistance(), 1) + " mm";
	      		strD2 = FormatUtil.formatDouble(d2.getScaledDistance(), 1) + " mm";
	      	} else if (ViewerSettings.getInstance().getMeasUnitOnStartup().equals("cm")) {
	      		strD1 = FormatUtil.formatDouble((d1.getScaledDistance() / 10.0), 1) + " cm";
	      		strD2 = FormatUtil.formatDouble((d2.getScaledDistance() / 10.0), 1) + " cm";
	      	} else if (ViewerSettings.getInstance().getMeasUnitOnStartup().equals("in")) {
	      		strD1 = FormatUtil.formatDouble((d1.getScaledDistance() / 25.4f), 2) + " in";
	      		strD2 = FormatUtil.formatDouble((d2.getScaledDistance() / 25.4f), 2) + " in";
	      	}

	      	SwingUtils.showInfoDialog(screenPanel, String.format(Messages.getPrimaryLogger().getMessage("tool.MeasHVDistance.measureCTRMsg"), strD1, strD2, strRatio), Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Removes every shutter from the selected image only; no series scope is considered.
	 */
	public void resetShutter(ViewerFrame screenPanel) {
		DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		if (image != null) {
			image.removeShuttersAll();
		}
	}

	/**
	 * Removes the study's selected spine label. Unlike the two handlers below, it does not reset
	 * the current tool.
	 */
	public void deleteLastSpineLabel(ViewerFrame screenPanel) {
	    Study study = ImageViewer.getInstance().getDisplayManager().getSelectedStudy();
	    if(study != null) {study.removeSelectedSpineLabel();}
	}

	/**
	 * Removes the selected spine chain from the study and then resets the current tool; when no
	 * chain is selected, neither step runs.
	 */
	public void deleteSelSpineLabelsSeq(ViewerFrame screenPanel) {
	    Study study = ImageViewer.getInstance().getDisplayManager().getSelectedStudy();
	    if(study != null) {
	        SpineChain selectedChain = study.getSelectedSpineLabel();
	        if(selectedChain != null) {
	            study.removeSpineLabel(selectedChain);
	            viewer.getWindowManager().getCurrentTool().reset();
	        }
	    }
	}

	public void deleteAllSpineLabelsSeqs(ViewerFrame screenPanel) {
        Study study = ImageViewer.getInstance().getDisplayManager().getSelectedStudy();
        if(study != null) {
            study.clearSpineLabels();
            viewer.getWindowManager().getCurrentTool().reset();
        }
	}

	/**
	 * The scope comes from isAnnotApplyToWholeSeries. When it is set, removeNonShutterOverlays
	 * runs on every non-null image of the selected image's series; otherwise it runs only on the
	 * selected image.
	 */
	public void deleteAllNonMeasAnnotations(ViewerFrame screenPanel) {
		screenPanel.getImagePanel();
		DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		Series s = (image != null) ? image.getSeries() : null;
		if(ViewerSettings.getInstance().isAnnotApplyToWholeSeries()) {
			if(s != null) {
				Vector images = s.getImages();
				if (images != null) {
					for (int i = 0; i < images.size(); i++) {
						DicomImage img = (DicomImage) images.elementAt(i);
						if (img != null) { img.removeNonShutterOverlays(); }
					}
				}
			}
		} else {
			if (image != null) { image.removeNonShutterOverlays(); }
		}
	}

    /**
     * Clears the calibration of every image in the selected image's series, visiting them by index
     * with getImageCount and getImage.
     */
    public void clearCalibrationOnSelViewSeries(ViewerFrame screenPanel) {
        screenPanel.getImagePanel();
        DicomImage displayedImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
        Series s;
        if (displayedImage != null) {
            s = displayedImage.getSeries();
            if (s != null) {
                for (int i = 0; i < s.getImageCount(); i++) {
                    DicomImage img = s.getImage(i);
                    img.clearCalibration();
                }
            }
        }
    }
	
    public void clearCalibrationOnSelImage(ViewerFrame screenPanel) {
        screenPanel.getImagePanel();
        DicomImage displayedImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
        if (displayedImage != null) {
            displayedImage.clearCalibration();
        }
    }

    /**
     * The scope comes from isApplyToWholeSeriesEnabledOnStartup, a different setting from the one
     * deleteAllNonMeasAnnotations reads, so the two delete commands can act at different scopes.
     */
    public void deleteAllMeasAnnotations(ViewerFrame screenPanel) {
        DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
        Series s = (image != null) ? image.getSeries() : null;
        if (ViewerSettings.getInstance().isApplyToWholeSeriesEnabledOnStartup()) {
            if (s != null) {
                Vector images = s.getImages();
                if (images != null) {
                    for (int i = 0; i < images.size(); i++) {
                        DicomImage img = (DicomImage) images.elementAt(i);
                        if (img != null) { img.removeMeasureOverlays(); }
                    }
                }
            }
        } else {
            if (image != null) { image.removeMeasureOverlays(); }
        }
    }

	/**
	 * A selected spine chain in the panel's study takes precedence: when one is removed, the
	 * image's free overlays are left in place. The current tool is reset in every case, even when
	 * nothing was removed.
	 */
	public void deleteSelectedAnnotationsOnImage(ViewerFrame screenPanel) {
		screenPanel.getImagePanel();
		ImageDisplayPanel imagePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		boolean hasRemovedSpineChain = false;
		if (imagePanel != null) {
		    Study study = imagePanel.getStudy();
		    if(study != null) {
                SpineChain shapeWidget = study.getSelectedSpineLabel();
                if(shapeWidget != null) {
                    study.removeSpineLabel(shapeWidget);
                    hasRemovedSpineChain = true;
                }
		    }
		}
	    DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		if (!hasRemovedSpineChain) {
			if (image != null) { image.removeFreeOverlays(); }
		}
		viewer.getWindowManager().getCurrentTool().reset();
	}

	/**
	 * Follows the same scope rules as applyLevelMode but reads enhanceOpsApplyTo. One
	 * KernelFilters instance runs the filter named by filterIdx over the whole list. Afterwards
	 * each image's enhanced flag is cleared for code 14 and set for every other code.
	 */
	private void applyFilterInternal(ViewerFrame screenPanel, int filterIdx) {
		if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true)) {
			return;
		}

		DicomImage displayedImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

		Series displayedSeries = null;
		Study displayedStudy = null;
		if (displayedImage != null) {
			displayedSeries = displayedImage.getSeries();
			if (displayedSeries != null) {
				displayedStudy = displayedSeries.getStudy();
			}
		}

		Vector images = null;

		if ((ViewerSettings.getInstance().enhanceOpsApplyTo == 2) && (displayedStudy != null)) {
			images = new Vector();
			displayedStudy.fillImages(images);

		} else if ((ViewerSettings.getInstance().enhanceOpsApplyTo == 1) && (displayedSeries != null)) {
			images = displayedSeries.getImages();

		} else if ((ViewerSettings.getInstance().enhanceOpsApplyTo == 0) && (displayedImage != null)) {
			images = new Vector();
			images.add(displayedImage);
		}

		if (images != null) {

			KernelFilters kernelFilters = new KernelFilters(images);
			if (filterIdx == 7) {
				kernelFilters.applySharpen();

			} else if (filterIdx == 8) {
				kernelFilters.applyBlur();

			} else if (filterIdx == 9) {
				kernelFilters.applyUnsharpMask();

			} else if (filterIdx == 10) {
				kernelFilters.applySobelHorizontal();

			} else if (filterIdx == 11) {
				kernelFilters.applySobelVertical();

			} else if (filterIdx == 12) {
				kernelFilters.applyPrewittHorizontal();

			} else if (filterIdx == 13) {
				kernelFilters.applyPrewittVertical();

			} else if (filterIdx == 14) {
				kernelFilters.removeFilters();
			}

			for (int i = 0; i < images.size(); i++) {
				DicomImage image = (DicomImage) images.elementAt(i);
				if(filterIdx == 14) {
					image.setEnhanced(false);
				} else {
					image.setEnhanced(true);
				}
			}
		}
	}

	/**
	 * Applies a flip, a rotation or a transpose reset (codes 2 to 6) to the images chosen by
	 * geomOpsApplyTo. Before the transform, it refreshes the view for that scope: the series panel
	 * for study scope, the study panel for series scope, and the image panel's annotation text for
	 * image scope.
	 */
	private void applyTransform(ViewerFrame screenPanel, int idx) {
		if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true)) {
			return;
		}

		DicomImage displayedImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

		Series displayedSeries = null;
		Study displayedStudy = null;
		if (displayedImage != null) {
			displayedSeries = displayedImage.getSeries();
			if (displayedSeries != null) {
				displayedStudy = displayedSeries.getStudy();
			}
		}

		Vector images = null;

		if ((ViewerSettings.getInstance().geomOpsApplyTo == 2) && (displayedStudy != null)) {
			DisplayItem item = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
			if (item != null) {
				item.refreshView();
			}
			images = new Vector();
			displayedStudy.fillImages(images);

		} else if ((ViewerSettings.getInstance().geomOpsApplyTo == 1) && (displayedSeries != null)) {
			MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
			if (multiPanel != null) {
				multiPanel.redrawPanels();
			}
			images = displayedSeries.getImages();

		} else if ((ViewerSettings.getInstance().geomOpsApplyTo == 0) && (displayedImage != null)) {
			ImageDisplayPanel panel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
			if (panel != null) {
				panel.clearAnnotationText();
			}
			images = new Vector();
			images.add(displayedImage);
		}

		if (images != null) {
			// Orientation labels of the displayed image (index 0 and 3)
			String orLabels[] = DisplaySettings.buildEdgeLabels(displayedImage);
			// The path is chosen from the first character, trimmed, of edge labels 0 and 3 of the
			// selected image; for example, a label "A " gives "A". The selected image is never
			// null here, because every scope that yields a list is derived from it.
			String firstInBlackFilledSlice = "";
			String lastInBlackFilledSlice = "";
			if (orLabels[0] != null && !orLabels[0].isEmpty()) { firstInBlackFilledSlice = orLabels[0].substring(0, 1).trim(); }
			if (orLabels[3] != null && !orLabels[3].isEmpty()) { lastInBlackFilledSlice = orLabels[3].substring(0, 1).trim(); }

			// When both labels exist, the selected image is transformed on its own and its labels
			// are recomputed. ImageTransformer.applyToList then spreads the result to the whole
			// list using the new labels; a one-image list stops after the first step. Without both
			// labels, the transformer is built on the whole list and applies the code to every
			// image directly.
			if (firstInBlackFilledSlice != null && !firstInBlackFilledSlice.isEmpty() && lastInBlackFilledSlice != null && !lastInBlackFilledSlice.isEmpty()) {
				ImageTransformer t = new ImageTransformer(displayedImage);
				if (idx == 2) { t.flipHorizontal(); } else if (idx == 3) { t.flipVertical(); } else if (idx ==  4) { t.rotate90();	} else if (idx ==  5) { t.rotate270(); } else if (idx ==  6) { t.removeTransposes(); }
				if (images.size() > 1) {
					String orLabels2[] = DisplaySettings.buildEdgeLabels(displayedImage);
					String firstInBlackFilledSlice2 = "";
					String lastInBlackFilledSlice2 = "";
					if (orLabels2[0] != null && !orLabels2[0].isEmpty()) { firstInBlackFilledSlice2 = orLabels2[0].substring(0, 1).trim(); }
					if (orLabels2[3] != null && !orLabels2[3].isEmpty()) { lastInBlackFilledSlice2 = orLabels2[3].substring(0, 1).trim(); }
					if (firstInBlackFilledSlice2 != null && !firstInBlackFilledSlice2.isEmpty() && lastInBlackFilledSlice2 != null && !lastInBlackFilledSlice2.isEmpty()) {
						ImageTransformer.applyToList(images, firstInBlackFilledSlice2, lastInBlackFilledSlice2, true);
					}
				}
			} else {
				ImageTransformer t = new ImageTransformer(images);
				if (idx == 2) { t.flipHorizontal(); } else if (idx == 3) { t.flipVertical(); } else if (idx ==  4) { t.rotate90();	} else if (idx ==  5) { t.rotate270(); } else if (idx ==  6) { t.removeTransposes(); }
			}

			// Every image in the list is flagged modified, including on the path where only the
			// selected image was transformed directly.
			for (int i = 0; i < images.size(); i++) {
				DicomImage image = (DicomImage) images.elementAt(i);
				image.setModified(true);
			}
		}
	}

	/**
	 * Study scope (17) acts on the series panel when one is selected: it resets the study's images
	 * and sets display mode 2. Otherwise an ImagePanel is refitted, or each of an MPR host's three
	 * planes is refitted and has its view reset. Series scope (16) and image scope (15) first
	 * require isSelectedPanelReady(true); study scope does not.
	 */
	private void resetByScope(ViewerFrame screenPanel, int scopeIdx) {
		ImageDisplayPanel imagePanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		DicomImage displayedImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

		if (scopeIdx == 17) {
			DisplayItem item = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
			if (item != null) {
				if (item.getStudy() != null) {
					item.getStudy().resetImages();
				}
				item.setDisplayMode(2);
			} else if (imagePanel != null && imagePanel instanceof ImagePanel) {
				imagePanel.refitImage();
			} else if (imagePanel != null && imagePanel instanceof MprDisplayPanel) {
				MprPanel host = ((MprDisplayPanel) imagePanel).getHost();
				for (int i = 0; i < 3; i++) {
					host.getPanel(i).refitImage();
					if (host.getPanel(i).getDisplayedImage() != null) {
						host.getPanel(i).getDisplayedImage().resetView();
					}
				}
			}

		} else if (scopeIdx == 16) {
			if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true)) {
				return;
			}
			MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
			if (multiPanel != null) {
				if (multiPanel.getSeries() != null) {
					multiPanel.getSeries().resetImages();
				}
				multiPanel.resetAllPanels();
			} else if (imagePanel != null && imagePanel instanceof ImagePanel) {
				imagePanel.refitImage();
			} else if (imagePanel != null && imagePanel instanceof MprDisplayPanel) {
				// Series scope on an MPR panel resets only the selected image's view and refits
				// only the selected panel, not the other planes.
				displayedImage.resetView();
				imagePanel.refitImage();
			}

		} else if (scopeIdx == 15) {
			if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true)) {
				return;
			}
			displayedImage.resetView();
			imagePanel.refitImage();
		}
	}


	/**
	 * Starts volume rendering for the selected image's series. If the series has a flagged image,
	 * the user is asked to confirm first. It then loads the VTK native libraries and asks VTK's
	 * Java object manager to collect. It builds two always-on-top progress dialogs and passes
	 * them, with the series and screen panel, to a VolumeCheckTaskImage that runs on a new thread,
	 * so the calling thread returns at once.
	 */
	public void performVolumeRendering(final ViewerFrame screenPanel) {
		DicomImage active = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		if (active == null) {
			return;
		}

		final Series srcSeries = active.getSeries();
		if (srcSeries == null) {
			return;
		}

		if (srcSeries.hasFlaggedImage()) {
			// Only NO_OPTION stops the command; any other result from the dialog lets it continue.
			int choice = SwingUtils.showYesNoDialog(screenPanel, Messages.getPrimaryLogger().getMessage("warn.dlg.seriesTmpLossyImgsMPR.msg"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION);
			if (choice == JOptionPane.NO_OPTION) {
				return;
			}
		}

		// The native libraries are loaded on the calling thread, before the worker thread is
		// created.
		vtkNativeLibrary.LoadAllNativeLibraries();
		vtkObject.JAVA_OBJECT_MANAGER.gc(true);

		// Both dialogs share the same title and message and are not made visible here; the task
		// receives both of them.
		final ProgressDialog progress1 = new ProgressDialog(screenPanel.getWindow(), Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), Messages.getPrimaryLogger().getMessage("mpr.init3DEngine"), false, null);
		progress1.setAlwaysOnTop(true);

		final ProgressDialog progress2 = new ProgressDialog(screenPanel.getWindow(), Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), Messages.getPrimaryLogger().getMessage("mpr.init3DEngine"), false, null);
		progress2.setAlwaysOnTop(true);

		Runnable runnable = new VolumeCheckTaskImage(this, progress1, srcSeries, screenPanel, progress2);
		// The thread is named and set to normal priority. No reference to it is kept, so nothing
		// here waits for it or stops it.
		Thread performRootThread = new Thread(runnable, "PerformVolRendRootThread");
		performRootThread.setPriority(Thread.NORM_PRIORITY);
		performRootThread.start();
	}

	/**
	 * Follows the same steps as performVolumeRendering, but the series goes to a
	 * VolumeCheckTaskProgress on a thread named PerformMPRRootThread.
	 */
	public void performMpr(final ViewerFrame screenPanel) {
		DicomImage active = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		if (active == null) {
			return;
		}

		final Series srcSeries = active.getSeries();
		if (srcSeries == null) {
			return;
		}

		if (srcSeries.hasFlaggedImage()) {
			int choice = SwingUtils.showYesNoDialog(screenPanel, Messages.getPrimaryLogger().getMessage("warn.dlg.seriesTmpLossyImgsMPR.msg"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION);
			if (choice == JOptionPane.NO_OPTION) {
				return;
			}
		}

		vtkNativeLibrary.LoadAllNativeLibraries();
		vtkObject.JAVA_OBJECT_MANAGER.gc(true);

		final ProgressDialog progress1 = new ProgressDialog(screenPanel.getWindow(), Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), Messages.getPrimaryLogger().getMessage("mpr.init3DEngine"), false, null);
		progress1.setAlwaysOnTop(true);

		final ProgressDialog progress2 = new ProgressDialog(screenPanel.getWindow(), Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), Messages.getPrimaryLogger().getMessage("mpr.init3DEngine"), false, null);
		progress2.setAlwaysOnTop(true);

		Runnable runnable = new VolumeCheckTaskProgress(this, progress1, srcSeries, screenPanel, progress2);
		Thread performRootThread = new Thread(runnable, "PerformMPRRootThread");
		performRootThread.setPriority(Thread.NORM_PRIORITY);
		performRootThread.start();
	}


	/**
	 * Follows the same flow as performMpr, using a VolumeCheckTaskDisplay. The difference is that
	 * for an image whose dataset modality is MG, the source is the series returned by
	 * SeriesFinder.findSeriesGroup. If no such series is found, an error dialog is shown and
	 * nothing starts.
	 */
	public void performAcesoMpr(final ViewerFrame screenPanel) {
		DicomImage active = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		if (active == null) {
			return;
		}

		Series sRef = active.getSeries();
		if (sRef == null) {
			return;
		}

		/* Mammography images are reconstructed from the corresponding series. */
		if (active.getDataset().getModality().equalsIgnoreCase("MG")) {
			Series refSeries = SeriesFinder.findSeriesGroup(active);
			if (refSeries == null) {
				SwingUtils.showInfoDialog(screenPanel, Messages.getPrimaryLogger().getMessage("err.dlg.aceso.correspUSImageNotFound"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			sRef = refSeries;
		}

		final Series srcSeries = sRef;

		if (srcSeries.hasFlaggedImage()) {
			int choice = SwingUtils.showYesNoDialog(screenPanel, Messages.getPrimaryLogger().getMessage("warn.dlg.seriesTmpLossyImgsMPR.msg"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION);
			if (choice == JOptionPane.NO_OPTION) {
				return;
			}
		}

		vtkNativeLibrary.LoadAllNativeLibraries();
		vtkObject.JAVA_OBJECT_MANAGER.gc(true);

		final ProgressDialog progress1 = new ProgressDialog(screenPanel.getWindow(), Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), Messages.getPrimaryLogger().getMessage("mpr.init3DEngine"), false, null);
		progress1.setAlwaysOnTop(true);

		final ProgressDialog progress2 = new ProgressDialog(screenPanel.getWindow(), Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), Messages.getPrimaryLogger().getMessage("mpr.init3DEngine"), false, null);
		progress2.setAlwaysOnTop(true);

		Runnable runnable = new VolumeCheckTaskDisplay(this, progress1, srcSeries, screenPanel, progress2);
		Thread performRootThread = new Thread(runnable, "PerformMPRRootThread");
		performRootThread.setPriority(Thread.NORM_PRIORITY);
		performRootThread.start();
	}


}
