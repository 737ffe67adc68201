/*
 * Drives the invite screen through its whole lifecycle in one test. It sets the device address and
 * reads the installed APK's bytes as the expected download, then opens the screen and waits for
 * the QR image. It decodes that image back to text with ZXing and compares it with the shown URL,
 * and fetches both the page and the download over real HTTP on port 4477. Finally it destroys the
 * activity and checks that the port refuses connections. The read helper closes each stream after
 * draining it.
 */
package ej.easyjoy.easysender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import ej.easyjoy.easysender.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

/** The invite screen serves its page and the app's own APK over HTTP and shows a QR code of the address. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

    @Test
    public void screenServesPageAndOwnApkShowsItsAddressAsQrAndStopsWhenLeft() throws Exception {
        // The address given here is the one the screen builds its URL from, as the later check on
        // the shown URL confirms.
        Host.wifi("127.0.0.1");
        // The installed APK the package manager points at (under Robolectric: the resource APK).
        byte[] apkBytes = Files.readAllBytes(new File(Host.app().getPackageManager()
                .getApplicationInfo(Host.app().getPackageName(), 0).sourceDir).toPath());

        ActivityController<QRCodeActivity> controller = Robolectric.buildActivity(QRCodeActivity.class).setup();
        QRCodeActivity screen = controller.get();
        ImageView qrcode = screen.findViewById(R.id.qrcode);
        // The QR image can appear after setup returns, so the test polls until the drawable is set
        // instead of reading it at once.
        Host.await("QR image shown", () -> qrcode.getDrawable() != null);

        String url = ((TextView) screen.findViewById(R.id.url)).getText().toString();
        assertEquals("http://127.0.0.1:4477/download", url);
        Bitmap bmp = ((BitmapDrawable) qrcode.getDrawable()).getBitmap();
        // getPixels fills one int per pixel, row by row, so a 300×300 bitmap needs 90,000 entries;
        // a stride equal to the width keeps the rows packed with no gaps.
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)))).getText());

        // The root path must serve the bundled index.html asset byte for byte, and the download
        // URL must serve exactly the APK bytes read at the start.
        assertArrayEquals(read(Host.app().getAssets().open("index.html")), read(new URL("http://127.0.0.1:4477/").openStream()));
        assertArrayEquals(apkBytes, read(new URL(url).openStream()));

        // After pause, stop and destroy in lifecycle order, a plain socket connect to port 4477
        // must fail with ConnectException, which shows the server has stopped.
        controller.pause().stop().destroy();
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 4477).close());
    }

    /**
     * try-with-resources closes the stream even when readAllBytes throws.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
