package com.garmeto.garmeto.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 16: the Momit screen against the Momit stand-in. Its icon is hidden, so the test shows it as
 * the app shows every screen, through MainActivity.onFragmentInteraction.
 */
@RunWith(RobolectricTestRunner.class)
public class MomitTest {

    @Before
    public void setUp() {
        Host.prepare();
    }

    /**
     * Sends an optional form body as-is and an optional sessionToken header, then parses the reply
     * as a JSON object. HttpURLConnection throws IOException from getInputStream on an error
     * status.
     */
    private static JsonObject call(String method, String path, String form, String session) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18085" + path).openConnection();
        connection.setRequestMethod(method);
        if (session != null) {
            connection.setRequestProperty("sessionToken", session);
        }
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The set point the stand-in holds for a thermostat, read through its own API. */
    private static double setpoint(long deviceId) throws IOException {
        // Trades a login token for a session token, then reads data.setpoint of the device.
        String login = call("POST", "/user/login", "email=user%40mail.example&password=PASSWORD_PLACEHOLDER", null)
                .getAsJsonObject("data").get("loginToken").getAsString();
        String session = call("POST", "/user/session", "loginToken=" + login, null)
                .getAsJsonObject("data").get("sessionToken").getAsString();
        return call("GET", "/device/" + deviceId, null, session).getAsJsonObject("data").get("setpoint").getAsDouble();
    }

    private static ActivityController<MainActivity> openMomit() {
        ActivityController<MainActivity> main = Phone.loginSingleSite();
        main.get().onFragmentInteraction(MomitFragment.newInstance());
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void logsInListsThermostatsAndSendsASetPoint() throws Exception {
        // The living room starts 0.3 above the floor of 10.
        File seed = Host.copyOfSeed();
        File momit = new File(seed, "momit.json");
        String text = new String(Files.readAllBytes(momit.toPath()), StandardCharsets.UTF_8);
        Files.write(momit.toPath(), text.replace("\"setpoint\": 21.0", "\"setpoint\": 10.3").getBytes(StandardCharsets.UTF_8));
        Host.startStandIns(seed, "broker", "hub", "subscription", "momit");
        MainActivity main = openMomit().get();
        // The spinner does not exist until the thermostat list arrives, so the wait checks for
        // null before counting 2 items.
        Host.waitFor("the thermostats", () -> main.findViewById(R.id.spinnerDeviceName) != null
                && ((Spinner) main.findViewById(R.id.spinnerDeviceName)).getCount() == 2, 20000);

        Spinner spinner = (Spinner) main.findViewById(R.id.spinnerDeviceName);
        assertEquals("Living room", spinner.getItemAtPosition(0));
        assertEquals("Bedroom", spinner.getItemAtPosition(1));
        assertEquals("10.3", text(main, R.id.set_point));
        // The first thermostat's set point and current temperature are shown once it is selected.
        assertEquals("20.4", text(main, R.id.temperature));

        // The first poll, sent with the list, answers before the user presses (a reply in flight
        // would overwrite the unsent value).
        Host.idle(1500);
        // Quick presses end in one request carrying the last value; the fourth stops at the floor.
        for (int i = 0; i < 4; i++) {
            // Each press lowers 10.3 by 0.1: 10.2, then 10.1, then 10.0. The fourth press stays at
            // 10.0.
            main.findViewById(R.id.temp_down).performClick();
        }
        assertEquals("10.0", text(main, R.id.set_point));
        Host.waitFor("the change toast", () -> ShadowToast.showedToast("Changed temperature successfully."), 10000);
        assertEquals(10.0, setpoint(7001), 0);

        // A press on one thermostat, then another chosen before the send, still sets the first.
        main.findViewById(R.id.temp_up).performClick();
        spinner.setSelection(1);
        Host.waitFor("the living room set point", () -> {
            try {
                return setpoint(7001) == 10.1;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
        // The bedroom, device 7002, keeps its 18.5.
        assertEquals(18.5, setpoint(7002), 0);
        spinner.setSelection(0);
        Host.idle(500);

        // A refused change puts the set point back.
        Host.stopStandIns("momit");
        main.findViewById(R.id.temp_up).performClick();
        assertEquals("10.2", text(main, R.id.set_point));
        Host.waitFor("the failure toast", () -> ShadowToast.showedToast("Failed to change temperature."), 10000);
        assertEquals("10.1", text(main, R.id.set_point));

        // Leaving the screen stops its 10 s poll.
        main.getSupportFragmentManager().popBackStackImmediate();
    }

    @Test
    public void aFailedLoginShowsTheConnectionFailedView() throws Exception {
        File seed = Host.copyOfSeed();
        File momit = new File(seed, "momit.json");
        String text = new String(Files.readAllBytes(momit.toPath()), StandardCharsets.UTF_8);
        Files.write(momit.toPath(), text.replace("\"PASSWORD_PLACEHOLDER\"", "\"another-password\"")
                .getBytes(StandardCharsets.UTF_8));
        Host.startStandIns("broker", "hub", "subscription");
        Host.startStandIns(seed, "momit");
        MainActivity main = openMomit().get();

        Host.waitFor("the connection failed view", () -> main.findViewById(R.id.connection_failed_layout) != null
                && main.findViewById(R.id.connection_failed_layout).getVisibility() == View.VISIBLE, 20000);
        // The normal layout stays hidden while the failure view shows.
        assertEquals(View.GONE, main.findViewById(R.id.momit_layout).getVisibility());
        assertTrue(ShadowToast.showedToast("Failed to connect to your Momit account."));
    }

    @Test
    public void leavingBeforeTheThermostatsArriveIsQuiet() {
        Host.startStandIns("broker", "hub", "subscription", "momit");
        MainActivity main = openMomit().get();
        // Leaves at once and then idles 3 s. The spinner must still be absent, so a late reply
        // does not build the screen.
        main.getSupportFragmentManager().popBackStackImmediate();
        Host.idle(3000);
        assertNull(main.findViewById(R.id.spinnerDeviceName));
    }
}
