package app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.ExportStudy.*;

import java.awt.Window;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import standin.SharingPortalStandIn;

/**
 * Job 34, the part that can run here: the share dialog's first page creates the sender's account on the sharing portal
 * (stand-in). The next page links Dropbox by OAuth: the authorise page goes to the desktop's opener and the viewer
 * waits for the redirect on loopback; exchanging the code needs Dropbox's servers, so the job stops there.
 */
class ShareThroughPortalTest {

	/**
	 * Static, so both tests share one directory; user.home points here, so client files from
	 * either test land together.
	 */
	@TempDir
	static File dir;
	static SharingPortalStandIn portal;
	static ImageViewer viewer;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", dir.getPath());
		portal = new SharingPortalStandIn(0);
		portal.start();
		String rev = "http://127.0.0.1:" + portal.getPort() + "/REV/";
		viewer = ViewerHarness.start(Map.of("espGetUserAccountURL", rev + "getUserAccount", "espCreateUserAccountURL", rev + "createUserAccount",
				"espUpdateUserAccountURL", rev + "updateUserAccount", "espCreateShareOpURL", rev + "createShareOp", "espAssociateCreditURL", rev + "associateCredit"));
		// The share action acts on a loaded study, so one is loaded before any test.
		load(viewer, write(dir, 1));
	}

	@AfterAll
	static void stop() {
		portal.stop();
	}

	@Test
	void senderAccountIsCreatedOnPortal() throws Exception {
		// invokeLater, because handleUrl opens the share dialog; the wait below polls for its
		// login panel instead of blocking.
		SwingUtilities.invokeLater(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://shareStudyThroughDropbox", false));
		waitFor(() -> !find(EspLoginPanel.class, p -> true).isEmpty(), 30);
		EspLoginPanel login = find(EspLoginPanel.class, p -> true).get(0);
		createAccount(login);
		// The account is checked only once the login panel's step reaches 4.
		waitFor(() -> (int) ExportLocalTest.field(login, "step") == 4, 30);
		// The account is read straight from the portal with the form's email and password, apart
		// from the dialog.
		AccountInfo account = new SharingPortalClient("", "").getSharingAccount("doctor@example.org", "secret123");
		// Lower-cased, so the status word is matched in any case.
		assertEquals("success", account.getStatus().toLowerCase());
	}

	@Test
	void dropboxLinkWaitsForTheRedirectOnLoopback() throws Exception {
		// Test order isn't fixed; a dialog left by the other test would add a second login panel
		// and break the size() == 1 wait.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof ShareDialog)
					w.dispose();
		});
		SwingUtilities.invokeLater(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://shareStudyThroughDropbox", false));
		waitFor(() -> find(EspLoginPanel.class, p -> true).size() == 1, 30);
		EspLoginPanel login = find(EspLoginPanel.class, p -> true).get(0);
		// the portal login: the stored account signs in by itself, else it is created as the user does
		waitFor(() -> ((JPanel) ExportLocalTest.field(login, "choicePanel")).isShowing() || ((JPanel) ExportLocalTest.field(login, "loggedInPanel")).isShowing(), 30);
		createAccount(login);
		waitFor(() -> find(DropboxSharePanel.class, p -> true).size() == 1, 30);
		DropboxSharePanel dropbox = find(DropboxSharePanel.class, p -> true).get(0);
		JButton link = (JButton) ExportLocalTest.field(dropbox, "linkButton");
		// Dropbox can't be reached for the account: the page offers to link one
		waitFor(link::isShowing, 60);
		// The XDG_OPEN_LOG variable must be set; Path.of(null) throws NullPointerException.
		Path log = Path.of(System.getenv("XDG_OPEN_LOG"));
		// The log's size before the click, so only what this click appends is read back.
		long before = Files.exists(log) ? Files.size(log) : 0;
		SwingUtilities.invokeAndWait(link::doClick);
		waitFor(() -> Files.exists(log) && Files.size(log) > before, 30);
		String opened = Files.readString(log).substring((int) before);
		Thread.sleep(2000);
		// redirect_uri comes URL-encoded inside the authorise URL. state is sent back unchanged,
		// as an OAuth redirect carries it.
		String redirect = URLDecoder.decode(param(opened, "redirect_uri"), StandardCharsets.UTF_8);
		HttpURLConnection c = (HttpURLConnection) new URL(redirect + "?code=abc&state=" + param(opened, "state")).openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Authorization completed"));
		// the code goes on to finishFromRedirect, whose exchange with Dropbox fails here: the chooser comes back
		waitFor(link::isShowing, 30);
	}

	/** Fills the new-account form and presses Next (with the account already signed in, Next goes on to Dropbox). */
	private static void createAccount(EspLoginPanel login) throws Exception {
		// The fields are filled and goNext runs in one event-thread task, so Next sees the whole
		// form.
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JRadioButton) ExportLocalTest.field(login, "newAccountButton")).doClick();
				((JTextField) ExportLocalTest.field(login, "emailField")).setText("doctor@example.org");
				((JPasswordField) ExportLocalTest.field(login, "passwordField")).setText("secret123");
				((JPasswordField) ExportLocalTest.field(login, "confirmPasswordField")).setText("secret123");
			} catch (Exception e) {
				// The lambda can't throw checked reflection exceptions; invokeAndWait hands this
				// one back wrapped.
				throw new RuntimeException(e);
			}
			login.goNext();
		});
	}

	private static String param(String url, String name) {
		// [?&] keeps the name from matching inside a longer parameter name. The value ends at the
		// next & or whitespace, e.g. "?state=xyz&a=1" gives "xyz".
		Matcher m = Pattern.compile("[?&]" + name + "=([^&\\s]+)").matcher(url);
		// Fails with the whole URL in the message when the parameter is missing.
		assertTrue(m.find(), name + " in " + url);
		return m.group(1);
	}
}
