package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.awt.Dialog;

/**
 * Stores or deletes the given template.
 */
public class SrTemplateStorerThread implements Runnable {
	private ImageViewer imageViewer = null;
	private ViewerFrame study = null;
	private Dialog dialog = null;
	private int mode = 0; // 0 -> store; 1 -> delete
	private SrTemplate template = null;
	private MessageListener listener = null;
	private boolean showProgress = true;
	private boolean success = false;

	public SrTemplateStorerThread(ImageViewer imageViewer, ViewerFrame study, Dialog dialog) {
		this.imageViewer = imageViewer;
		this.study = study;
		this.dialog = dialog;
	}
	
	/**
	 * Returns true if the operation was successful, false otherwise.
	 * @return A boolean.
	 */
	public boolean isSuccess() {
		return this.success;
	}
	
	/**
	 * Starts this thread in a new thread, which is returned. The thread
	 * has normal priority.
	 * @return The new created thread.
	 */
	public Thread start() {
		Thread thread = new Thread(this);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.setName("SR_TEMPLATE_STORER");
		thread.start();
		return thread;
	}

	/**
	 * Returns the template being processed.
	 * @return A template instance.
	 */
	public SrTemplate getTemplate() {
		return this.template;
	}

	/**
	 * Sets the template to store or delete.
	 * @param template An instance of SrTemplate.
	 */
	public void setTemplate(SrTemplate template) {
		this.template = template;
	}
	
	/**
	 * Sets what mode this thread should work in: 0 is for storing, 1 is for deletion.
	 * @param mode A mode ID.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Sets the listener who will receive thread progress notifications.
	 * @param listener A listener instance.
	 */
	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Stores or deletes the template, depending on the mode.
	 */
	@Override
	public void run() {
		if(this.listener != null) {
			// Modes other than 0 and 1 report nothing to the listener and do no work below.
			if(this.mode == 0) {
				this.listener.reportProgress("SR_TEMPLATE_STORER");
			}
			else if(this.mode == 1) {
				this.listener.reportProgress("SR_TEMPLATE_DELETER");
			}
		}
		
		// Reset first so a rerun that does no work does not report an earlier success.
		this.success = false;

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

		// Work only happens when a template is set and the iconPath setting is non-empty;
		// otherwise success stays false.
		if(this.template != null && Settings.getInstance().iconPath.length() > 0) {
			if(this.mode == 0) {
				this.success = this.template.store();
			}
			else if(this.mode == 1) {
				this.success = this.template.delete();
			}
		}

		if(this.showProgress && dlg != null) {
			dlg.writeValue(this, "");
		}
		
		// The end call mirrors the start call's name, so a listener pairs them by mode.
		if(this.listener != null) {
			if(this.mode == 0) {
				this.listener.reportFailure("SR_TEMPLATE_STORER");
			}
			else if(this.mode == 1) {
				this.listener.reportFailure("SR_TEMPLATE_DELETER");
			}
		}
	}
}
