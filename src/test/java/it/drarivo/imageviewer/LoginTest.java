package it.drarivo.imageviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.viewer.AppState;
import it.drarivo.imageviewer.frames.LoginDialog;
import it.drarivo.imageviewer.frames.PasswordChangeDialog;
import standin.WebServerStandIn;

/** Job 3: with an authenticationURL and no valid token the start asks for a login; a wrong password is refused, an expired one is changed. */
class LoginTest {

	@Test
	void wrongThenExpiredPasswordIsChangedAndTheSessionGetsAToken(@TempDir File folder) throws Exception {
		File users = new File(folder, "users.properties");
		Files.writeString(users.toPath(), "doctor=old\ndoctor.expired=true\n");
		WebServerStandIn server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		Thread user = new Thread(() -> {
			try {
				answer(LoginDialog.class, "doctor", "wrong");
				answer(JOptionPane.class);
				answer(LoginDialog.class, "doctor", "old");
				answer(PasswordChangeDialog.class, "new", "new");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		user.setDaemon(true);
		user.start();
		ImageViewer viewer = ViewerHarness.start(Map.of("authenticationURL", "http://127.0.0.1:" + server.getPort() + "/auth"));
		assertFalse(viewer.getScreens().isEmpty());
		Properties p = new Properties();
		p.load(Files.newBufferedReader(users.toPath()));
		assertEquals("new", p.getProperty("doctor"));
		assertFalse(AppState.getInstance().getSessionId().getAuthToken().isEmpty());
		server.stop();
	}

	/** Waits for a shown dialog of the given kind (or holding a JOptionPane), fills its text fields in order and presses its first/default button. */
	private static void answer(Class<?> kind, String... texts) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (Window w : Window.getWindows()) {
				if (!w.isShowing() || !(kind.isInstance(w) || w instanceof JDialog && !find(w, kind).isEmpty()))
					continue;
				SwingUtilities.invokeAndWait(() -> {
					List<JTextField> fields = find(w, JTextField.class);
					for (int i = 0; i < texts.length; i++)
						fields.get(i).setText(texts[i]);
					JButton ok = ((JDialog) w).getRootPane().getDefaultButton();
					(ok != null ? ok : find(w, JButton.class).get(0)).doClick();
				});
				return;
			}
		}
		throw new AssertionError("no " + kind.getSimpleName() + " shown");
	}

	private static <T> List<T> find(Container c, Class<T> kind) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (kind.isInstance(child))
				found.add(kind.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, kind));
		}
		return found;
	}
}
