/*
 * Describes a window width and center preset for viewing images, with a description, an optional
 * modality (empty meaning any) and an optional keyboard shortcut. It can test whether an image's
 * current window matches it, deep-copy itself including the keystroke, and round-trip through XML.
 * equals compares every field, and the table model's contains check relies on that to skip
 * duplicates.
 */
package app.viewer;

import javax.swing.KeyStroke;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WindowLevelPreset implements Cloneable
{
    private String modality = "";
    private String description = "";
    private int windowWidth = 256;
    private int windowCenter = 128;
    private KeyStroke keyStroke;

    public WindowLevelPreset()
    {
    }

    public WindowLevelPreset(String description, int windowWidth, int windowCenter)
    {
        this.description = description;
        this.windowWidth = windowWidth;
        this.windowCenter = windowCenter;
    }

    public boolean matches(DicomImage image)
    {
        if (image == null)
            return false;

        int wwidth = 0;
        int wcenter = 0;

        // Uses the image's own window when its width is non-zero, and otherwise falls back to the
        // values from getDisplayWidth and getDisplayHeight.
        if (image.getWindowWidth() != 0) {
            wwidth = image.getWindowWidth();
            wcenter = image.getWindowLevel();
        } else {
            wwidth = image.getDisplayWidth();
            wcenter = image.getDisplayHeight();
        }

        if (image.getLutData() != null) { // if pixel spacing is set then, the scale adjustment to preset definition is not applied
            if (wwidth == getWindowWidth() && wcenter == getWindowCenter())
                return true;
            return false;
        } else { // else the preset values are compared after applying the image's window scale and offset
            // The preset values are scaled by the image's window scale, the center is also shifted
            // by its offset, and both are truncated to int before the exact comparison. For
            // example, a 400/40 preset with scale 2 and offset -1024 matches an image window 800
            // wide centered at -944.
            if (wwidth == (int) (getWindowWidth() * image.getWindowScale()) && wcenter == (int) (getWindowCenter() * image.getWindowScale() + image.getWindowOffset()))
                return true;
            return false;
        }
    }

    public WindowLevelPreset copy()
    {
        WindowLevelPreset copy = new WindowLevelPreset();
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(WindowLevelPreset copy)
    {
        if (copy != null) {
            this.modality = copy.modality;
            this.description = copy.description;
            this.windowWidth = copy.windowWidth;
            this.windowCenter = copy.windowCenter;

            // The keystroke is rebuilt from its key code, modifiers and release flag instead of
            // being shared; a null source leaves this preset untouched.
            if (copy.keyStroke != null)
                this.keyStroke = KeyStroke.getKeyStroke(copy.keyStroke.getKeyCode(), copy.keyStroke.getModifiers(), copy.keyStroke.isOnKeyRelease());
            else
                this.keyStroke = null;
        }
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getModality()
    {
        return this.modality;
    }

    public int getWindowWidth()
    {
        return this.windowWidth;
    }

    public int getWindowCenter()
    {
        return this.windowCenter;
    }

    public KeyStroke getKeyStroke()
    {
        return this.keyStroke;
    }

    @Override
    public String toString()
    {
        return this.description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setModality(String modality)
    {
        this.modality = modality;
    }

    public void setWindowWidth(int windowWidth)
    {
        this.windowWidth = windowWidth;
    }

    public void setWindowCenter(int windowCenter)
    {
        this.windowCenter = windowCenter;
    }

    public void setKeyStroke(KeyStroke keyStroke)
    {
        this.keyStroke = keyStroke;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof WindowLevelPreset))
            return false;

        WindowLevelPreset pl = (WindowLevelPreset) other;
        // All five fields must match; the keystroke is compared null-safely, while modality and
        // description are expected to be non-null.
        if (!this.modality.equals(pl.modality))
            return false;
        if (!this.description.equals(pl.description))
            return false;
        if (this.windowWidth != pl.windowWidth)
            return false;
        if (this.windowCenter != pl.windowCenter)
            return false;
        if (!ObjectUtil.equalsNullSafe(this.keyStroke, pl.keyStroke))
            return false;

        return true;
    }

    public void writeXml(Document doc, Element node)
    {
        // An empty modality is not written, and readXml turns a missing attribute back into an
        // empty string, so the round trip preserves it.
        if (this.getModality().length() > 0)
            node.setAttribute("Modality", this.getModality());
        XmlUtils.appendTextElement(doc, node, "Description", this.getDescription());
        XmlUtils.appendTextElement(doc, node, "WindowWidth", "" + this.getWindowWidth());
        XmlUtils.appendTextElement(doc, node, "WindowCenter", "" + this.getWindowCenter());
        if (this.keyStroke != null)
            XmlUtils.setKeyStrokeAttribute(node, "KeyStroke", this.keyStroke);
    }

    public void readXml(Node parent)
    {
        this.modality = XmlUtils.getAttributeText(parent, "Modality", "");
        this.description = XmlUtils.getChildText(parent, "Description", "");
        // A missing width or center element becomes Integer.MAX_VALUE here, not the constructor
        // defaults of 256 and 128.
        this.windowWidth = XmlUtils.getChildInt(parent, "WindowWidth", Integer.MAX_VALUE);
        this.windowCenter = XmlUtils.getChildInt(parent, "WindowCenter", Integer.MAX_VALUE);
        this.keyStroke = XmlUtils.getAttributeKeyStroke(parent, "KeyStroke", (KeyStroke) null);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Builds the new preset through copy() rather than Object.clone, so the declared exception
        // is never thrown.
        return copy();
    }
}
