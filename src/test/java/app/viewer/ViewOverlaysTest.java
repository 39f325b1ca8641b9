package app.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.drarivo.imageviewer.ViewerHarness;
import testutil.ExportStudy;

/** Job 20: an RT structure set and a mammography CAD SR loaded with a CT series are drawn on the image they reference (slice 2). */
class ViewOverlaysTest {

	static final String U = "1.2.826.0.1.3680043.9.7514.18", FOR = U + ".5", HEAD = "(0010,0010) PN [TOOLS^TEST]\n(0010,0020) LO [PID18]\n(0020,000d) UI [" + U + "]\n(0020,0013) IS [1]\n";

	@BeforeAll
	static void load() throws Exception {
		ViewToolsTest.viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true"));
		File dir = Files.createTempDirectory("ovl").toFile();
		File[] files = new File[5];
		for (int i = 0; i < 3; i++) {
			files[i] = ViewToolsTest.writeCt(new File(dir, "ct" + i + ".dcm"), i + 1);
			assertEquals(0, new ProcessBuilder("dcmodify", "-nb", "-i", "(0020,0052)=" + FOR, files[i].getPath()).inheritIO().start().waitFor());
		}
		String ref = sq("0008,1199", "(0008,1150) UI [1.2.840.10008.5.1.4.1.1.2]\n(0008,1155) UI [" + U + ".1.2]\n");
		files[3] = dcm(dir, "rs", "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.481.3]\n(0008,0018) UI [" + U + ".8.1]\n(0008,0060) CS [RTSTRUCT]\n"
				+ "(0020,000e) UI [" + U + ".8]\n" + sq("3006,0020", "(3006,0022) IS [1]\n(3006,0024) UI [" + FOR + "]\n(3006,0026) LO [GTV]\n")
				+ sq("3006,0039", "(3006,002a) IS [0\\255\\0]\n" + sq("3006,0040", sq("3006,0016", "(0008,1150) UI [1.2.840.10008.5.1.4.1.1.2]\n(0008,1155) UI [" + U + ".1.2]\n")
						+ "(3006,0042) CS [CLOSED_PLANAR]\n(3006,0046) IS [4]\n(3006,0050) DS [4\\4\\2\\12\\4\\2\\12\\12\\2\\4\\12\\2]\n") + "(3006,0084) IS [1]\n"));
		files[4] = dcm(dir, "sr", "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.88.50]\n(0008,0018) UI [" + U + ".7.1]\n(0008,0060) CS [SR]\n(0020,000e) UI [" + U + ".7]\n"
				+ "(0040,a040) CS [CONTAINER]\n" + code("a043", "111036") + "(0040,a050) CS [SEPARATE]\n" + sq("0040,a730",
						item("CONTAINER", "111028", "(0040,a050) CS [SEPARATE]\n" + sq("0040,a730", "(0040,a010) CS [CONTAINS]\n(0040,a040) CS [IMAGE]\n" + ref)),
						item("CODE", "111059", code("a168", "F-01796").replace("DCM", "SRT") + sq("0040,a730", item("CODE", "111056", code("a168", "111150")).replace("CONTAINS", "HAS CONCEPT MOD"),
								item("SCOORD", "111010", "(0070,0023) CS [POINT]\n(0070,0022) FL 8\\8\n" + sq("0040,a730", "(0040,a010) CS [SELECTED FROM]\n(0040,a040) CS [IMAGE]\n" + ref))
										.replace("CONTAINS", "INFERRED FROM")))));
		ExportStudy.load(ViewToolsTest.viewer, files);
		ExportStudy.waitFor(() -> ViewToolsTest.img() != null && ViewToolsTest.img().getSeries().getImages().size() == 3, 30);
		ViewToolsTest.act("navigateNextFrameSelSeries");
		ExportStudy.waitFor(() -> ViewToolsTest.img().getDataset().getSopInstanceUidCached().endsWith(".1.2"), 20);
	}

	static String sq(String tag, String... items) {
		String s = "(" + tag + ") SQ\n";
		for (String i : items)
			s += "(fffe,e000) na\n" + i + "(fffe,e00d) na\n";
		return s + "(fffe,e0dd) na\n";
	}

