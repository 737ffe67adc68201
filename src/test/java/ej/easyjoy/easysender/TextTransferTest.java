package ej.easyjoy.easysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

/** A text from a peer, and its notification (a sent text: SendActivitySendTest). */
@RunWith(RobolectricTestRunner.class)
public class TextTransferTest {

    @Test
    public void aPeersTextIsStoredAndNotifiedUnlessItsChatIsInFront() throws Exception {
        Host.wifi("127.0.0.2");
        Host.startServices();
        PassDatabase passes = PassDatabase.getInstance(Host.app());
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        ClientData peer = new ClientData("peer-uid", "Pixel", "127.0.0.1");
        peer.nickName = "Ann";

        // A packet with the header but no text in its body is skipped.
        Host.udp("127.0.0.1", "127.0.0.2", Tools.UPDPORT_SERVER, Constant.ORDER_SENDER_SEND_TEXT, "no text");
        PassData hello = sendText(peer, "hello");
        // Receiving happens on the service's side, so wait for the row to reach "success".
        Host.await("text stored", () -> "success".equals(passes.getDataByID(hello.id).state));
        assertEquals("hello", passes.getDataByID(hello.id).text);
        assertEquals("peer-uid", passes.getDataByID(hello.id).serverUid);
        // The packet's clientData carries the nickname Ann, and receiving it updates the stored
        // peer row.
        assertEquals("Ann", ClientDatabase.getInstance(Host.app()).getDataByUID("peer-uid").nickName);

        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Ann", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Firing the content intent records an activity start on the application, which is read
        // back below.
        shown.get(0).contentIntent.send();
        Intent chat = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("peer-uid", ((ClientData) chat.getSerializableExtra("clientData")).uid);

        // Clear the first notification so the final empty check concerns only the second text.
        nm.cancelAll();
        // Marks this peer's chat as the current one; the second text must then raise no
        // notification.
        JobService.setCurrentUser(peer);
        PassData again = sendText(peer, "again");
        Host.await("second text stored", () -> "again".equals(passes.getDataByID(again.id).text));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** A text as a peer's ServerUdp.sendText sends it (order -17). */
    private static PassData sendText(ClientData peer, String text) throws Exception {
        // The peer is the sender (serverUid) and this device the receiver (clientUid). state
        // starts as "wait", and the stored copy ends as "success".
        PassData pd = new PassData();
        pd.id = UUID.randomUUID().toString();
        pd.text = text;
        pd.serverUid = peer.uid;
        pd.clientUid = Tools.getUID();
        pd.state = "wait";
        pd.clientData = peer;
        Host.udp("127.0.0.1", "127.0.0.2", Tools.UPDPORT_SERVER, Constant.ORDER_SENDER_SEND_TEXT, pd);
        return pd;
    }
}
