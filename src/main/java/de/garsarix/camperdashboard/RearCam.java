/*
 * Shows a camera feed from a bound DVR service on a Surface supplied by the caller. The latest
 * Surface is kept in pending. preview sends it with the selected channel only once the service is
 * connected and the surface is valid, so start, setSurface, switchChannel and the connection
 * callback can arrive in any order. stop clears the preview, unbinds and resets all state, so a
 * later start binds again. The Listener receives each state string.
 */
package de.garsarix.camperdashboard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import com.spd.dvr.aidl.IDVRService;

/** Rueckfahr-Kamera ueber den SPD-DVR-Dienst. Haelt das Ziel-Surface und
 *  startet die Vorschau, sobald der Dienst verbunden ist. */
public class RearCam {
    public interface Listener { void onState(String s); }

    private static final String TAG = "RearCam";
    private final Context ctx;
    private final Listener listener;

    private IDVRService svc;
    private Surface pending; // Ziel-Surface, darf null sein
    /**
     * Volatile so a read on another thread sees the latest channel; the default is 1.
     */
    private volatile int channelNo = 1;
    private ServiceConnection conn;
    private boolean bound;

    // gespeicherten Kanal aus den SharedPreferences laden
    public RearCam(Context ctx, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
        try {
            // Any failure while reading preferences leaves channel 1.
            channelNo = this.ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE).getInt("rearcam_ch", 1);
        } catch (Exception ignored) {
        }
    }

    public int getChannel() {
        return channelNo;
    }

    // Vorschau auf dem alten Kanal beenden, dann auf dem neuen starten
    public void switchChannel(int ch) {
        try {
            // Sends the current channel with a null surface before channelNo changes. Without a
            // valid pending surface, the new channel is only stored for the next preview.
            if (svc != null) svc.startPreviewByChannel(channelNo, null);
        } catch (Exception ignored) {
        }
        channelNo = ch;
        preview(pending);
    }

    private void log(String s) {
        Log.i(TAG, s);
    }

    private void state(String s) {
        log(s);
        if (listener != null) listener.onState(s);
    }

    /** Dienst binden und Vorschau starten. */
    public void start(Surface surface) {
        pending = surface;
        if (svc != null) {
            preview(pending);
            return;
        }
        if (bound) return; // Bindung läuft schon; onServiceConnected zeigt pending
        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName n, IBinder b) {
                svc = IDVRService.asInterface(b);
                log("DVR-Service verbunden");
                // Uses pending as it is at connect time, so a surface set while binding was in
                // progress is the one shown.
                preview(pending);
            }

            @Override
            public void onServiceDisconnected(ComponentName n) {
                // bound stays true, so start will not bind again, and preview does nothing until
                // the service reconnects.
                svc = null;
                state("service-getrennt");
            }
        };
        try {
            Intent i = new Intent("com.spd.service.dvrservice");
            i.setPackage("com.spd.dvr");
            // A false result, like an exception, leaves bound false, so the next start tries to
            // bind again.
            bound = ctx.bindService(i, conn, Context.BIND_AUTO_CREATE);
            log("bindService=" + bound);
            if (!bound) state("bind-fehlgeschlagen");
        } catch (Exception e) {
            log("bind-Fehler: " + e);
            state("fehler");
        }
    }

    /** Startet die Vorschau, sofern Dienst und gueltiges Surface vorhanden sind. */
    private void preview(Surface surface) {
        // Returns quietly until both the service and a valid surface exist; a later start,
        // setSurface or connection retries.
        if (svc == null || surface == null || !surface.isValid()) return;
        try {
            svc.startPreviewByChannel(channelNo, surface);
            state("laeuft");
            log("startPreviewByChannel(" + channelNo + ") gesendet");
        } catch (Exception e) {
            log("startPreview-Fehler: " + e);
            state("fehler");
        }
    }

    // Surface wechselt (null erlaubt); bei verbundenem Dienst sofort neu anzeigen
    public void setSurface(Surface surface) {
        pending = surface;
        // Without a connection, the surface is only stored for onServiceConnected to use.
        if (svc != null) preview(pending);
    }

    public void stop() {
        try {
            // The preview is released while svc is still set, before unbinding.
            if (svc != null) svc.startPreviewByChannel(channelNo, null);
        } catch (Exception ignored) {
        }
        try {
            if (bound && conn != null) ctx.unbindService(conn);
        } catch (Exception ignored) {
        }
        bound = false;
        conn = null;
        svc = null;
        pending = null;
    }
}
