package it.drarivo.imageviewer.frames;

import app.viewer.ClientSettings;
import app.viewer.ItemList;
import app.viewer.Messages;
import app.viewer.SwingUtils;
import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Asks for the URL of a DICOM file (prefilled with the configured default) and loads it into the
 * owning screen as a one-file remote file set.
 */
public class LoadFromUrlDialog extends JDialog {
	private final ImageViewer viewer;
	private final ViewerFrame frame;
	/**
	 * The default URL is read once, when the dialog is built.
	 */
	private final JTextField urlField = new JTextField(ViewerSettings.getInstance().defaultLoadUrl, 40);

	public LoadFromUrlDialog(ImageViewer viewer, ViewerFrame frame, boolean modal) {
		super(frame.getWindow(), Messages.getPrimaryLogger().getString("loadURLFrame.frameTitle"), modal);
		this.viewer = viewer;
		this.frame = frame;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JPanel form = new JPanel(new BorderLayout(5, 5));
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		form.add(new JLabel(Messages.getPrimaryLogger().getString("loadURLFrame.urlLabel")), BorderLayout.WEST);
		form.add(urlField, BorderLayout.CENTER);

		JButton okButton = new JButton(Messages.getPrimaryLogger().getString("frame.generic.okCaption"));
		okButton.addActionListener(e -> onOk());
		JButton cancelButton = new JButton(Messages.getPrimaryLogger().getString("frame.generic.cancelCaption"));
		cancelButton.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		pack();
		// A remembered size (from the client settings) replaces the packed one.
		if (ClientSettings.getInstance().getLoadUrlDlgSize().width > 0)
			setSize(ClientSettings.getInstance().getLoadUrlDlgSize());
		SwingUtils.centerDialog(this);
	}

	/**
	 * An empty URL does nothing. The size is remembered for the next dialog.
	 */
	private void onOk() {
		// Surrounding blanks are dropped, so a whitespace-only entry counts as empty and the
		// dialog stays open.
		String url = urlField.getText().trim();
		if (url.length() == 0)
			return;
		// The stored size is updated in place from the current size. The constructor reuses it
		// only when its width is above 0.
		ClientSettings.getInstance().getLoadUrlDlgSize().setSize(getSize());
		// The dialog is disposed before the file set is opened, so it is gone while the load
		// starts.
		dispose();
		ItemList fileSet = new ItemList("Remote fileset");
		// The file set holds exactly one entry, the typed URL, with no second value.
		fileSet.add(url, null);
		viewer.getStudyManager().openRemoteFileSet(frame, fileSet);
	}
}
