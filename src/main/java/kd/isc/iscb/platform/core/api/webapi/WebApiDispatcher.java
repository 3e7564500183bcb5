/*
 * Builds and sends one HTTP request for a WebApi. Query values become text, and the headers are
 * copied into a new map that the body step may change. Both go into an HttpConnectionDecorator
 * that is handed to NetUtil.send. Only methods other than GET and DELETE get a body, encoded by
 * the multipart flag or else by the Content-Type header.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * Sends the request of a WebAPI definition to its address and returns the answer: parsed when it
 * is JSON, else its text.
 */
public class WebApiDispatcher {

	public static Object execute(WebApi api, Map<String, Object> body, Map<String, Object> head,
			Map<String, Object> queryParam) {
		String url = api.getUrl();
		if (url == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("WebAPI %s没有配置请求地址", "WebApiDispatcher_0",
					"isc-iscb-platform-core"), api.getNumber()));
		}
		Map<String, String> query = new LinkedHashMap<>();
		if (queryParam != null) {
			for (Map.Entry<String, Object> e : queryParam.entrySet()) {
				query.put(e.getKey(), D.s(e.getValue()));
			}
		}
		// The copy lets the multipart branch remove Content-Type without touching the caller's
		// map.
		Map<String, Object> headers = head == null ? new HashMap<String, Object>() : new LinkedHashMap<>(head);
		HttpConnectionDecorator decorator = new HttpConnectionDecorator(query, headers);
		String method = api.getMethod();
		byte[] data = null;
		// The caller's Content-Type is read before the body is built, because it chooses between
		// form and JSON encoding and is sent as the type.
		String type = decorator.getHeader("Content-Type");
		if (!"GET".equals(method) && !"DELETE".equals(method)) {
			Map<String, Object> values = body == null ? new HashMap<String, Object>() : body;
			if (api.isMultipart()) {
				// A random boundary, "----isc" plus 32 hex digits, makes a clash with part content
				// unlikely.
				String boundary = "----isc" + UUID.randomUUID().toString().replace("-", "");
				type = "multipart/form-data; boundary=" + boundary;
				// The caller's Content-Type is dropped so it cannot compete with the multipart
				// type that carries the boundary.
				headers.remove("Content-Type");
				data = multipart(values, boundary);
			} else if (type != null && type.contains("x-www-form-urlencoded")) {
				data = HttpConnectionDecorator.encode(values).getBytes(StandardCharsets.UTF_8);
			} else {
				// A body with no Content-Type is sent as UTF-8 JSON; a null body map becomes {}.
				type = type == null ? "application/json;charset=UTF-8" : type;
				data = Json.toString(values).getBytes(StandardCharsets.UTF_8);
			}
		}
		HttpURLConnection conn = NetUtil.send(method, url, data, type, decorator);
		String text = NetUtil.read(conn);
		String answerType = conn.getContentType();
		// An answer is parsed only when its content type mentions json and its text is not blank,
		// so an empty JSON answer comes back as text.
		if (answerType != null && answerType.contains("json") && !text.trim().isEmpty()) {
			return Json.toObject(text);
		}
		return text;
	}

	/** A multipart/form-data body with one text part a parameter. */
	private static byte[] multipart(Map<String, Object> values, String boundary) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			sb.append("--").append(boundary).append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n");
			sb.append(v instanceof Map || v instanceof Iterable ? Json.toString(v) : D.s(v) == null ? "" : v)
					.append("\r\n");
		}
		sb.append("--").append(boundary).append("--\r\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
}
