/*
 * Entry point of the viewer, usable as an applet inside a host (embedded) or as a stand-alone
 * program started by main. In stand-alone mode the settings come from a JNLP-style XML file:
 * loadJnlp reads codebase, instanceName and serverName from the jnlp element and collects the
 * argument children of application-desc, which parseParameters turns into a name-to-value table
 * that getParameter serves in place of applet parameters. init loads the string table from the
 * install directory and builds and starts the ImageViewer on the Swing event thread. Later
 * launches arrive through the install4j startupPerformed callback, which reloads the file and
 * tells the existing viewer about the new activation. getCodeBase and getDocumentBase are computed
 * lazily, falling back to a deployment properties file and to the class's own location.
 */
package it.drarivo.imageviewer;

import app.viewer.AppletResourceLoader;
import app.viewer.AppLogger;
import app.viewer.BrowserEngine;
import app.viewer.BrowserEngineManager;

import app.viewer.Platform;
import app.viewer.SwingUtils;
import app.viewer.XmlUtils;

import com.install4j.api.launcher.StartupNotification;

import java.io.File;
import java.io.FileInputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: RemotEye</p>
 * <p>Description: This class is the main entry point of the RemotEye Dicom Viewer.</p>
 */
public class RemotEye extends JApplet implements StartupNotification.Listener
{
    /**
     * Counts init calls over the life of the process; being static, it is shared by every
     * instance.
     */
    static private int initCount = 0 ;
    /**
     * When false, start and stop skip the JApplet calls, destroy exits the JVM, and getParameter
     * reads the parsed argument table instead of applet parameters.
     */
    private boolean    embedded  = false ;
    private boolean    enabled   = true ;
    /**
     * Set from the JNLP codebase by loadJnlp, filled lazily by getCodeBase, and cleared in
     * startupPerformed so it is computed again.
     */
    private URL        codeBase = null ;
    private URL        documentBase = null ;
    private String     serverName = "" ;
    private String     instanceName = "" ;
    private ImageViewer viewer = null ;
    private AppletResourceLoader stringTable=null ;
    /**
     * Created on the first parseParameters call; while null, getParameter returns null in
     * stand-alone mode.
     */
    private Hashtable    parameters=null ;
    /**
     * Becomes true once a JNLP file parses without error, and is passed to the viewer in init and
     * startupPerformed.
     */
    private boolean      activated = false ;
    private static RemotEye  instance = null ;

    public RemotEye()
    {
        super() ;
        // The most recently constructed instance is the one getInstance returns; before any
        // construction it returns null.
        RemotEye.instance = this ;
    }

    public static RemotEye getInstance () {
        return RemotEye.instance ;
    }

    public void setActivated (boolean activate) {
        activated = activate ;
    }

    public void setEmbedded (boolean isEmbedded) {
        embedded = isEmbedded ;
    }

    public void setViewerEnabled (boolean isEnabled) {
        enabled = isEnabled ;
    }

    public boolean isActivated ()
    {
        return activated ;
    }

    /**
     * Returns false when there is not exactly one jnlp element, no application-desc child, or no
     * argument elements. The codebase, instanceName and serverName attributes are applied before
     * the last two checks, so they change even when false is returned; main and startupPerformed
     * ignore the result.
     */
    private boolean loadJnlp (Document jnlp)
    {
        boolean ret=true ;
        Vector args = new Vector() ;
        NodeList list = jnlp.getElementsByTagName("jnlp") ;
        if (list.getLength() != 1) return false ;
        Node jnlpNode = list.item(0) ;

        String s = "" ;
        // When the attribute is empty, codeBase is left as it was, so getCodeBase later uses its
        // other sources.
        String codebaseStr = XmlUtils.getAttributeText(jnlpNode, "codebase", s) ;
        if (!codebaseStr.isEmpty()) {
            if (!codebaseStr.endsWith("/")) {
                codebaseStr += "/" ;
            }
            System.out.println("  > codebase: " + codebaseStr) ;
            try {
                codeBase = new URL(codebaseStr) ;
            } catch (Exception ex) {
                ex.printStackTrace() ;
                codeBase = null ;
            }
        } else {
            System.out.println("  > codebase: " + codebaseStr) ;
        }
        instanceName = XmlUtils.getAttributeText(jnlpNode, "instanceName", s) ;
        serverName = XmlUtils.getAttributeText(jnlpNode, "serverName", s) ;


        Node applicationDesc = XmlUtils.findChild(jnlpNode, "application-desc") ;
        if (applicationDesc == null) return false ;
        list = applicationDesc.getChildNodes() ;
        Node    child ;
        // Only direct children named argument are taken, in document order, and their text becomes
        // the name=value strings given to parseParameters.
        for (int ii=0 ; ii<list.getLength() ; ii++) {
            child = list.item(ii) ;
            if (child.getNodeName().equals("argument")) {
                args.addElement(XmlUtils.getChildTextValue(child)) ;
            }
        }
        if (args.size()>0) {
            String arg[] = new String[args.size()] ;
            args.toArray(arg) ;
            parseParameters(arg) ;
            ret=true ;
        } else {
            ret=false ;
        }
        return ret ;
    }

