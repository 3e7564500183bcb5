// Stand-in for the public cloud resource service: a loopback HTTP server answering GET <path>?<params> from a session's "cloud" data.
package kd.bos.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CloudResourceServer {

    private static HttpServer server;
    private static volatile JSONObject data = new JSONObject();

    /**
     * Serves cloud ({path: [records]}) and returns the address, also set as -Disc.cloud.url.
     * Records are filtered by the params that name their fields and paged with pageNo/pageSize.
     */
    public static synchronized String start(JSONObject cloud) {
        data = cloud == null ? new JSONObject() : cloud;
        if (server == null) {
            server = serve("/", CloudResourceServer::handle);
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("isc.cloud.url", url);
        return url;
    }

    private static void handle(HttpExchange ex) throws IOException {
        JSONObject answer = new JSONObject();
        int code = 200;
        JSONArray records = "GET".equals(ex.getRequestMethod()) ? data.getJSONArray(ex.getRequestURI().getPath().substring(1)) : null;
        if (records == null) {
            code = 404;
            answer.put("status", false);
            answer.put("message", "no resource " + ex.getRequestURI().getPath());
        } else {
            Map<String, String> params = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            List<Object> rows = new ArrayList<>();
            for (Object o : records) {
                JSONObject r = (JSONObject) o;
                boolean match = true;
                for (Map.Entry<String, String> p : params.entrySet()) {
                    if (r.containsKey(p.getKey()) && !p.getValue().equals(String.valueOf(r.get(p.getKey())))) {
                        match = false;
                    }
                }
                if (match) {
                    rows.add(r);
                }
            }
            int total = rows.size();
            if (params.containsKey("pageSize")) {
                int size = Integer.parseInt(params.get("pageSize"));
                int no = params.containsKey("pageNo") ? Integer.parseInt(params.get("pageNo")) : 1;
                rows = rows.subList(Math.min(total, (no - 1) * size), Math.min(total, no * size));
            }
            JSONObject d = new JSONObject();
            d.put("totalCount", total);
            d.put("rows", rows);
            answer.put("status", true);
            answer.put("data", d);
        }
        send(ex, code, answer);
    }

    /** A started loopback server answering path with handler (also the sign-in stand-in's). */
    static HttpServer serve(String path, HttpHandler handler) {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext(path, handler);
            s.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange ex, int code, JSONObject answer) throws IOException {
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
