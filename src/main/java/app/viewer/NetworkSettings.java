/*
 * Holds network settings: three AE titles, an artim value, and the listening address, port,
 * maximum association count and maximum PDU size, all starting from constructor defaults. copy and
 * clone build a default instance and then overwrite every field through copyFrom. writeXml stores
 * the eight values as child text elements under a given tag. readXml reads them back by the same
 * element names, passing each field's current value as the last argument.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NetworkSettings implements Cloneable {

    private String scpAeTitle, printScuAeTitle, storeScuAeTitle;
    private long artimValue;

    private String listeningAddress;
    private int listeningPort, maxAssocCount, maxPduSize;

    /**
     * A new instance starts from these values, and so does each copy until copyFrom overwrites
     * them.
     */
    public NetworkSettings() {
        scpAeTitle = "PACSVIEW";
        printScuAeTitle = "PACSVIEW";
        storeScuAeTitle = "PACSVIEW";

        artimValue = 3000;

        listeningAddress = "";
        listeningPort = 10104;
        maxAssocCount = 20;
        maxPduSize = 32768;
    }

    public NetworkSettings copy() {
        NetworkSettings clone = new NetworkSettings();
        clone.copyFrom( this );

        return clone;
    }

    /**
     * Copies all eight fields, so a field added to the class must also be added here, or copies
     * keep the constructor value for it. A null argument is ignored.
     */
    public void copyFrom( NetworkSettings o ) {
        if( o == null )
            return;

        scpAeTitle = o.scpAeTitle;
        printScuAeTitle = o.printScuAeTitle;
        storeScuAeTitle = o.storeScuAeTitle;

        artimValue = o.artimValue;

        listeningAddress = o.listeningAddress;
        listeningPort = o.listeningPort;
        maxAssocCount = o.maxAssocCount;
        maxPduSize = o.maxPduSize;
    }

    public String getScpAeTitle() {
        return scpAeTitle;
    }

    public void setScpAeTitle( String scpAeTitle ) {
        this.scpAeTitle = scpAeTitle;
    }

    public String getPrintScuAeTitle() {
        return printScuAeTitle;
    }

    public void setPrintScuAeTitle( String printScuAeTitle ) {
        this.printScuAeTitle = printScuAeTitle;
    }

    public String getStoreScuAeTitle() {
        return storeScuAeTitle;
    }

    public void setStoreScuAeTitle( String storeScuAeTitle ) {
        this.storeScuAeTitle = storeScuAeTitle;
    }

    public long getArtimValue() {
        return artimValue;
    }

    public void setArtimValue( long artimValue ) {
        this.artimValue = artimValue;
    }

    public String getListeningAddress() {
        return listeningAddress;
    }

    public void setListeningAddress( String listeningAddress ) {
        this.listeningAddress = listeningAddress;
    }

    public int getListeningPort() {
        return listeningPort;
    }

    public void setListeningPort( int listeningPort ) {
        this.listeningPort = listeningPort;
    }

    public int getMaxAssocCount() {
        return maxAssocCount;
    }

    public void setMaxAssocCount( int maxAssocCount ) {
        this.maxAssocCount = maxAssocCount;
    }

    public int getMaxPduSize() {
        return maxPduSize;
    }

    public void setMaxPduSize( int maxPduSize ) {
        this.maxPduSize = maxPduSize;
    }

    /**
     * Numbers become text by string concatenation, so artimValue 3000 is written as "3000". A null
     * tag means nothing is written. The element names form the contract with readXml, so renaming
     * one here requires the same change there.
     */
    public void writeXml( Document doc, Element tag ) {
        if( tag == null )
            return;

        XmlUtils.appendTextElement( doc, tag, "ScpAETitle", scpAeTitle );
        XmlUtils.appendTextElement( doc, tag, "PrintSCUAETitle", printScuAeTitle );
        XmlUtils.appendTextElement( doc, tag, "StoreSCUAETitle", storeScuAeTitle );
        XmlUtils.appendTextElement( doc, tag, "ArtimValue", "" + artimValue );

        XmlUtils.appendTextElement( doc, tag, "ScpListeningAddress", listeningAddress );
        XmlUtils.appendTextElement( doc, tag, "ScpListeningPort", "" + listeningPort );
        XmlUtils.appendTextElement( doc, tag, "ScpMaxNumOfAssoc", "" + maxAssocCount );
        XmlUtils.appendTextElement( doc, tag, "MaxPDUSize", "" + maxPduSize );
    }

    /**
     * Reads the same eight names back, using getChildText for strings and getChildInt for numbers.
     * A null tag leaves every field unchanged.
     */
    public void readXml( Node tag ) {
        if( tag == null )
            return;

        scpAeTitle = XmlUtils.getChildText( tag, "ScpAETitle", scpAeTitle );
        printScuAeTitle = XmlUtils.getChildText( tag, "PrintSCUAETitle", printScuAeTitle );
        storeScuAeTitle = XmlUtils.getChildText( tag, "StoreSCUAETitle", storeScuAeTitle );
        artimValue = XmlUtils.getChildInt( tag, "ArtimValue", (int)artimValue );

        listeningAddress = XmlUtils.getChildText( tag, "ScpListeningAddress", listeningAddress );
        listeningPort = XmlUtils.getChildInt( tag, "ScpListeningPort", listeningPort );
        maxAssocCount = XmlUtils.getChildInt( tag, "ScpMaxNumOfAssoc", maxAssocCount );
        maxPduSize = XmlUtils.getChildInt( tag, "MaxPDUSize", maxPduSize );
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
