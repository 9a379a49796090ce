package com.garmeto.garmeto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.testing.Host;
import com.garmeto.garmeto.testing.Phone;
import com.garmeto.garmeto.testing.Tap;
import com.garmeto.knetik.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2, 4, 5 and 20: the hub session from login to each kind of logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Before
    public void setUp() {
        Host.startStandIns("broker", "hub", "subscription");
        Host.prepare();
    }

    @After
    public void tearDown() {
        // Restores the value that matches the two minutes named in the inactivity message, after
        // inactivityLogsOut lowered it to 2000.
        App.inactiveTimeoutDelay = 120000;
    }

    private static void assertLoggedOut(ActivityController<MainActivity> main, String message) {
        // Waits up to 20 s for MainActivity to start LoginActivity. The getBooleanExtra default of
        // false makes an intent without the LoggedOut extra fail the check.
        ActivityController<LoginActivity> login = Host.next(main.get(), LoginActivity.class, 20000);
        assertTrue(login.getIntent().getBooleanExtra("LoggedOut", false));
        // With "x" as the default, each of these passes only if getString returns the empty string
        // for that key.
        assertEquals("", GeneralUtils.getString("AccessToken", "x"));
        assertEquals("", GeneralUtils.getString("Pin", "x"));
        assertEquals("", GeneralUtils.getString("HubId", "x"));
        // A null message is passed by the back-and-exit path, which expects no toast to check.
        if (message != null) {
            Host.waitFor("the logout message", () -> Host.toastShown(message), 5000);
        }
    }

    @Test
    public void mainScreenShowsTheMenuAndPracksKeepTheSession() throws Exception {
        // The Tap listens on the hub's token from before login, so it counts every message the app
        // sends there; try-with-resources closes it even when an assertion fails.
        try (Tap hubInbox = new Tap("hub-token-0001")) {
            ActivityController<MainActivity> main = Phone.loginSingleSite();

            ListView menu = (ListView) main.get().findViewById(R.id.option_list);
            assertEquals(8, menu.getAdapter().getCount());
            // Reads row 0 through the adapter's getView with no recycled view, so the row need not
            // be laid out.
            assertEquals("System Disarmed", ((TextView) menu.getAdapter().getView(0, null, menu)
                    .findViewById(R.id.option_title)).getText().toString());
            // At least 3 new PRACKs must reach the hub within 3.5 s of idling.
            long before = hubInbox.count("\"PRACK\"");
            Host.idle(3500);
            assertTrue(hubInbox.count("\"PRACK\"") - before >= 3);
            // A new subscription (after a reconnect) sends a PRACK, but one chain goes on.
            main.get().sendBroadcast(new Intent("mqtt-subscription-successful"));
            // With an upper bound of at most 5 in the next 3.5 s, a second chain beside the first
            // would push the count past the limit.
            before = hubInbox.count("\"PRACK\"");
            Host.idle(3500);
            assertTrue(hubInbox.count("\"PRACK\"") - before <= 5);

            // Row 6 is expected to answer with a toast instead of opening a screen.
            shadowOf(menu).performItemClick(6);
            assertTrue(Host.toastShown("Currently unavailable"));
        }
    }

    @Test
    public void hubRefusesAnInvalidTokenAndASecondPhone() throws Exception {
        ActivityController<LoginActivity> login = Phone.openLogin();
        // The revoked account is refused by the hub once a number is chosen, which can take up to
        // 30 s.
        Phone.typeAndLogin(login.get(), "revoked@example.com", "4321");
        Phone.chooseNumber(0);
        Host.waitFor("Access Denied", () -> Host.toastShown("Access Denied"), 30000);

        // A second phone logs in by publishing the login-request straight to the hub's topic. Once
        // it has received HUBParams it holds the hub, so the app's login with the valid
        // single-site account must then be refused.
        try (Tap otherPhone = new Tap("other-phone")) {
            otherPhone.publish("hub-token-0001",
                    "{\"task\":\"login-request\",\"login-msg\":{\"access-token\":\"access-0001\",\"mobile-token\":\"other-phone\"}}");
            Host.waitFor("the other phone's session", () -> otherPhone.count("HUBParams") == 1, 10000);
            Phone.typeAndLogin(login.get(), Phone.SINGLE, Phone.SINGLE_PIN);
            Phone.chooseNumber(0);
            Host.waitFor("the second phone refusal",
                    () -> Host.toastShown("Another User already logged in"), 30000);
        }
    }

    @Test
    public void backAndExitLogsOutAndFreesTheHub() throws Exception {
        try (Tap hubInbox = new Tap("hub-token-0001")) {
            ActivityController<MainActivity> main = Phone.loginSingleSite();

            main.get().onBackPressed();
            // Back shows an exit dialog, and its positive button confirms leaving.
            AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
            exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            assertLoggedOut(main, null);
            // Exactly one logout-request must reach the hub, so the hub is freed for the next
            // phone.
            Host.waitFor("the logout request", () -> hubInbox.count("logout-request") == 1, 10000);
        }
    }

    @Test
    public void inactivityLogsOut() {
        // At 2000 the inactivity logout falls well inside assertLoggedOut's 20 s wait. The toast
        // text still says 2 minutes, so it does not follow this value.
        App.inactiveTimeoutDelay = 2000;
        ActivityController<MainActivity> main = Phone.loginSingleSite();

        assertLoggedOut(main, "You have been logged out as the app has been inactive for more than 2 minutes.");
    }

    @Test
    public void silentHubLogsOut() {
        ActivityController<MainActivity> main = Phone.loginSingleSite();
        Host.stopStandIns("hub");

        assertLoggedOut(main, "Connection to hub was lost. Please wait a moment before logging back in again.");
    }
}
