/*
 * Starts the app's service through Host.startServices and checks its effects in order. The service
 * writes its own device row with the emulated Wi-Fi address and turns transfer rows left
 * unfinished into failed ones. It holds TCP ports 9911 and 9913 and both UDP ports. A backup sent
 * by BakManager.ClientFile must arrive byte for byte in the destination folder, with each media
 * query answered by a cursor set in media(). Finally the service is destroyed, its UDP ports must
 * become free, and a newly created service must hold them again.
 */
package ej.easyjoy.easysender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.MediaStore;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

/** The service the app starts records this device, fails broken transfers and opens its ports, the backup's among them. */
@RunWith(RobolectricTestRunner.class)
public class JobServiceTest {

    @Test
    public void creationStoresOwnRowFailsLeftTransfersBindsThePortsTakesABackupAndDestroyFreesThem() throws Exception {
        // The own row is expected to record this address as its client IP.
        Host.wifi("127.0.0.2");
        PassDatabase passes = PassDatabase.getInstance(Host.app());
        String[] states = {"wait", "passing", "accept", "success", "cancel", "failed"};
        // One row per state, with the id equal to the state, so each row can later be looked up by
        // its state's name.
        for (String state : states) {
            PassData pd = new PassData();
            pd.id = state;
            pd.state = state;
            passes.insert(pd);
        }

        // Host.startServices creates every service the app has started so far and returns the last
        // one, which is the one destroyed below.
        android.app.Service service = Host.startServices();

        ClientData own = ClientDatabase.getInstance(Host.app()).getMyClienData();
        assertEquals(Tools.getUID(), own.uid);
        assertEquals("127.0.0.2", own.clientIp);
        // after[i] pairs with states[i]: wait, passing and accept become failed, while success,
        // cancel and failed stay as they were.
        String[] after = {"failed", "failed", "failed", "success", "cancel", "failed"};
        for (int i = 0; i < states.length; i++) {
            // The message is the starting state, so a failure names the row.
            assertEquals(states[i], after[i], passes.getDataByID(states[i]).state);
        }

        // listens() only connects, so the check never takes the ports from the service.
        Host.await("TCP 9911 and 9913 listen", () -> listens(9911) && listens(9913));
        // A BindException on the same port shows that the service holds it.
        assertThrows(BindException.class, () -> new ServerSocket(9911));
        assertThrows(BindException.class, () -> new ServerSocket(9913));
        assertThrows(BindException.class, () -> new DatagramSocket(Tools.UPDPORT_SERVER));
        assertThrows(BindException.class, () -> new DatagramSocket(Tools.UPDPORT_CLIENT));

        // A backup sent to the backup port lands whole in the destination folder; the device plays the peer (127.0.0.1).
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        new BakManager(activity);
        // The sizes are 3145735 and 300001 bytes; lengths and contents are both compared below, so
        // a truncated or padded copy fails.
        File picture = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/DCIM/photo.jpg", 3 * 1024 * 1024 + 7);
        File song = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/Music/song.mp3", 300001);

        // start() sends the backup on its own thread, so its arrival is polled with Host.await.
        new BakManager.ClientFile(activity, new ClientData("peer-uid", "Pixel", "127.0.0.1"), null).start();
        // The picture, the messages, the contacts (none here: an empty file) and the song, in that order.
        File[] sent = {picture, new File(activity.getFilesDir(), "sms.xml"), new File(activity.getFilesDir(), "contact.vcf"), song};
        // Each sent file must exist in the destination with the source's length before the full
        // byte comparison below.
        Host.await("the backup landed", () -> {
            for (File f : sent) {
                File got = new File(Tools.DESTINATIONPATH, f.getName());
                if (!got.exists() || got.length() != f.length()) {
                    return false;
                }
            }
            return true;
        });
        for (File f : sent) {
            assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(Tools.DESTINATIONPATH, f.getName()).toPath()));
        }

        // a destroyed service frees its UDP ports, so the one created after it binds them again
        service.onDestroy();
        Host.await("UDP ports freed", () -> binds(Tools.UPDPORT_SERVER) && binds(Tools.UPDPORT_CLIENT));
        // create() runs only onCreate, so the BindExceptions that follow show the ports are bound
        // during creation.
        Robolectric.buildService(JobService.class).create();
        assertThrows(BindException.class, () -> new DatagramSocket(Tools.UPDPORT_SERVER));
        assertThrows(BindException.class, () -> new DatagramSocket(Tools.UPDPORT_CLIENT));
    }

    /** A file of that size on the storage, the one row of that media query. */
    private static File media(android.net.Uri uri, String path, int size) throws Exception {
        final File file = new File(Tools.getSDCardPath() + path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding with the size makes each file's bytes repeatable and gives the two files
        // different contents.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        // No media provider: the queries get the cursors set here.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        shadowOf(Host.app().getContentResolver()).setCursor(uri, new BaseCursor() {
            private boolean mDone;

            @Override
            public boolean moveToNext() {
                // The first call returns true: !mDone is true and the assignment yields true.
                // Every later call stops at !mDone, so the cursor has exactly one row.
                return !mDone && (mDone = true);
            }

            @Override
            public String getString(int column) {
                // Every column returns the file's path, whichever column the query reads.
                return file.getPath();
            }

            @Override
            public void close() {
            }
        });
        return file;
    }

    /**
     * True when the UDP port can be bound right now; try-with-resources closes the socket, so the
     * check leaves the port free again.
     */
    private static boolean binds(int port) {
        try (DatagramSocket s = new DatagramSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when something accepts a TCP connection on the loopback port; any failure counts as not
     * listening.
     */
    private static boolean listens(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
