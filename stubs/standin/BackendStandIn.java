// Stand-in for the app's local AI travel backend on 127.0.0.1:8790, for tests and the local start.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {
    public static final int PORT = 8790; // the app hard-codes this address

    private final HttpServer server;
    private final List<String> models;
    private final long monthTokens;

    private BackendStandIn(HttpServer server, List<String> models, long monthTokens) {
        this.server = server;
        this.models = new ArrayList<>(models);
        this.monthTokens = monthTokens;
        server.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1:8790; fails with a BindException if the port is taken. */
    public static BackendStandIn start(List<String> models, long monthTokens) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT);
        BackendStandIn standIn = new BackendStandIn(HttpServer.create(address, 0), models, monthTokens);
        standIn.server.start();
        return standIn;
    }

    /** Stops at once, so the port is free again for the next start. */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean get = "GET".equals(ex.getRequestMethod());
        try {
            if (get && path.equals("/v1/models")) {
                reply(ex, 200, new JSONObject().put("models", new JSONArray(models)).toString());
            } else if (get && path.equals("/v1/health")) {
                reply(ex, 200, new JSONObject().put("ok", true).put("month_tokens", monthTokens).toString());
            } else {
                reply(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (JSONException e) {
            reply(ex, 500, "{\"error\":\"internal\"}");
        }
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        UpdateServerStandIn.send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
