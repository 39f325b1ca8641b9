/*
 * Drives the storage-account step of a sharing dialog as a small state machine in which the value
 * of state picks one of several views that are swapped in and out: connecting, waiting for
 * authorization, incorrect account, chooser, and an account view in its updating or linked form. A
 * page event with ID 3199 starts a background fetch of the current Dropbox account. The link
 * buttons instead start an authorization thread that saves the token, fetches the account again
 * and pushes the token to the sharing portal. Each network call runs on a new thread, and each
 * view change sets state at once, then queues the panel swap and dialog button toggles through
 * SwingUtils.runOnEventThread. markInitialized must run initComponents before any show method,
 * because the show methods add panels that initComponents creates.
 */
package app.viewer;

import com.dropbox.core.v2.users.FullAccount;
import com.jidesoft.dialog.PageEvent;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Places a single child in the CENTER of its BorderLayout, and each show method removes all
 * children first, so only one view is visible at a time. Account data and the access token travel
 * through the dialog's share info, not through fields of this class.
 */
public class DropboxSharePanel extends SharePanel {
    /**
     * Creates no components; the views are built later in markInitialized.
     */
    public DropboxSharePanel(ImageViewer imageViewer, ShareDialog dialog) {
        super(imageViewer, dialog);
    }

    @Override
    public void markInitialized() {
        // Components are created before started is set, so onRefresh cannot swap in a chooserPanel
        // that is still null.
        initComponents();
        started=true;
        // The superclass is notified last, after the views exist.
        super.markInitialized();
    }

    // 0 connecting, 1 waiting for authorization, 2 incorrect account, 3 chooser, 4 updating account, 5 account linked
    private int state=3;

    @Override
    public void pageEventFired(PageEvent e) {
        // Reacts only to events whose ID is 3199 and ignores all others.
        if (e.getID()==3199) {
            getDialog().updateNavButtons();
            // A fetch starts only while state holds the chooser value, which is also its initial
            // value. A second event while connecting, waiting, updating or linked, or on the
            // incorrect view, leaves the flow alone. fetchAccount(false) goes straight to the
            // linked view on success, with no portal update.
            if (state==3) {
                showConnecting();
                fetchAccount(false);
            }
        }
    }

    @Override
    public boolean goNext() {
        // Adds no check of its own, so leaving the page is governed entirely by the superclass.
        return super.goNext();
    }

    @Override
    public void onRefresh() {
        // Before markInitialized runs, chooserPanel is null, so a refresh is ignored. Afterwards
        // it resets the view to the chooser even if an account was already linked.
        if (started) {
            showChooser();
        }
    }

    /**
     * Set once by markInitialized and never cleared.
     */
    private boolean started=false;

