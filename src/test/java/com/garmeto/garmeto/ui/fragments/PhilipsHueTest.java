/*
 * Tests the Philips Hue screen, whose moods and bulbs come from the hub, since no Hue service is
 * started. Two Tap instances listen on the hub's token and the phone's token, so the test can
 * check what the phone sends to the hub and the light list the hub sends back. Bulbs are driven
 * through synthetic input: touch builds raw MotionEvents, pickColour works the colour dialog, and
 * hubLights waits for the nth philips-hue-update and returns the newest one. The test ends by
 * recreating the activity to check that the bulb list is shown again.
 */
package com.garmeto.garmeto.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.testing.Host;
import com.garmeto.garmeto.testing.Phone;
import com.garmeto.garmeto.testing.Tap;
import com.garmeto.garmeto.ui.MainActivity;
import com.garmeto.knetik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: Lights & Sockets → Philips Hue, its Scenes (moods) and Bulbs tabs. */
@RunWith(RobolectricTestRunner.class)
public class PhilipsHueTest {

    @Before
    public void setUp() {
        Host.startStandIns("broker", "hub", "subscription");
        Host.prepare();
    }

    private static View row(MainActivity page, int recyclerId, int position) {
        RecyclerView list = (RecyclerView) page.findViewById(recyclerId);
        // A RecyclerView has a view holder only for bound rows, so this waits until the row at
        // that position is bound before returning its itemView.
        Host.waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event carries no meta state, and it is recycled right after dispatch, so it must not
        // be kept by anything that handled it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Waits for the hub's toast and the light list the hub then sends, as the hub now holds it. */
    private static String hubLights(Tap phoneInbox, int updates) {
        // The count must equal updates exactly, so successive calls pass 1, 2 and 3, one per
        // change the test makes.
        Host.waitFor("the hub's light update", () -> phoneInbox.count("philips-hue-update") == updates, 20000);
        Host.waitFor("the update toast", () -> Host.toastShown("Philips Hue updated successfully"), 5000);
        // reduce keeps the last matching message. get cannot fail here, because the wait above
        // ensured at least one match.
        return phoneInbox.messages.stream().filter(m -> m.contains("philips-hue-update"))
                .reduce((first, second) -> second).get();
    }

    /** Opens the bulb's colour picker, touches the top of the palette halfway across, and presses the button. */
    private static void pickColour(View bulb, int button) {
        bulb.findViewById(R.id.bulb_colour).performClick();
        Host.idle(200);
        Dialog picker = ShadowDialog.getLatestDialog();
        View palette = picker.findViewById(R.id.colour_palette);
        // y = 0 is the palette's top edge; the down and up pair at the same point acts as a tap.
        touch(palette, MotionEvent.ACTION_DOWN, palette.getWidth() / 2f, 0);
        touch(palette, MotionEvent.ACTION_UP, palette.getWidth() / 2f, 0);
        ((AlertDialog) picker).getButton(button).performClick();
        Host.idle(200);
    }

    private static int colour(View bulb) {
        // Requires the row's bulb_colour background to be a GradientDrawable, and reads the
        // default colour of its colour state list.
        return ((GradientDrawable) bulb.findViewById(R.id.bulb_colour).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void moodsAndBulbsChangeOnTheHub() throws Exception {
        ActivityController<MainActivity> controller = Phone.loginSingleSite();
        MainActivity main = controller.get();
        // Both Taps close when the block ends, even on failure. MobileToken falls back to "" if
        // the phone has stored none.
        try (Tap hubInbox = new Tap("hub-token-0001");
             Tap phoneInbox = new Tap(GeneralUtils.getString("MobileToken", ""))) {
            ListView menu = (ListView) main.findViewById(R.id.option_list);
            // Position 3 of the menu opens the screen holding img_hue; the idles let each new
            // screen appear before its views are looked up.
            shadowOf(menu).performItemClick(3);
            Host.idle(200);
            main.findViewById(R.id.img_hue).performClick();
            Host.idle(200);
            assertEquals("Philips Hue", ((TextView) main.findViewById(R.id.screen_title)).getText().toString());
            ViewPager pager = (ViewPager) main.findViewById(R.id.philipshue_pager);

            // Scenes tab: the hub's moods, and one activated.
            View relax = row(main, R.id.philipshue_scenes_recycler_view, 0);
            assertEquals("Relax", ((TextView) relax.findViewById(R.id.scene_name)).getText().toString());
            assertEquals("Concentrate", ((TextView) row(main, R.id.philipshue_scenes_recycler_view, 1)
                    .findViewById(R.id.scene_name)).getText().toString());
            relax.performClick();
            Host.waitFor("the mood toast", () -> Host.toastShown("Mood scene activated successfully"), 20000);
            // Exactly one message to the hub carries mood-id 1, so tapping the first row sends a
            // single activation.
            assertEquals(1, hubInbox.count("\"mood-id\":\"1\""));

            // Bulbs tab: the desk bulb switched on.
            pager.setCurrentItem(1);
            Host.idle(200);
            View desk = row(main, R.id.philipshue_bulbs_recycler_view, 1);
            assertEquals("Desk bulb", ((TextView) desk.findViewById(R.id.bulb_name)).getText().toString());
            // Each row shows its own bulb's colour: the hall red, the desk blue.
            assertEquals(Color.RED, colour(row(main, R.id.philipshue_bulbs_recycler_view, 0)));
            assertEquals(Color.BLUE, colour(desk));
            desk.findViewById(R.id.bulb_switch).performClick();
            // This checks the light list the hub sends back, not the outgoing request, so the hub
            // must have applied the desk bulb's new state.
            assertTrue(hubLights(phoneInbox, 1).contains("\"id\":\"2\",\"name\":\"Desk bulb\",\"state\":\"true\""));
            assertTrue(((Switch) row(main, R.id.philipshue_bulbs_recycler_view, 1).findViewById(R.id.bulb_switch)).isChecked());

            // A colour picked for the hall bulb but cancelled is not sent with its next change.
            pickColour(row(main, R.id.philipshue_bulbs_recycler_view, 0), DialogInterface.BUTTON_NEGATIVE);

            // Its brightness set by a touch halfway along its bar.
            SeekBar brightness = (SeekBar) row(main, R.id.philipshue_bulbs_recycler_view, 0).findViewById(R.id.bulb_brightness);
            // The touch lands halfway along the track inside the padding. For example, a width of
            // 200 with 16 padding on each side gives 16 + 168 / 2 = 100, and the bulb's brightness
            // becomes 50.
            float half = brightness.getPaddingLeft()
                    + (brightness.getWidth() - brightness.getPaddingLeft() - brightness.getPaddingRight()) / 2f;
            touch(brightness, MotionEvent.ACTION_DOWN, half, brightness.getHeight() / 2f);
            touch(brightness, MotionEvent.ACTION_UP, half, brightness.getHeight() / 2f);
            assertTrue(hubLights(phoneInbox, 2).contains(
                    "\"id\":\"1\",\"name\":\"Hall bulb\",\"state\":\"true\",\"brightness\":\"50\",\"color\":\"-65536\""));

            // Its colour picked and confirmed: halfway across the palette's top is cyan.
            pickColour(row(main, R.id.philipshue_bulbs_recycler_view, 0), DialogInterface.BUTTON_POSITIVE);
            // -16711681 is Color.CYAN (0xFF00FFFF). The hub's list and the hub params both hold
            // it, so the confirmed pick reached both.
            assertTrue(hubLights(phoneInbox, 3).contains("\"brightness\":\"50\",\"color\":\"-16711681\""));
            assertEquals("-16711681", GeneralUtils.getHubParams().getPhilipsHue().get(0).getColor());

            // The screen rebuilt by the system (a rotation) shows the bulbs again.
            controller.recreate();
            ((ViewPager) controller.get().findViewById(R.id.philipshue_pager)).setCurrentItem(1);
            Host.idle(200);
            assertEquals("Hall bulb", ((TextView) row(controller.get(), R.id.philipshue_bulbs_recycler_view, 0)
                    .findViewById(R.id.bulb_name)).getText().toString());
        }
    }
}
