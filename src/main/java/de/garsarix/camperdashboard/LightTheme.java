/*
 * Translates dark-theme color strings into light-theme ones through a fixed table that is filled
 * once when the class loads. Lookups ignore letter case. Null input and any color not in the table
 * give null, so callers need their own fallback.
 */
package de.garsarix.camperdashboard;

import java.util.HashMap;
import java.util.Locale;

/** Heller UI-Theme: bildet dunkle Farbwerte auf ihre hellen Gegenstuecke ab.
 *  Nicht gelistete Farben liefern null. */

final class LightTheme {
    private static final HashMap<String, String> LIGHT_COLORMAP = new HashMap<String, String>();

    private LightTheme() {}

    static {
        // Paare: {dunkel, hell}
        String[][] p = {
            {"#F3F7FD","#111821"},{"#A6B4C4","#52606E"},{"#6B7787","#8A93A0"},{"#6B7A8C","#8A93A0"},{"#FFFFFF","#111821"},{"#99F3F7FD","#99111821"},{"#C4F6F3","#0E7A75"},{"#33A6B4C4","#22333B47"},
            {"#06070A","#EDF0F5"},{"#0A0D12","#F3F5F9"},{"#0E121A","#FFFFFF"},{"#06080C","#EDF0F5"},{"#070A0F","#E9EDF3"},
            {"#0B0F16","#F3F5F9"},{"#0B1119","#F3F5F9"},{"#0F1620","#FFFFFF"},{"#0A1119","#F3F5F9"},
            {"#141C28","#FFFFFF"},{"#0E151F","#F7F9FC"},{"#1C2636","#ECF0F5"},{"#2A3648","#D3DAE3"},
            {"#22303F","#D8DEE7"},{"#152537","#D8DEE7"},
            {"#3BE0DA","#0FA49D"},{"#4F8DFF","#2E6BE0"},{"#8DBFFF","#3F7AE6"},{"#7CF2A0","#1CA357"},{"#FFB066","#C7791B"},{"#FF8B8B","#DC4141"},
            {"#FF6B6B","#DA3838"},{"#FF6A6A","#DA3838"},{"#FFC65A","#C6881C"},{"#E8A857","#B5771D"},{"#3F7AE6","#2E6BE0"},{"#0BA9D1","#0891B2"},
            {"#05FFFFFF","#08000000"},{"#08FFFFFF","#0A000000"},{"#0AFFFFFF","#0D000000"},{"#0DFFFFFF","#12000000"},
            {"#14FFFFFF","#16000000"},{"#17FFFFFF","#1A000000"},
            {"#8C141C28","#FFFFFFFF"},{"#800E151F","#FCF6F8FB"},{"#73141C28","#F2FFFFFF"},{"#730E151F","#F0F6F8FB"},
            {"#66141C28","#EAFFFFFF"},{"#660E151F","#E8F6F8FB"},{"#B306080C","#C4EDF0F5"},{"#B806080C","#CAEDF0F5"},
            {"#8C06080C","#A6EDF0F5"},{"#D006070A","#D4EDF0F5"},{"#B00A0D12","#C4F3F5F9"},{"#E6070B12","#F0F3F5F9"},
            {"#F21A2331","#FCFFFFFF"},{"#F20E151F","#FAF6F8FB"}
        };
        // Keys are uppercased to match the uppercased lookup, while values are stored as written.
        for (String[] pr : p) LIGHT_COLORMAP.put(pr[0].toUpperCase(Locale.ROOT), pr[1]);
    }

    static String map(String argb) {
        if (argb == null) return null;
        // Matching is on the exact string, so "#4f8dff" finds "#2E6BE0" but "#FF4F8DFF" finds
        // nothing. A result is not looked up again: "#8DBFFF" gives "#3F7AE6" even though that is
        // itself a key.
        return LIGHT_COLORMAP.get(argb.toUpperCase(Locale.ROOT));
    }
}
