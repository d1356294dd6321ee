/*
 * Keeps named snapshots of six travel-profile prefs as a JSON array under "rr_profiles", with the
 * active index under "rr_profile_active", while the live values stay in their own keys. Each
 * method reloads the array first. The methods that change it write the array and the index back
 * through one editor. When nothing usable is stored, load presents a single "Standard" profile
 * built from the live fields. switchTo first saves the live fields into the active profile and
 * then copies profile i into the live keys, so edits made since the last switch are kept.
 */
package de.garsarix.camperdashboard;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reiseprofile fuer die Karte "Reiseprofil" der Einstellungsseite. Ein Profil haelt deren Felder;
 * die aktuellen Werte stehen wie bisher direkt in den Prefs, die Profile in "rr_profiles".
 */
final class RrProfiles {

    /**
     * rr_dog is stored as a boolean and the others as strings; current and apply both treat it as
     * a special case.
     */
    private static final String[] FIELDS = {"rr_adults", "rr_kids", "rr_dog", "rr_interests",
            "rr_constraints", "rr_freetext"};

    private RrProfiles() {}

    /** Gespeicherte Profile; ohne eines ein Profil "Standard" mit den aktuellen Feldern. */
    private static JSONArray load(SharedPreferences p) {
        try {
            JSONArray a = new JSONArray(p.getString("rr_profiles", "[]"));
            // An empty or unparsable array falls through to the default.
            if (a.length() > 0) return a;
        } catch (JSONException ignored) { }
        // This default is not written back until a later save.
        return new JSONArray().put(current(p, "Standard"));
    }

    private static JSONObject current(SharedPreferences p, String name) {
        JSONObject o = new JSONObject();
        try {
            o.put("name", name);
            for (String k : FIELDS) {
                // Only keys present in the prefs are copied, so an unset field stays absent from
                // the profile.
                if (p.contains(k)) o.put(k, k.equals("rr_dog") ? p.getBoolean(k, false) : p.getString(k, ""));
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return o;
    }

    private static void apply(SharedPreferences.Editor e, JSONObject profile) {
        for (String k : FIELDS) {
            // An absent key is removed from the prefs, so loading a profile also clears fields
            // that the profile never had.
            if (!profile.has(k)) e.remove(k);
            else if (k.equals("rr_dog")) e.putBoolean(k, profile.optBoolean(k));
            else e.putString(k, profile.optString(k));
        }
    }

    /**
     * One apply commits the field changes, the array and the active index together.
     */
    private static void save(SharedPreferences.Editor e, JSONArray a, int active) {
        e.putString("rr_profiles", a.toString()).putInt("rr_profile_active", active).apply();
    }

    static String[] names(SharedPreferences p) {
        JSONArray a = load(p);
        String[] n = new String[a.length()];
        for (int i = 0; i < n.length; i++) n[i] = a.optJSONObject(i).optString("name");
        return n;
    }

    static int activeIndex(SharedPreferences p) {
        int i = p.getInt("rr_profile_active", 0);
        // A stored index that is out of range falls back to 0, e.g. after the array shrank.
        return i >= 0 && i < load(p).length() ? i : 0;
    }

    /** Sichert die aktuellen Felder ins aktive Profil und laedt Profil i. */
    static void switchTo(SharedPreferences p, int i) {
        JSONArray a = load(p);
        if (i < 0 || i >= a.length()) return;
        int active = activeIndex(p);
        try {
            // Overwrites the active entry with the live fields and keeps its name.
            a.put(active, current(p, a.getJSONObject(active).optString("name")));
            SharedPreferences.Editor e = p.edit();
            apply(e, a.getJSONObject(i));
            save(e, a, i);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Neues Profil als Kopie der aktuellen Felder. */
    static void create(SharedPreferences p, String name) {
        if (name == null || name.trim().isEmpty()) return;
        // The new profile is appended but not activated. With nothing stored, this saves two
        // profiles built from the live fields: the implicit "Standard" and the new one.
        JSONArray a = load(p).put(current(p, name.trim()));
        save(p.edit(), a, activeIndex(p));
    }

    static void rename(SharedPreferences p, int i, String name) {
        JSONArray a = load(p);
        // Out-of-range indexes and blank names are ignored.
        if (i < 0 || i >= a.length() || name == null || name.trim().isEmpty()) return;
        try { a.getJSONObject(i).put("name", name.trim()); }
        catch (JSONException e) { throw new IllegalStateException(e); }
        save(p.edit(), a, activeIndex(p));
    }

    /** Loescht Profil i; das letzte bleibt. Ist es das aktive, wird das vorige geladen. */
    static void delete(SharedPreferences p, int i) {
        JSONArray a = load(p);
        // The last remaining profile cannot be deleted.
        if (i < 0 || i >= a.length() || a.length() == 1) return;
        int active = activeIndex(p);
        a.remove(i);
        SharedPreferences.Editor e = p.edit();
        // With profiles A, B, C and C active, deleting C loads B into the live fields; deleting A
        // keeps C active at its new index 1. The live fields of a deleted active profile are
        // discarded, not saved.
        if (i == active) {
            active = Math.max(0, i - 1);
            apply(e, a.optJSONObject(active));
        } else if (i < active) {
            active--;
        }
        save(e, a, active);
    }
}
