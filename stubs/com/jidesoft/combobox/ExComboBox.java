/* Stand-in for the commercial JIDE combobox library (com.jidesoft.combobox): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.combobox;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

/**
 * Combo box whose drop-down is a PopupPanel (createPopupComponent) instead of a list; any value can be selected.
 * A property change from the panel (registered with this as listener) selects its new value and closes the popup.
 */
public abstract class ExComboBox extends JComboBox<Object> implements PropertyChangeListener {
	public ExComboBox() {
		super(new DefaultComboBoxModel<>());
	}

	public abstract PopupPanel createPopupComponent();

	@Override
	public void updateUI() {
		setUI(new MetalComboBoxUI() {
			@Override
			protected ComboPopup createPopup() {
				return new BasicComboPopup(comboBox) {
					@Override
					public void show() {
						removeAll();
						add(createPopupComponent());
						pack();
						show(comboBox, 0, comboBox.getHeight());
					}
				};
			}
		});
		if (getRenderer() instanceof Component)
			SwingUtilities.updateComponentTreeUI((Component) getRenderer());
	}

	/** Values need not be in the (empty) list; the model fires the item and action events. */
	@Override
	public void setSelectedItem(Object item) {
		if (!Objects.equals(item, getSelectedItem()))
			getModel().setSelectedItem(item);
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		setSelectedItem(e.getNewValue());
		hidePopup();
	}
}
