/*
 * Applies OTA settings carried as extras on a matching broadcast to a new UpdateManager and logs
 * them. When the "check" extra is true, it also starts an update check.
 */
package de.garsarix.camperdashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Nimmt OTA-Einstellungen per Broadcast entgegen und prueft auf Wunsch
 *  ("check") sofort auf Updates. */
public class OtaConfigReceiver extends BroadcastReceiver {
    public static final String ACTION = "de.garsarix.camperdashboard.OTA_CONFIG";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        Context c = context.getApplicationContext();
        UpdateManager m = new UpdateManager(c);
        // Each setter runs only if its extra is present, so one broadcast can change a single
        // setting and leave the others alone.
        if (intent.hasExtra("channel")) m.setChannel(intent.getStringExtra("channel"));
        if (intent.hasExtra("manifest_urls")) m.setManifestUrls(intent.getStringExtra("manifest_urls"));
        // The default of true is used only when "silent" is present but not a boolean.
        if (intent.hasExtra("silent")) m.setSilentInstall(intent.getBooleanExtra("silent", true));
        Log.i("CamperDashboard",
                "OTA config: channel=" + m.channel() + " urlsExtra=" + intent.hasExtra("manifest_urls")
                + " check=" + intent.getBooleanExtra("check", false));
        if (intent.getBooleanExtra("check", false)) m.checkAndUpdate(false);
    }
}
