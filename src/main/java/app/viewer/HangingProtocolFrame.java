/*
 * Holds one frame of a hanging protocol: a set of criteria that matches tests against a
 * DicomObject, plus a text colour, a font size factor and four corner OverlayText groups. Each
 * criterion pairs a pattern string with an int match type. matches checks the criteria in a fixed
 * order and returns false at the first one that fails. copy, copyFrom and clone produce
 * independent frames by copying into the target's own groups. writeXml and readXml persist the
 * same fields as attributes plus four named child elements, and describe summarizes seven of the
 * criteria as readable text.
 */
package app.viewer;

import java.awt.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every instance holds four non-null OverlayText groups, created by initOverlays in both
 * constructors and never reassigned; copyFrom, readXml and the corner setters only call methods on
 * those existing groups.
 */
public class HangingProtocolFrame implements Cloneable
{
    /**
     * Each criterion string starts empty; whether it restricts anything depends only on its paired
     * match type, since a type of 0 ignores the string entirely.
     */
    private String          description    = "";
    private String          modality       = "";
    /**
     * Unlike the other criteria, the SOP class UID has no match type: any non-empty value demands
     * exact, case-sensitive equality in matches, and null or empty turns the test off.
     */
    private String          sopClassUid   = "";
    private String          manufacturer   = "";
    private String          bodyPartEx     = "";
    private String          laterality     = "";
    private String          imageLaterality = "";
    private String          frameLaterality = "";
    private String          viewPosition     = "",
                            viewCode = "";
    // Match types: 0 has any value, 1 contains, 2 is equal to, 3 matches reg ex, 4 does not contain
    private int             modalityMatchType = 0,
                            manufacturerMatchType = 0,
                            bodyPartExMatchType = 0, lateralityMatchType = 0,
                            imageLateralityMatchType = 0,
                            frameLateralityMatchType = 0,
                            viewPositionMatchType = 0,
                            viewCodeMatchType = 0;
    /**
     * Settings for the texts/lines overlayed on top
     */
    private Color           textColor      = Color.YELLOW;
    /**
     * Persisted as the FontSizeFactor attribute; 1.0 is also the default readXml uses when that
     * attribute is absent.
     */
    private double          fontSizeFactor = 1.0;
    private OverlayText     topLeftLines, topRightLines, bottomLeftLines, bottomRightLines;

    public HangingProtocolFrame()
    {
        initOverlays();
    }

    /**
     * Sets only description and modality; modalityMatchType stays 0, so the given modality does
     * not restrict matching until a match type is set.
     */
    public HangingProtocolFrame(String description, String _modality)
    {
        this.description = description;
        this.modality = _modality;
        initOverlays();
    }

    /**
     * True only when each of the seven match types tested here is 0; manufacturerMatchType and
     * sopClassUid are not part of this test.
     */
    public boolean isUnrestricted()
    {
        return modalityMatchType == 0 && bodyPartExMatchType == 0
            && lateralityMatchType == 0 && imageLateralityMatchType == 0
            && frameLateralityMatchType == 0 && viewPositionMatchType == 0
            && viewCodeMatchType == 0;
    }

