/*
 * Fetches the destination AE titles from the storage URL on a worker thread and fills the panel's
 * aeCombo with them. It posts the session's token and client session id with the context
 * export_dest, then parses the reply as XML. It queues one combo update per AETitle child and then
 * a selection step. The panel's wait layer, if present, is started first and asked to stop in
 * finally, even on early return or exception.
 */
package app.viewer;

import it.drarivo.imageviewer.widgets.WaitLayerUI;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ExportDestLoader implements Runnable {
	final ExportPanel panel;

	ExportDestLoader(ExportPanel panel) {
		this.panel = panel;
	}

	public void run() {
		try {
			WaitLayerUI wait = SwingUtils.getWaitLayer(panel.context);
			if (wait!=null) {
				wait.start();
			}
			Properties params = new Properties();
			params.setProperty("AuthenticationToken",AppState.getInstance().getSessionId().getAuthToken());
			params.setProperty("CliSessID",AppState.getInstance().getSessionId().getCliSessionId());
			params.setProperty("Context","export_dest");

			String url = Settings.getInstance().storageDir;
			byte[] bytes = HttpFetch.postForBytes(url,params);

			// An empty or missing reply leaves the combo untouched.
			if (bytes==null || bytes.length==0) {
				return;
			}

			Document d = XmlUtils.createDocumentBuilder().parse(new ByteArrayInputStream(bytes));
			NodeList nodes = d.getElementsByTagName("AETitlesResponse");
			// Exactly one AETitlesResponse element is required; zero or several abort the load.
			if (nodes.getLength()!=1) {
				return;
			}

			Node root = nodes.item(0);

			NodeList children = root.getChildNodes();
			for (int i=0; i<children.getLength(); i++) {
				Node childNode = children.item(i);
				if (childNode.getNodeName().equalsIgnoreCase("AETitle")) {
					final String title = XmlUtils.getChildTextValue(childNode);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							panel.aeCombo.addItem(title);
						}
					});
				}
			}

			// Queued after every addItem runnable, so on the event thread it runs once all titles
			// are in; it restores the saved title and otherwise falls back to the first item.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					panel.aeCombo.setSelectedItem(ViewerSettings.getInstance().dcmExportDestAeTitle);
					if (panel.aeCombo.getSelectedItem()==null && panel.aeCombo.getItemCount()>0) {
						panel.aeCombo.setSelectedIndex(0);
					}
				}
			});
		}
		catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			WaitLayerUI wait = SwingUtils.getWaitLayer(panel.context);
			if (wait!=null) {
				wait.requestStop();
			}
		}
	}

}
