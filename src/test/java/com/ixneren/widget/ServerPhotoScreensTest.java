package com.ixneren.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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
@Config(shadows = ServerPhotoScreensTest.ZoomButtons.class)
public class ServerPhotoScreensTest extends AppTestBase {

    private static final double LAT = 39.9062, LON = 116.4074;   // 0.002 north of the map's first centre
    private static final String NAME = "12-03-05 14;22;10.jpg";
    private static final String DOWNLOAD = Init.sdcardDir + "/ixneren/download/";

    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int id;

    @Before
    public void putThePhotoOnTheServer() throws Exception {
        signIn("alice");
        id = upload();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();   // ends the preview's photo-loading loop
        }
    }

    @Test
    public void tappingAThumbnailDownloadsItsPreviewAndShowsItUpright() throws Exception {
        ServerPhotoPreviewActivity preview = openPreview();

        assertEquals(320, BitmapFactory.decodeFile(DOWNLOAD + ".preview/" + id + "_" + NAME).getWidth());
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.mImageView)).getDrawable()).getBitmap();
        assertEquals(240, shown.getWidth());
        assertEquals(320, shown.getHeight());
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.download).getVisibility());
        tap(preview.getWindow().getDecorView(), 240, 400);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.image_info).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.download).getVisibility());
    }

    @Test
    public void theDownloadIconSavesTheOriginalAndRecordsItAsDownloaded() throws Exception {
        ServerPhotoPreviewActivity preview = openPreview();
        tap(preview.getWindow().getDecorView(), 240, 400);
        press(preview.findViewById(R.id.download), "$DownOriginalPhotoThread");

        assertEquals(preview.getString(R.string.server_photo_preview_download_success), latestMessage());
        assertEquals(640, BitmapFactory.decodeFile(DOWNLOAD + "photo/" + id + "_" + NAME).getWidth());
        ImageAdapter db = new ImageAdapter(context()).open();
        Cursor row = db.getDownloadPhoto();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(String.valueOf(id), row.getString(18));
        assertEquals(DOWNLOAD + "photo/" + id + "_" + NAME, row.getString(8));
        assertEquals(DOWNLOAD + ".thumb/" + id + "_" + NAME, row.getString(5));
        assertEquals(List.of(NAME, "trip", "Beijing", "1", "lunch", "alice", "2012-03-05 14:22:10"), List.of(row.getString(9),
                row.getString(10), row.getString(11), row.getString(14), row.getString(15), row.getString(16), row.getString(19)));
        assertEquals(LAT, row.getDouble(3), 1e-9);
        assertEquals(LON, row.getDouble(2), 1e-9);
        row.close();
        db.close();
        assertEquals("1", server.photo(id).get("totalDownload"));
    }

    @Test
    public void downloadingAgainSaysItIsThereUnlessTheFileIsGoneAndFailuresAreReported() throws Exception {
        ServerPhotoPreviewActivity preview = openPreview();
        tap(preview.getWindow().getDecorView(), 240, 400);
        View download = preview.findViewById(R.id.download);
        press(download, "$DownOriginalPhotoThread");
        press(download, "$DownOriginalPhotoThread");
        assertEquals(preview.getString(R.string.server_photo_preview_file_exist), latestMessage());
        assertEquals(1, downloadedRows());

        File original = new File(DOWNLOAD + "photo/" + id + "_" + NAME);
        original.delete();
        press(download, "$DownOriginalPhotoThread");
        assertEquals(preview.getString(R.string.server_photo_preview_download_success), latestMessage());
        assertTrue(original.isFile());
        assertEquals(1, downloadedRows());

        original.delete();
        server.stop();
        press(download, "$DownOriginalPhotoThread");
        assertEquals(preview.getString(R.string.server_photo_preview_download_fail), latestMessage());
        assertEquals(0, downloadedRows());
        press(preview.findViewById(R.id.image_info), "$DownPhotoInfoThread");
        assertEquals(preview.getString(R.string.server_photo_info_download_fail), latestMessage());
        assertNull(shadowOf(preview).getNextStartedActivity());
    }

    @Test
    public void theInfoIconShowsTheDetailsStarsAndDetailScreenOfThePhoto() throws Exception {
        comment("bob", "first");
        comment("bob", "second");
        Intent intent = openInfo(openPreview());
        assertEquals(List.of("first", "second"), intent.getStringArrayListExtra("commentList"));
        ServerPhotoInfoMainActivity info = open(ServerPhotoInfoMainActivity.class, intent);

        assertEquals(info.getString(R.string.photo_info_takephoto_date) + " 2012-03-05 14:22:10", text(info, R.id.takeDateTextView));
        assertEquals(info.getString(R.string.photo_info_state) + " " + Init.photoStateAll[3], text(info, R.id.photoStateTextView));
        Bitmap stars = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.photoRatingImageView)).getDrawable()).getBitmap();
        assertTrue(stars.sameAs(BitmapFactory.decodeResource(info.getResources(), R.drawable.rating2)));

        shadowOf((ListView) info.findViewById(R.id.myListView)).performItemClick(0);
        ServerPhotoInfoDetailActivity detail = open(ServerPhotoInfoDetailActivity.class,
                waitForStart(info, ServerPhotoInfoDetailActivity.class));
        assertEquals(List.of(Init.photoTypeAll[1], "12-03-05 14:22:10.jpg", "trip", "Beijing", "alice", LAT + ", " + LON),
                List.of(text(detail, R.id.photoTypeEditText), text(detail, R.id.photoNameEditText), text(detail, R.id.albumNameEditText),
                        text(detail, R.id.addressEditText), text(detail, R.id.authorEditText), text(detail, R.id.GPSTextView)));
    }

    @Test
    public void theInfoScreenDownloadsTheOriginalShowsItAsDownloadedAndFetchesItAgainWhenGone() throws Exception {
        Intent intent = openInfo(openPreview());
        ServerPhotoInfoMainActivity info = open(ServerPhotoInfoMainActivity.class, intent);
        ListView list = info.findViewById(R.id.myListView);
        shadowOf(list).performItemClick(2);
        waitForWorker("$DownOriginalPhotoThread");

        assertEquals(info.getString(R.string.server_photo_preview_download_success), latestMessage());
        File original = new File(DOWNLOAD + "photo/" + id + "_" + NAME);
        assertTrue(original.isFile());
        assertEquals(1, downloadedRows());
        ServerPhotoInfoMainActivity again = open(ServerPhotoInfoMainActivity.class, intent);
        assertEquals(info.getString(R.string.photo_info_state) + " " + Init.photoStateAll[2], text(again, R.id.photoStateTextView));

        shadowOf(list).performItemClick(2);
        assertEquals(info.getString(R.string.server_photo_preview_file_exist), latestMessage());
        original.delete();
        shadowOf(list).performItemClick(2);
        waitForWorker("$DownOriginalPhotoThread");
        assertTrue(original.isFile());
        assertEquals(1, downloadedRows());
    }

    @Test
    public void aBrokenCachedPreviewIsReportedAndDeleted() throws Exception {
        File cached = new File(DOWNLOAD + ".preview/" + id + "_" + NAME);
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        ServerPhotoPreviewActivity preview = open(ServerPhotoPreviewActivity.class, previewIntent());
        await("the load failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(preview.getString(R.string.server_photo_preview_photo_error), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(cached.exists());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void commentsAreListedNewestFirstAndANewOneIsSentAndKept() throws Exception {
        comment("bob", "first");
        comment("bob", "second");
        ServerPhotoInfoNoteActivity notes = openNotes();
        String[] lines = text(notes, R.id.noteEditText).split("\n");
        assertEquals(3, lines.length);
        assertEquals("1. alice于2012-03-05说：lunch", lines[0]);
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
        assertSame(send(notes, "   "), ShadowDialog.getLatestDialog());

        SigninActivity.sessionid = null;
        send(notes, "hello");
        assertEquals(notes.getString(R.string.camera_control_dialog_upload_savephoto_sessionid_notnull), latestMessage());

        SigninActivity.sessionid = "stale";
        send(notes, "hello");
        assertEquals(notes.getString(R.string.sd_photo_info_note_upload_fail), latestMessage());
        assertTrue(server.comments(id).isEmpty());
        assertEquals("共有1条评论", text(notes, R.id.noteEditTextTitle));
    }

    private ServerPhotoPreviewActivity openPreview() {
        ServerPhotoPreviewActivity preview = open(ServerPhotoPreviewActivity.class, previewIntent());
        ImageView picture = preview.findViewById(R.id.mImageView);
        await("the preview picture", () -> picture.getDrawable() != null);
        return preview;
    }

    /** The map's way to the preview: the photo's pin, its thumbnail strip, a tap on the first thumbnail. */
    private Intent previewIntent() {
        IxneRenActivity map = open(IxneRenActivity.class, null);
        View window = map.getWindow().getDecorView();
        Point pin = IxneRenActivity.mapView.getProjection().toPixels(new GeoPoint((int) (LAT * 1e6), (int) (LON * 1e6)), null);
        await("the photo's pin", () -> frame(window).getPixel(pin.x + 2, pin.y + 7) == Color.parseColor("#E53935"));
        tap(IxneRenActivity.mapView, pin.x, pin.y);
        Gallery gallery = map.findViewById(R.id.gallery);
        await("the thumbnails", () -> {
            frame(window);   // the overlay fills the gallery when the map is drawn
            return gallery.getVisibility() == View.VISIBLE;
        });
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        return waitForStart(map, ServerPhotoPreviewActivity.class);
    }

    /** The preview's info icon: the intent of the info screen it opens. */
    private static Intent openInfo(ServerPhotoPreviewActivity preview) {
        tap(preview.getWindow().getDecorView(), 240, 400);
        press(preview.findViewById(R.id.image_info), "$DownPhotoInfoThread");
        return waitForStart(preview, ServerPhotoInfoMainActivity.class);
    }

    private ServerPhotoInfoNoteActivity openNotes() {
        ServerPhotoInfoMainActivity info = open(ServerPhotoInfoMainActivity.class, openInfo(openPreview()));
        shadowOf((ListView) info.findViewById(R.id.myListView)).performItemClick(1);
        return open(ServerPhotoInfoNoteActivity.class, waitForStart(info, ServerPhotoInfoNoteActivity.class));
    }

    /** The comment button, the text typed in its dialog and Send. */
    private static AlertDialog send(ServerPhotoInfoNoteActivity notes, String text) {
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
        Thread.interrupted();   // see await
        frame(controller.get().getWindow().getDecorView());
        return controller.get();
    }

    private static Intent waitForStart(Activity from, Class<?> screen) {
        await(screen.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Bitmap frame(View window) {
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        return picture;
    }

    /** A touch on an icon, then the app's worker thread it starts has ended and reported back. */
    private static void press(View icon, String worker) {
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitForWorker(worker);
    }

    private static void waitForWorker(String worker) {
        await(worker, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith(worker)));
        idle();
    }

    /**
     * waitUntil that clears the interrupt the app's progress handlers set on the main thread
     * (Thread.currentThread().interrupt() when done), which here is the test's thread.
     */
    private static void await(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            Thread.interrupted();
            return condition.getAsBoolean();
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.interrupted();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int downloadedRows() {
        ImageAdapter db = new ImageAdapter(context()).open();
        Cursor rows = db.getDownloadPhoto();
        int count = rows.getCount();
        rows.close();
        db.close();
        return count;
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Registers and signs in a member by the member service, as the app's sign-in speaks to it. */
    private void signIn(String name) throws Exception {
        SigninActivity.sessionid = session(name);
        SigninActivity.strUsername = name;
    }

    private String session(String name) throws Exception {
        post("memberservice.do?action=reg", "aliasname=" + name + "&email=" + name + "@ex.com&password=secret1");
        String reply = post("memberservice.do?action=login", "email=" + name + "@ex.com&password=secret1");
        return reply.replaceAll("(?s).*<sessionid>(\\w+)</sessionid>.*", "$1");
    }

    /** A comment another member leaves on the photo, through the photo service. */
    private void comment(String name, String text) throws Exception {
        post("picservice.do?action=addComment", "sessionid=" + session(name) + "&picid=" + id + "&content=" + text);
    }

    private String post(String service, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "service/" + service).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Puts the photo on the server through UploadPhoto, with its four files as the photo manager sends them. */
    private static int upload() throws Exception {
        String dir = Init.sdcardDir + "/ixneren/capture/";
        UploadPhoto upload = new UploadPhoto();
        upload.addPhoto(jpeg(dir + "photo/" + NAME, 640, 480), jpeg(dir + ".preview/prethumb_" + NAME, 320, 240),
                jpeg(dir + ".thumb/thumb_" + NAME, 80, 60), jpeg(dir + ".minithumb/minithumb_" + NAME, 80, 60),
                "2012-03-05 14:22:10", String.valueOf(LAT), String.valueOf(LON), "Beijing", "trip", "lunch", "1", "0");
        assertEquals(1, UploadPhoto.uploadEndState);
        return Integer.parseInt(upload.getServerPhotoID());
    }

    private static String jpeg(String path, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 160, 90));
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return path;
    }

    /**
     * The platform's zoom buttons, which Robolectric's shadow leaves unbuilt (the preview's
     * setZoomSpeed then fails): they only show and hide here, telling the listener as on the device.
     */
    @Implements(ZoomButtonsController.class)
    public static class ZoomButtons {
        private ZoomButtonsController.OnZoomListener listener;
        private boolean visible;

        @Implementation
        protected void __constructor__(View ownerView) {
        }

        @Implementation
        protected void setOnZoomListener(ZoomButtonsController.OnZoomListener listener) {
            this.listener = listener;
        }

        @Implementation
        protected void setVisible(boolean visible) {
            if (this.visible != visible) {
                this.visible = visible;
                listener.onVisibilityChanged(visible);
            }
        }

        @Implementation
        protected void setZoomSpeed(long speed) {
        }

        @Implementation
        protected void setZoomInEnabled(boolean enabled) {
        }

        @Implementation
        protected void setZoomOutEnabled(boolean enabled) {
        }
    }
}
