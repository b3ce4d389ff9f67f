/*
 * Drives the login flow under Robolectric. The launcher splash is started and its delayed hand-off
 * is run by advancing the main looper, and the intent it starts is reused to build the login
 * screen. Keys are entered by clicking views found by tag. Outcomes are read from the latest
 * toast, from the activities the screen starts, and from the private preferences it writes, which
 * are then checked against the backend rule's sessions.
 */
package com.prireria.ipvpack;

import static com.prireria.ipvpack.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.prireria.ipvpack.Activities.HomepageActivity;
import com.prireria.ipvpack.Activities.LoginActivity;
import com.prireria.ipvpack.Activities.SplashActivity;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * JUnit builds a new rule instance for each test; its state() holds the sessions that the
     * stored token is checked against.
     */
    @Rule
    public final TestSupport.StandIn backend = TestSupport.StandIn.withoutLogin();

    /** The launcher's splash screen and the screen it opens after its delay. */
    private static Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Advancing the clock by 1000 ms runs the main-looper tasks due by then; a longer splash
        // delay would leave no started activity, and launch() would return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return shadowOf(splash).getNextStartedActivity();
    }

    private static void type(LoginActivity login, String keys) {
        View root = login.getWindow().getDecorView();
        // Each character must match the tag of some view in the window; findViewWithTag returns
        // null for a missing tag, and the click then throws.
        for (char key : keys.toCharArray()) root.findViewWithTag(String.valueOf(key)).performClick();
        root.findViewWithTag("200").performClick();
    }

    @Test
    public void wrongPinShowsTheServersErrorAndRightPinOpensHomeWithTheSession() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch()).setup().get();

        type(login, "9999");
        waitFor(() -> "PIN non valido".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());

        login.findViewById(R.id.activity_login_pin_button_delete).performLongClick();
        type(login, "1234");
        // peek leaves the intent queued, so the getNextStartedActivity call on the next line still
        // returns it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomepageActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        SharedPreferences prefs = login.getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
        String token = prefs.getString(login.getString(R.string.preferences_key_token), "");
        assertTrue(backend.state().sessions.containsKey(token));
        assertEquals("mario", prefs.getString(login.getString(R.string.preferences_key_userName), ""));
        assertEquals(1000010, prefs.getInt(login.getString(R.string.preferences_key_userId), 0));
    }

    @Test
    public void storedTokenMakesTheSplashOpenHome() throws Exception {
        TestSupport.login("5678");
        assertEquals(HomepageActivity.class.getName(), launch().getComponent().getClassName());
    }
}
