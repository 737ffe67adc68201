/*
 * Covers the launch screen's three paths. On a first open a notice dialog appears; its confirm
 * button closes it and requests the permissions in Host.PERMISSIONS, and granting all of them
 * starts the main screen. With a "firstOpen" value stored and the permissions granted, no dialog
 * shows, and the main screen starts between 1.5 s and 2.5 s after setup. With the value stored but
 * no permissions, a request with code 1 is made during setup.
 */
package ej.easyjoy.easysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import ej.easyjoy.data.ShareData;
import ej.easyjoy.easysender.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** The launch screen leads to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

    @Test
    public void firstOpenShowsTheNoticeWhoseButtonAsksForPermissionsThenOpensTheMainScreen() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // ShadowDialog returns the most recent dialog shown, which here is the notice opened
        // during setup.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(logo.getString(R.string.permission_warn_title),
                ((TextView) notice.findViewById(R.id.warn_title)).getText().toString());

        notice.findViewById(R.id.confirm).performClick();
        assertFalse(notice.isShowing());
        ShadowActivity.PermissionsRequest asked = shadowOf(logo).getLastRequestedPermission();
        // The comparison is between lists, so the order of the permissions must match as well.
        assertEquals(Arrays.asList(Host.PERMISSIONS), Arrays.asList(asked.requestedPermissions));

        // One result per requested permission, all set to granted.
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Called directly, as the system would after the user answers the request.
        logo.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertEquals(NewMainActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterOpenWithPermissionsShowsNoAdAndOpensTheMainScreenTwoSecondsLater() {
        // Storing 1 under "firstOpen" makes this a later open.
        ShareData.put(Host.app(), "firstOpen", 1);
        Host.grant();
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // At 1.5 s nothing has started; after 1 s more, 2.5 s in all, the main screen has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(logo).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(NewMainActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterOpenWithoutPermissionsAsksAgain() {
        ShareData.put(Host.app(), "firstOpen", 1);
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        assertEquals(1, shadowOf(logo).getLastRequestedPermission().requestCode);
    }
}
