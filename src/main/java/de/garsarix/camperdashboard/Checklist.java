/*
 * Builds a read-only checklist preview card from data and helpers supplied by a Host. It counts
 * the items whose checkState is true and shows a title with a done/total count, a progress bar and
 * a scrolling list of rows. Tapping the card calls onOpen. Each call to card builds fresh views
 * from the state at that moment, and nothing here updates them afterwards.
 */
package de.garsarix.camperdashboard;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Abfahr-Checkliste: Vorschau-Karte mit Fortschrittsleiste und Zeilenliste.
 */
class Checklist {
    /**
     * The card takes all of its data, styling and its open action from this interface. checkState
     * is called twice per item: once for the count and once for the row.
     */
    interface Host {
        Context ctx();
        LinearLayout vbox();
        LinearLayout hbox();
        TextView T(String text, int sp, String color, Typeface tf);
        Typeface font(int weight);
        void space(LinearLayout parent, int width, int height);
        GradientDrawable rr(String fillHex, String strokeHex, int radiusDp);
        GradientDrawable pxPanel(int radiusPx);
        List<String> items();
        boolean checkState(String item);
        void onOpen();
    }

    private final Host host;

    Checklist(Host host) {
        this.host = host;
    }

    // Vorschau-Karte
    LinearLayout card() {
        LinearLayout card = host.vbox();
        card.setBackground(host.pxPanel(28));
        card.setPadding(34, 32, 34, 32);
        card.setClickable(true);
        card.setOnClickListener(v -> host.onOpen());
        List<String> items = host.items();
        int erledigt = 0;
        // Counts finished items, so with 3 of 5 checked the header below reads "3/5".
        for (String it : items) if (host.checkState(it)) erledigt++;
        LinearLayout head = host.hbox();
        head.setGravity(Gravity.BOTTOM);
        TextView t = host.T("Alles an Bord", 26, "#F3F7FD", host.font(600));
        head.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView count = host.T(erledigt + "/" + items.size(), 20, "#4F8DFF", host.font(600));
        head.addView(count, new LinearLayout.LayoutParams(-2, -2));
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));
        host.space(card, 1, 18);
        // The total is raised to at least 1, so an empty list gives a "0/0" header and an empty
        // bar instead of dividing by zero in bar.
        card.addView(bar(erledigt, Math.max(1, items.size()), "#4F8DFF"), new LinearLayout.LayoutParams(-1, 8));
        host.space(card, 1, 22);
        // feste Karte, nur die Zeilenliste scrollt
        ScrollView listscroll = new ScrollView(host.ctx());
        listscroll.setVerticalScrollBarEnabled(false);
        LinearLayout rows = host.vbox();
        listscroll.addView(rows);
        for (int i = 0; i < items.size(); i++) {
            String label = items.get(i);
            boolean ok = host.checkState(label);
            rows.addView(previewRow(label, ok));
            // Spacers go only between rows, so there is no gap after the last row.
            if (i < items.size() - 1) host.space(rows, 1, 12);
        }
        // Zero height with weight 1 lets the scroll view take whatever height is left in the card
        // after the header and bar.
        card.addView(listscroll, new LinearLayout.LayoutParams(-1, 0, 1));
        return card;
    }

    // reine Anzeige-Leiste fuer die Vorschau-Karte
    private FrameLayout bar(int erledigt, int gesamt, String farbe) {
        final FrameLayout bar = new FrameLayout(host.ctx());
        bar.setBackground(host.rr("#14FFFFFF", "#00000000", 4));
        final View fill = new View(host.ctx());
        fill.setBackground(host.rr(farbe, "#00000000", 4));
        bar.addView(fill, new FrameLayout.LayoutParams(0, -1));
        // Clamping keeps the done count non-negative and the total at least 1 for the division
        // below.
        final int erl = Math.max(0, erledigt), ges = Math.max(1, gesamt);
        // This is posted because the bar has no width until layout; the runnable runs afterwards
        // and sizes the fill.
        bar.post(() -> {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) fill.getLayoutParams();
            // The fill width is the bar width times the done share, e.g. a 300 px bar with 2 of 5
            // done gives 600 / 5 = 120 px.
            p.width = (int) ((float) (bar.getWidth() * erl) / ges);
            fill.setLayoutParams(p);
        });
        return bar;
    }

    // Zeile fuer die Vorschau-Karte.
    // Rein grafisch: kein Klick, kein Abhaken, kein Zaehler-Update.
    private LinearLayout previewRow(String name, boolean erledigt) {
        LinearLayout row = host.hbox();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(18, 14, 18, 14);
        row.setBackground(host.rr("#08FFFFFF", erledigt ? "#597CF2A0" : "#22303F", 16));

        // Unfinished items get an empty tick box instead of a mark.
        TextView tick = host.T(erledigt ? "\u2713" : "", 18, erledigt ? "#7CF2A0" : "#6B7787", host.font(600));
        tick.setGravity(Gravity.CENTER);
        tick.setBackground(host.rr(erledigt ? "#297CF2A0" : "#08FFFFFF", erledigt ? "#597CF2A0" : "#22303F", 9));
        row.addView(tick, new LinearLayout.LayoutParams(32, 32));

        // The leading spaces keep the title clear of the tick box, and a single line with an
        // ellipsis stops long names from growing the row.
        TextView title = host.T("  " + name, 19, erledigt ? "#F3F7FD" : "#A6B4C4", host.font(400));
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }
}
