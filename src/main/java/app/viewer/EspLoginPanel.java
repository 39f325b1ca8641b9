/*
 * Runs a wizard page that signs the user in to an ESP account, or creates one, and fetches the
 * storage access token the share dialog needs for its later pages. markInitialized builds five
 * alternative cards and starts a silent login with the stored credentials. goNext dispatches on
 * the step field, and each show method swaps the visible card on the event thread. The background
 * login and creation threads read and write the sender AccountInfo and the encryption object held
 * by the dialog's share info, so those objects are shared between the form, the worker threads and
 * ClientSettings. The account is mirrored into ClientSettings, and document listeners keep the
 * Next action in step with the form's validity.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel that handles the login to (or the creation of) the ESP account, as a
 * separate page in the Dropbox share wizard.
 */
public class EspLoginPanel extends SharePanel {
    /**
     * True while the current login is the first, automatic one. An explicit
     * login or an account creation sets it to false.
     */
    public boolean firstLogin = true;

    /**
     * Step of this panel. The following possibilities exist:
     * <ul>
     * <li>0 = asking if the user has an existing or not ESP account and
     * capturing the e-mail and the password.</li>
     * <li>1 = creating an account.</li>
     * <li>2 = verifying the account and getting the Dropbox token.</li>
     * <li>3 = cannot log in.</li>
     * <li>4 = logged in. Asking the user to go to the Dropbox page.</li>
     * </ul>
     */
    private int step = 0;

    /**
     * Creates panel for the given share dialog.
     * 
     * @param viewer
     *            Viewer.
     * @param dialog
     *            Parent share dialog.
     */
    public EspLoginPanel(ImageViewer viewer, ShareDialog dialog) {
        // Only the superclass is set up here. Every component field stays null until
        // markInitialized calls buildUi, so no other method may run before that call.
        super(viewer, dialog);
    }

    /**
     * Builds the UI and starts the first, silent login with the stored
     * credentials.
     */
    @Override
    public void markInitialized() {
        // buildUi must come first: installListeners attaches to the documents of fields that
        // buildUi creates, and the show methods add panels that buildUi creates.
        buildUi();
        installListeners();
        // This sets step to 2 at once, before the thread starts, so a Next press during the silent
        // attempt falls through goNext and returns false.
        showLoggingIn();
        // The first attempt runs with whatever the sender account already holds and shows no error
        // dialogs. On success firstLogin stays true, so showLoggedIn does not advance and the user
        // must press Next.
        this.logIn(true, false);
        // The superclass is marked initialized only after the UI exists and the login thread has
        // been started.
        super.markInitialized();
    }

    /**
     * Revalidates the form whenever one of the fields changes.
     */
    protected void installListeners() {
        // Every insert, remove or attribute change in the password calls updateValidity, so the
        // Next action and the status icon follow each keystroke.
        this.passwordField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                updateValidity();
            }

            public void removeUpdate(DocumentEvent e) {
                updateValidity();
            }

