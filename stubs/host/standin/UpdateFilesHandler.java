// Stand-in for the app's update file server (path /app/files/): serves the APK and the H5 package
// that the version data names (stubs/data/start/), whole or, for a "Range: bytes=N-" request, from
// byte N on (206). It keeps the Range of the last request so that tests can see a resumed download.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class UpdateFilesHandler implements HttpHandler {
    public static final String PATH = "/app/files/";

    /** The Range header of the last request, null when it had none. */
    public static volatile String lastRange;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = BackendServer.dataFile("start/" + new File(exchange.getRequestURI().getPath()).getName());
        String range = exchange.getRequestHeaders().getFirst("Range");
        lastRange = range;
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        int status = 200;
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= body.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            body = Arrays.copyOfRange(body, from, body.length);
            status = 206;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
