// Stand-in for the log server (datagathering: token, log-pull tasks, log upload), part of the one
// backend stand-in. Apps are registered in stubs/data/log/apps.json; tokens, tasks and uploads are
// kept in memory, uploaded zips under target/log-server/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LogServerHandler implements HttpHandler {

    public static final String PATH = "/ltapp/datagathering/v/";

    private static final long TOKEN_LIFETIME = 24 * 3600 * 1000L;

    /** A log-pull task: the time range of one device's logs that the server wants. */
    public static final class Task {
        public final long id;
        public final String deviceId;
        public final long startTime;
        public final long endTime;
        public final String description;
        /** Asked for by the server's operators (get_log_task hands these out), not created by the app. */
        public final boolean pulled;
        /** The names of the uploaded zip's entries; null until the device has uploaded. */
        public List<String> uploadedEntries;
        public File uploadedZip;

        Task(long id, String deviceId, long startTime, long endTime, String description, boolean pulled) {
            this.id = id;
            this.deviceId = deviceId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.description = description;
            this.pulled = pulled;
        }
    }

    private static final Map<String, Long> tokenExpiry = new HashMap<>();
    private static final Map<Long, Task> tasks = new HashMap<>();
    private static long lastTaskId = 1000;

    /** Stores a task for a device, as the server's operators do; the device fetches it with get_log_task. */
    public static Task addTask(String deviceId, long startTime, long endTime, String description) {
        return storeTask(deviceId, startTime, endTime, description, true);
    }

    /** The device's tasks, oldest first. */
    public static synchronized List<Task> tasksOf(String deviceId) {
        List<Task> list = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (task.deviceId.equals(deviceId)) {
                list.add(task);
            }
        }
        list.sort((a, b) -> Long.compare(a.id, b.id));
        return list;
    }

    private static synchronized Task storeTask(String deviceId, long startTime, long endTime, String description, boolean pulled) {
        Task task = new Task(++lastTaskId, deviceId, startTime, endTime, description, pulled);
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.equals("token/apply")) {
                reply(exchange, 200, applyToken(exchange, query, new JSONObject(new String(body, StandardCharsets.UTF_8))));
            } else if (!tokenValid(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, path.equals("logpull/upload_log") ? 401 : 200, answer(40100, "token无效", null));
            } else if (path.equals("logpull/get_log_task")) {
                reply(exchange, 200, pendingTasks(new JSONObject(new String(body, StandardCharsets.UTF_8))));
            } else if (path.equals("logpull/create_task")) {
                reply(exchange, 200, createTask(new JSONObject(new String(body, StandardCharsets.UTF_8))));
            } else if (path.equals("logpull/upload_log")) {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                JSONObject answer = upload(query, contentType, body);
                reply(exchange, answer.getInt("err_no") == 0 ? 200 : 400, answer);
            } else {
                reply(exchange, 404, answer(40400, "no such api: " + path, null));
            }
        } catch (JSONException e) {
            reply(exchange, 200, answer(40000, "bad request: " + e.getMessage(), null));
        }
    }

    /** Decrypts secretData with the registered app's secret (IV: the app key's first 16 bytes); it must match the body. */
    private static JSONObject applyToken(HttpExchange exchange, Map<String, String> query, JSONObject body) throws JSONException {
        JSONObject app = registeredApp(query.get("app_key"));
        if (app == null) {
            return answer(40001, "unknown app_key", null);
        }
        JSONObject secret;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] appKey = app.getString("app_key").getBytes(StandardCharsets.UTF_8);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(app.getString("app_secret").getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(Arrays.copyOf(appKey, 16)));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("secretData")));
            secret = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return answer(40002, "secretData invalid", null);
        }
        String grantType = body.optString("grant_type");
        if (!secret.toString().equals(body.toString())
                || !app.getString("package_name").equals(body.optString("package_name"))
                || !(grantType.equals("access_token") || grantType.equals("refresh_token"))) {
            return answer(40003, "secretData does not match the request", null);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (LogServerHandler.class) {
            tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_LIFETIME);
        }
        return answer(0, "", token);
    }

    private static synchronized boolean tokenValid(String authorization) {
        if (authorization == null || !authorization.startsWith("sign ")) {
            return false;
        }
        Long expiry = tokenExpiry.get(authorization.substring(5));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private static synchronized JSONObject pendingTasks(JSONObject body) throws JSONException {
        String device = body.optString("device_id", body.optString("did"));
        JSONArray list = new JSONArray();
        for (Task task : tasks.values()) {
            if (task.pulled && task.uploadedEntries == null && task.deviceId.equals(device)) {
                list.put(describe(task));
            }
        }
        return answer(0, "", list);
    }

    private static JSONObject createTask(JSONObject body) throws JSONException {
        String device = body.optString("device_id", body.optString("did"));
        long start = body.getLong("start_time");
        long end = body.getLong("end_time");
        if (device.isEmpty() || start > end) {
            return answer(40004, "device or time range invalid", null);
        }
        return answer(0, "", new JSONArray().put(describe(storeTask(device, start, end, body.optString("description"), false))));
    }

    /** Stores the multipart field's zip and records its entries on the task. */
    private static JSONObject upload(Map<String, String> query, String contentType, byte[] body) throws JSONException {
        Task task;
        try {
            synchronized (LogServerHandler.class) {
                task = tasks.get(Long.parseLong(query.get("task_id")));
            }
        } catch (NumberFormatException e) {
            task = null;
        }
        if (task == null || contentType == null || !contentType.contains("boundary=")) {
            return answer(40005, "no such task or no file", null);
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4;
        int end = text.lastIndexOf("\r\n--" + boundary + "--");
        if (start < 4 || end < start) {
            return answer(40006, "multipart field file missing", null);
        }
        byte[] zip = Arrays.copyOfRange(body, start, end);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
            File dir = new File(System.getProperty("user.dir"), "target/log-server");
            dir.mkdirs();
            File file = new File(dir, task.id + ".zip");
            Files.write(file.toPath(), zip);
            synchronized (LogServerHandler.class) {
                task.uploadedZip = file;
                task.uploadedEntries = entries;
            }
        } catch (IOException e) {
            return answer(40007, "zip unreadable: " + e.getMessage(), null);
        }
        return answer(0, "", new JSONObject().put("task_id", task.id).put("files", entries.size()));
    }

    private static JSONObject describe(Task task) throws JSONException {
        return new JSONObject().put("task_id", task.id).put("category", 0)
                .put("start_time", task.startTime).put("end_time", task.endTime);
    }

    private static JSONObject registeredApp(String appKey) throws JSONException {
        try {
            JSONArray apps = new JSONArray(new String(Files.readAllBytes(BackendServer.dataFile("log/apps.json").toPath()),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < apps.length(); i++) {
                if (apps.getJSONObject(i).getString("app_key").equals(appKey)) {
                    return apps.getJSONObject(i);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static JSONObject answer(int errNo, String errInfo, Object data) {
        try {
            return new JSONObject().put("err_no", errNo).put("err_info", errInfo).put("data", data == null ? "" : data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
