package app.viewer;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayListener;
import it.drarivo.imageviewer.display.ImageDisplayListener;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.MoviePlayer;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;
import it.drarivo.imageviewer.widgets.InputField;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Registry of the viewer's actions, one KeyBinding per public method declared in KeyBinding, keyed
 * by method name. It listens to tool, settings, display, study and movie events to keep the
 * enabled, selected and icon state of those actions current. It is also an application-wide key
 * dispatcher that maps keystrokes to bound actions and to window/level presets.
 */
public class ActionManager2 implements StudyListener, SettingsChangeListener, ToolListener2, ImageDisplayListener, DisplayListener, KeyEventDispatcher
{
	/**
	 * The viewer handed to every registered action. It also supplies the window manager and the
	 * focused screen.
	 */
	private ImageViewer imageViewer = null;
	/**
	 * LinkedHashMap keeps insertion order. Reflection registers actions first, and custom-data
	 * clones are added later, so getAllActions and the static lists see them in that order.
	 */
	private final HashMap<String, KeyBinding> actionsById = new LinkedHashMap<String, KeyBinding>();
	/**
	 * The study and panel this registry is currently subscribed to. Only updateStudyPanelTracking
	 * changes them, so each field holds a listener registration that must be removed before the
	 * field is replaced.
	 */
	private Study currentStudy = null;
	private DisplayItem studyPanel = null;
	/**
	 * Set by the first getAction(String) call, which runs the one-time sync of all action states.
	 */
	private boolean initialized = false;
	
	
		/**
		 * This only builds the registry. No listeners are attached and nothing is globally
		 * disabled until initialize() runs.
		 */
		public ActionManager2(ImageViewer imageViewer)
		{
			this.imageViewer = imageViewer;
			// register all actions
			Method[] actionMethods = KeyBinding.class.getMethods();
			for (int i=0; i<actionMethods.length; i++)
			{
				// getMethods also returns public methods inherited from superclasses and Object.
				// Keeping only those declared in KeyBinding stops them from being registered as
				// actions. getMethods returns methods in no fixed order, so the order of reflected
				// actions in actionsById is not fixed either.
				if (actionMethods[i].getDeclaringClass().equals(KeyBinding.class))
				{
					registerAction(actionMethods[i]);
				}
			}
		}
	
		/**
		 * This must run once after the window and display managers exist. Global disabling happens
		 * here and depends on settings and the license at that moment. Later settings changes do
		 * not undo it.
		 */
		public void initialize()
		{
			// register as listener for tool, settings, display and key events
			imageViewer.getWindowManager().addToolListener(this);
			ViewerSettings.getInstance().addImageDisplayListener(this);
			ImageViewer.getInstance().getDisplayManager().addListener(this);
			// The dispatcher is attached to the focus manager that is current at this moment. It
			// sees every key event in the application before the focused component does.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
			disableUnavailableActions();
		}
	
