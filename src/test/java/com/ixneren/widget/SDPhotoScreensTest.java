/*
 * Robolectric tests that drive the local-photo screens (preview, info menu, details and note)
 * against photos made by savedPhoto, which writes four 160x120 JPEGs under capture and one
 * ImageAdapter row. Each test builds the screen's extras from that row with listExtras, so the row
 * has to exist before any screen opens. open starts a screen directly, and follow starts whatever
 * intent the previous screen fired, so chains such as map, preview, info and detail run as the app
 * runs them. start puts each controller at the front of the inherited screens list, which is why
 * screens.remove(0) gives the newest one. Assertions then read views, the row, files under capture
 * and the server's records.
 */
package com.ixneren.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import com.ixneren.AppTestBase;
import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.map.ThumbOverlaySD;
import com.mapabc.mapapi.GeoPoint;

/** The screens of a photo kept on the phone: preview, info, details and note. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTestBase.ZoomButtons.class)
public class SDPhotoScreensTest extends AppTestBase {

    /**
     * The semicolons stand where the details screen shows colons: it strips ".jpg" and turns every
     * ';' into ':' when filling the name field.
     */
    private static final String NAME = "12-05-01 10;00;00.jpg";
    /**
     * savedPhoto writes its four files here, and the rename and upload checks look them up again
     * by the same relative paths.
     */
    private final File capture = new File(Init.sdcardDir, "ixneren/capture");

    @Test
    public void previewFromTheListShowsThePhotoUprightAndOffersInfoAndUpload() throws Exception {
        // The attention value 3 is stored in the row's ATTENTION column, passed on as
        // "photoAttention" by listExtras, and expected back unchanged in the info screen's intent.
        int id = savedPhoto(NAME, 3);
        SDPhotoPreviewActivity preview = open(SDPhotoPreviewActivity.class, listExtras(id, "list"));
        waitForProgress("the photo loaded");
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.mImageView)).getDrawable()).getBitmap();
        // The files are 160x120, so a 120x160 bitmap shows the preview turns the picture upright
        // when no sensor has reported a tilt.
        assertEquals("120x160", shown.getWidth() + "x" + shown.getHeight());

        // A down and up at (100,100) on the whole window is what brings up the info and upload
        // icons that are checked next.
        tap(preview.getWindow().getDecorView());
        View info = preview.findViewById(R.id.image_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.upload).getVisibility());
        // A lone ACTION_UP on the info icon is enough to start the info screen, as the next
        // started intent shows.
        info.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        Intent next = shadowOf(preview).getNextStartedActivity();
        assertEquals(SDPhotoInfoMainActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default makes a missing extra fail the check instead of matching a real id.
        assertEquals(id, next.getIntExtra("photoID", -1));
        assertEquals("3", next.getStringExtra("photoAttention"));
    }

    @Test
    public void previewReloadsThePhotoWhenThePhoneTurnsAndItsLoaderEndsWithTheScreen() throws Exception {
        // The accelerometer is added before the preview opens, so it already exists when the
        // screen looks for one.
        SensorManager sensors = context().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SDPhotoPreviewActivity preview = open(SDPhotoPreviewActivity.class, listExtras(savedPhoto(NAME, 0), "list"));
        waitForProgress("the photo loaded");
        Thread.sleep(500);   // the loader keeps polling meanwhile

        // A gravity of 9.8 along x stands for the phone turned on its side, so the preview must
        // redraw the photo as 160x120.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
        ImageView image = preview.findViewById(R.id.mImageView);
        waitUntil("the photo on its side", () -> "160x120".equals(size(image)));
        // Index 0 is the preview because start inserts at the front. Destroying it must also stop
        // the loader, a Thread subclass whose class name ends in "$LoadPhotoThread".
        screens.remove(0).pause().stop().destroy();
        // Polls every live thread and passes only once none of them is the loader.
        waitUntil("the loader's end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("$LoadPhotoThread")));
    }

    @Test
    public void infoScreenShowsThumbnailStarsDateAndStateAndTheLocalPhotoMenu() throws Exception {
        int id = savedPhoto(NAME, 3);
        SDPhotoInfoMainActivity info = open(SDPhotoInfoMainActivity.class, listExtras(id, "list"));

        // The thumbnail is drawn as stored, 160x120, with no turning.
        assertEquals("160x120", size(info.findViewById(R.id.infoThumbImageView)));
        Bitmap stars = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.photoRatingImageView)).getDrawable()).getBitmap();
        // Attention 3 must pick the rating3 drawable, compared pixel by pixel with sameAs.
        assertTrue(stars.sameAs(BitmapFactory.decodeResource(info.getResources(), R.drawable.rating3)));
        // Expected text is the label, one space, then whatever CREATED_DATE createPhoto stored for
        // the row.
        assertEquals(info.getString(R.string.photo_info_takephoto_date) + " " + row(id).getAsString(ImageAdapter.CREATED_DATE),
                text(info, R.id.takeDateTextView));
        // createPhoto was given state 0, so the first entry of photoStateAll is expected.
        assertEquals(info.getString(R.string.photo_info_state) + " " + Init.photoStateAll[0], text(info, R.id.photoStateTextView));
        // A photo not yet uploaded offers three entries, in the order photo, note, upload. Later
        // tests rely on these positions when they click items 0, 1 and 2.
        assertEquals(List.of(info.getString(R.string.photo_info_server_menu_photo), info.getString(R.string.photo_info_server_menu_note),
                info.getString(R.string.photo_info_sd_menu_upload)), menu(info));
    }

    @Test
    public void uploadedPhotoIsShownAsUploadedAndNotOfferedForUploadAgain() throws Exception {
        int id = savedPhoto(NAME, 0);
        ImageAdapter images = new ImageAdapter(context()).open();
        // The second argument, 1, becomes the state the info screen shows as photoStateAll[1].
        images.update2(id, 1, "7", "Ann");
        images.close();

        SDPhotoPreviewActivity preview = open(SDPhotoPreviewActivity.class, listExtras(id, "list"));
        tap(preview.getWindow().getDecorView());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.image_info).getVisibility());
        // Once uploaded, the upload icon stays INVISIBLE even though the tap still shows the info
        // icon.
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.upload).getVisibility());
        SDPhotoInfoMainActivity info = open(SDPhotoInfoMainActivity.class, listExtras(id, "list"));
        assertEquals(info.getString(R.string.photo_info_state) + " " + Init.photoStateAll[1], text(info, R.id.photoStateTextView));
        // The menu drops the upload entry and keeps only photo and note.
        assertEquals(2, menu(info).size());
    }

    @Test
    public void photoRenamedFromTheMapGalleryKeepsItsFilesRowAndPlaceOnTheMapAndUploadsFromThePreview() throws Exception {
        signIn("Ann");
        savedPhoto(NAME, 0);
        // createPhoto puts both photos at the same point, so one tap on the map gathers them
        // together. This second one, at gallery index 1, is the one renamed.
        int id = savedPhoto("12-05-01 10;05;00.jpg", 0);
        // The map controller is appended rather than inserted at the front, so it can later be
        // removed by reference with screens.remove(map).
        ActivityController<IxneRenActivity> map = Robolectric.buildActivity(IxneRenActivity.class).setup();
        screens.add(map);
        layOut(map.get().getWindow().getDecorView());
        waitForSdLoad();
        tap(map.get().findViewById(R.id.layer_control), 1, 1);   // the local photos' layer
        AlertDialog layers = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the layer dialog is checked, then the positive button applies the choice.
        shadowOf(layers).clickOnItem(0);
        click(layers, DialogInterface.BUTTON_POSITIVE);
        waitUntil("the photos on the map", sdPinsShown());
        // The point is savedPhoto's latitude and longitude in millionths of a degree, where both
        // pins stand.
        tapMap(new GeoPoint(39904200, 116407400));
        // The gallery path at index 1 and the activity's name list at index 1 must name the same
        // file, so gallery position 1 is the photo with this id.
        String old = new File(ThumbOverlaySD.galleryPhotoPath.get(1)).getName();
        List<String> names = ReflectionHelpers.getField(map.get(), "SDPhotoNameList");
        String other = names.get(0);
        assertEquals(old, names.get(1));

        ((Gallery) map.get().findViewById(R.id.gallery)).performItemClick(null, 1, 1);
        SDPhotoPreviewActivity preview = follow(map.get(), SDPhotoPreviewActivity.class);
        preview.findViewById(R.id.image_info).dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        SDPhotoInfoMainActivity info = follow(preview, SDPhotoInfoMainActivity.class);
        ((ListView) info.findViewById(R.id.myListView)).performItemClick(null, 0, 0);
        SDPhotoInfoDetailActivity detail = follow(info, SDPhotoInfoDetailActivity.class);
        EditText name = detail.findViewById(R.id.photoNameEditText);
        // Example: "12-05-01 10;05;00.jpg" appears in the field as "12-05-01 10:05:00".
        assertEquals(old.replace(".jpg", "").replace(';', ':'), name.getText().toString());
        name.setText("harbour");
        detail.findViewById(R.id.button_save).performClick();

        // assertRenamed checks the row's paths moved from the old file name to harbour.jpg. The
        // checks that follow also require the static gallery path list and the preview's static
        // thumbnail path to follow the new names.
        ContentValues row = row(id);
        assertRenamed(row, old, "harbour.jpg");
        assertEquals("harbour.jpg", row.getAsString(ImageAdapter.NAME));
        assertEquals(row.getAsString(ImageAdapter.IMAGE), ThumbOverlaySD.galleryPhotoPath.get(1));
        assertEquals(row.getAsString(ImageAdapter.THUMB), SDPhotoPreviewActivity.photoThumbPath);

        // The preview object is still alive because no screen in this chain was destroyed, so its
        // upload icon can be tapped directly.
        tap(preview.findViewById(R.id.upload), 5, 5);   // back on the preview
        // A STATE of "1" is the uploaded state shown as photoStateAll[1] in an earlier test.
        waitUntil("the upload", () -> "1".equals(row(id).getAsString(ImageAdapter.STATE)));
        int picid = server.photoIds().get(0);
        assertEquals("harbour.jpg", server.photo(picid).get("picname"));
        // The server's original must equal the bytes of photo/harbour.jpg, so the upload read the
        // renamed file and not the old path.
        assertArrayEquals(Files.readAllBytes(new File(capture, "photo/harbour.jpg").toPath()), server.file(picid, "original"));

        // Pausing and resuming the map makes it rebuild its names. The untouched photo keeps first
        // place and the renamed one is listed under its new name.
        map.pause().resume();  // back on the map
        assertEquals(List.of(other, "harbour.jpg"), names);
        // The map is taken off screens before this test destroys it, so it is destroyed only once.
        screens.remove(map);
        map.pause().stop().destroy();
        screens.add(Robolectric.buildActivity(IxneRenActivity.class).setup());
        waitForSdLoad();   // the start's file sync keeps the renamed photo
        assertEquals("harbour.jpg", row(id).getAsString(ImageAdapter.NAME));
    }

    @Test
    public void uploadRunsFromThePreviewOnANetworkNeitherMobileNorWifi() throws Exception {
        // An ethernet connection that is connected and available counts as neither mobile nor wifi
        // for the upload check.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        signIn("Ann");
        int id = savedPhoto(NAME, 0);
        tap(open(SDPhotoPreviewActivity.class, listExtras(id, "list")).findViewById(R.id.upload), 5, 5);
        waitUntil("the upload", () -> "1".equals(row(id).getAsString(ImageAdapter.STATE)));
        // Waits for the latest alert's title to become the success text, then dismisses that alert
        // with its positive button.
        waitUntil("the success message", () -> context().getString(R.string.camera_control_dialog_upload_succeed_title)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void infoScreenLeftDuringAHiddenUploadEndsItsProgressTicks() throws Exception {
        signIn("Ann");
        int id = savedPhoto(NAME, 0);
        SDPhotoInfoMainActivity info = open(SDPhotoInfoMainActivity.class, listExtras(id, "list"));
        synchronized (server) {  // the stand-in answers nothing while the test holds it
            ((ListView) info.findViewById(R.id.myListView)).performItemClick(null, 2, 2);
            click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);   // Hide
            screens.remove(0).pause().stop().destroy();   // then the screen is left
        }
        // No message 0 may stay queued on the progress handler after the screen is destroyed, so
        // no progress tick fires into a dead screen.
        assertFalse(info.mProgressHandler.hasMessages(0));
        // The hidden upload still completes once the synchronized block has released the server.
        waitUntil("the hidden upload", () -> "1".equals(row(id).getAsString(ImageAdapter.STATE)));
    }

    @Test
    public void noteIsWrittenFromTheInfoScreensNoteItemAndKeptByADetailsSave() throws Exception {
        int id = savedPhoto(NAME, 0);
        SDPhotoInfoMainActivity info = open(SDPhotoInfoMainActivity.class, listExtras(id, "list"));
        ((ListView) info.findViewById(R.id.myListView)).performItemClick(null, 1, 1);
        SDPhotoInfoNoteActivity note = follow(info, SDPhotoInfoNoteActivity.class);
        View save = note.findViewById(R.id.button_mynote);
        // Save stays disabled until the note text is changed.
        assertFalse(save.isEnabled());
        ((EditText) note.findViewById(R.id.noteEditText)).setText("lunch by the sea");
        save.performClick();

        assertEquals("lunch by the sea", row(id).getAsString(ImageAdapter.NOTE));
        // After a save the button is disabled again until the next edit.
        assertFalse(save.isEnabled());

        // The details screen is opened on its own with the same extras. Saving an album there must
        // keep the note and the author that createPhoto stored.
        SDPhotoInfoDetailActivity detail = open(SDPhotoInfoDetailActivity.class, listExtras(id, "list"));
        ((EditText) detail.findViewById(R.id.albumNameEditText)).setText("trip");
        detail.findViewById(R.id.button_save).performClick();
        ContentValues row = row(id);
        assertEquals("trip", row.getAsString(ImageAdapter.ALBUM));
        assertEquals("lunch by the sea", row.getAsString(ImageAdapter.NOTE));
        assertEquals("Ann", row.getAsString(ImageAdapter.AUTHOR));
    }

    @Test
    public void renameToATakenOrTooLongNameIsRefusedOneFailingHalfWayIsUndoneAndBackAsksAboutUnsavedEdits() throws Exception {
        // A photo already named taken.jpg makes a rename to "taken" collide.
        savedPhoto("taken.jpg", 0);
        int id = savedPhoto(NAME, 0);
        SDPhotoInfoDetailActivity detail = open(SDPhotoInfoDetailActivity.class, listExtras(id, "list"));
        EditText name = detail.findViewById(R.id.photoNameEditText);
        name.setText("taken");
        detail.findViewById(R.id.button_save).performClick();
        assertMessage(R.string.camera_control_dialog_upload_savephoto_filename_exist);
        // This text has 34 characters, over the thirty-letter limit, so the too-long message is
        // expected.
        name.setText("a name of more than thirty letters");
        detail.findViewById(R.id.button_save).performClick();
        assertMessage(R.string.camera_control_dialog_upload_savephoto_filename_limited);
        // After the two refusals the preview file and the row still carry the old name.
        assertTrue(new File(capture, ".preview/prethumb_" + NAME).exists());
        assertEquals(NAME, row(id).getAsString(ImageAdapter.NAME));
        new File(capture, ".thumb/thumb_" + NAME).delete();   // the photo moves, then the thumbnail's rename fails
        name.setText("harbour");
        detail.findViewById(R.id.button_save).performClick();
        // The photo file had already moved when the thumbnail rename failed, so the check that
        // follows shows that move was undone.
        assertMessage(R.string.photo_info_save_failed_message);
        assertTrue(new File(capture, "photo/" + NAME).exists());
        assertFalse(new File(capture, "photo/harbour.jpg").exists());

        // The name field still holds the unsaved "harbour", so back asks whether to keep the edit.
        // The negative answer leaves without saving, as the unchanged row shows.
        back(detail);
        assertMessage(R.string.photo_info_exit);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(detail.isFinishing());
        assertEquals(NAME, row(id).getAsString(ImageAdapter.NAME));
    }

    @Test
    public void noteLeftUnsavedIsSavedWhenBackIsAnsweredOk() throws Exception {
        int id = savedPhoto(NAME, 0);
        SDPhotoInfoNoteActivity note = open(SDPhotoInfoNoteActivity.class, listExtras(id, "list"));
        ((EditText) note.findViewById(R.id.noteEditText)).setText("rainy");
        back(note);
        assertMessage(R.string.photo_info_exit);
        // The positive answer saves the typed note and then finishes the screen.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(note.isFinishing());
        assertEquals("rainy", row(id).getAsString(ImageAdapter.NOTE));
    }

    // ---- the phone's photos and the screens ----

    /** A photo as SavePhotoTask leaves it: its four files under capture/ and its image row. */
    private int savedPhoto(String name, int attention) {
        // Order: original, thumbnail, mini thumbnail, preview. createPhoto takes them as paths[1],
        // paths[2], paths[3], paths[0]. Every file is the same 160x120 JPEG.
        String[] paths = { "photo/" + name, ".thumb/thumb_" + name, ".minithumb/minithumb_" + name,
                ".preview/prethumb_" + name };
        for (String path : paths) {
            writeJpeg(new File(capture, path).getPath(), 160, 120);
        }
        ImageAdapter images = new ImageAdapter(context()).open();
        // Longitude comes before latitude here. The long row id is returned cast to int for the
        // screens' "photoID" extra.
        long id = images.createPhoto(0, 116.4074, 39.9042, 50.0, new File(capture, paths[1]).getPath(),
                new File(capture, paths[2]).getPath(), new File(capture, paths[3]).getPath(),
                new File(capture, paths[0]).getPath(), name, "", "", 0, "", "Ann", "", 0, "", "", attention);
        images.close();
        return (int) id;
    }

    /** The extras PhotoListActivity gives the preview and info screens of a local photo. */
    private Bundle listExtras(int id, String flag) {
        // Everything but the flag comes from the stored row, so the photo must be saved first.
        // "list" is the only flag value these tests pass.
        Bundle extras = new Bundle();
        ContentValues row = row(id);
        extras.putString("photoPath", row.getAsString(ImageAdapter.IMAGE));
        extras.putString("photoThumbPath", row.getAsString(ImageAdapter.THUMB));
        extras.putString("flag", flag);
        extras.putInt("photoID", id);
        extras.putString("photoAttention", row.getAsString(ImageAdapter.ATTENTION));
        return extras;
    }

    private <T extends Activity> T open(Class<T> screen, Bundle extras) {
        // An explicit intent to the screen class, carrying the given extras.
        return start(screen, new Intent(context(), screen).putExtras(extras));
    }

    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        // Takes the intent the earlier screen fired and checks its target class before starting
        // it, so a wrong screen fails here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs create, start and resume. Adding at index 0 keeps the newest screen first for
        // screens.remove(0).
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(0, controller);
        return controller.get();
    }

    private static BooleanSupplier sdPinsShown() {
        // True once the map's static view holds any ThumbOverlaySD, meaning the local layer is
        // drawn.
        return () -> IxneRenActivity.mapView.getOverlays().stream().anyMatch(overlay -> overlay instanceof ThumbOverlaySD);
    }

    private static String size(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static List<String> menu(Activity screen) {
        ListAdapter items = ((ListView) screen.findViewById(R.id.myListView)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // The adapter items' toString values are the menu labels compared in the tests.
            texts.add(items.getItem(i).toString());
        }
        return texts;
    }

    private static void back(Activity screen) {
        // Calls the activity's onKeyDown directly with a back key-down event, so only that handler
        // sees it.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void tap(View view) {
        // A down then an up at (100,100): one tap for the view's touch handling.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both the current uptime, with meta state 0.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }
}
