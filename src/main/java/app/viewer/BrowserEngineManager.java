/*
 * Owns the single embedded browser engine shared by all browser windows, along with weak lists of
 * open tabbed views and zoom listeners and a list of download entries. Windows open empty, and a
 * background thread then calls initEngine. On first use it builds the engine and wires the crash,
 * login, permission, media, plugin and zoom callbacks, then reports back through a BrowserEngine
 * listener that fills the window. Download events update the matching DownloadItem by a numeric
 * state code, and zoom changes fan out to the listeners. A permission is asked for once per URL
 * and type, then saved in client settings and reused.
 */
package app.viewer;

import com.teamdev.jxbrowser.VersionInfo;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.download.event.DownloadCanceled;
import com.teamdev.jxbrowser.download.event.DownloadFinished;
import com.teamdev.jxbrowser.download.event.DownloadInterrupted;
import com.teamdev.jxbrowser.download.event.DownloadPaused;
import com.teamdev.jxbrowser.download.event.DownloadUpdated;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.event.EngineClosed;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;
import com.teamdev.jxbrowser.media.MediaDevice;
import com.teamdev.jxbrowser.media.MediaDeviceType;
import com.teamdev.jxbrowser.media.callback.SelectMediaDeviceCallback;
import com.teamdev.jxbrowser.net.MimeType;
import com.teamdev.jxbrowser.net.callback.AuthenticateCallback;
import com.teamdev.jxbrowser.net.callback.BeforeUrlRequestCallback;
import com.teamdev.jxbrowser.permission.callback.RequestPermissionCallback;
import com.teamdev.jxbrowser.plugin.callback.AllowPluginCallback;
import com.teamdev.jxbrowser.ui.Progress;
import com.teamdev.jxbrowser.zoom.ZoomLevel;
import com.teamdev.jxbrowser.zoom.event.ZoomLevelChanged;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.RemotEye;

