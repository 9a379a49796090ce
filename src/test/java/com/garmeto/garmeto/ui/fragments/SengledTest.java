/*
 * Tests the Sengled bulb screen against a local Sengled-style open API. bulb queries queryAll with
 * a fixed bearer token and walks devices and their propertyList to read one value, and bulbIs
 * turns that into a yes or no for wait conditions. Each UI action is therefore checked against
 * what the service holds. openSengled reaches the list through menu position 3 and waits until
 * both the adapter and the laid-out children hold the expected count, since rowName and the clicks
 * index children. Two tests set up token state first: one swaps the seeded token for an expired
 * one before services start, the other overwrites the app's token file after the list loads.
 */
package com.garmeto.garmeto.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.model.api.AccessToken;
import com.garmeto.garmeto.testing.Host;
import com.garmeto.garmeto.testing.Phone;
import com.garmeto.garmeto.ui.MainActivity;
import com.garmeto.knetik.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 13: Lights & Sockets → Sengled, against the Sengled stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SengledTest {

    @Before
    public void setUp() {
        // Runs before each test body, so the services each test then starts come after it.
        Host.prepare();
    }

    /** A property of one bulb as the stand-in holds it, read through its own queryAll. */
    private static String bulb(String deviceId, String property) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18083/openapi/api/v1/queryAll").openConnection();
        // The service is read with this fixed token, independent of whatever token the app
        // currently holds.
        connection.setRequestProperty("Authorization", "Bearer sengled-access-0001");
        try (InputStream in = connection.getInputStream()) {
            JsonObject all = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement device : all.getAsJsonArray("devices")) {
                if (device.getAsJsonObject().get("deviceId").getAsString().equals(deviceId)) {
                    for (JsonElement p : device.getAsJsonObject().getAsJsonArray("propertyList")) {
                        if (p.getAsJsonObject().get("property").getAsString().equals(property)) {
                            return p.getAsJsonObject().get("value").getAsString();
                        }
                    }
                }
            }
        }
        // Null means the device or property was not found; bulbIs treats that as no match.
        return null;
    }

    private static boolean bulbIs(String deviceId, String property, String value) {
        try {
            // Calling equals on the expected value means a null from bulb gives false instead of
            // throwing, so a wait keeps polling.
            return value.equals(bulb(deviceId, property));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in, opens menu 3 and taps the Sengled icon; returns the bulb list once it is filled. */
    private static RecyclerView openSengled(ActivityController<MainActivity> main, int bulbs) {
        shadowOf((ListView) main.get().findViewById(R.id.option_list)).performItemClick(3);
        Host.waitFor("the Lights & Sockets screen", () -> main.get().findViewById(R.id.img_sengled) != null, 5000);
        main.get().findViewById(R.id.img_sengled).performClick();
        Host.waitFor("the bulb list", () -> {
            RecyclerView list = (RecyclerView) main.get().findViewById(R.id.device_recycler_view);
            // Both counts are needed: getChildAt indexes laid-out children, which can lag behind
            // the adapter's item count.
            return list != null && list.getAdapter().getItemCount() == bulbs && list.getChildCount() == bulbs;
        }, 20000);
        return (RecyclerView) main.get().findViewById(R.id.device_recycler_view);
    }

    private static String rowName(RecyclerView list, int position) {
        // A child index equals the adapter position only while the list is unscrolled and every
        // row is laid out, which the wait in openSengled ensures for these three rows.
        return ((TextView) list.getChildAt(position).findViewById(R.id.scene_name)).getText().toString();
    }

    @Test
    public void bulbListAllOnAllOffAndBrightness() throws Exception {
        Host.startStandIns("broker", "hub", "subscription", "sengled");
        ActivityController<MainActivity> main = Phone.loginSingleSite();
        RecyclerView list = openSengled(main, 3);

        assertEquals("Sengled", ((TextView) main.get().findViewById(R.id.screen_title)).getText().toString());
        assertEquals("Living room", rowName(list, 0));
        assertEquals("Kitchen", rowName(list, 1));
        assertEquals("Bedroom", rowName(list, 2));

        // All on switches the two bulbs that are off; all off then switches every bulb off.
        main.get().findViewById(R.id.btn_all_on).performClick();
        // Only 0002 and 0003 are checked for on, since they are the two bulbs that start off; all
        // off then checks all three.
        Host.waitFor("all bulbs on", () -> bulbIs("B0CE18140002", "switch", "on")
                && bulbIs("B0CE18140003", "switch", "on"), 10000);
        main.get().findViewById(R.id.btn_all_off).performClick();
        Host.waitFor("all bulbs off", () -> bulbIs("B0CE18140001", "switch", "off")
                && bulbIs("B0CE18140002", "switch", "off") && bulbIs("B0CE18140003", "switch", "off"), 10000);
        Host.idle(500);

        // The Kitchen dialog: its bulb's values, then a brightness drag sent on release.
        list.getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Kitchen", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.txt_brightness_value)).getText().toString());
        assertFalse(((Switch) dialog.findViewById(R.id.on_off_switch)).isChecked());
        SeekBar brightness = (SeekBar) dialog.findViewById(R.id.seek_brightness);
        // setProgress alone does not fire start or stop tracking, so the listener is called around
        // it to mimic a drag, and the app sends on stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(brightness).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(brightness);
        brightness.setProgress(35);
        drag.onStopTrackingTouch(brightness);
        Host.waitFor("the new brightness", () -> bulbIs("B0CE18140002", "brightness", "35"), 10000);
        Host.waitFor("the update toast", () -> Host.toastShown("Sengled updated successfully."), 5000);
        assertEquals("35%", ((TextView) dialog.findViewById(R.id.txt_brightness_value)).getText().toString());

        // A later drag of the colour temperature sends only that, not the brightness again.
        HttpURLConnection control = (HttpURLConnection) new URL("http://127.0.0.1:18083/openapi/api/v1/control").openConnection();
        control.setRequestMethod("POST");
        control.setRequestProperty("Authorization", "Bearer sengled-access-0001");
        control.setDoOutput(true);
        control.getOutputStream().write(("{\"deviceId\": \"B0CE18140002\", \"product\": \"white-bulb\", \"propertyList\": "
                + "[{\"property\": \"brightness\", \"value\": \"80\"}]}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, control.getResponseCode());
        SeekBar colourTemp = (SeekBar) dialog.findViewById(R.id.seek_color_temp);
        drag = shadowOf(colourTemp).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(colourTemp);
        colourTemp.setProgress(20);
        drag.onStopTrackingTouch(colourTemp);
        Host.waitFor("the new colour temperature", () -> bulbIs("B0CE18140002", "colorTemperature", "20"), 10000);
        // The short idle gives any extra request time to land before brightness is read back as
        // 80.
        Host.idle(300);
        assertEquals("80", bulb("B0CE18140002", "brightness"));
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheList() throws Exception {
        File seed = Host.copyOfSeed();
        File hubs = new File(seed, "hubs.json");
        String text = new String(Files.readAllBytes(hubs.toPath()), StandardCharsets.UTF_8);
        // Both replacements must match the seed text exactly, or the file is written back
        // unchanged and the test no longer starts from the expired token.
        text = text.replace("\"sengled-access-0001\"", "\"sengled-access-expired\"")
                .replace("\"sengled-expiry-time\": \"4102444800000\"", "\"sengled-expiry-time\": \"1500000000000\"");
        Files.write(hubs.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Host.startStandIns(seed, "broker", "hub", "subscription", "sengled");

        RecyclerView list = openSengled(Phone.loginSingleSite(), 3);

        assertEquals("Living room", rowName(list, 0));
        // The refreshed token is kept for its three hours, not refreshed again at the next call.
        String kept = new String(Files.readAllBytes(new File(GeneralUtils.getString("SengledTokenFilePath", "")).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(new Gson().fromJson(kept, AccessToken.class).getExpiresIn() > System.currentTimeMillis() + 3600000);
    }

    @Test
    public void anUnreadableTokenFailsTheChangeAndTheBulbIsPutBack() throws Exception {
        Host.startStandIns("broker", "hub", "subscription", "sengled");
        ActivityController<MainActivity> main = Phone.loginSingleSite();
        RecyclerView list = openSengled(main, 3);
        // The file is overwritten only after the list has loaded with a good token, so only the
        // later switch change meets the unreadable token.
        Files.write(new File(GeneralUtils.getString("SengledTokenFilePath", "")).toPath(), "not json".getBytes(StandardCharsets.UTF_8));

        // The Kitchen bulb is off; switching it on goes out without a token and is refused.
        list.getChildAt(1).performClick();
        ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.on_off_switch)).performClick();
        Host.waitFor("the failure toast", () -> Host.toastShown("Sengled failed to update. Please check that it is online and try again."), 10000);
        // The service still has the bulb off, so the refused change never reached it.
        assertEquals("off", bulb("B0CE18140002", "switch"));
        Host.idle(300);
        ((RecyclerView) main.get().findViewById(R.id.device_recycler_view)).getChildAt(1).performClick();
        assertFalse(((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.on_off_switch)).isChecked());
    }
}
