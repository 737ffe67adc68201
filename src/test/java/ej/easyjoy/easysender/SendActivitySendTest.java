package ej.easyjoy.easysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;
import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.PassDataLayout;
import ej.easyjoy.view.SendItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** A text typed in the chat is sent and shown; Delete from the long-press menu removes it. */
@RunWith(RobolectricTestRunner.class)
public class SendActivitySendTest {

    @Test
    public void aTypedTextIsSentAndShownAndDeleteRemovesIt() throws Exception {
        Host.wifi("127.0.0.2");
        Host.startServices();
        // The peer is this device itself at 127.0.0.1: it stores the text and answers.
        ClientData peer = new ClientData();
        peer.uid = "peer-uid";
        peer.clientIp = "127.0.0.1";
        Intent it = new Intent(Host.app(), SendActivity.class).putExtra("clientData", peer);
        SendActivity chat = Robolectric.buildActivity(SendActivity.class, it).setup().get();
        final LinearLayout items = (LinearLayout) chat.findViewById(R.id.item_layout);
        final PassDatabase database = PassDatabase.getInstance(Host.app());

        ((EditText) chat.findViewById(R.id.message)).setText("hello there");
        chat.findViewById(R.id.send).performClick();
        // Sending does not finish within the click, so the test waits for the single child view
        // instead of checking right away.
        Host.await("sent item", () -> items.getChildCount() == 1);
        PassDataLayout item = (PassDataLayout) items.getChildAt(0);
        assertEquals(SendItemView.class, item.getClass());
        assertEquals("hello there", ((TextView) item.findViewById(R.id.filename)).getText().toString());
        assertEquals("", ((EditText) chat.findViewById(R.id.message)).getText().toString());
        // The id in the view's PassData is the key for looking up the stored row.
        final String id = item.getPassData().id;
        Host.await("answered", () -> "success".equals(database.getDataByID(id).state));
        List<PassData> rows = database.getDataByUID(peer.uid);
        assertEquals(1, rows.size());
        assertEquals("hello there", rows.get(0).text);
        // serverUid holds the sender, which here is this device's own UID, while the rows are
        // found by the peer's uid.
        assertEquals(Tools.getUID(), rows.get(0).serverUid);

        ((PassDataLayout) items.getChildAt(0)).getContentView().performLongClick();
        // Item 0 of the long-press menu is Delete; the timeout test shows Resend as item 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // getDataByID still returns an object for an id that was removed, but its id is null, so a
        // null id is the check for deletion.
        assertNull(database.getDataByID(id).id);
        // Advance the main looper 500 ms so any delayed removal of the view runs before the
        // children are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, items.getChildCount());
    }
}
