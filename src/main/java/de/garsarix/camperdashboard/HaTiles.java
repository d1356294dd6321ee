/*
 * Turns Home Assistant entity JSON objects into dashboard tiles. tile() takes the domain prefix of
 * entity_id and hands the entity to one of three builders: a read-only sensor tile, a
 * brightness-slider tile for dimmable lights, or a control tile for every other controllable
 * domain. All colors, text views, rounded backgrounds and spacers come from the Host. Every user
 * action becomes a Host call: toggleHa, haCall with a JSON body built here, or a dialog request.
 * Apart from the host reference the class keeps no state; each light slider holds its
 * on/brightness values in small arrays shared by its paint routine and touch listener.
 */
package de.garsarix.camperdashboard;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home Assistant entity tiles. This class is pure UI: it does not call Home
 * Assistant on its own, but builds views and reports user actions back to the
 * host Activity through {@link Host}.
 */
class HaTiles {

    /** Callback into the host Activity (what cannot be done from here). */
    interface Host {
        int c(String hex);
        int dp(int v);
        LinearLayout vbox();
        LinearLayout hbox();
        TextView T(String text, int spSize, String hex, Typeface face);
        Typeface font(int weight);
        GradientDrawable rr(String fillHex, String strokeHex, int radius);
        ViewOutlineProvider roundClip(int radius);
        void space(LinearLayout parent, int width, int height);
        /**
         * Receives only the entity_id; used for the six toggle domains and as the tap fallback in
         * controlTap.
         */
        void toggleHa(String entityId);
        void haNumberDialog(String domain, String entityId, JSONObject ent);
        void haSelectDialog(String domain, String entityId, JSONObject ent);
        void haClimateDialog(String entityId, JSONObject ent);
        /**
         * jsonData is a complete JSON object string built in this class, always containing
         * "entity_id" and sometimes one extra numeric field.
         */
        void haCall(String domain, String service, String jsonData);
        Context ctx();
    }

    /**
     * The only field; every view helper and every service call goes through it.
     */
    private final Host act;

    HaTiles(Host host) {
        this.act = host;
    }

    // ---------- what can be controlled, what is read as a sensor ----------

    /** Controllable domains (get a tile with a direct action). Everything
     *  else is rendered as a sensor tile (read-only). */
    boolean controllable(String domain) {
        // Matching is exact and case-sensitive, so "Light" or an empty domain (entity_id without a
        // dot, or starting with one) falls to default and becomes a sensor tile.
        switch (domain) {
            case "light": case "switch": case "fan": case "input_boolean":
            case "siren": case "humidifier":
            case "cover": case "valve": case "lock":
            case "media_player": case "climate": case "water_heater":
            case "button": case "input_button": case "scene": case "script":
            case "select": case "input_select":
            case "number": case "input_number":
            case "vacuum":
                return true;
            default:
                return false;
        }
    }

    /** Light dimmable -> brightness slider instead of a plain toggle:
     *  'brightness' present, or a supported_color_mode that is not onoff. */
    boolean dimmable(JSONObject ent) {
        // A "brightness" key counts even when its value is JSON null. Example: modes ["onoff"]
        // gives false, ["onoff","xy"] gives true, and missing attributes give false.
        try {
            JSONObject a = ent.optJSONObject("attributes");
            if (a == null) return false;
            if (a.has("brightness")) return true;
            JSONArray modes = a.optJSONArray("supported_color_modes");
            if (modes != null) {
                for (int j = 0; j < modes.length(); j++) {
                    String m = modes.optString(j, "");
                    if (m.length() > 0 && !m.equalsIgnoreCase("onoff")) return true;
                }
            }
        } catch (Exception ignore) {}
        return false;
    }

    // ---------- tile ----------

    /** Builds a tile (control, light slider or sensor). */
    View tile(JSONObject ent) {
        String entityId = ent.optString("entity_id", "");
        // "light.kitchen" gives "light"; ".x" and "kitchen" give "" because the dot must be at
        // index 1 or later.
        String domain = entityId.indexOf('.') > 0 ? entityId.substring(0, entityId.indexOf('.')) : "";
        if (!controllable(domain)) return sensorTile(ent);
        // Only runs once the domain is known to be controllable, so non-dimmable lights fall
        // through to a plain toggle tile.
        if (domain.equals("light") && dimmable(ent)) return lightSlider(ent);
        return controlTile(ent);
    }

    // ---------- helpers ----------

