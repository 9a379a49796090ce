/*
 * Runs under the "Kunobi" flavor, set in setUp, so the login screen offers both btn_scenes and
 * btn_philipshue. It checks the lists these buttons open and the messages sent when a row is
 * clicked. A Tap subscribed to the topic "hub-token-0001" counts what the app publishes to the
 * hub. logInWith covers a first press, which logs in and picks a number before the screen opens.
 * openWithStoredTokens covers later presses, which start the screen straight away from tokens
 * already saved. The last test removes the hub's scenes and moods from a seed copy, then stops the
 * hub to check the no-response path.
 */
package com.garmeto.garmeto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeto.garmeto.core.AppConfig;
import com.garmeto.garmeto.testing.Host;
import com.garmeto.garmeto.testing.Phone;
import com.garmeto.garmeto.testing.Tap;
import com.garmeto.knetik.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 17 and 18: the Scenes and Philips Hue buttons of the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

    @Before
    public void setUp() {
        Host.prepare();
        // Set after prepare, which leaves FLAVOR alone; tearDown restores "Knetik" so the change
        // does not reach other test classes.
        AppConfig.FLAVOR = "Kunobi";
    }

    @After
    public void tearDown() {
        AppConfig.FLAVOR = "Knetik";
    }

    private static TextView row(Activity activity, int recyclerId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerId);
        // Rows only exist once the adapter has data and the list has laid them out, so this runs
        // the looper until a view holder exists at the position.
        Host.waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null, 20000);
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.scene_name);
    }

    /** Types the account and presses the button; with no tokens stored this logs in first. */
    private static <T extends Activity> ActivityController<T> logInWith(ActivityController<LoginActivity> login,
                                                                        int button, Class<T> screen) {
        ((EditText) login.get().findViewById(R.id.edit_email)).setText(Phone.SINGLE);
        ((EditText) login.get().findViewById(R.id.edit_pass)).setText(Phone.SINGLE_PIN);
        // With no tokens saved yet, the click starts a login; choosing number 0 completes it, and
        // the requested screen is awaited for up to 30 seconds.
        login.get().findViewById(button).performClick();
        Phone.chooseNumber(0);
        return Host.next(login.get(), screen, 30000);
    }

    /** The screen the button starts at once, from the tokens stored, without logging in. */
    private static <T extends Activity> ActivityController<T> openWithStoredTokens(
            ActivityController<LoginActivity> login, int button, Class<T> screen) {
        login.get().findViewById(button).performClick();
        // Read at once, with no waiting, because a click with saved tokens starts the screen
        // synchronously.
        Intent started = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }

    @Test
    public void scenesButtonLogsInThenListsAndActivatesAScene() throws Exception {
        Host.startStandIns("broker", "hub", "subscription");
        // Subscribed before the login so that every request the app sends on this hub token's
        // topic is counted.
        try (Tap hubInbox = new Tap("hub-token-0001")) {
            ActivityController<LoginActivity> login = Phone.openLogin();
            ActivityController<ScenesActivity> scenes = logInWith(login, R.id.btn_scenes, ScenesActivity.class);

            assertEquals("Good Night", row(scenes.get(), R.id.scenes_recycler_view, 0).getText().toString());
            TextView away = row(scenes.get(), R.id.scenes_recycler_view, 1);
            assertEquals("Away", away.getText().toString());
            ((View) away.getParent()).performClick();
            Host.waitFor("the scene toast", () -> Host.toastShown("Scene activated successfully"), 20000);
            // Exactly one activation request naming Away reached the hub topic, so the click
            // published once.
            assertEquals(1, hubInbox.count("\"scene-name\":\"Away\""));

            // Back on the login screen the stored tokens open the screen again without a login.
            scenes.pause().stop().destroy();
            // Reuses the same login controller, whose tokens from the first login let the button
            // open the screen directly.
            scenes = openWithStoredTokens(login, R.id.btn_scenes, ScenesActivity.class);
            assertEquals("Good Night", row(scenes.get(), R.id.scenes_recycler_view, 0).getText().toString());
        }
    }

    @Test
    public void philipsHueButtonListsAndActivatesAMood() throws Exception {
        Host.startStandIns("broker", "hub", "subscription");
        try (Tap hubInbox = new Tap("hub-token-0001")) {
            ActivityController<LoginActivity> login = Phone.openLogin();
            ActivityController<PhilipsHueActivity> hue = logInWith(login, R.id.btn_philipshue, PhilipsHueActivity.class);

            assertEquals("Relax", row(hue.get(), R.id.philipshue_scenes_recycler_view, 0).getText().toString());
            TextView concentrate = row(hue.get(), R.id.philipshue_scenes_recycler_view, 1);
            assertEquals("Concentrate", concentrate.getText().toString());
            ((View) concentrate.getParent()).performClick();
            Host.waitFor("the mood toast", () -> Host.toastShown("Mood scene activated successfully"), 20000);
            // Moods are sent by id, and the second row, Concentrate, goes out as "2".
            assertEquals(1, hubInbox.count("\"mood-id\":\"2\""));
        }
    }

    @Test
    public void hubWithoutScenesOrMoodsAndASilentHubAreReported() throws Exception {
        File seed = Host.copyOfSeed();
        File hubs = new File(seed, "hubs.json");
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(hubs.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject hub = json.getAsJsonArray("hubs").get(0).getAsJsonObject();
        // Removing both keys from the first hub in the seed copy makes it answer with neither
        // list.
        hub.remove("scenes");
        hub.remove("moods");
        Files.write(hubs.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Host.startStandIns(seed, "broker", "hub", "subscription");

        try (Tap hubInbox = new Tap("hub-token-0001")) {
            ActivityController<LoginActivity> login = Phone.openLogin();
            ActivityController<ScenesActivity> scenes = logInWith(login, R.id.btn_scenes, ScenesActivity.class);
            View noScenes = scenes.get().findViewById(R.id.no_scenes_text);
            // With no scenes, the screen shows no_scenes_text instead of rows.
            Host.waitFor("the no scenes text", () -> noScenes.getVisibility() == View.VISIBLE, 20000);
            scenes.pause().stop().destroy();

            ActivityController<PhilipsHueActivity> hue = openWithStoredTokens(login, R.id.btn_philipshue, PhilipsHueActivity.class);
            // With no moods, the screen reports it by toast rather than a text view.
            Host.waitFor("the no moods toast", () -> Host.toastShown("No mood scenes available"), 20000);
            hue.pause().stop().destroy();

            Host.stopStandIns("hub");
            // The count before reopening is kept so the wait below can tell a new, unanswered
            // request from the earlier ones.
            long requests = hubInbox.count("scenes-list-request");
            scenes = openWithStoredTokens(login, R.id.btn_scenes, ScenesActivity.class);
            Host.waitFor("the unanswered list request", () -> hubInbox.count("scenes-list-request") > requests, 20000);
            // Advances the main looper by 30 seconds of simulated time in one step, without
            // sleeping, so the app's wait for a hub answer runs out at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertTrue(Host.toastShown("No response from hub. Please check your hub and try again."));
            // After the no-response toast, the screen finishes itself.
            assertTrue(scenes.get().isFinishing());
        }
    }
}
