/*
 * Binds a Swing key stroke to an action id and an optional command string, with value equality
 * over all three fields. Instances are copied field by field, cloned through copy, and saved to or
 * loaded from attributes of a single XML element.
 */
package app.viewer;

import java.util.Objects;

import javax.swing.KeyStroke;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KeyAction implements Cloneable {
	private KeyStroke keyStroke; // Bound key stroke, e.g., Alt-C
	private String actionId; // id of the bound action
	private String actionCommand; // Optional extra argument

	public KeyAction() {
	}

	/**
	 * Here actionCommand starts as an empty string, while the no-argument constructor leaves all
	 * three fields null.
	 */
	public KeyAction(KeyStroke keyStroke, String actionId) {
		this.keyStroke = keyStroke;
		this.actionId = actionId;
		this.actionCommand = "";
	}
	
	/**
	 * hashCode is computed from the same fields as equals, so equal key actions share a hash bucket.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof KeyAction)) return false;

		// Each field is compared with ObjectUtil.equalsNullSafe, and hashCode hashes the same
		// three fields, so equal instances always get equal hashes.
		KeyAction obj2 = (KeyAction)obj;
		
		if (!ObjectUtil.equalsNullSafe(actionId, obj2.actionId)) return false;
		if (!ObjectUtil.equalsNullSafe(actionCommand, obj2.actionCommand)) return false;
		if (!ObjectUtil.equalsNullSafe(keyStroke, obj2.keyStroke)) return false;
		
		return true;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(actionId, actionCommand, keyStroke);
	}

	public KeyAction copy() {
		KeyAction obj = new KeyAction();
		obj.copyFrom(this);
		return obj;
	}

	public void copyFrom(KeyAction obj) {
		// A null source leaves this instance unchanged instead of throwing.
		if (obj == null) return;
		
		actionId = obj.actionId;
		actionCommand = obj.actionCommand;
	
		// The stroke is looked up again from its key code, modifiers and release flag instead of
		// being assigned from the source field.
		if (obj.keyStroke != null)
			keyStroke = KeyStroke.getKeyStroke(obj.keyStroke.getKeyCode(), obj.keyStroke.getModifiers(), obj.keyStroke.isOnKeyRelease());
		else
			keyStroke = null;
	}
	
	public KeyStroke getKeyStroke() {
		return keyStroke;
	}

	public String getActionId() {
		return actionId;
	}

	public String getActionCommand() {
		return actionCommand;
	}
	
	public void setKeyStroke(KeyStroke keyStroke) {
		this.keyStroke = keyStroke;
	}
	
	public void setActionId(String actionId) {
		this.actionId = actionId;
	}
	
	public void setActionCommand(String actionCommand) {
		this.actionCommand = actionCommand;
	}

	public void writeTo(Document doc, Element elem)
	{
		XmlUtils.setKeyStrokeAttribute(elem, "KeyStroke", keyStroke);
		elem.setAttribute("ActionId", actionId);
		elem.setAttribute("ActionCommand", actionCommand);
	}

	public void readFrom(Node elem)
	{
		// accelerator key
		keyStroke = XmlUtils.getAttributeKeyStroke(elem, "KeyStroke", (KeyStroke)null);
		// Missing attributes give an empty id, an empty command and a null key stroke, and these
		// replace whatever the fields held before.
		actionId = XmlUtils.getAttributeText(elem, "ActionId", "");
		actionCommand = XmlUtils.getAttributeText(elem, "ActionCommand", "");
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}	
}