    private String nameOf(JSONObject ent) {
        try {
            JSONObject a = ent.optJSONObject("attributes");
            String fn = (a == null) ? "" : a.optString("friendly_name", "");
            // An empty friendly_name is treated like a missing one, so the tile never shows a
            // blank name while an entity_id exists.
            return fn.length() == 0 ? ent.optString("entity_id", "") : fn;
        } catch (Exception e) { return ent.optString("entity_id", ""); }
    }

    private String unitOf(JSONObject ent) {
        try {
            JSONObject a = ent.optJSONObject("attributes");
            return (a == null) ? "" : a.optString("unit_of_measurement", "");
        } catch (Exception e) { return ""; }
    }

    /** Formats a number: integers without a decimal point ("20", "5"),
     *  otherwise with one decimal place ("20.5"). */
    private String fmt(double v) {
        // Values within 0.0001 of an integer print without a decimal point: 20.00003 gives "20".
        // Otherwise the value is rounded to tenths: 20.46 gives 204.6, rounded to 205, giving
        // "20.5"; 20.44 gives "20.4".
        if (Math.abs(v - Math.rint(v)) < 1e-4) return String.valueOf((long) Math.rint(v));
        return String.valueOf(Math.round(v * 10) / 10.0);
    }

    private boolean isToggle(String domain) {
        // These six domains are tapped via toggleHa and show AN/AUS. All of them are also listed
        // in controllable.
        return domain.equals("light") || domain.equals("switch") || domain.equals("fan")
                || domain.equals("input_boolean") || domain.equals("siren") || domain.equals("humidifier");
    }

    /** State that denotes an "active" state (for the active tint). */
    private boolean activeState(String s) {
        // Exact, case-sensitive match on the raw state, so "ON" or "opening" do not count as
        // active.
        if (s == null) return false;
        switch (s) {
            case "on": case "open": case "playing": case "unlocked": case "cleaning": case "home":
                return true;
            default: return false;
        }
    }

    /** Minimal JSON object with only an entity_id for service calls. */
    private String entBody(String entityId) {
        // Used by controlTap for every service that needs nothing beyond the entity id.
        return "{\"entity_id\":\"" + entityId + "\"}";
    }

    // ---------- controls ----------

