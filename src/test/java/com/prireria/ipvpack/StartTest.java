/*
 * Launches the app from its launcher intent, lets the splash screen hand over to LoginActivity,
 * and checks the login screen: the version label, the refusal of an empty PIN, digits typed by
 * clicking keys found by their view tags, and deleting one digit or all of them.
 */
package com.prireria.ipvpack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.prireria.ipvpack.Activities.LoginActivity;
import com.prireria.ipvpack.Activities.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLoginWhoseKeypadTypesThePin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Advancing the main looper's clock by one second runs the splash screen's delayed work,
        // so by then it has started its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        View root = login.getWindow().getDecorView();
        TextView pin = login.findViewById(R.id.activity_login_pin);
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) login.findViewById(R.id.textVersionName)).getText().toString());

        // The key tagged 200, pressed with nothing typed, is refused at once with the empty-value
        // toast.
        root.findViewWithTag("200").performClick();
        assertEquals(login.getString(R.string.activity_login_empty_value_toast_error), ShadowToast.getTextOfLatestToast());

        for (String key : new String[]{"1", "2", "3"}) {
            root.findViewWithTag(key).performClick();
        }
        assertEquals("123", pin.getText().toString());
        View delete = login.findViewById(R.id.activity_login_pin_button_delete);
        delete.performClick();
        assertEquals("12", pin.getText().toString());
        // A long click on delete clears the whole PIN, where a short click drops only the last
        // digit.
        delete.performLongClick();
        assertEquals("", pin.getText().toString());
    }
}
