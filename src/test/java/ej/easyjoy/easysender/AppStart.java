/*
 * Runs the app's start inside a Robolectric test. The launch activity is built through its
 * lifecycle, then a loop steps the main looper in 100 ms slices until the time limit. On each pass
 * the loop grants every newly requested permission and switches to any activity the app started.
 * At the end, the current activity's window and its showing dialogs are drawn into one bitmap.
 */
package ej.easyjoy.easysender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The start (see README): launches the manifest's launcher activity in Robolectric and plays the
 * host's part for -Dstart.seconds: the emulated Wi-Fi on -Dwifi.ip, the services and activities
 * the app starts, the permissions it asks for. Then writes target/start.png of the screen shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Defaults to loopback when -Dwifi.ip is not given.
        String ip = System.getProperty("wifi.ip", "127.0.0.1");
        Host.wifi(ip);
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, and
        // launch would then fail.
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        ActivityController<? extends Activity> shown = launch(launch);
        ShadowActivity.PermissionsRequest answered = null;
        // start.seconds defaults to 10, so the loop ends 10000 ms from now; -Dstart.seconds=3
        // gives 3000 ms.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 10) * 1000;
        while (System.currentTimeMillis() < end) {
            // Runs main-looper tasks due within the next 100 ms of emulated time; the sleep lets
            // real time pass too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Host.startServices();
            ShadowActivity.PermissionsRequest asked = shadowOf(shown.get()).getLastRequestedPermission();
            // Compared by identity, because getLastRequestedPermission keeps returning the same
            // request, so each request is answered once.
            if (asked != null && asked != answered) {
                answered = asked;
                System.out.println("permissions granted: " + Arrays.toString(asked.requestedPermissions));
                shadowOf(Host.app()).grantPermissions(asked.requestedPermissions);
                // One PERMISSION_GRANTED per requested permission, in the same order as the names.
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                shown.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            }
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // launched once.
            Intent next = shadowOf(Host.app()).getNextStartedActivity();
            if (next != null) {
                // The old activity is paused and stopped but not destroyed, as when a new one
                // covers it.
                shown.pause().stop();
                shown = launch(next);
            }
        }
        File png = new File(System.getProperty("user.dir"), "target/start.png");
        draw(shown.get(), png);
        System.out.println("screen " + shown.get().getClass().getSimpleName() + " written to " + png);
    }

    private static ActivityController<? extends Activity> launch(Intent it) throws Exception {
        // Only explicit intents work here: an intent with no component makes getComponent return
        // null.
        Class<? extends Activity> c = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("activity started: " + c.getName() + " (Wi-Fi " + Tools.getLocalHostIp() + ")");
        // setup runs create, start, postCreate, resume and visible, so the activity is laid out
        // before drawing.
        return Robolectric.buildActivity(c, it).setup();
    }

    private static void draw(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a width or height of 0, so the decor must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Dialogs have their own windows, which the decor draw misses, so each showing one is
        // painted over the screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View view = dialog.getWindow().getDecorView();
                canvas.save();
                // Centres the dialog: a 1080 px wide screen and an 800 px wide dialog give an x
                // shift of 140.
                canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
            }
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