    /** Control tile (toggle / value / action / input). */
    private View controlTile(JSONObject ent) {
        String entityId = ent.optString("entity_id", "");
        String domain = entityId.indexOf('.') > 0 ? entityId.substring(0, entityId.indexOf('.')) : "";
        String st = ent.optString("state", "");
        boolean active = activeState(st);
        // Empty, "unavailable" and "unknown" (any case) all count as unavailable and later
        // override the domain-specific look.
        boolean unavail = st.isEmpty() || st.equalsIgnoreCase("unavailable") || st.equalsIgnoreCase("unknown");

        // actionTile selects the dashed border in tileBase. Only button, scene and script set it.
        boolean actionTile = false, chev = false;
        int valSize;
        // Neutral defaults; only the branches below that need a tint or colored border replace
        // them.
        String value = "", valColor = "#7CF2A0", tileBg = "#0DFFFFFF", tileBor = "#22303F";
        View control = null;

        // A toggle is AN only when activeState accepts the state; any other value, including
        // "off", shows AUS in gray with a small dot control only when on.
        if (isToggle(domain)) {
            valSize = 20;
            if (active) { value = "AN"; valColor = "#7CF2A0"; tileBg = "#1F7CF2A0"; tileBor = "#737CF2A0";
                control = act.T("\u25cf", 12, "#7CF2A0", act.font(400)); }
            else { value = "AUS"; valColor = "#6B7A8C"; }
        } else if (domain.equals("cover") || domain.equals("valve")) {
            valSize = 15;
            // Only the exact state "open" (any case) counts as open; transitional states such as
            // "opening" fall into the closed wording.
            if ("open".equalsIgnoreCase(st)) { value = "Offen"; tileBor = "#594F8DFF"; valColor = "#8DBFFF"; }
            else { value = domain.equals("valve") ? "Zu" : "Geschlossen"; valColor = "#6B7A8C"; }
        } else if (domain.equals("lock")) {
            valSize = 15;
            // Only "locked" shows the locked look; every other state, including transitional ones,
            // is labelled Entriegelt.
            if ("locked".equalsIgnoreCase(st)) { value = "Verriegelt"; tileBg = "#1A7CF2A0"; tileBor = "#597CF2A0"; }
            else { value = "Entriegelt"; valColor = "#8DBFFF"; }
        } else if (domain.equals("media_player")) {
            valSize = 13;
            boolean playing = "playing".equalsIgnoreCase(st);
            // The glyph shows the action state, not the action: a pause sign while playing, a play
            // sign otherwise. A tap always sends media_play_pause.
            control = act.T(playing ? "\u275a\u275a" : "\u25b6", 13, "#8DBFFF", act.font(600));
            value = st; valColor = "#F3F7FD";
            try {
                JSONObject a = ent.optJSONObject("attributes");
                if (a != null) {
                    String t = a.optString("media_title", "");
                    // A non-empty media_title replaces the raw state as the displayed value.
                    if (t.length() > 0) value = t;
                }
            } catch (Exception ignore) {}
        } else if (domain.equals("climate")) {
            valSize = 20;
            double cur = Double.NaN;
            try {
                JSONObject a = ent.optJSONObject("attributes");
                if (a != null) cur = a.optDouble("temperature", Double.NaN);
            } catch (Exception ignore) {}
            // Shows the target "temperature" attribute, not a measured value. 21.5 gives "21.5
            // °C"; without the attribute the raw state such as "heat" is shown.
            value = Double.isNaN(cur) ? st : (fmt(cur) + " \u00b0C");
            valColor = "#F3F7FD";
            control = stepPair(domain, entityId, ent, true);
        } else if (domain.equals("button") || domain.equals("input_button")) {
            valSize = 14;
            value = "Auslösen"; valColor = "#8DBFFF"; actionTile = true;
        } else if (domain.equals("scene")) {
            valSize = 14;
            value = "Aktivieren"; valColor = "#8DBFFF"; actionTile = true;
        } else if (domain.equals("script")) {
            valSize = 14;
            value = "Ausführen"; valColor = "#8DBFFF"; actionTile = true;
        } else if (domain.equals("select") || domain.equals("input_select")) {
            valSize = 15;
            // The current option is the state; chev adds a caret to mark it as choosable.
            value = st; valColor = "#F3F7FD"; chev = true;
        } else if (domain.equals("number") || domain.equals("input_number")) {
            valSize = 20;
            String unit = unitOf(ent);
            // The raw state string is shown unchanged with its unit, e.g. "12 V"; no number
            // formatting is applied here.
            value = st + (unit.length() > 0 ? " " + unit : "");
            valColor = "#F3F7FD";
            control = stepPair(domain, entityId, ent, false);
        } else {
            // Reached by controllable domains without their own branch (vacuum, water_heater); an
            // empty state would show a dash but is overridden by unavail below.
            valSize = 15;
            value = st.length() > 0 ? st : "—"; valColor = "#8DBFFF";
        }

        // Runs after every domain branch so it wins over all of them; it drops the dashed border,
        // the caret and the +/- control.
        if (unavail) {
            value = "— n. v."; valColor = "#6B7A8C"; tileBg = "#05FFFFFF"; tileBor = "#B322303F";
            actionTile = false; chev = false; control = null;
        }

        LinearLayout tile = tileBase(tileBg, tileBor, actionTile);
        tile.setContentDescription(nameOf(ent));
        tile.setClickable(true);
        // Dims the whole tile, content included, on top of the faded colors.
        if (unavail) tile.setAlpha(0.55f);

        // head row: icon + optional control on the right
        LinearLayout head = act.hbox(); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(act.T(emoji(domain, ent), 17, "#FFFFFF", act.font(400)),
                new LinearLayout.LayoutParams(-2, -2));
        // A zero-width, weight-1 spacer pushes the optional control to the right edge.
        head.addView(new View(act.ctx()), new LinearLayout.LayoutParams(0, 1, 1f));
        if (control != null) head.addView(control, new LinearLayout.LayoutParams(-2, -2));
        tile.addView(head, new LinearLayout.LayoutParams(-1, -2));
        // Weight-1 vertical spacer pushes the foot to the bottom when the tile is taller than its
        // content.
        tile.addView(new View(act.ctx()), new LinearLayout.LayoutParams(-1, 0, 1f));

        // foot: name + value (+ caret for select)
        LinearLayout foot = act.vbox();
        TextView nm = act.T(nameOf(ent), 12, "#A6B4C4", act.font(500));
        nm.setMaxLines(1); nm.setEllipsize(TextUtils.TruncateAt.END);
        foot.addView(nm, new LinearLayout.LayoutParams(-1, -2));
        if (chev) {
            LinearLayout vrow = act.hbox(); vrow.setGravity(Gravity.CENTER_VERTICAL);
            TextView vv = act.T(value, valSize, valColor, act.font(600));
            vv.setMaxLines(1); vv.setEllipsize(TextUtils.TruncateAt.END);
            // The value takes the remaining width and ellipsizes, so the caret stays visible with
            // long option names.
            vrow.addView(vv, new LinearLayout.LayoutParams(0, -2, 1f));
            vrow.addView(act.T(" \u25be", 11, "#6B7A8C", act.font(400)),
                    new LinearLayout.LayoutParams(-2, -2));
            foot.addView(vrow, new LinearLayout.LayoutParams(-1, -2));
        } else {
            TextView vv = act.T(value, valSize, valColor, act.font(600));
            vv.setMaxLines(1); vv.setEllipsize(TextUtils.TruncateAt.END);
            foot.addView(vv, new LinearLayout.LayoutParams(-1, -2));
        }
        tile.addView(foot, new LinearLayout.LayoutParams(-1, -2));

        // The listener captures ent as built, so the tap decides its service from the state the
        // tile was drawn with; a newer state needs a new tile.
        tile.setOnClickListener(v -> controlTap(domain, entityId, ent));
        return tile;
    }

