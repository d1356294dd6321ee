/*
 * Tests the settings web page that MainActivity serves on loopback at MainActivity.CONFIG_PORT,
 * along with the Notifier and RrProfiles code behind it. setUp points tg_api_base at a local
 * server from TelegramStandIn before MainActivity is built, then polls /health until the page
 * answers. Ordinary requests go through http; raw is used when headers such as Origin must be set
 * by hand. Results are checked in the "launcher" preferences and in tg.sent, the messages that
 * reached the Telegram server. Some tests call Notifier and RrProfiles directly with the same
 * preferences.
 */
package de.garsarix.camperdashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.BackendStandIn;
import standin.TelegramStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    private TelegramStandIn tg;
    private ActivityController<MainActivity> main;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Notifier.instance is static. Clearing it stops an instance built in an earlier test,
        // with other settings, from being reused here.
        Notifier.instance = null;
        tg = TelegramStandIn.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0);
        // Stored before the activity is built so that it is already in place when the activity
        // starts.
        prefs.edit().putString("tg_api_base", tg.apiBase()).apply();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The page comes up after setup returns, and http answers "-1" until the port accepts
        // connections.
        assertTrue(Ui.await(() -> http("GET", "/health", null)[0].equals("200")));
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        tg.stop();
    }

    /** {status, body} of a request to the settings page, {"-1", ""} while it is not up. */
    static String[] http(String method, String path, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + MainActivity.CONFIG_PORT + path).openConnection();
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            // For codes of 400 and above the body comes from the error stream, because
            // getInputStream throws for those codes.
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String[]{String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
            }
        } catch (Exception e) {
            // Any failure, a refused connection included, turns into "-1", which the poll in setUp
            // reads as "not up yet".
            return new String[]{"-1", ""};
        }
    }

    /** Response of a hand-written request (HttpURLConnection sets no Origin), "" without an answer. */
    private static String raw(String request) {
        try (Socket c = new Socket("127.0.0.1", MainActivity.CONFIG_PORT)) {
            // readAllBytes reads until the server closes the socket. The five-second timeout stops
            // a connection that stays open from hanging the test.
            c.setSoTimeout(5000);
            c.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private void telegramOn() {
        // The chat id 4711 comes back as the prefix of every expected message in tg.sent.
        prefs.edit().putBoolean("tg_enabled", true).putString("tg_bot_token", TelegramStandIn.TOKEN)
                .putString("tg_chat_id", "4711").apply();
    }

    @Test
    public void pageShowsTheBackendsModelsAndUsage() throws Exception {
        // The backend offers two models and reports 4242 tokens. The page must list each model as
        // an option and show the count in bold.
        BackendStandIn backend = BackendStandIn.start(Arrays.asList("modell-a", "modell-b"), 4242);
        try {
            String page = http("GET", "/", null)[1];
            assertTrue(page.contains("<option value=\"modell-b\">modell-b</option>"));
            assertTrue(page.contains("<b>4242</b> Tokens"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void notifyReachesTelegramAndAWrongTokenIsRefused() throws Exception {
        telegramOn();
        prefs.edit().putString("tg_notify_token", "geheim").apply();
        // A POST with the wrong token gets 401. A GET with the right token in the query is
        // accepted, and its %20 escapes are decoded.
        assertEquals("401", http("POST", "/notify", "token=falsch&text=Hallo")[0]);
        assertArrayEquals(new String[]{"200", "{\"ok\":true}"},
                http("GET", "/notify?token=geheim&source=ReiseRadar&title=Tipp&text=See%20in%203%20km", null));
        assertTrue(Ui.await(() -> !tg.sent().isEmpty()));
        // Expected format: chat id, colon, source · title, a newline, then the text.
        assertEquals(Collections.singletonList("4711: ReiseRadar · Tipp\nSee in 3 km"), tg.sent());
    }

    @Test
    public void telegramTestStoresTokenAndChatOnlyOnSuccess() {
        // A test with a wrong bot token answers ok:false and stores nothing.
        assertEquals("{\"ok\":false}", http("POST", "/tg/test", "token=999:falsch&chat_id=4711")[1]);
        assertFalse(prefs.contains("tg_bot_token"));
        assertEquals("{\"ok\":true}", http("POST", "/tg/test", "token=" + TelegramStandIn.TOKEN + "&chat_id=4711")[1]);
        assertEquals(TelegramStandIn.TOKEN, prefs.getString("tg_bot_token", ""));
        assertEquals("4711", prefs.getString("tg_chat_id", ""));
        assertTrue(prefs.getBoolean("tg_enabled", false));
        // Once a token is saved, the page sends the token field empty.
        assertEquals("{\"ok\":true}", http("POST", "/tg/test", "token=&chat_id=")[1]);
        assertEquals(2, tg.sent().size());
    }

    @Test
    public void detectFindsTheNewestChatWithTheStoredToken() {
        // Before any chat has written to the bot, detect answers ok:false with an empty chat_id.
        assertEquals("{\"ok\":false,\"chat_id\":\"\"}", http("POST", "/tg/detect", "token=" + TelegramStandIn.TOKEN)[1]);
        tg.chatWrites(4711, "/start");
        tg.chatWrites(815, "/start");
        prefs.edit().putString("tg_bot_token", TelegramStandIn.TOKEN).apply();
        // 815 wrote after 4711, so it is the chat found and stored. The empty token field means
        // the stored token is used.
        assertEquals("{\"ok\":true,\"chat_id\":\"815\"}", http("POST", "/tg/detect", "token=")[1]);
        assertEquals("815", prefs.getString("tg_chat_id", ""));
    }

    @Test
    public void telegramConfigNeedsTheKey() {
        telegramOn();
        // A wrong key is refused with 403. With RrConfigServer.TG_SHARED_KEY the answer is 200 and
        // includes the enabled flag and chat id.
        assertEquals("403", http("GET", "/tg/config?key=falsch", null)[0]);
        String[] r = http("GET", "/tg/config?key=" + RrConfigServer.TG_SHARED_KEY, null);
        assertEquals("200", r[0]);
        assertTrue(r[1].contains("\"enabled\":true") && r[1].contains("\"chat_id\":\"4711\""));
    }

    @Test
    public void saveStoresFieldsAndSwitches() {
        prefs.edit().putBoolean("rr_auto", true).putString("rr_openai_key", "sk-alt").apply();
        // Fields are stored as strings. rr_dog=1 sets the switch on, and rr_auto, missing from the
        // form, is switched off. The empty rr_openai_key keeps the value stored before.
        String[] r = http("POST", "/save", "rr_adults=3&rr_dog=1&tg_quiet_from=22&rr_openai_key=");
        assertTrue(r[1].contains("Gespeichert"));
        assertEquals("3", prefs.getString("rr_adults", ""));
        assertEquals("22", prefs.getString("tg_quiet_from", ""));
        assertTrue(prefs.getBoolean("rr_dog", false));
        assertFalse(prefs.getBoolean("rr_auto", true));
        assertEquals("sk-alt", prefs.getString("rr_openai_key", ""));
    }

    @Test
    public void formsFromOtherSitesChangeNothing() {
        // Content-Length 11 matches the 11 characters of rr_adults=7. The %s slot takes the Origin
        // header.
        String save = "POST /save HTTP/1.1\r\nHost: 127.0.0.1:8789\r\nOrigin: %s\r\nContent-Length: 11\r\n\r\nrr_adults=7";
        // A foreign Origin gets 403 and leaves rr_adults unset. The page's own origin gets the
        // request saved.
        assertTrue(raw(String.format(save, "http://andere.example")).startsWith("HTTP/1.1 403"));
        assertFalse(prefs.contains("rr_adults"));
        assertTrue(raw(String.format(save, "http://127.0.0.1:8789")).contains("Gespeichert"));
        assertEquals("7", prefs.getString("rr_adults", ""));
    }

    @Test
    public void tokensAreNotShownAndKeptWhenTheFormLeavesThemEmpty() {
        prefs.edit().putString("tg_notify_token", "geheim").putString("rr_backend_token", "bearer-x").apply();
        String page = http("GET", "/", null)[1];
        // Stored tokens are never written into the page.
        assertFalse(page.contains("geheim") || page.contains("bearer-x"));
        // An empty token field keeps the stored value, while the matching _clear=1 flag empties
        // it.
        http("POST", "/save", "tg_notify_token=&rr_backend_token=&rr_backend_token_clear=1");
        assertEquals("geheim", prefs.getString("tg_notify_token", ""));
        assertEquals("", prefs.getString("rr_backend_token", "x"));
    }

    @Test
    public void anOversizedBodyIsRefusedAndTheServerStaysUp() {
        // A Content-Length of Integer.MAX_VALUE fails that one request with 500. The next /health
        // still answers 200, so the server keeps running.
        assertTrue(raw("POST /save HTTP/1.1\r\nContent-Length: 2147483647\r\n\r\n").startsWith("HTTP/1.1 500"));
        assertTrue(raw("GET /health HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200"));
    }

    @Test
    public void profilesAreCreatedRenamedSwitchedAndDeletedAsThePageDoes() {
        // Walk-through: Standard holds adults 2 and kids 1, and new copies those values into
        // Wandern without switching to it. The save of 4 therefore lands in Standard. Switching to
        // index 1 loads 2 and 1. Deleting the active Wandern (renamed Berge) falls back to
        // Standard and its 4.
        http("POST", "/save", "rr_adults=2&rr_kids=1");
        http("POST", "/profile/new", "name=Wandern");
        http("POST", "/save", "rr_adults=4");
        assertArrayEquals(new String[]{"Standard", "Wandern"}, RrProfiles.names(prefs));
        http("POST", "/profile/switch", "i=1");
        assertEquals(1, RrProfiles.activeIndex(prefs));
        assertEquals("2", prefs.getString("rr_adults", ""));
        assertEquals("1", prefs.getString("rr_kids", ""));
        http("POST", "/profile/rename", "i=1&name=Berge");
        assertTrue(http("GET", "/", null)[1].contains(">Berge · aktiv</option>"));
        http("POST", "/profile/delete", "i=1");
        assertArrayEquals(new String[]{"Standard"}, RrProfiles.names(prefs));
        assertEquals("4", prefs.getString("rr_adults", ""));
    }

    @Test
    public void profileEdgeCasesChangeNothing() {
        prefs.edit().putString("rr_adults", "2").apply();
        // Each of these calls must be ignored: a blank name, switching to index 1 that does not
        // exist, and deleting the only profile.
        RrProfiles.create(prefs, "  ");
        RrProfiles.switchTo(prefs, 1);
        RrProfiles.delete(prefs, 0);
        assertArrayEquals(new String[]{"Standard"}, RrProfiles.names(prefs));
        RrProfiles.create(prefs, "Zwei");
        // Also ignored: renaming index 2 that does not exist, renaming to an empty name, and
        // switching to -1.
        RrProfiles.rename(prefs, 2, "Drei");
        RrProfiles.rename(prefs, 1, "");
        RrProfiles.switchTo(prefs, -1);
        assertArrayEquals(new String[]{"Standard", "Zwei"}, RrProfiles.names(prefs));
        assertEquals(0, RrProfiles.activeIndex(prefs));
        // Deleting a profile before the active one keeps the active one.
        RrProfiles.switchTo(prefs, 1);
        // rr_adults is removed while Zwei is active. After Standard is deleted it is still absent,
        // so the delete did not load Standard's stored 2 and only moved the active index from 1 to
        // 0.
        prefs.edit().remove("rr_adults").apply();
        RrProfiles.delete(prefs, 0);
        assertEquals(0, RrProfiles.activeIndex(prefs));
        assertArrayEquals(new String[]{"Zwei"}, RrProfiles.names(prefs));
        assertFalse(prefs.contains("rr_adults"));
    }

    @Test
    public void quietHoursWrapPastMidnight() {
        // quiet(hour, from, to) is true from "from" up to but not including "to", wrapping past
        // midnight when from > to. The range 22–6 covers 23, 0 and 5 but not 6 or 21, and 12–14
        // covers 12 but not 14. A from of -1 disables quiet hours, and from equal to to gives an
        // empty range.
        assertTrue(Notifier.quiet(23, 22, 6));
        assertTrue(Notifier.quiet(0, 22, 6));
        assertTrue(Notifier.quiet(5, 22, 6));
        assertFalse(Notifier.quiet(6, 22, 6));
        assertFalse(Notifier.quiet(21, 22, 6));
        assertTrue(Notifier.quiet(12, 12, 14));
        assertFalse(Notifier.quiet(14, 12, 14));
        assertFalse(Notifier.quiet(3, -1, 6));
        assertFalse(Notifier.quiet(3, 3, 3));
    }

    @Test
    public void repeatsAndSwitchedOffSourcesAreNotSent() throws Exception {
        telegramOn();
        Notifier n = Notifier.get(main.get());
        // Expected outcome: the first Hallo is sent, the repeat is dropped, and Anders is sent.
        // With tg_dedup_min 0 Hallo goes out again. Nothing is sent once the source switch or
        // tg_enabled is off.
        n.notify("ReiseRadar", "Tipp", "Hallo");
        n.notify("ReiseRadar", "Tipp", "Hallo");
        n.notify("ReiseRadar", "Tipp", "Anders");
        prefs.edit().putString("tg_dedup_min", "0").apply();
        n.notify("ReiseRadar", "Tipp", "Hallo");
        prefs.edit().putBoolean("tg_src_reiseradar", false).apply();
        n.notify("ReiseRadar", "Tipp", "Aus");
        prefs.edit().putBoolean("tg_enabled", false).apply();
        n.notify("Hinweis", "", "Aus");
        assertTrue(Ui.await(() -> tg.sent().size() >= 3));
        // The extra 300 ms gives a late, unwanted send time to appear before the exact list
        // comparison.
        Thread.sleep(300);
        assertEquals(Arrays.asList("4711: ReiseRadar · Tipp\nHallo", "4711: ReiseRadar · Tipp\nAnders",
                "4711: ReiseRadar · Tipp\nHallo"), tg.sent());
    }
}
