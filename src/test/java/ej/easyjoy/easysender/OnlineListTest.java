/*
 * Drives the online page with packets sent from other loopback addresses, which the running
 * service receives on the client UDP port. After the opening refresh, this device is listed online
 * and a stored peer offline. Notices from two peers move both of them online. Clicking the own row
 * opens the profile, while clicking a peer's row starts the chat only after that peer answers the
 * ping; a peer that does not answer gets a toast and is dropped. A pull-down refresh with no
 * answers leaves only this device. A second test checks that a press inside the open send view,
 * below a status-bar inset, keeps it open.
 */
package ej.easyjoy.easysender;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.OfflineView;
import ej.easyjoy.view.OnlineView;
import ej.easyjoy.view.SendButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The online page lists the users, opens the profile or, after the online check, the chat, and refreshes on a pull. */
@RunWith(RobolectricTestRunner.class)
public class OnlineListTest {

    @Test
    public void onlinePageListsUsersOpensProfileOrCheckedChatAndRefreshesOnAPull() throws Exception {
        Host.wifi("127.0.0.1"); // the app's own packets come from 127.0.0.1 and are dropped
        // The started service receives the peers' packets on the client UDP port.
        Host.startServices();
        ClientData alice = peer("alice-uid", "Alice"), bob = peer("bob-uid", "Bob");
        ClientDatabase.getInstance(Host.app()).insert(alice); // a device chatted with before
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3)); // the refresh on opening ends
        RecyclerView online = list(main, OnlineView.class), offline = list(main, OfflineView.class);
        // The own row shows this device's nickname followed by the "myself" string in parentheses.
        String me = ClientDatabase.getInstance(main).getMyClienData().nickName + "(" + main.getString(R.string.myself) + ")";
        assertEquals(asList(me), names(online));
        assertEquals(asList("Alice"), names(offline));

        // Order 1 is the online notice; each peer sends from its own address, so neither packet is
        // dropped as one of the app's own.
        send(1, alice, "127.0.0.3"); // online notices
        send(1, bob, "127.0.0.4");
        // The packets are handled away from the main thread, so the list is polled until it has
        // three rows.
        Host.await("peers listed", () -> names(online).size() == 3);
        assertEquals(asList(me, "Alice", "Bob"), names(online));
        assertEquals(asList(), names(offline));

        row(online, 0).performClick();
        assertEquals(UserActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        row(online, 1).performClick();
        // Alice's order-0 packet after the click counts as her answer, and only then does the chat
        // start.
        send(0, alice, "127.0.0.3"); // Alice answers the ping
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can read
        // it on the next line.
        Host.await("chat opened", () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Intent chat = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("alice-uid", ((ClientData) chat.getSerializableExtra("clientData")).uid);

        row(online, 2).performClick(); // Bob doesn't
        // After 1.1 s with no answer from Bob, the not-online toast has been shown and no screen
        // has started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(main.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        Host.await("Bob dropped", () -> names(online).equals(asList(me, "Alice")));

        // Pulling the list's parent from y 5 to y 475 starts a refresh; with no answers, only this
        // device stays online.
        drag((View) online.getParent(), 5, 475); // refreshes: Alice doesn't answer, and it ends
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A translation of 0 means the pulled list has settled back once the refresh ended.
        assertEquals(0f, online.getTranslationY(), 0);
        assertEquals(asList(me), names(online));
        assertEquals(asList("Alice"), names(offline));
    }

    @Test
    public void aPressOnTheOpenSendButtonBelowTheStatusBarKeepsItOpen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 24 pixels of top padding shift the content as a status bar would, so on-screen and
        // content coordinates differ by 24.
        main.findViewById(android.R.id.content).setPadding(0, 24, 0, 0); // the status bar's inset
        shadowOf(getMainLooper()).idle();
        SendButton send = (SendButton) main.findViewById(R.id.send_button);
        send.show();
        Host.await("send view open", send::isOpen);

        // pressInside dispatches to the decor view at on-screen coordinates, a quarter of the way
        // down the content view.
        Host.pressInside(main, send.getContentView());
        assertTrue(send.isOpen());
    }

    private static ClientData peer(String uid, String name) {
        ClientData cd = new ClientData();
        cd.uid = uid;
        cd.clientName = cd.nickName = cd.phoneType = name;
        cd.sendTimes = 2; // an answer: none comes back
        return cd;
    }

    private static void send(int order, ClientData cd, String from) throws Exception {
        Host.udp(from, "127.0.0.1", Tools.UPDPORT_CLIENT, order, cd);
    }

    private static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        // With fromY 5 and toY 475, the moves fall at y 25, 75 and so on up to 425, nine in all,
        // and the final move lands exactly on 475.
        for (float y = fromY + 20; y < toY; y += 50) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private static RecyclerView list(MainActivity main, Class<?> page) {
        // The page is found by its class, then its recycler inside it.
        return (RecyclerView) Host.find(main.getWindow().getDecorView(), page).findViewById(R.id.recycler);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are read in child order, which is the order in which they are laid out on the
            // page.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.clientName)).getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView list, int i) {
        return list.getChildAt(i).findViewById(R.id.layout);
    }
}
