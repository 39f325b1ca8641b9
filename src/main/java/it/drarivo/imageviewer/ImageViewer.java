/*
 * Runs an embeddable image viewer, from startup through repeat activations to shutdown.
 * startViewer sets up logging, the helper managers, startup parameters, login and licence checks,
 * settings and local storage, then builds the screens and starts a chain of background workers.
 * shutdownViewer undoes that work on its own thread, stopping each worker, closing windows and
 * resetting the static singletons so that a later startViewer starts from scratch. newActivation
 * either reuses the running viewer or waits for a shutdown and starts again. The screens list is
 * shared by every lookup method. The AppState flags flagC and flagD must both be true before
 * loadStudy, loadSeries, loadDICOMFile, loadNewTree or a reused activation go ahead; until then
 * those callers poll once a second.
 */
package it.drarivo.imageviewer;

import app.viewer.ActionManager2;
import app.viewer.AppLogger;
import app.viewer.AppState;
import app.viewer.AppletResourceLoader;
import app.viewer.AuthClient;
import app.viewer.BackgroundImageDecoder;
import app.viewer.BaseAction;
import app.viewer.BrowserEngineManager;
import app.viewer.CadMarker;
import app.viewer.ClientSettings;
import app.viewer.DebugLog;
import app.viewer.ImplementationIdentity;
import app.viewer.DicomLoader;
import app.viewer.DicomRecord;
import app.viewer.SeriesNode;
import app.viewer.ExportController;
import app.viewer.ClientActionNotifier;
import app.viewer.FileLogger;
import app.viewer.FilePurger;
import app.viewer.FolderPurger;
import app.viewer.Heartbeat;
import app.viewer.HttpFetch;
import app.viewer.IdleTimer;
import app.viewer.ImageRenderer;
import app.viewer.ImageViewerMenuActions;
import app.viewer.InactivityListener;
import app.viewer.ItemList;
import app.viewer.KeyBinding;
import app.viewer.CryptoKeyManager;
import app.viewer.LicenseClient;
import app.viewer.ListenerHub;
import app.viewer.LoadFileSetScanner;
import app.viewer.LoadOptions;
import app.viewer.LockRenewer;
import app.viewer.LookAndFeelSetup;
import app.viewer.MessageBundle;
import app.viewer.Messages;
import app.viewer.OverlayRenderer2;
import app.viewer.PeriodicCallsRunner;
import app.viewer.PeriodicRunner;
import app.viewer.Platform;
import app.viewer.PrintController;
import app.viewer.PrintManager;
import app.viewer.Prefetcher;
import app.viewer.RebrandingManager;
import app.viewer.ReportingController;
import app.viewer.ResourceConnection;
import app.viewer.ServiceRequest;
import app.viewer.SharingPortalClient;
import app.viewer.Settings;
import app.viewer.StartupConfigLoader;
import app.viewer.StringUtils;
import app.viewer.Study2;
import app.viewer.StudyActions;
import app.viewer.StudyFilter;
import app.viewer.StudyFindPanel;
import app.viewer.StudyRefreshScheduler;
import app.viewer.StudyStatusUpdater;
import app.viewer.TaskScheduler;
import app.viewer.ToolBarFactory;
import app.viewer.ToolManager;
import app.viewer.SwingUtils;
import app.viewer.ViewActions;
import app.viewer.ViewerComponentFactory;
import app.viewer.ViewerGenericCommandsManager;
import it.drarivo.imageviewer.display.ViewerPanel;
import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;
import app.viewer.ViewerSettingsListener;
import app.viewer.WindowCloseHandler;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.display.DisplayRegistry;
import it.drarivo.imageviewer.display.ImageDisplayManager;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;
import it.drarivo.imageviewer.display.ZoomManager;
import it.drarivo.imageviewer.frames.LoginDialog;
import it.drarivo.imageviewer.frames.PasswordChangeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * IdleTimer calls back through InactivityListener, and only onTimeout acts on it. AboutHandler
 * lets the macOS application menu open the viewer's About action through handleAbout.
 */
public class ImageViewer implements InactivityListener, AboutHandler
{
	/**
	 * Supplies the document base for relative URLs and the autoExitOnStartup parameter, and holds
	 * the main screen when it is embedded. initScreens and closeScreens test it for null;
	 * startViewer and newActivation use it directly.
	 */
	public JApplet applet = null;
	/**
	 * When false, startViewer and checkUserSettings force showToolbar and detachedScreens on, so
	 * every screen opens in its own window instead of inside the applet.
	 */
	public boolean embedded = true;
	
	/**
	 * startViewer calls checkUserSettings while this is false, unless ViewerSettings.clearInstance
	 * is non-empty, in which case it calls it anyway.
	 */
	private boolean activated = false;
	
	ListenerHub settingsManager;
	ViewerGenericCommandsManager viewerActions;
	PrintController toolbarManager;
	ExportController startupHelper;
	ReportingController bookmarkManager;
	StudyActions studyManager;
	ImageViewerMenuActions annotationManager;
	ViewActions dataManager;
	ActionManager2 actionManager;
	TaskManager componentManager;
	ToolManager windowManager;
	TaskScheduler panelManager;
	ImageDisplayManager displayManager = null;
	/**
	 * Filled by initScreens and emptied by closeScreens. Every lookup method scans it in insertion
	 * order, so the first match wins. getScreens hands out this same list.
	 */
	private ArrayList<ViewerFrame> screens = new ArrayList<ViewerFrame>();
	StudyFindPanel findFrame = null;
	StudyRefreshScheduler messageBroker;
	/**
	 * Each of these workers is created and started in startViewer. shutdownViewer stops each one,
	 * interrupts its thread when it has one, and sets the field back to null.
	 */
	PeriodicRunner imageLoader = null;
	Prefetcher backgroundLoader = null;
	LockRenewer iconLoader = null;
	FolderPurger fileTracker = null;
	DicomLoader studyLoader = null;
	Heartbeat helperThread = null;
	public BackgroundImageDecoder stringTable = null;
	/**
	 * updateAll is called once after creation, and again after each of the two periodic loaders is
	 * created.
	 */
	ViewerSettingsListener cache = null;
	private boolean shuttingDown = false;
	/**
	 * Static, so it survives the resets done by shutdownViewer. It keeps the time of the first
	 * class load in this JVM, which the twelve-hour age check in shutdownViewer uses.
	 */
	static long startTime = 0;

	/**
	 * Set by the constructor and by newActivation, and cleared only by clearInstance at the very
	 * end of the closing thread. newActivation polls it to learn when a shutdown has finished.
	 */
	private static ImageViewer instance = null;
	/**
	 * Runs once when the class is loaded, so startTime holds the JVM-wide launch time rather than
	 * the time of any one viewer instance.
	 */
	static
	{
		ImageViewer.recordStartTime();
	}
	
	/**
	 * Registers the new object as the singleton at once. All real setup waits for startViewer.
	 */
	public ImageViewer(JApplet applet)
	{
		this.applet = applet;
		instance = this;
	}
	
	public static ImageViewer getInstance()
	{
		return instance;
	}
	
	public boolean isActivated() 
	{
		return activated;
	}
	
	public void setActivated(boolean activated) 
	{
		this.activated = activated;
	}
	
	/**
	 * Called last in the closing thread, after every other singleton has been reset.
	 * newActivation's wait loop relies on that order.
	 */
	public static void clearInstance()
	{
		instance = null;
	}
	
