/*
 * Robolectric tests of a server photo's screens, reached from the map: preview and download, the
 * info menu, details, and comments. Before each test the owner signs in and one photo goes to the
 * server through UploadPhoto; its server id, kept in id, names every cached file as id_NAME under
 * the download folder. previewIntent walks the map's path, from the pin to the thumbnail strip to
 * the first thumbnail, and captures the preview intent. open starts each screen, appends it to
 * screens and draws one frame. Work done on the app's threads is awaited with waitForWorker by
 * class-name suffix, which also idles the main looper so the threads' posted results land before
 * the asserts.
 */
package com.ixneren.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import com.ixneren.AppTestBase;
import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.http.UploadPhoto;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.signin.SigninActivity;
import com.mapabc.mapapi.GeoPoint;

import stubserver.BackendServer;

/** A server photo's screens, reached from the map's thumbnails: preview and download, info, comments. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTestBase.ZoomButtons.class)
public class ServerPhotoScreensTest extends AppTestBase {

    private static final double LAT = 39.9062, LON = 116.4074;   // 0.002 north of the map's first centre
    private static final String NAME = "12-03-05 14;22;10.jpg";
    /**
     * Previews are cached under .preview/, originals under photo/ and thumbnails under .thumb/,
     * each file named id + "_" + NAME.
     */
    private static final String DOWNLOAD = Init.sdcardDir + "/ixneren/download/";

    /**
     * Set anew before every test and used in every file path and server lookup.
     */
    private int id;

    @Before
    public void putThePhotoOnTheServer() throws Exception {
        signIn("alice");
        // Every test starts with exactly this one photo on the server, uploaded with the owner's
        // session.
        id = upload();
    }

    @Test
    public void tappingAThumbnailDownloadsItsPreviewShowsItUprightThenOnItsSideAndItsLoaderEndsWithTheScreen() throws Exception {
        SensorManager sensors = context().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ServerPhotoPreviewActivity preview = openPreview();

        // The cached preview is the 320x240 file sent at upload; on screen it is turned upright to
        // 240x320.
        assertEquals(320, BitmapFactory.decodeFile(DOWNLOAD + ".preview/" + id + "_" + NAME).getWidth());
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.mImageView)).getDrawable()).getBitmap();
        assertEquals(240, shown.getWidth());
        assertEquals(320, shown.getHeight());
        // The download icon stays hidden until the window is tapped.
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.download).getVisibility());
        tap(preview.getWindow().getDecorView(), 240, 400);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.image_info).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.download).getVisibility());

        Thread.sleep(500);   // the loader keeps polling meanwhile
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
        ImageView image = preview.findViewById(R.id.mImageView);
        waitUntil("the photo on its side", () -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320);
        // The preview is the last screen added by open, so it sits at the end of screens.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        // Destroying the preview must also end its loader thread.
        waitForWorker("$LoadPhotoThread");
    }

    @Test
    public void aPhotoZoomedPastTheScreenPansUpAndDownInPortrait() throws Exception {
        writeJpeg(DOWNLOAD + ".preview/" + id + "_" + NAME, 640, 480);   // a larger preview, fetched before
        ServerPhotoPreviewActivity preview = openPreview();
        View window = preview.getWindow().getDecorView();
        ImageView image = preview.findViewById(R.id.mImageView);
        tap(window, 240, 400);   // shown upright as 480x640, fitted at scale 1
        preview.zoomIn(ServerPhotoPreviewActivity.ZOOMIN_SCALE_RATE);   // the zoom-in button, twice:
        preview.zoomIn(ServerPhotoPreviewActivity.ZOOMIN_SCALE_RATE);   // now 750x1000, past the 480x800 screen both ways
        // Matrix values before and after one drag: down at y 400, move to 450, up at 450. All
        // three events share down time 1000, so they form one gesture, and the image must follow
        // 50 pixels down to within 0.5.
        float[] before = new float[9], after = new float[9];
        image.getImageMatrix().getValues(before);
        window.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 240, 400, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(1000, 1050, MotionEvent.ACTION_MOVE, 240, 450, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(1000, 1100, MotionEvent.ACTION_UP, 240, 450, 0));
        image.getImageMatrix().getValues(after);
        assertEquals(before[Matrix.MTRANS_Y] + 50, after[Matrix.MTRANS_Y], 0.5);
    }

    @Test
    public void theDownloadIconSavesTheOriginalAndRecordsItAsDownloaded() throws Exception {
        ServerPhotoPreviewActivity preview = openPreview();
        tap(preview.getWindow().getDecorView(), 240, 400);
        // press returns only after the original-download thread has ended and its result has
        // reached the screen.
        press(preview.findViewById(R.id.download), "$DownOriginalPhotoThread");

        assertMessage(R.string.server_photo_preview_download_success);
        // The saved original is the 640-pixel-wide file given to the upload.
        assertEquals(640, BitmapFactory.decodeFile(DOWNLOAD + "photo/" + id + "_" + NAME).getWidth());
        ImageAdapter db = new ImageAdapter(context()).open();
        Cursor row = db.getDownloadPhoto();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        // Columns are read by index and matched to the upload's values: 18 the server id, 8 and 5
        // the original and thumbnail paths, then name, album, place, the "1" and note sent at
        // upload, author and date. Latitude and longitude are in columns 3 and 2.
        assertEquals(String.valueOf(id), row.getString(18));
        assertEquals(DOWNLOAD + "photo/" + id + "_" + NAME, row.getString(8));
        assertEquals(DOWNLOAD + ".thumb/" + id + "_" + NAME, row.getString(5));
        assertEquals(List.of(NAME, "trip", "Beijing", "1", "lunch", "alice", "2012-03-05 14:22:10"), List.of(row.getString(9),
                row.getString(10), row.getString(11), row.getString(14), row.getString(15), row.getString(16), row.getString(19)));
        assertEquals(LAT, row.getDouble(3), 1e-9);
        assertEquals(LON, row.getDouble(2), 1e-9);
        row.close();
        db.close();
        // The server's own download count goes up to "1".
        assertEquals("1", server.photo(id).get("totalDownload"));
    }

    @Test
    public void downloadingAgainSaysItIsThereUnlessTheFileIsGoneAndFailuresAreReported() throws Exception {
        ServerPhotoPreviewActivity preview = openPreview();
        tap(preview.getWindow().getDecorView(), 240, 400);
        View download = preview.findViewById(R.id.download);
        press(download, "$DownOriginalPhotoThread");
        // A second press with the file present only reports that it exists and adds no row.
        press(download, "$DownOriginalPhotoThread");
        assertMessage(R.string.server_photo_preview_file_exist);
        assertEquals(1, downloadedRows());

        File original = new File(DOWNLOAD + "photo/" + id + "_" + NAME);
        // With the file gone the next press fetches it again and still leaves a single row.
        original.delete();
        press(download, "$DownOriginalPhotoThread");
        assertMessage(R.string.server_photo_preview_download_success);
        assertTrue(original.isFile());
        assertEquals(1, downloadedRows());

        original.delete();
        // With the server stopped the download fails, and the count of downloaded rows drops to 0.
        server.stop();
        press(download, "$DownOriginalPhotoThread");
        assertMessage(R.string.server_photo_preview_download_fail);
        assertEquals(0, downloadedRows());
        // The info icon fails the same way, and no info screen is started.
        press(preview.findViewById(R.id.image_info), "$DownPhotoInfoThread");
        assertMessage(R.string.server_photo_info_download_fail);
        assertNull(shadowOf(preview).getNextStartedActivity());
    }

    @Test
    public void theInfoIconShowsTheDetailsStarsAndDetailScreenOfThePhoto() throws Exception {
        // Two comments before the info screen opens, so its intent carries them in commentList,
        // oldest first.
        comment("bob", "first");
        comment("bob", "second");
        Intent intent = openInfo(openPreview());
        assertEquals(List.of("first", "second"), intent.getStringArrayListExtra("commentList"));
        ServerPhotoInfoMainActivity info = open(ServerPhotoInfoMainActivity.class, intent);

        assertEquals(info.getString(R.string.photo_info_takephoto_date) + " 2012-03-05 14:22:10", text(info, R.id.takeDateTextView));
        // A server photo not yet on the phone shows photoStateAll[3]; after a download the same
        // intent shows index 2.
        assertEquals(info.getString(R.string.photo_info_state) + " " + Init.photoStateAll[3], text(info, R.id.photoStateTextView));
        Bitmap stars = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.photoRatingImageView)).getDrawable()).getBitmap();
        assertTrue(stars.sameAs(BitmapFactory.decodeResource(info.getResources(), R.drawable.rating2)));

        // Item 0 opens the details screen once the intent has been fired.
        shadowOf((ListView) info.findViewById(R.id.myListView)).performItemClick(0);
        ServerPhotoInfoDetailActivity detail = open(ServerPhotoInfoDetailActivity.class,
                waitForStart(info, ServerPhotoInfoDetailActivity.class));
        // The details show the name with ':' for ';', and the GPS text as the two double values
        // joined by ", ".
        assertEquals(List.of(Init.photoTypeAll[1], "12-03-05 14:22:10.jpg", "trip", "Beijing", "alice", LAT + ", " + LON),
                List.of(text(detail, R.id.photoTypeEditText), text(detail, R.id.photoNameEditText), text(detail, R.id.albumNameEditText),
                        text(detail, R.id.addressEditText), text(detail, R.id.authorEditText), text(detail, R.id.GPSTextView)));
    }

    @Test
    public void theInfoScreenDownloadsTheOriginalShowsItAsDownloadedAndFetchesItAgainWhenGone() throws Exception {
        Intent intent = openInfo(openPreview());
        ServerPhotoInfoMainActivity info = open(ServerPhotoInfoMainActivity.class, intent);
        ListView list = info.findViewById(R.id.myListView);
        // Item 2 downloads the original.
        shadowOf(list).performItemClick(2);
        waitForWorker("$DownOriginalPhotoThread");

        assertMessage(R.string.server_photo_preview_download_success);
        File original = new File(DOWNLOAD + "photo/" + id + "_" + NAME);
        assertTrue(original.isFile());
        assertEquals(1, downloadedRows());
        // A new info screen on the same intent reads the state again, now that the original is
        // saved.
        ServerPhotoInfoMainActivity again = open(ServerPhotoInfoMainActivity.class, intent);
        assertEquals(info.getString(R.string.photo_info_state) + " " + Init.photoStateAll[2], text(again, R.id.photoStateTextView));

        // The first info screen's list is reused. With the file present it only reports that the
        // file exists, and after a delete it fetches the file again.
        shadowOf(list).performItemClick(2);
        assertMessage(R.string.server_photo_preview_file_exist);
        original.delete();
        shadowOf(list).performItemClick(2);
        waitForWorker("$DownOriginalPhotoThread");
        assertTrue(original.isFile());
        assertEquals(1, downloadedRows());
    }

    @Test
    public void aDownloadCancelledWithBackShowsNoDialogOnceItsScreenIsLeft() throws Exception {
        ServerPhotoPreviewActivity preview = openPreview();
        Intent intent = openInfo(preview);
        // The tap starts the download and its progress dialog, which cancelAndLeave then
        // dismisses.
        tap(preview.findViewById(R.id.download), 1, 1);
        cancelAndLeave(preview);

        new File(DOWNLOAD + "photo/" + id + "_" + NAME).delete();   // so the info screen fetches it again
        ServerPhotoInfoMainActivity info = open(ServerPhotoInfoMainActivity.class, intent);
        shadowOf((ListView) info.findViewById(R.id.myListView)).performItemClick(2);
        cancelAndLeave(info);
    }

    @Test
    public void aBrokenCachedPreviewIsReportedAndDeleted() throws Exception {
        File cached = new File(DOWNLOAD + ".preview/" + id + "_" + NAME);
        cached.getParentFile().mkdirs();
        // Three bytes are not a JPEG, so decoding the cached preview fails.
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        // Opened without openPreview, which would wait for a picture that never comes.
        ServerPhotoPreviewActivity preview = open(ServerPhotoPreviewActivity.class, previewIntent());
        waitUntil("the load failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertMessage(R.string.server_photo_preview_photo_error);
        // OK on the error deletes the broken cache file and finishes the preview, once the main
        // looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void commentsAreListedNewestFirstAndANewOneIsSentAndKept() throws Exception {
        comment("bob", "first");
        comment("bob", "second");
        ServerPhotoInfoNoteActivity notes = openNotes();
        String[] lines = text(notes, R.id.noteEditText).split("\n");
        // The photo's own note comes first, then the two comments, newest first.
        assertEquals(3, lines.length);
        assertEquals("1. alice于2012-03-05说：lunch", lines[0]);
        // The comments' dates are matched by pattern because they carry the day the comment was
        // added.
        assertTrue(lines[1], lines[1].matches("2\\. bob于\\d{4}-\\d\\d-\\d\\d说：second"));
        assertTrue(lines[2], lines[2].matches("3\\. bob于\\d{4}-\\d\\d-\\d\\d说：first"));
        assertEquals("共有3条评论", text(notes, R.id.noteEditTextTitle));

        send(notes, "  lovely ");
        List<BackendServer.Comment> kept = server.comments(id);
        assertEquals("lovely", kept.get(2).content());
        assertEquals("alice", kept.get(2).aliasname());
        assertTrue(text(notes, R.id.noteEditText).matches("(?s).*\n4\\. alice于\\d\\d-\\d\\d-\\d\\d说：lovely\n"));
        assertEquals("共有4条评论", text(notes, R.id.noteEditTextTitle));
    }

    @Test
    public void aCommentIsNotSentBlankAndIsRefusedWithoutASessionOrByTheServer() throws Exception {
        ServerPhotoInfoNoteActivity notes = openNotes();
        // Blank text sends nothing, so the input dialog is still the latest dialog.
        assertSame(send(notes, "   "), ShadowDialog.getLatestDialog());

        // With no session the screen refuses before any request is made.
        SigninActivity.sessionid = null;
        send(notes, "hello");
        assertMessage(R.string.camera_control_dialog_upload_savephoto_sessionid_notnull);

        // A session the server does not know gets a failure; nothing is stored and the count stays
        // at the single note.
        SigninActivity.sessionid = "stale";
        send(notes, "hello");
        assertMessage(R.string.sd_photo_info_note_upload_fail);
        assertTrue(server.comments(id).isEmpty());
        assertEquals("共有1条评论", text(notes, R.id.noteEditTextTitle));
    }

    private ServerPhotoPreviewActivity openPreview() {
        ServerPhotoPreviewActivity preview = open(ServerPhotoPreviewActivity.class, previewIntent());
        ImageView picture = preview.findViewById(R.id.mImageView);
        // Waits until the picture is set, meaning the cached or downloaded preview has loaded.
        waitUntil("the preview picture", () -> picture.getDrawable() != null);
        return preview;
    }

    /** The map's way to the preview: the photo's pin, its thumbnail strip, a tap on the first thumbnail. */
    private Intent previewIntent() {
        // The map screen opens with a null intent. The pin's pixel is found from LAT and LON
        // converted to millionths of a degree.
        IxneRenActivity map = open(IxneRenActivity.class, null);
        View window = map.getWindow().getDecorView();
        Point pin = IxneRenActivity.mapView.getProjection().toPixels(new GeoPoint((int) (LAT * 1e6), (int) (LON * 1e6)), null);
        // Waits until the pixel 2 right and 7 down from the pin's point has this colour, meaning
        // the pin has been drawn.
        waitUntil("the photo's pin", () -> frame(window).getPixel(pin.x + 2, pin.y + 7) == Color.parseColor("#E53935"));
        tap(IxneRenActivity.mapView, pin.x, pin.y);
        Gallery gallery = map.findViewById(R.id.gallery);
        waitUntil("the thumbnails", () -> {
            frame(window);   // the overlay fills the gallery when the map is drawn
            return gallery.getVisibility() == View.VISIBLE;
        });
        // Clicking the first thumbnail fires the preview intent, which is taken from the map
        // rather than started.
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        return waitForStart(map, ServerPhotoPreviewActivity.class);
    }

    /** The preview's info icon: the intent of the info screen it opens. */
    private static Intent openInfo(ServerPhotoPreviewActivity preview) {
        // The window tap brings up the info icon first; press then waits for the info-download
        // thread.
        tap(preview.getWindow().getDecorView(), 240, 400);
        press(preview.findViewById(R.id.image_info), "$DownPhotoInfoThread");
        return waitForStart(preview, ServerPhotoInfoMainActivity.class);
    }

    private ServerPhotoInfoNoteActivity openNotes() {
        ServerPhotoInfoMainActivity info = open(ServerPhotoInfoMainActivity.class, openInfo(openPreview()));
        // Item 1 of the server info menu opens the comments screen.
        shadowOf((ListView) info.findViewById(R.id.myListView)).performItemClick(1);
        return open(ServerPhotoInfoNoteActivity.class, waitForStart(info, ServerPhotoInfoNoteActivity.class));
    }

    /** The comment button, the text typed in its dialog and Send. */
    private static AlertDialog send(ServerPhotoInfoNoteActivity notes, String text) {
        // The comment button opens an input dialog. The text goes into its field, then Send is
        // pressed and the comment-upload thread is awaited. The dialog is returned so callers can
        // check whether a newer dialog appeared.
        notes.findViewById(R.id.button_mynote).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.comment_edit)).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForWorker("$UploadCommentThread");
        return input;
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        // Draws the decor view once, so work done while drawing has run before the test continues.
        frame(controller.get().getWindow().getDecorView());
        return controller.get();
    }

    private static Intent waitForStart(Activity from, Class<?> screen) {
        // Peeks until any intent has been fired, then takes it, so it is consumed, and checks its
        // target class.
        waitUntil(screen.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A touch on an icon, then the app's worker thread it starts has ended and reported back. */
    private static void press(View icon, String worker) {
        tap(icon, 1, 1);
        waitForWorker(worker);
    }

    private static void waitForWorker(String worker) {
        // Passes once no live thread's class name ends with the given suffix. Idling the main
        // looper then runs anything the thread posted.
        waitUntil(worker, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith(worker)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back on the download's progress dialog, then back on its screen, which closes before the download ends: no dialog follows. */
    private void cancelAndLeave(Activity screen) {
        Dialog progress = ShadowDialog.getLatestDialog();
        // A back key down and up on the progress dialog cancels it. onBackPressed then finishes
        // the screen before the download thread ends.
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        screens.remove(screens.size() - 1).pause().stop().destroy();
        waitForWorker("$DownOriginalPhotoThread");
        // The latest alert is still the cancelled progress dialog, so nothing was shown after the
        // screen was gone.
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static int downloadedRows() {
        // Counts the rows getDownloadPhoto returns, closing the cursor and the adapter.
        ImageAdapter db = new ImageAdapter(context()).open();
        Cursor rows = db.getDownloadPhoto();
        int count = rows.getCount();
        rows.close();
        db.close();
        return count;
    }

    /** A comment another member leaves on the photo, through the photo service; then its owner signs in again. */
    private void comment(String name, String text) {
        // The comment is posted with the other member's own session. The owner signs in again
        // afterwards, so the test goes on with the owner's session.
        post("picservice.do?action=addComment", "sessionid=" + signIn(name) + "&picid=" + id + "&content=" + text);
        signIn("alice");
    }

    /** Puts the photo on the server through UploadPhoto, with its four files as the photo manager sends them. */
    private static int upload() throws Exception {
        String dir = Init.sdcardDir + "/ixneren/capture/";
        UploadPhoto upload = new UploadPhoto();
        // Each writeJpeg result is passed straight to addPhoto: the original is 640x480, the
        // preview 320x240, and both thumbnails 80x60.
        upload.addPhoto(writeJpeg(dir + "photo/" + NAME, 640, 480), writeJpeg(dir + ".preview/prethumb_" + NAME, 320, 240),
                writeJpeg(dir + ".thumb/thumb_" + NAME, 80, 60), writeJpeg(dir + ".minithumb/minithumb_" + NAME, 80, 60),
                "2012-03-05 14:22:10", String.valueOf(LAT), String.valueOf(LON), "Beijing", "trip", "lunch", "1", "0");
        // The upload must end in state 1 before its server photo id is read and parsed.
        assertEquals(1, UploadPhoto.uploadEndState);
        return Integer.parseInt(upload.getServerPhotoID());
    }
}
