/*
 * Checks the main screen's offline page. With the service started and two stored peers, of which
 * only Alice is added as online through JobService.addOne, the page lists just Carol. Clicking her
 * row starts the chat with the offline flag set. A leftward swipe across the list slides the ad
 * page in from the right edge without clicking the row underneath. One back press slides the page
 * out and a second finishes the screen. A second test checks that AdPageView.STEP keeps its value
 * when the offline page is built more than once.
 */
package ej.easyjoy.easysender;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.AdPageView;
import ej.easyjoy.view.OfflineView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The offline page lists the stored devices that are not online, opens their chat offline, and slides the ad page in and out. */
@RunWith(RobolectricTestRunner.class)
public class OfflineListTest {

    @Test
    public void offlinePageListsStoredDevicesNotOnlineOpensTheirChatAndBackSlidesTheAdPageAway() throws Exception {
        Host.wifi("127.0.0.2");
        // The started service is what writes this device's own row.
        Host.startServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500)); // the first refresh lists the own device
        ClientData alice = peer("alice-uid", "Alice"), carol = peer("carol-uid", "Carol");
        ClientDatabase.getInstance(Host.app()).insert(alice);
        ClientDatabase.getInstance(Host.app()).insert(carol);
        // Only Alice is put online, so she is left off the offline list.
        JobService.addOne(alice); // Alice is online, Carol isn't
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Host.app(), MainActivity.class).putExtra("currentItem", 1)).setup().get();
        shadowOf(getMainLooper()).idle();
        // The page has no id to look up, so Host.find walks the view tree for the first
        // OfflineView.
        OfflineView page = (OfflineView) Host.find(main.getWindow().getDecorView(), OfflineView.class);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        assertEquals(1, main.getCurrentPage());
        assertEquals(1, list.getChildCount());
        assertEquals("Carol", ((TextView) list.getChildAt(0).findViewById(R.id.clientName)).getText().toString());

        list.getChildAt(0).findViewById(R.id.layout).performClick();
        Intent chat = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("carol-uid", ((ClientData) chat.getSerializableExtra("clientData")).uid);
        assertTrue(chat.getBooleanExtra("offLine", false));

        View ad = Host.find(page, MainADView.class);
        TextView adText = (TextView) ad.findViewById(R.id.text);
        // The ad page starts one page width to the right, outside the visible page.
        assertEquals(page.getWidth(), ad.getLeft());
        swipeLeft(main.getWindow().getDecorView(), list.getChildAt(0)); // a finger across Carol's row
        // The slide runs over several frames, so the test polls until the page is at 0 and shows
        // the no-ad error text.
        Host.await("ad page in, no ad", () -> ad.getLeft() == 0
                && adText.getText().toString().equals(main.getString(R.string.support_us_ad_ad_error)));
        assertNull(shadowOf(Host.app()).getNextStartedActivity()); // the row under the finger isn't clicked

        main.onBackPressed();
        // While the ad page is in, a back press slides it out instead of finishing, which the next
        // assertion checks.
        Host.await("ad page out", () -> ad.getLeft() == page.getWidth());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void theAdPageSlidesByTheSameStepWhenTheOfflinePageIsBuiltAgain() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new OfflineView(screen); // as each MainActivity builds it, e.g. again after a rotation
        new OfflineView(screen);
        // AdPageView.STEP is static and shared by every page, so after two builds it must still be
        // 30 dp in pixels, 45 here.
        assertEquals((int) (30 * screen.getResources().getDisplayMetrics().density), AdPageView.STEP);
    }

    private static ClientData peer(String uid, String name) {
        ClientData cd = new ClientData();
        cd.uid = uid;
        // The chained assignment gives the client name, nickname and phone type the same value.
        cd.clientName = cd.nickName = cd.phoneType = name;
        return cd;
    }

    private static void swipeLeft(View window, View over) {
        int[] at = new int[2];
        // Window coordinates are used because the events go to the decor view, which fills the
        // window.
        over.getLocationInWindow(at);
        float y = at[1] + over.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The finger goes down at x 300 and ends at x 60, a 240-pixel drag to the left along the
        // row's vertical middle.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (float x : new float[] {295, 285, 270, 240, 200, 150, 100, 60}) { // small steps first, as a finger
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, y, 0));
    }
}
