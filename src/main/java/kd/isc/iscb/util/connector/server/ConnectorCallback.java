/*
 * Obtains an access token by posting sign-in data as JSON to the login endpoint of the server
 * named in the map.
 */
package kd.isc.iscb.util.connector.server;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * Client of the host's sign-in service.
 */
public class ConnectorCallback {

	/**
	 * Posts the sign-in data to &lt;ierp_server_url&gt;/api/login.do and returns the access token
	 * of the answer {"state":"success","data":{"access_token":...}}; any other answer is an error
	 * with its message.
	 */
	public static String getAccessToken(Map<String, String> loginInfo) {
		// Copying means removing ierp_server_url leaves the caller's map intact and keeps the
		// server address out of the posted body.
		Map<String, String> body = new HashMap<>(loginInfo);
		String server = body.remove("ierp_server_url");
		if (server == null || server.trim().isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("未设置登录地址ierp_server_url。", "ConnectorCallback_0", "isc-iscb-platform-core"));
		}
		// Trailing slashes are stripped first, so a base ending in one or more slashes and a base
		// without any both get /api/login.do appended exactly once.
		String url = server.replaceAll("/+$", "") + "/api/login.do";
		String text = NetUtil.readText(NetUtil.httpPost(url, Json.toString(body), "UTF-8",
				new HttpConnectionDecorator(null, null)));
		Object answer = Json.toObject(text);
		if (answer instanceof Map && "success".equals(((Map<?, ?>) answer).get("state"))) {
			Object data = ((Map<?, ?>) answer).get("data");
			Object token = data instanceof Map ? ((Map<?, ?>) data).get("access_token") : null;
			if (token != null) {
				return token.toString();
			}
		}
		// A non-map answer is reported as its raw text; a map answer without a token reports its
		// message field, which may be null.
		Object message = answer instanceof Map ? ((Map<?, ?>) answer).get("message") : text;
		throw new IscBizException(String.format(ResManager.loadKDString("登录失败：%s", "ConnectorCallback_1", "isc-iscb-platform-core"), message));
	}
}