    /** Tile base: rounded background, dashed border for action tiles. */
    private LinearLayout tileBase(String bg, String bor, boolean dashed) {
        LinearLayout t = act.vbox();
        // Padding and the radius of 18 are passed straight through, matching the light slider's
        // radius so both tile kinds look alike.
        t.setPadding(12, 12, 12, 12);
        t.setBackground(dashed ? rrDashed(bg, bor, 18) : act.rr(bg, bor, 18));
        return t;
    }

    private GradientDrawable rrDashed(String fillHex, String strokeHex, int radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(act.c(fillHex));
        g.setCornerRadius(radius);
        // Stroke width 1 with 4-pixel dashes and 3-pixel gaps.
        g.setStroke(1, act.c(strokeHex), 4f, 3f);
        return g;
    }

    /** +/- step control for number/climate. */
    private View stepPair(String domain, String entityId, JSONObject ent, boolean climate) {
        double step = climate ? 0.5 : 1.0;
        // Fallbacks before attributes are read: climate steps 0.5 within 7–35 from 20; numbers
        // step 1 within 0–100 from 0.
        double cur = climate ? 20 : 0, mn = climate ? 7 : 0, mx = climate ? 35 : 100;
        try {
            JSONObject a = ent.optJSONObject("attributes");
            if (a != null) {
                if (climate) {
                    step = a.optDouble("target_temp_step", 0.5);
                    mn = a.optDouble("min_temp", 7);
                    mx = a.optDouble("max_temp", 35);
                    cur = a.optDouble("temperature", 20);
                } else {
                    step = a.optDouble("step", 1);
                    mn = a.optDouble("min", 0);
                    mx = a.optDouble("max", 100);
                }
            }
        } catch (Exception ignore) {}
        if (!climate) {
            // Numbers take their current value from the state, accepting a comma decimal: "12,5"
            // gives 12.5. An unparseable state keeps 0.
            try { cur = Double.parseDouble(ent.optString("state", "0").replace(',', '.')); }
            catch (Exception ignore) {}
        }
        LinearLayout row = act.hbox(); row.setGravity(Gravity.CENTER_VERTICAL);
        // Values are frozen at build time, so each press sends current ± step from that snapshot.
        // With 21 and step 0.5, "+" sends 21.5 every time until the tile is rebuilt.
        final double c = cur, st = step, mi = mn, ma = mx;
        TextView dec = miniBtn("\u2212", () -> stepSet(domain, entityId, c - st, mi, ma, climate));
        // Buttons are clickable children, so their taps are consumed there and do not also reach
        // the tile's controlTap.
        row.addView(dec, new LinearLayout.LayoutParams(26, 26));
        act.space(row, 6, 0);
        TextView inc = miniBtn("+", () -> stepSet(domain, entityId, c + st, mi, ma, climate));
        row.addView(inc, new LinearLayout.LayoutParams(26, 26));
        return row;
    }

    private TextView miniBtn(String txt, Runnable r) {
        TextView b = act.T(txt, 15, "#A6B4C4", act.font(500));
        b.setGravity(Gravity.CENTER);
        // Transparent fill with only a border, drawn over the tile's own background.
        b.setBackground(act.rr("#00000000", "#22303F", 8));
        b.setClickable(true);
        b.setOnClickListener(v -> r.run());
        return b;
    }

