// Stand-in for the Telegram Bot API, for tests and the local start.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imitates the Telegram Bot API over local HTTP for one fixed token, unlike the real service in
 * these ways: getUpdates ignores offset and returns every update written so far, where Telegram
 * drops confirmed ones. sendMessage reads only a form body, where Telegram also takes query
 * strings and JSON. Any non-empty chat_id is accepted, with no "chat not found" error and no
 * 4096-character text limit. The returned message has no date and gives the chat id as a string.
 */
public final class TelegramStandIn {
    public static final String TOKEN = "123456:CAMPER-TEST"; // the one valid bot token

    private final HttpServer server;
    private final List<String> sent = new ArrayList<>();
    private final JSONArray updates = new JSONArray();
    private int messageId = 0;

    private TelegramStandIn(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1 with a free port. */
    public static TelegramStandIn start() throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        TelegramStandIn standIn = new TelegramStandIn(HttpServer.create(address, 0));
        standIn.server.start();
        return standIn;
    }

    public String apiBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A chat writes a message to the bot; getUpdates returns it. */
    public synchronized void chatWrites(long chatId, String text) {
        try {
            JSONObject message = new JSONObject().put("message_id", ++messageId)
                    .put("date", System.currentTimeMillis() / 1000)
                    .put("chat", new JSONObject().put("id", chatId).put("type", "private"))
                    .put("text", text);
            updates.put(new JSONObject().put("update_id", updates.length() + 1).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each accepted sendMessage as "<chat_id>: <text>", in order. */
    public synchronized List<String> sent() {
        return new ArrayList<>(sent);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String prefix = "/bot" + TOKEN + "/";
        try {
            if (!path.startsWith(prefix)) {
                reply(ex, 401, error(401, "Unauthorized"));
            } else if (path.equals(prefix + "sendMessage")) {
                sendMessage(ex, params(ex));
            } else if (path.equals(prefix + "getUpdates")) {
                synchronized (this) {
                    reply(ex, 200, new JSONObject().put("ok", true).put("result", updates));
                }
            } else {
                reply(ex, 404, error(404, "Not Found"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendMessage(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
        String chatId = p.get("chat_id");
        String text = p.get("text");
        if (chatId == null || chatId.isEmpty()) {
            reply(ex, 400, error(400, "Bad Request: chat_id is empty"));
        } else if (text == null || text.isEmpty()) {
            reply(ex, 400, error(400, "Bad Request: message text is empty"));
        } else {
            int id;
            synchronized (this) {
                id = ++messageId;
                sent.add(chatId + ": " + text);
            }
            System.out.println("[Telegram] to " + chatId + ": " + text);
            JSONObject result = new JSONObject().put("message_id", id)
                    .put("chat", new JSONObject().put("id", chatId)).put("text", text);
            reply(ex, 200, new JSONObject().put("ok", true).put("result", result));
        }
    }

    // The app posts its parameters as a form.
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void form(String s, Map<String, String> into) {
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String error(int code, String description) throws JSONException {
        return new JSONObject().put("ok", false).put("error_code", code).put("description", description).toString();
    }

    private static void reply(HttpExchange ex, int status, Object json) throws IOException {
        UpdateServerStandIn.send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