		/**
		 * Each block globally disables actions whose setting is off or whose license feature is
		 * missing. The ids are plain strings, so a renamed action method must be renamed here too,
		 * or it silently stays enabled.
		 */
		private void disableUnavailableActions()
		{
			if (!ViewerSettings.getInstance().overlayAllowUserSelectionFlag)
			{
				KeyBinding.addGloballyDisabledAction("imageToggleTextOverlays");
			}
			if (! ViewerSettings.getInstance().enableMeasTools)
			{
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasDistanceToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasDistanceToRightMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasDensityToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasDensityToRightMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasCalibrateToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasCalibrateToRightMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasAreaToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasAreaToRightMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasAreaEllipseToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasAreaEllipseToRightMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasAngleAToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasAngleAToRightMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasAngleBToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocMeasAngleBToRightMouseBtn");
			}
			if (! ViewerSettings.getInstance().enableAnnotTools)
			{
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotEllipseToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotEllipseToRightMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotFreeHandToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotFreeHandToRightMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotInterpolatedToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotInterpolatedToRightMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotLineToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotLineToRightMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotPolylineToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotPolylineToRightMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotRectangleToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotRectangleToRightMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotTextToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocAnnotTextToRightMouseBtn");
			}
			if (! (ViewerSettings.getInstance().enableCursor3DTool && DemoLicense.hasFeature(32768)))
			{
				KeyBinding.addGloballyDisabledAction("imageToolAssocCursor3DToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocCursor3DToRightMouseBtn");
			}
			if (! (ViewerSettings.getInstance().enableSpineLabelTool && DemoLicense.hasFeature(65536)))
			{
				KeyBinding.addGloballyDisabledAction("imageToolAssocSpineLabelToLeftMouseBtn");
				KeyBinding.addGloballyDisabledAction("imageToolAssocSpineLabelToRightMouseBtn");
			}
			if (! DemoLicense.hasFeature(131072))
			{
				KeyBinding.addGloballyDisabledAction("imageCADSRMarkersOptions");
				KeyBinding.addGloballyDisabledAction("imageToggleCADSRMarkers");
				KeyBinding.addGloballyDisabledAction("imageCADSRMarkersSetDrawCentersOnly");
				KeyBinding.addGloballyDisabledAction("imageCADSRMarkersSetDrawContoursOnly");
				KeyBinding.addGloballyDisabledAction("imageCADSRSetDrawCentersAndContours");
				KeyBinding.addGloballyDisabledAction("imageToggleCADSRMarkersDrawLegend");
			}
			// Dictation needs the setting, a non-empty proxy user and password, and the license
			// feature, all at once.
			if (! (	ViewerSettings.getInstance().enableDictate && 
					Settings.getInstance().proxyUser.length() > 0 && 
					Settings.getInstance().proxyPassword.length() > 0 &&
					DemoLicense.hasFeature(2))	)
			{
				KeyBinding.addGloballyDisabledAction("reportingDictate");
			}
			// Listening needs only its setting and a proxy password. No proxy user and no license
			// feature are checked.
			if (! (	ViewerSettings.getInstance().enableListenToReport && 
					Settings.getInstance().proxyPassword.length() > 0 )	)
			{
				KeyBinding.addGloballyDisabledAction("reportingListenToDictatedReport");
			}
			// Transcribe compares the protocol name ignoring case. The other protocol checks in
			// this method are case-sensitive.
			if (! ( ViewerSettings.getInstance().enableTranscribe &&
					Settings.getInstance().getProtocolName().equalsIgnoreCase("plainText") &&
					Settings.getInstance().proxyUser.length() > 0 && 
					Settings.getInstance().proxyPassword.length() > 0 &&
					DemoLicense.hasFeature(2))	)
			{
				KeyBinding.addGloballyDisabledAction("reportingTranscribe");
			}
			if (! (	ViewerSettings.getInstance().enableTranscribe && 
					Settings.getInstance().serverUrl.length() > 0 &&
					Settings.getInstance().getProtocolName().equals("dicom") )	)
			{
				KeyBinding.addGloballyDisabledAction("reportingCreateSR");
				KeyBinding.addGloballyDisabledAction("reportingEditSR");
			}
			if (! (	ViewerSettings.getInstance().enableTranscribe && 
					Settings.getInstance().getProtocolName().equals("custom") &&
					Settings.getInstance().footerText.length() > 0 )	)
			{
				KeyBinding.addGloballyDisabledAction("reportingCreateCustomReport");
			}
			if (! (	ViewerSettings.getInstance().enableMarkAsVerified && 
					Settings.getInstance().proxyUser.length() > 0 &&
					Settings.getInstance().getProtocolName().equals("plainText") )	)
			{
				KeyBinding.addGloballyDisabledAction("reportingMarkSelStudyAsVerified");
			}
			if (! (	ViewerSettings.getInstance().enableViewReport && 
					Settings.getInstance().proxyPassword.length() > 0 &&
					Settings.getInstance().getProtocolName().equals("plainText")	)	)
			{
				KeyBinding.addGloballyDisabledAction("reportingViewReport");
			}
			if (! (	ViewerSettings.getInstance().enableViewReport &&
					Settings.getInstance().getProtocolName().equals("dicom") )	)
			{
				KeyBinding.addGloballyDisabledAction("reportingViewSR");
			}
			if (! (	ViewerSettings.getInstance().enableViewReport &&
					Settings.getInstance().getProtocolName().equals("custom") &&
					Settings.getInstance().headerText.length() > 0 )	)
			{
				KeyBinding.addGloballyDisabledAction("reportingViewCustomReport");
			}
			if (! ViewerSettings.getInstance().enableLocalFileLoad)
			{
				KeyBinding.addGloballyDisabledAction("loadDICOMFromLocalDiskShowDialog");
			}
			if (! ViewerSettings.getInstance().enableLoadByUrl)
			{
				KeyBinding.addGloballyDisabledAction("loadDICOMFromURLShowDialog");
			}
			if (! ViewerSettings.getInstance().enableRemoteFilesetsLoad)
			{
				KeyBinding.addGloballyDisabledAction("loadFileSet");
			}
			if ( ( !ViewerSettings.getInstance().dcmSaveOrigFilesEnabled ) || ( !DemoLicense.hasFeature(524288) ) )
			{
				KeyBinding.addGloballyDisabledAction("importNonDICOMFromLocalDiskShowDialog");
			}
			// The export dialog is disabled only when every local export format is unavailable.
			// DICOM export counts only when both its setting and its license feature are present.
			if ( ( ! ( ViewerSettings.getInstance().enableExportDcmToLocal && DemoLicense.hasFeature(128) ) ) &&
					( ! ViewerSettings.getInstance().enableExportJpg ) &&
				 	( ! ViewerSettings.getInstance().enableExportPng ) &&
					( ! ViewerSettings.getInstance().enableExportJ2k ) &&
					( ! ViewerSettings.getInstance().enableExportAvi ) )
			{
				KeyBinding.addGloballyDisabledAction("exportToLocalShowDialog");
			}
			if ( ( ! ViewerSettings.getInstance().isSendToDcmPeer() ) || ( ! DemoLicense.hasFeature(1048576) ) )
			{
				KeyBinding.addGloballyDisabledAction("exportDICOMToPeerShowDialog");
			}
			if ( ! ViewerSettings.getInstance().isCreateScImage() )
			{
				KeyBinding.addGloballyDisabledAction("exportCreateSCImageSelImage");
				KeyBinding.addGloballyDisabledAction("exportCreateSCImageSelImageSS");
			}
			// The server export dialog stays enabled if DICOM server export is possible, or if a
			// host name is set and at least one image or video server format is enabled.
			if ( ( ( ! ( ViewerSettings.getInstance().enableExportDcmToServer && Settings.getInstance().serverUrl.length() > 0 && DemoLicense.hasFeature(256) ) ) &&
					( ! ( Settings.getInstance().hostName.length() > 0 ) ||
						( ( ! ViewerSettings.getInstance().enableExportJpgToServer ) &&
						  ( ! ViewerSettings.getInstance().enableExportPngToServer ) &&
						  ( ! ViewerSettings.getInstance().enableExportJ2kToServer ) &&
						  ( ! ViewerSettings.getInstance().enableExportAviToServer ) ) ) ) )
			{
				KeyBinding.addGloballyDisabledAction("exportToServerShowDialog");
			}
			// Saving user settings is disabled only when no server URL is set and the viewer is
			// activated.
			if (	( ( ViewerSettings.serverUrl == null ) ||
					( ViewerSettings.serverUrl.isEmpty() ) ) &&
					( ImageViewer.getInstance().isActivated() ) )
			{
				// The URL tested above is the static ViewerSettings.serverUrl, a different field
				// from Settings.getInstance().serverUrl used by the report and export checks.
				KeyBinding.addGloballyDisabledAction("genericSaveUserSettings");
			}
			if ( ! ViewerSettings.getInstance().enableCopyToClipboard )
			{
				KeyBinding.addGloballyDisabledAction("exportCopySelImageSSToClipboard");
				KeyBinding.addGloballyDisabledAction("exportCopySelSeriesSSToClipboard");
				KeyBinding.addGloballyDisabledAction("exportCopySelStudySSToClipboard");
				KeyBinding.addGloballyDisabledAction("exportCopySelImageToClipboard");
				KeyBinding.addGloballyDisabledAction("exportCopySelSeriesToClipboard");
			}
			if ( ! ViewerSettings.getInstance().enableClientBurning )
			{
				KeyBinding.addGloballyDisabledAction("exportBurnSelPatientToLocal");
				KeyBinding.addGloballyDisabledAction("exportBurnSelPatientToLocal");
				KeyBinding.addGloballyDisabledAction("exportBurnSelStudyToLocal");
				KeyBinding.addGloballyDisabledAction("exportBurnCDContentToLocal");
			}
			// Server burning also needs a non-empty report title in Settings.
			if ( (! ViewerSettings.getInstance().enableServerBurning ) || 
			     ( ! ( Settings.getInstance().reportTitle.length() > 0 ) ) )
			{
				KeyBinding.addGloballyDisabledAction("exportBurnSelPatientToServer");
				KeyBinding.addGloballyDisabledAction("exportBurnSelStudyToServer");
				KeyBinding.addGloballyDisabledAction("exportBurnCDContentServer");
			}
			if (! ( ViewerSettings.getInstance().enableMarkKeyImages && DemoLicense.hasFeature(1024) ) )
			{
				KeyBinding.addGloballyDisabledAction("imageToggleKeyImage");
				KeyBinding.addGloballyDisabledAction("imageToggleKeyImageOnSelImage");
				KeyBinding.addGloballyDisabledAction("imageToggleKeyImageOnSelSeries");
			}
			if (! ViewerSettings.getInstance().enableViewKeyImages)
			{
				KeyBinding.addGloballyDisabledAction("imageViewKeyImagesOfSelStudy");
			}
			if (! ViewerSettings.getInstance().enableReset)
			{
				KeyBinding.addGloballyDisabledAction("imageResetSelImage");
				KeyBinding.addGloballyDisabledAction("imageResetSelSeries");
				KeyBinding.addGloballyDisabledAction("imageResetSelStudy");
			}
			if (! ViewerSettings.getInstance().enablePseudoColoring)
			{
				KeyBinding.addGloballyDisabledAction("imageApplyPseudoColorLut");
			}
			if (! ViewerSettings.getInstance().enableInvert)
			{
				KeyBinding.addGloballyDisabledAction("imageInvert");
			}
			if (! ViewerSettings.getInstance().enableGeomOps)
			{
				KeyBinding.addGloballyDisabledAction("imageRotateClockwise");
				KeyBinding.addGloballyDisabledAction("imageRotateCounterClockwise");
				KeyBinding.addGloballyDisabledAction("imageFlipHorizontal");
				KeyBinding.addGloballyDisabledAction("imageFlipVertical");
			}
			if (! ( ViewerSettings.getInstance().enableEnhancOps && DemoLicense.hasFeature(512) ) )
			{
				KeyBinding.addGloballyDisabledAction("imageUnsharpMask");
				KeyBinding.addGloballyDisabledAction("imageSharpen");
				KeyBinding.addGloballyDisabledAction("imageSoften");
				KeyBinding.addGloballyDisabledAction("imageSobelHorizontal");
				KeyBinding.addGloballyDisabledAction("imageSobelVertical");
				KeyBinding.addGloballyDisabledAction("imagePrewittHorizontal");
				KeyBinding.addGloballyDisabledAction("imagePrewittVertical");
			}
			// The patient/study dialog stays available if either find or the worklist is enabled.
			if (! ( ViewerSettings.getInstance().enableFind || ViewerSettings.getInstance().getWorklistPrefs().getWorklistEnabled() ) )
			{
				KeyBinding.addGloballyDisabledAction("genericPatientsStudiesShowDialog");
				KeyBinding.addGloballyDisabledAction("genericPatientsStudiesShowDialogNoQuickPriors");
			}
			if (! ViewerSettings.getInstance().isPatientHistoryEnabled())
			{
				KeyBinding.addGloballyDisabledAction("genericPatientHistoryShowDockableFrame");
				KeyBinding.addGloballyDisabledAction("genericPatientHistoryToggleDockableFrame");
				KeyBinding.addGloballyDisabledAction("genericPatientHistoryShowDialog");
				KeyBinding.addGloballyDisabledAction("genericPatientHistoryToggleDialog");
			}
			if (! ViewerSettings.getInstance().enablePrint)
			{
				KeyBinding.addGloballyDisabledAction("genericNormalPrintShowComposer");
			}
			if (! ( ViewerSettings.getInstance().enableDicomPrint && DemoLicense.hasFeature(4) ) )
			{
				KeyBinding.addGloballyDisabledAction("genericDICOMPrintShowComposer");
			}
			// From here on, each block depends only on the license, with no setting to check.
			if (! DemoLicense.hasFeature(2048) )
			{
				KeyBinding.addGloballyDisabledAction("imagePerformMPR");
			}
			if (! DemoLicense.hasFeature(2097152) )
			{
				KeyBinding.addGloballyDisabledAction("imagePerformAcesoMPR");
			}
			if (! DemoLicense.hasFeature(4194304) )
			{
				KeyBinding.addGloballyDisabledAction("integrContextflowShowResultsWebUI");
			}
			if (! DemoLicense.hasFeature(262144) )
			{
				KeyBinding.addGloballyDisabledAction("imagePerformVolumeRendering");
			}
			if (! DemoLicense.hasFeature(4096) )
			{
				KeyBinding.addGloballyDisabledAction("shareStudyThroughDropbox");
			}
		}
	
		/**
		 * Returns a new list holding the registered instances themselves, not copies, in map
		 * order. The list includes globally disabled actions and custom-data clones.
		 */
		public ArrayList<KeyBinding> getAllActions()
		{
			ArrayList<KeyBinding> array = new ArrayList<KeyBinding>();
			for (Iterator iterator=actionsById.keySet().iterator(); iterator.hasNext();)
			{
				String key = (String) iterator.next();
				array.add(actionsById.get(key));
			}
			return array;
		}
		