    private void stepSet(String domain, String entityId, double val, double mn, double mx, boolean climate) {
        // Rounding to three decimals removes floating drift before clamping to [mn, mx]. For
        // example, 34.8 + 0.5 gives 35.3, which is clamped to the max of 35. 19.999999 becomes 20,
        // which is sent as "20"; 12.35 stays 12.35, so steps finer than 0.1 keep their value.
        val = Math.max(mn, Math.min(mx, Math.round(val * 1000) / 1000.0));
        // Strips zeros and avoids exponent form: 20.0 gives "20", 21.50 gives "21.5", and 100.0,
        // which stripTrailingZeros turns into 1E+2, still prints as "100".
        String v = java.math.BigDecimal.valueOf(val).stripTrailingZeros().toPlainString();
        if (climate) {
            // Climate uses set_temperature with a "temperature" field; number and input_number use
            // their own domain's set_value with "value".
            act.haCall("climate", "set_temperature",
                    "{\"entity_id\":\"" + entityId + "\",\"temperature\":" + v + "}");
        } else {
            act.haCall(domain, "set_value",
                    "{\"entity_id\":\"" + entityId + "\",\"value\":" + v + "}");
        }
    }

    private String emoji(String domain, JSONObject ent) {
        // Name and device_class are lowercased with Locale.ROOT so matching does not depend on the
        // device language.
        String s = nameOf(ent).toLowerCase(Locale.ROOT), dc = "";
        try {
            JSONObject a = ent.optJSONObject("attributes");
            if (a != null) dc = a.optString("device_class", "").toLowerCase(Locale.ROOT);
        } catch (Exception ignore) {}
        // Rules are checked in order and the first match wins; "Grauwassertank" hits the "grau"
        // rule before the water rule, and "Heizung Temperatur" hits "heiz" before the temperature
        // rule.
        if (dc.contains("battery") || s.contains("batterie") || s.contains("battery") || s.contains("akku")) return "\uD83D\uDD0B";
        if (s.contains("abwasser") || s.contains("grau")) return "\u267B";
        if (s.contains("pumpe")) return "\uD83D\uDEBF";
        if (dc.contains("water") || s.contains("wasser") || s.contains("frisch") || s.contains("tank")) return "\uD83D\uDCA7";
        if (s.contains("heiz")) return "\uD83D\uDD25";
        if (dc.contains("gas") || s.contains("gas")) return "\uD83D\uDD25";
        if (domain.equals("climate") || s.contains("klima") || s.contains("truma") || s.contains("therm") || dc.contains("temperature") || s.contains("temp") || s.contains("boiler")) return "\uD83C\uDF21";
        if (dc.contains("humidity") || s.contains("feucht")) return "\uD83D\uDCA6";
        if (s.contains("router") || s.contains("wlan") || s.contains("wifi") || s.contains("netz")) return "\uD83D\uDCF6";
        if (dc.contains("voltage") || s.contains("volt") || s.contains("strom") || s.contains("power")) return "\uD83D\uDD0C";
        // Domain glyphs only apply when no name or device_class rule matched; unknown domains get
        // the final bullet.
        switch (domain) {
            case "light": return "\uD83D\uDCA1";
            case "switch": return "\uD83D\uDD0C";
            case "lock": return "\uD83D\uDD12";
            case "cover": case "valve": return "\uD83E\uDE9F";
            case "fan": return "\uD83C\uDF00";
            case "media_player": return "\uD83C\uDFB5";
            case "number": case "input_number": return "\uD83D\uDD22";
            case "select": case "input_select": return "\u2630";
            case "scene": return "\u2728";
            case "script": return "\u25B6";
            case "button": case "input_button": return "\u2699";
            case "siren": return "\uD83D\uDCE2";
            case "humidifier": return "\uD83D\uDCA6";
            case "input_boolean": return "\uD83C\uDF9A";
            case "vacuum": return "\uD83E\uDDF9";
        }
        return "\u2022";
    }

