package com.garmeto.garmeto.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.testing.Host;
import com.garmeto.garmeto.testing.Phone;
import com.garmeto.garmeto.testing.Tap;
import com.garmeto.garmeto.ui.LoginActivity;
import com.garmeto.garmeto.ui.MainActivity;
import com.garmeto.knetik.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Jobs 6, 7, 9 and 11: the hub's alarm, holiday mode, cameras and smart devices from the menu. */
@RunWith(RobolectricTestRunner.class)
public class HubControlTest {

    /**
     * The hub topic that Taps listen on and that hubState publishes its login to.
     */
    private static final String HUB = "hub-token-0001";

    /**
     * Stays null until a test logs in.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Host.startStandIns("broker", "hub", "subscription");
        Host.prepare();
    }

    /**
     * Idles 300 ms after the click so the chosen fragment is shown before its views are looked up.
     */
    private void openMenu(int position) {
        shadowOf((ListView) main.get().findViewById(R.id.option_list)).performItemClick(position);
        Host.idle(300);
    }

    private View screen(int id) {
        // Looks only inside the fragment now in fragment_container, so ids in the activity's own
        // layout are not matched.
        return main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(id);
    }

    private View row(int recyclerId, int position, int id) {
        // findViewByPosition returns null for a row that is not laid out, so the next call throws.
        // The smart-devices test scrolls back to row 0 for this reason.
        return ((RecyclerView) screen(recyclerId)).getLayoutManager().findViewByPosition(position).findViewById(id);
    }

    private String footer() {
        // status_text belongs to the activity outside the fragment, and the tests read ARMED or
        // DISARMED from it.
        return ((TextView) main.get().findViewById(R.id.status_text)).getText().toString();
    }

