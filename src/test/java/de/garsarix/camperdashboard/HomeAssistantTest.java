/*
 * Tests the Home Assistant tiles against a local server from HomeAssistantStandIn, started with
 * HomeAssistantStandIn.ENTITIES before each test and stopped after it. There are two ways in.
 * start writes ha_url and ha_token into the "launcher" preferences before MainActivity is built,
 * so the activity connects by itself. tiles only needs an activity to hand to HaTiles, whose tile
 * method turns one entity's JSON into a view. Outcomes are read from the server as entity states
 * and as its list of service calls. Ui.await waits for them because they arrive after the click
 * returns.
 */
package de.garsarix.camperdashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HomeAssistantStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class HomeAssistantTest {

    private HomeAssistantStandIn ha;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        ha = HomeAssistantStandIn.start(HomeAssistantStandIn.ENTITIES);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        ha.stop();
    }

    /**
     * With a null token nothing is stored, so the activity starts unconfigured and shows the setup
     * prompt. Any other token, even a wrong one, is stored together with the server URL.
     */
    private View start(String token) {
        if (token != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0).edit()
                    .putString("ha_url", ha.url()).putString("ha_token", token).apply();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get().getWindow().getDecorView();
    }

    private String state(String id) {
        return ha.entity(id).optString("state");
    }

    private static void answer(AlertDialog d, int button) {
        d.getButton(button).performClick();
    }

    @Test
    public void settingsDialogConnectsAndTilesShow() throws Exception {
        View root = start(null);
        Ui.text(root, "Home Assistant einrichten – hier tippen").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog view holds the URL field at index 0 and the token field at index 1.
        ViewGroup fields = (ViewGroup) shadowOf(d).getView();
        ((EditText) fields.getChildAt(0)).setText(ha.url() + "/");
        ((EditText) fields.getChildAt(1)).setText(HomeAssistantStandIn.TOKEN);
        answer(d, DialogInterface.BUTTON_POSITIVE);
        // Tiles are looked up by content description, which carries the entity's friendly name.
        assertTrue(Ui.await(() -> Ui.described(root, "Bordbatterie") != null));
        assertNotNull(Ui.described(root, "Innenlicht"));
        assertEquals(ha.url(), main.get().getSharedPreferences("launcher", 0).getString("ha_url", ""));
    }

    @Test
    public void tapOnSwitchTogglesItAndTheTileFollows() throws Exception {
        View root = start(HomeAssistantStandIn.TOKEN);
        assertTrue(Ui.await(() -> Ui.described(root, "Wasserpumpe") != null));
        // The switch starts off and is shown as AUS. One tap must call the server, after which the
        // tile shows AN and the server state reads on.
        assertNotNull(Ui.text(Ui.described(root, "Wasserpumpe"), "AUS"));
        Ui.described(root, "Wasserpumpe").performClick();
        assertTrue(Ui.await(() -> Ui.text(Ui.described(root, "Wasserpumpe"), "AN") != null));
        assertEquals("on", state("switch.wasserpumpe"));
    }

    @Test
    public void wrongTokenShowsTheError() throws Exception {
        View root = start("falsch");
        // A wrong token yields the 401 text. With the server stopped, confirming the dialog again
        // must yield the unreachable text instead, so the two failures are told apart.
        assertTrue(Ui.await(() -> Ui.text(root, "Home Assistant: Fehler 401 – Token pruefen") != null));
        ha.stop();
        // Tapping the status line opens a dialog whose positive button starts a new connection
        // attempt.
        Ui.text(root, "Home Assistant").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        answer(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Ui.await(() -> Ui.text(root, "Home Assistant nicht erreichbar") != null));
    }

    @Test
    public void selectNumberAndClimateDialogsCallTheirServices() throws Exception {
        View root = start(HomeAssistantStandIn.TOKEN);
        assertTrue(Ui.await(() -> Ui.described(root, "Ladeprofil") != null));

        Ui.described(root, "Ladeprofil").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(Ui.await(() -> state("select.ladeprofil").equals("AGM")));

        Ui.described(root, "Kühlschrank Stufe").performClick();
        AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
        // The number dialog is prefilled with the current state, 3. Typing 9 must leave the server
        // state at 5, not 9.
        assertEquals("3", ((EditText) shadowOf(number).getView()).getText().toString());
        ((EditText) shadowOf(number).getView()).setText("9");
        answer(number, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Ui.await(() -> state("number.kuehlschrank_stufe").equals("5")));

        Ui.described(root, "Heizung").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(Ui.await(() -> state("climate.heizung").equals("off")));
    }

    /**
     * The token x is wrong, but these tests only build single tiles from JSON, and for that the
     * activity alone is enough.
     */
    private HaTiles tiles() {
        start("x");
        return new HaTiles(main.get());
    }

    /**
     * org.json accepts the unquoted keys and single-quoted strings used in these literals.
     */
    private static JSONObject ent(String json) throws Exception {
        return new JSONObject(json);
    }

    @Test
    public void sensorDomainsAreReadOnlyAndControlsReactToTaps() throws Exception {
        HaTiles tiles = tiles();
        // Read-only cases are sensor, binary_sensor and an id with no domain dot. cover and vacuum
        // tiles react to taps.
        assertFalse(tiles.tile(ent("{entity_id:'sensor.gas',state:'40',attributes:{unit_of_measurement:'%'}}")).isClickable());
        assertFalse(tiles.tile(ent("{entity_id:'binary_sensor.tuer',state:'on'}")).isClickable());
        assertFalse(tiles.tile(ent("{entity_id:'nodot',state:'on'}")).isClickable());
        assertTrue(tiles.tile(ent("{entity_id:'cover.luke',state:'open'}")).isClickable());
        assertTrue(tiles.tile(ent("{entity_id:'vacuum.robi',state:'docked'}")).isClickable());
    }

    @Test
    public void onlyLightsWithBrightnessGetTheSlider() throws Exception {
        HaTiles tiles = tiles();
        // A light gets the FrameLayout with a slider if it has a brightness attribute, even 0, or
        // if supported_color_modes lists more than onoff. A light with only onoff gets none, and
        // neither does a switch, whatever its brightness.
        assertTrue(tiles.tile(ent("{entity_id:'light.a',state:'on',attributes:{brightness:0}}")) instanceof FrameLayout);
        assertTrue(tiles.tile(ent("{entity_id:'light.b',state:'off',attributes:{supported_color_modes:['onoff','hs']}}")) instanceof FrameLayout);
        assertFalse(tiles.tile(ent("{entity_id:'light.c',state:'on',attributes:{supported_color_modes:['onoff']}}")) instanceof FrameLayout);
        assertFalse(tiles.tile(ent("{entity_id:'switch.d',state:'on',attributes:{brightness:99}}")) instanceof FrameLayout);
    }

    @Test
    public void unavailableTilesAreDimmedButStillReachTheirService() throws Exception {
        View root = start(HomeAssistantStandIn.TOKEN);
        // Built after start with the right token, so the tap reaches the server.
        View t = new HaTiles(main.get()).tile(ent("{entity_id:'lock.aufbautuer',state:'unavailable',attributes:{friendly_name:'Tuer'}}"));
        // An unavailable entity is drawn at alpha 0.55, and "— n. v." replaces the state label, so
        // "Entriegelt" must be absent.
        assertEquals(0.55f, t.getAlpha(), 0.001f);
        assertNotNull(Ui.text(t, "— n. v."));
        assertNull(Ui.text(t, "Entriegelt"));
        t.performClick();
        // Even while unavailable, a tap on the lock calls lock.lock. The server then reports
        // locked, and its first recorded call begins with that service name.
        assertTrue(Ui.await(() -> state("lock.aufbautuer").equals("locked") && !ha.calls().isEmpty()));
        assertTrue(ha.calls().get(0).startsWith("lock.lock"));
    }

    @Test
    public void lowBatteryNeedsBatteryClassAndAtMostTwentyPercent() throws Exception {
        HaTiles tiles = tiles();
        // Only a numeric state of at most 20 with device_class battery is marked NIEDRIG. 21, 5
        // without the class, and the non-numeric "leer" are not.
        assertNotNull(Ui.text(tiles.tile(ent("{entity_id:'sensor.b',state:'20',attributes:{unit_of_measurement:'%',device_class:'battery'}}")), "NIEDRIG"));
        assertNull(Ui.text(tiles.tile(ent("{entity_id:'sensor.b',state:'21',attributes:{unit_of_measurement:'%',device_class:'battery'}}")), "NIEDRIG"));
        assertNull(Ui.text(tiles.tile(ent("{entity_id:'sensor.w',state:'5',attributes:{unit_of_measurement:'%'}}")), "NIEDRIG"));
        assertNull(Ui.text(tiles.tile(ent("{entity_id:'sensor.b',state:'leer',attributes:{unit_of_measurement:'%',device_class:'battery'}}")), "NIEDRIG"));
    }

    @Test
    public void stepButtonsStopAtTheBoundsAndKeepFineSteps() throws Exception {
        start(HomeAssistantStandIn.TOKEN);
        HaTiles tiles = new HaTiles(main.get());
        // Worked numbers: 29.8 + 0.5 = 30.3 is capped at max_temp 30, and 1 − 1 = 0 is held at min
        // 1. The state "2,5" is read with a decimal comma as 2.5, and adding 0.5 gives 3, which is
        // sent without decimals. 12.3 + 0.05 goes out as exactly 12.35.
        Ui.text(tiles.tile(ent("{entity_id:'climate.heizung',state:'heat',attributes:{temperature:29.8,max_temp:30,target_temp_step:0.5}}")), "+").performClick();
        Ui.text(tiles.tile(ent("{entity_id:'number.kuehlschrank_stufe',state:'1',attributes:{min:1,max:5,step:1}}")), "\u2212").performClick();
        Ui.text(tiles.tile(ent("{entity_id:'number.kuehlschrank_stufe',state:'2,5',attributes:{min:1,max:5,step:0.5}}")), "+").performClick();
        Ui.text(tiles.tile(ent("{entity_id:'number.ladestrom',state:'12,3',attributes:{min:0,max:20,step:0.05}}")), "+").performClick();
        // Each tap makes one call, and the calls are expected in the order of the taps.
        assertTrue(Ui.await(() -> ha.calls().size() == 4));
        assertEquals("climate.set_temperature {\"entity_id\":\"climate.heizung\",\"temperature\":30}", ha.calls().get(0));
        assertEquals("number.set_value {\"entity_id\":\"number.kuehlschrank_stufe\",\"value\":1}", ha.calls().get(1));
        assertEquals("number.set_value {\"entity_id\":\"number.kuehlschrank_stufe\",\"value\":3}", ha.calls().get(2));
        assertEquals("number.set_value {\"entity_id\":\"number.ladestrom\",\"value\":12.35}", ha.calls().get(3));
    }
}