    /**
     * Locks the dialog while the first account lookup runs: both other pages and Cancel stay
     * disabled until fetchAccount picks the next view.
     */
    private void showConnecting() {
        // state is set on the caller's thread before the swap is queued, so a later check of state
        // sees the target view even if the swap has not run yet; every show method follows this
        // order.
        state=0;
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                getDialog().setEspPageEnabled(false);
                getDialog().setUploadPageEnabled(false);
                getDialog().getCancelAction().setEnabled(false);
                // The sequence removeAll, add, revalidate, repaint is the swap pattern shared by
                // every show method; without revalidate the new child would not be laid out.
                removeAll();
                add(connectingPanel,BorderLayout.CENTER);
                revalidate();
                repaint();
            }
        },false);
    }

    /**
     * Shows the account while the sharing portal is being updated. It displays the same data as
     * the linked view, but with the progress indicators visible, Link new disabled, and all
     * navigation and Cancel turned off. updateEspAccount later replaces it through
     * showLinkedAccount.
     */
    private void showAccountPanel() {
        state=4;
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                // Link new is shown only when the sender account allows changing the storage
                // token; the same flag decides between chooser and incorrect view in fetchAccount.
                linkNewButton.setVisible(getDialog().getShareInfo().getSenderAccount().isCanChangeStorageToken());
                linkNewButton.setEnabled(false);

                // The account can be null when no fetch has filled it, so both values fall back to
                // a dash.
                if (getDialog().getShareInfo().getDropboxAccount()!=null) {
                    FullAccount account=getDialog().getShareInfo().getDropboxAccount();
                    displayNameValue.setText(account.getName().getDisplayName());
                    userIdValue.setText(account.getEmail());
                } else {
                    displayNameValue.setText("-");
                    userIdValue.setText("-");
                }

                nextExplLabel.setVisible(false);
                updatingLabel.setVisible(true);
                updatingProgress.setVisible(true);

                getDialog().setEspPageEnabled(false);
                getDialog().setUploadPageEnabled(false);
                getDialog().getCancelAction().setEnabled(false);
                removeAll();
                add(accountPanel,BorderLayout.CENTER);
                revalidate();
                repaint();
                // The image model is reloaded only in this updating view, not when the linked view
                // is shown.
                getDialog().getImageModel().reload();
            }
        },false);
    }

    /**
     * Final view of a successful flow. Link new is enabled, the next-step hint replaces the
     * progress indicators, and both other pages plus Cancel are enabled again.
     */
    private void showLinkedAccount() {
        state=5;
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                linkNewButton.setVisible(getDialog().getShareInfo().getSenderAccount().isCanChangeStorageToken());
                linkNewButton.setEnabled(true);

                if (getDialog().getShareInfo().getDropboxAccount()!=null) {
                    FullAccount account=getDialog().getShareInfo().getDropboxAccount();
                    displayNameValue.setText(account.getName().getDisplayName());
                    userIdValue.setText(account.getEmail());
                } else {
                    displayNameValue.setText("-");
                    userIdValue.setText("-");
                }

                nextExplLabel.setVisible(true);
                updatingLabel.setVisible(false);
                updatingProgress.setVisible(false);

                getDialog().setEspPageEnabled(true);
                getDialog().setUploadPageEnabled(true);
                getDialog().getCancelAction().setEnabled(true);

                removeAll();
                add(accountPanel,BorderLayout.CENTER);
                revalidate();
                repaint();
            }
        },false);
    }

    /**
     * Shown at start-up by onRefresh and when an account fetch fails while the sender may change
     * the storage token. The other page stays reachable, but upload is disabled because no account
     * is linked.
     */
    private void showChooser() {
        state=3;
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                getDialog().setEspPageEnabled(true);
                getDialog().setUploadPageEnabled(false);
                getDialog().getCancelAction().setEnabled(true);
                removeAll();
                add(chooserPanel,BorderLayout.CENTER);
                revalidate();
                repaint();
            }
        },false);
    }

    /**
     * Shown when the account fetch fails and the sender may not change the token. It has no
     * buttons, so the user can only leave through the other page or Cancel.
     */
    private void showIncorrect() {
        state=2;
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                getDialog().setEspPageEnabled(true);
                getDialog().setUploadPageEnabled(false);
                getDialog().getCancelAction().setEnabled(true);
                removeAll();
                add(incorrectPanel,BorderLayout.CENTER);
                revalidate();
                repaint();
            }
        },false);
    }

    /**
     * Shown by the authorization thread before it blocks in authorize; only the abort button is
     * offered while it waits.
     */
    private void showWaiting() {
        state=1;
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                getDialog().setEspPageEnabled(false);
                getDialog().setUploadPageEnabled(false);
                getDialog().getCancelAction().setEnabled(false);
                removeAll();
                // Re-enabled here because onAbort disables it, and the same button is reused for
                // every attempt.
                abortButton.setEnabled(true);
                add(waitingPanel, BorderLayout.CENTER);
                revalidate();
                repaint();
            }
        },false);
    }

    /**
     * One flag shared by every authorization attempt: connectToDropbox resets it at the start of
     * each run, and onAbort trips it.
     */
    private CancelFlag cancelFlag=new CancelFlag();

    /**
     * The Lifecycle handed to DropboxClient.authorize. isActive returns false until shutdown is
     * called and true afterwards, and reset sets it back to false.
     */
    public static class CancelFlag implements Lifecycle {
        private boolean done=false;

        public void reset() {
            this.done=false;
        }

        @Override
        public void shutdown() {
            this.done=true;
        }

        @Override
        public boolean isActive() {
            return this.done;
        }
    }

    /**
     * Runs one authorization attempt on a new thread, then always hands over to fetchAccount with
     * the same needShowAccount value. Both link buttons pass true, so a completed attempt ends in
     * the updating view followed by a portal update.
     */
    private void connectToDropbox(final boolean needShowAccount) {
        Runnable run=new Runnable() {
            @Override
            public void run() {
                // Reset before authorize, so every attempt starts with the flag untripped even
                // after an earlier abort.
                cancelFlag.reset();

                DropboxAuthInfo handle=getDialog().getShareInfo().getEncryption();
                DropboxClient listener=new DropboxClient(handle);

                try {
                    showWaiting();
                    // A null result from authorize skips saving, so the settings are left
                    // unchanged when the attempt yields nothing.
                    if (listener.authorize(cancelFlag)!=null) {
                        saveAccount();
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                } finally {
                    // finally runs whether authorize returned a value, returned null or threw. The
                    // waiting view is therefore always replaced by the outcome of a fresh account
                    // fetch.
                    fetchAccount(needShowAccount);
                }
            }
        };
        Thread thread=new Thread(run,"ConnectToDropboxThread");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Looks up the current account on a new thread and picks the next view from the result.
     */
    private void fetchAccount(final boolean needShowAccount) {
        // Cleared on the calling thread before the worker starts, so if getCurrentAccount2 throws,
        // the share info holds no account instead of the previous one.
        getDialog().getShareInfo().setDropboxAccount((FullAccount) null);
        Runnable run=new Runnable() {
            @Override
            public void run() {
                DropboxAuthInfo handle=getDialog().getShareInfo().getEncryption();
                DropboxClient listener=new DropboxClient(handle);
                try {
                    getDialog().getShareInfo().setDropboxAccount(listener.getCurrentAccount2());
                    // true (the link flows) shows the updating view and starts the portal update;
                    // false (the initial page event) goes straight to the linked view.
                    if (needShowAccount) {
                        showAccountPanel();
                        // updateEspAccount runs on its own thread and switches to the linked view
                        // when it is done, so this thread ends right after starting it.
                        updateEspAccount();
                    } else {
                        showLinkedAccount();
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                    // Any exception, including a network failure, is treated as having no usable
                    // account. The storage-token permission decides whether the user gets the
                    // chooser to link one or the incorrect-account message.
                    if (getDialog().getShareInfo().getSenderAccount().isCanChangeStorageToken()) {
                        showChooser();
                    } else {
                        showIncorrect();
                    }
                }
            }
        };
        Thread thread=new Thread(run,"ConnectToDropboxThread");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Sends the newly authorized token to the sharing portal, using the session's auth token and
     * client session ID from AppState.
     */
    private void updateEspAccount() {
        Runnable run=new Runnable() {
            @Override
            public void run() {
                try {
                    DropboxAuthInfo handle=getDialog().getShareInfo().getEncryption();
                    SharingPortalClient espAccount = new SharingPortalClient(AppState.getInstance().getSessionId().getAuthToken(), AppState.getInstance().getSessionId().getCliSessionId());
                    AccountInfo accountInfo=getDialog().getShareInfo().getSenderAccount();
                    // The token is written into the share info's sender account before the
                    // request, so it stays set there even if the portal rejects the update.
                    accountInfo.setStorageAccessToken(handle.getAccessToken());
                    AccountInfo resp = espAccount.updateSharingAccount(accountInfo);
                    // The status is compared without regard to case, so SUCCESS or Success also
                    // pass. On failure the details text is looked up under the statusDetails key
                    // prefix plus the returned detail: a detail of X reads the key
                    // share.throughDropbox.statusDetails.X.
                    if (resp==null || !resp.getStatus().equalsIgnoreCase("success")) {
                        String detailsDescr=Messages.getPrimaryLogger().getString("share.throughDropbox.statusDetails." + resp.getStatusDetails());
                        showError(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountUpdatingEspAccountError"),detailsDescr);
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                    showError(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountUpdatingEspAccountError"),null);
                } finally {
                    // finally always moves to the linked view, so the updating indicators
                    // disappear and navigation is re-enabled whether the update succeeded, was
                    // rejected or threw. Any error is reported separately through showError.
                    showLinkedAccount();
                }
            }
        };
        Thread thread=new Thread(run,"UpdateESPUserAccountThread");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Runs on the authorization thread. It copies the access token into the ClientSettings sender
     * account, which is a different object from the share info account that updateEspAccount
     * sends, tags the storage service as Dropbox and saves the defaults. A failed save is printed
     * and swallowed, so fetchAccount still runs.
     */
    private void saveAccount() {
        DropboxAuthInfo handle=getDialog().getShareInfo().getEncryption();
        ClientSettings environment=ClientSettings.getInstance();
        environment.getSenderAccount().setStorageAccessToken(handle.getAccessToken());
        environment.getSenderAccount().setStorageServiceName("Dropbox");
        try {
            environment.saveDefault();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    private JPanel accountDataPanel;
    private JLabel displayNameLabel;
    private JLabel displayNameValue;
    private JLabel userIdLabel;
    private JLabel userIdValue;
    private JButton linkNewButton;
    private JLabel inUseLabel;
    private JLabel inUseNoneLabel;
    private JLabel dontHaveLabel;
    private JButton createButton;
    private JLabel updatingLabel;
    private JProgressBar updatingProgress;
    private JLabel waitingLabel;
    private JProgressBar waitingProgress;
    private JButton abortButton;
    private JPanel waitingPanel;
    private JPanel chooserPanel;
    private JPanel accountPanel;
    private JPanel incorrectPanel;
    private JLabel incorrectLabel;
    private JPanel connectingPanel;
    private JLabel connectingLabel;
    private JProgressBar connectingProgress;
    private JButton linkButton;
    private JLabel haveDropboxLabel;
    private JLabel nextExplLabel;

    /**
     * Creates all five views and their controls once. None of them is added to this panel here,
     * because the show methods decide which one sits in CENTER. All texts are read from
     * Messages.getPrimaryLogger() by key.
     */
    private void initComponents() {
        waitingPanel = new JPanel();
        waitingLabel = new JLabel();
        waitingProgress = new JProgressBar();
        abortButton = new JButton();
        accountPanel = new JPanel();
        inUseLabel = new JLabel();
        accountDataPanel = new JPanel();
        displayNameLabel = new JLabel();
        displayNameValue = new JLabel();
        userIdLabel = new JLabel();
        userIdValue = new JLabel();
        linkNewButton = new JButton();
        updatingLabel = new JLabel();
        updatingProgress = new JProgressBar();
        nextExplLabel = new JLabel();
        incorrectPanel = new JPanel();
        incorrectLabel = new JLabel();
        connectingPanel = new JPanel();
        connectingLabel = new JLabel();
        connectingProgress = new JProgressBar();
        dontHaveLabel = new JLabel();
        createButton = new JButton();
        inUseNoneLabel = new JLabel();
        haveDropboxLabel = new JLabel();
        linkButton = new JButton();
        chooserPanel = new JPanel();

        //======== this ========
        setLayout(new BorderLayout());

        //======== waitingPanel ========
        {

            //---- waitingLabel ----
            waitingLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountWaitingForAuth"));

            //---- waitingProgress ----
            waitingProgress.setIndeterminate(true);

            //---- abortButton ----
            abortButton.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountAbort"));
            // Abort only trips the shared cancel flag; the waiting view stays until the
            // authorization thread reaches fetchAccount.
            abortButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onAbort(e);
                }
            });

            // Label, progress bar and button share one left-aligned column. The trailing container
            // gap, preferred at 357 and unbounded, takes the spare width, so the column keeps its
            // preferred size.
            GroupLayout waitingPanelLayout = new GroupLayout(waitingPanel);
            waitingPanel.setLayout(waitingPanelLayout);
            waitingPanelLayout.setHorizontalGroup(
                    waitingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(waitingPanelLayout.createSequentialGroup()
                                    .addContainerGap()
                                    .addGroup(waitingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(waitingLabel)
                                            .addComponent(waitingProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                            .addComponent(abortButton))
                                    .addContainerGap(357, Short.MAX_VALUE))
            );
            // Stacks the three controls top to bottom; the final unbounded gap pushes them to the
            // top of the view.
            waitingPanelLayout.setVerticalGroup(
                    waitingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(waitingPanelLayout.createSequentialGroup()
                                    .addContainerGap()
                                    .addComponent(waitingLabel)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(waitingProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(abortButton)
                                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
        }

        //======== accountPanel ========
        {

            //---- inUseLabel ----
            inUseLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountInUse"));

            //======== accountDataPanel ========
            {
                // The titled border groups the name, ID and Link new button.
                accountDataPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountData")));

                //---- displayNameLabel ----
                displayNameLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountDisplayName"));

                //---- displayNameValue ----
                displayNameValue.setText("-");

                //---- userIdLabel ----
                userIdLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountUserId"));

                //---- userIdValue ----
                userIdValue.setText("-");

                //---- linkNewButton ----
                linkNewButton.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountLinkNew"));
                // Link new runs the same authorization flow as the chooser's link button.
                linkNewButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onLinkNewClicked(e);
                    }
                });

                GroupLayout accountDataPanelLayout = new GroupLayout(accountDataPanel);
                accountDataPanel.setLayout(accountDataPanelLayout);
                // Each label sits 18 pixels left of its value, with Link new below them in the
                // same column; the trailing gap of 431 can grow without bound.
                accountDataPanelLayout.setHorizontalGroup(
                        accountDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(accountDataPanelLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(accountDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(accountDataPanelLayout.createSequentialGroup()
                                                        .addComponent(displayNameLabel)
                                                        .addGap(18, 18, 18)
                                                        .addComponent(displayNameValue))
                                                .addGroup(accountDataPanelLayout.createSequentialGroup()
                                                        .addComponent(userIdLabel)
                                                        .addGap(18, 18, 18)
                                                        .addComponent(userIdValue))
                                                .addComponent(linkNewButton))
                                        .addContainerGap(431, Short.MAX_VALUE))
                );
                // Equal label widths line up both values in one column even when the label texts
                // differ in length.
                accountDataPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {displayNameLabel, userIdLabel});
                // The two values are also linked, so each takes the width of the wider one
                // whatever the lengths of the account name and email.
                accountDataPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {displayNameValue, userIdValue});
                // BASELINE groups align each label with its value's text, and 18 pixels separate
                // the data rows from the button.
                accountDataPanelLayout.setVerticalGroup(
                        accountDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(accountDataPanelLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(accountDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(displayNameLabel)
                                                .addComponent(displayNameValue))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(accountDataPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(userIdLabel)
                                                .addComponent(userIdValue))
                                        .addGap(18, 18, 18)
                                        .addComponent(linkNewButton)
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
            }

            //---- updatingLabel ----
            updatingLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountUpdatingEspAccount"));
            // Hidden until showAccountPanel makes the updating indicators visible;
            // showLinkedAccount hides them again.
            updatingLabel.setVisible(false);

            //---- updatingProgress ----
            updatingProgress.setIndeterminate(true);
            updatingProgress.setVisible(false);

            //---- nextExplLabel ----
            nextExplLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountNextExpl"));
            nextExplLabel.setToolTipText("");

            GroupLayout accountPanelLayout = new GroupLayout(accountPanel);
            accountPanel.setLayout(accountPanelLayout);
            // The account data panel stretches to full width, while the text rows keep their
            // preferred width beside a gap of 0 to 355 that can grow without bound.
            accountPanelLayout.setHorizontalGroup(
                    accountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(accountPanelLayout.createSequentialGroup()
                                    .addContainerGap()
                                    .addGroup(accountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(accountDataPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addGroup(accountPanelLayout.createSequentialGroup()
                                                    .addGroup(accountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                            .addComponent(inUseLabel)
                                                            .addComponent(updatingLabel)
                                                            .addComponent(updatingProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                            .addComponent(nextExplLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                    .addGap(0, 355, Short.MAX_VALUE)))
                                    .addContainerGap())
            );
            // Top to bottom: in-use text, account data, next-step hint, then the updating label
            // and bar. The show methods toggle the hint and the updating pair so that only one of
            // them is visible at a time.
            accountPanelLayout.setVerticalGroup(
                    accountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(accountPanelLayout.createSequentialGroup()
                                    .addContainerGap()
                                    .addComponent(inUseLabel)
                                    .addGap(18, 18, 18)
                                    .addComponent(accountDataPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addGap(18, 18, 18)
                                    .addComponent(nextExplLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addGap(18, 18, 18)
                                    .addComponent(updatingLabel)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(updatingProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
        }

        //======== incorrectPanel ========
        {

            //---- incorrectLabel ----
            incorrectLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountIncorrect"));

            GroupLayout incorrectPanelLayout = new GroupLayout(incorrectPanel);
            incorrectPanel.setLayout(incorrectPanelLayout);
            // A single label kept at the top-left by container gaps that can grow.
            incorrectPanelLayout.setHorizontalGroup(
                    incorrectPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(incorrectPanelLayout.createSequentialGroup()
                                    .addContainerGap()
                                    .addComponent(incorrectLabel)
                                    .addContainerGap(284, Short.MAX_VALUE))
            );
            // The TRAILING alignment only places the sequence within the parallel group; the
            // bottom gap of 133 or more keeps the label at the top.
            incorrectPanelLayout.setVerticalGroup(
                    incorrectPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, incorrectPanelLayout.createSequentialGroup()
                                    .addContainerGap()
                                    .addComponent(incorrectLabel)
                                    .addContainerGap(133, Short.MAX_VALUE))
            );
        }

        //======== connectingPanel ========
        {

            //---- connectingLabel ----
            connectingLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountConnecting"));

            //---- connectingProgress ----
            connectingProgress.setIndeterminate(true);

            GroupLayout connectingPanelLayout = new GroupLayout(connectingPanel);
            connectingPanel.setLayout(connectingPanelLayout);
            // Uses the same column and gaps as the waiting view, without a button.
            connectingPanelLayout.setHorizontalGroup(
                    connectingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(connectingPanelLayout.createSequentialGroup()
                                    .addContainerGap()
                                    .addGroup(connectingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(connectingLabel)
                                            .addComponent(connectingProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                    .addContainerGap(357, Short.MAX_VALUE))
            );
            connectingPanelLayout.setVerticalGroup(
                    connectingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(connectingPanelLayout.createSequentialGroup()
                                    .addContainerGap()
                                    .addComponent(connectingLabel)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(connectingProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
        }

        //---- dontHaveLabel ----
        dontHaveLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountDontHaveDropbox"));

        //---- createButton ----
        createButton.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountCreateNewDBAccount"));
        // Create opens the service's website in the browser and does not change state.
        createButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCreateAccount(e);
            }
        });

        //---- inUseNoneLabel ----
        inUseNoneLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountInUseNone"));

        //---- haveDropboxLabel ----
        haveDropboxLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountHaveDropbox"));

        //---- linkButton ----
        linkButton.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.dbAccountLink"));
        // Link starts authorization with needShowAccount true, like Link new.
        linkButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLinkClicked(e);
            }
        });

        // The horizontal parallel group fixes no order; the vertical group below places the link
        // choice above the create choice.
        GroupLayout chooserPanelLayout = new GroupLayout(chooserPanel);
        chooserPanel.setLayout(chooserPanelLayout);
        chooserPanelLayout.setHorizontalGroup(
                chooserPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(chooserPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(chooserPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(dontHaveLabel)
                                        .addComponent(createButton)
                                        .addComponent(inUseNoneLabel)
                                        .addComponent(haveDropboxLabel)
                                        .addComponent(linkButton))
                                .addContainerGap(351, Short.MAX_VALUE))
        );
        // The in-use-none text comes first, then the link pair and the create pair, separated by
        // an 18-pixel gap.
        chooserPanelLayout.setVerticalGroup(
                chooserPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, chooserPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(inUseNoneLabel)
                                .addGap(18, 18, 18)
                                .addComponent(haveDropboxLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(linkButton)
                                .addGap(18, 18, 18)
                                .addComponent(dontHaveLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(createButton)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Same flow as onLinkClicked: authorize, save, fetch, then update the portal.
     */
    private void onLinkNewClicked(ActionEvent e) {
        connectToDropbox(true);
    }

    private void onAbort(ActionEvent e) {
        // Disabled first so that a second click has no effect; showWaiting enables it again on the
        // next attempt.
        abortButton.setEnabled(false);
        cancelFlag.shutdown();
    }

    private void onCreateAccount(ActionEvent e) {
        try {
            // Any exception from openInBrowser is printed and ignored, so the dialog stays on the
            // chooser.
            ImageViewer.openInBrowser(new URL("https://www.dropbox.com"));
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    private void onLinkClicked(ActionEvent e) {
        // Passing true routes a successful fetch through the updating view and the portal update.
        connectToDropbox(true);
    }
}
