package it.drarivo.imageviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.viewer.Messages;
import it.drarivo.imageviewer.frames.LoginDialog;
import it.drarivo.imageviewer.frames.PasswordChangeDialog;
import standin.WebServerStandIn;
import testutil.ExportStudy;

/**
 * Job 3: Cancel on the login dialog ends the start (the stand-alone viewer exits) without opening the password-change
 * dialog; "Change password" still opens it. The start is made twice in this JVM; the exits are caught and recorded.
 */
class LoginCancelTest {

	@Test
	@SuppressWarnings("removal")
	void cancelEndsTheStartAndChangePasswordOpensItsDialog(@TempDir File folder) throws Exception {
		WebServerStandIn server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		Map<String, String> params = Map.of("authenticationURL", "http://127.0.0.1:" + server.getPort() + "/auth", "passwordChangeOnAuthSupported", "true");
		BlockingQueue<Integer> exits = new LinkedBlockingQueue<>();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		try {
			launch(params);
			press(LoginDialog.class, "frame.generic.cancelCaption");
			assertEquals(0, exits.poll(30, TimeUnit.SECONDS), "the start did not end");
			assertTrue(ExportStudy.find(PasswordChangeDialog.class, d -> true).isEmpty(), "the password-change dialog opened");

			launch(params);
			press(LoginDialog.class, "authenticationFrame.changePasswordCaption");
			press(PasswordChangeDialog.class, "frame.generic.cancelCaption");
			assertEquals(0, exits.poll(30, TimeUnit.SECONDS));
		} finally {
			System.setSecurityManager(null);
			server.stop();
		}
	}

	private static void launch(Map<String, String> params) throws Exception {
		String jnlp = ViewerHarness.writeJnlp(params).getPath();
		Thread main = new Thread(() -> RemotEye.main(new String[] { jnlp }), "main");
		main.setDaemon(true);
		main.start();
	}

	/** Waits for a shown dialog of the given kind and presses its button with the given caption. */
	private static void press(Class<? extends Window> kind, String captionKey) throws Exception {
		ExportStudy.waitFor(() -> !ExportStudy.find(kind, w -> true).isEmpty(), 30);
		String caption = Messages.getPrimaryLogger().getString(captionKey);
		Window w = ExportStudy.find(kind, d -> true).get(0);
		SwingUtilities.invokeAndWait(() -> ExportStudy.find(AbstractButton.class, b -> caption.equals(b.getText()) && SwingUtilities.getWindowAncestor(b) == w).get(0).doClick());
	}
}
