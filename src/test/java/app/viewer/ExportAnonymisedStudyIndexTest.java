package app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.drarivo.imageviewer.ViewerHarness;
import testutil.DicomFiles;
import testutil.ExportStudy;

/** Job 27 with the job-31 anonymisation profile: the series of one study keep one study index (AccNum_<STUDYINDEX>). */
class ExportAnonymisedStudyIndexTest {

	@TempDir
	static File dir;

	@Test
	void seriesOfOneStudyGetTheSameStudyIndex() throws Exception {
		// Two series of one study, both given accession number ACC20 below.
		ExportLocalTest.viewer = ViewerHarness.start(Map.of("expToLocalDcmCreateSeriesFolders", "true"));
		String study = ExportStudy.STUDY;
		File[] files = { DicomFiles.write(dir, "DOE^JOHN", study, study + ".1", study + ".1.1", 2, 2, new short[4]),
				DicomFiles.write(dir, "DOE^JOHN", study, study + ".2", study + ".2.1", 2, 2, new short[4]) };
		for (File f : files)
			FindTest.modify(f, "(0008,0050)=ACC20");
		ExportStudy.load(ExportLocalTest.viewer, files);
		File out = new File(dir, "anon");
		out.mkdirs();
		ExportLocalTest.exportDicom(new File(out, "exp.dcm"), true, false, true);
		List<File> written = ExportLocalTest.written(out);
		assertEquals(2, written.size(), written.toString());
		String acc1 = accessionNumber(written.get(0)), acc2 = accessionNumber(written.get(1));
		assertTrue(acc1.contains("[AccNum_"), acc1);
		// The same anonymised accession number in both series means one study index.
		assertEquals(acc1, acc2);
	}

	@Test
	void rowEditedInStudyTabIsKept() throws Exception {
		ExportLocalTest.viewer = ViewerHarness.start(Map.of("expToLocalDcmCreateSeriesFolders", "true"));
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			AnonymPrefsDialog d = new AnonymPrefsDialog(ExportLocalTest.viewer, ExportLocalTest.viewer.getFocusedScreen(), (java.awt.Dialog) null);
			// the first row for the tag: the one in the earliest tab
			AnonymDataElementPanel row = (AnonymDataElementPanel) PrintDicomTest.find(d.getContentPane(), k -> k instanceof AnonymDataElementPanel
					&& ((javax.swing.JCheckBox) ((AnonymDataElementPanel) k).getComponent(0)).getText().startsWith("(0032,1060)"));
			((javax.swing.JCheckBox) row.getComponent(0)).setSelected(true);
			((javax.swing.JTextField) row.getComponent(1)).setText("PROC");
			// Must return true, or the custom value is not stored.
			assertTrue(d.applySettings(false));
			d.dispose();
		});
		TagValue tv = ViewerSettings.getInstance().dcmAnonymPreferences.findElement("0032,1060");
		// findElement may return null, and null then fails the comparison with a readable message.
		assertEquals("PROC", tv == null ? null : tv.getCustomValue());
	}

	static String accessionNumber(File f) throws Exception {
		Process p = new ProcessBuilder("dcmdump", "+P", "AccessionNumber", f.getPath()).redirectErrorStream(true).start();
		// Needs dcmdump on the PATH. Gives an empty string when no AccessionNumber line is
		// printed.
		return new String(p.getInputStream().readAllBytes()).lines().filter(l -> l.startsWith("(0008,0050)")).findFirst().orElse("");
	}
}
