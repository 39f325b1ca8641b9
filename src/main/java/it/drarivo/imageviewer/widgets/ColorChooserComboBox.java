/*
 * A JIDE color combo box whose popup offers only black and white, with no color names.
 */
package it.drarivo.imageviewer.widgets;

import com.jidesoft.combobox.ColorChooserPanel;
import com.jidesoft.combobox.ColorExComboBox;
import com.jidesoft.combobox.PopupPanel;

import java.awt.Color;

public class ColorChooserComboBox extends ColorExComboBox {
    // popup offering only black and white
    @Override
    public PopupPanel createPopupComponent() {
        ColorChooserPanel panel = null;
        Color[] colors = new Color[]{Color.BLACK, Color.WHITE};
        String[] colorNames = new String[]{null, null};
        panel = new ColorChooserPanel(colors, colorNames, 2, 1, isAllowMoreColors(), isAllowDefaultColor(), getLocale());
        // Without this listener, a color picked in the popup would not reach the combo box.
        panel.addPropertyChangeListener("selectedColor", this);
        return panel;
    }
}
