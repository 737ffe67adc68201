/*
 * Checks four simple screens under Robolectric. The use prompt and about screens are fully built,
 * must show their text and must finish when their back button is clicked. The support and lock
 * screens run with a paused choreographer while the main-looper clock is stepped by hand. This
 * shows that the loading text holds until just under 17 s and that the ad error text is shown by
 * about 17.1 s. The last test checks that the lock screen's spinning icon stands still while
 * paused and turns again after resume.
 */
package ej.easyjoy.easysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import ej.easyjoy.easysender.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;

/** The use prompt and about screens; the ad screens when no ad comes. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void usePromptAndAboutShowTheirTextAndBackCloses() {
        Activity prompt = Robolectric.buildActivity(UsePromptActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects every view whose text matches, so a count of one means the
        // steps text is shown exactly once.
        prompt.getWindow().getDecorView().findViewsWithText(found, prompt.getString(R.string.use_prompt_steps), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        prompt.findViewById(R.id.btnBack).performClick();
        assertTrue(prompt.isFinishing());

        Activity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("Version 1", ((TextView) about.findViewById(R.id.about_us_version)).getText().toString());
        about.findViewById(R.id.btnBack).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void supportUsAndLockScreenEndWithTheErrorTextWhenNoAdComes() {
        // frames only when the clock moves: the endless spinner would run the clock on inside setup()
        ShadowChoreographer.setPaused(true);
        Activity support = Robolectric.buildActivity(SupportUsActivity.class).create().start().resume().get();
        TextView text = support.findViewById(R.id.text);
        // Stepping 16900 ms and then 200 ms more brackets the switch: the text is still loading at
        // 16.9 s and shows the error by 17.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16900));
        assertEquals(support.getString(R.string.support_us_loading), text.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(support.getString(R.string.support_us_ad_ad_error), text.getText().toString());
        // Once the error shows, no animation is left on the icon.
        assertNull(support.findViewById(R.id.icon).getAnimation());

        Activity lock = Robolectric.buildActivity(LockOnScreenActivity.class).create().start().resume().get();
        // The lock screen's text and icon views use ids from the support library's R, not the
        // app's own R.
        text = lock.findViewById(android.support.v4.R.id.text);
        assertEquals(lock.getString(R.string.common_loading), text.getText().toString());
        // The lock screen's own wait is counted from its creation, so 17100 ms here again crosses
        // the same limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17100));
        assertEquals(lock.getString(R.string.support_us_ad_ad_error), text.getText().toString());
    }

    @Test
    public void lockScreenSpinsOnlyWhileInFront() throws Exception {
        ActivityController<LockOnScreenActivity> lock = Robolectric.buildActivity(LockOnScreenActivity.class).create().start().resume();
        View icon = lock.get().findViewById(android.support.v4.R.id.icon);
        // After the pause, 50 ms of real time and an idle let any frame already queued finish
        // before the rotation is sampled.
        lock.pause();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        float stopped = icon.getRotation();
        // A further 100 ms of real time with an idle must leave the rotation exactly the same; the
        // delta is 0f.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stopped, icon.getRotation(), 0f);
        lock.resume();
        // Host.await keeps running the main looper until a new frame has turned the icon.
        Host.await("spinning again", () -> icon.getRotation() != stopped);
    }
}
