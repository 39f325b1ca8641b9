package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.awt.Dialog;

/**
 * Retrieves a structured reporting template.
 */
public class SrTemplateRetrieverThread implements Runnable {
	private ImageViewer imageViewer = null;
	private ViewerFrame study = null;
	private Dialog dialog = null;
	private SrTemplate template = null;
	private MessageListener listener = null;
	private boolean showProgress = true;
	private boolean retrieved = false;

	/**
	 * Constructor for this thread.
	 * @param dialog An optional parent dialog for the progress dialog shown during execution.
	 */
	public SrTemplateRetrieverThread(ImageViewer imageViewer, ViewerFrame study, Dialog dialog) {
		this.imageViewer = imageViewer;
		this.study = study;
		this.dialog = dialog;
	}
	
	/**
	 * Checks if the template has been retrieved or not.
	 * @return True if it was loaded correctly, false otherwise.
	 */
	public boolean isRetrieved() {
		return this.retrieved;
	}
	
	/**
	 * Starts this thread in a new thread, which is returned. The thread
	 * has normal priority.
	 * @return The new created thread.
	 */
	public Thread start() {
		Thread thread = new Thread(this);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.setName("SR_TEMPLATE_RETRIEVER");
		thread.start();
		return thread;
	}
	
	/**
	 * Sets the template that will be loaded.
	 * @param template A template instance.
	 */
	public void setTemplate(SrTemplate template) {
		this.template = template;
	}
	
	/**
	 * Returns the template being processed.
	 * @return A template instance.
	 */
	public SrTemplate getTemplate() {
		return this.template;
	}

	/**
	 * Sets the listener who will receive thread progress notifications.
	 * @param listener A listener instance.
	 */
	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads the template, if one with a non-empty UID is set.
	 */
	@Override
	public void run() {
		if(this.listener != null) {
			this.listener.reportProgress("SR_TEMPLATE_RETRIEVER");
		}

		// Reset first so a rerun that skips loading does not report an earlier success.
		this.retrieved = false;

		ProgressDialog dlg = null;
		if(this.showProgress) {
			if(this.dialog != null) {
				dlg = new ProgressDialog(this.dialog, Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.title"), Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.instProgressLabel"), false, Messages.getPrimaryLogger().getMessage("frame.generic.stopCaption"));
			}
			else {
				dlg = new ProgressDialog(this.study.getWindow(), Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.title"), Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.instProgressLabel"), false, Messages.getPrimaryLogger().getMessage("frame.generic.stopCaption"));
			}
			dlg.writeTimestamped(this, Long.MAX_VALUE, "");
		}

		// A null template or an empty UID skips loading and leaves retrieved false.
		if(this.template != null && this.template.getUid().length() > 0) {
			this.retrieved = this.template.load();
		}

		if(this.showProgress && dlg != null) {
			dlg.writeValue(this, "");
		}
		
		if(this.listener != null) {
			// This call is made on every exit, loaded or not; callers read isRetrieved for the
			// outcome.
			this.listener.reportFailure("SR_TEMPLATE_RETRIEVER");
		}
	}
}
