/*
 * Holds the viewer's command handlers as public methods of one action class, where an action's
 * generic ID is the name of the method to run. actionPerformed looks that method up by reflection
 * and invokes it with the event. The dropdown hooks work the same way using the ID plus the
 * suffixes _populateDropdownMenu, _onDropdownMenuSelected, _onDropdownMenuDeselected and
 * _onDropdownMenuCanceled, and quietly skip IDs that have no hook. Most handlers first resolve a
 * target screen or series panel from the event source with getSourceViewerScreenPanel or
 * getSeriesPanel, which fall back to the current selection or focused screen, and then delegate to
 * a manager reached through the viewer. Toggles and preferences write straight to the
 * ViewerSettings singleton. Tool bindings and remembered sub-actions also set SELECTED_KEY on
 * sibling actions, so buttons show the current choice.
 */
package app.viewer;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideSplitButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ai.ContextflowUtil;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.DisplaySet;
import it.drarivo.imageviewer.display.FullScreenFrame;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.ImageDisplayPanel2;
import it.drarivo.imageviewer.display.MprDisplayPanel;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.frames.DictateDialog;
import it.drarivo.imageviewer.frames.FrameSelectDialog;
import it.drarivo.imageviewer.frames.ProgressDialog;
import it.drarivo.imageviewer.frames.SlabParametersDialog;
import it.drarivo.imageviewer.widgets.SelectableSplitButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An action that dispatches, by reflection, to the method named after its generic ID.
 */
@SuppressWarnings("serial")
public class KeyBinding extends BaseAction
{
	/**
	 * Application object that the handlers delegate to. When it is null, actionPerformed ignores
	 * every event, so an action built without a viewer never runs a handler.
	 */
	protected ImageViewer viewer = null;
	
	/**
	 * The ID must equal the name of a public handler method in this class for actionPerformed to
	 * find it. The viewer is kept for the handlers to call.
	 */
	public KeyBinding(String id, ImageViewer viewer)
	{
		super(id);
		
		this.viewer = viewer;
	}

	/**
	 * Looks up a public method named exactly like the generic ID that takes one ActionEvent, and
	 * invokes it with the event. getMethod sees only public methods, so the private helpers here
	 * cannot be triggered by ID. A missing method, an access error or an exception thrown inside
	 * the handler (which arrives wrapped in InvocationTargetException) is printed and swallowed,
	 * so a failing handler never reaches the Swing code that fired the action.
	 */
	@Override
	@ActionAttributes(isAction=false)
	public void actionPerformed(ActionEvent e) 
	{
		try
		{
			if(viewer == null)
				return;
			// The lookup runs on every event and matches the name case-sensitively. For example,
			// the ID "imageZoomIn" selects imageZoomIn(ActionEvent).
			java.lang.reflect.Method method = this.getClass().getMethod(getGenericID(), new Class[] {ActionEvent.class});
			method.invoke(this, e);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Calls the optional hook named ID + "_populateDropdownMenu" with the button. An ID without
	 * such a hook is normal: the empty NoSuchMethodException catch ignores it, and any other
	 * failure is printed. For example, "imageFilter" resolves to imageFilter_populateDropdownMenu.
	 */
	@Override
	@ActionAttributes(isAction=false)
	public void populateDropdownMenu(AbstractButton button)
	{
		try
		{
			final Class<?>[] params = {AbstractButton.class};

			java.lang.reflect.Method method = this.getClass().getMethod(getGenericID() + "_populateDropdownMenu", params);
			method.invoke(this, button);
		} 
		catch (NoSuchMethodException ex) {
		} 
		catch (Throwable t) {
			t.printStackTrace();
		}		
	}

	/**
	 * Same dispatch for the "_onDropdownMenuSelected" suffix, passing both the button and the menu
	 * event. The handlers that define it rebuild their popup content each time the menu opens.
	 */
	@Override
	@ActionAttributes(isAction=false)
	public void onDropdownMenuSelected(AbstractButton button, MenuEvent e)
	{
		try
		{
			final Class<?>[] params = {AbstractButton.class, MenuEvent.class};

			java.lang.reflect.Method method = this.getClass().getMethod(getGenericID() + "_onDropdownMenuSelected", params);
			method.invoke(this, button, e);
		} 
		catch (NoSuchMethodException ex) {
		} 
		catch (Throwable t) {
			t.printStackTrace();
		}		
	}

	/**
	 * Same dispatch for the "_onDropdownMenuDeselected" suffix. Hooks with this suffix are
	 * optional, and when none exists the call does nothing.
	 */
	@Override
	@ActionAttributes(isAction=false)
	public void onDropdownMenuDeselected(AbstractButton button, MenuEvent e)
	{
		try
		{
			final Class<?>[] params = {AbstractButton.class, MenuEvent.class};

			java.lang.reflect.Method method = this.getClass().getMethod(getGenericID() + "_onDropdownMenuDeselected", params);
			method.invoke(this, button, e);
		} 
		catch (NoSuchMethodException ex) {
		} 
		catch (Throwable t) {
			t.printStackTrace();
		}		
	}

	/**
	 * Same dispatch for the "_onDropdownMenuCanceled" suffix, with the same silent skip when the
	 * hook is absent.
	 */
	@Override
	@ActionAttributes(isAction=false)
	public void onDropdownMenuCanceled(AbstractButton button, MenuEvent e)
	{
		try
		{
			final Class<?>[] params = {AbstractButton.class, MenuEvent.class};

			java.lang.reflect.Method method = this.getClass().getMethod(getGenericID() + "_onDropdownMenuCanceled", params);
			method.invoke(this, button, e);
		} 
		catch (NoSuchMethodException ex) {
		} 
		catch (Throwable t) {
			t.printStackTrace();
		}		
	}

	/**
	 * Accepts a null event or a source that is not a component. In that case the component lookup
	 * runs with null and goes straight to the focused-or-first screen fallback.
	 */
	public ViewerFrame getSourceViewerScreenPanel(ActionEvent e)
	{
		if (e != null && e.getSource() != null && e.getSource() instanceof Component)
			return getSourceViewerScreenPanel((Component) e.getSource());
		
		return getSourceViewerScreenPanel((Component)null);
	}
	
	/**
	 * Resolves the screen in a fixed order and returns the first hit. The order is: the screen
	 * registered for the component's GraphicsConfiguration, the enclosing ViewerFrame, the screen
	 * covering the component's on-screen location, the focused-or-first screen, and finally the
	 * focused screen. Earlier steps win, so a monitor mapping takes precedence over the ancestor
	 * chain. Failures in the ancestor and location steps are swallowed so the lookup always
	 * reaches the global fallbacks.
	 */
	public ViewerFrame getSourceViewerScreenPanel(Component c)
	{
		ViewerFrame vp = null;
		GraphicsConfiguration gc = null;
		
		if (c != null)
		{
			// A component that is not yet displayable can report no GraphicsConfiguration, and
			// then the monitor step is skipped.
			gc = c.getGraphicsConfiguration();
			if (gc != null)
			{
				vp = ImageViewer.getInstance().findScreen(gc);
				if(vp != null)
					return vp;
			}

			try
			{
				vp = (ViewerFrame)SwingUtilities.getAncestorOfClass(ViewerFrame.class, c);
				if(vp != null)
					return vp;
			}
			catch (Throwable e2) {}

			try
			{
				// getLocationOnScreen throws IllegalComponentStateException when the component is
				// not showing. The surrounding catch turns that into a fall-through to the global
				// fallbacks.
				Point wPnt = c.getLocationOnScreen();
				vp = ImageViewer.getInstance().screenAt(wPnt);
				if(vp != null)
					return vp;
			}
			catch (Throwable e2) {}			
		}
		
		// Reached when no component was given or every component-based step failed. From here on
		// the choice no longer depends on the event.
		vp = ImageViewer.getInstance().getFocusedOrFirstScreen();
		if (vp != null)
			return vp;

		return ImageViewer.getInstance().getFocusedScreen();
	}
	
	/**
	 * Unlike the screen lookup, this overload calls e.getSource() directly, so it expects a
	 * non-null event. A null source falls through to the selection-based lookup.
	 */
	protected DisplayItem getSeriesPanel(ActionEvent e)
	{
		if (e.getSource() != null && e.getSource() instanceof Component)
			return getSeriesPanel((Component) e.getSource());
		
		return getSeriesPanel((Component)null);
	}

	/**
	 * Finds the series panel in this order: the DisplayItem enclosing the component, the display
	 * manager's selected series panel, then the first study panel on the focused-or-first screen.
	 * Returns null when all three fail, and most callers return early in that case.
	 */
	protected DisplayItem getSeriesPanel(Component c)
	{
		DisplayItem sp = null;
		if (c != null)
		{
			sp = (DisplayItem)SwingUtilities.getAncestorOfClass(DisplayItem.class, c);
			if (sp != null)
				return sp;
		}
		
		sp = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
		if (sp != null)
			return sp;

		ViewerFrame screen = ImageViewer.getInstance().getFocusedOrFirstScreen();
		if (screen != null)
		{
			// Index 0 of the screen's study panel list serves as the last fallback, so with no
			// selection the result is always the first panel.
			ArrayList<DisplayItem> sps = screen.getImagePanel().getStudyPanels();
			if (!sps.isEmpty())
				return sps.get(0);
		}

		return null;
	}
	
	/**
	 * Clears SELECTED_KEY on every action whose ID starts with "imageToolAssoc" and ends with
	 * "ToLeftMouseBtn". That includes the bare dropdown action "imageToolAssocToLeftMouseBtn" as
	 * well as each per-tool action, so at most the one selected afterwards stays selected.
	 */
	private void clearLeftMouseToolSelection()
	{
		ArrayList<KeyBinding> allActions = viewer.getActionManager().getAllActions();
		for(int i = 0; i < allActions.size(); i++)
		{
			String actionGid = allActions.get(i).getGenericID();
			if (actionGid.startsWith("imageToolAssoc") && actionGid.endsWith("ToLeftMouseBtn"))
			{
				allActions.get(i).putValue(KeyBinding.SELECTED_KEY, Boolean.FALSE);
			}
		}
	}
	
	/**
	 * Binds a tool to the left button. The window manager looks the tool up by name, activates it
	 * as the left tool and applies it, and then the matching action is marked selected. Clearing
	 * must come before selecting, or the new selection would be wiped too. The action ID is built
	 * from the name, so "Zoom" gives "imageToolAssocZoomToLeftMouseBtn", and a tool name must
	 * equal the infix of an existing action ID. A null name does nothing.
	 */
	private void setLeftMouseTool(String toolName)
	{
		if(toolName != null)
		{
			Tool tool = viewer.getWindowManager().findTool(toolName);
			viewer.getWindowManager().activateLeftTool(tool);
			viewer.getWindowManager().applyTool(tool);

			clearLeftMouseToolSelection();
			viewer.getActionManager().getAction("imageToolAssoc" + toolName + "ToLeftMouseBtn").putValue(KeyBinding.SELECTED_KEY, true);
		}
	}
	
	/**
	 * Empty handler; an action bound to this ID does nothing when fired.
	 */
	@ActionAttributes(guiOrderHint=1000, assocButtonType=0)
	public void genericNop(ActionEvent e)
	{
	}
	
	/**
	 * Exits from the screen the event came from, passing the overlay-visible setting as the third
	 * argument of exitViewer.
	 */
	@ActionAttributes(guiOrderHint=1100, assocButtonType=0)
	public void genericExitFromApplication(ActionEvent e)
	{
		ViewerFrame fr = getSourceViewerScreenPanel(e);
		
		viewer.getViewerActions().exitViewer(fr, false, 
				ViewerSettings.getInstance().isOverlayVisibleFlag(), false);
	}
	
	/**
	 * Switches the thumbnail mode on every viewer. The CurScreenOnly variants below apply it only
	 * to the source screen.
	 */
	@ActionAttributes(guiOrderHint=1200, assocButtonType=0)
	public void genericThumbSwitchToSeriesMode(ActionEvent e)
	{
		viewer.getViewerActions().setAllViewersDefaultMode();
	}
	
	@ActionAttributes(guiOrderHint=1300, assocButtonType=0)
	public void genericThumbSwitchToImagesMode(ActionEvent e)
	{
		viewer.getViewerActions().setAllViewersAltMode();
	}
	
	@ActionAttributes(guiOrderHint=1400, assocButtonType=0)
	public void genericThumbSwitchToSeriesModeCurScreenOnly(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);

		viewer.getViewerActions().setViewerDefaultMode(sourceScreen);
	}
	
	@ActionAttributes(guiOrderHint=1500, assocButtonType=0)
	public void genericThumbSwitchToImagesModeCurScreenOnly(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);

		viewer.getViewerActions().setViewerAltMode(sourceScreen);
	}
	
	@ActionAttributes(guiOrderHint=1600, assocButtonType=0)
	public void genericBringAllViewerFramesOnTop(ActionEvent e)
	{
		viewer.getViewerActions().bringAllViewerFramesOnTop();
	}
	
	@ActionAttributes(guiOrderHint=1650, supportsKeyBinding=false)
	public void genericDeleteCacheFolderContent(ActionEvent e)
	{
		viewer.getViewerActions().cleanStaleCache();
	}
	
	/**
	 * Asks for confirmation, then closes the print composer on every screen that has an image
	 * panel and re-enables the print actions. The dialog's parent is the ViewerFrame enclosing the
	 * event source, or the focused screen when the source is missing or outside any frame. This
	 * lookup is narrower than getSourceViewerScreenPanel.
	 */
	@ActionAttributes(guiOrderHint=1700, assocButtonType=0)
	public void genericCloseAllPrintComposers(ActionEvent e)
	{
		ViewerFrame sourceScreen = null;
		Object src = null;
		if (e != null)
			src = e.getSource();
		if (src != null && src instanceof Component)
		{
			Component srcComp = (Component) src;
			sourceScreen = (ViewerFrame)SwingUtilities.getAncestorOfClass(ViewerFrame.class, srcComp);
		}
		
		if (sourceScreen == null)
			sourceScreen = viewer.getFocusedScreen();
			
		int ret = SwingUtils.showYesNoCancelDialog(sourceScreen, Messages.getPrimaryLogger().get("warn.closePrintComposerConfirm.msg"), 
				Messages.getPrimaryLogger().get("warn.dlg.generic.title"), 
				JOptionPane.YES_NO_OPTION);
		// Any answer other than an explicit Yes, including closing the dialog, leaves all
		// composers open.
		if (ret != JOptionPane.YES_OPTION)
			return;

		final ArrayList<ViewerFrame> screens = viewer.getScreens();
		for(int i = 0; i < screens.size(); i++)
		{
			if(screens.get(i).getImagePanel() != null)
				screens.get(i).getImagePanel().closePrintComposerPanel();
		}
		// Print actions are re-enabled once, after every screen has been processed.
		viewer.getActionManager().enablePrintActions(true);
	}

	@ActionAttributes(guiOrderHint=1800, supportsKeyBinding=true, assocButtonType=0)
	public void genericRemoveAllFromMemory(ActionEvent e)
	{
		viewer.getViewerActions().releaseMemory();
	}
	
	/**
	 * Opens the patients and studies view for the source screen. Its split-button menu is filled
	 * separately by the _onDropdownMenuSelected hook below.
	 */
	@ActionAttributes(guiOrderHint=2000, assocButtonType=3)
	public void genericPatientsStudiesShowDialog(ActionEvent e)
	{
		ViewerFrame fr = getSourceViewerScreenPanel(e);
		viewer.getViewerActions().showViewerFrame(fr);
	}

