// Stand-in for the host's sign-in service: a loopback HTTP endpoint POST <domain.contextUrl>/api/login.do
// that checks the user (number) of bos_user, and its password when logintype is "2", and issues an
// access token. start() sets the setting domain.contextUrl to this server.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.utils.LoginUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

public class SignInServer {

    private static HttpServer server;

    public static synchronized String start() {
        if (server == null) {
            server = CloudResourceServer.serve("/ierp/api/login.do", SignInServer::login);
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ierp";
        System.setProperty("domain.contextUrl", url);
        return url;
    }

    private static void login(HttpExchange ex) throws IOException {
        JSONObject answer = new JSONObject();
        try (InputStream in = ex.getRequestBody(); Scanner s = new Scanner(in, "UTF-8")) {
            JSONObject req = JSON.parseObject(s.useDelimiter("\\A").hasNext() ? s.next() : "{}");
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id,number,password",
                new QFilter[] {new QFilter("number", "=", req.getString("user"))});
            if (user == null) {
                answer.put("message", "user not found: " + req.getString("user"));
            } else if ("2".equals(req.getString("logintype")) && !PasswordEncryptUtil.checkPasswordWithSalt(
                LoginUtils.getCorrectUserIDSalt(String.valueOf(user.getPkValue())), req.getString("password"),
                user.getString("password"))) {
                answer.put("message", "wrong password");
            } else {
                JSONObject data = new JSONObject();
                data.put("access_token", UUID.randomUUID().toString());
                data.put("expire_time", System.currentTimeMillis() + 7200000L);
                answer.put("data", data);
            }
        } catch (RuntimeException e) {
            answer.put("message", String.valueOf(e));
        }
        answer.put("state", answer.containsKey("data") ? "success" : "error");
        CloudResourceServer.send(ex, 200, answer);
    }
}
