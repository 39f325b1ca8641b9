package app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.ExportStudy.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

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
		Files.writeString(f.toPath(), "#!/bin/sh\n" + body + "\n");
		f.setExecutable(true);
		return f;
	}

	@BeforeAll
	static void start() throws Exception {
		// the workstation's burner settings (REClientBurn.properties in the user's profile folder)
		System.setProperty("user.home", dir.getPath());
		File burners = script("burners.sh", "printf 'B1\\tTest burner\\n'");
		File burn = script("burn.sh", "cp -r \"$1\" '" + dir + "/disc-'\"$2\"");
		new File(dir, ".RemotEye").mkdirs();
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
		assertTrue(files.size() >= 3, files.toString());
		assertTrue(ExportLocalTest.dump(new File(disc, "DICOMDIR")).contains("DOE^JOHN"));
	}
	@Test
	void recordAddedWhileTheLastOneIsQueriedIsAdded() throws Exception {
		// query model: each record added to the disc content is first expanded on the server,
		// which here answers after a second
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", x -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			byte[] body = "<SeriesLevelResponse/>".getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		slow.start();
		String pushMode = Settings.getInstance().pushMode, querySeries = Settings.getInstance().localAeTitle;
		Settings.getInstance().pushMode = "query";
		Settings.getInstance().localAeTitle = "http://127.0.0.1:" + slow.getAddress().getPort() + "/querySeries";
		try {
			ContentTableModel content = new ContentTableModel(viewer);
			Study2[] studies = new Study2[2];
			for (int i = 0; i < 2; i++) {
				studies[i] = new Study2("", "1.2.3." + i, null);
				new Patient("DOE^JANE", "P" + i, null).addChild(studies[i]);
				studies[i].setHidden(true);
			}
			content.addItem(studies[0]);
			Thread second = new Thread(() -> content.addItem(studies[1]));
			second.setDaemon(true);
			second.start();
			second.join(20000);
			assertFalse(second.isAlive(), "adding the second record hangs");
			assertEquals(2, content.getStudyItems().size());
		} finally {
			Settings.getInstance().pushMode = pushMode;
			Settings.getInstance().localAeTitle = querySeries;
			slow.stop(0);
		}
	}
}