    /** Interaction per domain on tap. Select, number and climate open a
     *  dialog in the host. */
    private void controlTap(String domain, String entityId, JSONObject ent) {
        String st = ent.optString("state", "");
        // Toggle domains go straight to toggleHa, so the host decides the on/off direction.
        if (isToggle(domain)) { act.toggleHa(entityId); return; }
        switch (domain) {
            case "cover":
                // The opposite service is chosen from the captured state: "open" sends
                // close_cover, any other state, including "opening", sends open_cover. Valve and
                // lock below follow the same pattern.
                act.haCall("cover", "open".equalsIgnoreCase(st) ? "close_cover" : "open_cover", entBody(entityId)); break;
            case "valve":
                act.haCall("valve", "open".equalsIgnoreCase(st) ? "close_valve" : "open_valve", entBody(entityId)); break;
            case "lock":
                act.haCall("lock", "locked".equalsIgnoreCase(st) ? "unlock" : "lock", entBody(entityId)); break;
            case "media_player":
                act.haCall("media_player", "media_play_pause", entBody(entityId)); break;
            case "button": case "input_button":
                act.haCall(domain, "press", entBody(entityId)); break;
            case "scene":
                act.haCall("scene", "turn_on", entBody(entityId)); break;
            case "script":
                act.haCall("script", "turn_on", entBody(entityId)); break;
            case "vacuum":
                // Only "cleaning" sends return_to_base; docked, idle or paused vacuums all get
                // start.
                act.haCall("vacuum", "cleaning".equalsIgnoreCase(st) ? "return_to_base" : "start", entBody(entityId)); break;
            case "select": case "input_select":
                act.haSelectDialog(domain, entityId, ent); break;
            case "number": case "input_number":
                act.haNumberDialog(domain, entityId, ent); break;
            case "climate":
                // Select, number and climate receive the full entity object so the host dialog can
                // read options and limits.
                act.haClimateDialog(entityId, ent); break;
            default:
                // Reached by water_heater, which is controllable but has no case here.
                act.toggleHa(entityId); break;
        }
    }

    // ---------- light slider ----------

    /** Dimmable light -> tile with brightness slider. A tap toggles the
     *  light (turning on below 1% jumps to 100%); press+drag sets the
     *  brightness. */
    private View lightSlider(JSONObject ent) {
        final String id = ent.optString("entity_id", "");
        // Only the exact state "on" counts; anything else, including "unavailable", starts the
        // tile as off.
        final boolean[] on = {"on".equals(ent.optString("state", ""))};
        int b0 = 0;
        try { JSONObject a = ent.optJSONObject("attributes"); if (a != null) b0 = a.optInt("brightness", 0); }
        catch (Exception ignore) {}
        // Brightness 0–255 is scaled to percent: 128 gives about 50.2. On without brightness shows
        // 100; off shows 0.
        final float[] pct = {on[0] ? (b0 > 0 ? b0 * 100f / 255f : 100f) : 0f};

        final FrameLayout t = new FrameLayout(act.ctx());
        t.setContentDescription(nameOf(ent));
        t.setClickable(true);
        // The fill sits under the content; clipping to the rounded outline keeps its square edges
        // inside the 18-radius corners.
        t.setClipToOutline(true);
        t.setOutlineProvider(act.roundClip(18));

        // fill
        GradientDrawable fg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{act.c("#1A4F8DFF"), act.c("#4D4F8DFF")});
        final FrameLayout fill = new FrameLayout(act.ctx());
        fill.setBackground(fg);
        final View fillEdge = new View(act.ctx());
        fillEdge.setBackgroundColor(act.c("#8DBFFF"));
        // A 2-pixel strip on the fill's right edge marks the current level.
        FrameLayout.LayoutParams edgeLp = new FrameLayout.LayoutParams(2, -1);
        edgeLp.gravity = Gravity.RIGHT;
        fill.addView(fillEdge, edgeLp);
        // Starts with width 0; paint sets the real width once the tile has been measured.
        t.addView(fill, new FrameLayout.LayoutParams(0, -1));

        LinearLayout cont = act.vbox();
        cont.setPadding(12, 12, 12, 12);

