/* Stand-in for the study sharing portal (sign-in and billing service) that SharingPortalClient calls at the esp*URL
   parameters (/REV/getUserAccount, /REV/createUserAccount, /REV/updateUserAccount, /REV/createShareOp,
   /REV/associateCredit): accounts and share operations are kept in memory. Credits are UNPAID: associateCredit answers
   that there is no credit and accounts show no credits remaining, unless a test itself calls setPaid(true). */
package standin;

import static standin.Request.el;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class SharingPortalStandIn {

	private final HttpServer server;
	private final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>(); // e-mail -> account fields
	private final Map<String, Map<String, String>> shareOps = new ConcurrentHashMap<>(); // share op id -> fields
	private volatile boolean paid = false;

	/** port 0 picks a free port. */
	public SharingPortalStandIn(int port) throws IOException {
		server = Request.server(port);
		Request.on(server, "/REV/getUserAccount", r -> account(r, 0));
		Request.on(server, "/REV/createUserAccount", r -> account(r, 1));
		Request.on(server, "/REV/updateUserAccount", r -> account(r, 2));
		Request.on(server, "/REV/createShareOp", this::createShareOp);
		Request.on(server, "/REV/associateCredit", this::associateCredit);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdown();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** For tests only: with true, credits can be associated. Nothing in the viewer calls this. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** mode 0 reads, 1 creates, 2 updates; failure details USER_NOT_FOUND, WRONG_PASSWORD, USER_ALREADY_EXISTS, EMAIL_MISSING. */
	private synchronized void account(Request r, int mode) throws IOException {
		String email = r.param("UserEmail");
		Map<String, String> a = accounts.get(email);
		String details = "";
		if (mode == 1 && a != null)
			details = "USER_ALREADY_EXISTS";
		else if (mode != 1 && a == null)
			details = "USER_NOT_FOUND";
		else if (mode != 1 && !a.get("UserPassword").equals(r.param("UserPassword")))
			details = "WRONG_PASSWORD";
		else if (mode == 1 && email.isEmpty())
			details = "EMAIL_MISSING";
		else if (mode != 0) {
			if (a == null)
				accounts.put(email, a = new ConcurrentHashMap<>());
			for (String k : new String[] { "UserEmail", "UserPassword", "StorageAccessToken", "StorageServiceName", "Locale" })
				a.put(k, r.param(k));
		}
		if (!details.isEmpty()) {
			r.xml("<UserAccount>" + el("Status", "FAILURE") + el("StatusDetails", details) + "</UserAccount>");
			return;
		}
		r.xml("<UserAccount>" + el("Status", "SUCCESS") + el("StatusDetails", "") + el("UserEmail", email) + el("UserPassword", a.get("UserPassword"))
				+ el("StorageAccessToken", a.get("StorageAccessToken")) + el("StorageServiceName", a.get("StorageServiceName"))
				+ el("CanChangeStorageToken", true) + el("CanBuyCredits", true) + el("CanChangeESPAccount", true)
				+ el("CreditsRemaining", paid ? 1 : 0) + "</UserAccount>");
	}

	private void createShareOp(Request r) throws IOException {
		String id = r.param("ShareOpId");
		String details = id.isEmpty() ? "SHARE_OP_ID_MISSING" : !accounts.containsKey(r.param("SenderEmail")) ? "USER_NOT_FOUND" : "";
		if (details.isEmpty())
			shareOps.put(id, new ConcurrentHashMap<>(r.params));
		r.xml("<ShareOp>" + el("Status", details.isEmpty() ? "SUCCESS" : "FAILURE") + el("StatusDetails", details) + el("ShareOpId", id)
				+ el("InitialTreeURL", r.param("InitialTreeURL")) + el("Notes", r.param("Notes")) + el("StudyDescr", r.param("StudyDescr"))
				+ el("StudyDate", r.param("StudyDate")) + el("StudyTime", r.param("StudyTime")) + el("PatientName", r.param("PatientName"))
				+ el("ModsInStudy", r.param("ModsInStudy")) + "</ShareOp>");
	}

	/** Unpaid: NO_CREDIT with no credits remaining (the share operation stays locked). */
	private void associateCredit(Request r) throws IOException {
		Map<String, String> a = accounts.get(r.param("UserEmail"));
		Map<String, String> op = shareOps.get(r.param("ShareOpId"));
		String details = a == null || !a.get("UserPassword").equals(r.param("UserPassword")) ? "WRONG_CREDENTIALS"
				: op == null ? "SHARE_OP_NOT_FOUND" : !paid ? "NO_CREDIT" : "";
		if (details.isEmpty())
			op.put("Paid", "true");
		r.xml("<AssociateCredit>" + el("Status", details.isEmpty() ? "SUCCESS" : "FAILURE") + el("StatusDetails", details)
				+ el("CreditsRemaining", paid ? 1 : 0) + "</AssociateCredit>");
	}
}
