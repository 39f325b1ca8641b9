/*
 * Keeps a default audio device name, a default video device name and a list of per-site permission
 * entries, and reads and writes them as XML. writeXml emits the two device names and then a
 * Permissions element that holds one Permission element per entry, each filled by
 * PermissionEntry.writeXml. readXml mirrors that layout and rebuilds the list from the Permission
 * children.
 */
package app.viewer;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PermissionSet
{
    private String defaultAudioDevice = "";
    private String defaultVideoDevice = "";
    /**
     * Entries stay in insertion order and duplicates are allowed, so lookups return the first
     * match.
     */
    private ArrayList<PermissionEntry> permissions = new ArrayList<PermissionEntry>();

    public PermissionSet()
    {
    }

    public String getDefaultAudioDevice()
    {
        return this.defaultAudioDevice;
    }

    public String getDefaultVideoDevice()
    {
        return this.defaultVideoDevice;
    }

    public PermissionEntry findPermission(String siteUrl, int type)
    {
        // A linear scan where the first entry matching both URL and type wins; null means no entry
        // matched.
        for (PermissionEntry pe : this.permissions)
            if (ObjectUtil.equalsNullSafe(siteUrl, pe.getSiteUrl()) && type == pe.getType())
                return pe;
        return null;
    }

    public void setDefaultAudioDevice(String defaultAudioDevice)
    {
        this.defaultAudioDevice = defaultAudioDevice;
    }

    public void setDefaultVideoDevice(String defaultVideoDevice)
    {
        this.defaultVideoDevice = defaultVideoDevice;
    }

    public void clearPermissions()
    {
        this.permissions.clear();
    }

    public void addPermission(PermissionEntry p)
    {
        this.permissions.add(p);
    }

    public void writeXml(Document doc, Element parent)
    {
        XmlUtils.appendTextElement(doc, parent, "DefaultAudioDevice", this.defaultAudioDevice);
        XmlUtils.appendTextElement(doc, parent, "DefaultVideoDevice", this.defaultVideoDevice);

        Element root = XmlUtils.appendTextElement(doc, parent, "Permissions", (String) null);

        for (PermissionEntry p : this.permissions) {
            Element e = XmlUtils.appendTextElement(doc, root, "Permission", (String) null);
            p.writeXml(doc, e);
        }
    }

    public void readXml(Node parent)
    {
        setDefaultAudioDevice(XmlUtils.getChildText(parent, "DefaultAudioDevice", this.defaultAudioDevice));
        setDefaultVideoDevice(XmlUtils.getChildText(parent, "DefaultVideoDevice", this.defaultVideoDevice));
        Node nodePermissions = XmlUtils.findChild(parent, "Permissions");
        // A missing Permissions element keeps the current entries.
        if (nodePermissions == null)
            return;
        // Existing entries are dropped only once a Permissions element is found, so the list is
        // replaced rather than merged.
        clearPermissions();
        NodeList list = nodePermissions.getChildNodes();
        // Only children named Permission become entries; whitespace text nodes and other elements
        // are skipped.
        for (int i = 0; i < list.getLength(); ++i) {
            Node child = list.item(i);
            if (child.getNodeName().equals("Permission")) {
                PermissionEntry p = new PermissionEntry();
                p.readXml(child);
                addPermission(p);
            }
        }
    }
}
