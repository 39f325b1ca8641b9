package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.medicalcore.dictionary.DicomDictionary;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Row of the anonymization preferences for one standard data element: a check box selecting the
 * element for anonymization and the optional replacement value. An empty value clears the
 * element instead of replacing it.
 */
public class AnonymDataElementPanel extends JPanel {
	private final String tag;
	private final JCheckBox enabledCheck;
	private final JTextField valueField = new JTextField(20);

	public AnonymDataElementPanel(ImageViewer viewer, ViewerFrame profile, AnonymPrefsDialog dialog, String tag) {
		super(new BorderLayout(10, 0));
		this.tag = tag;
		// The label is the tag in parentheses followed by its dictionary name.
		enabledCheck = new JCheckBox("(" + tag + ") " + DicomDictionary.getName(tag));
		enabledCheck.setOpaque(false);
		// The value can be edited only while the element is selected. setEnabledState keeps both
		// in step.
		enabledCheck.addActionListener(e -> valueField.setEnabled(enabledCheck.isSelected()));
		setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		add(enabledCheck, BorderLayout.CENTER);
		add(valueField, BorderLayout.EAST);
	}

	/**
	 * Loads the state of this element from the stored preferences.
	 */
	public void refresh() {
		TagValue tv = ViewerSettings.getInstance().dcmAnonymPreferences.findElement(tag);
		// An element counts as selected exactly when the preferences contain it.
		setEnabledState(tv != null);
		setCustomValue(tv != null ? tv.getCustomValue() : null);
	}

	/**
	 * Writes this element back into the stored preferences.
	 */
	public void save() {
		AnonymizerConfig prefs = ViewerSettings.getInstance().dcmAnonymPreferences;
		// Unselected elements are removed from the preferences, so refresh shows them unselected
		// next time.
		if (enabledCheck.isSelected()) {
			String value = valueField.getText();
			// Empty text is stored as null.
			prefs.addStdElement(new TagValue(tag, value.length() > 0 ? value : null));
		} else {
			prefs.removeStdElement(tag);
		}
	}

	public void setEnabledState(boolean enabled) {
		enabledCheck.setSelected(enabled);
		valueField.setEnabled(enabled);
	}

	/**
	 * Null clears the replacement value.
	 */
	public void setCustomValue(String value) {
		valueField.setText(value != null ? value : "");
	}
}
