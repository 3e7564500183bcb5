/*
 * Starts a JDK HttpServer on a free loopback port that records each request's method, path with
 * query, access_token and X-Token headers, and body, then answers with that record as JSON. Paths
 * starting with /fail get status 500 with the same body. Tests hold it in try-with-resources so
 * close stops it.
 */
package kd.isc.iscb.formplugin.apic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Loopback HTTP server for the API tests: answers each request with its method, path, headers and body as JSON. */
public class ApiEchoServer implements AutoCloseable {

	/**
	 * A copy-on-write list, because the server's handler thread adds records while the test thread
	 * reads them.
	 */
	public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public ApiEchoServer() throws IOException {
		// Port 0 lets the system choose a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void answer(HttpExchange ex) throws IOException {
		// true makes the JSONObject ordered, so the echoed keys keep insertion order.
		JSONObject r = new JSONObject(true);
		r.put("method", ex.getRequestMethod());
		r.put("path", ex.getRequestURI().toString());
		r.put("token", ex.getRequestHeaders().getFirst("access_token"));
		r.put("x", ex.getRequestHeaders().getFirst("X-Token"));
		try (InputStream in = ex.getRequestBody(); Scanner s = new Scanner(in, "UTF-8")) {
			// The "\\A" delimiter makes next return the whole body as one token; an empty body
			// gives "".
			r.put("body", s.useDelimiter("\\A").hasNext() ? s.next() : "");
		}
		requests.add(r);
		// getPath leaves out the query, so "/fail?x=1" still answers 500.
		int code = ex.getRequestURI().getPath().startsWith("/fail") ? 500 : 200;
		byte[] out = r.toJSONString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		// The length sent is the byte count of the UTF-8 text.
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}
}
