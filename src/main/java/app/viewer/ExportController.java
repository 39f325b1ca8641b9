/*
 * Builds the export entries of the viewer's popup menu and carries out the exports they trigger.
 * These cover PNG, JPEG, JPEG 2000 and AVI files, DICOM sends to a server, a local file, a share
 * client or a network peer, media compilations for burning, clipboard copies, dicomized snapshots,
 * and extraction of encapsulated movies and documents. Each export method configures a fresh
 * ImageExporter from session and settings singletons, fills it through exportByType or a
 * background series query, attaches progress and overwrite callbacks, and only then calls
 * startThread. Long work runs on worker threads, and dialogs go back to the Swing event thread
 * through SwingUtils.runOnEventThread. Compilation state lives in the loader held by AppState,
 * which the burn and save methods clear before adding the current selection.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.MprDisplayPanel;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.frames.MediaContentDialog;
import it.drarivo.imageviewer.frames.ProgressDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Apart from the viewer it is built with, all state this class reads lives in singletons such as
 * ImageViewer, AppState, Settings, ViewerSettings and ClientSettings. Two instances therefore
 * share every export setting and the same compilation loader.
 */
public class ExportController {

	private HashMap<String, Action> menuActions = new HashMap<String, Action>();
	/**
	 * Set once by the constructor. It is handed to the dialogs, notifiers and workers created here
	 * and used for configureButton, getViewerActions, getComponentManager, openUrl and the applet
	 * codebase.
	 */
	private ImageViewer viewer = null;	
	
	public ExportController(ImageViewer viewerArg) {
		viewer = viewerArg;
	}
	
	/**
	 * Appends export entries to the given popup in fixed groups: export dialogs, save settings,
	 * clipboard copies, SC image creation, then CD compilation and burning. Each group is shown
	 * only when its settings and, for some, a DemoLicense feature allow it. Every leaf item takes
	 * its label and behaviour from an Action looked up by name in the action manager, so the menu
	 * holds no handlers of its own. The names used here must match those compared in
	 * updateExportMenuItems.
	 */
	public void addExportMenuItems(JPopupMenu menu, ViewerFrame frame) {
	    JMenuItem menuLocalExport = new JMenuItem();
	    JMenuItem menuServerExport = new JMenuItem();
	    JMenuItem menuPeerExport = new JMenuItem();
	    JMenuItem menuSaveSettings = new JMenuItem();

	    JMenuItem menuCopySelImageSS = new JMenuItem();
	    JMenuItem menuCopySelSeriesSS = new JMenuItem();
	    JMenuItem menuCopySelStudySS = new JMenuItem();
	    JMenuItem menuCopySelImage  = new JMenuItem();
	    JMenuItem menuCopySelSeries = new JMenuItem();
	    JMenuItem menuCreateSCImageImage  = new JMenuItem();
	    JMenuItem menuCreateSCImageImageSS  = new JMenuItem();
	    JMenuItem menuCreateSCImageSeriesSS  = new JMenuItem();
	    JMenuItem menuCreateSCImageStudySS  = new JMenuItem();

	    JMenu menuManageCDContent = new JMenu();
	    JMenuItem menuAddPatientCDContent = new JMenuItem();
	    JMenuItem menuAddStudyCDContent = new JMenuItem();
	    JMenuItem menuViewCDContent = new JMenuItem();
	    JMenuItem menuClearCDContent = new JMenuItem();

	    JMenu menuBurnCDContentLocal = new JMenu();
	    JMenuItem menuBurnPatientLocal = new JMenuItem();
	    JMenuItem menuBurnStudyLocal = new JMenuItem();
	    JMenuItem menuBurnCompilationLocal = new JMenuItem();

	    JMenu menuBurnCDContentServer = new JMenu();
	    JMenuItem menuBurnPatientServer = new JMenuItem();
	    JMenuItem menuBurnStudyServer = new JMenuItem();
	    JMenuItem menuBurnCompilationServer = new JMenuItem();

	    // The three submenus carry no Action; their captions come from configureButton further
	    // down.
	    menuManageCDContent.setSelected(false);
	    menuBurnCDContentLocal.setSelected(false);
	    menuBurnCDContentServer.setSelected(false);

	    // getAction is looked up once per item. Changing an action's name in the action manager
	    // means changing it here and in updateExportMenuItems, or the item ends up with whatever
	    // the lookup returns for an unknown name.
	    menuLocalExport.setAction(ImageViewer.getInstance().getActionManager().getAction("exportToLocalShowDialog"));
	    menuServerExport.setAction(ImageViewer.getInstance().getActionManager().getAction("exportToServerShowDialog"));
	    menuPeerExport.setAction(ImageViewer.getInstance().getActionManager().getAction("exportDICOMToPeerShowDialog"));
	    menuSaveSettings.setAction(ImageViewer.getInstance().getActionManager().getAction("genericSaveUserSettings"));
	    
	    menuCopySelImageSS.setAction(ImageViewer.getInstance().getActionManager().getAction("exportCopySelImageSSToClipboard"));
	    menuCopySelSeriesSS.setAction(ImageViewer.getInstance().getActionManager().getAction("exportCopySelSeriesSSToClipboard"));
	    menuCopySelStudySS.setAction(ImageViewer.getInstance().getActionManager().getAction("exportCopySelStudySSToClipboard"));
	    menuCopySelImage.setAction(ImageViewer.getInstance().getActionManager().getAction("exportCopySelImageToClipboard"));
	    menuCopySelSeries.setAction(ImageViewer.getInstance().getActionManager().getAction("exportCopySelSeriesToClipboard"));
	    menuCreateSCImageImage.setAction(ImageViewer.getInstance().getActionManager().getAction("exportCreateSCImageSelImage"));
	    menuCreateSCImageImageSS.setAction(ImageViewer.getInstance().getActionManager().getAction("exportCreateSCImageSelImageSS"));
	    menuCreateSCImageSeriesSS.setAction(ImageViewer.getInstance().getActionManager().getAction("exportCreateSCImageSelSeriesSS"));
	    menuCreateSCImageStudySS.setAction(ImageViewer.getInstance().getActionManager().getAction("exportCreateSCImageSelStudySS"));

	    // The submenu caption comes from a message key through configureButton, while the four
	    // children get their text from their Actions.
	    viewer.configureButton(menuManageCDContent, "mainToolbar.export.expCompilManagCaption", null, null, null, false, true, null);
	    menuAddPatientCDContent.setAction(ImageViewer.getInstance().getActionManager().getAction("exportAddSelPatientToCD"));
	    menuAddStudyCDContent.setAction(ImageViewer.getInstance().getActionManager().getAction("exportAddSelStudyToCD"));
	    menuViewCDContent.setAction(ImageViewer.getInstance().getActionManager().getAction("exportViewEditCDContent"));
	    menuClearCDContent.setAction(ImageViewer.getInstance().getActionManager().getAction("exportClearCDContent"));
	    menuManageCDContent.add(menuAddPatientCDContent);
	    menuManageCDContent.add(menuAddStudyCDContent);
	    menuManageCDContent.add(menuViewCDContent);
	    menuManageCDContent.add(menuClearCDContent);

		// Local and server burning get separate submenus with parallel children: selected patient,
		// selected study and the whole compilation.
		viewer.configureButton(menuBurnCDContentLocal, "mainToolbar.export.expBurnCDContentCaption", null, null, null, false, true, null);
		viewer.configureButton(menuBurnCDContentServer, "mainToolbar.export.expBurnCDContentServerCaption", null, null, null, false, true, null);
	    menuBurnPatientLocal.setAction(ImageViewer.getInstance().getActionManager().getAction("exportBurnSelPatientToLocal"));
	    menuBurnStudyLocal.setAction(ImageViewer.getInstance().getActionManager().getAction("exportBurnSelStudyToLocal"));
	    menuBurnCompilationLocal.setAction(ImageViewer.getInstance().getActionManager().getAction("exportBurnCDContentToLocal"));
	    menuBurnCDContentLocal.add(menuBurnPatientLocal);
	    menuBurnCDContentLocal.add(menuBurnStudyLocal);
	    menuBurnCDContentLocal.add(menuBurnCompilationLocal);
	    menuBurnPatientServer.setAction(ImageViewer.getInstance().getActionManager().getAction("exportBurnSelPatientToServer"));
	    menuBurnStudyServer.setAction(ImageViewer.getInstance().getActionManager().getAction("exportBurnSelStudyToServer"));
	    menuBurnCompilationServer.setAction(ImageViewer.getInstance().getActionManager().getAction("exportBurnCDContentServer"));
	    menuBurnCDContentServer.add(menuBurnPatientServer);
	    menuBurnCDContentServer.add(menuBurnStudyServer);
	    menuBurnCDContentServer.add(menuBurnCompilationServer);	    

	    // needsMenuSep records whether the group just handled added anything, so a separator
	    // follows only non-empty groups and the flag is reset after each one. For example, with no
	    // export dialog allowed but save settings shown, the menu begins with the save item and a
	    // single separator follows it.
	    boolean needsMenuSep = false;
	    
	    // Local export appears when DICOM local export is enabled and licensed, or when any one of
	    // the JPEG, PNG, J2K or AVI local formats is enabled. The image formats are not tied to
	    // the licence check here.
	    if((ViewerSettings.getInstance().enableExportDcmToLocal && DemoLicense.hasFeature(128)) || ViewerSettings.getInstance().enableExportJpg || ViewerSettings.getInstance().enableExportPng || ViewerSettings.getInstance().enableExportJ2k || ViewerSettings.getInstance().enableExportAvi)
		{
		    menu.add(menuLocalExport);
		    needsMenuSep = true;
		}
		// Server export needs either licensed DICOM upload with a non-empty serverUrl, or a
		// non-empty proxyHost plus at least one enabled server image format. For example, an empty
		// serverUrl with proxyHost set and enableExportPngToServer true still shows the item.
		if((ViewerSettings.getInstance().enableExportDcmToServer && (Settings.getInstance().serverUrl.length() > 0) && DemoLicense.hasFeature(256)) || ((Settings.getInstance().proxyHost.length() > 0) && (ViewerSettings.getInstance().enableExportJpgToServer || ViewerSettings.getInstance().enableExportPngToServer || ViewerSettings.getInstance().enableExportJ2kToServer || ViewerSettings.getInstance().enableExportAviToServer)))
		{
		    menu.add(menuServerExport);
		    needsMenuSep = true;
		}
		// The peer item needs both the send-to-peer setting and its own DemoLicense feature.
		if(ViewerSettings.getInstance().isSendToDcmPeer() && DemoLicense.hasFeature(1048576))
		{
		    menu.add(menuPeerExport);
		    needsMenuSep = true;
		}
		if(needsMenuSep) { menu.addSeparator(); needsMenuSep = false; }   

		// Save settings is offered when a server URL is configured or when the viewer reports that
		// it is not activated.
		if((ViewerSettings.serverUrl.length() > 0) || !(ImageViewer.getInstance().isActivated()))
		{
			needsMenuSep = true;
		    menu.add(menuSaveSettings);
		}
		if(needsMenuSep) { menu.addSeparator(); needsMenuSep = false; }   

		// The five clipboard entries come as one group under a single setting, so they cannot be
		// shown one by one.
		if(ViewerSettings.getInstance().enableCopyToClipboard)
		{
			needsMenuSep = true;

		    menu.add(menuCopySelImageSS);
		    menu.add(menuCopySelSeriesSS);
		    menu.add(menuCopySelStudySS);
		    menu.add(menuCopySelImage);
		    menu.add(menuCopySelSeries);
		    
		}
		if(needsMenuSep) { menu.addSeparator(); needsMenuSep = false; }   

		// This group adds its own separator, unlike the earlier groups that rely on needsMenuSep.
		if(ViewerSettings.getInstance().isCreateScImage())
		{
			needsMenuSep = true;

		    menu.add(menuCreateSCImageImage);
		    menu.add(menuCreateSCImageImageSS);
		    menu.add(menuCreateSCImageSeriesSS);
		    menu.add(menuCreateSCImageStudySS);
		    
		    menu.addSeparator();
		}
	    // Burning entries need the licence feature and either client burning, or server burning
	    // with a non-empty reportTitle. The compilation submenu is added whenever either applies,
	    // while each burn submenu is added only for its own mode.
	    if((ViewerSettings.getInstance().enableClientBurning || (ViewerSettings.getInstance().enableServerBurning && (Settings.getInstance().reportTitle.length() > 0))) && DemoLicense.hasFeature(64))
		{
	    	needsMenuSep = true;
	    	
		    menu.add(menuManageCDContent);
		    if(ViewerSettings.getInstance().enableClientBurning)
		    	menu.add(menuBurnCDContentLocal);
			if(ViewerSettings.getInstance().enableServerBurning && (Settings.getInstance().reportTitle.length() > 0))
		    	menu.add(menuBurnCDContentServer);
		}
	}
	
