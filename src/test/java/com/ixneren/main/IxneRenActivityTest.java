/*
 * Exercises IxneRenActivity, the map screen: start-up housekeeping of the image table and card
 * folders, the layer dialog and its local search, the zoom buttons, the my-location button, the
 * back-key exit, and recording a GPS track from the options menu. Most tests go through startMap,
 * which runs the lifecycle, lays out the window so taps land and waits for the local load. Map
 * state is read from the static IxneRenActivity.mapView, its overlay list and static fields of
 * other classes. Files written by write and addPhoto are three bytes long, not images, so only
 * their existence matters.
 */
package com.ixneren.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.ixneren.AppTestBase;
import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.adapter.LocateAdapter;
import com.ixneren.adapter.TracksAdapter;
import com.ixneren.init.Init;
import com.ixneren.map.MarkerOverlay;
import com.ixneren.map.MyTrack;
import com.ixneren.map.ThumbOverlaySD;
import com.ixneren.map.ThumbOverlayServer;
import com.ixneren.map.TrackOverlay;
import com.ixneren.signin.SigninActivity;
import com.ixneren.widget.NewTrackActivity;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.Overlay;

/** The map screen: start, layers, local search, zoom, my location, leaving and GPS tracks. */
public class IxneRenActivityTest extends AppTestBase {

    /**
     * The capture folder holds photo/, .thumb/thumb_, .minithumb/minithumb_ and .preview/prethumb_
     * entries for each name.
     */
    private static final String CAPTURE = Init.sdcardDir + "/ixneren/capture/";

    /**
     * Set by startMap so a test can drive the lifecycle further, as the exit test does with pause,
     * stop and destroy.
     */
    private ActivityController<IxneRenActivity> controller;

    @Test
    public void mapStartShowsControlsServerLayerAndDropsPhotosWhoseFilesAreGone() throws Exception {
        addPhoto("kept.jpg", 39.9042, 116.4074, "trip");   // the start load does not take the map over
        // gone.jpg gets a row but loses its photo file, and 9_stray.jpg sits in download/photo
        // with no row naming it. Start-up must drop that row and delete that file.
        long gone = addPhoto("gone.jpg", 39.90, 116.40, "trip");
        new File(CAPTURE + "photo/gone.jpg").delete();
        File stray = write(Init.sdcardDir + "/ixneren/download/photo/9_stray.jpg");

        IxneRenActivity map = startMap();

        // Start-up creates all eight capture and download subfolders.
        for (String dir : new String[] {"capture/photo", "capture/.thumb", "capture/.minithumb",
                "capture/.preview", "download/photo", "download/.thumb", "download/.minithumb",
                "download/.preview"}) {
            assertTrue(dir, new File(Init.sdcardDir, "ixneren/" + dir).isDirectory());
        }
        // The map opens with the server layer alone, its search flag set.
        assertEquals(1, overlays().size());
        assertTrue(overlays().get(0) instanceof ThumbOverlayServer);
        assertTrue(ThumbOverlayServer.overlayChangeIsRun);
        for (int id : new int[] {R.id.layer_control, R.id.zoom_add_control, R.id.zoom_reduce_control,
                R.id.mylocation_control, R.id.camera_control, R.id.mapView}) {
            assertEquals(View.VISIBLE, map.findViewById(id).getVisibility());
        }
        assertNotNull(map.findViewById(R.id.gallery));
        assertFalse(rowExists(gone));
        assertFalse(stray.exists());
    }

    @Test
    public void firstSyncKeepsRowsWithPhotoThumbAndPreviewAndDownloadsNamedInTheTable() throws Exception {
        // A row survives start-up only while its photo, thumb and preview files all exist. The
        // minithumb, which addPhoto never writes, is not required.
        long kept = addPhoto("kept.jpg", 39.90, 116.40, "trip");
        long noThumb = addPhoto("nothumb.jpg", 39.91, 116.40, "trip");
        long noPreview = addPhoto("nopreview.jpg", 39.92, 116.40, "trip");
        new File(CAPTURE + ".thumb/thumb_nothumb.jpg").delete();
        new File(CAPTURE + ".preview/prethumb_nopreview.jpg").delete();
        // 17_kept.jpg stays because kept.jpg still has a row. 18_nothumb.jpg goes because the
        // nothumb row is dropped during the same start, so the download check sees the table after
        // rows are dropped.
        File named = write(Init.sdcardDir + "/ixneren/download/photo/17_kept.jpg");
        File unnamed = write(Init.sdcardDir + "/ixneren/download/photo/18_nothumb.jpg");

        startMap();

        assertTrue(rowExists(kept));
        assertFalse(rowExists(noThumb));
        assertFalse(rowExists(noPreview));
        assertTrue(named.exists());
        assertFalse(unnamed.exists());
    }

