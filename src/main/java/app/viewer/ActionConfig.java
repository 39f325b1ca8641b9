/*
 * Holds an action level and an action id, copies and compares them, and saves them as two XML
 * child elements. execute runs the named action through the application's action manager against
 * the focused or first screen. copy, copyFrom and clone all go through the setters.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ActionConfig {
    protected int actionLevel = 0;
    protected String actionId = "";

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ActionConfig)) {
            return false;
        }
        ActionConfig other = (ActionConfig) obj;
        return this.actionLevel == other.actionLevel && this.actionId.equals(other.actionId);
    }

    public ActionConfig copy() {
        ActionConfig clone = new ActionConfig();
        clone.copyFrom(this);
        return clone;
    }

    public void copyFrom(ActionConfig other) {
        setActionLevel(other.actionLevel);
        setActionId(other.actionId);
    }

    public int getActionLevel() {
        return this.actionLevel;
    }

    public String getActionId() {
        return this.actionId;
    }

    public void setActionLevel(int val) {
        this.actionLevel = val;
    }

    public void setActionId(String val) {
        this.actionId = val;
    }

    /**
     * Only level 0 does anything; for any other level the screen is still looked up but no action
     * runs.
     */
    public void execute() {
        ImageViewer imageViewer = ImageViewer.getInstance();
        ViewerFrame screen = imageViewer.getFocusedOrFirstScreen();
        if (this.actionLevel == 0) {
            ActionManager2 mgr = ImageViewer.getInstance().getActionManager();
            // The action is looked up by id on each call, so a change to actionId takes effect the
            // next time execute runs.
            ActionManager2.performAction(mgr.getAction(this.actionId), screen, "");
        }
    }

    public void writeXml(Document doc, Element parent) {
        XmlUtils.appendTextElement(doc, parent, "ActionLevel", "" + this.actionLevel);
        XmlUtils.appendTextElement(doc, parent, "ActionId", this.actionId);
    }

    public void readXml(Node node) {
        // The current field value is passed as the fallback, so a missing child element leaves the
        // field unchanged.
        this.actionLevel = XmlUtils.getChildInt(node, "ActionLevel", this.actionLevel);
        this.actionId = XmlUtils.getChildText(node, "ActionId", this.actionId);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a fresh ActionConfig built by copy and never actually throws.
        return copy();
    }
}
