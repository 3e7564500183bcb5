/*
 * A client for a cloud resource service reached over GET. queryDataByGet builds the URL from the
 * base system property, the path and the URL-encoded query params, reads the JSON answer and
 * returns its data map. queryListByGet takes the rows list from that map, using the default
 * timeout. An HTTP code other than 200, an unparsable body or a false status becomes an
 * IscBizException, and so does an IO failure.
 */
package kd.isc.iscb.platform.core.solution;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 公有云资源服务的客户端。服务地址取系统参数 isc.cloud.url；应答为 {"status", "message", "data": {"totalCount", "rows"}}。
 */
public class PublicResourceUtil {

    public static final String CLOUD_URL = "isc.cloud.url";

    /**
     * Milliseconds, used as both the connect and the read timeout by queryListByGet.
     */
    private static final int TIMEOUT = 10000;

    public static List<Map<String, Object>> queryListByGet(String path, Map<String, Object> param) {
        return (List<Map<String, Object>>) queryDataByGet(path, param, TIMEOUT).get("rows");
    }

    public static Map<String, Object> queryDataByGet(String path, Map<String, Object> param, int timeout) {
        String base = System.getProperty(CLOUD_URL);
        if (StringUtil.isEmpty(base)) {
            throw new IscBizException(String.format(ResManager.loadKDString("未配置公有云资源服务地址（%s）。", "PublicResourceUtil_0", "isc-iscb-platform-core"), CLOUD_URL));
        }
        try {
            StringBuilder url = new StringBuilder(base).append('/').append(path);
            char sep = '?';
            for (Map.Entry<String, Object> e : param.entrySet()) {
                // Each pair is encoded in UTF-8; the first is joined with ? and later ones with &,
                // so {a:1, b:"x y"} gives path?a=1&b=x+y.
                url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(D.s(e.getValue()), "UTF-8"));
                sep = '&';
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            try {
                int code = conn.getResponseCode();
                // Codes of 400 and up are read from the error stream so the service's message can
                // still be reported; a null error stream leaves the body null.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                String body = in == null ? null : NetUtil.readText(in);
                Map<String, Object> result = (Map<String, Object>) Json.toObject(body);
                if (code != 200 || result == null || !D.x(result.get("status"))) {
                    throw new IscBizException(String.format(ResManager.loadKDString("公有云资源查询失败（%1$s）：%2$s", "PublicResourceUtil_1", "isc-iscb-platform-core"),
                            code, result == null ? body : result.get("message")));
                }
                return (Map<String, Object>) result.get("data");
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            throw new IscBizException(StringUtil.getCascadeMessage(e), e);
        }
    }
}
