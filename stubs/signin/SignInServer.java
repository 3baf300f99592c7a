// Stand-in for the GPS toolbox's sign-in service (accounts, login, account deletion and VIP recovery from an order), which is not rebuilt.
package signin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A small HTTP server on 127.0.0.1 that keeps the users in memory while it runs and answers the
 * app's JSON: {"code":0} on success, else a code and a message. Logins own no paid features, and an
 * order is always unpaid.
 */
public class SignInServer {
    private static final Gson GSON = new Gson();
    private static HttpServer server;
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, String> userByToken = new HashMap<>();

    /**
     * Starts on 127.0.0.1 at the port (0 picks a free one) and returns the port it listens on.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        passwords.clear();
        userByToken.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SignInServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> answer;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject body = GSON.fromJson(reader, JsonObject.class);
            answer = answer(exchange.getRequestURI().getPath(), body == null ? new JsonObject() : body,
                    exchange.getRequestHeaders().getFirst("token"));
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : bytes.length);
        if (answer != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static synchronized Map<String, Object> answer(String path, JsonObject body, String token) {
        String userName = text(body, "userName");
        String password = text(body, "password");
        switch (path) {
            case "/user/register":
                if (userName.isEmpty() || password.isEmpty()) return fail("用户名和密码不能为空");
                if (passwords.containsKey(userName)) return fail("用户名已存在");
                passwords.put(userName, password);
                return ok();
            case "/user/login":
                if (!passwords.containsKey(userName) || !passwords.get(userName).equals(password)) {
                    return fail("用户名或密码错误");
                }
                String newToken = UUID.randomUUID().toString();
                userByToken.put(newToken, userName);
                Map<String, Object> login = new LinkedHashMap<>();
                login.put("userName", userName);
                login.put("token", newToken);
                login.put("userFeatures", new ArrayList<>());
                login.put("config", new HashMap<>());
                Map<String, Object> answer = ok();
                answer.put("data", login);
                return answer;
            case "/user/deleteUserBySelf":
                String user = token == null ? null : userByToken.get(token);
                if (user == null) return fail("请先登录");
                if (!passwords.get(user).equals(password)) return fail("密码错误");
                passwords.remove(user);
                userByToken.values().removeIf(user::equals);
                return ok();
            case "/order/mergeFeatureFromOrder":
                return fail("订单未支付");
            default:
                return null;
        }
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    private static Map<String, Object> ok() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 0);
        answer.put("message", "成功");
        return answer;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 1);
        answer.put("message", message);
        return answer;
    }
}