	/**
	 * Enables or disables existing popup entries by whether the selected panel is an
	 * MprDisplayPanel. Series-wide, study-wide and compilation entries are disabled in MPR and
	 * re-enabled otherwise, and every other item is left as it was. Items are matched by comparing
	 * their Action with the registered Action by reference, so this relies on addExportMenuItems
	 * having set those same Action objects.
	 */
	public void updateExportMenuItems(JPopupMenu menu, ViewerFrame frame) {
	    boolean isMpr = false;

	    if(ImageViewer.getInstance().getDisplayManager().getSelectedPanel() instanceof MprDisplayPanel)
	    	isMpr = true;
		
		// Only the popup's direct children are returned by getComponents; separators fail the
		// instanceof test below and are skipped.
		Component[] items = menu.getComponents();
		
		for(int k = 0; k < items.length; k++)
		{
			// JMenu subclasses JMenuItem, so submenu entries pass this test too and are compared
			// like plain items.
			if(items[k] instanceof JMenuItem)
			{
				JMenuItem item = (JMenuItem)items[k];
				
				if(item.getAction() == ImageViewer.getInstance().getActionManager().getAction("exportCopySelSeriesSSToClipboard"))
					item.setEnabled(!isMpr);
				else if(item.getAction() == ImageViewer.getInstance().getActionManager().getAction("exportCopySelStudySSToClipboard"))
					item.setEnabled(!isMpr);
				else if(item.getAction() == ImageViewer.getInstance().getActionManager().getAction("exportCopySelSeriesToClipboard"))
					item.setEnabled(!isMpr);
				else if(item.getAction() == ImageViewer.getInstance().getActionManager().getAction("exportAddSelPatientToCD"))
					item.setEnabled(!isMpr);
				else if(item.getAction() == ImageViewer.getInstance().getActionManager().getAction("exportAddSelStudyToCD"))
					item.setEnabled(!isMpr);
				else if(item.getAction() == ImageViewer.getInstance().getActionManager().getAction("exportBurnSelPatientToLocal"))
					item.setEnabled(!isMpr);
				else if(item.getAction() == ImageViewer.getInstance().getActionManager().getAction("exportBurnSelStudyToLocal"))
					item.setEnabled(!isMpr);
			}
		}
	}
	
	/*
	========================================
	ImageExporter control
	========================================
	*/
	public boolean canExport(ViewerFrame frame) {
	    // Returns true unless the selected image belongs to a study with selected series and the
	    // user's answer to the warning is 1. A missing image, series or study skips the question
	    // and allows the export. The dialog and export entry points call this first, so the
	    // warning comes before any chooser, dialog or worker.
	    DicomImage currentImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
	    if(currentImage != null)
	    {
	    	Series currentSeries = currentImage.getSeries();
	        if(currentSeries != null)
	        {
	            Study currentStudy = currentSeries.getStudy();
	            if(currentStudy != null)
	            {
	            	if(currentStudy.hasSelectedSeries())
	            	{
	            		// A returned value of 1 stops the export; any other value lets it go on.
	            		if(SwingUtils.showYesNoDialog(frame, Messages.getPrimaryLogger().getString("warn.dlg.studyTmpLossyImgsExport.msg"), Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), 0) == 1)
	            			return false;
	            	}
	            }
	        }
	    }

