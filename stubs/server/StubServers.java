package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app talks to, on one loopback port:
 * - the app's API (Api), at http://<loopback>:<port>/api/ — what Constants.getApiUrl() names
 *   through the system property jobsearch.api.url;
 * - the job sources (JobSources: Craigslist, SimplyHired, Beyond), reached with this port as the
 *   HTTP proxy (http.proxyHost / http.proxyPort), so the request line carries the source's own URL
 *   and the reply is chosen by its host.
 * Start it with start(port, stateDir) (port 0 = a free port; stateDir null = state in memory only).
 */
public class StubServers implements HttpHandler {

	private final HttpServer server;
	private final ExecutorService executor;
	private final Api api;
	private final JobSources jobSources;

	private StubServers(int port, File stateDir) throws IOException {
		jobSources = new JobSources(JobSources.defaultDataFile(), System.currentTimeMillis());
		api = new Api(jobSources, stateDir);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public static StubServers start(int port, File stateDir) throws IOException {
		return new StubServers(port, stateDir);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The loopback address the server listens on, also the HTTP proxy host for the job sources. */
	public String getProxyHost() {
		return server.getAddress().getAddress().getHostAddress();
	}

	/** The value for jobsearch.api.url. */
	public String getApiUrl() {
		return "http://" + getProxyHost() + ":" + getPort() + "/api/";
	}

	public Api getApi() {
		return api;
	}

	public JobSources getJobSources() {
		return jobSources;
	}

	/**
	 * Points the app in this JVM here: the API setting and the HTTP proxy for the job sources.
	 */
	public void useFromApp() {
		System.setProperty("jobsearch.api.url", getApiUrl());
		System.setProperty("http.proxyHost", getProxyHost());
		System.setProperty("http.proxyPort", "" + getPort());
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = exchange.getRequestHeaders().getFirst("Host");
				host = host == null ? "" : host.replaceAll(":\\d+$", "");
			}
			String path = uri.getRawPath();
			if (jobSources.serves(host)) {
				jobSources.handle(exchange, host);
			} else if (path.startsWith("/api/")) {
				api.handle(exchange, path.substring(5));
			} else if (path.startsWith("/files/") || path.startsWith("/mail/")) {
				api.handle(exchange, path.substring(1));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.ISO_8859_1));
		} finally {
			exchange.close();
		}
	}

	static byte[] readBody(HttpExchange exchange) throws IOException {
		return exchange.getRequestBody().readAllBytes();
	}

	/**
	 * Decodes "a=1&b=2" (a form body or a raw query) in the given charset: a form's is the one its
	 * request declares, else ISO-8859-1, the default of UrlEncodedFormEntity.
	 */
	static Map<String, String> parseForm(String text, String charset) throws UnsupportedEncodingException {
		Map<String, String> form = new HashMap<String, String>();
		if (text == null) {
			return form;
		}
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
		}
		return form;
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Writes the text as ASCII, with every other character as a numeric character reference. */
	static String asciiMarkup(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 128) {
				sb.append(c);
			} else {
				sb.append("&#").append((int) c).append(';');
			}
		}
		return sb.toString();
	}

	static String escapeMarkup(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
