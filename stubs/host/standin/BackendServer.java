// Stand-in for the app's backend servers (on 127.0.0.1): one HTTP server, one handler per area of
// the backend, each computing its answer from the request and its own data under stubs/data.
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BackendServer {

    /** The port that the app's server settings (string resources, GMU configs) name. */
    public static final int PORT = 18321;

    private static HttpServer server;

    private BackendServer() {
    }

    /** The handlers by path prefix; each area of the backend adds its own here. */
    private static Map<String, HttpHandler> routes() {
        Map<String, HttpHandler> routes = new LinkedHashMap<>();
        routes.put(LogServerHandler.PATH, new LogServerHandler());
        routes.putAll(GmCaHandler.routes());
        GmCaHandler.SERVICES.putAll(GmSignHandler.services());
        routes.put("/app/", new StartHandler());
        routes.put(FundJsonHandler.PATH, new FundJsonHandler());
        routes.put(UpdateFilesHandler.PATH, new UpdateFilesHandler());
        return routes;
    }

    /**
     * The servers started in this JVM. Each Robolectric sandbox loads its own copy of these classes,
     * so the list is kept where all of them see it.
     */
    @SuppressWarnings("unchecked")
    static List<HttpServer> running() {
        return (List<HttpServer>) System.getProperties().computeIfAbsent("standin.servers", k -> new ArrayList<HttpServer>());
    }

    /**
     * Starts the server once per sandbox; later calls return at once while it runs. A server that
     * another sandbox started is stopped first, so that the handlers answering are this sandbox's.
     */
    public static synchronized void start() throws IOException {
        if (server != null && running().contains(server)) {
            return;
        }
        synchronized (running()) {
            for (HttpServer other : running()) {
                other.stop(0);
            }
            running().clear();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        running().add(server);
        for (Map.Entry<String, HttpHandler> route : routes().entrySet()) {
            server.createContext(route.getKey(), route.getValue());
        }
        server.start();
        GmTlsServer.start(routes());
    }

    /** A file of the stand-in's own data, under stubs/data. */
    public static File dataFile(String name) {
        File dir = new File("stubs/data");
        if (!dir.isDirectory()) {
            dir = new File(System.getProperty("user.dir"), "stubs/data");
        }
        return new File(dir, name);
    }
}
