package app.viewer;

import static app.viewer.PrintDicomTest.find;
import static app.viewer.PrintDicomTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.frames.CreateEditSRDialog;
import it.drarivo.imageviewer.frames.SRReportDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.WebServerStandIn;

/** Job 39: a DICOM structured report is created for the study shown from the web server, stored there, and viewed back. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportSrTest {

	@TempDir
	static File dir;
	static WebServerStandIn server;

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	@Order(1)
	void createdReportIsStoredOnTheServerAndViewedBack() throws Exception {
		PrintDicomTest.image(dir);
		server = new WebServerStandIn(0, dir, null, "STANDIN");
		server.start();
		Map<String, String> p = new java.util.HashMap<>(Map.of("reportingType", "dicom", "enableTranscribe", "true", "enableViewReport", "true",
				"integrationModel", "query", "autoLoadOnStartup", "firstStudy"));
		String base = "http://127.0.0.1:" + server.getPort() + "/";
		for (String s : new String[] { "storeSOPInstance", "queryStudies", "querySeries", "queryInstances", "querySRTemplates", "storeSRTemplate",
				"retrieveSRRenderingTemplates", "retrieveInstance", "initialTree" })
			p.put(s + "URL", base + s);
		ImageViewer viewer = ViewerHarness.start(p);
		waitFor(() -> find(c -> c instanceof ImageDisplayPanel && ((ImageDisplayPanel) c).getDisplayedImage() != null) != null, 30);
		SwingUtilities.invokeAndWait(() -> viewer.getDisplayManager()
				.setSelectedPanel((ImageDisplayPanel) find(c -> c instanceof ImageDisplayPanel && ((ImageDisplayPanel) c).getDisplayedImage() != null)));
		ReportTranscribeTest.action(viewer, "reportingCreateSR");
		waitFor(() -> find(CreateEditSRDialog.class::isInstance) != null, 30);
		java.awt.Container d = (java.awt.Container) find(CreateEditSRDialog.class::isInstance);
		String ok = Messages.getPrimaryLogger().getString("createEditSRFrame.okCaption");
		// The template query started by the dialog disables its buttons until it ends.
		waitFor(() -> ExportLocalTest.field(d, "queryTask") == null && find(d, c -> c instanceof AbstractButton && ok.equals(((AbstractButton) c).getText()) && c.isEnabled()) != null
				&& find(d, c -> c instanceof JTextArea && ((JTextArea) c).isEditable() && c.isEnabled()) != null, 30);
		SwingUtilities.invokeLater(() -> {
			((JTextArea) find(d, c -> c instanceof JTextArea && ((JTextArea) c).isEditable() && c.isEnabled())).setText("No acute findings.");
			((AbstractButton) find(d, c -> c instanceof AbstractButton && ok.equals(((AbstractButton) c).getText()))).doClick();
		});
		if (CreateEditSRDialog.isWarningOnSave())
			ReportTranscribeTest.answer(javax.swing.JOptionPane.YES_OPTION);
		File stored = new File(dir, "stored");
		waitFor(() -> stored.isDirectory() && count(stored) > 0, 30);
		File sr;
		try (Stream<java.nio.file.Path> w = Files.walk(stored.toPath())) {
			sr = w.filter(Files::isRegularFile).findFirst().get().toFile();
		}
		String text = new String(Files.readAllBytes(sr.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("1.2.840.10008.5.1.4.1.1.88"), "stored instance is no SR");
		assertTrue(text.contains("No acute findings."), "findings missing from the SR");

		ReportTranscribeTest.action(viewer, "reportingViewSR");
		waitFor(() -> find(SRReportDialog.class::isInstance) != null, 30);
		JTextPane shown = (JTextPane) ExportLocalTest.field(find(SRReportDialog.class::isInstance), "textPane");
		waitFor(() -> shown.getText().replaceAll("\\s+", " ").contains("No acute findings."), 30);
	}

	/** A rendering template that shows the header text only when it is enabled gets the enabled display style and
	 * the header text, each in its own place. Runs after the report is stored and viewed. */
	@Test
	@Order(2)
	void viewedReportShowsEnabledHeaderText() throws Exception {
		Files.write(new File(dir, "SRRenderingTemplates.xml").toPath(), List.of("<SRRenderingTemplates><SRRenderingTemplate name=\"Clinic\" target=\"screen\">",
				"<Subtemplates><Subtemplate id=\"Report\"><![CDATA[<html><body><div style=\"display:SRFIELD_HEADER_TEXT_ENABLED\">SRFIELD_HEADER_TEXT</div>",
				"SRFIELD_REPORT_CONTENT</body></html>]]></Subtemplate></Subtemplates></SRRenderingTemplate></SRRenderingTemplates>"));
		ViewerSettings.getInstance().srHeaderTextEnabled = true;
		ViewerSettings.getInstance().srHeaderText = "Westbrook Clinic";
		SwingUtilities.invokeAndWait(() -> ((SRReportDialog) find(SRReportDialog.class::isInstance)).dispose());
		ReportTranscribeTest.action(ImageViewer.getInstance(), "reportingViewSR");
		waitFor(() -> find(c -> c instanceof SRReportDialog && c.isShowing()) != null, 30);
		JTextPane shown = (JTextPane) ExportLocalTest.field(find(c -> c instanceof SRReportDialog && c.isShowing()), "textPane");
		waitFor(() -> shown.getText().replaceAll("\\s+", " ").contains("No acute findings."), 30);
		String html = shown.getText().replaceAll("\\s+", "");
		assertTrue(html.contains("display:inline\">WestbrookClinic</div>"), html);
	}

	/** A numeric item read from a report keeps its measured value and units when the report is stored again. */
	@Test
	void loadedNumericItemKeepsItsValueWhenStoredAgain() throws Exception {
		String tags = storedAgain("num", "(0040,a040) CS [NUM]", "(0040,a300) SQ (Sequence with undefined length)", "(fffe,e000) na (Item with undefined length)",
				"(0040,08ea) SQ (Sequence with undefined length)", "(fffe,e000) na (Item with undefined length)", "(0008,0100) SH [mm]",
				"(0008,0102) SH [UCUM]", "(0008,0104) LO [millimeter]", "(fffe,e00d) na (ItemDelimitationItem)", "(fffe,e0dd) na (SequenceDelimitationItem)",
				"(0040,a30a) DS [12.5]", "(fffe,e00d) na (ItemDelimitationItem)", "(fffe,e0dd) na (SequenceDelimitationItem)");
		assertTrue(tags.contains("(0040,a30a) DS [12.5]") && tags.contains("(0008,0100) SH [mm]"), tags);
	}

	/** Date, time, date-time and coordinate items read from a report keep their values when the report is stored again. */
	@Test
	void loadedDateTimeAndCoordinateItemsKeepTheirValuesWhenStoredAgain() throws Exception {
		String next = "(fffe,e00d) na (ItemDelimitationItem)\n(fffe,e000) na (Item with undefined length)\n(0040,a010) CS [CONTAINS]";
		String tags = storedAgain("dates", "(0040,a040) CS [DATE]", "(0040,a121) DA [20240131]", next, "(0040,a040) CS [TIME]", "(0040,a122) TM [101500]",
				next, "(0040,a040) CS [DATETIME]", "(0040,a120) DT [20240131101500]", next, "(0040,a040) CS [SCOORD]", "(0070,0022) FL 1.5\\2.5",
				"(0070,0023) CS [POINT]");
		for (String t : new String[] { "(0040,a121) DA [20240131]", "(0040,a122) TM [101500]", "(0040,a120) DT [20240131101500]", "(0070,0022) FL 1.5\\2.5",
				"(0070,0023) CS [POINT]" })
			assertTrue(tags.contains(t), t + " in " + tags);
	}

	/** A waveform reference read from a report keeps its frame numbers (0040,A0B0) when the report is stored again. */
	@Test
	void loadedWaveformReferenceKeepsItsFramesWhenStoredAgain() throws Exception {
		String tags = storedAgain("wave", "(0040,a040) CS [WAVEFORM]", "(0008,1199) SQ (Sequence with undefined length)", "(fffe,e000) na (Item with undefined length)",
				"(0008,1150) UI [1.2.840.10008.5.1.4.1.1.9.1.1]", "(0008,1155) UI [1.2.99.39.2.1.1]", "(0040,a0b0) US 1\\2",
				"(fffe,e00d) na (ItemDelimitationItem)", "(fffe,e0dd) na (SequenceDelimitationItem)");
		assertTrue(tags.contains("(0040,a0b0) US 1\\2"), tags);
	}

	/** A table showing the list of reports hears of a report added to the list, at the row it is added. */
	@Test
	void addedReportReachesTheTableShowingTheList() {
		ReportTableModel model = new ReportTableModel();
		List<TableModelEvent> heard = new ArrayList<>();
		model.addTableModelListener(heard::add);
		model.addDocument(new ImagingReport());
		assertEquals(1, heard.size());
		assertEquals(TableModelEvent.INSERT, heard.get(0).getType());
		assertEquals(0, heard.get(0).getFirstRow());
	}

	/** Writes an SR with one content item of the given lines, reads it as the report retriever does and stores it again;
	 * returns the dump of the stored file. */
	static String storedAgain(String name, String... item) throws Exception {
		File txt = new File(dir, name + ".txt"), in = new File(dir, name + ".dcm"), out = new File(dir, name + "2.dcm");
		List<String> lines = new ArrayList<>(List.of("(0008,0016) UI [1.2.840.10008.5.1.4.1.1.88.22]", "(0008,0018) UI [1.2.99.39.1.1.1]",
				"(0008,0060) CS [SR]", "(0020,000d) UI [1.2.99.39.1]", "(0020,000e) UI [1.2.99.39.1.1]", "(0040,a040) CS [CONTAINER]",
				"(0040,a730) SQ (Sequence with undefined length)", "(fffe,e000) na (Item with undefined length)", "(0040,a010) CS [CONTAINS]"));
		lines.addAll(List.of(item));
		lines.addAll(List.of("(fffe,e00d) na (ItemDelimitationItem)", "(fffe,e0dd) na (SequenceDelimitationItem)"));
		Files.write(txt.toPath(), lines);
		assertEquals(0, new ProcessBuilder("dump2dcm", "-q", "+te", txt.getPath(), in.getPath()).inheritIO().start().waitFor());
		DicomObject obj = new DicomObject(in.getPath(), false);
		obj.openSource();
		obj.readDataSet(true, 3);
		obj.closeInput();
		ImagingReport report = new ImagingReport(obj);
		report.load();
		report.buildDataSet(1).saveToFile(out.getPath());
		return new String(new ProcessBuilder("dcmdump", out.getPath()).redirectErrorStream(true).start().getInputStream().readAllBytes());
	}

	static long count(File f) throws Exception {
		try (Stream<java.nio.file.Path> w = Files.walk(f.toPath())) {
			return w.filter(Files::isRegularFile).count();
		}
	}
}
