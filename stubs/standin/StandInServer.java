/*
 * Stand-in for the lookup server (POST /mobileapp/search/) and the event-logging server
 * (POST and GET /events/), which can't be had here. Lookups are answered from a small directory
 * file (see directory.txt); received events are kept in memory. JDK only, loopback only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
	public static final String SEARCH_PATH = "/mobileapp/search/";
	public static final String EVENTS_PATH = "/events/";

	/** One directory entry; phones[0] is the main number, the rest are additional. */
	record Entry(String type, String id, String name, String address, String postalCode,
			String postalStation, String occupation, String clusterKey, List<String[]> phones) {}

	private final HttpServer server;
	private final List<Entry> directory;
	private final List<String> events = new ArrayList<>();
	private final List<Map<String, String>> lookups = new ArrayList<>();
	private final List<Map<String, String>> lookupHeaders = new ArrayList<>();

	public StandInServer(int port, Path directoryFile) throws IOException {
		directory = readDirectory(directoryFile);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(SEARCH_PATH, this::handleSearch);
		server.createContext(EVENTS_PATH, this::handleEvents);
	}

	public void start() { server.start(); }
	public void stop() { server.stop(0); }
	public int getPort() { return server.getAddress().getPort(); }

	/** The received events' JSON texts, in order of arrival. */
	public synchronized List<String> getEvents() { return new ArrayList<>(events); }

	/** The decoded form fields of each lookup request, in order of arrival. */
	public synchronized List<Map<String, String>> getLookups() { return copy(lookups); }

	/** The User-Agent, in-call and call-direction headers of each lookup (same order as getLookups). */
	public synchronized List<Map<String, String>> getLookupHeaders() { return copy(lookupHeaders); }

	private static List<Map<String, String>> copy(List<Map<String, String>> list) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> m : list) out.add(new LinkedHashMap<>(m));
		return out;
	}

	static List<Entry> readDirectory(Path file) throws IOException {
		List<Entry> entries = new ArrayList<>();
		int lineNo = 0;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			lineNo++;
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			if (f.length != 9 || !f[1].trim().matches("\\d+")) {
				throw new IOException(file + ":" + lineNo + ": expected 9 fields with a numeric id");
			}
			List<String[]> phones = new ArrayList<>();
			for (String p : f[8].split(",")) {
				String[] t = p.trim().split(":", -1); // type:countryCode:number
				if (t.length != 3 || !t[2].matches("\\d+")) {
					throw new IOException(file + ":" + lineNo + ": bad phone '" + p + "'");
				}
				phones.add(t);
			}
			entries.add(new Entry(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(),
					f[5].trim(), f[6].trim(), f[7].trim(), phones));
		}
		return entries;
	}

	private void handleSearch(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals(SEARCH_PATH)) { send(ex, 404, "text/plain", "Not found"); return; }
		if (!ex.getRequestMethod().equals("POST")) { send(ex, 405, "text/plain", "POST only"); return; }
		Map<String, String> form = new LinkedHashMap<>();
		try {
			for (String pair : readBody(ex).split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		} catch (IllegalArgumentException e) {
			send(ex, 400, "text/plain", "Bad form encoding");
			return;
		}
		Map<String, String> headers = new LinkedHashMap<>();
		for (String h : new String[] {"User-Agent", "in-call", "call-direction"}) {
			String v = ex.getRequestHeaders().getFirst(h);
			if (v != null) headers.put(h, v);
		}
		synchronized (this) {
			lookups.add(form);
			lookupHeaders.add(headers);
		}
		String xmlHead = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		String phone = form.getOrDefault("phone", "");
		if ("404".equals(form.get("fake"))) {
			send(ex, 404, "text/xml", xmlHead + "<error code=\"404\">Not found</error>\n");
		} else if (!phone.matches("\\d+")) {
			send(ex, 200, "text/xml", xmlHead + "<error code=\"1\">Phone number is invalid</error>\n");
		} else {
			StringBuilder sb = new StringBuilder(xmlHead).append("<results>\n");
			for (Entry e : directory) {
				if (matches(e, phone)) appendItem(sb, e);
			}
			send(ex, 200, "text/xml", sb.append("</results>\n").toString());
		}
	}

	/** True when phone equals one of the entry's numbers, with or without its country code. */
	static boolean matches(Entry e, String phone) {
		for (String[] p : e.phones()) {
			if (phone.equals(p[2]) || phone.equals(p[1] + p[2])) return true;
		}
		return false;
	}

	private static void appendItem(StringBuilder sb, Entry e) {
		sb.append("  <item type=\"").append(esc(e.type())).append("\">\n");
		element(sb, "name", e.name());
		element(sb, "phonebookIdNumber", e.id());
		element(sb, "address", e.address());
		element(sb, "postalCode", e.postalCode());
		element(sb, "postalStation", e.postalStation());
		if (!e.occupation().isEmpty()) element(sb, "occupation", e.occupation());
		appendPhone(sb, "    ", e.phones().get(0));
		if (e.phones().size() > 1) {
			sb.append("    <additionalPhoneNumbers>\n");
			for (String[] p : e.phones().subList(1, e.phones().size())) appendPhone(sb, "      ", p);
			sb.append("    </additionalPhoneNumbers>\n");
		}
		if (!e.clusterKey().isEmpty()) element(sb, "clusterKey", e.clusterKey());
		sb.append("  </item>\n");
	}

	private static void element(StringBuilder sb, String tag, String value) {
		sb.append("    <").append(tag).append('>').append(esc(value)).append("</").append(tag).append(">\n");
	}

	private static void appendPhone(StringBuilder sb, String indent, String[] p) {
		sb.append(indent).append("<phoneNumber type=\"").append(esc(p[0])).append("\" countryCode=\"")
				.append(esc(p[1])).append("\">").append(esc(p[2])).append("</phoneNumber>\n");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private void handleEvents(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals(EVENTS_PATH)) { send(ex, 404, "application/json", "{\"error\": \"not found\"}"); return; }
		if (ex.getRequestMethod().equals("GET")) {
			synchronized (this) {
				send(ex, 200, "application/json", "{\"events\": [" + String.join(",\n", events) + "]}\n");
			}
		} else if (ex.getRequestMethod().equals("POST")) {
			List<String> batch = splitEvents(readBody(ex));
			if (batch == null) { send(ex, 400, "application/json", "{\"error\": \"expected {\\\"events\\\": [ {...}, ... ]}\"}"); return; }
			synchronized (this) { events.addAll(batch); }
			send(ex, 200, "application/json", "{\"received\": " + batch.size() + "}");
		} else {
			send(ex, 405, "application/json", "{\"error\": \"GET or POST only\"}");
		}
	}

	/**
	 * Returns the texts of the objects in the "events" array of the body, or null when there is
	 * no such array. Scans by bracket depth, skipping over strings and their escapes.
	 */
	static List<String> splitEvents(String body) {
		int key = body.indexOf("\"events\"");
		if (key < 0) return null;
		int i = key + "\"events\"".length();
		while (i < body.length() && (Character.isWhitespace(body.charAt(i)) || body.charAt(i) == ':')) i++;
		if (i >= body.length() || body.charAt(i) != '[') return null;
		List<String> out = new ArrayList<>();
		int depth = 0, start = -1;
		boolean inString = false;
		for (i = i + 1; i < body.length(); i++) {
			char c = body.charAt(i);
			if (inString) {
				if (c == '\\') i++;
				else if (c == '"') inString = false;
			} else if (c == '"') {
				inString = true;
			} else if (c == '{' || c == '[') {
				if (depth++ == 0) start = i;
			} else if (c == '}' || c == ']') {
				if (depth == 0) return c == ']' ? out : null; // end of the events array
				if (--depth == 0 && c == '}') out.add(body.substring(start, i + 1));
			}
		}
		return null; // array never closed
	}

	private static String readBody(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/standin/directory.txt");
		StandInServer s = new StandInServer(port, dir);
		s.start();
		System.out.println("Lookup: http://127.0.0.1:" + s.getPort() + SEARCH_PATH);
		System.out.println("Events: http://127.0.0.1:" + s.getPort() + EVENTS_PATH);
	}
}
