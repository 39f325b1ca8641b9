package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Settings page for local storage: the cache lives in the session's temporary folder (policy 0)
 * or in a folder chosen by the user (policy 1), and the debug log file can be switched on. The
 * values are written to the client settings on Apply and OK.
 */
public class StorageSettingsPanel extends SettingsPanel {
	private JRadioButton sessionCacheOption;
	private JRadioButton customCacheOption;
	private JTextField cacheFolderField;
	private JButton browseButton;
	private JCheckBox debugFileCheck;

	public StorageSettingsPanel(ImageViewer viewer, SettingsDialog dialog) {
		super(viewer, dialog);
	}

	@Override
	public void markInitialized() {
		// The fields exist only after the layout is built, so building comes before the
		// preferences are read.
		buildLayout();
		ClientSession prefs = ClientSettings.getInstance().getLocalStoragePrefs();
		customCacheOption.setSelected(prefs.getCachePolicy() == 1);
		// Any policy other than 1 shows as the session cache.
		sessionCacheOption.setSelected(prefs.getCachePolicy() != 1);
		cacheFolderField.setText(prefs.getCacheFolderPath());
		debugFileCheck.setSelected(prefs.isDebugFileEnabled());
		// Folder field and Browse follow the loaded choice from the start.
		updateEnabled();
		super.markInitialized();
	}

	@Override
	public boolean isApplyAllowed() {
		// Only a page that has been set up writes its values; before markInitialized its fields do
		// not exist.
		if (initialized)
			saveSettings();
		return true;
	}

	@Override
	public boolean isOkAllowed() {
		if (initialized)
			saveSettings();
		return true;
	}

	/**
	 * The folder is stored before the policy, because setting policy 0 resets the folder to the
	 * session path.
	 */
	private void saveSettings() {
		ClientSession prefs = ClientSettings.getInstance().getLocalStoragePrefs();
		// With the session cache chosen the folder field is not written, so the policy reset
		// decides the folder.
		if (customCacheOption.isSelected())
			prefs.setCacheFolderPath(cacheFolderField.getText().trim());
		prefs.setCachePolicy(customCacheOption.isSelected() ? 1 : 0);
		prefs.setDebugFileEnabled(debugFileCheck.isSelected());
	}

	private void updateEnabled() {
		cacheFolderField.setEnabled(customCacheOption.isSelected());
		browseButton.setEnabled(customCacheOption.isSelected());
	}

	private void browse() {
		// Opens in the folder typed in the field; cancelling keeps the text as it was.
		JFileChooser chooser = new JFileChooser(cacheFolderField.getText());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			cacheFolderField.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	private void buildLayout() {
		sessionCacheOption = new JRadioButton(Messages.getPrimaryLogger().getString("locStorageSettingsFrame.sessionCacheCaption"));
		customCacheOption = new JRadioButton(Messages.getPrimaryLogger().getString("locStorageSettingsFrame.customCacheCaption"));
		// The group makes the two cache options exclusive.
		ButtonGroup group = new ButtonGroup();
		group.add(sessionCacheOption);
		group.add(customCacheOption);
		sessionCacheOption.addActionListener(e -> updateEnabled());
		customCacheOption.addActionListener(e -> updateEnabled());
		cacheFolderField = new JTextField(30);
		browseButton = new JButton(Messages.getPrimaryLogger().getString("generic.browse"));
		browseButton.addActionListener(e -> browse());
		debugFileCheck = new JCheckBox(Messages.getPrimaryLogger().getString("locStorageSettingsFrame.debugFileCaption"));

		JPanel folderRow = new JPanel(new BorderLayout(5, 0));
		folderRow.add(cacheFolderField, BorderLayout.CENTER);
		folderRow.add(browseButton, BorderLayout.EAST);
		// One column of rows, with 2 pixel gaps.
		JPanel cachePanel = new JPanel(new GridLayout(0, 1, 2, 2));
		cachePanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("locStorageSettingsFrame.cacheLabel")));
		cachePanel.add(sessionCacheOption);
		cachePanel.add(customCacheOption);
		cachePanel.add(folderRow);

		setLayout(new BorderLayout(5, 5));
		add(cachePanel, BorderLayout.NORTH);
		add(debugFileCheck, BorderLayout.CENTER);
	}
}
