/*
 * Moves a viewer panel's inner component into an undecorated, maximized, always-on-top frame on
 * the source frame's screen, and moves it back again. enterFullScreen detaches the component from
 * the panel, registers this frame as the source frame's display controller, optionally adds an
 * exit button, and binds Escape and Ctrl+E to the exit action. exitFullScreen puts the component
 * back into the panel, clears the controller and disposes this frame.
 */
package it.drarivo.imageviewer.display;

import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class FullScreenFrame extends JFrame implements WindowListener {

	private ImageViewer viewer = null;
	private ViewerFrame sourceFrame = null;
	private ViewerPanel panel = null;
	/**
	 * Captured in the constructor before the component moves, and revalidated on exit.
	 */
	private Container originalParent = null;
	private boolean firstLayout = true;

	public FullScreenFrame(ImageViewer viewer, ViewerFrame sourceFrame, ViewerPanel panel) {
		// Uses the source frame's graphics configuration so this frame opens on the same screen
		// device.
		super(sourceFrame.getGraphicsConfiguration());
		this.viewer = viewer;
		this.sourceFrame = sourceFrame;
		this.panel = panel;
		originalParent = this.panel.getParent();
		initLayout();
	}

	private void initLayout() {
		setLayout(new BorderLayout());
		// Closing does nothing by default, so windowClosing can route the close through
		// exitFullScreen.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
	}

	@Override
	public void doLayout() {
		super.doLayout();

		// Only the first layout starts a one-shot 500 ms timer that requests focus again once the
		// frame is shown.
		if (firstLayout) {
			firstLayout = false;

			ActionListener taskPerformer = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					requestFocus();
				}
			};
			Timer t = new Timer(500, taskPerformer);
			t.setRepeats(false);
			t.start();
		}
	}

	private void installKeyBindings() {
		// WHEN_IN_FOCUSED_WINDOW makes the bindings fire whichever child currently holds focus.
		InputMap inputMap = panel.getPanel().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "localDisplayExitFullScreen");
		inputMap.put(KeyStroke.getKeyStroke("control E"), "localDisplayExitFullScreen");
		panel.getPanel().getActionMap().put("localDisplayExitFullScreen", ImageViewer.getInstance().getActionManager().getAction("displayExitFullScreen"));
	}

	public void enterFullScreen() {
		panel.reset();
		// A Swing component has only one parent, so it is removed from the panel before being
		// added to this frame's content pane.
		panel.remove(panel.getPanel());
		panel.revalidate();
		panel.repaint();
		sourceFrame.setDisplayController(this);
		if (ViewerSettings.getInstance().isShowExitFromFullScreenButton()) {
			JPanel controlsPanel = new JPanel();
			controlsPanel.setLayout(new BorderLayout(2, 2));
			controlsPanel.setBackground(Color.BLACK);
			JButton btnExit = new JButton();
			btnExit.setAction(ImageViewer.getInstance().getActionManager().getAction("displayExitFullScreen"));
			controlsPanel.add(btnExit, BorderLayout.EAST);
			getContentPane().add(controlsPanel, BorderLayout.NORTH);
		}
		getContentPane().add(panel.getPanel(), BorderLayout.CENTER);
		validate();
		setExtendedState(MAXIMIZED_BOTH);
		// Swing refuses setUndecorated on a displayable frame, so it must come before setVisible.
		setUndecorated(true);
		setVisible(true);
		setAlwaysOnTop(true);
		requestFocus();
		installKeyBindings();
		panel.dispose();
	}

	public void exitFullScreen() {
		panel.load();
		setAlwaysOnTop(false);
		getContentPane().remove(panel.getPanel());
		panel.add(panel.getPanel(), BorderLayout.CENTER);
		originalParent.validate();
		// The controller is cleared through the series view model rather than through sourceFrame.
		panel.getSeries().getViewModel().setDisplayController( (FullScreenFrame)null);
		dispose();
		panel.save();
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		exitFullScreen();
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}
}
