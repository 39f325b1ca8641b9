/*
 * Shows a modal form for one printer's connection and print-session fields and reports whether the
 * user accepted it. The constructor builds and lays out the widgets with default values, then
 * loadFields replaces those values from the PrinterSettings it was given. OK runs validateFields
 * and, only if that passes, saveFields writes the trimmed form values into that same object before
 * the dialog disposes itself. Cancel disposes without writing. Since the object is changed in
 * place, PrinterListPanel passes a copy when modifying an existing printer.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Modal editor for one PrinterSettings. OK writes the fields back into the item passed in, or into a
 * new one when none was given. Cancel and closing the window leave it untouched. Callers read
 * getResult() once setVisible returns, where 0 means accepted and 1 means cancelled.
 */
public class PrinterSettingsDialog extends JDialog
	implements ActionListener
{
	/**
	 * Starts at 1, so a dialog closed from the window's close box, which sets nothing, reads as
	 * cancelled.
	 */
	private int result = 1;
	private ImageViewer viewer = null;
	/**
	 * The object loaded into and saved back to. It is held by reference, so the caller sees every
	 * write saveFields makes.
	 */
	private PrinterSettings printer = null;

	private JLabel aeTitleLabel;
	private JTextField aeTitleField;
	private JButton cancelButton;
	private JCheckBox colorCheckBox;
	private JComboBox filmDestCombo;
	private JLabel filmDestLabel;
	private JPanel sessionPanel;
	private JLabel hostNameLabel;
	private JTextField hostNameField;
	private JPanel identPanel;
	private JComboBox mediumTypeCombo;
	private JLabel mediumTypeLabel;
	private JLabel copiesLabel;
	private JSpinner copiesSpinner;
	private JButton okButton;
	private JLabel nameLabel;
	private JTextField nameField;
	private JComboBox priorityCombo;
	private JLabel priorityLabel;
	private JLabel portLabel;
	private JTextField portField;

	/**
	 * Order matters here. buildUi creates every field and ends with pack, then loadFields
	 * overwrites the built-in defaults. With modal true, the caller's setVisible(true) blocks
	 * until onOk or onCancel disposes the dialog. The default button makes Enter in any field act
	 * as OK.
	 */
	public PrinterSettingsDialog(ImageViewer viewer, PrinterSettings printer, Dialog owner, boolean modal)
	{
		super(owner, modal);
		this.viewer = viewer;
		this.printer = printer;

		buildUi();

		getRootPane().setDefaultButton(okButton);
		loadFields();

		SwingUtils.centerDialog(this);
	}

	public int getResult()
	{
		return result;
	}

	/**
	 * With a null printer the form keeps the defaults from buildUi: "New DICOM Printer",
	 * "PRINTER_AE", "localhost", port 104, priority MED, the first medium type and film
	 * destination, and one copy.
	 */
	private void loadFields()
	{
		if (printer == null)
		{
			return;
		}

		nameField.setText(printer.getName());
		aeTitleField.setText(printer.getAeTitle());
		hostNameField.setText(printer.getHost());
		// String concatenation turns the stored int into field text, so 104 becomes "104".
		portField.setText("" + printer.getPort());
		colorCheckBox.setSelected(printer.isColor());

		// For a non-editable JComboBox, setSelectedItem ignores a value equal to no item, so an
		// unknown stored value leaves the default selection in place.
		priorityCombo.setSelectedItem(printer.getPriority());
		mediumTypeCombo.setSelectedItem(printer.getMediumType());
		filmDestCombo.setSelectedItem(printer.getFilmDestination());
		// The spinner is fed an Integer object, matching the Integer values its SpinnerNumberModel
		// holds and that saveFields casts back.
		copiesSpinner.setValue(new Integer(printer.getNumberOfCopies()));
	}
	
	/**
	 * Runs only from onOk after validateFields has passed, so Integer.parseInt here meets text
	 * that already parsed once and cannot throw. Every text value is trimmed the same way
	 * validateFields trimmed it, so " 104 " is stored as port 104. When no printer was given, a
	 * new PrinterSettings is created and filled.
	 */
	private void saveFields()
	{
		if (printer == null)
		{
			printer = new PrinterSettings();
		}

		// This trimmed name is what PrinterListPanel checks for clashes once the dialog closes.
		printer.setName(nameField.getText().trim());
		printer.setAeTitle(aeTitleField.getText().trim());
		printer.setHost(hostNameField.getText().trim());
		printer.setPort(Integer.parseInt(portField.getText().trim()));
		printer.setColor(colorCheckBox.isSelected());

		// The combos are not editable and hold only String items, so these casts hold. The
		// spinner's number model holds Integer values, so its cast holds too.
		printer.setPriority((String)priorityCombo.getSelectedItem());
		printer.setMediumType((String)mediumTypeCombo.getSelectedItem());
		printer.setFilmDestination((String)filmDestCombo.getSelectedItem());
		printer.setNumberOfCopies(((Integer)copiesSpinner.getValue()).intValue());
	}
	
	/**
	 * Checks the name, the AE title and the port in that order and stops at the first failure. It
	 * shows one error message and returns false, so onOk keeps the dialog open for correction. The
	 * host name is not checked, and the combos and spinner offer only their own values.
	 */
	private boolean validateFields()
	{
		// A name made only of spaces trims to length 0 and is refused.
		if (nameField.getText().trim().length() == 0)
		{
			SwingUtils.showInfoDialog(this, 
									Messages.getPrimaryLogger().getMessage("err.dlg.emptyPrinterName.msg"), 
									Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 
									JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The AE title must be 1 to 16 characters after trimming, the length limit DICOM sets for
		// an application entity title. An empty field or a 17-character title is refused.
		if ((aeTitleField.getText().trim().length() == 0) ||
			(aeTitleField.getText().trim().length() > 16))
		{
			SwingUtils.showInfoDialog(this, 
									Messages.getPrimaryLogger().getMessage("err.dlg.invalidAETitle.msg"), 
									Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 
									JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// A port outside 1 to 65535, such as 0 or 70000, and text that is not an integer, such as
		// "abc" or an empty field, which makes parseInt throw, both end in the same invalid-port
		// message.
		try
		{
			int tcpPort = Integer.parseInt(portField.getText().trim());
			
			if ((tcpPort < 1) || (tcpPort > 65535))
			{
				SwingUtils.showInfoDialog(this, 
										Messages.getPrimaryLogger().getMessage("err.dlg.invalidTCPPort.msg"), 
										Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 
										JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		catch (Exception ex)
		{
			SwingUtils.showInfoDialog(this, 
									Messages.getPrimaryLogger().getMessage("err.dlg.invalidTCPPort.msg"), 
									Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), 
									JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Creates every widget and sets defaults that stay visible only when no printer is loaded. It
	 * arranges an identification group above a session group, with OK and Cancel at the bottom
	 * right, and packs the window. It must run before loadFields and setDefaultButton, both of
	 * which use the components it creates.
	 */
	private void buildUi()
	{
		identPanel = new JPanel();
                nameLabel = new JLabel();
                nameField = new JTextField();
                aeTitleField = new JTextField();
                aeTitleLabel = new JLabel();
                hostNameLabel = new JLabel();
                hostNameField = new JTextField();
                portLabel = new JLabel();
                portField = new JTextField();
                colorCheckBox = new JCheckBox();
                sessionPanel = new JPanel();
                priorityLabel = new JLabel();
                priorityCombo = new JComboBox<>();
                mediumTypeLabel = new JLabel();
                mediumTypeCombo = new JComboBox<>();
                filmDestLabel = new JLabel();
                filmDestCombo = new JComboBox<>();
                copiesLabel = new JLabel();
                copiesSpinner = new JSpinner();
                cancelButton = new JButton();
                okButton = new JButton();

                // Closing the window only disposes it. No listener touches result, so the caller
                // sees its current value: 1 unless an earlier OK was accepted.
                setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                setTitle(Messages.getPrimaryLogger().getMessage("dicomPrinter.settingsDialogTitle"));
                setResizable(false);

                identPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("dicomDevice.identification")));

                nameLabel.setLabelFor(nameField);
                nameLabel.setText(Messages.getPrimaryLogger().getLabel("dicomDevice.name"));
                
                // These values are placeholders; loadFields replaces them whenever a printer is
                // given.
                nameField.setText("New DICOM Printer");
                
                aeTitleField.setText("PRINTER_AE");
                
                aeTitleLabel.setLabelFor(aeTitleField);
                aeTitleLabel.setText(Messages.getPrimaryLogger().getLabel("dicomDevice.aeTitle"));
                
                hostNameLabel.setLabelFor(hostNameField);
                hostNameLabel.setText(Messages.getPrimaryLogger().getLabel("dicomDevice.hostName"));
                
                hostNameField.setText("localhost");
                
                portLabel.setLabelFor(portField);
                portLabel.setText(Messages.getPrimaryLogger().getLabel("dicomDevice.tcpPort"));
                
                portField.setText("104");
                
                colorCheckBox.setText(Messages.getPrimaryLogger().getMessage("dicomPrinter.colorSupportLabel"));
                colorCheckBox.setMargin(new Insets(0, 0, 0, 0));

                // The labels sit in one column and the fields in a second column that takes the
                // spare width, with the color check box on its own line below both.
                GroupLayout identLayout = new GroupLayout(identPanel);
                identPanel.setLayout(identLayout);
                identLayout.setHorizontalGroup(
                        identLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(identLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(identLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(identLayout.createSequentialGroup()
                                                        .addGroup(identLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(nameLabel)
                                                                .addComponent(aeTitleLabel)
                                                                .addComponent(hostNameLabel)
                                                                .addComponent(portLabel))
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(identLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(nameField, GroupLayout.Alignment.TRAILING)
                                                                .addComponent(aeTitleField, GroupLayout.Alignment.TRAILING)
                                                                .addComponent(portField, GroupLayout.Alignment.TRAILING)
                                                                .addComponent(hostNameField)))
                                                .addComponent(colorCheckBox))
                                        .addContainerGap())
                );
                // Gives the four labels one width, so every text field starts at the same x
                // position.
                identLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {aeTitleLabel, hostNameLabel, nameLabel, portLabel});

                // Vertically, each label shares a baseline with its field, fields keep their
                // preferred height, and the check box follows after a wider unrelated gap.
                identLayout.setVerticalGroup(
                        identLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(identLayout.createSequentialGroup()
                                        .addGroup(identLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(nameLabel)
                                                .addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(identLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(aeTitleLabel)
                                                .addComponent(aeTitleField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(identLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(hostNameLabel)
                                                .addComponent(hostNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(identLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(portLabel)
                                                .addComponent(portField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(colorCheckBox)
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );

                sessionPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("dicomPrinter.sessionGroupCaption")));

                priorityLabel.setLabelFor(priorityCombo);
                priorityLabel.setText(Messages.getPrimaryLogger().getMessage("dicomPrinter.priorityLabel"));
                
                // The index-1 default is "MED". Item strings have to match what PrinterSettings
                // stores, or setSelectedItem in loadFields will not select them.
                priorityCombo.setModel(new DefaultComboBoxModel<>(new String[] {"LOW", "MED", "HIGH" }));
                priorityCombo.setSelectedIndex(1);

                mediumTypeLabel.setLabelFor(mediumTypeCombo);
                mediumTypeLabel.setText(Messages.getPrimaryLogger().getMessage("dicomPrinter.mediumTypeLabel"));
                
                // A DefaultComboBoxModel built from an array selects its first item, so "BLUE
                // FILM" is the initial medium type without any setSelectedIndex call.
                mediumTypeCombo.setModel(new DefaultComboBoxModel<>(new String[] {"BLUE FILM", "CLEAR FILM", "PAPER", "MAMMO BLUE FILM", "MAMMO CLEAR FILM" }));

                filmDestLabel.setLabelFor(filmDestCombo);
                filmDestLabel.setText(Messages.getPrimaryLogger().getMessage("dicomPrinter.filmDestLabel"));
                
                // The same rule makes "PROCESSOR" the initial film destination.
                filmDestCombo.setModel(new DefaultComboBoxModel<>(new String[] {"PROCESSOR", "MAGAZINE", "BIN_1", "BIN_2", "BIN_3", "BIN_4", "BIN_5", "BIN_6", "BIN_7", "BIN_8", "BIN_9" }));

                copiesLabel.setLabelFor(copiesSpinner);
                copiesLabel.setText(Messages.getPrimaryLogger().getMessage("dicomPrinter.numOfCopiesLabel"));
                
                // Value 1, minimum 1, maximum 100, step 1, so the arrows keep the copy count
                // between 1 and 100.
                copiesSpinner.setModel(new SpinnerNumberModel(1, 1, 100, 1));
                copiesSpinner.setValue(1);

                GroupLayout sessionLayout = new GroupLayout(sessionPanel);
                sessionPanel.setLayout(sessionLayout);
                // Two label-and-control column pairs, priority and medium type on the left and
                // film destination and copies on the right, are split by a gap that stretches from
                // a preferred 178 pixels.
                sessionLayout.setHorizontalGroup(
                        sessionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(sessionLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(sessionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(mediumTypeLabel)
                                                .addComponent(priorityLabel))
                                        .addGap(16, 16, 16)
                                        .addGroup(sessionLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                .addComponent(mediumTypeCombo, 0, 104, Short.MAX_VALUE)
                                                .addComponent(priorityCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 178, Short.MAX_VALUE)
                                        .addGroup(sessionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(filmDestLabel)
                                                .addComponent(copiesLabel))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(sessionLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                .addComponent(filmDestCombo, 0, 104, Short.MAX_VALUE)
                                                .addComponent(copiesSpinner))
                                        .addContainerGap())
                );
                // The four controls share one width so the left and right columns line up.
                sessionLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {filmDestCombo, mediumTypeCombo, copiesSpinner, priorityCombo});

                sessionLayout.setVerticalGroup(
                        sessionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(sessionLayout.createSequentialGroup()
                                        .addGroup(sessionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(sessionLayout.createSequentialGroup()
                                                        .addGroup(sessionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                                .addComponent(priorityLabel)
                                                                .addComponent(priorityCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(sessionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                                .addComponent(mediumTypeLabel)
                                                                .addComponent(mediumTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                                .addGroup(sessionLayout.createSequentialGroup()
                                                        .addGroup(sessionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                                .addComponent(filmDestLabel)
                                                                .addComponent(filmDestCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(sessionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                                .addComponent(copiesLabel)
                                                                .addComponent(copiesSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
                // They also share one height, so a combo row and the spinner row match.
                sessionLayout.linkSize(SwingConstants.VERTICAL, new Component[] {filmDestCombo, mediumTypeCombo, copiesSpinner, priorityCombo});

                cancelButton.setText(Messages.getPrimaryLogger().getMessage("frame.generic.cancelCaption"));
                // Both buttons report to this dialog's actionPerformed, which tells them apart by
                // event source.
                cancelButton.addActionListener(this);

                okButton.setText(Messages.getPrimaryLogger().getMessage("frame.generic.okCaption"));
                okButton.addActionListener(this);

                // The two groups stack at full width, and the OK and Cancel pair is aligned to the
                // trailing edge with OK first.
                GroupLayout contentLayout = new GroupLayout(getContentPane());
                getContentPane().setLayout(contentLayout);
                contentLayout.setHorizontalGroup(
                        contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(contentLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(identPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(sessionPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGroup(GroupLayout.Alignment.TRAILING, contentLayout.createSequentialGroup()
                                                        .addComponent(okButton)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(cancelButton)))
                                        .addContainerGap())
                );
                // OK and Cancel get one common width, the wider of the two.
                contentLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

                contentLayout.setVerticalGroup(
                        contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(contentLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(identPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(sessionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(cancelButton)
                                                .addComponent(okButton))
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
                contentLayout.linkSize(SwingConstants.VERTICAL, new Component[] {cancelButton, okButton});

                // Sizes the non-resizable dialog to the preferred size of the layout built above.
                pack();
	}

	/**
	 * Only the two buttons register this listener, so any other source falls through and does
	 * nothing.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		if (ev.getSource() == cancelButton)
		{
			onCancel(ev);
		}
		else if (ev.getSource() == okButton)
		{
			onOk(ev);
		}
	}
	
	/**
	 * result is set to 0 only once validation passes. If validation fails, the dialog stays open
	 * and result is left as it was.
	 */
	private void onOk(ActionEvent ev)
	{
		if (validateFields())
		{
			result = 0;
			// saveFields depends on validateFields having accepted the port text, because its
			// parseInt call has no catch.
			saveFields();
			// Ends the modal setVisible call in the caller, which then reads result.
			dispose();
		}
	}

	/**
	 * Sets result back to 1, even after an earlier accepted OK when the caller shows the dialog
	 * again, so the caller sees a cancel.
	 */
	private void onCancel(ActionEvent ev)
	{
		result = 1;
		dispose();
	}
}
