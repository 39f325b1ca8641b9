/* Stand-in for the web server the viewer is a client of (the servlets behind authenticationURL, queryPatientsURL ...
   retrieveInstanceURL, storeSOPInstanceURL, updateStudyInfoURL, the user settings, SR template, server burning and
   notification URLs): a small com.sun.net.httpserver server on 127.0.0.1 that serves a folder of DICOM files. Queries are
   answered from the files' headers; stored instances are written into the folder; study status, reports, user settings,
   SR templates, burn output and the call log are kept under the folder's ".standin" directory. */
package standin;

import static standin.DicomHeader.*;
import static standin.Request.el;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebServerStandIn {

	private static final String[] FLAGS = { "Read", "Dictated", "Transcribed", "RepPresent", "RepComplete", "Verified", "LockedForReading" };
	/** Form field and header tag of the text criteria, matched with the wildcards * and ? */
	private static final Object[][] CRITERIA = { { "PatientID", PATIENT_ID }, { "IssuerOfPatientID", ISSUER },
			{ "PatientName", PATIENT_NAME }, { "PatientSex", SEX }, { "StudyDescription", STUDY_DESCR }, { "AccessionNumber", ACCESSION },
			{ "InstitutionName", INSTITUTION }, { "RefPhysName", REF_PHYSICIAN }, { "StudyInstanceUID", STUDY_UID },
			{ "SeriesInstanceUID", SERIES_UID } };
	private static final String BURNER_ID = "FOLDER";

	private final HttpServer server;
	private final File folder, state, usersFile, burnDir;
	private final String aeTitle;
	private final Map<File, DicomHeader> files = new HashMap<>();
	private final Map<String, String> sessions = new ConcurrentHashMap<>(); // token -> user
	private final Map<String, String> burnJobs = new ConcurrentHashMap<>(); // job id -> status
	private final AtomicInteger lastJob = new AtomicInteger();
	private final List<String> callLog = Collections.synchronizedList(new ArrayList<>());

	/** port 0 picks a free port; usersFile null means users.properties in the folder. */
	public WebServerStandIn(int port, File folder, File usersFile, String aeTitle) throws IOException {
		this.folder = folder.getAbsoluteFile();
		this.state = new File(this.folder, ".standin");
		this.usersFile = usersFile != null ? usersFile : new File(this.folder, "users.properties");
		this.burnDir = new File(state, "burn");
		this.aeTitle = aeTitle;
		server = Request.server(port);
		Request.on(server, "/auth", this::auth);
		Request.on(server, "/queryPatients", r -> query(r, 0));
		Request.on(server, "/queryStudies", r -> query(r, 1));
		Request.on(server, "/querySeries", r -> query(r, 2));
		Request.on(server, "/queryInstances", r -> query(r, 3));
		Request.on(server, "/queryAETitles", this::aeTitles);
		Request.on(server, "/initialTree", this::initialTree);
		Request.on(server, "/retrieveInstance", this::retrieveInstance);
		Request.on(server, "/retrieveInstArchive", this::retrieveArchive);
		Request.on(server, "/storeSOPInstance", this::storeInstance);
		Request.on(server, "/storeNonDICOMFile", this::storeNonDicom);
		Request.on(server, "/updateStudyInfo", this::updateStudyInfo);
		Request.on(server, "/retrieveStudyInfo", this::retrieveStudyInfo);
		Request.on(server, "/storeUserSettings", this::storeUserSettings);
		Request.on(server, "/retrieveUserSettings", this::retrieveUserSettings);
		Request.on(server, "/querySRTemplates", this::querySrTemplates);
		Request.on(server, "/storeSRTemplate", this::storeSrTemplate);
		Request.on(server, "/srTemplate", this::srTemplate);
		Request.on(server, "/retrieveSRRenderingTemplates", this::renderingTemplates);
		Request.on(server, "/getServerBurners", this::burners);
		Request.on(server, "/submitServerBurnJob", this::submitBurnJob);
		Request.on(server, "/checkServerBurnJobStatus", this::burnJobStatus);
		Request.on(server, "/notifyClientAction", r -> notified(r, "NotifyClientActionResponse"));
		Request.on(server, "/notifyClientWillLoadInstances", r -> notified(r, "NotifyClientWillLoadInstancesResponse"));
		Request.on(server, "/periodicCall", r -> { logCall(r); r.text(""); });
		Request.on(server, "/customURL", r -> { logCall(r); r.xml("<CustomURLResponse>" + el("ResponseStatus", "SUCCESS") + "</CustomURLResponse>"); });
		Request.on(server, "/licenseManager", LicenseServerStandIn::handle);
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

	/** The notifications, periodic calls and study-info updates received so far, one line each (also appended to .standin/calls.log). */
	public List<String> getCallLog() {
		return callLog;
	}

	// ---------------------------------------------------------------- authentication

	private void auth(Request r) throws Exception {
		String user = r.param("Username"), action = r.param("Action");
		String status = "FAILURE", details = "Wrong username or password", token = "";
		synchronized (this) {
			Properties users = load(usersFile);
			String pass = users.getProperty(user);
			if (!user.isEmpty() && pass != null && pass.equals(r.param("Password"))) {
				if (action.equalsIgnoreCase("changePassword")) {
					users.setProperty(user, r.param("NewPassword"));
					users.remove(user + ".expired");
					save(users, usersFile);
					status = "SUCCESS";
				} else if (Boolean.parseBoolean(users.getProperty(user + ".expired")))
					status = "FAILURE_PASSWORD_EXPIRED";
				else
					status = "SUCCESS";
				details = status.equals("SUCCESS") ? "" : "The password has expired";
			}
		}
		String reply = el("AuthenticationStatus", status) + el("AuthenticationStatusDetails", details);
		if (status.equals("SUCCESS")) {
			token = UUID.randomUUID().toString();
			sessions.put(token, user);
			byte[] sum = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
			reply += el("AuthenticationToken", token) + el("AuthenticationTokenChecksum", HexFormat.of().formatHex(sum)) + el("Username", user);
		}
		r.xml("<AuthenticationResponse>" + reply + "</AuthenticationResponse>");
	}

	// ---------------------------------------------------------------- queries

	/** Re-reads the headers of new or changed files (paths with a part starting with "." are left out); one entry per SOP instance UID, the newest file wins. */
	private synchronized List<DicomHeader> instances() throws IOException {
		Map<File, DicomHeader> next = new HashMap<>();
		Map<String, DicomHeader> bySop = new HashMap<>();
		try (Stream<Path> walk = Files.walk(folder.toPath())) {
			for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				if (folder.toPath().relativize(p).toString().matches("(.*[/\\\\])?\\..*"))
					continue;
				File f = p.toFile();
				DicomHeader h = files.get(f);
				if (h == null || h.modified != f.lastModified())
					h = DicomHeader.read(f);
				if (h == null)
					continue;
				next.put(f, h);
				DicomHeader old = bySop.get(h.get(SOP_INSTANCE));
				if (old == null || old.modified < h.modified)
					bySop.put(h.get(SOP_INSTANCE), h);
			}
		}
		files.clear();
		files.putAll(next);
		List<DicomHeader> list = new ArrayList<>(bySop.values());
		list.sort(Comparator.comparing((DicomHeader h) -> h.get(STUDY_UID)).thenComparing(h -> number(h.get(SERIES_NUMBER)))
				.thenComparing(h -> h.get(SERIES_UID)).thenComparing(h -> number(h.get(INSTANCE_NUMBER))).thenComparing(h -> h.get(SOP_INSTANCE)));
		return list;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	/** Per study: its modalities, institution names, source AE titles and instances. */
	private static final class StudyInfo {
		final TreeSet<String> modalities = new TreeSet<>(), institutions = new TreeSet<>(), callingAes = new TreeSet<>();
		final List<DicomHeader> instances = new ArrayList<>();
		Properties status;
	}

	private Map<String, StudyInfo> studies(List<DicomHeader> all) throws IOException {
		Map<String, StudyInfo> map = new LinkedHashMap<>();
		for (DicomHeader h : all) {
			StudyInfo s = map.get(h.get(STUDY_UID));
			if (s == null) {
				map.put(h.get(STUDY_UID), s = new StudyInfo());
				s.status = load(statusFile(h.get(STUDY_UID)));
			}
			s.instances.add(h);
			for (String m : h.get(MODALITY).split("\\\\"))
				if (!m.isEmpty())
					s.modalities.add(m);
			if (!h.get(INSTITUTION).isEmpty())
				s.institutions.add(h.get(INSTITUTION));
			if (!h.get(SOURCE_AE).isEmpty())
				s.callingAes.add(h.get(SOURCE_AE));
		}
		return map;
	}

	private static boolean any(String pattern) {
		return pattern.isEmpty() || pattern.equals("*");
	}

	/** DICOM matching: a backslash-separated list of patterns with * and ?, case-insensitive. */
	static boolean match(String pattern, String value) {
		if (any(pattern))
			return true;
		for (String p : pattern.split("\\\\")) {
			StringBuilder rx = new StringBuilder();
			for (String part : p.split("(?=[*?])|(?<=[*?])"))
				rx.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
			if (Pattern.compile(rx.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches())
				return true;
		}
		return false;
	}

	private static boolean anyOf(String pattern, Collection<String> values) {
		return any(pattern) || values.stream().anyMatch(v -> match(pattern, v));
	}

	/** A range FROM-TO, FROM-, -TO or a single date, as yyyyMMdd. */
	static boolean inRange(String range, String date) {
		if (any(range))
			return true;
		int i = range.indexOf('-');
		String from = i < 0 ? range : range.substring(0, i), to = i < 0 ? range : range.substring(i + 1);
		return !date.isEmpty() && (from.isEmpty() || date.compareTo(from) >= 0) && (to.isEmpty() || date.compareTo(to) <= 0);
	}

	/** Applies the form fields to one instance; the modality is that of its study (level 0, 1) or series, the calling AE title that of its study. */
	private boolean matches(Request r, DicomHeader h, StudyInfo study, int level) {
		for (Object[] c : CRITERIA)
			if (!match(r.param((String) c[0]), h.get((Integer) c[1])))
				return false;
		if (!inRange(r.param("PatientBirthdate"), h.get(BIRTH_DATE)) || !inRange(r.param("StudyDate"), h.get(STUDY_DATE)))
			return false;
		String uids = r.param("StudyInstUIDs");
		if (!any(uids) && !Arrays.asList(uids.split("[,;\\\\\\s]+")).contains(h.get(STUDY_UID)))
			return false;
		if (!anyOf(r.param("Modality"), level < 2 ? study.modalities : List.of(h.get(MODALITY))))
			return false;
		if (!anyOf(r.param("CallingAETitle"), study.callingAes.isEmpty() ? List.of("") : study.callingAes) || !match(r.param("CalledAETitle"), aeTitle))
			return false;
		for (String f : FLAGS) {
			String v = r.param("StudyStatus" + f);
			if ((v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) && !v.equalsIgnoreCase(study.status.getProperty(f, "false")))
				return false;
		}
		return true;
	}

	private static String patientXml(DicomHeader h) {
		return el("PatientID", h.get(PATIENT_ID)) + el("IssuerOfPatientID", h.get(ISSUER)) + el("PatientName", h.get(PATIENT_NAME))
				+ el("PatientBirthdate", h.get(BIRTH_DATE)) + el("PatientSex", h.get(SEX));
	}

	private String studyXml(DicomHeader h, StudyInfo s) {
		StringBuilder sb = new StringBuilder(patientXml(h)).append(el("StudyInstanceUID", h.get(STUDY_UID)))
				.append(el("StudyDate", h.get(STUDY_DATE))).append(el("StudyTime", h.get(STUDY_TIME))).append(el("StudyDescription", h.get(STUDY_DESCR)))
				.append(el("StudyID", h.get(STUDY_ID))).append(el("AccessionNumber", h.get(ACCESSION))).append(el("RefPhysName", h.get(REF_PHYSICIAN)))
				.append(el("ModalitiesInStudy", String.join("\\", s.modalities))).append(el("InstitutionName", String.join("\\", s.institutions)))
				.append(el("NumberOfStudyRelatedInstances", s.instances.size()));
		for (String f : FLAGS)
			sb.append(el("StudyStatus" + f, s.status.getProperty(f, "false")));
		return sb.append(el("CallingAETitle", s.callingAes.isEmpty() ? "" : s.callingAes.first())).append(el("CalledAETitle", aeTitle)).toString();
	}

	private static String seriesXml(DicomHeader h) {
		return el("SeriesInstanceUID", h.get(SERIES_UID)) + el("Modality", h.get(MODALITY)) + el("InstName", h.get(INSTITUTION))
				+ el("SeriesNumber", h.get(SERIES_NUMBER)) + el("SeriesDescription", h.get(SERIES_DESCR)) + el("SeriesDate", h.get(SERIES_DATE))
				+ el("SeriesTime", h.get(SERIES_TIME));
	}

	/** No URL element: the viewer then builds the retrieveInstanceURL request itself. */
	private static String instanceXml(DicomHeader h) {
		String frames = h.get(FRAMES).isEmpty() ? (h.pixelData ? "1" : "0") : h.get(FRAMES);
		return el("SOPInstanceUID", h.get(SOP_INSTANCE)) + el("SOPClassUID", h.get(SOP_CLASS)) + el("TxSyntaxUID", h.get(TRANSFER_SYNTAX))
				+ el("InstanceNumber", h.get(INSTANCE_NUMBER)) + el("ImageType", h.get(IMAGE_TYPE)) + el("NumOfFrames", frames)
				+ el("ContentDate", h.get(CONTENT_DATE)) + el("ContentTime", h.get(CONTENT_TIME)) + el("CompletionFlag", h.get(COMPLETION))
				+ el("VerificationFlag", h.get(VERIFICATION));
	}

	private void query(Request r, int level) throws Exception {
		List<DicomHeader> all = instances();
		Map<String, StudyInfo> studies = studies(all);
		StringBuilder sb = new StringBuilder();
		Set<String> done = new HashSet<>();
		for (DicomHeader h : all) {
			StudyInfo s = studies.get(h.get(STUDY_UID));
			String key = level == 0 ? h.get(PATIENT_ID) + "\\" + h.get(ISSUER) : level == 1 ? h.get(STUDY_UID) : level == 2 ? h.get(SERIES_UID) : h.get(SOP_INSTANCE);
			if (done.contains(key) || !matches(r, h, s, level))
				continue;
			done.add(key);
			sb.append(level == 0 ? el2("Patient", patientXml(h)) : level == 1 ? el2("Study", studyXml(h, s))
					: level == 2 ? el2("Series", seriesXml(h)) : el2("Instance", instanceXml(h)));
		}
		String root = new String[] { "PatientLevelResponse", "StudyLevelResponse", "SeriesLevelResponse", "InstanceLevelResponse" }[level];
		r.xml(el2(root, sb.toString()));
	}

	private static String el2(String name, String xml) {
		return "<" + name + ">" + xml + "</" + name + ">";
	}

	/** search_calling: the source AE titles of the files; search_called: this server; export_dest: both. */
	private void aeTitles(Request r) throws Exception {
		TreeSet<String> titles = new TreeSet<>();
		if (!r.param("Context").equalsIgnoreCase("search_called"))
			for (DicomHeader h : instances())
				if (!h.get(SOURCE_AE).isEmpty())
					titles.add(h.get(SOURCE_AE));
		if (!r.param("Context").equalsIgnoreCase("search_calling"))
			titles.add(aeTitle);
		StringBuilder sb = new StringBuilder();
		for (String t : titles)
			sb.append(el("AETitle", t));
		r.xml(el2("AETitlesResponse", sb.toString()));
	}

	/** The studies matching the URL's own arguments (none: every study), with their series and instances. */
	private void initialTree(Request r) throws Exception {
		List<DicomHeader> all = instances();
		Map<String, StudyInfo> studies = studies(all);
		Map<String, Map<String, StringBuilder>> tree = new LinkedHashMap<>();
		Map<String, String> studyXml = new HashMap<>(), seriesXml = new HashMap<>();
		for (DicomHeader h : all) {
			StudyInfo s = studies.get(h.get(STUDY_UID));
			if (!matches(r, h, s, 2))
				continue;
			studyXml.computeIfAbsent(h.get(STUDY_UID), k -> studyXml(h, s));
			seriesXml.computeIfAbsent(h.get(SERIES_UID), k -> seriesXml(h));
			tree.computeIfAbsent(h.get(STUDY_UID), k -> new LinkedHashMap<>()).computeIfAbsent(h.get(SERIES_UID), k -> new StringBuilder())
					.append(el2("Instance", instanceXml(h)));
		}
		StringBuilder sb = new StringBuilder("<InitialDicomTree FormatVersion=\"1.0\"><StudiesList>");
		for (Map.Entry<String, Map<String, StringBuilder>> st : tree.entrySet()) {
			sb.append("<Study>").append(studyXml.get(st.getKey())).append("<SeriesList>");
			for (Map.Entry<String, StringBuilder> se : st.getValue().entrySet())
				sb.append("<Series>").append(seriesXml.get(se.getKey())).append(el2("InstancesList", se.getValue().toString())).append("</Series>");
			sb.append("</SeriesList></Study>");
		}
		r.xml(sb.append("</StudiesList></InitialDicomTree>").toString());
	}

	// ---------------------------------------------------------------- retrieval

	/** Looks in the headers read so far first, and re-reads the folder when the instance is not there or its file changed. */
	private DicomHeader find(String sopUid) throws IOException {
		DicomHeader best = null;
		synchronized (this) {
			for (DicomHeader h : files.values())
				if (h.get(SOP_INSTANCE).equals(sopUid) && h.modified == h.file.lastModified() && (best == null || best.modified < h.modified))
					best = h;
		}
		if (best != null)
			return best;
		for (DicomHeader h : instances())
			if (h.get(SOP_INSTANCE).equals(sopUid))
				return h;
		return null;
	}

	/** The file's bytes from startOffset on; there is no lossy version, so imageVersion=lossy gets the original. */
	private void retrieveInstance(Request r) throws Exception {
		String uid = r.param("SOPInstanceUID").isEmpty() ? r.param("objectUID") : r.param("SOPInstanceUID");
		DicomHeader h = find(uid);
		if (h == null) {
			r.notFound();
			return;
		}
		r.exchange.getResponseHeaders().set("Content-Type", "application/dicom");
		if (r.isTrue("headersOnly")) {
			r.exchange.sendResponseHeaders(200, -1);
			return;
		}
		long offset = Math.min(Math.max(0, Long.parseLong("0" + r.param("startOffset").trim())), h.file.length());
		long len = h.file.length() - offset;
		r.exchange.sendResponseHeaders(200, len == 0 ? -1 : len);
		try (InputStream in = new FileInputStream(h.file); OutputStream os = r.exchange.getResponseBody()) {
			in.skipNBytes(offset);
			in.transferTo(os);
		}
	}

	private void retrieveArchive(Request r) throws Exception {
		List<DicomHeader> found = new ArrayList<>();
		for (String uid : r.param("SOPInstanceUIDs").split(",")) {
			DicomHeader h = uid.isBlank() ? null : find(uid.trim());
			if (h != null)
				found.add(h);
		}
		r.exchange.getResponseHeaders().set("Content-Type", "application/zip");
		if (r.isTrue("headersOnly")) {
			r.exchange.sendResponseHeaders(200, -1);
			return;
		}
		r.exchange.sendResponseHeaders(200, 0);
		try (ZipOutputStream zip = new ZipOutputStream(r.exchange.getResponseBody())) {
			for (DicomHeader h : found) {
				zip.putNextEntry(new ZipEntry(safe(h.get(SOP_INSTANCE)) + ".dcm"));
				Files.copy(h.file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	// ---------------------------------------------------------------- store

	private static String safe(String s) {
		return s.isEmpty() ? "_" : s.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** Writes the uploaded DICOM file to stored/STUDY/SOP.dcm, where the queries find it. */
	private void storeInstance(Request r) throws Exception {
		logCall(r);
		byte[] data = r.files.get("UploadedDICOMFile");
		if (data == null) {
			r.text("FAILURE");
			return;
		}
		File tmp = new File(state, "upload-" + UUID.randomUUID() + ".dcm");
		state.mkdirs();
		Files.write(tmp.toPath(), data);
		DicomHeader h = DicomHeader.read(tmp);
		if (h == null || h.get(STUDY_UID).isEmpty()) {
			tmp.delete();
			r.text("FAILURE");
			return;
		}
		File target = new File(folder, "stored/" + safe(h.get(STUDY_UID)) + "/" + safe(h.get(SOP_INSTANCE)) + ".dcm");
		target.getParentFile().mkdirs();
		Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		r.text("SUCCESS");
	}

	private void storeNonDicom(Request r) throws Exception {
		byte[] data = r.files.get("UploadedNonDICOMFile");
		String result = "SUCCESS", code = "", details = "";
		if (data == null) {
			result = "FAILURE";
			code = "NO_FILE";
			details = "No UploadedNonDICOMFile part";
		} else {
			String type = r.param("MimeType");
			String ext = type.equals("image/jpeg") ? "jpg" : type.equals("image/png") ? "png" : type.equals("image/jpeg2000") ? "jp2"
					: type.equals("video/avi") ? "avi" : "bin";
			File target = new File(folder, "nondicom/" + safe(r.param("StudyInstanceUID")) + "/" + safe(r.param("SOPInstanceUID")) + "_"
					+ safe(r.param("FrameNumber")) + "." + ext);
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), data);
		}
		r.xml("<StoreNonDICOMFileResponse>" + el("ExportResult", result) + el("ErrorCode", code) + el("ErrorDetails", details)
				+ "</StoreNonDICOMFileResponse>");
	}

	// ---------------------------------------------------------------- study information

	private File statusFile(String studyUid) {
		return new File(state, "studies/" + safe(studyUid) + ".properties");
	}

	private File wavFile(String studyUid) {
		return new File(state, "studies/" + safe(studyUid) + ".wav");
	}

	private void updateStudyInfo(Request r) throws Exception {
		logCall(r);
		String uid = r.param("StudyInstanceUID"), status = "SUCCESS", details = "";
		if (r.param("Action").equalsIgnoreCase("ClearCache")) {
			synchronized (this) {
				files.values().removeIf(h -> h.get(STUDY_UID).equals(uid));
			}
		} else if (instances().stream().noneMatch(h -> h.get(STUDY_UID).equals(uid))) {
			status = "FAILURE";
			details = "Unknown study " + uid;
		} else {
			synchronized (this) {
				Properties p = load(statusFile(uid));
				for (String f : FLAGS)
					if (r.params.containsKey("StudyStatus" + f))
						p.setProperty(f, String.valueOf(r.isTrue("StudyStatus" + f)));
				if (r.params.containsKey("TranscribedReport"))
					p.setProperty("TranscribedReport", r.param("TranscribedReport"));
				save(p, statusFile(uid));
				if (r.files.containsKey("UploadedVocReportFile"))
					Files.write(wavFile(uid).toPath(), r.files.get("UploadedVocReportFile"));
			}
		}
		r.xml("<UpdateStudyInfoResponse>" + el("UpdateStatus", status) + el("UpdateStatusDetails", details) + "</UpdateStudyInfoResponse>");
	}

	/** The status flags and transcribed text (the viewer builds the voice report URL itself); RetrieveDictatedReport=true gets the WAV. */
	private void retrieveStudyInfo(Request r) throws Exception {
		String uid = r.param("StudyInstanceUID");
		if (r.isTrue("RetrieveDictatedReport")) {
			if (wavFile(uid).isFile())
				r.reply(200, "audio/wav", Files.readAllBytes(wavFile(uid).toPath()));
			else
				r.notFound();
			return;
		}
		Properties p = load(statusFile(uid));
		StringBuilder sb = new StringBuilder("<RetrieveStudyInfoResponse>");
		for (String f : FLAGS)
			sb.append(el("StudyStatus" + f, p.getProperty(f, "false")));
		sb.append(el("TextReportMIMEType", "")).append(el("TextReportURL", "")).append(el("VoiceReportMIMEType", "")).append(el("VoiceReportURL", ""));
		r.xml(sb.append(el("TranscribedReport", p.getProperty("TranscribedReport", ""))).append("</RetrieveStudyInfoResponse>").toString());
	}

	// ---------------------------------------------------------------- user settings, SR templates

	private File settingsFile(Request r) {
		String user = sessions.get(r.param("AuthenticationToken"));
		return new File(state, "settings/" + safe(user == null ? "default" : user) + ".xml");
	}

	private void storeUserSettings(Request r) throws Exception {
		File f = settingsFile(r);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), r.param("UserSettings").getBytes(StandardCharsets.UTF_8));
		r.xml("<StoreUserSettingsResponse>" + el("StoreStatus", "Success") + "</StoreUserSettingsResponse>");
	}

	/** The stored document, or an empty one (the viewer keeps its defaults) for a user who never stored any. */
	private void retrieveUserSettings(Request r) throws Exception {
		File f = settingsFile(r);
		if (f.isFile())
			r.reply(200, "text/xml; charset=UTF-8", Files.readAllBytes(f.toPath()));
		else
			r.xml("<UserSettings/>");
	}

	private void querySrTemplates(Request r) throws Exception {
		StringBuilder sb = new StringBuilder("<QuerySRTemplatesResponse>");
		File[] list = new File(state, "srtemplates").listFiles();
		if (list != null) {
			Arrays.sort(list);
			for (File f : list)
				sb.append("<SRTemplate>").append(el("Name", f.getName())).append(el("URL", r.base() + "/srTemplate?Name=" + f.getName())).append("</SRTemplate>");
		}
		r.xml(sb.append("</QuerySRTemplatesResponse>").toString());
	}

	/** Name (or TemplateName), Action=delete to remove; the content is the first file part or the field SRTemplate. */
	private void storeSrTemplate(Request r) throws Exception {
		String name = r.param("Name").isEmpty() ? r.param("TemplateName") : r.param("Name");
		File f = new File(state, "srtemplates/" + safe(name));
		String status = "SUCCESS";
		if (name.isEmpty())
			status = "FAILURE";
		else if (r.param("Action").equalsIgnoreCase("delete"))
			f.delete();
		else {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), r.files.isEmpty() ? r.param("SRTemplate").getBytes(StandardCharsets.UTF_8) : r.files.values().iterator().next());
		}
		r.xml("<StoreSRTemplateResponse>" + el("StoreStatus", status) + "</StoreSRTemplateResponse>");
	}

	private void srTemplate(Request r) throws Exception {
		File f = new File(state, "srtemplates/" + safe(r.param("Name")));
		if (f.isFile())
			r.reply(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		else
			r.notFound();
	}

	/** The folder's SRRenderingTemplates.xml; without it a 404, so the viewer uses its built-in set. */
	private void renderingTemplates(Request r) throws Exception {
		File f = new File(folder, "SRRenderingTemplates.xml");
		if (f.isFile())
			r.reply(200, "text/xml", Files.readAllBytes(f.toPath()));
		else
			r.notFound();
	}

	// ---------------------------------------------------------------- server burning

	private void burners(Request r) throws Exception {
		r.xml("<ServerBurnersResponse><BurningDevice>" + el("DeviceName", "Folder " + burnDir) + el("DeviceID", BURNER_ID)
				+ "</BurningDevice></ServerBurnersResponse>");
	}

	/** Copies the files of the studies to .standin/burn/job_N in the background. */
	private void submitBurnJob(Request r) throws Exception {
		List<String> uids = Arrays.asList(r.param("StudyInstanceUIDs").split(","));
		List<DicomHeader> list = new ArrayList<>();
		for (DicomHeader h : instances())
			if (uids.contains(h.get(STUDY_UID)))
				list.add(h);
		String status = "SUCCESS", job = "", code = "", details = "";
		if (!r.param("DeviceID").equals(BURNER_ID)) {
			status = "FAILURE";
			code = "UNKNOWN_DEVICE";
			details = "No burning device " + r.param("DeviceID");
		} else if (list.isEmpty()) {
			status = "FAILURE";
			code = "NO_STUDIES";
			details = "None of the studies is on this server";
		} else {
			job = String.valueOf(lastJob.incrementAndGet());
			burnJobs.put(job, "INPROCESS");
			String id = job;
			new Thread(() -> {
				try {
					for (DicomHeader h : list) {
						File t = new File(burnDir, "job_" + id + "/" + safe(h.get(STUDY_UID)) + "/" + safe(h.get(SOP_INSTANCE)) + ".dcm");
						t.getParentFile().mkdirs();
						Files.copy(h.file.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					burnJobs.put(id, "COMPLETE");
				} catch (IOException e) {
					e.printStackTrace();
					burnJobs.put(id, "ABORTED");
				}
			}, "StandInBurnJob" + id).start();
		}
		r.xml("<SubmitBurnJobResponse>" + el("SubmitStatus", status) + el("JobID", job) + el("ErrorCode", code) + el("ErrorDetails", details)
				+ "</SubmitBurnJobResponse>");
	}

	private void burnJobStatus(Request r) throws Exception {
		String status = burnJobs.get(r.param("JobID"));
		r.xml("<ServerBurnJobStatusResponse>" + el("JobStatus", status == null ? "FAILURE" : status) + el("JobID", r.param("JobID"))
				+ (status == null ? el("ErrorCode", "UNKNOWN_JOB") + el("ErrorDetails", "No job " + r.param("JobID")) : "")
				+ "</ServerBurnJobStatusResponse>");
	}

	// ---------------------------------------------------------------- notifications

	private void logCall(Request r) throws IOException {
		String line = LocalDateTime.now() + " " + r.path() + " " + r.params;
		callLog.add(line);
		synchronized (this) {
			state.mkdirs();
			Files.writeString(new File(state, "calls.log").toPath(), line + System.lineSeparator(), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	private void notified(Request r, String root) throws IOException {
		logCall(r);
		r.xml("<" + root + ">" + el("NotifyStatus", "SUCCESS") + "</" + root + ">");
	}

	// ---------------------------------------------------------------- files

	static Properties load(File f) throws IOException {
		Properties p = new Properties();
		if (f.isFile())
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		return p;
	}

	static void save(Properties p, File f) throws IOException {
		f.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
	}
}
