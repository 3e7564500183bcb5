package kd.isc.iscb.platform.core.api.quick;

import java.util.Map;

/**
 * Writes the curl command of an HttpItem, one option a line. HttpItem(String) parses it back.
 */
public class CurlGenerator {

	public String generate(HttpItem item) {
		StringBuilder sb = new StringBuilder("curl -X ").append(item.getMethod()).append(' ').append(quote(item.getUrl()));
		for (Map.Entry<String, String> e : item.getHeaders().entrySet()) {
			sb.append(" \\\n  -H ").append(quote(e.getKey() + ": " + e.getValue()));
		}
		if (item.getBody() != null) {
			sb.append(" \\\n  --data-raw ").append(quote(item.getBody()));
		}
		return sb.toString();
	}

	/** A single-quoted shell word; a quote inside is written as '\''. */
	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
