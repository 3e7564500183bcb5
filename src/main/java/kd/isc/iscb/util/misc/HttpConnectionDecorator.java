/*
 * Holds optional query parameters and headers for an outgoing request. decorate(String) appends
 * the encoded parameters to an address, decorate(HttpURLConnection) sets the non-null headers on
 * the connection, and getHeader reads one back. Either map may be null, which means nothing is
 * added.
 */
package kd.isc.iscb.util.misc;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Adds the query parameters to a request address and the headers to its connection.
 */
public class HttpConnectionDecorator {

	private final Map<String, String> params;
	private final Map<String, Object> headers;

	public HttpConnectionDecorator(Map<String, String> params, Map<String, Object> headers) {
		this.params = params;
		this.headers = headers;
	}

	public String decorate(String url) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		// Uses & when the address already has a query, so a?x=1 plus {y:2} gives a?x=1&y=2.
		StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
		sb.append(encode(params));
		return sb.toString();
	}

	public void decorate(HttpURLConnection conn) {
		if (headers != null) {
			for (Map.Entry<String, Object> e : headers.entrySet()) {
				if (e.getValue() != null) {
					conn.setRequestProperty(e.getKey(), e.getValue().toString());
				}
			}
		}
	}

	public String getHeader(String name) {
		if (headers != null) {
			for (Map.Entry<String, Object> e : headers.entrySet()) {
				// Header names match case-insensitively, and the first match in map order wins.
				if (e.getKey().equalsIgnoreCase(name) && e.getValue() != null) {
					return e.getValue().toString();
				}
			}
		}
		return null;
	}

	/** name=value pairs joined with '&', both URL-encoded in UTF-8; a null value is left out. */
	public static String encode(Map<String, ?> map) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, ?> e : map.entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// The JVM always supports UTF-8, so this branch is not expected to be reached.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
