/*
 * Holds the demo-licensing state in static fields shared by the whole process, read through the
 * getters and hasFeature and changed through the setters and reset. checkDemoLimit is where the
 * limit is enforced: each call that does not shut down shows a demo warning, for levels 1 and 2,
 * and counts it. At level 1, once three warnings have been counted, it shows a shutdown message
 * and then either exits the JVM or stops and destroys the viewer's applet.
 */
package it.drarivo.imageviewer;

import app.viewer.Settings;
import app.viewer.Messages;
import app.viewer.SwingUtils;

import javax.swing.JOptionPane;

public class DemoLicense
{
    /**
     * Any level other than 1 or 2 skips both the warning dialog and the shutdown in
     * checkDemoLimit, though the warning count still rises.
     */
    private static int    demoLevel=1 ;	   //1 and 2 are demo levels; level 1 shuts down after three warnings
    private static String licenseCode="00000" ;
    private static int    featureMask = 2097142 ;
    private static int    extraFeatures = 0 ;
    private static int    warnCount = 0 ;
    private static boolean verified=false ;

    public DemoLicense()
    {
    }

    public static void reset () {
        demoLevel=1 ;
        licenseCode="00000" ;
        featureMask = 2097142 ;
        warnCount = 0 ;
    }

    public static int getDemoLevel ()
    {
        return demoLevel ;
    }

    public static String getLicenseCode ()
    {
        return licenseCode ;
    }

    /**
     * Returns true when any bit of feature is also set in the mask, so several bits ORed together
     * test whether at least one is enabled; a feature of 0 always gives false.
     */
    public static boolean hasFeature(int feature)
    {
        return ((featureMask & feature)!=0) ;
    }

    public static void incrementWarnCount () {
        warnCount++ ;
    }

    public static void resetWarnCount () {
        warnCount=0 ;
    }

    public static boolean checkDemoLimit (ImageViewer viewer) {
        // With warnCount starting at 0, the first three calls show the warning and raise the count
        // to 1, 2 and 3; the fourth call at level 1 takes this branch.
        if ((demoLevel==1)&&(warnCount>=3)) {
            SwingUtils.showInfoOnAll(viewer.getScreens(), Messages.getPrimaryLogger().getString("warn.dlg.demoVersionShutdownWarn.msg"),
                                 Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE)  ;
            // Ends the whole process when the toolbar or fullscreen setting is on; otherwise only
            // the viewer's applet is stopped and destroyed, and false is returned, while every
            // other path returns true.
            if (Settings.getInstance().showToolbar || Settings.getInstance().fullscreenMode) {
                System.exit(0) ;
            } else {
                viewer.applet.stop() ;
                viewer.applet.destroy() ;
            }
            return false ;
        } else {
            if ((demoLevel==1)||(demoLevel==2)) {
                SwingUtils.showInfoOnAll(viewer.getScreens(), Messages.getPrimaryLogger().getString("warn.dlg.demoVersionWarn.msg"),
                                     Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE)  ;
            }
            // The count rises on every call that does not shut down, whatever the level, so
            // switching to level 1 later can trigger the shutdown on the next call.
            incrementWarnCount() ;
        }
        return true ;
    }

    public static void setDemoLevel (int level)
    {
        demoLevel=level ;
    }

    public static void setLicenseCode (String code)
    {
        licenseCode=code ;
    }

    public static void setFeatureMask (int mask)
    {
        featureMask = mask ;
    }

    public static void setExtraFeatures (int extra)
    {
        extraFeatures=extra ;
    }
}
