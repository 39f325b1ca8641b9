package app.viewer;

import static app.viewer.FindTest.field;
import static app.viewer.FindTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.drarivo.imageviewer.ImageViewer;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import testutil.DicomFiles;

/** Job 12: the auto-updated worklist lists the server's studies and prefetches them into the local cache. */
class WorklistTest {

	@Test
	void worklistIsFilledAndPrefetched() throws Exception {
		String study = "1.2.826.0.1.3680043.9.7514.12";
		File folder = Files.createTempDirectory("worklist").toFile();
		DicomFiles.write(folder, "ROE^RICHARD", study, study + ".1", study + ".1.1", 2, 2, new short[4]);
		ImageViewer viewer = FindTest.start(folder, "enableRadiologistWorklist", "true", "worklistAutoUpdatePeriod", "600",
				"enableWorklistStudiesPrefetch", "true");
		JTable table = (JTable) field(viewer.getFindFrame(), "worklistTable");
		waitFor(() -> table.getRowCount() == 1);
		Study2 listed = AppState.getInstance().getRegistry().findItemByName(study);
		waitFor(() -> listed.getReferenceCount() == 2);
		String cacheDir = ClientSettings.getInstance().getLocalStoragePrefs().getCacheFolderPath();
		assertTrue(new File(LocalCacheResolver.buildCachePath(cacheDir, study + ".1.1", 1, false)).isFile());
	}
}
