/*
 * Tests BrowserActivity under Robolectric against files written into the emulated external
 * storage. Each test builds the activity with the extras a send tile would pass. It reads the file
 * list and the crumb bar back as text, and drives the screen with row taps, button clicks, crumb
 * clicks and BACK key events. The four tests cover sorting and navigation, handing the chosen
 * files to ChooseUserActivity, copy, cut, paste and delete on disk, image mode fed by a stub
 * MediaStore provider, and the chooser shown when there are two storages.
 */
package ej.easyjoy.easysender;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ej.easyjoy.easysender.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The file browser over the external storage. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * Shared between the image test and ImageStore: the test adds absolute paths before the
     * provider is registered, and the provider reads the list on every query.
     */
    private static final List<String> IMAGES = new ArrayList<>();

    /** The host's MediaStore: reports IMAGES as the images on the storage. */
    public static class ImageStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Builds a cursor with exactly the requested columns and adds one row per IMAGES path
         * under MediaStore.Images.Media.DATA, so a caller asking for DATA gets the image paths.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // Only a uri whose path contains "images", such as the external images table, gets
            // IMAGES; any other media table comes back as an empty cursor.
            for (String path : uri.getPath().contains("images") ? IMAGES : new ArrayList<String>()) {
                cursor.newRow().add(MediaStore.Images.Media.DATA, path);
            }
            return cursor;
        }
        /**
         * The browser only queries, so the write methods return null or 0 and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Writes the relative path itself as the file's content, creating the parent folders first.
     * For example, file("Zdir/inner.txt") creates Zdir and an inner.txt that holds
     * "Zdir/inner.txt", which the copy test reads back.
     */
    private static File file(String path) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), path.getBytes());
        return f;
    }

    /** Opens the browser with the extras NewMainActivity's send tile gives it. */
    private static BrowserActivity open(int fileType) {
        // Runs before the activity is built, so whatever it sets is already in place when onCreate
        // runs inside setup().
        Host.grant();
        Intent it = new Intent(Host.app(), BrowserActivity.class);
        it.putExtra("fileType", fileType);
        it.putExtra("path", Tools.getSDCardPath());
        it.putExtra("rootName", Host.app().getString(R.string.ftp_choose_1));
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(BrowserActivity.class, it).setup().get();
    }

    /**
     * A list row holds its name in an R.id.clientName view, while a crumb child is the TextView
     * itself, so it is read directly; that is also how the ">" separators appear in the crumb
     * lists.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View name = group.getChildAt(i).findViewById(R.id.clientName);
            texts.add(((TextView) (name != null ? name : group.getChildAt(i))).getText().toString());
        }
        return texts;
    }

    /**
     * Runs pending main-looper work so that adapter updates are bound, then measures with an exact
     * width of 1080 and a height spec of 0, which is UNSPECIFIED. The RecyclerView then lays out
     * every row, so each child index matches its position in the returned list.
     */
    private static List<String> shown(BrowserActivity b) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = b.findViewById(R.id.files);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return texts(list);
    }

    private static List<String> crumbs(BrowserActivity b) {
        return texts((ViewGroup) b.findViewById(R.id.path_scroll));
    }

    /**
     * Depends on shown() having laid out every row; a name that is not shown gives index -1,
     * getChildAt returns null, and the caller fails.
     */
    private static View row(BrowserActivity b, String name) {
        RecyclerView list = b.findViewById(R.id.files);
        return list.getChildAt(shown(b).indexOf(name));
    }

    /**
     * The click handler sits on the row's R.id.layout view, not on the row root.
     */
    private static void tap(BrowserActivity b, String name) {
        row(b, name).findViewById(R.id.layout).performClick();
    }

    private static void tap(BrowserActivity b, int id) {
        b.findViewById(id).performClick();
    }

    /**
     * The index counts the ">" separators too: 0 is the root label, 1 the first ">", 2 the first
     * folder.
     */
    private static void crumb(BrowserActivity b, int index) {
        ((ViewGroup) b.findViewById(R.id.path_scroll)).getChildAt(index).performClick();
    }

    /**
     * Calls onKeyDown directly with a BACK down event, so what it tests is the activity's own key
     * handling.
     */
    private static void back(BrowserActivity b) {
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void listsFoldersFirstOpensOneCrumbLeadsBackAndChosenFilesGoToTheRecipients() throws Exception {
        File b = file("b.txt");
        File a = file("a.txt");
        file("Zdir/inner.txt");
        file("Adir/x.txt");
        BrowserActivity browser = open(Constant.FILE_TYPE_ALL);
        // Folders come before files, each group in name order: b.txt was created before a.txt and
        // is still listed after it.
        assertEquals(asList("Adir", "Zdir", "a.txt", "b.txt"), shown(browser));
        assertEquals(asList(browser.getString(R.string.ftp_choose_1)), crumbs(browser));

        tap(browser, "Zdir");
        assertEquals(asList("inner.txt"), shown(browser));
        // Each level opened adds a ">" and the folder name after the root label.
        assertEquals(asList(browser.getString(R.string.ftp_choose_1), ">", "Zdir"), crumbs(browser));
        crumb(browser, 0);
        assertEquals(asList("Adir", "Zdir", "a.txt", "b.txt"), shown(browser));

        tap(browser, "a.txt");
        tap(browser, "b.txt");
        // Confirming carries the chosen files, in the order they were tapped, to
        // ChooseUserActivity as a String[] under "path".
        tap(browser, R.id.btn_confirm);
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(ChooseUserActivity.class.getName(), started.getComponent().getClassName());
        assertArrayEquals(new String[]{a.getPath(), b.getPath()}, started.getStringArrayExtra("path"));

        // A BACK press at the single root finishes the activity.
        back(browser);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void copyCutPasteAndDeleteChangeTheFilesOnDisk() throws Exception {
        File a = file("a.txt");
        File b = file("b.txt");
        File c = file("c.txt");
        file("Adir/x.txt");
        file("Zdir/y.txt");
        BrowserActivity browser = open(Constant.FILE_TYPE_ALL);
        tap(browser, "a.txt");
        tap(browser, R.id.copy);
        tap(browser, "Zdir");
        tap(browser, R.id.past);
        assertTrue(a.exists());
        // Copying keeps a.txt in place; the copy in Zdir holds "a.txt" because file() wrote the
        // relative path as the content.
        assertEquals("a.txt", new String(Files.readAllBytes(new File(a.getParent(), "Zdir/a.txt").toPath())));

        crumb(browser, 0);
        tap(browser, "b.txt");
        tap(browser, R.id.cut);
        tap(browser, "Adir");
        tap(browser, R.id.past);
        // Cut and paste moves the file: it is gone from the root and present in Adir.
        assertFalse(b.exists());
        assertTrue(new File(b.getParent(), "Adir/b.txt").exists());

        crumb(browser, 0);
        tap(browser, "c.txt");
        tap(browser, R.id.del);
        // Delete asks first; the file goes only after the dialog's R.id.confirm is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertFalse(c.exists());
        // The list reflects the deletion only after simulated main-looper time advances; the plain
        // idle() in shown() runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(asList("Adir", "Zdir", "a.txt"), shown(browser));
    }

    @Test
    public void imageModeListsTheImagesMediaStoreReportsAndPreviewsOne() throws Exception {
        IMAGES.add(file("DCIM/Camera/p1.jpg").getPath());
        IMAGES.add(file("DCIM/Camera/p2.png").getPath());
        IMAGES.add(file("top.jpg").getPath());
        file("DCIM/notes.txt");
        file("Music/song.mp3");
        // Registers ImageStore under the media authority before the browser opens, so its image
        // query reaches the stub.
        Robolectric.setupContentProvider(ImageStore.class, MediaStore.AUTHORITY);
        BrowserActivity browser = open(Constant.FILE_TYPE_IMG);
        // In image mode only images MediaStore reports are shown, plus folders that lead to them:
        // DCIM appears because of DCIM/Camera, while Music and DCIM/notes.txt, which exist on
        // disk, do not.
        assertEquals(asList("DCIM", "top.jpg"), shown(browser));
        tap(browser, "DCIM");
        assertEquals(asList("Camera"), shown(browser));
        tap(browser, "Camera");
        assertEquals(asList("p1.jpg", "p2.png"), shown(browser));

        // The preview opens from a tap on the row's icon, not on the row's layout.
        row(browser, "p1.jpg").findViewById(R.id.icon).performClick();
        View middle = browser.findViewById(R.id.middle_view);
        assertNotNull(middle.findViewWithTag("showView"));
        // The first BACK only closes the preview; the second goes up from Camera to DCIM, whose
        // listing is "Camera", and the activity stays open.
        back(browser);
        assertNull(middle.findViewWithTag("showView"));
        back(browser);
        assertEquals(asList("Camera"), shown(browser));
        assertFalse(browser.isFinishing());
    }

    @Test
    public void withTwoStoragesTheChooserListsBothAndBackFromARootReturnsToIt() throws Exception {
        file("a.txt");
        // Marks the app's external files directory as removable storage; with that in place, the
        // browser opens on a chooser listing the two storage labels.
        ShadowEnvironment.setExternalStorageRemovable(Host.app().getExternalFilesDir(null), true);
        BrowserActivity browser = open(Constant.FILE_TYPE_ALL);
        List<String> roots = asList(browser.getString(R.string.ftp_choose_1), browser.getString(R.string.ftp_choose_2));
        assertEquals(roots, shown(browser));
        tap(browser, roots.get(0));
        assertTrue(shown(browser).contains("a.txt"));
        // BACK from a storage root returns to the chooser instead of finishing.
        back(browser);
        assertEquals(roots, shown(browser));
    }
}
