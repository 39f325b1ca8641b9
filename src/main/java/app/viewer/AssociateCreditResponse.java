/*
 * Holds the server's reply to a credit-association request; readXml fills status, details and
 * remaining credits from child elements, using empty text or 0 when an element is missing.
 */
package app.viewer;

import org.w3c.dom.Node;

public class AssociateCreditResponse {

	private String status;
	private String statusDetails;
	private int creditsRemaining = 0;
	
	
	
	public String getStatus() {
		return status;
	}
	public String getStatusDetails() {
		return statusDetails;
	}
	public int getCreditsRemaining() {
		return creditsRemaining;
	}
	
	
	public void readXml(Node rootNode) {		
		status = XmlUtils.getChildText(rootNode, "Status", "");
		statusDetails = XmlUtils.getChildText(rootNode, "StatusDetails", "");
		creditsRemaining = XmlUtils.getChildInt(rootNode, "CreditsRemaining", 0);
	}		
}
