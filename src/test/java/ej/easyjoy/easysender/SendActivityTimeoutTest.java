/*
 * Sends a text to a peer that has the device's own address, so no answer arrives, and waits out
 * the sender's retry period. The item starts with its failure mark hidden. After the wait the mark
 * shows and the stored state is "failed". A long press then opens a two-entry menu whose second
 * entry is Resend. Choosing it puts the row back to "wait" and replaces the view with a fresh one:
 * still a single item, with the mark hidden again.
 */
package ej.easyjoy.easysender;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.PassDataLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A text nobody answers ends failed, and its long-press menu offers Resend. */
@RunWith(RobolectricTestRunner.class)
public class SendActivityTimeoutTest {

    @Test
    public void aTextNobodyAnswersEndsFailedAndCanBeResent() throws Exception {
        // The device is 127.0.0.1 itself, so it drops its own packet to the peer: no answer comes.
        Host.wifi("127.0.0.1");
        Host.startServices();
        ClientData peer = new ClientData();
        peer.uid = "silent-peer";
        peer.clientIp = "127.0.0.1";
        Intent it = new Intent(Host.app(), SendActivity.class).putExtra("clientData", peer);
        SendActivity chat = Robolectric.buildActivity(SendActivity.class, it).setup().get();
        final LinearLayout items = (LinearLayout) chat.findViewById(R.id.item_layout);
        final PassDatabase database = PassDatabase.getInstance(Host.app());

        ((EditText) chat.findViewById(R.id.message)).setText("anyone?");
        chat.findViewById(R.id.send).performClick();
        // The item view appears after the click, not during it, so the test waits for it.
        Host.await("sent item", () -> items.getChildCount() == 1);
        final PassDataLayout item = (PassDataLayout) items.getChildAt(0);
        // pro_layout is the failure mark, and it stays hidden while the text is waiting.
        assertEquals(View.GONE, item.findViewById(R.id.pro_layout).getVisibility());
        // The sender gives up after four 3 s checks.
        Thread.sleep(9000);
        // Four 3 s checks take about 12 s; the 9 s sleep covers most of that, and this polling
        // wait covers the rest.
        Host.await("failed mark", () -> item.findViewById(R.id.pro_layout).getVisibility() == View.VISIBLE);
        String id = item.getPassData().id;
        assertEquals("failed", database.getDataByID(id).state);

        item.getContentView().performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu has exactly two entries: Delete at 0 and Resend at 1.
        assertEquals(2, menu.getListView().getAdapter().getCount());
        assertEquals(chat.getString(R.string.send_resend), menu.getListView().getAdapter().getItem(1));
        shadowOf(menu).clickOnItem(1);
        // Resend sets the stored state back to "wait" for the same id.
        Host.await("resent", () -> "wait".equals(database.getDataByID(id).state));
        // Resend rebuilds the item, so the object at index 0 changes; the test waits for that
        // instead of using a fixed delay.
        Host.await("item again waiting", () -> items.getChildAt(0) != item);
        assertEquals(1, items.getChildCount());
        assertEquals(View.GONE, items.getChildAt(0).findViewById(R.id.pro_layout).getVisibility());
    }
}
