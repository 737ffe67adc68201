/*
 * Tests the query rules of PassDatabase and ClientDatabase against rows inserted through the
 * helpers. PassDatabase pages a chat newest first by weight, counts unread items from the peer,
 * and builds a one-line preview with a time. ClientDatabase gives the offline list, which is
 * stored devices minus those online, with the device's own record first.
 */
package ej.easyjoy.easysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stored items and devices behind the chat pages and the user lists. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {

    @Test
    public void chatItemsPageNewestFirstCountUnreadFromThePeerAndPreviewTheLastItem() {
        PassDatabase db = PassDatabase.getInstance(Host.app());
        String me = Tools.getUID();
        // An empty chat still has one page, which is empty; its preview is "" and its time is -1.
        assertEquals(1, db.getPageTotal("peer"));
        assertEquals(0, db.getPassDataByPage("peer", 0).size());
        assertEquals("", db.getNearPassDataText("peer"));
        assertEquals(-1, db.getNearPassDataTime("peer"));

        // A text weighs 1, a file 2; a page closes at weight 8.
        db.insert(item("f0", "peer", me, "", "a_very_long_file_name.jpg", 1));
        for (int i = 0; i < 10; i++) {
            db.insert(item("t" + i, i % 2 == 0 ? "peer" : me, i % 2 == 0 ? me : "peer", "text " + i, "", 0));
        }
        db.insert(item("other", "someone", me, "not ours", "", 0));
        PassData last = item("f1", me, "peer", "", "a_very_long_file_name.jpg", 0);
        last.time = "2000";
        db.insert(last);
        // Newest first: f1 weighs 2 and t9 to t4 weigh 6, which makes 8 and closes page 0. Page 1
        // holds t3 to t0 (4) plus f0 (2) and has no room left to fill. The item between "someone"
        // and this device is in neither page.
        assertEquals(Arrays.asList("f1", "t9", "t8", "t7", "t6", "t5", "t4"), ids(db.getPassDataByPage("peer", 0)));
        assertEquals(Arrays.asList("t3", "t2", "t1", "t0", "f0"), ids(db.getPassDataByPage("peer", 1)));
        // A page past the last returns null, not an empty list.
        assertNull(db.getPassDataByPage("peer", 2));
        assertEquals(2, db.getPageTotal("peer"));

        // Unread: what the peer sent and nobody has read; nothing this device sent.
        assertEquals(Arrays.asList("t0", "t2", "t4", "t6", "t8"), ids(db.getNotReadData("peer")));
        // Items this device sent never count as unread, even though all of them have read 0.
        assertEquals(0, db.getNotReadData(me).size());

        // Preview: a file shows its name, shortened from 17 characters on; a text shows the text.
        assertEquals("a_very_long..me.jpg", db.getNearPassDataText("peer"));
        assertEquals(2000L, db.getNearPassDataTime("peer"));
        // When an item has both text and a filename, its text is the preview. t10 carries time
        // 1000, below f1's 2000, yet it becomes the preview, so the last inserted item wins.
        db.insert(item("t10", "peer", me, "last words", "short.txt", 0));
        assertEquals("last words", db.getNearPassDataText("peer"));
    }

    @Test
    public void offlineDevicesAreTheStoredOnesNotOnlineSortedOwnFirst() {
        ClientDatabase db = ClientDatabase.getInstance(Host.app());
        db.insert(device("b", "Bob"));
        db.insert(device("a", "alice"));
        db.insert(device("c", "Carol"));
        db.insert(device(Tools.getUID(), "zed"));

        List<ClientData> online = Arrays.asList(device("c", "Carol"), device("x", "Xavier"));
        // Carol is online and Xavier is not stored, so neither is listed; the own record comes
        // first, then a and b.
        assertEquals(Arrays.asList(Tools.getUID(), "a", "b"), uids(db.getOfflineUses(online)));
        // With no device online, every stored record is offline, in the same order.
        assertEquals(Arrays.asList(Tools.getUID(), "a", "b", "c"), uids(db.getOfflineUses(new ArrayList<>())));
    }

    /**
     * Every item gets time "1000" unless the test overwrites it, and read is 1 only for f0.
     */
    private static PassData item(String id, String from, String to, String text, String filename, int read) {
        PassData pd = new PassData();
        pd.id = id;
        pd.serverUid = from;
        pd.clientUid = to;
        pd.text = text;
        pd.filename = filename;
        pd.bRead = read;
        pd.time = "1000";
        return pd;
    }

    private static ClientData device(String uid, String nickName) {
        ClientData cd = new ClientData();
        cd.uid = uid;
        cd.nickName = nickName;
        return cd;
    }

    /**
     * ids and uids reduce results to their keys, keeping the order, so whole orderings can be
     * compared at once.
     */
    private static List<String> ids(List<PassData> list) {
        List<String> ids = new ArrayList<>();
        for (PassData pd : list) {
            ids.add(pd.id);
        }
        return ids;
    }

    private static List<String> uids(List<ClientData> list) {
        List<String> uids = new ArrayList<>();
        for (ClientData cd : list) {
            uids.add(cd.uid);
        }
        return uids;
    }
}
