/*
 * Uploads photos to the test server through UploadPhoto, opens the map and checks where server
 * pins appear and how a tap fetches related thumbnails into the gallery. The checks read pixel
 * colours from rendered frames. openMap must run before any helper that uses map or window, and
 * waitForPin and waitForGallery keep rendering through waitUntil until the app's background work
 * shows on screen. Native graphics mode is needed so drawn pixels can be read back. Downloaded
 * thumbnails are named by server id and file name, which lets the tests tell which photos were
 * fetched.
 */
package com.ixneren.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.ixneren.AppTestBase;
import com.ixneren.R;
import com.ixneren.http.UploadPhoto;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.widget.ServerPhotoPreviewActivity;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.MapView;

/** Server photos on the map (layer 1 and the layer-3 search): pins, related thumbnails, previews. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbOverlayServerTest extends AppTestBase {

    private static final double LAT = 39.9042, LON = 116.4074;   // the map's first centre
    /**
     * PIN is the colour of an ordinary pin and SELECTED that of the tapped one, and colourOfPin
     * results are compared against them.
     */
    private static final int PIN = Color.parseColor("#E53935"), SELECTED = Color.parseColor("#1E88E5");
    private static final String DOWNLOAD = Init.sdcardDir + "/ixneren/download/";

    /**
     * Set by openMap, and every helper that renders or finds views needs it to have run first.
     */
    private IxneRenActivity map;
    private View window;

    @Test
    public void serverPhotosArePinnedAndATapNearAPinShowsItsRelatedThumbnails() throws Exception {
        signIn("alice");
        // The semicolon in the name is kept in the downloaded file's name, as the check below
        // shows.
        int a = upload("a;1.jpg", LAT + 0.002, LON, "1", "trip", "2012-03-05 10:00:00", true);
        int b = upload("b.jpg", LAT - 0.002, LON, "1", "trip", "2012-03-05 10:00:00", true);
        openMap();
        waitForPin(LAT + 0.002, LON, PIN);
        waitForPin(LAT - 0.002, LON, PIN);

        Point pin = pixel(LAT + 0.002, LON);
        // Five pixels right of and above the pin still counts as a tap on it.
        tap(IxneRenActivity.mapView, pin.x + 5, pin.y - 5);
        Gallery gallery = waitForGallery();
        assertEquals(2, gallery.getCount());
        assertNotNull(((ImageView) gallery.getChildAt(0)).getDrawable());
        assertTrue(new File(DOWNLOAD + ".thumb/" + a + "_a;1.jpg").isFile());
        assertTrue(new File(DOWNLOAD + ".thumb/" + b + "_b.jpg").isFile());
        // Only the tapped pin changes colour, and the other keeps PIN.
        assertEquals(SELECTED, colourOfPin(LAT + 0.002, LON));
        assertEquals(PIN, colourOfPin(LAT - 0.002, LON));

        // A tap away from both pins hides the gallery.
        tap(IxneRenActivity.mapView, 240, 300);
        assertEquals(View.INVISIBLE, gallery.getVisibility());
    }

    @Test
    public void theSearchDialogsFiltersPickThePinsAndTheRelatedThumbnails() throws Exception {
        signIn("bob");
        // Every photo but the two hits breaks one filter. bob.jpg fails on author, day.jpg on
        // date, type.jpg on type, and album.jpg on album, where a space replaces the plus sign.
        upload("bob.jpg", LAT - 0.003, LON, "1", "Sun+Sea", "2012-03-05 09:00:00", true);
        signIn("alice");
        int hit = upload("hit.jpg", LAT + 0.003, LON, "1", "Sun+Sea", "2012-03-05 10:00:00", true);
        // 23:59:59 is still on the chosen day, while day.jpg, one second later, is not.
        int hit2 = upload("hit2.jpg", LAT + 0.0045, LON, "1", "Sun+Sea", "2012-03-05 23:59:59", true);
        upload("day.jpg", LAT + 0.0015, LON, "1", "Sun+Sea", "2012-03-06 00:00:00", true);
        upload("type.jpg", LAT, LON, "2", "Sun+Sea", "2012-03-05 10:00:00", true);
        upload("album.jpg", LAT - 0.0015, LON, "1", "Sun Sea", "2012-03-05 10:00:00", true);
        openMap();
        waitForPin(LAT - 0.003, LON, PIN);

        tap(map.findViewById(R.id.layer_control), 1, 1);
        // Entry 3 of the layer list opens the server search dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) search.findViewById(R.id.search_server_author_edit)).setText("alice");
        ((EditText) search.findViewById(R.id.search_server_albumname_edit)).setText("Sun+Sea");
        ((Spinner) search.findViewById(R.id.search_server_type_edit)).setSelection(1);
        tap(search.findViewById(R.id.search_server_takedate_edit), 1, 1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 is March and the date matches 2012-03-05.
        picker.updateDate(2012, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForPin(LAT + 0.003, LON, PIN);
        waitForPin(LAT + 0.0045, LON, PIN);
        // None of the filtered-out photos may be drawn as an ordinary pin.
        for (double lat : new double[] {LAT - 0.003, LAT + 0.0015, LAT, LAT - 0.0015}) {
            assertNotEquals(PIN, colourOfPin(lat, LON));
        }
        Point pin = pixel(LAT + 0.003, LON);
        tap(IxneRenActivity.mapView, pin.x, pin.y);
        assertEquals(2, waitForGallery().getCount());
        // Only the two matching photos' thumbnails were downloaded.
        assertEquals(Set.of(hit + "_hit.jpg", hit2 + "_hit2.jpg"), Set.of(new File(DOWNLOAD + ".thumb").list()));
    }

    @Test
    public void panningOrZoomingTheMapSearchesAgainAndPinsWhatItFinds() throws Exception {
        signIn("alice");
        upload("here.jpg", LAT, LON, "1", "trip", "2012-03-05 10:00:00", true);
        upload("north.jpg", LAT + 0.013, LON, "1", "trip", "2012-03-05 10:00:00", true);
        upload("east.jpg", LAT + 0.006, LON + 0.03, "1", "trip", "2012-03-05 10:00:00", true);
        openMap();
        waitForPin(LAT, LON, PIN);

        MapView mapView = IxneRenActivity.mapView;
        // Dragging 300 pixels down brings the area north of the first view on screen, where
        // north.jpg lies 0.013 north, and the map searches it.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 240, 700, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 700, 0));
        waitForPin(LAT + 0.013, LON, PIN);

        for (int i = 0; i < 3; i++) {
            // Three steps out go from 16 to 13, and the wider view reaches east.jpg, 0.03 further
            // east.
            tap(map.findViewById(R.id.zoom_reduce_control), 1, 1);
        }
        assertEquals(13, mapView.getZoomLevel());
        waitForPin(LAT + 0.006, LON + 0.03, PIN);
    }

    @Test
    public void aTapOnAPinFetchesThumbnailsOnlyFromAMountedCardWithMoreThan5MbFree() throws Exception {
        signIn("alice");
        upload("a.jpg", LAT + 0.002, LON, "1", "trip", "2012-03-05 10:00:00", true);
        openMap();
        waitForPin(LAT + 0.002, LON, PIN);
        Point pin = pixel(LAT + 0.002, LON);

        // 1280 free blocks of the shadow's 4096 bytes are exactly 5 MB, which must count as too
        // little, while the 1536 below make 6 MB.
        ShadowStatFs.registerStats(Init.sdcardDir, 262144, 1280, 1280);
        tap(IxneRenActivity.mapView, pin.x, pin.y);
        assertEquals(map.getString(R.string.dialog_str_noMemorySize_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refusal leaves the download progress view hidden.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.down_gallery_progress).getVisibility());

        ShadowStatFs.registerStats(Init.sdcardDir, 262144, 1536, 1536);
        // With enough space but no mounted card, the other message appears and nothing is
        // downloaded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pin = pixel(LAT + 0.002, LON);
        tap(IxneRenActivity.mapView, pin.x, pin.y);
        assertEquals(map.getString(R.string.dialog_str_noMemory_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.INVISIBLE, map.findViewById(R.id.down_gallery_progress).getVisibility());
        assertEquals(0, new File(DOWNLOAD + ".thumb").list().length);

        // With the card mounted again, the same tap now fetches the thumbnail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(IxneRenActivity.mapView, pin.x, pin.y);
        assertEquals(1, waitForGallery().getCount());
    }

    @Test
    public void aPreviewThatFailsAfterOneThatWorkedOpensNothing() throws Exception {
        signIn("alice");
        int good = upload("good.jpg", LAT + 0.002, LON, "1", "trip", "2012-03-05 10:00:00", true);
        // With goodPreview false, text is stored in place of the preview image.
        int bad = upload("bad.jpg", LAT + 0.0025, LON, "1", "trip", "2012-03-05 10:00:00", false);
        openMap();
        waitForPin(LAT + 0.002, LON, PIN);
        Point pin = pixel(LAT + 0.002, LON);
        tap(IxneRenActivity.mapView, pin.x, pin.y);
        Gallery gallery = waitForGallery();

        tapThumb(gallery, 0);
        waitForPreviewDownload();
        Intent preview = shadowOf(map).getNextStartedActivity();
        assertEquals(ServerPhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(String.valueOf(good), preview.getStringExtra("photoID"));

        tapThumb(gallery, 1);
        waitForPreviewDownload();
        // getNextStartedActivity already took the first intent, so null means the failed preview
        // started nothing.
        assertNull(shadowOf(map).getNextStartedActivity());
        // The failed preview leaves no file behind in the download folder.
        assertFalse(new File(DOWNLOAD + ".preview/" + bad + "_bad.jpg").exists());
    }

    @Test
    public void aThumbnailThatIsNoPictureLeavesTheNextOnesInTheStrip() throws Exception {
        signIn("alice");
        String dir = Init.sdcardDir + "/ixneren/capture/";
        // The first photo's thumbnail is text, not a JPEG, and the photo after it must still be
        // fetched and shown.
        new UploadPhoto().addPhoto(writeJpeg(dir + "photo/bad.jpg", 640, 480), writeJpeg(dir + ".preview/prethumb_bad.jpg", 320, 240),
                write(dir + ".thumb/thumb_bad.jpg", "not a picture".getBytes(StandardCharsets.UTF_8)),
                writeJpeg(dir + ".minithumb/minithumb_bad.jpg", 80, 60), "2012-03-05 10:00:00",
                String.valueOf(LAT + 0.002), String.valueOf(LON), "Beijing", "trip", "", "1", "0");
        int good = upload("good.jpg", LAT + 0.0025, LON, "1", "trip", "2012-03-05 10:00:00", true);
        openMap();
        waitForPin(LAT + 0.002, LON, PIN);
        Point pin = pixel(LAT + 0.002, LON);
        tap(IxneRenActivity.mapView, pin.x, pin.y);
        assertEquals(2, waitForGallery().getCount());
        assertTrue(new File(DOWNLOAD + ".thumb/" + good + "_good.jpg").isFile());
    }

    private void openMap() {
        map = Robolectric.buildActivity(IxneRenActivity.class).setup().get();
        window = map.getWindow().getDecorView();
        frame(window);
    }

    private static Point pixel(double lat, double lon) {
        // Rounds to micro-degrees rather than truncating, so a sum such as LAT + 0.002 that lands
        // a hair below its value in binary still gives the intended E6 number.
        return IxneRenActivity.mapView.getProjection().toPixels(new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6)), null);
    }

    /** The colour of the round pin the overlay draws with its tip at the point (below its label). */
    private int colourOfPin(double lat, double lon) {
        Point p = pixel(lat, lon);
        // Each call renders a new frame, so the pixel reflects the overlay's latest state.
        return frame(window).getPixel(p.x + 2, p.y + 7);
    }

    private void waitForPin(double lat, double lon, int colour) {
        // Keeps rendering until the pin is drawn in the given colour, and the text names what was
        // awaited.
        waitUntil("a pin at " + lat + "," + lon, () -> colourOfPin(lat, lon) == colour);
    }

    private Gallery waitForGallery() {
        Gallery gallery = map.findViewById(R.id.gallery);
        View progress = map.findViewById(R.id.down_gallery_progress);
        // The gallery counts as ready once it is visible and its download progress view is hidden.
        waitUntil("the related thumbnails", () -> {
            frame(window);   // the overlay fills the gallery when the map is drawn
            return gallery.getVisibility() == View.VISIBLE && progress.getVisibility() == View.INVISIBLE;
        });
        // One more frame lays out the gallery's children before the caller reads them.
        frame(window);
        return gallery;
    }

    /** A tap on a thumbnail, as the gallery hands it on (a real tap would start its scroll animation). */
    private static void tapThumb(Gallery gallery, int position) {
        gallery.performItemClick(gallery.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The progress dialog of a tapped thumbnail is gone and the app's download thread has ended. */
    private static void waitForPreviewDownload() {
        waitForProgress("the preview download");
        // A closed progress dialog alone does not show the thread has ended, so the wait also
        // lasts until no live thread's class name ends in $DownPreviewThread.
        waitUntil("the download thread's end", () -> Thread.getAllStackTraces().keySet()
                .stream().noneMatch(t -> t.getClass().getName().endsWith("$DownPreviewThread")));
    }

    /** Puts a photo on the server through UploadPhoto, with its four files as the photo manager sends them. */
    private static int upload(String name, double lat, double lon, String type, String album, String date,
            boolean goodPreview) throws Exception {
        String dir = Init.sdcardDir + "/ixneren/capture/";
        UploadPhoto upload = new UploadPhoto();
        // Writes the four files under the capture folder. The full photo is 640x480 and the
        // preview 320x240, or text when goodPreview is false. The thumbnail and mini thumbnail are
        // 80x60.
        upload.addPhoto(writeJpeg(dir + "photo/" + name, 640, 480), goodPreview ? writeJpeg(dir + ".preview/prethumb_" + name, 320, 240)
                : write(dir + ".preview/prethumb_" + name, "not a picture".getBytes(StandardCharsets.UTF_8)),
                writeJpeg(dir + ".thumb/thumb_" + name, 80, 60), writeJpeg(dir + ".minithumb/minithumb_" + name, 80, 60), date,
                String.valueOf(lat), String.valueOf(lon), "Beijing", album, "", type, "0");
        // An end state of 1 is taken as a successful upload, and the returned server id is the
        // prefix of the downloaded file names.
        assertEquals(1, UploadPhoto.uploadEndState);
        return Integer.parseInt(upload.getServerPhotoID());
    }

    private static String write(String path, byte[] data) throws Exception {
        // Creates missing parent folders first, so any capture or preview path can be written.
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
        return path;
    }
}
