/*
 * Builds a one-row Swing panel of six buttons. Every button's action is looked up by name in the
 * pane helper of the MprDisplayPanel passed to the constructor, so clicks run the display's own
 * actions. The constructor stores the display, creates and lays out the buttons, then shows only
 * the plane button that matches the display's current image index. Auto-repeat is installed only
 * on the previous and next buttons.
 */
package app.viewer;

import com.jidesoft.swing.AutoRepeatButtonUtils;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideToggleButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.display.MprDisplayPanel;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

/**
 * MPR (Multi-Planar Reconstruction) toolbar for navigating slices and controlling view planes.
 * Provides buttons for slice navigation (previous/next), plane selection (axial/coronal/sagittal),
 * and cut lines toggle.
 */
public class MprToolbar extends JPanel {
    // The MPR display panel this toolbar controls
    private MprDisplayPanel display = null;
    // Navigation buttons for moving between slices
    private JideButton nextButton;
    private JideButton previousButton;
    // Plane selection buttons (only one visible at a time based on active plane)
    private JideButton axialButton;
    private JideButton coronalButton;
    private JideButton sagittalButton;
    // Toggle button for showing/hiding cut lines in MPR view
    private JideToggleButton cutLinesToggle;


    /**
     * Constructor for MPR Toolbar
      * @param display: Display panel to be managed
     */
    public MprToolbar(MprDisplayPanel display) {
        // Must be assigned before initComponents, which looks up every button's action through
        // this field, so the display must be non-null here.
        this.display = display;
        initComponents();
        // Runs after initComponents because it calls setVisible on the buttons created there. It
        // is private and called only here, so the visible plane button reflects the image index at
        // construction time.
        updateButtonVisibility();
    }

    /**
     * Updates visibility of plane buttons based on currently active plane
     */
    private void updateButtonVisibility() {
        // Hides all three plane buttons, then reveals one by image index: 0 shows sagittal, 1
        // shows coronal and 2 shows axial. Any other index, such as 3 or -1, leaves all three
        // hidden.
        if (this.display != null) {
            // Hide all plane buttons first
            this.sagittalButton.setVisible(false);
            this.coronalButton.setVisible(false);
            this.axialButton.setVisible(false);

            // Show only the button for the currently active plane
            if (this.display.getImageIndex() == 0) {
                this.sagittalButton.setVisible(true);
            } else if (this.display.getImageIndex() == 1) {
                this.coronalButton.setVisible(true);
            } else if (this.display.getImageIndex() == 2) {
                this.axialButton.setVisible(true);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // All six buttons are created first, because the action setup and both layout groups below
        // dereference these fields.
        this.previousButton = new JideButton();
        this.nextButton = new JideButton();
        this.axialButton = new JideButton();
        this.coronalButton = new JideButton();
        this.sagittalButton = new JideButton();
        this.cutLinesToggle = new JideToggleButton();

        setBorder(BorderFactory.createEtchedBorder());
        // Lets the parent's background show through the panel inside the etched border.
        setOpaque(false);
        // Registered without a property name, so changes to any bound property of this panel are
        // forwarded to onPropertyChange.
        addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pcEvt) {
                MprToolbar.this.onPropertyChange(pcEvt);
            }
            });

        // Each button takes its icon and handler from the named action in the display's pane
        // helper. The next line casts that icon to SVGIcon, so the action must supply an SVG icon,
        // and sizes it to a square whose sides are SwingUtils.getLargeButtonSize().
        this.previousButton.setAction(display.getPaneHelper().getAction("navigatePreviousFrameMPR2DImage"));
        ((SVGIcon)this.previousButton.getIcon()).setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));
        this.previousButton.setFocusPainted(false);
        // While the button is held down, its action fires repeatedly, so the user can step through
        // several frames without clicking each time.
        AutoRepeatButtonUtils.install(this.previousButton);

        this.nextButton.setAction(display.getPaneHelper().getAction("navigateNextFrameMPR2DImage"));
        ((SVGIcon)this.nextButton.getIcon()).setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));
        this.nextButton.setFocusPainted(false);
        AutoRepeatButtonUtils.install(this.nextButton);

        // The plane buttons get no auto-repeat, so each click fires its reset action once.
        this.axialButton.setAction(display.getPaneHelper().getAction("resetToAxialMPR2DImage"));
        ((SVGIcon)this.axialButton.getIcon()).setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));
        this.axialButton.setFocusPainted(false);

        this.coronalButton.setAction(display.getPaneHelper().getAction("resetToCoronalMPR2DImage"));
        ((SVGIcon)this.coronalButton.getIcon()).setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));
        this.coronalButton.setFocusPainted(false);

        this.sagittalButton.setAction(display.getPaneHelper().getAction("resetToSagittalMPR2DImage"));
        ((SVGIcon)this.sagittalButton.getIcon()).setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));
        this.sagittalButton.setFocusPainted(false);

        this.cutLinesToggle.setAction(display.getPaneHelper().getAction("mpr2DToggleCutLinesMPR2DImage"));
        ((SVGIcon)this.cutLinesToggle.getIcon()).setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));
        this.cutLinesToggle.setFocusPainted(false);

        // Each component below is fixed at its preferred size, because its minimum and maximum are
        // both PREFERRED_SIZE.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // From left to right: previous and next with no gap between them, then 18 pixels, then the
        // three plane buttons at the look and feel's related spacing, then 18 pixels, then the
        // toggle. A trailing gap that can stretch to Short.MAX_VALUE keeps the buttons packed at
        // the left. By default GroupLayout ignores invisible components, so the hidden plane
        // buttons take no width.
        layout.setHorizontalGroup(
        		layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        		.addGroup(layout.createSequentialGroup()
        				.addContainerGap()
        				.addComponent(this.previousButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        				.addGap(0, 0, 0)
        				.addComponent(this.nextButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        				.addGap(18, 18, 18)
        				.addComponent(this.axialButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        				.addComponent(this.coronalButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        				.addComponent(this.sagittalButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        				.addGap(18, 18, 18)
        				.addComponent(this.cutLinesToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        		);
        // A single row with 4 pixels above and below. All six buttons share one top-aligned
        // parallel group, so the row is as tall as the tallest button.
        layout.setVerticalGroup(
        		layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        		.addGroup(layout.createSequentialGroup()
        				.addGap(4, 4, 4)
        				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        						.addComponent(this.cutLinesToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        						.addComponent(this.sagittalButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        						.addComponent(this.coronalButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        						.addComponent(this.axialButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        						.addComponent(this.nextButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        						.addComponent(this.previousButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        				.addGap(4, 4, 4))
        		);
    }

    /**
     * Handles property change events; currently does nothing.
     * @param pcEvt: property change event details
     */
    private void onPropertyChange(java.beans.PropertyChangeEvent pcEvt) {
    }
}
