/*
 * One long test walks the profile screen through four steps against running services. First it
 * edits the own profile from the home screen's tile and leaves with the back button. Then it saves
 * an empty nickname, and then it opens the date wheels and checks that their helper threads end
 * with a profile screen. Last, it saves another device's remark with the back key. The first step
 * checks both the ClientDatabase row and JobService's list, and the last checks the database row
 * and the object the service lists. Popups are read through the application's latest popup window.
 */
package ej.easyjoy.easysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.dialog.DatePickerDialogBox;
import ej.easyjoy.dialog.DatePickerView;
import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.wheelview.MyDatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;

/** The profile screen saves the own data and another device's remark. Creates the JobService: one test. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    @Test
    public void ownProfileAndAnotherDevicesRemarkAreSavedToTheDatabaseAndTheService() throws Exception {
        Host.wifi("127.0.0.1");
        Host.startServices();
        // The own row reaches JobService's list asynchronously, so wait until it is there; the
        // later check reads it at index 0.
        Host.await("own row listed", () -> !JobService.getUserData().isEmpty());
        ClientDatabase db = ClientDatabase.getInstance(Host.app());

        // my data tile → own profile: nickname, sex, birthday, location, then the back button
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        home.findViewById(R.id.my_data_container).performClick();
        // The intent the tile starts is reused to build the profile screen, so that screen gets
        // exactly the data the home screen passes.
        Intent mine = shadowOf(home).getNextStartedActivity();
        UserActivity user = Robolectric.buildActivity(UserActivity.class, mine).setup().get();
        ((EditText) user.findViewById(R.id.user_login_name)).setText("Alice");
        user.findViewById(R.id.user_sex_area).performClick();
        // Choosing user_select_woman stores sex as 1, as the later check shows.
        popup().findViewById(R.id.user_select_woman).performClick();
        user.findViewById(R.id.user_birth_area).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        MyDatePicker picker = date.findViewById(R.id.datepicker_layout);
        // The year, month and day set on the wheels come back as the birthday string in
        // month/day/year form.
        picker.setYear(1995);
        picker.setMonth(3);
        picker.setDay(7);
        date.findViewById(R.id.datepicker_btsure).performClick();
        // Reopening the date dialog and confirming without changes must keep the date picked
        // before.
        user.findViewById(R.id.user_birth_area).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.datepicker_btsure).performClick();
        user.findViewById(R.id.user_location_area).performClick();
        ListView countries = popup().findViewById(R.id.location_list_select);
        // Row 3 of the country list is the one checked below as France; the click goes to its
        // inner layout.
        countries.getAdapter().getView(3, null, countries).findViewById(R.id.user_select_layout).performClick();
        user.findViewById(R.id.backbtn).performClick();
        // Run 200 ms of the main looper so any posted save and finish happen before the checks.
        shadowOf(user.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(user.isFinishing());
        ClientData saved = db.getDataByUID(Tools.getUID());
        assertEquals("Alice 1 03/07/1995 France", saved.nickName + " " + saved.sex + " " + saved.birthday + " " + saved.local);
        ClientData listed = JobService.getUserData().get(0);
        assertEquals("Alice 1 03/07/1995 France", listed.nickName + " " + listed.sex + " " + listed.birthday + " " + listed.local);

        // an empty nickname falls back to the phone type (save button)
        user = Robolectric.buildActivity(UserActivity.class, new Intent(Host.app(), UserActivity.class)
                .putExtra("data", db.getMyClienData())).setup().get();
        ((EditText) user.findViewById(R.id.user_login_name)).setText("");
        user.findViewById(R.id.confirm).performClick();
        // With an empty nickname, pressing confirm stores Tools.getName() as the nickname.
        assertEquals(Tools.getName(), db.getMyClienData().nickName);

        // the date wheels open at the given date, and leaving the profile ends their threads
        new DatePickerDialogBox(user, new SimpleDateFormat("MM/dd/yyyy").parse("03/07/1995")).showDialog();
        shadowOf(user.getMainLooper()).idle();
        // The wheels open at the date passed to the dialog, read as year, month and day numbers.
        assertEquals("1995 3 7", wheel(R.id.date_select_year) + " " + wheel(R.id.date_select_month) + " " + wheel(R.id.date_select_date));
        // Count the live "offset" threads first. A profile screen opened and destroyed must bring
        // the count back to this number.
        int threads = offsetThreads();
        ActivityController<UserActivity> mineAgain = Robolectric.buildActivity(UserActivity.class,
                new Intent(Host.app(), UserActivity.class).putExtra("data", db.getMyClienData())).setup();
        mineAgain.pause().stop().destroy();
        Host.await("date wheels' threads end", () -> offsetThreads() == threads);

        // another device: its remark is saved on the back key
        ClientData peer = new ClientData("peer-uid", "PeerPhone", "127.0.0.1");
        peer.nickName = "Bob";
        peer.phoneType = "PeerPhone";
        peer.birthday = "01/02/2000";
        peer.local = "Japan";
        peer.remark = "";
        db.insert(peer);
        // The service lists this same object, so the last assertion can see that the screen
        // updated it in place.
        JobService.addOne(peer); // as discovery lists it
        user = Robolectric.buildActivity(UserActivity.class, new Intent(Host.app(), UserActivity.class)
                .putExtra("data", db.getDataByUID("peer-uid"))).setup().get();
        // The remark area is visible on another device's profile.
        assertEquals(View.VISIBLE, user.findViewById(R.id.user_remark_area).getVisibility());
        ((EditText) user.findViewById(R.id.remark_name_edit)).setText("Office");
        user.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ClientData peerSaved = db.getDataByUID("peer-uid");
        // The remark changes, while the nickname and location stay as stored.
        assertEquals("Office Bob Japan", peerSaved.remark + " " + peerSaved.nickName + " " + peerSaved.local);
        assertEquals("Office", peer.remark);
    }

    private static int wheel(int id) {
        return ((DatePickerView) popup().findViewById(id)).getCurrentNum();
    }

    /**
     * Counts live threads named "offset" across the whole JVM, not only this test's threads.
     */
    private static int offsetThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("offset") && t.isAlive()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the content view of the latest popup window shown on the application.
     */
    private static View popup() {
        return shadowOf(Host.app()).getLatestPopupWindow().getContentView();
    }
}
