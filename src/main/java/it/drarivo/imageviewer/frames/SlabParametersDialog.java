/*
 * Modal dialog that chooses how many slices a slab spans for the image shown in one
 * ImageDisplayPanel2, and previews the resulting thickness in millimetres. The constructor builds
 * the widgets, then loadSeriesInfo installs a spinner model that starts at the viewer's current
 * slab thickness, is bounded by the series' image count and steps by 2. Each spinner change calls
 * updateThicknessLabel, which asks computeSlabThickness for the distance spanned by that many
 * slices, measured from the first two images of the series. OK or Enter stores the count in
 * selectedSlices and disposes, and Cancel resets it to -1.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.DicomImage;
import app.viewer.FormatUtil;
import app.viewer.Messages;
import app.viewer.Series;

import it.drarivo.imageviewer.display.ImageDisplayPanel2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SlabParametersDialog extends JDialog {

	private ImageDisplayPanel2 viewer;
	/**
	 * -1 until OK is pressed and again after Cancel; closing the window leaves it as it was.
	 */
	private int selectedSlices = -1;
	private JButton cancelButton;
	private JPanel contentPanel;
	private JButton okButton;
	private JLabel seriesDescrLabel;
	private JLabel seriesInfoLabel;
	private JLabel thicknessMmLabel;
	private JLabel thicknessValueLabel;
	private JLabel slabThicknessSlicesLabel;
	private JSpinner slabSpinner;

	public SlabParametersDialog(Frame owner, ImageDisplayPanel2 viewer) {
		// Document-modal: setVisible(true) blocks until dispose, so the caller reads
		// getSelectedSlices afterwards.
		super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
		this.viewer = viewer;

		// The widgets must exist before loadSeriesInfo sets their models and texts.
		initComponents();

		loadSeriesInfo();

		setLocationRelativeTo(viewer);

		getRootPane().setDefaultButton(okButton);
	}

	private void loadSeriesInfo() {
		boolean fillsOK = false;
		// A null viewer, image or series leaves fillsOK false and falls back to a model from 1 to
		// 1.
		if (viewer != null) {
			DicomImage d = viewer.getDisplayedImage();
			if (d != null) {
				Series s = d.getSeries();
				if (s != null) {
					SpinnerNumberModel model = new SpinnerNumberModel();
					// Starts at the viewer's current slab size, so pressing OK without changes
					// keeps it.
					model.setValue(viewer.getSlabThickness());
					model.setMinimum(new Integer(1));
					model.setMaximum(new Integer(s.getImageCount()));
					// The arrows move by 2 from the current value, so starting at 1 they give 3,
					// 5, 7; a next value beyond the image count is refused, so with 8 images the
					// arrows stop at 7.
					model.setStepSize(2);
					slabSpinner.setModel(model);
					fillsOK = true;

					String text = "Se #" + s.getStudyTime() + ", " + s.getModality() + " [" + s.getImageCount()
							+ " images]";
					seriesInfoLabel.setText(text);

					// Fills the thickness label for the starting value right away.
					updateThicknessLabel();
				}
			}
		}
		if (!fillsOK) {
			// Without a series, only a slab of 1 slice can be chosen.
			slabSpinner.setModel(new SpinnerNumberModel(1, 1, 1, 2));
		}

		// Read after the final setModel, because JSpinner replaces its default editor, and with it
		// this text field, whenever the model changes.
		final JFormattedTextField textField = ((JSpinner.DefaultEditor) slabSpinner.getEditor()).getTextField();

		textField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Enter in the spinner field confirms, the same as OK.
				onOk(e);

			}
		});

		// Deferred once the dialog is shown: focus the spinner text and re-layout
		ActionListener listener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				textField.requestFocus();
				textField.selectAll();

				pack();
				revalidate();
				repaint();
				setLocationRelativeTo(viewer);

			}

		};
		// One-shot 100 ms timer on the event thread, started before the dialog is shown, so it
		// fires while the modal dialog is up.
		Timer timer = new Timer(100, listener);
		timer.setRepeats(false);
		timer.start();

		// Packs now so the dialog fits the filled-in labels.
		pack();
		revalidate();
		repaint();

	}

	/**
	 * Multiplies the spacing between the first two images, measured along the slice normal, by
	 * slabSize - 1, the number of gaps between the outer slices. With a spacing of 2.5 and
	 * slabSize 5 it gives 2.5 × 4 = 10.0, and slabSize 1 gives 0. It returns 0 when the viewer,
	 * image or series is missing, when the series has fewer than 2 images, when either image is
	 * null, or when any orientation component is missing.
	 */
	private double computeSlabThickness(int slabSize) {

		if (viewer != null) {
			DicomImage d = viewer.getDisplayedImage();
			if (d != null) {
				Series s = d.getSeries();
				if (s != null) {
					// Two images are needed to measure the spacing.
					if (s.getImageCount() >= 2) {
						DicomImage slice1 = s.getImage(0);
						DicomImage slice2 = s.getImage(1);
						if (slice1 != null && slice2 != null) {

							// Use slice1 orientation
							DicomImage slice = slice1;

							// Row and column direction cosines
							double rx = slice.getRowX();
							double ry = slice.getRowY();
							double rz = slice.getRowZ();
							double cx = slice.getColX();
							double cy = slice.getColY();
							double cz = slice.getColZ();

							// Double.MAX_VALUE marks a missing orientation value
							if (rx != Double.MAX_VALUE && ry != Double.MAX_VALUE && rz != Double.MAX_VALUE
									&& cx != Double.MAX_VALUE && cy != Double.MAX_VALUE && cz != Double.MAX_VALUE) {
								// Slice normal = row x column
								double nx = ry * cz - rz * cy;
								// ny is written as a negated minor, which equals rz * cx - rx *
								// cz, the usual cross-product term.
								double ny = -(rx * cz - rz * cx);
								double nz = rx * cy - ry * cx;

								// Offset from the first to the second slice position
								double x = slice1.getCenterX();
								double y = slice1.getCenterY();
								double z = slice1.getCenterZ();
								double dx = slice2.getCenterX() - x;
								double dy = slice2.getCenterY() - y;
								double dz = slice2.getCenterZ() - z;

								// Projecting the offset onto the normal drops any in-plane shift
								// between the two centres. With unit, perpendicular row and column
								// cosines the normal has length 1, so the result is the slice
								// spacing, and abs makes it independent of slice order.
								double thickness = Math.abs(dx * nx + dy * ny + dz * nz);
								// There are slabSize - 1 gaps, so 3 slices at a spacing of 1.25
								// give 2.5.
								thickness *= slabSize - 1;
								return thickness;
							}
						}
					}
				}
			}
		}

		// Reached whenever any of the checks above fails.
		return 0;
	}

	/**
	 * Returns the slice count confirmed with OK, or -1.
	 */
	public int getSelectedSlices() {
		return selectedSlices;
	}

	private void initComponents() {
		contentPanel = new JPanel();
		seriesDescrLabel = new JLabel();
		seriesInfoLabel = new JLabel();
		slabThicknessSlicesLabel = new JLabel();
		slabSpinner = new JSpinner();
		okButton = new JButton();
		cancelButton = new JButton();
		thicknessMmLabel = new JLabel();
		thicknessValueLabel = new JLabel();

		//======== this ========
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(Messages.getPrimaryLogger().getString("action.navigateSetSlabParameters.frameTitle"));
		Container contentPane = getContentPane();

		//---- seriesDescrLabel ----
		seriesDescrLabel.setText(Messages.getPrimaryLogger().getString("action.navigateSetSlabParameters.seriesDescr"));

		//---- seriesInfoLabel ----
		seriesInfoLabel.setText("-");

		//---- slabThicknessSlicesLabel ----
		slabThicknessSlicesLabel.setText(Messages.getPrimaryLogger().getString("action.navigateSetSlabParameters.slabThicknessSlices"));

		//---- slabSpinner ----
		slabSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(2)));
		// The listener sits on the spinner, not on the model, so it keeps working after
		// loadSeriesInfo swaps the model; JSpinner forwards the changes of whichever model it
		// holds.
		slabSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				onSpinnerChanged(e);
			}
		});

		//---- okButton ----
		okButton.setText(Messages.getPrimaryLogger().getString("frame.generic.okCaption"));
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOk(e);
			}
		});

		//---- cancelButton ----
		cancelButton.setText(Messages.getPrimaryLogger().getString("frame.generic.cancelCaption"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});

		//---- thicknessMmLabel ----
		thicknessMmLabel.setText(Messages.getPrimaryLogger().getString("action.navigateSetSlabParameters.slabThicknessMm"));

		//---- thicknessValueLabel ----
		thicknessValueLabel.setText(Messages.getPrimaryLogger().getString("action.setSlabParameters.slabThicknessMm"));
		thicknessValueLabel.setToolTipText("");

		// Rows: series info, then the slab label with the 70-pixel spinner, then the thickness
		// label with its value, then OK and Cancel right-aligned; the two label rows share one
		// parallel group so their columns line up.
		GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
		contentPanel.setLayout(contentPanelLayout);
		contentPanelLayout.setHorizontalGroup(
			contentPanelLayout.createParallelGroup()
				.addGroup(contentPanelLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(contentPanelLayout.createParallelGroup()
						.addGroup(contentPanelLayout.createSequentialGroup()
							.addComponent(seriesDescrLabel)
							.addGap(18, 18, 18)
							.addComponent(seriesInfoLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addGroup(GroupLayout.Alignment.TRAILING, contentPanelLayout.createSequentialGroup()
							.addGap(0, 0, Short.MAX_VALUE)
							.addComponent(okButton)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(cancelButton))
						.addGroup(contentPanelLayout.createSequentialGroup()
							.addGroup(contentPanelLayout.createParallelGroup()
								.addGroup(contentPanelLayout.createSequentialGroup()
									.addComponent(slabThicknessSlicesLabel)
									.addGap(18, 18, 18)
									.addComponent(slabSpinner, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
								.addGroup(contentPanelLayout.createSequentialGroup()
									.addComponent(thicknessMmLabel)
									.addGap(18, 18, 18)
									.addComponent(thicknessValueLabel)))
							.addGap(0, 0, Short.MAX_VALUE)))
					.addContainerGap())
		);

		// Give both thickness labels the same width
		contentPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {thicknessMmLabel, slabThicknessSlicesLabel});

		// The gap above the buttons can grow, so extra height goes there.
		contentPanelLayout.setVerticalGroup(
			contentPanelLayout.createParallelGroup()
				.addGroup(contentPanelLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(seriesDescrLabel)
						.addComponent(seriesInfoLabel))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(slabThicknessSlicesLabel)
						.addComponent(slabSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(thicknessMmLabel)
						.addComponent(thicknessValueLabel))
					.addGap(18, 18, Short.MAX_VALUE)
					.addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(cancelButton)
						.addComponent(okButton))
					.addContainerGap())
		);

		contentPane.add(contentPanel, BorderLayout.CENTER);
		pack();
	}

	private void onCancel(ActionEvent e) {
		// Explicit reset, so Cancel reports -1 whatever was stored before.
		selectedSlices = -1;
		dispose();
	}

	private void onOk(ActionEvent e) {
		SpinnerNumberModel model = (SpinnerNumberModel) slabSpinner.getModel();
		// The step of 2 applies to the arrows only, so an even starting value from the viewer is
		// returned as it is.
		selectedSlices = model.getNumber().intValue();
		dispose();
	}

	private void onSpinnerChanged(ChangeEvent e) {
		// Runs for every model change, from the arrows or from committed edits, which keeps the mm
		// label in step with the spinner.
		updateThicknessLabel();
	}

	/**
	 * Recomputes the thickness for the spinner's current value and shows it with a " mm" suffix;
	 * when computeSlabThickness finds no usable geometry, the number shown is the formatted 0.
	 */
	private void updateThicknessLabel() {
		SpinnerNumberModel model = (SpinnerNumberModel) slabSpinner.getModel();
		double thickness = computeSlabThickness(model.getNumber().intValue());
		String text = FormatUtil.formatDouble(thickness, 1) + " mm";
		thicknessValueLabel.setText(text);
	}

}
