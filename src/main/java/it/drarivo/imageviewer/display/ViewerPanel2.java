/*
 * Swing panel that hosts a 3D volume view, built either as the JOGL panel or as the canvas
 * according to client settings. Mouse wheel steps on the inner panel drive one of four view
 * adjustments chosen by zoomMode. attachView and detachView forward to the view.
 */
package it.drarivo.imageviewer.display;

import app.viewer.ClientSettings;
import app.viewer.VolumeBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;

public class ViewerPanel2 extends JPanel {
	private VolumeRenderingPanel model = null;
	private VolumeViewer view;
	// selects what the mouse wheel drives (1..4)
	private int zoomMode = 4;
	private JPanel panel;

	public ViewerPanel2(VolumeRenderingPanel model, VolumeBuilder builder) {

		this.model = model;

		// Component type 1 selects the JOGL implementation; any other value selects the canvas.
		if (ClientSettings.getInstance().getComponent3DType() == 1) {
			view = new Volume3DJoglPanel(this,builder);
		} else {
			view = new Volume3DCanvas(this,builder);
		}

		buildLayout();
	}

	public void detachView() {
		view.detach();
	}
	
	public void attachView() {
		view.attach();
	}
	
	public VolumeRenderingPanel getModel() {
		return model;
	}

	public VolumeViewer getView() {
		return view;
	}

	/** The renderer behind the view: camera presets, crop box and capture. */
	public VolumeRenderer getRenderer() {
		// The cast relies on the view being one of the two classes the constructor creates.
		if (view instanceof Volume3DJoglPanel)
			return ((Volume3DJoglPanel) view).getDelegate();
		return ((Volume3DCanvas) view).getDelegate();
	}

	public VolumeBuilder getController() {
		return view.getSettings();
	}

	public int getZoomMode() {
		return zoomMode;
	}

	public void setZoomMode(int zoomMode) {
		this.zoomMode = zoomMode;
	}


	private void buildLayout() {
		
		this.panel = new JPanel();
		setBackground(new Color(0, 0, 0));
		setLayout(new BorderLayout());

		panel.setBackground(new Color(76, 76, 76));
		// Wheel events reach this listener on the inner panel, which wraps the view's canvas.
		panel.addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				handleWheel(e);
			}
		});
		
		panel.setLayout(new BorderLayout());
		panel.add(view.getCanvas() ,BorderLayout.CENTER );
		
		add(panel, BorderLayout.CENTER);
	}
	
	private void handleWheel(MouseWheelEvent e) {
		long when = e.getWhen();
		// ignore wheel events older than 250 ms
		if (System.currentTimeMillis() - when < 250) {
			// Only unit scrolls are handled; page scrolls and zoomMode values outside 1..4 do
			// nothing.
			if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
				int value = e.getWheelRotation();
				switch (zoomMode) {
				case 1:
					view.setThreshold(value);
					break;
				case 2:
					view.setOpacity(value);
					break;
				case 3:
					view.setBrightness(value);
					break;
				case 4:
					// Example: a rotation of +1 passes 0.98 and a rotation of -1 passes 1.02.
					view.setContrast(1 + (-value) * 0.02);
					break;
				}
			}
		}
	}
}
