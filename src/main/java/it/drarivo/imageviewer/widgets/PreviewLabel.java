package it.drarivo.imageviewer.widgets;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Centred sample text of the font chooser; it keeps a fixed preferred size so the dialog does not
 * resize while the font changes.
 */
public class PreviewLabel extends JLabel {

	public PreviewLabel(String text) {
		super(text, SwingConstants.CENTER);
		// 300 by 80 pixels, whatever the text and font.
		setPreferredSize(new Dimension(300, 80));
	}
}
