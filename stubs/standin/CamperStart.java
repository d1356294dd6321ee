/*
 * The host's part of the local start (Robolectric plays the head unit): starts the stand-ins,
 * plugs in the CarPlay adapter and an accelerometer, points the app at the stand-ins, launches
 * MainActivity as the launcher would, prints what the screen shows, writes a screenshot and keeps
 * the app (and its settings page) running for -Dseconds=N (60 by default).
 *
 *   mvn -q test -Dtest=CamperStart -Dseconds=60
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import de.garsarix.camperdashboard.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = CarplayAdapterStandIn.Connection.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CamperStart {

    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("seconds", 60);
        HomeAssistantStandIn ha = HomeAssistantStandIn.start(HomeAssistantStandIn.ENTITIES);
        TelegramStandIn tg = TelegramStandIn.start();
        tg.chatWrites(4711, "/start");
        BackendStandIn backend = BackendStandIn.start(Arrays.asList("gpt-4.1-mini", "gpt-4.1", "o4-mini"), 182_400);
        UpdateServerStandIn updates = UpdateServerStandIn.start(UpdateServerStandIn.FOLDER);

        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("launcher", 0).edit()
                .putString("ha_url", ha.url()).putString("ha_token", HomeAssistantStandIn.TOKEN)
                .putString("tg_api_base", tg.apiBase()).apply();
        CarplayAdapterStandIn.plugIn(app);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(acc);

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        // Van steht leicht schief: 2 Grad nach rechts geneigt.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[]{-0.34f, 0f, 9.8f}).build());
        // Only this one accelerometer reading reaches the app's listeners, because the Robolectric
        // sensor manager passes on just the events sent to it by hand; a real accelerometer keeps
        // sending readings for as long as a listener stays registered.
        run(3);

        View root = main.get().getWindow().getDecorView();
        System.out.println("== Screen ==");
        print(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/camper-dashboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("Settings page: http://127.0.0.1:8789/   (also /notify, /tg/test, /tg/detect)");
        System.out.println("Telegram stand-in token " + TelegramStandIn.TOKEN + ", chat 4711 wrote /start");
        System.out.println("Update manifest: " + updates.url("manifest.json"));
        System.out.println("Running for " + seconds + " s ...");
        run(seconds);

        main.pause().stop().destroy();
        ha.stop();
        tg.stop();
        backend.stop();
        updates.stop();
    }

    /** Lets the main looper run for the given time. */
    private static void run(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
