package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's API: every call is a POST to <api url><name> with form fields (in the
 * charset the request declares, else ISO-8859-1), the caller named by the headers
 * ProvenAPI.setPostHeaders sends (Basic email:password, or FBUserID and FBAccessToken for a
 * Facebook-linked account). Keeps accounts, resumes, cover letters, favorites,
 * applications, resume download codes and the mail it sends in one JSON state, written to
 * <stateDir>/api-state.json after each change when a folder is given. The mail is not delivered:
 * it is kept in the state's "mail" list.
 * Besides the app's calls it serves GET files/<resumeId>/<name> (the Content-URL of a resume) and
 * POST mail/resume?from=<email>&filename=<name> with the file as body, which stands in for mailing
 * a resume to the import address: it answers (and mails the sender) the code that
 * downloadResumeFromCode takes.
 */
public class Api {

	static final String DATE = "yyyy-MM-dd kk:mm:ss";

	private final JobSources jobSources;
	private final File stateFile;
	private final JSONObject state;
	private final SecureRandom random = new SecureRandom();

	public Api(JobSources jobSources, File stateDir) throws IOException {
		this.jobSources = jobSources;
		this.stateFile = stateDir == null ? null : new File(stateDir, "api-state.json");
		try {
			if (stateFile != null && stateFile.exists()) {
				state = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
			} else {
				state = new JSONObject();
				for (String list : new String[] { "accounts", "resumes", "letters", "favorites", "applications", "codes", "mail" }) {
					state.put(list, new JSONArray());
				}
				state.put("nextId", 1);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The mail sent so far: objects with to, subject, body and date. */
	public synchronized JSONArray getMail() {
		return state.optJSONArray("mail");
	}

	public synchronized JSONArray getAccounts() {
		return state.optJSONArray("accounts");
	}

	synchronized void handle(HttpExchange exchange, String path) throws IOException, JSONException {
		String name = path;
		String arg = "";
		int slash = path.indexOf('/');
		if (slash >= 0) {
			name = path.substring(0, slash);
			arg = path.substring(slash + 1);
		}
		if (name.equals("files")) {
			files(exchange, arg);
			return;
		}
		if (!exchange.getRequestMethod().equals("POST")) {
			StubServers.send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		byte[] body = StubServers.readBody(exchange);
		if (name.equals("mail")) {
			mailResume(exchange, body);
			return;
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "ISO-8859-1";
		Map<String, String> form = StubServers.parseForm(new String(body, StandardCharsets.ISO_8859_1), charset);
		JSONObject user = account(exchange);
		long now = System.currentTimeMillis() / 1000;
		JSONObject reply;
		if (name.equals("createAccount")) {
			reply = createAccount(exchange, form);
		} else if (name.equals("login")) {
			reply = user == null ? failure("Please check that your email and password are correct.") : success().put("user", userJSON(user));
		} else if (name.equals("resetPassword")) {
			reply = resetPassword(form.get("email"));
		} else if (name.equals("sendResumeSuggestion")) {
			String suggestion = form.containsKey("suggestion") ? form.get("suggestion").trim() : "";
			if (suggestion.length() == 0) {
				reply = failure("Please enter a suggestion.");
			} else {
				mail("support", "Resume import suggestion (" + form.get("source") + ")", "From: " + form.get("email") + "\n\n" + suggestion);
				reply = success();
			}
		} else if (name.equals("notifyUserByEmail")) {
			mail(form.get("email"), "Found " + form.get("resultCount") + " new " + form.get("keywords") + " jobs in " + form.get("locationName"),
					"Your search " + form.get("keywords") + " (" + form.get("category") + ") in " + form.get("locationName") + " has "
							+ form.get("resultCount") + " new results. Open search " + form.get("queryId") + " in the app to see them.");
			reply = success();
		} else if (name.equals("craigslistParseKeys")) {
			reply = success().put("keys", JobSources.parseKeys());
		} else if (name.equals("getFeaturedJobs")) {
			reply = new JSONObject().put("jobs", featuredJobs());
		} else if (name.equals("emailTagLine")) {
			String site = System.getProperty("jobsearch.site.url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
			String link = site + "download?ref=" + exchange.getRequestHeaders().getFirst("ProvenMobileID");
			reply = new JSONObject().put("tagline", "<br/><br/>Sent with the Job Search app for Android: <a href=\"" + link + "\">" + link + "</a>");
		} else if (name.equals("downloadResumeFromCode")) {
			JSONObject file = find("codes", "code", form.containsKey("code") ? form.get("code").trim().toUpperCase(Locale.ENGLISH) : "");
			sendFile(exchange, file);
			return;
		} else if (name.equals("previewResume")) {
			String html = ResumeConverter.toHtml(new JSONObject(form.get("resume")));
			StubServers.send(exchange, 200, "text/html; charset=ISO-8859-1", StubServers.asciiMarkup(html).getBytes(StandardCharsets.US_ASCII));
			return;
		} else if (name.equals("convertResumeToFile")) {
			StubServers.send(exchange, 200, "application/pdf", ResumeConverter.toPdf(new JSONObject(form.get("resume"))));
			return;
		} else if (name.equals("convertResumeToText")) {
			byte[] file = Base64.getMimeDecoder().decode(form.containsKey("file_contents") ? form.get("file_contents") : "");
			StubServers.send(exchange, 200, "text/plain; charset=ISO-8859-1", ResumeConverter.toText(file).getBytes(StandardCharsets.ISO_8859_1));
			return;
		} else if (user == null) {
			if (name.equals("pullResume")) {
				StubServers.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			reply = failure("Please log in.");
		} else if (name.equals("updateProfile")) {
			String email = form.containsKey("email") ? form.get("email").trim() : "";
			JSONObject other = find("accounts", "email", email.toLowerCase(Locale.ENGLISH));
			if (email.indexOf('@') < 1) {
				reply = failure("Please enter a valid email address.");
			} else if (other != null && other != user) {
				reply = failure("Another account already uses this email address.");
			} else {
				user.put("email", email.toLowerCase(Locale.ENGLISH)).put("fname", form.get("first_name")).put("lname", form.get("last_name"));
				reply = success();
			}
		} else if (name.equals("updatePassword")) {
			String password = form.containsKey("password") ? form.get("password") : "";
			if (password.length() == 0) {
				reply = failure("Please enter a password.");
			} else {
				user.put("password", password);
				reply = success();
			}
		} else if (name.equals("worker")) {
			reply = success().put("worker", new JSONObject().put("Worker", new JSONObject().put("id", user.getInt("id"))
					.put("email", user.getString("email")).put("fname", user.getString("fname")).put("lname", user.getString("lname"))));
		} else if (name.equals("pullResume")) {
			JSONObject resume = find("resumes", "id", arg);
			sendFile(exchange, resume != null && resume.getInt("account") == user.getInt("id") ? resume : null);
			return;
		} else if (name.startsWith("pull")) {
			reply = pull(user, name, parseLong(arg));
		} else if (name.equals("pushResumes")) {
			JSONArray ids = new JSONArray();
			JSONArray resumes = new JSONObject(form.get("resumes")).getJSONArray("WorkersResume");
			for (int i = 0; i < resumes.length(); i++) {
				JSONObject r = resumes.getJSONObject(i);
				JSONObject resume = add("resumes", user, now).put("file_key", newKey()).put("original_file_name", r.getString("original_filename"))
						.put("filename", r.getString("filename")).put("contents", r.getString("contents"));
				ids.put(new JSONObject().put("id", resume.getInt("id")).put("filename", r.getString("filename")));
			}
			reply = success().put("ids", ids);
		} else if (name.equals("pushCoverLetters")) {
			JSONArray ids = new JSONArray();
			JSONArray letters = new JSONObject(form.get("letters")).getJSONArray("WorkerCoverLetter");
			for (int i = 0; i < letters.length(); i++) {
				JSONObject l = letters.getJSONObject(i);
				JSONObject letter = add("letters", user, now).put("title", l.getString("title")).put("coverletter", l.getString("coverletter"))
						.put("created_date", l.getString("created_date"));
				ids.put(new JSONObject().put("id", letter.getInt("id")).put("client_letter_id", l.getLong("id")));
			}
			reply = success().put("ids", ids);
		} else if (name.equals("pushFavorites") || name.equals("pushApplications")) {
			boolean favorites = name.equals("pushFavorites");
			String list = favorites ? "favorites" : "applications";
			JSONArray ids = new JSONArray();
			JSONArray items = new JSONObject(form.get(list)).getJSONArray(favorites ? "Favorite" : "Application");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// One per job and account: pushing the same url again updates it, and it is not new.
				JSONObject stored = null;
				JSONArray all = state.getJSONArray(list);
				for (int j = 0; j < all.length(); j++) {
					if (all.getJSONObject(j).getInt("account") == user.getInt("id") && all.getJSONObject(j).getString("url").equals(item.getString("url"))) {
						stored = all.getJSONObject(j);
					}
				}
				if (stored == null) {
					stored = add(list, user, now).put("url", item.getString("url"));
				}
				stored.put("title", item.getString("title")).put("post_date", item.getString("post_date"));
				if (favorites) {
					stored.put("email", item.optString("email"));
				} else {
					stored.put("created_date", item.getString("created_date"));
				}
				ids.put(new JSONObject().put("id", stored.getInt("id")).put("url", stored.getString("url")));
			}
			reply = success().put("ids", ids);
		} else {
			StubServers.send(exchange, 404, "text/plain", ("No such call: " + name).getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		save();
		sendJSON(exchange, reply);
	}

	// ---- accounts

	/**
	 * The account the request's headers name: a linked Facebook id with a token, else an email and
	 * password from the Basic header that match.
	 */
	private JSONObject account(HttpExchange exchange) throws JSONException {
		String facebookId = exchange.getRequestHeaders().getFirst("FBUserID");
		String token = exchange.getRequestHeaders().getFirst("FBAccessToken");
		String[] basic = basic(exchange);
		JSONArray accounts = state.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			if (facebookId != null && token != null && token.length() > 0 && facebookId.equals(a.optString("fb_id"))) {
				return a;
			}
			if (basic != null && a.getString("email").equalsIgnoreCase(basic[0]) && a.getString("password").length() > 0
					&& a.getString("password").equals(basic[1])) {
				return a;
			}
		}
		return null;
	}

	private static String[] basic(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		try {
			String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = credentials.indexOf(':');
			return colon < 0 ? null : new String[] { credentials.substring(0, colon), credentials.substring(colon + 1) };
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * With email and password in the form: a new account. Without them: an account for the
	 * Facebook user of the headers (FBUserID, FBAccessToken, and the email in the Basic header),
	 * linked to the account of that email if there is one.
	 */
	private JSONObject createAccount(HttpExchange exchange, Map<String, String> form) throws JSONException {
		String email = form.get("email");
		String password = form.containsKey("password") ? form.get("password") : "";
		String facebookId = "";
		if (email == null) {
			String[] basic = basic(exchange);
			facebookId = exchange.getRequestHeaders().getFirst("FBUserID");
			String token = exchange.getRequestHeaders().getFirst("FBAccessToken");
			if (basic == null || facebookId == null || token == null || token.length() == 0) {
				return failure("Sorry, unable to sign in with Facebook.");
			}
			email = basic[0];
			password = "";
		}
		email = email.trim().toLowerCase(Locale.ENGLISH);
		if (email.indexOf('@') < 1 || email.indexOf('.') < 0) {
			return failure("Please enter a valid email address.");
		}
		JSONObject existing = find("accounts", "email", email);
		if (facebookId.length() > 0) {
			if (existing == null) {
				existing = find("accounts", "fb_id", facebookId);
			}
			if (existing != null) {
				existing.put("fb_id", facebookId);
				return success();
			}
		} else if (existing != null) {
			return failure("An account already exists for this email address.");
		} else if (password.length() == 0) {
			return failure("Please enter a password.");
		}
		add("accounts", null, System.currentTimeMillis() / 1000).put("email", email).put("password", password)
				.put("fname", "").put("lname", "").put("fb_id", facebookId);
		return success();
	}

	private JSONObject resetPassword(String email) throws JSONException {
		JSONObject account = find("accounts", "email", email == null ? "" : email.trim().toLowerCase(Locale.ENGLISH));
		if (account == null) {
			return failure("No account was found for this email address.");
		}
		String password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
		account.put("password", password);
		mail(account.getString("email"), "Your new password", "Your password has been reset. Your new password is: " + password);
		return success().put("message", "Password recovery e-mail has been sent.");
	}

	private static JSONObject userJSON(JSONObject account) throws JSONException {
		return new JSONObject().put("User", new JSONObject().put("fname", account.getString("fname"))
				.put("lname", account.getString("lname")).put("email", account.getString("email")));
	}

	// ---- sync

	private JSONObject pull(JSONObject user, String name, long since) throws JSONException {
		String list, key, wrapper;
		String[] fields;
		if (name.equals("pullResumes")) {
			list = "resumes"; key = "resumes"; wrapper = "WorkersResume";
			fields = new String[] { "id", "created_date", "original_file_name" };
		} else if (name.equals("pullCoverLetters")) {
			list = "letters"; key = "letters"; wrapper = "WorkerCoverLetter";
			fields = new String[] { "id", "coverletter", "title", "created_date" };
		} else if (name.equals("pullFavorites")) {
			list = "favorites"; key = "favorites"; wrapper = "WorkerFavoriteJob";
			fields = new String[] { "url", "post_date", "created_date", "title" };
		} else if (name.equals("pullApplications")) {
			list = "applications"; key = "applications"; wrapper = "EmployersJobsRanking";
			fields = new String[] { "id", "url", "post_date", "created_date", "title" };
		} else {
			return failure("No such call: " + name);
		}
		JSONArray items = new JSONArray();
		JSONArray all = state.getJSONArray(list);
		for (int i = 0; i < all.length(); i++) {
			JSONObject item = all.getJSONObject(i);
			if (item.getInt("account") == user.getInt("id") && item.getLong("stamp") >= since) {
				JSONObject out = new JSONObject();
				for (String field : fields) {
					// Applications name the job's post date cl_post_date.
					out.put(field.equals("post_date") && list.equals("applications") ? "cl_post_date" : field, item.get(field));
				}
				items.put(new JSONObject().put(wrapper, out));
			}
		}
		return success().put(key, items);
	}

	private void sendFile(HttpExchange exchange, JSONObject file) throws IOException, JSONException {
		if (file == null) {
			StubServers.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		String fileName = file.getString("filename");
		String type = URLConnection.guessContentTypeFromName(fileName);
		exchange.getResponseHeaders().set("Content-URL", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/"
				+ file.getString("file_key") + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
		StubServers.send(exchange, 200, type == null ? "application/octet-stream" : type, Base64.getMimeDecoder().decode(file.getString("contents")));
	}

	/** GET files/<key>/<name>: the file behind a Content-URL. */
	private void files(HttpExchange exchange, String arg) throws IOException, JSONException {
		int slash = arg.indexOf('/');
		String key = slash < 0 ? arg : arg.substring(0, slash);
		JSONObject file = find("resumes", "file_key", key);
		if (file == null) {
			file = find("codes", "file_key", key);
		}
		if (file == null) {
			StubServers.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
		} else {
			String type = URLConnection.guessContentTypeFromName(file.getString("filename"));
			StubServers.send(exchange, 200, type == null ? "application/octet-stream" : type, Base64.getMimeDecoder().decode(file.getString("contents")));
		}
	}

	private void mailResume(HttpExchange exchange, byte[] body) throws IOException, JSONException {
		Map<String, String> query = StubServers.parseForm(exchange.getRequestURI().getRawQuery(), "UTF-8");
		String fileName = query.containsKey("filename") ? query.get("filename") : "resume.txt";
		String code;
		do {
			code = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 6).toUpperCase(Locale.ENGLISH);
		} while (find("codes", "code", code) != null);
		add("codes", null, System.currentTimeMillis() / 1000).put("code", code).put("file_key", newKey()).put("filename", fileName)
				.put("contents", Base64.getEncoder().encodeToString(body));
		if (query.containsKey("from")) {
			mail(query.get("from"), "Your resume download code", "We received your resume " + fileName
					+ ". Enter this code in the app to download it: " + code);
		}
		save();
		StubServers.send(exchange, 200, "text/plain", code.getBytes(StandardCharsets.US_ASCII));
	}

	// ---- featured jobs

	private JSONArray featuredJobs() throws JSONException {
		JSONArray jobs = new JSONArray();
		for (JobSources.Posting p : jobSources.getPostings()) {
			if (p.featured) {
				jobs.put(new JSONObject()
						.put("Employer", new JSONObject().put("company_name", p.company))
						.put("EmployersJob", new JSONObject().put("id", String.valueOf(p.id)).put("title", p.title)
								.put("description", p.description).put("post_date", format(p.date)))
						.put("UtZipcode", new JSONObject().put("city", p.city).put("state_prefix", p.state))
						.put("User", new JSONObject().put("unique_name", p.company.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]+", "-"))));
			}
		}
		return jobs;
	}

	// ---- state helpers

	/** Adds a new item with the next id to a list; account null for items of no account. */
	private JSONObject add(String list, JSONObject account, long stamp) throws JSONException {
		int id = state.getInt("nextId");
		state.put("nextId", id + 1);
		JSONObject item = new JSONObject().put("id", id).put("stamp", stamp).put("created_date", format(new Date(stamp * 1000)));
		if (account != null) {
			item.put("account", account.getInt("id"));
		}
		state.getJSONArray(list).put(item);
		return item;
	}

	private String newKey() {
		return Long.toString(Math.abs(random.nextLong()), 36);
	}

	private JSONObject find(String list, String field, String value) throws JSONException {
		JSONArray all = state.getJSONArray(list);
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).optString(field).equals(value)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	private void mail(String to, String subject, String body) throws JSONException {
		state.getJSONArray("mail").put(new JSONObject().put("to", to).put("subject", subject).put("body", body).put("date", format(new Date())));
	}

	private void save() throws IOException {
		if (stateFile != null) {
			stateFile.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(stateFile);
			out.write(state.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
		}
	}

	private static String format(Date date) {
		return new SimpleDateFormat(DATE, Locale.ENGLISH).format(date);
	}

	private static long parseLong(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("result", "success");
	}

	private static JSONObject failure(String message) throws JSONException {
		return new JSONObject().put("result", "failure").put("message", message);
	}

	/** JSON with every non-ASCII character escaped, since the app reads replies as ISO-8859-1. */
	private static void sendJSON(HttpExchange exchange, JSONObject reply) throws IOException {
		String text = reply.toString();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 128) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		StubServers.send(exchange, 200, "application/json", sb.toString().getBytes(StandardCharsets.US_ASCII));
	}
}
