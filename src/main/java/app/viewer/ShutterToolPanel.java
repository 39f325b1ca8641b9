/*
 * Builds a toolbar panel holding an icon slot, a reset button bound to the "imageResetShutter"
 * action, and a combo box for choosing the shutter shape. Choosing an item writes RECTANGULAR,
 * CIRCULAR or POLYGONAL into ViewerSettings.getInstance().shutterShape, chosen by index.
 * deactivate reads that setting back and reselects the matching item on the event thread. Filling
 * the combo and reselecting both detach the combo's action listeners first, so these programmatic
 * changes are not written back to the setting. The item order 0, 1, 2 must stay the same in
 * populateShapes, deactivate and shutterShapeCombo_actionPerformed.
 */
package app.viewer;

import com.jidesoft.swing.JideButton;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public class ShutterToolPanel extends WindowLevelToolBase {

	private JSeparator separator;
	private JideButton resetButton;
	private JComboBox<String> shapesCombo;
	private JLabel shapesLabel;
	private JLabel iconLabel;

	/**
	 * initComponents must run here, because every other method uses the components it creates.
	 */
	public ShutterToolPanel(ViewerFrame viewerFrame)	{
		super(viewerFrame);
		initComponents();
	}
	
	private void populateShapes()			{
		// Listeners are detached so that removeAllItems and addItem do not trigger the shape
		// handler; during construction none are attached yet.
		ActionListener[] listeners	=	SwingUtils.removeActionListeners(this.shapesCombo);
		this.shapesCombo.removeAllItems();		
		// This order fixes index 0 as rectangular, 1 as circular and 2 as polygonal, which both
		// the handler and deactivate rely on.
		this.shapesCombo.addItem(Messages.getPrimaryLogger().getMessage("tool.shutter.rectangularShapeOptionCaption")); //$NON-NLS-1$
		this.shapesCombo.addItem(Messages.getPrimaryLogger().getMessage("tool.shutter.circularShapeOptionCaption")); //$NON-NLS-1$
		this.shapesCombo.addItem(Messages.getPrimaryLogger().getMessage("tool.shutter.polygonalShapeOptionCaption")); //$NON-NLS-1$
		SwingUtils.restoreActionListeners(this.shapesCombo, listeners);
	}
	
	@Override
	public void deactivate() {
		 // Superclass deactivation runs first; the combo is then brought back in line with the
		 // stored setting.
		 super.deactivate();
		 // Combo changes are made through SwingUtils.runOnEventThread, since Swing components
		 // should be changed on the event dispatch thread.
		 SwingUtils.runOnEventThread(new Runnable()	{
				@Override
				public void run()		{
					// Without detaching, setSelectedIndex would fire the handler and write the
					// same shape back into the settings.
					ActionListener[] listeners	=	SwingUtils.removeActionListeners(shapesCombo);
					// Matching ignores case; a value that matches none of the three leaves the
					// current selection unchanged.
					if (ViewerSettings.getInstance().shutterShape.equalsIgnoreCase("RECTANGULAR")) {
						shapesCombo.setSelectedIndex(0);
					} else if (ViewerSettings.getInstance().shutterShape.equalsIgnoreCase("CIRCULAR")) {
						shapesCombo.setSelectedIndex(1);
					} else if (ViewerSettings.getInstance().shutterShape.equalsIgnoreCase("POLYGONAL")) {
						shapesCombo.setSelectedIndex(2);
					}
					SwingUtils.restoreActionListeners(shapesCombo, listeners);
				}
			}, false);
	}
	
	private void initComponents() 		{
		
		this.iconLabel	= new JLabel();
		this.resetButton = new JideButton();
		this.separator = new JSeparator();
		this.shapesLabel = new JLabel();
		this.shapesCombo = new JComboBox<String>();			
			
		// The height is fixed at the large button size, while the width may range from 100 to
		// 10000.
		setMaximumSize(new Dimension(10000, SwingUtils.getLargeButtonSize()));
		setMinimumSize(new Dimension(100, SwingUtils.getLargeButtonSize()));		
		
		// The icon slot width is 1.8 times the toolbar size, truncated to int; for example, a
		// toolbar size of 24 gives 43.
		this.iconLabel.setPreferredSize( new Dimension( (int) (SwingUtils.getToolbarSize() * 1.8), SwingUtils.getLargeButtonSize() ) );			
		
		this.resetButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageResetShutter"));
		// The button's icon is set explicitly from the action's "SmallIcon" value.
		this.resetButton. setIcon( (Icon) this.resetButton.getAction().getValue("SmallIcon") );		
		this.separator.setOrientation(SwingConstants.VERTICAL);		
		// Adds bold to the label font's existing style rather than replacing that style.
		this.shapesLabel.setFont(this.shapesLabel.getFont().deriveFont(this.shapesLabel.getFont().getStyle() | Font.BOLD));
		this.shapesLabel.setText(Messages.getPrimaryLogger().getMessage("tool.shutter.shutterShapeLabel")); //$NON-NLS-1$
		// Filled before the listener below is added, so the first items never reach the shape
		// handler.
		this.populateShapes();
		
		this.shapesCombo.addActionListener	(new java.awt.event.ActionListener()	{
				@Override
				public void actionPerformed	(java.awt.event.ActionEvent event)	{
					shutterShapeCombo_actionPerformed(event);
				}
			});
		
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		
		// From left to right: icon, reset button, separator, label and combo, with fixed 18-pixel
		// gaps; the trailing gap is at least 466 and grows to take up spare width.
		layout.setHorizontalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(iconLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(18, 18, 18)
					.addComponent(resetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(18, 18, 18)
					.addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(18, 18, 18)
					.addComponent(shapesLabel)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(shapesCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(466, Short.MAX_VALUE))
		);
		// All parts share the top edge, and the label and combo are aligned on their text
		// baseline.
		layout.setVerticalGroup(
				layout.createParallelGroup(Alignment.LEADING)
					.addComponent(separator)
					.addComponent(resetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGroup(layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(shapesLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
						.addComponent(shapesCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addComponent(iconLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		);
		// Gives the button, combo, label and icon slot the same height.
		layout.linkSize(SwingConstants.VERTICAL, new Component[] {resetButton, shapesCombo, shapesLabel, iconLabel});		
	}
	
	private void shutterShapeCombo_actionPerformed(ActionEvent event)	{
		// Maps the selected index to the setting text; -1, meaning no selection, falls to default
		// and leaves the setting unchanged.
		switch(this.shapesCombo.getSelectedIndex()) {
			case 0 : ViewerSettings.getInstance().shutterShape = "RECTANGULAR"; break;
			case 1 : ViewerSettings.getInstance().shutterShape = "CIRCULAR"; break;
			case 2 : ViewerSettings.getInstance().shutterShape = "POLYGONAL"; break;
			default : break;
		}		
	}
}
