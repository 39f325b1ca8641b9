package app.viewer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import standin.WebServerStandIn;
import testutil.DicomFiles;

/** Job 11: a search in the find panel lists the study of the web server; loading it retrieves the instance. */
class FindTest {

	/**
	 * The series UID is STUDY.1 and the instance UID is STUDY.1.1.
	 */
	static final String STUDY = "1.2.826.0.1.3680043.9.7514.11";

	@Test
	void searchAndLoadSelected() throws Exception {
		File folder = Files.createTempDirectory("find").toFile();
		// The four shorts match the 2 and 2 given before them.
		DicomFiles.write(folder, "DOE^JANE", STUDY, STUDY + ".1", STUDY + ".1.1", 2, 2, new short[4]);
		ImageViewer viewer = start(folder);
		searchAndLoad(viewer, "DOE*");
		waitFor(() -> loaded(STUDY + ".1.1") != null);
	}

	/** A search run while the AE title lists are still empty (their titles not yet arrived) lists the matching study. */
	@Test
	void searchWithEmptyAeTitleListsShowsTheStudy() throws Exception {
		File folder = Files.createTempDirectory("find").toFile();
		DicomFiles.write(folder, "DOE^JANE", STUDY, STUDY + ".1", STUDY + ".1.1", 2, 2, new short[4]);
		ImageViewer viewer = start(folder);
		act(viewer, "genericPatientsStudiesShowDialog");
		StudyFindPanel find = viewer.getFindFrame();
		// Clearing before the titles have arrived would let them refill the lists, so the
		// empty-list case would not be tested.
		waitFor(() -> find.callingAECombo.getItemCount() > 0);
		// A search that matches nothing settles the table at zero rows, so the rows awaited later
		// come from the second search.
		search(find, "NOBODY*");
		waitFor(() -> find.resultsTable.getRowCount() == 0);
		List<Object> calling = new ArrayList<>(), called = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < find.callingAECombo.getItemCount(); i++)
				calling.add(find.callingAECombo.getItemAt(i));
			for (int i = 0; i < find.calledAECombo.getItemCount(); i++)
				called.add(find.calledAECombo.getItemAt(i));
			find.callingAECombo.removeAllItems();
			find.calledAECombo.removeAllItems();
		});
		// The titles are put back even if the search times out.
		try {
			search(find, "DOE*");
			waitFor(() -> find.resultsTable.getRowCount() > 0);
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				calling.forEach(find.callingAECombo::addItem);
				called.forEach(find.calledAECombo::addItem);
			});
		}
	}

	static void search(StudyFindPanel find, String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) field(find, "nameField")).setText(name);
			((AbstractButton) field(find, "anyDateButton")).doClick();
			find.submitSearch();
		});
	}

	/** Starts the web-server stand-in on the folder and the viewer in query mode against it, with the extra name/value parameters. */
	static ImageViewer start(File folder, String... extra) throws Exception {
		WebServerStandIn server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		String b = "http://127.0.0.1:" + server.getPort();
		// Copied into a HashMap because Map.of is immutable and the extras are added to it.
		Map<String, String> p = new HashMap<>(Map.of("integrationModel", "query", "queryPatientsURL", b + "/queryPatients",
				"queryStudiesURL", b + "/queryStudies", "querySeriesURL", b + "/querySeries", "queryInstancesURL", b + "/queryInstances",
				"retrieveInstanceURL", b + "/retrieveInstance"));
		// Extras are read as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extra.length; i += 2)
			p.put(extra[i], extra[i + 1]);
		return ViewerHarness.start(p);
	}

	/** Searches the archive for the patient name in the find panel, then loads the first result. */
	static void searchAndLoad(ImageViewer viewer, String name) throws Exception {
		act(viewer, "genericPatientsStudiesShowDialog");
		StudyFindPanel find = viewer.getFindFrame();
		// The search waits for the AE titles, as searchWithEmptyAeTitleListsShowsTheStudy shows it
		// would otherwise run with empty lists.
		waitFor(() -> find.callingAECombo.getItemCount() > 0);
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) field(find, "nameField")).setText(name);
			((AbstractButton) field(find, "anyDateButton")).doClick();
			find.submitSearch();
		});
		waitFor(() -> find.resultsTable.getRowCount() > 0);
		SwingUtilities.invokeAndWait(() -> {
			find.resultsTable.setRowSelectionInterval(0, 0);
			((AbstractButton) field(find, "loadSelButton")).doClick();
		});
	}

	/** Sets tags of the file with dcmtk's dcmodify, e.g. "(0008,0020)=20240101". */
	static void modify(File f, String... tagValues) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("dcmodify", "-nb", f.getPath()));
		for (String t : tagValues)
			cmd.addAll(1, List.of("-i", t));
		// Fails unless dcmodify exits with 0. Its output goes to the test console.
		assertTrue(new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0);
	}

	static void act(ImageViewer viewer, String id) {
		ActionManager2.performAction(viewer.getActionManager().getAction(id), (java.awt.Component) viewer.getScreens().get(0), "");
	}

	static DicomObject loaded(String sop) {
		for (Study s : AppState.getInstance().getStore().getPrimaryQueue().getItems())
			if (s.findInstance(sop) != null)
				return s.findInstance(sop);
		return null;
	}

	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		// The deadline is 30 s from the call.
		long end = System.currentTimeMillis() + 30000;
		boolean[] ok = { false };
		while (!ok[0] && System.currentTimeMillis() < end) {
			// The sleep comes first, so the condition is first checked after 200 ms.
			Thread.sleep(200);
			// The condition runs on the EDT. An exception counts as not yet true.
			SwingUtilities.invokeAndWait(() -> { try { ok[0] = c.call(); } catch (Exception e) { } });
		}
		assertTrue(ok[0], "timed out");
	}
}
