package app.viewer;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.ExportStudy.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;

/** Job 32: burn the selected study on the local workstation through a stand-in burner program that "burns" by copying the folder. */
class BurnLocalTest {

	@TempDir
	static File dir;
	static ImageViewer viewer;

	static File script(String name, String body) throws Exception {
		File f = new File(dir, name);
		// Starts with a #! line and is made executable so the viewer can run it directly.
		Files.writeString(f.toPath(), "#!/bin/sh\n" + body + "\n");
		f.setExecutable(true);
		return f;
	}

	@BeforeAll
	static void start() throws Exception {
		// the workstation's burner settings (REClientBurn.properties in the user's profile folder)
		System.setProperty("user.home", dir.getPath());
		// Lists one burner: id B1, a tab, then its name.
		File burners = script("burners.sh", "printf 'B1\\tTest burner\\n'");
		// Copies the folder given as $1 to disc-<burner id> given as $2, so burner B1 yields
		// disc-B1.
		File burn = script("burn.sh", "cp -r \"$1\" '" + dir + "/disc-'\"$2\"");
		new File(dir, ".RemotEye").mkdirs();
		// %FOLDER_TO_BURN% and %BURNER_ID% become $1 and $2 of burn.sh.
		Files.writeString(new File(dir, ".RemotEye/REClientBurn.properties").toPath(), "getBurnersAppPathname=" + burners + "\nburnFolderAppPathname=" + burn
				+ "\nburnFolderAppArg0=%FOLDER_TO_BURN%\nburnFolderAppArg1=%BURNER_ID%\nclientBurnCompVersion=10.0002\n");
		viewer = ViewerHarness.start(Map.of());
		load(viewer, write(new File(dir, ".RemotEye"), 2));
	}

	static void act(String id) {
		SwingUtilities.invokeLater(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://" + id, false));
	}

	@Test
	void studyIsBurnedWithDicomdir() throws Exception {
		act("exportAddSelStudyToCD");
		act("exportBurnCDContentToLocal");
		waitFor(() -> !find(BurnMediaDialog.class, d -> true).isEmpty(), 30);
		BurnMediaDialog dlg = find(BurnMediaDialog.class, d -> true).get(0);
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JCheckBox) ExportLocalTest.field(dlg, "includeViewerCheckBox")).setSelected(false);
				((JButton) ExportLocalTest.field(dlg, "burnButton")).doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		File disc = new File(dir, "disc-B1");
		waitFor(() -> new File(disc, "DICOMDIR").isFile(), 60);
		List<File> files = ExportLocalTest.written(disc);
		// The 2 written images plus DICOMDIR make at least 3 files.
		assertTrue(files.size() >= 3, files.toString());
		assertTrue(ExportLocalTest.dump(new File(disc, "DICOMDIR")).contains("DOE^JOHN"));
	}
}