	/**
	 * Runs each time the split button's menu opens. It immediately replaces the popup content with
	 * a bold header and a "searching" label with a wait icon, so the menu shows something at once.
	 * It then starts a background thread in which fillPriorsMenu fills the menu under the header.
	 * Both icons are sized square to the configured button size, and the button must be a
	 * JideSplitButton or the cast fails.
	 */
	@ActionAttributes(isAction=false)
	public void genericPatientsStudiesShowDialog_onDropdownMenuSelected(AbstractButton button, MenuEvent e)
	{
		final ViewerFrame vf = getSourceViewerScreenPanel(button);

		final JideSplitButton ssb = (JideSplitButton)button;
		SVGIcon studyIcon = SwingUtils.loadSvgIcon("Study.svg");
		studyIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		SVGIcon waitIcon = SwingUtils.loadSvgIcon("Wait.svg");
		waitIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));

		final JLabel headerLabel = new JLabel(Messages.getPrimaryLogger().get("patientsStudies.otherStudiesForPatient"));
		headerLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));
		
		JLabel searchingLabel = new JLabel(Messages.getPrimaryLogger().get("patientsStudies.searchingStudies"));
		searchingLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		searchingLabel.setIcon(waitIcon);

		JLabel noPriorsLabel = new JLabel(Messages.getPrimaryLogger().get("patientsStudies.noPriorsFound"));
		noPriorsLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Removing all items first stops entries from earlier openings from piling up, since this
		// runs on every menu open.
		ssb.getPopupMenu().removeAll();
		ssb.getPopupMenu().add(headerLabel);
		ssb.getPopupMenu().add(searchingLabel);
		
		// pack, revalidate and repaint make the popup resize to the two placeholder rows before
		// the query finishes.
		ssb.getPopupMenu().pack();
		ssb.getPopupMenu().revalidate();
		ssb.getPopupMenu().repaint();
		
		// Final copies of the icon and button so the anonymous Runnable can capture them.
		final SVGIcon sIcon = studyIcon;
		final AbstractButton sb = button;
		
		// Looks up the patient's other studies and lists them under the header label
		Runnable r = new Runnable()
		{			
			@Override
			public void run() 
			{
				viewer.getViewerActions().fillPriorsMenu(ssb, headerLabel, sIcon, vf, sb);
			}
		};		
		
		// The query runs on its own named thread at normal priority rather than on the event
		// thread that opened the menu.
		Thread thread = new Thread(r, "PriorsQueryThread");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

	/**
	 * Delegates to genericPatientsStudiesShowDialog with the same event; only the annotation
	 * values differ.
	 */
	@ActionAttributes(guiOrderHint=2020, supportsKeyBinding=false, assocButtonType=0)
	public void genericPatientsStudiesShowDialogNoQuickPriors(ActionEvent e)
	{
		genericPatientsStudiesShowDialog(e);
	}
	
	/**
	 * Shows the history dockable frame on the source screen. Any failure, including a null screen,
	 * is printed rather than thrown.
	 */
	@ActionAttributes(guiOrderHint=2050, assocButtonType=0)
	public void genericPatientHistoryShowDockableFrame(ActionEvent e)
	{
		try
		{
			ViewerFrame vf = getSourceViewerScreenPanel(e);
			vf.showPatientHistory(this);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * If any main screen has history available, hides it on the first such screen and stops.
	 * Otherwise shows history on the source screen. The hide branch can therefore act on a
	 * different screen from the one the event came from.
	 */
	@ActionAttributes(guiOrderHint=2051, assocButtonType=0)
	public void genericPatientHistoryToggleDockableFrame(ActionEvent e)
	{
		try
		{
			ViewerFrame vf = getSourceViewerScreenPanel(e);
			final ArrayList<ViewerFrame> allScreens = ImageViewer.getInstance().getScreens();
			for(ViewerFrame scr : allScreens)
			{
				if(scr.isMainScreen() && scr.isHistoryAvailable())
				{
					scr.hideHistory(this);
					return;
				}
			}
			vf.showPatientHistory(this);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Opens the history dialog on a screen chosen by the action command. A non-blank integer at or
	 * above zero selects that screen number. A blank, negative or unparsable command, or a number
	 * with no matching screen, falls back to the source screen. For example, " 2 " opens on screen
	 * 2, while "abc" prints a NumberFormatException and uses the source screen.
	 */
	@ActionAttributes(guiOrderHint=2060, assocButtonType=0)
	public void genericPatientHistoryShowDialog(ActionEvent e)
	{
		try
		{
			ViewerFrame srcViewerScreen = getSourceViewerScreenPanel(e);
			ViewerFrame scr = srcViewerScreen;
			
			String parentName = e.getActionCommand();
			
			try
			{
				// A null action command makes trim throw inside this inner try. It is caught and
				// treated like a bad number, so the source screen is used.
				if(! parentName.trim().isEmpty())
				{
					int scrId = Integer.parseInt(parentName.trim());
					if(scrId >= 0)
						scr = ImageViewer.getInstance().getScreenByNumber(scrId);
				}
			}
			catch(Throwable exc)
			{
				exc.printStackTrace();
			}
			if(scr == null)
				scr = srcViewerScreen;
			
			scr.openPatientHistory(this);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Works like the dockable toggle, but checks isHistoryShowing and disposes the dialog instead
	 * of hiding a frame.
	 */
	@ActionAttributes(guiOrderHint=2061, assocButtonType=0)
	public void genericPatientHistoryToggleDialog(ActionEvent e)
	{
		try
		{
			ViewerFrame vf = getSourceViewerScreenPanel(e);
			final ArrayList<ViewerFrame> allScreens = ImageViewer.getInstance().getScreens();
			for(ViewerFrame scr : allScreens)
			{
				if(scr.isMainScreen() && scr.isHistoryShowing())
				{
					scr.disposeHistory(this);
					return;
				}
			}
			vf.openPatientHistory(this);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds a fresh print popup for the source screen on every call. It is shown under the
	 * clicked button, or at the screen's top-left corner when the source is not a visible
	 * component, as with a key binding.
	 */
	@ActionAttributes(guiOrderHint=2100, supportsKeyBinding=false, assocButtonType=0)
	public void genericShowPrintPopupMenu(ActionEvent e)
	{
		Component srcButton = null;
		if(e.getSource() instanceof Component)
			srcButton = (Component)e.getSource();
		
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		JPopupMenu printPopupMenu = viewer.getToolbarManager().createPrintPopupMenu(sourceScreen);
		if(srcButton != null && srcButton.isShowing())
			printPopupMenu.show(srcButton, 0, srcButton.getHeight());
		else
			printPopupMenu.show(sourceScreen, 0, 0);
	}
	
	/**
	 * Empty body; firing it does nothing, like the other handlers here marked assocButtonType=2.
	 */
	@ActionAttributes(guiOrderHint=2200, supportsKeyBinding=false, supportsToolbarButton=false, assocButtonType=2)
	public void genericPrint(ActionEvent e)
	{
	}
	
	/**
	 * Each print-start handler in this group passes the source screen to a different toolbar
	 * manager start method. The event serves only to locate the screen.
	 */
	@ActionAttributes(guiOrderHint=2300, assocButtonType=0)
	public void genericNormalPrintShowComposer(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
			
		viewer.getToolbarManager().startPrint(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=2400, assocButtonType=0)
	public void genericNormalPrintKeyImagesShowComposer(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
			
		viewer.getToolbarManager().startPrintWithLayout(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=2500, assocButtonType=0)
	public void genericNormalPrintKeyImagesDirectPrint(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
	
		viewer.getToolbarManager().startPrintWithLayoutAndTag(sourceScreen);
	}
	
	@ActionAttributes(guiOrderHint=2600, assocButtonType=0)
	public void genericDICOMPrintShowComposer(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
			
		viewer.getToolbarManager().startPrintMode1(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=2700, assocButtonType=0)
	public void genericDICOMPrintKeyImagesShowComposer(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
			
		viewer.getToolbarManager().startPrintMode1WithLayout(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=2800, assocButtonType=0)
	public void genericDICOMPrintKeyImagesDirectPrint(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
	
		viewer.getToolbarManager().startPrintMode1WithLayoutAndFlag(sourceScreen);
	}
	
	/**
	 * Closes only the source screen's composer, without confirmation, unlike
	 * genericCloseAllPrintComposers.
	 */
	@ActionAttributes(guiOrderHint=2900, assocButtonType=0)
	public void genericClosePrintComposer(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		sourceScreen.getImagePanel().closePrintComposerPanel();
		viewer.getActionManager().enablePrintActions(true);
	}
	
	/**
	 * The settings, info and help handlers pass the source screen to the matching viewer action
	 * and use nothing else from the event.
	 */
	@ActionAttributes(guiOrderHint=3000, assocButtonType=0)
	public void genericSettingsShowDialog(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getViewerActions().openInfoDialog(sourceScreen);
	}
	
	@ActionAttributes(guiOrderHint=3100, assocButtonType=0)
	public void genericInfoAboutViewerShowDialog(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getViewerActions().openDetailFrame(sourceScreen);
	}
	
	@ActionAttributes(guiOrderHint=3200, assocButtonType=0)
	public void genericShowOnlineHelp(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getViewerActions().openOnlineHelp(sourceScreen);
	}
	
	/**
	 * Picks the first argument of confirmSaveUserSettings from the command: "confirm" in any
	 * letter case passes 3, and anything else, including a null command, passes 1.
	 */
	@ActionAttributes(guiOrderHint=3300, assocButtonType=0)
	public void genericSaveUserSettings(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		if(actionCommand != null && actionCommand.equalsIgnoreCase("confirm"))
			viewer.getViewerActions().confirmSaveUserSettings(3, false, false, true, null);
		else
			viewer.getViewerActions().confirmSaveUserSettings(1, false, false, true, null);
	}
	
	/**
	 * Routes deletion by context. Inside a print composer it deletes the current selection of the
	 * composer canvas's panel. Otherwise it calls imageDelSelAnnotsSelImage with the same event,
	 * which deletes the selected annotations on the image.
	 */
	@ActionAttributes(guiOrderHint=3400, supportsKeyBinding=true, assocButtonType=0)
	public void genericDelete(ActionEvent e)
	{
		// Works on the focus owner rather than on the event source
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		PrintComposerPanel composer  = (PrintComposerPanel)SwingUtilities.getAncestorOfClass(PrintComposerPanel.class, c);
		if(composer != null)
		{
			// A composer with no current panel deletes nothing.
			ImagePanel currentPanel = composer.getImageCanvas().getFilter();
			if(currentPanel != null)
				currentPanel.deleteSelection((DicomImage)null, true);
		}
		else
		{
			imageDelSelAnnotsSelImage(e);
		}
	}

	/**
	 * Searches backwards for a literal string in the focused text field and selects the hit. The
	 * search text is the action command, or "[...]" when the command is null or empty. Swing
	 * components are read through their Document and selected with document offsets. AWT
	 * TextComponent text is read with getText, and its offsets go through lengthWithoutLineBreaks
	 * before selecting. Nothing happens when focus is elsewhere or there is no earlier match.
	 */
	@ActionAttributes(guiOrderHint=3500, supportsKeyBinding=true, assocButtonType=0)
	public void genericFindPrevInTextComponent(ActionEvent e)
	{
		Object src = e.getSource();
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (focusOwner instanceof JTextComponent)
		{
			
			String tcText = "";
			try
			{
				Document textCompDoc = ((JTextComponent) focusOwner).getDocument();
				// If getText throws BadLocationException, the text stays empty and no match can be
				// found.
				tcText = textCompDoc.getText(0, textCompDoc.getLength());
			}
			catch (BadLocationException bexc)
			{
				bexc.printStackTrace();
			}			
			
			int curTextPos = ((JTextComponent) focusOwner).getSelectionStart();
			String search = "[...]";
			if (e.getActionCommand() != null && ! e.getActionCommand().isEmpty())
				search = e.getActionCommand();
			
			// Searching from the selection start minus the search length makes the hit end at or
			// before the current selection, so repeating the action walks backwards. Example: in
			// "a [...] b [...]" with the second hit selected (start 10), the search starts at 5
			// and finds index 2. A selection start smaller than the search length gives a negative
			// start, and lastIndexOf then returns -1.
			int found = tcText.lastIndexOf(search, curTextPos - search.length());
			if (found != -1)
			{
				((JTextComponent) focusOwner).select(found, found + search.length());
				((JTextComponent) focusOwner).requestFocusInWindow();
			}
		}
		else if (focusOwner instanceof TextComponent)
		{
			String tcText = ((TextComponent) focusOwner).getText(); 
			int curTextPos = ((TextComponent) focusOwner).getSelectionStart();
			String search = "[...]";
			if (e.getActionCommand() != null && ! e.getActionCommand().isEmpty())
				search = e.getActionCommand();
	
			int found = tcText.lastIndexOf(search, curTextPos - search.length());
			if (found != -1)
			{
				// Both ends go through lengthWithoutLineBreaks, so the AWT selection uses that
				// helper's offset scheme instead of raw string indices.
				int start = SwingUtils.lengthWithoutLineBreaks(tcText, found);
				int end = SwingUtils.lengthWithoutLineBreaks(tcText, found + search.length());
				((TextComponent) focusOwner).select(start, end);
				((TextComponent) focusOwner).requestFocusInWindow();
			}
		}
	}

	/**
	 * Forward literal search. It starts at the selection end so the currently selected hit is
	 * skipped, and it uses the same default text and the same Swing/AWT split as the backward
	 * search.
	 */
	@ActionAttributes(guiOrderHint=3510, supportsKeyBinding=true, assocButtonType=0)
	public void genericFindNextInTextComponent(ActionEvent e)
	{
		Object src = e.getSource();
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (focusOwner instanceof JTextComponent)
		{
			
			String tcText = "";
			try
			{
				Document textCompDoc = ((JTextComponent) focusOwner).getDocument();
				tcText = textCompDoc.getText(0, textCompDoc.getLength());
			}
			catch (BadLocationException bexc)
			{
				bexc.printStackTrace();
			}			
			
			int curTextPos = ((JTextComponent) focusOwner).getSelectionEnd();
			String search = "[...]";
			if (e.getActionCommand() != null && ! e.getActionCommand().isEmpty())
				search = e.getActionCommand();

			// Example: in "[...] x [...]" with the first hit selected (end 5), the search finds
			// the second hit at index 8.
			int found = tcText.indexOf(search, curTextPos);
			if (found != -1)
			{
				((JTextComponent) focusOwner).select(found, found + search.length());
				((JTextComponent) focusOwner).requestFocusInWindow();
			}
		}
		else if (focusOwner instanceof TextComponent)
		{
			String tcText = ((TextComponent) focusOwner).getText(); 
			int curTextPos = ((TextComponent) focusOwner).getSelectionEnd();
			String search = "[...]";
			if (e.getActionCommand() != null && ! e.getActionCommand().isEmpty())
				search = e.getActionCommand();
	
			int found = tcText.indexOf(search, curTextPos);
			if (found != -1)
			{
				int start = SwingUtils.lengthWithoutLineBreaks(tcText, found);
				int end = SwingUtils.lengthWithoutLineBreaks(tcText, found + search.length());
				((TextComponent) focusOwner).select(start, end);
				((TextComponent) focusOwner).requestFocusInWindow();
			}
		}
	}

	/**
	 * Backward regex search. The pattern is the action command or, by default, "\[.*\]". Because
	 * '.' does not cross line breaks and '*' is greedy, the default matches from a '[' to the last
	 * ']' on the same line. An invalid pattern throws PatternSyntaxException, which ends up in the
	 * catch of actionPerformed.
	 */
	@ActionAttributes(guiOrderHint=3600, supportsKeyBinding=true, assocButtonType=0)
	public void genericFindPrevRegExInTextComponent(ActionEvent e)
	{
		Object src = e.getSource();
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (focusOwner instanceof JTextComponent)
		{
			
			String tcText = "";
			try
			{
				Document textCompDoc = ((JTextComponent) focusOwner).getDocument();
				tcText = textCompDoc.getText(0, textCompDoc.getLength());
			}
			catch (BadLocationException bexc)
			{
				bexc.printStackTrace();
			}			
			
			int curTextPos = ((JTextComponent) focusOwner).getSelectionStart();
			String search = "\\[.*\\]";
			if (e.getActionCommand() != null && ! e.getActionCommand().isEmpty())
				search = e.getActionCommand();
			
			Pattern p = Pattern.compile(search);
			Matcher mtch = p.matcher(tcText);
			int start = -1;
			int end = -1;
			// Walks the matches in order and keeps the last one that starts before the selection
			// start; the first match at or after it ends the loop. Example: with matches at 2 and
			// 12 and the selection starting at 12, the match at 2 is selected. A match that starts
			// before the selection but overlaps it can still be chosen.
			while (mtch.find())
			{
				if (mtch.start() >= curTextPos)
					break;
				start = mtch.start();
				end = mtch.end();
			}
			if (start != -1)
			{
				((JTextComponent) focusOwner).select(start, end);
				((JTextComponent) focusOwner).requestFocusInWindow();
			}
		}
		else if (focusOwner instanceof TextComponent)
		{
			String tcText = ((TextComponent) focusOwner).getText(); 
			int curTextPos = ((TextComponent) focusOwner).getSelectionStart();
			String search = "\\[.*\\]";
			if (e.getActionCommand() != null && ! e.getActionCommand().isEmpty())
				search = e.getActionCommand();
	
			Pattern p = Pattern.compile(search);
			Matcher mtch = p.matcher(tcText);
			int start = -1;
			int end = -1;
			while (mtch.find())
			{
				if (mtch.start() >= curTextPos)
					break;
				start = mtch.start();
				end = mtch.end();
			}
			if (start != -1)
			{
				start = SwingUtils.lengthWithoutLineBreaks(tcText, start);
				end = SwingUtils.lengthWithoutLineBreaks(tcText, end);
				((TextComponent) focusOwner).select(start, end);
				((TextComponent) focusOwner).requestFocusInWindow();
			}
		}
	}

	/**
	 * Forward regex search. find(curTextPos) resets the matcher and returns the first match
	 * starting at or after the selection end, so a selected match is skipped. AWT offsets are
	 * converted as in the other searches.
	 */
	@ActionAttributes(guiOrderHint=3610, supportsKeyBinding=true, assocButtonType=0)
	public void genericFindNextRegExInTextComponent(ActionEvent e)
	{
		Object src = e.getSource();
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (focusOwner instanceof JTextComponent)
		{
			
			String tcText = "";
			try
			{
				Document textCompDoc = ((JTextComponent) focusOwner).getDocument();
				tcText = textCompDoc.getText(0, textCompDoc.getLength());
			}
			catch (BadLocationException bexc)
			{
				bexc.printStackTrace();
			}			
			
			int curTextPos = ((JTextComponent) focusOwner).getSelectionEnd();
			String search = "\\[.*\\]";
			if (e.getActionCommand() != null && ! e.getActionCommand().isEmpty())
				search = e.getActionCommand();

			Pattern p = Pattern.compile(search);
			Matcher mtch = p.matcher(tcText);
			int start = -1;
			int end = -1;
			if (mtch.find(curTextPos))
			{
				start = mtch.start();
				end = mtch.end();
			}
			if (start != -1)
			{
				((JTextComponent) focusOwner).select(start, end);
				((JTextComponent) focusOwner).requestFocusInWindow();
			}
		}
		else if (focusOwner instanceof TextComponent)
		{
			String tcText = ((TextComponent) focusOwner).getText(); 
			int curTextPos = ((TextComponent) focusOwner).getSelectionEnd();
			String search = "\\[.*\\]";
			if (e.getActionCommand() != null && ! e.getActionCommand().isEmpty())
				search = e.getActionCommand();
	
			Pattern p = Pattern.compile(search);
			Matcher mtch = p.matcher(tcText);
			int start = -1;
			int end = -1;
			if (mtch.find(curTextPos))
			{
				start = mtch.start();
				end = mtch.end();
			}
			if (start != -1)
			{
				start = SwingUtils.lengthWithoutLineBreaks(tcText, start);
				end = SwingUtils.lengthWithoutLineBreaks(tcText, end);
				((TextComponent) focusOwner).select(start, end);
				((TextComponent) focusOwner).requestFocusInWindow();
			}
		}
	}

	/**
	 * Closes all study panels on every main screen using the close policy from settings. Policy 3
	 * is resolved first by asking the user: the keep-in-memory answer becomes 2, the
	 * remove-from-memory answer becomes 1, and cancel or a closed dialog returns without closing
	 * anything.
	 */
	@ActionAttributes(guiOrderHint=4000, assocButtonType=0)
	public void closeAllContainerPanels(ActionEvent e)
	{
		int closeOp = ViewerSettings.getInstance().getCloseStudyPolicy();
		
		if(closeOp == 3)
		{
			final String keepInMem = Messages.getPrimaryLogger().get("closeStudy.keepInMemory");
			final String remFromMem = Messages.getPrimaryLogger().get("closeStudy.remFromMemory");
	        final String cancel = Messages.getPrimaryLogger().get("frame.generic.cancelCaption");
	        final Object[] options = {keepInMem, remFromMem, cancel};
			// A one-element array lets the Runnable hand its answer back, because anonymous
			// classes can capture only effectively final locals.
			final Object[] res = new Object[1];
			
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					res[0] = SwingUtils.showOptionsDialog(viewer.getFocusedOrFirstScreen(), Messages.getPrimaryLogger().get("closeStudy.closingContainerPanels"), 
							Messages.getPrimaryLogger().get("msg.dlg.generic.title"), options);
				}
			};

			// res[0] is read straight after this call, so the code relies on the dialog having
			// finished by the time the call returns.
			SwingUtils.runOnEventThread(r, true);			

			if(res[0] == null || res[0].equals(cancel))
				return;
			else if(res[0].equals(keepInMem))
				closeOp = 2;
			else if(res[0].equals(remFromMem))
				closeOp = 1;
		}

		@SuppressWarnings("unchecked")
		final ArrayList<ViewerFrame> screens = (ArrayList<ViewerFrame>)viewer.getScreens().clone();
		for(int i = 0; i < screens.size(); i++)
		{
			if(screens.get(i).isMainScreen())
			{
				screens.get(i).getImagePanel().closeAllStudyPanels(closeOp);
			}
		}
	}
	
	/**
	 * Closes the series panel found from the event, using the stored close policy. Policy 3 is
	 * passed on unchanged here rather than asked about as in closeAllContainerPanels.
	 */
	@ActionAttributes(guiOrderHint=4100)
	public void closeStudyPanel(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if (sp == null)
			return;
			
		sp.getPanelContainer().getViewModel().getImagePanel().closeStudyPanel(sp, ViewerSettings.getInstance().getCloseStudyPolicy());
	}
	
	@ActionAttributes(guiOrderHint=4200, supportsKeyBinding=false, assocButtonType=2)
	public void displayMode(ActionEvent e)
	{
	}
	
	/**
	 * Rebuilds the tiling popup for the series panel under the button each time the menu opens.
	 * The button must be a JideSplitButton.
	 */
	@ActionAttributes(isAction=false)
	public void displayMode_onDropdownMenuSelected(AbstractButton button, MenuEvent e)
	{
		DisplayItem sp = getSeriesPanel(button);
		viewer.getViewerActions().buildSeriesTilingMenu(((JideSplitButton) button).getPopupMenu(),sp);
	}

	/**
	 * Applies a tiling given in the action command. "seriesTiling_RxC" sets series tiling on the
	 * resolved panel. "imageTiling_RxC" sets image tiling, first asking where to apply it when the
	 * panel already shows more than one tile. Other commands are ignored.
	 */
	@ActionAttributes(guiOrderHint=4300)
	public void displayChangeMode(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if (sp == null)
			return;
			
		ViewerFrame currentScreen = sp.getPanelContainer().getViewModel();
		
		String cmdActionCommand = e.getActionCommand();

		if(cmdActionCommand != null)
		{
			if(cmdActionCommand.startsWith("seriesTiling_"))
			{
				String splitted = cmdActionCommand.substring("seriesTiling_".length());
				// Example: "seriesTiling_2x3" gives rows 2 and cols 3. Text that does not split
				// into exactly two parts keeps 1x1. A parse error keeps whatever was read so far,
				// so "3xa" gives rows 3 and cols 1.
				String[] tiling = splitted.split("x");
				int tileRows = 1;
				int tileCols = 1;
				if(tiling.length == 2)
				{
					try
					{
						tileRows = Integer.parseInt(tiling[0]);
						tileCols = Integer.parseInt(tiling[1]);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				sp.setSeriesTiling(tileRows, tileCols);				
			}
			else if(cmdActionCommand.startsWith("imageTiling_"))
			{
				String splitted = cmdActionCommand.substring("imageTiling_".length());
				String[] tiling = splitted.split("x");
				int tileRows = 1;
				int tileCols = 1;
				if(tiling.length == 2)
				{
					try
					{
						tileRows = Integer.parseInt(tiling[0]);
						tileCols = Integer.parseInt(tiling[1]);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				// A 1x1 series layout applies the image tiling at once, without asking.
				if(sp.getTilingRows() == 1 && sp.getTilingCols() == 1)
					sp.setImageTiling(tileRows, tileCols);
				else 
				{
					String captOnSel = Messages.getPrimaryLogger().get("display.applyToCurSeriesPanelCaption");
					String captOnAll = Messages.getPrimaryLogger().get("display.applyToAllSeriesPanelsCaption");
					Object[] options = {captOnSel, captOnAll};
					String msg = Messages.getPrimaryLogger().get("display.applyImageTilingToCaption");
					Object selection = SwingUtils.showOptionsDialog(sp, msg, Messages.getPrimaryLogger().get("display.imageTilingCaption"), options);
					// The current-panel choice sets the grid only on the selected study panel, and
					// only when hasMultiPanel(true) reports one. The other choice applies the
					// tiling to sp through setImageTiling.
					if(selection.equals(captOnSel))
					{
					    if(ImageViewer.getInstance().getDisplayManager().hasMultiPanel(true))
					    {
					        ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel().setGridSize(tileRows, tileCols);
					    }
					}
					else
					{
						sp.setImageTiling(tileRows, tileCols);
					}
				}
			}
		}
	}
	
	/**
	 * Sets the grid of the selected study panel from "imageTiling_RxC", with the same parsing and
	 * 1x1 fallback as displayChangeMode. Returns at once when no study panel is selected.
	 */
	@ActionAttributes(guiOrderHint=4400)
	public void displayChangeModeSeriesPanel(ActionEvent e)
	{
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if (multiPanel == null)
			return;
		
		String cmdActionCommand = e.getActionCommand();
		if(cmdActionCommand != null)
		{
			if(cmdActionCommand.startsWith("imageTiling_"))
			{
				String splitted = cmdActionCommand.substring("imageTiling_".length());
				String[] tiling = splitted.split("x");
				int tileRows = 1;
				int tileCols = 1;
				if(tiling.length == 2)
				{
					try
					{
						tileRows = Integer.parseInt(tiling[0]);
						tileCols = Integer.parseInt(tiling[1]);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				multiPanel.setGridSize(tileRows, tileCols);				
			}
		}
	}

	@ActionAttributes(guiOrderHint=4500)
	public void displayAutoSetSeTiling(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if (sp == null)
			return;
		
		sp.getPanelContainer().getViewModel();
		sp.autoSetSeriesTiling();
	}

	/**
	 * Steps back through the hanging protocol of the panel's current step and queues the first
	 * earlier step for which DisplaySet.create builds a set for the study, skipping steps that
	 * yield null. Example: from index 3 it tries 2, 1 and 0 in turn. At index 0, or when
	 * indexOfStep returns -1, the loop never runs and nothing is queued.
	 */
	@ActionAttributes(guiOrderHint=4600)
	public void displayApplyPrevHangStep(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if (sp == null)
			return;
		
		Study study = sp.getStudy();
		if (study == null)
			return;
		
		ProtocolStep step = sp.getCurrentStep();
		if (step == null)
			return;
		
		HangingProtocol proto = step.getProtocol();
		if (proto == null)
			return;

		int stepNum = proto.indexOfStep(step);
		
		for (int sn = -1; stepNum + sn >= 0; --sn)
		{
			ProtocolStep tstep = proto.getStep(stepNum + sn);
			// The set itself is not kept; creating it only tests whether the step can be applied
			// to this study before the load is queued.
			DisplaySet set = DisplaySet.create(tstep, study);
			if (set != null)
			{
				viewer.getDisplayManager().queueStudyLoad(tstep, study);
				return;
			}
		}
	}

	/**
	 * Forward counterpart: tries index+1 up to stepCount-1 and queues the first step that yields a
	 * display set. The stepNum >= 0 check stops the loop when the current step is not found in its
	 * protocol.
	 */
	@ActionAttributes(guiOrderHint=4700)
	public void displayApplyNextHangStep(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if (sp == null)
			return;
		
		Study study = sp.getStudy();
		if (study == null)
			return;
		
		ProtocolStep step = sp.getCurrentStep();
		if (step == null)
			return;

		HangingProtocol proto = step.getProtocol();
		if (proto == null)
			return;

		int stepNum = proto.indexOfStep(step);
		
		for (int sn = 1; stepNum >= 0 && (stepNum + sn < proto.stepCount()); ++sn)
		{
			ProtocolStep tstep = proto.getStep(stepNum + sn);
			DisplaySet set = DisplaySet.create(tstep, study);
			if (set != null)
			{
				viewer.getDisplayManager().queueStudyLoad(tstep, study);
				return;
			}
		}
	}

	/**
	 * Applies a named hanging protocol step. The command is either "Step" or "Protocol\Step" with
	 * one backslash. With a protocol name, that protocol must exist and match the study, or
	 * nothing happens. Without one, the step is searched in the current step's protocol first,
	 * then in each protocol matching the study, and the first hit wins. An empty step name is
	 * ignored.
	 */
	@ActionAttributes(guiOrderHint=4750)
	public void displayApplyHangStep(ActionEvent e)
	{
		String stepName = e.getActionCommand();
		String protoName = "";
		// A command with more than one backslash splits into more than two parts, so the whole
		// text stays the step name, backslashes included.
		if (stepName.contains("\\"))
		{
			// "\\\\" in Java source is the regex for one literal backslash.
			String[] parts = stepName.split("\\\\");
			if (parts != null && (parts.length == 2))
			{
				protoName = parts[0];
				stepName = parts[1];
			}
		}

		if (stepName == null || stepName.isEmpty())
			return;
		
		DisplayItem sp = getSeriesPanel(e);
		if (sp == null)
			return;
		
		Study study = sp.getStudy();
		if (study == null)
			return;
		
		ProtocolStep step = null;

		if ( ! protoName.isEmpty())
		{
			HangingProtocol proto = ClientSettings.getInstance().getHangingProtocols().findProtocol(protoName);
			// An unknown protocol name leaves step null, so nothing is queued and there is no
			// fallback search.
			if (proto != null)
			{
				if ( ! proto.matchesStudy(study))
					return;
				
				step = proto.findStep(stepName);
			}
		}
		else
		{
			ProtocolStep currentStep = sp.getCurrentStep();
			if (currentStep != null)
			{
				HangingProtocol proto = currentStep.getProtocol();
				if (proto != null)
				{
					step = proto.findStep(stepName);
				}
			}
			
			if (step == null)
			{
				ArrayList<HangingProtocol> protos = ClientSettings.getInstance().getHangingProtocols().findMatches(study);
				for (int ip = 0; ip < protos.size(); ++ip)
				{
					step = protos.get(ip).findStep(stepName);
					if (step != null)
						break;
				}
			}
		}

		if (step != null)
			viewer.getDisplayManager().queueStudyLoad(step, study);
	}
	
	/**
	 * Opens a full-screen frame for the resolved series panel, tied to the screen that hosts it.
	 */
	@ActionAttributes(guiOrderHint=4800)
	public void displayEnterFullScreen(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if (sp == null)
			return;
			
		ViewerFrame currentScreen = sp.getPanelContainer().getViewModel();
		new FullScreenFrame(viewer, currentScreen, sp).enterFullScreen();
	}
	
	/**
	 * Refreshes the display of the panel's screen and does not touch any FullScreenFrame directly.
	 */
	@ActionAttributes(guiOrderHint=4900, supportsKeyBinding=false, assocButtonType=0)
	public void displayExitFullScreen(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if (sp == null)
			return;
			
		ViewerFrame currentScreen = sp.getPanelContainer().getViewModel();
		currentScreen.refreshDisplay();
	}
	
	/**
	 * Rebuilds the docking layout so the study panels sit side by side. Each panel gets the total
	 * width divided by the panel count; for example 1200 px over 3 panels gives 400 each, and
	 * integer division drops any remainder. The manager is emptied, put into layout-loading mode
	 * and given its split setting. Each panel's dockable frame is then re-added with an increasing
	 * init index before resetToDefault runs.
	 */
	@ActionAttributes(guiOrderHint=5000, assocButtonType=0)
	public void displayTileStudyPanelsHorizontally(ActionEvent e)
	{
		ViewerFrame currentScreen = getSourceViewerScreenPanel(e);

		DockingManager dkm = currentScreen.getImagePanel().getDockingManager();
		int panelWidth = currentScreen.getImagePanel().getWidth()/currentScreen.getImagePanel().getPanelCount();
		
		dkm.removeAllFrames();		
		dkm.beginLoadLayoutData();
		dkm.setInitCenterSplit(1);
		int initIndex = 0;
		for(int i = 0; i < currentScreen.getImagePanel().getPanelCount(); i++)
		{
			DockableFrame dICdf = currentScreen.getImagePanel().getPanel(i).getDockableFrame();
			dICdf.setInitMode(4);
			dICdf.setInitSide(16);
			dICdf.setInitIndex(initIndex++);
			dICdf.setDockedWidth(panelWidth);

			dkm.addFrame(dICdf);
		}
		dkm.resetToDefault();
	}
	
	/**
	 * Same rebuild as horizontal tiling, but with height divided by the panel count and split 0.
	 * It adds an extra begin/remove/reset cycle before the second beginLoadLayoutData, so the old
	 * layout is cleared before the new one loads.
	 */
	@ActionAttributes(guiOrderHint=5100, assocButtonType=0)
	public void displayTileStudyPanelsVertically(ActionEvent e)
	{
		ViewerFrame currentScreen = getSourceViewerScreenPanel(e);

		DockingManager dkm = currentScreen.getImagePanel().getDockingManager();
		int panelHeight = currentScreen.getImagePanel().getHeight()/currentScreen.getImagePanel().getPanelCount();
		
		dkm.beginLoadLayoutData();
		dkm.removeAllFrames();		
		dkm.resetToDefault();
		dkm.beginLoadLayoutData();
		dkm.setInitCenterSplit(0);
		int initIndex = 0;
		for(int i = 0; i < currentScreen.getImagePanel().getPanelCount(); i++)
		{
			DockableFrame dICdf = currentScreen.getImagePanel().getPanel(i).getDockableFrame();
			dICdf.setInitMode(4);
			dICdf.setInitSide(16);
			dICdf.setInitIndex(initIndex++);
			dICdf.setDockedHeight(panelHeight);

			dkm.addFrame(dICdf);
		}
		dkm.resetToDefault();
	}
	
	/**
	 * Re-adds every study panel with init index 0, so they all share one position. It uses the
	 * same clear-and-reload sequence as vertical tiling.
	 */
	@ActionAttributes(guiOrderHint=5200, assocButtonType=0)
	public void displayTabAllStudyPanels(ActionEvent e)
	{
		ViewerFrame currentScreen = getSourceViewerScreenPanel(e);

		DockingManager dkm = currentScreen.getImagePanel().getDockingManager();
		
		dkm.beginLoadLayoutData();
		dkm.removeAllFrames();		
		dkm.resetToDefault();
		dkm.beginLoadLayoutData();

		for(int i = 0; i < currentScreen.getImagePanel().getPanelCount(); i++)
		{
			DockableFrame dICdf = currentScreen.getImagePanel().getPanel(i).getDockableFrame();
			dICdf.setInitMode(4);
			dICdf.setInitSide(16);
			dICdf.setInitIndex(0);

			dkm.addFrame(dICdf);
		}
		dkm.resetToDefault();
	}
	
	/**
	 * Each Toggle handler in the overlay groups below reads a flag from ViewerSettings and writes
	 * back its negation. The matching Turn On and Turn Off handlers write a fixed value, so they
	 * are idempotent.
	 */
	@ActionAttributes(guiOrderHint=6000, assocButtonType=1)
	public void imageToggleTextOverlays(ActionEvent e)
	{
		ViewerSettings.getInstance().setOverlayEnabledOnStartup( ! ViewerSettings.getInstance().isOverlayEnabledOnStartup());
	}

	@ActionAttributes(guiOrderHint=6010, assocButtonType=0)
	public void imageTurnOffTextOverlays(ActionEvent e)
	{
		ViewerSettings.getInstance().setOverlayEnabledOnStartup(false);
	}

	@ActionAttributes(guiOrderHint=6020, assocButtonType=0)
	public void imageTurnOnTextOverlays(ActionEvent e)
	{
		ViewerSettings.getInstance().setOverlayEnabledOnStartup(true);
	}

	@ActionAttributes(guiOrderHint=6030, assocButtonType=1)
	public void imageToggleAnnotations(ActionEvent e)
	{
		ViewerSettings.getInstance().setAnnotationsEnabledOnStartup( ! ViewerSettings.getInstance().isAnnotationsEnabledOnStartup());
	}

	@ActionAttributes(guiOrderHint=6040, assocButtonType=0)
	public void imageTurnOffAnnotations(ActionEvent e)
	{
		ViewerSettings.getInstance().setAnnotationsEnabledOnStartup(false);
	}

	@ActionAttributes(guiOrderHint=6050, assocButtonType=0)
	public void imageTurnOnAnnotations(ActionEvent e)
	{
		ViewerSettings.getInstance().setAnnotationsEnabledOnStartup(true);
	}

	@ActionAttributes(guiOrderHint=6060, assocButtonType=1)
	public void imageToggleOrientMarkers(ActionEvent e)
	{
		ViewerSettings.getInstance().setOrientMarkersEnabled( ! ViewerSettings.getInstance().isOrientMarkersEnabled());
	}

	@ActionAttributes(guiOrderHint=6070, assocButtonType=0)
	public void imageTurnOffOrientMarkers(ActionEvent e)
	{
		ViewerSettings.getInstance().setOrientMarkersEnabled(false);
	}

	@ActionAttributes(guiOrderHint=6080, assocButtonType=0)
	public void imageTurnOnOrientMarkers(ActionEvent e)
	{
		ViewerSettings.getInstance().setOrientMarkersEnabled(true);
	}

	@ActionAttributes(guiOrderHint=6090, assocButtonType=1)
	public void imageToggleRulers(ActionEvent e)
	{
		ViewerSettings.getInstance().setRulersEnabled( ! ViewerSettings.getInstance().isRulersEnabled());
	}

	@ActionAttributes(guiOrderHint=6100, assocButtonType=0)
	public void imageTurnOffRulers(ActionEvent e)
	{
		ViewerSettings.getInstance().setRulersEnabled(false);
	}

	@ActionAttributes(guiOrderHint=6110, assocButtonType=0)
	public void imageTurnOnRulers(ActionEvent e)
	{
		ViewerSettings.getInstance().setRulersEnabled(true);
	}

	@ActionAttributes(guiOrderHint=6112, assocButtonType=1)
	public void imageToggleGrid(ActionEvent e)
	{
		ViewerSettings.getInstance().setGridEnabled( ! ViewerSettings.getInstance().isGridEnabled());
	}

	@ActionAttributes(guiOrderHint=6113, assocButtonType=0)
	public void imageTurnOffGrid(ActionEvent e)
	{
		ViewerSettings.getInstance().setGridEnabled(false);
	}

	@ActionAttributes(guiOrderHint=6114, assocButtonType=0)
	public void imageTurnOnGrid(ActionEvent e)
	{
		ViewerSettings.getInstance().setGridEnabled(true);
	}

	@ActionAttributes(guiOrderHint=6115, supportsKeyBinding=false, supportsToolbarButton=false, assocButtonType=2)
	public void imageGridOptions(ActionEvent e)
	{
	}

	/**
	 * The grid step handlers write a fixed step in centimetres (1, 2, 5 or 10) into
	 * ViewerSettings.
	 */
	@ActionAttributes(guiOrderHint=6116, assocButtonType=0)
	public void imageGridStep1Cm(ActionEvent e)
	{
		ViewerSettings.getInstance().setGridStepCm(1.0);
	}

	@ActionAttributes(guiOrderHint=6117, assocButtonType=0)
	public void imageGridStep2Cm(ActionEvent e)
	{
		ViewerSettings.getInstance().setGridStepCm(2.0);
	}

	@ActionAttributes(guiOrderHint=6118, assocButtonType=0)
	public void imageGridStep5Cm(ActionEvent e)
	{
		ViewerSettings.getInstance().setGridStepCm(5.0);
	}

	@ActionAttributes(guiOrderHint=6119, assocButtonType=0)
	public void imageGridStep10Cm(ActionEvent e)
	{
		ViewerSettings.getInstance().setGridStepCm(10.0);
	}

	@ActionAttributes(guiOrderHint=6120, assocButtonType=1)
	public void imageToggleStackWidget(ActionEvent e)
	{
		ViewerSettings.getInstance().setStackWidgetEnabled( ! ViewerSettings.getInstance().isStackWidgetEnabled());
	}

	@ActionAttributes(guiOrderHint=6130, assocButtonType=0)
	public void imageTurnOffStackWidget(ActionEvent e)
	{
		ViewerSettings.getInstance().setStackWidgetEnabled(false);
	}

	@ActionAttributes(guiOrderHint=6140, assocButtonType=0)
	public void imageTurnOnStackWidget(ActionEvent e)
	{
		ViewerSettings.getInstance().setStackWidgetEnabled(true);
	}

	@ActionAttributes(guiOrderHint=6144, assocButtonType=1)
	public void imageToggleTomoMiniScoutWidget(ActionEvent e)
	{
		ViewerSettings.getInstance().setTomoMiniScoutEnabled( ! ViewerSettings.getInstance().isTomoMiniScoutEnabled());
	}

	@ActionAttributes(guiOrderHint=6145, assocButtonType=0)
	public void imageTurnOffTomoMiniScout(ActionEvent e)
	{
		ViewerSettings.getInstance().setTomoMiniScoutEnabled(false);
	}

	@ActionAttributes(guiOrderHint=6146, assocButtonType=0)
	public void imageTurnOnTomoMiniScout(ActionEvent e)
	{
		ViewerSettings.getInstance().setTomoMiniScoutEnabled(true);
	}

	@ActionAttributes(guiOrderHint=6150, supportsKeyBinding=false, supportsToolbarButton=false, assocButtonType=2)
	public void imageCADSRMarkersOptions(ActionEvent e)
	{
	}

	/**
	 * The CADSR marker toggle and its on/off variants read and write the overlay user-selection
	 * flag in ViewerSettings.
	 */
	@ActionAttributes(guiOrderHint=6160, assocButtonType=1)
	public void imageToggleCADSRMarkers(ActionEvent e)
	{
		ViewerSettings.getInstance().setOverlayAllowUserSelection( ! ViewerSettings.getInstance().isOverlayAllowUserSelection());
	}

	@ActionAttributes(guiOrderHint=6170, assocButtonType=0)
	public void imageTurnOffCADSRMarkers(ActionEvent e)
	{
		ViewerSettings.getInstance().setOverlayAllowUserSelection(false);
	}

	@ActionAttributes(guiOrderHint=6180, assocButtonType=0)
	public void imageTurnOnCADSRMarkers(ActionEvent e)
	{
		ViewerSettings.getInstance().setOverlayAllowUserSelection(true);
	}

	/**
	 * Each drawing-mode handler writes both the centers flag and the contours flag, so switching
	 * between modes never leaves the other flag stale.
	 */
	@ActionAttributes(guiOrderHint=6190, assocButtonType=0)
	public void imageCADSRMarkersSetDrawCentersOnly(ActionEvent e)
	{
		ViewerSettings.getInstance().setCadsrMarkersDrawCenters(true);
		ViewerSettings.getInstance().setCadsrMarkersDrawContours(false);
	}

	@ActionAttributes(guiOrderHint=6200, assocButtonType=0)
	public void imageCADSRMarkersSetDrawContoursOnly(ActionEvent e)
	{
		ViewerSettings.getInstance().setCadsrMarkersDrawCenters(false);
		ViewerSettings.getInstance().setCadsrMarkersDrawContours(true);
	}

	@ActionAttributes(guiOrderHint=6210, assocButtonType=0)
	public void imageCADSRSetDrawCentersAndContours(ActionEvent e)
	{
		ViewerSettings.getInstance().setCadsrMarkersDrawCenters(true);
		ViewerSettings.getInstance().setCadsrMarkersDrawContours(true);
	}

	@ActionAttributes(guiOrderHint=6220, assocButtonType=1)
	public void imageToggleCADSRMarkersDrawLegend(ActionEvent e)
	{
		ViewerSettings.getInstance().setCadsrMarkersDrawLegend( ! ViewerSettings.getInstance().isCadsrMarkersDrawLegend());
	}

	@ActionAttributes(guiOrderHint=6230, assocButtonType=0)
	public void imageTurnOffCADSRMarkersDrawLegend(ActionEvent e)
	{
		ViewerSettings.getInstance().setCadsrMarkersDrawLegend(false);
	}

	@ActionAttributes(guiOrderHint=6240, assocButtonType=0)
	public void imageTurnOnCADSRMarkersDrawLegend(ActionEvent e)
	{
		ViewerSettings.getInstance().setCadsrMarkersDrawLegend(true);
	}

	@ActionAttributes(guiOrderHint=6250, assocButtonType=1)
	public void imageToggleAllRefLines(ActionEvent e)
	{
		ViewerSettings.getInstance().setAllRefLinesEnabledOnStartup( ! ViewerSettings.getInstance().isAllRefLinesEnabledOnStartup());
	}

	@ActionAttributes(guiOrderHint=6260, assocButtonType=0)
	public void imageTurnOffAllRefLines(ActionEvent e)
	{
		ViewerSettings.getInstance().setAllRefLinesEnabledOnStartup(false);
	}

	@ActionAttributes(guiOrderHint=6270, assocButtonType=0)
	public void imageTurnOnAllRefLines(ActionEvent e)
	{
		ViewerSettings.getInstance().setAllRefLinesEnabledOnStartup(true);
	}

	@ActionAttributes(guiOrderHint=6280, assocButtonType=1)
	public void imageToggleCurRefLine(ActionEvent e)
	{
		ViewerSettings.getInstance().setCurRefLineEnabledOnStartup( ! ViewerSettings.getInstance().isCurRefLineEnabledOnStartup());
	}

	@ActionAttributes(guiOrderHint=6290, assocButtonType=0)
	public void imageTurnOffCurRefLine(ActionEvent e)
	{
		ViewerSettings.getInstance().setCurRefLineEnabledOnStartup(false);
	}

	@ActionAttributes(guiOrderHint=6300, assocButtonType=0)
	public void imageTurnOnCurRefLine(ActionEvent e)
	{
		ViewerSettings.getInstance().setCurRefLineEnabledOnStartup(true);
	}

	@ActionAttributes(guiOrderHint=6310, assocButtonType=1)
	public void imageToggleFirstLastRefLines(ActionEvent e)
	{
		ViewerSettings.getInstance().setFirstLastRefLinesEnabledOnStartup( ! ViewerSettings.getInstance().isFirstLastRefLinesEnabledOnStartup());
	}

	@ActionAttributes(guiOrderHint=6320, assocButtonType=0)
	public void imageTurnOffFirstLastRefLines(ActionEvent e)
	{
		ViewerSettings.getInstance().setFirstLastRefLinesEnabledOnStartup(false);
	}

	@ActionAttributes(guiOrderHint=6330, assocButtonType=0)
	public void imageTurnOnFirstLastRefLines(ActionEvent e)
	{
		ViewerSettings.getInstance().setFirstLastRefLinesEnabledOnStartup(true);
	}

	/**
	 * Empty anchor for the left-button tool dropdown. Its menu is filled by populateToolMenu with
	 * index 0, while the right-button and wheel groups pass 1 and 2.
	 */
	@ActionAttributes(guiOrderHint=10000, supportsKeyBinding=false, assocButtonType=2)
	public void imageToolAssocToLeftMouseBtn(ActionEvent e)
	{
	}
	
	/**
	 * Fills the popup every time the hook is called; the button must be a JideSplitButton.
	 */
	@ActionAttributes(isAction=false)
	public void imageToolAssocToLeftMouseBtn_populateDropdownMenu(AbstractButton button)
	{
		viewer.getWindowManager().populateToolMenu(((JideSplitButton) button).getPopupMenu(), 0);
	}

	/**
	 * Each handler in this group passes a tool name equal to its own ID infix, so setLeftMouseTool
	 * re-selects the action that fired.
	 */
	@ActionAttributes(guiOrderHint=10100, assocButtonType=0)
	public void imageToolAssocSelectStackToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("SelectStack");
	}

	@ActionAttributes(guiOrderHint=10200, assocButtonType=0)
	public void imageToolAssocZoomToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("Zoom");
	}

	@ActionAttributes(guiOrderHint=10300, assocButtonType=0)
	public void imageToolAssocMagnifierToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("Magnifier");
	}

	@ActionAttributes(guiOrderHint=10400, assocButtonType=0)
	public void imageToolAssocPanToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("Pan");
	}

	@ActionAttributes(guiOrderHint=10500, assocButtonType=0)
	public void imageToolAssocShutterToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("Shutter");
	}

	@ActionAttributes(guiOrderHint=10600, assocButtonType=0)
	public void imageToolAssocWindowLevelToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("WindowLevel");
	}

	@ActionAttributes(guiOrderHint=10700, assocButtonType=0)
	public void imageToolAssocCursor3DToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("Cursor3D");
	}

	@ActionAttributes(guiOrderHint=10800, assocButtonType=0)
	public void imageToolAssocSpineLabelToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("SpineLabel");
	}

	@ActionAttributes(guiOrderHint=10900, assocButtonType=0)
	public void imageToolAssocSelMeasShapeToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("SelMeasShape");
	}

	@ActionAttributes(guiOrderHint=11000, assocButtonType=0)
	public void imageToolAssocMeasCalibrateToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("MeasCalibrate");
	}

	@ActionAttributes(guiOrderHint=11100, assocButtonType=0)
	public void imageToolAssocMeasDistanceToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("MeasDistance");
	}

	@ActionAttributes(guiOrderHint=11200, assocButtonType=0)
	public void imageToolAssocMeasHVDistanceToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("MeasHVDistance");
	}

	@ActionAttributes(guiOrderHint=11300, assocButtonType=0)
	public void imageToolAssocMeasDistAndAnglesToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("MeasDistAndAngles");
	}

	@ActionAttributes(guiOrderHint=11400, assocButtonType=0)
	public void imageToolAssocMeasAreaToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("MeasArea");
	}
	
	@ActionAttributes(guiOrderHint=11500, assocButtonType=0)
	public void imageToolAssocMeasAreaEllipseToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("MeasAreaEllipse");
	}

	@ActionAttributes(guiOrderHint=11600, assocButtonType=0)
	public void imageToolAssocMeasAngleAToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("MeasAngleA");
	}

	@ActionAttributes(guiOrderHint=11700, assocButtonType=0)
	public void imageToolAssocMeasAngleBToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("MeasAngleB");
	}

	@ActionAttributes(guiOrderHint=11800, assocButtonType=0)
	public void imageToolAssocMeasDensityToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("MeasDensity");
	}

	@ActionAttributes(guiOrderHint=11900, assocButtonType=0)
	public void imageToolAssocAnnotLineToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("AnnotLine");
	}

	@ActionAttributes(guiOrderHint=12000, assocButtonType=0)
	public void imageToolAssocAnnotPolylineToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("AnnotPolyline");
	}

	@ActionAttributes(guiOrderHint=12100, assocButtonType=0)
	public void imageToolAssocAnnotInterpolatedToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("AnnotInterpolated");
	}
	
	@ActionAttributes(guiOrderHint=12200, assocButtonType=0)
	public void imageToolAssocAnnotFreeHandToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("AnnotFreeHand");
	}

	@ActionAttributes(guiOrderHint=12300, assocButtonType=0)
	public void imageToolAssocAnnotEllipseToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("AnnotEllipse");
	}

	@ActionAttributes(guiOrderHint=12400, assocButtonType=0)
	public void imageToolAssocAnnotRectangleToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("AnnotRectangle");
	}

	@ActionAttributes(guiOrderHint=12500, assocButtonType=0)
	public void imageToolAssocAnnotTextToLeftMouseBtn(ActionEvent e)
	{
		setLeftMouseTool("AnnotText");
	}
	
	/**
	 * Right-button version of the left-button selection clearing. The "ToRightMouseBtn" suffix
	 * keeps this selection group separate from the left-button group.
	 */
	private void clearRightMouseToolSelection()
	{
		ArrayList<KeyBinding> allActions = viewer.getActionManager().getAllActions();
		for(int i = 0; i < allActions.size(); i++)
		{
			String actionGid = allActions.get(i).getGenericID();
			if (actionGid.startsWith("imageToolAssoc") && actionGid.endsWith("ToRightMouseBtn"))
			{
				allActions.get(i).putValue(KeyBinding.SELECTED_KEY, Boolean.FALSE);
			}
		}
	}
	
	/**
	 * Same steps as setLeftMouseTool, but activates the tool as the right tool and selects the
	 * "ToRightMouseBtn" action built from the name.
	 */
	private void setRightMouseTool(String toolName)
	{
		if(toolName != null)
		{
			Tool tool = viewer.getWindowManager().findTool(toolName);
			viewer.getWindowManager().activateRightTool(tool);
			viewer.getWindowManager().applyTool(tool);

			clearRightMouseToolSelection();
			viewer.getActionManager().getAction("imageToolAssoc" + toolName + "ToRightMouseBtn").putValue(KeyBinding.SELECTED_KEY, true);
		}
	}
		
	@ActionAttributes(guiOrderHint=20000, supportsKeyBinding=false, assocButtonType=2)
	public void imageToolAssocToRightMouseBtn(ActionEvent e)
	{
	}
	
	@ActionAttributes(isAction=false)
	public void imageToolAssocToRightMouseBtn_populateDropdownMenu(AbstractButton button)
	{
		viewer.getWindowManager().populateToolMenu(((JideSplitButton) button).getPopupMenu(), 1);
	}

	@ActionAttributes(guiOrderHint=20100, assocButtonType=0)
	public void imageToolAssocSelectStackToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("SelectStack");
	}

	@ActionAttributes(guiOrderHint=20200, assocButtonType=0)
	public void imageToolAssocZoomToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("Zoom");
	}

	@ActionAttributes(guiOrderHint=20300, assocButtonType=0)
	public void imageToolAssocMagnifierToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("Magnifier");
	}

	@ActionAttributes(guiOrderHint=20400, assocButtonType=0)
	public void imageToolAssocPanToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("Pan");
	}

	@ActionAttributes(guiOrderHint=20500, assocButtonType=0)
	public void imageToolAssocShutterToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("Shutter");
	}

	@ActionAttributes(guiOrderHint=20600, assocButtonType=0)
	public void imageToolAssocWindowLevelToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("WindowLevel");
	}

	@ActionAttributes(guiOrderHint=20700, assocButtonType=0)
	public void imageToolAssocCursor3DToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("Cursor3D");
	}

	@ActionAttributes(guiOrderHint=20800, assocButtonType=0)
	public void imageToolAssocSpineLabelToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("SpineLabel");
	}

	@ActionAttributes(guiOrderHint=20900, assocButtonType=0)
	public void imageToolAssocSelMeasShapeToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("SelMeasShape");
	}

	@ActionAttributes(guiOrderHint=21000, assocButtonType=0)
	public void imageToolAssocMeasCalibrateToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("MeasCalibrate");
	}

	@ActionAttributes(guiOrderHint=21100, assocButtonType=0)
	public void imageToolAssocMeasDistanceToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("MeasDistance");
	}

	@ActionAttributes(guiOrderHint=21200, assocButtonType=0)
	public void imageToolAssocMeasHVDistanceToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("MeasHVDistance");
	}

	@ActionAttributes(guiOrderHint=21300, assocButtonType=0)
	public void imageToolAssocMeasDistAndAnglesToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("MeasDistAndAngles");
	}

	@ActionAttributes(guiOrderHint=21400, assocButtonType=0)
	public void imageToolAssocMeasAreaToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("MeasArea");
	}
	
	@ActionAttributes(guiOrderHint=21500, assocButtonType=0)
	public void imageToolAssocMeasAreaEllipseToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("MeasAreaEllipse");
	}

	@ActionAttributes(guiOrderHint=21600, assocButtonType=0)
	public void imageToolAssocMeasAngleAToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("MeasAngleA");
	}

	@ActionAttributes(guiOrderHint=21700, assocButtonType=0)
	public void imageToolAssocMeasAngleBToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("MeasAngleB");
	}

	@ActionAttributes(guiOrderHint=21800, assocButtonType=0)
	public void imageToolAssocMeasDensityToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("MeasDensity");
	}

	@ActionAttributes(guiOrderHint=21900, assocButtonType=0)
	public void imageToolAssocAnnotLineToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("AnnotLine");
	}

	@ActionAttributes(guiOrderHint=22000, assocButtonType=0)
	public void imageToolAssocAnnotPolylineToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("AnnotPolyline");
	}

	@ActionAttributes(guiOrderHint=22100, assocButtonType=0)
	public void imageToolAssocAnnotInterpolatedToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("AnnotInterpolated");
	}
	
	@ActionAttributes(guiOrderHint=22200, assocButtonType=0)
	public void imageToolAssocAnnotFreeHandToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("AnnotFreeHand");
	}

	@ActionAttributes(guiOrderHint=22300, assocButtonType=0)
	public void imageToolAssocAnnotEllipseToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("AnnotEllipse");
	}

	@ActionAttributes(guiOrderHint=22400, assocButtonType=0)
	public void imageToolAssocAnnotRectangleToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("AnnotRectangle");
	}

	@ActionAttributes(guiOrderHint=22500, assocButtonType=0)
	public void imageToolAssocAnnotTextToRightMouseBtn(ActionEvent e)
	{
		setRightMouseTool("AnnotText");
	}
	
	/**
	 * Wheel version of the clearing helper, matching IDs that end in "ToMouseWheel".
	 */
	private void clearMouseWheelToolSelection()
	{
		ArrayList<KeyBinding> allActions = viewer.getActionManager().getAllActions();
		for(int i = 0; i < allActions.size(); i++)
		{			
			String actionGid = allActions.get(i).getGenericID();
			if (actionGid.startsWith("imageToolAssoc") && actionGid.endsWith("ToMouseWheel"))
			{
				allActions.get(i).putValue(KeyBinding.SELECTED_KEY, Boolean.FALSE);
			}
		}
	}
	
	/**
	 * Same steps as the button helpers, using activateWheelTool. Only the SelectStack and Zoom
	 * handlers below call it.
	 */
	private void setMouseWheelTool(String toolName)
	{
		if(toolName != null)
		{
			Tool tool = viewer.getWindowManager().findTool(toolName);
			viewer.getWindowManager().activateWheelTool(tool);
			viewer.getWindowManager().applyTool(tool);
			clearMouseWheelToolSelection();
			viewer.getActionManager().getAction("imageToolAssoc" + toolName + "ToMouseWheel").putValue(KeyBinding.SELECTED_KEY, true);
		}
	}
	
	@ActionAttributes(guiOrderHint=30000, supportsKeyBinding=false, assocButtonType=2)
	public void imageToolAssocToMouseWheel(ActionEvent e)
	{
	}
	
	@ActionAttributes(isAction=false)
	public void imageToolAssocToMouseWheel_populateDropdownMenu(AbstractButton button)
	{
		viewer.getWindowManager().populateToolMenu(((JideSplitButton) button).getPopupMenu(), 2);
	}

	@ActionAttributes(guiOrderHint=30100, assocButtonType=0)
	public void imageToolAssocSelectStackToMouseWheel(ActionEvent e)
	{
		setMouseWheelTool("SelectStack");
	}

	@ActionAttributes(guiOrderHint=30200, assocButtonType=0)
	public void imageToolAssocZoomToMouseWheel(ActionEvent e)
	{
		setMouseWheelTool("Zoom");
	}

	/**
	 * Each preference handler writes one fixed integer code into ViewerSettings and reads nothing
	 * from the event.
	 */
	@ActionAttributes(guiOrderHint=41000, supportsKeyBinding=true, assocButtonType=0)
	public void prefSetCombineNewStudyPolicyToRemExisting(ActionEvent e)
	{
		ViewerSettings.getInstance().setCombineNewStudyPolicy(2);
	}
	
	@ActionAttributes(guiOrderHint=41100, supportsKeyBinding=true, assocButtonType=0)
	public void prefSetCombineNewStudyPolicyToAddToExisting(ActionEvent e)
	{
		ViewerSettings.getInstance().setCombineNewStudyPolicy(1);
	}
	
	@ActionAttributes(guiOrderHint=41200, supportsKeyBinding=true, assocButtonType=0)
	public void prefSetCombineNewStudyPolicyToAsk(ActionEvent e)
	{
		ViewerSettings.getInstance().setCombineNewStudyPolicy(3);
	}
	
	@ActionAttributes(guiOrderHint=41300, supportsKeyBinding=true, assocButtonType=0)
	public void prefSetCloseStudyPolicyToRemFromMemory(ActionEvent e)
	{
		ViewerSettings.getInstance().setCloseStudyPolicy(1);
	}
	
	@ActionAttributes(guiOrderHint=41400, supportsKeyBinding=true, assocButtonType=0)
	public void prefSetCloseStudyPolicyToKeepInMemory(ActionEvent e)
	{
		ViewerSettings.getInstance().setCloseStudyPolicy(2);
	}
	
	@ActionAttributes(guiOrderHint=41500, supportsKeyBinding=true, assocButtonType=0)
	public void prefSetCloseStudyPolicyToAsk(ActionEvent e)
	{
		ViewerSettings.getInstance().setCloseStudyPolicy(3);
	}
	
	/**
	 * The frame-scrolling pair writes true or false into the overflow-to-other-series flag.
	 */
	@ActionAttributes(guiOrderHint=41550, supportsKeyBinding=true)
	public void prefSetFrameScrollingToOverflowToNext(ActionEvent e)
	{
		ViewerSettings.getInstance().setFrameScrollOverflowToOtherSeries(true);
	}
	
	@ActionAttributes(guiOrderHint=41551, supportsKeyBinding=true)
	public void prefSetFrameScrollingToStopScroll(ActionEvent e)
	{
		ViewerSettings.getInstance().setFrameScrollOverflowToOtherSeries(false);
	}
	
	@ActionAttributes(guiOrderHint=41560, supportsKeyBinding=true)
	public void prefSetAutoSyncScrollEnabledByDefaultCTMRToTrue(ActionEvent e)
	{
		ViewerSettings.getInstance().setAutoSyncScrollEnabledByDefaultCtmr(true);
	}
	
	@ActionAttributes(guiOrderHint=41561, supportsKeyBinding=true)
	public void prefSetAutoSyncScrollEnabledByDefaultCTMRToFalse(ActionEvent e)
	{
		ViewerSettings.getInstance().setAutoSyncScrollEnabledByDefaultCtmr(false);
	}
	
	@ActionAttributes(guiOrderHint=41600, supportsKeyBinding=true, assocButtonType=0)
	public void prefSetSaveSettingsOnExitPolicyToSave(ActionEvent e)
	{
		ViewerSettings.getInstance().setDicomAnonymPolicy(1);
	}
	
	@ActionAttributes(guiOrderHint=41700, supportsKeyBinding=true, assocButtonType=0)
	public void prefSetSaveSettingsOnExitPolicyToDontSave(ActionEvent e)
	{
		ViewerSettings.getInstance().setDicomAnonymPolicy(2);
	}
	
	@ActionAttributes(guiOrderHint=41800, supportsKeyBinding=true, assocButtonType=0)
	public void prefSetSaveSettingsOnExitPolicyToAsk(ActionEvent e)
	{
		ViewerSettings.getInstance().setDicomAnonymPolicy(3);
	}
	
	/**
	 * Steps one image back in the selected study panel. With no study panel selected, it moves one
	 * slice back when the selected display panel is an MPR panel, and otherwise does nothing.
	 */
	@ActionAttributes(guiOrderHint=50000, assocButtonType=0)
	public void navigatePreviousFrameSelSeries(ActionEvent e)
	{
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if(multiPanel != null)
		{
			viewer.getDataManager().showPreviousImage(multiPanel);
		}
		else
		{
			ImageDisplayPanel displayPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
			if(displayPanel != null && displayPanel instanceof MprDisplayPanel)
				viewer.getDataManager().moveToPreviousSlice((MprDisplayPanel)displayPanel);
		}
	}	

	/**
	 * Forward counterpart of the previous-frame handler, with the same MPR fallback.
	 */
	@ActionAttributes(guiOrderHint=50100, assocButtonType=0)
	public void navigateNextFrameSelSeries(ActionEvent e)
	{
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if(multiPanel != null)
		{
			viewer.getDataManager().showNextImage(multiPanel);
		}
		else
		{
			ImageDisplayPanel displayPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
			if(displayPanel != null && displayPanel instanceof MprDisplayPanel)
				viewer.getDataManager().moveToNextSlice((MprDisplayPanel)displayPanel);
		}
	}	

	/**
	 * Asks for a frame number in a dialog on the source screen's window and scrolls to it. The
	 * number is read right after setVisible and is 1-based, so choosing 5 scrolls to index 4.
	 * Values at or below 0 do nothing. A selected study panel with a series is required.
	 */
	@ActionAttributes(guiOrderHint=50200, assocButtonType=0)
	public void navigateToFrameSelSeries(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if(multiPanel != null && multiPanel.getSeries() != null)
		{
			FrameSelectDialog dlg = new FrameSelectDialog(vf.getWindow(), multiPanel);
			dlg.setVisible(true);
			int imgNum = dlg.getSelectedFrame();
			if(imgNum > 0)
				viewer.getDataManager().scrollToImage(multiPanel, imgNum - 1);
		}
	}	

	/**
	 * Works only when the selected display panel is an ImageDisplayPanel2. A positive slice count
	 * from the dialog becomes the slab thickness, and other values leave it unchanged.
	 */
	@ActionAttributes(guiOrderHint=50300, assocButtonType=0)
	public void navigateSetSlabParameters(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		ImageDisplayPanel displayPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if(displayPanel != null && displayPanel instanceof ImageDisplayPanel2)
		{
			SlabParametersDialog dlg = new SlabParametersDialog(vf.getWindow(), (ImageDisplayPanel2)displayPanel);
			dlg.setVisible(true);
			int imgNum = dlg.getSelectedSlices();
			if(imgNum > 0)
				((ImageDisplayPanel2)displayPanel).setSlabThickness(imgNum);
		}
	}	

	@ActionAttributes(guiOrderHint=50400, assocButtonType=0)
	public void navigatePreviousSceneSelSeries(ActionEvent e)
	{
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if(multiPanel != null)
			viewer.getDataManager().scrollBackOneStep(multiPanel);
	}	

	@ActionAttributes(guiOrderHint=50500, assocButtonType=0)
	public void navigateNextSceneSelSeries(ActionEvent e)
	{
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if(multiPanel != null)
			viewer.getDataManager().scrollForwardOneStep(multiPanel);
	}	

	@ActionAttributes(guiOrderHint=50600, assocButtonType=0)
	public void navigatePreviousSeriesSelSeries(ActionEvent e)
	{
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if(multiPanel != null)
			viewer.getDataManager().disableInterpolation(multiPanel);
	}	

	@ActionAttributes(guiOrderHint=50700, assocButtonType=0)
	public void navigateNextSeriesSelSeries(ActionEvent e)
	{
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if(multiPanel != null)
			viewer.getDataManager().enableInterpolation(multiPanel);
	}	

	/**
	 * The series-page handlers sync the selected series panel one step backward or forward, and do
	 * nothing when no panel is selected.
	 */
	@ActionAttributes(guiOrderHint=50800, assocButtonType=0)
	public void navigatePreviousSeriesPageSelStudy(ActionEvent e)
	{
		DisplayItem studyPanel = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
		if(studyPanel != null)
			viewer.getDataManager().syncSeriesBackward(studyPanel);
	}	

	@ActionAttributes(guiOrderHint=50900, assocButtonType=0)
	public void navigateNextSeriesPageSelStudy(ActionEvent e)
	{
		DisplayItem studyPanel = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
		if(studyPanel != null)
			viewer.getDataManager().syncSeriesForward(studyPanel);
	}	

	/**
	 * Toggles manual sync on the resolved series panel, passing true to both start and stop.
	 */
	@ActionAttributes(guiOrderHint=51000, assocButtonType=4)
	public void navigateManualSyncSeriesScrollToggle(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if(sp == null)
			return;
			
		if(sp.isManualSyncEnabled())
			sp.stopManualSync(true);
		else
			sp.startManualSync(true);
	}	

	/**
	 * Rebuilds the sync-study menu on every opening: a bold header, then one checkbox per study in
	 * the primary queue, excluding the panel's own study and studies without an MR, CT or PT
	 * modality. Ticking a box adds that study to the panel's sync set, and unticking removes it.
	 * While manual sync runs, the header and items are disabled, so the set cannot change
	 * mid-sync. The panel comes from the selection, not from the button.
	 */
	@ActionAttributes(isAction=false)
	public void navigateManualSyncSeriesScrollToggle_onDropdownMenuSelected(AbstractButton button, MenuEvent e)
	{
		DisplayItem sp = getSeriesPanel((Component)null);
		JPopupMenu syncStudiesPopup = ((SelectableSplitButton) button).getPopupMenu();
		syncStudiesPopup.removeAll();		
		JLabel headerLabel = new JLabel(Messages.getPrimaryLogger().get("operation.syncScroll.additionalStudies"));
		headerLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		headerLabel.setFont(((SelectableSplitButton) button).getFont().deriveFont(Font.BOLD));
		headerLabel.setEnabled( ! sp.isManualSyncEnabled());
		syncStudiesPopup.add(headerLabel);

		ArrayList<Study> studies = AppState.getInstance().getStore().getPrimaryQueue().getItems();
		for(int i = 0; i < studies.size(); i++)
		{
			// equalsNullSafe leaves out the panel's own study, even when that study is null.
			if( ! ObjectUtil.equalsNullSafe(studies.get(i), sp.getStudy()))
			{
				final Study study = studies.get(i);
				
				if(!study.hasModality("MR") && !study.hasModality("CT") && !study.hasModality("PT"))
					continue;
				final JCheckBoxMenuItem item = new JCheckBoxMenuItem(study.toString());
				item.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						if(item.isSelected())
							sp.getSyncStudies().addSyncStudy(study);
						else
							sp.getSyncStudies().removeSyncStudy(study);
					}
				});
				item.setEnabled( ! sp.isManualSyncEnabled());
				// The initial tick state mirrors the current membership, so reopening the menu
				// shows earlier choices.
				item.setSelected(sp.getSyncStudies().isSyncStudy(study));
				((SelectableSplitButton) button).getPopupMenu().add(item);
			}
		}
	}

	@ActionAttributes(guiOrderHint=51001, assocButtonType=4)
	public void navigateManualSyncSeriesScrollStart(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if(sp == null)
			return;
			
		if(! sp.isManualSyncEnabled())
			sp.startManualSync(true);
	}	

	@ActionAttributes(guiOrderHint=51002, assocButtonType=4)
	public void navigateManualSyncSeriesScrollEnd(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if(sp == null)
			return;
			
		if(sp.isManualSyncEnabled())
			sp.stopManualSync(true);
	}	

	/**
	 * Reads the auto-sync state from the resolved panel and applies the opposite state to every
	 * series panel showing the same study. All of them end up in the same state even if they
	 * differed before.
	 */
	@ActionAttributes(guiOrderHint=51100, assocButtonType=1)
	public void navigateAutoSyncSeriesScrollToggle(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if(sp == null)
			return;
			
		if(sp.isAutoSyncEnabled())
		{
			Iterator<DisplayItem> sps = ImageViewer.getInstance().getDisplayManager().getSeriesPanelsForStudy(sp.getStudy()).iterator();
			while (sps.hasNext())
			{
				DisplayItem nsp = (DisplayItem)sps.next();
				nsp.stopAutoSync();
			}
		}
		else
		{
			Iterator<DisplayItem> sps = ImageViewer.getInstance().getDisplayManager().getSeriesPanelsForStudy(sp.getStudy()).iterator();
			while (sps.hasNext())
			{
				DisplayItem nsp = (DisplayItem)sps.next();
				nsp.startAutoSync();
			}
		}
	}	

	/**
	 * Starts auto sync on every panel of the study, but only when the resolved panel is not
	 * already syncing. The End variant below stops only the resolved panel.
	 */
	@ActionAttributes(guiOrderHint=51101, assocButtonType=1)
	public void navigateAutoSyncSeriesScrollStart(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if(sp == null)
			return;
			
		if( ! sp.isAutoSyncEnabled())
		{
			Iterator<DisplayItem> sps = ImageViewer.getInstance().getDisplayManager().getSeriesPanelsForStudy(sp.getStudy()).iterator();
			while (sps.hasNext())
			{
				DisplayItem nsp = (DisplayItem)sps.next();
				nsp.startAutoSync();
			}
		}
	}	

	@ActionAttributes(guiOrderHint=51102, assocButtonType=1)
	public void navigateAutoSyncSeriesScrollEnd(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if(sp == null)
			return;
			
		if(sp.isAutoSyncEnabled())
			sp.stopAutoSync();
	}	

	/**
	 * The playing state is taken from the selected study panel's movie; with no panel selected it
	 * counts as stopped, so a play variant runs. Whole-study scope applies when the setting is on
	 * or Shift was held. For example, with the setting off and Shift pressed, every panel of the
	 * selected study is stopped or played.
	 */
	@ActionAttributes(guiOrderHint=51200)
	public void cinePlayStopMovie(ActionEvent e)
	{
		boolean isMoviePlaying = false;
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if(multiPanel != null && multiPanel.getMovie().isRunning())
			isMoviePlaying = true;
		
		boolean wholeStudy = false;
		// Shift is read from the event's modifiers. Key bindings and programmatic events without
		// modifiers rely on the setting alone.
		if(e != null && ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0))
			wholeStudy = true;
		
		if(ViewerSettings.getInstance().getCinePlaybackSettings().isPlayWholeStudy() || wholeStudy)
		{
			if(isMoviePlaying)
				cineStopMovieSelStudy(e);
			else
				cinePlayMovieSelStudy(e);
		}
		else
		{
			if(isMoviePlaying)
				cineStopMovieSelSeries(e);
			else
				cinePlayMovieSelSeries(e);
		}
	}	

	@ActionAttributes(guiOrderHint=51300)
	public void cinePlayMovie(ActionEvent e)
	{
		boolean wholeStudy = false;
		if(e != null && ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0))
			wholeStudy = true;
		
		if(ViewerSettings.getInstance().getCinePlaybackSettings().isPlayWholeStudy() || wholeStudy)
			cinePlayMovieSelStudy(e);
		else
			cinePlayMovieSelSeries(e);
	}	

	/**
	 * Shows a movable, focusable popup hosting a freshly refreshed CinePanel, anchored to the
	 * event source when it is a component and shown without an anchor otherwise. When the popup
	 * becomes invisible, the panel's listener is detached.
	 */
	@ActionAttributes(guiOrderHint=51400)
	public void cinePlayMoviePrefs(ActionEvent e)
	{
		final CinePanel cp = new CinePanel();
		cp.refresh();
		final JidePopup popup = new JidePopup();
		popup.setFocusable(true);
		popup.setMovable(true);
		
		popup.getContentPane().setLayout(new BorderLayout());
		popup.getContentPane().add(cp, BorderLayout.CENTER);
		
		popup.addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
			{
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
			{
				cp.detachListener();
			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) 
			{
			}
		});
		
		if(e.getSource() instanceof Component)
		{
			SwingUtilities.convertPointToScreen(((Component)e.getSource()).getLocation(), ((Component)e.getSource()).getParent());
			popup.showPopup((Component)e.getSource());
		}
		else
		{
			popup.showPopup();
		}
	}	

	@ActionAttributes(guiOrderHint=51500)
	public void cineStopMovie(ActionEvent e)
	{
		boolean wholeStudy = false;
		if(e != null && ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0))
			wholeStudy = true;
		
		if(ViewerSettings.getInstance().getCinePlaybackSettings().isPlayWholeStudy() || wholeStudy)
			cineStopMovieSelStudy(e);
		else
			cineStopMovieSelSeries(e);
	}	

	/**
	 * Flips whole-study playback and copies the new value into SELECTED_KEY of the action
	 * registered as "cinePlayWholeStudyToggle". A toggle button therefore shows the setting even
	 * when the flip came from a key binding.
	 */
	@ActionAttributes(guiOrderHint=51600, assocButtonType=1)
	public void cinePlayWholeStudyToggle(ActionEvent e)
	{
		ViewerSettings.getInstance().getCinePlaybackSettings().setPlayWholeStudy(! ViewerSettings.getInstance().getCinePlaybackSettings().isPlayWholeStudy());
		KeyBinding action = ImageViewer.getInstance().getActionManager().getAction("cinePlayWholeStudyToggle");
		if(action != null)
			action.putValue(KeyBinding.SELECTED_KEY, ViewerSettings.getInstance().getCinePlaybackSettings().isPlayWholeStudy());
	}

	@ActionAttributes(guiOrderHint=51700, assocButtonType=0)
	public void cinePlayMovieSelSeries(ActionEvent e)
	{
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if(multiPanel != null)
			multiPanel.resetToSingle();
	}

	/**
	 * Plays the movie of every study panel that shows the selected study; nothing happens without
	 * a selected study.
	 */
	@ActionAttributes(guiOrderHint=51800, assocButtonType=0)
	public void cinePlayMovieSelStudy(ActionEvent e)
	{
		Study selStudy = ImageViewer.getInstance().getDisplayManager().getSelectedStudy();
		if(selStudy != null)
		{
			for(MultiImagePanel multiPanel : ImageViewer.getInstance().getDisplayManager().getStudyPanelsForStudy(selStudy))
			{
				multiPanel.getMovie().play();
			}
		}
	}

	/**
	 * Series-only play/stop that ignores both Shift and the whole-study setting.
	 */
	@ActionAttributes(guiOrderHint=51900, assocButtonType=0)
	public void cinePlayStopMovieSelSeries(ActionEvent e)
	{
		boolean isMoviePlaying = false;
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if(multiPanel != null && multiPanel.getMovie().isRunning())
			isMoviePlaying = true;
		
		if(isMoviePlaying)
			cineStopMovieSelSeries(e);
		else
			cinePlayMovieSelSeries(e);
	}	

	/**
	 * Study-wide play/stop. The playing state is still read from the selected panel alone, not
	 * from every panel of the study.
	 */
	@ActionAttributes(guiOrderHint=52000, assocButtonType=0)
	public void cinePlayStopMovieSelStudy(ActionEvent e)
	{
		boolean isMoviePlaying = false;
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if(multiPanel != null && multiPanel.getMovie().isRunning())
			isMoviePlaying = true;
		
		if(isMoviePlaying)
			cineStopMovieSelStudy(e);
		else
			cinePlayMovieSelStudy(e);
	}	

	@ActionAttributes(guiOrderHint=52100, assocButtonType=0)
	public void cineStopMovieSelSeries(ActionEvent e)
	{
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if(multiPanel != null)
			multiPanel.pauseMovie();
	}	

	/**
	 * Calls requestStop on every panel of the selected study, whereas the series variant calls
	 * pauseMovie on one panel.
	 */
	@ActionAttributes(guiOrderHint=52200, assocButtonType=0)
	public void cineStopMovieSelStudy(ActionEvent e)
	{
		Study selStudy = ImageViewer.getInstance().getDisplayManager().getSelectedStudy();
		if(selStudy != null)
		{
			for(MultiImagePanel multiPanel : ImageViewer.getInstance().getDisplayManager().getStudyPanelsForStudy(selStudy))
			{
				multiPanel.getMovie().requestStop();
			}
		}
	}

	/**
	 * Refreshes the frame rate on all panels of the selected study when whole-study playback is
	 * on, otherwise only on the selected panel.
	 */
	@ActionAttributes(guiOrderHint=52300)
	public void cineApplyDefaultFPS(ActionEvent e)
	{
		if(ViewerSettings.getInstance().getCinePlaybackSettings().isPlayWholeStudy())
		{
			Study selStudy = ImageViewer.getInstance().getDisplayManager().getSelectedStudy();
			if(selStudy != null)
			{
				for(MultiImagePanel multiPanel : ImageViewer.getInstance().getDisplayManager().getStudyPanelsForStudy(selStudy))
				{
					multiPanel.getMovie().updateFrameRate();
				}
			}
		}
		else
		{
			MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
			if(multiPanel != null)
				multiPanel.getMovie().updateFrameRate();
		}
	}	

	/**
	 * Stores loop mode 0 as the default, then applies it to the panels in scope: all panels of the
	 * selected study when whole-study playback is on, otherwise just the selected panel. The next
	 * two handlers do the same with modes 1 and 2.
	 */
	@ActionAttributes(guiOrderHint=52400, assocButtonType=0)
	public void cineSetLoopModeToPlayOnce(ActionEvent e)
	{
		ViewerSettings.getInstance().getCinePlaybackSettings().setLoopingMode(0);
		if(ViewerSettings.getInstance().getCinePlaybackSettings().isPlayWholeStudy())
		{
			Study selStudy = ImageViewer.getInstance().getDisplayManager().getSelectedStudy();
			if(selStudy != null)
			{
				for(MultiImagePanel multiPanel : ImageViewer.getInstance().getDisplayManager().getStudyPanelsForStudy(selStudy))
				{
					multiPanel.getMovie().setLoopMode(0);
				}
			}
		}
		else
		{
			MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
			if(multiPanel != null)
				multiPanel.getMovie().setLoopMode(0);
		}
	}	

	@ActionAttributes(guiOrderHint=52500, assocButtonType=0)
	public void cineSetLoopModeToLooping(ActionEvent e)
	{
		ViewerSettings.getInstance().getCinePlaybackSettings().setLoopingMode(1);
		if(ViewerSettings.getInstance().getCinePlaybackSettings().isPlayWholeStudy())
		{
			Study selStudy = ImageViewer.getInstance().getDisplayManager().getSelectedStudy();
			if(selStudy != null)
			{
				for(MultiImagePanel multiPanel : ImageViewer.getInstance().getDisplayManager().getStudyPanelsForStudy(selStudy))
				{
					multiPanel.getMovie().setLoopMode(1);
				}
			}
		}
		else
		{
			MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
			if(multiPanel != null)
				multiPanel.getMovie().setLoopMode(1);
		}
	}	

	@ActionAttributes(guiOrderHint=52600, assocButtonType=0)
	public void cineSetLoopModeToSweeping(ActionEvent e)
	{
		ViewerSettings.getInstance().getCinePlaybackSettings().setLoopingMode(2);
		if(ViewerSettings.getInstance().getCinePlaybackSettings().isPlayWholeStudy())
		{
			Study selStudy = ImageViewer.getInstance().getDisplayManager().getSelectedStudy();
			if(selStudy != null)
			{
				for(MultiImagePanel multiPanel : ImageViewer.getInstance().getDisplayManager().getStudyPanelsForStudy(selStudy))
				{
					multiPanel.getMovie().setLoopMode(2);
				}
			}
		}
		else
		{
			MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
			if(multiPanel != null)
				multiPanel.getMovie().setLoopMode(2);
		}
	}	

	/**
	 * Writes the zoom scope as 0, 1 or 2 straight into the public ViewerSettings field, then has
	 * the action manager reload the image-ops options. The contrast, geometry and enhance groups
	 * below follow the same pattern with their own fields.
	 */
	@ActionAttributes(guiOrderHint=60000, assocButtonType=0)
	public void imageZoomOpsApplyToImage(ActionEvent e)
	{
		ViewerSettings.getInstance().zoomOpsApplyTo = 0;
		viewer.getActionManager().loadImageOpsOptionsSettings();
	}
	
	@ActionAttributes(guiOrderHint=60100, assocButtonType=0)
	public void imageZoomOpsApplyToSeries(ActionEvent e)
	{
		ViewerSettings.getInstance().zoomOpsApplyTo = 1;
		viewer.getActionManager().loadImageOpsOptionsSettings();
	}
	
	@ActionAttributes(guiOrderHint=60200, assocButtonType=0)
	public void imageZoomOpsApplyToStudy(ActionEvent e)
	{
		ViewerSettings.getInstance().zoomOpsApplyTo = 2;
		viewer.getActionManager().loadImageOpsOptionsSettings();
	}
	
	@ActionAttributes(guiOrderHint=60300, assocButtonType=0)
	public void imageContrOpsApplyToImage(ActionEvent e)
	{
		ViewerSettings.getInstance().contrOpsApplyTo = 0;
		viewer.getActionManager().loadImageOpsOptionsSettings();
	}
	
	@ActionAttributes(guiOrderHint=60400, assocButtonType=0)
	public void imageContrOpsApplyToSeries(ActionEvent e)
	{
		ViewerSettings.getInstance().contrOpsApplyTo = 1;
		viewer.getActionManager().loadImageOpsOptionsSettings();
	}
	
	@ActionAttributes(guiOrderHint=60500, assocButtonType=0)
	public void imageContrOpsApplyToStudy(ActionEvent e)
	{
		ViewerSettings.getInstance().contrOpsApplyTo = 2;
		viewer.getActionManager().loadImageOpsOptionsSettings();
	}
	
	@ActionAttributes(guiOrderHint=60600, assocButtonType=0)
	public void imageGeomOpsApplyToImage(ActionEvent e)
	{
		ViewerSettings.getInstance().geomOpsApplyTo = 0;
		viewer.getActionManager().loadImageOpsOptionsSettings();
	}
	
	@ActionAttributes(guiOrderHint=60700, assocButtonType=0)
	public void imageGeomOpsApplyToSeries(ActionEvent e)
	{
		ViewerSettings.getInstance().geomOpsApplyTo = 1;
		viewer.getActionManager().loadImageOpsOptionsSettings();
	}
	
	@ActionAttributes(guiOrderHint=60800, assocButtonType=0)
	public void imageGeomOpsApplyToStudy(ActionEvent e)
	{
		ViewerSettings.getInstance().geomOpsApplyTo = 2;
		viewer.getActionManager().loadImageOpsOptionsSettings();
	}
	
	@ActionAttributes(guiOrderHint=60900, assocButtonType=0)
	public void imageEnhanceOpsApplyToImage(ActionEvent e)
	{
		ViewerSettings.getInstance().enhanceOpsApplyTo = 0;
		viewer.getActionManager().loadImageOpsOptionsSettings();
	}
	
	@ActionAttributes(guiOrderHint=61000, assocButtonType=0)
	public void imageEnhanceOpsApplyToSeries(ActionEvent e)
	{
		ViewerSettings.getInstance().enhanceOpsApplyTo = 1;
		viewer.getActionManager().loadImageOpsOptionsSettings();
	}
	
	@ActionAttributes(guiOrderHint=61100, assocButtonType=0)
	public void imageEnhanceOpsApplyToStudy(ActionEvent e)
	{
		ViewerSettings.getInstance().enhanceOpsApplyTo = 2;
		viewer.getActionManager().loadImageOpsOptionsSettings();
	}
	
	@ActionAttributes(guiOrderHint=70000, supportsKeyBinding=false, supportsToolbarButton=false, assocButtonType=2)
	public void load(ActionEvent e)
	{
	}
	
	/**
	 * Builds a fresh open menu for the source screen. It is shown under the clicked button when
	 * that button is visible, otherwise at the screen's top-left corner.
	 */
	@ActionAttributes(guiOrderHint=70100, supportsKeyBinding=false, assocButtonType=0)
	public void loadShowPopupMenu(ActionEvent e)
	{
		ViewerFrame fr = getSourceViewerScreenPanel(e);
		
		Component srcButton = null;
		if(e.getSource() instanceof Component)
			srcButton = (Component)e.getSource();

		JPopupMenu loadMenu = viewer.getStudyManager().createOpenMenu(fr);
		if(srcButton != null && srcButton.isShowing())
			loadMenu.show(srcButton, 0, srcButton.getHeight());
		else
			loadMenu.show(fr, 0, 0);
	}
	
	/**
	 * Treats the action command as the name of a configured item; an unknown name does nothing.
	 */
	@ActionAttributes(guiOrderHint=70200, supportsKeyBinding=false, supportsToolbarButton=false, assocButtonType=0)
	public void loadFileSet(ActionEvent e)
	{
		ViewerFrame vp = getSourceViewerScreenPanel(e);
		String actionName  = e.getActionCommand();	
		ItemList fs = Settings.getInstance().findItem(actionName);
		if(fs != null)
			viewer.getStudyManager().openRemoteFileSet(vp, fs);
	}
	
	@ActionAttributes(guiOrderHint=70300, assocButtonType=0)
	public void loadDICOMFromURLShowDialog(ActionEvent e)
	{
		ViewerFrame vp = getSourceViewerScreenPanel(e);
		
		viewer.getStudyManager().showLoadDialog(vp);
	}
	
	@ActionAttributes(guiOrderHint=70400, assocButtonType=0)
	public void loadDICOMFromLocalDiskShowDialog(ActionEvent e)
	{
		ViewerFrame vp = getSourceViewerScreenPanel(e);
		
		viewer.getStudyManager().chooseDicomFiles(vp);
	}

	@ActionAttributes(guiOrderHint=70500, assocButtonType=0)
	public void importNonDICOMFromLocalDiskShowDialog(ActionEvent e)
	{
		ViewerFrame vp = getSourceViewerScreenPanel(e);
		
		viewer.getStudyManager().chooseNonDicomFiles(vp);
	}
	
	/**
	 * Reloads a fresh copy of the selected study with load options that keep the current content
	 * and reuse the window. The target screen comes from the selected series panel, not from the
	 * event. When the study has no study record, a warning is shown on that screen, or on the
	 * focused screen when there is none.
	 */
	@ActionAttributes(guiOrderHint=70550)
	public void loadReloadFreshCopySelStudy(ActionEvent e)
	{
		DisplayItem sp = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
		ViewerFrame vp = null;
		if (sp != null)
			vp = sp.getPanelContainer().getViewModel();

		Study selStudy = ImageViewer.getInstance().getDisplayManager().getSelectedStudy();
		if(selStudy != null)
		{
			LoadOptions loadOptions = new LoadOptions();
			loadOptions.setKeepCurrent(true);
			loadOptions.setReuseWindow(true);			
			Study2 study = selStudy.findStudyRecord();
			if(study != null)
			{				
				viewer.getStudyManager().startLoadJob(AppState.getInstance().getPipeline(), study, loadOptions, 
						0, "*", "ReloadFreshCopySelStudy", null, vp, null);
			}
			else
			{
				if(vp != null)
					vp.showNothingToLoadWarning();
				else
					ImageViewer.getInstance().getFocusedScreen().showNothingToLoadWarning();
			}
		}
	}
	
	/**
	 * Looks up the study record of the panel's study and asks the study manager for the previous
	 * study, shown on the panel's screen. loadNextStudy below mirrors this.
	 */
	@ActionAttributes(guiOrderHint=70600)
	public void loadPreviousStudy(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if (sp == null)
			return;
		
		ViewerFrame curFrame = sp.getPanelContainer().getViewModel();
		Study cinfo = sp.getStudy();
		Study2 study = cinfo.findStudyRecord();
		viewer.getStudyManager().loadPreviousStudy(study, curFrame);
	}

	@ActionAttributes(guiOrderHint=70700)
	public void loadNextStudy(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if (sp == null)
			return;
		
		ViewerFrame curFrame = sp.getPanelContainer().getViewModel();
		Study cinfo = sp.getStudy();
		Study2 study = cinfo.findStudyRecord();
		viewer.getStudyManager().loadNextStudy(study, curFrame);
	}

	@ActionAttributes(guiOrderHint=70800)
	public void loadOriginalStudyVersion(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if (sp == null)
			return;
		
		ViewerFrame curFrame = sp.getPanelContainer().getViewModel();
		Study study =  sp.getStudy();
		viewer.getStudyManager().revertStudyToOriginal(study, curFrame);
	}
	
	/**
	 * Reverts the selected panel's series on the screen that hosts the panel; a panel without a
	 * series does nothing.
	 */
	@ActionAttributes(guiOrderHint=70900, assocButtonType=0)
	public void loadOriginalSeriesVersion(ActionEvent e)
	{
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		if(multiPanel == null)
			return;

		Series serie =  multiPanel.getSeries();
		ViewerFrame currentScreen = multiPanel.getStudyPanel().getPanelContainer().getViewModel();
		if(serie != null)
			viewer.getStudyManager().revertSeriesToOriginal(serie, currentScreen);
	}
	
	/**
	 * Each URL handler takes the URL from the action command and hands it, together with this
	 * action, to a different viewer view.
	 */
	@ActionAttributes(guiOrderHint=71000, supportsKeyBinding=true, assocButtonType=0)
	public void loadURLInFrame(ActionEvent e)
	{
		ViewerFrame vp = getSourceViewerScreenPanel(e);
		
		String url = e.getActionCommand();
		viewer.getViewerActions().openWebViewSecondary(vp, url, this);
	}
	
	@ActionAttributes(guiOrderHint=71100, supportsKeyBinding=true, assocButtonType=0)
	public void loadURLInDialog(ActionEvent e)
	{
		ViewerFrame vp = getSourceViewerScreenPanel(e);
		
		String url = e.getActionCommand();
		viewer.getViewerActions().openWebView(vp, url, this);
	}
	
	@ActionAttributes(guiOrderHint=71150, supportsKeyBinding=true, assocButtonType=0)
	public void loadURLInContentDisplayPanel(ActionEvent e)
	{
		ViewerFrame vp = getSourceViewerScreenPanel(e);
		
		String url = e.getActionCommand();
		viewer.getViewerActions().openBrowserPanel(vp, url, "", "Web view", this);
	}
	
	/**
	 * Resolves placeholders in the URL first, then opens it in the system browser. An invalid URI,
	 * or a platform without browse support, prints a stack trace and opens nothing.
	 */
	@ActionAttributes(guiOrderHint=71200, supportsKeyBinding=true, assocButtonType=0)
	public void loadURLInDefaultWebBrowser(ActionEvent e)
	{
		ViewerFrame vp = getSourceViewerScreenPanel(e);
		
		String url = e.getActionCommand();
		url = viewer.getViewerActions().resolveUrlPlaceholders(url);
		try{Desktop.getDesktop().browse(new URI(url));}catch (Throwable exc){exc.printStackTrace();}
	}
	
	
	/**
	 * Calls each URL in the command silently, in order. Several URLs may be joined by the literal
	 * "_||_", so "u1_||_u2" calls u1 and then u2.
	 */
	@ActionAttributes(guiOrderHint=72000, supportsKeyBinding=true, assocButtonType=0)
	public void callURLSilently(ActionEvent e)
	{
		ViewerFrame vp = getSourceViewerScreenPanel(e);
		
		String[] multSplitted = e.getActionCommand().split("_\\|\\|_");
		if(multSplitted == null)
			return;
		
		for(int i = 0; i < multSplitted.length; i++)
			viewer.getViewerActions().handleUrl(vp, multSplitted[i], true);
	}

	
	@ActionAttributes(guiOrderHint=80000, supportsKeyBinding=false, assocButtonType=2)
	public void export(ActionEvent e)
	{
	}

	@ActionAttributes(guiOrderHint=80100, assocButtonType=0)
	public void exportToLocalShowDialog(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().showBurnLocalDialog(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=80200, assocButtonType=0)
	public void exportToServerShowDialog(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().showBurnServerDialog(vf);
	}
	
	@ActionAttributes(guiOrderHint=80300, assocButtonType=0)
	public void exportDICOMToPeerShowDialog(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);

		viewer.getAnnotationManager().showExportOptionsDialog(vf);
	}
	
	/**
	 * Each of the six DICOM-to-server handlers sets exactly one of the three content flags to true
	 * and chooses whether to confirm first.
	 */
	@ActionAttributes(guiOrderHint=80400, assocButtonType=0)
	public void exportDICOMToServerOrigCurrentStudy(ActionEvent e)
	{
		exportDicomToServer(e, true, false, false, false);
	}

	@ActionAttributes(guiOrderHint=80500, assocButtonType=0)
	public void exportDICOMToServerOrigCurrentStudyAskConfirm(ActionEvent e)
	{
		exportDicomToServer(e, true, false, false, true);
	}

	@ActionAttributes(guiOrderHint=80600, assocButtonType=0)
	public void exportDICOMToServerNewPSCurrentStudy(ActionEvent e)
	{
		exportDicomToServer(e, false, true, false, false);
	}

	@ActionAttributes(guiOrderHint=80700, assocButtonType=0)
	public void exportDICOMToServerNewPSCurrentStudyAskConfirm(ActionEvent e)
	{
		exportDicomToServer(e, false, true, false, true);
	}

	@ActionAttributes(guiOrderHint=80800, assocButtonType=0)
	public void exportDICOMToServerNewKICurrentStudy(ActionEvent e)
	{
		exportDicomToServer(e, false, false, true, false);
	}

	@ActionAttributes(guiOrderHint=80900, assocButtonType=0)
	public void exportDICOMToServerNewKICurrentStudyAskConfirm(ActionEvent e)
	{
		exportDicomToServer(e, false, false, true, true);
	}

    /**
     * Exports the selected study's series to the server. When confirmation is requested, a Yes/No
     * dialog is shown, and only an answer of No returns here. The series list is gathered on the
     * calling thread. A named background thread then resolves the destination and calls
     * exportDicom. When no panel, study or record is found, the list stays empty and the export
     * still runs with it.
     */
    private void exportDicomToServer(ActionEvent e, boolean origCurrentStudy, boolean newPSCurrentStudy, boolean newKICurrentStudy, boolean askConfirmation)
    {
		final ViewerFrame vf = getSourceViewerScreenPanel(e);
		if(askConfirmation)
		{
			int ret = SwingUtils.showYesNoCancelDialog(vf, Messages.getPrimaryLogger().get("export.toServerConfirm"), 
					Messages.getPrimaryLogger().get("warn.dlg.generic.title"), 
					JOptionPane.YES_NO_OPTION);
			
			if (ret == JOptionPane.NO_OPTION)
				return;
		}

		ArrayList<Object> dicomSeries = new ArrayList<Object>();
		DisplayItem sp = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
		if(sp != null)
		{
			Study study = sp.getStudy();
			if(study != null)
			{
				Study2 studyObj = study.findStudyRecord();
				if(studyObj != null)
				{
					dicomSeries.addAll(studyObj.childrenOfType("SERIES", true, null));
				}
			}
		}
		
		// Final copies of the flags and list so the anonymous Thread can capture them.
		final boolean finOrigCurrentStudy = origCurrentStudy;
		final boolean finNewPSCurrentStudy = newPSCurrentStudy;
		final boolean finNewKICurrentStudy = newKICurrentStudy;
		final ArrayList finDicomSeries = dicomSeries;

		final ProgressDialog progressDialog = new ProgressDialog(vf.getWindow(), Messages.getPrimaryLogger().get("queryServerProgrFrame.title"),
				Messages.getPrimaryLogger().get("queryServerProgrFrame.instProgressLabel"), false, "");

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				// A configured destination AE title is used as it is. Only when it is null or
				// empty and a storage URL is set does the thread POST the session's auth token,
				// client session ID and Context=export_dest to that URL. It parses the reply as
				// XML and takes the text of the first child named AETitle, in any case, under a
				// single AETitlesResponse element. Zero or several response elements leave the
				// title unchanged.
				String exportAeTitle = ViewerSettings.getInstance().dcmExportDestAeTitle;
				
				if((exportAeTitle == null || exportAeTitle.isEmpty()) && (Settings.getInstance().storageDir.length() > 0))
				{
					try
					{
						progressDialog.writeTimestamped(this, Long.MAX_VALUE, "");
						Properties props = new Properties();
						props.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
						props.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
						props.setProperty("Context", "export_dest");				
						byte[] ret = HttpFetch.postForBytes(Settings.getInstance().storageDir, props);
						if(ret != null && ret.length > 0)
						{
							NodeList topNodes = XmlUtils.createDocumentBuilder().parse(new ByteArrayInputStream(ret))
									.getElementsByTagName("AETitlesResponse");
							if(topNodes.getLength() == 1)
							{
								NodeList aetNodes = topNodes.item(0).getChildNodes();
								for(int i = 0; i < aetNodes.getLength(); i++)
								{
									Node item = aetNodes.item(i);
									if(item.getNodeName().equalsIgnoreCase("AETitle"))
									{
										exportAeTitle = XmlUtils.getChildTextValue(item);	
										break;
									}
								}
							}
						}						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					finally
					{
						// In finally so the progress dialog is reset even when the request or the
						// parsing fails.
						progressDialog.writeValue(this, "");
					}					
				}
				// Runs whether or not a title was found, so exportDicom can receive a null or
				// empty title.
				ImageViewer.getInstance().getAnnotationManager().exportDicom(vf, vf.getWindow(), 0, finDicomSeries, 
						finOrigCurrentStudy, finNewPSCurrentStudy, finNewKICurrentStudy, 
						exportAeTitle, false, false, null);	
			}
		};
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.setName("QueryAEAndExportThread");
		thread.start();
    }
    
	/**
	 * Builds a cancelable progress dialog with a stop caption and starts the JPEG export for the
	 * source screen. A returned exporter is registered as the dialog's cancel listener so pressing
	 * stop reaches it; a null exporter leaves the dialog without one. The PNG, J2K and AVI helpers
	 * follow the same pattern.
	 */
	private void exportJpgToServer(ActionEvent e, String jpgExpAction, boolean isBinary64)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);

		ProgressDialog progressFrame = new ProgressDialog(
						vf.getWindow(),
						Messages.getPrimaryLogger().get("filesExportProgrFrame.title"),
						Messages.getPrimaryLogger().get("filesExportProgrFrame.instProgressLabel"),
						true,
						Messages.getPrimaryLogger().get("frame.generic.stopCaption"),
						null);
		ImageExporter imgExporter = ImageViewer.getInstance().getAnnotationManager().exportJpeg(vf, vf.getWindow(), 
				0, jpgExpAction, isBinary64, progressFrame);
		if(imgExporter != null)
			progressFrame.setCancelListener(imgExporter);
	}
	
	private void exportPngToServer(ActionEvent e, String pngExpAction, boolean isBinary64)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		ProgressDialog progressFrame = new ProgressDialog(
				vf.getWindow(),
				Messages.getPrimaryLogger().get("filesExportProgrFrame.title"),
				Messages.getPrimaryLogger().get("filesExportProgrFrame.instProgressLabel"),
				true,
				Messages.getPrimaryLogger().get("frame.generic.stopCaption"),
				null);
		ImageExporter imgExporter = ImageViewer.getInstance().getAnnotationManager().exportPng(vf, vf.getWindow(), 
				0, pngExpAction, isBinary64, progressFrame);
		if(imgExporter != null)
			progressFrame.setCancelListener(imgExporter);		
	}

	private void exportJ2kToServer(ActionEvent e, String j2kExpAction, boolean isBinary64)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);

		ProgressDialog progressFrame = new ProgressDialog(
				vf.getWindow(),
				Messages.getPrimaryLogger().get("filesExportProgrFrame.title"),
				Messages.getPrimaryLogger().get("filesExportProgrFrame.instProgressLabel"),
				true,
				Messages.getPrimaryLogger().get("frame.generic.stopCaption"),
				null);
		ImageExporter imgExporter = ImageViewer.getInstance().getAnnotationManager().exportJ2k(vf, vf.getWindow(), 
				0, j2kExpAction, isBinary64, progressFrame);
		if(imgExporter != null)
			progressFrame.setCancelListener(imgExporter);
	}
	
	/**
	 * Same pattern as the other export helpers, with the frame rate passed to exportAvi as an
	 * extra argument.
	 */
	private void exportAviToServer(ActionEvent e, String aviExpAction, boolean isBinary64, int fps)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		ProgressDialog progressFrame = new ProgressDialog(
				vf.getWindow(),
				Messages.getPrimaryLogger().get("filesExportProgrFrame.title"),
				Messages.getPrimaryLogger().get("filesExportProgrFrame.instProgressLabel"),
				true,
				Messages.getPrimaryLogger().get("frame.generic.stopCaption"),
				null);
		ImageExporter imgExporter = ImageViewer.getInstance().getAnnotationManager().exportAvi(vf, vf.getWindow(), 
				0, aviExpAction, isBinary64, fps, progressFrame);
		if(imgExporter != null)
			progressFrame.setCancelListener(imgExporter);		
	}

	/**
	 * Each image export handler passes a fixed scope string such as "SelImage" or "CurScreenSS"
	 * unchanged to the matching helper, always with the binary64 flag false.
	 */
	@ActionAttributes(guiOrderHint=81000, assocButtonType=0)
	public void exportJPGSelImageToServer(ActionEvent e)
	{
		exportJpgToServer(e, "SelImage", false);
	}
	
	@ActionAttributes(guiOrderHint=81100, assocButtonType=0)
	public void exportJPGSelSeriesToServer(ActionEvent e)
	{
		exportJpgToServer(e, "SelSeries", false);
	}
	
	@ActionAttributes(guiOrderHint=81200, assocButtonType=0)
	public void exportJPGKeyImagesToServer(ActionEvent e)
	{
		exportJpgToServer(e, "KeyImages", false);
	}
	
	@ActionAttributes(guiOrderHint=81300, assocButtonType=0)
	public void exportJPGAllImagesToServer(ActionEvent e)
	{
		exportJpgToServer(e, "AllImages", false);
	}
	
	@ActionAttributes(guiOrderHint=81400, assocButtonType=0)
	public void exportJPGCurImgSSToServer(ActionEvent e)
	{
		exportJpgToServer(e, "CurImgSS", false);
	}
	
	@ActionAttributes(guiOrderHint=81500, assocButtonType=0)
	public void exportJPGAllImgsSSToServer(ActionEvent e)
	{
		exportJpgToServer(e, "AllImgsSS", false);
	}
	
	@ActionAttributes(guiOrderHint=81600, assocButtonType=0)
	public void exportJPGCurSeSSToServer(ActionEvent e)
	{
		exportJpgToServer(e, "CurSeSS", false);
	}
	
	@ActionAttributes(guiOrderHint=81700, assocButtonType=0)
	public void exportJPGCurScreenSSToServer(ActionEvent e)
	{
		exportJpgToServer(e, "CurScreenSS", false);
	}

	@ActionAttributes(guiOrderHint=81800, assocButtonType=0)
	public void exportPNGSelImageToServer(ActionEvent e)
	{
		exportPngToServer(e, "SelImage", false);
	}
	
	@ActionAttributes(guiOrderHint=81900, assocButtonType=0)
	public void exportPNGSelSeriesToServer(ActionEvent e)
	{
		exportPngToServer(e, "SelSeries", false);
	}
	
	@ActionAttributes(guiOrderHint=82000, assocButtonType=0)
	public void exportPNGKeyImagesToServer(ActionEvent e)
	{
		exportPngToServer(e, "KeyImages", false);
	}
	
	@ActionAttributes(guiOrderHint=82100, assocButtonType=0)
	public void exportPNGAllImagesToServer(ActionEvent e)
	{
		exportPngToServer(e, "AllImages", false);
	}
	
	@ActionAttributes(guiOrderHint=82200, assocButtonType=0)
	public void exportPNGCurImgSSToServer(ActionEvent e)
	{
		exportPngToServer(e, "CurImgSS", false);
	}
	
	@ActionAttributes(guiOrderHint=82300, assocButtonType=0)
	public void exportPNGAllImgsSSToServer(ActionEvent e)
	{
		exportPngToServer(e, "AllImgsSS", false);
	}
	
	@ActionAttributes(guiOrderHint=82400, assocButtonType=0)
	public void exportPNGCurSeSSToServer(ActionEvent e)
	{
		exportPngToServer(e, "CurSeSS", false);
	}
	
	@ActionAttributes(guiOrderHint=82500, assocButtonType=0)
	public void exportPNGCurScreenSSToServer(ActionEvent e)
	{
		exportPngToServer(e, "CurScreenSS", false);
	}

	@ActionAttributes(guiOrderHint=82600, assocButtonType=0)
	public void exportJ2KSelImageToServer(ActionEvent e)
	{
		exportJ2kToServer(e, "SelImage", false);
	}
	
	@ActionAttributes(guiOrderHint=82700, assocButtonType=0)
	public void exportJ2KSelSeriesToServer(ActionEvent e)
	{
		exportJ2kToServer(e, "SelSeries", false);
	}
	
	@ActionAttributes(guiOrderHint=82800, assocButtonType=0)
	public void exportJ2KKeyImagesToServer(ActionEvent e)
	{
		exportJ2kToServer(e, "KeyImages", false);
	}
	
	@ActionAttributes(guiOrderHint=82900, assocButtonType=0)
	public void exportJ2KAllImagesToServer(ActionEvent e)
	{
		exportJ2kToServer(e, "AllImages", false);
	}
	
	@ActionAttributes(guiOrderHint=83000, assocButtonType=0)
	public void exportJ2KCurImgSSToServer(ActionEvent e)
	{
		exportJ2kToServer(e, "CurImgSS", false);
	}
	
	@ActionAttributes(guiOrderHint=83100, assocButtonType=0)
	public void exportJ2KAllImgsSSToServer(ActionEvent e)
	{
		exportJ2kToServer(e, "AllImgsSS", false);
	}
	
	@ActionAttributes(guiOrderHint=83200, assocButtonType=0)
	public void exportJ2KCurSeSSToServer(ActionEvent e)
	{
		exportJ2kToServer(e, "CurSeSS", false);
	}
	
	@ActionAttributes(guiOrderHint=83300, assocButtonType=0)
	public void exportJ2KCurScreenSSToServer(ActionEvent e)
	{
		exportJ2kToServer(e, "CurScreenSS", false);
	}
	
	/**
	 * Derives the AVI frame rate from the selected image's frame time in milliseconds: fps = 1000
	 * / frameTime, clamped to 1..50 and rounded half up. Examples: 40 ms gives 25, 33.3 ms gives
	 * 30.03 and so 30, 10 ms gives 100 and so 50, and 2000 ms gives 0.5 and so 1. A missing image
	 * or dataset, or a zero frame time, uses 1000 ms, which is 1 fps.
	 */
	@ActionAttributes(guiOrderHint=83400, assocButtonType=0)
	public void exportAVISelSeriesToServer(ActionEvent e)
	{
		double frameTime = 1000.0;
		
		DicomImage inst = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		DicomObject dataset = null;
		if(inst != null)
			dataset = inst.getDataset();
		if (dataset != null)
		{
			frameTime = dataset.getFrameTime();
			// Replacing a zero frame time keeps the division below from dividing by zero.
			if (frameTime == 0.0)
				frameTime = 1000.0;
		}

		double fps = 1000.0 /  frameTime;
		
		if(fps > 50.0)
			fps = 50.0;
		else if(fps < 1.0)
			fps = 1.0;
			
		// Adding 0.5 before the int cast rounds these positive values to nearest, so 24.6 becomes
		// 25.
		exportAviToServer(e, "SelSeriesFirstImage", false, (int)(fps + 0.5));
	}
	
	/**
	 * Same frame-rate rule as the selected-series export, with the scope "AllSeriesFirstImage".
	 */
	@ActionAttributes(guiOrderHint=83500, assocButtonType=0)
	public void exportAVIAllSeriesToServer(ActionEvent e)
	{
		double frameTime = 1000.0;
		
		DicomImage inst = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		DicomObject dataset = null;
		if(inst != null)
			dataset = inst.getDataset();
		if (dataset != null)
		{
			frameTime = dataset.getFrameTime();
			if (frameTime == 0.0)
				frameTime = 1000.0;
		}

		double fps = 1000.0 /  frameTime;
		
		if(fps > 50.0)
			fps = 50.0;
		else if(fps < 1.0)
			fps = 1.0;
			
		exportAviToServer(e, "AllSeriesFirstImage", false, (int)(fps + 0.5));
	}
	
	/**
	 * The compilation and clipboard handlers below each pass the source screen to one annotation
	 * manager call and read nothing else from the event.
	 */
	@ActionAttributes(guiOrderHint=83600, assocButtonType=0)
	public void exportAddSelPatientToCD(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().canExportSeriesCompilation(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=83700, assocButtonType=0)
	public void exportAddSelStudyToCD(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().canExportStudyCompilation(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=83800, assocButtonType=0)
	public void exportViewEditCDContent(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().showStudyFrame(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=83900, assocButtonType=0)
	public void exportClearCDContent(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().resetCompilation(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=84000, assocButtonType=0)
	public void exportBurnSelPatientToLocal(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().burnSeriesCompilation(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=84100, assocButtonType=0)
	public void exportBurnSelStudyToLocal(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().burnStudyCompilation(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=84200, assocButtonType=0)
	public void exportBurnCDContentToLocal(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().showCompilationFrame(sourceScreen, false);
	}

	@ActionAttributes(guiOrderHint=84300, assocButtonType=0)
	public void exportBurnSelPatientToServer(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().saveSeriesCompilation(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=84400, assocButtonType=0)
	public void exportBurnSelStudyToServer(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().saveStudyCompilation(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=84500, assocButtonType=0)
	public void exportBurnCDContentServer(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().startCompilationWorker(sourceScreen, false);
	}

	@ActionAttributes(guiOrderHint=84600, assocButtonType=0)
	public void exportCopySelImageToClipboard(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().copyCurrentImageToClipboard(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=84700, assocButtonType=0)
	public void exportCopySelSeriesToClipboard(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().copyRenderedImageToClipboard(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=84800, assocButtonType=0)
	public void exportCopySelImageSSToClipboard(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().copyAnnotatedImageToClipboard(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=84900, assocButtonType=0)
	public void exportCopySelSeriesSSToClipboard(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().copyViewportToClipboard(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=85000, assocButtonType=0)
	public void exportCopySelStudySSToClipboard(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().copyScreenToClipboard(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=85050, assocButtonType=0)
	public void exportCreateSCImageSelImage(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().saveImageSnapshot(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=85060, assocButtonType=0)
	public void exportCreateSCImageSelImageSS(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().saveFullImageSnapshot(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=85070, assocButtonType=0)
	public void exportCreateSCImageSelSeriesSS(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().saveOverlaySnapshot(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=85080, assocButtonType=0)
	public void exportCreateSCImageSelStudySS(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().saveScreenSnapshot(sourceScreen);
	}
	
	/**
	 * Opens a modal share dialog for the resolved series panel; without a panel nothing happens.
	 */
	@ActionAttributes(guiOrderHint=85100)
	public void shareStudyThroughDropbox(ActionEvent e)
	{
		DisplayItem sp = getSeriesPanel(e);
		if(sp == null)
			return;
		
		ShareDialog dlg = new ShareDialog(viewer, sp);
		dlg.setModal(true);
		dlg.setVisible(true);
	}

	@ActionAttributes(guiOrderHint=85200)
	public void exportEncapsFileSelImageToLocal(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationManager().exportCurrentEncapsulated(vf);
	}

	/**
	 * Shows DICOM info for the source screen, anchored to the event source when it is a component
	 * and with a null anchor otherwise.
	 */
	@ActionAttributes(guiOrderHint=88000, assocButtonType=0)
	public void imageViewDICOMInfo(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);

		Component srcButton = null;
		if(e.getSource() instanceof Component)
			srcButton = (Component)e.getSource();
		
		viewer.getAnnotationsHelper().showDicomInfo(sourceScreen, srcButton);
	}

	@ActionAttributes(guiOrderHint=90000, supportsKeyBinding=false, assocButtonType=2)
	public void imageAlignment(ActionEvent e)
	{
	}

	/**
	 * Each alignment handler passes the source screen to the matching image or series alignment
	 * call and reads nothing else from the event.
	 */
	@ActionAttributes(guiOrderHint=90100, assocButtonType=0)
	public void imageAlignTopLeft(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignImageTopLeft(vf);
	}
	
	@ActionAttributes(guiOrderHint=90200, assocButtonType=0)
	public void imageAlignTopCenter(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignImageTopCenter(vf);
	}

	@ActionAttributes(guiOrderHint=90300, assocButtonType=0)
	public void imageAlignTopRight(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignImageTopRight(vf);
	}
	
	@ActionAttributes(guiOrderHint=90400, assocButtonType=0)
	public void imageAlignCenterLeft(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignImageCenterLeft(vf);
	}
	
	@ActionAttributes(guiOrderHint=90500, assocButtonType=0)
	public void imageAlignCenterCenter(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignImageCenterCenter(vf);
	}

	@ActionAttributes(guiOrderHint=90600, assocButtonType=0)
	public void imageAlignCenterRight(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignImageCenterRight(vf);
	}
	
	@ActionAttributes(guiOrderHint=90700, assocButtonType=0)
	public void imageAlignBottomLeft(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignImageBottomLeft(vf);
	}
	
	@ActionAttributes(guiOrderHint=90800, assocButtonType=0)
	public void imageAlignBottomCenter(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignImageBottomCenter(vf);
	}

	@ActionAttributes(guiOrderHint=90900, assocButtonType=0)
	public void imageAlignBottomRight(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignImageBottomRight(vf);
	}
	
	@ActionAttributes(guiOrderHint=91000, supportsKeyBinding=false, assocButtonType=2)
	public void seriesAlignment(ActionEvent e)
	{
	}

	@ActionAttributes(guiOrderHint=91100, assocButtonType=0)
	public void seriesAlignTopLeft(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignSeriesTopLeft(vf);
	}
	
	@ActionAttributes(guiOrderHint=91200, assocButtonType=0)
	public void seriesAlignTopCenter(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignSeriesTopCenter(vf);
	}

	@ActionAttributes(guiOrderHint=91300, assocButtonType=0)
	public void seriesAlignTopRight(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignSeriesTopRight(vf);
	}
	
	@ActionAttributes(guiOrderHint=91400, assocButtonType=0)
	public void seriesAlignCenterLeft(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignSeriesCenterLeft(vf);
	}
	
	@ActionAttributes(guiOrderHint=91500, assocButtonType=0)
	public void seriesAlignCenterCenter(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignSeriesCenterCenter(vf);
	}

	@ActionAttributes(guiOrderHint=91600, assocButtonType=0)
	public void seriesAlignCenterRight(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignSeriesCenterRight(vf);
	}
	
	@ActionAttributes(guiOrderHint=91700, assocButtonType=0)
	public void seriesAlignBottomLeft(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignSeriesBottomLeft(vf);
	}
	
	@ActionAttributes(guiOrderHint=91800, assocButtonType=0)
	public void seriesAlignBottomCenter(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignSeriesBottomCenter(vf);
	}

	@ActionAttributes(guiOrderHint=91900, assocButtonType=0)
	public void seriesAlignBottomRight(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().alignSeriesBottomRight(vf);
	}
	
	/**
	 * Shows a tool-selection popup that excludes the tool index given in the action command. An
	 * unparsable index prints the error and uses 0. A null command shows nothing. The popup is
	 * placed like the other toolbar popups.
	 */
	@ActionAttributes(guiOrderHint=95000, supportsKeyBinding=false, assocButtonType=2)
	public void imageToolShowSelectionPopupMenu(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);

		String skipToolIdx = e.getActionCommand();
		if(skipToolIdx != null)
		{
			int skipIdx = 0;
			try
			{
				skipIdx = Integer.parseInt(skipToolIdx);
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}

			Component srcButton = null;
			if(e.getSource() instanceof Component)
				srcButton = (Component)e.getSource();

			JPopupMenu toolsSelMenu = viewer.getWindowManager().createToolPopupMenu(skipIdx);
			if(srcButton != null && srcButton.isShowing())
				toolsSelMenu.show(srcButton, 0, srcButton.getHeight());
			else
				toolsSelMenu.show(vf, 0, 0);
		}
	}

	/**
	 * Also reached from genericDelete when focus is outside any print composer.
	 */
	@ActionAttributes(guiOrderHint=95100, assocButtonType=0)
	public void imageDelSelAnnotsSelImage(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().deleteSelectedAnnotationsOnImage(sourceScreen);
	}
	
	@ActionAttributes(guiOrderHint=95200, assocButtonType=0)
	public void imageDeleteAllMeasAnnotations(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().deleteAllMeasAnnotations(sourceScreen);
	}
	
	@ActionAttributes(guiOrderHint=95300, assocButtonType=0)
	public void imageDeleteAllNonMeasAnnotations(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().deleteAllNonMeasAnnotations(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=95400, assocButtonType=0)
	public void imageDeleteAllSpineLabelsSeqs(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().deleteAllSpineLabelsSeqs(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=95500, assocButtonType=0)
	public void imageDeleteSelSpineLabelsSeq(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().deleteSelSpineLabelsSeq(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=95600, assocButtonType=0)
	public void imageDeleteLastSpineLabel(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().deleteLastSpineLabel(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=95700, assocButtonType=0)
	public void imageClearCalibrOnSelImage(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().clearCalibrationOnSelImage(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=95800, assocButtonType=0)
	public void imageClearCalibrOnSelViewSeries(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().clearCalibrationOnSelViewSeries(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=95900, assocButtonType=0)
	public void imageSelNextAnnotSelImage(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().selectNextAnnotation(sourceScreen);
	}
	
	@ActionAttributes(guiOrderHint=96000, assocButtonType=0)
	public void imageSelPrevAnnotSelImage(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().selectPrevAnnotation(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=96100, assocButtonType=0)
	public void imageAddSegmMeasDistAndAnglesSelImage(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().addSegmMeasDistAndAngles(sourceScreen);
	}
	
	@ActionAttributes(guiOrderHint=96200, assocButtonType=0)
	public void imageRemLastSegmMeasDistAndAnglesSelImage(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().removeLastSegmMeasDistAndAngles(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=96300, assocButtonType=0)
	public void imageMeasCTRSelImage(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().measureCtrOnSelImage(sourceScreen);
	}

	/**
	 * Runs whichever key-image action ID is stored in settings, handing the event's source and
	 * command to ActionManager2.performAction. The two concrete variants below store their own ID
	 * each time they run, so this main button repeats the variant used last.
	 */
	@ActionAttributes(guiOrderHint=97000, supportsKeyBinding=false, assocButtonType=3)
	public void imageToggleKeyImage(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
	
		KeyBinding action = ImageViewer.getInstance().getActionManager().getAction(ViewerSettings.getInstance().getToggleKeyImageAction());
		if (action != null)
			ActionManager2.performAction(action, (Component)e.getSource(), e.getActionCommand());
	}
	
	@ActionAttributes(isAction=false)
	public void imageToggleKeyImage_populateDropdownMenu(AbstractButton button)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(button);
		
		viewer.getAnnotationsHelper().populateKeyImageMenu(((JideSplitButton) button).getPopupMenu(), sourceScreen);
	}

	/**
	 * Stores its own ID after toggling, so the split button's main part repeats this variant next
	 * time.
	 */
	@ActionAttributes(guiOrderHint=97100, assocButtonType=0)
	public void imageToggleKeyImageOnSelImage(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().toggleKeyImageOnSelImage(sourceScreen);
		ViewerSettings.getInstance().setToggleKeyImageAction("imageToggleKeyImageOnSelImage");
	}

	@ActionAttributes(guiOrderHint=97200, assocButtonType=0)
	public void imageToggleKeyImageOnSelSeries(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().toggleKeyImageOnSelSeries(sourceScreen);
		ViewerSettings.getInstance().setToggleKeyImageAction("imageToggleKeyImageOnSelSeries");
	}

	@ActionAttributes(guiOrderHint=97300, assocButtonType=0)
	public void imageViewKeyImagesOfSelStudy(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().viewKeyImagesOfSelStudy(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=100000, assocButtonType=0)
	public void imageZoomIn(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().zoomIn(vf);
	}

	@ActionAttributes(guiOrderHint=100100, assocButtonType=0)
	public void imageZoomOut(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().zoomOut(vf);
	}

	@ActionAttributes(guiOrderHint=100200, assocButtonType=0)
	public void imageZoomToFit(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().zoomToFit(vf);
	}

	@ActionAttributes(guiOrderHint=100300, assocButtonType=0)
	public void imageZoomReset(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().zoomReset(vf);
	}

	@ActionAttributes(guiOrderHint=100400, assocButtonType=0)
	public void imageInvert(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().invertImage(vf);
	}

	@ActionAttributes(guiOrderHint=100500, assocButtonType=0)
	public void imageAutoWindow(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().autoWindow(vf);
	}

	/**
	 * Steps to the next window/level preset for the image's modality. The current width and center
	 * come from the image's window values, or from a fallback pair on the image when the window
	 * width is 0. Without LUT data they are converted to raw units: width / scale, and (center −
	 * offset) / scale, both rounded. For example, center 40 with offset −1024 and scale 1 gives
	 * 1064. The preset after the one matching both values is applied.
	 */
	@ActionAttributes(guiOrderHint=100600, assocButtonType=0)
	public void imageApplyNextWinLevelPreset(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		if(vf == null)
			return;
		
		DicomImage img = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		if (img == null)
			return;
	
		int ww;
		int wl;
		
		if (img.getWindowWidth() != 0)
		{
			ww = img.getWindowWidth();
			wl = img.getWindowLevel();
		}
		else
		{
			ww = img.getDisplayWidth();
			wl = img.getDisplayHeight();
		}
		
		if (img.getLutData() == null)
		{
			ww = (int)Math.round(ww / img.getWindowScale());
			wl = (int)Math.round((wl - img.getWindowOffset()) / img.getWindowScale());
		}		
		
		boolean bNextApplied = false;
		Vector<WindowLevelPreset>presets = 
			ViewerSettings.getInstance().getWindowLevelPresets().getPresetsByModality(img.getDataset().getModalityCached());
		for(int i = 0; presets != null && (i < presets.size()); ++i)
		{
			WindowLevelPreset p = presets.get(i);
			// Both width and center must match in raw units. The i + 1 check means a match on the
			// last preset does not count, which leads to the wrap to index 0 below.
			if ((p.getWindowWidth() == ww) && (p.getWindowCenter() == wl) && (i + 1 < presets.size()))
			{
				p = presets.get(i + 1);
				WinLevelPresetAction action = new WinLevelPresetAction("applyWindowLevelPreset", p);
				action.actionPerformed(e);
				bNextApplied = true;
			}
		}
		// When nothing matched, or the match was the last preset, the first preset of the modality
		// is applied, so repeated presses cycle through the list.
		if ( ! bNextApplied && presets != null && ! presets.isEmpty())
		{
			WindowLevelPreset p = presets.get(0);
			WinLevelPresetAction action = new WinLevelPresetAction("applyWindowLevelPreset", p);
			action.actionPerformed(e);
		}
	}
	
	@ActionAttributes(guiOrderHint=100700, assocButtonType=0)
	public void imageRotateClockwise(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().rotateClockwise(vf);
	}

	@ActionAttributes(guiOrderHint=100800, assocButtonType=0)
	public void imageRotateCounterClockwise(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().rotateCounterClockwise(vf);
	}
	
	@ActionAttributes(guiOrderHint=100900, assocButtonType=0)
	public void imageFlipHorizontal(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().flipHorizontal(vf);
	}

	@ActionAttributes(guiOrderHint=101000, assocButtonType=0)
	public void imageFlipVertical(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);

		viewer.getAnnotationsHelper().flipVertical(vf);
	}
	
	@ActionAttributes(guiOrderHint=101100, supportsKeyBinding=false, assocButtonType=2)
	public void imageFilter(ActionEvent e)
	{
	}
	
	/**
	 * The filter, pseudo-color, reset and key-image hooks resolve the screen from the button
	 * itself, so the menu reflects the screen that hosts that toolbar.
	 */
	@ActionAttributes(isAction=false)
	public void imageFilter_populateDropdownMenu(AbstractButton button)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(button);
		
		viewer.getAnnotationsHelper().populateFilterMenu(((JideSplitButton) button).getPopupMenu(), sourceScreen);
	}

	@ActionAttributes(guiOrderHint=101200, assocButtonType=0)
	public void imageSharpen(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().sharpen(vf);
	}
	
	@ActionAttributes(guiOrderHint=101300, assocButtonType=0)
	public void imageSoften(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().soften(vf);
	}
	
	@ActionAttributes(guiOrderHint=101400, assocButtonType=0)
	public void imageUnsharpMask(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().unsharpMask(vf);
	}
	
	@ActionAttributes(guiOrderHint=101500, assocButtonType=0)
	public void imageSobelHorizontal(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);

		viewer.getAnnotationsHelper().sobelHorizontal(vf);
	}
	
	@ActionAttributes(guiOrderHint=101600, assocButtonType=0)
	public void imageSobelVertical(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().sobelVertical(vf);
	}
	
	@ActionAttributes(guiOrderHint=101700, assocButtonType=0)
	public void imagePrewittHorizontal(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().prewittHorizontal(vf);
	}
	
	@ActionAttributes(guiOrderHint=101800, assocButtonType=0)
	public void imagePrewittVertical(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().prewittVertical(vf);
	}
	
	@ActionAttributes(guiOrderHint=101900, supportsKeyBinding=false, assocButtonType=2)
	public void imagePseudoColor(ActionEvent e)
	{
		
	}
	
	@ActionAttributes(isAction=false)
	public void imagePseudoColor_populateDropdownMenu(AbstractButton button)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(button);
		
		viewer.getAnnotationsHelper().populatePseudoColorMenu(((JideSplitButton) button).getPopupMenu(), sourceScreen);
	}

	/**
	 * The LUT text comes from the action command and is passed on unchanged.
	 */
	@ActionAttributes(guiOrderHint=102000, supportsKeyBinding=false, assocButtonType=0)
	public void imageApplyPseudoColorLut(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		String colorLutAsString = e.getActionCommand();

		viewer.getAnnotationsHelper().applyPseudoColorLut(vf, colorLutAsString);
	}
	
	@ActionAttributes(guiOrderHint=102100)
	public void imagePerformMPR(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);

		viewer.getAnnotationsHelper().performMpr(vf);
	}

	@ActionAttributes(guiOrderHint=102200)
	public void imagePerformAcesoMPR(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);

		viewer.getAnnotationsHelper().performAcesoMpr(vf);
	}
	
	@ActionAttributes(guiOrderHint=102300)
	public void imagePerformVolumeRendering(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);

		viewer.getAnnotationsHelper().performVolumeRendering(vf);
	}

	/**
	 * Runs whichever reset action ID is stored in settings, in the same way as
	 * imageToggleKeyImage. The three selection-based reset variants below each store their own ID.
	 */
	@ActionAttributes(guiOrderHint=103000, supportsKeyBinding=false, assocButtonType=3)
	public void imageReset(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		KeyBinding action = ImageViewer.getInstance().getActionManager().getAction(ViewerSettings.getInstance().getResetAction());
		if (action != null)
			ActionManager2.performAction(action, (Component)e.getSource(), e.getActionCommand());
	}
	
	@ActionAttributes(isAction=false)
	public void imageReset_populateDropdownMenu(AbstractButton button)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(button);
		
		viewer.getAnnotationsHelper().populateResetMenu(((JideSplitButton) button).getPopupMenu(), sourceScreen);
	}
	
	@ActionAttributes(guiOrderHint=103100, assocButtonType=0)
	public void imageResetEnhancements(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().resetEnhancements(sourceScreen);
	}

	@ActionAttributes(guiOrderHint=103200, assocButtonType=0)
	public void imageResetSelImage(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().resetSelImage(sourceScreen);
		ViewerSettings.getInstance().setResetAction("imageResetSelImage");
	}

	@ActionAttributes(guiOrderHint=103300, assocButtonType=0)
	public void imageResetSelSeries(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().resetSelSeries(sourceScreen);
		ViewerSettings.getInstance().setResetAction("imageResetSelSeries");
	}

	@ActionAttributes(guiOrderHint=103400, assocButtonType=0)
	public void imageResetSelStudy(ActionEvent e)
	{
		ViewerFrame sourceScreen = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().resetSelStudy(sourceScreen);
		ViewerSettings.getInstance().setResetAction("imageResetSelStudy");
	}

	@ActionAttributes(guiOrderHint=103500, assocButtonType=0)
	public void imageResetContrast(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().resetContrast(vf);
	}
	
	@ActionAttributes(guiOrderHint=103600, assocButtonType=0)
	public void imageResetWindowLevel(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().resetWindowLevel(vf);
	}

	@ActionAttributes(guiOrderHint=103700, assocButtonType=0)
	public void imageResetShutter(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().resetShutter(vf);
	}
	
	@ActionAttributes(guiOrderHint=103800, assocButtonType=0)
	public void imageResetGeomTransforms(ActionEvent e)
	{
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		viewer.getAnnotationsHelper().resetGeomTransforms(vf);
	}
	
	/**
	 * The reporting handlers take the focused-or-first screen from the viewer and ignore the event
	 * source, so a report action fired from another screen's toolbar still targets the focused
	 * screen.
	 */
	@ActionAttributes(guiOrderHint=110000, assocButtonType=0)
	public void reportingDictate(ActionEvent e)
	{
		ViewerFrame vf = viewer.getFocusedOrFirstScreen();
		
		viewer.getBookmarkManager().listenToDictatedReport(vf);
	}

	@ActionAttributes(guiOrderHint=110100, assocButtonType=0)
	public void reportingListenToDictatedReport(ActionEvent e)
	{
		ViewerFrame vf = viewer.getFocusedOrFirstScreen();
		
		viewer.getBookmarkManager().listenToReport(vf);
	}

	@ActionAttributes(guiOrderHint=110200, assocButtonType=0)
	public void reportingTranscribe(ActionEvent e)
	{
		ViewerFrame vf = viewer.getFocusedOrFirstScreen();
		
		viewer.getBookmarkManager().viewReport(vf);
	}

	@ActionAttributes(guiOrderHint=110300, assocButtonType=0)
	public void reportingViewReport(ActionEvent e)
	{
		ViewerFrame vf = viewer.getFocusedOrFirstScreen();
		
		viewer.getBookmarkManager().viewDictatedReport(vf);
	}

	@ActionAttributes(guiOrderHint=110400, assocButtonType=0)
	public void reportingViewLocalReports(ActionEvent e)
	{
		ViewerFrame vf = viewer.getFocusedOrFirstScreen();
		
		viewer.getBookmarkManager().openReportsForStudy(vf);
	}

	@ActionAttributes(guiOrderHint=110500, assocButtonType=0)
	public void reportingCreateSR(ActionEvent e)
	{
		ViewerFrame vf = viewer.getFocusedOrFirstScreen();
		
		viewer.getBookmarkManager().startReportRetrieval(vf);
	}

	@ActionAttributes(guiOrderHint=110600, assocButtonType=0)
	public void reportingEditSR(ActionEvent e)
	{
		ViewerFrame vf = viewer.getFocusedOrFirstScreen();
		
		viewer.getBookmarkManager().startSrEdit(vf);
	}
	
	@ActionAttributes(guiOrderHint=110700, assocButtonType=0)
	public void reportingViewSR(ActionEvent e)
	{
		ViewerFrame vf = viewer.getFocusedOrFirstScreen();
		
		viewer.getBookmarkManager().startSrView(vf);
	}

	@ActionAttributes(guiOrderHint=110800, assocButtonType=0)
	public void reportingCreateCustomReport(ActionEvent e)
	{
		ViewerFrame vf = viewer.getFocusedOrFirstScreen();
		
		viewer.getBookmarkManager().openWebReport(vf, this);
	}

	@ActionAttributes(guiOrderHint=110900, assocButtonType=0)
	public void reportingViewCustomReport(ActionEvent e)
	{
		ViewerFrame vf = viewer.getFocusedOrFirstScreen();
		
		viewer.getBookmarkManager().openAlternateWebReport(vf, this);
	}

	@ActionAttributes(guiOrderHint=111000, assocButtonType=0)
	public void reportingMarkSelStudyAsVerified(ActionEvent e)
	{
		ViewerFrame vf = viewer.getFocusedOrFirstScreen();
		
		viewer.getBookmarkManager().markStudyVerified(vf);
	}
	
	
	// ----------------------------------------------------------------------------------
	// Dictation management
	// ----------------------------------------------------------------------------------

	@ActionAttributes(guiOrderHint=111100, assocButtonType=0)
	public void reportingDictateAppend(ActionEvent e)
	{
		// Each dictation handler reads the dialog stored under "dictateDialog" in this action's
		// values and runs its operation only when the dialog reports the matching capability as
		// enabled. Without a stored dialog the handler does nothing.
		DictateDialog dictateDialog = (DictateDialog)getValue("dictateDialog");
		if((dictateDialog != null) && (dictateDialog.isRecordEnabled()))
			dictateDialog.appendRecording();
	}
	
	@ActionAttributes(guiOrderHint=111200, assocButtonType=0)
	public void reportingDictateSeekToBeginning(ActionEvent e)
	{
		DictateDialog dictateDialog = (DictateDialog)getValue("dictateDialog");
		if((dictateDialog != null) && (dictateDialog.isSeekEnabled()))
			dictateDialog.seekToBeginning();
	}
	
	@ActionAttributes(guiOrderHint=111300, assocButtonType=0)
	public void reportingDictateSeekToEnd(ActionEvent e)
	{
		DictateDialog dictateDialog = (DictateDialog)getValue("dictateDialog");
		if((dictateDialog != null) && (dictateDialog.isSeekEnabled()))
			dictateDialog.seekToEnd();
	}
	
	@ActionAttributes(guiOrderHint=111400, assocButtonType=0)
	public void reportingDictateFastForward(ActionEvent e)
	{
		DictateDialog dictateDialog = (DictateDialog)getValue("dictateDialog");
		if((dictateDialog != null) && (dictateDialog.isSeekEnabled()))
			dictateDialog.seekForward();
	}
	
	@ActionAttributes(guiOrderHint=111500, assocButtonType=0)
	public void reportingDictateInsertRecording(ActionEvent e)
	{
		DictateDialog dictateDialog = (DictateDialog)getValue("dictateDialog");
		if((dictateDialog != null) && (dictateDialog.isRecordEnabled()))
			dictateDialog.insertRecording();
	}
	
	@ActionAttributes(guiOrderHint=111600, assocButtonType=0)
	public void reportingDictateCancel(ActionEvent e)
	{
		DictateDialog dictateDialog = (DictateDialog)getValue("dictateDialog");
		if((dictateDialog != null) && (dictateDialog.isCancelEnabled()))
			dictateDialog.discardDictation();
	}
	
	@ActionAttributes(guiOrderHint=111700, assocButtonType=0)
	public void reportingDictateOverwriteRecording(ActionEvent e)
	{
		DictateDialog dictateDialog = (DictateDialog)getValue("dictateDialog");
		if((dictateDialog != null) && (dictateDialog.isRecordEnabled()))
			dictateDialog.overwriteRecording();
	}
	
	@ActionAttributes(guiOrderHint=111800, assocButtonType=0)
	public void reportingDictateRecPauseRecording(ActionEvent e)
	{
		DictateDialog dictateDialog = (DictateDialog)getValue("dictateDialog");
		if((dictateDialog != null) && (dictateDialog.isRecordEnabled()))
			dictateDialog.toggleRecording();
	}
	
	@ActionAttributes(guiOrderHint=111900, assocButtonType=0)
	public void reportingDictatePlayPauseRecording(ActionEvent e)
	{
		DictateDialog dictateDialog = (DictateDialog)getValue("dictateDialog");
		if((dictateDialog != null) && (dictateDialog.isPlayEnabled()))
			dictateDialog.togglePlayback();
	}
	
	@ActionAttributes(guiOrderHint=112000, assocButtonType=0)
	public void reportingDictateRewind(ActionEvent e)
	{
		DictateDialog dictateDialog = (DictateDialog)getValue("dictateDialog");
		if((dictateDialog != null) && (dictateDialog.isSeekEnabled()))
			dictateDialog.seekBackward();
	}
	
	@ActionAttributes(guiOrderHint=112100, assocButtonType=0)
	public void reportingDictateStopPlaybackRecording(ActionEvent e)
	{
		DictateDialog dictateDialog = (DictateDialog)getValue("dictateDialog");
		if((dictateDialog != null) && (dictateDialog.isStopEnabled()))
			dictateDialog.pauseAll();
	}
	
	@ActionAttributes(guiOrderHint=112200, assocButtonType=0)
	public void reportingDictateSave(ActionEvent e)
	{
		DictateDialog dictateDialog = (DictateDialog)getValue("dictateDialog");
		if((dictateDialog != null) && (dictateDialog.isSaveEnabled()))
			dictateDialog.saveDictation();
	}
	
	// ----------------------------------------------------------------------------------
	// Special macros management
	// ----------------------------------------------------------------------------------

	@ActionAttributes(guiOrderHint=200000, supportsKeyBinding=true, assocButtonType=0)
	public void performMultipleActions(ActionEvent e)
	{
		// Runs several actions listed in the command, separated by commas, in order. Each item is
		// an action ID optionally followed by a bracketed parameter. For example,
		// "imageZoomIn,displayChangeMode[seriesTiling_2x2]" runs imageZoomIn with an empty
		// parameter, then displayChangeMode with "seriesTiling_2x2". Unknown IDs are skipped, the
		// resolved screen is passed as the component, and a parameter cannot contain a comma
		// because the split happens first.
		ViewerFrame vf = getSourceViewerScreenPanel(e);

		String multAction = e.getActionCommand();
		String[] multSplitted = multAction.split(",");
		if(multSplitted == null)
			return;
		
		for(int i = 0; i < multSplitted.length; i++)
		{
			// Uses the first '[' and the first ']'; any text after that ']' is dropped.
			int squareStart = multSplitted[i].indexOf('[');
			int squareEnd = multSplitted[i].indexOf(']');
			String remAction = multSplitted[i];
			String remActParam = "";
			if (squareStart >= 0 && squareEnd >= 0)
			{
				remActParam = multSplitted[i].substring(squareStart + 1, squareEnd);
				remAction = multSplitted[i].substring(0, squareStart);
			}
			KeyBinding action = ImageViewer.getInstance().getActionManager().getAction(remAction);
			if (action != null)
				ActionManager2.performAction(action, vf, remActParam);
		}
	}
	
	// ----------------------------------------------------------------------------------
	// Contextflow integration management
	// ----------------------------------------------------------------------------------
	
	@ActionAttributes(guiOrderHint=500000, supportsKeyBinding=true, assocButtonType=0)
	public void integrContextflowShowResultsWebUI(ActionEvent e)
	{
		// Shows the results in a browser panel on the source screen, with the "Lungs.svg" icon and
		// a title from the message catalog.
		ViewerFrame vf = getSourceViewerScreenPanel(e);
		
		DicomImage img = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		// Needs a selected image with a dataset. The URL is built from the session user ID and the
		// study UID.
		if(img != null && (img.getDataset() != null))
		{
			String url = ContextflowUtil.buildQueryUrl(AppState.getInstance().getSessionId().getUsername(), 
					img.getDataset().getStudyUidCached());
			viewer.getViewerActions().openBrowserPanel(vf, url, "Lungs.svg", Messages.getPrimaryLogger().get("integr.contextflow.aiResultsTitle"), this);
		}
	}
}
