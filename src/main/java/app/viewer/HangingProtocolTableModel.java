/*
 * Keeps an ordered list of hanging protocols with unique names and shows it as a two-column Swing
 * table of row number and name. Each change to the list hands fireTableDataChanged to the event
 * thread through fireDataChanged, then calls every HangingProtocolListener2 on the calling thread,
 * so listeners may run before the table has redrawn. The list is filled by loadDefaults, copyFrom
 * or readXml, saved by writeXml, and searched by findMatches for protocols that accept a given
 * DicomObject or Study. copy and clone build a separate model holding copies of each protocol but
 * none of the listeners.
 */
package app.viewer;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HangingProtocolTableModel extends AbstractTableModel
        implements Cloneable {
    /**
     * Stays -1.0 until readXml finds a version element or writeXml stamps 10.0002; readXml keeps
     * the current value when the element is absent.
     */
    private double version = -1.0;
    /**
     * Raw Vector of HangingProtocol; the element index is the table row.
     */
    private Vector protocols = new Vector();
    /**
     * Guarded by its own monitor in notifyListeners; a model built by copy starts with this list
     * empty.
     */
    private final ArrayList<HangingProtocolListener2> listeners = new ArrayList<HangingProtocolListener2>();

    /**
     * Adds the default protocols, using the device index of the first imaging window.
     */
    public void loadDefaults() {
        int imgDevIndex = 0;
        ArrayList<DeviceIndex> iws = ClientSettings.getInstance().getImagingWindowConfigs();
        // A null or empty list of imaging windows leaves the device index at 0.
        if (iws != null && !iws.isEmpty()) {
            imgDevIndex = iws.get(0).getDevIndex();
        }

        // Each default goes through addProtocol, so one whose name is already present is skipped
        // and the existing protocol is kept.
        addProtocol(HangingProtocol.createMrProtocol(imgDevIndex));
        addProtocol(HangingProtocol.createCtProtocol(imgDevIndex));
        addProtocol(HangingProtocol.createUsProtocol(imgDevIndex));
        addProtocol(HangingProtocol.createCrDxProtocol(imgDevIndex));
        addProtocol(HangingProtocol.createMgProtocol(imgDevIndex));
    }

    /**
     * Fills a fresh model through copyFrom, so the protocols are copies but no listener is carried
     * over.
     */
    public HangingProtocolTableModel copy() {
        HangingProtocolTableModel c = new HangingProtocolTableModel();
        c.copyFrom(this);
        return c;
    }

    /**
     * Replaces this list with HangingProtocol.copy results in source order; a null source leaves
     * the model untouched. Listeners fire once for the clear and once per add, so copying five
     * protocols notifies them six times.
     */
    public void copyFrom(HangingProtocolTableModel sourceModel) {
        if (sourceModel != null) {
            this.clear();
            for (int i = 0; i < sourceModel.size(); i++) {
                HangingProtocol src = sourceModel.getProtocol(i);
                this.addProtocol(src.copy());
            }
        }
    }

    /**
     * Calls onChanged in list order on the caller's thread, holding the listener list's monitor
     * for the whole loop.
     */
    public void notifyListeners() {
        synchronized (this.listeners) {
            for (int i = 0; i < this.listeners.size(); i++) {
                this.listeners.get(i).onChanged();
            }
        }
    }

    /**
     * Routes the Swing notification through SwingUtils.runOnEventThread so a table bound to this
     * model updates on the event thread, whichever thread changed the list.
     */
    public void fireDataChanged() {
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                HangingProtocolTableModel.this.fireTableDataChanged();
            }
        }, false);
    }

    /**
     * Names are compared case-sensitively through findProtocol; a duplicate is dropped with no
     * events fired. hp must not be null, because its name is read first.
     */
    public void addProtocol(HangingProtocol hp) {
        if (findProtocol(hp.getProtName()) != null) {
            return;
        }
        protocols.addElement(hp);
        fireDataChanged();
        notifyListeners();
    }

    public int size() {
        return protocols.size();
    }

    public HangingProtocol getProtocol(int n) {
        // An index at or past the end gives null; a negative index throws
        // ArrayIndexOutOfBoundsException from Vector.elementAt.
        if (n >= protocols.size()) {
            return null;
        }
        else {
            return (HangingProtocol) protocols.elementAt(n);
        }
    }

    /**
     * Linear search for the first protocol whose name equals name exactly; null when none does.
     */
    public HangingProtocol findProtocol(String name) {
        for (int i = 0; i < protocols.size(); i++) {
            HangingProtocol hp = (HangingProtocol) protocols.elementAt(i);
            if (hp.getProtName().equals(name)) {
                return hp;
            }
        }
        return null;
    }

    public void clear() {
        protocols.removeAllElements();
        fireDataChanged();
        notifyListeners();
    }

    /**
     * An index at or past the end removes nothing, but listeners are still notified; a negative
     * index throws.
     */
    public void removeProtocol(int n) {
        if (n >= protocols.size()) {
        }
        else {
            protocols.removeElementAt(n);
        }
        fireDataChanged();
        notifyListeners();
    }

    /**
     * Replaces in place without the duplicate-name check that addProtocol makes; idx must lie in
     * 0..size-1 or Vector throws.
     */
    public void setProtocol(HangingProtocol hp, int idx) {
        protocols.setElementAt(hp, idx);
        fireDataChanged();
        notifyListeners();
    }

    /**
     * Returns, in table order, each protocol whose matches accepts ap; an empty list, not null,
     * when none do.
     */
    public ArrayList<HangingProtocol> findMatches(DicomObject ap) {
        ArrayList<HangingProtocol> matches = new ArrayList<HangingProtocol>();
        for (int i = 0; i < protocols.size(); i++) {
            HangingProtocol hp = (HangingProtocol) protocols.elementAt(i);
            if (hp.matches(ap)) {
                matches.add(hp);
            }
        }
        return matches;
    }

    /**
     * Same scan as the DicomObject overload, but it tests matchesStudy.
     */
    public ArrayList<HangingProtocol> findMatches(Study st) {
        ArrayList<HangingProtocol> matches = new ArrayList<HangingProtocol>();
        for (int i = 0; i < protocols.size(); i++) {
            HangingProtocol hp = (HangingProtocol) protocols.elementAt(i);
            if (hp.matchesStudy(st)) {
                matches.add(hp);
            }
        }
        return matches;
    }

    public double getVersion() {
        return this.version;
    }

    /**
     * Protocols saved before format version 9 are not converted: the default set replaces them,
     * as resetting all rules to default does.
     */
    public void upgrade() {
        clear();
        loadDefaults();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public int getRowCount() {
        return size();

    }
    @Override
    public String getColumnName(int column) {
        // Captions come from the message bundle; any column past 1 gets an empty name.
        if (column == 0) return Messages.getPrimaryLogger().getString("hangingProtocolsFrame.rules.ruleNumberCaption");
        if (column == 1) return Messages.getPrimaryLogger().getString("hangingProtocolsFrame.rules.ruleNameCaption");
        return "";
    }

    @Override
    public Object getValueAt(int row, int column) {
        // A row past the end throws from elementAt. Column 0 shows the 1-based position, so row 0
        // shows "1".
        HangingProtocol hp = (HangingProtocol) protocols.elementAt(row);
        if (hp == null) return null;
        if (column == 0) return "" + (row + 1);
        if (column == 1) return hp.getProtName();
        return null;
    }

    public void writeXml(org.w3c.dom.Document xmldoc, org.w3c.dom.Element e) {
        // The format version is set before writing, so getVersion afterwards reports the value
        // that was saved.
        version = 10.0002;

        XmlUtils.appendTextElement(xmldoc, e,
                "HangingProtocolsVersion", "" + this.version);
        for (int i = 0; i < this.size(); i++) {
            HangingProtocol hp = this.getProtocol(i);
            // Each protocol gets its own empty HangingProtocol element, which hp.writeXml then
            // fills; readXml looks for this same element name.
            org.w3c.dom.Element child = XmlUtils.appendTextElement(xmldoc, e,
                    "HangingProtocol", (String) null);
            hp.writeXml(xmldoc, child);
        }
    }

    public void readXml(Node nd) {
        this.version = XmlUtils.getChildDouble(nd,
                "HangingProtocolsVersion", this.version);

        // The list is cleared only after the version is read. Children other than HangingProtocol
        // elements, the version element among them, are skipped, and since protocols go through
        // addProtocol a later element with an already-seen name is dropped.
        clear();
        NodeList list = nd.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node cnd = list.item(i);
            if (cnd.getNodeName().equals("HangingProtocol")) {
                HangingProtocol hp = new HangingProtocol();
                hp.readXml(cnd);
                addProtocol(hp);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a HangingProtocolTableModel built by copy, so the declared exception is never
        // thrown here.
        return copy();
    }


}
