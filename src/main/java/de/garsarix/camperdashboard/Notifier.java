/*
 * Sends short text messages through the Telegram Bot API, with all settings read from the shared
 * "launcher" prefs. notify applies its gates in order: the enabled flag together with a token and
 * chat id, the per-source switch, quiet hours, and a duplicate block. Only a message that passes
 * all of them is queued on a single background thread. sendTest and detectChatId run synchronously
 * on the caller's thread and accept typed-in values that override the stored ones. get hands out
 * one process-wide instance that holds the application context.
 */
package de.garsarix.camperdashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Telegram-Meldungen ueber die Bot-API (Einstellungen aus den "launcher"-Prefs). */
final class Notifier {

    private static final String TAG = "Notifier";
    /** Die eine Instanz (package-privat, damit Tests sie zuruecksetzen koennen). */
    static Notifier instance;

    private final Context ctx;
    /**
     * A single sender thread keeps messages in order and off the caller's thread.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /** Zuletzt gesendete Meldungen (Quelle|Titel|Text) mit Zeitpunkt, fuer die Doppel-Sperre. */
    private final Map<String, Long> lastSent = new HashMap<>();

    private Notifier(Context ctx) {
        // The application context, so the long-lived instance does not keep an activity alive.
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * Synchronized so that two first callers cannot create two instances.
     */
    static synchronized Notifier get(Context ctx) {
        if (instance == null) instance = new Notifier(ctx);
        return instance;
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("launcher", 0);
    }

    /**
     * Numbers are stored as strings; non-numeric text falls back to def.
     */
    private int intPref(String key, int def) {
        try { return Integer.parseInt(prefs().getString(key, String.valueOf(def)).trim()); }
        catch (Exception e) { return def; }
    }

    /** Ruhezeit von from bis to (volle Stunden, -1 = aus), auch ueber Mitternacht. */
    static boolean quiet(int hour, int from, int to) {
        // A negative bound, or two equal bounds, turns quiet hours off.
        if (from < 0 || to < 0 || from == to) return false;
        // from < to is a same-day window; from 22 to 6 wraps midnight, so 23 and 5 are quiet while
        // 6 and 21 are not. to is exclusive in both cases.
        return from < to ? hour >= from && hour < to : hour >= from || hour < to;
    }

    /** Sendet eine Meldung im Hintergrund, sofern Telegram aktiv ist und keine Regel sie sperrt. */
    void notify(String source, String title, String text) {
        SharedPreferences p = prefs();
        String token = p.getString("tg_bot_token", ""), chat = p.getString("tg_chat_id", "");
        // Disabled or incomplete settings return silently, and nothing is recorded for the
        // duplicate check.
        if (!p.getBoolean("tg_enabled", false) || token.isEmpty() || chat.isEmpty()) return;
        // Per-source switch, e.g. source "Gas" reads "tg_src_gas"; a switch that was never set
        // counts as on.
        if (!p.getBoolean("tg_src_" + source.toLowerCase(Locale.ROOT), true)) return;
        if (quiet(Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                intPref("tg_quiet_from", -1), intPref("tg_quiet_to", -1))) return;
        // An identical message within tg_dedup_min minutes (default 5) is sent only once. A repeat
        // after 3 minutes is dropped without refreshing the timestamp, a repeat after 6 minutes
        // goes out, and 0 turns the block off.
        String key = source + "|" + title + "|" + text;
        long now = System.currentTimeMillis();
        // The map is a plain HashMap, so the check and the update happen as one step under its
        // lock.
        synchronized (lastSent) {
            Long last = lastSent.get(key);
            if (last != null && now - last < intPref("tg_dedup_min", 5) * 60_000L) return;
            lastSent.put(key, now);
        }
        // Layout: the source, then " · title" if there is a title, then the text on its own line.
        StringBuilder msg = new StringBuilder(source);
        if (!title.isEmpty()) msg.append(" · ").append(title);
        if (!text.isEmpty()) msg.append('\n').append(text);
        // Token and chat are captured now, so later settings changes do not affect this queued
        // send.
        sender.execute(() -> send(token, chat, msg.toString()));
    }

    /** Testnachricht; leere Argumente nehmen die gespeicherten Werte. */
    boolean sendTest(String token, String chatId) {
        // Runs on the caller's thread, blocks for the network round trip, and returns send's
        // result.
        return send(orStored(token, "tg_bot_token"), orStored(chatId, "tg_chat_id"),
                "✓ Testnachricht vom Camper Dashboard");
    }

    /** Chat-ID der neuesten Nachricht an den Bot, sonst null. */
    String detectChatId(String token) {
        try {
            // Walks the bot's pending updates from newest to oldest and returns the first chat id
            // it finds; returns null on an HTTP error, on no result, or on any exception.
            HttpURLConnection c = api(orStored(token, "tg_bot_token"), "getUpdates");
            if (c.getResponseCode() != 200) return null;
            JSONArray updates = new JSONObject(MainActivity.read(c.getInputStream())).optJSONArray("result");
            // Starting at -1 when "result" is missing skips the loop.
            for (int i = updates == null ? -1 : updates.length() - 1; i >= 0; i--) {
                JSONObject m = updates.getJSONObject(i).optJSONObject("message");
                if (m != null && m.optJSONObject("chat") != null) return m.getJSONObject("chat").optString("id");
            }
        } catch (Exception e) {
            Log.w(TAG, "getUpdates", e);
        }
        return null;
    }

    private String orStored(String value, String key) {
        // Blank input means the stored value is used; typed values are trimmed.
        return value == null || value.trim().isEmpty() ? prefs().getString(key, "") : value.trim();
    }

    private HttpURLConnection api(String token, String method) throws Exception {
        // The tg_api_base pref can replace the default API base.
        String base = prefs().getString("tg_api_base", "https://api.telegram.org");
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/bot" + token + "/" + method).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        return c;
    }

    private boolean send(String token, String chat, String text) {
        // A missing token or chat returns false without making a request.
        if (token.isEmpty() || chat.isEmpty()) return false;
        try {
            HttpURLConnection c = api(token, "sendMessage");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Form-encoded, so line breaks and symbols in the text survive, e.g. the '\n' added by
            // notify becomes %0A.
            String body = "chat_id=" + URLEncoder.encode(chat, "UTF-8") + "&text=" + URLEncoder.encode(text, "UTF-8");
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            // Success needs both HTTP 200 and "ok": true in the reply.
            return c.getResponseCode() == 200
                    && new JSONObject(MainActivity.read(c.getInputStream())).optBoolean("ok");
        } catch (Exception e) {
            Log.w(TAG, "sendMessage", e);
            return false;
        }
    }
}
