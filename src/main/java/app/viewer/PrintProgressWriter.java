/*
 * Forwards print progress from the print task to a ProgressDialog and toggles PrintPanel's print
 * button: each timestamped message disables it and writeValue enables it again. Both of those
 * updates are posted through SwingUtils.runOnEventThread.
 */
package app.viewer;

import it.drarivo.imageviewer.frames.ProgressDialog;

class PrintProgressWriter implements ValueWriter {
	
	final ProgressDialog progressDialog;
	final PrintPanel printPanel;
	
	PrintProgressWriter(PrintPanel printPanel, ProgressDialog progressDialog) {
		this.printPanel = printPanel;
		this.progressDialog = progressDialog;
	}
	
	@Override
	public void writeTimestamped(final Object timeproducer, final long generationTime, final String description) {
		SwingUtils.runOnEventThread(new Runnable() {
			
			@Override
			public void run() {
				printPanel.printButton.setEnabled(false); //disabled while printing
				progressDialog.writeTimestamped(timeproducer, generationTime, description);
			}
		}, false);
	}
	
	@Override
	public void writeTimestampedLog(final Object timeproducer, final long generationTime, final String description) {
		// Passed straight to the dialog on the caller's thread, with no event-thread dispatch and
		// no button change.
		progressDialog.writeTimestampedLog(timeproducer, generationTime, description);
	}
	
	@Override
	public void writeValue(final Object valueproducer, final String description) {
		SwingUtils.runOnEventThread(new Runnable() {
			
			@Override
			public void run() {
				printPanel.printButton.setEnabled(true);
				progressDialog.writeValue(valueproducer, description);
			}
		}, false);
	}
}
