/*
 * Forwards export progress callbacks to one of two nested ValueWriter implementations, chosen by
 * the constructor used. ToProgressDialog drives an ExportOptionsPanel and its ProgressDialog, and
 * ToDropboxPanel updates a DropboxExportPanel's label and progress bar. The nested writers treat
 * writeTimestamped as the start of a stage with its total, writeTimestampedLog as progress within
 * that stage, and writeValue as its end. ToDropboxPanel finishes the whole job only on the
 * "Global" stage.
 */
package app.viewer;

import it.drarivo.imageviewer.frames.ProgressDialog;

import javax.swing.JOptionPane;

/**
 * Export progress listener; the export dialog and the Dropbox upload panel each get their own
 * behaviour, picked by the constructor.
 */
class ExportProgressListener implements ValueWriter
{
	/**
	 * Fixed at construction; each interface method passes its arguments straight to it.
	 */
	private final ValueWriter target;

	ExportProgressListener(ExportOptionsPanel eop, ProgressDialog dlg)
	{
		target = new ToProgressDialog(eop, dlg);
	}

	ExportProgressListener(DropboxExportPanel panel)
	{
		target = new ToDropboxPanel(panel);
	}

	@Override
	public void writeTimestamped(Object obj, long total, String stage)
	{
		target.writeTimestamped(obj, total, stage);
	}

	@Override
	public void writeTimestampedLog(Object obj, long current, String stage)
	{
		target.writeTimestampedLog(obj, current, stage);
	}

	@Override
	public void writeValue(Object obj, String stage)
	{
		target.writeValue(obj, stage);
	}

	static class ToProgressDialog implements ValueWriter
	{
		final ProgressDialog progressDialog;
		final ExportOptionsPanel panel;

		ToProgressDialog(ExportOptionsPanel eop, ProgressDialog dlg)
		{
			panel = eop;
			progressDialog = dlg;
		}

		@Override
		public void writeTimestamped(Object obj, long cumulative, String value)
		{
			// obj must be an ImageExporter, or this cast throws ClassCastException.
			ImageExporter exp = (ImageExporter) obj;
			// Disables the export button while the export runs; writeValue enables it again.
			panel.setAsJ2KEnabled(false);
			// The incoming stage text is replaced by one fixed progress label.
			progressDialog.writeTimestamped(obj, cumulative, Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"));
		}

		@Override
		public void writeTimestampedLog(Object obj, long cumulative, String value)
		{
			// Progress is forwarded unchanged apart from the fixed label.
			progressDialog.writeTimestampedLog(obj, cumulative, Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"));
		}

		@Override
		public void writeValue(Object obj, String value)
		{
			// Same rule as above: a non-ImageExporter obj fails here with ClassCastException.
			ImageExporter exp = (ImageExporter) obj;
			final ImageExporter exporter = exp;
			SwingUtils.runOnEventThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A success with at least one exported file shows an info message, and a
					// success with a count of 0 shows a nothing-to-export warning. A failure shows
					// exporter.currentStep() when at least one step exists, then the generic
					// export error.
					if (exporter.isSuccess())
					{
						if (exporter.getExportedCount()>0)
						{
							SwingUtils.showInfoDialog(panel, Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"), Messages.getPrimaryLogger().getString("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE);
						}
						else
						{
							SwingUtils.showInfoDialog(panel, Messages.getPrimaryLogger().getString("warn.nothingToExport.msg"), Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
						}
					}
					else
					{
						if (exporter.getStepCount()>0)
						{
							SwingUtils.showInfoDialog(panel, exporter.currentStep(), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
						}
						SwingUtils.showInfoDialog(panel, Messages.getPrimaryLogger().getString("export.exportError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
					}
				}
			}, false);
			// Re-enables the button that writeTimestamped disabled.
			panel.setAsJ2KEnabled(true);

			progressDialog.writeValue(obj, Messages.getPrimaryLogger().getString("filesExportProgrFrame.instProgressLabel"));
		}
	}

	/**
	 * Monitors the exporter for status changes and updates the UI accordingly
	 */
	static class ToDropboxPanel implements ValueWriter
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
		ToDropboxPanel( final DropboxExportPanel panel ){
		
			this.panel = panel;
			statusText = "";
			percent = 0;
		}
	
		//-------------------------
		// ValueWriter API
		//-------------------------
	
		@Override
		public void writeTimestamped( final Object objKey, final long total, final String stage ) {

			// Known stage names choose the status text. Any other stage, including "Global", keeps
			// the previous text.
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
		
			// For example, a total of 25000 gives 250, so the label starts as "(0 / 250)".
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
					    		// The bar runs on the raw total, while the label shows that total
					    		// divided by 100.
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
					
			    		// For example, current 12345 with percent 250 shows "(123 / 250)" and sets
			    		// the bar to 12345.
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
					
			    		// Shows the stage as complete, for example "(250 / 250)", whatever the
			    		// stage is.
			    		panel.uploadingLabel.setText(statusText + " (" + percent + " / " + percent + ")"); //$NON-NLS-1$
			    		// Only the end of the "Global" stage finishes the job; the end of any
			    		// other stage just updates the label.
			    		if( stage.equalsIgnoreCase( "Global" )){
		    		
				    		// Global done
			    			if( panel.exporter.isSuccess() && panel.exporter.getExportedCount() > 0 ){
		    				
			    				// Upload succeeded: store the results in the share info
			    				panel.getDialog().getShareInfo().setShareOpId( panel.exporter.getOperationId()); 					
			    				// The share info receives the operation id, URL, tree, file count
			    				// and byte size before showDoneState is called.
			    				panel.getDialog().getShareInfo().setInitialTreeUrl( panel.exporter.getShareUrl() );    				
			    				panel.getDialog().getShareInfo().setStudyTree( panel.exporter.getShareTreeWriter());
			    				panel.getDialog().getShareInfo().setNumFiles( panel.exporter.getExportedCount() );
			    				panel.getDialog().getShareInfo().setTotalByteSize( panel.exporter.getTotalBytes() );

			    				panel.showDoneState();
			    			}
			    			else {
		    				
			    				// Upload failed: show the error and go back to the ready state
			    				panel.showError( 
				    				Messages.getPrimaryLogger().getString("share.throughDropbox.uploadFilesUploadError"),
				    				null );
		    				
			    				// A failure, or a success with no exported files, shows the upload
			    				// error and returns the panel to its ready state.
			    				panel.showReadyState();
			    			}
			    		}
					}
				},
				false
			);		
		}
	}
}
