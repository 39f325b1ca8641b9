/*
 * Holds one site permission as a URL, an integer type and an integer action, and round-trips it
 * through XML as three child elements named SiteUrl, Type and Action, with the numbers written as
 * decimal text.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PermissionEntry
{
    private String siteUrl = "";
    /**
     * The defaults of -1 and 1 stay in place when the no-argument constructor is used and readXml
     * finds no Type or Action element.
     */
    private int type = -1;
    private int action = 1;

    public PermissionEntry()
    {
    }

    public PermissionEntry(String siteUrl, int type, int action)
    {
        this.siteUrl = siteUrl;
        this.type = type;
        this.action = action;
    }

    public String getSiteUrl()
    {
        return this.siteUrl;
    }

    public int getType()
    {
        return this.type;
    }

    public int getAction()
    {
        return this.action;
    }

    public void setSiteUrl(String siteUrl)
    {
        this.siteUrl = siteUrl;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setAction(int action)
    {
        this.action = action;
    }

    public void writeXml(Document doc, Element parent)
    {
        XmlUtils.appendTextElement(doc, parent, "SiteUrl", this.siteUrl);
        XmlUtils.appendTextElement(doc, parent, "Type", "" + this.type);
        XmlUtils.appendTextElement(doc, parent, "Action", "" + this.action);
    }

    public void readXml(Node parent)
    {
        // Each current value is the fallback, so a missing child element leaves that field as it
        // was instead of resetting it.
        setSiteUrl(XmlUtils.getChildText(parent, "SiteUrl", this.siteUrl));
        setType(XmlUtils.getChildInt(parent, "Type", this.type));
        setAction(XmlUtils.getChildInt(parent, "Action", this.action));
    }
}
