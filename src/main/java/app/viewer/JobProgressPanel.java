/*
 * Shows the first visible task from the component manager as a progress bar with a button that
 * shuts it down, and shows a balloon tooltip with name and time labels while the mouse is over the
 * bar. Jobs report through the ValueWriter callbacks: a value write reloads the first visible
 * task, a timestamped write from a job also shows a job-started alert through the owning
 * HangingStepPanel's viewer frame, and a log write refreshes the display only when it comes from
 * the monitored job. Display updates run through SwingUtils.runOnEventThread and are skipped until
 * construction has finished.
 */
package app.viewer;

import com.jidesoft.alert.AlertGroup;
import com.jidesoft.swing.JideButton;
import com.jidesoft.tooltip.BalloonTip;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ObservableThread;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Shows the progress of the current job.
 */
public class JobProgressPanel extends JPanel implements ValueWriter {
	/**
	 * The owner is used only to reach the viewer frame for job alerts.
	 */
	private HangingStepPanel hangingPanel;
	/**
	 * The job currently shown; null when the component manager reports no visible task.
	 */
	private ObservableThread job = null;
	/**
	 * Created on the first mouse hover and reused after that.
	 */
	private BalloonTip tooltip = null;
	/**
	 * Stays false while the constructor builds the components, so updateDisplay returns early
	 * instead of touching labels that do not exist yet.
	 */
	private boolean initialized = false;
	private final AlertGroup alertGroup = new AlertGroup();

	/**
	 * Represents the job icon.
	 */
	private SVGIcon jobIcon;

	/**
	 * Creates a new instance of the JobProgressPanel class.
	 */
	public JobProgressPanel(HangingStepPanel hangingPanel) {
		this.hangingPanel = hangingPanel;

		// Components are built before the icon is loaded, and initialized is set only after both,
		// so the first updateJob can reach every label and the icon.
		buildComponents();
		loadIcon();

		initialized = true;
		updateJob();
	}

	/**
	 * Loads the job icon.
	 */
	private void loadIcon() {
		// The icon is scaled to the toolbar size and reused for every job alert.
		jobIcon = SwingUtils.loadSvgIcon("Job.svg");
		int size = SwingUtils.getToolbarSize();
		SwingUtils.resizeSvgIcon(jobIcon, size);
	}

	/**
	 * Adds a job listener.
	 * 
	 * @param oThread
	 *            The job to be monitored.
	 */
	public void addJobListener(ObservableThread oThread) {
		// Once registered, the thread's writes reach the ValueWriter methods of this panel.
		oThread.addWeakListener(this);
	}

	/**
	 * Removes a job listener.
	 * 
	 * @param oThread
	 *            The job to stop being monitored.
	 */
	public void removeJobListener(ObservableThread oThread) {
		oThread.removeWeakListener(this);
	}

	/**
	 * Updates the currently being monitored job.
	 */
	public void updateJob() {
		try {
			// The first visible task may be null, which hides the bar in updateDisplay.
			ObservableThread job = ImageViewer.getInstance().getComponentManager().getFirstVisibleTask();
			// The field changes only when a different job is found, but the display is refreshed
			// in either case.
			if (!ObjectUtil.equalsNullSafe(job, this.job)) {
				// Set the job and any other properties of the panel.
				this.job = job;
			}

			this.updateDisplay();
			this.revalidate();
			this.repaint();
		} catch (Throwable ex) {
			// Failures are printed and not rethrown, so a callback arriving from a job does not
			// raise into the caller.
			ex.printStackTrace();
		}
	}

	/**
	 * Updates the display with the current job progress.
	 */
	private void updateDisplay() {
		if (!initialized) {
			return;
		}

		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				try {
					ObservableThread job = JobProgressPanel.this.job;
					// With no job, or a job that is both background and hidden, the bar is reset
					// to full and hidden along with the remove button, and the labels go back to
					// their placeholder text.
					if (job == null || (job.isBackground() && job.isHidden())) {
						progressBar.setIndeterminate(false);
						progressBar.setMinimum(0);
						progressBar.setMaximum(100);
						progressBar.setValue(100);
						progressBar.setVisible(false);
						removeButton.setVisible(false);
						elapsedLabel.setText("00:00:00");
						remainingLabel.setText("?");
						return;
					}

					progressBar.setVisible(true);
					// The remove button is shown only while the job is running.
					removeButton.setVisible(job.isRunning());

					progressBar.setStringPainted(true);
					if (job.getName() != null) {
						// Try to find the locale specific job name.
						String jobName = Messages.getPrimaryLogger().getMessage("job." + job.getName() + ".name");
						if (jobName == null || jobName.isEmpty()) {
							jobName = job.getName();
						}

						progressBar.setString(jobName);
					}

					// A progress of Long.MAX_VALUE marks unknown progress and switches the bar to
					// indeterminate mode; otherwise the bar uses a range of 0 to 1000 for finer
					// steps than percent.
					if (job.getProgress() != Long.MAX_VALUE) {
						progressBar.setIndeterminate(false);
						progressBar.setMinimum(0);
						progressBar.setMaximum(1000);
						int value = (int) ((job.getTotal() / (double) job.getProgress()) * 1000);
						progressBar.setValue(value);
						elapsedLabel.setText(StringUtils.formatDuration(job.getSpeed()));
						remainingLabel.setText(StringUtils.formatDuration(job.getElapsedTime()));
					} else {
						progressBar.setIndeterminate(true);
						elapsedLabel.setText(StringUtils.formatDuration(job.getSpeed()));
						remainingLabel.setText("?");
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}, false);
	}

