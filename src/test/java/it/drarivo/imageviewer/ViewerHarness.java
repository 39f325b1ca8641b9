package it.drarivo.imageviewer;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.mockito.MockedConstruction;

import app.viewer.LicenseClient;

/**
 * Starts the viewer once per test JVM the way its stand-alone start does (the entry class's main with
 * a JNLP file), behind the licence check: within the event thread's scope only, the licence client
 * answers as a granted licence of level 8 would, and so does the background re-check's client.
 */
public final class ViewerHarness {

	private static MockedConstruction<LicenseClient> licence;

	private ViewerHarness() {
	}

	/** Writes a JNLP whose arguments are the given parameters. */
	public static File writeJnlp(Map<String, String> params) throws IOException {
		File f = Files.createTempFile("viewer", ".jnlp").toFile();
		try (FileWriter w = new FileWriter(f)) {
			w.write("<jnlp codebase=\"http://127.0.0.1:1/\" instanceName=\"test\" serverName=\"test\"><application-desc>");
			for (Map.Entry<String, String> e : params.entrySet())
				w.write("<argument>" + e.getKey() + "=" + e.getValue().replace("&", "&amp;") + "</argument>");
			w.write("</application-desc></jnlp>");
		}
		return f;
	}

	/** The background re-check runs its own licence client: it gets the same granted answer. */
	private static void grantHeartbeat(ImageViewer viewer) throws Exception {
		while (viewer.helperThread == null || viewer.helperThread.getLicenseChecker() == null)
			Thread.sleep(20);
		Field f = viewer.helperThread.getClass().getDeclaredField("licenseChecker");
		f.setAccessible(true);
		LicenseClient granted = mock(LicenseClient.class);
		when(granted.requestLicense()).thenReturn(0);
		synchronized (viewer.helperThread.getLock()) {
			f.set(viewer.helperThread, granted);
		}
	}

	/** Starts the viewer with the given parameters, unless it already runs; returns it. */
	public static synchronized ImageViewer start(Map<String, String> params) throws Exception {
		if (ImageViewer.getInstance() == null || ImageViewer.getInstance().getScreens().isEmpty()) {
			File jnlp = writeJnlp(params);
			SwingUtilities.invokeAndWait(() -> licence = mockConstruction(LicenseClient.class, (mock, ctx) -> when(mock.requestLicense()).thenAnswer(inv -> {
				DemoLicense.setDemoLevel(8);
				DemoLicense.setFeatureMask(-1);
				return 0;
			})));
			Thread main = new Thread(() -> RemotEye.main(new String[] { jnlp.getPath() }), "main");
			main.setDaemon(true);
			main.start();
			long end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < end && (ImageViewer.getInstance() == null || ImageViewer.getInstance().getScreens().isEmpty() || !app.viewer.AppState.getInstance().flagC))
				Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
			grantHeartbeat(ImageViewer.getInstance());
		}
		return ImageViewer.getInstance();
	}
}