        LinearLayout head = act.hbox(); head.setGravity(Gravity.CENTER_VERTICAL);
        final TextView bulb = act.T("\uD83D\uDCA1", 17, "#FFFFFF", act.font(400));
        head.addView(bulb, new LinearLayout.LayoutParams(-2, -2));
        head.addView(new View(act.ctx()), new LinearLayout.LayoutParams(0, 1, 1f));
        // small equalizer bars on the right
        LinearLayout bars = act.hbox(); bars.setGravity(Gravity.BOTTOM);
        for (int i = 0; i < 3; i++) {
            if (i > 0) act.space(bars, 2, 0);
            View bar = new View(act.ctx());
            bar.setBackgroundColor(act.c("#8DBFFF"));
            // Three 2-pixel bars, 2 apart; the middle one is 9 tall, the outer ones 6.
            bars.addView(bar, new LinearLayout.LayoutParams(2, i == 1 ? 9 : 6));
        }
        head.addView(bars, new LinearLayout.LayoutParams(-2, -2));
        cont.addView(head, new LinearLayout.LayoutParams(-1, -2));
        cont.addView(new View(act.ctx()), new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout foot = act.vbox();
        TextView nm = act.T(nameOf(ent), 12, "#A6B4C4", act.font(500));
        nm.setMaxLines(1); nm.setEllipsize(TextUtils.TruncateAt.END);
        foot.addView(nm, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout vrow = act.hbox(); vrow.setGravity(Gravity.BOTTOM);
        final TextView valNum = act.T("", 26, "#F3F7FD", act.font(600));
        vrow.addView(valNum, new LinearLayout.LayoutParams(-2, -2));
        final TextView valUnit = act.T(" %", 14, "#A6B4C4", act.font(500));
        LinearLayout.LayoutParams unLp = new LinearLayout.LayoutParams(-2, -2); unLp.bottomMargin = 3;
        vrow.addView(valUnit, unLp);
        foot.addView(vrow, new LinearLayout.LayoutParams(-1, -2));
        cont.addView(foot, new LinearLayout.LayoutParams(-1, -2));
        t.addView(cont, new FrameLayout.LayoutParams(-1, -1));

        final Runnable paint = new Runnable() { public void run() {
            // Width follows the clamped percent: on a 300-pixel tile, 50.2 % gives 150 pixels.
            int w = t.getWidth();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fill.getLayoutParams();
            lp.width = (int) (w * Math.max(0, Math.min(100, pct[0])) / 100f);
            fill.setLayoutParams(lp);
            fill.setVisibility(on[0] ? View.VISIBLE : View.GONE);
            bars.setVisibility(on[0] ? View.VISIBLE : View.INVISIBLE);
            bulb.setAlpha(on[0] ? 1f : 0.7f);
            if (on[0]) {
                valNum.setText(String.valueOf(Math.round(pct[0])));
                valNum.setTextColor(act.c("#F3F7FD"));
                valUnit.setVisibility(View.VISIBLE);
            } else {
                valNum.setText("AUS"); valNum.setTextColor(act.c("#6B7A8C"));
                valUnit.setVisibility(View.GONE);
            }
            // The background is replaced on every paint so the border color tracks the on state.
            t.setBackground(act.rr("#0DFFFFFF", on[0] ? "#734F8DFF" : "#22303F", 18));
        } };
        // Posted so getWidth() is read later rather than during construction, when it is still 0.
        t.post(paint);

        t.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state; both are reset on every ACTION_DOWN.
            float x0; boolean dragged;
            @Override public boolean onTouch(View v, MotionEvent e) {
                final int w = v.getWidth();
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true claims the gesture so MOVE and UP are delivered to this
                        // listener.
                        x0 = e.getX(); dragged = false; return true;
                    case MotionEvent.ACTION_MOVE:
                        // Movement within 8 pixels still counts as a tap; once past it the gesture
                        // stays a drag until it ends.
                        if (Math.abs(e.getX() - x0) > 8f) dragged = true;
                        if (dragged) {
                            on[0] = true;
                            // Position maps to percent: x = 75 on a 300-pixel tile gives 25. Left
                            // of the tile clamps to 1, right of it to 100, so a drag never turns
                            // the light off; Math.max(1, w) avoids dividing by zero.
                            pct[0] = Math.max(1, Math.min(100, e.getX() * 100f / Math.max(1, w)));
                            // The edge turns bright while dragging and gets its normal color back
                            // on UP or a cancelled drag.
                            fillEdge.setBackgroundColor(act.c("#F3F7FD"));
                            paint.run();
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled drag (e.g. a scrolling parent takes over) still sends the
                        // brightness it shows; a cancelled tap does nothing.
                        if (!dragged) return true;
                    // A cancelled drag falls through into this case and sends its brightness like
                    // a normal release.
                    case MotionEvent.ACTION_UP:
                        fillEdge.setBackgroundColor(act.c("#8DBFFF"));
                        if (dragged) {
                            // At least 1 %, so a drag never sends 0: 1.4 rounds to 1, 0.6 is
                            // raised to 1.
                            int p = Math.max(1, Math.round(pct[0]));
                            act.haCall("light", "turn_on", "{\"entity_id\":\"" + id + "\",\"brightness_pct\":" + p + "}");
                        } else {
                            // The local view flips before the host acts. Turning on from 0 % shows
                            // 100 until a new tile brings the real value.
                            on[0] = !on[0];
                            if (on[0] && pct[0] < 1) pct[0] = 100f;
                            paint.run();
                            act.toggleHa(id);
                        }
                        return true;
                }
                // Other actions, such as extra pointers, are not consumed.
                return false;
            }
        });
        return t;
    }

    // ---------- sensor ----------

    /** Sensor tile (read-only). For "%" units a progress bar;
     *  battery <=20% => orange + "NIEDRIG". */
    private View sensorTile(JSONObject ent) {
        String entityId = ent.optString("entity_id", "");
        // Ids without a dot use "sensor" as the domain, which only affects the emoji fallback.
        String domain = entityId.indexOf('.') > 0 ? entityId.substring(0, entityId.indexOf('.')) : "sensor";
        String unit = unitOf(ent);
        String st = ent.optString("state", "–");
        boolean isPct = unit.equals("%");
        int pct = -1;
        if (isPct) {
            // "85,6" becomes 85.6, rounded to 86 and clamped to 0–100; a non-numeric state leaves
            // -1, meaning no bar and no low warning.
            try { pct = (int) Math.max(0, Math.min(100, Math.round(Double.parseDouble(st.replace(',', '.'))))); }
            catch (Exception ignore) {}
        }
        String dc = "";
        try { JSONObject a = ent.optJSONObject("attributes"); if (a != null) dc = a.optString("device_class", ""); }
        catch (Exception ignore) {}
        // Low means device_class battery (any case) with a parsed value from 0 to 20 inclusive: 20
        // is low, 21 is not.
        boolean low = dc.equalsIgnoreCase("battery") && pct >= 0 && pct <= 20;
        String barColor = low ? "#FFB066" : "#3BE0DA";

        LinearLayout t = tileBase("#0DFFFFFF", "#22303F", false);
        t.setContentDescription(nameOf(ent));
        LinearLayout head = act.hbox(); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(act.T(emoji(domain, ent), 17, "#FFFFFF", act.font(400)),
                new LinearLayout.LayoutParams(-2, -2));
        if (low) {
            head.addView(new View(act.ctx()), new LinearLayout.LayoutParams(0, 1, 1f));
            head.addView(act.T("NIEDRIG", 9, "#FFB066", act.font(600)),
                    new LinearLayout.LayoutParams(-2, -2));
        }
        t.addView(head, new LinearLayout.LayoutParams(-1, -2));
        t.addView(new View(act.ctx()), new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout foot = act.vbox();
        TextView nm = act.T(nameOf(ent), 12, "#A6B4C4", act.font(500));
        nm.setMaxLines(1); nm.setEllipsize(TextUtils.TruncateAt.END);
        foot.addView(nm, new LinearLayout.LayoutParams(-1, -2));

        String val = st;
        try {
            double d = Double.parseDouble(st.replace(',', '.'));
            // Percent values show as whole numbers; others are rounded to tenths and passed to
            // fmt: "12.46" gives "12.5", "13.0" gives "13". A non-numeric state is shown as it is.
            val = unit.equals("%") ? String.valueOf(Math.round(d))
                    : fmt(Math.round(d * 10) / 10.0);
        } catch (Exception ignore) {}
        LinearLayout vrow = act.hbox(); vrow.setGravity(Gravity.BOTTOM);
        TextView vv = act.T(val, 26, "#F3F7FD", act.font(600));
        vv.setMaxLines(1); vv.setEllipsize(TextUtils.TruncateAt.END);
        vrow.addView(vv, new LinearLayout.LayoutParams(-2, -2));
        // The unit suffix appears only when the entity has one.
        if (unit.length() > 0) {
            TextView u = act.T(" " + unit, 14, "#A6B4C4", act.font(500));
            LinearLayout.LayoutParams uLp = new LinearLayout.LayoutParams(-2, -2); uLp.bottomMargin = 3;
            vrow.addView(u, uLp);
        }
        foot.addView(vrow, new LinearLayout.LayoutParams(-1, -2));

        // The bar needs both a "%" unit and a state that parsed.
        if (isPct && pct >= 0) {
            act.space(foot, 1, 7);
            final FrameLayout barWrap = new FrameLayout(act.ctx());
            barWrap.setBackground(act.rr("#14FFFFFF", "#00000000", 3));
            final View barFill = new View(act.ctx());
            barFill.setBackground(act.rr(barColor, "#00000000", 3));
            barWrap.addView(barFill, new FrameLayout.LayoutParams(0, -1));
            foot.addView(barWrap, new LinearLayout.LayoutParams(-1, 4));
            final int p0 = pct;
            barWrap.post(() -> {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) barFill.getLayoutParams();
                // Width is read after layout; at least 3 pixels so 0 % still shows a sliver. A
                // 200-pixel bar at 45 % gets 90.
                lp.width = Math.max(3, (int) (barWrap.getWidth() * p0 / 100f));
                barFill.setLayoutParams(lp);
            });
        }
        t.addView(foot, new LinearLayout.LayoutParams(-1, -2));
        return t;
    }
}