    /**
     * Removes every leading and every trailing double quote separately, so the quotes need not be
     * balanced: the text ""x" becomes x.
     */
    public static String stripQuotes (String s) {
        String quote = "\"";
        while (s.startsWith (quote)) s = s.substring (1);
        while (s.endsWith (quote)) s = s.substring (0, s.length () - 1);
        return s;
    }

    /**
     * Replaces the whole table on each call. Each argument is split at its first = and both sides
     * are trimmed: "zoom = 2" gives zoom and 2, "a=b=c" gives a and "b=c", and "key=" gives an
     * empty value. Arguments with no = or starting with = are skipped, and a repeated name keeps
     * its last value.
     */
    public void parseParameters (String args[])
    {
        int    ix ;
        String name,value ;

        if (parameters==null) {
            parameters=new Hashtable() ;
        }
        parameters.clear() ;
        for (int ii=0 ; ii<args.length ; ii++) {
            ix = args[ii].indexOf('=') ;
            if (ix>0) {
                name = args[ii].substring(0,ix).trim() ;
                ix++ ;
                if (ix<args[ii].length()) {
                    value = args[ii].substring(ix).trim() ;
                    parameters.put(name,value) ;
                } else {
                    parameters.put(name,"") ;
                }
            }
        }
    }

    public void init ()
    {
        initCount++ ;
        // In stand-alone mode this reads the parsed arguments, so autoExitOnStartup=true makes
        // init return before creating the viewer and without calling JApplet.init; initCount has
        // already been incremented.
        String s = getParameter("autoExitOnStartup") ;
        if ((s!=null)&&(s.equalsIgnoreCase("true"))) {
            return ;
        }

        // The viewer is built through invokeAndWait so Swing components are created on the event
        // thread and init continues only after that work ends; the one-element array lets the
        // anonymous Runnable report failure back to this thread.
        final RemotEye  applet=this ;
        final boolean[] error={false} ;

        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run () {
                    // getInstallDir returns an empty prefix when not running from the viewer jar,
                    // in which case the file name is taken relative to the working directory.
                    String s = getInstallDir() ;
                    String stringTableUrl = s+"StringTable.properties" ;
                    File f = new File(stringTableUrl) ;
                    try {
                        String url = f.toURI().toURL().toString() ;
                        stringTable = new AppletResourceLoader(applet, url) ;
                    } catch (Exception e) {
                        SwingUtils.showInfoDialog(applet,
                            "Unable to load the string table:\n" +
                            e.getMessage(),
                            "String table loading error",
                            JOptionPane.ERROR_MESSAGE) ;
                        // Flagging the error and returning skips creating the viewer; the calling
                        // thread then exits the process with status 1.
                        error[0]=true ;
                        return ;
                    }
                    viewer = new ImageViewer(applet) ;
                    viewer.embedded = embedded ;
                    viewer.setActivated(isActivated()) ;
                    viewer.startViewer(stringTable) ;
                }
            });
            if (error[0]) {
                // This exit happens in embedded mode too. An exception from invokeAndWait itself
                // is only printed, and JApplet.init still runs.
                System.exit(1) ;
            }
        } catch (Exception e) {
            e.printStackTrace() ;
        }
        super.init() ;
    }

    /**
     * The garbage collection request runs in both modes; the JApplet lifecycle method is called
     * only when embedded.
     */
    public void start ()
    {
        AppLogger.getInstance().getLogConfig().log("RemotEye.start().GC() - START");
        System.gc();
        AppLogger.getInstance().getLogConfig().log("RemotEye.start().GC() - END");
        if (embedded) {
            super.start() ;
        }
    }

    public void stop ()
    {
        AppLogger.getInstance().getLogConfig().log("RemotEye.stop().GC() - START");
        System.gc();
        AppLogger.getInstance().getLogConfig().log("RemotEye.stop().GC() - END");
        if (embedded) {
            super.stop() ;
        }
    }

    /**
     * closeViewer runs before the reference is cleared; in stand-alone mode the JVM ends with
     * status 0 instead of calling JApplet.destroy.
     */
    public void destroy ()
    {
        if (viewer!=null) {
            viewer.closeViewer() ;
            viewer = null ;
        }
        stringTable = null ;
        if (embedded) {
            super.destroy() ;
        } else {
            System.exit(0) ;
        }
    }

    /**
     * In stand-alone mode the parameters come from the JNLP arguments.
     *
     * @param string String
     * @return String
     */
    public String getParameter (String string)
    {
        if (embedded) {
            return super.getParameter(string) ;
        } else {
            if (parameters!=null) {
                return (String)parameters.get(string) ;
            } else {
                return null ;
            }
        }
    }

    public URL getDocumentBase ()
    {
        if (documentBase==null) {
            System.out.println("  > appDocBase is null") ;
            try {
                if (this.getParameter("documentbase")!=null) {
                    System.out.println("  > parameter 'documentbase' is NOT null") ;
                    documentBase = new URL(getCodeBase(),getParameter("documentbase")) ;
                } else {
                    System.out.println("  > parameter 'documentbase' is null --> using codebase") ;
                    documentBase = getCodeBase() ;
                }
            } catch (Throwable e) {
                e.printStackTrace() ;
                documentBase = null ;
            }
        }
        return documentBase ;
    }

    /**
     * Reads the remotEyeCodebase property from the REDeployment.properties file,
     * looking first in the user's home and then in the shared location.
     * @return the property value, or null if not found
     */
    public static String readDeploymentCodebase() {
        // Looks in the user's home first and then in the per-platform shared location. Returns
        // null when neither file exists, when the property is missing, or when reading fails.
        String remotEyeCodeBase = null ;
        try {
            String path = System.getProperty("user.home") + "/.RemotEye/REDeployment.properties";
            String sharedPath = "" ;
            if (Platform.isWindows()) {
                sharedPath = System.getenv("AllUsersProfile") + "/.RemotEye/REDeployment.properties";
            } else if (Platform.isMac()) {
                sharedPath = "/Users/Shared/.RemotEye/REDeployment.properties";
            } else if (Platform.isLinux()) {
                sharedPath = "/opt/.RemotEye/REDeployment.properties";
            }
            File f = new File(path) ;
            if (!f.exists ()) {
                f = new File(sharedPath) ;
                if (!f.exists ()) {
                    return null ;
                }
            }
            Properties p = new Properties() ;
            FileInputStream is = new FileInputStream(f) ;
            p.load(is) ;
            remotEyeCodeBase = p.getProperty("remotEyeCodebase") ;
            is.close () ;
        } catch (Throwable e) {
            remotEyeCodeBase = null ;
            e.printStackTrace() ;
        }
        return remotEyeCodeBase ;
    }

    public String getServerName () {
        return serverName ;
    }


    public String getInstanceName ()
    {
        return instanceName ;
    }

    public URL getCodeBase ()
    {
        // First fallback is the deployment properties file; a missing or malformed value makes the
        // URL constructor throw, leaving codeBase null for the next fallback.
        if (codeBase==null) {
            try {
                String pth = readDeploymentCodebase() ;
                codeBase = new URL(pth) ;
            } catch (Exception e) {
                e.printStackTrace() ;
                codeBase = null ;
            }
        }

        // Last fallback is the URL of RemotEye.class with the file name cut off; for a class
        // inside a jar this gives the package directory within the jar, ending in "imageviewer/".
        // Once non-null the value is cached; if every source fails, null is returned and each
        // later call retries.
        if (codeBase==null) {
            try {
                String pth = getClass().getResource(getClassFileName()).toString() ;
                pth = pth.substring(0,pth.lastIndexOf("RemotEye.class"));
                codeBase = new URL(pth);
            } catch (Exception e)
            {
                e.printStackTrace() ;
                codeBase = null ;
            }
        }
        return codeBase ;
    }

    public String getAppletInfo ()
    {
        return "RemotEye v10.0.2, (c) 2002-2024 Examplesoft, All Rights Reserved." ;
    }

    /**
     * Gives the simple class name plus .class, "RemotEye.class", which getResource resolves
     * relative to the class's own package.
     */
    private static String getClassFileName () {
        String className = RemotEye.class.getName() ;
        className = className.substring(className.lastIndexOf(".")+1,className.length()) + ".class" ;
        return className ;
    }

    /**
     * Get the installation directory of the RemotEye Viewer
     * @return String
     */
    public static String getInstallDir () {
        String ret;
        String pth ;
        try {
            // Only a location containing RemotEyeViewer.jar counts: from
            // "file:/opt/v/RemotEyeViewer.jar!/…" the prefix "file:/opt/v/" becomes the filesystem
            // path "/opt/v/" with a trailing separator. Any other location, or any exception,
            // gives an empty string.
            pth = RemotEye.class.getResource(getClassFileName()).getPath() ;
            if (pth.lastIndexOf("RemotEyeViewer.jar")==-1) {
                // not running from RemotEyeViewer.jar
                ret = "" ;
            } else {
                // running from RemotEyeViewer.jar
                pth = pth.substring(0,pth.lastIndexOf("RemotEyeViewer.jar")) ;
                ret = Paths.get(new URI(pth)).toString() ;
                if (!ret.endsWith (File.separator)) {
                    ret = ret + File.separator ;
                }
            }
        } catch (Throwable e)
        {
            ret = "" ;
        }
        return ret ;
    }

    /**
     * Installs an accept-all cookie manager with the default in-memory store only when no handler
     * is set, so a repeat call keeps the existing handler; disableCookies removes whatever handler
     * is installed.
     */
    public static void enableCookies () {
        if (CookieHandler.getDefault()==null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    public static void disableCookies () {
        CookieHandler.setDefault(null);
    }

    // *** Implementazione dell'interfaccia StartupNotification.Listener
    public void startupPerformed (String s)
    {
        System.out.println("*** startupPerformed(\"" + s + "\")") ;


        // Runs on each later launch with the path of the new JNLP file. It clears the cached
        // codebase, document base, parameters and activation, then reloads them from the file as
        // main does. The viewer is told about the new activation even when the file is missing or
        // invalid, and in that case it sees activated as false.
        try {
            enableCookies () ;
            codeBase = null ;
            documentBase = null ;
            if (parameters!=null) {
                parameters.clear() ;
            }
            setActivated(false) ;

            File f = null ;
            if ((s!=null)&&(!s.isEmpty())) {
                s = stripQuotes(s) ;
                f = new File(s) ;
                if (f.exists()) {
                    FileInputStream fis = new FileInputStream(f) ;

                    DocumentBuilder parser = XmlUtils.createDocumentBuilder() ;
                    try {
                        Document doc = parser.parse(fis) ;
                        loadJnlp(doc) ;
                        fis.close() ;
                        // Activation follows a successful parse, whatever loadJnlp returns.
                        setActivated(true) ;
                    } catch (Throwable e)
                    {
                        f=null ;
                        e.printStackTrace() ;
                    }
                } else {
                    f=null ;
                }
            }
            if (f==null) {
                System.err.println("JNLP file not passed, not existing or not valid [in startupPerformed()].") ;
            }
            // Printing these calls getCodeBase and getDocumentBase, which recompute the values
            // cleared above.
            System.out.println("  > CodeBase = " + getCodeBase()) ;
            System.out.println("  > DocumentBase = " + getDocumentBase()) ;

            if (viewer!=null) {
                viewer.setActivated(isActivated()) ;
                viewer.newActivation() ;
            }
        } catch (Throwable e) {
            e.printStackTrace() ;
        }
    }

    /**
     * Each load method forwards to the viewer and does nothing before init has created it or after
     * destroy has cleared it.
     */
    public void loadStudy(String p) {
        if (viewer!=null) {
            viewer.loadStudy(p) ;
        }
    }

    public void loadSeries(String p) {
        if (viewer!=null) {
            viewer.loadSeries(p) ;
        }
    }

    public void loadDICOMFile(String p) {
        if (viewer!=null) {
            viewer.loadDICOMFile(p) ;
        }
    }

    public void loadNewTree (String reId, String codBase)
    {
        if (viewer!=null) {
            viewer.loadNewTree(reId,codBase) ;
        }
    }

    /**
     * Starts stand-alone mode: sets the macOS menu and name properties, builds a non-embedded
     * instance, loads the JNLP file named by the first argument, registers for later-launch
     * notifications and calls init. The main thread then waits on a local object that no other
     * code can reach, so the process normally ends through System.exit, for example from destroy.
     */
    public static void main (String[] args)
    {
        try {
            String s;

            // Mac OS X only.
            System.setProperty ("apple.laf.useScreenMenuBar", "true");
            System.setProperty ("com.apple.mrj.application.apple.menu.about.name", "RemotEye Viewer");
            System.setProperty ("apple.awt.application.name", "RemotEye Viewer") ;

            System.out.println("RemotEye Viewer launched as a STAND-ALONE APPLICATION.") ;
            RemotEye re = new RemotEye() ;
            re.setEmbedded(false) ;
            re.setViewerEnabled(true) ;
            re.setActivated(false);

            RemotEye.enableCookies();
            File f = null ;
            if (args.length>=1) {
                // This option only initializes the browser engine, then exits with status 0 from
                // the finally block whether or not initialization throws.
                if (args[0].equals("-initJxBrowser")) {
                    try {
                        System.out.println("RemotEye Viewer invoked with the -initJxBrowser option. Initializing JxBrowser...") ;
                        BrowserEngineManager.getInstance().initEngine((BrowserEngine)null) ;
                        System.out.println("JxBrowser inited.") ;
                    } catch (Throwable t1) {
                        t1.printStackTrace();
                    } finally {
                        System.out.println("Exiting.") ;
                        System.exit(0) ;
                    }
                }

                s = args[0] ;
                s = stripQuotes(s) ;
                f = new File(s) ;
                if (f.exists()) {
                    FileInputStream fis = new FileInputStream(f) ;
                    DocumentBuilder parser = XmlUtils.createDocumentBuilder() ;
                    try {
                        Document doc = parser.parse(fis) ;
                        re.loadJnlp(doc) ;
                        fis.close() ;
                        // As in startupPerformed, activation follows a successful parse whatever
                        // loadJnlp returns.
                        re.setActivated(true);
                    } catch (Throwable e)
                    {
                        f=null ;
                        e.printStackTrace() ;
                    }
                } else {
                    f=null ;
                }
            }
            if (f==null) {
                System.err.println("JNLP file not passed, not existing or not valid [in main()].");
            }
            // Computes and caches the document base before init, using the parameters just parsed.
            System.out.println("  > DocumentBase = " + re.getDocumentBase()) ;

            StartupNotification.registerStartupListener(re) ;
            // init runs on this thread but builds the viewer on the Swing event thread, and exits
            // the process if the string table cannot be loaded.
            re.init() ;
        } catch (Exception e) {
            e.printStackTrace() ;
        }

        Object lock=new Object() ;

        synchronized (lock) {
            try {
                lock.wait() ;
            } catch (InterruptedException e) {
                e.printStackTrace() ;
            }
        }
        System.out.println("MAIN thread exiting...") ;
    }

    /**
     * Replaces the whole parameter table with args and then notifies the viewer; unlike
     * startupPerformed, it leaves codebase, document base and activation unchanged.
     */
    public void newActivation (String[] args)
    {
        parseParameters(args) ;
        if (viewer!=null) {
            viewer.newActivation() ;
        }
    }
}
