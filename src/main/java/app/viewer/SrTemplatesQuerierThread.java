package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.awt.Dialog;
import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This thread queries the server for the list of known
 * SR templates.
 */
public class SrTemplatesQuerierThread implements Runnable {
	private ImageViewer imageViewer = null;
	private ViewerFrame study = null;
	private Dialog dialog = null;
	private Vector templates = new Vector();
	private MessageListener listener = null;
	private boolean showProgress = true;
	private boolean success = false;

	/**
	 * Constructor
	 * @param dialog An optional parent dialog for the progress dialog.
	 */
	public SrTemplatesQuerierThread(ImageViewer imageViewer, ViewerFrame study, Dialog dialog) {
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
		thread.setName("SR_TEMPLATES_QUERIER");
		thread.start();
		return thread;
	}
	
	/**
	 * Returns the number of SR templates found after a query.
	 * @return An integer number.
	 */
	public int getTemplateCount() {
		return this.templates.size();
	}
	
	/**
	 * Retrieves a template from its index in the global list of templates.
	 * @param index The index in the templates list.
	 * @return A template instance.
	 */
	public SrTemplate getTemplate(int index) {
		return (SrTemplate)this.templates.elementAt(index);
	}
	
	/**
	 * Removes all items from the templates list.
	 */
	public void clearTemplates() {
		this.templates.removeAllElements();
	}
	
	/**
	 * Adds a template to the list of known templates.
	 * @param template A template to be added to the list.
	 */
	public void addTemplate(SrTemplate template) {
		this.templates.addElement(template);
	}

	/**
	 * Sets the listener who will receive thread progress notifications.
	 * @param listener A listener instance.
	 */
	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Executes a call to the SR templates URL on the server (drawn from settings), then parses templates information.
	 */
	@Override
	public void run() {
		if(this.listener != null) {
			this.listener.reportProgress("SR_TEMPLATES_QUERIER");
		}
		
		// The list is emptied before the query, so a failed run leaves zero templates, not stale
		// ones.
		this.clearTemplates();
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

		// An empty themeName setting skips the request and leaves success false; when set it is
		// the address posted to.
		if(Settings.getInstance().themeName.length() > 0) {
			Properties params = new Properties();
			// The session token and client session ID go as form parameters, so the server sees
			// the current session.
			params.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
			params.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
			try {
				byte[] templatesData = HttpFetch.postForBytes(Settings.getInstance().themeName, params);
				this.success = this.parseTemplates(templatesData);
			}
			catch(Exception xc) {
				xc.printStackTrace();
				this.success = false;
			}
		}

		if(this.showProgress && dlg != null) {
			dlg.writeValue(this, "");
		}
		
		if(this.listener != null) {
			// Called on every exit, with or without success; isSuccess gives the outcome.
			this.listener.reportFailure("SR_TEMPLATES_QUERIER");
		}
	}
		
	/**
	* Parses the returned list of templates, adding each template to the templates list.
	* @param templatesData The returned list of templates.
	* @return True if the response was parsed, false otherwise.
	*/
	private boolean parseTemplates(byte[] templatesData) {
		try {
			Document tree = XmlUtils.createDocumentBuilder().parse(new ByteArrayInputStream(templatesData));
			// Anything other than exactly one response element is rejected before any template is
			// added.
			if(tree.getElementsByTagName("QuerySRTemplatesResponse").getLength() != 1) {
				return false;
			}
			NodeList srTemplates = tree.getElementsByTagName("SRTemplate");
			for(int i = 0; i < srTemplates.getLength(); i++) {
				Node item = srTemplates.item(i);
				// Missing Name or URL children yield empty strings, so a template can be added
				// with an empty UID, which the retriever then skips.
				String name = XmlUtils.getChildText(item, "Name", "");
				String url = XmlUtils.getChildText(item, "URL", "");
				SrTemplate template = new SrTemplate(this.imageViewer, name);
				template.setUid(url);
				this.addTemplate(template);
			}
		}
		catch(Exception xc) {
			xc.printStackTrace();
			return false;
		}
		return true;
	}
}
