package ej.easyjoy.easysender;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A transfer the peer cancels ends here as cancelled. */
@RunWith(RobolectricTestRunner.class)
public class CancelTransferTest {

    @Test
    public void aCancelOrderFromTheSendingPeerEndsTheRunningReceiveAsCancelled() throws Exception {
        Host.wifi("127.0.0.2");
        Host.startServices();
        PassDatabase passes = PassDatabase.getInstance(Host.app());
        final List<String> cancelled = new ArrayList<>();
        // Collects the id of each PassData broadcast under "cancel", so the await can tell when
        // this offer's cancel has been handled.
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.add(((PassData) intent.getSerializableExtra("data")).id);
            }
        }, new IntentFilter("cancel"));

        PassData offer = new PassData();
        offer.id = UUID.randomUUID().toString();
        offer.filename = "movie.mp4";
        offer.size = 100000;
        offer.serverUid = "peer-uid";
        offer.clientUid = Tools.getUID();
        offer.state = "passing";
        offer.clientData = new ClientData("peer-uid", "Pixel", "127.0.0.1");
        File file = new File(Tools.DESTINATIONPATH + "movie.mp4");
        try (Socket socket = new Socket("127.0.0.2", SocketManager.port)) {
            OutputStream out = socket.getOutputStream();
            out.write(Tools.toByteArray(offer));
            out.flush();
            InputStream in = socket.getInputStream();
            // Reads and discards the receiver's reply before any file bytes go out;
            // FileTransferTest checks what that reply holds.
            in.read(new byte[64]);
            out.write(new byte[1000]);
            out.flush();
            // Waits until the first 1000 bytes are on disk, so the cancel arrives while the
            // transfer is running.
            Host.await("transfer running", () -> file.length() == 1000);

            // The sender's cancel button sends -19 (SendItemView).
            Host.udp("127.0.0.1", "127.0.0.2", Tools.UPDPORT_SERVER, Constant.ORDER_SENDER_CANCEL_PASS, offer);
            Host.await("cancel order received", () -> cancelled.contains(offer.id));

            // Sent after the cancel; the final length of 1000 shows they were not stored.
            out.write(new byte[1000]);
            out.flush();
            Host.await("transfer ended as cancelled", () -> "cancel".equals(passes.getDataByID(offer.id).state));
        }
        assertEquals(1000, file.length());
    }
}
