/*
 * Builds a toolbar panel with a title label slot and three buttons bound to the action manager's
 * "imageDeleteSelSpineLabelsSeq", "imageDeleteAllSpineLabelsSeqs" and "imageDeleteLastSpineLabel"
 * actions. The panel keeps no state of its own: each button acts only through its action, and each
 * takes its small icon from that action. GroupLayout places everything in a single row, with equal
 * heights and a fixed panel height.
 */
package app.viewer;

import com.jidesoft.swing.JideButton;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public class SpineLabelToolPanel extends WindowLevelToolBase {

	private JideButton deleteAllButton;
	private JideButton deleteLastButton;
	private JideButton deleteSelectedButton;
	private JLabel titleLabel;

	public SpineLabelToolPanel(ViewerFrame viewerFrame)	{
		super(viewerFrame);
		initComponents();
	}
	
	@Override
	public void deactivate() {
		 // Deactivation is handled by the superclass; this panel has no selection of its own to
		 // restore.
		 super.deactivate();
		 SwingUtils.runOnEventThread(new Runnable()	{
				@Override
				public void run()		{
				}
			}, false);
	}
	
	private void initComponents() 		{		
		this.titleLabel	= new JLabel();		
		this.deleteSelectedButton	= new JideButton();
		this.deleteAllButton = new JideButton();
		this.deleteLastButton	= new JideButton();		

		// The height is fixed at the large button size, while the width may range from 100 to
		// 10000.
		setMaximumSize(new Dimension(10000, SwingUtils.getLargeButtonSize()));
		setMinimumSize(new Dimension(100, SwingUtils.getLargeButtonSize()));		

		// The title slot width is 1.8 times the toolbar size, truncated to int.
		titleLabel.setPreferredSize( new Dimension( (int) (SwingUtils.getToolbarSize() * 1.8), SwingUtils.getLargeButtonSize() ) );			

		// Each button gets its behaviour from an action looked up by name, and its icon from that
		// action's "SmallIcon" value.
		this.deleteSelectedButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageDeleteSelSpineLabelsSeq"));
		this.deleteSelectedButton. setIcon( (Icon) this.deleteSelectedButton.getAction().getValue("SmallIcon") );		
		// Removes every spine label sequence, unlike the button above, which acts on the selected
		// one.
		this.deleteAllButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageDeleteAllSpineLabelsSeqs"));
		this.deleteAllButton. setIcon( (Icon) this.deleteAllButton.getAction().getValue("SmallIcon") );		
		// Removes only the most recent spine label.
		this.deleteLastButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageDeleteLastSpineLabel"));
		this.deleteLastButton. setIcon( (Icon) this.deleteLastButton.getAction().getValue("SmallIcon") );		

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		
		// From left to right: title, an 18-pixel gap, then the three buttons separated by
		// related-component spacing; the trailing gap is at least 329 and grows to fill the row.
		layout.setHorizontalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(titleLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(18, 18, 18)
					.addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(deleteAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(deleteLastButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(329, Short.MAX_VALUE))
		);
		// All four parts are top-aligned in one parallel group; the gap below may shrink to 0 or
		// stretch, so extra height goes underneath.
		layout.setVerticalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(deleteAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(deleteLastButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(titleLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(0, 0, Short.MAX_VALUE))
		);
		// Makes the three buttons and the title slot the same height.
		layout.linkSize(SwingConstants.VERTICAL, new Component[] {deleteAllButton, deleteLastButton, deleteSelectedButton, titleLabel});		
	}
		
}