	static String code(String tag, String value) {
		return sq("0040," + tag, "(0008,0100) SH [" + value + "]\n(0008,0102) SH [DCM]\n(0008,0104) LO [C" + value + "]\n");
	}

	static String item(String type, String concept, String rest) {
		return "(0040,a010) CS [CONTAINS]\n(0040,a040) CS [" + type + "]\n" + code("a043", concept) + rest;
	}

	static File dcm(File dir, String name, String dump) throws Exception {
		File txt = new File(dir, name + ".txt"), f = new File(dir, name + ".dcm");
		Files.writeString(txt.toPath(), dump + HEAD);
		assertEquals(0, new ProcessBuilder("dump2dcm", txt.getPath(), f.getPath()).inheritIO().start().waitFor());
		return f;
	}

	/** The closed contour is attached to slice 2 only and painted there in its ROI colour (green). */
	@Test
	void rtStructureContour() throws Exception {
		ExportStudy.waitFor(() -> ViewToolsTest.img().getContourList() != null, 20);
		for (Object i : ViewToolsTest.img().getSeries().getImages())
			assertEquals(i == ViewToolsTest.img(), ((DicomImage) i).getContourList() != null && ((DicomImage) i).getContourList().get(0) instanceof ContourGraphic);
		ExportStudy.waitFor(() -> ViewToolsTest.edt(() -> {
			BufferedImage b = ViewToolsTest.viewer.getDisplayManager().getSelectedPanel().getComponentImage();
			for (int y = 0; y < b.getHeight(); y++)
				for (int x = 0; x < b.getWidth(); x++)
					if ((b.getRGB(x, y) & 0xffffff) == 0x00ff00)
						return true;
			return false;
		}), 20);
	}

	/** A newly loaded structure set reaches the registry's listeners as one added event; adding a held one again tells them nothing. */
	@Test
	void structureSetRegistryTellsListenersOfNewReportsOnly() throws Exception {
		ListenerRegistry registry = AppState.getInstance().getStore().getMoveQueue();
		java.util.List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
		ChangeListener3 listener = new ChangeListener3() {
			public void onAdded(RtStructureReport rt) {
				events.add("added " + rt.getInstanceUid());
			}

			public void onRemoved(RtStructureReport rt) {
				events.add("removed " + rt.getInstanceUid());
			}
		};
		registry.addListener(listener);
		ExportStudy.waitFor(() -> registry.findByKey(U).size() == 1, 20);
		RtStructureReport held = registry.findByKey(U).get(0);
		File rs = dcm(Files.createTempDirectory("ovl").toFile(), "rs2", "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.481.3]\n(0008,0018) UI [" + U + ".8.2]\n(0008,0060) CS [RTSTRUCT]\n(0020,000e) UI [" + U + ".8]\n");
		javax.swing.SwingUtilities.invokeAndWait(() -> ViewToolsTest.viewer.getStudyManager().loadLocalDicomFiles(new File[] { rs }, ViewToolsTest.viewer.getScreens().get(0)));
		// findByKey waits for the registry's lock, which add holds while it tells the listeners
		ExportStudy.waitFor(() -> registry.findByKey(U).size() == 2, 20);
		registry.add(held);
		assertEquals(java.util.List.of("added " + U + ".8.2"), events);
		java.lang.ref.Reference.reachabilityFence(listener); // the registry holds it weakly
	}

	/** The flagged single-image finding becomes a CAD marker on slice 2 only, drawn only while the CAD SR markers are toggled on. */
	@Test
	void cadSrMarker() throws Exception {
		ExportStudy.waitFor(() -> ViewToolsTest.img().getRois() != null, 20);
		for (Object i : ViewToolsTest.img().getSeries().getImages())
			assertEquals(i == ViewToolsTest.img(), ((DicomImage) i).getRois() != null && ((DicomImage) i).getRois().get(0) instanceof CadMarker);
		ViewToolsTest.act("imageToggleCADSRMarkers");
		assertFalse(ViewerSettings.getInstance().isOverlayAllowUserSelection());
		int[] off = ViewToolsTest.snapshot();
		ViewToolsTest.act("imageToggleCADSRMarkers");
		ExportStudy.waitFor(() -> !java.util.Arrays.equals(off, ViewToolsTest.snapshot()), 20);
	}
}
