package app.viewer;

import static app.viewer.FindTest.loaded;
import static app.viewer.FindTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jidesoft.swing.JideSplitButton;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import testutil.DicomFiles;

/** Job 13: the quick-priors menu of the loaded patient lists the prior study from the server (as does the
 * patient-history page's bridge); choosing it loads it. */
class PriorsTest {

	@Test
	void priorStudyIsListedAndLoaded() throws Exception {
		String cur = "1.2.826.0.1.3680043.9.7514.131", prior = "1.2.826.0.1.3680043.9.7514.132";
		File folder = Files.createTempDirectory("priors").toFile();
		// The current study gets its date, time and description before loading. The prior file is
		// written only after the search has loaded, so that search loads the current study alone.
		FindTest.modify(DicomFiles.write(folder, "POE^PAT", cur, cur + ".1", cur + ".1.1", 2, 2, new short[4]), "(0008,0020)=20240101",
				"(0008,0030)=103000", "(0008,1030)=CHEST CT");
		ImageViewer viewer = FindTest.start(folder);
		FindTest.searchAndLoad(viewer, "POE*");
		// selectDefaultPanel is repeated until a panel holds an image, since the image may not be
		// shown yet on the first try.
		waitFor(() -> { // as the user's click on the image
			viewer.getDisplayManager().selectDefaultPanel();
			return viewer.getDisplayManager().getSelectedImage() != null;
		});
		FindTest.modify(DicomFiles.write(folder, "POE^PAT", prior, prior + ".1", prior + ".1.1", 2, 2, new short[4]), "(0008,0020)=20200101",
				"(0008,0030)=080000", "(0008,1030)=OLD CT");
		// the patient-history page asks its bridge for the patient's studies
		assertTrue(new PatientHistoryBridge().getSelPatientInitialTreeXml().contains(prior));
		// A detached split button is enough to receive the dropdown menu the action fills.
		JideSplitButton button = new JideSplitButton();
		SwingUtilities.invokeAndWait(() -> viewer.getActionManager().getAction("genericPatientsStudiesShowDialog")
				.genericPatientsStudiesShowDialog_onDropdownMenuSelected(button, null));
		// The menu fills later; the click below uses component 1, so the wait is for that to be a
		// menu item.
		waitFor(() -> button.getPopupMenu().getComponent(1) instanceof JMenuItem);
		List<String> items = new ArrayList<>(); // the menu as shown: the prior with its date and time, not the current study
		for (Component c : button.getPopupMenu().getComponents())
			if (c instanceof JMenuItem i)
				items.add(i.getText());
		// The one entry is the prior: date as yyyy.MM.dd, time, two spaces, description, then the
		// bracketed modality. The current study is not listed.
		assertEquals(List.of("2020.01.01 08:00:00  OLD CT [OT]"), items);
		JMenuItem item = (JMenuItem) button.getPopupMenu().getComponent(1);
		SwingUtilities.invokeAndWait(item::doClick);
		waitFor(() -> loaded(prior + ".1.1") != null);
		assertEquals("20200101", loaded(prior + ".1.1").getStudyDateCached());
	}
}