import java.awt.Desktop;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class BrowserEngineManager {
	/**
	 * Created lazily by getInstance. reset sets it back to null, so the next getInstance builds a
	 * fresh manager with no engine, views or downloads; reset does not close the old engine.
	 */
	private static BrowserEngineManager instance;
	
	/**
	 * Null until initEngine succeeds, and set back to null by closeEngine, including after a
	 * crash. A null engine makes the next initEngine build a new one.
	 */
	private Engine engine;
	
	private boolean initialized = false;
	
	/**
	 * Weak references let a closed window's panel be collected without unregistering it.
	 * findBrowserSession and notifyViews skip cleared entries but never remove them.
	 */
	private final ArrayList<WeakReference<TabbedBrowserPanel>> views = new ArrayList<>();

	/**
	 * Entries stay here until removeCompletedDownloads drops those in a finished, canceled or
	 * interrupted state.
	 */
	private ArrayList<DownloadItem> downloads = new ArrayList<>();
	
	/**
	 * Guarded by synchronizing on the list itself. Weak references let a listener be collected
	 * without a call to removeListener.
	 */
	private final ArrayList<WeakReference<ZoomChangeListener>> listeners = new ArrayList<>();
	
	public static void reset() {
		instance = null;
	}
	
	/**
	 * Prunes cleared references while copying live listeners under the lock. It returns null
	 * rather than an empty list when none are alive, so callers must check for null.
	 */
	protected ArrayList<ZoomChangeListener> getListeners(){
		ArrayList<ZoomChangeListener> cl = null;
		synchronized (listeners) {
			if (!listeners.isEmpty()) {
				Iterator<WeakReference<ZoomChangeListener>> it = listeners.iterator();
				while(it.hasNext()) {
					WeakReference<ZoomChangeListener> w = it.next();
					ZoomChangeListener p = w.get();
					if (p == null) {
						it.remove();
					} else {
						if (cl == null) {
							cl = new ArrayList<ZoomChangeListener>();
						}
						cl.add(p);
					}
				}
			}
		}
		return cl;
		
	}
	
	/**
	 * Adding the same listener twice stores two references, and each removeListener call takes
	 * away only one of them.
	 */
	public void addListener(ZoomChangeListener p) {
		synchronized (listeners) {
			listeners.add(new WeakReference<ZoomChangeListener>(p));
		}
	}
	
	/**
	 * Compares by equals and stops at the first match; cleared references met before the match are
	 * pruned on the way.
	 */
	public void removeListener(ZoomChangeListener p) {
		synchronized (listeners) {
			if (!listeners.isEmpty()) {
				Iterator<WeakReference<ZoomChangeListener>> it = listeners.iterator();
				while(it.hasNext()) {
					WeakReference<ZoomChangeListener> w = it.next();
					ZoomChangeListener l = w.get();
					if (l == null) {
						it.remove();
					} else {
						if (l.equals(p)) {
							it.remove();
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Works on the snapshot from getListeners, so callbacks run outside the lock and may add or
	 * remove listeners without disturbing this loop. A null snapshot means nothing is called.
	 */
	public void notifyZoomChanged(double zoom) {
		ArrayList<ZoomChangeListener> l = getListeners();
		for (int i = 0; l != null && i < l.size(); i++) {
			ZoomChangeListener p = l.get(i);
			p.zoomChanged(this, zoom);
		}
	}
	
	/**
	 * Paused (2) and in-progress (1) entries stay listed.
	 */
	public void removeCompletedDownloads() {
		Iterator<DownloadItem> it = downloads.iterator();
		while(it.hasNext()) {
			DownloadItem do1 = it.next();
			// 5 = finished, 4 = canceled, 3 = interrupted
			if (do1.getState() == 5 ||
					do1.getState() == 4 ||
						do1.getState() == 3) {
				it.remove();
			}
		}
	}
	
	public ArrayList<DownloadItem> getDownloads(){
		return downloads;
	}
	
	public void addDownload(DownloadItem di) {
		downloads.add(di);
	}
	
	/**
	 * Matches by reference identity with the engine's Download object. Returns the first hit, or
	 * null when the download was never registered through addDownload.
	 */
	public DownloadItem findDownload(Download d) {
		for (DownloadItem di : downloads) {
			if (di.getDownload() == d)
				return di;
		}
		return null;
	}
	
	/**
	 * Marks the entry complete with progress 100, posts an alert to every live view on the Swing
	 * thread, then opens the folder holding the file on the desktop.
	 */
	public void onDownloadFinished(DownloadFinished ev, String targetPath, Browser b) {
        DownloadItem di = findDownload(ev.download());
        if (di != null) {
        	di.setProgress(100);
        	di.setState(5);
        }
		SwingUtilities.invokeLater(()-> {
			notifyViews(String.format(Messages.getPrimaryLogger().getString("webBrowser.downloadFinished"), targetPath));			
		});
    	// Any failure here, such as no desktop support or a path without a parent folder, is only
    	// printed; the state change above has already been made.
    	try {
			File f = new File(targetPath);
			Desktop.getDesktop().open(f.getParentFile());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Each update marks the entry as in progress (state 1), even if it was paused before.
	 */
	public void onDownloadUpdated(DownloadUpdated ev, String targetPath, Browser b) {
        int prog = 0;
        Optional<Progress> p = ev.progress();
        Progress pp = p.orElse(null);
        // The int cast drops any fraction of the progress value; with no progress reported, prog
        // stays 0.
        if (pp != null)
        	prog = (int)pp.value();
        long speed = ev.currentSpeed();
        DownloadItem di = findDownload(ev.download());
        if (di != null) {
        	di.setState(1);
        	di.setProgress(prog);
        	di.setSpeed(speed);        	
        }
	}
	
	/**
	 * A download without a matching entry is ignored here, as in the paused and interrupted
	 * handlers.
	 */
	public void onDownloadCanceled(DownloadCanceled ev, String targetPath, Browser b) {
        DownloadItem di = findDownload(ev.download());
        if (di != null) {
        	di.setState(4);
        }
	}
	
	public void onDownloadPaused(DownloadPaused ev, String targetPath, Browser b) {
        DownloadItem di = findDownload(ev.download());
        if (di != null) {
        	di.setState(2);
        }
		
	}
	
	public void onDownloadInterrupted(DownloadInterrupted ev, String targetPath, Browser b) {
        DownloadItem di = findDownload(ev.download());
        if (di != null) {
        	di.setState(3);
        }
	}
	
	/**
	 * Returns at once with an empty panel. The listener's onReady later adds the tab for req on
	 * the Swing thread, or onFailed shows an error.
	 */
	public TabbedBrowserPanel openDialogView(ViewerFrame vf, BrowserConfig req) {
		TabbedBrowserPanel panel = BrowserEngineManager.getInstance().createEmptyView(vf, req);
		JDialog dlg = panel.createDialog(vf.getWindow(), req.getTitle(), null);
		dlg.setVisible(true);
		// The wait layer must exist before the thread starts, since onStart looks it up on this
		// dialog and does nothing when there is none.
		SwingUtils.wrapWithWaitLayer(dlg);
		DialogPreparationListener listener = new DialogPreparationListener(this, dlg, panel, req);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				BrowserEngineManager.this.initEngine(listener);
			}
		};
		// Engine creation runs off the Swing thread. initEngine is synchronized, so two windows
		// opened together build one engine, and the second simply gets onReady with it.
		Thread t = new Thread(task, "WebBrowserEnginePreparation");
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();		
		return panel;
	}
	
	/**
	 * Same flow as openDialogView, but in a top-level frame reported through a
	 * FramePreparationListener.
	 */
	public TabbedBrowserPanel openFrameView(ViewerFrame vf, BrowserConfig req) {
		TabbedBrowserPanel panel = BrowserEngineManager.getInstance().createEmptyView(vf, req);
		JFrame frame = panel.createFrame(req.getTitle(), null);
		frame.setVisible(true);
		SwingUtils.wrapWithWaitLayer(frame);
		FramePreparationListener listener = new FramePreparationListener(this, frame, panel, req);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				BrowserEngineManager.this.initEngine(listener);
			}
		};
		Thread t = new Thread(task, "WebBrowserEnginePreparation");
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();		
		return panel;
	}
	
	/**
	 * Unlike the open methods, adds the first tab for req right away and starts no engine
	 * preparation.
	 */
	public TabbedBrowserPanel createView(ViewerFrame vf, String url, BrowserConfig req) {
		TabbedBrowserPanel panel = new TabbedBrowserPanel(vf, this, req);
		panel.addTab(req);
		views.add(new WeakReference<TabbedBrowserPanel>(panel));
		return panel;
	}
	
	/**
	 * Wraps an existing Browser as the first tab of a new panel and registers the panel for
	 * lookups and alerts.
	 */
	public TabbedBrowserPanel createViewForBrowser(ViewerFrame vf, Browser b, BrowserConfig req) {
		TabbedBrowserPanel panel = new TabbedBrowserPanel(vf, this, req);
		panel.addTab(b, req);
		views.add(new WeakReference<TabbedBrowserPanel>(panel));
		return panel;
	}
	
	/**
	 * Registers the panel without any tab; the open methods fill it once the engine is ready.
	 */
	public TabbedBrowserPanel createEmptyView(ViewerFrame vf, BrowserConfig req) {
		TabbedBrowserPanel panel = new TabbedBrowserPanel(vf, this, req);
		views.add(new WeakReference<TabbedBrowserPanel>(panel));
		return panel;
	}
	
	/**
	 * Returns the tab showing b from the first live view that has one, or null.
	 * handlePermissionRequest uses the result as the owner of its dialog.
	 */
	public WebBrowserPanel findBrowserSession(Browser b) {
		Iterator<WeakReference<TabbedBrowserPanel>> it = views.iterator();
		while(it.hasNext()) {
			WeakReference<TabbedBrowserPanel> wr = it.next();
			TabbedBrowserPanel tp = wr.get();
			if (tp != null) {
				WebBrowserPanel w1 = tp.findTab(b);
				if (w1 != null)
					return w1;
			}
		}
		return null;
	}
	
	/**
	 * Synchronized so concurrent first calls cannot create two managers.
	 */
	public synchronized static BrowserEngineManager getInstance() {
		if (instance == null) {
			instance = new BrowserEngineManager();
		}
		return instance;
	}

	/**
	 * False when there is no engine, or when the engine reports no browsers.
	 */
	public boolean hasOpenBrowsers() {
		if (engine == null)
			return false;
		if (engine.browsers() == null || engine.browsers().isEmpty())
			return false;
		return true;
	}
	
	/**
	 * Must run once for each new engine, right after Engine.newInstance, because an engine rebuilt
	 * after closeEngine needs these callbacks set again; initEngine does this.
	 */
	private void registerEngineHandlers() {
		engine.on(EngineCrashed.class, ev -> onEngineCrashed(ev));
		engine.on(EngineClosed.class, ev -> onEngineClosed(ev));
		engine.plugins().set(AllowPluginCallback.class, (params) -> allowPlugin(params));
		engine.network().set(AuthenticateCallback.class, (params, action) -> authenticate(params, action));
		engine.network().set(BeforeUrlRequestCallback.class, (params) -> beforeUrlRequest(params));
		engine.zoomLevels().on(ZoomLevelChanged.class, ev-> onZoomLevelChanged(ev));
		engine.permissions().set(RequestPermissionCallback.class, (params, action) ->
	        handlePermissionRequest(params, action));
		engine.mediaDevices().set(SelectMediaDeviceCallback.class, (params) ->
			selectMediaDevice(params));

	}
	
	/**
	 * The field is cleared even when close throws, so a later initEngine always builds a new
	 * engine rather than reusing a broken one.
	 */
	public void closeEngine() {
		try {
			if (engine != null && !engine.isClosed()) {
				engine.close();
				
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		this.engine = null;		
	}
	
	/**
	 * Calls onStart, builds the engine only if none exists, then reports onReady with the existing
	 * or new engine. Any throwable, from a bad rendering mode name to a failed engine start,
	 * closes what was built and reports onFailed. The method then returns null.
	 */
	public synchronized Engine initEngine(BrowserEngine listener){
		if (listener != null) {
			listener.onStart();
		}
		try {
			if (this.engine == null) {
				// The profile directory is keyed by an MD5 hex of the code base URL text, so each
				// code base gets its own browser data folder under the user's home.
				String user = "";
				URL ccb = RemotEye.getInstance().getCodeBase();
				if (ccb != null) {
					user = ccb.toString();
				}
				String md5 = CryptoUtil.md5Hex(user);
				File dir1 = new File(System.getProperty("user.home") + "/.RemotEye/" +
						"BrowserUserData_" + md5); 
				if (!dir1.exists())
					dir1.mkdirs();
				System.out.println("JxBrowser version: " + VersionInfo.version());
				System.out.println("JxBrowser's Chromium version: " + VersionInfo.chromiumVersion());
				// RenderingMode.valueOf throws for any name that is not an enum constant, and that
				// exception lands in the catch below.
				EngineOptions.Builder eob = EngineOptions.newBuilder(RenderingMode.valueOf(ClientSettings.getInstance().getJxBrowserRendMode())).
						userDataDir(Paths.get(dir1.getAbsolutePath()));
				eob.licenseKey("YOUR_JXBROWSER_LICENSE_KEY");
				// The engine treats origins listed here as secure, so plain http pages from them
				// can use features Chromium limits to secure contexts.
				ArrayList<String> secureOrigins = new ArrayList<String>();
				// The footer text is parsed as a URI only when transcription is enabled and the
				// text is not empty.
				if (ViewerSettings.getInstance().enableTranscribe && 
						Settings.getInstance().footerText.length() > 0) {
					try {
						URI u = new URI(Settings.getInstance().footerText);
						String scheme = u.getScheme();
						String origin = scheme + "://"+ u.getHost();
						int port = u.getPort();
						if (port > 0)
							origin += ":"+ u.getPort();
						if (!secureOrigins.contains(origin))
							secureOrigins.add(origin);							
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Same derivation for the header text when the report view is enabled. The
				// contains check keeps a single entry when both texts share an origin.
				if (ViewerSettings.getInstance().enableViewReport && 
						Settings.getInstance().headerText.length() > 0) {
					try {
						URI u = new URI(Settings.getInstance().headerText);
						String scheme = u.getScheme();
						String origin = scheme + "://"+ u.getHost();
						int port = u.getPort();
						if (port > 0)
							origin += ":"+ u.getPort();
						if (!secureOrigins.contains(origin))
							secureOrigins.add(origin);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
				if (!secureOrigins.isEmpty()) {
					String[] sx = new String[secureOrigins.size()];
					secureOrigins.toArray(sx);
					eob.treatInsecureOriginAsSecure(sx);
				}
				this.engine = Engine.newInstance(eob.build());
				registerEngineHandlers();
			}
			// Reached both after a first build and when the engine already exists, so every
			// caller's listener gets onReady.
			if (listener != null) {
				listener.onReady(this.engine);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			this.closeEngine();
			if (listener != null) {
				listener.onFailed();
			}
		}
		return this.engine;
	}
	
	public boolean isReady() {
		return initialized;
	}
	
	/**
	 * Only drops the engine; open views are not told. The next initEngine call starts a fresh
	 * engine and registers new handlers.
	 */
	private void onEngineCrashed(EngineCrashed event) {
        // Handle engine crash event.
		System.out.println("*** Detected a CRASH of the embedded web browser engine.");
		closeEngine();
    }
	
	private void onEngineClosed(EngineClosed event) {
        // Handle engine closed event.
    }

    private AllowPluginCallback.Response allowPlugin(AllowPluginCallback.Params params) {
    	if (params.plugin().mimeTypes().contains(MimeType.of("application/pdf"))) {
    			return AllowPluginCallback.Response.allow();
    	}
        return AllowPluginCallback.Response.allow();
    }

    /**
     * Blocks the calling thread until the login dialog closes, since the arrays are read right
     * after the call with the wait flag set. One-element arrays carry the entered values out of
     * the anonymous Runnable, which cannot assign captured locals.
     */
    private void authenticate(AuthenticateCallback.Params params,
    		AuthenticateCallback.Action action) {
    	String[] user = new String[1];
    	String[] pswd = new String[1];
    	SwingUtils.runOnEventThread(new Runnable() {
    		public void run() {
    			String title = "";
    			String message = "";
    			HashMap<String, String> m = SwingUtils.showLoginDialog(ImageViewer.getInstance().getFocusedOrFirstScreen(), 
    					title, message);
    			if (m != null) {
    				user[0] = m.get("username");
    				pswd[0] = m.get("password");
    			}			
    		}
    	}, true);
    	// A dismissed dialog (null map) or a missing field cancels the request instead of sending
    	// partial credentials.
    	if (user[0] != null && pswd[0] != null)
    		action.authenticate(user[0], pswd[0]);
    	else
    		action.cancel();
    }

    /**
     * A stored PermissionEntry for this URL and permission type number decides without asking.
     * Otherwise the user is asked, and the answer is stored with action 0 for allow or 1 for deny,
     * so a later identical request is answered from settings.
     */
    private void handlePermissionRequest(RequestPermissionCallback.Params params,
                                         RequestPermissionCallback.Action action) {
        WebBrowserPanel view = findBrowserSession(params.frame().browser());
        String[] options = {Messages.getPrimaryLogger().getString("permission.allow"), Messages.getPrimaryLogger().getString("permission.deny")};
        // Holder array so the Swing-thread Runnable can hand back the chosen option.
        Object[] result = new Object[] {null};
        PermissionEntry pe = null;
        pe = ClientSettings.getInstance().getWebBrowserSettings().findPermission(params.url(), 
        		 params.permissionType().getNumber());
        if (pe == null) {
        	switch(params.permissionType()) {
        		case AUDIO_CAPTURE:
        			SwingUtils.runOnEventThread(new Runnable() {
    		    		public void run() {
    		    			String message = String.format(Messages.getPrimaryLogger().getString("webBrowser.permissions.audioCaptureReq"), params.url()); 
    		        		result[0] = SwingUtils.showOptionsDialog(view, message, Messages.getPrimaryLogger().getString("msg.dlg.generic.title"), options);
    		    		}
    		    	}, true);
        			// Identity comparison with the allow label; any other reply, including null,
        			// stores a deny entry.
        			if (result[0] == options[0]) {
        				pe = new PermissionEntry(params.url(), params.permissionType().getNumber(), 0);
        				ClientSettings.getInstance().getWebBrowserSettings().addPermission(pe);
        				saveSettings();
        			} else {
        				pe = new PermissionEntry(params.url(), params.permissionType().getNumber(), 1);
        				ClientSettings.getInstance().getWebBrowserSettings().addPermission(pe);
        				saveSettings();
        			}        			
        			break;
        		// Same as the audio capture case apart from the message text.
        		case VIDEO_CAPTURE:
        			SwingUtils.runOnEventThread(new Runnable() {
    		    		public void run() {
    		    			String message = String.format(Messages.getPrimaryLogger().getString("webBrowser.permissions.videoCaptureReq"), params.url()); 
    		        		result[0] = SwingUtils.showOptionsDialog(view, message, Messages.getPrimaryLogger().getString("msg.dlg.generic.title"), options);
    		    		}
    		    	}, true);
        			if (result[0] == options[0]) {
        				pe = new PermissionEntry(params.url(), params.permissionType().getNumber(), 0);
        				ClientSettings.getInstance().getWebBrowserSettings().addPermission(pe);
        				saveSettings();
        			} else {
        				pe = new PermissionEntry(params.url(), params.permissionType().getNumber(), 1);
        				ClientSettings.getInstance().getWebBrowserSettings().addPermission(pe);
        				saveSettings();;
        			}  
        			break;
        		// For other permission types, the message names the type by its protobuf enum
        		// value name and full name.
        		default:
        			SwingUtils.runOnEventThread(new Runnable() {
    		    		public void run() {
    		    			String message = String.format(Messages.getPrimaryLogger().getString("webBrowser.permissions.otherReq"), params.url(),
    		    					params.permissionType().getValueDescriptor().getName() + " - "+params.permissionType().getValueDescriptor().getFullName()); 
    		        		result[0] = SwingUtils.showOptionsDialog(view, message, Messages.getPrimaryLogger().getString("msg.dlg.generic.title"), options);
    		    		}
    		    	}, true);
        			if (result[0] == options[0]) {
        				pe = new PermissionEntry(params.url(), params.permissionType().getNumber(), 0);
        				ClientSettings.getInstance().getWebBrowserSettings().addPermission(pe);
        				saveSettings();
        			} else {
        				pe = new PermissionEntry(params.url(), params.permissionType().getNumber(), 1);
        				ClientSettings.getInstance().getWebBrowserSettings().addPermission(pe);
        				saveSettings();
        			}
        			break;
        	}
        }
        // Only action 0 grants; any other stored action denies.
        if (pe != null) {
        	if (pe.getAction() == 0)
        		action.grant();
        	else
        		action.deny();
        } else {
        	action.deny();
        }
    }
    /**
     * A failed save is only printed. The entry was already added to the settings object, and the
     * current request is still decided from it.
     */
    private void saveSettings() {
    	try {
			ClientSettings.getInstance().saveDefault();
		} catch (Throwable t) {
			t.printStackTrace();
		}
    }
    /**
     * Lets every request proceed unchanged.
     */
    private BeforeUrlRequestCallback.Response beforeUrlRequest(BeforeUrlRequestCallback.Params params) {
        return BeforeUrlRequestCallback.Response.proceed();
    }

    /**
     * Picks the first device whose name matches the saved default for the requested type.
     * Otherwise it falls back to the first listed device.
     */
    private SelectMediaDeviceCallback.Response selectMediaDevice(
            SelectMediaDeviceCallback.Params params) {
    	PermissionSet settings = ClientSettings.getInstance().getWebBrowserSettings();
    	for (MediaDevice md : params.mediaDevices()) {
    		if (params.mediaDeviceType() == MediaDeviceType.AUDIO_DEVICE && 
    				ObjectUtil.equalsNullSafe(md.name(), settings.getDefaultAudioDevice())) {
    			return SelectMediaDeviceCallback.Response.select(md);
    		}
    		if (params.mediaDeviceType() == MediaDeviceType.VIDEO_DEVICE &&
    				ObjectUtil.equalsNullSafe(md.name(), settings.getDefaultVideoDevice())) {
    			return SelectMediaDeviceCallback.Response.select(md);
    		}
    	}
    	return SelectMediaDeviceCallback.Response.select(params.mediaDevices().get(0));
    }
    
    /**
     * Forwards only the new level's value to the zoom listeners.
     */
    private void onZoomLevelChanged(ZoomLevelChanged ev) {
        // Handle zoom level changed event.
        ZoomLevel zl = ev.level();
        String host = ev.host();
        notifyZoomChanged(zl.value());
    }
    
    /**
     * Calls showAlert on every live view; onDownloadFinished invokes it on the Swing thread.
     */
    public void notifyViews(String msg) {
    	Iterator<WeakReference<TabbedBrowserPanel>> it = views.iterator();
		while(it.hasNext()) {
			WeakReference<TabbedBrowserPanel> wr = it.next();
			TabbedBrowserPanel tp = wr.get();
			if (tp != null) {
				tp.showAlert(msg);
			}
		}
    }
}
