/*
 * Two playback options, whether to play the whole study and an integer looping mode, saved to and
 * loaded from XML child elements.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PlaybackConfig {
    private boolean playWholeStudy = false;
    /**
     * Defaults to 1; what each mode means is left to callers.
     */
    private int loopingMode = 1;

    public boolean isPlayWholeStudy() {
        return this.playWholeStudy;
    }

    public int getLoopingMode() {
        return this.loopingMode;
    }

    public void setPlayWholeStudy(boolean value) {
        this.playWholeStudy = value;
    }

    public void setLoopingMode(int value) {
        this.loopingMode = value;
    }

    public void writeXml(Document doc, Element parent) {
        XmlUtils.appendTextElement(doc, parent, "PlayWholeStudy", "" + this.playWholeStudy);
        XmlUtils.appendTextElement(doc, parent, "LoopingMode", "" + this.loopingMode);
    }

    public void readXml(Node node) {
        this.playWholeStudy = XmlUtils.getChildBoolean(node, "PlayWholeStudy", this.playWholeStudy);
        // Current values serve as fallbacks, so absent children leave the fields unchanged.
        this.loopingMode = XmlUtils.getChildInt(node, "LoopingMode", this.loopingMode);
    }
}
