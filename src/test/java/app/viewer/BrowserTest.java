package app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import standin.WebServerStandIn;
import testutil.ExportStudy;

/** Job 43: pages opened in a browser tab, silent URL calls; job 40: the custom web report; job 42: local report files; job 45: the About dialog and online help. */
class BrowserTest {

	static ImageViewer viewer;
	static WebServerStandIn web;
	/**
	 * The viewer fills these from the selected study's UID, accession number and series UID.
	 */
	static final String PLACEHOLDERS = "study=_STUDYUID_&acc=_ACCNUM_&series=_SERIESUID_";

	@BeforeAll
	static void start() throws Exception {
		// Port 0; the port actually used is read back with getPort.
		web = new WebServerStandIn(0, Files.createTempDirectory("web").toFile(), null, "WEB");
		web.start();
		viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true", "reportingType", "custom",
				"createCustomReportURL", "http://127.0.0.1:" + web.getPort() + "/customURL?via=report&" + PLACEHOLDERS));
		File[] files = ExportStudy.write(Files.createTempDirectory("rep").toFile(), 1);
		// Accession number ACC20, which called() expects as acc.
		FindTest.modify(files[0], "(0008,0050)=ACC20");
		ExportStudy.load(viewer, files);
	}

	static String pageText(Component c) throws Exception {
		if (c instanceof JEditorPane p)
			return p.getDocument().getText(0, p.getDocument().getLength());
		String s = "";
		if (c instanceof Container k)
			for (Component x : k.getComponents())
				s += pageText(x);
		return s;
	}

	static String labels(Component c) {
		String s = c instanceof javax.swing.JLabel l ? l.getText() + "\n" : "";
		if (c instanceof Container k)
			for (Component x : k.getComponents())
				s += labels(x);
		return s;
	}

	static String allText() throws Exception {
		String s = "";
		for (Window w : Window.getWindows())
			if (w.isShowing())
				s += pageText(w);
		return s;
	}

	@Test
	void loadURLInFrameShowsPageText() throws Exception {
		File page = File.createTempFile("page", ".html");
		Files.writeString(page.toPath(), "<html><body><p>Hello from the local page</p></body></html>");
		ActionManager2.performAction(viewer.getActionManager().getAction("loadURLInFrame"), viewer.getScreens().get(0), page.toURI().toString());
		long end = System.currentTimeMillis() + 20000;
		// The page text may show up later, so this polls every 100 ms for up to 20 s.
		while (System.currentTimeMillis() < end && !allText().contains("Hello from the local page"))
			Thread.sleep(100);
		assertTrue(allText().contains("Hello from the local page"));
	}

	static JOptionPane find(Component c) {
		if (c instanceof JOptionPane p)
			return p;
		if (c instanceof Container k)
			for (Component x : k.getComponents())
				if (find(x) != null)
					return find(x);
		return null;
	}

	/** Each URL of the command is called; a CustomURLResponse with a message becomes a message box of its status. */
	@Test
	void callURLSilentlyCallsEachUrlAndShowsResponseMessage() throws Exception {
		File reply = File.createTempFile("reply", ".xml");
		Files.writeString(reply.toPath(), "<CustomURLResponse><ResponseStatus>WARNING</ResponseStatus><ResponseMessageText>Order sent</ResponseMessageText>"
				+ "<ResponseMessageTitle>Orders</ResponseMessageTitle></CustomURLResponse>");
		String cmd = "http://127.0.0.1:" + web.getPort() + "/customURL?x=1_||_" + reply.toURI();
		// Run on another thread because the message box would block the test thread until it is
		// closed.
		new Thread(() -> ActionManager2.performAction(viewer.getActionManager().getAction("callURLSilently"), viewer.getScreens().get(0), cmd)).start();
		JOptionPane pane = null;
		// Up to 200 tries of 100 ms, 20 s, for the dialog to show.
		for (int i = 0; i < 200 && pane == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && find(d) != null)
					pane = find(d);
		}
		assertNotNull(pane);
		assertEquals("Order sent", pane.getMessage());
		assertEquals(JOptionPane.WARNING_MESSAGE, pane.getMessageType());
		assertTrue(web.getCallLog().stream().anyMatch(l -> l.contains("/customURL") && l.contains("x=1")));
		JOptionPane p = pane;
		// Closes the box so the action thread can end.
		javax.swing.SwingUtilities.invokeAndWait(() -> p.setValue(JOptionPane.OK_OPTION));
	}

	/** Did the server get a /customURL call whose parameters are the selected study's values and via? */
	static boolean called(String via) {
		// Must match the end of a log line exactly, with the keys in alphabetical order rather
		// than the URL's order.
		String want = "/customURL {acc=ACC20, series=" + ExportStudy.SERIES + ", study=" + ExportStudy.STUDY + ", via=" + via + "}";
		return web.getCallLog().stream().anyMatch(l -> l.endsWith(want));
	}

	/** Jobs 40 and 43: the placeholders of the custom report template, of loadURLInDialog and of loadURLInFrame reach the server filled from the selected study. */
	@Test
	void placeholdersReachServerWithSelectedStudyValues() throws Exception {
		// via comes last and names the action that made the call.
		String url = "http://127.0.0.1:" + web.getPort() + "/customURL?" + PLACEHOLDERS + "&via=";
		new Thread(() -> ActionManager2.performAction(viewer.getActionManager().getAction("reportingCreateCustomReport"), viewer.getScreens().get(0), "")).start();
		ActionManager2.performAction(viewer.getActionManager().getAction("loadURLInDialog"), viewer.getScreens().get(0), url + "dialog");
		ActionManager2.performAction(viewer.getActionManager().getAction("loadURLInFrame"), viewer.getScreens().get(0), url + "frame");
		// The calls may arrive in any order, and the wait ends once all three are logged.
		ExportStudy.waitFor(() -> called("report") && called("dialog") && called("frame"), 30);
	}

	/** Job 43: a page script asking the viewer's bridge for the selected image gets its study and series UIDs under their keys. */
	@Test
	void pageScriptGetsSelectedStudyAndSeriesUids() throws Exception {
		Map<String, String> info = new BrowserBridge().getSelDicomImageInfo();
		assertEquals(ExportStudy.STUDY, info.get("selStudyInstUID"));
		assertEquals(ExportStudy.SERIES, info.get("selSeriesInstUID"));
	}

	/** Job 43: the URL of loadURLInContentDisplayPanel gets its placeholders filled too. */
	@Test
	void contentPanelUrlPlaceholdersAreFilled() throws Exception {
		ActionManager2.performAction(viewer.getActionManager().getAction("loadURLInContentDisplayPanel"), viewer.getScreens().get(0),
				"http://127.0.0.1:" + web.getPort() + "/customURL?" + PLACEHOLDERS + "&via=panel");
		ExportStudy.waitFor(() -> called("panel"), 30);
	}

	/** The URLs the browser views of the showing windows were asked to load. */
	static String browserUrls(Component c) {
		// The URL each view was asked to load, so no page content is needed.
		String s = c instanceof com.teamdev.jxbrowser.view.swing.BrowserView v ? v.getBrowser().url() + "\n" : "";
		if (c instanceof Container k)
			for (Component x : k.getComponents())
				s += browserUrls(x);
		return s;
	}

	/** Job 43: the Contextflow results panel is asked for the selected study's UID (the Contextflow host itself is out of reach). */
	@Test
	void contextflowPanelQueriesSelectedStudyUid() throws Exception {
		javax.swing.SwingUtilities.invokeAndWait(() -> viewer.getDisplayManager().selectDefaultPanel());
		ActionManager2.performAction(viewer.getActionManager().getAction("integrContextflowShowResultsWebUI"), viewer.getScreens().get(0), "");
		ExportStudy.waitFor(() -> java.util.Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.anyMatch(w -> browserUrls(w).contains("/uidquery/123?StudyInstanceUID=" + ExportStudy.STUDY + "&")), 30);
	}

	/** What the desktop's opener (the stand-in of src/test/bin) was asked to open. */
	static String opened() throws Exception {
		// XDG_OPEN_LOG must be set: new File(null) throws NullPointerException.
		File f = new File(System.getenv("XDG_OPEN_LOG"));
		return f.exists() ? Files.readString(f.toPath()) : "";
	}

	/** Job 42: a report file under StudyInstanceUID/<study>/ of the report folder is opened by the desktop. */
	@Test
	void localReportFileIsOpened() throws Exception {
		// Relative path, resolved against the working directory, which the test takes as the
		// report folder.
		File rep = new File("StudyInstanceUID/" + ExportStudy.STUDY + "/Report.txt");
		rep.getParentFile().mkdirs();
		Files.writeString(rep.toPath(), "Report");
		new Thread(() -> ActionManager2.performAction(viewer.getActionManager().getAction("reportingViewLocalReports"), viewer.getScreens().get(0), "")).start();
		ExportStudy.waitFor(() -> opened().contains("StudyInstanceUID/" + ExportStudy.STUDY + "/Report.txt"), 30);
	}

	/** Job 45: online help opens the user manual under the launch file's base with the desktop's opener. */
	@Test
	void onlineHelpOpensUserManual() throws Exception {
		ActionManager2.performAction(viewer.getActionManager().getAction("genericShowOnlineHelp"), viewer.getScreens().get(0), "");
		// The launch file's base plus Docs/UserManual_EN.pdf.
		ExportStudy.waitFor(() -> opened().contains("http://127.0.0.1:1/Docs/UserManual_EN.pdf"), 20);
	}

	@Test
	void aboutDialogShowsVersionAndUdi() throws Exception {
		new Thread(() -> ActionManager2.performAction(viewer.getActionManager().getAction("genericInfoAboutViewerShowDialog"), viewer.getScreens().get(0), "")).start();
		Window about = null;
		for (int i = 0; i < 200 && about == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof it.drarivo.imageviewer.frames.AboutDialog && w.isShowing())
					about = w;
		}
		assertNotNull(about);
		// The second argument shows all label texts when the check fails.
		assertTrue(labels(about).contains("$$710.0.2/S" + it.drarivo.imageviewer.DemoLicense.getLicenseCode()), labels(about));
		about.dispose();
	}
}
