// Stand-in for a Home Assistant server, for tests and the local start: serves a small
// REST API (GET /api/states, POST /api/services/<domain>/<service>) from an entity table
// loaded from ha-entities.json, on 127.0.0.1 and a free port. State lives in memory only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomeAssistantStandIn {
    public static final String TOKEN = "camper-test-token";
    public static final File ENTITIES = new File("stubs/standin/ha-entities.json");

    private static final Set<String> SWITCHABLE = Set.of(
            "light", "switch", "fan", "input_boolean", "automation", "siren", "humidifier");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx");

    private final Map<String, JSONObject> table = new LinkedHashMap<>();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    /** Thrown for anything HA would answer with 400. */
    private static final class BadRequest extends Exception {
        BadRequest(String message) { super(message); }
    }

    private HomeAssistantStandIn(File entitiesJson) throws IOException {
        try {
            JSONArray list = new JSONArray(Files.readString(entitiesJson.toPath(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject e = list.getJSONObject(i);
                if (!e.has("attributes")) e.put("attributes", new JSONObject());
                if (!e.has("last_changed")) e.put("last_changed", now());
                if (!e.has("last_updated")) e.put("last_updated", e.getString("last_changed"));
                table.put(e.getString("entity_id"), e);
            }
        } catch (JSONException e) {
            throw new IOException("bad entity file " + entitiesJson + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Loads the table and listens on 127.0.0.1, on a free port. */
    public static HomeAssistantStandIn start(File entitiesJson) throws IOException {
        HomeAssistantStandIn ha = new HomeAssistantStandIn(entitiesJson);
        ha.server.start();
        return ha;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A copy of the current state object, or null if absent. */
    public JSONObject entity(String entityId) {
        synchronized (table) {
            JSONObject e = table.get(entityId);
            return e == null ? null : copy(e);
        }
    }

    /** Received service calls, each "domain.service {json body}", in order. */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (!("Bearer " + TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, message("Invalid authentication"));
            } else if (path.equals("/api/states") && method.equals("GET")) {
                JSONArray all = new JSONArray();
                synchronized (table) {
                    for (JSONObject e : table.values()) all.put(copy(e));
                }
                send(ex, 200, all.toString());
            } else if (path.matches("/api/services/[^/]+/[^/]+") && method.equals("POST")) {
                String[] p = path.split("/");
                String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                try {
                    send(ex, 200, call(p[3], p[4], raw).toString());
                } catch (BadRequest e) {
                    send(ex, 400, message(e.getMessage()));
                }
            } else {
                // Only GET /api/states and POST /api/services/<domain>/<service> are served here;
                // other Home Assistant REST endpoints, such as GET /api/ or GET
                // /api/states/<entity_id>, get a 404 from this stub.
                send(ex, 404, message("Not found: " + method + " " + path));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, message(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private JSONArray call(String domain, String service, String raw) throws BadRequest {
        System.out.println("[HA] " + domain + "." + service + " " + raw);
        JSONObject body;
        try {
            body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (JSONException e) {
            calls.add(domain + "." + service + " " + raw);
            throw new BadRequest("Invalid JSON");
        }
        calls.add(domain + "." + service + " " + body);
        // Only a single entity_id string is honoured. Home Assistant also accepts a list of ids,
        // but this stub turns a list into its string form, finds no such entity and answers 400. A
        // call without entity_id gets 400 here as well.
        String id = body.optString("entity_id", "");
        JSONArray changed = new JSONArray();
        synchronized (table) {
            JSONObject e = table.get(id);
            if (e == null) throw new BadRequest("Unknown entity: " + id);
            String before = e.optString("state") + e.optJSONObject("attributes");
            try {
                apply(domain, service, e, body);
                if (!before.equals(e.optString("state") + e.optJSONObject("attributes"))) {
                    e.put("last_updated", now());
                    changed.put(copy(e));
                }
            } catch (JSONException x) {
                throw new BadRequest("Bad service data: " + x.getMessage());
            }
        }
        return changed;
    }

    /** Applies one service to one entity; wrong domain or unknown service is a BadRequest. */
    private static void apply(String domain, String service, JSONObject e, JSONObject body)
            throws BadRequest, JSONException {
        String id = e.optString("entity_id");
        String d = id.substring(0, id.indexOf('.'));
        String state = e.optString("state");
        JSONObject attrs = e.optJSONObject("attributes");
        if (!domain.equals(d) && !domain.equals("homeassistant")) {
            throw new BadRequest("Service " + domain + "." + service + " does not apply to " + id);
        }
        switch (d + "." + service) {
            case "cover.toggle" -> setState(e, state.equals("open") ? "closed" : "open");
            case "cover.open_cover", "cover.turn_on" -> setState(e, "open");
            case "cover.close_cover", "cover.turn_off" -> setState(e, "closed");
            case "lock.toggle" -> setState(e, state.equals("locked") ? "unlocked" : "locked");
            case "lock.lock" -> setState(e, "locked");
            case "lock.unlock" -> setState(e, "unlocked");
            case "media_player.media_play_pause" -> setState(e, state.equals("playing") ? "paused" : "playing");
            case "button.press", "input_button.press", "scene.turn_on" -> setState(e, now());
            case "script.turn_on" -> attrs.put("last_triggered", now());
            case "select.select_option", "input_select.select_option" -> {
                String option = body.getString("option");
                if (!contains(attrs.getJSONArray("options"), option)) {
                    throw new BadRequest("Invalid option: " + option);
                }
                setState(e, option);
            }
            case "number.set_value", "input_number.set_value" -> {
                double v = body.getDouble("value");
                if (v < attrs.optDouble("min", v) || v > attrs.optDouble("max", v)) {
                    throw new BadRequest("Value " + v + " out of range");
                }
                setState(e, v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v));
            }
            case "climate.set_temperature" -> {
                double t = body.getDouble("temperature");
                if (t < attrs.optDouble("min_temp", t) || t > attrs.optDouble("max_temp", t)) {
                    throw new BadRequest("Temperature " + t + " out of range");
                }
                attrs.put("temperature", t);
            }
            case "climate.set_hvac_mode" -> {
                String mode = body.getString("hvac_mode");
                if (!contains(attrs.getJSONArray("hvac_modes"), mode)) {
                    throw new BadRequest("Invalid hvac_mode: " + mode);
                }
                setState(e, mode);
            }
            case "vacuum.start" -> setState(e, "cleaning");
            case "vacuum.return_to_base" -> setState(e, "returning");
            default -> {
                switch (SWITCHABLE.contains(d) ? service : "") {
                    case "toggle" -> setState(e, state.equals("on") ? "off" : "on");
                    case "turn_off" -> setState(e, "off");
                    case "turn_on" -> {
                        setState(e, "on");
                        if (d.equals("light") && dimmable(attrs)) {
                            if (body.has("brightness_pct")) {
                                attrs.put("brightness", Math.round(body.getDouble("brightness_pct") * 255 / 100));
                            }
                            if (attrs.optInt("brightness", 1) == 0) setState(e, "off");
                        }
                    }
                    default -> throw new BadRequest("Unknown service " + domain + "." + service + " for " + id);
                }
            }
        }
    }

    private static boolean dimmable(JSONObject attrs) {
        JSONArray modes = attrs.optJSONArray("supported_color_modes");
        return modes != null && !(modes.length() == 1 && "onoff".equals(modes.optString(0)));
    }

    private static boolean contains(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.optString(i))) return true;
        }
        return false;
    }

    private static void setState(JSONObject e, String state) throws JSONException {
        if (!state.equals(e.optString("state"))) e.put("last_changed", now());
        e.put("state", state);
    }

    private static JSONObject copy(JSONObject e) {
        try {
            return new JSONObject(e.toString());
        } catch (JSONException x) {
            throw new IllegalStateException(x);
        }
    }

    private static String message(String text) {
        return "{\"message\":" + JSONObject.quote(text) + "}";
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        UpdateServerStandIn.send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