		/**
		 * The returned actions are fresh copies with no viewer, sorted, and have their properties
		 * loaded. Editing them in a toolbar customizer does not change the registered actions.
		 * Globally disabled actions are still listed here.
		 */
		public static ArrayList<BaseAction> getAllActionsUnboundForToolbarButtons()
		{
			ArrayList<BaseAction> array = new ArrayList<BaseAction>();
			// The map is read directly, not through getAction. Listing therefore neither starts
			// the one-time state sync nor loads properties on registered actions. Loading happens
			// only on the copies.
			Set<Map.Entry<String, KeyBinding>> act = ImageViewer.getInstance().getActionManager().actionsById.entrySet();
			for (Map.Entry<String, KeyBinding> entry : act)
			{
				KeyBinding currAction = entry.getValue();
				// Custom-data clones have toolbar support switched off in getAction(String,
				// String), so they never appear in this list.
				if (	( currAction.isSupportsToolbarButton() ) )
				{
	   				KeyBinding currAction2 = new KeyBinding(currAction.getID(),null);
	   				currAction2.copyMainAttributesFrom(currAction);
	   				if (!currAction2.isActionPropsLoaded())
	   				{	// this ensures that an unloaded properties is always loaded
	   					currAction2.loadActionPropertiesFromID();
	   				}
	   				array.add(currAction2);
				}
			}
			// The order comes from the natural ordering of BaseAction, not from registration
			// order.
			Collections.sort(array);
			return array;
		}
	
