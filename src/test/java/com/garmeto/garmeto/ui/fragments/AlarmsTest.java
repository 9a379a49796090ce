package com.garmeto.garmeto.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garmeto.garmeto.core.SubscriptionConstants;
import com.garmeto.garmeto.testing.Host;
import com.garmeto.garmeto.testing.Phone;
import com.garmeto.garmeto.ui.MainActivity;
import com.garmeto.knetik.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Job 8: the Alarms screen (menu 2), its package gate, and clips listed from S3 and played. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private static final File HUB_CLIPS = new File(Host.STUBS, "seed/s3/example-footage-bucket/HUB-0001");

    /**
     * Clicks menu row 2 and idles 200 ms so the fragment transaction lands. It returns whatever
     * fragment then fills the container, which is not an AlarmsFragment when the package gate
     * refuses.
     */
    private static Fragment openAlarms(ActivityController<MainActivity> main) {
        ListView menu = (ListView) main.get().findViewById(R.id.option_list);
        shadowOf(menu).performItemClick(2);
        Host.idle(200);
        return main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Rows are built through the adapter with no recycled view, so every row is read even if the
     * list has not laid it out. Both lists put their text in alarm_text.
     */
    private static List<String> rows(View screen, int listId) {
        ListView list = (ListView) screen.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.alarm_text)).getText().toString());
        }
        return rows;
    }

    /** The path the player was given, once it plays one. */
    private static String playing(View screen) {
        FrameLayout player = (FrameLayout) screen.findViewById(R.id.alarm_player_view);
        // No child means no clip has been handed to a player yet.
        if (player.getChildCount() == 0) {
            return null;
        }
        ShadowVideoView video = shadowOf((VideoView) player.getChildAt(0));
        // A player that holds a path but is not in the START state also counts as not playing.
        return video.getCurrentVideoState() == ShadowVideoView.START ? video.getVideoPath() : null;
    }

    private static void assertDownloaded(String key) throws Exception {
        // The local copy mirrors the store key under GarmeTo/HUB-0001 in external storage.
        File local = new File(Environment.getExternalStorageDirectory(), "GarmeTo/HUB-0001/" + key);
        assertArrayEquals(Files.readAllBytes(new File(HUB_CLIPS, key).toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void basicPackageIsRefused() {
        Host.startStandIns("broker", "hub", "subscription");
        Host.prepare();
        ActivityController<MainActivity> main = Phone.loginSingleSite();

        assertFalse(openAlarms(main) instanceof AlarmsFragment);
        assertTrue(Host.toastShown("Please upgrade your package to receive this service"));
    }

    @Test
    public void alarmPackageListsDatesNewestFirstAndPlaysDownloadedClips() throws Exception {
        // Edits a copy, so the shared seed that other tests start from stays unchanged.
        File seed = Host.copyOfSeed();
        File accounts = new File(seed, "subscription.json");
        JsonObject subscription = JsonParser.parseString(new String(Files.readAllBytes(accounts.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Only the account whose emailId is Phone.SINGLE changes, and only its first site.
        for (JsonElement account : subscription.getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().get("emailId").getAsString().equals(Phone.SINGLE)) {
                account.getAsJsonObject().getAsJsonArray("sites").get(0).getAsJsonObject()
                        .addProperty("SubscriptionType", SubscriptionConstants.SubscriptionTypes.ALARM_PACKAGE);
            }
        }
        Files.write(accounts.toPath(), subscription.toString().getBytes(StandardCharsets.UTF_8));
        Host.startStandIns(seed, "broker", "hub", "subscription", "s3");
        Host.prepare();
        ActivityController<MainActivity> main = Phone.loginSingleSite();

        View screen = openAlarms(main).getView();
        String root = new File(Environment.getExternalStorageDirectory(), "GarmeTo/HUB-0001/").getPath();
        // Allows up to 60 s, because the first clip must be listed and downloaded before it can
        // play.
        Host.waitFor("the first camera's clip", () -> playing(screen) != null, 60000);
        // Dates are sorted newest first: 16/03 comes before 15/03. The camera list belongs to the
        // selected newest date.
        assertEquals(List.of("08:05:00 16/03/2024", "10:20:30 15/03/2024"), rows(screen, R.id.list_alarms));
        assertEquals(List.of("Back Garden", "Front Door"), rows(screen, R.id.list_camera));
        // The folder 16-03-2024-08-05-00 is the row "08:05:00 16/03/2024" rewritten. The player is
        // given the local file, not a remote address.
        assertEquals(root + "/16-03-2024-08-05-00/Back-Garden/clip1.mp4", playing(screen));
        assertDownloaded("16-03-2024-08-05-00/Back-Garden/clip1.mp4");
        assertDownloaded("16-03-2024-08-05-00/Back-Garden/clip2.mp4");
        // The clips play in a loop.
        VideoView video = (VideoView) ((FrameLayout) screen.findViewById(R.id.alarm_player_view)).getChildAt(0);
        // Firing completion on clip1 moves the player on to clip2 of the same camera.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(root + "/16-03-2024-08-05-00/Back-Garden/clip2.mp4", playing(screen));

        // The older date's second camera.
        shadowOf((ListView) screen.findViewById(R.id.list_alarms)).performItemClick(1);
        // Choosing the older date first plays its first camera, Back Garden. Camera row 1 then
        // switches to Front Door.
        String backGarden = root + "/15-03-2024-10-20-30/Back-Garden/clip1.mp4";
        Host.waitFor("the older Back Garden clip", () -> backGarden.equals(playing(screen)), 60000);
        shadowOf((ListView) screen.findViewById(R.id.list_camera)).performItemClick(1);
        String frontDoor = root + "/15-03-2024-10-20-30/Front-Door/clip1.mp4";
        Host.waitFor("the older Front Door clip", () -> frontDoor.equals(playing(screen)), 60000);
        // Front Door's clip2 is expected on disk although only clip1 has played.
        assertDownloaded("15-03-2024-10-20-30/Front-Door/clip2.mp4");

        // Once the hub's folder is emptied, the screen has no footage to offer.
        try (Stream<Path> clips = Files.walk(HUB_CLIPS.toPath())) {
            // Only regular files are sent. Each file's path relative to HUB_CLIPS is its object
            // key, and every delete must answer 204.
            for (Path clip : clips.filter(Files::isRegularFile).collect(Collectors.toList())) {
                HttpURLConnection delete = (HttpURLConnection) new URL("http://127.0.0.1:18086/example-footage-bucket/HUB-0001/"
                        + HUB_CLIPS.toPath().relativize(clip)).openConnection();
                delete.setRequestMethod("DELETE");
                assertEquals(204, delete.getResponseCode());
            }
        }
        // Backs out and reopens, so the screen lists the now empty folder afresh.
        main.get().onBackPressed();
        Host.idle(200);
        View empty = openAlarms(main).getView();
        Host.waitFor("the no footage text", () -> empty.findViewById(R.id.no_footage_text).getVisibility() == View.VISIBLE, 30000);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.btn_retry).getVisibility());
        assertEquals(0, ((ListView) empty.findViewById(R.id.list_alarms)).getCount());

        // A clip put back is found by Retry, which then leaves the screen; an empty one is not played.
        String key = "16-03-2024-08-05-00/Back-Garden/clip1.mp4";
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:18086/example-footage-bucket/HUB-0001/" + key)
                .openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(Files.readAllBytes(new File(HUB_CLIPS, key).toPath()));
        assertEquals(200, put.getResponseCode());
        // clip2 is uploaded with a zero-length body, because the stream is closed without writing.
        HttpURLConnection putEmpty = (HttpURLConnection) new URL("http://127.0.0.1:18086/example-footage-bucket/HUB-0001/"
                + "16-03-2024-08-05-00/Back-Garden/clip2.mp4").openConnection();
        putEmpty.setRequestMethod("PUT");
        putEmpty.setDoOutput(true);
        putEmpty.getOutputStream().close();
        assertEquals(200, putEmpty.getResponseCode());
        empty.findViewById(R.id.btn_retry).performClick();
        // Retry must find the restored clip and play it from its local path.
        Host.waitFor("the clip put back", () -> (root + "/" + key).equals(playing(empty)), 60000);
        VideoView again = (VideoView) ((FrameLayout) empty.findViewById(R.id.alarm_player_view)).getChildAt(0);
        // Completion keeps playing clip1, because the empty clip2 is passed over.
        shadowOf(again).getOnCompletionListener().onCompletion(null);
        assertEquals(root + "/" + key, playing(empty));
        // With footage found again, the no-footage text and the Retry button are hidden.
        assertEquals(View.GONE, empty.findViewById(R.id.no_footage_text).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.btn_retry).getVisibility());
    }
}
