package it.drarivo.imageviewer.widgets;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Default table cell renderer with 6 pixels of empty space left and right of the text. The
 * padding border is shared with other renderers, which test for those 6-pixel insets.
 */
public class PaddedTableCellRenderer extends DefaultTableCellRenderer {
	public static Border padding = BorderFactory.createEmptyBorder(0, 6, 0, 6);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Set on every call because the superclass sets its own focus or no-focus border each time
		// and would drop the padding.
		label.setBorder(padding);
		return label;
	}
}
