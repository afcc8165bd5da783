// Stand-in for the app's start servers (path /app/): the maintenance notice, the start-page slides
// and their images, and the version info. Each answer is computed from the request (appno, merId,
// mode, the client's versions, the time) and the data file stubs/data/start.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class StartHandler implements HttpHandler {

    /** The data file; a test may point it at data of its own. */
    public static File data = BackendServer.dataFile("start.json");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/app/";
            if (path.startsWith("/app/images/")) {
                File file = BackendServer.dataFile("start/" + new File(path).getName());
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            JSONObject app = app(query);
            JSONObject answer;
            if (path.equals("/app/shutdownMaintain")) {
                answer = maintain(app == null ? new JSONObject() : app.optJSONObject("maintain"));
            } else if (path.equals("/app/dynamicStartPage")) {
                answer = startPage(app == null ? null : app.optJSONObject("startPage"), query.get("version"), base);
            } else if (path.equals("/app/versionInfo")) {
                answer = versionInfo(app == null ? new JSONObject() : app.optJSONObject("version"), query.get("version"), base);
            } else {
                send(exchange, 404, new byte[0]);
                return;
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The data's entry for the request's appno, merId and mode, or null. */
    private static JSONObject app(Map<String, String> query) throws Exception {
        JSONArray apps = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.optString("appno").equals(query.get("appno")) && app.optString("merId").equals(query.get("merId"))
                    && app.optString("mode").equals(query.get("mode"))) {
                return app;
            }
        }
        return null;
    }

    /** The notice is on while now lies in its window [from, to); the switches come as configured. */
    private static JSONObject maintain(JSONObject config) throws Exception {
        LocalDateTime now = LocalDateTime.now();
        boolean on = config.has("from") && !now.isBefore(LocalDateTime.parse(config.getString("from")))
                && now.isBefore(LocalDateTime.parse(config.getString("to")));
        JSONObject answer = new JSONObject().put("enable", on).put("shutdown", on && config.optBoolean("shutdown"))
                .put("title", config.optString("title")).put("content", config.optString("content"));
        answer.put("domesticCipher", new JSONObject().put("enabled", config.optBoolean("domesticCipher", true)));
        answer.put("lament", new JSONObject().put("enabled", config.optBoolean("lament")));
        return answer;
    }

    /** The slides meant for the client's resource version (each slide's minVersion at most it). */
    private static JSONObject startPage(JSONObject config, String version, String base) throws Exception {
        JSONArray slides = new JSONArray();
        JSONArray all = config == null ? new JSONArray() : config.optJSONArray("slides");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject slide = all.optJSONObject(i);
            if (compare(slide.optString("minVersion", "0"), version) <= 0) {
                slides.put(new JSONObject().put("img_filename", base + "images/" + slide.optString("image"))
                        .put("link", slide.optString("link")).put("showTime", slide.optString("showTime", "1")));
            }
        }
        JSONObject answer = new JSONObject().put("successful", slides.length() > 0);
        if (slides.length() > 0) {
            answer.put("configDatas", new JSONObject().put("timeout", config.optString("timeout", "3"))
                    .put("autoplay", config.optString("autoplay", "false")).put("data", slides));
        }
        return answer;
    }

    /** The latest versions; force when the client's version is below minVersion; checksums of the files. */
    private static JSONObject versionInfo(JSONObject config, String clientVersion, String base) throws Exception {
        File apk = BackendServer.dataFile("start/" + config.optString("apk", "-"));
        File h5 = BackendServer.dataFile("start/" + config.optString("h5zip", "-"));
        String version = config.optString("latest");
        return new JSONObject().put("version", version)
                .put("force", compare(clientVersion, config.optString("minVersion", "0")) < 0)
                .put("appUrl", config.has("apk") ? base + "files/" + config.getString("apk") : "")
                .put("updateMessage", config.optString("updateMessage"))
                .put("androidchecksum", sha256(version + ":" + (apk.isFile() ? crc(apk) : "")))
                .put("androidPackageCrc32", apk.isFile() ? crc(apk) : "")
                .put("resourceVersion", config.optString("resourceVersion"))
                .put("lastForceResourceVersion", config.optString("lastForceResourceVersion"))
                .put("h5url", config.has("h5zip") ? base + "files/" + config.getString("h5zip") : "")
                .put("h5UpdateMessage", config.optString("h5UpdateMessage"))
                .put("isPrompt", config.optString("isPrompt", "1"))
                .put("androidUpdateH5PackageCrc32", h5.isFile() ? crc(h5) : "");
    }

    private static String crc(File file) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return Long.toHexString(crc.getValue());
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Compares dotted versions part by part as numbers. */
    static int compare(String a, String b) {
        String[] x = a == null || a.isEmpty() ? new String[0] : a.split("\\.");
        String[] y = b == null || b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0;
            long q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
