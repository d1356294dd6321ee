/*
 * Builds the dashboard screen in code as two columns: a scrollable grid of Home Assistant tiles on
 * the left, and a checklist card, a spirit-level view and a button that opens CarplayActivity on
 * the right. The activity is also the host for HaTiles and Checklist. It gives them color, size
 * and view helpers plus the service-call dialogs, and the colors built here go through c(), so the
 * light theme applies by day. Network work runs on one single-thread executor, and the results are
 * posted back to the main-thread handler. While the activity is resumed, haTick repeats refreshHa.
 * onCreate also creates the shared CarplayLink and starts the config server, and onDestroy stops
 * both.
 */
package de.garsarix.camperdashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import de.garsarix.camperdashboard.carplay.CarplayActivity;
import de.garsarix.camperdashboard.carplay.CarplayLink;

/**
 * Dashboard des Head-Units: Home-Assistant-Kacheln, Abfahr-Checkliste, Wasserwaage und
 * CarPlay-Button. Startet die Browser-Konfiguration und die CarPlay-Verbindung.
 */
public class MainActivity extends Activity implements HaTiles.Host, Checklist.Host, SensorEventListener {

    /** Port der Browser-Einstellungsseite (RrConfigServer). */
    static final int CONFIG_PORT = 8789;
    /**
     * Delay between Home Assistant refreshes while the activity is resumed; haTick reposts itself
     * with this delay.
     */
    private static final long HA_REFRESH_MS = 30_000;
    /**
     * Tiles per grid row; showHa pads the last row up to a multiple of this.
     */
    private static final int HA_COLUMNS = 4;
    /** Halbe Kantenlaenge des Zielfelds der Wasserwaage: 0.29 r bei r/3 je Grad. */
    private static final float LEVEL_BOX_DEG = 0.87f;
    /**
     * Each entry text is also part of its preference key "check_" + text, so renaming an entry
     * loses its saved tick.
     */
    private static final String[] CHECKS = {
            "Stützen eingefahren", "Dachluken & Fenster zu", "Gas abgedreht", "Stromkabel abgesteckt",
            "Schränke & Kühlschrank verriegelt", "Trittstufe eingefahren", "SAT-Antenne eingefahren"};

    /**
     * Public and static, so it can be reached without a reference to this activity; each onCreate
     * replaces it, and onResume starts it.
     */
    public static CarplayLink CARPLAY;

    /**
     * Main-thread handler: network results post their UI updates through it, and it runs haTick.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so Home Assistant requests run one at a time in the order they were
     * submitted; onDestroy shuts it down.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    /**
     * Self-rescheduling refresh: onResume posts it once, each run queues the next one 30 s later,
     * and onPause removes the pending run.
     */
    private final Runnable haTick = new Runnable() {
        @Override public void run() {
            refreshHa();
            ui.postDelayed(this, HA_REFRESH_MS);
        }
    };

