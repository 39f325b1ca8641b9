package app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testutil.ExportStudy.*;

import java.io.File;
import java.util.Map;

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
 * (stand-in). The next page links Dropbox by OAuth, which needs Dropbox's servers, so the job stops there.
 */
class ShareThroughPortalTest {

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
		load(viewer, write(dir, 1));
	}

	@AfterAll
	static void stop() {
		portal.stop();
	}

	@Test
	void senderAccountIsCreatedOnPortal() throws Exception {
		SwingUtilities.invokeLater(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://shareStudyThroughDropbox", false));
		waitFor(() -> !find(EspLoginPanel.class, p -> true).isEmpty(), 30);
		EspLoginPanel login = find(EspLoginPanel.class, p -> true).get(0);
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JRadioButton) ExportLocalTest.field(login, "newAccountButton")).doClick();
				((JTextField) ExportLocalTest.field(login, "emailField")).setText("doctor@example.org");
				((JPasswordField) ExportLocalTest.field(login, "passwordField")).setText("secret123");
				((JPasswordField) ExportLocalTest.field(login, "confirmPasswordField")).setText("secret123");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			login.goNext();
		});
		waitFor(() -> (int) ExportLocalTest.field(login, "step") == 4, 30);
		AccountInfo account = new SharingPortalClient("", "").getSharingAccount("doctor@example.org", "secret123");
		assertEquals("success", account.getStatus().toLowerCase());
	}
}