    @Test
    public void layerDialogSwitchesBetweenLocalAndServerPhotos() throws Exception {
        IxneRenActivity map = startMap();
        // Added after start, so only the local layer's own load can pick it up.
        addPhoto("a.jpg", 39.9042, 116.4074, "trip");

        AlertDialog layers = openLayers(map);
        assertEquals(map.getString(R.string.zuji_select_data_source), shadowOf(layers).getTitle().toString());
        // Item 1 is checked while the server layer is shown and item 0 for the local layer.
        assertEquals(1, layers.getListView().getCheckedItemPosition());
        shadowOf(layers).clickOnItem(0);
        click(layers, DialogInterface.BUTTON_POSITIVE);
        waitForSdLoad();
        assertEquals(1, overlays().size());
        // Choosing the local layer replaces the server overlay with one ThumbOverlaySD holding the
        // single row, and it clears the server search flag.
        assertEquals(1, ((ThumbOverlaySD) overlays().get(0)).size());
        assertFalse(ThumbOverlayServer.overlayChangeIsRun);

        layers = openLayers(map);
        assertEquals(0, layers.getListView().getCheckedItemPosition());
        shadowOf(layers).clickOnItem(1);
        click(layers, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, overlays().size());
        assertTrue(overlays().get(0) instanceof ThumbOverlayServer);
        assertTrue(ThumbOverlayServer.overlayChangeIsRun);
    }

    @Test
    public void theLocalLayerWithNoPhotosGoesBackToAServerLayerThatSearchesAgain() {
        IxneRenActivity map = startMap();
        AlertDialog layers = openLayers(map);
        shadowOf(layers).clickOnItem(0);
        click(layers, DialogInterface.BUTTON_POSITIVE);
        waitForSdLoad();
        // With no local rows the layer reports that nothing was found. Confirming returns to a
        // server layer with its search running and item 1 checked.
        assertMessage(R.string.zuji_no_find_photo_data);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(overlays().get(0) instanceof ThumbOverlayServer);
        assertTrue(ThumbOverlayServer.overlayChangeIsRun);   // else its search thread has ended
        assertEquals(1, openLayers(map).getListView().getCheckedItemPosition());
    }

