/*
 * Writes var lines for url, header and body, then the call and a return. The method is written
 * inline, in exactly the shape that Util.generateHttpItemFromIscScript resolves statically. Every
 * text value, including the method, goes through quote, so quotes, backslashes and control
 * characters cannot break the script.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.Map;

/**
 * Writes an integration script that makes the request of an HttpItem through the script function
 * http.request(method, url, header, body). Util.generateHttpItemFromIscScript reads it back.
 */
public class IscHttpFuncGenerator {

	/**
	 * ScriptApiExecutor binds the part after the dot, and Util matches call targets against this
	 * exact source text.
	 */
	public static final String FUNC = "http.request";

	public String generate(HttpItem item) {
		StringBuilder sb = new StringBuilder();
		sb.append("var url = ").append(quote(item.getUrl())).append(";\n");
		sb.append("var header = {");
		int n = 0;
		for (Map.Entry<String, String> e : item.getHeaders().entrySet()) {
			sb.append(n++ == 0 ? "\n" : ",\n");
			sb.append("    ").append(quote(e.getKey())).append(": ").append(quote(e.getValue()));
		}
		// With no headers the output is "var header = {};".
		sb.append(n == 0 ? "};\n" : "\n};\n");
		sb.append("var body = ").append(item.getBody() == null ? "null" : quote(item.getBody())).append(";\n");
		sb.append("var response = ").append(FUNC).append("(").append(quote(item.getMethod()))
				.append(", url, header, body);\n");
		sb.append("return response;\n");
		return sb.toString();
	}

	/** A JavaScript string literal of the text. */
	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}
}
