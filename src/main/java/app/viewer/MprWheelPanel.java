/*
 * Row of toggle buttons that choose what the mouse wheel drives in the display's 3D view, followed
 * by a reset-view button. Each button is bound to a named action from the display owner's action
 * set, so state and behaviour live in those actions. The toggles share a ButtonGroup, so at most
 * one is selected at a time.
 */
package app.viewer;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideToggleButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.display.ImageViewPanel;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class MprWheelPanel extends JPanel
{
	public MprWheelPanel(ImageViewPanel oDisplay)
	{
		display = oDisplay;
		buildUi();
	}

	private void buildUi()
	{
		// configurePanel clears the layout to null; the BaselineFlowLayout set just below replaces
		// it.
		configurePanel();

		BaselineFlowLayout layout = new BaselineFlowLayout(0, 0, 4);

		layout.setFillHeight(true);
		setLayout(layout);

		// Each action's icon is cast to SVGIcon and resized to a square of large-button size, so
		// every action used here must supply an SVGIcon or the cast throws.
		Dimension buttonDim = new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize());
		planeMoveToggle = new JideToggleButton();
		planeMoveToggle.setAction(display.getOwner().getActions().getAction("mpr3DAssocMoveSelPlaneToMouseWheel"));
		((SVGIcon) planeMoveToggle.getIcon()).setPreferredSize(buttonDim);

		zoomToggle = new JideToggleButton();
		zoomToggle.setAction(display.getOwner().getActions().getAction("mpr3DAssocZoomCamToMouseWheel"));
		((SVGIcon) zoomToggle.getIcon()).setPreferredSize(buttonDim);

		azimuthToggle = new JideToggleButton();
		azimuthToggle.setAction(display.getOwner().getActions().getAction("mpr3DAssocAzimuthCamToMouseWheel"));
		((SVGIcon) azimuthToggle.getIcon()).setPreferredSize(buttonDim);

		elevateToggle = new JideToggleButton();
		elevateToggle.setAction(display.getOwner().getActions().getAction("mpr3DAssocElevateCamToMouseWheel"));
		((SVGIcon) elevateToggle.getIcon()).setPreferredSize(buttonDim);

		rollToggle = new JideToggleButton();
		rollToggle.setAction(display.getOwner().getActions().getAction("mpr3DAssocRollCamToMouseWheel"));
		((SVGIcon) rollToggle.getIcon()).setPreferredSize(buttonDim);

		// The group makes the five toggles mutually exclusive: selecting one deselects the others.
		ButtonGroup toggleGroup = new ButtonGroup();
		toggleGroup.add(planeMoveToggle);
		toggleGroup.add(zoomToggle);
		toggleGroup.add(azimuthToggle);
		toggleGroup.add(elevateToggle);
		toggleGroup.add(rollToggle);

		SVGIcon mouseWheelIcon = SwingUtils.loadSvgIcon("MouseWheel.svg");
		mouseWheelIcon.setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));

		// The label shows the wheel icon followed directly by ":" with no gap. The four-space
		// labels added below act as fixed spacers between the button groups.
		JLabel iconLabel = new JLabel(":");
		iconLabel.setIcon(mouseWheelIcon);
		iconLabel.setIconTextGap(0);

		add(iconLabel);
		add(new JLabel("    "));

		add(planeMoveToggle);
		add(zoomToggle);
		add(azimuthToggle);
		add(elevateToggle);
		add(rollToggle);

		add(new JLabel("    "));

		JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
		// The separator is 2 pixels wide and as tall as a large button, so it lines up with the
		// buttons.
		separator.setPreferredSize(new Dimension(2, SwingUtils.getLargeButtonSize()));
		add(separator);

		add(new JLabel("    "));

		resetViewButton = new JideButton();
		resetViewButton.setAction(display.getOwner().getActions().getAction("mpr3DResetCamView"));
		((SVGIcon) resetViewButton.getIcon()).setPreferredSize(buttonDim);
		add(resetViewButton);
	}

	private void configurePanel()
	{
		setBorder(BorderFactory.createEtchedBorder());
		setLayout(null);
	}

	private ImageViewPanel display = null;
	private JideToggleButton planeMoveToggle;
	private JideToggleButton zoomToggle;
	private JideToggleButton azimuthToggle;
	private JideToggleButton elevateToggle;
	private JideToggleButton rollToggle;
	private JideButton resetViewButton;
}