		/**
		 * This works like the toolbar list but leaves out globally disabled actions, so they
		 * cannot be given new key bindings.
		 */
		public static ArrayList<BaseAction> getAllActionsUnboundForKeyBindings()
		{
			ArrayList<BaseAction> array = new ArrayList<BaseAction>();
			Iterator<Map.Entry<String, KeyBinding>> iter = ImageViewer.getInstance().getActionManager().actionsById.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, KeyBinding> entry = (Map.Entry<String,KeyBinding>) iter.next();
				KeyBinding currAction = entry.getValue();
				// Custom-data clones have key binding support switched off, so they are left out
				// here as well.
				if (( currAction.isSupportsKeyBinding()  ) && (!currAction.isDisabledGlobally()))
				{
					KeyBinding currAction2 = new KeyBinding(currAction.getID(),null);
	   				currAction2.copyMainAttributesFrom(currAction);
	   				if (!currAction2.isActionPropsLoaded())
	   				{	// this ensures that an unloaded properties is always loaded
	   					currAction2.loadActionPropertiesFromID();
	   				}
	   				array.add(currAction2);
				}
			}
			Collections.sort(array);
			return array;
		}
	
		/**
		 * Each print action is optional, so missing ids are skipped.
		 */
		public void enablePrintActions(boolean enable)
		{
			KeyBinding printAct = (KeyBinding) ImageViewer.getInstance().getActionManager().getAction("genericPrint");
			if (printAct != null)
			{
				printAct.setEnabled(enable);
			}
			printAct = (KeyBinding) ImageViewer.getInstance().getActionManager().getAction("genericNormalPrintShowComposer");
			if (printAct != null)
			{
				printAct.setEnabled(enable);
			}
			printAct = (KeyBinding) ImageViewer.getInstance().getActionManager().getAction("genericDICOMPrintShowComposer");
			if (printAct != null)
			{
				printAct.setEnabled(enable);
			}
		}
	
		private void registerAction(Method method)
		{
			// Without an ActionAttributes annotation, the method is registered with default
			// attributes. An annotation with isAction() false keeps the method out of the registry
			// entirely.
			KeyBinding a = new KeyBinding(method.getName(), this.imageViewer);
			boolean addToList = true;
			ActionAttributes attributes = (ActionAttributes) method.getAnnotation(ActionAttributes.class);
			if (attributes != null)
			{
				a.setGuiOrderHint(attributes.guiOrderHint());
				a.setSupportsKeyBinding(attributes.supportsKeyBinding());
				a.setSupportsToolbarButton(attributes.supportsToolbarButton());
				a.setAssocButtonType(attributes.assocButtonType());
				addToList = attributes.isAction();
			}
			if (addToList)
			{
				// Method overloads share one name, so a later overload replaces the earlier entry.
				actionsById.put(method.getName(), a);
			}
		}
	
		private void updateStudyPanelTracking()
		{
			DisplayItem currStudyPanel = null;
			Study currStudy = null;
			
			currStudyPanel = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
			if (currStudyPanel != null)
				currStudy = currStudyPanel.getStudy();
			// Listener registration follows the current selection. The old panel and study are
			// unregistered before the new ones are registered, so this registry listens to at most
			// one panel and one study at a time. Comparisons are null-safe, so a cleared selection
			// only removes the listeners.
			if (!ObjectUtil.equalsNullSafe(currStudyPanel, studyPanel))
			{
				if (this.studyPanel != null)
				{	
					this.studyPanel.removeDisplayListener(this);
					this.studyPanel = null;
				}
				if (currStudyPanel != null)
				{	
					this.studyPanel = currStudyPanel;
					this.studyPanel.addDisplayListener(this);
				}
			}
			if (!ObjectUtil.equalsNullSafe(currStudy, currentStudy))
			{
				if (this.currentStudy != null)
				{
					this.currentStudy.removeListener(this);
					this.currentStudy = null;
				}
				if (currStudy != null)
				{
					this.currentStudy = currStudy;
					this.currentStudy.addListener(this);
				}
			}
			// Sync, movie and navigation states depend on the selected study, so they are
			// refreshed on every call, even when the selection did not change.
			updateSyncStates();
			updateMovieStates();
			updateNavigationStates();
		}	
	
		/**
		 * Syncs the actions whose state comes from settings. It runs once, from the first
		 * getAction, after initialized is set, so the getAction calls inside do not restart it.
		 * Within this class, later settings events refresh only toggles, reference lines, key
		 * image and reset. Feature flags, scope groups and thumbnail mode are therefore set only
		 * here.
		 */
		private void refreshActionStates()
		{
			updateFeatureStates();
			updateToggleStates();
			updateRefLineStates();
			loadImageOpsOptionsSettings();
			updateKeyImageState();
			updateResetState();
			updateThumbModeStates();
		}
	
		/**
		 * Feature flags are recomputed on every refresh, separately from global disabling. Some
		 * conditions here differ from those in disableUnavailableActions. For example, CreateSR
		 * also requires the license feature, and Dictate does not check the proxy password.
		 */
		private void updateFeatureStates()
		{
			KeyBinding a = null;
			
			a = actionsById.get("imageToggleTextOverlays");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().overlayAllowUserSelectionFlag); }
			
			a = actionsById.get("reportingDictate");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableDictate && Settings.getInstance().proxyUser.length() > 0 && DemoLicense.hasFeature(2)); }
			
			a = actionsById.get("reportingTranscribe");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableTranscribe && Settings.getInstance().proxyUser.length() > 0 && Settings.getInstance().getProtocolName().equals("plainText") && DemoLicense.hasFeature(2)); }
			
			a = actionsById.get("reportingCreateSR");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableTranscribe && Settings.getInstance().serverUrl.length() > 0 && Settings.getInstance().getProtocolName().equals("dicom") && DemoLicense.hasFeature(2)); }
			
			a = actionsById.get("reportingEditSR");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableTranscribe && Settings.getInstance().serverUrl.length() > 0 && Settings.getInstance().getProtocolName().equals("dicom") && DemoLicense.hasFeature(2)); }
			
			a = actionsById.get("reportingCreateCustomReport");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableTranscribe && Settings.getInstance().getProtocolName().equals("custom") && Settings.getInstance().footerText.length() > 0 && DemoLicense.hasFeature(2)); }
			
			a = actionsById.get("reportingViewReport");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableViewReport && Settings.getInstance().proxyPassword.length() > 0 && Settings.getInstance().getProtocolName().equals("plainText")); }
	
			a = actionsById.get("reportingViewSR");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableViewReport && Settings.getInstance().getProtocolName().equals("dicom")); }
			
			a = actionsById.get("reportingViewCustomReport");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableViewReport && Settings.getInstance().getProtocolName().equals("custom") && Settings.getInstance().headerText.length() > 0); }
			
			a = actionsById.get("reportingListenToDictatedReport");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableListenToReport && Settings.getInstance().proxyPassword.length() > 0); }
	
			a = actionsById.get("reportingMarkSelStudyAsVerified");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableMarkAsVerified && Settings.getInstance().proxyUser.length() > 0 && Settings.getInstance().getProtocolName().equals("plainText")); }
					
			a = actionsById.get("genericPatientsStudiesShowDialog");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableFind || ViewerSettings.getInstance().getWorklistPrefs().getWorklistEnabled()); }
	
			a = actionsById.get("genericPatientsStudiesShowDialogNoQuickPriors");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableFind || ViewerSettings.getInstance().getWorklistPrefs().getWorklistEnabled()); }
	
			a = actionsById.get("genericPatientHistoryShowDockableFrame");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().isPatientHistoryEnabled()); }
			
			a = actionsById.get("genericPatientHistoryToggleDockableFrame");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().isPatientHistoryEnabled()); }
			
			a = actionsById.get("genericPatientHistoryShowDialog");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().isPatientHistoryEnabled()); }
			
			a = actionsById.get("genericPatientHistoryToggleDialog");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().isPatientHistoryEnabled()); }
			
			a = actionsById.get("imageViewDICOMInfo");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().showImageInfo); }
	
			a = actionsById.get("imageInvert");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableInvert); }
	
			a = actionsById.get("imagePseudoColor");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enablePseudoColoring); }
	
			a = actionsById.get("imageRotateClockwise");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableGeomOps); }
	
			a = actionsById.get("imageRotateCounterClockwise");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableGeomOps); }
	
			a = actionsById.get("imageFlipHorizontal");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableGeomOps); }
	
			a = actionsById.get("imageFlipVertical");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableGeomOps); }
	
			a = actionsById.get("imageToggleKeyImage");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableMarkKeyImages); }
	
			a = actionsById.get("imageFilter");
			if (a != null) { a.setFeatureActive(ViewerSettings.getInstance().enableEnhancOps && DemoLicense.hasFeature(512)); }
		}
	
		/**
		 * Each scope group acts as a radio group. All four groups are cleared first, then the item
		 * that matches the setting is selected. A value outside 0..2 leaves the whole group
		 * unselected.
		 */
		public void loadImageOpsOptionsSettings()
		{
			KeyBinding currAct=null;
			currAct = (KeyBinding) getAction("imageZoomOpsApplyToImage");
			if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.FALSE); }
			currAct = (KeyBinding) getAction("imageZoomOpsApplyToSeries");
			if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.FALSE); }
			currAct = (KeyBinding) getAction("imageZoomOpsApplyToStudy");
			if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.FALSE); }
			
			currAct = (KeyBinding) getAction("imageContrOpsApplyToImage");
			if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.FALSE); }
			currAct = (KeyBinding) getAction("imageContrOpsApplyToSeries");
			if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.FALSE); }
			currAct = (KeyBinding) getAction("imageContrOpsApplyToStudy");
			if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.FALSE); }
			
			currAct = (KeyBinding) getAction("imageGeomOpsApplyToImage");
			if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.FALSE); }
			currAct = (KeyBinding) getAction("imageGeomOpsApplyToSeries");
			if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.FALSE); }
			currAct = (KeyBinding) getAction("imageGeomOpsApplyToStudy");
			if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.FALSE); }
	
			currAct = (KeyBinding) getAction("imageEnhanceOpsApplyToImage");
			if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.FALSE); }
			currAct = (KeyBinding) getAction("imageEnhanceOpsApplyToSeries");
			if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.FALSE); }
			currAct = (KeyBinding) getAction("imageEnhanceOpsApplyToStudy");
			if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.FALSE); }
			
			// scope values: 0 = image, 1 = series, 2 = study
			if 		(ViewerSettings.getInstance().zoomOpsApplyTo==0)	
				{ currAct = (KeyBinding) getAction("imageZoomOpsApplyToImage"); if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.TRUE); } }
			else if (ViewerSettings.getInstance().zoomOpsApplyTo==1)	
				{ currAct = (KeyBinding) getAction("imageZoomOpsApplyToSeries"); if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.TRUE); } }
			else if (ViewerSettings.getInstance().zoomOpsApplyTo==2)	
				{ currAct = (KeyBinding) getAction("imageZoomOpsApplyToStudy"); if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.TRUE); } }
			
			if (ViewerSettings.getInstance().contrOpsApplyTo==0)	
				{ currAct = (KeyBinding) getAction("imageContrOpsApplyToImage"); if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.TRUE); } }
			else if (ViewerSettings.getInstance().contrOpsApplyTo==1)	
				{ currAct = (KeyBinding) getAction("imageContrOpsApplyToSeries"); if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.TRUE); } }
			else if (ViewerSettings.getInstance().contrOpsApplyTo==2)	
				{ currAct = (KeyBinding) getAction("imageContrOpsApplyToStudy"); if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.TRUE); } }
			
			if (ViewerSettings.getInstance().geomOpsApplyTo==0)	
				{ currAct = (KeyBinding) getAction("imageGeomOpsApplyToImage"); if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.TRUE); } }
			else if (ViewerSettings.getInstance().geomOpsApplyTo==1)	
				{ currAct = (KeyBinding) getAction("imageGeomOpsApplyToSeries"); if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.TRUE); } }
			else if (ViewerSettings.getInstance().geomOpsApplyTo==2)	
				{ currAct = (KeyBinding) getAction("imageGeomOpsApplyToStudy"); if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.TRUE); } }
			
			if (ViewerSettings.getInstance().enhanceOpsApplyTo==0)	
				{ currAct = (KeyBinding) getAction("imageEnhanceOpsApplyToImage"); if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.TRUE); } }
			else if (ViewerSettings.getInstance().enhanceOpsApplyTo==1)	
				{ currAct = (KeyBinding) getAction("imageEnhanceOpsApplyToSeries"); if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.TRUE); } }
			else if (ViewerSettings.getInstance().enhanceOpsApplyTo==2)	
				{ currAct = (KeyBinding) getAction("imageEnhanceOpsApplyToStudy"); if (currAct!=null) { currAct.putValue(Action.SELECTED_KEY, Boolean.TRUE); } }
		}
	
		/**
		 * SELECTED_KEY is the Action property that toggle buttons and check box menu items bound
		 * to the action follow. Each write here updates every such control at once.
		 */
		private void updateToggleStates()
		{
			KeyBinding a = null;
			
			a = (KeyBinding) getAction("imageToggleAnnotations");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().isAnnotationsEnabledOnStartup())); }
			
			a = (KeyBinding) getAction("imageToggleOrientMarkers");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().isOrientMarkersEnabled())); }
			
			a = (KeyBinding) getAction("imageToggleTextOverlays");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().isOverlayEnabledOnStartup())); }
			
			a = (KeyBinding) getAction("imageToggleRulers");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().isRulersEnabled())); }
			
			a = (KeyBinding) getAction("imageToggleGrid");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().isGridEnabled())); }
			
			(getAction("imageGridStep1Cm")).putValue(Action.SELECTED_KEY, new Boolean(false));
			(getAction("imageGridStep2Cm")).putValue(Action.SELECTED_KEY, new Boolean(false));
			(getAction("imageGridStep5Cm")).putValue(Action.SELECTED_KEY, new Boolean(false));
			(getAction("imageGridStep10Cm")).putValue(Action.SELECTED_KEY, new Boolean(false));
			
			// The grid step is compared exactly against 1, 2, 5 and 10 cm. Any other value leaves
			// every grid step item unselected.
			if (ViewerSettings.getInstance().getGridStepCm() == 1.0)
				(getAction("imageGridStep1Cm")).putValue(Action.SELECTED_KEY, new Boolean(true));
			else if (ViewerSettings.getInstance().getGridStepCm() == 2.0)
				(getAction("imageGridStep2Cm")).putValue(Action.SELECTED_KEY, new Boolean(true));
			else if (ViewerSettings.getInstance().getGridStepCm() == 5.0)
				(getAction("imageGridStep5Cm")).putValue(Action.SELECTED_KEY, new Boolean(true));
			else if (ViewerSettings.getInstance().getGridStepCm() == 10.0)
				(getAction("imageGridStep10Cm")).putValue(Action.SELECTED_KEY, new Boolean(true));
				
			a = (KeyBinding) getAction("imageToggleStackWidget");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().isStackWidgetEnabled())); }
	
			a = (KeyBinding) getAction("imageToggleTomoMiniScoutWidget");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().isTomoMiniScoutEnabled())); }
			
			a = (KeyBinding) getAction("imageToggleCADSRMarkers");
			// The CAD SR markers toggle follows the overlay user-selection flag, the same flag
			// that enables the CAD SR options item.
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().isOverlayAllowUserSelection())); }
			
			(getAction("imageCADSRMarkersOptions")).setEnabled(ViewerSettings.getInstance().isOverlayAllowUserSelection());
			
			// The CAD SR draw mode is set from two flags as a three-way radio choice. If both
			// flags are false, the previous selection is left unchanged.
			if 	((ViewerSettings.getInstance().isCadsrMarkersDrawCenters()) && (!ViewerSettings.getInstance().isCadsrMarkersDrawContours()) )
			{
				(getAction("imageCADSRMarkersSetDrawCentersOnly")).putValue(Action.SELECTED_KEY, new Boolean(true));
				(getAction("imageCADSRMarkersSetDrawContoursOnly")).putValue(Action.SELECTED_KEY, new Boolean(false));
				(getAction("imageCADSRSetDrawCentersAndContours")).putValue(Action.SELECTED_KEY, new Boolean(false));
			}
			else if ( (!ViewerSettings.getInstance().isCadsrMarkersDrawCenters()) && (ViewerSettings.getInstance().isCadsrMarkersDrawContours()) )
			{
				(getAction("imageCADSRMarkersSetDrawCentersOnly")).putValue(Action.SELECTED_KEY, new Boolean(false));
				(getAction("imageCADSRMarkersSetDrawContoursOnly")).putValue(Action.SELECTED_KEY, new Boolean(true));
				(getAction("imageCADSRSetDrawCentersAndContours")).putValue(Action.SELECTED_KEY, new Boolean(false));
			}
			else if ( (ViewerSettings.getInstance().isCadsrMarkersDrawCenters()) && (ViewerSettings.getInstance().isCadsrMarkersDrawContours()) )
			{
				(getAction("imageCADSRMarkersSetDrawCentersOnly")).putValue(Action.SELECTED_KEY, new Boolean(false));
				(getAction("imageCADSRMarkersSetDrawContoursOnly")).putValue(Action.SELECTED_KEY, new Boolean(false));
				(getAction("imageCADSRSetDrawCentersAndContours")).putValue(Action.SELECTED_KEY, new Boolean(true));
			}
			
			a = (KeyBinding) getAction("imageToggleCADSRMarkersDrawLegend");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().isCadsrMarkersDrawLegend())); }
			
			a = (KeyBinding) getAction("cinePlayWholeStudyToggle");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().getCinePlaybackSettings().isPlayWholeStudy()) ); }
			
			// loop modes: 0 = play once, 1 = looping, 2 = sweeping
			a = (KeyBinding) getAction("cineSetLoopModeToPlayOnce");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().getCinePlaybackSettings().getLoopingMode() == 0) ); }
			
			a = (KeyBinding) getAction("cineSetLoopModeToLooping");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().getCinePlaybackSettings().getLoopingMode() == 1) ); }
			
			a = (KeyBinding) getAction("cineSetLoopModeToSweeping");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().getCinePlaybackSettings().getLoopingMode() == 2) ); }
		}
	
		/**
		 * This reads the map directly, so the properties of these toggles are not loaded here.
		 * Only the selected flag is written.
		 */
		private void updateRefLineStates()
		{
			KeyBinding a = null;
				
			a = actionsById.get("imageToggleAllRefLines");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().isAllRefLinesEnabledOnStartup())); }
			
			a = actionsById.get("imageToggleCurRefLine");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().isCurRefLineEnabledOnStartup())); }
	
			a = actionsById.get("imageToggleFirstLastRefLines");
			if (a != null) { a.putValue(Action.SELECTED_KEY, new Boolean(ViewerSettings.getInstance().isFirstLastRefLinesEnabledOnStartup())); }
		}
	
		/**
		 * Called once from the first getAction. After that, each of the three tool listeners
		 * refreshes only the items for its own button.
		 */
		private void updateToolStates()
		{
			updateLeftMouseToolStates();
			updateRightMouseToolStates();
			updateWheelToolStates();
		}
	
		/**
		 * The selected state follows the tool id. The item whose id is "imageToolAssoc" + toolId +
		 * "ToLeftMouseBtn" is checked and all other left-button items are unchecked. The generic
		 * left-button action then takes that item's large icon, so a toolbar button shows the
		 * active tool.
		 */
		private void updateLeftMouseToolStates()
		{
			Icon icon = null;
			ArrayList<KeyBinding> actions = getAllActions();
			for (int i=0; i<actions.size(); i++)
			{
				String id = ((KeyBinding) actions.get(i)).getID();			
				// Custom-data clones have ids ending in "]", so they never pass this suffix test.
				if (id.startsWith("imageToolAssoc") && id.endsWith("ToLeftMouseBtn"))
				{
					if (id.equals("imageToolAssoc" + imageViewer.getWindowManager().getLeftButtonTool().getToolId() + "ToLeftMouseBtn"))
					{
						((KeyBinding) actions.get(i)).putValue(Action.SELECTED_KEY, Boolean.TRUE);
						if (!((KeyBinding) actions.get(i)).isActionPropsLoaded())
						{	// this ensures that an unloaded properties is always loaded
							((KeyBinding) actions.get(i)).loadActionPropertiesFromID();
						}
						icon = (Icon) ((KeyBinding) actions.get(i)).getValue(Action.LARGE_ICON_KEY);
					}
					else
					{
						((KeyBinding) actions.get(i)).putValue(Action.SELECTED_KEY, Boolean.FALSE);
					}
				}
			}
			// If no item matches the current tool, the generic button keeps its previous icon.
			if (icon != null)
			{
				// The generic item's id also starts with "imageToolAssoc" and ends with
				// "ToLeftMouseBtn". The loop above therefore writes its selected state like any
				// other item before its icon is replaced here.
				KeyBinding a = (KeyBinding) actionsById.get("imageToolAssocToLeftMouseBtn");
				if (!a.isActionPropsLoaded())
				{	// this ensures that an unloaded properties is always loaded
					a.loadActionPropertiesFromID();
				}
				a.putValue(Action.LARGE_ICON_KEY, icon);
			}
		}
	
		/**
		 * This is the right-button counterpart of updateLeftMouseToolStates, using the
		 * "ToRightMouseBtn" suffix.
		 */
		private void updateRightMouseToolStates()
		{
			Icon icon = null;
			ArrayList<KeyBinding> actions = getAllActions();
			for (int i=0; i<actions.size(); i++)
			{
				String id = ((KeyBinding) actions.get(i)).getID();			
				if (id.startsWith("imageToolAssoc") && id.endsWith("ToRightMouseBtn"))
				{
					if (id.equals("imageToolAssoc" + imageViewer.getWindowManager().getRightButtonTool().getToolId() + "ToRightMouseBtn"))
					{
						((KeyBinding) actions.get(i)).putValue(Action.SELECTED_KEY, Boolean.TRUE);
						if (!((KeyBinding) actions.get(i)).isActionPropsLoaded())
						{	// this ensures that an unloaded properties is always loaded
							((KeyBinding) actions.get(i)).loadActionPropertiesFromID();
						}
						icon = (Icon) ((KeyBinding) actions.get(i)).getValue(Action.LARGE_ICON_KEY);
					}
					else
					{
						((KeyBinding) actions.get(i)).putValue(Action.SELECTED_KEY, Boolean.FALSE);
					}
				}
			}
			if (icon != null)
			{
				// As on the left button, the generic right-button item also passes the loop's
				// prefix and suffix test.
				KeyBinding a = (KeyBinding) actionsById.get("imageToolAssocToRightMouseBtn");
				if (!a.isActionPropsLoaded())
				{	// this ensures that an unloaded properties is always loaded
					a.loadActionPropertiesFromID();
				}
				a.putValue(Action.LARGE_ICON_KEY, icon);
			}
		}
	
		/**
		 * This is the mouse-wheel counterpart of updateLeftMouseToolStates, using the
		 * "ToMouseWheel" suffix.
		 */
		private void updateWheelToolStates()
		{
			Icon icon = null;
			ArrayList<KeyBinding> actions = getAllActions();
			for (int i=0; i<actions.size(); i++)
			{
				String id = ((KeyBinding) actions.get(i)).getID();			
				if (id.startsWith("imageToolAssoc") && id.endsWith("ToMouseWheel"))
				{
					if (id.equals("imageToolAssoc" + imageViewer.getWindowManager().getWheelTool().getToolId() + "ToMouseWheel"))
					{
						((KeyBinding) actions.get(i)).putValue(Action.SELECTED_KEY, Boolean.TRUE);
						if (!((KeyBinding) actions.get(i)).isActionPropsLoaded())
						{	// this ensures that an unloaded properties is always loaded
							((KeyBinding) actions.get(i)).loadActionPropertiesFromID();
						}
						icon = (Icon) ((KeyBinding) actions.get(i)).getValue(Action.LARGE_ICON_KEY);
					}
					else
					{
						((KeyBinding) actions.get(i)).putValue(Action.SELECTED_KEY, Boolean.FALSE);
					}
				}
			}
			if (icon != null)
			{
				KeyBinding a = (KeyBinding) actionsById.get("imageToolAssocToMouseWheel");
				if (!a.isActionPropsLoaded())
				{	// this ensures that an unloaded properties is always loaded
					a.loadActionPropertiesFromID();
				}
				a.putValue(Action.LARGE_ICON_KEY, icon);
			}
		}
	
		/**
		 * The settings name which concrete action the generic key-image toggle stands for. Its
		 * name becomes the toggle's tooltip and its icons are copied. An unknown action name
		 * leaves the toggle unchanged.
		 */
		private void updateKeyImageState()
		{
			KeyBinding src = (KeyBinding) actionsById.get(ViewerSettings.getInstance().getToggleKeyImageAction());
			if (src != null)
			{
				if (!src.isActionPropsLoaded())
				{   // ensures that properties are loaded before accessing them
					src.loadActionPropertiesFromID();
				}
				src.putValue(Action.SELECTED_KEY, Boolean.TRUE);
				KeyBinding dst = (KeyBinding) actionsById.get("imageToggleKeyImage");
				if (!dst.isActionPropsLoaded())
				{   // ensures that properties are loaded before accessing them
					dst.loadActionPropertiesFromID();
				}
				// The tooltip is the source's name. The generic toggle's own NAME is not written
				// and stays as loaded.
				dst.putValue(Action.SHORT_DESCRIPTION, src.getValue(Action.NAME));
				dst.putValue(Action.SMALL_ICON, src.getValue(Action.SMALL_ICON));
				dst.putValue(Action.LARGE_ICON_KEY, src.getValue(Action.LARGE_ICON_KEY));
			}
		}
		
		/**
		 * This is the same delegation as updateKeyImageState, for the generic reset action.
		 */
		private void updateResetState()
		{
			KeyBinding src = (KeyBinding) actionsById.get(ViewerSettings.getInstance().getResetAction());
			if (src != null)
			{
				if (!src.isActionPropsLoaded())
				{   // ensures that properties are loaded before accessing them
					src.loadActionPropertiesFromID();
				}
				src.putValue(Action.SELECTED_KEY, Boolean.TRUE);
				KeyBinding dst = (KeyBinding) actionsById.get("imageReset");
				if (!dst.isActionPropsLoaded())
				{   // ensures that properties are loaded before accessing them
					dst.loadActionPropertiesFromID();
				}
				dst.putValue(Action.SHORT_DESCRIPTION, src.getValue(Action.NAME));
				dst.putValue(Action.SMALL_ICON, src.getValue(Action.SMALL_ICON));
				dst.putValue(Action.LARGE_ICON_KEY, src.getValue(Action.LARGE_ICON_KEY));
			}
		}
	
		private void updateThumbModeStates()
		{
			KeyBinding seriesModeAction = actionsById.get("genericThumbSwitchToSeriesMode");
			KeyBinding imagesModeAction = actionsById.get("genericThumbSwitchToImagesMode");
			// A thumbnails type of 0 selects series mode. Every other value selects images mode.
			if (ViewerSettings.getInstance().thumbnailsType == 0) // series granularity
			{	
				seriesModeAction.putValue(Action.SELECTED_KEY, Boolean.TRUE);
				imagesModeAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
			}
			else
			{
				seriesModeAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
				imagesModeAction.putValue(Action.SELECTED_KEY, Boolean.TRUE);
			}
		}
	
		private void updateSyncStates()
		{
			Study currStudy = null;
	
			DisplayItem currStudyPanel = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
	
			if (currStudyPanel != null)
				currStudy = currStudyPanel.getStudy();
	
			KeyBinding act = (KeyBinding) getAction("navigateManualSyncSeriesScrollToggle");
			if (act != null)
			{
				// Sync toggles require a selected study that supports stack view. Their checked
				// state mirrors the panel and is false when no panel is selected.
				act.setEnabled(currStudy != null && currStudy.isSupportsStackView());
				act.putValue(Action.SELECTED_KEY, new Boolean(currStudyPanel != null && currStudyPanel.isManualSyncActive()));
			}
			act = (KeyBinding) getAction("navigateAutoSyncSeriesScrollToggle");
			if (act != null)
			{
				act.setEnabled(currStudy != null && currStudy.isSupportsStackView());
				act.putValue(Action.SELECTED_KEY, new Boolean(currStudyPanel != null && currStudyPanel.isAutoSyncActive()));
			} 
		}
	
		private void updateMovieStates()
		{
			Study currStudy = null;
			DisplayItem currStudyPanel = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
			if (currStudyPanel != null)
	     	currStudy = currStudyPanel.getStudy();
			// The play/stop buttons follow the movie of the selected image panel only, not other
			// panels.
			boolean moviePlaying = false;
			MultiImagePanel ip = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
			if (ip != null)
			{
				moviePlaying = ip.getMovie().isRunning();
			}
	
	
			// Play and stop items share one enabled rule, which is cine support of the selected
			// study. Whether a movie is running affects only the icons of the combined play/stop
			// items below.
			KeyBinding playMovieAction = (KeyBinding) getAction("cinePlayMovie");
			if (playMovieAction != null)
			{
				playMovieAction.setEnabled(currStudy != null && currStudy.isSupportsCine());
			}
			playMovieAction = (KeyBinding) getAction("cinePlayMovieSelSeries");
			if (playMovieAction != null)
			{
				playMovieAction.setEnabled(currStudy != null && currStudy.isSupportsCine());
			}
			playMovieAction = (KeyBinding) getAction("cinePlayMovieSelStudy");
			if (playMovieAction != null)
			{
				playMovieAction.setEnabled(currStudy != null && currStudy.isSupportsCine());
			}
	
			playMovieAction = (KeyBinding) getAction("cinePlayMoviePrefs");
			if (playMovieAction != null)
			{
				playMovieAction.setEnabled(currStudy != null && currStudy.isSupportsCine());
			}
			playMovieAction = (KeyBinding) getAction("cineStopMovie");
			if (playMovieAction != null)
			{
				playMovieAction.setEnabled(currStudy != null && currStudy.isSupportsCine());
			}
			playMovieAction = (KeyBinding) getAction("cineStopMovieSelSeries");
			if (playMovieAction != null)
			{
				playMovieAction.setEnabled(currStudy != null && currStudy.isSupportsCine());
			}
			playMovieAction = (KeyBinding) getAction("cineStopMovieSelStudy");
			if (playMovieAction != null)
			{
				playMovieAction.setEnabled(currStudy != null && currStudy.isSupportsCine());
			}
			
			playMovieAction = (KeyBinding) getAction("cinePlayStopMovie");
			if (playMovieAction != null)
			{
				playMovieAction.setEnabled(currStudy != null && currStudy.isSupportsCine());
				// Play/stop toggles have no icons of their own. They borrow them from the matching
				// stop action while a movie is playing and from the play action otherwise, so they
				// refresh on each movie start and stop.
				if (moviePlaying)
				{
					// getAction loads the source action's properties on its first lookup, so they
					// are loaded before its icons are read.
					playMovieAction.putValue(Action.LARGE_ICON_KEY, ((KeyBinding) getAction("cineStopMovie")).getValue(Action.LARGE_ICON_KEY));
					playMovieAction.putValue(Action.SMALL_ICON, ((KeyBinding) getAction("cineStopMovie")).getValue(Action.SMALL_ICON));
				}
				else
				{
					playMovieAction.putValue(Action.LARGE_ICON_KEY, ((KeyBinding) getAction("cinePlayMovie")).getValue(Action.LARGE_ICON_KEY));
					playMovieAction.putValue(Action.SMALL_ICON, ((KeyBinding) getAction("cinePlayMovie")).getValue(Action.SMALL_ICON));
				}
			}
			playMovieAction = (KeyBinding) getAction("cinePlayStopMovieSelSeries");
			if (playMovieAction != null)
			{
				playMovieAction.setEnabled(currStudy != null && currStudy.isSupportsCine());
				if (moviePlaying)
				{
					playMovieAction.putValue(Action.LARGE_ICON_KEY, ((KeyBinding) getAction("cineStopMovieSelSeries")).getValue(Action.LARGE_ICON_KEY));
					playMovieAction.putValue(Action.SMALL_ICON, ((KeyBinding) getAction("cineStopMovieSelSeries")).getValue(Action.SMALL_ICON));
				}
				else
				{
					playMovieAction.putValue(Action.LARGE_ICON_KEY, ((KeyBinding) getAction("cinePlayMovieSelSeries")).getValue(Action.LARGE_ICON_KEY));
					playMovieAction.putValue(Action.SMALL_ICON, ((KeyBinding) getAction("cinePlayMovieSelSeries")).getValue(Action.SMALL_ICON));
				}
			}
			playMovieAction = (KeyBinding) getAction("cinePlayStopMovieSelStudy");
			if (playMovieAction != null)
			{
				playMovieAction.setEnabled(currStudy != null && currStudy.isSupportsCine());
				if (moviePlaying)
				{
					playMovieAction.putValue(Action.LARGE_ICON_KEY, ((KeyBinding) getAction("cineStopMovieSelStudy")).getValue(Action.LARGE_ICON_KEY));
					playMovieAction.putValue(Action.SMALL_ICON, ((KeyBinding) getAction("cineStopMovieSelStudy")).getValue(Action.SMALL_ICON));
				}
				else
				{
					playMovieAction.putValue(Action.LARGE_ICON_KEY, ((KeyBinding) getAction("cinePlayMovieSelStudy")).getValue(Action.LARGE_ICON_KEY));
					playMovieAction.putValue(Action.SMALL_ICON, ((KeyBinding) getAction("cinePlayMovieSelStudy")).getValue(Action.SMALL_ICON));
				}
			}
		}
		
		/**
		 * These actions need a selected study. MPR and volume rendering also need series-view
		 * support. Global disabling still applies on top of this.
		 */
		private void updateNavigationStates()
		{
			Study currStudy = null;
			DisplayItem currStudyPanel = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
	     
			if (currStudyPanel != null)
	     	currStudy = currStudyPanel.getStudy();
	     
			KeyBinding a = null;
	          
			a = (KeyBinding) getAction("displayMode");
			if (a!=null) { a.setEnabled(currStudy != null); }
	
			a = (KeyBinding) getAction("displayEnterFullScreen");
			if (a!=null) { a.setEnabled(currStudy != null); }
			
			a = (KeyBinding) getAction("shareStudyThroughDropbox");
			if (a!=null) { a.setEnabled(currStudy != null); }
			
			a = (KeyBinding) getAction("imagePerformMPR");
			if (a!=null) { a.setEnabled(	( currStudy != null ) && ( currStudy.isSupportsSeriesView() ) ); }
			
			a = (KeyBinding) getAction("imagePerformAcesoMPR");
			if (a!=null) { a.setEnabled(	( currStudy != null ) && ( currStudy.isSupportsSeriesView() ) ); }
			
			a = (KeyBinding) getAction("imagePerformVolumeRendering");
			if (a!=null) { a.setEnabled(	( currStudy != null ) && ( currStudy.isSupportsSeriesView() ) ); }
			
			a = (KeyBinding) getAction("loadPreviousStudy");
			if (a!=null) { a.setEnabled(currStudy != null); }
	
			a = (KeyBinding) getAction("loadNextStudy");
			if (a!=null) { a.setEnabled(currStudy != null); }
	
			a = (KeyBinding) getAction("navigatePreviousSeriesSelSeries");
			if (a!=null) { a.setEnabled(currStudy != null); }
	
			a = (KeyBinding) getAction("navigateNextSeriesSelSeries");
			if (a!=null) { a.setEnabled(currStudy != null); }
			
			a = (KeyBinding) getAction("loadOriginalStudyVersion");
			if (a!=null) { a.setEnabled(currStudy != null); }
	
			a = (KeyBinding) getAction("loadOriginalSeriesVersion");
			if (a!=null) { a.setEnabled(currStudy != null); }
			
		}
	
	
	
	// ----------------------------------------------------------------
	// START monitoring selected Study Panel
	// ----------------------------------------------------------------
	
		@Override
		public void selectedImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel)
		{
			// Selecting another image panel may change the selected study panel, so tracking is
			// re-evaluated.
			updateStudyPanelTracking();
		}
	
		@Override
		public void hoverImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel)
		{
			
		}
	
		@Override
		public void displayedViewingSeriesChangedInStudyPanel(DisplayItem panel, MultiImagePanel imagePanel, Series oldSeries, Series newSeries)
		{
			
		}
	
		@Override
		public void displayedImageChangedInStudyPanel(DisplayItem panel, MultiImagePanel imagePanel, ImageDisplayPanel imgDispPanel, DicomImage oldImage, DicomImage newImage)
		{
			
		}
	
		@Override
		public void seriesTilingChangedInStudyPanel(DisplayItem studyView, int oldRows, int oldColumns, int newRows, int newColumns)
		{
			
		}
	
	// ---------------------------------------------------------------
	// END monitoring selected Study Panel
	// ---------------------------------------------------------------
	
	
	// ---------------------------------------------------------------
	// START monitoring series movie
	// ---------------------------------------------------------------
	
		@Override
		public void movieStarted(MoviePlayer movie)
		{
			// Movie events refresh only the cine actions, which keeps the play/stop icons in step.
			updateMovieStates();
		}
		  
		@Override
		public void movieStopped(MoviePlayer movie)
		{
			updateMovieStates();
		}
		 
	// ---------------------------------------------------------------
	// END monitoring series movie
	// ---------------------------------------------------------------
	
	 
	// ---------------------------------------------------------------
	// START monitoring study changes
	// ---------------------------------------------------------------
	
		@Override
		public void newDICOMImageAdded(Study study, DicomImage newImage)
		{
			
		}
		 
		@Override
		public void newViewingSeriesAdded(Study study, Series newSeries)
		{
			
		}
		 
		@Override
		public void newUSViewNameAdded(Study study, String newUSViewName)
		{
			
		}

		@Override
		public void newUSStageNameAdded(Study study, String newUSStageName)
		{
			
		}

		@Override
		public void newModalityInStudyAdded(Study study, String modality)
		{
			
		}
		
		@Override
		public void newManufacturerInStudyAdded(Study study, String manufacturer)
		{
			
		}
		
		@Override
		public void newBodyPartExInStudyAdded(Study study, String bodyPartEx)
		{
		}
		
		@Override
		public void containsCineSeqsChanged(Study study, boolean containsCineSeqs)
		{
			
		}
		
		@Override
		public void spineLabelsModified(Study study)
		{
			
		}
		
		@Override
		public void selectedSpineLabelsSeqChanged(Study study, SpineChain oldSpineSequence, SpineChain newSpineSequence)
		{
			
		}
		
		@Override
		public void featuresSupportChanged(Study study)
		{
			// A change in what the study supports can enable or disable cine, stack sync and
			// series-view actions, so the whole tracking update runs again.
			updateStudyPanelTracking();
		}
		 
	// ---------------------------------------------------------------
	// END monitoring study changes
	// ---------------------------------------------------------------
		
	
	// ---------------------------------------------------------------
	// START monitoring displayed images and study panel
	// ---------------------------------------------------------------
	
		@Override
		public void newDICOMImageHung(DicomImage newImage)
		{
				
		}
		
		@Override
		public void displayedImageChanged(ImageDisplayPanel imgDispPanel, DicomImage oldImage, DicomImage newImage)
		{
				
		}
		
		@Override
		public void displayedViewingSeriesChanged(MultiImagePanel imgPnl, Series oldSeries, Series newSeries)
		{
				
		}
		
		@Override
		public void parentScreenDisplayPanelChanged(ScreenDisplayPanel oldScreenDispPnl, ScreenDisplayPanel newScreenDispPnl)
		{
			
		}

		@Override
		public void studyViewPresetChanged(DisplayItem displayItem, Preset oldPreset, Preset newPreset)
		{
			
		}

		@Override
		public void appliedHangingStepChanged(DisplayItem displayItem, ProtocolStep oldHangingStep, ProtocolStep newHangingStep)
		{
			
		}
		
		@Override
		public void seriesTilingChanged(DisplayItem displayItem, int oldRows, int oldColumns, int newRows, int newColumns)
		{
			
		}
	
		@Override
		public void autoSyncStarted(DisplayItem displayItem)
		{
			// Auto and manual sync exclude each other. Starting one clears the other's toggle.
			getAction("navigateManualSyncSeriesScrollToggle").putValue(Action.SELECTED_KEY, Boolean.FALSE);
		}
	
		@Override
		public void autoSyncEnded(DisplayItem displayItem)
		{
			
		}
		
		@Override
		public void manualSyncStarted(DisplayItem displayItem)
		{
			getAction("navigateAutoSyncSeriesScrollToggle").putValue(Action.SELECTED_KEY, Boolean.FALSE);
		}
	
		@Override
		public void manualSyncEnded(DisplayItem displayItem) 
		{
			
		}

	// ---------------------------------------------------------------
	// END monitoring displayed images and study panel
	// ---------------------------------------------------------------
	
	// ---------------------------------------------------------------
	// START monitoring mouse tools
	// ---------------------------------------------------------------
	
		@Override
		public void leftButtonToolChanged(Tool oldTool, Tool newTool)
		{
			updateLeftMouseToolStates();
		}
	
		@Override
		public void rightButtonToolChanged(Tool oldTool, Tool newTool)
		{
			updateRightMouseToolStates();
		}
		
		@Override
		public void wheelToolChanged(Tool oldTool, Tool newTool)
		{
			updateWheelToolStates();
		}
		
		@Override
		public void activeToolChanged(Tool oldTool, Tool newTool)
		{
			
		}
		
		
		
	// ---------------------------------------------------------------
	// END monitoring mouse tools
	// ---------------------------------------------------------------
	
	
	// ---------------------------------------------------------------
	// START monitoring settings changes
	// ---------------------------------------------------------------
	
		public void guiDisplaySettingsChanged()
		{
			
		}
		
		@Override
		public void imageDisplaySettingsChanged()
		{
			// Overlay, grid, widget, CAD SR and cine toggles all read display settings, so they
			// are all refreshed together.
			updateToggleStates();
		}
		
		@Override
		public void refLinesSettingsChanged()
		{
			updateRefLineStates();
		}
		
		@Override
		public void measSettingsChanged()
		{
			
		}
		
		@Override
		public void annotSettingsChanged()
		{
			
		}
	
		@Override
		public void toggleKeyImageActionChanged()
		{
			updateKeyImageState();
		}
		
		@Override
		public void resetActionChanged()
		{
			updateResetState();
		}
	
	// ---------------------------------------------------------------
	// END monitoring settings changes
	// ---------------------------------------------------------------
	
		public KeyBinding getAction(String actionName)
		{
			// The first lookup through this method, not the constructor or initialize(), syncs
			// every action with settings, mouse tools and the selected study panel. This step can
			// read actions, so the flag is set before the refresh runs to stop the refresh from
			// starting again.
			if (!initialized)
			{
				initialized = true;
				refreshActionStates();
				updateToolStates();
				updateStudyPanelTracking();
			}
			// Actions load their properties lazily, on first lookup. Callers always get a loaded
			// action, or null when the id was never registered.
			KeyBinding a = (KeyBinding) actionsById.get(actionName);
			if (a != null)
			{
				if (!a.isActionPropsLoaded())
				{	// ensures that the action properties are loaded
					a.loadActionPropertiesFromID();
				}
			}
			return a;
		}
		
		/**
		 * Returns the action for a name plus optional data. An unknown base name returns null and
		 * registers nothing.
		 */
		public KeyBinding getAction(String actionName, String customData)
		{
			KeyBinding result = null;
			String actionID;
			// Null or empty custom data falls back to the plain action id, so no clone is made.
			if (( customData == null ) || ( customData.isEmpty() ) )
			{
				actionID = actionName;
				result = getAction(actionID);
			}
			else
			{
				// Custom data makes a separate action id such as "name[data]". Each distinct data
				// value gets its own clone the first time it is asked for, and that clone stays
				// registered in actionsById from then on.
				actionID = actionName + "[" + customData + "]";
				result = getAction(actionID);
				if ( result == null )
				{	// no action registered yet for this custom data:
					// clone the base action and register it under the new ID
					KeyBinding baseAct = (KeyBinding) getAction(actionName);
					if ( baseAct != null )
					{
						try
						{
							// The clone gets the new id. Key binding and toolbar support are
							// turned off so that these per-data variants never show up in the
							// binding or toolbar lists built from actionsById.
							result = (KeyBinding) baseAct.clone();
							result.putValue("actionID", actionID);
							((KeyBinding) result).setSupportsKeyBinding( false );
							((KeyBinding) result).setSupportsToolbarButton( false );
							// Once registered, the clone is also returned by getAllActions and
							// scanned by the mouse-tool updates.
							actionsById.put(actionID, (KeyBinding)result);
						}
						catch( CloneNotSupportedException e )
						{
							// If cloning fails, the error is printed and the method returns null
							// instead of the base action.
							e.printStackTrace();
							result = null;
						}
					}
				}
				if (result != null)
				{
					if (!((KeyBinding)result).isActionPropsLoaded())
					{	// this ensures that an unloaded action is always loaded
						((KeyBinding)result).loadActionPropertiesFromID();
					}
				}
			}
			return result;
		}
		
		/**
		 * This is static so it can run actions that are not registered here, such as the preset
		 * actions built in dispatchKeyEvent.
		 */
		public static void performAction(final AbstractAction a, Component src, String cmd)
		{
			// Null or disabled actions are ignored without any notice.
			if (a == null)
				return;
			if (!a.isEnabled())
				return;
			// The event id is always 0. The command string is passed through unchanged and may be
			// null.
			final ActionEvent e = new ActionEvent(src, 0, cmd);
			// Actions always run on the event dispatch thread. From any other thread the caller
			// blocks until the action finishes. Exceptions from invokeAndWait are printed and not
			// passed on, so the caller cannot tell whether the action ran.
			if (!SwingUtilities.isEventDispatchThread())
			{
				try
				{
					// invokeAndWait blocks until the event dispatch thread has run the action. A
					// caller that holds a lock the action or the event dispatch thread needs will
					// leave both threads waiting.
					SwingUtilities.invokeAndWait(
							new Runnable()
							{
								@Override
								public void run()
								{
									a.actionPerformed(e);
								} 
							});
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				a.actionPerformed(e);
			}
		}
		
	
	// ----------------------------
	// action bindings management
	// ----------------------------
	
		public static void addDefaultKeyBindings(KeyBindingTableModel model)
		{	
	    	// These are defaults loaded into a binding table. Two keys may map to one action, as
	    	// Delete and Backspace do here. A keystroke added twice depends on how the model
	    	// handles duplicates.
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "reportingDictateAppend"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK), "reportingDictateSeekToBeginning"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK), "reportingDictate"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK), "reportingDictateSeekToEnd"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "reportingDictateFastForward"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK), "reportingDictateInsertRecording"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK), "reportingDictateCancel"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK), "reportingDictateOverwriteRecording"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "reportingDictatePlayPauseRecording"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), "reportingDictateRewind"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), "reportingDictateStopPlaybackRecording"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), "reportingDictateSave"));
	    	
	    	// dispatchKeyEvent leaves keys that the focused component binds itself to that
	    	// component. These unmodified keys trigger viewer actions only where no local binding
	    	// claims them.
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "navigatePreviousFrameSelSeries"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "navigateNextFrameSelSeries"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "navigatePreviousSeriesSelSeries"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "navigateNextSeriesSelSeries"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "navigatePreviousSeriesPageSelStudy"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "navigateNextSeriesPageSelStudy"));
	    	// KeyStroke parses the string form, which means the same as VK_G with the control
	    	// modifier. A string it cannot parse gives null instead of an exception.
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke("control G"), "navigateToFrameSelSeries"));
	    	
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "genericDelete"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "genericDelete"));
	    	
	    	// The numeric keypad keys have their own key codes, VK_ADD and VK_SUBTRACT, so they
	    	// need bindings of their own.
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), "imageSelNextAnnotSelImage"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "imageSelNextAnnotSelImage"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "imageSelPrevAnnotSelImage"));
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), "imageSelPrevAnnotSelImage"));
	    	
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke("control P"), "cinePlayStopMovie"));
	    	
	    	// In a focused text component, Swing's own copy binding normally claims control C, and
	    	// dispatchKeyEvent then leaves the key to it.
	    	model.addBinding(new KeyAction(KeyStroke.getKeyStroke("control C"), "exportCopySelImageSSToClipboard"));
		}
		
		/**
		 * The focus manager calls this for every key event in the application before the event
		 * reaches the focused component. Returning true ends dispatch of the event, and returning
		 * false hands it on to normal processing. Only KEY_PRESSED events trigger viewer actions.
		 * The matching KEY_TYPED and KEY_RELEASED events always return false and reach components
		 * as usual.
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event)
		{
			// Any key event counts as user activity for the idle timer, even one that is later
			// left to another component.
			IdleTimer.getInstance().resetIdle();
				
			KeyStroke k = SwingUtils.toKeyStroke( event );
			Component comp = event.getComponent();
			String compName = "";
			if ( comp != null )
				compName = comp.toString();
			// If the focused component, or a JComponent ancestor, already maps this keystroke to
			// an existing action, the event goes back to Swing. Local bindings take precedence
			// over global viewer bindings.
			if ( ( comp != null ) && ( comp instanceof JComponent ) )
			{
				JComponent jComp = (JComponent) comp;
				// A keystroke counts as locally bound only when the input map names an action and
				// the action map holds an action under that name. A name with nothing behind it
				// does not block the viewer. WHEN_IN_FOCUSED_WINDOW maps are not consulted, so
				// window-wide component bindings do not take precedence over the viewer's
				// bindings.
				if ( (  ( jComp.getInputMap(JComponent.WHEN_FOCUSED).get(k) != null ) && 
						( jComp.getActionMap().get( jComp.getInputMap(JComponent.WHEN_FOCUSED).get(k) ) != null ) ) )
				{	// note: key events may not only be passed to components, they may also be handled by the parent chain!!!
					return false;
				}
				if ( (  ( jComp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(k) != null ) && 
						( jComp.getActionMap().get( jComp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(k) ) != null ) ) )
				{	// note: key events may not only be passed to components, they may also be handled by the parent chain!!!
					return false;
				}
				// Ancestors are checked only for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT bindings, the
				// same condition Swing itself applies to ancestors of the focused component.
				Container parent = jComp.getParent();
		    while ( ( parent != null ) && ( parent instanceof JComponent ) )
				{
					final JComponent aComp = (JComponent) parent;
					if ( (  ( aComp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(k) != null ) && 
							( aComp.getActionMap().get( aComp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(k) ) != null ) ) )
					{	// note: key events may not only be passed to components, they may also be handled by the parent chain!!!
						return false;
					}
					
			  	// The ancestor walk follows the viewer's own hierarchy where it differs from the
			  	// AWT parent. An image panel continues at its study panel, and a display item
			  	// continues at its parent container. The walk stops at the first ancestor that is
			  	// not a JComponent.
			  	if ( parent instanceof MultiImagePanel)
			  		parent = ((MultiImagePanel)parent).getStudyPanel();
			  	else if (parent instanceof DisplayItem)
			  		parent = ((DisplayItem)parent).getParentContainer();
			  	else
			  		parent = parent.getParent();
				}
			}
			
			final boolean allowBrowserKeys;
			// The embedded browser config can block the browser from keeping its own keys. Without
			// a browser panel or config, the browser keeps its keys by default.
			final WebBrowserPanel component = (WebBrowserPanel) SwingUtilities.getAncestorOfClass( WebBrowserPanel.class, comp );
			if ( ( component != null ) && ( component.getConfig() != null ) )
			{
				allowBrowserKeys = component.getConfig().isBrowserKeysAllowed();
			}
			else
			{	// no embedded browser configuration available
				allowBrowserKeys = true;
			}
			
			// leave navigation keys to text inputs, and key events to input fields and embedded browsers
			if 	( ( ( ( event.getSource() instanceof JTextComponent ) ||
						( event.getSource() instanceof TextComponent ) ||
						( ( ( event.getSource() instanceof JComboBox ) ) && ( SwingUtils.isSearchable( (JComponent) (JComboBox)event.getSource() ) ) ) ) &&
					( ( SwingUtils.isNavigationKey(k) ) ) ) ||
					( event.getSource() instanceof InputField ) ||
					( ( compName.startsWith("com.teamdev.jxbrowser.") ) && allowBrowserKeys ) )
			{	
				return false;
			}
	
			// process the action bindings
			if (event.getID() == KeyEvent.KEY_PRESSED)
			{
				// The focused screen, not the component that received the key, becomes the source
				// of the action event.
				ViewerFrame ff = imageViewer.getFocusedScreen();
	
				KeyBinding act = null;
				String actCmd = "";
				// User key bindings are checked before window/level presets. If a keystroke is
				// bound to an enabled action, it wins over a preset with the same keystroke.
				KeyAction binding = ViewerSettings.getInstance().getKeyBindings().findByKeyStroke(k);
				if (binding != null)
				{
					// This lookup can be the first call to getAction. In that case the one-time
					// sync of all action states runs before the binding is checked.
					act = (KeyBinding) getAction(binding.getActionId());
					actCmd = binding.getActionCommand();
				}				
				// A binding to a disabled or unknown action does not consume the key. The search
				// goes on to the presets.
				if ((act != null) && (act.isEnabled()))
				{ 
					// The event is consumed, and true is returned, so no other dispatcher or
					// component handles the key again.
					event.consume();
					performAction(act, ff, actCmd);
					return true;
				}
					
				
				// Window/level presets are searched only when no enabled bound action took the
				// key.
				WindowPresetTableModel model = ViewerSettings.getInstance().getWindowLevelPresets();
				for (int i = 0; i < model.size(); i++)
				{
					WindowLevelPreset p = model.getPreset(i);
					KeyStroke k2 = p.getKeyStroke();
					
					// The first preset in table order whose keystroke matches is applied. Presets
					// with no keystroke never match a non-null k.
					if (ObjectUtil.equalsNullSafe(k,k2))
					{
						// A new preset action is built for each key press. It is not registered in
						// actionsById.
						WinLevelPresetAction a = new WinLevelPresetAction("applyWindowLevelPreset", p);
						event.consume();
						// Unlike a bound action, a matching preset consumes the key and returns
						// true even if performAction skips the preset action as disabled.
						performAction(a, ff, null);
						return true;
					}
				}
			}
			// Key releases, typed events and unmatched presses fall through to normal dispatch.
			return false;
		}
	
}
