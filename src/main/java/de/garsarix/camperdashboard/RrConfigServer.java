/*
 * Runs a small blocking HTTP server that serves a settings page built from the "launcher"
 * SharedPreferences file and writes form submissions back to that file. It also exposes JSON
 * endpoints for outside notifications, Telegram test and chat-ID lookup, profile changes and a
 * health check. start() spawns a daemon thread running loop(), which binds the port and accepts
 * one connection at a time. Each connection goes to handle(), which parses the request line,
 * headers and body, dispatches by method and path prefix, answers through send(), and closes the
 * socket. The running flag and the server socket are the state shared between the caller's thread
 * and the server thread; stop() clears the flag and closes the socket to end the accept loop.
 */
package de.garsarix.camperdashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Browser-Konfiguration für ReiseRadar und Telegram. Der Server lauscht auf
 * 0.0.0.0:{port}.
 *
 * Routen:
 *   GET  /               Settings-Seite (HTML aus Prefs)
 *   POST /save           schreibt die Werte in SharedPreferences, ruft onSaved
 *   /notify              externe Meldung (Form oder Query) → JSON {ok}
 *   POST /tg/test        sendet Telegram-Testnachricht → JSON {ok}
 *   /tg/config           Telegram-Einstellungen (nur Loopback + Secret) → JSON
 *   POST /tg/detect      holt die eigene Chat-ID → JSON {ok,chat_id}
 *   POST /profile/...    switch, new, rename, delete → JSON {ok}
 *   /health              JSON {ok}
 */
public class RrConfigServer {

    private static final String TAG = "RrConfigServer";

    /** Geteiltes Secret für /tg/config. */
    static final String TG_SHARED_KEY = "cockpit-tg-bridge-7f3a";

    /** Größter angenommener Request-Body; die Formulare der Seite haben wenige KB. */
    private static final int MAX_BODY = 1 << 20;

    /**
     * Callback run on the server thread after a /save has queued its preference writes; any
     * exception it throws is swallowed, so the response page is still sent.
     */
    public interface OnSaved { void run(); }

    private final Context ctx;
    private final int port;
    private final OnSaved onSaved;
    /**
     * Written by start()/stop() on the caller's thread and read by loop() on the server thread,
     * hence volatile; loop() also uses it to tell a close caused by stop() apart from an ordinary
     * accept failure.
     */
    private volatile boolean running = false;
    /**
     * Created and bound inside loop() on the server thread; stop() closes it from outside so that
     * the blocking accept() throws and the loop can see the cleared flag.
     */
    private ServerSocket server;
    /**
     * Marked as a daemon below, so an open listener does not by itself keep the process alive.
     */
    private Thread thread;

    public RrConfigServer(Context ctx, int port, OnSaved onSaved) {
        // Only the application context is kept, so the server's reference is tied to the process
        // rather than to the lifetime of whatever Activity or Service was passed in.
        this.ctx = ctx.getApplicationContext();
        this.port = port;
        this.onSaved = onSaved;
    }

