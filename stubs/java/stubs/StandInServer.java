// Stand-in for the maker's server, which cannot be had: a small working replacement written from
// the app's calls (com.valralor.pass.lcready). It is not the maker's server and holds none of its
// code. Data lives in memory; the content comes from stubs/content.json, static files from
// stubs/files/.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on localhost:3000. Start it alone with main(), or in-process with start() and stop().
 * Accounts, sessions (the _lcready_session cookie), unlocks and exam sessions are kept per user
 * in memory and are gone after stop().
 */
public class StandInServer {

	public static final int PORT = 3000;
	private static final String COOKIE = "_lcready_session";
	private static final Pattern PRODUCT_PATH = Pattern.compile("/api/products/([^/]+)/(intros|unlocks|exams|exam_sessions)(?:/([^/]+))?");
	private static final Pattern EXAM_PATH = Pattern.compile("/api/exams/(\\d+)/(questions|score_descriptions)");
	private static final Pattern SESSION_PATH = Pattern.compile("/api/exam_sessions/([^/]+)");

	private static HttpServer sServer;
	private static StandInServer sStub;
	/** For tests: how long each static file takes to come, to catch a download while it runs. */
	public static volatile long fileDelayMillis;

	private final Path root;
	private final JsonObject content;
	private final Map<String, User> usersByEmail = new HashMap<>();
	private final Map<String, User> usersBySession = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	// ids from a store shared by many users, not a count that starts again for each device
	private int nextSessionId = 1001;

	static class User {
		String password, authToken;
		Set<String> unlocks = new LinkedHashSet<>();
		Map<String, JsonObject> examSessions = new LinkedHashMap<>();
	}

