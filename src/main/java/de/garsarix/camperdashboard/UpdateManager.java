/*
 * Reads a JSON manifest for the selected channel and, if it offers a newer versionCode than the
 * installed one, downloads the package and installs it through a PackageInstaller session.
 * checkAndUpdate starts a new thread. check tries the comma-separated manifest URLs in order, uses
 * the first one that returns parseable JSON, and resolves the package URL relative to it. Channel,
 * URL list and silent flag are kept in the "launcher" prefs and read at check time, so the setters
 * take effect on the next check. Errors end up only in the log.
 */
package de.garsarix.camperdashboard;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * OTA-Updates: Manifest je Kanal ({"stable":{"versionCode":2,"url":"app.apk"}, ...}) von der ersten
 * erreichbaren Manifest-URL, Paket laden und per PackageInstaller-Session installieren.
 */
class UpdateManager {

    private static final String TAG = "UpdateManager";
    /**
     * Action of the private broadcast to which the install session reports its status.
     */
    private static final String ACTION_STATUS = "de.garsarix.camperdashboard.INSTALL_STATUS";

    private final Context ctx;

    UpdateManager(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("launcher", 0);
    }

    void setChannel(String channel) { prefs().edit().putString("ota_channel", channel).apply(); }

    void setManifestUrls(String csv) { prefs().edit().putString("ota_manifest_urls", csv).apply(); }

    void setSilentInstall(boolean silent) { prefs().edit().putBoolean("ota_silent", silent).apply(); }

    /**
     * Defaults to "stable" when the pref was never set.
     */
    String channel() { return prefs().getString("ota_channel", "stable"); }

    /** Prueft im Hintergrund; force installiert auch eine nicht neuere Version. */
    void checkAndUpdate(boolean force) {
        // Each call starts its own thread.
        new Thread(() -> {
            try { check(force); } catch (Exception e) { Log.w(TAG, "Update fehlgeschlagen", e); }
        }, "UpdateManager").start();
    }

    private void check(boolean force) throws Exception {
        // An empty setting splits into one blank entry, so no URL is tried and nothing happens.
        for (String u : prefs().getString("ota_manifest_urls", "").split(",")) {
            if (u.trim().isEmpty()) continue;
            URL manifestUrl = new URL(u.trim());
            JSONObject manifest;
            // An unreachable or malformed manifest moves on to the next URL.
            try { manifest = new JSONObject(MainActivity.read(open(manifestUrl).getInputStream())); }
            catch (Exception e) { Log.i(TAG, "Manifest nicht erreichbar: " + u); continue; }
            JSONObject entry = manifest.optJSONObject(channel());
            // The first readable manifest ends the search, even if it lacks this channel or offers
            // nothing newer; later URLs serve only when earlier ones are unreachable.
            if (entry == null) return;
            // Example: installed 3 and available 3 stops here unless force is set; available 4
            // goes on to install.
            long installed = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
            long available = entry.getLong("versionCode");
            Log.i(TAG, "Kanal " + channel() + ": installiert " + installed + ", verfuegbar " + available);
            if (!force && available <= installed) return;
            // A relative url is resolved against the manifest URL, e.g. "app.apk" beside a
            // manifest in /ota/ becomes /ota/app.apk.
            install(open(new URL(manifestUrl, entry.getString("url"))));
            return;
        }
    }

    private static HttpURLConnection open(URL url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(30000);
        // Reading the code performs the request; any status other than 200 becomes an IOException.
        if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode() + " " + url);
        return c;
    }

    private void install(HttpURLConnection download) throws Exception {
        // Silent install is the default when the pref was never set.
        boolean silent = prefs().getBoolean("ota_silent", true);
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(ctx.getPackageName());
        // setRequireUserAction exists only from Android 12 (S) on; older versions keep the system
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(silent ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                    : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        int id = pi.createSession(params);
        try (PackageInstaller.Session s = pi.openSession(id)) {
            // A length of -1 means the size is unknown; fsync makes the written data durable
            // before the session is committed.
            try (InputStream in = download.getInputStream(); OutputStream out = s.openWrite("update.apk", 0, -1)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                s.fsync(out);
            }
            // Registered during each install; the receiver acts only on STATUS_PENDING_USER_ACTION
            // and then starts the confirmation activity the system supplies.
            ctx.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    // Ohne Silent-Install bestaetigt der Nutzer im System-Dialog.
                    Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION
                            && confirm != null) {
                        c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            }, new IntentFilter(ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
            // FLAG_MUTABLE lets the installer add its status extras, and using the session id as
            // the request code keeps the pending intents of different sessions apart.
            s.commit(PendingIntent.getBroadcast(ctx, id, new Intent(ACTION_STATUS).setPackage(ctx.getPackageName()),
                    PendingIntent.FLAG_MUTABLE).getIntentSender());
            // commit returns at once; the outcome arrives only through the broadcast.
            Log.i(TAG, "Update-Session " + id + " uebergeben (silent=" + silent + ")");
        }
    }
}
