package de.garsarix.camperdashboard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** View lookups and waiting for background work, shared by the tests. */
final class Ui {
    private Ui() {}

    static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The first TextView under root whose text is s, or null. */
    static TextView text(View root, String s) {
        for (View v : views(root)) {
            if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
        }
        return null;
    }

    /** The first view under root with this content description, or null. */
    static View described(View root, String d) {
        for (View v : views(root)) if (d.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        return null;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
