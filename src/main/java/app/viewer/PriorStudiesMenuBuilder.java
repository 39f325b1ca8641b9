/*
 * Rebuilds a split button's popup menu with a patient's prior studies, a separator, then later
 * studies. Clicking an item starts a load job for that study. An empty list is replaced by a
 * padded message label taken from the messages bundle. All inputs are captured in final fields at
 * construction, and run does the whole rebuild, ending with pack, revalidate and repaint so the
 * popup fits its new content.
 */
package app.viewer;

import com.jidesoft.swing.JideSplitButton;
import com.kitfox.svg.app.beans.SVGIcon;
import it.drarivo.imageviewer.ImageViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

class PriorStudiesMenuBuilder implements Runnable
{

	final ArrayList val$priorStudies;
	final DicomTree val$studySource;
	final ArrayList val$laterStudies;
	final ImageViewer viewer;
	final JideSplitButton val$splitButton;
	final JLabel val$label;
	final SVGIcon val$icon;
	final ViewerFrame val$viewerFrame;
	final AbstractButton val$button;

	PriorStudiesMenuBuilder(ImageViewer viewer, JideSplitButton splitButton, JLabel label, SVGIcon icon,
			ViewerFrame viewerFrame, AbstractButton button,
			ArrayList priorStudies, DicomTree studySource, ArrayList laterStudies)
	{
		this.viewer = viewer;
		this.val$splitButton = splitButton;
		this.val$label = label;
		this.val$icon = icon;
		this.val$viewerFrame = viewerFrame;
		this.val$button = button;
		this.val$priorStudies = priorStudies;
		this.val$studySource = studySource;
		this.val$laterStudies = laterStudies;
	}

	@Override
	public void run()
	{
		// Clearing first makes run repeatable, since each call replaces the previous items instead
		// of appending to them. The header label is re-added at the top every time.
		this.val$splitButton.getPopupMenu().removeAll();
		this.val$splitButton.getPopupMenu().add(
				this.val$label);
		boolean priorsAdded = false;

		for (int i = 0; i < this.val$priorStudies.size(); ++i)
		{
			// Each element is cast to Study2, so a list holding other types fails here with
			// ClassCastException. The variable is final per iteration, so each listener loads its
			// own study.
			final Study2 study = (Study2) this.val$priorStudies
					.get(i);
			JMenuItem item = new JMenuItem(study.getDisplayName(true),
					this.val$icon);
			item.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					LoadOptions options = new LoadOptions();
					options.setConflictMode(1);
					// Prior studies pass 1 and later studies pass 0 as the fourth argument; apart
					// from that, both lists use identical load calls with fresh options on each
					// click.
					viewer.getStudyManager().startLoadJob(val$studySource, study, options, 1, "*",
							"LoadStudyFromFastPatientStudiesMenu", null, val$viewerFrame, val$button);
				}
			});
			this.val$splitButton.getPopupMenu().add(item);
			priorsAdded = true;
		}

		if (!priorsAdded)
		{
			JLabel label = new JLabel(Messages.getPrimaryLogger().getString(
					"patientsStudies.noPriorsFound"));
			label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			this.val$splitButton.getPopupMenu().add(label);
		}

		// The separator is always added, even when both sections hold only their empty-list
		// labels.
		this.val$splitButton.getPopupMenu().addSeparator();
		boolean laterAdded = false;

		for (int i = 0; i < this.val$laterStudies.size(); ++i)
		{
			final Study2 study = (Study2) this.val$laterStudies
					.get(i);
			JMenuItem item = new JMenuItem(study.getDisplayName(true),
					this.val$icon);
			item.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					LoadOptions options = new LoadOptions();
					options.setConflictMode(1);
					viewer.getStudyManager().startLoadJob(val$studySource, study, options, 0, "*",
							"LoadStudyFromFastPatientStudiesMenu", null, val$viewerFrame, val$button);
				}
			});
			this.val$splitButton.getPopupMenu().add(item);
			laterAdded = true;
		}

		if (!laterAdded)
		{
			JLabel label = new JLabel(Messages.getPrimaryLogger().getString(
					"patientsStudies.noOtherStudiesForPatientFound"));
			label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			this.val$splitButton.getPopupMenu().add(label);
		}

		// pack resizes the popup to fit the rebuilt items; revalidate and repaint refresh it if it
		// is already showing.
		this.val$splitButton.getPopupMenu().pack();
		this.val$splitButton.getPopupMenu().revalidate();
		this.val$splitButton.getPopupMenu().repaint();
	}
}
