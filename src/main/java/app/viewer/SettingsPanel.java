/*
 * Base panel for each settings page: it keeps the viewer and the owning dialog, records through
 * markInitialized that its page was built, and offers OK, Cancel and Apply check hooks that all
 * allow by default, for subclasses to override.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import javax.swing.JPanel;

public class SettingsPanel extends JPanel
{
    protected ImageViewer viewer = null;
    protected SettingsDialog dialog = null;
    /**
     * Set only by markInitialized, which SettingsPage.lazyInitialize calls before building the
     * page.
     */
    protected boolean initialized = false;

    public SettingsPanel(ImageViewer viewer, SettingsDialog dialog)
    {
        this.viewer = viewer;
        this.dialog = dialog;
    }
    
    public SettingsDialog getDialog()
    {
        return dialog;
    }
    
    public void markInitialized()
    {
        initialized = true;
    }
    
    public boolean isOkAllowed()
    {
        return true;
    }
    
    public boolean isCancelAllowed()
    {
        return true;
    }
    
    public boolean isApplyAllowed()
    {
        return true;
    }
}
