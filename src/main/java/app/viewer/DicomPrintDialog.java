/*
 * Sends the controller's images to a network print server chosen from the configured printers. The
 * printer combo drives the settings panel: each selection copies that printer's color support,
 * priority, medium, destination and copy count into the widgets. Print copies those widget values
 * into the controller, builds a PrintScu job from the selected printer's connection and film
 * settings, and runs it on its own thread with this dialog as listener. The job reports back
 * through the three ValueWriter methods. They switch to the event thread and share printJob and
 * progressDialog with startPrint to show progress, report failure and unlock the buttons.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle.ComponentPlacement;

public class DicomPrintDialog extends JDialog implements ValueWriter, ActionListener {
   
   	/**
   	 * Set to 0 once Print is pressed (startPrint does so even when no printer is selected) and
   	 * back to 1 by Close.
   	 */
   	private int result = 1;
   	private ImageViewer viewer;
   	private ViewerFrame model;
   
   	private ViewerController controller;
   	private PrintScu printJob = null;
   	private ProgressDialog progressDialog = null;
   	private ButtonGroup sessionGroup;
   	private JLabel reqLevelLabel;
   	private JButton closeButton;
   	private JCheckBox colorCheckBox;
   	private JRadioButton filmBoxRadio;
   	private JComboBox filmDestCombo;
   	private JLabel filmDestLabel;
   	private JRadioButton filmSessionRadio;
   	private JPanel settingsPanel;
   	private ButtonGroup mediaGroup;
   	private JComboBox mediumCombo;
   	private JLabel mediumLabel;
   	private JLabel copiesLabel;
   	private JSpinner copiesSpinner;
   	private JComboBox printerCombo;
   	private JLabel printerLabel;
   	private JButton printButton;
   	private JPanel printerPanel;
   	private JComboBox priorityCombo;
   	private JLabel priorityLabel;

	public DicomPrintDialog(final ViewerController controller, final boolean modal) {
   		// The owner window comes from the series' view model, the same object kept in model and
   		// later handed to ClientActionNotifier.
   		super(controller.getDataSource().getSeries().getViewModel().getWindow(), modal);
   		this.controller = controller;
   		this.viewer = controller.getDataSource().getViewer();
   		this.model = controller.getDataSource().getSeries().getViewModel();
   		this.buildUi();
   		// Pressing Enter in the dialog triggers Print.
   		this.getRootPane().setDefaultButton(this.printButton);
   		// Both calls need the combos that buildUi created. loadSelectedSettings then reads
   		// whatever printer loadPrinters left selected, whether or not the combo fired an event on
   		// the way.
   		this.loadPrinters();
   		this.loadSelectedSettings();
   		SwingUtils.centerDialog(this);
   	}

	/**
	 * Fills the combo with the configured printers in order and preselects the printer last used,
	 * matched by name against dicomPrintSelPrinter, which startPrint stores. If several printers
	 * share that name the last one wins; if none matches, the first printer is chosen; an empty
	 * list leaves no selection. Because this dialog listens to the combo, these selection changes
	 * also reach loadSelectedSettings through actionPerformed.
	 */
	private void loadPrinters() {
   		this.printerCombo.removeAllItems();
   		int selected = -1;

   		for(int i = 0; i < ViewerSettings.getInstance().getPrinterSettings().getPrinterCount(); ++i) {
   			this.printerCombo.addItem(ViewerSettings.getInstance().getPrinterSettings().getPrinter(i));
   			if(ViewerSettings.getInstance().getPrinterSettings().getPrinter(i).getName().equals(ViewerSettings.getInstance().dicomPrintSelPrinter)) {
   				selected = i;
   			}
   		}

   		if(selected >= 0) {
   			this.printerCombo.setSelectedIndex(selected);
   		}else if(this.printerCombo.getItemCount() > 0) {
   			this.printerCombo.setSelectedIndex(0);
   		}
   	}

	/**
	 * Does nothing when no printer is selected. A printer without color support both disables and
	 * clears the color box, so startPrint cannot request color for it. The three setSelectedItem
	 * calls only take effect when the printer's value equals one of the fixed strings set in
	 * buildUi; for any other value a non-editable combo keeps its current selection.
	 */
	private void loadSelectedSettings() {
   		PrinterSettings printer = (PrinterSettings)this.printerCombo.getSelectedItem();
   		if(printer != null) {
   			this.colorCheckBox.setEnabled(printer.isColor());
   			if(!printer.isColor()) {
   				this.colorCheckBox.setSelected(false);
   			}

   			this.priorityCombo.setSelectedItem(printer.getPriority());
   			this.mediumCombo.setSelectedItem(printer.getMediumType());
   			this.filmDestCombo.setSelectedItem(printer.getFilmDestination());
   			this.copiesSpinner.setValue(new Integer(printer.getNumberOfCopies()));
   		}
   	}
   
   	/**
   	 * Treated as the start of a job. It locks Print and Close while the job runs and creates the
   	 * progress dialog that the other two callbacks forward to. Until it has run, progressDialog is
   	 * null, which is why those callbacks test for null.
   	 */
   	@Override
   	public void writeTimestamped(final Object source, final long value, final String message) {
   		SwingUtils.runOnEventThread(new Runnable() {
   			@Override
   			public void run() {
   				DicomPrintDialog.this.printButton.setEnabled(false);
   				DicomPrintDialog.this.closeButton.setEnabled(false);
   				DicomPrintDialog.this.progressDialog = new ProgressDialog(DicomPrintDialog.this, Messages.getPrimaryLogger().getString("dicomPrint.printDialogTitle"), Messages.getPrimaryLogger().getString("dicomPrint.printInProgressLabel"), false, null);
   				DicomPrintDialog.this.progressDialog.setModal(true);
   				DicomPrintDialog.this.progressDialog.writeTimestamped(source, value, message);
   			}
   		}, false);
   	}

	/**
	 * Forwards a log line to the progress dialog, or drops it when none has been created yet.
	 */
	@Override
	public void writeTimestampedLog(final Object source, final long value, final String message) {
   		SwingUtils.runOnEventThread(new Runnable() {
   			@Override
   			public void run() {
   				if(DicomPrintDialog.this.progressDialog != null) {
   					DicomPrintDialog.this.progressDialog.writeTimestampedLog(source, value, message);
   				}

   			}
   		}, false);
   	}

	/**
	 * Treated as the end of a job. It forwards the value, shows an error dialog when the job's
	 * status is nonzero, then clears printJob and re-enables both buttons so another print can
	 * start. It reads printJob, so it relies on startPrint having stored the job before the thread
	 * began.
	 */
	@Override
	public void writeValue(final Object source, final String message) {
   		SwingUtils.runOnEventThread(new Runnable() {
   			@Override
   			public void run() {
   				if(DicomPrintDialog.this.progressDialog != null) {
   					DicomPrintDialog.this.progressDialog.writeValue(source, message);
   				}

   				if(DicomPrintDialog.this.printJob.getStatus() != 0) {
   					SwingUtils.showInfoDialog(DicomPrintDialog.this, Messages.getPrimaryLogger().getString("err.dlg.dicomPrintFailed.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 0);
   				}

   				DicomPrintDialog.this.printJob = null;
   				DicomPrintDialog.this.printButton.setEnabled(true);
   				DicomPrintDialog.this.closeButton.setEnabled(true);
   			}
   		}, false);
   	}

	/**
	 * Creates every widget, then lays out the printer panel, the settings panel and the button
	 * row. Session level starts at film session, priority at MED and copies at 1 until
	 * loadSelectedSettings overrides them.
	 */
	private void buildUi() {
   		this.mediaGroup = new ButtonGroup();
   		this.sessionGroup = new ButtonGroup();
   		this.printerPanel = new JPanel();
   		this.printerLabel = new JLabel();
   		this.printerCombo = new JComboBox();
   		this.colorCheckBox = new JCheckBox();
   		this.reqLevelLabel = new JLabel();
   		this.filmSessionRadio = new JRadioButton();
   		this.filmBoxRadio = new JRadioButton();
   		this.settingsPanel = new JPanel();
   		this.priorityLabel = new JLabel();
   		this.priorityCombo = new JComboBox();
   		this.mediumLabel = new JLabel();
   		this.mediumCombo = new JComboBox();
   		this.filmDestLabel = new JLabel();
   		this.filmDestCombo = new JComboBox();
   		this.copiesLabel = new JLabel();
   		this.copiesSpinner = new JSpinner();
   		this.closeButton = new JButton();
   		this.printButton = new JButton();
   		this.setDefaultCloseOperation(2);
   		this.setTitle(Messages.getPrimaryLogger().getString("dicomPrint.printDialogTitle"));
   		this.setResizable(false);
   		this.printerPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dicomPrint.printerSelGroupTitle")));
   		this.printerLabel.setText(Messages.getPrimaryLogger().getString("dicomPrint.outputPrinterLabel"));
   		// The dialog itself listens to the printer combo and to both buttons; actionPerformed
   		// tells them apart by event source.
   		this.printerCombo.addActionListener(this);
   		this.colorCheckBox.setText(Messages.getPrimaryLogger().getString("dicomPrint.colorPrintLabel"));
   		this.colorCheckBox.setMargin(new Insets(0, 0, 0, 0));
   		this.reqLevelLabel.setText(Messages.getPrimaryLogger().getString("dicomPrint.printReqLevelLabel"));
   		this.sessionGroup.add(this.filmSessionRadio);
   		this.filmSessionRadio.setSelected(true);
   		this.filmSessionRadio.setText(Messages.getPrimaryLogger().getString("dicomPrint.filmSessionLevelLabel"));
   		this.filmSessionRadio.setMargin(new Insets(2, 0, 2, 0));
   		this.sessionGroup.add(this.filmBoxRadio);
   		this.filmBoxRadio.setText(Messages.getPrimaryLogger().getString("dicomPrint.filmBoxLevelLabel"));
   		this.filmBoxRadio.setMargin(new Insets(2, 0, 2, 0));
   		GroupLayout layout = new GroupLayout(this.printerPanel);
   		this.printerPanel.setLayout(layout);
   		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(this.printerLabel).addComponent(this.reqLevelLabel)).addPreferredGap(ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(this.filmSessionRadio).addComponent(this.filmBoxRadio)).addContainerGap(-1, 32767)).addGroup(layout.createSequentialGroup().addComponent(this.printerCombo, 0, -1, 32767).addContainerGap()))).addGroup(layout.createSequentialGroup().addComponent(this.colorCheckBox).addContainerGap()))));
   		layout.linkSize(0, new Component[]{this.reqLevelLabel, this.printerLabel});
   		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(this.printerLabel).addComponent(this.printerCombo, -2, -1, -2)).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(this.reqLevelLabel).addComponent(this.filmSessionRadio)).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.filmBoxRadio).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(this.colorCheckBox)));
   		this.settingsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dicomPrinter.sessionGroupCaption")));
   		this.priorityLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.priorityLabel"));
   		// These fixed lists are the only values the combos can show, and startPrint passes the
   		// selected string through unchanged.
   		this.priorityCombo.setModel(new DefaultComboBoxModel(new String[]{"LOW", "MED", "HIGH"}));
   		this.priorityCombo.setSelectedIndex(1);
   		this.mediumLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.mediumTypeLabel"));
   		this.mediumCombo.setModel(new DefaultComboBoxModel(new String[]{"BLUE FILM", "CLEAR FILM", "PAPER", "MAMMO BLUE FILM", "MAMMO CLEAR FILM"}));
   		this.filmDestLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.filmDestLabel"));
   		this.filmDestCombo.setModel(new DefaultComboBoxModel(new String[]{"PROCESSOR", "MAGAZINE", "BIN_1", "BIN_2", "BIN_3", "BIN_4", "BIN_5", "BIN_6", "BIN_7", "BIN_8", "BIN_9"}));
   		this.copiesLabel.setText(Messages.getPrimaryLogger().getString("dicomPrinter.numOfCopiesLabel"));
   		this.copiesSpinner.setValue(Integer.valueOf(1));
   		GroupLayout settingsLayout = new GroupLayout(this.settingsPanel);
   		this.settingsPanel.setLayout(settingsLayout);
   		settingsLayout.setHorizontalGroup(settingsLayout.createParallelGroup(Alignment.LEADING).addGroup(settingsLayout.createSequentialGroup().addContainerGap().addGroup(settingsLayout.createParallelGroup(Alignment.LEADING).addComponent(this.priorityLabel).addComponent(this.mediumLabel)).addPreferredGap(ComponentPlacement.RELATED).addGroup(settingsLayout.createParallelGroup(Alignment.LEADING).addComponent(this.priorityCombo, 0, 104, 32767).addComponent(this.mediumCombo, 0, 104, 32767)).addPreferredGap(ComponentPlacement.RELATED, 201, 32767).addGroup(settingsLayout.createParallelGroup(Alignment.LEADING).addComponent(this.filmDestLabel).addComponent(this.copiesLabel)).addPreferredGap(ComponentPlacement.RELATED).addGroup(settingsLayout.createParallelGroup(Alignment.LEADING).addComponent(this.filmDestCombo, 0, 104, 32767).addComponent(this.copiesSpinner, -1, 104, 32767)).addContainerGap()));
   		settingsLayout.linkSize(0, new Component[]{this.filmDestCombo, this.mediumCombo, this.copiesSpinner, this.priorityCombo});
   		settingsLayout.linkSize(0, new Component[]{this.mediumLabel, this.priorityLabel});
   		settingsLayout.linkSize(0, new Component[]{this.filmDestLabel, this.copiesLabel});
   		settingsLayout.setVerticalGroup(settingsLayout.createParallelGroup(Alignment.LEADING).addGroup(settingsLayout.createSequentialGroup().addGroup(settingsLayout.createParallelGroup(Alignment.LEADING).addGroup(settingsLayout.createSequentialGroup().addGroup(settingsLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.priorityLabel).addComponent(this.priorityCombo, -2, -1, -2)).addPreferredGap(ComponentPlacement.RELATED).addGroup(settingsLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.mediumLabel).addComponent(this.mediumCombo, -2, -1, -2))).addGroup(settingsLayout.createSequentialGroup().addGroup(settingsLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.filmDestLabel).addComponent(this.filmDestCombo, -2, -1, -2)).addPreferredGap(ComponentPlacement.RELATED).addGroup(settingsLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.copiesLabel).addComponent(this.copiesSpinner, -2, -1, -2)))).addContainerGap(-1, 32767)));
   		settingsLayout.linkSize(1, new Component[]{this.filmDestCombo, this.mediumCombo, this.copiesSpinner, this.priorityCombo});
   		this.closeButton.setText(Messages.getPrimaryLogger().getString("dicomPrint.closeCaption"));
   		this.closeButton.addActionListener(this);
   		this.printButton.setText(Messages.getPrimaryLogger().getString("dicomPrint.printCaption"));
   		this.printButton.addActionListener(this);
   		GroupLayout contentLayout = new GroupLayout(this.getContentPane());
   		this.getContentPane().setLayout(contentLayout);
   		contentLayout.setHorizontalGroup(contentLayout.createParallelGroup(Alignment.LEADING).addGroup(contentLayout.createSequentialGroup().addContainerGap().addGroup(contentLayout.createParallelGroup(Alignment.LEADING).addComponent(this.printerPanel, Alignment.TRAILING, -1, -1, 32767).addComponent(this.settingsPanel, -1, -1, 32767).addGroup(Alignment.TRAILING, contentLayout.createSequentialGroup().addComponent(this.printButton).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.closeButton))).addContainerGap()));
   		contentLayout.linkSize(0, new Component[]{this.closeButton, this.printButton});
   		contentLayout.setVerticalGroup(contentLayout.createParallelGroup(Alignment.LEADING).addGroup(contentLayout.createSequentialGroup().addContainerGap().addComponent(this.printerPanel, -2, -1, -2).addGap(18, 18, 18).addComponent(this.settingsPanel, -2, -1, -2).addGap(18, 18, 32767).addGroup(contentLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.closeButton).addComponent(this.printButton)).addContainerGap()));
   		contentLayout.linkSize(1, new Component[]{this.closeButton, this.printButton});
   		this.pack();
   	}

	/**
	 * Dispatches on the component that fired the event; an event from any other source does
	 * nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
   		if(event.getSource() == this.printerCombo) {
   			this.onPrinterChanged(event);
   		}else if(event.getSource() == this.closeButton) {
   			this.cancelDialog(event);
   		}else if(event.getSource() == this.printButton) {
   			this.startPrint(event);
   		}

   	}

   	/**
   	 * When no printer is selected it only sets result. Otherwise it disables Print, pushes the
   	 * widget values into the controller, configures a print job from the selected printer, saves
   	 * the choices and starts the job.
   	 */
   	private void startPrint(ActionEvent event) {
   		this.result = 0;
   		PrinterSettings printer = (PrinterSettings)this.printerCombo.getSelectedItem();
   		if(printer != null) {
   			this.printButton.setEnabled(false);
   			// These controller setters run before the job exists; the same controller is passed to
   			// the PrintScu constructor below.
   			this.controller.setFilmType((String)this.mediumCombo.getSelectedItem());
   			this.controller.setModality((String)this.priorityCombo.getSelectedItem());
   			this.controller.setProcessorName((String)this.filmDestCombo.getSelectedItem());
   			// The cast holds because both buildUi and loadSelectedSettings store Integer values in
   			// the spinner.
   			this.controller.setCopies(((Integer)this.copiesSpinner.getValue()).intValue());
   			// The AE title is set on the object returned by clone(), not on the instance that
   			// getInstance() returns.
   			ImplementationIdentity config = (ImplementationIdentity)ImplementationIdentity.getInstance().clone();
   			config.setImplementationVersionName(ViewerSettings.getInstance().getDicomParams().getPrintScuAeTitle());
   			this.printJob = new PrintScu(config, true, this.colorCheckBox.isSelected(), this.controller);
   			this.printJob.setHost(printer.getHost());
   			this.printJob.setAeTitle(printer.getAeTitle());
   			this.printJob.setPort(printer.getPort());
   			this.printJob.setImageDisplayFormat(printer.getImageDisplayFormat());
   			this.printJob.setFilmSizeId(printer.getFilmSizeId());
   			this.printJob.setFilmOrientation(printer.getFilmOrientation());
   			// The stored printer name is what loadPrinters matches on to preselect this printer
   			// the next time the dialog opens.
   			ViewerSettings.getInstance().dicomPrintSelPrinter = printer.getName();
   			ViewerSettings.getInstance().dicomPrintInColor = this.colorCheckBox.isSelected();
   			// The film session radio maps to level "FilmSession" and action mode 0; the film box
   			// radio maps to "FilmBox" and action mode 1.
   			if(this.filmSessionRadio.isSelected()) {
   				ViewerSettings.getInstance().dicomPrintLevel = "FilmSession";
   				this.printJob.setActionMode(0);
   			}else {
   				ViewerSettings.getInstance().dicomPrintLevel = "FilmBox";
   				this.printJob.setActionMode(1);
   			}

   			// The notifier is created and started only when the dateFormat setting is non-empty.
   			if(Settings.getInstance().dateFormat.length() > 0) {
   				ClientActionNotifier tracker = new ClientActionNotifier(this.viewer, this.model);
   				tracker.setFromComposer("PrintToDICOMPrinter", this.controller);
   				tracker.start();
   			}

   			// The listener must be set before the thread starts, because its callbacks are the
   			// only place that re-enables the buttons and clears printJob.
   			this.printJob.setListener(this);
   			Thread thread = new Thread(this.printJob);
   			thread.setPriority(5);
   			thread.start();
   		}

   	}

   	private void cancelDialog(ActionEvent event) {
   		this.result = 1;
   		this.dispose();
   	}

   	private void onPrinterChanged(ActionEvent event) {
   		this.loadSelectedSettings();
   	}
}
