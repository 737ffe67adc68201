/*
 * Exercises the chat screen against a seeded database with no running service. setUp stores the
 * own ClientData row and builds a peer named Bob. store inserts PassData rows with a chosen
 * sender, receiver and state, and open launches the screen for that peer and drains the main
 * looper so loading completes. The tests check item order and kind, read marks, broadcast updates
 * filtered by device, paging of older items through a pull-down, and two touch behaviours of the
 * send controls. setUp runs before each test, so every test gets a fresh random peer uid.
 */
package ej.easyjoy.easysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;
import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.ReceiveItemView;
import ej.easyjoy.view.SendButton2;
import ej.easyjoy.view.SendItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** The chat with one device — its stored items, read marks, live updates and older pages. */
@RunWith(RobolectricTestRunner.class)
public class SendActivityTest {
    private PassDatabase mDatabase;
    private ClientData mPeer;
    private String mMe;

    @Before
    public void setUp() {
        // The own record the service would have stored (this class creates no service).
        mMe = Tools.getUID();
        ClientData me = new ClientData();
        me.uid = mMe;
        // The chat reads the own record from ClientDatabase, and with no service running, nothing
        // else would store it.
        ClientDatabase.getInstance(Host.app()).insert(me);
        mDatabase = PassDatabase.getInstance(Host.app());
        mPeer = new ClientData();
        mPeer.uid = UUID.randomUUID().toString();
        mPeer.nickName = "Bob";
        // The address only travels in the intent, because no service is started in this class.
        mPeer.clientIp = "127.0.0.1";
    }

    /**
     * from becomes serverUid (the sender) and to becomes clientUid (the receiver). The random id
     * keeps each row distinct, and the tests rely on insertion order matching display order.
     */
    private PassData store(String from, String to, String text, String state) {
        PassData pd = new PassData();
        pd.id = UUID.randomUUID().toString();
        pd.serverUid = from;
        pd.clientUid = to;
        pd.text = text;
        pd.state = state;
        mDatabase.insert(pd);
        return pd;
    }

