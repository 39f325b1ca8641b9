/*
 * Loads rendering templates from an XML document at a URL and keeps them in memory, where callers
 * read them by index once load() has succeeded. HTTP and HTTPS URLs are fetched by POST with the
 * session credentials from AppState. Other protocols use a plain fetch. Each SRRenderingTemplate
 * element directly under the single SRRenderingTemplates element becomes one
 * SRRenderingTemplateXML. Until load() succeeds the list is empty, so the count is 0 and every
 * index returns null.
 */
package it.drarivo.imageviewer.structuredreport;

import app.viewer.AppState;
import app.viewer.HttpFetch;
import app.viewer.XmlUtils;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RenderingTemplateLoader {
	
	private URL url;
	/**
	 * Filled by load(). It is cleared only after the root element has been found, so a fetch or
	 * parse failure before that point leaves an earlier result in place.
	 */
	private ArrayList<SRRenderingTemplateXML> templates = new ArrayList<SRRenderingTemplateXML>();
	
	public RenderingTemplateLoader(URL url) {
		this.url = url;
	}
		
	public boolean load() {
		try {
			byte[] data;
			// The protocol test ignores case, so "HTTPS" also takes the POST path.
			if((url.getProtocol().equalsIgnoreCase("http")) || (url.getProtocol().equalsIgnoreCase("https"))) {
				Properties params = new Properties();
	        	// The three session values travel as POST parameters. If getSessionId() returns
	        	// null, the exception is caught below and load() returns false.
	        	params.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
	        	params.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
	        	params.setProperty("Username", AppState.getInstance().getSessionId().getUsername());
	            data = HttpFetch.postForBytes(url.toString(), params);
			}
			else {
		        data = HttpFetch.fetchBytes(url.toString());
			}
	        ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DocumentBuilder builder = XmlUtils.createDocumentBuilder();
			Document document = builder.parse(bais);

			// Exactly one SRRenderingTemplates element may exist anywhere in the document. Zero or
			// several make load() return false without touching the list.
			NodeList nodeList = document.getElementsByTagName("SRRenderingTemplates");
            if(nodeList.getLength() != 1) {
            	return false;
            }
            
            Node rootNode = nodeList.item(0);
            templates.clear();
            // Only direct children named SRRenderingTemplate are read. Whitespace text nodes,
            // other element names and deeper nested templates are skipped.
            nodeList = rootNode.getChildNodes();
            for(int i = 0; i < nodeList.getLength(); i++) {
            	Node node = nodeList.item(i);
            	if(node.getNodeName().equals("SRRenderingTemplate")) {
            		SRRenderingTemplateXML srRenderingTemplate = new SRRenderingTemplateXML();
            		srRenderingTemplate.load(node);
            		templates.add(srRenderingTemplate);
            	}
            }

			bais.close();
			
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
            return false;
		}		
	}
	
	public int getTemplateCount() {
		return templates.size();
	}
	
	/**
	 * Indexes out of range, negatives included, yield null instead of throwing.
	 */
	public SRRenderingTemplateXML getTemplate(int idx) {
		if((idx >= templates.size()) || (idx < 0))
			return null;
		else
			return templates.get(idx);
	}
}
