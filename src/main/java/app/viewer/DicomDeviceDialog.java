package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Modal editor for one DicomDevice: name, AE title, host, TCP port and whether the device accepts
 * images sent to it (capability bit 0x01). OK validates the fields and writes them into the device;
 * getResult() is then 0, and 1 after Cancel or closing the window.
 */
public class DicomDeviceDialog extends JDialog {
	/**
	 * 1 unless the last OK passed validation. setVisible(true) resets it on each showing.
	 */
	private int result = 1;
	private final DicomDevice device;
	private final JTextField nameField = new JTextField(20);
	private final JTextField aeTitleField = new JTextField(16);
	private final JTextField hostNameField = new JTextField(20);
	private final JTextField portField = new JTextField(6);
	private final JCheckBox storeCheck = new JCheckBox(Messages.getPrimaryLogger().getMessage("dicomDevice.storeDestinationCaption"));

	public DicomDeviceDialog(ImageViewer viewer, DicomDevice device, Dialog owner, boolean modal) {
		super(owner, Messages.getPrimaryLogger().getMessage("dicomDevice.settingsDialogTitle"), modal);
		this.device = device;
		// Hidden rather than disposed, so the same dialog can be shown again and getResult read
		// after it closes.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setResizable(false);

		JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
		form.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("dicomDevice.identification")));
		form.add(new JLabel(Messages.getPrimaryLogger().getLabel("dicomDevice.name")));
		form.add(nameField);
		form.add(new JLabel(Messages.getPrimaryLogger().getLabel("dicomDevice.aeTitle")));
		form.add(aeTitleField);
		form.add(new JLabel(Messages.getPrimaryLogger().getLabel("dicomDevice.hostName")));
		form.add(hostNameField);
		form.add(new JLabel(Messages.getPrimaryLogger().getLabel("dicomDevice.tcpPort")));
		form.add(portField);
		form.add(storeCheck);

		JButton okButton = new JButton(Messages.getPrimaryLogger().getMessage("frame.generic.okCaption"));
		okButton.addActionListener(e -> onOk());
		JButton cancelButton = new JButton(Messages.getPrimaryLogger().getMessage("frame.generic.cancelCaption"));
		cancelButton.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(form, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(okButton);
		pack();
		SwingUtils.centerDialog(this);
	}

	/**
	 * Each showing starts from the device's current values.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Resetting here keeps an earlier OK from counting for this showing. The fields reload
			// from the device, dropping unsaved edits.
			result = 1;
			nameField.setText(device.getName());
			aeTitleField.setText(device.getAeTitle());
			hostNameField.setText(device.getHost());
			portField.setText("" + device.getPort());
			storeCheck.setSelected(device.hasCapabilityFlag());
		}
		super.setVisible(visible);
	}

	public int getResult() {
		return result;
	}

	private void onOk() {
		String aeTitle = aeTitleField.getText().trim();
		// A port that is not a number stays -1 and then fails the range check.
		int port = -1;
		try {
			port = Integer.parseInt(portField.getText().trim());
		} catch (NumberFormatException ex) {
		}
		String error = null;
		// Only the first failing check is reported. The host is not checked and may be empty.
		if (nameField.getText().trim().length() == 0)
			error = "err.dlg.emptyPrinterName.msg";
		else if (aeTitle.length() == 0 || aeTitle.length() > 16)
			error = "err.dlg.invalidAETitle.msg";
		else if (port < 1 || port > 65535)
			error = "err.dlg.invalidTCPPort.msg";
		if (error != null) {
			SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage(error),
					Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
			// On error the dialog stays open and the device is untouched.
			return;
		}
		// Written only once every check has passed, so the device is never partly updated.
		device.setName(nameField.getText().trim());
		device.setAeTitle(aeTitle);
		device.setHost(hostNameField.getText().trim());
		device.setPort(port);
		// The whole capabilities value becomes 1 or 0, not just the one flag.
		device.setCapabilities(storeCheck.isSelected() ? 1 : 0);
		result = 0;
		setVisible(false);
	}
}
