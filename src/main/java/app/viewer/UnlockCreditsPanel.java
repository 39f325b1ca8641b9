/*
 * Drives a wizard page that decides how a share gets unlocked with credits. When the page event
 * with id 3199 arrives, it shows a checking view and queries the sharing portal on a worker thread
 * for the sender's remaining credits. It then swaps in an options view offering existing credits,
 * buying new ones, or leaving it to the recipient. goNext either launches payment in the browser,
 * associates an existing credit, or just moves on; the first two run on worker threads and advance
 * the dialog themselves when done. The int field state records which view was last requested, and
 * every view change is posted to the Swing event thread, where one panel at a time is placed in
 * this panel's BorderLayout center.
 */
package app.viewer;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.swing.ButtonStyle;
import com.jidesoft.swing.JideButton;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class UnlockCreditsPanel extends SharePanel {
	/**
	 * View step last requested: 0 before any, 1 checking, 2 options, 3 associating a credit, 4
	 * launching payment, 5 payment handed off, 6 credit associated; goNext acts on the radio
	 * choice only when this is 2.
	 */
	private int state = 0;
	/**
	 * Set to true by markInitialized once buildUi has created the components.
	 */
	private boolean built = false;
	
	public UnlockCreditsPanel(ImageViewer api, ShareDialog dialog) {
		super(api, dialog);
	}
	
	/*
	 * (non-Javadoc)
	 * @see app.viewer.SharePanel#markInitialized()
	 */
	@Override
	public void markInitialized() {
		// Components must exist before the superclass initialization completes and before any show
		// view runs, since those views add checkPanel or optionsPanel, which stay null until
		// buildUi has run.
		this.buildUi();
		this.built = true;
		super.markInitialized();		
	}

	/*
	 * (non-Javadoc)
	 * @see com.jidesoft.dialog.PageActionListener#pageEventFired(com.jidesoft.dialog.PageEvent)
	 */
	@Override
	public void pageEventFired(PageEvent event) {
		// Only the event id 3199 is handled; each such event disables Cancel and Finish, shows the
		// checking view and starts a fresh credit lookup.
		switch (event.getID()) {
		case 3199: {
			// The nav buttons are refreshed first, so the explicit disables of Cancel and Finish
			// that follow are the last word on those actions at this point.
			this.getDialog().updateNavButtons();
			this.getDialog().getCancelAction().setEnabled(false);
			this.getDialog().getFinishAction().setEnabled(false);
			this.showCheckingView();
			this.checkAvailableCredits();
			break;
		}
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see app.viewer.SharePanel#goNext()
	 */
	@Override
	public boolean goNext() {
		// for the buy and existing-credit options the operation is launched here
		// and the next page is shown once it has completed
		this.getDialog().setFinishPageEnabled(true);
		// Only in the options view is the radio choice acted on; in any other state, or with the
		// recipient option or nothing selected, the dialog simply advances. The buy and existing
		// branches do not call goToNextPage here; finishUnlock or finishAssociation calls it later
		// from the worker's result.
		if( state == 2 ) {		
			if( this.buyNewOption.isSelected() ) {
				this.showLaunchingView();
				this.launchPayment();
				return true;
			}
			else if( this.existingCreditsOption.isSelected() ) {
				this.showAssociatingView();
				this.associateCredits();
				return true;
			}
		}
		this.dialog.goToNextPage();
		return true;
	}

	// -- UI
	private JPanel checkPanel;
	private JLabel statusLabel;
	private JProgressBar checkProgress;
	
	private JPanel optionsPanel;
	private JLabel canBuyLabel, existingCreditsPreLabel, creditCountLabel;
	private JLabel existingCreditsPostLabel, howToProceedLabel;
	private JRadioButton existingCreditsOption, buyNewOption, recipientOption;
	private ButtonGroup optionGroup;
	private JLabel nextStepLabel, associatingLabel;
	private JProgressBar associatingProgress;
	private JideButton pricingButton;
	
	/**
	 * Creates both views once: checkPanel with a status label and an indeterminate bar, and
	 * optionsPanel with the credit summary, the three radio options, the pricing link and a hidden
	 * progress section. Texts come from Messages keys, and the buy option and pricing link depend
	 * on the sender account's isCanBuyCredits.
	 */
	private void buildUi() {
		this.optionGroup = new ButtonGroup();
		
		// state 1
		this.checkPanel = new JPanel();
		this.statusLabel = new JLabel();
		this.checkProgress = new JProgressBar();
		
		// state 2
		this.optionsPanel = new JPanel();
		this.canBuyLabel = new JLabel();
		this.existingCreditsPreLabel = new JLabel();
		this.creditCountLabel = new JLabel();
		this.existingCreditsPostLabel = new JLabel();
		this.howToProceedLabel = new JLabel();
		this.existingCreditsOption = new JRadioButton();
		this.buyNewOption = new JRadioButton();
		this.recipientOption = new JRadioButton();
		this.pricingButton = new JideButton();
		this.nextStepLabel = new JLabel();
		this.associatingLabel = new JLabel();
		this.associatingProgress = new JProgressBar();
		
		// checking UI
		statusLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockCheckAvailCredits"));

		// Indeterminate, because the lookup reports no amount of progress while it runs.
		checkProgress.setIndeterminate(true);

		GroupLayout checkUiLayout = new GroupLayout(this.checkPanel);
		this.checkPanel.setLayout(checkUiLayout);
		checkUiLayout.setHorizontalGroup(
				checkUiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(checkUiLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(checkUiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(statusLabel)
							.addComponent(checkProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addContainerGap(547, Short.MAX_VALUE))
		);
		checkUiLayout.setVerticalGroup(
				checkUiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(checkUiLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(statusLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(checkProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		
		// options UI
		canBuyLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockCanBuyExpl"));
		// The explanation text is replaced when the sender account cannot buy credits; the buy
		// option and pricing link are hidden for the same flag further down.
		if( !this.getDialog().getShareInfo().getSenderAccount().isCanBuyCredits() )
			canBuyLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockCannotBuyExpl"));

		existingCreditsPreLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockExistingCreditsPre"));
		
		// OR-ing Font.BOLD into the current style keeps any italic already set, e.g. PLAIN (0) |
		// BOLD (1) gives 1, while ITALIC (2) | BOLD gives 3.
		creditCountLabel.setFont(creditCountLabel.getFont().deriveFont(creditCountLabel.getFont().getStyle() | Font.BOLD));
		// Placeholder until showOptionsView writes the fetched count.
		creditCountLabel.setText("0");

		existingCreditsPostLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockExistingCreditsPost"));

		howToProceedLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockHowToProceed"));

		// All three options share one ButtonGroup, so at most one is selected at a time.
		this.optionGroup.add(this.existingCreditsOption);
		this.existingCreditsOption.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockUseExistingCredits"));
		this.existingCreditsOption.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onUseExistingCredits(e);
			}
		});

		this.optionGroup.add(this.buyNewOption);
		this.buyNewOption.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockBuyNewCredits"));
		this.buyNewOption.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBuyNewCredits(e);
			}
		});
		// Set again each time showOptionsView runs, from the same account flag.
		this.buyNewOption.setVisible(this.getDialog().getShareInfo().getSenderAccount().isCanBuyCredits());

		this.optionGroup.add(this.recipientOption);
		this.recipientOption.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockRecipientWillUnlock"));
		this.recipientOption.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onRecipientSelected(e);
			}
		});

		this.pricingButton.setForeground(new Color(0, 153, 204));
		this.pricingButton.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockPricing"));
		this.pricingButton.setButtonStyle(ButtonStyle.HYPERLINK_STYLE);
		this.pricingButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onPricingClicked(e);
			}
		});
		this.pricingButton.setVisible(this.getDialog().getShareInfo().getSenderAccount().isCanBuyCredits());
		
		nextStepLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockNextExpl"));
		// The next-step hint and the progress section start hidden; the option handlers reveal the
		// hint, and the associating and launching views reveal the progress.
		nextStepLabel.setVisible(false);
		
		associatingLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockAssociatingCredit"));
		associatingLabel.setVisible(false);
		
		associatingProgress.setIndeterminate(true);
		associatingProgress.setVisible(false);
		
		GroupLayout optionsPanelLayout = new GroupLayout(this.optionsPanel);
		this.optionsPanel.setLayout(optionsPanelLayout);
		optionsPanelLayout.setHorizontalGroup(
			optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(optionsPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(canBuyLabel, GroupLayout.DEFAULT_SIZE, 780, Short.MAX_VALUE)
					.addGroup(optionsPanelLayout.createSequentialGroup()
						.addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(recipientOption)
							.addComponent(nextStepLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGroup(optionsPanelLayout.createSequentialGroup()
								.addComponent(existingCreditsPreLabel)
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addComponent(creditCountLabel)
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addComponent(existingCreditsPostLabel))
							.addComponent(howToProceedLabel)
							.addComponent(existingCreditsOption)
							.addComponent(associatingLabel)
							.addComponent(associatingProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGroup(optionsPanelLayout.createSequentialGroup()
								.addComponent(buyNewOption)
								.addGap(50, 50, 50)
								.addComponent(pricingButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
							.addGap(0, 0, Short.MAX_VALUE)))
				.addContainerGap())
		);
		
		optionsPanelLayout.setVerticalGroup(
			optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(optionsPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(canBuyLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(existingCreditsPreLabel)
					.addComponent(creditCountLabel)
					.addComponent(existingCreditsPostLabel))
				.addGap(18, 18, 18)
				.addComponent(howToProceedLabel)
				.addGap(18, 18, 18)
				.addComponent(existingCreditsOption)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
					.addComponent(buyNewOption)
					.addComponent(pricingButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(recipientOption)
				.addGap(18, 18, 18)
				.addComponent(nextStepLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(associatingLabel)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(associatingProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(93, Short.MAX_VALUE))
		);
		// Gives the three radio buttons and the pricing link one common height, so the buy row
		// with its link lines up with the other option rows.
		optionsPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {buyNewOption, pricingButton, recipientOption, existingCreditsOption});
		
		// the views are swapped into the center of this layout
		this.setLayout(new BorderLayout());
	}
	
	/**
	 * Runs the portal account lookup off the event thread so the dialog stays responsive; whatever
	 * the outcome, the options view is shown, with the credit count set to 0 on any failure.
	 */
	private void checkAvailableCredits() {
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				AccountInfo accountInfo = getDialog().getShareInfo().getSenderAccount();

				// A new portal client is built per lookup from the current session's auth token
				// and CLI session id.
				SharingPortalClient espUrls = new SharingPortalClient(AppState.getInstance().getSessionId().getAuthToken(), AppState.getInstance().getSessionId().getCliSessionId());
				
				try {
					AccountInfo acctInfo = espUrls.getSharingAccount(accountInfo.getUserEmail(), accountInfo.getUserPassword());
					// The do/while(true) runs a single pass; break lets the success branch leave
					// early without reaching the error handling below it.
					do {
						// success
						if( acctInfo != null && acctInfo.getStatus().equalsIgnoreCase("success") ) {
							accountInfo.setCreditsRemaining( acctInfo.getCreditsRemaining() );
							showOptionsView();
							break;
						}
						
						// error
						String details = Messages.getPrimaryLogger().getString("share.throughDropbox.statusDetails."+acctInfo.getStatusDetails());
						showError(Messages.getPrimaryLogger().getString("share.throughDropbox.espAccountLoginError"), details);
						accountInfo.setCreditsRemaining( 0 );
						showOptionsView();
						break;
						
					} while( true );
				}
				catch( Exception eek ) {
					// error
					eek.printStackTrace();
					// Any exception thrown in the try block ends here and takes the same fallback
					// as a failed status, but without a details text.
					showError(Messages.getPrimaryLogger().getString("share.throughDropbox.espAccountLoginError"), null);
					accountInfo.setCreditsRemaining( 0 );
					showOptionsView();
				}
			}
		};
		
		// Started as a plain thread that nothing joins; its results reach the UI only through the
		// show and finish methods.
		Thread r = new Thread(run, "CheckingAvailCreditsThread");
		r.setPriority(Thread.NORM_PRIORITY);
		r.start();		
	}
	
	/**
	 * Same pattern as the lookup, but asks the portal to associate credit with the dialog's share
	 * info. Success stores the new count and calls finishAssociation; failure returns to the
	 * options view and leaves the count as it was.
	 */
	private void associateCredits() {
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				AccountInfo accountInfo = getDialog().getShareInfo().getSenderAccount();

				SharingPortalClient espUrls = new SharingPortalClient(AppState.getInstance().getSessionId().getAuthToken(), AppState.getInstance().getSessionId().getCliSessionId());
				
				try {
					AssociateCreditResponse acctInfo = espUrls.associateCredit( getDialog().getShareInfo() );
					do {
						// success
						if( acctInfo != null && acctInfo.getStatus().equalsIgnoreCase("success") ) {
							accountInfo.setCreditsRemaining( acctInfo.getCreditsRemaining() );
							finishAssociation();
							break;
						}
						
						// error
						String details = Messages.getPrimaryLogger().getString("share.throughDropbox.statusDetails."+acctInfo.getStatusDetails());
						showError(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockAssocCreditError"), details);
						// Returning to the options view re-enables the radio buttons and clears
						// the selection, so the user can make another choice.
						showOptionsView();
						break;
						
					} while( true );
				}
				catch( Exception eek ) {
					// error
					eek.printStackTrace();
					showError(Messages.getPrimaryLogger().getString("share.throughDropbox.unlockAssocCreditError"), null);
					showOptionsView();
				}
			}
		};
		
		Thread r = new Thread(run, "CheckingAvailCreditsThread");
		r.setPriority(Thread.NORM_PRIORITY);
		r.start();
	}
	
	/**
	 * Opens the payment page for this sender and share operation in the system browser, then after
	 * a fixed 2000 ms pause calls finishUnlock to advance; the payment itself is not waited for
	 * here.
	 */
	private void launchPayment() {
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				// build the url for the payment and launch the browser
				try {
					String paymentUrl = SharingPortalClient.buildPaymentUrl( getDialog().getShareInfo().getSenderAccount().getUserEmail(), getDialog().getShareInfo().getShareOpId() );
					ImageViewer.openInBrowser(new URL(paymentUrl));
					
					// let it finish
					Thread.sleep(2000);
					
					// that's it
					finishUnlock();
				}
				catch( Exception eek ) {
					// On any failure only the stack trace is printed, and finishUnlock is not
					// called.
					eek.printStackTrace();					
				}
			}
		};

		Thread r = new Thread(run, "LaunchPaymentUIThread");
		r.setPriority(Thread.NORM_PRIORITY);
		r.start();
	}
	
	/**
	 * Each show and finish method sets state at once on the calling thread, while its Swing
	 * changes are posted to the event thread.
	 */
	private void showCheckingView() {
		this.state = 1;
		SwingUtils.runOnEventThread(new Runnable() {
			
			@Override
			public void run() {
				getDialog().setFinishPageEnabled(false);
				getDialog().setUploadPageEnabled(false);
				getDialog().getCancelAction().setEnabled(false);
				
				// set panel
				removeAll();
				add(checkPanel, BorderLayout.CENTER);
				revalidate();
				repaint();
			}
		}, false);
	}

	private void showOptionsView() {
		this.state = 2;
		SwingUtils.runOnEventThread(new Runnable() {
			
			@Override
			public void run() {
				getDialog().setFinishPageEnabled(false);
				getDialog().setUploadPageEnabled(false);
				getDialog().getCancelAction().setEnabled(false);
				
				// set count
				int availableCredits = getDialog().getShareInfo().getSenderAccount().getCreditsRemaining();
				creditCountLabel.setText(""+availableCredits);
				
				// enable options for selection
				existingCreditsOption.setEnabled(true);
				buyNewOption.setEnabled(true);
				recipientOption.setEnabled(true);
				// No option is preselected after arriving here, so a choice must be clicked again
				// before the option handlers show the hint.
				optionGroup.clearSelection();
				
				// and some are invisible if not applicable
				existingCreditsOption.setVisible(availableCredits > 0);
				buyNewOption.setVisible(getDialog().getShareInfo().getSenderAccount().isCanBuyCredits());
				pricingButton.setVisible(getDialog().getShareInfo().getSenderAccount().isCanBuyCredits());

				// section not needed
				associatingLabel.setVisible(false);
				associatingProgress.setVisible(false);

				nextStepLabel.setVisible(false);
				
				// set panel
				removeAll();
				add(optionsPanel, BorderLayout.CENTER);
				revalidate();
				repaint();
			}
		}, false);
	}

	/**
	 * Shares optionsPanel with the launching view, and only the progress label text differs; the
	 * options are disabled so the choice cannot change while the portal call runs.
	 */
	private void showAssociatingView() {
		this.state = 3;
		SwingUtils.runOnEventThread(new Runnable() {
			
			@Override
			public void run() {
				getDialog().setFinishPageEnabled(false);
				getDialog().setUploadPageEnabled(false);
				getDialog().getCancelAction().setEnabled(false);
				
				// disable options
				existingCreditsOption.setEnabled(false);
				buyNewOption.setEnabled(false);
				recipientOption.setEnabled(false);
				
				// prepare for association part
				associatingLabel.setText( Messages.getPrimaryLogger().getString("share.throughDropbox.unlockAssociatingCredit") );
				associatingLabel.setVisible(true);
				associatingProgress.setVisible(true);

				// reset
				nextStepLabel.setVisible(false);

				// set panel
				removeAll();
				add(optionsPanel, BorderLayout.CENTER);
				revalidate();
				repaint();
			}
		}, false);
	}
	
	/**
	 * Like the associating view, but the progress label announces the external browser launch that
	 * launchPayment performs next.
	 */
	private void showLaunchingView() {
		this.state = 4;
		SwingUtils.runOnEventThread(new Runnable() {
			
			@Override
			public void run() {
				getDialog().setFinishPageEnabled(false);
				getDialog().setUploadPageEnabled(false);
				getDialog().getCancelAction().setEnabled(false);
				
				// disable options
				existingCreditsOption.setEnabled(false);
				buyNewOption.setEnabled(false);
				recipientOption.setEnabled(false);
				
				// prepare for the browser launch
				associatingLabel.setText( Messages.getPrimaryLogger().getString("share.throughDropbox.unlockLaunchingExtBrowser") );
				associatingLabel.setVisible(true);
				associatingProgress.setVisible(true);

				// reset
				nextStepLabel.setVisible(false);

				// set panel
				removeAll();
				add(optionsPanel, BorderLayout.CENTER);
				revalidate();
				repaint();
			}
		}, false);
	}
	
	/**
	 * Runs after the browser launch: the finish page is enabled and the progress section hidden
	 * before the dialog advances.
	 */
	private void finishUnlock() {
		this.state = 5;
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				getDialog().setFinishPageEnabled(true);
				getDialog().getCancelAction().setEnabled(false);
				
				// not needed
				associatingLabel.setVisible(false);
				associatingProgress.setVisible(false);

				// that's it
				dialog.goToNextPage();
			}
		}, false);
	}

	/**
	 * Unlike finishUnlock, this also disables the dialog's unlock page before advancing.
	 */
	private void finishAssociation() {
		this.state = 6;
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				getDialog().setUnlockPageEnabled(false);
				getDialog().setFinishPageEnabled(true);
				getDialog().getCancelAction().setEnabled(false);
				
				// not needed
				associatingLabel.setVisible(false);
				associatingProgress.setVisible(false);

				// that's it
				dialog.goToNextPage();
			}
		}, false);
	}
	
	/*
	 * ---------------------------------------------------------
	 * Events
	 * ---------------------------------------------------------
	 */
	private void onBuyNewCredits(ActionEvent evt) {
		// Each of the three option handlers does the same thing: enable Next and show the
		// next-step hint. The option actually chosen is read only later, in goNext.
		this.getDialog().getNextAction().setEnabled(true);
		this.nextStepLabel.setVisible(true);
	}
	
	private void onRecipientSelected(ActionEvent evt) {
		this.getDialog().getNextAction().setEnabled(true);
		this.nextStepLabel.setVisible(true);
	}
	
	private void onUseExistingCredits(ActionEvent evt) {
		this.getDialog().getNextAction().setEnabled(true);
		this.nextStepLabel.setVisible(true);		
	}
	
	/**
	 * Opens the portal pricing page; a malformed URL or a browser failure only prints a stack
	 * trace.
	 */
	private void onPricingClicked(ActionEvent evt) {
		try {
			// send the user to the pricing page in a browser
			ImageViewer.openInBrowser(new URL(SharingPortalClient.getPricingUrl()));
		}
		catch( Exception eek ) {
			eek.printStackTrace();
		}
	}
}
