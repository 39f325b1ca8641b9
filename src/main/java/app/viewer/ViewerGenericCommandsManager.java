/*
 * Gathers viewer-wide commands called from frames and menus: freeing memory and cache, exiting
 * with an optional prompt to save user settings, opening dialogs, help and web views, building
 * tiling and MPR popup menus, switching toolbar modes, and dispatching custom URLs. Custom URLs
 * first pass through resolveUrlPlaceholders, which fills tokens from the session and from the
 * selected image's dataset. handleUrl then runs a named action, fetches a server reply and shows
 * it through handleCustomUrlResponse, or opens the page. exitViewer relies on
 * confirmSaveUserSettings, and a 0 result from it stops the shutdown. Many methods read shared
 * singletons rather than state of their own, and fillPriorsMenu queries studies on its calling
 * thread before handing the lists to a Runnable on the event thread.
 */
package app.viewer;

import com.jidesoft.swing.JideSplitButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.MprDisplayPanel;
import it.drarivo.imageviewer.display.MprPanel;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.display.WebBrowserPanel;
import it.drarivo.imageviewer.frames.AboutDialog;
import it.drarivo.imageviewer.widgets.SizeGridPane;

import java.awt.Component;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.media.jai.JAI;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewerGenericCommandsManager {
    
    /**
     * Viewer that owns the screens, dialogs, action manager and shutdown used by the commands
     * below; it is set once by the constructor and never replaced.
     */
    private ImageViewer viewer = null;
    
    public ViewerGenericCommandsManager(ImageViewer viewer) {
        this.viewer = viewer;
    }
    
    /**
     * Does nothing when AppState has no instance; otherwise it stops loading, empties every store
     * queue, flushes the JAI tile cache and asks the JVM to finalize and collect.
     */
    public void releaseMemory() {
        if(AppState.getInstance() != null) {
            // Workers are stopped and the four queues cleared while holding the primary queue's
            // lock, so other code that synchronizes on that queue never sees a half-cleared store.
            synchronized (AppState.getInstance().getStore().getPrimaryQueue()) {
                DicomLoader.getInstance().stopWorkers();
                AppState.getInstance().getStore().getPrimaryQueue().clear();
                AppState.getInstance().getStore().getFindQueue().clear();
                AppState.getInstance().getStore().getStoreQueue().clear();
                AppState.getInstance().getStore().getMoveQueue().clear();
            }
            // Flushing the JAI tile cache drops cached image tiles before the garbage collection
            // request, so their memory can be reclaimed in the same pass.
            JAI.getDefaultInstance().getTileCache().flush();
            Runtime.getRuntime().runFinalization();
            System.gc();
        }
    }
    
    public void bringAllViewerFramesOnTop() {
        AppLogger.getInstance().getLogConfig().info("ViewerGenericCommandsManager.bringAllViewerFramesOnTop() - START");
        // Each screen is cast to ViewerFrame and brought to the front in list order, so the last
        // screen in the list ends up topmost.
        ArrayList screens = viewer.getScreens();
        for(int i=0; i<screens.size(); i++) {
            ((ViewerFrame)screens.get(i)).bringToFront();
        }
        AppLogger.getInstance().getLogConfig().info("ViewerGenericCommandsManager.bringAllViewerFramesOnTop() - END");
    }
    
    /**
     * Deletes cache subfolders whose names parse as integers below 16 and leaves every other entry
     * in place; nothing happens if the cache folder does not exist.
     */
    public void cleanStaleCache() {
        String cachePath = ClientSettings.getInstance().getLocalStoragePrefs().getCacheFolderPath();
        File cacheDir = new File(cachePath);
        if(cacheDir.exists()) {
            File[] children = FileUtils.listEntries(cacheDir, false, false, true);
            ArrayList<File> dirs2purge = new ArrayList<File>();
            for(File c : children) {
                String dirName = c.getName();
                try {
                    // Names such as "07" parse to 7 and are purged, "16" or "20" are kept, and
                    // "-3" parses to a negative value and is purged; non-numeric names throw and
                    // are skipped by the catch.
                    int d = Integer.parseInt(dirName);
                    if(d < 16) dirs2purge.add(c);
                } catch(NumberFormatException nfe) {
                    // skip this child
                }
            }
            // Matching folders are collected first and deleted afterwards, so the deletion never
            // runs while the children array is still being scanned.
            for(File p : dirs2purge) {
                FileUtils.deleteRecursively(p, true);
            }
            // The data dictionary connection is made only after the purge and only when the cache
            // folder existed.
            Messages.getDataDictionary().connect();
        }
    }
    
    /**
     * vw is not used here; the prompt is owned by all viewer screens because no owner component is
     * passed.
     */
    public boolean exitViewer(ViewerFrame vw, boolean exitViewer, boolean updateServices, boolean updateServicesFrameOpened) {
        // The prompt offers cancel and "don't ask again" and shows save errors, using the current
        // anonymisation policy to decide whether to ask, save silently or skip saving.
        int result = confirmSaveUserSettings(ViewerSettings.getInstance().getDicomAnonymPolicy(), 
        true, true,
        true, null);
        // Only an explicit cancel (0) blocks the exit; saved (1), save error (2) and not saved (3)
        // all proceed to shutdown.
        if(result == 0) {
            /** operation cancelled, can't exit */ 
            return false;
        }
        viewer.shutdownViewer(exitViewer, updateServices, updateServicesFrameOpened);
        return true;
    }
    
    public void showViewerFrame(ViewerFrame vw) {
        // When the configured index matches no visible frame, the focused screen is used, so the
        // find dialog always gets some owner even if the index is stale.
        if(ClientSettings.getInstance().getFindWinDevIndex() == -1 /** last active frame */) {
            viewer.showFindDialog(vw);
        } else {
            // is there an *active/visible* viewer frame with that number/index ?
            ViewerFrame vv = viewer.getScreenByNumber(ClientSettings.getInstance().getFindWinDevIndex());
            if(vv == null) {
                // otherwise the focused one
                vv = viewer.getFocusedScreen();
            }
            viewer.showFindDialog(vv);
        }
    }
    
    public void openInfoDialog(ViewerFrame vw) {
        SettingsDialog ifd = new SettingsDialog(viewer, vw);
        ifd.setVisible(true);
    }
    
    public void openDetailFrame(ViewerFrame vw) {
        // The dialog is owned by the calling frame's window, so it opens over that screen rather
        // than over the main one.
        AboutDialog df = new AboutDialog(viewer, vw.getWindow());
        df.setVisible(true);
    }
    
    /**
     * Local client settings are saved first, whatever the policy (except 2); the user settings are
     * then saved, asked about or skipped according to the policy and the server state.
     */
    public int confirmSaveUserSettings(int currentDmPolicy, 
            boolean cancelEnabled,
            boolean doNotSaveEnabled,
            boolean showErrors,
            Component eh /** used instead of the viewer screens as dialog owner */
            ) {
        // returns: 0, operation cancelled ... 
        // 1, saved ... 
        // 2, error while saving
        // 3, not saved
        int result = 3;
        // Returns 3 at once, before even the local client settings are saved.
        if(currentDmPolicy == 2) {
            // policy 2: nothing is saved and nothing is asked
            return result;
        }
        try {
            // A failure here only shows an error; result is left untouched, so a later successful
            // user-settings save still returns 1.
            ClientSettings.getInstance().saveDefault();
        } catch(Exception e) {
            e.printStackTrace();
            if(showErrors) {
                // eh, when given, owns the dialog; otherwise the same message is shown over all
                // viewer screens.
                if(eh != null) {
                    SwingUtils.showInfoDialog(eh, 
                        Messages.getPrimaryLogger().getMessage("err.dlg.unableToStoreLocalUserSettings.msg"), 
                        Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 
                        JOptionPane.ERROR_MESSAGE);
                } else {
                    SwingUtils.showInfoOnAll(viewer.getScreens(),
                        Messages.getPrimaryLogger().getMessage("err.dlg.unableToStoreLocalUserSettings.msg"), 
                        Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 
                        JOptionPane.ERROR_MESSAGE);
                }
            }
            // go on and try to save the user settings anyway
        }
        // user settings are stored only with a server url or when the viewer is not activated
        if(ViewerSettings.serverUrl.length() > 0 || !ImageViewer.getInstance().isActivated()) {
            // With policy 3 the user is asked; any other policy that reaches this point saves
            // without asking.
            if(currentDmPolicy == 3) {
                // ask user about saving it ... 
                String saveCap = Messages.getPrimaryLogger().getMessage("export.userSettings.saveCaption");
                String dontSaveCap = Messages.getPrimaryLogger().getMessage("export.userSettings.dontSaveCaption");
                String cancelCap = Messages.getPrimaryLogger().getMessage("export.userSettings.cancelExitCaption");
                SwingUtils.CheckBoxAction dontAskAnymore = new SwingUtils.CheckBoxAction(Messages.getPrimaryLogger().getMessage("msg.dontAskAgain"));

                // Save and don't save are always offered; for example cancelEnabled true and
                // doNotSaveEnabled false give 3 choices: save, don't save, cancel.
                int choices = 2 + ((cancelEnabled) ? 1 : 0) + ((doNotSaveEnabled) ? 1 : 0);
                Object[] captions = new Object[choices];
                int i = 0;
                captions[i++] = saveCap;
                captions[i++] = dontSaveCap;
                if(cancelEnabled) captions[i++] = cancelCap;
                // The checkbox is placed among the options so its state can be read after the
                // dialog closes, whichever button was pressed.
                if(doNotSaveEnabled) captions[i++] = dontAskAnymore;
                Object selVal = null;
                if(eh != null) {
                    selVal = SwingUtils.showOptionsDialog(eh, 
                        Messages.getPrimaryLogger().getMessage("msg.dlg.storeUserSettings.msg"), 
                        Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), 
                        captions);
                } else {
                    selVal = SwingUtils.showOptionsOnAll(viewer.getScreens(),
                        Messages.getPrimaryLogger().getMessage("msg.dlg.storeUserSettings.msg"), 
                        Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), 
                        captions);
                }
                // Choices are matched by reference against the exact caption objects put into the
                // array; a dialog closed with none of them leaves result at 3.
                if(selVal == saveCap) {
                    // Ticking "don't ask again" with save switches the policy to 1, so later calls
                    // save silently through the else-branch below.
                    if(dontAskAnymore.isSelected()) {
                        // always save from now on
                        ViewerSettings.getInstance().setDicomAnonymPolicy(1);
                    }
                    // saveSettings reports failure by returning false, which maps to result 2 and
                    // an error dialog when showErrors is set.
                    if(ViewerSettings.getInstance().saveSettings()) {
                        result = 1;
                    } else {
                        result = 2;
                        if(showErrors) {
                            if(eh != null) {
                                SwingUtils.showInfoDialog(eh, 
                                    Messages.getPrimaryLogger().getMessage("err.dlg.unableToStoreUserSettings.msg"), 
                                    Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 
                                    JOptionPane.ERROR_MESSAGE);
                            } else {
                                SwingUtils.showInfoOnAll(viewer.getScreens(),
                                    Messages.getPrimaryLogger().getMessage("err.dlg.unableToStoreUserSettings.msg"), 
                                    Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 
                                    JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                } else if(selVal == dontSaveCap) {
                    // Settings are reloaded before the new policy is stored, so only the policy
                    // change is written and any unsaved local edits are discarded.
                    if(dontAskAnymore.isSelected()) {
                        // re-load settings (eliminates possible local changes before saving it ...)
                        ViewerSettings.getInstance().loadSettings();
                        // now save the new policy
                        ViewerSettings.getInstance().setDicomAnonymPolicy(2);
                        // After this, policy 2 makes later calls return 3 at the top without
                        // asking; result stays 3 either way.
                        ViewerSettings.getInstance().saveSettings();
                    }
                    result = 3;
                } else if(selVal == cancelCap) {
                    result = 0;
                }
            } else if(ViewerSettings.getInstance().saveSettings()) {
                result = 1;
            } else {
                result = 2;
                if(showErrors) {
                    if(eh != null) {
                        SwingUtils.showInfoDialog(eh, 
                            Messages.getPrimaryLogger().getMessage("err.dlg.unableToStoreUserSettings.msg"), 
                            Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 
                            JOptionPane.ERROR_MESSAGE);
                    } else {
                        SwingUtils.showInfoOnAll(viewer.getScreens(),
                            Messages.getPrimaryLogger().getMessage("err.dlg.unableToStoreUserSettings.msg"), 
                            Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
        return result;
    }
    
    public void openOnlineHelp(ViewerFrame vw) {
        try {
            // The manual path is resolved against the HTTP base URL, so a relative path becomes a
            // page on the same server; errors are only printed.
            URL url = new URL(HttpFetch.getBaseUrl(), Settings.getInstance().getUserManualPath());
            viewer.openUrl(url, "RemotEye Online Help");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds the popup from scratch: a series tiling grid with an auto-set entry, then an image
     * tiling grid, each under a bold caption.
     */
    public void buildSeriesTilingMenu(JPopupMenu pmnu, DisplayItem item) {
        // The tiling panel may be null; then the image grid below is built without a current size.
        MultiImagePanel mip = item.getTilingPanel(false);
        pmnu.removeAll();

        JLabel seriesTilingCaption = new JLabel();
        seriesTilingCaption.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        seriesTilingCaption.setFont(SwingUtils.defaultFont);
        seriesTilingCaption.setText("<html><strong>" + 
            Messages.getPrimaryLogger().getMessage("display.seriesTilingCaption") 
            + "</strong><br/></html>");
        pmnu.add(seriesTilingCaption);

        SizeGridPane pnlSeriesTiling = new SizeGridPane(item.getSeriesItems());
        pnlSeriesTiling.buildLayout();
        pnlSeriesTiling.setOwnerMenu(pmnu);
        // Both grids share the same change-mode action; the action prefix set next is what tells a
        // series choice from an image choice.
        pnlSeriesTiling.setAction(item.getActions().getAction("displayChangeMode"));
        pnlSeriesTiling.setActionPrefix("seriesTiling");
        // Preselects the grid at the item's current series rows and columns so the open menu shows
        // the layout in use.
        pnlSeriesTiling.setCurrentSize(item.getSeriesRows(), item.getSeriesColumns());
        pmnu.add(pnlSeriesTiling);
        pmnu.add(new JSeparator());
        JMenuItem menuItem2 = new JMenuItem();
        menuItem2.setAction(item.getActions().getAction("displayAutoSetSeTiling"));
        pmnu.add(menuItem2);
        pmnu.add(new JSeparator());

        JLabel imageTilingCaption = new JLabel();
        imageTilingCaption.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        imageTilingCaption.setFont(SwingUtils.defaultFont);
        imageTilingCaption.setText("<html><strong>" + 
            Messages.getPrimaryLogger().getMessage("display.imageTilingCaption") 
            + "</strong><br/></html>");
        pmnu.add(imageTilingCaption);

        SizeGridPane pnlImageTiling = new SizeGridPane(item.getImageItems());
        pnlImageTiling.buildLayout();
        pnlImageTiling.setOwnerMenu(pmnu);
        pnlImageTiling.setAction(item.getActions().getAction("displayChangeMode"));
        pnlImageTiling.setActionPrefix("imageTiling");
        // Image rows and columns come from the tiling panel, not from the item, so they are only
        // known when that panel exists.
        if(mip != null) pnlImageTiling.setCurrentSize(mip.getRows(), mip.getColumns());
        pmnu.add(pnlImageTiling);
    }
    
    /**
     * Adds three 3D layouts only when the 3D MPR view is enabled, then the three 2D layouts in all
     * cases.
     */
    public void buildMprModeMenu(JPopupMenu pmnu, MprPanel disp) {
        if(ClientSettings.getInstance().isMpr3dViewEnabled()) {
            JMenuItem menuItemChangeMPRModeTo2x2With3D = new JMenuItem();
            menuItemChangeMPRModeTo2x2With3D.setAction(disp.getActions().getAction("displayChangeMPRModeTo2x2With3D"));
            ((SVGIcon)menuItemChangeMPRModeTo2x2With3D.getIcon()).setPreferredSize(new Dimension(SwingUtils.getDialogIconSize(), SwingUtils.getDialogIconSize()));
            menuItemChangeMPRModeTo2x2With3D.putClientProperty("MenuItem.shadowWidth", SwingUtils.getDialogIconSize() + 8);
            pmnu.add(menuItemChangeMPRModeTo2x2With3D);
            JMenuItem menuItemChangeMPRModeTo4x1With3D = new JMenuItem();
            menuItemChangeMPRModeTo4x1With3D.setAction(disp.getActions().getAction("displayChangeMPRModeTo4x1With3D"));
            ((SVGIcon)menuItemChangeMPRModeTo4x1With3D.getIcon()).setPreferredSize(new Dimension(SwingUtils.getDialogIconSize(), SwingUtils.getDialogIconSize()));
            menuItemChangeMPRModeTo4x1With3D.putClientProperty("MenuItem.shadowWidth", SwingUtils.getDialogIconSize() + 8);
            pmnu.add(menuItemChangeMPRModeTo4x1With3D);
            JMenuItem menuItemChangeMPRModeTo1x4With3D = new JMenuItem();
            menuItemChangeMPRModeTo1x4With3D.setAction(disp.getActions().getAction("displayChangeMPRModeTo1x4With3D"));
            ((SVGIcon)menuItemChangeMPRModeTo1x4With3D.getIcon()).setPreferredSize(new Dimension(SwingUtils.getDialogIconSize(), SwingUtils.getDialogIconSize()));
            menuItemChangeMPRModeTo1x4With3D.putClientProperty("MenuItem.shadowWidth", SwingUtils.getDialogIconSize() + 8);
            pmnu.add(menuItemChangeMPRModeTo1x4With3D);
        }
        // These three 2D layouts come after the optional 3D ones, so the 3D entries, when present,
        // head the menu.
        JMenuItem menuItemChangeMPRModeTo2x2Without3D = new JMenuItem();
        menuItemChangeMPRModeTo2x2Without3D.setAction(disp.getActions().getAction("displayChangeMPRModeTo2x2Without3D"));
        ((SVGIcon)menuItemChangeMPRModeTo2x2Without3D.getIcon()).setPreferredSize(new Dimension(SwingUtils.getDialogIconSize(), SwingUtils.getDialogIconSize()));
        menuItemChangeMPRModeTo2x2Without3D.putClientProperty("MenuItem.shadowWidth", SwingUtils.getDialogIconSize() + 8);
        pmnu.add(menuItemChangeMPRModeTo2x2Without3D);
        JMenuItem menuItemChangeMPRModeTo3x1Without3D = new JMenuItem();
        menuItemChangeMPRModeTo3x1Without3D.setAction(disp.getActions().getAction("displayChangeMPRModeTo3x1Without3D"));
        ((SVGIcon)menuItemChangeMPRModeTo3x1Without3D.getIcon()).setPreferredSize(new Dimension(SwingUtils.getDialogIconSize(), SwingUtils.getDialogIconSize()));
        menuItemChangeMPRModeTo3x1Without3D.putClientProperty("MenuItem.shadowWidth", SwingUtils.getDialogIconSize() + 8);
        pmnu.add(menuItemChangeMPRModeTo3x1Without3D);
        JMenuItem menuItemChangeMPRModeTo1x3Without3D = new JMenuItem();
        menuItemChangeMPRModeTo1x3Without3D.setAction(disp.getActions().getAction("displayChangeMPRModeTo1x3Without3D"));
        ((SVGIcon)menuItemChangeMPRModeTo1x3Without3D.getIcon()).setPreferredSize(new Dimension(SwingUtils.getDialogIconSize(), SwingUtils.getDialogIconSize()));
        menuItemChangeMPRModeTo1x3Without3D.putClientProperty("MenuItem.shadowWidth", SwingUtils.getDialogIconSize() + 8);
        pmnu.add(menuItemChangeMPRModeTo1x3Without3D);
    }
    
    /**
     * Only main screens are switched; other screens keep their toolbar mode.
     */
    public void setAllViewersDefaultMode() {
        Iterator iter = ImageViewer.getInstance().getScreens().iterator();
        while(iter.hasNext()) {
            ViewerFrame vscr = (ViewerFrame) iter.next();
            if(vscr.isMainScreen()) {
                setViewerDefaultMode(vscr);
            }
        }
    }
    
    public void setAllViewersAltMode() {
        Iterator iter = ImageViewer.getInstance().getScreens().iterator();
        while(iter.hasNext()) {
            ViewerFrame vscr = (ViewerFrame) iter.next();
            if(vscr.isMainScreen()) {
                setViewerAltMode(vscr);
            }
        }
    }
    
    /**
     * The toolbar is switched only if it differs, but the shared viewerMode setting is written
     * each time, so the last screen handled decides it.
     */
    public void setViewerDefaultMode(ViewerFrame vscr) {
        if(vscr.getToolbar().getMode() != 0) {
            vscr.getToolbar().setMode(0);
        }
        ViewerSettings.getInstance().viewerMode = 0;
    }
    
    /**
     * Same as setViewerDefaultMode with mode 1 in place of 0.
     */
    public void setViewerAltMode(ViewerFrame vscr) {
        if(vscr.getToolbar().getMode() != 1) {
            vscr.getToolbar().setMode(1);
        }
        ViewerSettings.getInstance().viewerMode = 1;
    }
    
    /**
     * The check uses the display manager's selected panel; vscr only owns the warning shown when
     * the answer is true and showErrorIfTrue is set.
     */
    public boolean rejectIfMprView(ViewerFrame vscr, boolean showErrorIfTrue) {
        if(ImageViewer.getInstance().getDisplayManager().getSelectedPanel() instanceof MprDisplayPanel) {
            if(showErrorIfTrue) {
                SwingUtils.showInfoDialog(vscr, 
                    Messages.getPrimaryLogger().getMessage("warn.dlg.opNotAvailOnMPRView.msg"), 
                    Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"),  
                    JOptionPane.WARNING_MESSAGE);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Embeds a page into the frame's image panel as a closeable report panel with no toolbar, menu
     * or navigation bar; placeholders in the URL are resolved first.
     */
    public void openBrowserPanel(ViewerFrame vscr, String url, String caption, String tname, KeyBinding ownerAction) {
        BrowserConfig config = new BrowserConfig();
        config.setUrl(resolveUrlPlaceholders(url));
        config.setAction(ownerAction);
        config.setEnabled(true);
        config.setTitle(tname);
        config.setCaption(caption);
        config.setToolbarVisible(false);
        config.setMenuVisible(false);
        config.setNavigationVisible(false);
        config.setCloseable(true);
        WebBrowserPanel bp = new WebBrowserPanel(viewer, vscr.getImagePanel(), config);
        vscr.getImagePanel().addReportPanel(bp, true);
    }
    
    /**
     * Same setup as openWebViewSecondary, but the browser engine opens it as a dialog view instead
     * of a frame view.
     */
    public void openWebView(ViewerFrame vscr, String u, KeyBinding act) {
        u = resolveUrlPlaceholders(u);
        String sname = "RemotEye Viewer v10.0.2 - Web view";
        BrowserConfig conf = new BrowserConfig();
        conf.setAction(act);
        conf.setUrl(u);
        conf.setEnabled(true);
        conf.setTitle(sname);
        BrowserEngineManager.getInstance().openDialogView(vscr, conf);
    }
    
    /**
     * Same setup as openWebView, but the browser engine opens it as a frame view instead of a
     * dialog view.
     */
    public void openWebViewSecondary(ViewerFrame vscr, String u, KeyBinding act) {
        u = resolveUrlPlaceholders(u);
        String sname = "RemotEye Viewer v10.0.2 - Web view";
        BrowserConfig conf = new BrowserConfig();
        conf.setAction(act);
        conf.setUrl(u);
        conf.setEnabled(true);
        conf.setTitle(sname);
        BrowserEngineManager.getInstance().openFrameView(vscr, conf);
    }
    
    public void handleUrl(ViewerFrame vscr, String sourceUrl, boolean resultFromServer) {
        // Placeholders are resolved before the scheme test, so a placeholder cannot change which
        // branch is taken unless it supplies the prefix itself.
        String url = resolveUrlPlaceholders(sourceUrl);
        if(url.toLowerCase().startsWith("viewer://")) {
            String actionId = url.substring("viewer://".length());
            KeyBinding act = viewer.getActionManager().getAction(actionId);
            if(act != null) ActionManager2.performAction(act, vscr, "");
        } else if(url.toLowerCase().startsWith("viewerscreen://")) {
            String actionId = url.substring("viewerscreen://".length());
            // This branch looks the action up through ImageViewer.getInstance() rather than the
            // viewer field.
            KeyBinding act = ImageViewer.getInstance().getActionManager().getAction(actionId);
            if(act != null) ActionManager2.performAction(act, vscr, "");
        } else {
            if(resultFromServer) {
                // A server call is expected to answer with the CustomURLResponse XML; its status
                // and message decide the dialog shown.
                byte[] resultBuf = HttpFetch.fetchBytes(url);
                handleCustomUrlResponse(vscr, resultBuf, true);
            } else {
                try {
                    // new URL(base, url) keeps an absolute url as is and resolves a relative one
                    // against the HTTP base URL; failures are only printed.
                    URL fullUrl = new URL(HttpFetch.getBaseUrl(), url);
                    String sname = "Custom Web Page - RemotEye Viewer";
                    viewer.openUrl(fullUrl, sname);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Replaces session tokens and DICOM tag tokens in the URL; tags come from the selected image
     * or, while a single study is still loading, from that study's first dataset.
     */
    public String resolveUrlPlaceholders(String url) {
        // handle placeholders
        DicomImage cim = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
        DicomObject dataset = null;
        if(cim != null) dataset = cim.getDataset();
        if(dataset == null) {
            // it can happen to have just a single study preparing to show its still loading images
            // in this case take the first *partially* available dataset if exists
            dataset = null;
            // The fallback is used only when exactly one study is queued, since with several there
            // is no single study to pick.
            if(AppState.getInstance().getStore().getPrimaryQueue().size() == 1) {
                Study st = AppState.getInstance().getStore().getPrimaryQueue().getItem(0);
                // if possible, take a valid info file
                dataset = st.getFirstValidInfo();
                if(dataset == null) dataset = st.getFirstImageInfo();
            }
        }
        try {
            // Auth token and client session id are URL-encoded as UTF-8 before substitution, so
            // any reserved characters in them cannot break the query string.
            url = StringUtils.replaceAll(url, "_AUTHTOKEN_", URLEncoder.encode(AppState.getInstance().getSessionId().getAuthToken(),"UTF-8"));
            url = StringUtils.replaceAll(url, "_CLISESSID_", URLEncoder.encode(AppState.getInstance().getSessionId().getCliSessionId(),"UTF-8"));

            // handle DICOM tags: defaults
            String s_patientId = "";
            String s_pidIssuer = "";
            String s_studyUid = "";
            String s_accessionNumber = "";
            String s_seriesUid = "";
            String s_sopInstUid = "";
            String s_frameNum = "";
            String s_callingAe = "";
            String s_calledAe = "";
            
            // Tag values are filled only when there is a selected image; with the queued-study
            // fallback but no selected image, every tag token is replaced by an empty string.
            if(cim != null && dataset != null) {
                s_patientId = dataset.getPatientIdCached();
                s_pidIssuer = dataset.getIssuerOfPatientIdCached();
                s_studyUid = dataset.getStudyUidCached();
                s_accessionNumber = dataset.getAccessionNumberCached();
                s_seriesUid = dataset.getSeriesUidCached();
                s_sopInstUid = dataset.getSopInstanceUidCached();
                // The frame number is 1-based: an image index of 0 becomes "1".
                s_frameNum = "" + (cim.getIndex() + 1);
                s_callingAe = dataset.getReferencedUid();
                s_calledAe = dataset.getReferencedPath();
            }
            
            // Patient id, issuer and accession number go through URLEncoder, so a patient id "A B"
            // becomes "A+B"; the UID, frame and AE values below are inserted as they are.
            url = StringUtils.replaceAll(url, "_PATIENTID_", URLEncoder.encode(s_patientId,"UTF-8"));
            url = StringUtils.replaceAll(url, "_ISSUEROFPATIENTID_", URLEncoder.encode(s_pidIssuer,"UTF-8"));

            url = StringUtils.replaceAll(url, "_STUDYUID_", s_studyUid);
            url = StringUtils.replaceAll(url, "_ACCNUM_", URLEncoder.encode(s_accessionNumber,"UTF-8"));

            url = StringUtils.replaceAll(url, "_SERIESUID_", s_seriesUid);
            url = StringUtils.replaceAll(url, "_SOPINSTUID_", s_sopInstUid);
            url = StringUtils.replaceAll(url, "_FRAMENUM_", s_frameNum);
            url = StringUtils.replaceAll(url, "_CALLINGAE_", s_callingAe);
            url = StringUtils.replaceAll(url, "_CALLEDAE_", s_calledAe);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }
    
    /**
     * Returns true only when the bytes hold exactly one CustomURLResponse element with a non-null
     * status; empty input, a parse failure or a missing element returns false and shows an error
     * if showErrors is set.
     */
    private boolean handleCustomUrlResponse(ViewerFrame vscr, byte[] resultBuf, boolean showErrors) {
        if(resultBuf != null && resultBuf.length != 0) {
            try {
                // try to decode: "<CustomURLResponse>"
                //                  <ResponseStatus>SUCCESS/WARNING/ERROR</ResponseStatus>
                //                  <ResponseMessageText>message text</ResponseMessageText>
                //                  <ResponseMessageTitle>message dlg title</ResponseMessageTitle>
                //                "</CustomURLResponse>"
                ByteArrayInputStream bizin1 = new ByteArrayInputStream(resultBuf);
                org.w3c.dom.Document doc = XmlUtils.createDocumentBuilder().parse(bizin1);
                NodeList nl = doc.getElementsByTagName("CustomURLResponse");
                if(nl.getLength() == 1) {
                    Node respNode = nl.item(0);
                    String status = XmlUtils.getChildText(respNode, "ResponseStatus", ""); 
                    String msg = XmlUtils.getChildText(respNode, "ResponseMessageText", ""); 
                    String msgCaption = XmlUtils.getChildText(respNode, "ResponseMessageTitle", ""); 
                    if(status != null) {
                        // An unrecognised status keeps the information icon, so only "WARNING" and
                        // "ERROR" (any case) change it.
                        int iStatus = JOptionPane.INFORMATION_MESSAGE;
                        if(status.equalsIgnoreCase("SUCCESS")) iStatus = JOptionPane.INFORMATION_MESSAGE;
                        else if(status.equalsIgnoreCase("WARNING")) iStatus = JOptionPane.WARNING_MESSAGE;
                        else if(status.equalsIgnoreCase("ERROR")) iStatus = JOptionPane.ERROR_MESSAGE;
                        // An empty message shows nothing but still counts as success.
                        if(msg.length() > 0) {
                            SwingUtils.showInfoDialog(vscr, msg, msgCaption, iStatus);
                        }
                        return true;
                    } else {
                        if(showErrors) {
                            SwingUtils.showInfoDialog(vscr, 
                                    Messages.getPrimaryLogger().getMessage("err.dlg.customURLCallErr.msg"), 
                                    Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"),
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        return false;
                    }
                } else {
                    if(showErrors) {
                        SwingUtils.showInfoDialog(vscr, 
                                Messages.getPrimaryLogger().getMessage("err.dlg.customURLCallErr.msg"), 
                                Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                    return false;
                }
            } catch(Exception e) {
                e.printStackTrace();
                if(showErrors) {
                    SwingUtils.showInfoDialog(vscr, 
                            Messages.getPrimaryLogger().getMessage("err.dlg.customURLCallErr.msg"), 
                            Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"),
                            JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
        } else {
            if(showErrors) {
                SwingUtils.showInfoDialog(vscr, 
                        Messages.getPrimaryLogger().getMessage("err.dlg.customURLCallErr.msg"), 
                        Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"),
                        JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
    }

    /**
     * Gathers the selected image's patient studies, split into prior and later studies relative
     * to the current one, then builds the split button's menu on the event thread.
     * Runs on the "PriorsQueryThread" started by KeyBinding.
     */
    public void fillPriorsMenu(JideSplitButton splitButton, JLabel label, SVGIcon icon, ViewerFrame viewerFrame, AbstractButton button)
    {
        // Results are declared before the try so the finally block can hand them to the menu
        // builder even after an early return or an exception.
        ArrayList studies = new ArrayList();
        ArrayList priorStudies = new ArrayList();
        ArrayList laterStudies = new ArrayList();
        DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
        DicomObject dataset = null;
        DicomTree studyTree = null;

        try
        {
            if (image == null || image.getDataset() == null)
            {
                // Returning here still runs the finally block, which builds the menu with empty
                // lists and a null study tree.
                return;
            }

            dataset = image.getDataset();
            String currentStudyUid = dataset.getStudyUidCached();
            // Date and time are joined into one string and compared as text: "20200105-093000"
            // sorts before "20210310-120000", so the first is prior to the second.
            String currentStudyDateTime = DateValue.formatDate(dataset.getStudyDateCached(), 0)
                    + "-"
                    + TimeElement.formatTime(dataset.getStudyTimeCached());
            // The patient record is built from the selected image and matched against patients
            // already loaded locally.
            Patient patient = dataset.createPatientRecord((DicomTree) null);
            Patient localPatient = AppState.getInstance().getPipeline()
                    .findEqualPatient(patient);
            // The same comparator, descending, orders both the local list and the queried list so
            // either source gives the same menu order.
            RecordComparator comparator = new RecordComparator();
            comparator.setSortMode(2);
            comparator.setAscending(false);

            if (localPatient != null)
            {
                studies.clear();
                // Local studies are a first result; they are replaced below if the server query
                // returns any studies.
                studies.addAll(localPatient.sortedChildren(true, comparator));
            }

            // An exception from the query skips the splitting below, but the finally block still
            // runs with whatever lists were filled.
            studyTree = SeriesRetrieveJob.queryPatient(patient);
            Vector queriedStudies = studyTree.getEntries("STUDY");

            if (queriedStudies != null && !queriedStudies.isEmpty())
            {
                // A non-empty query result replaces the local list entirely rather than merging
                // with it.
                Collections.sort(queriedStudies, comparator);
                studies.clear();
                studies.addAll(queriedStudies);
            }

            if (studies != null)
            {
                for (int i = 0; i < studies.size(); ++i)
                {
                    Study2 study = (Study2) studies.get(i);
                    String studyDateTime = DateValue.formatDate(
                            study.getStudyDate(), 0)
                            + "-"
                            + TimeElement.formatTime(study.getStudyTime());

                    // The current study is left out by UID; a study with exactly the same
                    // date-time goes to the later list.
                    if (!study.getStudyInstanceUid().equals(currentStudyUid))
                    {
                        if (studyDateTime.compareTo(currentStudyDateTime) < 0)
                        {
                            priorStudies.add(study);
                        }
                        else
                        {
                            laterStudies.add(study);
                        }
                    }
                }
            }
        }
        finally
        {
            // The builder runs on the event thread without waiting, so this method returns as soon
            // as it is queued.
            Runnable menuBuilder = new PriorStudiesMenuBuilder(viewer, splitButton, label, icon, viewerFrame,
                    button, priorStudies, studyTree, laterStudies);
            SwingUtils.runOnEventThread(menuBuilder, false);
        }
    }

}
