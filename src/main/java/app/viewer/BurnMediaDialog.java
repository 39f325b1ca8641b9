package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Modal dialog for burning the media compilation on a local CD/DVD burner: shows the content,
 * the media options (anonymization, included viewers) and the burners reported by the external
 * burner application, then starts the BurnerThread.
 */
public class BurnMediaDialog
extends javax.swing.JDialog
implements java.awt.event.ActionListener
{
	private ImageViewer viewer = null;
	private ViewerFrame viewerFrame = null;
	// true when the compilation was made for this burn only: it is cleared once the burn ends
	private boolean clearAfterBurn = false;

	private JTable contentTable;
	private JButton removeButton;
	private JComboBox burnerCombo;
	private JCheckBox anonymizeCheckBox;
	private JButton anonymPrefsButton;
	private JCheckBox includeViewerCheckBox;
	private JCheckBox winViewerCheckBox;
	private JCheckBox linuxViewerCheckBox;
	private JCheckBox macViewerCheckBox;
	private JButton burnButton;
	private JButton cancelButton;

	public BurnMediaDialog(ImageViewer v, ViewerFrame f, boolean moveToLabel)
	{
		// The dialog is modal over the frame's window, so the frame takes no input until it is
		// closed.
		super(f.getWindow(), true);
		this.viewer = v;
		this.viewerFrame = f;
		// Kept only to be handed to the compilation when a burn starts; Cancel never uses it.
		this.clearAfterBurn = moveToLabel;

		initComponents();

		// Enter starts the burn.
		getRootPane().setDefaultButton(burnButton);
		SwingUtils.centerDialog(this);
	}

	private void initComponents()
	{
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(Messages.getPrimaryLogger().getString("burnMediaFrame.frameTitle"));

		// content of the media, shared with the view/edit content dialog
		contentTable = new JTable(AppState.getInstance().getLoader());
		// Single selection, so Remove always deletes exactly the one row returned by
		// getSelectedRow.
		contentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		contentTable.getColumnModel().getColumn(0).setPreferredWidth(150);
		contentTable.getColumnModel().getColumn(1).setPreferredWidth(480);
		SwingUtils.styleTable(contentTable);
		removeButton = new JButton(Messages.getPrimaryLogger().getString("viewEditMediaContentFrame.removeCaption"));
		removeButton.addActionListener(this);
		JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
		contentPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("viewEditMediaContentFrame.frameTitle")));
		JScrollPane scroll = new JScrollPane(contentTable);
		scroll.setPreferredSize(new java.awt.Dimension(650, 200));
		contentPanel.add(scroll, BorderLayout.CENTER);
		contentPanel.add(flow(removeButton), BorderLayout.SOUTH);

		// media options, from the saved settings
		anonymizeCheckBox = new JCheckBox(Messages.getPrimaryLogger().getString("burnMediaFrame.anonymizeCaption"), ViewerSettings.getInstance().dcmAnonymizeOnBurnEnabled);
		anonymizeCheckBox.addActionListener(this);
		anonymPrefsButton = new JButton(Messages.getPrimaryLogger().getString("export.anonymPrefsCaption"));
		anonymPrefsButton.addActionListener(this);
		includeViewerCheckBox = new JCheckBox(Messages.getPrimaryLogger().getString("burnMediaFrame.includeViewerCaption"), ViewerSettings.getInstance().includeCdViewer);
		includeViewerCheckBox.addActionListener(this);
		winViewerCheckBox = new JCheckBox(Messages.getPrimaryLogger().getString("burnMediaFrame.winViewerCaption"), ViewerSettings.getInstance().winViewer);
		linuxViewerCheckBox = new JCheckBox(Messages.getPrimaryLogger().getString("burnMediaFrame.linuxViewerCaption"), ViewerSettings.getInstance().linuxViewer);
		macViewerCheckBox = new JCheckBox(Messages.getPrimaryLogger().getString("burnMediaFrame.macViewerCaption"), ViewerSettings.getInstance().macOsxViewer);
		JPanel optionsPanel = new JPanel(new GridLayout(0, 1));
		optionsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("burnMediaFrame.optionsLabel")));
		optionsPanel.add(flow(anonymizeCheckBox, anonymPrefsButton));
		optionsPanel.add(flow(includeViewerCheckBox));
		optionsPanel.add(flow(new JLabel("    "), winViewerCheckBox, linuxViewerCheckBox, macViewerCheckBox));

		// burners found by the external burner application
		burnerCombo = new JComboBox();
		// The combo holds whatever listBurners returns. If the list is empty, nothing is selected
		// and Burn only closes the dialog.
		Vector burners = DiscBurner.listBurners(viewer);
		for (int i = 0; i < burners.size(); i++)
		{
			// onBurnClicked casts the selected item to DiscBurner, so every entry must be a
			// DiscBurner.
			burnerCombo.addItem(burners.elementAt(i));
		}
		burnButton = new JButton(Messages.getPrimaryLogger().getString("burnMediaFrame.burnCaption"));
		burnButton.addActionListener(this);
		cancelButton = new JButton(Messages.getPrimaryLogger().getString("frame.generic.cancelCaption"));
		cancelButton.addActionListener(this);

		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(optionsPanel, BorderLayout.NORTH);
		bottom.add(flow(new JLabel(Messages.getPrimaryLogger().getString("burnMediaFrame.burnerLabel")), burnerCombo), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(burnButton);
		buttons.add(cancelButton);
		bottom.add(buttons, BorderLayout.SOUTH);

		getContentPane().setLayout(new BorderLayout(5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);

		// Runs once before pack, so the dependent controls start out matching the saved settings.
		updateOptionsEnabled();
		pack();
	}

	private static JPanel flow(java.awt.Component... components)
	{
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (java.awt.Component c : components)
		{
			p.add(c);
		}
		return p;
	}

	private void updateOptionsEnabled()
	{
		// The preferences button is usable only while anonymize is ticked, and the platform boxes
		// only while include viewer is ticked.
		anonymPrefsButton.setEnabled(anonymizeCheckBox.isSelected());
		winViewerCheckBox.setEnabled(includeViewerCheckBox.isSelected());
		linuxViewerCheckBox.setEnabled(includeViewerCheckBox.isSelected());
		macViewerCheckBox.setEnabled(includeViewerCheckBox.isSelected());
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == burnButton)
		{
			onBurnClicked();
		}
		else if (e.getSource() == cancelButton)
		{
			dispose();
		}
		else if (e.getSource() == removeButton)
		{
			int row = contentTable.getSelectedRow();
			// -1 means nothing is selected, and the button then does nothing.
			if (row != -1)
			{
				AppState.getInstance().getLoader().removeItemAt(row);
			}
		}
		else if (e.getSource() == anonymPrefsButton)
		{
			// This dialog is passed as owner, so the preferences dialog opens over it, not over
			// the frame.
			new AnonymPrefsDialog(viewer, viewerFrame, this).setVisible(true);
		}
		else
		{
			// Only anonymize and include viewer reach here, since the platform boxes have no
			// listener. Both only change which controls are enabled.
			updateOptionsEnabled();
		}
	}

	/**
	 * Saves the options, passes them to the compilation and starts burning on the selected
	 * burner. The dialog closes whether or not a burner was selected.
	 */
	private void onBurnClicked()
	{
		// Null when the combo is empty. Nothing is then saved or burned.
		final DiscBurner burn = (DiscBurner)burnerCombo.getSelectedItem();
		if (burn != null)
		{
			// Settings change only when a burn really starts; Cancel and closing the window leave
			// them as they were.
			ViewerSettings.getInstance().dcmAnonymizeOnBurnEnabled = anonymizeCheckBox.isSelected();
			ViewerSettings.getInstance().includeCdViewer = includeViewerCheckBox.isSelected();
			// The platform boxes are saved as they stand, even while disabled by an unticked
			// include viewer.
			ViewerSettings.getInstance().winViewer = winViewerCheckBox.isSelected();
			ViewerSettings.getInstance().linuxViewer = linuxViewerCheckBox.isSelected();
			ViewerSettings.getInstance().macOsxViewer = macViewerCheckBox.isSelected();

			// The compilation carries the options the BurnerThread reads.
			ContentTableModel content = AppState.getInstance().getLoader();
			content.setBurnCancelled(anonymizeCheckBox.isSelected());		// anonymize
			content.setQueryEnabled(includeViewerCheckBox.isSelected());	// include the viewer
			content.setBurnEnabled(winViewerCheckBox.isSelected());			// Windows viewer
			content.setQueryRunning(linuxViewerCheckBox.isSelected());		// Linux viewer
			content.setBurnRunning(macViewerCheckBox.isSelected());			// Mac OS X viewer
			content.setQueryCancelled(clearAfterBurn);						// clear once done

			// The notifier runs only when the date format setting is not empty. It is started
			// before the burn.
			if (Settings.getInstance().dateFormat.length() > 0)
			{
				ClientActionNotifier ma = new ClientActionNotifier(viewer, viewerFrame);
				ma.setFromVector(content, "BurnClientSide");
				ma.start();
			}
			// Must come after the setters above, because the burn reads its options from the
			// compilation.
			content.startBurn(burn, viewerFrame);
		}
		dispose();
	}
}
