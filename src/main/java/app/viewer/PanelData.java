/*
 * Holds one viewer panel's id, an opaque layout byte array and a DialogGeometry for patient
 * history preferences, and saves or loads them as XML.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PanelData {
	private DialogGeometry			historyPrefs;
	private byte[]					layoutData;
	private int						panelId;

	/**
	 * panelId -1 and a null layout are the starting state. historyPrefs is created here and never
	 * replaced, so readXml loads into this same object.
	 */
	public PanelData() {
		this.panelId = -1;
		this.layoutData = null;
		this.historyPrefs = new DialogGeometry();
	}

	public void clearLayout(){
		layoutData = null;
	}

	public byte[] getLayoutData(){
		return layoutData;
	}

	public int getPanelId(){
		return panelId;
	}

	public DialogGeometry getHistoryPrefs(){
		return historyPrefs;
	}

	public void setLayoutData( byte[] data ){
		layoutData = data;
	}

	public void setPanelId( int panelId ){
		this.panelId = panelId;
	}

	/**
	 * Creates a ViewerScreenPanelData element under parentEle holding PanelID, LayoutData and a
	 * PatientHistoryPrefs child that historyPrefs fills, then returns that new element.
	 */
	public Element writeXml( Document doc, Element parentEle ) {
		Element ele = XmlUtils.appendTextElement( doc, parentEle, "ViewerScreenPanelData", (String) null );
		XmlUtils.appendTextElement( doc, ele, "PanelID", panelId + "" );
		XmlUtils.appendBytesElement( doc, ele, "LayoutData", layoutData );

		Element historyEle = XmlUtils.appendTextElement( doc, ele, "PatientHistoryPrefs", (String) null );
		historyPrefs.writeXml( doc, historyEle );

		return ele;
	}

	public void readXml( Element ele ) {
		if( ele == null )
			return;

		panelId = XmlUtils.getChildInt( ele, "PanelID", panelId );
		layoutData = XmlUtils.getChildBytes( ele, "LayoutData", layoutData );

		Node prefEle = XmlUtils.findChild( ele, "PatientHistoryPrefs" );
		historyPrefs.readXml( prefEle );
	}
}