    public void start() {
        // A second start() while running returns at once; the flag is set before the thread starts
        // so the while condition in loop() already sees true.
        if (running) return;
        running = true;
        thread = new Thread(this::loop, "RrConfigServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        // The flag is cleared before the close: the close makes accept() throw, and loop() then
        // finds running false and returns instead of retrying.
        running = false;
        try { if (server != null) server.close(); } catch (Exception ignored) {}
    }

    private SharedPreferences prefs() {
        // Every read and write in this class goes through this one private preferences file;
        // Android returns the same cached instance for a given name within the process, so the
        // repeated lookups are cheap.
        return ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }
    private String getStringPref(String key, String def) {
        // getString throws ClassCastException when the key holds another type; that case, like any
        // other failure, falls back to def.
        try { return prefs().getString(key, def); } catch (Exception e) { return def; }
    }
    private boolean getBooleanPref(String key, boolean def) {
        try { return prefs().getBoolean(key, def); } catch (Exception e) { return def; }
    }

    private void loop() {
        try {
            server = new ServerSocket();
            // Address reuse must be set before bind so a restarted server can take the port again
            // while old connections are still in TIME_WAIT.
            server.setReuseAddress(true);
            server.bind(new java.net.InetSocketAddress("0.0.0.0", port));
        } catch (Exception e) {
            Log.e(TAG, "listen failed", e);
            // If binding fails, for example because the port is taken, the error is logged and the
            // thread ends without retrying.
            return;
        }
        while (running) {
            final Socket s;
            // accept() blocks until a client connects; after stop() closes the socket it throws,
            // and the catch exits only when running is false, otherwise it simply waits for the
            // next client.
            try { s = server.accept(); }
            catch (Exception e) { if (!running) return; continue; }
            // handle() runs on this same thread, so requests are served strictly one after another
            // and a slow client holds back the next one for as long as its reads take.
            handle(s);
        }
    }

    private void handle(Socket s) {
        try {
            // Each blocking read on this socket waits at most 8000 ms; a SocketTimeoutException
            // lands in the catch below and produces a 500 response.
            s.setSoTimeout(8000);
            // One UTF-8 reader serves both the header lines and the form body, so the body is read
            // as characters, not bytes.
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String reqLine = r.readLine();
            if (reqLine == null) { s.close(); return; }
            // A request line such as "POST /save HTTP/1.1" gives method "POST" and path "/save";
            // the path keeps any query string, which is why the routes below match with
            // startsWith.
            String[] parts = reqLine.split(" ");
            String method = parts.length > 0 ? parts[0] : "GET";
            String path = parts.length > 1 ? parts[1] : "/";
            int contentLength = 0;
            String origin = null, host = null;
            String line;
            // Headers are read until the blank line that ends them or end of stream; only
            // Content-Length, Origin and Host are kept, names compare case-insensitively, and a
            // repeated header overwrites the earlier one.
            while ((line = r.readLine()) != null && line.length() > 0) {
                int idx = line.indexOf(':');
                if (idx > 0) {
                    String k = line.substring(0, idx).trim();
                    if (k.equalsIgnoreCase("Content-Length")) {
                        // A non-numeric Content-Length is ignored and leaves the length at 0, so
                        // the request is then handled with an empty body.
                        try { contentLength = Integer.parseInt(line.substring(idx + 1).trim()); }
                        catch (Exception ignored) {}
                    } else if (k.equalsIgnoreCase("Origin")) origin = line.substring(idx + 1).trim();
                    else if (k.equalsIgnoreCase("Host")) host = line.substring(idx + 1).trim();
                }
            }
            String body = "";
            // Bodies over MAX_BODY (1 << 20 = 1,048,576) are refused by throwing, which the catch
            // turns into a 500; zero or negative lengths skip the read and keep the empty body.
            if (contentLength > MAX_BODY) throw new java.io.IOException("body too large");
            if (contentLength > 0) {
                char[] buf = new char[contentLength];
                int total = 0;
                // read() may return fewer characters than requested, so the loop keeps asking for
                // the remainder; at end of stream it stops and keeps what has arrived.
                while (total < contentLength) {
                    int n = r.read(buf, total, contentLength - total);
                    if (n < 0) break;
                    total += n;
                }
                // Only the filled part of the buffer becomes the body, so a stream that ended
                // early yields a shorter body rather than trailing NUL characters.
                body = new String(buf, 0, total);
            }

            if ("POST".equals(method) && origin != null && !origin.equals("http://" + host)
                    && !path.startsWith("/notify")) {
                // Formulare fremder Seiten (Origin ≠ Host) ändern nichts; /notify bleibt für externe Quellen.
                send(s, 403, "application/json; charset=utf-8", "{\"ok\":false}");
            } else if ("POST".equals(method) && path.startsWith("/save")) {
                // The form values are written first and onSaved runs afterwards; apply() updates
                // the in-memory preferences at once, so the page rendered below already shows the
                // new values and the success banner.
                Map<String, String> f = parseForm(body);
                applyForm(f);
                if (onSaved != null) {
                    try { onSaved.run(); } catch (Exception ignored) {}
                }
                send(s, 200, "text/html; charset=utf-8", page(/*saved*/true));
            } else if (path.startsWith("/notify")) {
                // Externe Quellen schicken Meldungen an /notify (POST-Form oder GET-Query).
                // Felder: text, title, source, token (geteiltes Secret).
                Map<String, String> f = new HashMap<>();
                // /notify accepts any method; query parameters go in first and body fields second,
                // so a key present in both takes the body's value.
                int qi = path.indexOf('?');
                if (qi >= 0) f.putAll(parseForm(path.substring(qi + 1)));
                f.putAll(parseForm(body));
                // The token check runs only when a non-blank notify token is stored; otherwise
                // requests are accepted without one. A mismatch returns 401 before anything is
                // forwarded.
                String expected = getStringPref("tg_notify_token", "");
                if (expected.length() > 0 && !expected.equals(f.get("token"))) {
                    send(s, 401, "application/json; charset=utf-8",
                            "{\"ok\":false,\"error\":\"token\"}");
                } else {
                    // Missing text or title become empty strings and a missing or empty source
                    // becomes "Hinweis"; Notifier is called only if text or title has content, yet
                    // the reply is {"ok":true} in both cases.
                    String text = f.get("text") != null ? f.get("text") : "";
                    String title = f.get("title") != null ? f.get("title") : "";
                    String src = f.get("source");
                    if (src == null || src.length() == 0) src = "Hinweis";
                    if (text.length() > 0 || title.length() > 0) {
                        Notifier.get(ctx).notify(src, title, text);
                    }
                    send(s, 200, "application/json; charset=utf-8", "{\"ok\":true}");
                }
            } else if ("POST".equals(method) && path.startsWith("/tg/test")) {
                // The page's script posts the token and chat-ID fields as currently typed, so a
                // test can run before anything has been saved.
                Map<String, String> f = parseForm(body);
                String tok = f.get("token");
                String chat = f.get("chat_id");
                boolean ok = Notifier.get(ctx).sendTest(tok, chat);
                // Only after a successful test are the values stored; blank fields do not
                // overwrite stored ones, and the notifications switch is turned on in the same
                // edit.
                if (ok) {
                    // bei Erfolg direkt übernehmen + speichern
                    SharedPreferences.Editor e = prefs().edit();
                    if (tok != null && tok.trim().length() > 0) e.putString("tg_bot_token", tok.trim());
                    if (chat != null && chat.trim().length() > 0) e.putString("tg_chat_id", chat.trim());
                    e.putBoolean("tg_enabled", true);
                    e.apply();
                }
                // Concatenating the boolean yields the literal true or false, which is valid JSON.
                send(s, 200, "application/json; charset=utf-8",
                        "{\"ok\":" + ok + "}");
            } else if (path.startsWith("/tg/config")) {
                // Liefert die Telegram-Einstellungen als JSON, nur über Loopback
                // und mit geteiltem Secret.
                Map<String, String> q = new HashMap<>();
                // /tg/config answers any method, but only when the peer address is loopback and
                // the query parameter key equals TG_SHARED_KEY; failing either check gives 403.
                int qi = path.indexOf('?');
                if (qi >= 0) q.putAll(parseForm(path.substring(qi + 1)));
                boolean local = s.getInetAddress() != null && s.getInetAddress().isLoopbackAddress();
                if (!local || !TG_SHARED_KEY.equals(q.get("key"))) {
                    send(s, 403, "application/json; charset=utf-8", "{\"ok\":false}");
                } else {
                    // The JSON is assembled by hand; the stored token and chat ID go through
                    // jsonEsc so a backslash or double quote in them does not end the string
                    // early.
                    String js = "{\"ok\":true"
                            + ",\"enabled\":" + getBooleanPref("tg_enabled", false)
                            + ",\"dvr_events\":" + getBooleanPref("tg_dvr_events", true)
                            + ",\"token\":\"" + jsonEsc(getStringPref("tg_bot_token", "")) + "\""
                            + ",\"chat_id\":\"" + jsonEsc(getStringPref("tg_chat_id", "")) + "\""
                            + "}";
                    send(s, 200, "application/json; charset=utf-8", js);
                }
            } else if ("POST".equals(method) && path.startsWith("/tg/detect")) {
                // A chat ID that is found is stored immediately, without waiting for /save; when
                // none is found the reply is ok:false with an empty chat_id.
                Map<String, String> f = parseForm(body);
                String cid = Notifier.get(ctx).detectChatId(f.get("token"));
                if (cid != null) {
                    prefs().edit().putString("tg_chat_id", cid).apply();
                }
                send(s, 200, "application/json; charset=utf-8",
                        "{\"ok\":" + (cid != null) + ",\"chat_id\":\"" + (cid != null ? cid : "") + "\"}");
            } else if ("POST".equals(method) && path.startsWith("/profile/switch")) {
                Map<String, String> f = parseForm(body);
                // An index that is missing or not a number reaches RrProfiles as -1; the reply is
                // {"ok":true} whatever the profile call did, and the page's script reloads
                // afterwards.
                RrProfiles.switchTo(prefs(), parseIntOr(f.get("i"), -1));
                send(s, 200, "application/json; charset=utf-8", "{\"ok\":true}");
            } else if ("POST".equals(method) && path.startsWith("/profile/new")) {
                Map<String, String> f = parseForm(body);
                // The name is passed as sent and may be null when the field is absent.
                RrProfiles.create(prefs(), f.get("name"));
                send(s, 200, "application/json; charset=utf-8", "{\"ok\":true}");
            } else if ("POST".equals(method) && path.startsWith("/profile/rename")) {
                Map<String, String> f = parseForm(body);
                RrProfiles.rename(prefs(), parseIntOr(f.get("i"), -1), f.get("name"));
                send(s, 200, "application/json; charset=utf-8", "{\"ok\":true}");
            } else if ("POST".equals(method) && path.startsWith("/profile/delete")) {
                Map<String, String> f = parseForm(body);
                RrProfiles.delete(prefs(), parseIntOr(f.get("i"), -1));
                send(s, 200, "application/json; charset=utf-8", "{\"ok\":true}");
            } else if (path.startsWith("/health")) {
                // /health answers any method with no check, so it can serve as a plain
                // reachability probe.
                send(s, 200, "application/json; charset=utf-8", "{\"ok\":true}");
            } else if ("GET".equals(method) && (path.equals("/") || path.startsWith("/?"))) {
                // Only "/" and "/?..." render the page; saved=1 anywhere in the query shows the
                // banner, and any other GET path, such as "/favicon.ico", falls through to 404.
                send(s, 200, "text/html; charset=utf-8", page(path.contains("saved=1")));
            } else {
                send(s, 404, "text/plain; charset=utf-8", "not found");
            }
        } catch (Exception e) {
            // Timeouts, oversized bodies and any other failure end here; writing the 500 can
            // itself fail on a broken socket, which is ignored.
            try { send(s, 500, "text/plain; charset=utf-8", "error"); } catch (Exception ignored) {}
        } finally {
            // Every connection is closed after one response, which matches the Connection: close
            // header that send() writes.
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Splits on "&" and then at the first "=": "a=1&b&=x" gives a→"1", b→"" and ""→"x". Empty
     * pairs are skipped, a later duplicate key overwrites an earlier one, and a null input gives
     * an empty map. No value stored in the map is ever null.
     */
    private Map<String, String> parseForm(String body) {
        Map<String, String> out = new HashMap<>();
        if (body == null) return out;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i >= 0 ? pair.substring(0, i) : pair;
            String v = i >= 0 ? pair.substring(i + 1) : "";
            try {
                // URLDecoder turns "+" into a space and %xx sequences into characters; a malformed
                // escape throws, and the pair is then stored with whatever was decoded so far (a
                // decoded key with a raw value, or both raw).
                k = URLDecoder.decode(k, "UTF-8");
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception ignored) {}
            out.put(k, v);
        }
        return out;
    }

    /**
     * Checkbox names: browsers send a checked box as name=1 and leave an unchecked one out, so for
     * these keys absence in the form means false.
     */
    private static final java.util.Set<String> BOOL_KEYS = new java.util.HashSet<>();
    static {
        BOOL_KEYS.add("rr_local"); BOOL_KEYS.add("rr_dog");
        BOOL_KEYS.add("rr_auto"); BOOL_KEYS.add("rr_events_on");
        BOOL_KEYS.add("rr_enrich"); BOOL_KEYS.add("rr_wikivoyage");
        BOOL_KEYS.add("rr_ambient"); BOOL_KEYS.add("rr_ambient_night");
        BOOL_KEYS.add("tg_enabled"); BOOL_KEYS.add("tg_all");
        BOOL_KEYS.add("tg_src_reiseradar"); BOOL_KEYS.add("tg_dvr_events");
    }

    /**
     * Applies one /save in a single editor with three rules. Text and select keys are written,
     * trimmed, only when present, so a form lacking them keeps the old values. Every key in
     * BOOL_KEYS is written on each call, true if present and false if absent, so a submission
     * without them turns those switches off. rr_deep sets rr_deep_plan_model to a fixed model name
     * or to "", and secrets follow applySecret.
     */
    private void applyForm(Map<String, String> f) {
        SharedPreferences.Editor e = prefs().edit();
        // text/selects (Profil + Recherche + Backend + Telegram)
        for (String k : new String[]{"rr_adults", "rr_kids", "rr_interests", "rr_constraints",
                "rr_freetext", "rr_radius_km", "rr_quality", "rr_model", "rr_model_quality",
                "rr_web_model", "rr_places_provider", "rr_event_days", "rr_max_age_h",
                "rr_ambient_delay_s", "rr_ambient_count", "rr_ambient_interval_s",
                "rr_backend_url",
                "tg_chat_id", "tg_dedup_min", "tg_quiet_from", "tg_quiet_to"}) {
            // f.get(k) cannot be null here, because containsKey held and parseForm never stores
            // null values.
            if (f.containsKey(k)) e.putString(k, f.get(k).trim());
        }
        // Schalter (checkbox → present/absent)
        for (String k : BOOL_KEYS) e.putBoolean(k, f.containsKey(k));
        // "Deep plan" checkbox → setzt das OpenAI-Deep-Research-Modell fürs Deep-Planen
        if (f.containsKey("rr_deep")) e.putString("rr_deep_plan_model", "o4-mini-deep-research");
        else e.putString("rr_deep_plan_model", "");
        // Secrets (Keys etc.)
        applySecret(e, f, "rr_openai_key");
        // Each applySecret call is independent, so clearing one key leaves the others untouched;
        // within one key the _clear box wins over a value typed in the same submission.
        applySecret(e, f, "rr_fsq_key");
        applySecret(e, f, "rr_google_key");
        applySecret(e, f, "rr_ta_key");
        applySecret(e, f, "tg_bot_token");
        applySecret(e, f, "rr_backend_token");
        applySecret(e, f, "tg_notify_token");
        // App-Stummlisten (mute_pkgs = CSV; tg_mute:<pkg> je Haken)
        String pkgs = f.get("mute_pkgs");
        if (pkgs != null) {
            for (String p : pkgs.split(",")) {
                p = p.trim();
                if (p.length() == 0) continue;
                e.putBoolean("tg_mute:" + p, f.containsKey("tg_mute:" + p));
            }
        }
        // apply() updates memory immediately and writes to disk in the background, so the response
        // does not wait for the file write.
        e.apply();
    }

    /** Secret-Feld: <k>_clear → löschen; sonst nur überschreiben wenn Wert eingetragen. */
    private void applySecret(SharedPreferences.Editor e, Map<String, String> f, String k) {
        // A _clear box stores an empty secret and ignores any typed value; a blank or absent field
        // keeps the stored secret, which is why the page's password inputs start empty and show
        // only a placeholder.
        if (f.containsKey(k + "_clear")) { e.putString(k, ""); return; }
        String v = f.get(k);
        if (v != null && v.trim().length() > 0) e.putString(k, v.trim());
    }

    private String esc(String s) {
        if (s == null) return "";
        // "&" must be replaced first, otherwise the "&" inside the entities added afterwards would
        // be escaped again; the output can go into element text or double-quoted attributes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
    private String jsonEsc(String s) {
        if (s == null) return "";
        // The backslash is doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled in turn; other control characters pass through unchanged.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    private int parseIntOr(String s, int def) {
        // A null input throws inside the try and returns def, and surrounding spaces are trimmed
        // first, so " 3 " gives 3 and "x" gives def.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    /** Monats-Token-Verbrauch live vom lokalen Backend (/v1/health). null wenn nicht erreichbar. */
    private String rrBackendUsage() {
        java.net.HttpURLConnection c = null;
        try {
            // Queries the local backend on loopback port 8790; the short connect and read timeouts
            // (600 and 1200 ms) cap how long rendering the page can wait on it.
            java.net.URL u = new java.net.URL("http://127.0.0.1:8790/v1/health");
            c = (java.net.HttpURLConnection) u.openConnection();
            c.setConnectTimeout(600); c.setReadTimeout(1200);
            // A non-200 status, like any exception, returns null, and the page then leaves out the
            // usage line.
            if (c.getResponseCode() != 200) return null;
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    c.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            // Lines are joined without separators, which JSON parsing does not mind.
            String l; while ((l = br.readLine()) != null) b.append(l);
            br.close();
            // A missing month_tokens field yields "0" through optInt's default rather than null.
            return String.valueOf(new org.json.JSONObject(b.toString()).optInt("month_tokens", 0));
        } catch (Exception e) {
            return null;
        } finally { if (c != null) c.disconnect(); }
    }

    private String opt(String v, String label, String sel) {
        // The value and label are escaped; an option is marked selected only when its value equals
        // sel exactly, and a null sel selects nothing.
        return "<option value=\"" + esc(v) + "\"" + (v.equals(sel) ? " selected" : "")
                + ">" + esc(label) + "</option>";
    }

    /** Modell-Liste live vom lokalen Backend (/v1/models); feste Fallback-Liste,
     *  wenn das Backend nichts liefert. */
    private java.util.List<String> liveModels() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        java.net.HttpURLConnection c = null;
        try {
            java.net.URL u = new java.net.URL("http://127.0.0.1:8790/v1/models");
            c = (java.net.HttpURLConnection) u.openConnection();
            // Sends the stored backend token as a Bearer credential; with no token stored the
            // header carries just the prefix.
            c.setRequestProperty("Authorization", "Bearer " + getStringPref("rr_backend_token", ""));
            c.setConnectTimeout(700); c.setReadTimeout(2500);
            if (c.getResponseCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        c.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder b = new StringBuilder(); String l;
                while ((l = br.readLine()) != null) b.append(l);
                br.close();
                // Expects an object whose "models" array holds id strings; empty entries are
                // skipped and a missing array leaves the list empty.
                org.json.JSONArray arr = new org.json.JSONObject(b.toString()).optJSONArray("models");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    String id = arr.optString(i, "");
                    if (id.length() > 0) ids.add(id);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
        // Any failure, non-200 status or empty list falls back to the same six fixed ids, so each
        // model select always has options.
        if (ids.isEmpty()) {
            for (String d : new String[]{"gpt-4.1-mini", "gpt-4.1", "gpt-4o-mini", "gpt-4o", "o4-mini", "o3"})
                ids.add(d);
        }
        return ids;
    }

    /**
     * Lists every id and, when the stored selection is not among them, inserts it at the front so
     * it still appears and stays selected. Example: sel "x" with ids [a, b] gives options x
     * (selected), a, b. An empty or null sel adds nothing.
     */
    private String modelOpts(String sel, java.util.List<String> ids) {
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        for (String id : ids) {
            sb.append(opt(id, id, sel));
            if (id.equals(sel)) found = true;
        }
        if (!found && sel != null && sel.length() > 0) {
            sb.insert(0, opt(sel, sel, sel));
        }
        return sb.toString();
    }
    /**
     * Builds an "Aus" option with value "-1" followed by 24 hours whose values are plain numbers
     * and whose labels are zero-padded: value "7" shows "07:00", matching what tg_quiet_from and
     * tg_quiet_to store.
     */
    private String hours(String sel) {
        StringBuilder sb = new StringBuilder();
        sb.append(opt("-1", "Aus", sel));
        for (int h = 0; h < 24; h++) {
            sb.append(opt(String.valueOf(h), (h < 10 ? "0" + h : String.valueOf(h)) + ":00", sel));
        }
        return sb.toString();
    }

    /** Startbare Apps (Launcher-Intent) als Checkbox-Liste für die Telegram-Stummschaltung. */
    private String muteList() {
        StringBuilder html = new StringBuilder();
        StringBuilder csv = new StringBuilder();
        try {
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            android.content.Intent i = new android.content.Intent(
                    android.content.Intent.ACTION_MAIN, null);
            // Queries activities that handle MAIN with the LAUNCHER category, which means the apps
            // that appear in a home-screen launcher.
            i.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
            java.util.List<android.content.pm.ResolveInfo> launchables =
                    pm.queryIntentActivities(i, 0);
            java.util.Set<String> seen = new java.util.HashSet<>();
            java.util.List<String[]> apps = new java.util.ArrayList<>();
            for (android.content.pm.ResolveInfo ri : launchables) {
                String p = ri.activityInfo.packageName;
                // A package with several launcher activities is listed once, because seen.add
                // returns false for repeats; this app's own package and entries without a package
                // name are skipped.
                if (p == null || p.equals(ctx.getPackageName()) || !seen.add(p)) continue;
                String label;
                // A label that fails to load falls back to the package name, so each row has some
                // text.
                try { label = ri.loadLabel(pm).toString(); }
                catch (Exception e) { label = p; }
                apps.add(new String[]{label, p});
            }
            // Sorted by label ignoring case, so the list reads alphabetically regardless of
            // install order.
            java.util.Collections.sort(apps,
                    (a, b) -> a[0].compareToIgnoreCase(b[0]));
            for (String[] app : apps) {
                // Each row's checkbox reflects the stored tg_mute:<pkg> flag, and its package
                // joins the CSV that tells applyForm which flags to rewrite.
                html.append(checkboxRow("tg_mute:" + app[1], app[0],
                        getBooleanPref("tg_mute:" + app[1], false)));
                if (csv.length() > 0) csv.append(",");
                csv.append(app[1]);
            }
        } catch (Exception e) { /* leere Liste */ }
        // The hidden field is appended even after a failure, with whatever packages were collected
        // by then, possibly none.
        html.append("<input type=\"hidden\" name=\"mute_pkgs\" value=\"")
                .append(esc(csv.toString())).append("\">");
        return html.toString();
    }

    /** Eine Checkbox-Zeile mit Label. */
    private String checkboxRow(String key, String label, boolean checked) {
        // The checkbox value is "1", and only its presence matters to applyForm; the same key
        // serves as id and name so the label's for attribute targets it. Only the label text is
        // escaped.
        return "<div class=\"chk\"><input type=\"checkbox\" id=\"" + key + "\" name=\"" + key
                + "\" value=\"1\"" + (checked ? " checked" : "") + ">"
                + "<label for=\"" + key + "\">" + esc(label) + "</label></div>";
    }

    private String page(boolean saved) {
        // Only whether each secret is set is read here; the stored secrets themselves are never
        // written into the page, only a badge and placeholder text.
        boolean hasKey = getStringPref("rr_openai_key", "").length() > 0;
        boolean hasFsq = getStringPref("rr_fsq_key", "").length() > 0;
        boolean hasGoog = getStringPref("rr_google_key", "").length() > 0;
        boolean hasTa = getStringPref("rr_ta_key", "").length() > 0;
        // These defaults decide what the selects show when nothing is stored; because a select
        // always submits its shown value, saving the page stores these defaults.
        String curRadius = getStringPref("rr_radius_km", "10");
        String curQuality = getStringPref("rr_quality", "ausgewogen");
        String curModel = getStringPref("rr_model", "gpt-4.1-mini");
        String curModelQ = getStringPref("rr_model_quality", "gpt-4.1");
        String curProviderSel = getStringPref("rr_places_provider", "none");
        String curEvDays = getStringPref("rr_event_days", "3");
        String curMaxAge = getStringPref("rr_max_age_h", "12");
        String curAmbDelay = getStringPref("rr_ambient_delay_s", "300");
        String curAmbCount = getStringPref("rr_ambient_count", "6");
        String curAmbIv = getStringPref("rr_ambient_interval_s", "12");

        StringBuilder sb = new StringBuilder();
        sb.append("<!doctype html><html lang=\"de\"><head><meta charset=\"utf-8\">")
          .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
          .append("<title>ReiseRadar · Konfiguration</title><style>")
          .append(":root{--bg:#0a0d14;--card:#121722;--line:#243040;--tx:#e8eef7;--sub:#9fb0c6;--acc:#39d3c3;--acc2:#2aa89b}")
          .append("*{box-sizing:border-box}body{margin:0;background:var(--bg);color:var(--tx);font:16px/1.5 -apple-system,Segoe UI,Roboto,sans-serif;padding:16px}")
          .append(".wrap{max-width:640px;margin:0 auto}h1{font-size:22px;margin:6px 0 2px}.lead{color:var(--sub);margin:0 0 18px}")
          .append(".card{background:var(--card);border:1px solid var(--line);border-radius:16px;padding:16px 16px 6px;margin:0 0 16px}")
          .append("h2{font-size:14px;text-transform:uppercase;letter-spacing:.06em;color:var(--acc);margin:2px 0 12px}")
          .append(".f{margin:0 0 14px}label{display:block;font-size:13px;color:var(--sub);margin:0 0 5px}")
          .append("input[type=text],input[type=password],input[type=number],select,textarea{width:100%;background:#0c111b;border:1px solid var(--line);border-radius:10px;color:var(--tx);padding:11px 12px;font-size:16px}")
          .append("textarea{min-height:70px;resize:vertical}.row{display:flex;gap:12px}.row>.f{flex:1}")
          .append(".chk{display:flex;align-items:center;gap:10px;margin:0 0 14px}.chk input{width:22px;height:22px}.chk label{margin:0;color:var(--tx);font-size:15px}")
          .append(".hint{font-size:12px;color:var(--sub);margin:4px 0 0}")
          .append(".save{position:sticky;bottom:0;padding:14px 0 4px;background:linear-gradient(transparent,var(--bg) 30%)}")
          .append("button{width:100%;background:var(--acc);color:#04110f;border:0;border-radius:12px;padding:15px;font-size:17px;font-weight:700}")
          .append("button.sec{background:#0c111b;color:var(--acc);border:1px solid var(--acc2);padding:11px;font-size:15px;font-weight:600}")
          .append(".ok{background:#123a2f;border:1px solid var(--acc2);color:#bff3e8;padding:12px 14px;border-radius:12px;margin:0 0 16px}")
          .append(".badge{display:inline-block;font-size:12px;padding:2px 9px;border-radius:20px;background:#0c111b;border:1px solid var(--line);color:var(--sub)}")
          .append("</style></head><body><div class=\"wrap\">")
          .append("<h1>ReiseRadar</h1><p class=\"lead\">KI-Reiseassistent · Konfiguration</p>");

        // Shown after a POST to /save and for GET "/?saved=1".
        if (saved) sb.append("<div class=\"ok\">✓ Gespeichert. Das lokale Backend wurde neu gestartet.</div>");

        // One form wraps every card, so all named inputs go to /save together; the profile
        // controls further down have only ids and no names, so they are never part of this
        // submission.
        sb.append("<form method=\"post\" action=\"/save\">");

        sb.append("<div class=\"card\"><h2>OpenAI &amp; Backend</h2>");
        // Live-Monats-Verbrauch vom lokalen Backend
        String usage = rrBackendUsage();
        // The usage line appears only when the backend answered; otherwise the card starts
        // directly with the key field.
        if (usage != null) {
            sb.append("<p class=\"hint\">Verbrauch diesen Monat: <b>").append(usage)
              .append("</b> Tokens (lokales Backend)</p>");
        }
        sb.append("<div class=\"f\"><label>OpenAI API-Key ")
          .append(hasKey ? "<span class=\"badge\">gesetzt</span>" : "<span class=\"badge\">fehlt</span>")
          .append("</label>")
          .append("<input type=\"password\" name=\"rr_openai_key\" autocomplete=\"off\" placeholder=\"")
          .append(hasKey ? "•••••••• gesetzt — leer lassen zum Behalten" : "sk-…").append("\">")
          .append("<p class=\"hint\">Wird nur lokal auf dem Gerät gespeichert und nur an das lokale Backend übergeben.</p></div>");
        // Clear boxes always render unchecked, so clearing a secret needs a deliberate tick on
        // each save.
        sb.append(checkboxRow("rr_openai_key_clear", "Gespeicherten Key entfernen", false));
        sb.append(checkboxRow("rr_local", "Backend lokal (on-device) — läuft direkt auf dem Radio",
                getBooleanPref("rr_local", false)));

        // Modell-Auswahl aus der Live-Liste des lokalen Backends
        java.util.List<String> models = liveModels();
        String curWeb = getStringPref("rr_web_model", "gpt-4.1-mini");
        // The three model selects share the one list fetched above, so the backend is asked once
        // per page render.
        sb.append("<div class=\"row\">")
          .append("<div class=\"f\"><label>KI-Modell (Kuratierung)</label><select name=\"rr_model\">")
          .append(modelOpts(curModel, models)).append("</select></div>")
          .append("<div class=\"f\"><label>Modell „Gründlich“</label><select name=\"rr_model_quality\">")
          .append(modelOpts(curModelQ, models)).append("</select></div></div>")
          .append("<div class=\"f\"><label>Web-/Events-Modell (Live-Websuche)</label><select name=\"rr_web_model\">")
          .append(modelOpts(curWeb, models)).append("</select></div>")
          .append("<p class=\"hint\">Liste kommt live vom Backend (OpenAI) — neue Modelle erscheinen automatisch. Kuratierung = starkes Modell, Web/Events = schnelles Modell.</p>");

        // The backend URL is echoed back as its stored value, while the backend token is a
        // password field that stays empty and keeps its stored value unless typed over or cleared.
        sb.append("<div class=\"f\"><label>Externe Backend-URL (nur wenn Backend lokal aus)</label>")
          .append("<input type=\"text\" name=\"rr_backend_url\" value=\"")
          .append(esc(getStringPref("rr_backend_url", ""))).append("\" placeholder=\"https://…\"></div>")
          .append("<div class=\"f\"><label>Backend-Token (Bearer)</label>")
          .append("<input type=\"password\" name=\"rr_backend_token\" autocomplete=\"off\" placeholder=\"")
          .append(getStringPref("rr_backend_token", "").length() > 0 ? "•••••••• gesetzt — leer lassen zum Behalten" : "")
          .append("\"></div>").append(checkboxRow("rr_backend_token_clear", "Backend-Token entfernen", false))
          .append("</div>");

        sb.append("<div class=\"card\"><h2>Recherche &amp; Qualität</h2>");
        sb.append(checkboxRow("rr_enrich", "Web-Recherche — belegte Beschreibungen, Bewertungen & Tipps per Live-Websuche",
                getBooleanPref("rr_enrich", true)));
        sb.append(checkboxRow("rr_wikivoyage", "Wikivoyage-Kontext — Regionswissen in die Kuratierung geben",
                getBooleanPref("rr_wikivoyage", true)));
        // The provider values "none", "foursquare", "tripadvisor" and "google" are the strings
        // stored in rr_places_provider.
        sb.append("<div class=\"f\"><label>Bewertungen: Anbieter</label><select name=\"rr_places_provider\">")
          .append(opt("none", "aus", curProviderSel))
          .append(opt("foursquare", "Foursquare (kostenloser Tarif)", curProviderSel))
          .append(opt("tripadvisor", "Tripadvisor (Terra)", curProviderSel))
          .append(opt("google", "Google Places (kostenpflichtig)", curProviderSel))
          .append("</select><p class=\"hint\">Echte Bewertungen/Fotos. Braucht den passenden API-Key unten.</p></div>");
        sb.append("<div class=\"f\"><label>Foursquare-Key ")
          .append(hasFsq ? "<span class=\"badge\">gesetzt</span>" : "<span class=\"badge\">fehlt</span>")
          .append("</label>")
          .append("<input type=\"password\" name=\"rr_fsq_key\" autocomplete=\"off\" placeholder=\"")
          .append(hasFsq ? "•••••••• gesetzt — leer lassen zum Behalten" : "fsq…").append("\"></div>");
        sb.append(checkboxRow("rr_fsq_key_clear", "Foursquare-Key entfernen", false));
        sb.append("<div class=\"f\"><label>Google-Places-Key ")
          .append(hasGoog ? "<span class=\"badge\">gesetzt</span>" : "<span class=\"badge\">fehlt</span>")
          .append("</label>")
          .append("<input type=\"password\" name=\"rr_google_key\" autocomplete=\"off\" placeholder=\"")
          .append(hasGoog ? "•••••••• gesetzt — leer lassen zum Behalten" : "AIza…").append("\"></div>");
        sb.append(checkboxRow("rr_google_key_clear", "Google-Key entfernen", false));
        sb.append("<div class=\"f\"><label>Tripadvisor-Key ")
          .append(hasTa ? "<span class=\"badge\">gesetzt</span>" : "<span class=\"badge\">fehlt</span>")
          .append("</label>")
          .append("<input type=\"password\" name=\"rr_ta_key\" autocomplete=\"off\" placeholder=\"")
          .append(hasTa ? "•••••••• gesetzt — leer lassen zum Behalten" : "Terra-API-Key …").append("\">")
          .append("<p class=\"hint\">Tripadvisor Terra-API (X-API-KEY). Die alte Content API wird am 31.08.2026 abgeschaltet — bitte einen Terra-Key verwenden.</p></div>");
        sb.append(checkboxRow("rr_ta_key_clear", "Tripadvisor-Key entfernen", false));
        // Checked whenever rr_deep_plan_model is non-empty, which is exactly what applyForm stores
        // for a checked rr_deep, so the box round-trips.
        sb.append(checkboxRow("rr_deep", "Deep-Recherche für „Heute planen“ — gründlich & web-gestützt (langsamer, mehr Tokens)",
                getStringPref("rr_deep_plan_model", "").length() > 0));
        sb.append("<p class=\"hint\">Keys werden nur lokal gespeichert und nur ans lokale Backend übergeben.</p></div>");

        sb.append("<div class=\"card\"><h2>Reiseprofil</h2>");
        // Profil-Verwaltung (sofort, eigene Aktionen statt Speichern)
        String[] profileNames = RrProfiles.names(prefs());
        // Option values are profile indices; the active one is preselected and suffixed " ·
        // aktiv". The buttons call the /profile/ routes through the script at the end instead of
        // /save.
        int activeProfile = RrProfiles.activeIndex(prefs());
        sb.append("<div class=\"f\"><label>Aktives Profil</label><div style=\"display:flex;gap:10px\">")
          .append("<select id=\"prof_sel\" style=\"flex:1\">");
        for (int pi = 0; pi < profileNames.length; pi++)
            sb.append("<option value=\"").append(pi).append(pi == activeProfile ? "\" selected>" : "\">")
              .append(esc(profileNames[pi])).append(pi == activeProfile ? " · aktiv" : "").append("</option>");
        sb.append("</select><button type=\"button\" class=\"sec\" style=\"width:auto\" onclick=\"profSwitch()\">Wechseln</button></div>")
          .append("<div style=\"display:flex;gap:8px;flex-wrap:wrap;margin-top:8px\">")
          .append("<input type=\"text\" id=\"prof_new\" placeholder=\"Neues Profil …\" style=\"flex:1;min-width:130px\">")
          .append("<button type=\"button\" class=\"sec\" style=\"width:auto\" onclick=\"profNew()\">Anlegen</button>")
          .append("<button type=\"button\" class=\"sec\" style=\"width:auto\" onclick=\"profRename()\">Umbenennen</button>")
          .append("<button type=\"button\" class=\"sec\" style=\"width:auto\" onclick=\"profDelete()\">Löschen</button></div>")
          .append("<p class=\"hint\">Die Felder unten gelten fürs aktive Profil. Wechseln lädt ein anderes Profil (Änderungen werden gesichert). Anlegen kopiert das aktuelle Profil.</p></div>");
        // min and max on the adults field are enforced only by the browser; the server stores
        // whatever string arrives, trimmed.
        sb.append("<div class=\"row\">")
          .append("<div class=\"f\"><label>Erwachsene</label><input type=\"number\" name=\"rr_adults\" min=\"1\" max=\"9\" value=\"")
          .append(esc(getStringPref("rr_adults", "2"))).append("\"></div>")
          .append("<div class=\"f\"><label>Kinder (Alter)</label><input type=\"text\" name=\"rr_kids\" value=\"")
          .append(esc(getStringPref("rr_kids", ""))).append("\" placeholder=\"z. B. 1 (4 J.)\"></div></div>");
        sb.append(checkboxRow("rr_dog", "Hund an Bord", getBooleanPref("rr_dog", false)));
        sb.append("<div class=\"f\"><label>Interessen (kommagetrennt)</label><input type=\"text\" name=\"rr_interests\" value=\"")
          .append(esc(getStringPref("rr_interests", "Natur, Wandern, Aussicht, Essen, Kinder"))).append("\"></div>");
        sb.append("<div class=\"f\"><label>Einschränkungen (kommagetrennt)</label><input type=\"text\" name=\"rr_constraints\" value=\"")
          .append(esc(getStringPref("rr_constraints", "kinderwagengeeignet, kurze Wege"))).append("\"></div>");
        sb.append("<div class=\"f\"><label>Reise-Freitext</label><textarea name=\"rr_freetext\" placeholder=\"Frei beschreiben, was euch wichtig ist …\">")
          .append(esc(getStringPref("rr_freetext", ""))).append("</textarea></div></div>");

        sb.append("<div class=\"card\"><h2>Recherche</h2>");
        // The option values are the exact strings stored, e.g. "25" for the 25 km radius and
        // "gruendlich" for the thorough setting.
        sb.append("<div class=\"row\">")
          .append("<div class=\"f\"><label>Radius</label><select name=\"rr_radius_km\">")
          .append(opt("5", "5 km", curRadius)).append(opt("10", "10 km", curRadius))
          .append(opt("25", "25 km", curRadius)).append(opt("50", "50 km", curRadius))
          .append("</select></div>")
          .append("<div class=\"f\"><label>Qualität</label><select name=\"rr_quality\">")
          .append(opt("ausgewogen", "Ausgewogen", curQuality))
          .append(opt("gruendlich", "Gründlich", curQuality))
          .append("</select></div></div>");
        // Event days and maximum age are stored as plain numbers; 24 and 48 are hours, shown as 1
        // and 2 days.
        sb.append("<div class=\"row\">")
          .append("<div class=\"f\"><label>Events: Zeitraum</label><select name=\"rr_event_days\">")
          .append(opt("1", "1 Tag", curEvDays)).append(opt("2", "2 Tage", curEvDays))
          .append(opt("3", "3 Tage", curEvDays)).append(opt("5", "5 Tage", curEvDays))
          .append(opt("7", "7 Tage", curEvDays)).append("</select></div>")
          .append("<div class=\"f\"><label>Max. Aktualität</label><select name=\"rr_max_age_h\">")
          .append(opt("6", "6 h", curMaxAge)).append(opt("12", "12 h", curMaxAge))
          .append(opt("24", "1 Tag", curMaxAge)).append(opt("48", "2 Tage", curMaxAge))
          .append("</select></div></div>");
        sb.append(checkboxRow("rr_events_on", "Veranstaltungen suchen (KI-Websuche)",
                getBooleanPref("rr_events_on", true)));
        sb.append(checkboxRow("rr_auto", "Auto-Recherche nach 30 min Standzeit",
                getBooleanPref("rr_auto", true)));
        sb.append("</div>");

        sb.append("<div class=\"card\"><h2>Ambient-Modus</h2>");
        sb.append(checkboxRow("rr_ambient", "Bildschirmschoner mit rotierenden Reisetipps",
                getBooleanPref("rr_ambient", false)));
        sb.append(checkboxRow("rr_ambient_night", "Nachtmodus (sehr dunkel)",
                getBooleanPref("rr_ambient_night", false)));
        // Values are seconds: "300" shows as 5 min and "1800" as 30 min.
        sb.append("<div class=\"f\"><label>Start nach Inaktivität</label><select name=\"rr_ambient_delay_s\">")
          .append(opt("60", "1 min", curAmbDelay)).append(opt("180", "3 min", curAmbDelay))
          .append(opt("300", "5 min", curAmbDelay)).append(opt("600", "10 min", curAmbDelay))
          .append(opt("900", "15 min", curAmbDelay)).append(opt("1800", "30 min", curAmbDelay))
          .append("</select></div>");
        sb.append("<div class=\"row\">")
          .append("<div class=\"f\"><label>Anzahl Tipps</label><select name=\"rr_ambient_count\">")
          .append(opt("3", "3", curAmbCount)).append(opt("5", "5", curAmbCount))
          .append(opt("6", "6", curAmbCount)).append(opt("8", "8", curAmbCount))
          .append(opt("10", "10", curAmbCount)).append(opt("12", "12", curAmbCount))
          .append("</select></div>")
          .append("<div class=\"f\"><label>Wechsel (s pro Tipp)</label><select name=\"rr_ambient_interval_s\">")
          .append(opt("6", "6 s", curAmbIv)).append(opt("8", "8 s", curAmbIv))
          .append(opt("10", "10 s", curAmbIv)).append(opt("12", "12 s", curAmbIv))
          .append(opt("15", "15 s", curAmbIv)).append(opt("20", "20 s", curAmbIv))
          .append(opt("30", "30 s", curAmbIv)).append("</select></div></div>");
        sb.append("</div>");

        // ---- Telegram ----
        boolean hasTok = getStringPref("tg_bot_token", "").length() > 0;
        // With no chat ID stored the input renders empty; tg_quiet_* default to "-1", the "Aus"
        // entry of hours().
        String curChat = getStringPref("tg_chat_id", "");
        String curDedup = getStringPref("tg_dedup_min", "5");
        String curQFrom = getStringPref("tg_quiet_from", "-1");
        String curQTo = getStringPref("tg_quiet_to", "-1");
        sb.append("<div class=\"card\"><h2>Benachrichtigungen · Telegram</h2>");
        sb.append(checkboxRow("tg_enabled", "Telegram-Benachrichtigungen aktiv",
                getBooleanPref("tg_enabled", false)));
        sb.append("<div class=\"f\"><label>Bot-Token ")
          .append(hasTok ? "<span class=\"badge\">gesetzt</span>" : "<span class=\"badge\">fehlt</span>")
          .append("</label><input type=\"password\" name=\"tg_bot_token\" autocomplete=\"off\" placeholder=\"")
          .append(hasTok ? "•••••••• gesetzt — leer lassen zum Behalten" : "123456:ABC…").append("\">")
          .append("<p class=\"hint\">Von @BotFather. Bleibt nur auf dem Gerät.</p></div>");
        sb.append(checkboxRow("tg_bot_token_clear", "Gespeicherten Token entfernen", false));
        // The chat-ID input also carries an id so the script can read it for test and detect and
        // fill in a detected ID before saving.
        sb.append("<div class=\"f\"><label>Chat-ID</label><input type=\"text\" id=\"tg_chat_id\" name=\"tg_chat_id\" value=\"")
          .append(esc(curChat)).append("\" placeholder=\"z. B. 123456789\">")
          .append("<p class=\"hint\">Schreib dem Bot einmal <b>/start</b>, Token oben speichern, dann unten auf Chat-ID holen tippen.</p>")
          .append("<div style=\"display:flex;gap:10px;margin-top:8px\">")
          .append("<button type=\"button\" class=\"sec\" onclick=\"tgDetect()\">Chat-ID holen</button>")
          .append("<button type=\"button\" class=\"sec\" onclick=\"tgTest()\">Testnachricht senden</button>")
          .append("</div><p class=\"hint\" id=\"tgmsg\"></p></div>");
        // Schalter je eigener Meldungs-Quelle
        sb.append("<p class=\"hint\" style=\"margin-top:10px;color:var(--acc)\">Eigene Meldungen</p>")
          .append(checkboxRow("tg_src_reiseradar", "ReiseRadar (KI-Suche) — nach jeder Analyse",
                getBooleanPref("tg_src_reiseradar", true)))
          .append(checkboxRow("tg_dvr_events", "CamperDVR — Foto sofort + Video bei jedem Kamera-Event",
                getBooleanPref("tg_dvr_events", true)));
        sb.append("<p class=\"hint\" style=\"margin-top:10px;color:var(--acc)\">App-Benachrichtigungen</p>")
          .append(checkboxRow("tg_all", "Von allen Apps weiterleiten (Empfohlen; unten einzeln stummschalten)",
                getBooleanPref("tg_all", true)));
        // The dedup select stores minutes as plain numbers, and both quiet-hour selects reuse
        // hours().
        sb.append("<div class=\"row\">")
          .append("<div class=\"f\"><label>Doppelte unterdrücken</label><select name=\"tg_dedup_min\">")
          .append(opt("1", "1 min", curDedup)).append(opt("5", "5 min", curDedup))
          .append(opt("15", "15 min", curDedup)).append(opt("30", "30 min", curDedup))
          .append(opt("60", "60 min", curDedup)).append("</select></div>")
          .append("<div class=\"f\"><label>Ruhe von</label><select name=\"tg_quiet_from\">")
          .append(hours(curQFrom)).append("</select></div>")
          .append("<div class=\"f\"><label>Ruhe bis</label><select name=\"tg_quiet_to\">")
          .append(hours(curQTo)).append("</select></div></div>")
          .append("<div class=\"f\"><label>Apps stummschalten</label><div style=\"max-height:230px;overflow:auto;border:1px solid var(--line);border-radius:10px;padding:10px\">")
          .append(muteList()).append("</div></div>")
          // Externe Quellen dürfen Meldungen per HTTP an /notify schicken — optional token-geschützt.
          .append("<div class=\"f\"><label>Notify-Token (optional — schützt den /notify-Endpoint)</label>")
          .append("<input type=\"password\" name=\"tg_notify_token\" autocomplete=\"off\" placeholder=\"")
          .append(getStringPref("tg_notify_token", "").length() > 0
                  ? "•••••••• gesetzt — leer lassen zum Behalten" : "leer = offen im WLAN")
          .append("\">")
          .append("<p class=\"hint\">Wenn gesetzt, müssen externe Quellen <b>token=…</b> mitschicken: <code>curl -d 'token=…&amp;text=Hallo' http://&lt;radio-ip&gt;:")
          .append(port).append("/notify</code></p></div>")
          .append(checkboxRow("tg_notify_token_clear", "Notify-Token entfernen", false))
          .append("</div>");

        // The submit button sits inside a sticky footer, so saving stays reachable while scrolling
        // the long form.
        sb.append("<div class=\"save\"><button type=\"submit\">Speichern</button></div>");
        sb.append("</form></div>");
        // tgP reads the token and chat-ID inputs as currently typed, so test and detect use
        // unsaved values; profP reloads the page after both success and failure so the profile
        // list always matches the server.
        sb.append("<script>")
          .append("function tgMsg(t){document.getElementById('tgmsg').textContent=t;}")
          .append("function tgP(){var t=document.querySelector('input[name=tg_bot_token]').value||'';")
          .append("var c=document.getElementById('tg_chat_id').value||'';")
          .append("return 'token='+encodeURIComponent(t)+'&chat_id='+encodeURIComponent(c);}")
          .append("function tgPost(u,cb){fetch(u,{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded'},body:tgP()})")
          .append(".then(r=>r.json()).then(cb).catch(e=>tgMsg('Fehler: '+e));}")
          .append("function tgDetect(){tgMsg('Suche Chat-ID …');tgPost('/tg/detect',function(j){")
          .append("if(j.ok){document.getElementById('tg_chat_id').value=j.chat_id;")
          .append("tgMsg('Chat-ID gefunden: '+j.chat_id+' — jetzt Testen oder Speichern.');}")
          .append("else{tgMsg('Keine Nachricht gefunden. Schreib dem Bot zuerst /start und trag den Token oben ein.');}});}")
          .append("function tgTest(){tgMsg('Sende Test …');tgPost('/tg/test',function(j){")
          .append("tgMsg(j.ok?'✓ Gesendet & gespeichert — schau in Telegram.':'Fehlgeschlagen — Token korrekt? Chat-ID gesetzt? Bot /start geschrieben?');});}")
          // Profil-Verwaltung (sofort wirksam, danach Seite neu laden)
          .append("function profP(u,b){fetch(u,{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded'},body:b})")
          .append(".then(function(){location.reload();}).catch(function(){location.reload();});}")
          .append("function profSel(){return document.getElementById('prof_sel').value;}")
          .append("function profSwitch(){profP('/profile/switch','i='+encodeURIComponent(profSel()));}")
          .append("function profNew(){var n=document.getElementById('prof_new').value||'';if(!n){alert('Bitte einen Namen eingeben.');return;}profP('/profile/new','name='+encodeURIComponent(n));}")
          .append("function profRename(){var n=prompt('Neuer Name?');if(n)profP('/profile/rename','i='+encodeURIComponent(profSel())+'&name='+encodeURIComponent(n));}")
          .append("function profDelete(){if(confirm('Dieses Profil loeschen?'))profP('/profile/delete','i='+encodeURIComponent(profSel()));}")
          .append("</script>");
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * The body is encoded before the header is built, so Content-Length counts bytes: "ä" is one
     * character but two bytes.
     */
    private void send(Socket s, int code, String ctype, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The reason phrase is chosen from the numeric code alone.
        String status = code == 200 ? "OK"
                : code == 404 ? "Not Found" : code == 500 ? "Internal Server Error" : "OK";
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(code).append(' ').append(status).append("\r\n");
        head.append("Content-Type: ").append(ctype).append("\r\n");
        head.append("Content-Length: ").append(bytes.length).append("\r\n");
        head.append("Cache-Control: no-store\r\n");
        // Connection: close tells the client to expect no further responses, matching the socket
        // close in handle().
        head.append("Connection: close\r\n\r\n");
        OutputStream out = s.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        // Flushing pushes out anything still buffered before handle() closes the socket.
        out.flush();
    }

}
