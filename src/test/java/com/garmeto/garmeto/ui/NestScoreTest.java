/*
 * Checks that btn_nest_score on the login screen opens NestScoreActivity for the typed e-mail and
 * shows that account's wallet balance from the "knetik" process. The balance is only painted into
 * an image, so the ScoreCanvas shadow records every string drawn on a Canvas. scoreFor then reads
 * the last recorded string once the score text has appeared. The drawn list is static and never
 * cleared, so each reading relies on the newest draw being the latest score.
 */
package com.garmeto.garmeto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeto.garmeto.testing.Host;
import com.garmeto.garmeto.testing.Phone;
import com.garmeto.knetik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 19: Nest Score from the login screen, the Knetik wallet balance of the typed e-mail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NestScoreTest.ScoreCanvas.class)
public class NestScoreTest {

    /** A canvas that also keeps the text drawn on it: the score is drawn into the score image. */
    @Implements(Canvas.class)
    public static class ScoreCanvas extends ShadowLegacyCanvas {
        /**
         * Static so every canvas shadow adds to one list; the copy-on-write list lets the test
         * read it while more draws are appended.
         */
        static final List<String> drawn = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            drawn.add(text);
            // Calling the parent keeps the normal shadow behaviour, with only the recording added.
            super.drawText(text, x, y, paint);
        }
    }

    @Before
    public void setUp() {
        Host.startStandIns("knetik");
        Host.prepare();
    }

    /** Types the e-mail on the login screen and opens Nest Score. */
    private static NestScoreActivity open(ActivityController<LoginActivity> login, String email) {
        ((EditText) login.get().findViewById(R.id.edit_email)).setText(email);
        login.get().findViewById(R.id.btn_nest_score).performClick();
        // Runs the looper for up to 5 seconds until the login screen starts NestScoreActivity,
        // then builds it from that intent.
        return Host.next(login.get(), NestScoreActivity.class, 5000).get();
    }

    /** The message and the last score drawn, once the score has settled. */
    private static String scoreFor(ActivityController<LoginActivity> login, String email) {
        NestScoreActivity score = open(login, email);
        TextView text = (TextView) score.findViewById(R.id.score_text);
        // Text in score_text marks the answer's arrival; the 1.5 seconds of looper time that
        // follow let the image be drawn with the final balance.
        Host.waitFor("the score", () -> text.getText().length() > 0, 20000);
        Host.idle(1500);
        // For the message "You earned 0 points" and a last drawn "250", this returns "You earned 0
        // points, 250".
        return text.getText() + ", " + ScoreCanvas.drawn.get(ScoreCanvas.drawn.size() - 1);
    }

    @Test
    public void nestScoreShowsTheWalletBalanceOfTheTypedEmail() throws Exception {
        ActivityController<LoginActivity> login = Phone.openLogin();
        login.get().findViewById(R.id.btn_nest_score).performClick();
        assertTrue(Host.toastShown("Please first enter an email address"));
        // A null from getNextStartedActivity confirms that the click with an empty e-mail only
        // showed the toast and started nothing.
        assertNull(shadowOf(login.get()).getNextStartedActivity());

        assertEquals("You earned 0 points, 250", scoreFor(login, Phone.SINGLE));
        // The same login screen is reused, and each call starts a new NestScoreActivity from the
        // e-mail typed at that moment.
        assertEquals("You earned 0 points, 1200", scoreFor(login, "multi@example.com"));

        NestScoreActivity unknown = open(login, "nobody@example.com");
        Host.waitFor("the unknown e-mail message", () -> Host.toastShown("Failed to retrieve your nest scores."
                + "  Please check that your email 'nobody@example.com' is correct."), 20000);
        // After the toast for an unknown e-mail, the screen finishes itself.
        assertTrue(unknown.isFinishing());

        // An e-mail with a plus sign reaches the store as typed.
        File seed = Host.copyOfSeed();
        File knetik = new File(seed, "knetik.json");
        String json = new String(Files.readAllBytes(knetik.toPath()), StandardCharsets.UTF_8);
        // Inserts a user with a plus sign in the e-mail and a balance of 75 at the front of the
        // users array in a seed copy; only that process is then restarted from it.
        Files.write(knetik.toPath(), json.replace("\"users\": [", "\"users\": [{\"id\": 1003, \"email\": "
                + "\"a+b@example.com\", \"username\": \"ab\", \"wallets\": {\"GOL\": 75}},").getBytes(StandardCharsets.UTF_8));
        Host.startStandIns(seed, "knetik");
        assertEquals("You earned 0 points, 75", scoreFor(login, "a+b@example.com"));
    }
}
