/*
 * Wraps one SettingsPanel as a page of SettingsDialog. Consent queries from the dialog are
 * forwarded to the panel and answer true when no panel is set. buildPage places a banner with the
 * page title and icon above the panel. setScrollable and setIndented take effect only if called
 * before buildPage, which reads them to choose a scroll pane or the bare panel, with or without a
 * blank spacer line on top.
 */
package app.viewer;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.BannerPanel;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class SettingsPage extends AbstractDialogPage
{
    private SettingsDialog dialog;
    private SettingsPanel panel;
    private JScrollPane scrollPane;
    private int verticalScrollPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
    private int horizontalScrollPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;
    private boolean scrollable = true;
    private boolean indented = false;

    public SettingsPage(SettingsDialog dialog, String title, Icon icon, SettingsPanel panel)
    {
        super(title, icon);
        this.dialog = dialog;
        this.panel = panel;
    }

    public void setScrollable(boolean scrollable)
    {
        this.scrollable = scrollable;
    }

    public void setIndented(boolean indented)
    {
        this.indented = indented;
    }

    /**
     * Returns the panel's isOkAllowed answer and changes no state; the dialog's OK action uses it
     * as its check.
     */
    public boolean markInitialized()
    {
        if (panel != null)
            return panel.isOkAllowed();
        return true;
    }

    /**
     * SettingsDialog's Cancel calls this and Apply calls isCancelAllowed, which returns the
     * panel's isApplyAllowed.
     */
    public boolean isApplyAllowed()
    {
        if (panel != null)
            return panel.isCancelAllowed();
        return true;
    }

    public boolean isCancelAllowed()
    {
        if (panel != null)
            return panel.isApplyAllowed();
        return true;
    }

    /**
     * Unlike the query methods, this needs a non-null panel; it sets the panel's initialized flag
     * before building the layout.
     */
    public void lazyInitialize()
    {
        panel.markInitialized();
        buildPage();
    }

    public void buildPage()
    {
        this.setLayout(new BorderLayout());
        JPanel contentPanel = this;
        ImageIcon bannerIcon = SwingUtils.mergeIcons(new Icon[] { this.getIcon() });
        BannerPanel bannerPanel = new BannerPanel(this.getTitle(), "", bannerIcon);
        bannerPanel.setBackground(new Color(56, 79, 107));
        contentPanel.add(bannerPanel, BorderLayout.NORTH);

        if (scrollable)
        {
            scrollPane = new JScrollPane(panel, verticalScrollPolicy, horizontalScrollPolicy);
            // Scrolls 10 pixels per unit step, for example one arrow click.
            scrollPane.getVerticalScrollBar().setUnitIncrement(10);
            if (indented)
            {
                JPanel tempPanel = new JPanel();
                tempPanel.setLayout(new BorderLayout());
                // A label holding a single space acts as a one-text-line spacer above the content.
                tempPanel.add(new JLabel(" "), BorderLayout.NORTH);
                tempPanel.add(scrollPane, BorderLayout.CENTER);
                contentPanel.add(tempPanel, BorderLayout.CENTER);
            }
            else
            {
                contentPanel.add(scrollPane, BorderLayout.CENTER);
            }
        }
        else
        {
            if (indented)
            {
                JPanel tempPanel = new JPanel();
                tempPanel.setLayout(new BorderLayout());
                tempPanel.add(new JLabel(" "), BorderLayout.NORTH);
                tempPanel.add(panel, BorderLayout.CENTER);
                contentPanel.add(tempPanel, BorderLayout.CENTER);
            }
            else
            {
                contentPanel.add(panel, BorderLayout.CENTER);
            }
        }
    }
    
    public SettingsPanel getPanel()
    {
        return panel;
    }
}
