/*
 * Opens a window that shows the panel of a new TestIntelliJ instance, sized to its preferred size.
 */
package it.drarivo.imageviewer.frames;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class TestIntelliJ {
	private JPanel panel;

	public static void main(String args[]) {
		JFrame frame = new JFrame("TestIntelliJ");
		frame.setContentPane(new TestIntelliJ().panel);
		// Closing this window ends the whole process.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
}
