/*
 * Checks the main dashboard in a 1280x720 dp landscape configuration: the checklist tile and its
 * counter, the level view driven by an accelerometer registered through ShadowSensorManager, the
 * CarPlay button's launch, and the day and night palettes. Each test builds MainActivity through
 * start. start keeps the controller in main so tearDown can pause, stop and destroy it, which
 * means every test has to call start.
 */
package de.garsarix.camperdashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import de.garsarix.camperdashboard.carplay.CarplayActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class DashboardTest {

    /**
     * Set by start and needed by tearDown.
     */
    private ActivityController<MainActivity> main;

    private View start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get().getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    @Test
    public void showsChecklistLevelAndCarplayButton() {
        View root = start();
        assertNotNull(Ui.text(root, "Alles an Bord"));
        assertNotNull(Ui.text(root, "0/7"));
        // The width check proves the level view was laid out, not just added to the tree.
        assertTrue(Ui.views(root).stream().anyMatch(v -> v instanceof LevelView && v.getWidth() > 0));
        TextView carplay = Ui.text(root, "CarPlay");
        // Index 0 of getCompoundDrawables is the left drawable, where the CarPlay icon must sit.
        assertTrue(carplay.getCompoundDrawables()[0] instanceof LineIconDrawable);
        carplay.performClick();
        assertEquals(CarplayActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tickingAnItemInTheOpenedListChangesTheCounter() {
        View root = start();
        ((View) Ui.text(root, "Alles an Bord").getParent().getParent()).performClick();
        android.app.AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(1);
        list.dismiss();
        // Idling the main looper runs work posted while the dialog closed, so the counter is read
        // after it has updated.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Ticking item 1 moves the counter from 0/7 to 1/7. The next assertion shows that index 1
        // is the "Dachluken & Fenster zu" entry.
        assertNotNull(Ui.text(root, "1/7"));
        assertTrue(main.get().checkState("Dachluken & Fenster zu"));
    }

    @Test
    public void accelerometerMovesAndColoursTheBubble() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before start so it already exists when MainActivity registers its
        // listener.
        sensors.addSensor(acc);
        View root = start();
        LevelView level = (LevelView) Ui.views(root).stream().filter(v -> v instanceof LevelView).findFirst().get();

        // Level case: gravity lies wholly on z, so dx is 0 and the bubble takes the colour
        // c("#7CF2A0").
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0f, 0f, 9.81f}).build());
        assertEquals(0f, (float) ReflectionHelpers.getField(level, "dx"), 0.01f);
        assertEquals(main.get().c("#7CF2A0"), (int) ReflectionHelpers.getField(level, "bubbleColor"));

        // Right side 10 degrees down: the bubble goes left, out of the target box.
        double a = Math.toRadians(10);
        // Worked numbers: x = -9.81·sin 10° ≈ -1.70 and z = 9.81·cos 10° ≈ 9.66. The test expects
        // dx to be the tilt in degrees, -10, and dy to stay 0 because y is 0.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc,
                new float[]{(float) (-9.81 * Math.sin(a)), 0f, (float) (9.81 * Math.cos(a))}).build());
        assertEquals(-10f, (float) ReflectionHelpers.getField(level, "dx"), 0.01f);
        assertEquals(0f, (float) ReflectionHelpers.getField(level, "dy"), 0.01f);
        assertEquals(main.get().c("#FFB066"), (int) ReflectionHelpers.getField(level, "bubbleColor"));

        main.pause();
        // Pausing must unregister the activity as a sensor listener. resume follows so that the
        // pause in tearDown starts from a resumed activity.
        assertFalse(sensors.hasListener(main.get()));
        main.resume();
    }

    private int background() {
        View root = start();
        // Reads the colour of the first view under android.R.id.content, which carries the screen
        // background.
        return ((ColorDrawable) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
    }

    @Test
    @Config(qualifiers = "+notnight")
    public void dayModeIsLight() {
        assertEquals(Color.parseColor("#EDF0F5"), background());
        // c maps a colour into the current palette. In day mode #7CF2A0 becomes #1CA357; in night
        // mode it stays as written.
        assertEquals(Color.parseColor("#1CA357"), main.get().c("#7CF2A0"));
    }

    @Test
    @Config(qualifiers = "+night")
    public void nightModeIsDark() {
        assertEquals(Color.parseColor("#06070A"), background());
        assertEquals(Color.parseColor("#7CF2A0"), main.get().c("#7CF2A0"));
    }
}
