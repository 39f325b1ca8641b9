/*
 * Builds Swing toolbar components from button descriptors and supplies the stock toolbar layouts.
 * createComponent turns one ButtonDescr into a separator, a spacer or a button whose kind is
 * chosen by the BaseAction it looks up, then applyItemProperties lets the descriptor override that
 * button's label, tooltip and icon. The three static layout methods return ToolbarDescr lists of
 * action ids, separators and spacers in the same form createComponent reads. A lazily built shared
 * instance is reached through getInstance, and resetInstance drops it so the following getInstance
 * call builds a new one.
 */
package app.viewer;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.jidesoft.swing.JideToggleButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ToolBarFactory {

	/**
	 * Shared instance created on first getInstance call; the factory keeps no other per-instance
	 * state.
	 */
	private static ToolBarFactory instance = null;	
	/**
	 * Fallback icon shared by every button whose action supplies no icon of its own, so a button
	 * is never left blank.
	 */
	public static final SVGIcon actionIcon = SwingUtils.loadSvgIcon("Action.svg");
	
	static {
		// Runs after the field above is initialised, sizing the fallback icon to a square of the
		// toolbar size, e.g. 24 gives 24x24.
		actionIcon.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
	}
	
	/**
	 * Not synchronized, unlike getInstance; after this call the next getInstance creates a fresh
	 * factory.
	 */
	public static void resetInstance() {
		instance = null;
	}
	
	/**
	 * Synchronized so two threads calling at once cannot each see null and build separate
	 * instances.
	 */
	public static synchronized ToolBarFactory getInstance() {
		if (instance == null) {
			instance = new ToolBarFactory();
		}
		return instance;
	}
	
	/**
	 * Returns null when the action id is unknown to the action manager or the action reports a
	 * button type outside 0 to 4, so callers must handle a null component.
	 */
	public JComponent createComponent(ViewerToolBar viewerToolBar, ButtonDescr toolBarButtonDescr) {
		
		// "separator" and "spacer" ids are matched ignoring case and are handled before any action
		// lookup, so they never need an BaseAction.
		if (toolBarButtonDescr.getActionId().equalsIgnoreCase("separator")) {
			// The separator line runs across the toolbar's flow: a vertical line in a horizontal
			// bar, capped at 2 px wide and 256 px tall, and the reverse in a vertical bar.
			if (viewerToolBar.getOrientation() == JToolBar.HORIZONTAL) {
				JSeparator separator = new JSeparator(JSeparator.VERTICAL);
				separator.setMaximumSize(new Dimension(2, 256));
				return separator;
			} else {
				JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
				separator.setMaximumSize(new Dimension(256, 2));
				return separator;
			}
		}

		// A spacer is an empty JToolBar.Separator gap of half the large button size along the flow
		// direction, e.g. a large button size of 48 leaves a 24 px gap with a 2 px cross size.
		if (toolBarButtonDescr.getActionId().equalsIgnoreCase("spacer")) {
			if (viewerToolBar.getOrientation() == JToolBar.HORIZONTAL) {
				return new JToolBar.Separator(new Dimension(SwingUtils.getLargeButtonSize() / 2, 2));
			} else {
				return new JToolBar.Separator(new Dimension(2, SwingUtils.getLargeButtonSize() / 2));
			}
		}

		// Looks the action up by both id and action command, so one id can map to different
		// actions depending on the command.
		BaseAction actionItem = ImageViewer.getInstance().getActionManager().getAction(toolBarButtonDescr.getActionId(), toolBarButtonDescr.getActionCommand());
		if (actionItem == null)
			return null;
		
		final BaseAction action = actionItem;
		
		// The action decides the widget kind: 0 plain, 1 toggle, 2 dropdown-only, 3 split, 4
		// selectable split; the cases share the same setup steps.
		switch (action.getAssocButtonType()) {
		
            //NORMAL BUTTON
			case 0 : {
				// Overriding getToolTipLocation places the tooltip at x 0 and one and a half
				// toolbar sizes down in button coordinates, e.g. y 36 for a size of 24, so it
				// appears below the button instead of at the cursor.
				JideButton toolBarButton = new JideButton(action) {
					@Override
					public Point getToolTipLocation(MouseEvent event) {
						return new Point(0, (int) (SwingUtils.getToolbarSize() * 1.5));
					}
				};
				toolBarButton.setHorizontalAlignment(SwingConstants.LEADING);
				toolBarButton.setActionCommand(toolBarButtonDescr.getActionCommand());
				toolBarButton.setFocusPainted(false);
				toolBarButton.setMargin(new Insets(3, 3, 3, 3));
				// The button is still created and returned when hidden, so it occupies its place
				// in the toolbar but shows only when the feature is active and its id is not
				// globally disabled.
				toolBarButton.setVisible(action.isFeatureActive() && !KeyBinding.isDisabledGlobally(toolBarButtonDescr.getActionId()));
				// Clearing the text taken from the action leaves an icon-only button; a forced
				// label from the descriptor is applied later and wins.
				toolBarButton.setText("");
				// The fallback icon goes in before applyItemProperties so that a forced icon from
				// the descriptor can still replace it.
				if (toolBarButton.getIcon() == null) toolBarButton.setIcon(actionIcon);
				applyItemProperties(toolBarButton, toolBarButtonDescr);
				return toolBarButton;
			}

			//TOGGLE BUTTON
			case 1 : {
				JideToggleButton toolBarToggleButton = new JideToggleButton(action) {
					@Override
					public Point getToolTipLocation(MouseEvent event) {
						return new Point(0, (int) (SwingUtils.getToolbarSize() * 1.5));
					}
				};
				toolBarToggleButton.setHorizontalAlignment(SwingConstants.LEADING);
				toolBarToggleButton.setActionCommand(toolBarButtonDescr.getActionCommand());
				toolBarToggleButton.setFocusPainted(false);
				toolBarToggleButton.setMargin(new Insets(3, 3, 3, 3));
				// Same visibility rule as the plain button: hidden if the feature is off or the id
				// is disabled globally.
				toolBarToggleButton.setVisible(action.isFeatureActive() && !KeyBinding.isDisabledGlobally(toolBarButtonDescr.getActionId()));
				toolBarToggleButton.setText("");
				if (toolBarToggleButton.getIcon() == null) toolBarToggleButton.setIcon(actionIcon);
				applyItemProperties(toolBarToggleButton, toolBarButtonDescr);
				return toolBarToggleButton;
			}

			//DROPDOWN BUTTON
			case 2 : {
				final JideSplitButton dropdownButton = new JideSplitButton(action) {
					@Override
					public Point getToolTipLocation(MouseEvent event) {
						return new Point(0, (int) (SwingUtils.getToolbarSize() * 1.5));
					}
				};
				dropdownButton.setHorizontalAlignment(SwingConstants.LEADING);
				dropdownButton.setActionCommand(toolBarButtonDescr.getActionCommand());
				dropdownButton.setIconTextGap(0);
				dropdownButton.setHorizontalAlignment(SwingConstants.CENTER);
				// With alwaysDropdown true, clicking any part of the button opens the menu rather
				// than firing the action directly.
				dropdownButton.setAlwaysDropdown(true);
				dropdownButton.setFocusPainted(false);
				dropdownButton.setMargin(new Insets(3, 3, 3, 3));
				// A heavyweight popup is drawn in its own window, so the menu is not hidden behind
				// heavyweight components under the toolbar.
				dropdownButton.getPopupMenu().setLightWeightPopupEnabled(false);
				
				// The menu is filled once here; the listener below forwards each show, hide and
				// cancel to the action together with the button, so the action can react each time
				// the menu opens.
				action.populateDropdownMenu(dropdownButton);
				dropdownButton.addMenuListener(new MenuListener() {
					@Override public void menuSelected(MenuEvent evt) {  action.onDropdownMenuSelected(dropdownButton, evt); }
					@Override public void menuDeselected(MenuEvent evt) { action.onDropdownMenuDeselected(dropdownButton, evt); }
					@Override public void menuCanceled(MenuEvent evt) { action.onDropdownMenuCanceled(dropdownButton, evt); }
				});
				
				dropdownButton.setVisible(action.isFeatureActive() && !KeyBinding.isDisabledGlobally(toolBarButtonDescr.getActionId()));
				dropdownButton.setText("");
				if (dropdownButton.getIcon() == null) dropdownButton.setIcon(actionIcon);
				applyItemProperties(dropdownButton, toolBarButtonDescr);
				return dropdownButton;
			}

			//SPLIT BUTTON
			case 3 : {
				final JideSplitButton dropdownButton = new JideSplitButton(action) {
					@Override
					public Point getToolTipLocation(MouseEvent event) {
						return new Point(0, (int) (SwingUtils.getToolbarSize() * 1.5));
					}
				};
				dropdownButton.setHorizontalAlignment(SwingConstants.LEADING);
				dropdownButton.setActionCommand(toolBarButtonDescr.getActionCommand());
				dropdownButton.setIconTextGap(0);
				dropdownButton.setHorizontalAlignment(SwingConstants.CENTER);
				// Unlike case 2, alwaysDropdown false splits the button: the main area fires the
				// action and only the arrow opens the menu.
				dropdownButton.setAlwaysDropdown(false);
				dropdownButton.setFocusPainted(false);
				dropdownButton.setMargin(new Insets(3, 3, 3, 3));
				dropdownButton.getPopupMenu().setLightWeightPopupEnabled(false);
				
				action.populateDropdownMenu(dropdownButton);
				dropdownButton.addMenuListener(new MenuListener() {
					@Override public void menuSelected(MenuEvent evt) {  action.onDropdownMenuSelected(dropdownButton, evt); }
					@Override public void menuDeselected(MenuEvent evt) { action.onDropdownMenuDeselected(dropdownButton, evt); }
					@Override public void menuCanceled(MenuEvent evt) { action.onDropdownMenuCanceled(dropdownButton, evt); }
				});
				
				dropdownButton.setVisible(action.isFeatureActive() && !KeyBinding.isDisabledGlobally(toolBarButtonDescr.getActionId()));
				dropdownButton.setText("");
				if (dropdownButton.getIcon() == null) dropdownButton.setIcon(actionIcon);
				applyItemProperties(dropdownButton, toolBarButtonDescr);
				return dropdownButton;
			}

			//SELECTABLE SPLIT BUTTON
			case 4 : {
				// Same setup as the split button in case 3, but built on the project's
				// SelectableSplitButton widget.
				final it.drarivo.imageviewer.widgets.SelectableSplitButton dropdownButton = new it.drarivo.imageviewer.widgets.SelectableSplitButton(action) {
					@Override
					public Point getToolTipLocation(MouseEvent event) {
						return new Point(0, (int) (SwingUtils.getToolbarSize() * 1.5));
					}
				};
				dropdownButton.setHorizontalAlignment(SwingConstants.LEADING);
				dropdownButton.setActionCommand(toolBarButtonDescr.getActionCommand());
				dropdownButton.setIconTextGap(0);
				dropdownButton.setHorizontalAlignment(SwingConstants.CENTER);
				dropdownButton.setAlwaysDropdown(false);
				dropdownButton.setFocusPainted(false);
				dropdownButton.setMargin(new Insets(3, 3, 3, 3));
				dropdownButton.getPopupMenu().setLightWeightPopupEnabled(false);
				
				action.populateDropdownMenu(dropdownButton);
				dropdownButton.addMenuListener(new MenuListener() {
					@Override public void menuSelected(MenuEvent evt) {  action.onDropdownMenuSelected(dropdownButton, evt); }
					@Override public void menuDeselected(MenuEvent evt) { action.onDropdownMenuDeselected(dropdownButton, evt); }
					@Override public void menuCanceled(MenuEvent evt) { action.onDropdownMenuCanceled(dropdownButton, evt); }
				});
				
				dropdownButton.setVisible(action.isFeatureActive() && !KeyBinding.isDisabledGlobally(toolBarButtonDescr.getActionId()));
				dropdownButton.setText("");
				if (dropdownButton.getIcon() == null) dropdownButton.setIcon(actionIcon);
				applyItemProperties(dropdownButton, toolBarButtonDescr);
				return dropdownButton;
			}
			
			default : {
				return null;
			}
		}
	}

	
	/**
	 * Each override is applied only when its descriptor value is non-null and non-empty; otherwise
	 * the value already set from the action or the fallback stays.
	 */
	private void applyItemProperties(AbstractButton button, ButtonDescr buttonDescr) {
		
		if ((buttonDescr.getForcedLabel() != null) && (! buttonDescr.getForcedLabel().isEmpty())) {
			button.setText(buttonDescr.getForcedLabel());
		}

		if ((buttonDescr.getForcedTooltip() != null) && (! buttonDescr.getForcedTooltip().isEmpty())) {
			button.setToolTipText(buttonDescr.getForcedTooltip());
		}

		if ((buttonDescr.getForcedIconUrl() != null) && (! buttonDescr.getForcedIconUrl().isEmpty())) {
			try {
				Icon icon = null;
				// The suffix check is case-insensitive, so ICON.SVG is loaded as SVG and resized
				// to the toolbar size, while any other extension goes through ImageIcon.
				if (buttonDescr.getForcedIconUrl().toLowerCase().endsWith(".svg")) {
					// An SVG path is turned into a URI as given and is not resolved against the
					// HTTP base URL.
					icon = SwingUtils.createSvgIcon(new URI(buttonDescr.getForcedIconUrl()));
					SwingUtils.resizeSvgIcon((SVGIcon) icon, SwingUtils.getToolbarSize());
				} else {
					// A relative path is resolved against HttpFetch's base URL, e.g. icons/a.png
					// under that base; an absolute URL in the descriptor replaces the base
					// entirely.
					icon = new ImageIcon(new URL(HttpFetch.getBaseUrl(), buttonDescr.getForcedIconUrl()));
				}
				button.setIcon(icon);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Each group of actions is closed by spacer, separator, spacer, including the last group;
	 * every entry uses an empty action command.
	 */
	public static ToolbarDescr createDefaultToolBarLayout() {
		ToolbarDescr toolBarDescr = new ToolbarDescr();
		
		toolBarDescr.addNewButton("spacer", "");
		toolBarDescr.addNewButton("genericPatientsStudiesShowDialog", "");
		toolBarDescr.addNewButton("genericPatientHistoryShowDockableFrame", "");
		toolBarDescr.addNewButton("spacer", "");
		toolBarDescr.addNewButton("separator", "");
		toolBarDescr.addNewButton("spacer", "");
		
		toolBarDescr.addNewButton("imageToolAssocToLeftMouseBtn", "");
		toolBarDescr.addNewButton("imageToolAssocToMouseWheel", "");
		toolBarDescr.addNewButton("imageToolAssocToRightMouseBtn", "");
		toolBarDescr.addNewButton("spacer", "");
		toolBarDescr.addNewButton("separator", "");
		toolBarDescr.addNewButton("spacer", "");
		
		toolBarDescr.addNewButton("imageReset", "");
		toolBarDescr.addNewButton("imageViewDICOMInfo", "");
		toolBarDescr.addNewButton("spacer", "");
		toolBarDescr.addNewButton("separator", "");
		toolBarDescr.addNewButton("spacer", "");
		
		toolBarDescr.addNewButton("imageZoomIn", "");
		toolBarDescr.addNewButton("imageZoomOut", "");
		toolBarDescr.addNewButton("imageZoomToFit", "");
		toolBarDescr.addNewButton("imageZoomReset", "");
		toolBarDescr.addNewButton("spacer", "");
		toolBarDescr.addNewButton("separator", "");
		toolBarDescr.addNewButton("spacer", "");
		
		toolBarDescr.addNewButton("imageInvert", "");
		toolBarDescr.addNewButton("imageAutoWindow", "");
		toolBarDescr.addNewButton("imagePseudoColor", "");
		toolBarDescr.addNewButton("spacer", "");
		toolBarDescr.addNewButton("separator", "");
		toolBarDescr.addNewButton("spacer", "");
		
		toolBarDescr.addNewButton("imageRotateClockwise", "");
		toolBarDescr.addNewButton("imageRotateCounterClockwise", "");
		toolBarDescr.addNewButton("imageFlipHorizontal", "");
		toolBarDescr.addNewButton("imageFlipVertical", "");
		toolBarDescr.addNewButton("imageToggleKeyImage", "");
		toolBarDescr.addNewButton("imageViewKeyImagesOfSelStudy", "");
		toolBarDescr.addNewButton("imageFilter", "");
		toolBarDescr.addNewButton("spacer", "");
		toolBarDescr.addNewButton("separator", "");
		toolBarDescr.addNewButton("spacer", "");
		
		toolBarDescr.addNewButton("reportingDictate", "");
		toolBarDescr.addNewButton("reportingTranscribe", "");
		toolBarDescr.addNewButton("reportingCreateSR", "");
		toolBarDescr.addNewButton("reportingEditSR", "");
		toolBarDescr.addNewButton("reportingCreateCustomReport", "");
		toolBarDescr.addNewButton("reportingViewReport", "");
		toolBarDescr.addNewButton("reportingViewSR", "");
		toolBarDescr.addNewButton("reportingViewCustomReport", "");
		toolBarDescr.addNewButton("reportingListenToDictatedReport", "");
		toolBarDescr.addNewButton("reportingMarkSelStudyAsVerified", "");
		toolBarDescr.addNewButton("spacer", "");
		toolBarDescr.addNewButton("separator", "");
		toolBarDescr.addNewButton("spacer", "");
		
		return toolBarDescr;
	}
	
	/**
	 * A ToolbarDescr with no entries, so a toolbar built from it has no buttons.
	 */
	public static ToolbarDescr createEmptyToolBarLayout() {
		return new ToolbarDescr();
	}
	
	/**
	 * Unlike the default layout, the final group here has no trailing spacer and separator.
	 */
	public static ToolbarDescr createViewerToolBarLayout() {
		ToolbarDescr toolBarDescr = new ToolbarDescr();
		
		toolBarDescr.addNewButton("displayMode", "");
		toolBarDescr.addNewButton("displayEnterFullScreen", "");
		toolBarDescr.addNewButton("navigateManualSyncSeriesScrollToggle", "");
		toolBarDescr.addNewButton("navigateAutoSyncSeriesScrollToggle", "");
		toolBarDescr.addNewButton("imagePerformMPR", "");
		toolBarDescr.addNewButton("imagePerformAcesoMPR", "");
		toolBarDescr.addNewButton("imagePerformVolumeRendering", "");
		toolBarDescr.addNewButton("shareStudyThroughDropbox", "");
		toolBarDescr.addNewButton("spacer", "");
		toolBarDescr.addNewButton("separator", "");
		toolBarDescr.addNewButton("spacer", "");
		
		toolBarDescr.addNewButton("cinePlayStopMovie", "");
		toolBarDescr.addNewButton("cinePlayMoviePrefs", "");
		toolBarDescr.addNewButton("spacer", "");
		toolBarDescr.addNewButton("separator", "");
		toolBarDescr.addNewButton("spacer", "");
		
		toolBarDescr.addNewButton("loadPreviousStudy", "");
		toolBarDescr.addNewButton("loadNextStudy", "");
		toolBarDescr.addNewButton("spacer", "");
		toolBarDescr.addNewButton("separator", "");
		toolBarDescr.addNewButton("spacer", "");
		
		toolBarDescr.addNewButton("navigatePreviousSeriesSelSeries", "");
		toolBarDescr.addNewButton("navigateNextSeriesSelSeries", "");
		toolBarDescr.addNewButton("spacer", "");
		toolBarDescr.addNewButton("separator", "");
		toolBarDescr.addNewButton("spacer", "");
		
		toolBarDescr.addNewButton("loadOriginalStudyVersion", "");
		toolBarDescr.addNewButton("loadOriginalSeriesVersion", "");
		
		return toolBarDescr;
	}
}
