/*
 * Drives one page of a share dialog. The page asks for a sharing password twice, builds encryption
 * keys from it and uploads the current study as DICOM through an exporter bound to a Dropbox
 * client. The state field tracks ready (0), uploading (1) and done (2). goNext starts the upload
 * from ready and moves the dialog on from done. Each show*State method sets state immediately and
 * updates pages and widgets on the event thread. The upload runs on its own thread, which first
 * queries the study's series and then runs the exporter, which reports to an
 * ExportProgressListener built on this panel.
 */
package app.viewer;

import com.jidesoft.dialog.PageEvent;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Export panel for upload to Dropbox
 */
@SuppressWarnings("serial")
public class DropboxExportPanel extends SharePanel
{
	//--------------------------
	// private data
	//--------------------------
	private int state = 0;	// 0=ready 1=uploading 2=done
	/**
	 * A new exporter is created by each startUpload. onAbort calls shutdown on it, and the Abort
	 * button is shown only while uploading.
	 */
	ImageExporter exporter = null;
	
	//--------------------------
	// constructors
	//--------------------------
	
	/**
	 * Only constructor
	 * @param viewer Reference to the viewer application
	 * @param dialog Reference to the containing dialog
	 */
	public DropboxExportPanel(ImageViewer viewer, ShareDialog dialog ) {
		
		super( viewer, dialog );
	}
	
	//--------------------
	// SharePanel API
	//--------------------
	
	/* (non-Javadoc)
	 * @see app.viewer.SharePanel#markInitialized()
	 */
	@Override
	public void markInitialized() {

		// The components must exist before listeners are attached to them and before
		// showReadyState touches them, which fixes this order. The superclass is marked last.
		buildLayout();
		addPasswordListeners();
		showReadyState();
		super.markInitialized();
	}
	
