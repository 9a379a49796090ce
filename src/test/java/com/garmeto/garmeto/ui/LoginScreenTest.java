/*
 * Builds the launcher LoginActivity under Robolectric after Host.prepare and checks the version
 * text and which buttons each flavor shows. AppConfig.FLAVOR is static and shared by every test in
 * the run, so a test that changes it depends on tearDown to put the default back.
 */
package com.garmeto.garmeto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garmeto.garmeto.core.AppConfig;
import com.garmeto.garmeto.testing.Host;
import com.garmeto.knetik.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher shows the login screen for the build's flavor. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Before
    public void setUp() {
        Host.prepare();
    }

    @After
    public void tearDown() {
        // FLAVOR is a static field, so a value set by one test would carry into the next;
        // restoring "Knetik" gives later tests the default flavor.
        AppConfig.FLAVOR = "Knetik";
    }

    @Test
    public void showsTheLoginScreenOfTheFlavor() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals("Vers 1.0", ((TextView) activity.findViewById(R.id.version_txt)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_scenes).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_nest_score).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_philipshue).getVisibility());

        // A touch on the background, with no field focused, only hides the keyboard.
        assertNull(activity.getCurrentFocus());
        // The test ends on this dispatch without asserting anything, so it passes as long as the
        // touch is handled without throwing.
        activity.findViewById(R.id.login_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void kunobiShowsPhilipsHueInsteadOfNestScore() {
        // Set before the activity is built, so the screen is created under this flavor.
        AppConfig.FLAVOR = "Kunobi";
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_philipshue).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_nest_score).getVisibility());
    }
}
