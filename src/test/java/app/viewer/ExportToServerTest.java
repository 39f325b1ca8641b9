package app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.ExportStudy.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import standin.WebServerStandIn;

/** Job 28: export to the web server (stand-in): DICOM to storeSOPInstanceURL, JPEG to storeNonDICOMFileURL, a new KO, a new PS. */
class ExportToServerTest {

	@TempDir
	static File dir;
	static WebServerStandIn server;
	static ImageViewer viewer;

	@BeforeAll
	static void start() throws Exception {
		File folder = new File(dir, "server");
		folder.mkdirs();
		server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		viewer = ViewerHarness.start(Map.of("storeSOPInstanceURL", base + "/storeSOPInstance", "storeNonDICOMFileURL", base + "/storeNonDICOMFile",
				"queryAETitlesURL", base + "/queryAETitles"));
		File[] files = write(dir, 2);
		for (File f : files)
			FindTest.modify(f, "(0008,103e)=HEAD CT");
		load(viewer, files);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static void act(String id) {
		SwingUtilities.invokeLater(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://" + id, false));
	}

	static String[] stored(String sub) {
		String[] names = new File(dir, "server/" + sub + "/" + STUDY).list();
		return names == null ? new String[0] : names;
	}

	@Test
	void originalStudyIsStoredOnServer() throws Exception {
		act("exportDICOMToServerOrigCurrentStudy");
		assertEquals(Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"), closeMessage());
		String[] names = Arrays.stream(stored("stored")).filter(n -> n.startsWith(SERIES + ".")).sorted().toArray(String[]::new);
		assertEquals("[" + SERIES + ".1.dcm, " + SERIES + ".2.dcm]", Arrays.toString(names));
	}

	/** The stand-in keeps no store fields, so this store goes to a listener that records the request bodies. */
	@Test
	void storeRequestCarriesTheSeriesDescription() throws Exception {
		List<String> bodies = new CopyOnWriteArrayList<>();
		HttpServer store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		store.createContext("/", x -> {
			bodies.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			x.sendResponseHeaders(200, 7);
			x.getResponseBody().write("SUCCESS".getBytes(StandardCharsets.ISO_8859_1));
			x.close();
		});
		store.start();
		String url = Settings.getInstance().serverUrl;
		Settings.getInstance().serverUrl = "http://127.0.0.1:" + store.getAddress().getPort() + "/storeSOPInstance";
		try {
			act("exportDICOMToServerOrigCurrentStudy");
			assertEquals(Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"), closeMessage());
		} finally {
			Settings.getInstance().serverUrl = url;
			store.stop(0);
		}
		assertEquals(2, bodies.size());
		assertTrue(bodies.get(0).contains("name=\"SeriesDescription\"\r\n\r\nHEAD CT\r\n"), bodies.get(0));
	}

	@Test
	void jpegOfSelectedImageGoesToNonDicomStore() throws Exception {
		act("exportJPGSelImageToServer");
		waitFor(() -> stored("nondicom").length > 0, 30);
		assertTrue(stored("nondicom")[0].endsWith(".jpg"), Arrays.toString(stored("nondicom")));
	}

	@Test
	void newKeyObjectIsStoredOnServer() throws Exception {
		SwingUtilities.invokeAndWait(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://imageToggleKeyImage", false));
		List<File> ko = added("exportDICOMToServerNewKICurrentStudy");
		assertEquals(1, ko.size(), ko.toString());
		String tags = ExportLocalTest.dump(ko.get(0));
		assertTrue(tags.contains("DOE^JOHN"), tags);
	}

	/** Runs the export action, closes its completion message; returns the files it added on the server. */
	static List<File> added(String action) throws Exception {
		List<String> before = Arrays.asList(stored("stored"));
		act(action);
		assertEquals(Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"), closeMessage());
		return Arrays.stream(new File(dir, "server/stored/" + STUDY).listFiles()).filter(f -> !before.contains(f.getName())).collect(Collectors.toList());
	}

	@Test
	void newPresentationStateOfModifiedImagesIsStoredOnServer() throws Exception {
		SwingUtilities.invokeAndWait(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://imageFlipHorizontal", false));
		List<File> ps = added("exportDICOMToServerNewPSCurrentStudy");
		assertEquals(2, ps.size(), ps.toString()); // the flip applies to the series (geomOpsApplyTo 1)
		Process p = new ProcessBuilder("dcmdump", ps.get(0).getPath()).redirectErrorStream(true).start();
		String tags = new String(p.getInputStream().readAllBytes());
		assertTrue(tags.contains("(0070,0041) CS [Y]") && tags.contains("=GrayscaleSoftcopyPresentationStateStorage"), tags);
	}
}
