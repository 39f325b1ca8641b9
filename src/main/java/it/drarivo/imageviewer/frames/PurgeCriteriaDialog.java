package it.drarivo.imageviewer.frames;

import app.viewer.CacheSettings;
import app.viewer.Messages;
import app.viewer.SwingUtils;
import app.viewer.WorkflowFilter;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Edits the worklist purging criteria of the given settings: purge policy 1 removes the studies
 * whose workflow status matches the filter, policy 0 purges nothing. Each status can be ignored,
 * required or required to be absent (filter modes 2, 1 and 0). The settings are changed only on
 * OK; getResult() is then 0, and 1 otherwise.
 */
public class PurgeCriteriaDialog extends JDialog {
	/**
	 * This order must match both the current[] array and the setModes arguments; adding a status
	 * means changing all three.
	 */
	private static final String[] statusKeys = {"readCaption", "dictatedCaption", "transcribedCaption",
			"repPresentCaption", "repCompleteCaption", "verifiedCaption"};
	/** Combo index to filter mode: any, set, not set. */
	private static final int[] modes = {2, 1, 0};

	private final CacheSettings prefs;
	/**
	 * Stays 1 unless OK is pressed; Cancel and closing the window both leave it at 1.
	 */
	private int result = 1;
	private final JCheckBox purgeCheck = new JCheckBox(Messages.getPrimaryLogger().getString("findFrame.worklist.purgeByStatusCaption"));
	/**
	 * Generic arrays cannot be created directly, so this is an unchecked raw array.
	 */
	private final JComboBox<String>[] statusCombos = new JComboBox[statusKeys.length];

	public PurgeCriteriaDialog(ImageViewer viewer, CacheSettings prefs, JDialog owner, boolean modal) {
		super(owner, Messages.getPrimaryLogger().getString("findFrame.worklist.purgingCritCaption"), modal);
		this.prefs = prefs;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		WorkflowFilter filter = prefs.getFilter();
		int[] current = {filter.getReadMode(), filter.getDictatedMode(), filter.getTranscribedMode(),
				filter.getRepPresentMode(), filter.getRepCompleteMode(), filter.getVerifiedMode()};
		JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
		form.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("findFrame.worklist.studyStatusLabel")));
		for (int i = 0; i < statusKeys.length; i++) {
			String caption = Messages.getPrimaryLogger().getString("findFrame.worklist." + statusKeys[i]);
			statusCombos[i] = new JComboBox<String>(new String[] {"-", caption,
					Messages.getPrimaryLogger().getString("findFilter.not") + " " + caption});
			// A stored mode other than 2, 1 or 0 leaves the combo on "-". Pressing OK then saves
			// it as 2.
			for (int m = 0; m < modes.length; m++) {
				if (modes[m] == current[i])
					statusCombos[i].setSelectedIndex(m);
			}
			form.add(new JLabel(caption));
			form.add(statusCombos[i]);
		}
		// Any policy other than 1 shows unchecked and is saved as 0 on OK.
		purgeCheck.setSelected(prefs.getPurgePolicy() == 1);
		purgeCheck.addActionListener(e -> updateEnabled());
		// Sets the initial enabled state; afterwards the checkbox listener keeps it in step.
		updateEnabled();

		JButton okButton = new JButton(Messages.getPrimaryLogger().getString("frame.generic.okCaption"));
		okButton.addActionListener(e -> onOk());
		JButton cancelButton = new JButton(Messages.getPrimaryLogger().getString("frame.generic.cancelCaption"));
		cancelButton.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(purgeCheck, BorderLayout.NORTH);
		content.add(form, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(okButton);
		pack();
		SwingUtils.centerDialog(this);
	}

	private void updateEnabled() {
		for (JComboBox<String> combo : statusCombos)
			combo.setEnabled(purgeCheck.isSelected());
	}

	private void onOk() {
		int[] m = new int[statusCombos.length];
		for (int i = 0; i < m.length; i++)
			m[i] = modes[statusCombos[i].getSelectedIndex()];
		WorkflowFilter filter = prefs.getFilter();
		// setModes is bracketed by beginUpdate and endUpdate. Keep any further filter changes
		// inside the bracket.
		filter.beginUpdate();
		filter.setModes(m[0], m[1], m[2], m[3], m[4], m[5]);
		filter.endUpdate();
		// The status modes are saved even when purging is unchecked; disabled combos keep their
		// selections.
		prefs.setPurgePolicy(purgeCheck.isSelected() ? 1 : 0);
		result = 0;
		dispose();
	}

	public int getResult() {
		return result;
	}
}