	/* (non-Javadoc)
	 * @see app.viewer.SharePanel#pageEventFired(com.jidesoft.dialog.PageEvent)
	 */
	@Override
	public void pageEventFired( PageEvent evt ) {
		
		// Only event ID 3199 is handled. The nav buttons are refreshed every time, but validation
		// and focus happen only in the ready state, so showing the page during or after an upload
		// leaves the fields alone.
		if( evt.getID() == 3199 ) {
			
			getDialog().updateNavButtons();

			if( state == 0 ) {
				
				// Validate passwords when the page is shown
				validatePasswords();
				passwordField.requestFocusInWindow();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see app.viewer.SharePanel#goNext()
	 */
	@Override
	public boolean goNext() {
		
		boolean retVal = true;

		// From ready, a key setup failure is only printed and the upload still starts. In the
		// uploading state (1), Next does nothing and returns false.
		if( state == 0 ) {
			try {
				sendShareRequest();
			}
			catch( Exception exc ) {
				exc.printStackTrace();
			}
			showUploadingState();					
			startUpload();
		}
		else if( state == 2 ) {

			// In the done state, this method moves the dialog on itself and also returns true.
			dialog.goToNextPage();
		}
		else {
			
			retVal = false;
		}
		
		return retVal;
	}

	//--------------------
	// private API
	//--------------------
	
	/**
	 * Adds listener to validate password fields
	 */
	 private void addPasswordListeners(){

		// One listener serves both fields, so editing either one re-runs the full check. A change
		// to the first password therefore also re-checks the confirmation.
		DocumentListener listener = new DocumentListener(){
			
			@Override
			public void insertUpdate( DocumentEvent evt ) {
				validatePasswords();
			}
			@Override
			public void removeUpdate( DocumentEvent evt ) {
				validatePasswords();
			}
			@Override
			public void changedUpdate( DocumentEvent evt ) {
				validatePasswords();
			}
		 };
		
		 passwordField.getDocument().addDocumentListener(listener);
		 confirmPasswordField.getDocument().addDocumentListener(listener);
	 }
	 
	 /**
	  * Checks passwords and updates UI when there are problems
	  */
	 private boolean validatePasswords(){
		 
		 boolean isValid = false;
		 
		 // The length is counted in chars: 7 characters fail and 8 pass. On a short password both
		 // icons show ko, whatever the confirmation holds.
		 if( passwordField.getPassword().length < 8 ){
			
			 // Password has less than 8 characters
			 passwordStatusLabel.setIcon( koIcon );
			 confirmStatusLabel.setIcon( koIcon );
			 getDialog().getNextAction().setEnabled(false);
			 nextLabel.setVisible(false);
		 }
		 else {
			 
			 passwordStatusLabel.setIcon( okIcon );
			 
			 // Both char arrays are compared as Strings. For example, abcdefgh against abcdefgX
			 // marks only the confirm field as failing, while the first field keeps its ok icon.
			 if( !ObjectUtil.equalsNullSafe(
			 		new String( passwordField.getPassword()), 
			 		new String( confirmPasswordField.getPassword() ))){
				 
				 // Confirm password is different
				 confirmStatusLabel.setIcon( koIcon );
				 getDialog().getNextAction().setEnabled(false);
				 nextLabel.setVisible(false);
			 }
			 else {
				 confirmStatusLabel.setIcon( okIcon );
				 // Within this method, only this branch enables the dialog's Next action and
				 // returns true.
				 getDialog().getNextAction().setEnabled(true);
				 nextLabel.setVisible(true);
				 isValid = true;
			 }
		 }		 				
		 
		 return isValid;
	 }
	 
	/**
	 * Sends the share request to the server
	 * @throws Exception If there is an error creating the request
	 */
	private void sendShareRequest() throws Exception {
	
		// Each call makes a new CryptoKeys for the share info's encryption handle and fills it
		// with the current password, a new random salt and new random IV bytes.
		final DropboxAuthInfo dropboxHandle = getDialog().getShareInfo().getEncryption();
		final CryptoKeys cryptoKeys = new CryptoKeys();
		
		dropboxHandle.setKeys( cryptoKeys );

		cryptoKeys.setPassword( new String( passwordField.getPassword()));
		cryptoKeys.setSalt( CryptoUtil.randomSalt());
		cryptoKeys.setIv( CryptoUtil.randomBytes());
	}
	
	/**
	 * Update the UI to show the panel ready for upload
	 */
	final void showReadyState() {
		
		// state changes at once on the calling thread, while the widget updates below are queued
		// through runOnEventThread.
		state = 0;
		SwingUtils.runOnEventThread(
			new Runnable(){
				
				@Override
				public void run() {
					
					getDialog().setEspPageEnabled(true);
					getDialog().setDropboxPageEnabled(true);
					getDialog().setUnlockPageEnabled(false);
										
					// Next starts disabled. The validatePasswords call at the end enables it again
					// if the current fields already pass.
					getDialog().getNextAction().setEnabled(false);
					getDialog().getCancelAction().setEnabled(true);
					nextLabel.setVisible(true);
					
					
					passwordField.setEnabled(true);
					confirmPasswordField.setEnabled(true);
					
					anonymizeCheckBox.setEnabled(true);
					// Follows the checkbox's enabled flag, which was just set to true, so the
					// preferences button is enabled here whether or not anonymize is selected.
					anonymPrefsButton.setEnabled( anonymizeCheckBox.isEnabled());
					
					uploadingLabel.setVisible(false);
					progressBar.setVisible(false);
					abortButton.setVisible(false);
					
					validatePasswords();								
				}
			},
			false
		);
	}
	
	/**
	 * Updates the UI to show the upload in progress
	 */
	private void showUploadingState() {
		
		// Set before the UI update is queued, so a goNext arriving in between already sees the
		// uploading state and returns false.
		state = 1;
		SwingUtils.runOnEventThread(
			new Runnable(){
				
				@Override
				public void run() {
					
					getDialog().setEspPageEnabled(false);
					getDialog().setDropboxPageEnabled(false);
					getDialog().setUnlockPageEnabled(false);
					getDialog().setPublishPageEnabled(false);
					getDialog().getCancelAction().setEnabled(false);
					nextLabel.setVisible(false);
					
					passwordField.setEnabled(false);
					confirmPasswordField.setEnabled(false);
					
					anonymizeCheckBox.setEnabled(false);
					anonymPrefsButton.setEnabled(false);
					uploadingLabel.setVisible(true);
					progressBar.setIndeterminate(true);
					progressBar.setVisible(true);
					abortButton.setVisible(true);
					abortButton.setEnabled(true);
				}
			},
			false
		);
	}
	
	/**
	 * Updates the UI to show the upload completed
	 */
	final void showDoneState() {
		
		// The queued runnable also moves the dialog to the next page, so reaching done advances
		// the wizard without a Next click.
		state = 2;
		SwingUtils.runOnEventThread(
			new Runnable(){
				
				@Override
				public void run() {
					
					getDialog().setEspPageEnabled(false);
					getDialog().setDropboxPageEnabled(false);
					getDialog().setUploadPageEnabled(false);
					getDialog().setPublishPageEnabled(true);
					getDialog().setUnlockPageEnabled(false);
					getDialog().getCancelAction().setEnabled(true);
					
					uploadingLabel.setVisible(false);
					progressBar.setVisible(false);
					abortButton.setVisible(false);					
					
					dialog.goToNextPage();
				}
			},
			false
		);
	}
	
	/**
	 * Starts the image export
	 */
	private void startUpload() {
		
		// The study is read from the dialog's display on the calling thread, before the worker
		// thread starts.
		final Study study = dialog.getDisplay().getStudy();
				
		exporter = new ImageExporter( ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath());	
		
		String lic = DemoLicense.getLicenseCode();
		if( lic.isEmpty() || lic.equals( "00000" )) {
			
			// License code missing or placeholder:
			// try the serial number instead
			String authStableId = SharingPortalClient.getSerialNumber();
			// A serial of ABC_12345 gives an operation id of 12345_<unique id>. A serial of
			// ABC_DEF_1 splits into three parts, so lic keeps its original value.
			String[] parts = authStableId.split("_");
			if( parts.length == 2 && !parts[1].isEmpty() && !parts[1].equals("00000"))
				lic = parts[1];			
		}
		
		final String operationId = lic + "_" + StringUtils.nextUniqueId();
		
		exporter.setOperationId(operationId);
		
		final ExportProgressListener progressListener = new ExportProgressListener( this );

		exporter.setAuthenticationToken( AppState.getInstance().getSessionId().getAuthToken());
		exporter.setReplacementStore( AppState.getInstance().getStore());
		exporter.setSessionId( AppState.getInstance().getSessionId().getCliSessionId());
		exporter.setOverlayFilter( AppState.getInstance().getPipeline());
		exporter.setDeflate(ViewerSettings.getInstance().dcmStreamCompEnabled);
		exporter.setServerUrl(Settings.getInstance().serverUrl);
		exporter.setUploadUrl(Settings.getInstance().proxyHost);
		
		// Set format
		exporter.setFormat( "DCM");
		exporter.setLossless2(true);
		
		
		// Set flags
		exporter.setExportFlags(
			true,
	    	true,
	    	true
	    );

		// Set after the session token given above, this time with the access token from the share
		// info's encryption handle.
		exporter.setAuthenticationToken( getDialog().getShareInfo().getEncryption().getAccessToken());		
		exporter.setAnonymizerSettings( ViewerSettings.getInstance().dcmAnonymPreferences );
		// Given false after the settings-based value passed earlier.
		exporter.setDeflate(false);		
		exporter.addProgressListener(progressListener);		
		// The tracker is built here but started only inside the worker, and only when the
		// dateFormat setting is non-empty.
		final ClientActionNotifier tracker = new ClientActionNotifier(viewer, getDialog().getImageModel());
		
		final String exportName = "ExportDICOMToDropbox_PS_KI";
		final DicomTree dicomTree = new DicomTree();
		
		exporter.setShareTreeWriter(dicomTree);
		exporter.setUploadFlags(
				false,
				false,
				true,
				false);
		
		// The client is built on the same encryption handle that sendShareRequest gave the keys
		// to, and it is marked linked before the exporter receives it.
		DropboxClient dbxClient = new DropboxClient(getDialog().getShareInfo().getEncryption());
		dbxClient.getAuthInfo().setLinked(true);
		
		exporter.setShareClient(dbxClient);
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				
				// On the worker thread, the series query is registered with the component manager
				// and run to completion before the study file is added and the exporter runs.
				SeriesRetrieveJob query = new SeriesRetrieveJob( AppState.getInstance().getPipeline());
				viewer.getComponentManager().addTask(query);
				query.setRoot((DicomRecord) study.findStudyRecord());
				query.setQueryChildren(true);
				query.setLoadChildren(false);
				query.run();
				
				exporter.addStudy(study.findStudyRecord().toDicomFile());

				if (Settings.getInstance().dateFormat.length() > 0) {

					tracker.setFromImageSet(study.findStudyRecord().toDicomFile(), exportName, "");
					tracker.start();
				}				
				// exporter.run blocks this worker until the export ends. The panel is not blocked,
				// because the worker was started with start().
				exporter.run();
			}
		};
		// A named, normal-priority thread, so the export does not hold the thread that called
		// goNext.
		Thread thread = new Thread(runnable, "ExportToDropboxThread");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();				
	}
	
	//----------------------
	// UI creation
	//----------------------
	
	/**
	 * Constructs the panel content
	 */
	private void buildLayout() {
		
		uploadExplLabel = new JLabel();
		passwordLabel = new JLabel();
		passwordField = new JPasswordField();
		passwordStatusLabel = new JLabel();
		confirmPasswordLabel = new JLabel();
		confirmPasswordField = new JPasswordField();
		confirmStatusLabel = new JLabel();
		anonymizeCheckBox = new JCheckBox();
		anonymizeExplLabel = new JLabel();
		anonymPrefsButton = new JButton();
		nextLabel = new JLabel();
		uploadingLabel = new JLabel();
		progressBar = new JProgressBar();
		abortButton = new JButton();
		sharingPwdExplLabel = new JLabel();
		// A fixed 50x20 filler placed under the password label column, so the sharing-password
		// note lines up with the password field.
		passwordSpacer = new Box.Filler( new Dimension( 50, 20 ), new Dimension( 50, 20 ), new Dimension( 50, 20 ));

		
		uploadExplLabel.setText( Messages.getPrimaryLogger().getString( "share.throughDropbox.uploadFilesExpl" ));

		passwordLabel.setText( Messages.getPrimaryLogger().getString( "share.throughDropbox.uploadFilesSharingPwd" ));
		// Both status icons start as ko until the first validation.
		passwordStatusLabel.setIcon(koIcon);
		passwordStatusLabel.setText(" ");

		confirmPasswordLabel.setText( Messages.getPrimaryLogger().getString("share.throughDropbox.uploadFilesSharingPwdConfirm"));
		confirmStatusLabel.setIcon(koIcon);
		confirmStatusLabel.setText(" ");

		anonymizeCheckBox.setText( Messages.getPrimaryLogger().getString("share.throughDropbox.uploadFilesAnonymize"));
		anonymizeCheckBox.addActionListener( new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				onAnonymizeToggled(evt);
			}
		});
		
