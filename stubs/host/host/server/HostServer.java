/*
 * Host stand-in: the maker's server, on 127.0.0.1 (the JDK's com.sun.net.httpserver). It answers
 * the app's calls from the data in server-data.json next to this file (read from the project's
 * root): one account, the reference tables, remedy content, parameter lists per request, the
 * agreement page and an APK file. It checks what it is sent and keeps what is uploaded.
 *
 * API (static; one server per Robolectric sandbox):
 *   String start()   starts the server on a free port (or keeps it), reloads the data, forgets the
 *                    requests, uploads and tokens, points MyApplication.baseUrl and AppConfig's
 *                    appId/appKey at it and returns the base URL "http://127.0.0.1:PORT/".
 *                    com.garrilin.smart.app.TestMyApplication calls it for every test.
 *   void stop()      stops it: calls then fail as with no network.
 *   JSONObject data() the loaded data, for tests to read and change (accounts, tables, ...).
 *   List<JSONObject> uploads(table)   the rows stored from uploads, in order.
 *   List<String> requests()           "path body" of every call received, in order.
 *   void route(path, HttpHandler)     adds an endpoint (kept over restarts).
 *
 * Endpoints (paths under the base; JSON POST bodies unless said):
 *   clientApi/smart/public/index.php/config   {"user"} -> {"code":0,"data":{version_name,
 *        download_url, password_des (DES/ECB of the password under app_id, hex), limit_hour}}
 *   .../tables  {"user"} -> {"code":0,"data":{table: [rows]}}
 *   .../token   {"user"} -> {"code":0,"data":{"token","key"}}: the key in the clear
 *   .../upload  Authorization: token, {"data": AES-CBC(key, iv = app_key), Base64} of
 *        {"user","content":{table:[rows]}} -> {"code":0,"data": AES of [{"r","id","key"}]}: rows with
 *        an order number (mfg_no, mfg or identity) are stored and confirmed ("1"), others get "0"
 *   .../param   {"empl","mfg","mpu_version","func","remark"} -> {"code":0,"message","msg_content"}
 *        for a Y15 order number, from params[func][remark], else params[func]["*"]
 *   arg/index.php/api/addr/contentopen  {"empl"} -> {"status":0,"data":[{mfg, mpuversion, contents}]}
 *   arg/index.php/api/addr/applyopen, .../codeopen  key codes: a licence server, always refuses
 *        with {"status":"-1","message":...}
 *   GET download/YTSmart.apk, GET phone/protocal/agreement.html
 *   The SYS module's calls (its step/api/Api and IoTServerGenerate), from data.step:
 *   step/elevator/page  {"pageNo","pageSize"} -> {"code":0,"data":{"current","size","records":
 *        [{liftId,name,dtuId}]}}: that page of step.elevators
 *   step/elevator/eid   {"liftId"} -> {"code":0,"data":[{eid,type}]} (an unknown lift gets code 1)
 *   step/parameter      {"liftId"} -> {"code":0,"data": the lift's table in step.parameters, the
 *        flat map a batch export holds} (none: code 1, no data)
 *   step/activation/code (board activation codes), step/certificate/save and the certification
 *        server ec/defaultDecry, ec/decryVerify, GET ec/defaultDecrypt: licence servers, they
 *        always refuse ({"code","status": 403, "message"})
 * An unknown account gets code (status) 1001.
 */
package host.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrilin.smart.app.MyApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.config.AppConfig;

public final class HostServer {
    public static final String DATA_FILE = "stubs/host/host/server/server-data.json";
    private static final String CLIENT = "clientApi/smart/public/index.php/";
    private static final String FORM = "arg/index.php/api/addr/";

    private static HttpServer server;
    private static String baseUrl;
    private static JSONObject data;
    private static final Map<String, List<JSONObject>> uploads = new HashMap<>();
    private static final List<String> requests = new ArrayList<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, HttpHandler> routes = new LinkedHashMap<>();

    private HostServer() {
    }

