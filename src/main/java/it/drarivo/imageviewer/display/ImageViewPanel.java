package it.drarivo.imageviewer.display;

import app.viewer.ClientSettings;
import app.viewer.VolumeBuilder;

import java.awt.BorderLayout;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;

/**
 * Container of the 3D views of an MPR panel; the views reach their MPR panel through getOwner.
 * The mouse wheel drives the operation set by setMouseWheelOperation: 0 moves the selected cut
 * plane, 1 azimuth, 2 roll, 3 elevation, 4 zoom of the camera.
 */
public class ImageViewPanel extends JPanel {

	protected MprPanel owner = null;
	private final DisplayComponent display;
	private int mouseWheelOperation = 0;

	public ImageViewPanel(MprPanel owner) {
		super(new BorderLayout());
		this.owner = owner;

		// Type 1 selects the JOGL panel; any other value selects the canvas, as in ViewerPanel2.
		if (ClientSettings.getInstance().getComponent3DType() == 1)
			display = new MPR3DViewerJoglPanel(this, owner.getSeries2());
		else
			display = new MPR3DViewerJoglCanvas(this, owner.getSeries2());
		add(display.getPanel(), BorderLayout.CENTER);
		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Only unit scrolling is handled; block scrolling is ignored.
				if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
					handleWheel(e.getWheelRotation());
			}
		});
	}

	public MprPanel getOwner() {
		return owner;
	}

	public DisplayComponent getDisplayComponent() {
		return display;
	}

	public VolumeBuilder getController() {
		return display.getController();
	}

	/** The MultiPlaneView that draws and moves the planes of the 3D view. */
	public MultiPlaneView getImageRenderer() {
		// Any display that is not the JOGL panel is taken to be the canvas.
		if (display instanceof MPR3DViewerJoglPanel)
			return ((MPR3DViewerJoglPanel) display).getDelegate();
		return ((MPR3DViewerJoglCanvas) display).getDelegate();
	}

	public int getMouseWheelOperation() {
		return mouseWheelOperation;
	}

	public void setMouseWheelOperation(int mouseWheelOperation) {
		this.mouseWheelOperation = mouseWheelOperation;
	}

	private void handleWheel(int value) {
		MultiPlaneView view = getImageRenderer();
		// Each notch turns the camera by 5. Any operation value outside 0..4 makes the wheel do
		// nothing.
		switch (mouseWheelOperation) {
		case 0:
			view.scrollSelectedSlice(value);
			break;
		case 1:
			view.rotateAzimuth(value * 5.0);
			break;
		case 2:
			view.rollCamera(value * 5.0);
			break;
		case 3:
			view.elevateCamera(value * 5.0);
			break;
		case 4:
			// Each notch changes zoom by 2%, as in ViewerPanel2.
			view.zoomCamera(1 + (-value) * 0.02);
			break;
		}
	}
}
