/*
 * Drives the login screen end to end against the broker, hub and subscription processes started
 * before each test. It then checks the values the app saved through GeneralUtils and the status
 * the main screen shows. Each test types an account and picks a number from the mobile number
 * dialog. When the account has several sites it also picks a site, then waits for MainActivity
 * through Phone.enterMainScreen. The expected tokens, numbers and site names come from the seed
 * those processes load, so they must change together with it.
 */
package com.garmeto.garmeto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.testing.Host;
import com.garmeto.garmeto.testing.Phone;
import com.garmeto.knetik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 2 and 3: logging in against the subscription server up to the hub's main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        // Started before prepare so each test begins from freshly seeded processes; startStandIns
        // throws if the start script exits with a non-zero code.
        Host.startStandIns("broker", "hub", "subscription");
        Host.prepare();
    }

    @Test
    public void singleSiteLoginRegistersTheNumberAndReachesTheHub() {
        ActivityController<LoginActivity> login = Phone.openLogin();
        Phone.typeAndLogin(login.get(), Phone.SINGLE, Phone.SINGLE_PIN);
        // Position 1 picks the account's second number, so the assertions below show that the
        // chosen entry, not the first one, is what gets saved under MobileNumber.
        String number = Phone.chooseNumber(1);
        ActivityController<MainActivity> main = Phone.enterMainScreen(login);

        assertEquals("+447700900002", number);
        assertEquals(number, GeneralUtils.getString("MobileNumber", ""));
        assertEquals("access-0001", GeneralUtils.getString("AccessToken", ""));
        assertEquals("hub-token-0001", GeneralUtils.getString("HubToken", ""));
        assertEquals("HUB-0001", GeneralUtils.getString("HubId", ""));
        assertEquals("BASIC_PACKAGE", GeneralUtils.getString("SubscriptionType", ""));
        // PhoneDetails.php issued a new mobile token, which is the topic the hub answered on.
        assertNotEquals("mobile-single-0", GeneralUtils.getString("MobileToken", ""));
        assertEquals("DISARMED", ((TextView) main.get().findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void multiSiteLoginConnectsToTheChosenSite() {
        ActivityController<LoginActivity> login = Phone.openLogin();
        Phone.typeAndLogin(login.get(), "multi@example.com", "5678");
        Phone.chooseNumber(0);
        // Number 0, then site 1: the second site is the one whose reference and tokens the
        // assertions check.
        Phone.chooseSite(1);
        ActivityController<MainActivity> main = Phone.enterMainScreen(login);

        assertEquals("Beach house", GeneralUtils.getString("PropertyReference", ""));
        assertEquals("access-0002", GeneralUtils.getString("AccessToken", ""));
        assertEquals("hub-token-0002", GeneralUtils.getString("HubToken", ""));
        // The second site's hub is armed.
        assertEquals("ARMED", ((TextView) main.get().findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void invalidTokenSingleSiteRegistersANumberAndLogsInAgain() {
        ActivityController<LoginActivity> login = Phone.openLogin();
        Phone.typeAndLogin(login.get(), "newphone@example.com", "1111");
        // The number dialog still appears here, and its first entry is returned for the check.
        assertEquals("+447700900021", Phone.chooseNumber(0));
        Phone.enterMainScreen(login);

        assertEquals("HUB-0001", GeneralUtils.getString("HubId", ""));
        // Only the prefix is checked, since the rest of the issued token is not fixed by the test;
        // the prefix follows the typed e-mail.
        assertTrue(GeneralUtils.getString("MobileToken", "").startsWith("mobile-newphone-example-com-"));
    }

    @Test
    public void invalidTokenMultiSiteRegistersANumberThenOffersTheSites() {
        ActivityController<LoginActivity> login = Phone.openLogin();
        Phone.typeAndLogin(login.get(), "newphone-multi@example.com", "2222");
        assertEquals("+447700900032", Phone.chooseNumber(1));
        Phone.chooseSite(0);
        Phone.enterMainScreen(login);

        assertEquals("Town flat", GeneralUtils.getString("PropertyReference", ""));
        assertEquals("access-0003", GeneralUtils.getString("AccessToken", ""));
    }

    @Test
    public void wrongPinAndMissingFieldsAreRefused() {
        ActivityController<LoginActivity> login = Phone.openLogin();

        Phone.typeAndLogin(login.get(), Phone.SINGLE, "");
        // Checked at once, with no waiting, so the click must show this toast synchronously when
        // the PIN field is empty.
        assertTrue(Host.toastShown("Please enter missing email or pin"));

        Phone.typeAndLogin(login.get(), Phone.SINGLE, "9999");
        // The wrong PIN is only reported after the server answers, so this runs the looper for up
        // to 20 seconds until the toast appears.
        Host.waitFor("the wrong PIN message", () -> Host.toastShown("Wrong email or PIN, please try again."), 20000);
    }

    @Test
    public void anAccountWithoutNumbersIsAskedToSelectOne() throws Exception {
        // The edits go into a temporary copy, so the shared stubs/seed directory stays as the
        // other tests expect.
        File seed = Host.copyOfSeed();
        File subscription = new File(seed, "subscription.json");
        String json = new String(Files.readAllBytes(subscription.toPath()), StandardCharsets.UTF_8);
        // Replaces the single-site account's two-number array with an empty one; the replace only
        // changes the file if it holds exactly this text, spacing included.
        Files.write(subscription.toPath(), json.replace("[{\"countryCode\": \"44\", \"mobileNumber\": \"7700900001\"}, "
                + "{\"countryCode\": \"44\", \"mobileNumber\": \"7700900002\"}]", "[]").getBytes(StandardCharsets.UTF_8));
        // Only the subscription process is restarted from the edited copy; broker and hub keep
        // running from setUp.
        Host.startStandIns(seed, "subscription");
        ActivityController<LoginActivity> login = Phone.openLogin();
        Phone.typeAndLogin(login.get(), Phone.SINGLE, Phone.SINGLE_PIN);
        Host.waitFor("the mobile number dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.select_mobile_spinner) != null, 20000);

        // With no number in the spinner, OK is pressed with nothing selected.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(Host.toastShown("Please first select a mobile number"));
    }
}
