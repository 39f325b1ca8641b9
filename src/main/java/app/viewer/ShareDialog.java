/*
 * Runs a six-page wizard that gathers the settings for sharing the displayed study and writes them
 * into one ShareOp. The constructor fills that ShareOp with a new encryption object, the sender's
 * account data, an id and the study's details. initPages then builds the SharePage objects and
 * leaves only the first enabled. Pages and their panels reach the ShareOp through getShareInfo and
 * unlock later pages with the setXPageEnabled methods, each of which re-evaluates the Previous and
 * Next actions. Finish asks each page in order and closes only if all accept, while Cancel closes
 * only after the user confirms.
 */
package app.viewer;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.MultiplePageDialog;
import com.jidesoft.dialog.PageList;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class ShareDialog extends MultiplePageDialog {

    /**
     * Preferred dialog sizes indexed by SwingUtils.getFontSizeIndex(). Both arrays hold six
     * entries, so that index must be 0 to 5; for example, index 2 gives 1300 by 850.
     */
    public static final int widths [] = {1000, 1000, 1300, 1600, 1900, 2300};
    public static final int heights[] = {680,  680 , 850,  950,  1050, 1400};

    /* for access to application-wide resources*/
    private ImageViewer viewer = null;

    /* the image we're operating upon */
    private DisplayItem display = null;

    /* the object we're writing sharing info into */
    private ShareOp shareInfo;

    /* navigation buttons */
    private Action previousAction;
    private Action nextAction;
    private Action finishAction;
    private Action cancelAction;
    private Action helpAction;

    /* the help panel */
    private HowItWorksPanel howItWorksPanel;

    /* the page list */
    private PageList pageList;

    /* the pages */
    private SharePage espPage;
    private SharePage dropboxPage;
    private SharePage uploadPage;
    private SharePage unlockPage;
    private SharePage publishPage;
    private SharePage finishPage;

    /**
     * Constructor
     */
    public ShareDialog(ImageViewer viewer, DisplayItem display) {
        // The owner window is taken from the display's view model, so display must not be null
        // here.
        super(display.getDisplayPanel().getViewModel().getWindow(), true);
        this.viewer = viewer;
        this.display = display;
        Study s = this.display.getStudy();
        this.shareInfo = new ShareOp();
        // Every share gets a fresh DropboxAuthInfo as its encryption object; the pages fill it in
        // later through getShareInfo().
        DropboxAuthInfo handle = new DropboxAuthInfo();
        this.shareInfo.setEncryption(handle);
        // A new AccountInfo receives the configured sender email and password, so setting fields
        // on it later does not change the settings' sender account object.
        AccountInfo fromAccount = new AccountInfo();
        fromAccount.setUserEmail(ClientSettings.getInstance().getSenderAccount().getUserEmail());
        fromAccount.setUserPassword(ClientSettings.getInstance().getSenderAccount().getUserPassword());
        this.shareInfo.setSenderAccount(fromAccount);
        // The id is the license code, a hyphen and the next unique id; for example, code C and id
        // 42 give C-42.
        this.shareInfo.setShareOpId(DemoLicense.getLicenseCode() + "-" + StringUtils.nextUniqueId());
        // Without a study, the descriptive fields of the ShareOp stay unset.
        if (s != null) {
            this.shareInfo.setStudyDescr(s.getStudyDescription());
            this.shareInfo.setStudyDate(s.getStudyDate());
            this.shareInfo.setStudyTime(s.getStudyTime());
            this.shareInfo.setModsInStudy(s.getModalitiesText());
            this.shareInfo.setPatientName(s.getPatientName());
        }
        initPages();
        // initPages sets DISPOSE_ON_CLOSE, but this later call replaces it. The window's close
        // control therefore does nothing, and the Finish and Cancel actions dispose the dialog
        // themselves.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        SwingUtils.centerDialog(this);
    }

    /**
     * Getters
     */
    public Action getNextAction() {
        return nextAction;
    }

    public Action getFinishAction() {
        return finishAction;
    }

    public Action getCancelAction() {
        return cancelAction;
    }

    public ShareOp getShareInfo() {
        return shareInfo;
    }

    public DisplayItem getDisplay() {
        return display;
    }

    /**
     * Returns the view model itself, the same object whose window owns this dialog.
     */
    public ViewerFrame getImageModel() {
        return display.getDisplayPanel().getViewModel();
    }

    private void initPages() {

        // set title
        this.setTitle(Messages.getPrimaryLogger().translate("share.throughDropbox.title"));

        this.setStyle(3);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // create 1st page: ESP Account
        SVGIcon espIcon = SwingUtils.loadSvgIcon("ESP.svg");
        espIcon.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        String espPageTitleLong = Messages.getPrimaryLogger().translate("share.throughDropbox.espAccountTitleLong");
        String espPageTitleShort = Messages.getPrimaryLogger().translate("share.throughDropbox.espAccountTitleShort");
        // Each page pairs a short and a long title and an icon with the panel that holds its
        // content.
        this.espPage = new SharePage(this, espPageTitleShort, espPageTitleLong, espIcon, new EspLoginPanel(this.viewer, this));

        // create 2nd page: Dropbox Account
        SVGIcon dbIcon = SwingUtils.loadSvgIcon("ShareDropbox.svg");
        String dbPageTitleLong = Messages.getPrimaryLogger().translate("share.throughDropbox.dbAccountTitleLong");
        String dbPageTitleShort = Messages.getPrimaryLogger().translate("share.throughDropbox.dbAccountTitleShort");
        this.dropboxPage = new SharePage(this, dbPageTitleShort, dbPageTitleLong, dbIcon, new DropboxSharePanel(this.viewer, this));

        // create 3rd page: Upload Link
        SVGIcon uploadIcon = SwingUtils.loadSvgIcon("ShareUpload.svg");
        String ulPageTitleLong = Messages.getPrimaryLogger().translate("share.throughDropbox.uploadFilesTitleLong");
        String ulPageTitleShort = Messages.getPrimaryLogger().translate("share.throughDropbox.uploadFilesTitleShort");
        this.uploadPage = new SharePage(this, ulPageTitleShort, ulPageTitleLong, uploadIcon, new DropboxExportPanel(this.viewer, this));

        // create publish page: Share Link
        SVGIcon publishIcon = SwingUtils.loadSvgIcon("SharePublish.svg");
        String plPageTitleLong = Messages.getPrimaryLogger().translate("share.throughDropbox.publishTitleLong");
        String plPageTitleShort = Messages.getPrimaryLogger().translate("share.throughDropbox.publishTitleShort");
        this.publishPage = new SharePage(this, plPageTitleShort, plPageTitleLong, publishIcon, new DropboxPublishPage(this.viewer, this));

        // create payment page
        SVGIcon unlockIcon = SwingUtils.loadSvgIcon("SharePayment.svg");
        String upPageTitleLong = Messages.getPrimaryLogger().translate("share.throughDropbox.unlockTitleLong");
        String upPageTitleShort = Messages.getPrimaryLogger().translate("share.throughDropbox.unlockTitleShort");
        this.unlockPage = new SharePage(this, upPageTitleShort, upPageTitleLong, unlockIcon, new UnlockCreditsPanel(this.viewer, this));

        // create last page: Finish
        SVGIcon finishIcon = SwingUtils.loadSvgIcon("ShareFinish.svg");
        String fpPageTitleLong = Messages.getPrimaryLogger().translate("share.throughDropbox.finishTitleLong");
        String fpPageTitleShort = Messages.getPrimaryLogger().translate("share.throughDropbox.finishTitleShort");
        this.finishPage = new SharePage(this, fpPageTitleShort, fpPageTitleLong, finishIcon, new DropboxSharePanel2(this.viewer, this));

        // disable subsequent pages
        this.dropboxPage.setPageEnabled(false);
        this.uploadPage.setPageEnabled(false);
        this.publishPage.setPageEnabled(false);
        this.unlockPage.setPageEnabled(false);
        this.finishPage.setPageEnabled(false);

        // ...and add them to page list in order
        this.pageList = new PageList();
        this.pageList.append(this.espPage);
        this.pageList.append(this.dropboxPage);
        this.pageList.append(this.uploadPage);
        this.pageList.append(this.publishPage);
        this.pageList.append(this.unlockPage);
        this.pageList.append(this.finishPage);
        this.setPageList(this.pageList);
        // pack sizes the dialog from the getPreferredSize override below.
        this.pack();
    }

    public void goToNextPage() {

        // Moves only to the immediately following page, and only if that page is enabled. A
        // disabled next page is not skipped over, so nothing happens. On the last page (index 5),
        // or when the current page is not in the list, it also does nothing.
        AbstractDialogPage curPage = this.getCurrentPage();
        for (int i = 0; i < this.pageList.getPageCount(); i += 1) {
            if (this.pageList.getPage(i).equals(curPage)) {
                if (i < this.pageList.getPageCount() - 1) {
                    AbstractDialogPage nextPage = this.pageList.getPage(i + 1);
                    if (nextPage.isPageEnabled()) {
                        this.setCurrentPage(nextPage);
                        return;
                    }
                }
            }
        }
    }

    public void goToPreviousPage() {


        // Mirrors goToNextPage: it moves only to the immediately preceding enabled page and does
        // nothing on the first page (index 0).
        AbstractDialogPage curPage = this.getCurrentPage();
        for (int i = 0; i < this.pageList.getPageCount(); i += 1) {
            if (this.pageList.getPage(i).equals(curPage)) {
                if (i > 0) {
                    AbstractDialogPage prevPage = this.pageList.getPage(i - 1);
                    if (prevPage.isPageEnabled()) {
                        this.setCurrentPage(prevPage);
                        return;
                    }
                }
            }
        }
    }

    public void updateNavButtons() {
        // prevPage and nextPage are cleared on every pass and the loop breaks on the match, so
        // they end up set only for the current page's neighbors. If no page matches, both stay
        // null and both actions are disabled. For example, on the upload page (index 2), Previous
        // follows the Dropbox page's enabled flag and Next follows the publish page's flag.
        AbstractDialogPage prevPage = null;
        AbstractDialogPage nextPage = null;
        AbstractDialogPage curPage = this.getCurrentPage();
        for (int i = 0; i < this.pageList.getPageCount(); i += 1) {
            prevPage = null;
            nextPage = null;
            if (this.pageList.getPage(i).equals(curPage)) {
                if (i > 0) {
                    prevPage = this.pageList.getPage(i - 1);
                }
                if (i < this.pageList.getPageCount() - 1) {
                    nextPage = this.pageList.getPage(i + 1);
                }
                break;
            }
        }
        if ((prevPage != null) && prevPage.isPageEnabled()) {
            this.previousAction.setEnabled(true);
        } else {
            this.previousAction.setEnabled(false);
        }
        if ((nextPage != null) && nextPage.isPageEnabled()) {
            this.nextAction.setEnabled(true);
        } else {
            this.nextAction.setEnabled(false);
        }
    }

    /**
     * GUI
     */
    @Override
    protected void initComponents() {
        // Adds 10 pixels of padding around the content on all sides but the bottom, 20 pixels
        // above the buttons, and 10 pixels left of the pages.
        super.initComponents();
        this.getContentPanel().setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        this.getButtonPanel().setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
        this.getPagesPanel().setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    }

    @Override
    public JComponent createBannerPanel() {
        // Kept in a field so that the help action can expand the banner again after its close
        // button has collapsed it.
        this.howItWorksPanel = new HowItWorksPanel();
        return this.howItWorksPanel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setSizeConstraint(1);
        JButton button;

        // how it works button
        button = new JButton();
        panel.addButton(button, "HELP");
        
        SVGIcon infoIcon = SwingUtils.loadSvgIcon("ShareHowItWorks.svg");
        infoIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        this.helpAction = new AbstractAction(Messages.getPrimaryLogger().translate("frame.generic.howItWorks"), infoIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The null check covers the case where the banner was never created.
                if (howItWorksPanel != null) {
                    howItWorksPanel.expand();
                }
            }
        };
        this.helpAction.setEnabled(true);
        button.setAction(this.helpAction);

        // previous page button
        button = new JButton();
        panel.addButton(button, "ALTERNATIVE");
        this.previousAction = new AbstractAction(Messages.getPrimaryLogger().translate("frame.generic.previousCaption")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Every page in the list is a SharePage, so the cast holds. The page hands the
                // request to its panel, whose default goPrevious calls goToPreviousPage.
                SharePage sp = (SharePage) getCurrentPage();
                sp.previous();
            }
        };
        this.previousAction.setEnabled(false);
        button.setAction(this.previousAction);

        // next page button
        button = new JButton();
        panel.addButton(button, "ALTERNATIVE");
        this.nextAction = new AbstractAction(Messages.getPrimaryLogger().translate("frame.generic.nextCaption")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The actual move is done by the panel's goNext, which by default calls
                // goToNextPage.
                SharePage sp = (SharePage) getCurrentPage();
                sp.next();
            }
        };
        button.setAction(this.nextAction);

        // finish button
        button = new JButton();
        panel.addButton(button, "AFFIRMATIVE");
        this.finishAction = new AbstractAction(Messages.getPrimaryLogger().translate("frame.generic.finishCaption")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean finish = true;
                PageList pageList = getPageList();
                // Pages are asked in list order, and the loop stops at the first page whose panel
                // refuses. For example, if the upload page (index 2) refuses, pages 3 to 5 are not
                // asked and the dialog stays open.
                for (int i = 0; i < pageList.getPageCount() && finish; i += 1) {
                    SharePage p = (SharePage) pageList.getPage(i);
                    finish = p.finish();
                }
                // The dialog is closed as affirmed only when every page has accepted.
                if (finish) {
                    setDialogResult(RESULT_AFFIRMED);
                    setVisible(false);
                    dispose();
                }
            }
        };
        // Finish starts disabled; getFinishAction exposes it so that it can be enabled from
        // outside this class.
        this.finishAction.setEnabled(false);
        button.setAction(this.finishAction);

        // cancel button
        button = new JButton();
        panel.addButton(button, "CANCEL");
        this.cancelAction = new AbstractAction(Messages.getPrimaryLogger().translate("frame.generic.cancelCaption")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only an explicit Yes closes the dialog with RESULT_CANCELLED; No, or dismissing
                // the question, leaves it open.
                if (SwingUtils.showYesNoCancelDialog(ShareDialog.this, Messages.getPrimaryLogger().translate("share.throughDropbox.confirmCancel"), Messages.getPrimaryLogger().translate("warn.dlg.generic.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    setDialogResult(RESULT_CANCELLED);
                    setVisible(false);
                    dispose();
                }
            }
        };
        button.setAction(this.cancelAction);
        // Cancel is also registered as the default cancel action, so the same confirmation applies
        // there. Next is made the default action.
        this.setDefaultCancelAction(this.cancelAction);
        this.setDefaultAction(this.nextAction);

        return panel;
    }

    @Override
    public Dimension getPreferredSize() {
        // Ignores the layout and returns the size for the current font size index from the arrays
        // above.
        return new Dimension(widths[SwingUtils.getFontSizeIndex()], heights[SwingUtils.getFontSizeIndex()]);
    }

    public void setEspPageEnabled(final boolean enabled) {
        // Enabling the page and updating the navigation share one Runnable, so updateNavButtons
        // always reads the new flag. Each setXPageEnabled method below follows the same pattern.
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                espPage.setPageEnabled(enabled);
                updateNavButtons();
            }
        }, false);
    }

    public void refreshDropboxPage() {
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                // Passes the request to the page's panel through onRefresh, which does nothing
                // unless the panel overrides it.
                dropboxPage.refresh();
            }
        }, false);
    }

    public void setDropboxPageEnabled(final boolean enabled) {
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                dropboxPage.setPageEnabled(enabled);
                updateNavButtons();
            }
        }, false);
    }

    public void setUploadPageEnabled(final boolean enabled) {
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                uploadPage.setPageEnabled(enabled);
                updateNavButtons();
            }
        }, false);
    }

    public void setUnlockPageEnabled(final boolean enabled) {
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                unlockPage.setPageEnabled(enabled);
                updateNavButtons();
            }
        }, false);
    }

    public void setPublishPageEnabled(final boolean enabled) {
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                publishPage.setPageEnabled(enabled);
                updateNavButtons();
            }
        }, false);
    }

    public void setFinishPageEnabled(final boolean enabled) {
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                finishPage.setPageEnabled(enabled);
                updateNavButtons();
            }
        }, false);
    }
}
