package app.viewer;

import static app.viewer.FindTest.loaded;
import static app.viewer.FindTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.drarivo.imageviewer.ImageViewer;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.WebServerStandIn;
import testutil.DicomFiles;

/** Job 15: old files of a purge folder are deleted at start; the cache-folder and memory actions empty the disk cache and the loaded studies; a fresh-copy reload tells the server to clear the study. */
class CacheTest {

	@Test
	void purgeAndClearCacheAndMemory() throws Exception {
		String study = "1.2.826.0.1.3680043.9.7514.15";
		File folder = Files.createTempDirectory("cache").toFile(), purge = Files.createTempDirectory("purge").toFile();
		DicomFiles.write(folder, "COE^CAL", study, study + ".1", study + ".1.1", 2, 2, new short[4]);
		File old = new File(purge, "old.txt"), fresh = new File(purge, "fresh.txt");
		Files.writeString(old.toPath(), "old");
		Files.writeString(fresh.toPath(), "fresh");
		// Three days old against a 1-day limit, so only old.txt is purged.
		old.setLastModified(System.currentTimeMillis() - 3 * 86400000L);
		WebServerStandIn info = new WebServerStandIn(0, folder, null, "STANDIN");
		info.start();
		ImageViewer viewer = FindTest.start(folder, "purgeFolderPath_0", purge.getPath(), "purgeMaxAgeDays_0", "1",
				"updateStudyInfoURL", "http://127.0.0.1:" + info.getPort() + "/updateStudyInfo");
		waitFor(() -> !old.exists());
		assertTrue(fresh.exists());

		FindTest.searchAndLoad(viewer, "COE*");
		waitFor(() -> loaded(study + ".1.1") != null);
		File cached = new File(LocalCacheResolver.buildCachePath(ClientSettings.getInstance().getLocalStoragePrefs().getCacheFolderPath(), study + ".1.1", 1, false));
		assertTrue(cached.exists());
		// Retried until the series is in a panel, which makes its study the selected one that the
		// reload acts on.
		waitFor(() -> {
			viewer.getDisplayManager().selectPanelShowingSeries(AppState.getInstance().getStore().getPrimaryQueue().findItem(study).getSeries(0));
			return viewer.getDisplayManager().getSelectedStudy() != null;
		});
		FindTest.act(viewer, "loadReloadFreshCopySelStudy");
		// The fresh-copy reload calls updateStudyInfo with Action=ClearCache and the study's UID.
		waitFor(() -> info.getCallLog().stream().anyMatch(l -> l.contains("Action=ClearCache") && l.contains("StudyInstanceUID=" + study)));
		FindTest.act(viewer, "genericDeleteCacheFolderContent");
		assertFalse(cached.exists());
		FindTest.act(viewer, "genericRemoveAllFromMemory");
		assertTrue(AppState.getInstance().getStore().getPrimaryQueue().getItems().isEmpty());
	}
}
