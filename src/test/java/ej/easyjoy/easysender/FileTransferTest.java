package ej.easyjoy.easysender;

import static org.junit.Assert.assertArrayEquals;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/** Files between devices over TCP 9911. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    @Test
    public void aFileOfferedOnThePortAndAFileSentWithSendFileListLandWithTheSameBytesAndSuccess() throws Exception {
        Host.wifi("127.0.0.2");
        Host.startServices();
        PassDatabase passes = PassDatabase.getInstance(Host.app());
        final List<String> changed = new ArrayList<>();
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed.add(((PassData) intent.getSerializableExtra("data")).id);
            }
        }, new IntentFilter("changeState"));

        // A fixed seed gives the same 300000 bytes on every run.
        byte[] bytes = new byte[300000];
        new Random(1).nextBytes(bytes);
        ClientData peer = new ClientData("peer-uid", "Pixel", "127.0.0.1");
        PassData offer = new PassData();
        offer.id = UUID.randomUUID().toString();
        offer.filename = "report.pdf";
        offer.size = bytes.length;
        offer.serverUid = peer.uid;
        offer.clientUid = Tools.getUID();
        offer.state = "passing";
        offer.clientData = peer;
        try (Socket socket = new Socket("127.0.0.2", SocketManager.port)) {
            OutputStream out = socket.getOutputStream();
            out.write(Tools.toByteArray(offer));
            out.flush();
            byte[] answer = new byte[64];
            InputStream in = socket.getInputStream();
            // The reply arrives in a single read of at most 64 bytes and must equal the receiver's
            // request for the file.
            assertEquals(SocketManager.GET_FILE_NAME_ORDER, new String(answer, 0, in.read(answer)));
            out.write(bytes);
            // Shutting the output marks the end of the file data while keeping the socket open
            // until the state is "success".
            socket.shutdownOutput();
            Host.await("file stored", () -> "success".equals(passes.getDataByID(offer.id).state));
        }
        assertArrayEquals(bytes, Files.readAllBytes(new File(Tools.DESTINATIONPATH + "report.pdf").toPath()));
        // The peer's address 127.0.0.1:UPDPORT_SERVER is this device's own port here, so the -21 shows as "changeState".
        Host.await("-21 sent to the peer", () -> changed.contains(offer.id));

        // The device plays the peer itself: sendFileList to 127.0.0.1 reaches its own port 9911.
        File source = new File(Tools.getSDCardPath() + "/Music/song.mp3");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), bytes);
        ClientData self = ClientDatabase.getInstance(Host.app()).getMyClienData();
        self.clientIp = "127.0.0.1";
        JobService.getSendUdp().sendFileList(Host.app(), new String[]{source.getPath()}, self);
        File received = new File(Tools.DESTINATIONPATH + "song.mp3");
        // Finds the first item named song.mp3 and waits for both "success" and the full 300000
        // bytes in the received file.
        Host.await("sent file stored", () -> {
            for (PassData pd : passes.getAll()) {
                if ("song.mp3".equals(pd.filename)) {
                    return "success".equals(pd.state) && received.length() == bytes.length;
                }
            }
            return false;
        });
        assertArrayEquals(bytes, Files.readAllBytes(received.toPath()));
    }
}