    @Test
    public void cancellingASearchEntryFallsBackToItsBaseLayer() throws Exception {
        IxneRenActivity map = startMap();
        addPhoto("a.jpg", 39.9042, 116.4074, "trip");
        Overlay server = overlays().get(0);

        AlertDialog layers = openLayers(map);
        // Item 3 opens a search dialog over the server layer. Cancelling it and then the layer
        // dialog installs a fresh ThumbOverlayServer, not the instance from start-up.
        shadowOf(layers).clickOnItem(3);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        click(layers, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(overlays().get(0) instanceof ThumbOverlayServer);
        assertNotSame(server, overlays().get(0));
        assertEquals(1, openLayers(map).getListView().getCheckedItemPosition());

        // openLayers in the assertion above left this dialog as the latest, so it is reused rather
        // than opened again.
        layers = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 is the local search; cancelling it falls back to the local layer, which loads
        // asynchronously.
        shadowOf(layers).clickOnItem(2);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        click(layers, DialogInterface.BUTTON_NEGATIVE);
        waitForSdLoad();
        assertTrue(overlays().get(0) instanceof ThumbOverlaySD);
        assertEquals(0, openLayers(map).getListView().getCheckedItemPosition());
    }

    @Test
    public void localSearchShowsOnlyMatchingPhotosAndSaysWhenNothingMatches() throws Exception {
        addPhoto("a.jpg", 39.9042, 116.4074, "trip");   // read by the start load on the server layer
        addPhoto("b.jpg", 39.9100, 116.4074, "home");
        IxneRenActivity map = startMap();

        // Only the album name field is filled, so the search matches on album alone.
        AlertDialog search = openSearch(map);
        ((EditText) search.findViewById(R.id.search_sd_albumname_edit)).setText("trip");
        click(search, DialogInterface.BUTTON_POSITIVE);
        // The album search leaves a ThumbOverlaySD holding only the trip photo.
        ThumbOverlaySD found = (ThumbOverlaySD) overlays().get(0);
        assertEquals(1, found.size());
        // Tapping that photo's point fills the static galleryThumbPath with its thumb path.
        tapMap(new GeoPoint(39904200, 116407400));
        assertEquals(List.of(CAPTURE + ".thumb/thumb_a.jpg"), ThumbOverlaySD.galleryThumbPath);

        search = openSearch(map);
        ((EditText) search.findViewById(R.id.search_sd_albumname_edit)).setText("nope");
        click(search, DialogInterface.BUTTON_POSITIVE);
        // An unmatched search shows the no-result message, then reloads the plain local layer with
        // both rows and item 0 checked.
        assertEquals(map.getString(R.string.zuji_no_search_photo_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitForSdLoad();
        assertEquals(2, ((ThumbOverlaySD) overlays().get(0)).size());   // layer 0 reloaded
        assertEquals(0, openLayers(map).getListView().getCheckedItemPosition());
    }

    @Test
    public void searchByTheDatePickedMatchesTheDayThePhotoWasStored() throws Exception {
        IxneRenActivity map = startMap();
        long id = addPhoto("a.jpg", 39.9042, 116.4074, "trip");
        ImageAdapter db = new ImageAdapter(context()).open();
        Cursor row = db.getPhotoInfo1((int) id);
        row.moveToFirst();
        // Column 12 holds the time the row was stored; its first ten characters are the yyyy-MM-dd
        // day.
        String day = row.getString(12).substring(0, 10);
        row.close();
        db.close();
        int year = Integer.parseInt(day.substring(0, 4));
        // DatePicker months count from 0, so the stored month is reduced by one.
        int month = Integer.parseInt(day.substring(5, 7)) - 1;
        int date = Integer.parseInt(day.substring(8, 10));

        AlertDialog search = openSearch(map);
        pickDate(search, year, month, date);
        // The field shows the day with its first two dashes replaced by 年 and 月 and 日 appended,
        // with zero padding kept.
        assertEquals(day.replaceFirst("-", "年").replaceFirst("-", "月") + "日",
                ((EditText) search.findViewById(R.id.search_sd_takedate_edit)).getText().toString());
        click(search, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ((ThumbOverlaySD) overlays().get(0)).size());

        search = openSearch(map);
        // A year later matches nothing and shows the no-result message. waitForSdLoad lets the
        // fallback local load finish before the test ends.
        pickDate(search, year + 1, month, date);
        click(search, DialogInterface.BUTTON_POSITIVE);
        assertEquals(map.getString(R.string.zuji_no_search_photo_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitForSdLoad();
    }

    @Test
    public void zoomButtonsSkipLevelsTwoFourSixAndStopAtNineteenWithAToast() {
        IxneRenActivity map = startMap();
        List<Integer> levels = new ArrayList<Integer>();
        // From the start level, zoom-out taps step one by one from 15 to 7, then jump to 5, 3 and
        // 1. Zoom-in from 1 retraces 3, 5 and 7, then climbs one level at a time to 17.
        for (int i = 0; i < 12; i++) {
            tap(map.findViewById(R.id.zoom_reduce_control), 1, 1);
            levels.add(IxneRenActivity.mapView.getZoomLevel());
        }
        assertEquals(List.of(15, 14, 13, 12, 11, 10, 9, 8, 7, 5, 3, 1), levels);
        levels.clear();
        for (int i = 0; i < 13; i++) {
            tap(map.findViewById(R.id.zoom_add_control), 1, 1);
            levels.add(IxneRenActivity.mapView.getZoomLevel());
        }
        assertEquals(List.of(3, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17), levels);
        // Two more taps reach 18 and 19 without a toast. Only a tap made at 19 keeps the level and
        // shows the limit toast.
        tap(map.findViewById(R.id.zoom_add_control), 1, 1);
        tap(map.findViewById(R.id.zoom_add_control), 1, 1);
        assertNull(ShadowToast.getTextOfLatestToast());
        tap(map.findViewById(R.id.zoom_add_control), 1, 1);
        assertEquals(19, IxneRenActivity.mapView.getZoomLevel());
        assertEquals(map.getString(R.string.zuji_zoom_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myLocationButtonMarksTheFixAndClearsTheMarkOnTheSecondTouch() {
        IxneRenActivity map = startMap();
        // Without a fix the button only asks for the location in a toast and adds no marker.
        tap(map.findViewById(R.id.mylocation_control), 1, 1);
        assertEquals(map.getString(R.string.str_prodialog_get_mylocation), ShadowToast.getTextOfLatestToast());
        assertNull(marker());

        // Once the service runs and a fix exists, the button centres the map on
        // MyTrack.currentGeoPoint and adds one marker item. It also shows the second button, whose
        // tap clears the marker and brings the first one back.
        startLocationService();
        gpsFix(39.95, 116.30);
        tap(map.findViewById(R.id.mylocation_control), 1, 1);
        assertEquals(MyTrack.currentGeoPoint, IxneRenActivity.mapView.getMapCenter());
        assertEquals(1, marker().size());
        assertEquals(View.VISIBLE, map.findViewById(R.id.mylocation_onclick_control).getVisibility());

        tap(map.findViewById(R.id.mylocation_onclick_control), 1, 1);
        assertEquals(0, marker().size());
        assertEquals(View.VISIBLE, map.findViewById(R.id.mylocation_control).getVisibility());
    }

    @Test
    public void backAsksToLeaveAndLeavingLogsOutForgetsTheFixAndStopsTheLocationService() {
        IxneRenActivity map = startMap();
        startLocationService();
        gpsFix(39.95, 116.30);
        // A session id is set so the exit can be seen clearing it.
        SigninActivity.sessionid = "s1";
        // Back only opens the question; the activity keeps running until the positive button is
        // pressed.
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.dialog_str_exit_system), shadowOf(exit).getMessage().toString());
        assertFalse(map.isFinishing());

        click(exit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(map.isFinishing());
        // The lifecycle runs to destroy before the session, fix, server search flag and MyTrack
        // service are checked.
        controller.pause().stop().destroy();
        assertNull(SigninActivity.sessionid);
        assertNull(MyTrack.currentGeoPoint);
        assertFalse(ThumbOverlayServer.overlayChangeIsRun);
        Intent stopped = shadowOf(map.getApplication()).getNextStoppedService();
        assertEquals(MyTrack.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void trackFromTheMenuRecordsARowLocatesAndOverlaysUntilEnded() throws Exception {
        addPhoto("a.jpg", 39.90, 116.40, "trip");   // the start load leaves the start mark
        // The fix exists before the map starts, so menu item 12 can start a track at once.
        startLocationService();
        fix(39.90, 116.40);
        IxneRenActivity map = startMap();
        // Item 12 is offered while no track is recording and item 13 while one is.
        assertTrue(menuHas(map, 12) && !menuHas(map, 13));

        shadowOf(map).clickMenuItem(12);
        // Starting a track looks up an address for the fix behind a progress dialog. The new-track
        // screen is started later, hence the polling wait below.
        assertEquals(map.getString(R.string.str_prodialog_search_address),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent it found.
        waitUntil("the new track screen", () -> (started[0] = shadowOf(map).getNextStartedActivity()) != null);
        assertEquals(NewTrackActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("中关村大街1号", started[0].getStringExtra("address"));

        NewTrackActivity newTrack = Robolectric.buildActivity(NewTrackActivity.class, started[0]).setup().get();
        ((EditText) newTrack.findViewById(R.id.newtrack_edit_name)).setText("walk");
        // Confirming the name stores a tracks row under MyTrack.track_id, sets drawTrackStart and
        // starts the map again with the intent read next.
        newTrack.findViewById(R.id.myButtonOK).performClick();
        TracksAdapter tracks = new TracksAdapter(context()).open();
        Cursor track = tracks.getTrack(MyTrack.track_id);
        assertTrue(track.moveToFirst());
        assertEquals("walk", track.getString(1));
        track.close();
        tracks.close();
        assertTrue(IxneRenActivity.drawTrackStart);
        Intent back = shadowOf(newTrack).getNextStartedActivity();
        IxneRenActivity tracking = Robolectric.buildActivity(IxneRenActivity.class, back).setup().get();
        waitForSdLoad();
        // The map started again draws the track's start as one TrackOverlay.
        assertEquals(1, trackOverlays());

        // A later fix is stored as a locate row tied to the track, with latitude in column 3, and
        // adds a second TrackOverlay.
        fix(39.91, 116.41);
        LocateAdapter locates = new LocateAdapter(context()).open();
        Cursor locate = locates.getAllLocate();
        assertEquals(1, locate.getCount());
        locate.moveToFirst();
        assertEquals((long) MyTrack.track_id, locate.getLong(1));
        assertEquals(39.91, locate.getDouble(3), 1e-9);
        locate.close();
        locates.close();
        assertEquals(2, trackOverlays());

        assertTrue(menuHas(tracking, 13) && !menuHas(tracking, 12));
        // Ending the track adds a third overlay and clears track_id and drawTrackStart.
        shadowOf(tracking).clickMenuItem(13);
        assertEquals(3, trackOverlays());
        assertNull(MyTrack.track_id);
        assertFalse(IxneRenActivity.drawTrackStart);
    }

    @Test
    public void trackStartWithoutAFixAsksForGpsAndOpensNothing() {
        IxneRenActivity map = startMap();
        // Without a fix, item 12 only asks for GPS in a toast: no address-lookup dialog and no
        // screen is started.
        shadowOf(map).clickMenuItem(12);
        assertEquals(map.getString(R.string.zuji_get_gps), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    // ---- helpers ----

    /**
     * The device's geocoding service: an address for any point and none for a name. (The host's
     * Geocoder gives no answer to getFromLocationName and the app's lookup would hang 15 s.)
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Any point resolves to one fixed address, which the track test expects as the new
         * screen's extra.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "中关村大街1号");
            return List.of(address);
        }

        /**
         * An empty list makes a lookup by name end at once.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return List.of();
        }
    }

    private IxneRenActivity startMap() {
        // setup runs create, start and resume; the controller is kept for later lifecycle steps.
        controller = Robolectric.buildActivity(IxneRenActivity.class).setup();
        IxneRenActivity map = controller.get();
        // Layout gives views their sizes, so taps at (1,1) fall inside the buttons.
        layOut(map.getWindow().getDecorView());
        // Waits for the start-up local load so later overlay checks do not race it.
        waitForSdLoad();
        return map;
    }

    private static AlertDialog openLayers(IxneRenActivity map) {
        // Tapping the layer control opens the layer dialog, which the shadow then reports as the
        // latest alert.
        tap(map.findViewById(R.id.layer_control), 1, 1);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The layer dialog's "search local photos" entry: the search dialog it opens. */
    private static AlertDialog openSearch(IxneRenActivity map) {
        // The search dialog opened by item 2 becomes the latest alert in place of the layer
        // dialog.
        shadowOf(openLayers(map)).clickOnItem(2);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pickDate(AlertDialog search, int year, int month, int day) {
        View field = search.findViewById(R.id.search_sd_takedate_edit);
        // A touch-down on the date field opens the DatePickerDialog.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is 0-based as DatePicker expects. Idling the main looper lets the picked date
        // reach the field before it is read.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix a few seconds after the last one, so the location manager hands it on. */
    private static void fix(double lat, double lon) {
        // After the 2-second advance both the wall time and the elapsed-realtime stamp come from
        // Robolectric's clocks, so each fix is newer than the previous one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(50);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The simulated location goes to registered listeners; idling the main looper runs their
        // callbacks before the caller asserts.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean menuHas(IxneRenActivity map, int id) {
        // Only onPrepareOptionsMenu runs, on an empty menu, so any item found was added there for
        // the current state.
        RoboMenu menu = new RoboMenu(map);
        map.onPrepareOptionsMenu(menu);
        return menu.findItem(id) != null;
    }

    private static int trackOverlays() {
        // Counts every TrackOverlay on the map.
        return (int) overlays().stream().filter(o -> o instanceof TrackOverlay).count();
    }

    private static List<Overlay> overlays() {
        // Returns the live overlay list of the static map view, so later changes show up in it.
        return IxneRenActivity.mapView.getOverlays();
    }

    /**
     * Returns the first MarkerOverlay on the map, or null when there is none.
     */
    private static MarkerOverlay marker() {
        for (Overlay overlay : overlays()) {
            if (overlay instanceof MarkerOverlay) {
                return (MarkerOverlay) overlay;
            }
        }
        return null;
    }

    /**
     * Writes three bytes and creates any missing parent folders; the content is not an image.
     */
    private static File write(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    /** A captured photo: its photo, thumb and preview files and its `image` row. */
    private static long addPhoto(String name, double lat, double lon, String album) throws IOException {
        // The minithumb path is stored in the row, but no file is written for it.
        String photo = write(CAPTURE + "photo/" + name).getPath();
        String thumb = write(CAPTURE + ".thumb/thumb_" + name).getPath();
        String preview = write(CAPTURE + ".preview/prethumb_" + name).getPath();
        ImageAdapter db = new ImageAdapter(context()).open();
        long id = db.createPhoto(0, lon, lat, 10.0, thumb, CAPTURE + ".minithumb/minithumb_" + name, preview,
                photo, name, "addr", album, 0, "", "alice", "1", 0, "", "", 0);
        db.close();
        return id;
    }

    private static boolean rowExists(long id) {
        ImageAdapter db = new ImageAdapter(context()).open();
        // The row exists when getPhotoInfo1, given the id cast to int, returns exactly one row.
        Cursor c = db.getPhotoInfo1((int) id);
        boolean exists = c.getCount() == 1;
        c.close();
        db.close();
        return exists;
    }
}
