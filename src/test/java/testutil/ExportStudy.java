package testutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import it.drarivo.imageviewer.ImageViewer;

/** Test data for the export jobs: a one-series study, loaded into the viewer; drivers for the modal dialogs on the way. */
public final class ExportStudy {

	public static final String STUDY = "1.2.826.0.1.3680043.9.7514.20", SERIES = STUDY + ".1";

	private ExportStudy() {
	}

	/** Writes count 8x8 instances of one series (patient DOE^JOHN) into dir with DicomFiles. */
	public static File[] write(File dir, int count) throws Exception {
		return write(dir, count, 8);
	}

	/** As write(dir, count), with size x size images. */
	public static File[] write(File dir, int count, int size) throws Exception {
		File[] out = new File[count];
		for (int i = 0; i < count; i++) {
			short[] px = new short[size * size];
			// Each instance gets 8*(i+2) bright pixels (16 for the first, 24 for the second), so
			// the images differ. When size*size is below that count, fill throws.
			Arrays.fill(px, 0, 8 * (i + 2), (short) 1000);
			// SOP UIDs end in 1..count.
			out[i] = DicomFiles.write(dir, "DOE^JOHN", STUDY, SERIES, SERIES + "." + (i + 1), size, size, px);
		}
		return out;
	}

	/** Loads the files as the local-disk load does, then selects the first shown image as the user's click does. */
	public static void load(ImageViewer viewer, File[] files) throws Exception {
		// The load runs on the event thread.
		SwingUtilities.invokeAndWait(() -> viewer.getStudyManager().loadLocalDicomFiles(files, viewer.getScreens().get(0)));
		waitFor(() -> {
			// Selection is retried on every poll, because the series may still be loading when the
			// first attempt runs.
			SwingUtilities.invokeAndWait(() -> viewer.getDisplayManager().selectDefaultPanel());
			return viewer.getDisplayManager().getSelectedStudy() != null && viewer.getDisplayManager().getSelectedStudy().getSeries().size() > 0;
		}, 60);
		// An empty task waits until the events queued before it have run.
		SwingUtilities.invokeAndWait(() -> { });
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(Check c, int seconds) throws Exception {
		// The check runs before each sleep, so a condition that already holds returns at once.
		// After that it is polled every 100 ms until the deadline.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	/** All showing components of type t in showing windows that pass the filter. */
	public static <T> List<T> find(Class<T> t, Predicate<T> filter) {
		List<T> found = new ArrayList<>();
		// getWindows also lists hidden windows, hence the isShowing filter.
		for (Window w : Window.getWindows())
			if (w.isShowing())
				collect(w, t, filter, found);
		return found;
	}

	private static <T> void collect(Component c, Class<T> t, Predicate<T> filter, List<T> found) {
		if (t.isInstance(c) && filter.test(t.cast(c)))
			found.add(t.cast(c));
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				collect(k, t, filter, found);
	}

	/** Answers the next save dialog with the given file, as the user would. */
	public static void chooseFile(File file) throws Exception {
		waitFor(() -> !find(JFileChooser.class, f -> true).isEmpty(), 30);
		// If several choosers are showing, the first one found is used.
		JFileChooser fc = find(JFileChooser.class, f -> true).get(0);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}

	/** Waits for a message box and closes it with its first option; returns its message. */
	public static String closeMessage() throws Exception {
		waitFor(() -> !find(JOptionPane.class, p -> true).isEmpty(), 60);
		JOptionPane p = find(JOptionPane.class, o -> true).get(0);
		// valueOf also copes with a non-string or null message.
		String msg = String.valueOf(p.getMessage());
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(p).dispose());
		return msg;
	}
}
