/*
 * Checks that choosing another mobile number in Settings registers it on the server. The test logs
 * in to a single site and opens Settings from the option list. It waits for the number list to
 * load, then picks the second number. It then checks three things: the stored MobileToken changed,
 * it equals the token the server returns at login, and a success toast appeared. Finally it
 * empties the saved number list and checks that pressing OK asks for a number.
 */
package com.garmeto.garmeto.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListView;

import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.testing.Host;
import com.garmeto.garmeto.testing.Phone;
import com.garmeto.garmeto.ui.MainActivity;
import com.garmeto.knetik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Job 10: Settings changes the mobile number registered for push notifications. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        Host.startStandIns("broker", "hub", "subscription");
        Host.prepare();
    }

    /** The mobile token the subscription server now hands the account at login. */
    private static String serverMobileToken() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18081/login.php").openConnection();
        // Enables a request body. HttpURLConnection then sends a POST, and getOutputStream would
        // throw without this setting.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"emailId\":\"single@example.com\",\"loginPin\":\"1234\"}".getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for an error status, so a failed login fails the test instead of
        // returning a token.
        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new org.json.JSONObject(reply).getString("mobileToken");
    }

    @Test
    public void choosingAnotherNumberRegistersItOnTheServer() throws Exception {
        MainActivity main = Phone.loginSingleSite().get();
        // Kept so that the test can later prove that registering the new number replaced the
        // token.
        String firstToken = GeneralUtils.getString("MobileToken", "");

        // The eighth entry of option_list opens the settings screen, as the wait below confirms.
        shadowOf((ListView) main.findViewById(R.id.option_list)).performItemClick(7);
        Host.waitFor("the settings screen", () -> main.findViewById(R.id.mobile_number_button) != null, 10000);
        Button number = (Button) main.findViewById(R.id.mobile_number_button);
        assertEquals("+447700900001", number.getText().toString());
        // The click below needs the button to be enabled, which happens only after the numbers are
        // retrieved.
        Host.waitFor("the numbers from RetrieveMobileNumbers.php", number::isEnabled, 20000);

        number.performClick();
        // Index 1 is the second entry, so the chosen number is "+447700900002".
        assertEquals("+447700900002", Phone.chooseNumber(1));
        // The button shows the new number only after registration, so this wait covers the server
        // round trip.
        Host.waitFor("the registration", () -> number.getText().toString().equals("+447700900002"), 20000);

        String newToken = GeneralUtils.getString("MobileToken", "");
        assertNotEquals(firstToken, newToken);
        // The server must now hand out the same token that the app stored.
        assertEquals(newToken, serverMobileToken());
        assertTrue(Host.toastShown("Push Notifications Update Successful.  Mobile number registered for push notifications has updated successfully."));

        // With no numbers saved, OK asks for one.
        GeneralUtils.writeFile("AvailableMobileFilePath", main.getFilesDir(), "AvailableMobileNumbers.txt", "{\"values\":[]}");
        // The file written just above lists no numbers, so OK must be refused.
        number.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(Host.toastShown("Please first select a mobile number"));
    }
}
