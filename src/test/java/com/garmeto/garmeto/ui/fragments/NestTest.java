/*
 * Drives the app's Nest thermostat screen under Robolectric against local services, checking both
 * what the screen shows and what reaches the Nest-style database. Each test starts the services it
 * needs, logs in on a single site and opens the screen through the menu. Two tests first edit a
 * copy of the seed data. Because network work finishes asynchronously, the tests wait on toasts,
 * view state or database values rather than asserting at once. cloud reads values back over REST
 * with the hub's nest token, so a UI change counts only once the database holds it, and tearDown
 * stops the nest service after every test.
 */
package com.garmeto.garmeto.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.testing.Host;
import com.garmeto.garmeto.testing.Phone;
import com.garmeto.garmeto.ui.MainActivity;
import com.garmeto.knetik.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 14: Temperature → Nest, against the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NestTest {

    @Before
    public void setUp() {
        // Runs before each test body, so the services each test starts, including those started
        // from an edited seed, come after it.
        Host.prepare();
    }

    /** Later tests' logins would otherwise connect to Nest and show its toast. */
    @After
    public void tearDown() {
        Host.stopStandIns("nest");
    }

    /**
     * Casts without a null check, so the view must already exist; the tests wait for ambient_temp
     * to be non-null before reading through here.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Menu 4, then the Nest icon. */
    private static void openNest(MainActivity activity) {
        // Position 4 of option_list is the entry whose screen holds img_nest; the idle between the
        // click and the lookup gives that screen time to appear, or findViewById could return
        // null.
        shadowOf((ListView) activity.findViewById(R.id.option_list)).performItemClick(4);
        Host.idle(100);
        activity.findViewById(R.id.img_nest).performClick();
    }

    /** A value in the stand-in's database, read through its REST API with the hub's nest token. */
    private static String cloud(String path) {
        try {
            // The body is the raw JSON value at that path, so strings come back with their quotes
            // (hence "\"away\"" and "\"heat-cool\"" below) while numbers do not ("21.5", "71").
            URL url = new URL("http://127.0.0.1:18087/" + path + ".json?auth="
                    + GeneralUtils.getHubParams().getNestToken());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Turns any read failure into an unchecked exception so callers, including the waitFor
            // conditions, need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void hubTokenShowsTheThermostatAndChangesReachTheCloud() {
        // All four services are up before login, so the hub can hand over its nest token and the
        // database already holds the seeded structure and thermostat.
        Host.startStandIns("broker", "hub", "subscription", "nest");
        MainActivity activity = Phone.loginSingleSite().get();
        // The Firebase client may still be backing off (up to 30 s) from a stand-in an earlier test did not start.
        Host.waitFor("the Nest connection", () -> Host.toastShown("Connection Established with Nest"), 45000);
        openNest(activity);
        Host.waitFor("the thermostat", () -> activity.findViewById(R.id.ambient_temp) != null
                && text(activity, R.id.ambient_temp).length() > 0, 20000);

        // These are the seed's values as the screen first shows them: the Home site, the Hallway
        // thermostat, target 21.0 and ambient 19.5 in Celsius, and the structure at home.
        assertEquals("Home", ((Spinner) activity.findViewById(R.id.select_site_spinner)).getSelectedItem());
        assertEquals("Hallway", ((Spinner) activity.findViewById(R.id.select_thermostat_spinner)).getSelectedItem());
        assertEquals("21.0\u00B0C", text(activity, R.id.current_temp));
        assertEquals("19.5\u00B0C", text(activity, R.id.ambient_temp));
        assertEquals("HOME", text(activity, R.id.structure_away_btn));

        String thermostat = "devices/thermostats/thermostat-hallway/";
        // In Celsius the up arrow steps by 0.5, so 21.0 becomes 21.5. The screen shows it at once,
        // while the database write is only awaited afterwards.
        activity.findViewById(R.id.temp_up).performClick();
        assertEquals("21.5\u00B0C", text(activity, R.id.current_temp));
        Host.waitFor("the new target", () -> cloud(thermostat + "target_temperature_c").equals("21.5"), 10000);
        // A tap on the temperature shows it in the other unit, in which the arrows then step.
        activity.findViewById(R.id.current_temp).performClick();
        assertEquals("67\u00B0F", text(activity, R.id.ambient_temp));
        assertEquals("70\u00B0F", text(activity, R.id.current_temp));
        // In Fahrenheit the step is one degree, so 70 becomes 71, and the change lands in the
        // target_temperature_f field rather than the Celsius one.
        activity.findViewById(R.id.temp_up).performClick();
        assertEquals("71\u00B0F", text(activity, R.id.current_temp));
        Host.waitFor("the new target in F", () -> cloud(thermostat + "target_temperature_f").equals("71"), 10000);

        // Heat-cool mode is confirmed three ways: by its toast, by hvac_mode in the database and
        // by range_control becoming visible; range_button is then disabled.
        activity.findViewById(R.id.range_button).performClick();
        Host.waitFor("the mode message", () -> Host.toastShown("Switched to HEAT\u2022COOL mode successfully"), 10000);
        assertEquals("\"heat-cool\"", cloud(thermostat + "hvac_mode"));
        Host.waitFor("the range control", () -> activity.findViewById(R.id.range_control).getVisibility() == View.VISIBLE, 10000);
        assertFalse(activity.findViewById(R.id.range_button).isEnabled());

        // The button label flips to the away string before the write is confirmed. The
        // thermostat's own text follows only after the database reports away.
        activity.findViewById(R.id.structure_away_btn).performClick();
        assertEquals(activity.getString(R.string.away_state_away), text(activity, R.id.structure_away_btn));
        Host.waitFor("away", () -> cloud("structures/structure-home/away").equals("\"away\""), 10000);
        Host.waitFor("the away thermostat", () -> text(activity, R.id.current_temp)
                .equals(activity.getString(R.string.thermostat_away)), 10000);
    }

    @Test
    public void refusedTokenReportsTheAuthFailure() throws IOException {
        // The seed copy is edited before any service starts, so the hub hands the phone the
        // changed token from the beginning.
        File seed = Host.copyOfSeed();
        File hubs = new File(seed, "hubs.json");
        String json = new String(Files.readAllBytes(hubs.toPath()), StandardCharsets.UTF_8);
        // The hub's token with another signature.
        Files.write(hubs.toPath(), json.replaceFirst("(\"nest-token\": \"[^\"]*\\.)[^\"]*\"", "$1c2lnbmVkIGJ5IHNvbWVvbmUgZWxzZQ\"")
                .getBytes(StandardCharsets.UTF_8));
        Host.startStandIns(seed, "broker", "hub", "subscription", "nest");
        MainActivity activity = Phone.loginSingleSite().get();
        openNest(activity);

        Host.waitFor("the auth failure", () -> Host.toastShown("Unable to authenticate nest account.  Please check you"
                + " are still logged into your nest account on your hub and try again."), 20000);
        // The lookup defaults to true, so this passes only if the app has explicitly stored false
        // for NestInitialised after the refused login.
        assertFalse(GeneralUtils.getBoolean("NestInitialised", true));
    }

    @Test
    public void aSiteWhoseThermostatsAreGoneShowsNone() throws IOException {
        File seed = Host.copyOfSeed();
        File nest = new File(seed, "nest.json");
        String json = new String(Files.readAllBytes(nest.toPath()), StandardCharsets.UTF_8);
        // Adds an Office structure ahead of the seeded ones, and its only thermostat id,
        // thermostat-gone, is added nowhere else in the data. replace rewrites every occurrence of
        // the opening text.
        Files.write(nest.toPath(), json.replace("\"structures\": {", "\"structures\": {\"structure-office\": {\"structure_id\": "
                + "\"structure-office\", \"name\": \"Office\", \"away\": \"home\", \"thermostats\": [\"thermostat-gone\"]},")
                .getBytes(StandardCharsets.UTF_8));
        Host.startStandIns(seed, "broker", "hub", "subscription", "nest");
        MainActivity activity = Phone.loginSingleSite().get();
        Host.waitFor("the Nest connection", () -> Host.toastShown("Connection Established with Nest"), 45000);
        openNest(activity);
        Host.waitFor("the thermostat", () -> activity.findViewById(R.id.ambient_temp) != null
                && text(activity, R.id.ambient_temp).length() > 0, 20000);

        Spinner sites = (Spinner) activity.findViewById(R.id.select_site_spinner);
        // The site spinner reaches two entries only once both structures have arrived, with Office
        // second at position 1.
        Host.waitFor("both sites", () -> sites.getCount() == 2, 45000);
        assertEquals("Office", sites.getItemAtPosition(1));
        sites.setSelection(1);
        // Choosing Office must show no_thermostats_text and hide controls_view entirely (GONE),
        // not just leave the controls empty.
        Host.waitFor("no thermostats", () -> activity.findViewById(R.id.no_thermostats_text).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, activity.findViewById(R.id.controls_view).getVisibility());
    }
}