    private SharedPreferences prefs;
    private HaTiles haTiles;
    private Checklist checklist;
    private LinearLayout haGrid, checkSlot;
    private LevelView level;
    private SensorManager sensors;
    private RrConfigServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All settings of this class (Home Assistant URL and token, checklist ticks) live in the
        // "launcher" prefs, which Notifier and UpdateManager also read.
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        haTiles = new HaTiles(this);
        checklist = new Checklist(this);
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);

        // The left column gets weight 2 and the right column weight 1, so the tile area takes two
        // thirds of the width left after the padding and the fixed 20 dp gap.
        LinearLayout root = hbox();
        root.setBackgroundColor(c("#06070A"));
        root.setPadding(dp(20), dp(20), dp(20), dp(20));

        LinearLayout left = vbox();
        TextView title = T("Home Assistant", 22, "#F3F7FD", font(600));
        // Tapping the heading opens the URL and token dialog.
        title.setOnClickListener(v -> haSettingsDialog());
        left.addView(title, new LinearLayout.LayoutParams(-2, -2));
        space(left, 1, dp(12));
        ScrollView scroll = new ScrollView(this);
        haGrid = vbox();
        scroll.addView(haGrid);
        // Height 0 with weight 1 lets the scroll view fill whatever height the title and the gap
        // leave.
        left.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(left, new LinearLayout.LayoutParams(0, -1, 2));
        space(root, dp(20), 1);

        LinearLayout right = vbox();
        checkSlot = vbox();
        // The checklist slot takes the height not used by the 200 dp level view, the 72 dp button
        // and the two 16 dp gaps.
        right.addView(checkSlot, new LinearLayout.LayoutParams(-1, 0, 1));
        space(right, 1, dp(16));
        level = new LevelView(this);
        right.addView(level, new LinearLayout.LayoutParams(-1, dp(200)));
        space(right, 1, dp(16));
        TextView carplay = T("CarPlay", 20, "#F3F7FD", font(600));
        LineIconDrawable icon = new LineIconDrawable("carplay", c("#8DBFFF"));
        // setCompoundDrawables uses the drawable's own bounds, so they must be set first, here to
        // 28 dp square.
        icon.setBounds(0, 0, dp(28), dp(28));
        carplay.setCompoundDrawables(icon, null, null, null);
        carplay.setCompoundDrawablePadding(dp(10));
        carplay.setGravity(Gravity.CENTER);
        carplay.setBackground(rr("#141C28", "#4F8DFF", 16));
        carplay.setOnClickListener(v -> startActivity(new Intent(this, CarplayActivity.class)));
        right.addView(carplay, new LinearLayout.LayoutParams(-1, dp(72)));
        root.addView(right, new LinearLayout.LayoutParams(0, -1, 1));

        setContentView(root);
        // Must come after the layout is built, because showChecklist fills checkSlot.
        showChecklist();

        // Created here so that it exists before onResume calls CARPLAY.start().
        CARPLAY = new CarplayLink(this);
        // Nichts auf dem Dashboard haengt an den Einstellungen der Seite, daher kein OnSaved.
        server = new RrConfigServer(this, CONFIG_PORT, null);
        server.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while the activity is resumed; on a device without an
        // accelerometer the level simply gets no updates.
        Sensor acc = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (acc != null) sensors.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI);
        // Posted rather than run directly, so the first refresh happens on the next main-loop
        // turn, after which haTick keeps repeating.
        ui.post(haTick);
        // Auch nach dem USB-Berechtigungsdialog erneut versuchen.
        CARPLAY.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor updates and the refresh loop; the adapter link and the config server keep
        // running until onDestroy.
        sensors.unregisterListener(this);
        ui.removeCallbacks(haTick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        server.stop();
        CARPLAY.stop();
        // shutdownNow interrupts a running Home Assistant request and drops the queued ones.
        net.shutdownNow();
    }

    // ---------- Farben und Bausteine (Host) ----------

    private boolean night() {
        // True only when the configuration reports night mode; an undefined mode counts as day.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Farbe aus Hex; tagsueber ueber das helle Theme abgebildet. */
    @Override public int c(String hex) {
        // A null result from LightTheme.map means there is no light counterpart, so the given hex
        // is used unchanged.
        String light = night() ? null : LightTheme.map(hex);
        return Color.parseColor(light != null ? light : hex);
    }

    @Override public int dp(int v) {
        // Scales by the display density and rounds, e.g. 20 dp at density 1.5 gives 30 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override public Context ctx() { return this; }

    @Override public LinearLayout vbox() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    @Override public LinearLayout hbox() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        return l;
    }

    @Override public TextView T(String text, int sp, String hex, Typeface tf) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(c(hex));
        t.setTypeface(tf);
        return t;
    }

    @Override public Typeface font(int weight) {
        // Typeface.create with a numeric weight needs API 28 or later.
        return Typeface.create(Typeface.DEFAULT, weight, false);
    }

    @Override public void space(LinearLayout parent, int width, int height) {
        // Adds an empty View as a fixed-size spacer; callers pass 1 for the dimension that does
        // not matter.
        parent.addView(new View(this), new LinearLayout.LayoutParams(width, height));
    }

    @Override public GradientDrawable rr(String fillHex, String strokeHex, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(c(fillHex));
        // The stroke width is 1 px, not dp, so the outline stays one pixel thin at any density.
        g.setStroke(1, c(strokeHex));
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    @Override public GradientDrawable pxPanel(int radiusPx) {
        // Same panel colors as rr, but the radius is given in pixels instead of dp.
        GradientDrawable g = rr("#141C28", "#22303F", 0);
        g.setCornerRadius(radiusPx);
        return g;
    }

    @Override public ViewOutlineProvider roundClip(int radius) {
        return new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                // The radius is taken in dp and converted again on each outline query.
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(radius));
            }
        };
    }

    // ---------- Checkliste ----------

    @Override public List<String> items() { return Arrays.asList(CHECKS); }

    /**
     * Entries never saved read as unchecked.
     */
    @Override public boolean checkState(String item) { return prefs.getBoolean("check_" + item, false); }

    @Override public void onOpen() {
        List<String> items = items();
        // A local copy of the ticks: the dialog edits this array, and the prefs are written once,
        // on dismiss.
        boolean[] state = new boolean[items.size()];
        for (int i = 0; i < state.length; i++) state[i] = checkState(items.get(i));
        new AlertDialog.Builder(this)
                .setTitle("Abfahr-Checkliste")
                .setMultiChoiceItems(CHECKS, state, (d, i, on) -> state[i] = on)
                .setPositiveButton("Fertig", null)
                .setOnDismissListener(d -> {
                    // The dismiss listener runs however the dialog closes (the button, back, or a
                    // tap outside), so each of these saves the ticks and rebuilds the card.
                    SharedPreferences.Editor e = prefs.edit();
                    for (int i = 0; i < state.length; i++) e.putBoolean("check_" + items.get(i), state[i]);
                    e.apply();
                    showChecklist();
                })
                .show();
    }

    /**
     * Replaces the card with a fresh one from checklist.card(), so the card reflects the ticks
     * just saved.
     */
    private void showChecklist() {
        checkSlot.removeAllViews();
        checkSlot.addView(checklist.card(), new LinearLayout.LayoutParams(-1, -1));
    }

    // ---------- Wasserwaage ----------

    @Override public void onSensorChanged(SensorEvent e) {
        // Accelerometer axes in m/s²; a device lying flat reads roughly (0, 0, 9.81).
        float x = e.values[0], y = e.values[1], z = e.values[2];
        // Neigung in Grad gegen den Schwerevektor; die Blase wandert zur hoeheren Seite.
        float dx = (float) Math.toDegrees(Math.atan2(x, Math.hypot(y, z)));
        // Example: x = 0.17, y = 0, z = 9.81 gives dx = atan2(0.17, 9.81) ≈ 0.99°, which is beyond
        // LEVEL_BOX_DEG, so the out-of-box color is used; x = 0.1 gives about 0.58° and the in-box
        // color.
        float dy = (float) Math.toDegrees(Math.atan2(y, Math.hypot(x, z)));
        // Both tilts must lie within the box, and a value exactly on the limit counts as inside.
        boolean inBox = Math.abs(dx) <= LEVEL_BOX_DEG && Math.abs(dy) <= LEVEL_BOX_DEG;
        level.set(dx, dy, c(inBox ? "#7CF2A0" : "#FFB066"));
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    // ---------- Home Assistant ----------

    private void haSettingsDialog() {
        EditText url = new EditText(this);
        url.setHint("http://homeassistant.local:8123");
        // The fields are prefilled with the stored values, so saving edits the settings rather
        // than replacing them with blanks.
        url.setText(prefs.getString("ha_url", ""));
        EditText token = new EditText(this);
        token.setHint("Long-Lived Access Token");
        token.setText(prefs.getString("ha_token", ""));
        LinearLayout box = vbox();
        box.addView(url);
        box.addView(token);
        new AlertDialog.Builder(this)
                .setTitle("Home Assistant")
                .setView(box)
                .setPositiveButton("Speichern", (d, w) -> {
                    // Trailing slashes are stripped so haRequest can append paths that start with
                    // '/'; a URL ending in "//" loses both slashes.
                    prefs.edit()
                            .putString("ha_url", url.getText().toString().trim().replaceAll("/+$", ""))
                            .putString("ha_token", token.getText().toString().trim())
                            .apply();
                    // Refreshes at once with the new settings instead of waiting for the next
                    // tick.
                    refreshHa();
                })
                .setNegativeButton("Abbrechen", null)
                .show();
    }

    /** Laedt /api/states im Hintergrund und baut die Kacheln neu. */
    private void refreshHa() {
        // Without a URL no request is made; the hint text shown instead opens the settings dialog
        // when tapped.
        if (prefs.getString("ha_url", "").isEmpty()) {
            showHaText("Home Assistant einrichten – hier tippen");
            return;
        }
        net.execute(() -> {
            try {
                HttpURLConnection c = haRequest("GET", "/api/states", null);
                int code = c.getResponseCode();
                // Any status other than 200, e.g. 401 for a bad token, shows the code instead of
                // tiles.
                if (code != 200) {
                    ui.post(() -> showHaText("Home Assistant: Fehler " + code + " – Token pruefen"));
                    return;
                }
                // The JSON is parsed on the worker thread; only the finished array is posted to
                // the UI thread.
                JSONArray states = new JSONArray(read(c.getInputStream()));
                ui.post(() -> showHa(states));
            } catch (Exception e) {
                ui.post(() -> showHaText("Home Assistant nicht erreichbar"));
            }
        });
    }

    /**
     * Replaces the whole grid with one tappable message.
     */
    private void showHaText(String msg) {
        haGrid.removeAllViews();
        TextView t = T(msg, 16, "#A6B4C4", font(400));
        t.setOnClickListener(v -> haSettingsDialog());
        haGrid.addView(t);
    }

    private void showHa(JSONArray states) {
        haGrid.removeAllViews();
        LinearLayout row = null;
        // Leere Plaetze fuellen die letzte Reihe auf, damit alle Kacheln gleich breit sind.
        int cells = (states.length() + HA_COLUMNS - 1) / HA_COLUMNS * HA_COLUMNS;
        for (int i = 0; i < cells; i++) {
            // A new row starts every HA_COLUMNS cells, with a 10 dp gap before each row except the
            // first; the later cells in a row get a 10 dp spacer in front instead.
            if (i % HA_COLUMNS == 0) {
                if (row != null) space(haGrid, 1, dp(10));
                row = hbox();
                haGrid.addView(row, new LinearLayout.LayoutParams(-1, dp(110)));
            } else {
                space(row, dp(10), 1);
            }
            // optJSONObject returns null past the end of the array, which turns the padding cells
            // into empty views.
            JSONObject ent = states.optJSONObject(i);
            row.addView(ent != null ? haTiles.tile(ent) : new View(this), new LinearLayout.LayoutParams(0, -1, 1));
        }
    }

    /**
     * Builds a request from the stored URL and token. Without a body nothing goes out until the
     * caller reads the response; with a body, the JSON is written here as UTF-8.
     */
    private HttpURLConnection haRequest(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(prefs.getString("ha_url", "") + path).openConnection();
        // 4 s to connect and 8 s for each read.
        c.setConnectTimeout(4000);
        c.setReadTimeout(8000);
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + prefs.getString("ha_token", ""));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        return c;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; Notifier and UpdateManager use it as well.
     */
    static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, and the loop condition also stops on 0.
            for (int n; (n = i.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }

    /**
     * The POST goes to the executor, and refreshHa queues its GET behind it on the same single
     * thread, so the refresh runs after the call; errors from the call are swallowed.
     */
    @Override public void haCall(String domain, String service, String jsonData) {
        net.execute(() -> {
            // Reading the response code is what sends the request; the code itself is not used.
            try { haRequest("POST", "/api/services/" + domain + "/" + service, jsonData).getResponseCode(); }
            catch (Exception ignored) { }
        });
        refreshHa();
    }

    @Override public void toggleHa(String entityId) {
        // Uses the generic homeassistant.toggle service with only entity_id in the body.
        haCall("homeassistant", "toggle", serviceBody(entityId));
    }

    /** Body of a service call for one entity, with further key/value pairs. */
    private static String serviceBody(String entityId, Object... more) {
        try {
            JSONObject o = new JSONObject().put("entity_id", entityId);
            for (int i = 0; i + 1 < more.length; i += 2) o.put((String) more[i], more[i + 1]);
            return o.toString();
        } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    /**
     * Reads attributes[attr] as strings; a missing attributes object or a missing array yields an
     * empty array, not null.
     */
    private static String[] list(JSONObject ent, String attr) {
        JSONObject a = ent.optJSONObject("attributes");
        JSONArray arr = a == null ? null : a.optJSONArray(attr);
        String[] out = new String[arr == null ? 0 : arr.length()];
        for (int i = 0; i < out.length; i++) out[i] = arr.optString(i);
        return out;
    }

    @Override public void haSelectDialog(String domain, String entityId, JSONObject ent) {
        // Without an options attribute the list is empty and there is nothing to pick.
        String[] options = list(ent, "options");
        new AlertDialog.Builder(this)
                .setTitle(ent.optJSONObject("attributes") != null
                        ? ent.optJSONObject("attributes").optString("friendly_name", entityId) : entityId)
                .setItems(options, (d, i) -> haCall(domain, "select_option",
                        serviceBody(entityId, "option", options[i])))
                .show();
    }

    @Override public void haNumberDialog(String domain, String entityId, JSONObject ent) {
        JSONObject a = ent.optJSONObject("attributes");
        if (a == null) a = new JSONObject();
        // When the attributes lack them, the defaults are min 0, max 100 and step 1.
        double min = a.optDouble("min", 0), max = a.optDouble("max", 100), step = a.optDouble("step", 1);
        EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.setText(ent.optString("state", ""));
        new AlertDialog.Builder(this)
                .setTitle(a.optString("friendly_name", entityId))
                .setMessage("Bereich " + min + " – " + max + ", Schritt " + step)
                .setView(field)
                .setPositiveButton("Setzen", (d, w) -> {
                    try {
                        // A comma is accepted as the decimal separator, and the value is clamped,
                        // e.g. 150 with max 100 sends 100; step appears only in the message. Text
                        // that does not parse closes the dialog without a call.
                        double v = Double.parseDouble(field.getText().toString().trim().replace(',', '.'));
                        haCall(domain, "set_value", serviceBody(entityId, "value", Math.max(min, Math.min(max, v))));
                    } catch (NumberFormatException ignored) { }
                })
                .setNegativeButton("Abbrechen", null)
                .show();
    }

    @Override public void haClimateDialog(String entityId, JSONObject ent) {
        // The hvac_modes attribute lists the choices; the one picked is sent through
        // climate.set_hvac_mode.
        String[] modes = list(ent, "hvac_modes");
        new AlertDialog.Builder(this)
                .setTitle("Betriebsart")
                .setItems(modes, (d, i) -> haCall("climate", "set_hvac_mode",
                        serviceBody(entityId, "hvac_mode", modes[i])))
                .show();
    }
}
