/*
 * Modal dialog that asks for a 1-based frame number within the series shown in the viewer's
 * selected panel. The constructor builds the widgets first, then loadSeriesInfo replaces the
 * spinner model with one bounded by the series' image count and starting at the displayed image,
 * and fills the series and range texts. OK, the default button and Enter in the spinner field all
 * go through onOk, which stores the spinner value in selectedFrame and disposes the dialog, while
 * Cancel only disposes. Callers read getSelectedFrame once the modal dialog returns, and -1 means
 * no frame was confirmed.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.DicomImage;
import app.viewer.Messages;
import app.viewer.Series;

import it.drarivo.imageviewer.display.ImageDisplayPanel2;
import it.drarivo.imageviewer.display.MultiImagePanel;

import java.awt.BorderLayout;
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
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class FrameSelectDialog extends JDialog {

	private MultiImagePanel imageViewer;
	/**
	 * Stays -1 unless onOk runs; Cancel and the window close button leave it unchanged, so -1
	 * tells the caller the dialog was dismissed.
	 */
	private int selectedFrame = -1;
	private JButton cancelButton;
	private JLabel rangeLabel;
	private JSpinner frameSpinner;
	private JPanel contentPanel;
	private JButton okButton;
	private JLabel scrollToFrameLabel;
	private JLabel seriesDescrLabel;
	private JLabel seriesInfoLabel;

	public FrameSelectDialog(Frame owner, MultiImagePanel imageViewer) {
		// DOCUMENT_MODAL makes setVisible(true) block until the dialog is disposed, so callers can
		// read the result right after showing it.
		super(owner, Dialog.ModalityType.DOCUMENT_MODAL);

		this.imageViewer = imageViewer;

		// initComponents must run first, because loadSeriesInfo sets models and texts on the
		// widgets it creates.
		initComponents();
		loadSeriesInfo();

		setLocationRelativeTo(imageViewer);

		// Enter pressed while the dialog has focus presses okButton, which routes to onOk.
		getRootPane().setDefaultButton(okButton);
	}

	private void loadSeriesInfo() {
		boolean fillsOK = false;
		// Each step of the chain from panel to displayed image to series may be null; if any is,
		// fillsOK stays false and the fallback model below is used.
		ImageDisplayPanel2 panel = imageViewer.getSelectedPanel();
		if (panel != null) {
			DicomImage d = panel.getDisplayedImage();
			if (d != null) {
				Series s = d.getSeries();
				if (s != null) {
					SpinnerNumberModel model = new SpinnerNumberModel();
					// The image index is 0-based but the spinner shows 1-based numbers: index 0
					// appears as 1, and a 40-image series gives the range 1 to 40.
					model.setValue(d.getIndex() + 1);
					model.setMinimum(new Integer(1));
					model.setMaximum(new Integer(s.getImageCount()));
					frameSpinner.setModel(model);
					fillsOK = true;

					String text = "Se #" + s.getStudyTime() + ", " + s.getModality() + " [" + s.getImageCount()
							+ " images]";
					seriesInfoLabel.setText(text);

					// If the message lookup or formatting throws, the stack trace is printed and
					// rangeLabel keeps its "[]" placeholder; the spinner is already set up, so the
					// dialog still works.
					try {
						text = String.format(Messages.getPrimaryLogger().getString("action.navigateToFrameSelSeries.frameNumRange"),
								s.getImageCount());
						rangeLabel.setText(text);
					} catch (Throwable th) {
						th.printStackTrace();
					}
				}
			}
		}
		if (!fillsOK) {
			// Without a series, frame 1 is the only choice, so OK returns 1.
			frameSpinner.setModel(new SpinnerNumberModel(1, 1, 1, 1));
		}

		// The text field is read after the last setModel call because JSpinner swaps in a new
		// default editor when its model changes, and a field taken earlier would no longer be on
		// screen.
		final JFormattedTextField textField = ((JSpinner.DefaultEditor) frameSpinner.getEditor()).getTextField();

		textField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Enter in the spinner field confirms directly, the same as the OK button.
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
				setLocationRelativeTo(imageViewer);

			}

		};
		// A single 100 ms shot on the event thread; it is started here before setVisible, so it
		// fires while the modal dialog is showing, when focus requests can take effect.
		Timer timer = new Timer(100, listener);
		timer.setRepeats(false);
		timer.start();

		// Sizes the dialog to the new label texts now, so the first showing is already close to
		// its final size.
		pack();
		revalidate();
		repaint();

	}

	/**
	 * Returns the 1-based frame number taken from the spinner, or -1 if OK was never chosen.
	 */
	public int getSelectedFrame() {
		return selectedFrame;
	}

	private void initComponents() {
		contentPanel = new JPanel();
		seriesDescrLabel = new JLabel();
		seriesInfoLabel = new JLabel();
		scrollToFrameLabel = new JLabel();
		frameSpinner = new JSpinner();
		okButton = new JButton();
		cancelButton = new JButton();
		rangeLabel = new JLabel();

		//======== this ========
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Captions come from resource keys looked up through Messages.getPrimaryLogger().
		setTitle(Messages.getPrimaryLogger().getString("action.navigateToFrameSelSeries.frameTitle"));
		Container contentPane = getContentPane();

		//---- seriesDescrLabel ----
		seriesDescrLabel.setText(Messages.getPrimaryLogger().getString("action.navigateToFrameSelSeries.seriesDescr"));

		//---- seriesInfoLabel ----
		seriesInfoLabel.setText("-");

		//---- scrollToFrameLabel ----
		scrollToFrameLabel.setText(Messages.getPrimaryLogger().getString("action.navigateToFrameSelSeries.scrollToFrame"));
		scrollToFrameLabel.setToolTipText("");

		//---- frameSpinner ----
		frameSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));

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

		//---- rangeLabel ----
		rangeLabel.setText("[]");

		// Three rows: the series label and info, then the frame label with the 70-pixel spinner
		// and range text, then OK and Cancel pushed right by a stretching gap.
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
						.addGroup(contentPanelLayout.createSequentialGroup()
							.addComponent(scrollToFrameLabel)
							.addGap(18, 18, 18)
							.addComponent(frameSpinner, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
							.addComponent(rangeLabel)
							.addGap(0, 0, Short.MAX_VALUE))
						.addGroup(GroupLayout.Alignment.TRAILING, contentPanelLayout.createSequentialGroup()
							.addGap(0, 0, Short.MAX_VALUE)
							.addComponent(okButton)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(cancelButton)))
					.addContainerGap())
		);
		// Each row is baseline-aligned, and the trailing container gap can stretch, so extra
		// height goes below the buttons.
		contentPanelLayout.setVerticalGroup(
			contentPanelLayout.createParallelGroup()
				.addGroup(contentPanelLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(seriesDescrLabel)
						.addComponent(seriesInfoLabel))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(scrollToFrameLabel)
						.addComponent(frameSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(rangeLabel))
					.addGap(18, 18, 18)
					.addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(cancelButton)
						.addComponent(okButton))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		contentPane.add(contentPanel, BorderLayout.CENTER);
		// Initial size only; loadSeriesInfo packs again after filling in the real texts.
		pack();
	}

	private void onCancel(ActionEvent e) {
		dispose();
	}

	private void onOk(ActionEvent e) {
		SpinnerNumberModel model = (SpinnerNumberModel) frameSpinner.getModel();
		// Reads the model value, which is 1-based, as set by the arrows or by a committed edit in
		// the text field.
		selectedFrame = model.getNumber().intValue();
		dispose();
	}
}