	/**
	 * The order matters. Loggers are set up before anything can log, and the helper managers exist
	 * before any early return. The authentication and licence gates come before settings are
	 * loaded, and screens come before flagC is set. Workers start only after flagC. A return at
	 * any gate leaves no screens, no workers and flagC unset.
	 */
	public void startViewer(AppletResourceLoader resourceLoader) 
	{
		int id;
		LicenseClient licenseClient;
		ViewerSettings sharedSettings;

		System.out.println("Starting [RemotEye Viewer, v10.0.2]...");
		
		LookAndFeelSetup.install();
		SwingUtils.setSizeIndex(1);
		SwingUtils.setFontSizeIndex(1);
		
		DemoLicense.resetWarnCount();

		// The new AppState is not kept in a local variable. This line and the lines below reach it
		// through AppState.getInstance().
		new AppState(this);
		AppState.getInstance().current = resourceLoader;

		//Create shared settings
		sharedSettings = new ViewerSettings(this);
		// Routes message logging to the console only, and sets the message, resource, network and
		// component handlers before any other component can log or look up strings.
		FileLogger.getInstance().setFileEnabled(false);
		FileLogger.getInstance().setConsoleEnabled(true);
		Messages.setMessageLogger(FileLogger.getInstance());
		Messages.setPrimaryLogger(AppState.getInstance().current);
		Messages.setNetworkHandler(new OverlayRenderer2(this));
		Messages.setFactory(new ViewerComponentFactory());
		sharedSettings.initDefaultLayouts();
	
		// Each manager gets a back reference to this viewer. They are all built before the first
		// early return, so their getters are non-null even when startup stops part way.
		windowManager = new ToolManager(this);
		actionManager = new ActionManager2(this);
		viewerActions = new ViewerGenericCommandsManager(this);
		toolbarManager = new PrintController(this);
		startupHelper = new ExportController(this);
		bookmarkManager = new ReportingController(this);
		studyManager = new StudyActions(this);
		annotationManager = new ImageViewerMenuActions(this);
		dataManager = new ViewActions(this);
		componentManager = new TaskManager(this);
		displayManager = new ImageDisplayManager(this);
		panelManager = new TaskScheduler(this, AppState.getInstance().getPipeline());
		messageBroker = new StudyRefreshScheduler(this);
		settingsManager = new ListenerHub();
		
		// Stores the DICOM implementation identity values. configureDicomSettings and
		// applyLocalStorage read them later in this method.
		ImplementationIdentity.getInstance().setApplicationEntityTitle("REMOTEYE");
		ImplementationIdentity.getInstance().setImplementationClassUid("1.3.6.1.4.1.18047.1.6");
		ImplementationIdentity.getInstance().setImplementationVersionName("REMOTEYE");
		ImplementationIdentity.getInstance().setImplementationUid("1.3.6.1.4.1.18047.1.6.1");
		
		//load startup argument list
		StartupConfigLoader argsLoader = new StartupConfigLoader(this);
		// A false result ends startup here, before the base URL, authentication or anything
		// visible is set up.
		if (!argsLoader.applyStartupParams())
			return;
		// Relative fetches resolve against the page's document base and use the configured
		// timeout.
		HttpFetch.setBaseUrl(applet.getDocumentBase());
		HttpFetch.setTimeoutMillis(Settings.getInstance().timeoutMs);
		
		if (!embedded)
		{
			Settings.getInstance().showToolbar = true;
			ViewerSettings.getInstance().detachedScreens = true;
		}

		//if login is required or user's authentication has not yet taken place
		if (ViewerSettings.getInstance().enableClientAuthentication)
		{
			if (!authenticate())
				return;
		}
		else if (AuthClient.authUrl.length() > 0 && !isAuthenticated()) 
		{
			if (!authenticate())
				return;
		}

		//check license
		licenseClient = new LicenseClient(this);
		// A result of 0 means the licence was granted. Any other value is an error id that
		// getErrorMessage turns into text for the dialog.
		id = licenseClient.requestLicense();
		if (id != 0)
		{
			SwingUtils.showInfoDialog(null, licenseClient.getErrorMessage(id), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
			// showToolbar and fullscreenMode are the two flags that shutdownViewer logs as
			// startAsJavaWS and startAsNewGenApplet. In either mode a failed licence ends the
			// process; otherwise startup just returns.
			if (Settings.getInstance().showToolbar || Settings.getInstance().fullscreenMode)
				System.exit(0);
			return;
		}
		SharingPortalClient.setSerialNumber("REV_" + DemoLicense.getLicenseCode());
		
		//retrieve user settings
		if (ViewerSettings.clearInstance.length() > 0 || !isActivated())
			checkUserSettings();
			
		//retrieve client local settings
		try {
			// A failure is only printed. Startup goes on with whatever ClientSettings already
			// holds.
			ClientSettings.getInstance().loadDefault();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//upgrade hanging protocols older than version 9
		if(ClientSettings.getInstance().getHangingProtocols().getVersion() < 9.0)
		{
			ClientSettings.getInstance().getHangingProtocols().upgrade();
		}
		
		//install DICOM properties
		ViewerSettings.getInstance().configureDicomSettings(ImplementationIdentity.getInstance());
		ClientSettings.getInstance().applyLocalStorage(ImplementationIdentity.getInstance());
		AppLogger.getInstance().getLogConfig().setLogDirectory(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath());
		
		//create cache handler
		cache = new ViewerSettingsListener(this);
		cache.updateAll();
		
		//Non-shared settings
		actionManager.initialize();
		windowManager.restoreSelections();
		//creates cache folder if needed
		initCache();
		
		//Rebranding package loading:
		if(RebrandingManager.getInstance().getUrl() != null && !RebrandingManager.getInstance().getUrl().isEmpty())
		{
			if(RebrandingManager.getInstance().verifyAndExtract())
				System.out.println("REBRANDING OK.");
			else
				System.out.println("REBRANDING FAILED.");
		}

		//Set up the JAI tile cache
		Messages.getTransferHandler().initialize();
		Messages.getTransferHandler().setCacheSizeMb(ViewerSettings.getInstance().tileCacheSizeMegabytes);
		Messages.setAuthenticator(new CryptoKeyManager(AppState.getInstance().getSessionId().getAuthToken(), AppState.getInstance().getSessionId().getCliSessionId()));

		bookmarkManager.init();
		
		//Create internal study loader
		studyLoader = new DicomLoader(this);
		
		initViewer();
		// First of the two readiness flags that the load methods and newActivation wait on. It is
		// set even if initViewer failed, because initViewer catches its own errors.
		AppState.getInstance().flagC = true;

		if (Platform.isMac())
		    Application.getApplication().setAboutHandler(this);
		
		//start up background helper thread
		if (helperThread == null)
		{
			helperThread = new Heartbeat(this);
			helperThread.start();
		}
		//Register study loader as a task
		getComponentManager().addTask(studyLoader);
		//Starts internal study loader
		studyLoader.start();
		panelManager.register();
		messageBroker.registerLoader();

		// Display screens on top
		viewerActions.bringAllViewerFramesOnTop();
		
		// Startup actions run on the focused screen before the background helper is launched.
		runStartupActions();
		
		// The background helper is launched only when there is something for it to load: selected
		// items, items, the overlay flag or a called AE title. flagD is set here only when there
		// is nothing to launch or the launch throws.
		if (Settings.getInstance().selectedItems.size() > 0 || Settings.getInstance().getItemCount() > 0 || Settings.getInstance().showOverlay || Settings.getInstance().calledAeTitle.length() > 0)
		{
			try {
				ViewerStartupBackgroundHelper irh = new ViewerStartupBackgroundHelper(this);
				irh.start();
			} catch (Exception e) {
				e.printStackTrace();
				AppState.getInstance().flagD = true;
			}
		}
		else
			AppState.getInstance().flagD = true;
		
		//Create garbage files helper
		fileTracker = new FolderPurger();
		fileTracker.start();
		
		// A positive fetch limit schedules worklist refreshes every that many seconds. For
		// example, 30 means a refresh every 30 seconds.
		if (ViewerSettings.getInstance().getWorklistPrefs().getFetchLimit() > 0)
		{
			StudyFilter filter = new StudyFilter();
			filter.setAutoRefresh(ViewerSettings.getInstance().getWorklistPrefs().getModified());
			filter.setRefreshSecs(ViewerSettings.getInstance().getWorklistPrefs().getFetchLimit());
			messageBroker.scheduleRefresh(filter);
		}
		
		// Both periodic loaders work on the AppState registry. cache.updateAll runs after each one
		// is created and before its worker starts.
		imageLoader = new PeriodicRunner(AppState.getInstance().getRegistry());
		cache.updateAll();
		imageLoader.startWorker();
		backgroundLoader = new Prefetcher(this, AppState.getInstance().getRegistry(), ViewerSettings.getInstance().getWorklistPrefs().getPrefetchEnabled(), ClientSettings.getInstance().getLocalStoragePrefs().getCacheFolderPath(), false);
		cache.updateAll();
		backgroundLoader.startWorker();
		// The LockRenewer starts only when thumbnails and tooltips are both on and a proxy user is
		// set.
		if (Settings.getInstance().showThumbnails && Settings.getInstance().showTooltips)
		{
			if (Settings.getInstance().proxyUser.length() > 0)
			{
				iconLoader = new LockRenewer(this);
				iconLoader.start();
			}
		}
		
		// Each FilePurger's directory has the _CACHEFOLDER_ token replaced with the cache folder
		// path before it starts. For example, "_CACHEFOLDER_/tmp" becomes the cache path followed
		// by "/tmp".
		for (int i=0; i<AppState.getInstance().getItemCount(); i++)
		{
			FilePurger fd = AppState.getInstance().getItem(i);
			fd.setDirectory(StringUtils.replaceAll(fd.getDirectory(), "_CACHEFOLDER_", ClientSettings.getInstance().getLocalStoragePrefs().getCacheFolderPath()));
			fd.start();
		}
		
		// Each filter request gets the session credentials and its own PeriodicCallsRunner. No
		// reference to the runner is kept here; shutdownViewer reaches it through the request's
		// getHandler.
		for (int i=0; i<Settings.getInstance().getFilterCount(); i++)
		{
			ServiceRequest irf = Settings.getInstance().getFilter(i);
			irf.applyCredentials(AppState.getInstance().getSessionId().getAuthToken(), AppState.getInstance().getSessionId().getCliSessionId());
			PeriodicCallsRunner irm = new PeriodicCallsRunner(irf); 
			irm.start();
		}

		// The background decoder starts when at least one of the six transfer-syntax decode flags
		// is set.
		if (ViewerSettings.getInstance().backgroundDecodeNative || ViewerSettings.getInstance().backgroundDecodeJPEGLossy || ViewerSettings.getInstance().backgroundDecodeJPEG2000 || ViewerSettings.getInstance().backgroundDecodeRLE || ViewerSettings.getInstance().backgroundDecodeJPEGLossless || ViewerSettings.getInstance().backgroundDecodeJPEGLS)
		{
			stringTable = new BackgroundImageDecoder(this);
			stringTable.start();
		}

		PrintManager printManager = PrintManager.getInstance();
		printManager.applyJobInfo(ViewerSettings.getInstance().getDicomParams());
		printManager.startWorker();
		
		// The idle timer runs only when a positive auto-logoff timeout is set. When it fires,
		// onTimeout closes the viewer.
		if (ViewerSettings.getInstance().getAutoLogoffTimeoutSecs() > 0)
		{
	        IdleTimer.getInstance().addListener(this);
	        IdleTimer.getInstance().setTimeoutSeconds(ViewerSettings.getInstance().getAutoLogoffTimeoutSecs());
	        IdleTimer.getInstance().start();
		}
		
		// getAnnotationManager returns the ExportController held in startupHelper.
		getAnnotationManager().saveDeploymentProperties();
	}
	
	/**
	 * Only the first call records the time, so later calls cannot move startTime forward.
	 */
	private static void recordStartTime()
	{
		if(startTime == 0)
		{
			startTime = System.currentTimeMillis();
		}
	}
	
    /**
     * Does nothing when no action is registered under that name.
     */
    public void handleAbout(AppEvent.AboutEvent e)
    {
    	KeyBinding k = getActionManager().getAction("genericInfoAboutViewerShowDialog");
    	if (k != null)
    		ActionManager2.performAction(k, this.getActiveScreen(), null);
    }
    
	/**
	 * All work runs on a separate thread named ViewerClosingThread, and the caller blocks only
	 * when waitForExit is true. Each step has its own try block, so one failure does not skip the
	 * later steps. keepAlive and isNewInstance decide whether the process exits half way through,
	 * in which case the worker teardown and singleton resets are never reached.
	 */
	public void shutdownViewer(boolean waitForExit, final boolean keepAlive, final boolean isNewInstance)
	{
		// Captured before the thread starts, because the thread later resets these singletons. The
		// exit check must still see the values as they were when shutdown was requested.
		final Settings webAppSettings = Settings.getInstance();
		final ViewerSettings userSettings = ViewerSettings.getInstance();
		final AppState appState = AppState.getInstance();

		Thread th = new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					//Close print manager thread
					try {
						PrintManager.getInstance().stopWorker();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					//Close idle timer
					try {
						IdleTimer.getInstance().stop();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					//Run the exit action if configured
					try {
					// The Exit client action runs only when dateFormat is non-empty. It targets
					// the first main screen.
					if (webAppSettings != null && webAppSettings.dateFormat.length() > 0)
				    {
						final ClientActionNotifier exitHandler = new ClientActionNotifier(ImageViewer.this, ImageViewer.this.getFocusedScreen());
						exitHandler.setActionName("Exit");
						exitHandler.run();
				    }
					} catch (Throwable e) {
						e.printStackTrace();
					}

					//Close background helper thread
					try {
						// cancelCheck runs only when showAnnotations is set. The finally block
						// nulls the field even if stopping failed, so startViewer's guard will
						// create a new Heartbeat.
						if (helperThread!=null)
						{
							helperThread.stop();
							if (webAppSettings != null && webAppSettings.showAnnotations)
								helperThread.cancelCheck();
							if (helperThread.getThread()!=null)
								helperThread.getThread().interrupt();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						helperThread = null;
					}
					
					try {
						removeAllStudiesFromMemory();
					} catch (Throwable e) {
						e.printStackTrace();
					}

					//wait some time
					Thread.sleep(1000);
					
					StudyStatusUpdater.awaitIdle(10);

					//Remove all windows
					SwingUtils.runOnEventThread(new Runnable()
					{
						public void run()
						{
							try {
								hideFindDialog();
								findFrame = null;
								closeScreens();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}, true);

					//Check if we need auto exit on startup parameter
					boolean autoExit = false;
			        // Only a case-insensitive "true" for autoExitOnStartup turns autoExit on.
			        String autoExitOnStartup = applet.getParameter("autoExitOnStartup");
			        if (autoExitOnStartup != null && autoExitOnStartup.equalsIgnoreCase("true"))
			        	autoExit = true;

			        boolean instanceTooOld = false;
			        // 12 * 3600 * 1000 = 43,200,000 ms, which is twelve hours and fits in an int.
			        // A new instance is never treated as too old.
			        if(isNewInstance == false && (System.currentTimeMillis() - startTime) > 12 * 3600 * 1000)
			        {
			        	instanceTooOld = true;
			        }
			        System.out.println("Checking whether to exit the current process...");
					System.out.println("  > autoExit = " + autoExit);
					System.out.println("  > webAppSettingsLocalInstance = " + webAppSettings);
					System.out.println("  > userSettingsLocalInstance = " + userSettings);
					if(webAppSettings != null)
					{
						System.out.println("  > webAppSettingsLocalInstance.startAsJavaWS = " + webAppSettings.showToolbar);
						System.out.println("  > webAppSettingsLocalInstance.startAsNewGenApplet = " + webAppSettings.fullscreenMode);
					}
					System.out.println("  > keepAlive = " + keepAlive);
					System.out.println("  > instanceTooOld = " + instanceTooOld);
					// The process exits when autoExit is set, or when both settings exist, one of
					// the two standalone flags is set, and either keepAlive is false or the
					// instance is too old. For example, showToolbar set, keepAlive true and a
					// start 13 hours ago with isNewInstance false gives an exit.
					if (autoExit || (webAppSettings != null && userSettings != null && (webAppSettings.showToolbar || webAppSettings.fullscreenMode) && (!keepAlive || instanceTooOld)))
					{
						System.out.println("EXITING!");
						System.exit(0);
					}
					

					// Reached only when the process keeps running. Each worker is stopped, its
					// thread interrupted and its field nulled in a finally block.
					try {
						if (fileTracker!=null)
							fileTracker.stop();
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						fileTracker = null;
					}
					try {
						if (imageLoader!=null) 
						{
							imageLoader.stop();
							if (imageLoader.getWorker()!=null)
								imageLoader.getWorker().interrupt();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						imageLoader = null;
					}
					try {
						if (backgroundLoader!=null)
						{
							backgroundLoader.stop();
							if (backgroundLoader.getWorker()!=null)
								backgroundLoader.getWorker().interrupt();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						backgroundLoader = null;
					}
					try {
						if (iconLoader!=null)
						{
							iconLoader.stop();
							if (iconLoader.getThread()!=null)
								iconLoader.getThread().interrupt();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						iconLoader = null;
					}
					//Close file handlers
					for (int i=0; i<appState.getItemCount(); i++)
					{
						FilePurger fd = appState.getItem(i);
						try {
							if (fd!=null)
							{
								fd.stop();
								if (fd.getThread()!=null)
									fd.getThread().interrupt();
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					// Stops the periodic runners started for each filter request in startViewer.
					for (int i=0; i<webAppSettings.getFilterCount(); i++)
					{
						ServiceRequest irf = webAppSettings.getFilter(i);
						if (irf != null && irf.getHandler() != null)
						{
							try {
								irf.getHandler().stop();
								if (irf.getHandler().getThread() != null)
									irf.getHandler().getThread().interrupt();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
		
					//Stop image decoder service
					try {
						if (stringTable!=null)
						{
							stringTable.stop();
							if (stringTable.getThread()!=null)
								stringTable.getThread().interrupt();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						stringTable = null;
					}
					
					// Stop zoom manager worker threads
					try {
						ZoomManager.getInstance().stopThreads();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
					//Stop browser engine
					try {
						BrowserEngineManager.getInstance().closeEngine();
					} catch (Throwable e) {
						e.printStackTrace();
					}

					try {
						//Stop study loader
						if (studyLoader!=null)
						{
							studyLoader.shutdown();
							if (studyLoader.getThread()!=null)
								studyLoader.getThread().interrupt();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						studyLoader = null;
					}
					
					try {
						//Stop image display processing thread
						if (displayManager != null)
						{
							displayManager.stopProcessing();
							if (displayManager.getProcessingThread() != null)
								displayManager.getProcessingThread().interrupt();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
					// From here on, every reference and static singleton is cleared, so a
					// following startViewer rebuilds everything instead of reusing torn-down
					// objects.
					cache = null;
					settingsManager = null;
					
					if (panelManager!=null)
					{
						panelManager.cancel();
						panelManager = null;
					}
					if (messageBroker!=null)
					{
						messageBroker.cancelTimer();
						messageBroker = null;
					}

					windowManager = null;
					// The action manager is removed as a key event dispatcher before it is
					// dropped, so keyboard events are no longer routed to it.
					KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(actionManager);
					actionManager = null;
					viewerActions = null;
					toolbarManager = null;
					startupHelper = null;
					bookmarkManager = null;
					studyManager = null;
					annotationManager = null;
					dataManager = null;
					componentManager = null;
					displayManager = null;
					Messages.setPrimaryLogger((MessageBundle)null);
					Messages.setNetworkHandler((ImageRenderer)null);
					Messages.getDataDictionary().connect();
					Messages.getCodecProvider().clear();
					Messages.getTransferHandler().getTileCache2().flush();
					ViewerFrame.resetInstanceCount();
					DemoLicense.reset();
					ScreenDisplayPanel.resetInstanceCount();
					WindowCloseHandler.resetCloseConfirmation();
					StudyStatusUpdater.resetCounter();
					ViewerPanel.resetCounter();
					DisplayRegistry.reset();
					Settings.clearInstance();
					ViewerSettings.resetInstance();
					AppState.reset();
					ClientSettings.resetInstance();
					AuthClient.clearAuthUrl();
					BaseAction.resetStaticMembers();
					LicenseClient.reset();
					IdleTimer.resetInstance();
					BrowserEngineManager.reset();
					DicomLoader.clearInstance();
					ZoomManager.resetInstance();
					RebrandingManager.reset();
					PrintManager.reset();
					ToolBarFactory.resetInstance();
					// Must stay last among the resets, because newActivation waits for
					// getInstance() to return null as its signal that shutdown has finished.
					ImageViewer.clearInstance();
					
					// The logging calls come before AppLogger.reset, which ends this logger.
					AppLogger.getInstance().getLogConfig().log("ImageViewer.shutdown().GC() - START");
					System.gc();
					AppLogger.getInstance().getLogConfig().log("ImageViewer.shutdown().GC() - END");
					AppLogger.reset();
					RemotEye.disableCookies();
					
				} catch (Throwable thr) {
					thr.printStackTrace();
				}
			}
		}, "ViewerClosingThread");
		
		th.setPriority(Thread.NORM_PRIORITY);
		th.start();

		// Joining makes the caller wait for the whole teardown, or for the process exit.
		if (waitForExit)
		{
			try {
				th.join();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	public ListenerHub getSettingsManager()
	{
		return settingsManager;
	}
	
	public ImageDisplayManager getDisplayManager()
	{
		return displayManager;
	}
	
	public TaskScheduler getPanelManager()
	{
		return panelManager;
	}
	
	public ViewerGenericCommandsManager getViewerActions()
	{
		return viewerActions;
	}
	
	public PrintController getToolbarManager()
	{
		return toolbarManager;
	}
	
	public ReportingController getBookmarkManager()
	{
		return bookmarkManager;
	}
	
	public StudyActions getStudyManager()
	{
		return studyManager;
	}
	
	/**
	 * Returns the ExportController kept in startupHelper. The object in the field
	 * annotationManager is returned by getAnnotationsHelper.
	 */
	public ExportController getAnnotationManager()
	{
		return startupHelper;
	}

	public ImageViewerMenuActions getAnnotationsHelper()
	{
		return annotationManager;
	}

	public ViewActions getDataManager()
	{
		return dataManager;
	}
	
	public ActionManager2 getActionManager()
	{
		return actionManager;
	}
	
	public TaskManager getComponentManager()
	{
		return componentManager;
	}
	
	public ToolManager getWindowManager()
	{
		return windowManager;
	}

	public String getCaption()
	{
		return "";
	}
	
	/**
	 * Records the alive time under the session path and makes sure ImageIOTemp exists, because
	 * ImageIO.setCacheDirectory rejects a path that is not a directory. With setUseCache(false),
	 * ImageIO does not write stream caches to disk.
	 */
	private void initCache()
	{
		//make sure cache directory exists
		Heartbeat.writeAliveTime(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath());
		File f = new File(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath() + "/ImageIOTemp");
		if (!f.exists())
			f.mkdirs();
		ImageIO.setCacheDirectory(f);
		ImageIO.setUseCache(false);
	}
	
	/**
	 * Builds one frame per monitor index that has an imaging window (a main screen) or a find or
	 * report window (an auxiliary screen). When no imaging window is configured, a main screen is
	 * added on sorted screen 0. For example, with the find window on 0 and nothing on 1, the list
	 * becomes auxiliary screen 0 followed by main screen 0.
	 */
	private void initScreens()
	{
		GraphicsConfiguration gc;
		int nFoundScreens;
		int num = SwingUtils.getScreenCount();
		boolean foundImageWindow = false;
		ViewerFrame sp;
		
		// Clearing first keeps a re-run from mixing old frames with new ones.
		screens.clear();
		
		System.out.println("Detected " + num + " screens");
		
		// Screens are visited in sorted order. Index i is both the configuration index and the
		// screen id passed to ViewerFrame.
		for (int i=0; i<num; i++)
		{
			gc = SwingUtils.getSortedScreenConfiguration(i);
			sp = null;
			//create normal editable screen
			if (ClientSettings.getInstance().hasImagingWindowConfig(i))
			{
				foundImageWindow = true;
				sp = new ViewerFrame(this, gc, true, i);
				sp.initialize();
			} else if (ClientSettings.getInstance().isFindWin(i) || ClientSettings.getInstance().isRepWins(i))
			{
				//create auxiliary screen
				sp = new ViewerFrame(this, gc, false, i);
				sp.initialize();
			}
			
			if (sp != null)
				screens.add(sp);
		}
		
		//create default main screen on primary screen
		if (foundImageWindow == false)
		{
			gc = SwingUtils.getSortedScreenConfiguration(0);
			sp = new ViewerFrame(this, gc, true, 0);
			sp.initialize();
			screens.add(sp);
		}
		
		nFoundScreens = screens.size();
		for (int i=0; i<nFoundScreens; i++)
		{
			sp = (ViewerFrame)screens.get(i);

			if (sp != null)
			{
				//Only the main screen can be added inside the applet!
				if (sp.isMainScreen() && embedded && !ViewerSettings.getInstance().detachedScreens && applet != null)
				{
					applet.getContentPane().setLayout(new BorderLayout(0, 0));
					applet.getContentPane().add(sp, BorderLayout.CENTER);
				}
				else
				{
					//open windowed screen for all other cases
					if (sp.getWindow() != null)
					{
						gc = sp.getWindow().getGraphicsConfiguration();
						sp.getWindow().setVisible(true);
						gc = sp.getWindow().getGraphicsConfiguration();
						//Maximize all drawn screen windows 
						if (!Platform.isMac())
							sp.getWindow().setExtendedState(Frame.MAXIMIZED_BOTH);
					}
				}
			}
		}
	}
	
	/**
	 * Uses the same condition as initScreens to decide whether the applet holds a screen. Release
	 * failures are printed per frame, so the remaining frames still close. The list is cleared at
	 * the end.
	 */
	final void closeScreens()
	{
		//remove the main screen from the applet if it was added there
		if (embedded && !ViewerSettings.getInstance().detachedScreens && applet != null)
		{
			applet.getContentPane().removeAll();
			applet.getContentPane().revalidate();
		}
		if (screens != null)
		{
			for (int i=0; i<screens.size(); i++)
			{
				if (((ViewerFrame)screens.get(i)).getWindow() != null)
					((ViewerFrame)screens.get(i)).closeWindow();
				try {
					((ViewerFrame)screens.get(i)).releaseResources();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			screens.clear();
		}
	}
	
	public int getScreenCount()
	{
		return screens.size();
	}
	
	/**
	 * Ignores keyboard focus and returns the first main screen in list order, or null when there
	 * is none, for example before initScreens has run.
	 */
	public ViewerFrame getFocusedScreen()
	{
		for (int i=0; i<screens.size(); i++)
		{
			if (((ViewerFrame)screens.get(i)).isMainScreen())
				return ((ViewerFrame)screens.get(i));
		}
		return null;
	}
	
	/**
	 * A null configuration, or one that no frame's configuration equals, gives null.
	 */
	public ViewerFrame findScreen(GraphicsConfiguration gc)
	{
		if (gc != null)
		{
			for (int i=0; i<screens.size(); i++)
			{
				if (((ViewerFrame)screens.get(i)).getGraphicsConfiguration().equals(gc))
					return ((ViewerFrame)screens.get(i));
			}
		}
		return null;
	}
	
	/**
	 * Matches on getScreenId, while getScreenByNumber matches on getScreenIndex.
	 */
	public ViewerFrame findScreenById(int id)
	{
		for (int i=0; i<screens.size(); i++)
		{
			if (((ViewerFrame)screens.get(i)).getScreenId() == id)
				return ((ViewerFrame)screens.get(i));
		}
		return null;
	}
	
	/**
	 * Only the upper bound is tested, so the caller must pass a non-negative index.
	 */
	public ViewerFrame getScreenAt(int i)
	{
		if (i < screens.size())
			return ((ViewerFrame)screens.get(i));
		else
			return null;
	}
	
	/**
	 * Returns a main screen inside the active window. Otherwise it falls back to the first main
	 * screen, not to the first screen of any kind.
	 */
	public ViewerFrame getFocusedOrFirstScreen()
	{
		Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		for (int i=0; i<screens.size(); i++)
		{
			if (SwingUtilities.isDescendingFrom((ViewerFrame)screens.get(i), activeWindow))
				if (((ViewerFrame)screens.get(i)).isMainScreen())
					return ((ViewerFrame)screens.get(i));
		}
		return getFocusedScreen();
	}
	
	/**
	 * Any screen inside the active window qualifies. With no match, for example when the
	 * application has no active window, the first screen in the list is returned, or null if the
	 * list is empty.
	 */
	public ViewerFrame getActiveScreen()
	{
		//check all panels and returns the first that is a descendant of the current focused(active) window
		Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		for (int i=0; i<screens.size(); i++)
		{
			if (SwingUtilities.isDescendingFrom((ViewerFrame)screens.get(i), activeWindow))
				return ((ViewerFrame)screens.get(i));
		}
		//descendant not found, now return first screen
		if (!screens.isEmpty())
			return ((ViewerFrame)screens.get(0));
		else
			return null;
	}
	
	/**
	 * getBounds is relative to the parent, so a framed screen's origin is converted to screen
	 * coordinates before the test. For example, a frame at (0,0) inside a pane whose screen origin
	 * is (100,50) is tested at (100,50).
	 */
	public ViewerFrame screenAt(Point point)
	{
		for (int i=0; i<screens.size(); i++)
		{
			Rectangle r = ((ViewerFrame)screens.get(i)).getBounds();
			
			//Compute absolute coordinates if needed
			if (((ViewerFrame)screens.get(i)).getParent() != null)
			{
				Point absP = new Point(r.x, r.y);
				SwingUtilities.convertPointToScreen(absP, ((ViewerFrame)screens.get(i)).getParent());
				r.setLocation(absP.x, absP.y);
			}
			
			if (r.contains(point))
				return ((ViewerFrame)screens.get(i));
		}
		return null;
	}
	
	/**
	 * Rectangle.contains(Rectangle) needs the whole rectangle inside one screen, so a rectangle
	 * that spans two screens matches none.
	 */
	public ViewerFrame screenContaining(Rectangle point)
	{
		for (int i=0; i<screens.size(); i++)
		{
			Rectangle r = ((ViewerFrame)screens.get(i)).getBounds();
			
			//Compute absolute coordinates if needed
			if (((ViewerFrame)screens.get(i)).getParent() != null)
			{
				Point absP = new Point(r.x, r.y);
				SwingUtilities.convertPointToScreen(absP, ((ViewerFrame)screens.get(i)).getParent());
				r.setLocation(absP.x, absP.y);
			}
			
			if (r.contains(point))
				return ((ViewerFrame)screens.get(i));
		}
		return null;
	}
	
	private boolean isAuthenticated() 
	{
		return AppState.getInstance().getSessionId().authenticate();
	}
	
	/**
	 * Allows up to five login attempts. OK checks the result and then the session status. Result 2
	 * opens the password-change dialog, and any other result cancels. Either password-change path
	 * allows up to five attempts and then ends the login loop whatever the outcome. A cancel, or
	 * final failure, ends the process in the two standalone modes.
	 */
	private boolean authenticate() 
	{
		int numTries = 5;
		boolean result = false;
		LoginDialog auth = new LoginDialog(true);

		for (int tries = 0; !result && tries < numTries; tries++) 
		{
			auth.setVisible(true);
			if (auth.getResult() == JOptionPane.OK_OPTION) 
			{
				result = auth.getAuthenticated();

				// An expired password is checked even after getAuthenticated. Success in the
				// change dialog counts as a successful login.
				if (AppState.getInstance().getSessionId().getStatus().equalsIgnoreCase("FAILURE_PASSWORD_EXPIRED"))
				{
					PasswordChangeDialog newPasswordAuth = new PasswordChangeDialog(true, 1);
					boolean result2 = false;

					for (int tries2 = 0; !result2 && tries2 < numTries; tries2++) 
					{
						newPasswordAuth.setVisible(true);
						if (newPasswordAuth.getResult() == JOptionPane.OK_OPTION) 
						{
							result2 = newPasswordAuth.getPasswordChanged();
							if (result2)
								result = true;

							if (AppState.getInstance().getSessionId().getStatus().equalsIgnoreCase("FAILURE"))
							{
								SwingUtils.showInfoDialog(getFocusedScreen(), AppState.getInstance().current.getString("err.dlg.invalidAuthenticationErr.msg") + "\n\n[" + AppState.getInstance().getSessionId().getStatusDetails() + "]", AppState.getInstance().current.getString("err.dlg.invalidAuthenticationErr.title"), JOptionPane.ERROR_MESSAGE);
							} else if (AppState.getInstance().getSessionId().getStatus().equalsIgnoreCase("FAILURE_CONN"))
							{
								SwingUtils.showInfoDialog(getFocusedScreen(), Messages.getPrimaryLogger().getString("err.dlg.authenticationURLConnectionErr.msg") + "\n\n[" + AppState.getInstance().getSessionId().getStatusDetails() + "]", Messages.getPrimaryLogger().getString("err.dlg.authenticationURLConnectionErr.title"), JOptionPane.ERROR_MESSAGE);
							} else if (AppState.getInstance().getSessionId().getStatus().equalsIgnoreCase("FAILURE_PARSING_RESP"))
							{
								SwingUtils.showInfoDialog(getFocusedScreen(), Messages.getPrimaryLogger().getString("err.dlg.authenticationURLResponseErr.msg") + "\n\n[" + AppState.getInstance().getSessionId().getStatusDetails() + "]", Messages.getPrimaryLogger().getString("err.dlg.authenticationURLResponseErr.title"), JOptionPane.ERROR_MESSAGE);
							}
						} else 
						{
							if (Settings.getInstance().showToolbar || Settings.getInstance().fullscreenMode)
								System.exit(0);
							return false;
						}
					}
					// Setting tries to numTries makes the loop increment fail the test, so one
					// password-change round ends the login attempts.
					tries = numTries;
				} else if (AppState.getInstance().getSessionId().getStatus().equalsIgnoreCase("FAILURE"))
				{
					SwingUtils.showInfoDialog(getFocusedScreen(), AppState.getInstance().current.getString("err.dlg.invalidAuthenticationErr.msg") + "\n\n[" + AppState.getInstance().getSessionId().getStatusDetails() + "]", AppState.getInstance().current.getString("err.dlg.invalidAuthenticationErr.title"), JOptionPane.ERROR_MESSAGE);
				} else if (AppState.getInstance().getSessionId().getStatus().equalsIgnoreCase("FAILURE_CONN"))
				{
					SwingUtils.showInfoDialog(getFocusedScreen(), Messages.getPrimaryLogger().getString("err.dlg.authenticationURLConnectionErr.msg") + "\n\n[" + AppState.getInstance().getSessionId().getStatusDetails() + "]", Messages.getPrimaryLogger().getString("err.dlg.authenticationURLConnectionErr.title"), JOptionPane.ERROR_MESSAGE);
				} else if (AppState.getInstance().getSessionId().getStatus().equalsIgnoreCase("FAILURE_PARSING_RESP"))
				{
					SwingUtils.showInfoDialog(getFocusedScreen(), Messages.getPrimaryLogger().getString("err.dlg.authenticationURLResponseErr.msg") + "\n\n[" + AppState.getInstance().getSessionId().getStatusDetails() + "]", Messages.getPrimaryLogger().getString("err.dlg.authenticationURLResponseErr.title"), JOptionPane.ERROR_MESSAGE);
				}
			}
			else if (auth.getResult() != 2)
			{
				if (Settings.getInstance().showToolbar || Settings.getInstance().fullscreenMode)
					System.exit(0);
				return false;
			} else
			{
				//password change requested from the login dialog
				PasswordChangeDialog newPasswordAuth = new PasswordChangeDialog(true, 0);
				boolean result2 = false;

				for (int tries2 = 0; !result2 && tries2 < numTries; tries2++)
				{
					newPasswordAuth.setVisible(true);
					if (newPasswordAuth.getResult() == JOptionPane.OK_OPTION)
					{
						result2 = newPasswordAuth.getPasswordChanged();
						if (result2)
							result = true;

						if (AppState.getInstance().getSessionId().getStatus().equalsIgnoreCase("FAILURE"))
						{
							SwingUtils.showInfoDialog(getFocusedScreen(), AppState.getInstance().current.getString("err.dlg.invalidAuthenticationErr.msg") + "\n\n[" + AppState.getInstance().getSessionId().getStatusDetails() + "]", AppState.getInstance().current.getString("err.dlg.invalidAuthenticationErr.title"), JOptionPane.ERROR_MESSAGE);
						} else if (AppState.getInstance().getSessionId().getStatus().equalsIgnoreCase("FAILURE_CONN"))
						{
							SwingUtils.showInfoDialog(getFocusedScreen(), Messages.getPrimaryLogger().getString("err.dlg.authenticationURLConnectionErr.msg") + "\n\n[" + AppState.getInstance().getSessionId().getStatusDetails() + "]", Messages.getPrimaryLogger().getString("err.dlg.authenticationURLConnectionErr.title"), JOptionPane.ERROR_MESSAGE);
						} else if (AppState.getInstance().getSessionId().getStatus().equalsIgnoreCase("FAILURE_PARSING_RESP"))
						{
							SwingUtils.showInfoDialog(getFocusedScreen(), Messages.getPrimaryLogger().getString("err.dlg.authenticationURLResponseErr.msg") + "\n\n[" + AppState.getInstance().getSessionId().getStatusDetails() + "]", Messages.getPrimaryLogger().getString("err.dlg.authenticationURLResponseErr.title"), JOptionPane.ERROR_MESSAGE);
						}
					} else
					{
						if (Settings.getInstance().showToolbar || Settings.getInstance().fullscreenMode)
							System.exit(0);
						return false;
					}
				}
				tries = numTries;
			}
		}

		// The five attempts ran out without success.
		if (!result && (Settings.getInstance().showToolbar || Settings.getInstance().fullscreenMode))
			System.exit(0);

		return result;
	}

	/**
	 * Called before any screens exist in startViewer, so getFocusedScreen returns null and that is
	 * the dialog owner. A failed load keeps the defaults. A successful load makes showToolbar
	 * imply detached screens, and a non-embedded viewer forces both on.
	 */
	private void checkUserSettings()
	{
		if (!ViewerSettings.getInstance().loadSettings()) 
		{
			//continue with default settings
			SwingUtils.showInfoDialog(getFocusedScreen(), AppState.getInstance().current.getString("err.dlg.unableToRetrieveUserSettings.msg"), AppState.getInstance().current.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
		} else {
			if (Settings.getInstance().showToolbar)
				ViewerSettings.getInstance().detachedScreens = true;
			
			if (!embedded)
			{
				Settings.getInstance().showToolbar = true;
				ViewerSettings.getInstance().detachedScreens = true;
			}
		}
	}

	/**
	 * Handles a repeat launch. When a viewer is running and the startup configuration changed, the
	 * viewer is shut down on the event thread and this thread polls every 250 ms until shutdown
	 * clears the singleton. The same three checks then choose between reusing the running viewer
	 * and building a new one with startViewer.
	 */
	public void newActivation()
	{
		AppLogger.getInstance().getLogConfig().log("ImageViewer.newActivation() - START");
		
		StartupConfigLoader argsLoader = new StartupConfigLoader(this);

		if (ViewerSettings.getSharedInstance() != null && Settings.peekInstance() != null && AppState.getCurrentInstance() != null && argsLoader.hasConfigChanged())
		{
			SwingUtils.runOnEventThread(new Runnable() 
			{
				public void run()
				{
					getViewerActions().exitViewer(getFocusedScreen(), false, true, true);
				}
			}, false);
			//Now wait for AppState and setting to be resetted
			while (getInstance() != null)
			{
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Registers this object again, because a finished shutdown has cleared the singleton.
		instance = this;
		
		if (ViewerSettings.getSharedInstance() != null && Settings.peekInstance() != null && AppState.getCurrentInstance() != null)
		{
			// When showCursor is set, the licence is checked again while holding the helper's
			// lock, after its pending check is cancelled.
			if (Settings.getInstance().showCursor && helperThread != null && helperThread.getLicenseChecker() != null)
			{
				synchronized(helperThread.getLock())
				{
					helperThread.cancelCheck();
					helperThread.getLicenseChecker().requestLicense();
				}
			}
			// With the "openNew" behaviour the user settings are saved and the process exits,
			// instead of reusing this viewer.
			if (ViewerSettings.getInstance().singleInstanceBehavior.equals("openNew"))
			{
				getViewerActions().confirmSaveUserSettings(ViewerSettings.getInstance().getDicomAnonymPolicy(), false, true, true, null);
				System.exit(0);
			}

			AppLogger.getInstance().getLogConfig().log("ImageViewer.newActivation().WAITINITSCANNING - START");
			//wait for initialization completed
			while (!AppState.getInstance().flagC || !AppState.getInstance().flagD)
				try	{ Thread.sleep(1000); } catch (InterruptedException e) { }
			AppLogger.getInstance().getLogConfig().log("ImageViewer.newActivation().WAITINITSCANNING - END");
			
			//clear filesets if active
			if (argsLoader.getBooleanParam("clearExistingFilesetsOnNewAct", Settings.getInstance().showScrollbars))
			{
				DebugLog.log(this, "Clearing existing filesets...");
				Settings.getInstance().clearAll();
			}
			if (argsLoader.getBooleanParam("clearExistingStudiesOnNewAct", Settings.getInstance().showMeasure))
			{
				DebugLog.log(this, "Clearing existing studies...");
				AppState.getInstance().flushPipeline();
			}

			//load startup argument list
			argsLoader.applyMinimalStartupParams();

			// The base URL and timeout are read again, because the minimal parameters may have
			// changed them.
			HttpFetch.setBaseUrl(applet.getDocumentBase());
			HttpFetch.setTimeoutMillis(Settings.getInstance().timeoutMs);

			//support for closing after activation
			if (ViewerSettings.getInstance().autoExitOnStartup)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
				    public void run()
				    {
				    	closeViewer();
				    }
				});
				AppLogger.getInstance().getLogConfig().log("ImageViewer.newActivation() - END (5)");
				return;
			}
			
			if (!DemoLicense.checkDemoLimit(this))
			{
				AppLogger.getInstance().getLogConfig().log("ImageViewer.newActivation() - END (6)");
				return;
			}
			runStartupActions();
			// flagD is cleared so loadStudy, loadSeries and the other loaders block while the new
			// activation's helper is being launched. The catch block below sets it back to true
			// if the launch throws.
			AppState.getInstance().flagD = false;
			if (Settings.getInstance().selectedItems.size() > 0 || Settings.getInstance().getItemCount() > 0 || Settings.getInstance().showOverlay || Settings.getInstance().calledAeTitle.length() > 0)
			{
				AppLogger.getInstance().getLogConfig().log("ImageViewer.newActivation().BKGHELPER_LAUNCH - START");
				try {
					ViewerStartupBackgroundHelper irh = new ViewerStartupBackgroundHelper(this);
					irh.start();
				} catch (Exception e) {
					e.printStackTrace();
					AppState.getInstance().flagD = true;
				}
				AppLogger.getInstance().getLogConfig().log("ImageViewer.newActivation().BKGHELPER_LAUNCH - END");
			}
			else
				AppState.getInstance().flagD = true;
		} else
		{
			// No running viewer is reusable, so either the autoExitOnStartup parameter closes the
			// viewer or a fresh startViewer runs.
			int result = JOptionPane.NO_OPTION;
	        String autoExitOnStartup = applet.getParameter("autoExitOnStartup");
	        if (autoExitOnStartup != null && autoExitOnStartup.equalsIgnoreCase("true"))
	        	result = JOptionPane.YES_OPTION;
	        if (result == JOptionPane.YES_OPTION)
	        {
	        	SwingUtils.runOnEventThread(new Runnable()
	        	{
	        		public void run()
	        	    {
						closeViewer();
	        	    }
	        	}, false);
				AppLogger.getInstance().getLogConfig().log("ImageViewer.newActivation() - END (1)");
				return;
	        }
	        
			SwingUtils.runOnEventThread(new Runnable()
			{
				public void run()
			    {
					// The string table is read from StringTable.properties in the install
					// directory. If it cannot be opened, a dialog is shown and startup is
					// abandoned.
					String imagesDir = RemotEye.getInstallDir();
					String stringTableFileNameProps = imagesDir + "StringTable.properties";
					
					AppletResourceLoader stringTable;
					File stringTableFile = new File(stringTableFileNameProps);
					try {
						String fileURI = stringTableFile.toURI().toURL().toString();
						stringTable = new AppletResourceLoader(applet, fileURI);
					} catch (Exception e) {
						SwingUtils.showInfoDialog(applet, "Unable to load the string table:\n" + e.getMessage(), "String table loading error", JOptionPane.ERROR_MESSAGE);
						AppLogger.getInstance().getLogConfig().log("ImageViewer.newActivation() - END (3)");
						return;
					}
					startViewer(stringTable);
			    }
			}, true);
		}
		AppLogger.getInstance().getLogConfig().log("ImageViewer.newActivation() - END");
	}
	
	/**
	 * Every failure is caught and printed, so startViewer goes on and sets flagC even when screens
	 * were not built.
	 */
	public void initViewer()
	{
		try {
			// Heavyweight tooltip popups can be drawn above heavyweight components.
			ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
			ToolTipManager.sharedInstance().setEnabled(ClientSettings.getInstance().isTooltipsEnabled());
			
			initScreens();
			findFrame = new StudyFindPanel(this, Messages.getPrimaryLogger().getString("findFrame.frameTitle"));
			if (ViewerSettings.getInstance().showFindFrameOnStartup)
				getViewerActions().showViewerFrame(getFocusedScreen());
			
			loadIcons();
		} catch (Throwable thr) {
			thr.printStackTrace();
		}       
	}
	
	/**
	 * Five SVG icons are sized to the large button size and placed in the CadMarker slots:
	 * CadAlgsOK is the primary finding icon, CadAlgsKO the default, CadAlgsWarn the secondary,
	 * CadFindingsOK the primary feature icon and CadFindingsWarn the default feature icon. A load
	 * failure leaves the remaining slots unchanged.
	 */
	protected void loadIcons() {
		try {
			Dimension d = new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize());
			SVGIcon algsOkIcon = SwingUtils.loadSvgIcon("CadAlgsOK.svg");
			algsOkIcon.setPreferredSize(d);
			SVGIcon algsKoWarnIcon = SwingUtils.loadSvgIcon("CadAlgsWarn.svg");
			algsKoWarnIcon.setPreferredSize(d);
			SVGIcon algsKoIcon = SwingUtils.loadSvgIcon("CadAlgsKO.svg");
			algsKoIcon.setPreferredSize(d);
			SVGIcon findingOkIcon = SwingUtils.loadSvgIcon("CadFindingsOK.svg");
			findingOkIcon.setPreferredSize(d);
			SVGIcon findingWarnsIcon = SwingUtils.loadSvgIcon("CadFindingsWarn.svg");
			findingWarnsIcon.setPreferredSize(d);
			
			CadMarker.setIconFindingPrimary(algsOkIcon);
			CadMarker.setIconFindingDefault(algsKoIcon);
			CadMarker.setIconFindingSecondary(algsKoWarnIcon);
			CadMarker.setIconFeaturePrimary(findingOkIcon);
			CadMarker.setIconFeatureDefault(findingWarnsIcon);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
    protected void runStartupActions() 
    {
        String actionsList = AppState.getInstance().getLabel();
        if (actionsList != null && actionsList.length() > 0) 
        {
            // The separator is the literal "_||_", with the pipes escaped for the regex. For
            // example, "a_||_b" runs a then b. Names with no registered action are skipped but
            // still logged as executed.
            String[] actions = actionsList.split("_\\|\\|_");
            for (int i=0; i<actions.length; i++) 
            {
            	AppLogger.getInstance().getLogConfig().logInfo("ImageViewer", "About to execute startup action [" + actions[i] + "]");
                KeyBinding k = getActionManager().getAction(actions[i]);
                if (k != null)
                	ActionManager2.performAction(k, getFocusedScreen(), "");
                AppLogger.getInstance().getLogConfig().logInfo("ImageViewer", "Startup action [" + actions[i] + "] executed.");
            }
        }
    }
    
	public StudyFindPanel getFindFrame() 
	{
		return findFrame;
	}

	public ArrayList<ViewerFrame> getScreens()
	{
		return screens;
	}

	/**
	 * Matches on getScreenIndex, unlike findScreenById.
	 */
	public ViewerFrame getScreenByNumber(int i) 
	{
		for (int k=0; k<screens.size(); k++)
		{
			if (((ViewerFrame)screens.get(k)).getScreenIndex() == i)
				return (ViewerFrame)screens.get(k);
		}
		return null;
	}

	/**
	 * Only main screens refresh their docked panels.
	 */
	public void repaintActiveScreens()
	{
		for (int i=0; i<screens.size(); i++)
			if (((ViewerFrame)screens.get(i)).isMainScreen())
				((ViewerFrame)screens.get(i)).refreshDockedPanels();
	}

	public void showFindDialog(ViewerFrame refScreen)
	{
		if (findFrame != null)
		{
			JDialog dlg = findFrame.showInDialog(refScreen);
			dlg.setVisible(true);
			dlg.requestFocus();
			// The dialog is centred after it has been made visible.
			SwingUtils.centerDialog(dlg);
		}
	}

	/**
	 * The dialog is disposed but findFrame is kept, so showFindDialog can open it again.
	 */
	public void hideFindDialog()
	{
		if (findFrame != null && findFrame.getDialog() != null)
		{
			findFrame.getDialog().dispose();
		}
	}

	public PeriodicRunner getImageLoader()
	{
		return imageLoader;
	}

	public Prefetcher getBackgroundLoader() 
	{
		return backgroundLoader;
	}

	public DicomLoader getStudyLoader() 
	{
		return studyLoader;
	}

	public ViewerSettingsListener getCache() 
	{
		return cache;
	}

	//Flush all studies from memory
	public void removeAllStudiesFromMemory()
	{
		AppLogger.getInstance().getLogConfig().log("ImageViewer.removeAllStudiesFromMemory() - START");

		if (AppState.getInstance() != null)
		{
			AppState.getInstance().getStore().getPrimaryQueue().clear();
			AppState.getInstance().getStore().getStoreQueue().clear();
			AppState.getInstance().getStore().getFindQueue().clear();
			AppState.getInstance().getStore().getMoveQueue().clear();
		}
		JAI.getDefaultInstance().getTileCache().flush();
		
		AppLogger.getInstance().getLogConfig().log("ImageViewer.removeAllStudiesFromMemory().GC() - START");
        Runtime.getRuntime().runFinalization();
		System.gc();

		AppLogger.getInstance().getLogConfig().log("ImageViewer.removeAllStudiesFromMemory().GC() - END");
		AppLogger.getInstance().getLogConfig().log("ImageViewer.removeAllStudiesFromMemory() - END");
	}
	
	/**
	 * The title is ignored, and the URL always goes to the external browser.
	 */
	public void openUrl(URL url, String title)
	{
		//show through external browser
		openInBrowser(url);
	}

	/**
	 * Opens the document inside the viewer's own browser panel on a main screen, unlike openUrl.
	 */
	public static void openDocument(URL url)
	{
		ViewerFrame sp = getInstance().getFocusedOrFirstScreen();
		String title = Messages.getPrimaryLogger().getString("document.tabTitle");
		getInstance().getViewerActions().openBrowserPanel(sp, url.toString(), "Document.svg", title, null);
	}
	    
    /**
     * Opens the specified web page in the user's default browser
     *
     * @param urlToOpen A web address (URL) of a web page
     */
    public static void openInBrowser(URL urlToOpen)
    {
    	String os = System.getProperty("os.name");

    	try {
    		// macOS uses "open", and Windows uses the url.dll protocol handler through a single
    		// command string that Runtime.exec splits on whitespace.
    		if (os.startsWith("Mac OS"))
    		{
    			Runtime.getRuntime().exec(new String[]{"open", urlToOpen.toString()});
    		} else if (os.startsWith("Windows"))
    		{
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + urlToOpen.toString());
			} else 
			{
		        // On other systems, each name is probed with "which" in order, and the first one
		        // that exits with 0 is used. When none is found, the exception below is caught and
		        // printed like every other failure, so the caller never sees an error.
		        String[] browsers = {"xdg-open", "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
		        String browser = null;
				for (int i = 0; i < browsers.length && browser == null; i++)
				{
					Process p = Runtime.getRuntime().exec(new String[]{"which", browsers[i]});
					int result = p.waitFor();
					if (result == 0)
					{
						browser = browsers[i];
					}
				}
		        if (browser == null)
				{
				    throw new Exception("Could not find web browser");
				} 
				else
				{
		        	Runtime.getRuntime().exec(new String[] {browser, urlToOpen.toString()});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Closes without waiting. keepAlive comes from isOverlayVisibleFlag, and the instance is not
	 * treated as new, so the twelve-hour age check applies.
	 */
	public void closeViewer()
	{
		shutdownViewer(false, ViewerSettings.getInstance().isOverlayVisibleFlag(), false);
	}
	
	public void configureButton(AbstractButton button, String textKey, String tooltipKey, Dimension size, String iconName, boolean zeroMargins, boolean transparent, Action action)
	{
		// setAction copies the action's text, tooltip and icon into the button, so it runs first
		// and the explicit keys and icon below override it.
		if (action != null)
			button.setAction(action);
		button.setFont(SwingUtils.defaultFont);
		if (textKey != null)
			button.setText(Messages.getPrimaryLogger().getString(textKey));
		if (tooltipKey != null)
			button.setToolTipText(Messages.getPrimaryLogger().getString(tooltipKey));
		if (size != null)
		{
			button.setPreferredSize(size);
			button.setSize(size);
		}
		if (zeroMargins)
			button.setMargin(new Insets(0, 0, 0, 0));
		// The transparent argument goes straight to setOpaque, so true makes the button opaque.
		button.setOpaque(transparent);
		if (iconName != null)
			button.setIcon(SwingUtils.loadScaledIcon(iconName, 1.0F));
	}

	public void configureLabel(JLabel label, String textKey, String tooltipKey, Dimension size, String iconName, boolean transparent)
	{
		label.setFont(SwingUtils.defaultFont);
		if (textKey != null)
			label.setText(Messages.getPrimaryLogger().getString(textKey));
		if (tooltipKey != null)
			label.setToolTipText(Messages.getPrimaryLogger().getString(tooltipKey));
		label.setOpaque(transparent);
		if (iconName != null)
			label.setIcon(SwingUtils.loadScaledIcon(iconName, 1.0F));
		// A size sets only the preferred size, with content aligned top-left. setSize is not
		// called for labels.
		if (size != null)
		{
			label.setPreferredSize(size);
			label.setHorizontalAlignment(JLabel.LEFT);
			label.setVerticalAlignment(JLabel.TOP);
		}
	}
	
	public void configurePanel(JPanel panel, String labelKey, Dimension size)
	{
		panel.setFont(SwingUtils.defaultFont);
		// A title key adds an etched raised border with a white highlight and a gray 142,142,142
		// shadow, titled with the localised text.
		if (labelKey != null)
			panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, Color.WHITE, new Color(142, 142, 142)), 
					Messages.getPrimaryLogger().getString(labelKey), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, SwingUtils.defaultFont));
		if (size != null)
		{
			panel.setPreferredSize(size);
			panel.setSize(size);
		}
	}

	/**
	 * Synchronized, like the other three load methods, so at most one waits or loads at a time.
	 * The caller blocks until both flags are true. The registry is searched first, then the local
	 * pipeline, and the load job's source follows where the study was found. doPrivileged runs the
	 * load with this code's permissions when it is called from page script. Exceptions from
	 * startLoadJob are ignored.
	 */
	public synchronized void loadStudy(final String studyIUI) 
	{
		Study2 foundStudy = null;
		boolean isFileSet = false;
		
		//wait for initialization completed
		while (!AppState.getInstance().flagC || !AppState.getInstance().flagD)
			try	{ Thread.sleep(1000); } catch (InterruptedException e) { }
		
		if (!DemoLicense.checkDemoLimit(this))
			return;
		
		//find required study in registry
		if (AppState.getInstance().getRegistry() != null) 
		{
			foundStudy = AppState.getInstance().getRegistry().findItemByName(studyIUI);
			// Set even when the registry lookup misses. The pipeline fallback below sets it back
			// to false.
			isFileSet = true;
		}
		//if not found, search in local pipeline
		if (foundStudy == null) 
		{
			foundStudy = AppState.getInstance().getPipeline().findStudy(studyIUI);
			isFileSet = false;
		}
			
		if (foundStudy != null) 
		{
			final Study2 study = foundStudy;
			final ImageViewer viewer = this;
			final boolean isFileSetFinal = isFileSet;
			AccessController.doPrivileged(new PrivilegedAction()
			{
				public Object run()
				{
					try {
						if (isFileSetFinal)
							getStudyManager().startLoadJob(((DicomRecord)study).getFileSet(), (DicomRecord)study, null, 0, "*", "LoadStudyFromJavascript", null, getFocusedScreen(), null);
						else
							getStudyManager().startLoadJob(AppState.getInstance().getPipeline(), (DicomRecord)study, null, 0, "*", "LoadStudyFromJavascript", null, getFocusedScreen(), null);
					} catch (Exception e) {
					}
					return null;
				}
			});
		} else 
			SwingUtils.showInfoDialog(getFocusedScreen(), AppState.getInstance().current.getString("err.dlg.studyNotFound.msg"), AppState.getInstance().current.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Same flow as loadStudy but for a series, except that startLoadJob errors are not caught
	 * here.
	 */
	public synchronized void loadSeries(final String seriesIUI) 
	{
		SeriesNode foundSeries = null;
		boolean isFileSet = false;
		
		//wait for initialization completed
		while (!AppState.getInstance().flagC || !AppState.getInstance().flagD)
			try	{ Thread.sleep(1000); } catch (InterruptedException e) { }
		
		if (!DemoLicense.checkDemoLimit(this))
			return;
		
		//find required series in registry
		if (AppState.getInstance().getRegistry() != null) 
		{
			foundSeries = AppState.getInstance().getRegistry().findSeriesByName(seriesIUI);
			isFileSet = true;
		}
		//if not found, search in local pipeline
		if (foundSeries == null) 
		{
			foundSeries = AppState.getInstance().getPipeline().findSeries(seriesIUI);
			isFileSet = false;
		}
			
		if (foundSeries != null) 
		{
			final SeriesNode series = foundSeries;
			final boolean isFileSetFinal = isFileSet;
			
			AccessController.doPrivileged(new PrivilegedAction()
			{
				public Object run()
				{
					if (isFileSetFinal)
						getStudyManager().startLoadJob(((DicomRecord)series).getFileSet(), (DicomRecord)series, null, 0, "*", "LoadSeriesFromJavascript", null, getFocusedScreen(), null);
					else
						getStudyManager().startLoadJob(AppState.getInstance().getPipeline(), (DicomRecord)series, null, 0, "*", "LoadSeriesFromJavascript", null, getFocusedScreen(), null);
					return null;
				}
			});
		} else 
			SwingUtils.showInfoDialog(getFocusedScreen(), AppState.getInstance().current.getString("err.dlg.seriesNotFound.msg"), AppState.getInstance().current.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Everything, including the wait for both flags, runs inside the privileged action. The
	 * location resolves against the document base, and the server is probed by opening a
	 * connection that is always closed again. Any failure shows a dialog and stops the load.
	 */
	public synchronized void loadDICOMFile(final String fileLocation) 
	{
		AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				//wait for initialization completed
				while (!AppState.getInstance().flagC || !AppState.getInstance().flagD)
					try	{ Thread.sleep(1000); } catch (InterruptedException e) { }
				if (!DemoLicense.checkDemoLimit(ImageViewer.this))
					return null;
				URL url = null;
				//find required file at remote location
				try {
					url = new URL(applet.getDocumentBase(), fileLocation);
				} catch (Exception e) {
					SwingUtils.showInfoDialog(getFocusedScreen(), AppState.getInstance().current.getString("err.dlg.urlFormatErr.msg"), AppState.getInstance().current.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
					return null;
				}
				//check if url exists on server
				ResourceConnection conn = null;
				try {
					conn = new ResourceConnection(url);
					conn.openWithTimeout(Settings.getInstance().timeoutMs);
				} catch (Exception e) { 
					e.printStackTrace();
					SwingUtils.showInfoDialog(getFocusedScreen(), Messages.getPrimaryLogger().getString("err.dlg.urlFileDoesNotExistErr.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
					return null;
				} finally {
					try {
						if (conn != null)
							conn.closeAll();
					} catch (Exception e) {
					}
				}
				//Load the file through the normal study loading engine with a single-file fileset
				ItemList dummyFileSet = new ItemList("Remote fileset");
				dummyFileSet.add(fileLocation, null);
				LoadOptions lo = new LoadOptions();
				//obtain active screen
				lo.setView(getFocusedScreen());
				LoadFileSetScanner ls = new LoadFileSetScanner(ImageViewer.this, lo, dummyFileSet, true, "LoadDICOMFileFromJavascript", true);
				//Register loader as a task
				getComponentManager().addTask(ls);
				//Starts loading
				ls.start();
				return null;
			}
		});
	}

	/**
	 * Clears filesets and studies under the same flags as activation. It then stores the label as
	 * calledAeTitle and the address through setLastError, and relaunches the background helper
	 * only for a non-empty label. flagD is cleared first, so other loaders wait until the launch
	 * is handled.
	 */
	public synchronized void loadNewTree(final String aetLabel, final String aetAddress) 
	{
		AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				//wait for initialization completed
				while (!AppState.getInstance().flagC || !AppState.getInstance().flagD)
					try	{ Thread.sleep(1000); } catch (InterruptedException e) { }
				
				if (!DemoLicense.checkDemoLimit(ImageViewer.this))
					return null;
				
				//clear filesets if active
				if (Settings.getInstance().showScrollbars)
				{
					DebugLog.log(ImageViewer.this, "Clearing existing filesets...");
					Settings.getInstance().clearAll();
				}
				if (Settings.getInstance().showMeasure)
				{
					DebugLog.log(ImageViewer.this, "Clearing existing studies...");
					AppState.getInstance().flushPipeline();
				}
				
				Settings.getInstance().calledAeTitle = aetLabel;
				Settings.getInstance().setLastError(aetAddress);
				AppState.getInstance().flagD = false;
				if (Settings.getInstance().calledAeTitle.length() > 0)
				{
					try {
						ViewerStartupBackgroundHelper irh = new ViewerStartupBackgroundHelper(ImageViewer.this);
						irh.start();
					} catch (Exception e) {
						e.printStackTrace();
						AppState.getInstance().flagD = true;
					}
				}
				else
					AppState.getInstance().flagD = true;
				return null;
			}
		});
	}
	
	@Override
	public void onActivity(IdleTimer timer) {
	}

	@Override
	public void onWarning(IdleTimer timer) {
	}

	/**
	 * With policy 1, user settings are saved before the viewer closes; any other value closes it
	 * directly.
	 */
	@Override
	public void onTimeout(IdleTimer timer) {
		if (ViewerSettings.getInstance().getDicomAnonymPolicy() == 1)
			getViewerActions().confirmSaveUserSettings(ViewerSettings.getInstance().getDicomAnonymPolicy(), false, false, false, null);
		closeViewer();
	}
}