        // The explanation text is one point smaller than the label's default font.
        anonymizeExplLabel.setFont(anonymizeExplLabel.getFont().deriveFont(anonymizeExplLabel.getFont().getSize()-1f));
        anonymizeExplLabel.setText( Messages.getPrimaryLogger().getString("share.throughDropbox.uploadFilesAnonymizeExpl"));

        anonymPrefsButton.setText( Messages.getPrimaryLogger().getString("export.anonymPrefsCaption"));
	    // Starts disabled here. showReadyState and the checkbox handler set it afterwards.
	    anonymPrefsButton.setEnabled(false);
	    anonymPrefsButton.addActionListener( new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				onAnonymPrefs(evt);
			}
		});
		
	    nextLabel.setText( Messages.getPrimaryLogger().getString( "share.throughDropbox.uploadFilesNextExpl" ));

	    uploadingLabel.setText( Messages.getPrimaryLogger().getString("share.throughDropbox.uploadFilesUploading")); //$NON-NLS-1$
	    uploadingLabel.setVisible( false );
	    progressBar.setVisible( false );
	    
	    
	    abortButton.setText( Messages.getPrimaryLogger().getString("share.throughDropbox.uploadFilesAbort") );
	    abortButton.addActionListener(new ActionListener() {
		     @Override
		     public void actionPerformed(ActionEvent evt) {
		    	 onAbort(evt);
		     }
	    });
	    abortButton.setVisible( false );
	    
	    sharingPwdExplLabel.setFont(sharingPwdExplLabel.getFont().deriveFont(sharingPwdExplLabel.getFont().getSize()-1f));
	    sharingPwdExplLabel.setText( Messages.getPrimaryLogger().getString("share.throughDropbox.uploadFilesSharingPwdExpl"));
	    
		GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        
        
        // The password row, the confirmation row and the spacer-plus-note row share leading edges.
        // The anonymize explanation and the preferences button are indented 31 pixels under the
        // checkbox.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(uploadExplLabel, GroupLayout.DEFAULT_SIZE, 730, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(anonymizeCheckBox)
                                        .addComponent(uploadingLabel)
                                        .addComponent(abortButton)
                                        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(nextLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addGroup( layout.createSequentialGroup()
                                        	.addComponent( passwordLabel )
                                        	.addPreferredGap( LayoutStyle.ComponentPlacement.UNRELATED )
                                        	.addComponent( passwordField, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE )
                                        	.addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                        	.addComponent( passwordStatusLabel )
                                        	)
                                        )
                                    .addGap(0, 0, Short.MAX_VALUE)
                                    )
                                )
                            )
                        .addGroup(layout.createSequentialGroup()
                            .addGap( 31, 31, 31 )
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                    .addComponent(anonymPrefsButton)
                                    .addGap(0, 0, Short.MAX_VALUE))
                                .addComponent(anonymizeExplLabel, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                            )
                        .addGroup(layout.createSequentialGroup()
                        	.addContainerGap()
                            .addGroup( layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            	.addGroup( layout.createSequentialGroup()
	                                .addComponent( confirmPasswordLabel )
	                                .addPreferredGap( LayoutStyle.ComponentPlacement.UNRELATED )
	                                .addComponent( confirmPasswordField, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE )
	                                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
	                                .addComponent( confirmStatusLabel )
	                                .addGap(0, 0, Short.MAX_VALUE)
                                )
                                .addGroup( layout.createSequentialGroup()
                                	.addComponent( passwordSpacer,  javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                	.addPreferredGap( LayoutStyle.ComponentPlacement.UNRELATED )
                                	.addComponent( sharingPwdExplLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE )
                                	
	                                )
                                )
                            )
                        )
                    .addContainerGap())
                );


        
        // Both password fields share one width, and the spacer and the two labels share another,
        // so the rows line up as columns.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {confirmPasswordField, passwordField });        

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {passwordSpacer, confirmPasswordLabel, passwordLabel});
 	       
        // From top to bottom: explanation, password row, sharing-password note, confirmation row,
        // anonymize checkbox, its explanation and button, next hint, uploading label, progress bar
        // and Abort button.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
	                .addContainerGap()
	                .addComponent(uploadExplLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                .addGap(18, 18, 18)
	                .addGroup( layout.createParallelGroup( javax.swing.GroupLayout.Alignment.BASELINE )
	                	.addComponent( passwordLabel )
	                	.addComponent( passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE )
	                	.addComponent( passwordStatusLabel )
	                	)
	                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
	                .addGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING )
	                	.addComponent( sharingPwdExplLabel, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE )
	                	.addComponent( passwordSpacer,  javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
	                	)
	                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
	                .addGroup( layout.createParallelGroup( javax.swing.GroupLayout.Alignment.BASELINE )
                    	.addComponent( confirmPasswordLabel )
                    	.addComponent( confirmPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE )
                    	.addComponent( confirmStatusLabel )
	                	)
                    .addGap(18, 18, 18)
	                .addComponent(anonymizeCheckBox)
	                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	                .addComponent(anonymizeExplLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	                .addComponent(anonymPrefsButton)
	                .addGap(18, 18, 18)
	                .addComponent(nextLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                .addGap(18, 18, 18)
	                .addComponent(uploadingLabel)
	                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	                .addComponent(abortButton)
	                .addContainerGap(150, Short.MAX_VALUE)
                    )
                );
	}
	
	//------------------------------
	// UI event handlers
	//------------------------------
	
	// Handles click on Abort button
	private void onAbort( ActionEvent evt ) {
		
		// The button is disabled first, so a second click cannot call shutdown again until
		// showUploadingState re-enables it.
		abortButton.setEnabled( false );
		exporter.shutdown();
	}
	
	// Handles click on Anonymization policies button
	private void onAnonymPrefs( ActionEvent evt ) {
	 
		ViewerFrame model = getDialog().getImageModel();
		// The preferences dialog receives the viewer, the share dialog's image model and the share
		// dialog.
		AnonymPrefsDialog dlg = new AnonymPrefsDialog( viewer, model, getDialog() );
		dlg.setVisible(true);
	}
	 
	// Handles click on Anonymize checkbox 
	private void onAnonymizeToggled( ActionEvent evt ) {
		
		// Keeps the preferences button and the share info's anonymize flag in step with the
		// checkbox selection.
		anonymPrefsButton.setEnabled( anonymizeCheckBox.isSelected());
		getDialog().getShareInfo().setAnonymize( anonymizeCheckBox.isSelected());
	}		
	
	//---------------------------
	// UI components
	//---------------------------
	private JButton abortButton;
	private JButton anonymPrefsButton;
	private JCheckBox anonymizeCheckBox;
	private JLabel anonymizeExplLabel;
	private Box.Filler passwordSpacer;
	private JLabel nextLabel;
	private JLabel confirmStatusLabel;
	private JLabel passwordStatusLabel;
	private JPasswordField confirmPasswordField;
	private JLabel sharingPwdExplLabel;
	private JPasswordField passwordField;
	private JLabel confirmPasswordLabel;
	private JLabel passwordLabel;
	private JLabel uploadExplLabel;
	JLabel uploadingLabel;
	JProgressBar progressBar;
}
