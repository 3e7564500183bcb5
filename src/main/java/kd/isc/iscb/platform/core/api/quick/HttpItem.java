/*
 * Parses a curl command line. tokenize splits it into shell words, and the constructor then walks
 * those words once, taking option values through value, which fails when the command ends early.
 * Headers keep insertion order, and a later header with the same name replaces the earlier one.
 * After the walk, -G moves the data into the query string, and a missing method is picked by
 * whether there is a body. The four-argument constructor takes its values as given.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * One HTTP request: method, url, headers and body. It is parsed from a curl command, or built by
 * the script reader.
 */
public class HttpItem {

	/** Options that take no value; the value of any other option not handled is skipped. */
	private static final Set<String> FLAGS = new HashSet<>(Arrays.asList("-s", "--silent", "-S", "--show-error", "-k",
			"--insecure", "-L", "--location", "-v", "--verbose", "-i", "--include", "-f", "--fail", "--compressed"));

	private String method;
	private String url;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private String body;

	public HttpItem(String method, String url, Map<String, String> headers, String body) {
		this.method = method;
		this.url = url;
		if (headers != null) {
			this.headers.putAll(headers);
		}
		this.body = body;
	}

	public HttpItem(String curl) {
		List<String> args = tokenize(curl == null ? "" : curl);
		// A null command is read as empty, so it fails with the not-curl message.
		if (args.isEmpty() || !"curl".equals(args.get(0))) {
			throw new IscBizException(ResManager.loadKDString("不是有效的curl命令，命令须以curl开头", "HttpItem_0",
					"isc-iscb-platform-core"));
		}
		boolean get = false;
		for (int i = 1; i < args.size(); i++) {
			String a = args.get(i);
			if ("-X".equals(a) || "--request".equals(a)) {
				// ++i consumes the option's value so the loop does not read it again as a url.
				method = value(args, ++i, a).toUpperCase();
			} else if (a.startsWith("-X") && a.length() > 2) {
				method = a.substring(2).toUpperCase();
			} else if ("-H".equals(a) || "--header".equals(a)) {
				String h = value(args, ++i, a);
				int p = h.indexOf(':');
				if (p <= 0) {
					throw new IscBizException(String.format(ResManager.loadKDString("请求头格式错误：%s", "HttpItem_1",
							"isc-iscb-platform-core"), h));
				}
				headers.put(h.substring(0, p).trim(), h.substring(p + 1).trim());
			} else if (a.startsWith("-d") && a.length() > 2) {
				addData(a.substring(2));
			} else if ("-d".equals(a) || a.startsWith("--data")) {
				addData(value(args, ++i, a));
			} else if ("-u".equals(a) || "--user".equals(a)) {
				// -u user:pass becomes "Basic " plus the Base64 of the UTF-8 text user:pass.
				String auth = Base64.getEncoder().encodeToString(value(args, ++i, a).getBytes(StandardCharsets.UTF_8));
				headers.put("Authorization", "Basic " + auth);
			} else if ("-A".equals(a) || "--user-agent".equals(a)) {
				headers.put("User-Agent", value(args, ++i, a));
			} else if ("-b".equals(a) || "--cookie".equals(a)) {
				headers.put("Cookie", value(args, ++i, a));
			} else if ("-G".equals(a) || "--get".equals(a)) {
				get = true;
			} else if ("--url".equals(a)) {
				url = value(args, ++i, a);
			} else if ("-I".equals(a) || "--head".equals(a)) {
				method = "HEAD";
			} else if ("-e".equals(a) || "--referer".equals(a)) {
				headers.put("Referer", value(args, ++i, a));
			} else if ("-F".equals(a) || a.startsWith("--form") || "-T".equals(a) || "--upload-file".equals(a)) {
				throw new IscBizException(String.format(ResManager.loadKDString("不支持curl选项%s，脚本无法发送此类请求", "HttpItem_5",
						"isc-iscb-platform-core"), a));
			} else if (!a.startsWith("-")) {
				url = a;
			} else if (!FLAGS.contains(a) && (a.length() == 2 || a.startsWith("--")) && i + 1 < args.size()
					&& !args.get(i + 1).startsWith("-")) {
				i++;
			}
		}
		if (url == null) {
			throw new IscBizException(ResManager.loadKDString("curl命令中没有请求地址", "HttpItem_2",
					"isc-iscb-platform-core"));
		}
		// With -G the data goes into the query string of a GET request, as curl does.
		if (get && body != null) {
			url = url + (url.contains("?") ? "&" : "?") + body;
			body = null;
		}
		if (method == null) {
			// An explicit -X or -I method is kept, even together with -G.
			method = body == null ? "GET" : "POST";
		}
	}

	private void addData(String data) {
		// Several -d options are joined with '&', as curl sends them.
		body = body == null ? data : body + "&" + data;
	}

	private static String value(List<String> args, int i, String option) {
		if (i >= args.size()) {
			throw new IscBizException(String.format(ResManager.loadKDString("curl选项%s缺少参数值", "HttpItem_3",
					"isc-iscb-platform-core"), option));
		}
		return args.get(i);
	}

	/**
	 * Splits a shell command line into words: single quotes keep text as is, double quotes allow
	 * backslash escapes, a backslash outside quotes escapes the next character and a backslash at
	 * the end of a line continues the command.
	 */
	static List<String> tokenize(String s) {
		List<String> words = new ArrayList<>();
		StringBuilder w = new StringBuilder();
		boolean inWord = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Single quotes take everything up to the next quote literally, so 'a'\''b' gives the
			// one word a'b.
			if (c == '\'') {
				int end = s.indexOf('\'', i + 1);
				if (end < 0) {
					throw unclosed();
				}
				w.append(s, i + 1, end);
				i = end;
				// Setting inWord here makes '' yield an empty word.
				inWord = true;
			} else if (c == '"') {
				inWord = true;
				for (i++; ; i++) {
					if (i >= s.length()) {
						throw unclosed();
					}
					char d = s.charAt(i);
					if (d == '"') {
						break;
					}
					// Inside double quotes, a backslash escapes only " \ $ and backquote; "a\nb"
					// keeps the backslash and the n.
					if (d == '\\' && i + 1 < s.length() && "\"\\$`".indexOf(s.charAt(i + 1)) >= 0) {
						d = s.charAt(++i);
					}
					w.append(d);
				}
			} else if (c == '\\' && i + 1 < s.length()) {
				char d = s.charAt(++i);
				// Backslash followed by CRLF or LF is a line continuation and adds nothing, so
				// multi-line curl commands join into one.
				if (d == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') {
					i++;
				} else if (d != '\n') {
					w.append(d);
					inWord = true;
				}
			} else if (Character.isWhitespace(c)) {
				if (inWord) {
					words.add(w.toString());
					w.setLength(0);
					inWord = false;
				}
			} else {
				w.append(c);
				inWord = true;
			}
		}
		if (inWord) {
			words.add(w.toString());
		}
		return words;
	}

	private static IscBizException unclosed() {
		return new IscBizException(ResManager.loadKDString("curl命令中的引号未闭合", "HttpItem_4", "isc-iscb-platform-core"));
	}

	public String getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getBody() {
		return body;
	}
}
