/*
 * Stand-in for the key server that DevicesData talks to, which can't be had here: a small HTTP server on
 * this machine, on the port of the app's server setting (src/main/resources/guosim.properties) or any
 * other, serving NetWorkManger's eight endpoints as form posts from a data file (stubs/keyserver.json by
 * default) of users with their tokens and device keys and third-party apps with their users. It issues
 * and checks app tokens (301 unknown, 306 expired), keeps the unlock records and battery levels that it
 * receives, and logs each request with what it answered.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyServer {

    public static final String DATA = "stubs/keyserver.json";

    public final JsonObject data;
    /** Each unlock record or history event kept, with the "endpoint" and "user" it came through. */
    public final List<Map<String, String>> records = new CopyOnWriteArrayList<>();
    /** The last battery level kept for each device_id. */
    public final Map<String, Integer> batteries = new ConcurrentHashMap<>();
    private final Map<String, String> appTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> appTokenIssued = new ConcurrentHashMap<>();
    private final HttpServer server;

    public KeyServer(String dataFile, int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The app's server setting. */
    public static String settingUrl() throws IOException {
        Properties setting = new Properties();
        try (InputStream in = KeyServer.class.getClassLoader().getResourceAsStream("guosim.properties")) {
            setting.load(in);
        }
        return setting.getProperty("server");
    }

    /** Serves the data file on the port that the app's server setting names. */
    public static KeyServer start(String dataFile) throws IOException {
        return new KeyServer(dataFile, URI.create(settingUrl()).getPort());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        JsonObject answer = answer(endpoint, form);
        System.out.println("[key server] " + endpoint + " " + form + " -> " + answer);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String endpoint, Map<String, String> form) {
        JsonObject answer = new JsonObject();
        if (endpoint.equals("getAppToken")) {
            JsonObject app = find("apps", "appid", form.get("appid"));
            if (app == null || !app.get("appsecret").getAsString().equals(form.get("appsecret"))) {
                answer.addProperty("err", 303);
                return answer;
            }
            String token = UUID.randomUUID().toString();
            appTokens.put(token, form.get("appid"));
            appTokenIssued.put(token, System.currentTimeMillis());
            answer.addProperty("err", 0);
            answer.addProperty("token", token);
            return answer;
        }
        // Own-app endpoints know the user by its token; third-party ones ("app…") by an app token and user_id.
        JsonObject user;
        int err = 0;
        String token = String.valueOf(form.get("access_token"));
        if (endpoint.startsWith("app")) {
            user = find("users", "id", form.get("user_id"));
            if (!appTokens.containsKey(token)) {
                err = 301;
            } else if (System.currentTimeMillis() - appTokenIssued.get(token) > data.get("app_token_seconds").getAsLong() * 1000) {
                err = 306;
            } else if (user == null || !find("apps", "appid", appTokens.get(token)).getAsJsonArray("users").contains(user.get("id"))) {
                err = 302;
            }
        } else {
            user = find("users", "token", token);
            err = user == null ? 301 : 0;
        }
        boolean record = endpoint.endsWith("PushRecord") || endpoint.equals("pushRecord");
        if (err != 0) {
            answer.addProperty("err", err);
            if (record) {
                answer.addProperty("status", 0);
            }
            return answer;
        }
        String userId = user.get("id").getAsString();
        switch (endpoint) {
            case "devices":
            case "appDevices":
                answer.add("devices", user.get("devices"));
                break;
            case "pushDeviceBattery":
                batteries.put(form.get("device_id"), Integer.valueOf(form.get("device_battery")));
                break;
            case "pushRecord":
            case "appPushRecord":
                keep(endpoint, userId, form);
                answer.addProperty("status", 1);
                return answer;
            case "pushHistoryPush":
            case "appPushHistoryPush":
                for (String event : form.get("unLockData").split(";")) {
                    Map<String, String> fields = new HashMap<>();
                    for (String field : event.split(",")) {
                        int colon = field.indexOf(':');
                        fields.put(field.substring(0, colon), field.substring(colon + 1));
                    }
                    keep(endpoint, userId, fields);
                }
                break;
            default:
                answer.addProperty("err", 404);
                return answer;
        }
        answer.addProperty("err", 0);
        return answer;
    }

    private void keep(String endpoint, String userId, Map<String, String> fields) {
        Map<String, String> kept = new HashMap<>(fields);
        kept.put("endpoint", endpoint);
        kept.put("user", userId);
        records.add(kept);
        System.out.println("[key server] kept " + kept);
    }

    private JsonObject find(String list, String field, String value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            JsonObject item = element.getAsJsonObject();
            if (item.has(field) && item.get(field).getAsString().equals(value)) {
                return item;
            }
        }
        return null;
    }
}