	/**
	 * Shows a tooltip with the job details.
	 */
	private void showTooltip() {
		if (tooltip == null) {
			// The balloon wraps detailsPanel, which is never added to this panel's own layout.
			tooltip = new BalloonTip(detailsPanel);
		}

		if (!tooltip.isVisible()) {
			// Anchored at the progress bar's origin and shown only if it is not already visible.
			tooltip.show(progressBar, 0, 0);
		}
	}

	/**
	 * Hides the tooltip that shows the job details.
	 */
	private void hideTooltip() {
		if (tooltip != null && tooltip.isVisible()) {
			tooltip.hide();
		}
	}

	@Override
	public void writeTimestamped(Object source, long timestamp, String value) {
		// Only job sources raise an alert, but every source triggers updateJob below.
		if (source instanceof ObservableThread) {
			SwingUtils.runOnEventThread(new Runnable() {
				@Override
				public void run() {
					try {
						MessageBundle logger = Messages.getPrimaryLogger();
						if (logger != null) {
							// Try to find the locale specific job name.
							String jobName = logger
									.getMessage("job." + ((ObservableThread) source).getName() + ".name");
							if (jobName == null || jobName.isEmpty()) {
								jobName = ((ObservableThread) source).getName();
							}

							String jobStatusMessage = logger.getMessage("job.started");
							// The localized job.started pattern is filled with the job name
							// through String.format, so it is expected to hold one placeholder for
							// the name.
							String text = String.format(jobStatusMessage, jobName);

							hangingPanel.getViewerContext().showAlert(text, jobIcon);
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			}, false);
		}

		this.updateJob();
	}

	@Override
	public void writeTimestampedLog(Object source, long timestamp, String value) {
		// Log writes from any source other than the monitored job are ignored; equalsNullSafe also
		// matches two nulls.
		if (ObjectUtil.equalsNullSafe(source, job)) {
			updateDisplay();
		}
	}

	@Override
	public void writeValue(Object source, String value) {
		this.updateJob();
	}

	/**
	 * Initializes the form components.
	 */
	private void buildComponents() {

		// Every component is created before any layout refers to it.
		detailsPanel = new JPanel();
		nameTitleLabel = new JLabel();
		nameLabel = new JLabel();
		elapsedTitleLabel = new JLabel();
		elapsedLabel = new JLabel();
		remainingTitleLabel = new JLabel();
		remainingLabel = new JLabel();
		progressBar = new JProgressBar();
		removeButton = new JideButton();

		detailsPanel.setOpaque(false);

		nameTitleLabel.setText("Job name:");

		nameLabel.setText("[]");

		elapsedTitleLabel.setText("Elapsed time:");

		elapsedLabel.setText("00:00:00");

		remainingTitleLabel.setText("Remaining time (estimated):");

		remainingLabel.setText("00:00:00");

		GroupLayout layout = new GroupLayout(detailsPanel);
		detailsPanel.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addGap(0, 0, 0).addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup().addComponent(nameTitleLabel)
										.addGap(18, 18, 18).addComponent(nameLabel))
								.addGroup(layout.createSequentialGroup().addComponent(elapsedTitleLabel)
										.addGap(18, 18, 18).addComponent(elapsedLabel))
								.addGroup(layout.createSequentialGroup().addComponent(remainingTitleLabel)
										.addGap(18, 18, 18).addComponent(remainingLabel)))
						.addGap(0, 0, 0)));

		// Gives the three title labels the same width so the value labels line up in a column.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] { elapsedTitleLabel, nameTitleLabel,
				remainingTitleLabel });

		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addGap(0, 0, 0)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(nameTitleLabel).addComponent(nameLabel))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(elapsedTitleLabel).addComponent(elapsedLabel))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(remainingTitleLabel).addComponent(remainingLabel))
						.addGap(0, 0, 0)));

		// Height is fixed to the large button size to match the HangingStepPanel strip.
		this.setMaximumSize(new Dimension(10000, SwingUtils.getLargeButtonSize()));
		this.setMinimumSize(new Dimension(1, SwingUtils.getLargeButtonSize()));

		progressBar.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent evt) {
				onMouseEntered(evt);
			}

			public void mouseExited(MouseEvent evt) {
				onMouseExited(evt);
			}
		});

		SVGIcon removeIcon = SwingUtils.loadSvgIcon("Remove.svg");
		// The remove icon is sized to the standard button size.
		removeIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		removeButton.setIcon(removeIcon);
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onRemoveClicked(evt);
			}
		});

		GroupLayout layout1 = new GroupLayout(this);
		this.setLayout(layout1);
		// The progress bar keeps its preferred width, while the remove button may grow up to
		// Short.MAX_VALUE and so takes the extra horizontal space.
		layout1.setHorizontalGroup(layout1.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout1.createSequentialGroup().addContainerGap()
						.addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)
						.addContainerGap()));
		layout1.setVerticalGroup(layout1.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
				.addComponent(removeButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE));
	}

	/**
	 * Asks the monitored job to shut down; with no job it does nothing, and any failure is
	 * printed.
	 */
	private void onRemoveClicked(ActionEvent evt) {
		try {
			if (job != null) {
				job.shutdown();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private void onMouseEntered(MouseEvent evt) {
		showTooltip();
	}

	private void onMouseExited(MouseEvent evt) {
		hideTooltip();
	}

	/**
	 * These components are created in buildComponents, which the constructor calls before anything
	 * else reads them.
	 */
	private javax.swing.JPanel detailsPanel;
	private javax.swing.JLabel elapsedLabel;
	private javax.swing.JLabel elapsedTitleLabel;
	private javax.swing.JLabel nameLabel;
	private javax.swing.JLabel nameTitleLabel;
	private javax.swing.JProgressBar progressBar;
	private javax.swing.JLabel remainingLabel;
	private javax.swing.JLabel remainingTitleLabel;
	private com.jidesoft.swing.JideButton removeButton;
}
