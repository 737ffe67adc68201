/*
 * Clicks the home screen's tiles with Wi-Fi and permissions granted and checks which screen each
 * click starts, with its extras. Without Wi-Fi or permissions, the invite tile only shows a toast
 * and the send tile asks for the two storage permissions. The support tile shows a popup that
 * closes with an error toast at about 17 s when no ad arrives. Two back presses within three
 * seconds start the home screen and call System.exit, which a temporary SecurityManager turns into
 * an exception the test catches.
 */
package ej.easyjoy.easysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import ej.easyjoy.easysender.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

/** The home screen's tiles, its ad spaces and its double back to quit. The "my data" tile: UserActivityTest. */
@RunWith(RobolectricTestRunner.class)
public class NewMainActivityTest {

    @Test
    public void tilesOpenTheirScreensAndNoNativeAdLeavesTheLogo() throws Exception {
        Host.wifi("127.0.0.1");
        Host.grant();
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        // Idling runs the work posted during setup before the logo view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.logo_view).getVisibility());

        assertEquals(QRCodeActivity.class.getName(), open(home, R.id.invite_container).getComponent().getClassName());
        Intent send = open(home, R.id.send_container);
        // The class, file type and path are joined into one string, so a single assertion reports
        // all three.
        assertEquals(BrowserActivity.class.getName() + " " + Constant.FILE_TYPE_ALL + " " + Tools.getSDCardPath(),
                send.getComponent().getClassName() + " " + send.getIntExtra("fileType", 0) + " " + send.getStringExtra("path"));
        // The send tile starts its screen for a result, and the request code is read from that
        // for-result record.
        assertEquals(Constant.REQUEST_CODE_CHOOSE_FILE, shadowOf(home).getNextStartedActivityForResult().requestCode);
        assertEquals(FtpActivity.class.getName(), open(home, R.id.manage_container).getComponent().getClassName());
        assertEquals(UsePromptActivity.class.getName(), open(home, R.id.use_prompt_view).getComponent().getClassName());
        Intent online = open(home, R.id.online_container);
        // currentItem is 0 for the online tile and 1 for the offline tile; the default of -1 would
        // show that the extra is missing.
        assertEquals(MainActivity.class.getName() + " 0", online.getComponent().getClassName() + " " + online.getIntExtra("currentItem", -1));
        Intent offline = open(home, R.id.offline_container);
        assertEquals(MainActivity.class.getName() + " 1", offline.getComponent().getClassName() + " " + offline.getIntExtra("currentItem", -1));
    }

    @Test
    public void withoutWifiInviteToastsAndWithoutPermissionsSendAsksForThem() {
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        home.findViewById(R.id.invite_container).performClick();
        assertEquals(home.getString(R.string.ftp_no_connect), ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.send_container).performClick();
        // Under Robolectric a permission request is recorded as a started intent with this action;
        // the null that follows shows that no other screen was started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        assertNull(shadowOf(home).getNextStartedActivity());
        // subList(0, 2) keeps only the two storage permissions, leaving out the phone-state one.
        assertEquals(Arrays.asList(Host.PERMISSIONS).subList(0, 2),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void supportTileEndsInTheAdErrorToastWhenNoAdComes() {
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        home.findViewById(R.id.ads_container).performClick();
        assertTrue(shadowOf(Host.app()).getLatestPopupWindow().isShowing());
        // The same 16.9 s and 17.1 s bracket as the support screen: there is no toast before it
        // and the error toast after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16900));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(home.getString(R.string.support_us_ad_ad_error), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(Host.app()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void backTwiceWithinThreeSecondsGoesHomeAndEndsTheProcess() {
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        // Kept so that the finally block restores it for later tests.
        SecurityManager before = System.getSecurityManager();
        // System.exit would end the test JVM: the exit is turned into an exception here
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The 3.1 s between the first two presses lets the first one expire. The second press
            // therefore shows the toast and starts nothing, and the third, inside the window,
            // exits.
            back(home);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            back(home);
            assertEquals("再点一次退出", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(home).getNextStartedActivity());
            back(home);
            fail("no exit");
        } catch (SecurityException e) {
            // The process is ended with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The exit throws, so the home-category start must have been recorded before the exit
        // call.
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Clicks the tile and returns the next started intent, or null when nothing started.
     */
    private static Intent open(NewMainActivity home, int tile) {
        home.findViewById(tile).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static void back(NewMainActivity home) {
        // Calls onKeyDown directly with a down event instead of dispatching it through the window.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
