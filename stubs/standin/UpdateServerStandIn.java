// Stand-in for the OTA update server, for tests and the local start.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class UpdateServerStandIn {
    public static final File FOLDER = new File("stubs/standin/update"); // relative to the project root

    private final HttpServer server;
    private final File folder;
    private final Map<String, Integer> requests = new HashMap<>();

    private UpdateServerStandIn(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
        server.createContext("/", this::handle);
    }

    /** Serves the files of the folder on 127.0.0.1 with a free port. */
    public static UpdateServerStandIn start(File folder) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        UpdateServerStandIn standIn = new UpdateServerStandIn(HttpServer.create(address, 0), folder);
        standIn.server.start();
        return standIn;
    }

    public String url(String fileName) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + fileName;
    }

    /** How many GETs the file got, found or not. */
    public synchronized int requests(String fileName) {
        return requests.getOrDefault(fileName, 0);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(1);
        if (!"GET".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        System.out.println("[Update] GET " + path);
        synchronized (this) {
            requests.merge(name, 1, Integer::sum);
        }
        // Only plain files right in the folder: no subfolders, no "..".
        File file = new File(folder, name);
        boolean plain = !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.equals("..");
        if (plain && file.isFile()) {
            send(ex, 200, contentType(name), Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers with the bytes; the other stand-ins answer through this too. */
    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length); // sets Content-Length
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json";
        }
        return name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }
}