    private static boolean progressShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reports false when no dialog has been shown yet, as well as when the latest one is
        // closed.
        return dialog != null && dialog.isShowing();
    }

    /** Plays the part of the media player: the stream at the URI set is prepared. */
    private static void prepareStream(VideoView video) {
        // Robolectric never prepares a stream itself, so the test calls the listener the app
        // registered, with a null player.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
    }

    /** Logs the app out, then logs in to the hub as another phone and returns the params it holds. */
    private JsonObject hubState() throws Exception {
        // Logs out first, because the hub refuses a second phone while the app holds it, as
        // hubRefusesAnInvalidTokenAndASecondPhone shows.
        main.get().logoutUser();
        try (Tap reader = new Tap("reader-phone")) {
            // Makes up to 10 login attempts 1 s apart and stops once a HUBParams message is
            // counted. If none arrives, findFirst().get() throws NoSuchElementException.
            for (int i = 0; i < 10 && reader.count("HUBParams") == 0; i++) {
                reader.publish(HUB, "{\"task\":\"login-request\",\"login-msg\":"
                        + "{\"access-token\":\"access-0001\",\"mobile-token\":\"reader-phone\"}}");
                Host.idle(1000);
            }
            return JsonParser.parseString(reader.messages.stream().filter(m -> m.contains("HUBParams"))
                    .findFirst().get()).getAsJsonObject();
        }
    }

    /**
     * Restarts the hub from a seed whose first hub has a third camera, "Drive", that streams, and a
     * third device of a family the app has no row for.
     */
    private static void hubWithADriveCamera() throws Exception {
        // Edits a copy of the seed. Drive is added as operational, and the sensor gets id 9,
        // status "0" and family "18" in the first hub's params.
        File seed = Host.copyOfSeed();
        Path hubs = new File(seed, "hubs.json").toPath();
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(hubs), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject drive = new JsonObject();
        drive.addProperty("camera_title", "Drive");
        drive.addProperty("camera_operational", "true");
        json.getAsJsonArray("hubs").get(0).getAsJsonObject().getAsJsonObject("params")
                .getAsJsonArray("camera-details").add(drive);
        JsonObject sensor = new JsonObject();
        sensor.addProperty("device_id", "9");
        sensor.addProperty("device_name", "Door sensor");
        sensor.addProperty("device_status", "0");
        sensor.addProperty("device_family", "18");
        json.getAsJsonArray("hubs").get(0).getAsJsonObject().getAsJsonObject("params")
                .getAsJsonArray("device-details").add(sensor);
        Files.write(hubs, json.toString().getBytes(StandardCharsets.UTF_8));
        Host.startStandIns(seed, "hub");
    }

    @Test
    public void armsTheChosenZoneThenDisarms() throws Exception {
        main = Phone.loginSingleSite();
        openMenu(0);
        View arm = screen(R.id.btn_armdisarm);

        // With no zone switched on, arming is refused and the footer stays DISARMED.
        arm.performClick();
        assertTrue(Host.toastShown("Please first select a zone to arm"));
        assertEquals("DISARMED", footer());

        // Switches on row 0 and arms again, which the hub must confirm within 20 s.
        row(R.id.zone_recycler_view, 0, R.id.zone_switch).performClick();
        arm.performClick();
        Host.waitFor("the armed footer", () -> footer().equals("ARMED"), 20000);
        assertEquals("System is Armed", ((TextView) screen(R.id.sys_status_title_text)).getText().toString());
        Switch hall = (Switch) row(R.id.zone_recycler_view, 0, R.id.zone_switch);
        Switch garage = (Switch) row(R.id.zone_recycler_view, 1, R.id.zone_switch);
        // Once armed, the chosen zone stays checked and locked. The unchosen zone is unchecked and
        // locked too.
        assertTrue(hall.isChecked() && !hall.isEnabled());
        assertFalse(garage.isChecked() || garage.isEnabled());

        arm.performClick();
        Host.waitFor("the disarmed footer", () -> footer().equals("DISARMED"), 20000);
        assertEquals("System is Disarmed", ((TextView) screen(R.id.sys_status_title_text)).getText().toString());
        // Disarming unlocks the zone switches.
        assertTrue(row(R.id.zone_recycler_view, 1, R.id.zone_switch).isEnabled());

        JsonObject hub = hubState();
        // The hub keeps system-state 0 after disarming, but zone 0 still holds ZoneState 1 from
        // the arming choice.
        assertEquals(0, hub.get("system-state").getAsInt());
        JsonArray zones = hub.getAsJsonArray("zones");
        assertEquals(1, zones.get(0).getAsJsonObject().get("ZoneState").getAsInt());
        assertEquals(0, zones.get(1).getAsJsonObject().get("ZoneState").getAsInt());
    }

    @Test
    public void holidayModeSwitchedOnIsKeptByTheHub() throws Exception {
        main = Phone.loginSingleSite();
        openMenu(5);
        // Row 5 opens a dialog, not a fragment, so the switch is found through the latest dialog.
        Switch holiday = (Switch) ShadowDialog.getLatestDialog().findViewById(R.id.schedule_switch);
        assertFalse(holiday.isChecked());

        holiday.performClick();
        // The progress dialog closes when the hub answers. The app's own copy of the hub params
        // must then show the schedule activated.
        Host.waitFor("the hub's answer", () -> !progressShown(), 20000);
        assertTrue(GeneralUtils.getHubParams().getHolidaySchedules().get(0).getHolidayActivated());

        // Reopening must show the switch on, and the hub must report isHolidayActivated too.
        openMenu(5);
        assertTrue(((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.schedule_switch)).isChecked());
        assertTrue(hubState().getAsJsonArray("holiday-schedule").get(0).getAsJsonObject()
                .get("isHolidayActivated").getAsBoolean());
    }

    @Test
    public void liveViewPlaysTheStreamAndChangesCamera() throws Exception {
        hubWithADriveCamera();
        try (Tap hubInbox = new Tap(HUB)) {
            main = Phone.loginSingleSite();
            // Counts PRACKs over 4 s before the live view as a baseline for the check after
            // leaving it.
            long pracks = hubInbox.count("\"PRACK\"");
            Host.idle(4000);
            long pracksBefore = hubInbox.count("\"PRACK\"") - pracks;
            openMenu(1);
            VideoView video = (VideoView) screen(R.id.video_view);
            ShadowVideoView player = shadowOf(video);
            ListView cameras = (ListView) screen(R.id.list_camera);
            assertEquals(3, cameras.getAdapter().getCount());

            // The stream URI is set only after the hub is ready. Camera 0 must have been requested
            // exactly once.
            Host.waitFor("the stream after ready", () -> player.getVideoURIString() != null, 20000);
            assertEquals("rtsp://127.0.0.1:18554/HUB-0001/live", player.getVideoURIString());
            Host.waitFor("the live view request", () -> hubInbox.count("{\"task\":\"live-view-request\",\"camera\":{\"camera-id\":\"0\"}}") == 1, 5000);
            prepareStream(video);
            assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
            // After prepare, the player starts and at least one ACK reaches the hub.
            assertTrue(hubInbox.count("\"ACK\"") >= 1);

            // Row 1 is not operational: a toast is shown and no request is sent, as the zero count
            // for camera-id 1 confirms later.
            shadowOf(cameras).performItemClick(1);
            Host.idle(300);
            assertTrue(Host.toastShown("Back garden is not operational"));

            // Keeps the current listener. A different instance later shows that the app has set a
            // new stream.
            MediaPlayer.OnPreparedListener firstStream = player.getOnPreparedListener();
            shadowOf(cameras).performItemClick(2);
            // Choosing Drive stops the player, requests camera 2 and sets the stream again.
            Host.waitFor("the camera change", () -> player.getCurrentVideoState() == ShadowVideoView.STOP, 20000);
            Host.waitFor("the change request", () -> hubInbox.count("\"camera-id\":\"2\"") == 1, 5000);
            Host.waitFor("the stream again", () -> player.getOnPreparedListener() != firstStream, 5000);
            prepareStream(video);
            assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
            assertEquals(0, hubInbox.count("\"camera-id\":\"1\""));

            main.get().onBackPressed();
            // Leaving the live view asks the hub to switch back to camera 0.
            Host.waitFor("the first camera back", () -> hubInbox.count("{\"task\":\"camera-change-request\",\"camera-id\":\"0\"}") == 1, 5000);
            // One PRACK chain again, as before the live view.
            pracks = hubInbox.count("\"PRACK\"");
            Host.idle(4000);
            // Allows at most one PRACK more than the baseline. For example, a baseline of 4 gives
            // a limit of 5, so a chain left running by the live view would go over.
            assertTrue(hubInbox.count("\"PRACK\"") - pracks <= pracksBefore + 1);
        }
    }

    @Test
    public void smartDevicesSwitchAndDimThroughTheHub() throws Exception {
        hubWithADriveCamera();
        try (Tap hubInbox = new Tap(HUB)) {
            main = Phone.loginSingleSite();
            openMenu(3);
            // The lights icon on the smart screen opens the camera view above the device list.
            screen(R.id.img_lights).performClick();
            Host.idle(300);
            VideoView video = (VideoView) screen(R.id.video_view);
            Host.waitFor("the camera stream", () -> shadowOf(video).getVideoURIString() != null, 20000);
            prepareStream(video);
            // The next camera requested is 2, so camera 1, which is not operational, is passed
            // over.
            screen(R.id.next_button).performClick();
            Host.waitFor("the next camera", () -> hubInbox.count("\"camera-id\":\"2\"") == 1, 5000);

            Switch lamp = (Switch) row(R.id.device_recycler_view, 0, R.id.device_switch);
            SeekBar dimmer = (SeekBar) row(R.id.device_recycler_view, 1, R.id.device_dimmer);
            assertEquals("Lamp socket", ((TextView) row(R.id.device_recycler_view, 0, R.id.device_title)).getText().toString());
            assertFalse(lamp.isChecked());
            // The dimmer row starts at 40 from the seed.
            assertEquals(40, dimmer.getProgress());
            // The sensor, of a family that has no row, is passed over.
            ((RecyclerView) screen(R.id.device_recycler_view)).scrollToPosition(2);
            Host.idle(300);
            assertEquals(3, ((RecyclerView) screen(R.id.device_recycler_view)).getLayoutManager().getItemCount());
            ((RecyclerView) screen(R.id.device_recycler_view)).scrollToPosition(0);
            Host.idle(300);

            lamp.performClick();
            // Waits until the app's hub params record status "1", then idles so the list rebinds.
            // The row is fetched again rather than reusing the old view.
            Host.waitFor("the switch update", () -> "1".equals(GeneralUtils.getHubParams().getDeviceDetails().get(0).getStatus()), 20000);
            Host.idle(300);
            assertTrue(((Switch) row(R.id.device_recycler_view, 0, R.id.device_switch)).isChecked());

            dimmer.setProgress(75);
            // setProgress alone sends nothing, so the test calls the stop-tracking callback the
            // app registered.
            shadowOf(dimmer).getOnSeekBarChangeListener().onStopTrackingTouch(dimmer);
            Host.waitFor("the dimmer update", () -> "75".equals(GeneralUtils.getHubParams().getDeviceDetails().get(1).getStatus()), 20000);
            Host.idle(300);
            assertEquals(75, ((SeekBar) row(R.id.device_recycler_view, 1, R.id.device_dimmer)).getProgress());

            // Both changes must also be kept by the hub.
            JsonArray devices = hubState().getAsJsonArray("device-details");
            assertEquals("1", devices.get(0).getAsJsonObject().get("device_status").getAsString());
            assertEquals("75", devices.get(1).getAsJsonObject().get("device_status").getAsString());
        }
    }

    @Test
    public void aHubWithoutCamerasDevicesOrSchedulesSaysSo() {
        ActivityController<LoginActivity> login = Phone.openLogin();
        // The test expects site 1 of the multi account to have no cameras, devices or holiday
        // schedules.
        Phone.typeAndLogin(login.get(), "multi@example.com", "5678");
        Phone.chooseNumber(0);
        Phone.chooseSite(1);
        main = Phone.enterMainScreen(login);

        openMenu(1);
        assertTrue(Host.toastShown("No cameras are currently operational"));
        openMenu(5);
        assertTrue(Host.toastShown("No holiday schedules found"));
        openMenu(3);
        screen(R.id.img_lights).performClick();
        assertTrue(Host.toastShown("No devices available"));
    }
}
