package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the SDK's back end at https://api.backend-service.example/api/1.0/, served on the
 * loopback interface. Under /api/1.0/ it takes the location report (GET alert), the beacon
 * sighting (GET beacon) and the NFC redeem check (POST getNotificationInfo?storeID=&regID=), which
 * answers {"result": "true"} the first time a registration redeems a store and {"result": "false"}
 * after that or for an empty store id. Every request is kept, with its query decoded once. Like a
 * real server, it gzips an answer when the request carries Accept-Encoding: gzip.
 */
public final class BackendServer {

	/** One request as received: method, endpoint (the path after /api/1.0/) and query. */
	public static final class Request {
		public final String method;
		public final String endpoint;
		public final Map<String, String> query;

		Request(String method, String endpoint, Map<String, String> query) {
			this.method = method;
			this.endpoint = endpoint;
			this.query = query;
		}

		@Override
		public String toString() {
			return method + " " + endpoint + " " + query;
		}
	}

	private static final String PATH = "/api/1.0/";

	private final HttpServer server;
	private final boolean print;
	private final List<Request> received = new CopyOnWriteArrayList<Request>();
	private final Set<String> redeemed = ConcurrentHashMap.newKeySet();

	private BackendServer(int port, boolean print) throws IOException {
		this.print = print;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/** Starts the stand-in on the given loopback port (0 picks a free one). */
	public static BackendServer start(int port) throws IOException {
		return new BackendServer(port, false);
	}

	public void stop() {
		server.stop(0);
	}

	/** The base to give the SDK as solbedex.api.url, e.g. http://127.0.0.1:8080/api/1.0/ */
	public String baseUrl() {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + PATH;
	}

	/** Every request received so far, oldest first. */
	public List<Request> received() {
		return received;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String endpoint = exchange.getRequestURI().getPath().substring(PATH.length());
		Request request = new Request(method, endpoint, decode(exchange.getRequestURI().getRawQuery()));
		received.add(request);
		if (print) {
			System.out.println(request);
		}

		int status = 200;
		String body = "";
		if ((endpoint.equals("alert") || endpoint.equals("beacon")) && method.equals("GET")) {
			body = "ok";
		} else if (endpoint.equals("getNotificationInfo") && method.equals("POST")) {
			String storeID = request.query.getOrDefault("storeID", "");
			boolean first = storeID.length() > 0
				&& redeemed.add(request.query.get("regID") + "\n" + storeID);
			body = "{\"result\": \"" + first + "\"}";
		} else {
			status = 404;
		}

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (bytes.length > 0 && accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(bytes);
			}
			bytes = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.getResponseHeaders().set("Content-Type",
			body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// Decodes an application/x-www-form-urlencoded query once, as any server would.
	private static Map<String, String> decode(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
				URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return query;
	}

	/** Usage: java -cp stubs/target/classes backend.BackendServer [port]; prints each request. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		BackendServer backend = new BackendServer(port, true);
		System.out.println("Back end stand-in listening at " + backend.baseUrl());
	}
}
