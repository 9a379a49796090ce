/*
 * Exercises the Netatmo thermostat screen against a local Netatmo-style API, starting from a hub
 * token made invalid so the app must obtain a new one before anything works. setUp edits a copy of
 * the seed, starts the services and then prepares the host. The single test logs in, opens the
 * screen, and steps through set point, away mode, its end time, the off state and failure
 * handling. module and setpoint read the thermostat back with whatever access_token the app has
 * stored, so assertions check what the service holds, while waitForMode polls the on-screen mode
 * text as changes land asynchronously.
 */
package com.garmeto.garmeto.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.garmeto.garmeto.testing.Host;
import com.garmeto.garmeto.testing.Phone;
import com.garmeto.garmeto.ui.MainActivity;
import com.garmeto.knetik.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

/** Job 15: Temperature → Netatmo, against the Netatmo stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetatmoTest {

    /**
     * Written into the hub data in place of the seeded token; the test later asserts that the
     * stored token is no longer this value.
     */
    private static final String HUB_TOKEN = "netatmo-access-token-expired";

    /**
     * Set at the start of the test; text, module and setpoint all read through it, so they cannot
     * be used before login.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // The hub hands over an access token that has expired (the stand-in no longer takes it).
        File seed = Host.copyOfSeed();
        File hubs = new File(seed, "hubs.json");
        String json = new String(Files.readAllBytes(hubs.toPath()), StandardCharsets.UTF_8);
        // Both edits are needed: the token is renamed and expires_in drops to 0, so the app starts
        // with an expired token that the service no longer accepts.
        Files.write(hubs.toPath(), json.replace("\"netatmo-access-token-1\"", "\"" + HUB_TOKEN + "\"")
                .replace("\"expires_in\": 10800", "\"expires_in\": 0").getBytes(StandardCharsets.UTF_8));
        Host.startStandIns(seed, "broker", "hub", "subscription", "netatmo");
        // Here the services start before Host.prepare, unlike NestTest, where prepare runs first
        // and each test starts its own services.
        Host.prepare();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The thermostat module as the stand-in reports it, read with the token the app now holds. */
    private JsonObject module() {
        // An empty string is sent if the app has stored no token yet.
        String token = PreferenceManager.getDefaultSharedPreferences(activity).getString("access_token", "");
        try (InputStream in = new URL("http://127.0.0.1:18084/api/getthermostatsdata?access_token=" + token).openStream()) {
            // Assumes the first device's first module is the thermostat; a missing body, device or
            // module throws instead of returning null.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("body").getAsJsonArray("devices").get(0).getAsJsonObject()
                    .getAsJsonArray("modules").get(0).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String setpoint(String key) {
        JsonObject setpoint = module().getAsJsonObject("setpoint");
        // Returns null for an absent key, which is why the waits below compare with
        // "7.0".equals(...) rather than calling equals on the result.
        return setpoint.has(key) ? setpoint.get(key).getAsString() : null;
    }

    private void waitForMode(String text) {
        Host.waitFor(text, () -> text(R.id.setpoint_mode).equals(text), 15000);
    }

    @Test
    public void expiredTokenIsRefreshedThenSetpointAwayAndEndTimeReachTheThermostat() {
        activity = Phone.loginSingleSite().get();
        shadowOf((ListView) activity.findViewById(R.id.option_list)).performItemClick(4);
        Host.idle(100);
        activity.findViewById(R.id.img_netatmo).performClick();
        Host.waitFor("the station", () -> activity.findViewById(R.id.select_thermostat_spinner) != null
                && ((Spinner) activity.findViewById(R.id.select_thermostat_spinner)).getCount() > 0, 20000);

        assertEquals("Home", ((Spinner) activity.findViewById(R.id.select_thermostat_spinner)).getSelectedItem());
        // Confirms the stored token was replaced, which the test takes as evidence that the app
        // refreshed it.
        assertNotEquals(HUB_TOKEN, PreferenceManager.getDefaultSharedPreferences(activity).getString("access_token", ""));
        waitForMode("Currently in program mode");
        assertEquals("19.0", text(R.id.consigne_temp));
        assertEquals("20.5", text(R.id.mesure_temp));

        // One press moves the set point from 19.0 to 19.5 and puts the thermostat into manual mode
        // on the service.
        activity.findViewById(R.id.temp_up).performClick();
        assertEquals("19.5", text(R.id.consigne_temp));
        waitForMode("Currently in manual mode");
        assertEquals("manual", setpoint("setpoint_mode"));
        assertEquals("19.5", setpoint("setpoint_temp"));

        Switch away = (Switch) activity.findViewById(R.id.away_switch);
        away.performClick();
        // The switch is disabled while the change is in flight; the test later waits for it to be
        // enabled again before the next press.
        assertFalse(away.isEnabled());
        waitForMode("Thermostat is in AWAY mode until changed");
        assertEquals("away", setpoint("setpoint_mode"));

        // The mode text opens the time picker for the end of away mode.
        activity.findViewById(R.id.setpoint_mode).performClick();
        Host.idle(200);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 59);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar endTime = Calendar.getInstance();
        // Calendar.getInstance keeps the current milliseconds, which set does not clear. Dividing
        // by 1000 drops them, so 23:59:00.734 today becomes that whole second, matching the
        // service's setpoint_endtime.
        endTime.set(endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH), 23, 59, 0);
        Host.waitFor("the end time", () -> String.valueOf(endTime.getTimeInMillis() / 1000).equals(setpoint("setpoint_endtime")), 10000);
        assertEquals("away", setpoint("setpoint_mode"));

        // Leaving away mode goes to manual at 15.0.
        Host.waitFor("the switches", away::isEnabled, 10000);
        away.performClick();
        waitForMode("Currently in manual mode");
        assertEquals("15.0", setpoint("setpoint_temp"));
        assertEquals("15.0", text(R.id.consigne_temp));

        // Down to the 7.0 floor, where the next press turns the thermostat off; a press at OFF
        // sends no manual set point.
        for (int i = 0; i < 16; i++) {
            activity.findViewById(R.id.temp_down).performClick();
        }
        Host.waitFor("7.0", () -> "7.0".equals(setpoint("setpoint_temp")), 15000);
        // The screen reads the thermostat back 2 s after a change.
        Host.idle(3000);
        // The press after the floor shows OFF and sets mode off. The next press at OFF is followed
        // by a 5 s idle, after which mode must still be off.
        activity.findViewById(R.id.temp_down).performClick();
        assertEquals("OFF", text(R.id.consigne_temp));
        Host.waitFor("off", () -> "off".equals(setpoint("setpoint_mode")), 15000);
        activity.findViewById(R.id.temp_down).performClick();
        Host.idle(5000);
        assertEquals("off", setpoint("setpoint_mode"));
        assertEquals("OFF", text(R.id.consigne_temp));

        // With the service gone, a change fails: the switches come back and the text goes.
        Host.stopStandIns("netatmo");
        // With the service stopped, the away change fails. The asserts check that both switches
        // are enabled again and that syncing_text is hidden.
        away.performClick();
        Host.waitFor("the failure toast", () -> Host.toastShown("Failed to update device."), 10000);
        assertTrue(away.isEnabled());
        assertTrue(activity.findViewById(R.id.frostguard_switch).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.syncing_text).getVisibility());
        // So does the list when the screen opens again, and its dialog goes.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Popping the back stack returns to the screen holding img_netatmo. Resetting
        // Robolectric's record of toasts first means the next wait needs a toast from the reopened
        // screen.
        ShadowToast.reset();
        activity.findViewById(R.id.img_netatmo).performClick();
        Host.waitFor("the failure toast", () -> Host.toastShown("Failed to update device."), 10000);
        // After the failed load, the latest dialog must have been dismissed rather than left
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
