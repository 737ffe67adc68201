package ej.easyjoy.easysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import ej.easyjoy.data.ClientData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Peers announce themselves on Tools.UPDPORT_CLIENT and drop out when they miss a refresh.
 * The device's Wi-Fi is 127.0.0.2 and the peer a plain socket on 127.0.0.1. Every address of
 * 127/8 is this machine, so what the app sends to a peer's UPDPORT_CLIENT or to 127.0.0.255
 * comes back to its own socket from 127.0.0.1, where it shows as a "refreshUser" with its own uid.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private final List<ClientData> mAnnounced = new ArrayList<>();
    private int mSweeps;

    @Test
    public void peerNoticeAddsAndIsAnsweredAndASilentPeerDropsTwoSecondsAfterARefresh() throws Exception {
        Host.wifi("127.0.0.2");
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ClientData cd = (ClientData) intent.getSerializableExtra("data");
                if (cd == null) {
                    mSweeps++;
                } else {
                    mAnnounced.add(cd);
                }
            }
        }, new IntentFilter("refreshUser"));
        Host.startServices();
        String own = Tools.getUID();

        // The first refresh sends the own record to the broadcast address (and to every address
        // of the /24, all of them this machine here), then sweeps after 2 s.
        assertEquals("127.0.0.255", Tools.getBroadCastIP());
        Host.await("the first sweep", () -> mSweeps == 1);
        quiet();
        mAnnounced.clear();

        // An empty datagram leaves the last packet's header in the reused receive buffer.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.send(new DatagramPacket(new byte[0], 0, InetAddress.getByName("127.0.0.2"), Tools.UPDPORT_CLIENT));
        }
        ClientData peer = new ClientData();
        peer.uid = "peer-uid";
        peer.clientName = "Peer";
        Host.udp("127.0.0.1", "127.0.0.2", Tools.UPDPORT_CLIENT, 1, peer);
        Host.await("peer added", () -> JobService.hasUser("peer-uid"));
        quiet();
        assertEquals("127.0.0.1", JobService.updateClientData(peer).clientIp);
        // The peer, then the answer with the own record (sendTimes 0 + 1) to 127.0.0.1's
        // UPDPORT_CLIENT, which is this device's socket, so it answers that once more (2).
        assertEquals(Arrays.asList("peer-uid 0", own + " 1", own + " 2"), mAnnounced.stream()
                .map(cd -> cd.uid + " " + cd.sendTimes).collect(Collectors.toList()));

        assertTrue(JobService.refresh());
        quiet();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(JobService.hasUser("peer-uid"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(JobService.hasUser("peer-uid"));
        assertTrue(JobService.hasUser(own));
        assertEquals(2, mSweeps);
    }

    /** Waits until a second passes without a new announcement. */
    private void quiet() throws Exception {
        int seen = -1;
        while (seen != mAnnounced.size()) {
            seen = mAnnounced.size();
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
