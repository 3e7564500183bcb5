/*
 * Reads whole texts from streams and readers, and sends HTTP requests through HttpURLConnection.
 * httpPost encodes the body, send opens the connection, writes to it and fails on any non-2xx
 * status, and read then decodes the answer in the charset that charset finds. A caller's
 * HttpConnectionDecorator may rewrite the URL and adjust the connection before the body is
 * written. Every IOException is wrapped in an IscBizException.
 */
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kd.isc.iscb.util.except.IscBizException;

/**
 * Reading text and making HTTP requests.
 */
public class NetUtil {

	/**
	 * Connect and read timeouts in milliseconds, 30 seconds each.
	 */
	private static final int TIMEOUT = 30000;

	public static String readText(InputStream in) {
		// The stream is always decoded as UTF-8, whatever it holds.
		return readText(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/**
	 * Reads to end of input in 4096-char chunks; the reader is not closed here, so the caller
	 * still owns it.
	 */
	public static String readText(Reader reader) {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		try {
			// read returns -1 at end of input; a return of 0 just loops again.
			for (int n; (n = reader.read(buf)) >= 0;) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw new IscBizException(e.getMessage(), e);
		}
		return sb.toString();
	}

	/** Posts the text (JSON unless a Content-Type header is given) and returns the answer. */
	public static Reader httpPost(String url, String body, String charset, HttpConnectionDecorator decorator) {
		// A null body means no output is written at all; an unknown charset name makes
		// Charset.forName throw before any connection is made.
		byte[] data = body == null ? null : body.getBytes(Charset.forName(charset));
		// A Content-Type header set through the decorator wins over the JSON default.
		String type = decorator.getHeader("Content-Type");
		HttpURLConnection conn = send("POST", url, data, type == null ? "application/json;charset=" + charset : type,
				decorator);
		// The whole answer is read into memory first, so the connection is finished by the time
		// the caller gets the reader.
		return new StringReader(read(conn));
	}

	/**
	 * Sends one request and returns the connection once the answer is 2xx; any other status is
	 * an error carrying the status and the answer text.
	 */
	public static HttpURLConnection send(String method, String url, byte[] body, String contentType,
			HttpConnectionDecorator decorator) {
		// The decorated address is the one both opened and reported in error messages.
		String address = decorator.decorate(url);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Runs after the method and timeouts are set, so the decorator can override them, and
			// before Content-Type and body are written.
			decorator.decorate(conn);
			if (body != null) {
				conn.setDoOutput(true);
				// Content-Type is only set when there is a body to send.
				if (contentType != null) {
					conn.setRequestProperty("Content-Type", contentType);
				}
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
			}
			// getResponseCode sends the request if it has not been sent yet and waits for the
			// status.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				InputStream err = conn.getErrorStream();
				String text = err == null ? conn.getResponseMessage() : readText(new InputStreamReader(err, charset(conn)));
				throw new IscBizException(String.format("HTTP %d %s %s: %s", code, method, address, text));
			}
			return conn;
		} catch (IOException e) {
			// Wraps IOExceptions from opening, writing or reading with the method and address; the
			// IscBizException thrown above is not an IOException, so it passes straight through.
			throw new IscBizException(String.format("%s %s: %s", method, address, e), e);
		}
	}

	/** The answer text of a sent request, in the charset the answer names (UTF-8 by default). */
	public static String read(HttpURLConnection conn) {
		// try-with-resources closes the input stream once the text has been read.
		try (InputStream in = conn.getInputStream()) {
			return readText(new InputStreamReader(in, charset(conn)));
		} catch (IOException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/**
	 * Takes what follows "charset=" in the Content-Type (the +8 skips that prefix), strips quotes
	 * and trims, so "text/plain; charset=\"GBK\"" gives GBK. No header, no charset parameter, or a
	 * name Charset.forName rejects all give UTF-8.
	 */
	private static Charset charset(HttpURLConnection conn) {
		String type = conn.getContentType();
		int p = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		if (p >= 0) {
			try {
				return Charset.forName(type.substring(p + 8).replace("\"", "").trim());
			} catch (RuntimeException e) {
				return StandardCharsets.UTF_8;
			}
		}
		return StandardCharsets.UTF_8;
	}
}