    private SendActivity open(boolean offLine) {
        // With offLine true, the header shows the nickname followed by the send_offline_note
        // string, as the first test checks.
        Intent it = new Intent(Host.app(), SendActivity.class).putExtra("clientData", mPeer).putExtra("offLine", offLine);
        SendActivity chat = Robolectric.buildActivity(SendActivity.class, it).setup().get();
        // Loading and inflation may be posted to the main looper, so idle it before handing the
        // screen back.
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    private static LinearLayout items(SendActivity chat) {
        return (LinearLayout) chat.findViewById(R.id.item_layout);
    }

    private static String text(View item) {
        return ((TextView) item.findViewById(R.id.filename)).getText().toString();
    }

    @Test
    public void openingShowsTheDevicesItemsInOrderAsSentOrReceivedAndMarksTheReceivedRead() {
        store(mMe, mPeer.uid, "hello", "success");
        PassData received = store(mPeer.uid, mMe, "hi back", "success");
        store(mMe, mPeer.uid, "bye", "success");
        // A row from a third device to this one must be left out of the chat, which leaves three
        // items.
        store("someone-else", mMe, "not in this chat", "success");

        SendActivity chat = open(true);

        LinearLayout items = items(chat);
        assertEquals(3, items.getChildCount());
        assertEquals(SendItemView.class, items.getChildAt(0).getClass());
        assertEquals("hello", text(items.getChildAt(0)));
        assertEquals(ReceiveItemView.class, items.getChildAt(1).getClass());
        assertEquals("hi back", text(items.getChildAt(1)));
        assertEquals(SendItemView.class, items.getChildAt(2).getClass());
        assertEquals("bye", text(items.getChildAt(2)));
        // Opening the chat sets bRead to 1 on the received row in the database.
        assertEquals(1, mDatabase.getDataByID(received.id).bRead);
        assertEquals("Bob " + chat.getString(R.string.send_offline_note),
                ((TextView) chat.findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void broadcastsForThisDeviceUpdateItsItemsAndOnesForAnotherDeviceChangeNothing() {
        // A file row of size 1000 with nothing sent yet shows 0% progress.
        PassData file = store(mMe, mPeer.uid, "", "wait");
        file.filename = "a.bin";
        file.size = 1000;
        mDatabase.update(file);
        SendActivity chat = open(false);
        View item = items(chat).getChildAt(0);
        TextView progressText = (TextView) item.findViewById(R.id.progressText);
        assertEquals("0%", progressText.getText().toString());

        // This row shares the file's id but goes to another device. Progress, changeState and
        // addTask for it must change nothing, which proves the screen matches on more than the id.
        PassData other = new PassData();
        other.id = file.id;
        other.serverUid = mMe;
        other.clientUid = "someone-else";
        other.size = 1000;
        other.hasSendSize = 900;
        send("progress", other);
        send("changeState", other);
        other.id = "new";
        other.text = "elsewhere";
        send("addTask", other);
        assertEquals(1, items(chat).getChildCount());
        assertEquals("0%", progressText.getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(R.id.progress).getVisibility());

        // 500 of 1000 bytes gives 500 × 100 / 1000 = 50%.
        file.hasSendSize = 500;
        send("progress", file);
        assertEquals("50%", progressText.getText().toString());
        send("changeState", file);
        // changeState hides both the progress bar and its percentage text.
        assertEquals(View.GONE, item.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, progressText.getVisibility());

        PassData incoming = new PassData();
        incoming.id = UUID.randomUUID().toString();
        incoming.serverUid = mPeer.uid;
        incoming.clientUid = mMe;
        incoming.text = "new one";
        incoming.state = "success";
        // A received text for this chat is appended at the end as a ReceiveItemView.
        send("addTask", incoming);
        assertEquals(2, items(chat).getChildCount());
        assertEquals(ReceiveItemView.class, items(chat).getChildAt(1).getClass());
        assertEquals("new one", text(items(chat).getChildAt(1)));
    }

    /**
     * The PassData goes under "data". Robolectric delivers broadcasts through the main looper, so
     * idle it before asserting.
     */
    private void send(String action, PassData pd) {
        Host.app().sendBroadcast(new Intent(action).putExtra("data", pd));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPullDownAddsTheNextOlderPageAbove() {
        for (int i = 0; i < 10; i++) {
            // Ten rows alternate: even i is sent by this device and odd i is received, with text 0
            // the oldest.
            store(i % 2 == 0 ? mMe : mPeer.uid, i % 2 == 0 ? mPeer.uid : mMe, "text " + i, "success");
        }
        SendActivity chat = open(false);
        // The first page holds the newest eight rows, text 2 through text 9, which leaves text 0
        // and text 1 for the next page.
        assertEquals(8, items(chat).getChildCount());
        assertEquals("text 2", text(items(chat).getChildAt(0)));

        // Scroll to the top first so that the drag is taken as a pull-down.
        chat.findViewById(R.id.scroll_view).scrollTo(0, 0);
        View refresh = chat.findViewById(R.id.refresh_layout);
        long t = SystemClock.uptimeMillis();
        // DOWN at y 10, MOVE to 60 and then 700, UP at 700: a 690 px downward drag, which is
        // enough to fire the refresh.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 60, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 700, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(10, items(chat).getChildCount());
        // The older page goes above the rest: text 0 first, then text 1, a received item.
        assertEquals("text 0", text(items(chat).getChildAt(0)));
        assertEquals(ReceiveItemView.class, items(chat).getChildAt(1).getClass());
    }

    @Test
    public void aPressOnTheOpenSendButtonBelowTheStatusBarKeepsItOpen() throws Exception {
        SendActivity chat = open(false);
        // Adds a 24 px top inset so the button sits below it; a press inside the image must still
        // count as inside.
        chat.findViewById(android.R.id.content).setPadding(0, 24, 0, 0); // the status bar's inset
        shadowOf(Looper.getMainLooper()).idle();
        SendButton2 send = (SendButton2) chat.findViewById(R.id.sendBtn);
        send.show();
        // show opens the button over time, so the test waits for isOpen.
        Host.await("send view open", send::isOpen);

        // A press inside the open send image must leave it open.
        Host.pressInside(chat, send.findViewById(R.id.sendImg));
        assertTrue(send.isOpen());
    }

    @Test
    public void aCancelledPressLeavesTheSendIconFullSize() throws Exception {
        View icon = open(false).findViewById(R.id.clickBtn);
        long t = SystemClock.uptimeMillis();
        // A CANCEL instead of an UP must still restore the icon to scale 1.
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        // The real-time sleep lets any scale animation run out, and the idle then runs the
        // callbacks it posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, icon.getScaleX(), 0);
    }
}
