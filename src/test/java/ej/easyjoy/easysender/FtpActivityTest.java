/*
 * Drives the FTP screen under Robolectric from start to finish. A click with no Wi-Fi only shows a
 * toast. A click while port 2221 on the loopback address is already held shows the error text. A
 * click with the port free starts a server that a real Apache Commons Net client logs into
 * anonymously; the client may list and download a file placed in the storage root but may not
 * upload one. A last click turns the button back to start, and the test waits until connections to
 * the port are refused.
 */
package ej.easyjoy.easysender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ej.easyjoy.easysender.cn.R;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The manage screen runs an FTP server on the storage that a computer's FTP client can use. */
@RunWith(RobolectricTestRunner.class)
public class FtpActivityTest {

    @Test
    public void startServesTheStorageToAnAnonymousFtpClientAndStopEndsIt() throws Exception {
        // setup() runs create, start and resume, so the views are laid out before they are looked
        // up.
        FtpActivity screen = Robolectric.buildActivity(FtpActivity.class).setup().get();
        Button button = screen.findViewById(R.id.ftp_button);
        TextView url = screen.findViewById(R.id.ftp_url);
        button.performClick();
        // Host.wifi has not been called yet, so no Wi-Fi connection is reported and the click is
        // expected to give only the no-connect toast.
        assertEquals(screen.getString(R.string.ftp_no_connect), ShadowToast.getTextOfLatestToast());

        Host.wifi("127.0.0.1");
        try (ServerSocket busy = new ServerSocket(2221, 1, InetAddress.getByName("127.0.0.1"))) {
            button.performClick();
            Host.await("start failed", () -> url.getVisibility() == View.VISIBLE);
        }
        assertEquals(screen.getString(R.string.ftp_screen_error), url.getText().toString());

        button.performClick();
        // The URL view keeps the error text until a start succeeds, so the wait is for the "ftp:"
        // prefix rather than for visibility.
        Host.await("FTP started", () -> url.getText().toString().startsWith("ftp:"));
        assertEquals("ftp://127.0.0.1:2221", url.getText().toString());
        assertEquals(screen.getString(R.string.ftp_screen_stop), button.getText().toString());

        File root = new File(Tools.getSDCardPath());
        byte[] onPhone = "on the phone".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(root, "phone.txt").toPath(), onPhone);
        byte[] fromComputer = "from the computer".getBytes(StandardCharsets.UTF_8);
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", 2221);
        assertTrue(ftp.login("anonymous", "me@example.com"));
        // In passive mode the client opens the data connections to the server, so the test needs
        // no listening socket of its own.
        ftp.enterLocalPassiveMode();
        assertTrue(Arrays.asList(ftp.listNames()).contains("phone.txt"));
        // anonymous users only read
        assertFalse(ftp.storeFile("computer.txt", new ByteArrayInputStream(fromComputer)));
        // The file system is checked as well, not only the reply, so a refused upload that still
        // leaves a file fails the test.
        assertFalse(new File(root, "computer.txt").exists());
        ByteArrayOutputStream fetched = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile("phone.txt", fetched));
        assertArrayEquals(onPhone, fetched.toByteArray());
        ftp.logout();
        ftp.disconnect();

        button.performClick();
        // The button text changes right after the click, but the listener may close later, so the
        // port is polled.
        assertEquals(screen.getString(R.string.ftp_screen_start), button.getText().toString());
        Host.await("FTP stopped", () -> {
            // A fresh connection is tried on each poll; a successful connect returns false so the
            // wait goes on, and only a refused connect ends it.
            try (Socket socket = new Socket("127.0.0.1", 2221)) {
                return false;
            } catch (ConnectException e) {
                return true;
            }
        });
    }
}
