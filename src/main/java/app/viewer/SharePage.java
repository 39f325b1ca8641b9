package app.viewer;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.BannerPanel;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * One wizard step. It wraps a SharePanel, passes navigation and finish requests on to it, and
 * registers the panel for this page's events.
 */
public class SharePage extends AbstractDialogPage {

    /* brief title */
    protected String shortTitle;

    /* full title */
    protected String longTitle;

    /* the dialog owning us */
    protected ShareDialog dialog;

    /* the panel holding our content */
    protected SharePanel panel;

    /**
     * Constructor
     */
    public SharePage(ShareDialog dialog, String shortTitle, String longTitle, Icon icon, SharePanel panel) {
        super(shortTitle, icon);

        /* save the titles */
        this.shortTitle = shortTitle;
        this.longTitle = longTitle;

        /* save dialog */
        this.dialog = dialog;

        /* save panel */
        this.panel = panel;
        
        /* register the panel as a listener for this page's events */
        addPageListener(this.panel);
    }

    /**
     *  Pass 'next' request to panel, which may reject it (return false) or 
     * process it itself instead of delegating it to the parent dialog.
     */
    public boolean next() {
        if (panel != null) {
            return panel.goNext();
        }
        // Without a panel, moving is allowed by default but nothing actually navigates.
        return true;
    }

    /**
     * Pass 'previous' request to panel, which may reject it (return false) or 
     * process it itself instead of delegating it to the parent dialog.
     */
    public boolean previous() {
        if (panel != null) {
            return panel.goPrevious();
        }
        return true;
    }

    /**
     * Asks panel whether it agrees to finish this dialog.
     */
    public boolean finish() {
        if (panel != null) {
            return panel.canFinish();
        }
        return true;
    }

    /**
     * Called when the page is actually first displayed:
     * build the page contents.
     */
    public void lazyInitialize() {
        // Unlike the other methods, this one does not check panel for null, so a page without a
        // panel fails here.
        panel.markInitialized();
        buildContent();
    }

    /**
     * Passes 'please refresh!' request to actual panel
     */
    public void refresh() {
        if (panel != null) {
            panel.onRefresh();
        }
    }
    
    /**
     * Puts header + actual panel together creating full comprehensive content
     */
    public void buildContent() {        
        this.setLayout(new BorderLayout());
        // The merged icon is built from this page's icon alone.
        ImageIcon mergedIcon = SwingUtils.mergeIcons(new Icon[]{this.getIcon()});
        // The banner uses the short title passed to super, not longTitle.
        BannerPanel header = new BannerPanel(this.getTitle(), "", mergedIcon);
        header.setBackground(new Color(56, 79, 107));
        this.add(header, BorderLayout.NORTH);
        this.add(panel, BorderLayout.CENTER);
    }
}
