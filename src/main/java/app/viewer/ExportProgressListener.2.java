package app.viewer;

/**
 * Monitors the exporter for status changes and updates the UI accordingly
 */
class ExportProgressListener implements ValueWriter
{
	//------------------------
	// private data
	//------------------------
	/** The owning panel */
	protected final DropboxExportPanel panel;
	/** Status message to display */
	protected String statusText;
	/** Total of the current stage divided by 100, shown in the status text */
	protected int percent;
	
	//-------------------------
	// constructors
	//-------------------------
	/**
	 * Only constructor
	 * @param panel Reference to the owning panel 
	 */
	ExportProgressListener( final DropboxExportPanel panel ){
		
		// The panel is used only for UI updates and, at the Global stage, for the exporter's
		// results.
		this.panel = panel;
		statusText = "";
		percent = 0;
	}
	
	//-------------------------
	// ValueWriter API
	//-------------------------
	
	@Override
	public void writeTimestamped( final Object objKey, final long total, final String stage ) {

		// Both processing stages show the same message; an unknown stage keeps the previous text.
		if( stage.equalsIgnoreCase( "PreProcessingFiles") ){
			
			statusText = Messages.getPrimaryLogger().getString( "share.throughDropbox.uploadFilesProcessing");			
		}
		else 
		if( stage.equalsIgnoreCase("ExportingFiles")) {
			
			statusText = Messages.getPrimaryLogger().getString( "share.throughDropbox.uploadFilesProcessing");
		}
		else
		if( stage.equalsIgnoreCase("UploadingFilesToDbx")) {
			
			statusText = Messages.getPrimaryLogger().getString( "share.throughDropbox.uploadFilesUploading");					
		}
		
		// For example, a total of 25000 gives 250, shown as the right-hand count in the label.
		percent = (int) (total / 100);

		// Do not update progress bar on 'global' stage
		if( !stage.equalsIgnoreCase( "Global" )){
		
			SwingUtils.runOnEventThread(
					new Runnable() {
						
						@Override
						public void run() {

				    		panel.uploadingLabel.setText(statusText + " (0 / " + percent + ")"); //$NON-NLS-1$
				    		panel.progressBar.setIndeterminate(false);							
				    		panel.progressBar.setMinimum(0);
				    		// The bar counts raw units up to total, while the label shows them
				    		// divided by 100. A total above Integer.MAX_VALUE would overflow this
				    		// cast.
				    		panel.progressBar.setMaximum( (int)total );
				    		panel.progressBar.setValue( 0 );				    		
						}
					},
					false 
			);
		}		
	}

	@Override
	public void writeTimestampedLog( final Object objKey, final long current, final String stage ) {

		SwingUtils.runOnEventThread(
			new Runnable(){
				
				@Override
				public void run() {
					
		    		// For example, current 12345 of total 25000 shows "(123 / 250)".
		    		panel.uploadingLabel.setText(statusText + " (" + (current / 100) + " / " + percent + ")"); //$NON-NLS-1$
		    		panel.progressBar.setValue( (int)current );
				}
			},
			false
		);		
	}

	@Override
	public void writeValue(Object objKey, final String stage) {

		SwingUtils.runOnEventThread(
			new Runnable(){
				
				@Override
				public void run() {
					
		    		// Every completed stage first shows the count as full.
		    		panel.uploadingLabel.setText(statusText + " (" + percent + " / " + percent + ")"); //$NON-NLS-1$
		    		if( stage.equalsIgnoreCase( "Global" )){
		    		
			    		// Global done
		    			if( panel.exporter.isSuccess() && panel.exporter.getExportedCount() > 0 ){
		    				
		    				// Upload succeeded: store the results in the share info
		    				panel.getDialog().getShareInfo().setOperationId( panel.exporter.getOperationId()); 					
		    				panel.getDialog().getShareInfo().setShareUrl( panel.exporter.getShareUrl() );    				
		    				panel.getDialog().getShareInfo().setShareTree( panel.exporter.getShareTreeWriter());
		    				panel.getDialog().getShareInfo().setExportedCount( panel.exporter.getExportedCount() );
		    				panel.getDialog().getShareInfo().setTotalBytes( panel.exporter.getTotalBytes() );

		    				panel.showDoneState();
		    			}
		    			else {
		    				
		    				// Upload failed: show the error and go back to the ready state
		    				panel.showError( 
			    				Messages.getPrimaryLogger().getString("share.throughDropbox.uploadFilesUploadError"),
			    				null );
		    				
		    				// Going back to the ready state keeps the typed passwords, so the user
		    				// can retry with new keys.
		    				panel.showReadyState();
		    			}
		    		}
				}
			},
			false
		);		
	}
}
