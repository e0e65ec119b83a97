/*
 * Tests the photo manager's tabs of local, uploaded and downloaded photos: listing them, marking
 * rows, deleting, and uploading the marked ones. Robolectric's TabHost starts no child activities,
 * so showTab selects a tab, builds the tab's PhotoListActivity from its content intent and
 * installs it as the manager's current activity. list() returns that child, and every other helper
 * acts through it. Rows and files are seeded by photo before the manager opens. Rows are read by
 * rendering each adapter view, and menu actions are taken by building a fresh RoboMenu and calling
 * the child's menu callbacks. Outcomes are checked in the image table through rows and on the test
 * server.
 */
package com.ixneren.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import com.ixneren.AppTestBase;
import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.http.UploadPhoto;
import com.ixneren.init.Init;
import com.ixneren.signin.SigninActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoManagerTabActivityTest extends AppTestBase {

    /**
     * openManager sets this field, and each test opens the manager once, after its rows have been
     * seeded.
     */
    private PhotoManagerTabActivity manager;

    @Test
    public void managerTabSwitchListsThePhotosOfThatState() {
        photo("12-03-05 10;00;00.jpg", 0);
        photo("12-03-05 11;00;00.jpg", 1);
        photo("12-03-05 12;00;00.jpg", 2);
        openManager();
        // The list shows names without .jpg and with colons, one row per photo in the selected
        // tab's state.
        assertEquals(List.of("12-03-05 10:00:00"), listed());
        assertNotNull(menu().findItem(PhotoListActivity.MENU_ITEM_MARK_UPLOAD));

        showTab(1);
        assertEquals(List.of("12-03-05 11:00:00"), listed());
        // The upload item exists on tab 0 only, while delete is offered on the uploaded tab too.
        assertNull("upload is offered on the local tab only", menu().findItem(PhotoListActivity.MENU_ITEM_MARK_UPLOAD));
        assertNotNull(menu().findItem(PhotoListActivity.MENU_ITEM_MARK_DELETE));

        showTab(2);
        assertEquals(List.of("12-03-05 12:00:00"), listed());
    }

    @Test
    public void markedPhotosDeletedInTheManagerLeaveNoFilesAndTheLastOneLeavesTheNoDataRow() {
        File[] first = photo("12-03-05 10;00;00.jpg", 0);
        File[] kept = photo("12-03-05 11;00;00.jpg", 0);
        File[] last = photo("12-03-05 12;00;00.jpg", 0);
        openManager();
        // listed waits until the child's adapter exists, which tapRow needs before it can find the
        // rows.
        listed();

        tapRow("12-03-05 10:00:00");
        tapRow("12-03-05 12:00:00");
        choose(PhotoListActivity.MENU_ITEM_MARK_DELETE);
        // The app's thread closes its progress dialog once it has finished changing the list.
        waitForProgress("the marked rows deleted");

        // Only the unmarked photo remains as a local row, and the two deleted photos leave none of
        // their four files behind.
        assertEquals(List.of("12-03-05 11;00;00.jpg"), rows(0));
        for (File[] files : List.of(first, last)) {
            for (File file : files) {
                assertFalse(file + " is left", file.exists());
            }
        }
        for (File file : kept) {
            assertTrue(file + " is gone", file.exists());
        }
        // The progress dialog closing does not prove the screen has been redrawn, so the list
        // itself is polled.
        waitUntil("the list without the rows", () -> listed().equals(List.of("12-03-05 11:00:00")));

        choose(PhotoListActivity.MENU_ITEM_MARK_ALL);
        listed();
        choose(PhotoListActivity.MENU_ITEM_MARK_DELETE);
        waitForProgress("the last row deleted");
        String noData = manager.getString(R.string.photomanager_dialog_nodata);
        // Once no photos are left, the adapter shows a single row whose imageisnull text is the
        // no-data message.
        waitUntil("the no-data row", () -> noData.equals(((TextView) list().getListAdapter().getView(0, null, list().getListView())
                .findViewById(R.id.imageisnull)).getText().toString()));
        assertNull("no menu without photos", menu().findItem(PhotoListActivity.MENU_ITEM_MARK_DELETE));
    }

    @Test
    public void uploadMarkedPhotosSendsTheirFilesAndMovesThemToUploaded() throws Exception {
        signIn("Ann");
        File[] files = photo("12-03-05 10;00;00.jpg", 0);
        photo("12-03-05 11;00;00.jpg", 0);
        openManager();
        listed();

        tapRow("12-03-05 10:00:00");
        choose(PhotoListActivity.MENU_ITEM_MARK_UPLOAD);
        // The phone is on the mobile network: the time estimate asks to go on.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The marked photo has moved to state 1, which rows(1) reads through getUploadPhoto.
        waitUntil("the upload result", () -> rows(1).size() == 1);

        int picid = server.photoIds().get(0);
        assertEquals(1, server.photoIds().size());
        Map<String, String> sent = server.photo(picid);
        assertEquals("12-03-05 10;00;00.jpg", sent.get("picname"));
        assertEquals("true", sent.get("uploaded"));
        String[] kinds = {"original", "preview", "mini", "thumb"};
        for (int i = 0; i < 4; i++) {
            // files follows the same order as kinds, because photo writes the photo, preview, mini
            // and thumb copies in that order.
            assertArrayEquals(kinds[i], Files.readAllBytes(files[i].toPath()), server.file(picid, kinds[i]));
        }
        assertEquals(List.of("12-03-05 11;00;00.jpg"), rows(0));
        // Columns 18 and 21 of the uploaded row hold the server's picid and the publisher's name.
        assertEquals(List.of(String.valueOf(picid)), rows(1, 18));
        assertEquals(List.of("Ann"), rows(1, 21));

        String succeeded = manager.getString(R.string.camera_control_dialog_upload_succeed_title);
        waitUntil("the success dialog", () -> succeeded.equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForProgress("the list reloaded");
        waitUntil("the list without the uploaded row", () -> listed().equals(List.of("12-03-05 11:00:00")));
    }

    @Test
    public void uploadStoppedInTheManagerEndsItsProgressTicks() {
        signIn("Ann");
        photo("12-03-05 10;00;00.jpg", 0);
        openManager();
        tapRow("12-03-05 10:00:00");
        synchronized (server) {  // the stand-in answers nothing while the test holds it
            choose(PhotoListActivity.MENU_ITEM_MARK_UPLOAD);
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // uploadEndState reads 0 while the upload is still running, so Stop is pressed during
            // the transfer.
            waitUntil("the upload under way", () -> UploadPhoto.uploadEndState == 0);
            click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);   // Stop
        }
        // Stopping must leave no pending message 0 on the progress handler, so the progress ticks
        // end.
        assertFalse(list().mProgressHandler.hasMessages(0));
    }

    @Test
    public void uploadIsRefusedWithoutMarksOrSignInAndFailsOnAnUnknownSession() {
        photo("12-03-05 10;00;00.jpg", 0);
        openManager();
        listed();

        choose(PhotoListActivity.MENU_ITEM_MARK_UPLOAD);
        // With nothing marked, the upload is refused before any session check.
        assertEquals(manager.getString(R.string.photo_list_dialog_checked_isnull), message(latestDialog()));

        tapRow("12-03-05 10:00:00");
        choose(PhotoListActivity.MENU_ITEM_MARK_UPLOAD);
        // With a row marked but no session, the upload is refused with the session message.
        assertEquals(manager.getString(R.string.photo_list_dialog_sessionid_isnull), message(latestDialog()));

        // A session the server does not know: newPic is refused, the row stays local.
        SigninActivity.sessionid = "0123abcd";
        SigninActivity.strUsername = "Ann";
        choose(PhotoListActivity.MENU_ITEM_MARK_UPLOAD);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String failed = manager.getString(R.string.camera_control_dialog_upload_failed_title);
        waitUntil("the failure dialog", () -> failed.equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        assertEquals(List.of(), server.photoIds());
        assertEquals(List.of("12-03-05 10;00;00.jpg"), rows(0));
    }

    private void openManager() {
        manager = Robolectric.buildActivity(PhotoManagerTabActivity.class).setup().get();
        showTab(0);
    }

    /**
     * What the platform's TabHost does on a tab tap (Robolectric's TabHost hosts no activities):
     * select the tab, which runs the manager's listener, then start the tab's content activity
     * as the manager's current child.
     */
    private void showTab(int index) {
        TabHost tabs = manager.getTabHost();
        tabs.setCurrentTab(index);
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(((ShadowTabHost) Shadow.extract(tabs)).getCurrentTabSpec());
        // Tabs are tagged "tab" plus their index, so the selected tab can be confirmed by its tag.
        assertEquals("tab" + index, tabs.getCurrentTabTag());
        Intent content = spec.getContentAsIntent();
        assertEquals(PhotoListActivity.class.getName(), content.getComponent().getClassName());
        PhotoListActivity child = Robolectric.buildActivity(PhotoListActivity.class, content).setup().get();
        ((ShadowActivityGroup) Shadow.extract(manager)).setCurrentActivity(child);
    }

    private PhotoListActivity list() {
        return (PhotoListActivity) manager.getCurrentActivity();
    }

    /** Waits for the current tab's list, then gives the names its rows show. */
    private List<String> listed() {
        waitUntil("the list loaded", () -> list().getListAdapter() != null);
        ListAdapter adapter = list().getListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new row every time, so reused views
            // never mix up the text that is read.
            View row = adapter.getView(i, null, list().getListView());
            names.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    private void tapRow(String name) {
        int position = listed().indexOf(name);
        ListView listView = list().getListView();
        // The decor view is laid out so the ListView has child views; getChildAt counts visible
        // rows, which equals the adapter position only while the first row is at the top.
        layOut(list().getWindow().getDecorView());
        View row = listView.getChildAt(position);
        listView.performItemClick(row, position, position);
        assertTrue("the tapped row is marked", ((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
    }

    private RoboMenu menu() {
        // A new menu is built on every call, so it reflects the current tab and whether any photos
        // are left.
        RoboMenu menu = new RoboMenu(list());
        list().onCreateOptionsMenu(menu);
        return menu;
    }

    private void choose(int item) {
        list().onOptionsItemSelected(menu().findItem(item));
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * An image row of the given state with its four files (photo, preview, mini, thumb; of
     * different sizes) named and placed as the app keeps them: own photos under capture/,
     * downloads (state 2) as picid_name under download/.
     */
    private static File[] photo(String name, int state) {
        String dir = Init.sdcardDir + (state == 2 ? Init.downFolder : Init.captureFolder);
        // Downloads carry the same "7_" prefix on all four files, while own photos use the
        // prefixes the camera flow gives them.
        String[] names = state == 2 ? new String[] {"7_", "7_", "7_", "7_"}
                : new String[] {"", "prethumb_", "minithumb_", "thumb_"};
        String[] folders = {"photo/", ".preview/", ".minithumb/", ".thumb/"};
        File[] files = new File[4];
        for (int i = 0; i < 4; i++) {
            // Sizes shift right by the index: 64x48, 32x24, 16x12 and 8x6, so the four files
            // always differ and cannot be mistaken for one another.
            files[i] = new File(writeJpeg(dir + folders[i] + names[i] + name, 64 >> i, 48 >> i));
        }
        ImageAdapter images = new ImageAdapter(context()).open();
        // State 0 rows get an empty server id and the other states get 7, which matches the prefix
        // on the download files.
        images.createPhoto(0, 116.4, 39.9, 50.0, files[3].getPath(), files[2].getPath(), files[1].getPath(),
                files[0].getPath(), name, "Main Street 1", "trip", state, "note", "Ann", "1", 0,
                state == 0 ? "" : "7", "", 0);
        images.close();
        return files;
    }

    /** The names (column 9) of the image rows in state 0 or 1. */
    private static List<String> rows(int state) {
        return rows(state, 9);
    }

    /** A column of the image rows in state 0 or 1. */
    private static List<String> rows(int state, int column) {
        ImageAdapter images = new ImageAdapter(context()).open();
        List<String> values = new ArrayList<>();
        // Any state other than 0 reads through getUploadPhoto, so these helpers are meant only for
        // states 0 and 1.
        try (Cursor c = state == 0 ? images.getUnUploadPhoto() : images.getUploadPhoto()) {
            while (c.moveToNext()) {
                values.add(c.getString(column));
            }
        }
        images.close();
        return values;
    }
}