	    return true;
	}

	/**
	 * Opens the format dialog with mode 1 once canExport allows it. showBurnServerDialog differs
	 * only by passing 0.
	 */
	public void showBurnLocalDialog(ViewerFrame frame) {

		if(!canExport(frame))
			return;

		new ExportFormatDialog(viewer, frame, 1).setVisible(true);
	}
	
	public void showBurnServerDialog(ViewerFrame frame) {

		if(!canExport(frame))
			return;

		new ExportFormatDialog(viewer, frame, 0).setVisible(true);
	}
	
	/**
	 * Opens the DICOM peer export dialog, gated by canExport like the two burn dialogs.
	 */
	public void showExportOptionsDialog(ViewerFrame frame) {

		if(!canExport(frame))
			return;

		new DicomPeerExportDialog(frame).setVisible(true);		
	}

	// fileDest: 1 = local file, 0 = server
	public ImageExporter exportPng(final ViewerFrame frame, final Window window, int fileDest, final String actionType, boolean visibleOnly, ValueWriter progressWriter) {
	    
	    // Builds a new exporter per call, bound to the session storage path, and copies in the
	    // auth token, store, client session id, overlay pipeline, anonymizer settings and both
	    // URLs. The same block opens every export method, so a new common exporter setting has to
	    // be added to each copy.
	    ImageExporter exporter = new ImageExporter(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath());	    
	    exporter.setAuthenticationToken(AppState.getInstance().getSessionId().getAuthToken());
	    exporter.setReplacementStore(AppState.getInstance().getStore());
	    exporter.setSessionId(AppState.getInstance().getSessionId().getCliSessionId());
	    exporter.setOverlayFilter(AppState.getInstance().getPipeline());
	    exporter.setAnonymizerSettings(ViewerSettings.getInstance().dcmAnonymPreferences);
	    exporter.setServerUrl(Settings.getInstance().serverUrl);
	    exporter.setUploadUrl(Settings.getInstance().proxyHost);

	    exporter.setFormat("PNG");
	    
	    // PNG is always marked lossless; the pngExportDpi value is passed through setJpegQuality.
	    exporter.setLossless2(true);
	    exporter.setJpegQuality(ViewerSettings.getInstance().pngExportDpi);
	    // Maps a compression setting c onto a quality fraction as (10 - c) / 10. So c = 3 gives
	    // 0.7, c = 0 gives 1.0 and c = 10 gives 0.0.
	    exporter.setCompressionQuality((10.0f-ViewerSettings.getInstance().pngExportCompression)/10.0f);		    
	    
	    // With visibleOnly, the crop rectangle is the part of the image visible in the selected
	    // panel. With no selected panel no crop is set.
	    if(visibleOnly)
	    {
		    ImageDisplayPanel displayPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
	        if(displayPanel != null)
	            exporter.setCropRect(displayPanel.getVisibleImageRect());
	    }

	    // The notifier is labelled from actionType and a destination-specific flow name, but it is
	    // only started after the exporter has been filled.
	    final ClientActionNotifier tracker = new ClientActionNotifier(viewer, frame);
	    
	    // fileDest 1 asks for a target file and fileDest 0 uploads. Any other value sets neither
	    // the upload flags nor a file name, and the exporter is still filled and started.
	    if(fileDest == 1)
	    {
		    tracker.setFromSelectionEvent(actionType, "ExportPNGToLocal");
		    
			JFileChooser fileChooser = new JFileChooser();
			ExportFileFilter fileFilter = new ExportFileFilter();
			fileFilter.addExtension("png");
			fileFilter.setDescription("PNG Image Files");
			fileChooser.setFileFilter(fileFilter);
			// The chooser opens at the last PNG path remembered in ClientSettings, which is
			// updated below after a choice.
			fileChooser.setSelectedFile(new File(ClientSettings.getInstance().getPngExportPathname()));
			
			// Cancelling the chooser returns null before anything is queued or started, so callers
			// must handle a null exporter.
			if(fileChooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION)
			{
				String filePathname = fileChooser.getSelectedFile().getAbsolutePath();
				
				// Appends the extension when it is missing, checked case-insensitively. For
				// example, "scan" becomes "scan.png", while "SCAN.PNG" is kept as it is.
				if(!filePathname.toLowerCase().endsWith(".png"))
				{
					filePathname += ".png";
				}
	
				if(filePathname.trim().length() == 0)
				{
	        		SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("export.invalidExpPathnameError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
	        		return null;
				}
	
				ClientSettings.getInstance().setPngExportPathname(filePathname);
				
			    // Each destination sets exactly one of the four upload flags: the first for a
			    // local file, the second for the server, the third for the share client and the
			    // fourth for a DICOM peer.
			    exporter.setUploadFlags(true, false, false, false);
			    exporter.setFileName(filePathname);
			} else {
				return null;
			}
	    } else if(fileDest == 0) {
		    tracker.setFromSelectionEvent(actionType, "ExportPNGToServer");
	    	
		    exporter.setUploadFlags(false, true, false, false);
	    }
	     
	    // Fills the exporter with the images or snapshots that actionType names. This runs before
	    // startThread; an actionType that exportByType does not know adds nothing.
	    exportByType(frame, actionType, exporter);
	    
	    // The notifier starts only when the dateFormat setting is non-empty, and the same rule
	    // gates it in every export method.
	    if(Settings.getInstance().dateFormat.length() > 0)
	    	tracker.start();
	    
	    // The caller's progressWriter is attached directly and receives every event. The DICOM
	    // methods instead split events by target.
	    exporter.addProgressListener(progressWriter);

	    // For an existing file, the handler shows the overwrite question through runOnEventThread
	    // and returns true only for YES. NO, cancel or closing the dialog all return false.
	    exporter.setOverwriteHandler(new FileAcceptor() {
			public boolean accept(Object context, final File file) {
			    // A one-element array lets the inner Runnable pass the answer out, because a local
			    // captured by an anonymous class cannot be reassigned. The value is read as soon
			    // as runOnEventThread returns with the true flag.
			    final int[] result = new int[1];
		        SwingUtils.runOnEventThread(new Runnable() {
					public void run() {
						result[0] = SwingUtils.showYesNoCancelDialog(window,
								Messages.getPrimaryLogger().getString("export.fileExistsPreWarning.msg") + " " + file.getAbsolutePath() + " " + Messages.getPrimaryLogger().getString("export.fileExistsPostWarning.msg"),
								Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION);
					}
				}, true);

		        return result[0] == JOptionPane.YES_OPTION;
			}
		});
	    
	    // Starts the exporter's own thread and returns at once; results arrive through
	    // progressWriter.
	    exporter.startThread();
	    
	    return exporter;
	}
	
	public ImageExporter exportAvi(final ViewerFrame frame, final Window window, int fileDest, final String actionType, boolean visibleOnly, int frameInterval, ValueWriter progressWriter) {

	    // Same flow as exportPng, for AVI movies. The export is lossy, frameInterval is passed as
	    // the frame step, and the chooser is filtered to .avi and remembers the AVI path.
	    ImageExporter exporter = new ImageExporter(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath());		    
	    exporter.setAuthenticationToken(AppState.getInstance().getSessionId().getAuthToken());
	    exporter.setReplacementStore(AppState.getInstance().getStore());
	    exporter.setSessionId(AppState.getInstance().getSessionId().getCliSessionId());
	    exporter.setOverlayFilter(AppState.getInstance().getPipeline());
	    exporter.setAnonymizerSettings(ViewerSettings.getInstance().dcmAnonymPreferences);
	    exporter.setServerUrl(Settings.getInstance().serverUrl);
	    exporter.setUploadUrl(Settings.getInstance().proxyHost);

	    exporter.setFormat("AVI");
	    
	    exporter.setLossless2(false);
	    exporter.setFrameStep(frameInterval);
	    // Divides aviExportQuality by 100, so 75 becomes 0.75.
	    exporter.setCompressionQuality((float) ((float) ViewerSettings.getInstance().aviExportQuality / 100.0));

	    if(visibleOnly)
	    {
		    ImageDisplayPanel displayPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
	        if(displayPanel != null)
	        	exporter.setCropRect(displayPanel.getVisibleImageRect());
	    }

	    final ClientActionNotifier tracker = new ClientActionNotifier(viewer, frame);

	    if(fileDest == 1)
	    {
		    tracker.setFromSelectionEvent(actionType, "ExportAVIToLocal");
		    
			JFileChooser fileChooser = new JFileChooser();
			ExportFileFilter fileFilter = new ExportFileFilter();
			fileFilter.addExtension("avi");
			fileFilter.setDescription("AVI Movie Files");
			fileChooser.setFileFilter(fileFilter);
			fileChooser.setSelectedFile(new File(ClientSettings.getInstance().getAviExportPathname()));

			if(fileChooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION)
			{
				String filePathname = fileChooser.getSelectedFile().getAbsolutePath();

				if(!filePathname.toLowerCase().endsWith(".avi"))
				{
					filePathname += ".avi";
				}

				if(filePathname.trim().length() == 0)
				{
					// This error dialog is owned by window, whereas the PNG, JPEG and J2K paths
					// use frame.
					SwingUtils.showInfoDialog(window, Messages.getPrimaryLogger().getString("export.invalidExpPathnameError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
	        		return null;
				}

				ClientSettings.getInstance().setAviExportPathname(filePathname);
				
			    exporter.setUploadFlags(true, false, false, false);
			    exporter.setFileName(filePathname);
			} else {
				return null;
			}
		} else if(fileDest == 0) {
		    tracker.setFromSelectionEvent(actionType, "ExportAVIToServer");

		    exporter.setUploadFlags(false, true, false, false);
	    }

	    exportByType(frame, actionType, exporter);

	    if(Settings.getInstance().dateFormat.length() > 0)
	    	tracker.start();
	    
	    exporter.addProgressListener(progressWriter);

	    exporter.setOverwriteHandler(new FileAcceptor() {
			public boolean accept(Object context, final File file) {
			    final int[] result = new int[1];
		        SwingUtils.runOnEventThread(new Runnable() {
					public void run() {
						result[0] = SwingUtils.showYesNoCancelDialog(window,
												Messages.getPrimaryLogger().getString("export.fileExistsPreWarning.msg") + " " + file.getAbsolutePath() + " " + Messages.getPrimaryLogger().getString("export.fileExistsPostWarning.msg"),
												Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION);
					}
				}, true);

		        return result[0] == JOptionPane.YES_OPTION;
			}
		});

	    exporter.startThread();

		return exporter;
	}
	
	public ImageExporter exportJpeg(final ViewerFrame frame, final Window window, int fileDest, final String actionType, boolean visibleOnly, ValueWriter progressWriter) {
	    
	    // Same flow as exportPng, for JPEG. It is always lossy, jpgExportDpi goes to
	    // setJpegQuality, and the compression quality is aviExportQuality / 100, so JPEG and AVI
	    // follow that one setting.
	    ImageExporter exporter = new ImageExporter(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath());	    
	    exporter.setAuthenticationToken(AppState.getInstance().getSessionId().getAuthToken());
	    exporter.setReplacementStore(AppState.getInstance().getStore());
	    exporter.setSessionId(AppState.getInstance().getSessionId().getCliSessionId());
	    exporter.setOverlayFilter(AppState.getInstance().getPipeline());
	    exporter.setAnonymizerSettings(ViewerSettings.getInstance().dcmAnonymPreferences);
	    exporter.setServerUrl(Settings.getInstance().serverUrl);
	    exporter.setUploadUrl(Settings.getInstance().proxyHost);

	    exporter.setFormat("JPEG");
	    
	    exporter.setLossless2(false);
	    exporter.setJpegQuality(ViewerSettings.getInstance().jpgExportDpi);
	    exporter.setCompressionQuality((float) ((float) ViewerSettings.getInstance().aviExportQuality / 100.0));

	    if(visibleOnly)
	    {
		    ImageDisplayPanel displayPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
	        if(displayPanel != null)
	        	exporter.setCropRect(displayPanel.getVisibleImageRect());
	    }

	    final ClientActionNotifier tracker = new ClientActionNotifier(viewer, frame);
	    
	    if(fileDest == 1)
	    {
		    tracker.setFromSelectionEvent(actionType, "ExportJPGToLocal");
		    
			JFileChooser fileChooser = new JFileChooser();
			ExportFileFilter fileFilter = new ExportFileFilter();
			fileFilter.addExtension("jpg");
			fileFilter.setDescription("JPEG Image Files");
			fileChooser.setFileFilter(fileFilter);
			fileChooser.setSelectedFile(new File(ClientSettings.getInstance().getJpgExportPathname()));
			
			if(fileChooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION)
			{
				String filePathname = fileChooser.getSelectedFile().getAbsolutePath();
				
				if(!filePathname.toLowerCase().endsWith(".jpg"))
				{
					filePathname += ".jpg";
				}
	
				if(filePathname.trim().length() == 0)
				{
	        		SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("export.invalidExpPathnameError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
	        		return null;
				}
	
				ClientSettings.getInstance().setJpgExportPathname(filePathname);
				
			    exporter.setUploadFlags(true, false, false, false);
			    exporter.setFileName(filePathname);
			} else {
				return null;
			}
		} else if(fileDest == 0) {
		    tracker.setFromSelectionEvent(actionType, "ExportJPGToServer");

		    exporter.setUploadFlags(false, true, false, false);
	    }

	    exportByType(frame, actionType, exporter);
	    
	    if(Settings.getInstance().dateFormat.length() > 0)
	    	tracker.start();
	    
	    exporter.addProgressListener(progressWriter);
	    
	    exporter.setOverwriteHandler(new FileAcceptor() {
			public boolean accept(Object context, final File file) {
			    final int[] result = new int[1];
		        SwingUtils.runOnEventThread(new Runnable() {
					public void run() {
						result[0] = SwingUtils.showYesNoCancelDialog(window,
								Messages.getPrimaryLogger().getString("export.fileExistsPreWarning.msg") + " " + file.getAbsolutePath() + " " + Messages.getPrimaryLogger().getString("export.fileExistsPostWarning.msg"),
								Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION);
					}
				}, true);

		        return result[0] == JOptionPane.YES_OPTION;
			}
		});

	    exporter.startThread();
	    
	    return exporter;
	}

	public ImageExporter exportJ2k(final ViewerFrame frame, final Window window, int fileDest, final String actionType, boolean visibleOnly, ValueWriter progressWriter) {
	    
	    // Same flow as exportPng, for JPEG 2000, with its own remembered path and .j2k extension.
	    ImageExporter exporter = new ImageExporter(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath());	    
	    exporter.setAuthenticationToken(AppState.getInstance().getSessionId().getAuthToken());
	    exporter.setReplacementStore(AppState.getInstance().getStore());
	    exporter.setSessionId(AppState.getInstance().getSessionId().getCliSessionId());
	    exporter.setOverlayFilter(AppState.getInstance().getPipeline());
	    exporter.setAnonymizerSettings(ViewerSettings.getInstance().dcmAnonymPreferences);
	    exporter.setServerUrl(Settings.getInstance().serverUrl);
	    exporter.setUploadUrl(Settings.getInstance().proxyHost);
	    
	    exporter.setFormat("J2K");
	    
	    // Lossless only when j2kExportCompType equals "Lossless", ignoring case. The quality below
	    // still uses the (10 - c) / 10 mapping, so j2kExportCompression 5 gives 0.5.
	    exporter.setLossless2(ViewerSettings.getInstance().j2kExportCompType.equalsIgnoreCase("Lossless"));
	    exporter.setJpegQuality(ViewerSettings.getInstance().j2kExportDpi);
	    exporter.setCompressionQuality((10.0f-ViewerSettings.getInstance().j2kExportCompression)/10.0f);

	    if(visibleOnly)
	    {
		    ImageDisplayPanel displayPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
	        if(displayPanel != null)
	        	exporter.setCropRect(displayPanel.getVisibleImageRect());
	    }

	    final ClientActionNotifier tracker = new ClientActionNotifier(viewer, frame);

	    if(fileDest == 1)
	    {
		    tracker.setFromSelectionEvent(actionType, "ExportJ2KToLocal");
		    
			JFileChooser fileChooser = new JFileChooser();
			ExportFileFilter fileFilter = new ExportFileFilter();
			fileFilter.addExtension("j2k");
			fileFilter.setDescription("JPEG-2000 Image Files");
			fileChooser.setFileFilter(fileFilter);
			fileChooser.setSelectedFile(new File(ClientSettings.getInstance().getJ2kExportPathname()));
			
			if(fileChooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION)
			{
				String filePathname = fileChooser.getSelectedFile().getAbsolutePath();
				
				if(!filePathname.toLowerCase().endsWith(".j2k"))
				{
					filePathname += ".j2k";
				}
	
				if(filePathname.trim().length() == 0)
				{
	        		SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("export.invalidExpPathnameError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
	        		return null;
				}
	
				ClientSettings.getInstance().setJ2kExportPathname(filePathname);
				
			    exporter.setUploadFlags(true, false, false, false);
			    exporter.setFileName(filePathname);
			} else {
				return null;
			}
		} else if(fileDest == 0) {
		    tracker.setFromSelectionEvent(actionType, "ExportJ2KToServer");
		    
		    exporter.setUploadFlags(false, true, false, false);
	    }

	    exportByType(frame, actionType, exporter);
	    
	    if(Settings.getInstance().dateFormat.length() > 0)
	    	tracker.start();
	    
	    exporter.addProgressListener(progressWriter);

	    exporter.setOverwriteHandler(new FileAcceptor() {
			public boolean accept(Object context, final File file) {
			    final int[] result = new int[1];
		        SwingUtils.runOnEventThread(new Runnable() {
					public void run() {
						result[0] = SwingUtils.showYesNoCancelDialog(window,
								Messages.getPrimaryLogger().getString("export.fileExistsPreWarning.msg") + " " + file.getAbsolutePath() + " " + Messages.getPrimaryLogger().getString("export.fileExistsPostWarning.msg"),
								Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION);
					}
				}, true);

		        return result[0] == JOptionPane.YES_OPTION;
			}
		});
	    
	    exporter.startThread();

		return exporter;
	}
	
	// fileDest: 0 = server, 1 = local file, 2 = Dropbox
	public void exportDicom(final ViewerFrame frame, final Window window, int fileDest, final ArrayList<SeriesNode> imageSources, boolean exportImages, boolean exportPresentationStates, boolean potentialKI, final String remoteAE, boolean removePatientInfo, boolean compress, ValueWriter progressWriter) {

		// Warns and returns when there are no sources, or when none of images, presentation states
		// and potential key images was requested. No exporter or thread is created in that case.
		if((imageSources == null) || imageSources.isEmpty() || !(exportImages || exportPresentationStates || potentialKI))
		{
    		SwingUtils.runOnEventThread(new Runnable() {
				public void run() {
		    		SwingUtils.showInfoDialog(window, Messages.getPrimaryLogger().getString("export.noOptionsSelectedWarning.msg"), Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
				}
			}, true);
			
			return;
		}
			
	    // DICOM export is always lossless. On top of the common setup, it carries the three export
	    // flags, the destination AE title, and the anonymize and deflate options.
	    final ImageExporter exporter = new ImageExporter(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath());
	    exporter.setAuthenticationToken(AppState.getInstance().getSessionId().getAuthToken());
	    exporter.setReplacementStore(AppState.getInstance().getStore());
	    exporter.setSessionId(AppState.getInstance().getSessionId().getCliSessionId());
	    exporter.setOverlayFilter(AppState.getInstance().getPipeline());
	    exporter.setAnonymizerSettings(ViewerSettings.getInstance().dcmAnonymPreferences);
	    exporter.setServerUrl(Settings.getInstance().serverUrl);
	    exporter.setUploadUrl(Settings.getInstance().proxyHost);

	    exporter.setFormat("DCM");
	    
	    exporter.setLossless2(true);
	    exporter.setExportFlags(exportImages, exportPresentationStates, potentialKI);
	    exporter.setDestinationAeTitle(remoteAE);
	    exporter.setAnonymize(removePatientInfo);
	    exporter.setAnonymizerSettings(ViewerSettings.getInstance().dcmAnonymPreferences);	    
	    exporter.setDeflate(compress);
	    
	    // actionType becomes the destination name plus suffixes. For example, a server export with
	    // presentation states and compression gives ExportDICOMToServer_PS_COMP.
	    String actionType = "";
	    
	    final ClientActionNotifier tracker = new ClientActionNotifier(viewer, frame);

	    // fileDest 0 uploads, 1 asks for a .dcm file, and 2 sets a DicomTree share writer and a
	    // share client built on a new auth info object. Any other value leaves actionType empty
	    // and sets no upload flag.
	    if(fileDest == 0)
	    {
		    actionType = "ExportDICOMToServer";
	    	
		    exporter.setUploadFlags(false, true, false, false);
	    } else if(fileDest == 1) {
		    actionType = "ExportDICOMToLocal";
		    
			JFileChooser fileChooser = new JFileChooser();
			ExportFileFilter fileFilter = new ExportFileFilter();
			fileFilter.addExtension("dcm");
			fileFilter.setDescription("DICOM Image Files");
			fileChooser.setFileFilter(fileFilter);
			fileChooser.setSelectedFile(new File(ClientSettings.getInstance().getDcmExportPathname()));
			
			if(fileChooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION)
			{
				String filePathname = fileChooser.getSelectedFile().getAbsolutePath();
				
				if(!filePathname.toLowerCase().endsWith(".dcm"))
				{
					filePathname += ".dcm";
				}
	
				if(filePathname.trim().length() == 0)
				{
	        		// The error dialog goes through runOnEventThread here, unlike the image-format
	        		// methods, which show it directly.
	        		SwingUtils.runOnEventThread(new Runnable() {
						public void run() {
				    			SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("export.invalidExpPathnameError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
						}
					}, true);
	        		return;
				}
	
				ClientSettings.getInstance().setDcmExportPathname(filePathname);
				
			    // Here the file name is set before the upload flag, the reverse of the
			    // image-format methods. Each setter stands alone in the shown code.
			    exporter.setFileName(filePathname);
			    exporter.setUploadFlags(true, false, false, false);
			} else {
				return;
			}
		} else if(fileDest == 2) {
			// The share destination needs no chooser. The DicomTree writer and the share client
			// are attached before the suffixes below are added.
			actionType = "ExportDICOMToDropbox";
			exporter.setShareTreeWriter(new DicomTree());
			exporter.setUploadFlags(false, false, true, false);
		    DropboxAuthInfo authInfo = new DropboxAuthInfo();
		    exporter.setShareClient(new DropboxClient(authInfo));
	    }
		
		if(exportPresentationStates)
			actionType += "_PS";
	
		if(potentialKI)
			actionType += "_KI";
		
		if(compress)
	    	actionType += "_COMP";
		
		// A final copy of the flow name is needed because the background Runnable can only capture
		// final or effectively final locals, and actionType is reassigned above.
		final String flowName = actionType;
		
	    // The progress dialog receives the exporter together with a stop caption. It is made
	    // document-modal, so it blocks only windows of the same document while the export runs.
	    final ProgressDialog exportProgressDialog = new ProgressDialog(window,
	    		Messages.getPrimaryLogger().getString("filesExportProgrFrame.title"), Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"),
	    		true, Messages.getPrimaryLogger().getString("frame.generic.stopCaption"), exporter);
	    exportProgressDialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
	    
	    // Splits exporter events by target. "Global" events describe the whole job and are
	    // forwarded to the caller's progressWriter when one is given; any other target updates the
	    // progress dialog under its own label.
	    exporter.addProgressListener(new ValueWriter() {
			public void writeTimestamped(Object source, long content, String target) {
				
				if(target.equalsIgnoreCase("Global"))
				{
					ImageExporter sourceExporter = (ImageExporter)source;
				    if(progressWriter != null)
				    	progressWriter.writeTimestamped(source, content, target);
				} else {
				    exportProgressDialog.writeTimestamped(source, content, Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"));
				}
			}

			// Log events always reach the dialog, and reach the caller too when the target is
			// Global.
			public void writeTimestampedLog(Object source, long content, String target) {
			    exportProgressDialog.writeTimestampedLog(source, content, Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"));

				if(target.equalsIgnoreCase("Global"))
				{
					ImageExporter sourceExporter = (ImageExporter)source;
				    if(progressWriter != null)
				    	progressWriter.writeTimestampedLog(source, content, target);
				}
			}

			// A Global writeValue marks the end of the job. The result dialog is queued on the
			// event thread: success with at least one exported item, a warning when nothing was
			// exported, or on failure the current step text (when any steps exist) followed by the
			// generic error.
			public void writeValue(Object source, String target) {
				
				if(target.equalsIgnoreCase("Global"))
				{
					final ImageExporter finished = (ImageExporter)source;
					
		    		SwingUtils.runOnEventThread(new Runnable() {
						public void run() {
							if(finished.isSuccess())
							{
								if(finished.getExportedCount() > 0)
								{
									SwingUtils.showInfoDialog(window, Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"), Messages.getPrimaryLogger().getString("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE);
								} else {
									SwingUtils.showInfoDialog(window, Messages.getPrimaryLogger().getString("warn.nothingToExport.msg"), Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
								}
							} else {
								if(finished.getStepCount() > 0)
									SwingUtils.showInfoDialog(window, finished.currentStep(), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
								SwingUtils.showInfoDialog(window, Messages.getPrimaryLogger().getString("export.exportError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
							}
						}
					}, false);
	
					if(progressWriter != null)
				    	progressWriter.writeValue(source, target);
				} else {
				    exportProgressDialog.writeValue(source, Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"));
				}
			}
		});

	    // Same overwrite rule as the image formats: only a YES answer lets an existing file be
	    // replaced.
	    exporter.setOverwriteHandler(new FileAcceptor() {
			public boolean accept(Object context, final File file) {
			    final int[] result = new int[1];
		        SwingUtils.runOnEventThread(new Runnable() {
					public void run() {
						result[0] = SwingUtils.showYesNoCancelDialog(window,
								Messages.getPrimaryLogger().getString("export.fileExistsPreWarning.msg") + " " + file.getAbsolutePath() + " " + Messages.getPrimaryLogger().getString("export.fileExistsPostWarning.msg"),
								Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION);
					}
				}, true);

		        return result[0] == JOptionPane.YES_OPTION;
			}
		});
	    
	    // A second dialog covers the series query phase that runs before the exporter starts.
	    final ProgressDialog queryProgrDialog = new ProgressDialog(window,
	    		Messages.getPrimaryLogger().getString("queryServerProgrFrame.title"),
	    		Messages.getPrimaryLogger().getString("queryServerProgrFrame.instProgressLabel"), false, "");
	    
	    // Runs on the ExpandSeriesNodes thread. For each source, a SeriesRetrieveJob is registered
	    // with the component manager and run synchronously on this thread to query the node's
	    // children without loading them; then the node's DICOM file is added to the exporter. Only
	    // after every source is added does it signal the query dialog, start the notifier and
	    // start the exporter.
	    Runnable searchRunnable = new Runnable() {
	    	public void run() {
			    queryProgrDialog.writeTimestamped(this, Long.MAX_VALUE, Messages.getPrimaryLogger().getString("queryServerProgrFrame.instProgressLabel"));
			    
			    for(int k = 0; k < imageSources.size(); k++)
			    {
					SeriesRetrieveJob queryHelper = new SeriesRetrieveJob(AppState.getInstance().getPipeline());
					viewer.getComponentManager().addTask(queryHelper);
					
					// The cast requires every SeriesNode passed in to also be a DicomRecord;
					// anything else throws ClassCastException on this thread.
					queryHelper.setRoot((DicomRecord)imageSources.get(k));
					queryHelper.setQueryChildren(true);
				    queryHelper.setLoadChildren(false);
				    queryHelper.run();
		
				    exporter.addStudy((imageSources.get(k)).toDicomFile());
				}
			    
			    queryProgrDialog.writeValue(this, Messages.getPrimaryLogger().getString("queryServerProgrFrame.instProgressLabel"));

			    if(Settings.getInstance().dateFormat.length() > 0)
			    {
			    	// Here the notifier is labelled from the whole source list and the exporter's
			    	// destination AE title, not from a selection event.
			    	tracker.setFromSeriesList(imageSources, flowName, exporter.getDestinationAeTitle());
			    	tracker.start();
			    }
			    
			    exporter.startThread();
	    	}
	    };
	    
	    // The query runs on its own thread so that the caller is not held up; the method returns
	    // before any export starts.
	    Thread traversalThread = new Thread(searchRunnable, "ExpandSeriesNodes");
	    traversalThread.setPriority(Thread.NORM_PRIORITY);
	    traversalThread.start();
	}
	
	public void exportDicomToPeer(final ViewerFrame frame, final Window window, final ArrayList<SeriesNode> imageSources, boolean exportImages, boolean exportPresentationStates, boolean potentialKI, final DicomDevice peer, boolean removePatientInfo, ValueWriter progressWriter) {

		// Peer variant of exportDicom with the same validation, listeners and query thread. It
		// also refuses a null peer, takes the destination from the peer settings, sets only the
		// fourth upload flag, and has no deflate option or _COMP suffix.
		if((imageSources == null) || imageSources.isEmpty() || !(exportImages || exportPresentationStates || potentialKI))
		{
    		SwingUtils.runOnEventThread(new Runnable() {
				public void run() {
		    		SwingUtils.showInfoDialog(window, Messages.getPrimaryLogger().getString("export.noOptionsSelectedWarning.msg"), Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
				}
			}, true);

			return;
		}
			
		// A null peer gets its own warning, shown after the source and options check.
		if(peer == null)
    	{
    		SwingUtils.runOnEventThread(new Runnable() {
				public void run() {
		    		SwingUtils.showInfoDialog(window, Messages.getPrimaryLogger().getString("export.noDestinationSelectedWarning.msg"), Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
				}
			}, true);
			
    		return;
    	}
		
	    final ImageExporter exporter = new ImageExporter(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath());
	    exporter.setAuthenticationToken(AppState.getInstance().getSessionId().getAuthToken());
	    exporter.setReplacementStore(AppState.getInstance().getStore());
	    exporter.setSessionId(AppState.getInstance().getSessionId().getCliSessionId());
	    exporter.setOverlayFilter(AppState.getInstance().getPipeline());
	    exporter.setAnonymizerSettings(ViewerSettings.getInstance().dcmAnonymPreferences);
	    exporter.setServerUrl(Settings.getInstance().serverUrl);
	    exporter.setUploadUrl(Settings.getInstance().proxyHost);

	    exporter.setFormat("DCM");

	    exporter.setLossless2(true);
	    exporter.setExportFlags(exportImages, exportPresentationStates, potentialKI);
	    exporter.setPeerSettings(peer);
	    exporter.setAnonymize(removePatientInfo);
	    exporter.setAnonymizerSettings(ViewerSettings.getInstance().dcmAnonymPreferences);	    

	    // With both flags set, actionType becomes ExportDICOMToPeer_PS_KI.
	    String actionType = "ExportDICOMToPeer";
	    
	    final ClientActionNotifier tracker = new ClientActionNotifier(viewer, frame);

	    exporter.setUploadFlags(false, false, false, true);
	    
		if(exportPresentationStates)
			actionType += "_PS";
	
		if(potentialKI)
			actionType += "_KI";
		
		final String flowName = actionType;
		
	    final ProgressDialog exportProgressDialog = new ProgressDialog(window,
	    		Messages.getPrimaryLogger().getString("filesExportProgrFrame.title"), Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"),
	    		true, Messages.getPrimaryLogger().getString("frame.generic.stopCaption"), exporter);
	    exportProgressDialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
	    
	    // Same split as in exportDicom: Global events go to the caller's progressWriter and the
	    // final result dialog; everything else goes to the export progress dialog.
	    exporter.addProgressListener(new ValueWriter() {
			public void writeTimestamped(Object source, long content, String target) {
				
				if(target.equalsIgnoreCase("Global"))
				{
					ImageExporter sourceExporter = (ImageExporter)source;
				    if(progressWriter != null)
				    	progressWriter.writeTimestamped(source, content, target);
				} else {
				    exportProgressDialog.writeTimestamped(source, content, Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"));
				}
			}

			public void writeTimestampedLog(Object source, long content, String target) {
			    exportProgressDialog.writeTimestampedLog(source, content, Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"));

				if(target.equalsIgnoreCase("Global"))
				{
					ImageExporter sourceExporter = (ImageExporter)source;
				    if(progressWriter != null)
				    	progressWriter.writeTimestampedLog(source, content, target);
				}
			}

			public void writeValue(Object source, String target) {
				
				if(target.equalsIgnoreCase("Global"))
				{
					final ImageExporter finished = (ImageExporter)source;
					
		    		SwingUtils.runOnEventThread(new Runnable() {
						public void run() {
							if(finished.isSuccess())
							{
								if(finished.getExportedCount() > 0)
								{
									SwingUtils.showInfoDialog(window, Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"),
											Messages.getPrimaryLogger().getString("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE);
								} else {
									SwingUtils.showInfoDialog(window, Messages.getPrimaryLogger().getString("warn.nothingToExport.msg"),
											Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
								}
							} else {
								if(finished.getStepCount() > 0)
									SwingUtils.showInfoDialog(window, finished.currentStep(),
											Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
								SwingUtils.showInfoDialog(window, Messages.getPrimaryLogger().getString("export.exportError.msg"),
										Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
							}
						}
					}, false);
	
					if(progressWriter != null)
				    	progressWriter.writeValue(source, target);
				} else {
				    exportProgressDialog.writeValue(source, Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"));
				}
			}
		});

	    exporter.setOverwriteHandler(new FileAcceptor() {
			public boolean accept(Object context, final File file) {
			    final int[] result = new int[1];
		        SwingUtils.runOnEventThread(new Runnable() {
					public void run() {
						result[0] = SwingUtils.showYesNoCancelDialog(window,
								Messages.getPrimaryLogger().getString("export.fileExistsPreWarning.msg") + " " + file.getAbsolutePath() + " " + Messages.getPrimaryLogger().getString("export.fileExistsPostWarning.msg"),
								Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION);
					}
				}, true);

		        return result[0] == JOptionPane.YES_OPTION;
			}
		});
	    
	    final ProgressDialog queryProgrDialog = new ProgressDialog(window,
	    		Messages.getPrimaryLogger().getString("queryServerProgrFrame.title"), Messages.getPrimaryLogger().getString("queryServerProgrFrame.instProgressLabel"), false, "");
	    
	    // The same query-then-start order as exportDicom: every source is queried and added before
	    // the exporter thread starts.
	    Runnable searchRunnable = new Runnable() {
	    	public void run() {
			    queryProgrDialog.writeTimestamped(this, Long.MAX_VALUE, Messages.getPrimaryLogger().getString("queryServerProgrFrame.instProgressLabel"));
			    
			    for(int k = 0; k < imageSources.size(); k++)
			    {
					SeriesRetrieveJob queryHelper = new SeriesRetrieveJob(AppState.getInstance().getPipeline());
					viewer.getComponentManager().addTask(queryHelper);
					
					queryHelper.setRoot((DicomRecord)imageSources.get(k));
					queryHelper.setQueryChildren(true);
				    queryHelper.setLoadChildren(false);
				    queryHelper.run();
		
				    exporter.addStudy((imageSources.get(k)).toDicomFile());
				}
			    
			    queryProgrDialog.writeValue(this, Messages.getPrimaryLogger().getString("queryServerProgrFrame.instProgressLabel"));

			    if(Settings.getInstance().dateFormat.length() > 0)
			    {
			    	tracker.setFromSeriesList(imageSources, flowName, exporter.getDestinationAeTitle());
			    	tracker.start();
			    }
			    
			    exporter.startThread();
	    	}
	    };
	    
	    Thread traversalThread = new Thread(searchRunnable, "ExpandSeriesNodes");
	    traversalThread.setPriority(Thread.NORM_PRIORITY);
	    traversalThread.start();
	}

	/*
	========================================
	Media Content Management
	========================================
	*/
	public boolean canExportSeriesCompilation(ViewerFrame frame) {
		// Adds the selected image's patient to the compilation loader. It rejects MPR views,
		// panels that are not ready and a refused canExport, then walks dataset, parent sequence,
		// series, study and patient, returning false at the first null link. The casts require the
		// parents to be SeriesNode, Study2 and Patient. True means the loader received the
		// patient.
		if(viewer.getViewerActions().rejectIfMprView(frame, true))
			return false;

		if(!ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
			return false;

		if(!canExport(frame))
			return false;

	    DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
	    DicomObject dataset = null;

	    if(image != null)
	    	dataset = image.getDataset();

	    if(dataset != null)
	    {
	        DicomRecord seriesInfo = dataset.getParentSequence();

	        if(seriesInfo == null)
	        	return false;

	        SeriesNode series = (SeriesNode)seriesInfo.getParent();

	        if(series == null)
	        	return false;

	        Study2 study = (Study2)series.getParent();

	        if(study == null)
	        	return false;

	        Patient patient = (Patient)study.getParent();

	        if(patient == null)
	        	return false;
	        
	        // Reached only when every link up to the patient exists, so a partial chain never adds
	        // anything.
	        AppState.getInstance().getLoader().addItem(patient);

	        return true;
	    }

	    return false;
	}

	public boolean canExportStudyCompilation(ViewerFrame frame) {
		// Same checks and walk as canExportSeriesCompilation, but it stops one level higher and
		// adds the study instead of the patient.
		if(viewer.getViewerActions().rejectIfMprView(frame, true))
			return false;

		if(!ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
			return false;

		if(!canExport(frame))
			return false;

	    DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
	    DicomObject dataset = null;

	    if(image != null)
	    	dataset = image.getDataset();

	    if(dataset != null)
	    {
	        DicomRecord seriesInfo = dataset.getParentSequence();

	        if(seriesInfo == null)
	        	return false;

	        SeriesNode series = (SeriesNode)seriesInfo.getParent();

	        if(series == null)
	        	return false;

	        Study2 study = (Study2)series.getParent();

	        if(study == null)
	        	return false;

	        AppState.getInstance().getLoader().addItem(study);

	        return true;
	    }

	    return false;
	}

	public void showStudyFrame(ViewerFrame frame) {
		new MediaContentDialog(viewer, frame).setVisible(true);
	}

	/**
	 * Clears the loader shared through AppState, which also empties the compilation any open media
	 * dialog shows.
	 */
	public void resetCompilation(ViewerFrame frame) {
		AppState.getInstance().getLoader().clear();
	}

	/**
	 * Clears the loader so that the compilation holds only the current selection, then opens the
	 * burn dialog if the selection was added.
	 */
	public void burnSeriesCompilation(ViewerFrame frame) {

		if(!canExport(frame))
			return;

		AppState.getInstance().getLoader().clear();

		if(canExportSeriesCompilation(frame))
		{
			showCompilationFrame(frame, true);
		}
	}

	public void burnStudyCompilation(ViewerFrame frame) {

		if(!canExport(frame))
			return;

		AppState.getInstance().getLoader().clear();

		if(canExportStudyCompilation(frame))
		{
			showCompilationFrame(frame, true);
		}
	}

	/**
	 * Same sequence as burnSeriesCompilation, but the compilation goes to the background worker
	 * instead of the burn dialog.
	 */
	public void saveSeriesCompilation(ViewerFrame frame) {

		if(!canExport(frame))
			return;

		AppState.getInstance().getLoader().clear();

		if(canExportSeriesCompilation(frame))
		{
			startCompilationWorker(frame, true);
		}
	}

	public void saveStudyCompilation(ViewerFrame frame) {

		if(!canExport(frame))
			return;

		AppState.getInstance().getLoader().clear();

		if(canExportStudyCompilation(frame))
		{
			startCompilationWorker(frame, true);
		}
	}

	/**
	 * Stops with a warning when isEmptyAfterWait reports an empty compilation. Otherwise it checks
	 * burn support, which may offer an installer, and only then opens BurnMediaDialog.
	 */
	public void showCompilationFrame(ViewerFrame frame, boolean moveToLabel) {
		
		if(AppState.getInstance().getLoader().isEmptyAfterWait())
		{
			SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("warn.dlg.emptyCompilation.msg"), Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		if(!verifyBurnSupport(frame))
			return;

		new BurnMediaDialog(viewer, frame, moveToLabel).setVisible(true);
	}

	/**
	 * Runs BurnerQueryTask on a plain background thread after the same emptiness check.
	 * verifyBurnSupport is not called on this path.
	 */
	public void startCompilationWorker(ViewerFrame frame, boolean moveToLabel) {

		if(AppState.getInstance().getLoader().isEmptyAfterWait())
		{
			SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("warn.dlg.emptyCompilation.msg"), Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		BurnerQueryTask worker = new BurnerQueryTask(viewer, frame, moveToLabel);
		
		Thread burnerThread = new Thread(worker);
		burnerThread.setPriority(Thread.NORM_PRIORITY);
		burnerThread.start();
	}

	/*
	========================================
	Local copy and snapshot
	========================================
	*/
	public void copyCurrentImageToClipboard(ViewerFrame frame) {
		// Renders the selected panel's region and copies it. The cast only picks which
		// renderRegion overload receives null. Unlike the other copy methods, this one does not
		// reject MPR views.
		if(!ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
			return;

	    ImageClipboard.copyImage(ImageViewer.getInstance().getDisplayManager().getSelectedPanel().renderRegion((Rectangle2D.Double) null));
	}

	public void copyRenderedImageToClipboard(ViewerFrame frame) {
		if(viewer.getViewerActions().rejectIfMprView(frame, true))
			return;

		if(!ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
			return;

	    // Copies the composed image of the whole study panel rather than the single selected
	    // panel.
	    ImageClipboard.copyImage(ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel().composeImage());
	}

	public void copyAnnotatedImageToClipboard(ViewerFrame frame) {
		if(viewer.getViewerActions().rejectIfMprView(frame, true))
			return;

		if(!ImageViewer.getInstance().getDisplayManager().isSelectedPanelReady(true))
			return;

	    ImageClipboard.copyImage(ImageViewer.getInstance().getDisplayManager().getSelectedPanel().getComponentImage());
	}

	public void copyViewportToClipboard(ViewerFrame frame) {
		if(viewer.getViewerActions().rejectIfMprView(frame, true))
			return;

		// This copy checks checkSelectedPanel instead of isSelectedPanelReady.
		if(!ImageViewer.getInstance().getDisplayManager().checkSelectedPanel(true))
			return;

	    ImageClipboard.copyImage(ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel().renderToImage());
	}

	public void copyScreenToClipboard(ViewerFrame frame) {
		if(viewer.getViewerActions().rejectIfMprView(frame, true))
			return;

	    // There is no readiness check here; a missing series panel simply copies nothing.
	    DisplayItem screen = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();

	    if(screen != null)
	    	ImageClipboard.copyImage(screen.captureScreen());
	}

	/**
	 * Renders the selected panel's region and hands it, with the displayed image's dataset as
	 * reference, to an ImagesDicomizer. The worker is registered with the component manager before
	 * it starts. Nothing happens without a panel and a displayed image.
	 */
	public void saveImageSnapshot(ViewerFrame frame) {
		ImageDisplayPanel currentPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();

	    if((currentPanel != null) && (currentPanel.getDisplayedImage() != null))
	    {
	    	BufferedImage toDicomize = currentPanel.renderRegion((Rectangle2D.Double) null);
	    	
	    	ArrayList<BufferedImage> inputs = new ArrayList<BufferedImage>();
	    	inputs.add(toDicomize);
	    	DicomObject refDicomObject = currentPanel.getDisplayedImage().getDataset();
	    	
	    	ImagesDicomizer worker = new ImagesDicomizer(refDicomObject, null, inputs);
	    	ImageViewer.getInstance().getComponentManager().addTask(worker);
	    	worker.start();
	    }
	}

	/**
	 * Same as saveImageSnapshot, but the input is the panel's screenshot instead of its rendered
	 * region.
	 */
	public void saveFullImageSnapshot(ViewerFrame frame) {
		ImageDisplayPanel currentPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();

	    if((currentPanel != null) && (currentPanel.getDisplayedImage() != null))
	    {
	    	BufferedImage toDicomize = currentPanel.getScreenshot();
	    	
	    	ArrayList<BufferedImage> inputs = new ArrayList<BufferedImage>();
	    	inputs.add(toDicomize);
	    	DicomObject refDicomObject = currentPanel.getDisplayedImage().getDataset();
	    	
	    	ImagesDicomizer worker = new ImagesDicomizer(refDicomObject, null, inputs);
	    	ImageViewer.getInstance().getComponentManager().addTask(worker);
	    	worker.start();
	    }
	}

	public void saveOverlaySnapshot(ViewerFrame frame) {
		// Dicomizes the study panel's captured image, taking the reference dataset from its first
		// image panel.
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();

	    if((multiPanel != null) && (multiPanel.getFirstImagePanel() != null) && (multiPanel.getFirstImagePanel().getDisplayedImage() != null))
	    {
	    	BufferedImage toDicomize = multiPanel.captureImage();
	    	
	    	ArrayList<BufferedImage> inputs = new ArrayList<BufferedImage>();
	    	inputs.add(toDicomize);
	    	// This checks the first panel and its displayed image, so the dataset can be read
	    	// safely.
	    	DicomObject refDicomObject = multiPanel.getFirstImagePanel().getDisplayedImage().getDataset();
	    	
	    	ImagesDicomizer worker = new ImagesDicomizer(refDicomObject, null, inputs);
	    	ImageViewer.getInstance().getComponentManager().addTask(worker);
	    	worker.start();
	    }
	}

	public void saveScreenSnapshot(ViewerFrame frame) {
	    // Dicomizes the rendered screen, taking the reference dataset from the active panel.
	    DisplayItem screen = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();

	    if((screen != null) && (screen.getActivePanel() != null) && (screen.getActivePanel().getDisplayedImage() != null))
	    {
	    	BufferedImage toDicomize = screen.renderScreen();
	    	
	    	ArrayList<BufferedImage> inputs = new ArrayList<BufferedImage>();
	    	inputs.add(toDicomize);
	    	// The active panel and its displayed image are both checked.
	    	DicomObject refDicomObject = screen.getActivePanel().getDisplayedImage().getDataset();
	    	
	    	ImagesDicomizer worker = new ImagesDicomizer(refDicomObject, null, inputs);
	    	ImageViewer.getInstance().getComponentManager().addTask(worker);
	    	worker.start();
	    }
	}

	/*
	========================================
	Encapsulation support
	========================================
	*/  
	public void exportCurrentEncapsulated(ViewerFrame frame) {
		// The selected image may be null; exportEncapsulatedImage then shows the
		// no-encapsulated-file error.
		exportEncapsulatedImage(frame, ImageViewer.getInstance().getDisplayManager().getSelectedImage());
	}
	
	private boolean verifyBurnSupport(final ViewerFrame frame) {
		// Returns false when the local burning component is missing, or outdated and the user
		// accepts the installer page, and true otherwise. A missing pathname first triggers a
		// reload of the burner properties, so settings written since start-up are picked up before
		// asking.
		if(ClientSettings.getInstance().getBurnFolderAppPathname().length() == 0)
			ClientSettings.getInstance().loadBurnerProperties();

    	if(ClientSettings.getInstance().getBurnFolderAppPathname().length() == 0)
    	{
    		// The deployment properties are written before the question, whatever the answer.
    		saveDeploymentProperties();
    		
    		int[] response = new int[1];
    		response[0] = SwingUtils.showYesNoCancelDialog(frame, Messages.getPrimaryLogger().getString("warn.dlg.noClientBurnInst.msg"), Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION);
        	if(response[0] == JOptionPane.YES_OPTION)
        	{
    			try {
					// Passes platform details to the installer page, each URL-encoded as UTF-8;
					// for example os.name "Mac OS X" is sent as "Mac+OS+X". The URL is resolved
					// against HttpFetch's base URL and installerPath.
					String query = "?os.name=" + URLEncoder.encode(System.getProperty("os.name"), "UTF-8") + "&os.version=" + URLEncoder.encode(System.getProperty("os.version"), "UTF-8") + "&os.arch=" + URLEncoder.encode(System.getProperty("os.arch"), "UTF-8") + "&java.version=" + URLEncoder.encode(System.getProperty("java.version"), "UTF-8");
    				URL url = new URL(HttpFetch.getBaseUrl(), Settings.getInstance().installerPath + query);
    				viewer.openUrl(url, "RemotEye Viewer CD/DVD burning support");
    			} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        	
        	// When the component is missing, the method returns false whether or not the user
        	// agreed to open the installer page.
        	return false;
    	} else if(ClientSettings.getInstance().getClientBurnCompVersion() < 10.0002) {
    		ClientSettings.getInstance().loadBurnerProperties();
    	}
    	
    	// Still below the threshold: after the deployment properties are written, a YES that opens
    	// the page returns false. A NO answer leaves the method returning true, so burning goes on
    	// with the installed component.
    	if(ClientSettings.getInstance().getClientBurnCompVersion() < 10.0002)
    	{
    		saveDeploymentProperties();

    		int[] response = new int[1];
    		response[0] = SwingUtils.showYesNoCancelDialog(frame, Messages.getPrimaryLogger().getString("warn.dlg.oldClientBurnInst.msg"), Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION);
        	if(response[0] == JOptionPane.YES_OPTION)
        	{
    			try {
					String query = "?os.name=" + URLEncoder.encode(System.getProperty("os.name"), "UTF-8") + "&os.version=" + URLEncoder.encode(System.getProperty("os.version"), "UTF-8") + "&os.arch=" + URLEncoder.encode(System.getProperty("os.arch"), "UTF-8") + "&java.version=" + URLEncoder.encode(System.getProperty("java.version"), "UTF-8");
    				URL url = new URL(HttpFetch.getBaseUrl(), Settings.getInstance().installerPath + query);
    				viewer.openUrl(url, "RemotEye Client CD/DVD burning support");
    				return false;
    			} catch (Exception e) {
					e.printStackTrace();
				}
        	}
    	}
    	
		return true;		
	}
	
	/**
	 * Writes the codebase into two property files: one under the user's home and one in a shared,
	 * platform-dependent folder for Windows, Mac or Linux. The result is true only when both
	 * writes succeed.
	 */
	public boolean saveDeploymentProperties() {
		String profileFilename = System.getProperty("user.home") + "/.RemotEye/REDeployment.properties";
		String publicProfileFilename = ""; 
		boolean success = true;
				
		if(Platform.isWindows())
		{
			publicProfileFilename = System.getenv("AllUsersProfile") + "/.RemotEye/REDeployment.properties";
		} else if(Platform.isMac()) {
			publicProfileFilename = "/Users/Shared/.RemotEye/REDeployment.properties";
		} else if(Platform.isLinux()) {
			publicProfileFilename = "/opt/.RemotEye/REDeployment.properties";
		}
		
		success = writeCodebaseProperties(profileFilename);
		// &= does not short-circuit, so the shared file is written even when the user file failed.
		success &= writeCodebaseProperties(publicProfileFilename);
		
		return success;
	}

	private boolean writeCodebaseProperties(String profileFilename) {
		// Records the applet codebase in a properties file. It returns false without writing when
		// there is no codebase, or when the codebase contains "file:" in any case (e.g.
		// "FILE:/C:/app/"), so local launches leave the file untouched.
		URL codebase = viewer.applet.getCodeBase();
		
		if((codebase == null) || codebase.toString().toLowerCase().contains("file:"))
			return false;

		Properties props = new Properties();
		File profileFile = new File(profileFilename);
		
		// Existing keys are loaded first so that the store below keeps them; a failed load is
		// printed and the write goes on with whatever was read.
		if(profileFile.exists())
		{
			try {
				FileInputStream fis = new FileInputStream(profileFile);
				props.load(fis);
				fis.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		props.setProperty("remotEyeCodebase", viewer.applet.getCodeBase().toString());
		
		try {
			// A missing folder is created with full access, and so is a missing file, so that
			// other accounts can use the shared copy.
			File folder = profileFile.getParentFile();
			
			if(!folder.exists())
			{
				folder.mkdirs();
				FileUtils.setFullAccess(folder);
			}
			
			if(!(profileFile.exists()))
			{
				profileFile.createNewFile();
				FileUtils.setFullAccess(profileFile);
			}
			
			FileOutputStream fos = new FileOutputStream(profileFile);
			// store rewrites the whole file with all loaded keys plus the codebase key; any
			// failure in this block returns false.
			props.store(fos, "RemotEye Deployment Properties");
			fos.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Maps the action type string to one of ten fill methods, compared case-sensitively. An
	 * unknown string adds nothing, and the export methods still start the empty exporter.
	 */
	protected void exportByType(ViewerFrame frame, String exportType, ImageExporter exporter)
	{
		if(exportType.equals("SelImage"))
			exportCurrentImage(frame, exporter);
		else if(exportType.equals("SelSeries"))
			exportCurrentSeries(frame, exporter);
		else if(exportType.equals("SelSeriesFirstImage"))
			exportSeriesFirstImage(frame, exporter);
		else if(exportType.equals("AllSeriesFirstImage"))
			exportAllSeriesFirstImages(frame, exporter);
		else if(exportType.equals("KeyImages"))
			exportKeyImages(frame, exporter);
		else if(exportType.equals("AllImages"))
			exportAllImages(frame, exporter);
		else if(exportType.equals("CurImgSS"))
			exportCurrentImageSnapshot(frame, exporter);
		else if(exportType.equals("AllImgsSS"))
			exportAllImageSnapshots(frame, exporter);
		else if(exportType.equals("CurSeSS"))
			exportCurrentSeriesSnapshots(frame, exporter);
		else if(exportType.equals("CurScreenSS"))
			exportCurrentScreenSnapshot(frame, exporter);
	}
	
	/**
	 * Only images whose state is at least 1 are added; a lower state leaves the exporter without
	 * the image.
	 */
	protected void exportCurrentImage(ViewerFrame frame, ImageExporter exporter)
	{
		DicomImage currentImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		
		if(currentImage != null)
		{
			if(currentImage.getState() >= 1)
				exporter.addImage(currentImage);
		}
	}
	
	/**
	 * Adds every image of the selected image's series that meets the same state rule, in series
	 * order.
	 */
	protected void exportCurrentSeries(ViewerFrame frame, ImageExporter exporter)
	{
		DicomImage currentImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		
		if(currentImage != null)
		{
			Series currentSeries = currentImage.getSeries();
			
			if(currentSeries != null)
			{
				for(int k = 0; k < currentSeries.getImageCount(); k++)
				{
					DicomImage image = currentSeries.getImage(k);
					if(image.getState() >= 1)
						exporter.addImage(image);
				}
			}
		}
	}
	
	/**
	 * Adds only image 0 of the selected series, and only when the series has images and that image
	 * meets the state rule.
	 */
	protected void exportSeriesFirstImage(ViewerFrame frame, ImageExporter exporter)
	{
		DicomImage currentImage = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

		if(currentImage != null)
		{
		    Series currentSeries = currentImage.getSeries();
		    
	        if((currentSeries != null) && (currentSeries.getImageCount() > 0))
	        {
		        if(currentSeries.getImage(0).getState() >= 1)
					exporter.addImage(currentSeries.getImage(0));
	        }
		}
	}
	
	/**
	 * Walks each series group from the store's primary queue and adds its first image under the
	 * same rule.
	 */
	protected void exportAllSeriesFirstImages(ViewerFrame frame, ImageExporter exporter)
	{
		List<Series> seriesArray = AppState.getInstance().getStore().getPrimaryQueue().collectGroups();
	    
	    for(int k = 0; k < seriesArray.size(); k++)
	    {
	        if((seriesArray.get(k)).getImageCount() > 0)
	        {
		        if((seriesArray.get(k)).getImage(0).getState() >= 1)
					exporter.addImage((seriesArray.get(k)).getImage(0));
	        }
	    }
	}
	
	/**
	 * collectAvailable appends each group's images into one list, which is then filtered by state.
	 */
	protected void exportKeyImages(ViewerFrame frame, ImageExporter exporter)
	{
	    ArrayList<DicomImage> imageArray = new ArrayList<DicomImage>();
	    
	    for(int k = 0; k < AppState.getInstance().getStore().getPrimaryQueue().collectGroups().size(); k++)
	    	(AppState.getInstance().getStore().getPrimaryQueue().collectGroups().get(k)).collectAvailable(imageArray);

	    for(int k = 0; k < imageArray.size(); k++)
	    {
	        if(imageArray.get(k).getState() >= 1)
	        	exporter.addImage(imageArray.get(k));
	    }
	}
	
	/**
	 * Adds every image of the primary queue that meets the state rule.
	 */
	protected void exportAllImages(ViewerFrame frame, ImageExporter exporter)
	{
		List<DicomImage> images = AppState.getInstance().getStore().getPrimaryQueue().collectImages();
			
		for(int k = 0; k < images.size(); k++)
		{
	        if(images.get(k).getState() >= 1)
				exporter.addImage(images.get(k));
		}
	}
	
	/**
	 * Adds the panel's component image as a frame. ImageHolder pairs that bitmap with the
	 * displayed image it came from.
	 */
	protected void exportCurrentImageSnapshot(ViewerFrame frame, ImageExporter exporter)
	{
        ImageDisplayPanel currentPanel = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
	    
	    if((currentPanel != null) && (currentPanel.getDisplayedImage() != null))
	    {
	        BufferedImage snapshot = currentPanel.getComponentImage();

	        exporter.addFrame(new ImageHolder(snapshot, currentPanel.getDisplayedImage()));
	    }
	}
	
	/**
	 * Adds one snapshot frame per panel of the selected series display, skipping panels with no
	 * displayed image.
	 */
	protected void exportAllImageSnapshots(ViewerFrame frame, ImageExporter exporter)
	{
		DisplayItem multiDisplay = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();

		if(multiDisplay == null)
			return;

	    Vector<ImageDisplayPanel> panels = multiDisplay.getPanels();
	    
	    for(int k = 0; k < panels.size(); k++)
	    {
	        ImageDisplayPanel currentPanel = (ImageDisplayPanel) panels.get(k);
	        
		    if((currentPanel != null) && (currentPanel.getDisplayedImage() != null))
		    {
		        BufferedImage snapshot = currentPanel.getComponentImage();
		        
		        exporter.addFrame(new ImageHolder(snapshot, currentPanel.getDisplayedImage()));
		    }
	    }
	}
	
	/**
	 * Renders the whole study panel into one frame, using the first image panel's displayed image
	 * as its reference.
	 */
	protected void exportCurrentSeriesSnapshots(ViewerFrame frame, ImageExporter exporter)
	{
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();
		
		if(multiPanel != null)
		{
	        ImageDisplayPanel currentPanel = multiPanel.getFirstImagePanel();
	        if(currentPanel != null)
	        {
			    if(currentPanel.getDisplayedImage() != null)
			    {
			        BufferedImage snapshot = multiPanel.renderToImage();
			        
			        exporter.addFrame(new ImageHolder(snapshot, currentPanel.getDisplayedImage()));
			    }
	        }
	    }
	}
	
	/**
	 * Captures the screen into one frame, using the active panel's displayed image as its
	 * reference.
	 */
	protected void exportCurrentScreenSnapshot(ViewerFrame frame, ImageExporter exporter)
	{
	    DisplayItem screen = ImageViewer.getInstance().getDisplayManager().getSelectedSeriesPanel();
	    if(screen != null)
	    {
	        ImageDisplayPanel currentPanel = screen.getActivePanel();
			if(currentPanel != null)
			{
			    if(currentPanel.getDisplayedImage() != null)
			    {
			    	BufferedImage snapshot = screen.captureScreen();
			        
			        exporter.addFrame(new ImageHolder(snapshot, currentPanel.getDisplayedImage()));
			    }
	        }
	    }
	}
	
	/**
	 * Asks for a PDF target without a remembered start path, appends .pdf when missing
	 * (case-insensitively), then copies the source in the background. Cancelling does nothing.
	 */
	protected void chooseAndSavePdf(ViewerFrame frame, File source) {
	
		JFileChooser fileChooser = new JFileChooser();
		ExportFileFilter fileFilter = new ExportFileFilter();
		fileFilter.addExtension("pdf");
		fileFilter.setDescription("PDF document files");
		fileChooser.setFileFilter(fileFilter);
		
		if(fileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
		{
			String filePathname = fileChooser.getSelectedFile().getAbsolutePath();
			
			if(!filePathname.toLowerCase().endsWith(".pdf"))
			{
				filePathname += ".pdf";
			}
	
			copyFileWithProgress(frame, source, new File(filePathname));
		}
	}
	
	/**
	 * Same as chooseAndSavePdf, for .mpg movie files.
	 */
	protected void chooseAndSaveMpg(ViewerFrame frame, File source) {
	
		JFileChooser fileChooser = new JFileChooser();
		ExportFileFilter fileFilter = new ExportFileFilter();
		fileFilter.addExtension("mpg");
		fileFilter.setDescription("MPG movie files");
		fileChooser.setFileFilter(fileFilter);
		
		if(fileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
		{
			String filePathname = fileChooser.getSelectedFile().getAbsolutePath();
			
			if(!filePathname.toLowerCase().endsWith(".mpg"))
			{
				filePathname += ".mpg";
			}
	
			copyFileWithProgress(frame, source, new File(filePathname));
		}
	}
	
	/**
	 * Saves the file behind an encapsulated image. A MovieExporter or FileBackedFetcher with a
	 * file already present goes straight to the save chooser; a null file is extracted first by
	 * disencapsulateAndSave. Any other or missing action shows the no-encapsulated-file error.
	 */
	public void exportEncapsulatedImage(ViewerFrame frame, DicomImage currentImage) {
		
		if((currentImage != null) && currentImage.getAction() != null)
		{
			if(currentImage.getAction() instanceof MovieExporter)
			{
		    	File destination = ((MovieExporter)currentImage.getAction()).getOutputFile();
		    	
		    	if(destination == null)
		    	{
		        	disencapsulateAndSave(frame, currentImage);
		    	} else {
		    		chooseAndSaveMpg(frame, destination);
		    	}
			} else if(currentImage.getAction() instanceof FileBackedFetcher) {
		    	File destination = ((FileBackedFetcher)currentImage.getAction()).getFile();
		    	
		    	if(destination == null)
		    	{
		        	disencapsulateAndSave(frame, currentImage);
		    	} else {
		    		chooseAndSavePdf(frame, destination);
		    	}
			} else {
	    		SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("export.noEncapsFile.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);			
			}
		} else {
    		SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("export.noEncapsFile.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Same dispatch as exportEncapsulatedImage, but it opens the file instead of saving it: movies
	 * through openInBrowser and documents through openDocument. A null file is extracted first by
	 * disencapsulateAndOpen.
	 */
	public void openEncapsulatedImage(ViewerFrame frame, DicomImage currentImage) {
		
		if((currentImage != null) && currentImage.getAction() != null)
		{
			if(currentImage.getAction() instanceof MovieExporter)
			{
		    	File destination = ((MovieExporter)currentImage.getAction()).getOutputFile();
		    	
		    	if(destination == null)
		    	{
		    		disencapsulateAndOpen(frame, currentImage);
		    	} else {
		    		try {
						System.out.println("Opening " + destination.toURI().toURL() + "...");
						ImageViewer.openInBrowser(destination.toURI().toURL());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
		    	}
			} else if(currentImage.getAction() instanceof FileBackedFetcher) {
		    	File destination = ((FileBackedFetcher)currentImage.getAction()).getFile();
		    	
		    	if(destination == null)
		    	{
		    		disencapsulateAndOpen(frame, currentImage);
		    	} else {
		    		try {
						System.out.println("Opening " + destination.toURI().toURL() + "...");
						ImageViewer.openDocument(destination.toURI().toURL());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
		    	}
			} else {
	    		SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("export.noEncapsFile.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);			
			}
		} else {
    		SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("export.noEncapsFile.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	protected void copyFileWithProgress(final ViewerFrame frame, final File source, final File destination) {
		// Only YES goes on to overwrite the file. NO, cancel or closing the dialog all abort.
		if(destination.exists())
		{
			if(SwingUtils.showYesNoCancelDialog(frame,
					Messages.getPrimaryLogger().getString("export.fileExistsPreWarning.msg") + " " + destination.getAbsolutePath() + " " + Messages.getPrimaryLogger().getString("export.fileExistsPostWarning.msg"),
					Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return;
		}

		// The progress dialog is owned by the frame's window.
		final ProgressDialog progressDialog = new ProgressDialog(frame.getWindow(),
				Messages.getPrimaryLogger().getString("filesExportProgrFrame.title"), Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"),
				false, null);
		
		// The copy itself runs on CopyFileThread; both progress updates go through
		// runOnEventThread.
		Runnable copyRunnable = new Runnable() {
			public void run() {
				SwingUtils.runOnEventThread(new Runnable() {
					public void run() {
						progressDialog.writeTimestamped(this, Long.MAX_VALUE, null);
					}
				}, false);

				// copyFile reports success as a boolean, and that value alone chooses the
				// completion or error dialog.
				final boolean success = FileUtils.copyFile(source, destination);
		
				SwingUtils.runOnEventThread(new Runnable() {
					public void run() {
						progressDialog.writeValue(this, null);
					}
				}, false);
		
				// The result dialog is shown from the copy thread itself, not through
				// runOnEventThread.
				if(success)
				{
	        		SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"), Messages.getPrimaryLogger().getString("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE);
				} else {
	        		SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("export.exportError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		
		Thread traversalThread = new Thread(copyRunnable, "CopyFileThread");
		traversalThread.setPriority(Thread.NORM_PRIORITY);
		traversalThread.start();
	}
	
	protected void disencapsulateAndSave(final ViewerFrame frame, final DicomImage encapsulated) {
		// Returns silently for a null image, a null action, or an action that is neither
		// MovieExporter nor FileBackedFetcher, so callers show their own error first.
		if((encapsulated == null) || encapsulated.getAction() == null || !((encapsulated.getAction() instanceof MovieExporter) || (encapsulated.getAction() instanceof FileBackedFetcher)))
			return;
		
		final ProgressDialog progressDialog = new ProgressDialog(frame.getWindow(),
				Messages.getPrimaryLogger().getString("filesExportProgrFrame.title"), Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"),
				false, null);
		
		// Extraction runs on its own thread and reports progress to the dialog. Once it finishes,
		// the save chooser is shown on the event thread, so the chooser only opens after the file
		// exists.
		Runnable disencapsulateRunnable = new Runnable() {
			public void run() {
			    // The array carries the failure flag into the event-thread Runnable, which can
			    // only capture final locals.
			    final boolean[] error = new boolean[1];
			    error[0] = false;

				try {
			    	if(encapsulated.getAction() instanceof MovieExporter)
			    	{
						((MovieExporter)encapsulated.getAction()).export(progressDialog);
			    	} else if(encapsulated.getAction() instanceof FileBackedFetcher) {
						((FileBackedFetcher)encapsulated.getAction()).loadFile(progressDialog);
			    	}
				} catch (Throwable throwable) {
					error[0] = true;
					throwable.printStackTrace();
				}
		
				SwingUtils.runOnEventThread(new Runnable() {
					public void run() {
							if(error[0])
							{
								SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("export.exportError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
							} else if(encapsulated.getAction() instanceof MovieExporter) {
								File sourceFile = ((MovieExporter)encapsulated.getAction()).getOutputFile();
								
								chooseAndSaveMpg(frame, sourceFile);
							} else if(encapsulated.getAction() instanceof FileBackedFetcher) {
								File sourceFile = ((FileBackedFetcher)encapsulated.getAction()).getFile();
								
								chooseAndSavePdf(frame, sourceFile);
							}
					}
				}, false);
			}
		};
		
		Thread traversalThread = new Thread(disencapsulateRunnable, "DisencapsulateFileToExportThread");
		traversalThread.setPriority(Thread.NORM_PRIORITY);
		traversalThread.start();
	}
	
	protected void disencapsulateAndOpen(final ViewerFrame frame, final DicomImage encapsulated) {
		// Same extraction as disencapsulateAndSave, but a successful result is opened, through
		// openInBrowser for movies or openDocument for documents, instead of being saved.
		if((encapsulated == null) || encapsulated.getAction() == null || !((encapsulated.getAction() instanceof MovieExporter) || (encapsulated.getAction() instanceof FileBackedFetcher)))
			return;
		
		final ProgressDialog progressDialog = new ProgressDialog(frame.getWindow(),
				Messages.getPrimaryLogger().getString("filesExportProgrFrame.title"), Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"),
				false, null);
		
		Runnable disencapsulateRunnable = new Runnable() {
			public void run() {
			    final boolean[] error = new boolean[1];
			    error[0] = false;

				try {
			    	if(encapsulated.getAction() instanceof MovieExporter)
			    	{
						((MovieExporter)encapsulated.getAction()).export(progressDialog);
			    	} else if(encapsulated.getAction() instanceof FileBackedFetcher) {
						((FileBackedFetcher)encapsulated.getAction()).loadFile(progressDialog);
			    	}
				} catch (Throwable throwable) {
					error[0] = true;
					throwable.printStackTrace();
				}
		
				// Opening happens on the event thread after extraction; an exception while opening
				// is printed and nothing else is shown.
				SwingUtils.runOnEventThread(new Runnable() {
					public void run() {
						if(error[0])
						{
							SwingUtils.showInfoDialog(frame, Messages.getPrimaryLogger().getString("export.exportError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
						} else if(encapsulated.getAction() instanceof MovieExporter) {
							File sourceFile = ((MovieExporter)encapsulated.getAction()).getOutputFile();

							try {
								System.out.println("Opening " + sourceFile.toURI().toURL() + "...");
								ImageViewer.openInBrowser(sourceFile.toURI().toURL());
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if(encapsulated.getAction() instanceof FileBackedFetcher) {
							File sourceFile = ((FileBackedFetcher)encapsulated.getAction()).getFile();

							try {
								System.out.println("Opening " + sourceFile.toURI().toURL() + "...");
								ImageViewer.openDocument(sourceFile.toURI().toURL());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}, false);
			}
		};
		
		Thread traversalThread = new Thread(disencapsulateRunnable, "DisencapsulateFileToOpenThread");
		traversalThread.setPriority(Thread.NORM_PRIORITY);
		traversalThread.start();
	}
	
}