	StandInServer(Path root) throws IOException {
		this.root = root;
		try (Reader reader = Files.newBufferedReader(root.resolve("content.json"), StandardCharsets.UTF_8)) {
			content = JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Server stand-in listening on http://localhost:" + PORT + "/ (Ctrl-C stops it)");
	}

	/** Starts the stand-in with empty accounts; the folder is the system property stubs.dir, else ./stubs. */
	public static synchronized void start() throws IOException {
		stop();
		StandInServer stub = new StandInServer(new File(System.getProperty("stubs.dir", "stubs")).toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", stub::handle);
		server.start();
		sServer = server;
		sStub = stub;
		fileDelayMillis = 0;
	}

	/** For tests: the content the running stand-in serves, to change in place (an exam's updated_at). */
	public static JsonObject content() {
		return sStub.content;
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			if (!path.startsWith("/api/")) {
				sendFile(ex, path);
				return;
			}
			JsonObject body = readBody(ex);
			Matcher m;
			if (path.equals("/api/sign_in.json") && method.equals("POST")) {
				signIn(ex, body);
			} else if (path.equals("/api/register.json") && method.equals("POST")) {
				register(ex, body);
			} else if (path.equals("/api/sign_out.json") && method.equals("DELETE")) {
				usersBySession.remove(sessionToken(ex));
				send(ex, 200, new JsonObject());
			} else if ((m = PRODUCT_PATH.matcher(path)).matches()) {
				product(ex, method, m.group(1), m.group(2), m.group(3), body);
			} else if ((m = EXAM_PATH.matcher(path)).matches() && method.equals("GET")) {
				send(ex, 200, examContent(Long.parseLong(m.group(1)), m.group(2)));
			} else if ((m = SESSION_PATH.matcher(path)).matches() && method.equals("DELETE")) {
				User user = user(ex);
				if (user != null) {
					user.examSessions.remove(m.group(1));
					send(ex, 200, new JsonObject());
				}
			} else {
				error(ex, 404, "Not found");
			}
		} catch (RuntimeException e) {
			error(ex, 400, String.valueOf(e.getMessage()));
		} finally {
			ex.close();
		}
	}

	// POST /api/sign_in.json {email, password | auth_token, product_id, api_key}
	private void signIn(HttpExchange ex, JsonObject body) throws IOException {
		User user = usersByEmail.get(string(body, "email"));
		boolean ok = user != null && (body.has("password")
			? user.password.equals(string(body, "password"))
			: user.authToken.equals(string(body, "auth_token")));
		if (ok) {
			signedIn(ex, user);
		} else {
			error(ex, 401, "Invalid email or password");
		}
	}

	// POST /api/register.json {user: {email, email_confirmation, password, password_confirmation,
	// first_name, last_name, zip}, api_key, product_id}
	private void register(HttpExchange ex, JsonObject body) throws IOException {
		JsonObject form = body.has("user") ? body.getAsJsonObject("user") : new JsonObject();
		String email = string(form, "email");
		String password = string(form, "password");
		JsonObject errors = new JsonObject();
		if (email.isEmpty()) {
			addError(errors, "email", "can't be blank");
		} else if (usersByEmail.containsKey(email)) {
			addError(errors, "email", "has already been taken");
		} else if (!email.equals(string(form, "email_confirmation"))) {
			addError(errors, "email_confirmation", "doesn't match Email");
		}
		if (password.isEmpty()) {
			addError(errors, "password", "can't be blank");
		} else if (!password.equals(string(form, "password_confirmation"))) {
			addError(errors, "password_confirmation", "doesn't match Password");
		}
		if (errors.size() > 0) {
			JsonObject reply = new JsonObject();
			reply.add("errors", errors);
			send(ex, 422, reply);
			return;
		}
		User user = new User();
		user.password = password;
		user.authToken = newToken();
		usersByEmail.put(email, user);
		signedIn(ex, user);
	}

	private void signedIn(HttpExchange ex, User user) throws IOException {
		String session = newToken();
		usersBySession.put(session, user);
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; path=/; HttpOnly");
		JsonObject reply = new JsonObject();
		reply.addProperty("auth_token", user.authToken);
		send(ex, 200, reply);
	}

	// /api/products/{pid}/intros, /unlocks, /exams, /exam_sessions[/{udid}]
	private void product(HttpExchange ex, String method, String pid, String kind, String udid, JsonObject body) throws IOException {
		if (!pid.equals(string(content, "product_id"))) {
			error(ex, 404, "Unknown product");
		} else if (kind.equals("intros") && method.equals("GET") && udid == null) {
			send(ex, 200, wrapped(content.getAsJsonArray("intros"), "intro"));
		} else if (kind.equals("exams") && method.equals("GET") && udid == null) {
			send(ex, 200, wrapped(content.getAsJsonArray("exams"), "exam"));
		} else if (kind.equals("unlocks") && udid == null && (method.equals("GET") || method.equals("POST"))) {
			User user = user(ex);
			if (user == null) {
				return;
			}
			if (method.equals("POST")) {
				JsonObject unlock = body.has("unlock") ? body.getAsJsonObject("unlock") : new JsonObject();
				String name = string(unlock, "name");
				if (name.isEmpty()) {
					error(ex, 422, "Name can't be blank");
					return;
				}
				user.unlocks.add(name);
				send(ex, 200, wrap("unlock", nameObject(name)));
			} else {
				JsonArray list = new JsonArray();
				for (String name : user.unlocks) {
					list.add(wrap("unlock", nameObject(name)));
				}
				send(ex, 200, list);
			}
		} else if (kind.equals("exam_sessions") && udid == null && method.equals("GET")) {
			User user = user(ex);
			if (user != null) {
				JsonArray list = new JsonArray();
				for (JsonObject s : user.examSessions.values()) {
					list.add(wrap("stateful_exam_session", s));
				}
				send(ex, 200, list);
			}
		} else if (kind.equals("exam_sessions") && udid != null && method.equals("PUT")) {
			User user = user(ex);
			if (user != null) {
				JsonObject s = body.has("stateful_exam_session") ? body.getAsJsonObject("stateful_exam_session").deepCopy() : new JsonObject();
				JsonObject old = user.examSessions.get(udid);
				s.addProperty("id", old != null ? old.get("id").getAsInt() : nextSessionId++);
				s.addProperty("udid", udid);
				if (!s.has("state_json") || s.get("state_json").isJsonNull()) {
					s.addProperty("state_json", "");
				}
				user.examSessions.put(udid, s);
				send(ex, 200, wrap("stateful_exam_session", s));
			}
		} else {
			error(ex, 404, "Not found");
		}
	}

	// GET /api/exams/{id}/questions (each with its answers) and /score_descriptions
	private JsonElement examContent(long examId, String kind) {
		JsonArray list = new JsonArray();
		String key = kind.equals("questions") ? "question" : "score_description";
		for (JsonElement e : content.getAsJsonArray(kind)) {
			JsonObject row = e.getAsJsonObject().deepCopy();
			if (row.get("exam_id").getAsLong() != examId) {
				continue;
			}
			if (kind.equals("questions")) {
				JsonArray answers = new JsonArray();
				for (JsonElement a : content.getAsJsonArray("answers")) {
					if (a.getAsJsonObject().get("question_id").getAsLong() == row.get("id").getAsLong()) {
						answers.add(a);
					}
				}
				row.add("answers", answers);
			}
			list.add(wrap(key, row));
		}
		return list;
	}

	// GET of any other path: a file under stubs/files/, else 404
	private void sendFile(HttpExchange ex, String path) throws IOException {
		try {
			Thread.sleep(fileDelayMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Path file = root.resolve("files").resolve(path.substring(1));
		if (!ex.getRequestMethod().equals("GET") || !Files.isRegularFile(file)) {
			error(ex, 404, "Not found");
			return;
		}
		String name = file.getFileName().toString();
		String type = name.endsWith(".xml") ? "application/xml" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
		byte[] bytes = Files.readAllBytes(file);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The user the request's session cookie names; otherwise replies 401 and gives null. */
	private User user(HttpExchange ex) throws IOException {
		User user = usersBySession.get(sessionToken(ex));
		if (user == null) {
			error(ex, 401, "You need to sign in before continuing");
		}
		return user;
	}

	private static String sessionToken(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
			for (String part : header.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(COOKIE)) {
					return pair[1];
				}
			}
		}
		return "";
	}

	private String newToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static JsonObject readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
		}
	}

	private static String string(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static JsonArray wrapped(JsonArray rows, String key) {
		JsonArray list = new JsonArray();
		for (JsonElement row : rows) {
			list.add(wrap(key, row));
		}
		return list;
	}

	private static JsonObject wrap(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	private static JsonObject nameObject(String name) {
		JsonObject o = new JsonObject();
		o.addProperty("name", name);
		return o;
	}

	private static void addError(JsonObject errors, String field, String message) {
		JsonArray list = new JsonArray();
		list.add(message);
		errors.add(field, list);
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		JsonObject reply = new JsonObject();
		reply.addProperty("error", message);
		send(ex, status, reply);
	}

	private static void send(HttpExchange ex, int status, JsonElement reply) throws IOException {
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
