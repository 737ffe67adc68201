package ej.easyjoy.easysender;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;
import ej.easyjoy.easysender.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The recipients screen sends files, shared text and other apps' shares to the chosen device. */
@RunWith(RobolectricTestRunner.class)
public class ChooseUserActivityTest {

    /**
     * Each file holds "bytes of <name>", which the test compares after the transfer.
     */
    private static File file(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "docs/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("bytes of " + name).getBytes());
        return f;
    }

    /** A peer at 127.0.0.1 tells the device it is online (order 1 to the client port). */
    private static void peerOnline() throws Exception {
        peerOnline("peer-uid", "Peer");
    }

    /**
     * Sends the peer record with order 1 to the client port, then waits until JobService lists the
     * uid, so the device is known before any screen is built.
     */
    private static void peerOnline(String uid, String nickName) throws Exception {
        ClientData peer = new ClientData(uid, "PeerPhone", "");
        peer.nickName = nickName;
        peer.sendTimes = 2;
        Host.udp("127.0.0.1", "127.0.0.2", Tools.UPDPORT_CLIENT, 1, peer);
        Host.await("peer online", () -> JobService.hasUser(uid));
    }

    /** The intent as another app's startActivity delivers it (EXTRA_STREAM moved into ClipData). */
    private static Intent shared(Intent share) {
        // The share goes through a real startActivity call, and the captured intent, not a launch,
        // is what the test later builds ChooseUserActivity with.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        other.startActivity(share.setClass(Host.app(), ChooseUserActivity.class));
        return shadowOf(other).getNextStartedActivity();
    }

    private static ChooseUserActivity open(Intent it) {
        it.setClass(Host.app(), ChooseUserActivity.class);
        // A fresh activity is built on each open, so the test can use several intents one after
        // another.
        ChooseUserActivity c = Robolectric.buildActivity(ChooseUserActivity.class, it).setup().get();
        // Runs the work posted during setup, so the list is filled before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Uses the same 1080-wide, unlimited-height measure and layout to create every row before
     * reading each R.id.clientName.
     */
    private static List<String> shown(Activity a) {
        RecyclerView list = a.findViewById(R.id.listview);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.clientName)).getText().toString());
        }
        return names;
    }

    /**
     * Lays the list out first so row 0 exists as a child; the click goes to that row's
     * R.id.layout, then confirm sends.
     */
    private static void chooseFirstAndConfirm(Activity a) {
        shown(a);
        ((RecyclerView) a.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.layout).performClick();
        a.findViewById(R.id.confirm).performClick();
    }

    private static List<String> sentToPeer() {
        List<String> sent = new ArrayList<>();
        for (PassData pd : PassDatabase.getInstance(Host.app()).getDataByUID("peer-uid")) {
            // A text item is listed by its text and a file by its sendPath, in the order the
            // database returns them.
            sent.add(pd.text.isEmpty() ? pd.sendPath : pd.text);
        }
        return sent;
    }

    @Test
    public void listsTheOnlineDevicesButItselfAndSendsFilesTextAndSharesToTheChosenOne() throws Exception {
        Host.grant();
        ChooseUserActivity c = open(new Intent().putExtra("fromMain", true));
        // Before any Wi-Fi address is set, the tip is shown and the list is hidden.
        assertEquals(View.VISIBLE, c.findViewById(R.id.network_tip).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.listview).getVisibility());
        Host.wifi("127.0.0.2");
        Host.startServices();
        // The swap from tip to list waits on main-looper work that needs simulated time; three
        // seconds are enough here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, c.findViewById(R.id.network_tip).getVisibility());
        assertEquals(View.VISIBLE, c.findViewById(R.id.listview).getVisibility());

        peerOnline();
        File a = file("a.txt");
        c = open(new Intent().putExtra("path", new String[]{a.getPath()}).putExtra("fromMain", true));
        assertEquals(asList("Peer"), shown(c));
        chooseFirstAndConfirm(c);
        // A successful send shows the send_success toast and finishes the screen.
        assertEquals(c.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
        assertTrue(c.isFinishing());
        File arrived = new File(Tools.DESTINATIONPATH, "a.txt");
        // The peer's address is this machine, so the sent file arrives in the device's own
        // destination folder.
        Host.await("file at the peer", () -> arrived.length() == a.length());
        assertEquals("bytes of a.txt", new String(Files.readAllBytes(arrived.toPath())));

        chooseFirstAndConfirm(open(shared(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello peer"))));
        Host.await("text sent", () -> sentToPeer().contains("hello peer"));

        File b = file("b.txt");
        chooseFirstAndConfirm(open(shared(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(b)))));
        File d = file("d.txt");
        File e = file("e.txt");
        chooseFirstAndConfirm(open(shared(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(asList(Uri.fromFile(d), Uri.fromFile(e)))))));
        // Five items in sending order: the picked file, the shared text, then each shared stream,
        // each resolved to its file path.
        assertEquals(asList(a.getPath(), "hello peer", b.getPath(), d.getPath(), e.getPath()), sentToPeer());

        // Peer is chosen, then Ann comes online and takes its row: the check mark stays with Peer.
        ChooseUserActivity chosen = open(new Intent().putExtra("path", new String[]{a.getPath()}).putExtra("fromMain", true));
        RecyclerView list = chosen.findViewById(R.id.listview);
        shown(chosen);
        list.getChildAt(0).findViewById(R.id.layout).performClick();
        // Ann comes online after Peer is checked; once the list re-sorts, Ann holds row 0 and Peer
        // row 1.
        peerOnline("ann-uid", "Ann");
        Host.await("Ann listed", () -> shown(chosen).equals(asList("Ann", "Peer")));
        // The selection follows the device, not the row position.
        assertFalse(list.getChildAt(0).findViewById(R.id.choose).isSelected());
        assertTrue(list.getChildAt(1).findViewById(R.id.choose).isSelected());
    }
}