            public void changedUpdate(DocumentEvent e) {
                updateValidity();
            }
        });
        // Changes to the confirmation matter only while that field is visible. isPasswordValid
        // skips the comparison when it is hidden.
        this.confirmPasswordField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                updateValidity();
            }

            public void removeUpdate(DocumentEvent e) {
                updateValidity();
            }

            public void changedUpdate(DocumentEvent e) {
                updateValidity();
            }
        });
        // The email check goes through the same full revalidation, so both status icons are
        // refreshed whichever field changed.
        this.emailField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                updateValidity();
            }

            public void removeUpdate(DocumentEvent e) {
                updateValidity();
            }

            public void changedUpdate(DocumentEvent e) {
                updateValidity();
            }
        });
    }

    /**
     * Invoked when the user presses the "Next" button.
     * <p>
     * If the user has selected to use an existing ESP account or to create
     * one, then this method starts the login or the account creation in the
     * background and stays on the same page.
     * </p>
     * <p>
     * If the user is already logged in, then the method goes to the next page
     * and returns <code>true</code>.
     * </p>
     * 
     * @return {@code true} if the user can advance to the next page.
     */
    @Override
    public boolean goNext() {
        // The form goes into the shared account and is saved before the thread starts, because
        // logIn reads email and password only from that account object. The saved settings
        // therefore hold the new credentials even if the login then fails. Returning false keeps
        // the wizard here; on success showLoggedIn advances the wizard itself, since firstLogin is
        // false.
        if (step == 0 && this.existingAccountButton.isSelected()) {
            showLoggingIn();
            this.readFormIntoAccount();
            this.saveAccount();
            this.logIn(false, true);
            return false;
        } else if (step == 0 && this.newAccountButton.isSelected()) {
            showCreating();
            this.readFormIntoAccount();
            this.saveAccount();
            this.createAccount();
            return false;
        } else if (step == 4) {
            dialog.goToNextPage();
            return true;
        }

        return false;
    }

    /**
     * Updates the text that explains what will happen when proceeding depending
     * on the selected account.
     */
    private void updateHintText() {
        // The hint label is shared by both modes. If neither radio button were selected, the
        // current text would stay unchanged.
        if (this.existingAccountButton.isSelected()) {
            this.existingNextExplLabel.setText(Messages.getPrimaryLogger().getString(
                    "share.throughDropbox.espAccountExistingNextExpl"));
        } else if (this.newAccountButton.isSelected()) {
            this.existingNextExplLabel.setText(Messages.getPrimaryLogger().getString(
                    "share.throughDropbox.espAccountNotExistingNextExpl"));
        }
    }

    /**
     * Shows the "logging in" step.
     */
    private void showLoggingIn() {
        // step is written on the calling thread before the card swap is posted, so goNext sees the
        // new state even before the card is painted.
        this.step = 2;
        SwingUtils.runOnEventThread(new Runnable() {
            public void run() {
                // While a request is in flight, the later pages and Cancel are disabled. The
                // result handlers call showChoice, showCannotLogin or showLoggedIn, each of which
                // enables Cancel again.
                getDialog().setDropboxPageEnabled(false);
                getDialog().setUploadPageEnabled(false);
                getDialog().getCancelAction().setEnabled(false);
                // Each show method uses the same pattern: remove every child, add one card at
                // CENTER of the BorderLayout, then revalidate and repaint so the swapped card is
                // laid out and drawn.
                EspLoginPanel.this.removeAll();
                EspLoginPanel.this.add(EspLoginPanel.this.loggingInPanel, BorderLayout.CENTER);
                EspLoginPanel.this.revalidate();
                EspLoginPanel.this.repaint();
            }
        }, false);
    }

    /**
     * Shows the "cannot log in" step.
     */
    private void showCannotLogin() {
        // At step 3 goNext returns false for every press, so Cancel, enabled here, is the only way
        // out while the later pages stay disabled.
        this.step = 3;
        SwingUtils.runOnEventThread(new Runnable() {
            public void run() {
                getDialog().setDropboxPageEnabled(false);
                getDialog().setUploadPageEnabled(false);
                getDialog().getCancelAction().setEnabled(true);
                EspLoginPanel.this.removeAll();
                EspLoginPanel.this.add(EspLoginPanel.this.cannotLoginPanel, BorderLayout.CENTER);
                EspLoginPanel.this.revalidate();
                EspLoginPanel.this.repaint();
            }
        }, false);
    }

    /**
     * Shows the "account choice and data" step.
     */
    private void showChoice() {
        // Unlike the other show methods, this one leaves the upload page's enabled state
        // untouched.
        this.step = 0;
        SwingUtils.runOnEventThread(new Runnable() {
            public void run() {
                EspLoginPanel.this.removeAll();
                EspLoginPanel.this.add(EspLoginPanel.this.choicePanel, BorderLayout.CENTER);
                EspLoginPanel.this.revalidate();
                EspLoginPanel.this.repaint();
                getDialog().setDropboxPageEnabled(false);
                getDialog().getCancelAction().setEnabled(true);
                // Recomputes the Next action from the restored form contents, because the form may
                // return holding the values typed before a failed attempt.
                updateValidity();
            }
        }, false);
    }

    /**
     * Shows the "logged in" step.
     */
    private void showLoggedIn() {
        // The logged-in card is the only state in which goNext returns true.
        this.step = 4;
        SwingUtils.runOnEventThread(new Runnable() {
            public void run() {
                if (getDialog().getShareInfo().getSenderAccount() != null) {
                    // The email comes from the sender account, which logIn has just overwritten
                    // with the address returned by the portal.
                    EspLoginPanel.this.loggedInUserLabel.setText(getDialog().getShareInfo().getSenderAccount().getUserEmail());
                } else {
                    EspLoginPanel.this.loggedInUserLabel.setText("-");
                }
                // The change-user button is shown only when the last successful response allowed
                // changing the ESP account.
                EspLoginPanel.this.changeUserButton.setVisible(getDialog().getShareInfo().getSenderAccount().isCanChangeEspAccount());
                EspLoginPanel.this.removeAll();
                EspLoginPanel.this.add(EspLoginPanel.this.loggedInPanel, BorderLayout.CENTER);
                EspLoginPanel.this.revalidate();
                EspLoginPanel.this.repaint();
                // This is the only place in the class that enables the next page. Every other show
                // method that touches it disables it.
                getDialog().setDropboxPageEnabled(true);
                getDialog().getCancelAction().setEnabled(true);

                // Go to the next page unless this was the first, automatic
                // login. In that case the user has to explicitly press the
                // next button.
                if (!firstLogin) {
                    getDialog().goToNextPage();
                }
            }
        }, false);
    }

    /**
     * Shows the "creating account" step.
     */
    private void showCreating() {
        // Account creation disables Cancel like logging in does. showChoice or showLoggedIn
        // enables it again when the thread finishes.
        this.step = 1;
        SwingUtils.runOnEventThread(new Runnable() {
            public void run() {
                getDialog().setDropboxPageEnabled(false);
                getDialog().setUploadPageEnabled(false);
                getDialog().getCancelAction().setEnabled(false);
                EspLoginPanel.this.removeAll();
                EspLoginPanel.this.add(EspLoginPanel.this.creatingPanel, BorderLayout.CENTER);
                EspLoginPanel.this.revalidate();
                EspLoginPanel.this.repaint();
            }
        }, false);
    }

    /**
     * Reads the form data into the account info object that can be found in the
     * share info object.
     */
    private void readFormIntoAccount() {
        // The email is trimmed but the password is taken exactly as typed, spaces included. Both
        // are written into the shared sender account that the worker threads read.
        AccountInfo account = this.getDialog().getShareInfo().getSenderAccount();
        account.setUserEmail(this.emailField.getText().trim());
        account.setUserPassword(new String(this.passwordField.getPassword()));
    }

    /**
     * Saves the account info to the application configuration.
     */
    private void saveAccount() {
        // The ClientSettings singleton keeps its own account object, and copyFrom puts the current
        // values into it before saving. This runs on the event thread from goNext and on the login
        // thread after a successful login.
        AccountInfo account = this.getDialog().getShareInfo().getSenderAccount();
        ClientSettings appEnv = ClientSettings.getInstance();
        appEnv.getSenderAccount().copyFrom(account);
        try {
            // A failed save is only printed. The caller carries on and the login or creation still
            // proceeds.
            appEnv.saveDefault();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Performs the login using the credentials from the account info and
     * retrieves the dropbox access token. Once this is done, it also saves it
     * and then shows the logged in step.
     * <p>
     * This operation is done in a separate thread.
     * </p>
     * 
     * @param firstLogin
     *            Set to true when this is the first login/try.
     * @param showErrors
     *            Set to true to show errors in the UI.
     */
    private void logIn(final boolean firstLogin, final boolean showErrors) {
        // The parameter shadows the field, and the field is set here, synchronously, so
        // showLoggedIn later sees the value for this attempt.
        this.firstLogin = firstLogin;

        Runnable run = new Runnable() {
            public void run() {
                try {
                    // dropboxHandle is the same encryption object whose token is cleared two lines
                    // below.
                    DropboxAuthInfo dropboxHandle = getDialog().getShareInfo().getEncryption();
                    AccountInfo account = getDialog().getShareInfo().getSenderAccount();
                    // Both tokens are emptied before the request. A failed or throwing attempt
                    // therefore leaves empty tokens rather than those of a previous account.
                    getDialog().getShareInfo().getEncryption().setAccessToken("");
                    account.setStorageAccessToken("");
                    // The portal client is built from the auth token and client session id kept by
                    // the AppState singleton.
                    SharingPortalClient urls = new SharingPortalClient(
                            AppState.getInstance().getSessionId().getAuthToken(),
                            AppState.getInstance().getSessionId().getCliSessionId());
                    // This blocking network call is why the whole body runs on a separate thread
                    // instead of the event thread.
                    AccountInfo response = urls.getSharingAccount(account.getUserEmail(), account.getUserPassword());
                    // Only a non-null response whose status equals "success", ignoring case,
                    // counts as a login. Every other outcome takes the else branch.
                    if (response != null && response.getStatus().equalsIgnoreCase("success")) {
                        // The token is copied into both the account and the encryption object. The
                        // email is replaced by the portal's value, and the three permission flags
                        // come from the response.
                        account.setStorageAccessToken(response.getStorageAccessToken());
                        dropboxHandle.setAccessToken(response.getStorageAccessToken());
                        account.setUserEmail(response.getUserEmail());
                        account.setCanChangeStorageToken(response.isCanChangeStorageToken());
                        account.setCanBuyCredits(response.isCanBuyCredits());
                        account.setCanChangeEspAccount(response.isCanChangeEspAccount());

                        // Saving after the copies persists the new token, the email and the flags.
                        // Only then is the logged-in card shown.
                        saveAccount();
                        showLoggedIn();
                    } else {
                        if (showErrors) {
                            // The message key is the fixed prefix plus the status detail text. A
                            // detail value D looks up share.throughDropbox.statusDetails.D.
                            String errorCode = Messages.getPrimaryLogger().getString(
                                    "share.throughDropbox.statusDetails." + response.getStatusDetails());
                            showError(Messages.getPrimaryLogger().getString("share.throughDropbox.espAccountLoginError"),
                                    errorCode);
                        }
                        // The cannot-login card is used when the response forbids changing the ESP
                        // account or the portal client reports itself disabled. Otherwise the user
                        // returns to the form to try again.
                        if (!response.isCanChangeEspAccount() || !SharingPortalClient.getEnabled()) {
                            showCannotLogin();
                        } else {
                            showChoice();
                        }
                    }
                } catch (Exception ex) {
                    // Any exception from the request or the response handling ends here. An error
                    // dialog appears only for explicit logins, and since no response flags are
                    // available, routing depends only on getEnabled.
                    ex.printStackTrace();
                    if (showErrors) {
                        EspLoginPanel.this.showError(
                                Messages.getPrimaryLogger().getString("share.throughDropbox.espAccountLoginError"),
                                (String) null);
                    }
                    if (!SharingPortalClient.getEnabled()) {
                        showCannotLogin();
                    } else {
                        showChoice();
                    }
                }
            }
        };
        // A named thread at normal priority performs the request, so the event thread keeps
        // painting the progress card.
        Thread thread = new Thread(run, "LoggingInToEspThread");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Performs the account creation. Once this is done, it shows the logged in
     * step.
     * <p>
     * This operation is done in a separate thread.
     * </p>
     */
    private void createAccount() {
        Runnable run = new Runnable() {
            public void run() {
                try {
                    // As in logIn, both tokens are cleared before the request.
                    AccountInfo account = getDialog().getShareInfo().getSenderAccount();
                    getDialog().getShareInfo().getEncryption().setAccessToken("");
                    account.setStorageAccessToken("");
                    SharingPortalClient urls = new SharingPortalClient(
                            AppState.getInstance().getSessionId().getAuthToken(),
                            AppState.getInstance().getSessionId().getCliSessionId());
                    // The whole account is sent, holding the email and password that goNext wrote
                    // into it. Only the response's status is inspected on success.
                    AccountInfo response = urls.createSharingAccount(account);
                    if (response != null && response.getStatus().equalsIgnoreCase("success")) {
                        // Clearing firstLogin makes showLoggedIn advance the wizard straight away
                        // after a creation.
                        firstLogin = false;
                        showLoggedIn();
                    } else {
                        // Unlike logIn, creation failures always show an error dialog. The form
                        // then comes back with the typed values still in the fields.
                        String errorCode = Messages.getPrimaryLogger().getString(
                                "share.throughDropbox.statusDetails." + response.getStatusDetails());
                        showError(
                                Messages.getPrimaryLogger().getString("share.throughDropbox.espAccountCreationError"),
                                errorCode);
                        showChoice();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // An exception is reported with no detail text, and the form is shown again so
                    // the user can retry or switch mode.
                    EspLoginPanel.this.showError(
                            Messages.getPrimaryLogger().getString("share.throughDropbox.espAccountCreationError"),
                            (String) null);
                    showChoice();
                }
            }
        };
        // Creation uses its own named thread, for the same reason as the login.
        Thread thread = new Thread(run, "CreateUserOnEspThread");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Returns {@code true} if the password is valid.
     * <p>
     * The password should be at least 8 characters. If creating a new account,
     * the confirmation password also needs to have the same value.
     * </p>
     * 
     * @return boolean {@code true} if the password is valid .
     */
    private boolean isPasswordValid() {
        // Length counts characters with no trimming: "abc1234" (7) fails, and "abcd efg" (8, the
        // space included) passes.
        String password = new String(this.passwordField.getPassword());
        int length = password.length();
        if (length < 8) {
            // A short password marks both icons as failing and returns early, without comparing
            // the confirmation.
            this.passwordStatusLabel.setIcon(koIcon);
            this.confirmStatusLabel.setIcon(koIcon);
            return false;
        }

        this.passwordStatusLabel.setIcon(okIcon);
        // The confirmation row is visible only in new-account mode, so an existing-account login
        // ignores whatever is in it.
        if (this.confirmPasswordField.isVisible()) {
            password = new String(this.passwordField.getPassword());
            String confirmPassword = new String(this.confirmPasswordField.getPassword());
            // For example, password "password1" with confirmation "password2" fails here, while
            // the password icon stays OK.
            if (!ObjectUtil.equalsNullSafe(password, confirmPassword)) {
                this.confirmStatusLabel.setIcon(koIcon);
                return false;
            }
            this.confirmStatusLabel.setIcon(okIcon);
        }
        return true;
    }

    /**
     * Returns {@code true} if the e-mail is valid.
     * 
     * @return boolean {@code true} if the e-mail is valid .
     */
    private boolean isEmailValid() {
        // The trimmed text is checked by StringUtils.isValidEmail, whose rule is not shown here.
        // Only the result sets the status icon.
        String email = this.emailField.getText().trim();
        boolean isValid = StringUtils.isValidEmail(email);

        if (isValid) {
            this.emailStatusLabel.setIcon(okIcon);
        } else {
            this.emailStatusLabel.setIcon(koIcon);
        }

        return isValid;
    }

    /**
     * Updates the enabled/disabled status of the Next button according to the
     * validity of the fields in the form.
     * <p>
     * If the e-mail and the password are valid, then the next button is
     * enabled.
     * </p>
     * <p>
     * If creating a new account, the confirm password needs to have the same
     * value as the password.
     * </p>
     * 
     * @return boolean Returns <code>true</code> if all fields are valid.
     */
    private boolean updateValidity() {
        // Both checks run into locals before they are combined. A short-circuit && would skip
        // isEmailValid and leave the email icon stale whenever the password fails.
        boolean passwordValid = isPasswordValid();
        boolean emailValid = isEmailValid();

        if (passwordValid && emailValid) {
            // The note label on the logged-in card is shown or hidden with the same result as the
            // Next action.
            this.loggedInNoteLabel.setVisible(true);
            // This Next action is what makes goNext reachable on the choice card. It is enabled
            // only while both email and password pass.
            this.getDialog().getNextAction().setEnabled(true);
            return true;
        }
        this.loggedInNoteLabel.setVisible(false);
        this.getDialog().getNextAction().setEnabled(false);
        return false;
    }

    /**
     * Builds the UI for this dialog panel.
     */
    private void buildUi() {
        // The group makes the two radio buttons mutually exclusive. goNext relies on exactly one
        // being selected at step 0.
        this.accountChoice = new javax.swing.ButtonGroup();
        //
        // Choice of account and account data panel.
        //
        this.choicePanel = new javax.swing.JPanel();
        this.accountDataPanel = new javax.swing.JPanel();
        this.emailLabel = new javax.swing.JLabel();
        this.emailField = new javax.swing.JTextField();
        this.emailStatusLabel = new javax.swing.JLabel();
        this.passwordLabel = new javax.swing.JLabel();
        this.passwordField = new javax.swing.JPasswordField();
        this.passwordStatusLabel = new javax.swing.JLabel();
        // The forgot-password control is a JIDE button, styled through setButtonStyle further
        // down.
        this.forgotPasswordButton = new com.jidesoft.swing.JideButton();
        this.passwordConfirmLabel = new javax.swing.JLabel();
        this.confirmPasswordField = new javax.swing.JPasswordField();
        this.confirmStatusLabel = new javax.swing.JLabel();
        // This filler has a fixed height of 11 and a width that can stretch to 32767, so it adds
        // vertical space only.
        this.spacer = new javax.swing.Box.Filler(new java.awt.Dimension(0, 11), new java.awt.Dimension(0, 11),
                new java.awt.Dimension(32767, 11));
        // A fixed 50 by 20 filler, hidden until new-account mode. It is width-linked to the
        // labels, so it indents the explanation under the fields.
        this.passwordSpacer = new javax.swing.Box.Filler(new java.awt.Dimension(50, 20), new java.awt.Dimension(50, 20),
                new java.awt.Dimension(50, 20));
        this.passwordExplLabel = new javax.swing.JLabel();
        this.existingNextExplLabel = new javax.swing.JLabel();
        this.existingAccountButton = new javax.swing.JRadioButton();
        this.newAccountButton = new javax.swing.JRadioButton();
        this.notLoggedLabel = new javax.swing.JLabel();
        //
        // Cannot login panel.
        //
        this.cannotLoginPanel = new javax.swing.JPanel();
        this.cannotLoginLabel = new javax.swing.JLabel();
        //
        // Logged in panel.
        //
        this.loggedInPanel = new javax.swing.JPanel();
        this.loggedInAsLabel = new javax.swing.JLabel();
        this.loggedInUserLabel = new javax.swing.JLabel();
        this.changeUserButton = new javax.swing.JButton();
        this.loggedInNoteLabel = new javax.swing.JLabel();
        //
        // Logging in panel.
        //
        this.loggingInPanel = new javax.swing.JPanel();
        this.loggingInLabel = new javax.swing.JLabel();
        this.loggingInProgress = new javax.swing.JProgressBar();
        //
        // Creating a new account.
        //
        this.creatingPanel = new javax.swing.JPanel();
        this.creatingLabel = new javax.swing.JLabel();
        this.creatingProgress = new javax.swing.JProgressBar();

        //
        // Choice and data panel.
        //
        this.accountDataPanel
                .setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString(
                        "share.throughDropbox.espAccountUserAccountData")));
        this.emailLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.espAccountEmail"));
        // Every status label starts with the failing icon, because the fields start empty. The
        // text is three spaces.
        this.emailStatusLabel.setIcon(koIcon);
        this.emailStatusLabel.setText("   ");
        this.passwordLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.espAccountPassword"));
        this.passwordStatusLabel.setIcon(koIcon);
        this.passwordStatusLabel.setText("   ");
        // The button text color is RGB (0, 153, 204).
        this.forgotPasswordButton.setForeground(new java.awt.Color(0, 153, 204));
        this.forgotPasswordButton.setText(Messages.getPrimaryLogger().getString(
                "share.throughDropbox.espAccountForgotMyPassword"));
        this.forgotPasswordButton.setButtonStyle(3);
        this.forgotPasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onForgotPassword(evt);
            }
        });
        this.passwordConfirmLabel.setText(Messages.getPrimaryLogger().getString(
                "share.throughDropbox.espAccountPasswordConfirm"));
        // The confirmation row and the password explanation start hidden, matching the
        // existing-account default selected further down. onNewSelected shows them.
        this.passwordConfirmLabel.setVisible(false);
        this.confirmPasswordField.setVisible(false);
        this.confirmStatusLabel.setIcon(koIcon);
        this.confirmStatusLabel.setText("   ");
        this.confirmStatusLabel.setVisible(false);
        this.passwordSpacer.setVisible(false);
        // The explanation font is one point smaller than the label's default.
        this.passwordExplLabel
                .setFont(this.passwordExplLabel.getFont().deriveFont(this.passwordExplLabel.getFont().getSize() - 1.0F));
        this.passwordExplLabel.setText(Messages.getPrimaryLogger().getString(
                "share.throughDropbox.espAccountPasswordExpl"));
        this.passwordExplLabel.setVisible(false);

        javax.swing.GroupLayout accountDataPanelLayout = new javax.swing.GroupLayout(this.accountDataPanel);
        this.accountDataPanel.setLayout(accountDataPanelLayout);
        // The horizontal layout has three branches: the spacer and explanation row, the column of
        // label, field and status rows, and the 200-gap spacer row. The email field's preferred
        // width is 300.
        accountDataPanelLayout.setHorizontalGroup(accountDataPanelLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                accountDataPanelLayout
                        .createSequentialGroup()
                        .addGroup(
                                accountDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(
                                                accountDataPanelLayout
                                                        .createSequentialGroup()
                                                        .addContainerGap()
                                                        .addComponent(this.passwordSpacer,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                        .addComponent(this.passwordExplLabel,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE, 492,
                                                                Short.MAX_VALUE))
                                        .addGroup(
                                                accountDataPanelLayout
                                                        .createSequentialGroup()
                                                        .addContainerGap()
                                                        .addGroup(
                                                                accountDataPanelLayout
                                                                        .createParallelGroup(
                                                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                                        .addGroup(
                                                                                accountDataPanelLayout
                                                                                        .createSequentialGroup()
                                                                                        .addComponent(this.emailLabel)
                                                                                        .addPreferredGap(
                                                                                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                                                        .addComponent(
                                                                                                this.emailField,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                300,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                        .addPreferredGap(
                                                                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                        .addComponent(
                                                                                                this.emailStatusLabel))
                                                                        .addGroup(
                                                                                accountDataPanelLayout
                                                                                        .createSequentialGroup()
                                                                                        .addComponent(
                                                                                                this.passwordLabel)
                                                                                        .addPreferredGap(
                                                                                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                                                        .addComponent(
                                                                                                this.passwordField,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                        .addPreferredGap(
                                                                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                        .addGroup(
                                                                                                accountDataPanelLayout
                                                                                                        .createParallelGroup(
                                                                                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                                                                        .addGroup(
                                                                                                                accountDataPanelLayout
                                                                                                                        .createSequentialGroup()
                                                                                                                        .addComponent(
                                                                                                                                this.passwordStatusLabel)
                                                                                                                        .addGap(
                                                                                                                                18,
                                                                                                                                18,
                                                                                                                                18)
                                                                                                                        .addComponent(
                                                                                                                                this.forgotPasswordButton,
                                                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                                                                                        .addComponent(
                                                                                                                this.confirmStatusLabel)))
                                                                        .addGroup(
                                                                                accountDataPanelLayout
                                                                                        .createSequentialGroup()
                                                                                        .addComponent(
                                                                                                this.passwordConfirmLabel)
                                                                                        .addPreferredGap(
                                                                                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                                                        .addComponent(
                                                                                                this.confirmPasswordField,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE))))
                                        .addGroup(
                                                accountDataPanelLayout
                                                        .createSequentialGroup()
                                                        .addGap(200, 200, 200)
                                                        .addComponent(this.spacer, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap()));
        // The three input fields share one width, so the password fields follow the email field's
        // 300.
        accountDataPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {
                this.confirmPasswordField, this.passwordField, this.emailField });
        // The labels and passwordSpacer share a width. That keeps the explanation's indent equal
        // to the label column.
        accountDataPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {
                this.passwordConfirmLabel, this.passwordLabel, this.emailLabel, this.passwordSpacer });
        // The vertical layout runs email row, password row (with the forgot button beside it),
        // explanation row, confirmation row, and then the spacer. A final gap absorbs any extra
        // height.
        accountDataPanelLayout.setVerticalGroup(accountDataPanelLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                        accountDataPanelLayout
                                .createSequentialGroup()
                                .addContainerGap()
                                .addGroup(
                                        accountDataPanelLayout
                                                .createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(this.emailLabel)
                                                .addComponent(this.emailField, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(this.emailStatusLabel))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(
                                        accountDataPanelLayout
                                                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                .addGroup(
                                                        accountDataPanelLayout
                                                                .createParallelGroup(
                                                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                                                .addComponent(this.passwordField,
                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(this.passwordStatusLabel)
                                                                .addComponent(this.passwordLabel))
                                                .addComponent(this.forgotPasswordButton,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(
                                        accountDataPanelLayout
                                                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                .addComponent(this.passwordSpacer,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(this.passwordExplLabel,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(
                                        accountDataPanelLayout
                                                .createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(this.passwordConfirmLabel)
                                                .addComponent(this.confirmPasswordField,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(this.confirmStatusLabel)).addGap(0, 0, 0)
                                .addComponent(this.spacer, javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE).addGap(0, 0, Short.MAX_VALUE)));
        // The fields also share one height, so the password fields match the email field
        // vertically.
        accountDataPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {
                this.confirmPasswordField, this.passwordField, this.emailField });

        // The initial hint matches the default selection. updateHintText changes it when the mode
        // switches.
        this.existingNextExplLabel.setText(Messages.getPrimaryLogger().getString(
                "share.throughDropbox.espAccountExistingNextExpl"));
        this.accountChoice.add(this.existingAccountButton);
        // Existing account is the default choice, so the first Next press on a fresh form takes
        // the login branch of goNext.
        this.existingAccountButton.setSelected(true);
        this.existingAccountButton.setText(Messages.getPrimaryLogger().getString(
                "share.throughDropbox.espAccountExisting"));
        this.existingAccountButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onExistingSelected(evt);
            }
        });
        this.accountChoice.add(this.newAccountButton);
        this.newAccountButton.setText(Messages.getPrimaryLogger().getString(
                "share.throughDropbox.espAccountNotExisting"));
        this.newAccountButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onNewSelected(evt);
            }
        });
        this.notLoggedLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.espAccountNotLogged"));

        // The choice card stacks the not-logged label, the two radio buttons, the account data
        // panel at a fixed height of 149, and the hint label.
        javax.swing.GroupLayout choicePanelLayout = new javax.swing.GroupLayout(this.choicePanel);
        this.choicePanel.setLayout(choicePanelLayout);
        choicePanelLayout.setHorizontalGroup(choicePanelLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                choicePanelLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                choicePanelLayout
                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(this.accountDataPanel, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(this.existingAccountButton)
                                        .addComponent(this.newAccountButton)
                                        .addGroup(
                                                choicePanelLayout
                                                        .createSequentialGroup()
                                                        .addComponent(this.existingNextExplLabel,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addGap(0, 0, Short.MAX_VALUE))
                                        .addComponent(this.notLoggedLabel)).addContainerGap()));
        // The vertical group is aligned TRAILING. The trailing container gap can grow without
        // limit, so extra height collects below the hint label.
        choicePanelLayout.setVerticalGroup(choicePanelLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                javax.swing.GroupLayout.Alignment.TRAILING,
                choicePanelLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.notLoggedLabel, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(this.existingAccountButton, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.newAccountButton, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(this.accountDataPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 149,
                                javax.swing.GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18)
                        .addComponent(this.existingNextExplLabel, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        //
        // Cannot login panel.
        //
        this.cannotLoginLabel.setText(Messages.getPrimaryLogger().getString(
                "share.throughDropbox.espAccountCannotLogin"));

        // The cannot-login label has a preferred width of 437 and can stretch across the card.
        javax.swing.GroupLayout cannotLoginPanelLayout = new javax.swing.GroupLayout(this.cannotLoginPanel);
        this.cannotLoginPanel.setLayout(cannotLoginPanelLayout);
        cannotLoginPanelLayout.setHorizontalGroup(cannotLoginPanelLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                cannotLoginPanelLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.cannotLoginLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE)
                        .addContainerGap()));
        // A trailing gap of at least 105 pushes the single label to the top of the card.
        cannotLoginPanelLayout.setVerticalGroup(cannotLoginPanelLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                javax.swing.GroupLayout.Alignment.TRAILING,
                cannotLoginPanelLayout.createSequentialGroup().addContainerGap().addComponent(this.cannotLoginLabel)
                        .addContainerGap(105, Short.MAX_VALUE)));

        //
        // Logged in panel.
        //
        this.loggedInAsLabel.setText(Messages.getPrimaryLogger()
                .getString("share.throughDropbox.espAccountLoggedInAs"));
        // OR-ing BOLD into the current style keeps any existing italic while making the user's
        // email bold.
        this.loggedInUserLabel.setFont(this.loggedInUserLabel.getFont().deriveFont(
                this.loggedInUserLabel.getFont().getStyle() | java.awt.Font.BOLD));
        // A single space is the placeholder until showLoggedIn writes the email or "-".
        this.loggedInUserLabel.setText(" ");
        this.changeUserButton.setText(Messages.getPrimaryLogger().getString(
                "share.throughDropbox.espAccountChangeUser"));
        // The only way back from the logged-in card to the form is this button, and only when it
        // is visible.
        this.changeUserButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onChangeUser(evt);
            }
        });
        this.loggedInNoteLabel.setText(Messages.getPrimaryLogger().getString(
                "share.throughDropbox.espAccountLoggedInNextExpl"));

        // The logged-in card stacks the caption, the email, the change-user button and the note. A
        // trailing gap of at least 338 holds the column to the left.
        javax.swing.GroupLayout loggedInPanelLayout = new javax.swing.GroupLayout(this.loggedInPanel);
        this.loggedInPanel.setLayout(loggedInPanelLayout);
        loggedInPanelLayout
                .setHorizontalGroup(loggedInPanelLayout
                        .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                loggedInPanelLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                loggedInPanelLayout
                                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(this.loggedInAsLabel)
                                                        .addComponent(this.loggedInUserLabel)
                                                        .addComponent(this.changeUserButton)
                                                        .addComponent(this.loggedInNoteLabel,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addContainerGap(338, Short.MAX_VALUE)));
        loggedInPanelLayout.setVerticalGroup(loggedInPanelLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                loggedInPanelLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.loggedInAsLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.loggedInUserLabel).addGap(18, 18, 18).addComponent(this.changeUserButton)
                        .addGap(18, 18, 18)
                        .addComponent(this.loggedInNoteLabel, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        //
        // Logging in panel.
        //
        this.loggingInLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.espAccountLoggingIn"));
        // The bar is indeterminate because the request gives no progress. The creating card does
        // the same.
        this.loggingInProgress.setIndeterminate(true);

        // The logging-in card is just a label above the progress bar, with a minimum trailing gap
        // of 296.
        javax.swing.GroupLayout loggingInPanelLayout = new javax.swing.GroupLayout(this.loggingInPanel);
        this.loggingInPanel.setLayout(loggingInPanelLayout);
        loggingInPanelLayout.setHorizontalGroup(loggingInPanelLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                loggingInPanelLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                loggingInPanelLayout
                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(this.loggingInLabel)
                                        .addComponent(this.loggingInProgress, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(296, Short.MAX_VALUE)));
        loggingInPanelLayout.setVerticalGroup(loggingInPanelLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                loggingInPanelLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.loggingInLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.loggingInProgress, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        //
        // Creating panel.
        //
        this.creatingLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.espAccountCreating"));
        this.creatingProgress.setIndeterminate(true);

        // The creating card has the same structure as the logging-in card, with a minimum trailing
        // gap of 236.
        javax.swing.GroupLayout creatingPanelLayout = new javax.swing.GroupLayout(this.creatingPanel);
        this.creatingPanel.setLayout(creatingPanelLayout);
        creatingPanelLayout.setHorizontalGroup(creatingPanelLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                creatingPanelLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                creatingPanelLayout
                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(this.creatingLabel)
                                        .addComponent(this.creatingProgress, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(236, Short.MAX_VALUE)));
        creatingPanelLayout.setVerticalGroup(creatingPanelLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                creatingPanelLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.creatingLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.creatingProgress, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        // The panel itself uses BorderLayout, so that each show method can put exactly one card at
        // CENTER.
        this.setLayout(new java.awt.BorderLayout());
    }

    private void onExistingSelected(java.awt.event.ActionEvent evt) {
        // Both radio handlers have identical bodies. They read the actual selection rather than
        // assuming which button fired, so either one brings the form into the matching state.
        this.updateHintText();
        // In existing-account mode the forgot button shows and the confirmation row hides. In
        // new-account mode the opposite holds.
        this.forgotPasswordButton.setVisible(this.existingAccountButton.isSelected());
        this.passwordSpacer.setVisible(this.newAccountButton.isSelected());
        this.passwordExplLabel.setVisible(this.newAccountButton.isSelected());
        this.passwordConfirmLabel.setVisible(this.newAccountButton.isSelected());
        this.confirmPasswordField.setVisible(this.newAccountButton.isSelected());
        this.confirmStatusLabel.setVisible(this.newAccountButton.isSelected());
        this.accountDataPanel.revalidate();
        this.accountDataPanel.repaint();
        // Revalidation is needed because the mode changes the password rule. Password "abcdefgh"
        // with an empty confirmation passes in existing mode and fails in new mode.
        this.updateValidity();
    }

    private void onNewSelected(java.awt.event.ActionEvent evt) {
        // This mirrors onExistingSelected: with the new button selected, the confirmation row,
        // spacer and explanation appear and the forgot button disappears.
        this.updateHintText();
        this.forgotPasswordButton.setVisible(this.existingAccountButton.isSelected());
        this.passwordSpacer.setVisible(this.newAccountButton.isSelected());
        this.passwordExplLabel.setVisible(this.newAccountButton.isSelected());
        this.passwordConfirmLabel.setVisible(this.newAccountButton.isSelected());
        this.confirmPasswordField.setVisible(this.newAccountButton.isSelected());
        this.confirmStatusLabel.setVisible(this.newAccountButton.isSelected());
        this.accountDataPanel.revalidate();
        this.accountDataPanel.repaint();
        // Switching to new-account mode usually disables Next until the confirmation matches the
        // password.
        this.updateValidity();
    }

    /**
     * Clears the stored credentials and tokens and returns to the account
     * choice step.
     */
    private void onChangeUser(java.awt.event.ActionEvent evt) {
        // Only the in-memory account and the encryption token are cleared here. The saved
        // configuration changes on the next saveAccount call, from goNext or from a successful
        // login.
        AccountInfo account = getDialog().getShareInfo().getSenderAccount();
        account.setUserEmail("");
        account.setUserPassword("");
        account.setStorageAccessToken("");
        getDialog().getShareInfo().getEncryption().setAccessToken("");
        // The dialog refreshes its storage page so it no longer reflects the cleared token.
        getDialog().refreshDropboxPage();
        // Clearing the fields fires their document listeners, which run updateValidity again.
        this.emailField.setText("");
        this.passwordField.setText("");
        this.confirmPasswordField.setText("");
        // The choice is reset to "existing account" to match the hint text and fields updated next.
        this.newAccountButton.setSelected(false);
        // Selecting the existing button through the shared ButtonGroup leaves the new-account
        // button unselected. The handler call after it then hides the confirmation row to match.
        this.existingAccountButton.setSelected(true);
        this.onExistingSelected(evt);
        // Returns to step 0, which makes goNext's login and creation branches reachable again.
        this.showChoice();
    }

    private void onForgotPassword(java.awt.event.ActionEvent evt) {
        try {
            // The client builds the reset URL from the trimmed email. An empty field is passed
            // through as it is.
            URL url = new URL(SharingPortalClient.buildForgotPasswordUrl(this.emailField.getText().trim()));
            ImageViewer.getInstance();
            // The URL opens in the system browser. A malformed URL or a browser failure is only
            // printed, and the page stays as it was.
            ImageViewer.openInBrowser(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Whether this is selected picks the login branch of goNext and sets the hint text and the
     * field visibility.
     */
    private javax.swing.JRadioButton existingAccountButton;
    /**
     * This is the stretchable 11-pixel-high filler at the bottom of the account data panel.
     */
    private javax.swing.Box.Filler spacer;
    private javax.swing.JLabel cannotLoginLabel;
    private javax.swing.JPanel cannotLoginPanel;
    /**
     * Its visibility is set on every showLoggedIn from the account's canChangeEspAccount flag.
     */
    private javax.swing.JButton changeUserButton;
    private javax.swing.JLabel creatingLabel;
    private javax.swing.JProgressBar creatingProgress;
    private javax.swing.JPanel creatingPanel;
    /**
     * When selected, goNext creates an account, and the confirmation row takes part in validation.
     */
    private javax.swing.JRadioButton newAccountButton;
    /**
     * This is the shared group for the two account-mode radio buttons.
     */
    private javax.swing.ButtonGroup accountChoice;
    /**
     * Its visibility is what isPasswordValid tests to decide whether the confirmation must match.
     */
    private javax.swing.JPasswordField confirmPasswordField;
    private javax.swing.JLabel passwordConfirmLabel;
    private javax.swing.JLabel confirmStatusLabel;
    /**
     * Read on every validation, and copied into the account by readFormIntoAccount without
     * trimming.
     */
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JLabel passwordLabel;
    private javax.swing.JLabel passwordStatusLabel;
    /**
     * Its trimmed text is validated, stored in the account, and passed to the forgot-password URL.
     */
    private javax.swing.JTextField emailField;
    private javax.swing.JLabel emailStatusLabel;
    private com.jidesoft.swing.JideButton forgotPasswordButton;
    private javax.swing.JLabel loggedInAsLabel;
    private javax.swing.JLabel loggedInUserLabel;
    private javax.swing.JPanel loggedInPanel;
    private javax.swing.JLabel loggingInLabel;
    private javax.swing.JProgressBar loggingInProgress;
    private javax.swing.JPanel loggingInPanel;
    /**
     * This lives on the logged-in card, but updateValidity toggles it together with the Next
     * action.
     */
    private javax.swing.JLabel loggedInNoteLabel;
    /**
     * Holds the mode-specific hint shown below the account data panel.
     */
    private javax.swing.JLabel existingNextExplLabel;
    private javax.swing.JLabel notLoggedLabel;
    /**
     * This is the card shown at step 0, holding the radio buttons and the account data panel.
     */
    private javax.swing.JPanel choicePanel;
    /**
     * Width-linked with the labels, and visible only in new-account mode.
     */
    private javax.swing.Box.Filler passwordSpacer;
    /**
     * Revalidated and repainted by the radio handlers after the visibility of its rows changes.
     */
    private javax.swing.JPanel accountDataPanel;
    private javax.swing.JLabel passwordExplLabel;
    private javax.swing.JLabel emailLabel;
}
