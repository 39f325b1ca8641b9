package app.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import testutil.ExportStudy;

/** Job 20: a grayscale presentation state loaded with the study puts its text annotation on the images it references, only those, and sets its window. */
class ViewPresentationStateTest {

	@Test
	void presentationStateText() throws Exception {
		ImageViewer viewer = ViewToolsTest.viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true"));
		File dir = Files.createTempDirectory("pr").toFile();
		File[] files = new File[4];
		for (int i = 0; i < 3; i++)
			files[i] = ViewToolsTest.writeCt(new File(dir, "ct" + i + ".dcm"), i + 1);
		// refs names instances .1.1 and .1.2 only, so slice .1.3 must stay without the annotation.
		String u = "1.2.826.0.1.3680043.9.7514.18", item = "(fffe,e000) na\n", end = "(fffe,e00d) na\n(fffe,e0dd) na\n", refs = "";
		for (int n = 1; n <= 2; n++)
			refs += item + "(0008,1150) UI [1.2.840.10008.5.1.4.1.1.2]\n(0008,1155) UI [" + u + ".1." + n + "]\n(fffe,e00d) na\n";
		// The text box runs from pixel (2,2) to (20,8) on layer L1, and the VOI window is centre
		// 50, width 100. Each "end" closes one item and then its sequence.
		String dump = "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.11.1]\n(0008,0018) UI [" + u + ".9.1]\n(0008,0060) CS [PR]\n(0010,0010) PN [TOOLS^TEST]\n"
				+ "(0010,0020) LO [PID18]\n(0020,000d) UI [" + u + "]\n(0020,000e) UI [" + u + ".9]\n(0020,0013) IS [1]\n(0070,0080) CS [TEST]\n"
				+ "(0008,1115) SQ\n" + item + "(0020,000e) UI [" + u + ".1]\n(0008,1140) SQ\n" + refs + "(fffe,e0dd) na\n" + end
				+ "(0070,0001) SQ\n" + item + "(0070,0002) CS [L1]\n(0070,0008) SQ\n" + item
				+ "(0070,0003) CS [PIXEL]\n(0070,0006) ST [HELLO PR]\n(0070,0010) FL 2\\2\n(0070,0011) FL 20\\8\n" + end + end
				+ "(0070,0060) SQ\n" + item + "(0070,0002) CS [L1]\n(0070,0062) IS [1]\n" + end
				+ "(0028,3110) SQ\n" + item + "(0028,1050) DS [50]\n(0028,1051) DS [100]\n" + end;
		File txt = new File(dir, "pr.txt");
		Files.writeString(txt.toPath(), dump);
		files[3] = new File(dir, "pr.dcm");
		assertEquals(0, new ProcessBuilder("dump2dcm", txt.getPath(), files[3].getPath()).inheritIO().start().waitFor());
		ExportStudy.load(viewer, files);
		ExportStudy.waitFor(() -> viewer.getDisplayManager().getSelectedImage() != null, 30);
		java.util.Vector<?> images = ViewToolsTest.img().getSeries().getImages();
		// Exactly two images must end up holding the text, and the wait covers the time it takes
		// to appear.
		ExportStudy.waitFor(() -> images.stream().filter(i -> text((DicomImage) i)).count() == 2, 20);
		ExportStudy.waitFor(() -> ((DicomImage) images.get(0)).getWindowWidth() == 100, 20);
		// Passes only if .3 lacks the text and the other two have it.
		for (Object i : images)
			assertEquals(!((DicomImage) i).getDataset().getSopInstanceUidCached().endsWith(".3"), text((DicomImage) i));
	}

	static boolean text(DicomImage i) {
		return i.getOverlayItems() != null && i.getOverlayItems().stream().anyMatch(o -> o instanceof TextAnnotation && "HELLO PR".equals(((TextAnnotation) o).text));
	}
}
