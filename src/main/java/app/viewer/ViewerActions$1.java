package app.viewer;

import com.jidesoft.swing.JideSplitButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * Background task that gathers the selected image's patient studies, split into prior and later
 * studies relative to the current one, then builds the split button's menu on the event thread.
 */
class ViewerActions$1 implements Runnable
{

	final JideSplitButton val$splitButton;
	final JLabel val$label;
	final SVGIcon val$icon;
	final ViewerFrame val$viewerFrame;
	final AbstractButton val$button;
	final ViewerActions this$0;

	ViewerActions$1(ViewerActions viewerActions, JideSplitButton splitButton,
			JLabel label, SVGIcon icon, ViewerFrame viewerFrame, AbstractButton button)
	{
		this.this$0 = viewerActions;
		this.val$splitButton = splitButton;
		this.val$label = label;
		this.val$icon = icon;
		this.val$viewerFrame = viewerFrame;
		this.val$button = button;
	}

	@Override
	public void run()
	{
		ArrayList studies = new ArrayList();
		ArrayList priorStudies = new ArrayList();
		ArrayList laterStudies = new ArrayList();
		DicomImage image = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
		DicomObject dataset = null;
		DicomTree studyTree = null;

		try
		{
			// Returning here still runs the finally block, so the menu is rebuilt with empty
			// lists.
			if (image == null || image.getDataset() == null)
			{
				return;
			}

			dataset = image.getDataset();
			String currentStudyUid = dataset.getStudyInstanceUidCached();
			// Dates and times are compared as formatted strings, so ordering depends on this
			// format sorting lexically.
			String currentStudyDateTime = DateValue.formatDate(dataset.getStudyDateCached(), 0)
					+ "-"
					+ TimeElement.formatTime(dataset.getStudyTimeCached());
			Patient patient = dataset.getPatient((DicomTree) null);
			Patient localPatient = AppServices.getInstance().getPipeline()
					.findLocalPatient(patient);
			RecordComparator comparator = new RecordComparator();
			comparator.setSortMode(2);
			comparator.setAscending(false);

			if (localPatient != null)
			{
				studies.clear();
				studies.addAll(localPatient.sortedChildren(true, comparator));
			}

			// Server results, when present, replace the local list entirely rather than merging
			// with it.
			studyTree = QueryServerHelper.queryPatient(patient);
			Vector queriedStudies = studyTree.getEntries("STUDY");

			if (queriedStudies != null && !queriedStudies.isEmpty())
			{
				Collections.sort(queriedStudies, comparator);
				studies.clear();
				studies.addAll(queriedStudies);
			}

			if (studies != null)
			{
				for (int i = 0; i < studies.size(); ++i)
				{
					StudyRecord study = (StudyRecord) studies.get(i);
					String studyDateTime = DateValue.formatDate(
							study.getStudyDate(), 0)
							+ "-"
							+ TimeElement.formatTime(study.getStudyTime());

					// The current study is left out of both lists; a study with an equal date-time
					// counts as later.
					if (!study.getStudyInstanceUid().equals(currentStudyUid))
					{
						if (studyDateTime.compareTo(currentStudyDateTime) < 0)
						{
							priorStudies.add(study);
						}
						else
						{
							laterStudies.add(study);
						}
					}
				}
			}
		}
		finally
		{
			// Runs even after an exception, in which case studyTree may be null and the lists may
			// be partial.
			Runnable menuBuilder = new PriorStudiesMenuBuilder(this, priorStudies,
					studyTree, laterStudies);
			SwingUtils.runOnEventThread(menuBuilder, false);
		}
	}
}