    public static synchronized String start() {
        try {
            data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            uploads.clear();
            requests.clear();
            tokens.clear();
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", HostServer::handle);
                routes.forEach(server::createContext);
                // started from a daemon thread, so the server's own thread does not hold the JVM
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: " + e, e);
        }
        MyApplication.baseUrl = baseUrl;
        AppConfig.appId = data.getString("app_id");
        AppConfig.appKey = data.getString("app_key");
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized JSONObject data() {
        return data;
    }

    public static synchronized List<JSONObject> uploads(String table) {
        return new ArrayList<>(uploads.getOrDefault(table, new ArrayList<>()));
    }

    public static synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public static synchronized void route(String path, HttpHandler handler) {
        routes.put("/" + path, handler);
        if (server != null) {
            server.createContext("/" + path, handler);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] reply;
        int status = 200;
        String type = "application/json;charset=UTF-8";
        synchronized (HostServer.class) {
            requests.add(path + " " + body);
            try {
                if (path.equals("download/YTSmart.apk")) {
                    // an empty zip archive: the file an APK is
                    reply = Arrays.copyOf(new byte[]{'P', 'K', 5, 6}, 22);
                    type = "application/vnd.android.package-archive";
                } else if (path.equals("phone/protocal/agreement.html")) {
                    reply = data.getString("agreement").getBytes(StandardCharsets.UTF_8);
                    type = "text/html;charset=UTF-8";
                } else {
                    String json = answer(path, body.isEmpty() ? new JSONObject() : JSON.parseObject(body),
                            ex.getRequestHeaders().getFirst("Authorization"));
                    if (json == null) {
                        status = path.equals(CLIENT + "upload") ? 401 : 404;
                        json = "{}";
                    }
                    reply = json.getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                status = 400;
                reply = ("{\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String answer(String path, JSONObject in, String token) throws Exception {
        if (path.startsWith("step/") || path.startsWith("ec/")) {
            return step(path, in);
        }
        String user = in.containsKey("user") ? in.getString("user") : in.getString("empl");
        String password = data.getJSONObject("accounts").getString(user);
        JSONObject out = new JSONObject(true);
        switch (path) {
            case FORM + "applyopen":
            case FORM + "codeopen":
                out.put("status", "-1");
                out.put("message", "未获授权：本服务器不签发密码");
                return out.toJSONString();
            case FORM + "contentopen":
                out.put("status", password == null ? 1001 : 0);
                out.put("message", password == null ? "账号不存在" : "");
                out.put("data", password == null ? new JSONArray() : data.getJSONArray("remedy"));
                return out.toJSONString();
            case CLIENT + "upload":
                return token == null || !tokens.containsKey(token) ? null : upload(in, tokens.get(token));
            case CLIENT + "config":
            case CLIENT + "tables":
            case CLIENT + "token":
            case CLIENT + "param":
                break;
            default:
                return null;
        }
        if (password == null) {
            out.put("code", 1001);
            out.put("message", "账号不存在");
            return out.toJSONString();
        }
        JSONObject result = new JSONObject(true);
        switch (path) {
            case CLIENT + "config":
                result.put("version_name", data.getString("version_name"));
                result.put("download_url", baseUrl + "download/YTSmart.apk");
                result.put("password_des", passwordDes(password));
                result.put("limit_hour", data.getString("limit_hour"));
                break;
            case CLIENT + "tables":
                result = data.getJSONObject("tables");
                break;
            case CLIENT + "token":
                String key = UUID.randomUUID().toString().substring(0, 16);
                String newToken = UUID.randomUUID().toString();
                tokens.put(newToken, key);
                result.put("token", newToken);
                result.put("key", key);
                break;
            default: // param
                return param(in);
        }
        out.put("code", 0);
        out.put("message", "");
        out.put("data", result);
        return out.toJSONString();
    }

    private static String step(String path, JSONObject in) {
        JSONObject step = data.getJSONObject("step");
        JSONObject out = new JSONObject(true);
        out.put("code", 0);
        out.put("message", "");
        switch (path) {
            case "step/elevator/page": {
                JSONArray all = step.getJSONArray("elevators");
                int size = in.getIntValue("pageSize");
                int from = Math.min(all.size(), (in.getIntValue("pageNo") - 1) * size);
                JSONArray records = new JSONArray();
                for (Object o : all.subList(from, Math.min(all.size(), from + size))) {
                    JSONObject lift = (JSONObject) ((JSONObject) o).clone();
                    lift.remove("eids");
                    records.add(lift);
                }
                JSONObject page = new JSONObject(true);
                page.put("current", in.getIntValue("pageNo"));
                page.put("size", size);
                page.put("records", records);
                out.put("data", page);
                return out.toJSONString();
            }
            case "step/elevator/eid":
                for (Object o : step.getJSONArray("elevators")) {
                    if (((JSONObject) o).getString("liftId").equals(in.getString("liftId"))) {
                        out.put("data", ((JSONObject) o).getJSONArray("eids"));
                        return out.toJSONString();
                    }
                }
                out.put("code", 1);
                out.put("message", "无此电梯");
                return out.toJSONString();
            case "step/parameter":
                out.put("data", step.getJSONObject("parameters").getJSONObject(in.getString("liftId")));
                if (out.get("data") == null) {
                    out.put("code", 1);
                    out.put("message", "无此电梯的参数表");
                }
                return out.toJSONString();
            case "step/activation/code":
            case "step/certificate/save":
            case "ec/defaultDecry":
            case "ec/decryVerify":
            case "ec/defaultDecrypt":
                out.put("code", 403);
                out.put("status", 403);
                out.put("message", "未获授权：本服务器不签发激活码，不做部件认证");
                return out.toJSONString();
            default:
                return null;
        }
    }

    private static String param(JSONObject in) {
        JSONObject out = new JSONObject(true);
        boolean y15 = false;
        for (Object row : data.getJSONObject("tables").getJSONArray("mfgsepc")) {
            y15 |= in.getString("mfg") != null && in.getString("mfg").equals(((JSONObject) row).getString("mfg_no"))
                    && "Y15".equals(((JSONObject) row).getString("spec1"));
        }
        JSONObject lists = data.getJSONObject("params").getJSONObject(in.getString("func"));
        String content = !y15 || lists == null ? null
                : lists.getString(lists.containsKey(in.getString("remark")) ? in.getString("remark") : "*");
        out.put("code", content == null ? -2 : 0);
        out.put("message", !y15 ? "作番错误" : content == null ? "无此参数" : "");
        out.put("msg_content", content);
        return out.toJSONString();
    }

    private static String upload(JSONObject in, String key) throws Exception {
        JSONObject sent = JSON.parseObject(aes(Cipher.DECRYPT_MODE, in.getString("data"), key));
        if (data.getJSONObject("accounts").getString(sent.getString("user")) == null) {
            return "{\"code\":1001,\"message\":\"账号不存在\"}";
        }
        JSONArray confirmed = new JSONArray();
        for (Map.Entry<String, Object> table : sent.getJSONObject("content").entrySet()) {
            for (Object o : (JSONArray) table.getValue()) {
                JSONObject row = (JSONObject) o;
                String unit = row.containsKey("mfg_no") ? row.getString("mfg_no")
                        : row.containsKey("mfg") ? row.getString("mfg") : row.getString("identity");
                boolean stored = unit != null && !unit.isEmpty();
                if (stored) {
                    uploads.computeIfAbsent(table.getKey(), t -> new ArrayList<>()).add(row);
                }
                JSONObject r = new JSONObject(true);
                r.put("r", stored ? "1" : "0");
                r.put("id", row.getString("id"));
                r.put("key", table.getKey());
                confirmed.add(r);
            }
        }
        return "{\"code\":0,\"message\":\"\",\"data\":\"" + aes(Cipher.ENCRYPT_MODE, confirmed.toJSONString(), key) + "\"}";
    }

    private static String aes(int mode, String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(data.getString("app_key").getBytes(StandardCharsets.UTF_8)));
        if (mode == Cipher.DECRYPT_MODE) {
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        }
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String passwordDes(String password) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                Arrays.copyOf(data.getString("app_id").getBytes(StandardCharsets.UTF_8), 8), "DES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(password.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