    /**
     * Builds a comma-separated summary with one entry per criterion whose match type is non-zero,
     * in the order modality, body part, laterality, image laterality, frame laterality, view
     * position, view code; e.g. modality type 2 with "CT" and view position type 1 with "CC" gives
     * "[Modality] is equal to [CT], [View Position] contains [CC]". Returns an empty string when
     * none are set.
     */
    public String describe()
    {
        String s = "";
        if (modalityMatchType != 0) {
            s += "[Modality] ";
            s += matchTypeName(modalityMatchType) + " ";
            s += "[" + modality + "]";
        }
        if (bodyPartExMatchType != 0) {
            // The separator is added only after an earlier entry, so the result never starts with
            // a comma.
            if (!s.isEmpty())
                s += ", ";
            s += "[Body Part Ex.] ";
            s += matchTypeName(bodyPartExMatchType) + " ";
            s += "[" + bodyPartEx + "]";
        }
        if (lateralityMatchType != 0) {
            if (!s.isEmpty())
                s += ", ";
            s += "[Laterality] ";
            s += matchTypeName(lateralityMatchType) + " ";
            s += "[" + laterality + "]";
        }
        if (imageLateralityMatchType != 0) {
            if (!s.isEmpty())
                s += ", ";
            s += "[Image Laterality] ";
            s += matchTypeName(imageLateralityMatchType) + " ";
            s += "[" + imageLaterality + "]";
        }
        if (frameLateralityMatchType != 0) {
            if (!s.isEmpty())
                s += ", ";
            s += "[Frame Laterality] ";
            s += matchTypeName(frameLateralityMatchType) + " ";
            s += "[" + frameLaterality + "]";
        }
        if (viewPositionMatchType != 0) {
            if (!s.isEmpty())
                s += ", ";
            s += "[View Position] ";
            s += matchTypeName(viewPositionMatchType) + " ";
            s += "[" + viewPosition + "]";
        }
        if (viewCodeMatchType != 0) {
            if (!s.isEmpty())
                s += ", ";
            s += "[View Code] ";
            s += matchTypeName(viewCodeMatchType) + " ";
            // The view code appears as the text returned by the message lookup for the key
            // "hangingProtocolFrame.viewCode." followed by the stored code, not as the raw code.
            s += "[" + app.viewer.Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.viewCode." + viewCode) + "]";
        }
        return s;
    }

    /**
     * Maps the match-type codes to display words; a code outside 0 to 4 yields an empty string, so
     * describe then shows the criterion name and the bracketed value separated by two spaces.
     */
    private String matchTypeName(int matchType)
    {
        if (matchType == 0)
            return "has any value";
        if (matchType == 1)
            return "contains";
        if (matchType == 4)
            return "does not contain";
        if (matchType == 2)
            return "is equal to";
        if (matchType == 3)
            return "matches reg ex";
        return "";
    }

    /**
     * Must run in every constructor before any other use, because findElement, copyFrom, readXml
     * and writeXml dereference all four groups without null checks; each group's description comes
     * from the message lookup for its corner key.
     */
    private void initOverlays()
    {
        topLeftLines = new OverlayText();
        topLeftLines.setDescription(app.viewer.Messages.getPrimaryLogger().getMessage("textOverlay.topLeft"));
        topRightLines = new OverlayText();
        topRightLines.setDescription(app.viewer.Messages.getPrimaryLogger().getMessage("textOverlay.topRight"));
        bottomLeftLines = new OverlayText();
        bottomLeftLines.setDescription(app.viewer.Messages.getPrimaryLogger().getMessage("textOverlay.bottomLeft"));
        bottomRightLines = new OverlayText();
        bottomRightLines.setDescription(app.viewer.Messages.getPrimaryLogger().getMessage("textOverlay.bottomRight"));
    }

    /**
     * Asks the groups in the order top-left, top-right, bottom-left, bottom-right and returns the
     * first non-null findHit result, so the earlier corner wins if two could answer for one id;
     * null when none does.
     */
    public OverlayTextElement findElement(int id)
    {
        OverlayTextElement el = topLeftLines.findHit(id);
        if (el != null)
            return el;
        el = topRightLines.findHit(id);
        if (el != null)
            return el;
        el = bottomLeftLines.findHit(id);
        if (el != null)
            return el;
        el = bottomRightLines.findHit(id);
        if (el != null)
            return el;
        return null;
    }

    /**
     * Criteria are applied in the order modality, SOP class UID, manufacturer, body part,
     * laterality, image laterality, frame laterality, view position, view code. For codes 1, 2 and
     * 4 both sides are lowercased, so contains, equals and does-not-contain ignore case. A code
     * other than 0 to 4 leaves mm false, so that criterion rejects every object.
     */
    public boolean matches(DicomObject triggerSourceFrame)
    {
        // A null object never matches, even when every criterion is unrestricted.
        if (triggerSourceFrame == null)
            return false;
        // mm records whether the current criterion passed; it is reset to false before each later
        // criterion so an earlier pass cannot carry over into the next test.
        boolean mm = false;

        if (modalityMatchType == 0)
            mm = true;
        else {
            // Worked example: object modality "CT" with pattern "ct" and code 1 lowercases both
            // sides to "ct" and passes; with code 3 and the same pattern, "CT".matches("ct") is
            // false and the object is rejected.
            String s = triggerSourceFrame.getModalityCached();
            String sa = s.toLowerCase();
            if (modalityMatchType == 1) {
                if (sa.contains(modality.toLowerCase()))
                    mm = true;
            } else if (modalityMatchType == 4) {
                if (!sa.contains(modality.toLowerCase()))
                    mm = true;
            } else if (modalityMatchType == 2) {
                if (sa.equals(modality.toLowerCase()))
                    mm = true;
            } else if (modalityMatchType == 3) {
                // The regex runs on s, not sa, so case matters, and it must cover the whole value:
                // pattern "C" fails on "CT" while "C.*" passes.
                if (s.matches(modality))
                    mm = true;
            }
        }

        if (!mm)
            return false;

        if (sopClassUid != null && !sopClassUid.isEmpty()) {
            // Compared with String.equals on the cached UID, so case and every character must
            // agree.
            mm = triggerSourceFrame.getSopClassUidCached().equals(sopClassUid);
            if (!mm)
                return false;
        }

        mm = false;
        // The manufacturer test uses the same five codes as modality, applied to the raw
        // manufacturer value.
        if (manufacturerMatchType == 0)
            mm = true;
        else {
            String s = triggerSourceFrame.getManufacturerRaw();
            String sa = s.toLowerCase();
            if (manufacturerMatchType == 1) {
                if (sa.contains(manufacturer.toLowerCase()))
                    mm = true;
            } else if (manufacturerMatchType == 4) {
                if (!sa.contains(manufacturer.toLowerCase()))
                    mm = true;
            } else if (manufacturerMatchType == 2) {
                if (sa.equals(manufacturer.toLowerCase()))
                    mm = true;
            } else if (manufacturerMatchType == 3) {
                if (s.matches(manufacturer))
                    mm = true;
            }
        }
        if (!mm)
            return false;

        mm = false;
        if (bodyPartExMatchType == 0)
            mm = true;
        else {
            // From here on each criterion repeats the same code-by-code test against its own
            // attribute of the object.
            String s = triggerSourceFrame.getBodyPartExamined();
            String sa = s.toLowerCase();
            if (bodyPartExMatchType == 1) {
                if (sa.contains(bodyPartEx.toLowerCase()))
                    mm = true;
            } else if (bodyPartExMatchType == 4) {
                if (!sa.contains(bodyPartEx.toLowerCase()))
                    mm = true;
            } else if (bodyPartExMatchType == 2) {
                if (sa.equals(bodyPartEx.toLowerCase()))
                    mm = true;
            } else if (bodyPartExMatchType == 3) {
                if (s.matches(bodyPartEx))
                    mm = true;
            }
        }
        if (!mm)
            return false;

        mm = false;
        if (lateralityMatchType == 0)
            mm = true;
        else {
            String s = triggerSourceFrame.getLateralityRaw();
            String sa = s.toLowerCase();
            if (lateralityMatchType == 1) {
                if (sa.contains(laterality.toLowerCase()))
                    mm = true;
            } else if (lateralityMatchType == 4) {
                if (!sa.contains(laterality.toLowerCase()))
                    mm = true;
            } else if (lateralityMatchType == 2) {
                if (sa.equals(laterality.toLowerCase()))
                    mm = true;
            } else if (lateralityMatchType == 3) {
                if (s.matches(laterality))
                    mm = true;
            }
        }
        if (!mm)
            return false;

        mm = false;
        if (imageLateralityMatchType == 0)
            mm = true;
        else {
            String s = triggerSourceFrame.getImageLateralityRaw();
            String sa = s.toLowerCase();
            if (imageLateralityMatchType == 1) {
                if (sa.contains(imageLaterality.toLowerCase()))
                    mm = true;
            } else if (imageLateralityMatchType == 4) {
                if (!sa.contains(imageLaterality.toLowerCase()))
                    mm = true;
            } else if (imageLateralityMatchType == 2) {
                if (sa.equals(imageLaterality.toLowerCase()))
                    mm = true;
            } else if (imageLateralityMatchType == 3) {
                if (s.matches(imageLaterality))
                    mm = true;
            }
        }
        if (!mm)
            return false;

        mm = false;
        if (frameLateralityMatchType == 0)
            mm = true;
        else {
            // The frame laterality is read with argument 0; no other index is tested here.
            String s = triggerSourceFrame.getFrameLateralityRaw(0);
            String sa = s.toLowerCase();
            if (frameLateralityMatchType == 1) {
                if (sa.contains(frameLaterality.toLowerCase()))
                    mm = true;
            } else if (frameLateralityMatchType == 4) {
                if (!sa.contains(frameLaterality.toLowerCase()))
                    mm = true;
            } else if (frameLateralityMatchType == 2) {
                if (sa.equals(frameLaterality.toLowerCase()))
                    mm = true;
            } else if (frameLateralityMatchType == 3) {
                if (s.matches(frameLaterality))
                    mm = true;
            }
        }
        if (!mm)
            return false;

        mm = false;
        if (viewPositionMatchType == 0)
            mm = true;
        else {
            String s = triggerSourceFrame.getViewPosition();
            String sa = s.toLowerCase();
            if (viewPositionMatchType == 1) {
                if (sa.contains(viewPosition.toLowerCase()))
                    mm = true;
            } else if (viewPositionMatchType == 4) {
                if (!sa.contains(viewPosition.toLowerCase()))
                    mm = true;
            } else if (viewPositionMatchType == 2) {
                if (sa.equals(viewPosition.toLowerCase()))
                    mm = true;
            } else if (viewPositionMatchType == 3) {
                if (s.matches(viewPosition))
                    mm = true;
            }
        }
        if (!mm)
            return false;

        mm = false;
        if (viewCodeMatchType == 0)
            mm = true;
        else {
            // The view code pattern is compared with getViewCodeValue's result, while describe
            // shows the code through the message lookup instead.
            String s = triggerSourceFrame.getViewCodeValue();
            String sa = s.toLowerCase();
            if (viewCodeMatchType == 1) {
                if (sa.contains(viewCode.toLowerCase()))
                    mm = true;
            } else if (viewCodeMatchType == 4) {
                if (!sa.contains(viewCode.toLowerCase()))
                    mm = true;
            } else if (viewCodeMatchType == 2) {
                if (sa.equals(viewCode.toLowerCase()))
                    mm = true;
            } else if (viewCodeMatchType == 3) {
                if (s.matches(viewCode))
                    mm = true;
            }
        }
        if (!mm)
            return false;
        // Reached only when every criterion above has passed.
        return true;
    }

    public String getDescription()
    {
        return description;
    }

    public String getModality()
    {
        return modality;
    }

    public String getSopClassUid()
    {
        return sopClassUid;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public int getModalityMatchType()
    {
        return modalityMatchType;
    }

    public int getManufacturerMatchType()
    {
        return manufacturerMatchType;
    }

    public String getBodyPartEx()
    {
        return bodyPartEx;
    }

    public String getLaterality()
    {
        return laterality;
    }

    public String getImageLaterality()
    {
        return imageLaterality;
    }

    public String getFrameLaterality()
    {
        return frameLaterality;
    }

    public String getViewPosition()
    {
        return viewPosition;
    }

    public String getViewCode()
    {
        return viewCode;
    }

    public int getBodyPartExMatchType()
    {
        return bodyPartExMatchType;
    }

    public int getLateralityMatchType()
    {
        return lateralityMatchType;
    }

    public int getImageLateralityMatchType()
    {
        return imageLateralityMatchType;
    }

    public int getFrameLateralityMatchType()
    {
        return frameLateralityMatchType;
    }

    public int getViewPositionMatchType()
    {
        return viewPositionMatchType;
    }

    public int getViewCodeMatchType()
    {
        return viewCodeMatchType;
    }

    public Color getTextColor()
    {
        return textColor;
    }

    public double getFontSizeFactor()
    {
        return fontSizeFactor;
    }

    public OverlayText getTopLeftLines()
    {
        return topLeftLines;
    }

    public OverlayText getTopRightLines()
    {
        return topRightLines;
    }

    public OverlayText getBottomLeftLines()
    {
        return bottomLeftLines;
    }

    public OverlayText getBottomRightLines()
    {
        return bottomRightLines;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setModality(String _modality)
    {
        this.modality = _modality;
    }

    /**
     * No range check: any int is stored, and a value outside 0 to 4 later makes matches reject
     * every object.
     */
    public void setModalityMatchType(int _modalityMatchType)
    {
        this.modalityMatchType = _modalityMatchType;
    }

    /**
     * Setting null or an empty string turns the SOP class test off.
     */
    public void setSopClassUid(String _sopClassUid)
    {
        this.sopClassUid = _sopClassUid;
    }

    public void setManufacturer(String manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    public void setManufacturerMatchType(int manufacturerMatchType)
    {
        this.manufacturerMatchType = manufacturerMatchType;
    }

    public void setBodyPartEx(String _bodyPartEx)
    {
        this.bodyPartEx = _bodyPartEx;
    }

    public void setLaterality(String laterality)
    {
        this.laterality = laterality;
    }

    public void setImageLaterality(String imageLaterality)
    {
        this.imageLaterality = imageLaterality;
    }

    public void setFrameLaterality(String frameLaterality)
    {
        this.frameLaterality = frameLaterality;
    }

    public void setViewPosition(String _viewPosition)
    {
        this.viewPosition = _viewPosition;
    }

    public void setViewCode(String _viewCode)
    {
        this.viewCode = _viewCode;
    }

    public void setBodyPartExMatchType(int bodyPartExMatchType)
    {
        this.bodyPartExMatchType = bodyPartExMatchType;
    }

    public void setLateralityMatchType(int lateralityMatchType)
    {
        this.lateralityMatchType = lateralityMatchType;
    }

    public void setImageLateralityMatchType(int imageLateralityMatchType)
    {
        this.imageLateralityMatchType = imageLateralityMatchType;
    }

    public void setFrameLateralityMatchType(int frameLateralityMatchType)
    {
        this.frameLateralityMatchType = frameLateralityMatchType;
    }

    public void setViewPositionMatchType(int viewPositionMatchType)
    {
        this.viewPositionMatchType = viewPositionMatchType;
    }

    public void setViewCodeMatchType(int viewCodeMatchType)
    {
        this.viewCodeMatchType = viewCodeMatchType;
    }

    public void setTextColor(Color textColor)
    {
        this.textColor = textColor;
    }

    public void setFontSizeFactor(double fontSizeFactor)
    {
        this.fontSizeFactor = fontSizeFactor;
    }

    /**
     * This does not replace the group: it hands x to addLine on the existing top-left group, and
     * the other three corner setters do the same for their own groups.
     */
    public void setTopLeftLines(OverlayTextLines x)
    {
        this.topLeftLines.addLine(x);
    }

    public void setTopRightLines(OverlayTextLines x)
    {
        this.topRightLines.addLine(x);
    }

    public void setBottomLeftLines(OverlayTextLines x)
    {
        this.bottomLeftLines.addLine(x);
    }

    public void setBottomRightLines(OverlayTextLines x)
    {
        this.bottomRightLines.addLine(x);
    }

    /**
     * Builds a fresh frame, which already has its own four groups, and copies into it, so the copy
     * shares no group object with this frame.
     */
    public HangingProtocolFrame copy()
    {
        HangingProtocolFrame copy = new HangingProtocolFrame();
        copy.copyFrom(this);
        return copy;
    }

    /**
     * A null argument is ignored. Strings and match types are assigned directly, the colour is
     * rebuilt from its components, and each corner group is copied into this frame's existing
     * group via copyFrom rather than taking the other frame's group object.
     */
    public void copyFrom(HangingProtocolFrame other)
    {
        if (other != null) {
            description = other.description;
            modality = other.modality;
            sopClassUid = other.sopClassUid;
            manufacturer = other.manufacturer;
            bodyPartEx = other.bodyPartEx;
            laterality = other.laterality;
            imageLaterality = other.imageLaterality;
            frameLaterality = other.frameLaterality;
            viewPosition = other.viewPosition;
            viewCode = other.viewCode;
            modalityMatchType = other.modalityMatchType;
            manufacturerMatchType = other.manufacturerMatchType;
            bodyPartExMatchType = other.bodyPartExMatchType;
            lateralityMatchType = other.lateralityMatchType;
            imageLateralityMatchType = other.imageLateralityMatchType;
            frameLateralityMatchType = other.frameLateralityMatchType;
            viewPositionMatchType = other.viewPositionMatchType;
            viewCodeMatchType = other.viewCodeMatchType;
            // A new Color with the same red, green, blue and alpha values, so the two frames do
            // not share one Color instance.
            textColor = new Color(other.textColor.getRed(), other.textColor.getGreen(), other.textColor.getBlue(),
                other.textColor.getAlpha());
            fontSizeFactor = other.fontSizeFactor;
            topLeftLines.copyFrom(other.topLeftLines);
            topRightLines.copyFrom(other.topRightLines);
            bottomLeftLines.copyFrom(other.bottomLeftLines);
            bottomRightLines.copyFrom(other.bottomRightLines);
        }
    }

    /**
     * Writes every criterion and its match type as attributes, numbers as decimal text
     * (modalityMatchType 2 becomes ModalityMatchType="2"), then one child element per corner
     * group; the child names must stay in step with the findChild names in readXml.
     */
    public void writeXml(Document doc, Element frameElement)
    {
        frameElement.setAttribute("Description", description);
        frameElement.setAttribute("Modality", getModality());
        frameElement.setAttribute("ModalityMatchType", "" + getModalityMatchType());
        frameElement.setAttribute("SOPClassUID", "" + getSopClassUid());
        frameElement.setAttribute("Manufacturer", getManufacturer());
        frameElement.setAttribute("ManufacturerMatchType", "" + getManufacturerMatchType());
        frameElement.setAttribute("BodyPartEx", getBodyPartEx());
        frameElement.setAttribute("BodyPartExMatchType", "" + getBodyPartExMatchType());
        frameElement.setAttribute("Laterality", getLaterality());
        frameElement.setAttribute("LateralityMatchType", "" + getLateralityMatchType());
        frameElement.setAttribute("ImageLaterality", getImageLaterality());
        frameElement.setAttribute("ImageLateralityMatchType", "" + getImageLateralityMatchType());
        frameElement.setAttribute("FrameLaterality", getFrameLaterality());
        frameElement.setAttribute("FrameLateralityMatchType", "" + getFrameLateralityMatchType());
        frameElement.setAttribute("ViewPosition", getViewPosition());
        frameElement.setAttribute("ViewPositionMatchType", "" + getViewPositionMatchType());
        frameElement.setAttribute("ViewCode", getViewCode());
        frameElement.setAttribute("ViewCodeMatchType", "" + getViewCodeMatchType());
        // The colour encoding is left to XmlUtils.setColorAttribute; readXml reads it back with
        // getAttributeColor under the same attribute name.
        XmlUtils.setColorAttribute(frameElement, "TextColor", textColor);
        frameElement.setAttribute("FontSizeFactor", "" + getFontSizeFactor());

        // Each corner group writes its content into the child element created for it just before.
        Element tl = XmlUtils.appendTextElement(doc, frameElement, "TopLeftOvTextLinesGroup", null);
        topLeftLines.writeXml(doc, tl);
        Element tr = XmlUtils.appendTextElement(doc, frameElement, "TopRightOvTextLinesGroup", null);
        topRightLines.writeXml(doc, tr);
        Element bl = XmlUtils.appendTextElement(doc, frameElement, "BottomLeftOvTextLinesGroup", null);
        bottomLeftLines.writeXml(doc, bl);
        Element br = XmlUtils.appendTextElement(doc, frameElement, "BottomRightOvTextLinesGroup", null);
        bottomRightLines.writeXml(doc, br);
    }

    /**
     * Overwrites every field from the node's attributes, using the given default when an attribute
     * is absent, so reading into a used frame keeps no earlier criteria. Only ModalityMatchType
     * has a derived default; every other match type defaults to 0, which leaves that criterion
     * unrestricted.
     */
    public void readXml(Node frameNode)
    {
        description = XmlUtils.getAttributeText(frameNode, "Description", "");
        modality = XmlUtils.getAttributeText(frameNode, "Modality", "");
        // -1 marks a missing attribute: a non-empty modality then gets code 2, an exact
        // case-insensitive match, so Modality="MR" with no match type matches only "mr" in any
        // case.
        modalityMatchType = XmlUtils.getAttributeInt(frameNode, "ModalityMatchType", -1);
        if (modalityMatchType == -1) {
            // If emtpy, no restrictions
            if (modality.isEmpty())
                modalityMatchType = 0;
            else
                modalityMatchType = 2;
        }
        sopClassUid = XmlUtils.getAttributeText(frameNode, "SOPClassUID", "");
        manufacturer = XmlUtils.getAttributeText(frameNode, "Manufacturer", "");
        manufacturerMatchType = XmlUtils.getAttributeInt(frameNode, "ManufacturerMatchType", 0);
        bodyPartEx = XmlUtils.getAttributeText(frameNode, "BodyPartEx", "");
        bodyPartExMatchType = XmlUtils.getAttributeInt(frameNode, "BodyPartExMatchType", 0);
        laterality = XmlUtils.getAttributeText(frameNode, "Laterality", "");
        lateralityMatchType = XmlUtils.getAttributeInt(frameNode, "LateralityMatchType", 0);
        imageLaterality = XmlUtils.getAttributeText(frameNode, "ImageLaterality", "");
        imageLateralityMatchType = XmlUtils.getAttributeInt(frameNode, "ImageLateralityMatchType", 0);
        frameLaterality = XmlUtils.getAttributeText(frameNode, "FrameLaterality", "");
        frameLateralityMatchType = XmlUtils.getAttributeInt(frameNode, "FrameLateralityMatchType", 0);
        viewPosition = XmlUtils.getAttributeText(frameNode, "ViewPosition", "");
        viewPositionMatchType = XmlUtils.getAttributeInt(frameNode, "ViewPositionMatchType", 0);
        viewCode = XmlUtils.getAttributeText(frameNode, "ViewCode", "");
        viewCodeMatchType = XmlUtils.getAttributeInt(frameNode, "ViewCodeMatchType", 0);
        textColor = XmlUtils.getAttributeColor(frameNode, "TextColor", Color.YELLOW);
        fontSizeFactor = XmlUtils.getAttributeDouble(frameNode, "FontSizeFactor", 1.0);

        // clearLines runs on all four groups before any child is read, and a corner whose child
        // element is absent gets no readXml call.
        topLeftLines.clearLines();
        topRightLines.clearLines();
        bottomLeftLines.clearLines();
        bottomRightLines.clearLines();
        {
            Node tl = XmlUtils.findChild(frameNode, "TopLeftOvTextLinesGroup");
            if (tl != null)
                topLeftLines.readXml(tl);
            Node tr = XmlUtils.findChild(frameNode, "TopRightOvTextLinesGroup");
            if (tr != null)
                topRightLines.readXml(tr);
            Node bl = XmlUtils.findChild(frameNode, "BottomLeftOvTextLinesGroup");
            if (bl != null)
                bottomLeftLines.readXml(bl);
            Node br = XmlUtils.findChild(frameNode, "BottomRightOvTextLinesGroup");
            if (br != null)
                bottomRightLines.readXml(br);
        }
    }

    /**
     * Delegates to copy, so it never throws CloneNotSupportedException and never uses
     * Object.clone's field-by-field copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}
