/*
 * Shows a full-screen video surface for a CarPlay session with a floating close button, and passes
 * that surface and touch input to the shared link in MainActivity.CARPLAY. When the surface is
 * created, it is handed to the link through setSurface. Touches are scaled to 0..1 fractions of
 * the view size and sent with a numeric action code through sendTouch. Both paths read the static
 * field at the moment of use, so nothing happens while it is null, and touches are also dropped
 * while the link is not running.
 */
package de.garsarix.camperdashboard.carplay;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.garsarix.camperdashboard.MainActivity;

/**
 * CarPlay-Vollbild mit schwebendem Schließen-Button oben rechts.
 *
 * Das Surface wird beim Anlegen an CarplayLink übergeben.
 *
 * Touches werden auf 0..1 normalisiert und als ACTION_DOWN/MOVE/UP
 * an CarplayLink weitergereicht.
 */
public class CarplayActivity extends Activity {

    private SurfaceView sv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        sv = new SurfaceView(this);
        root.addView(sv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Schwebender Schließen-Button oben rechts über dem CarPlay-Bild.
        int btn = 88;
        TextView close = new TextView(this);
        close.setText("\u2921");
        close.setTextSize(28);
        close.setTextColor(Color.WHITE);
        close.setGravity(Gravity.CENTER);
        close.setBackgroundColor(0xB3000000);
        // Width, height and the margins below are raw pixels, not dp, so the button's physical
        // size changes with screen density.
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(btn, btn,
                Gravity.TOP | Gravity.END);
        clp.setMargins(0, 24, 24, 0);
        close.setClickable(true);
        close.setOnClickListener(v -> finish());
        root.addView(close, clp);

        setContentView(root);

        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) {
                CarplayLink link = MainActivity.CARPLAY;
                if (link != null) {
                    link.setSurface(h.getSurface());
                }
            }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hi) { }
            @Override public void surfaceDestroyed(SurfaceHolder h) { }
        });

        sv.setOnTouchListener((v, ev) -> {
            forward(v, ev);
            // Returning true consumes the DOWN, so the view keeps receiving the MOVE and UP events
            // of that gesture.
            return true;
        });
    }

    private void forward(View v, MotionEvent ev) {
        CarplayLink link = MainActivity.CARPLAY;
        if (link == null || !link.isRunning()) return;
        int vw = v.getWidth(), vh = v.getHeight();
        // Before layout the size is zero, and returning here avoids dividing by it.
        if (vw <= 0 || vh <= 0) return;
        // Clamping keeps drags past the edge in range: for example, x=1100 on a 1000-px-wide view
        // gives 1.1, which is sent as 1.0.
        float nx = Math.max(0f, Math.min(1f, ev.getX() / vw));
        float ny = Math.max(0f, Math.min(1f, ev.getY() / vh));
        int action;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: action = 14; break;  // ACTION_DOWN
            case MotionEvent.ACTION_UP:
            // A cancelled gesture ends with the same code as a lift. Every other masked action,
            // including extra-pointer events, is sent as a move.
            case MotionEvent.ACTION_CANCEL: action = 16; break; // ACTION_UP
            default: action = 15; break;                       // ACTION_MOVE
        }
        link.sendTouch(nx, ny, action);
    }

    @Override protected void onResume() {
        super.onResume();
        // Vollbild: Navigations- und Statusbar ausblenden.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override public void finish() {
        super.finish();
        // Kein Bildschirm-Übergang.
        overridePendingTransition(0, 0);
    }
}
