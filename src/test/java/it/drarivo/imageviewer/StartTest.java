package it.drarivo.imageviewer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 1: the stand-alone start from a JNLP file builds the screens and the find panel. */
class StartTest {

	@Test
	void startsFromJnlpWithScreensAndFindPanel() throws Exception {
		ImageViewer viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true"));
		assertNotNull(viewer);
		assertFalse(viewer.getScreens().isEmpty());
		assertNotNull(viewer.getFindFrame());
	}
}
