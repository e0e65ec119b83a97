/*
 * Each test gets a fresh backend and a reset device from startDevice, then opens screens whose
 * controllers it adds to screens. stopDevice takes those screens through pause, stop and destroy
 * before stopping the backend. In between, tests drive the app through the helpers here. These
 * wait on the looper, feed in fixes and taps, talk to the backend, prepare files and rows, and lay
 * out and draw windows. Most of them end by running the main looper, so whatever the app posted to
 * it has been handled by the time they return.
 */
package com.ixneren;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.ixneren.adapter.ImageAdapter;
import com.ixneren.http.GetRelationPhoto;
import com.ixneren.http.UploadPhoto;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.map.MyTrack;
import com.ixneren.map.ThumbOverlayServer;
import com.ixneren.signin.SigninActivity;
import com.ixneren.widget.CameraControlActivity;
import com.ixneren.widget.PhotoManagerTabActivity;
import com.mapabc.mapapi.GeoPoint;

import stubserver.BackendServer;

/**
 * The device the app runs on, under Robolectric: the backend stand-in with Init.initUrl set to
 * it, a mounted, roomy and empty SD card, and the app's process-wide statics at their first
 * values (Robolectric keeps them from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A new backend per test; the app is pointed at its base URL.
     */
    protected BackendServer server;
    /**
     * Stays null unless a test calls startLocationService.
     */
    protected ServiceController<MyTrack> locationService;
    /** Screens a test opened, closed after it in list order. */
    protected final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startDevice() {
        // Started first because Init.initUrl needs its base URL.
        server = BackendServer.start();
        Init.initUrl = server.baseUrl();
        // Only the app's own folder is removed, so files from an earlier test are gone while the
        // card root stays.
        deleteTree(new File(Init.sdcardDir, "ixneren"));
        // Recreated in case the card root itself is missing, since the stats below and the app's
        // files live under it.
        Init.sdcardDir.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 262144 blocks in all, 131072 of them free and available, so space checks see a
        // half-empty card.
        ShadowStatFs.registerStats(Init.sdcardDir, 262144, 131072, 131072);
        // Every static the app shares between screens goes back to its start value, so no test
        // sees state left by another.
        MyTrack.currentGeoPoint = null;
        MyTrack.preGeoPoint = null;
        MyTrack.track_id = null;
        SigninActivity.sessionid = null;
        SigninActivity.strUsername = null;
        SigninActivity.strEmail = null;
        SigninActivity.strPassword = null;
        // Signed out means the author is the nameless user, not null.
        SigninActivity.author = Init.nameless_username;
        UploadPhoto.uploadEndState = -1;
        IxneRenActivity.drawTrackStart = false;
        // True while a test runs; stopDevice sets it false once the screens are destroyed.
        ThumbOverlayServer.overlayChangeIsRun = true;
        GetRelationPhoto.stopDown = false;
        // The literal matters: callers compare TABID with ==.
        PhotoManagerTabActivity.TABID = "tab0";
        CameraControlActivity.photoSize = 0;
    }

    @After
    public void stopDevice() {
        // Screens are closed in the order they were opened.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();   // ends the preview's photo-loading loop
        }
        ThumbOverlayServer.overlayChangeIsRun = false;
        // The backend stops last, after every screen that could call it is destroyed.
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // A 15 s deadline polled every 20 ms: a condition that turns true after 1 s is seen after
        // about 50 rounds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling first lets messages that background threads posted to the main thread run
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reached only when the deadline passes without the condition ever holding.
        fail("timed out waiting for " + what);
    }

    /** Runs the location service, as the platform does when the app starts it. */
    protected void startLocationService() {
        // Flags 0 and start id 1, as for the first start of the service.
        locationService = Robolectric.buildService(MyTrack.class).create().startCommand(0, 1);
    }

    /** A GPS fix from the device, through the LocationManager the service listens to. */
    protected static void gpsFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Altitude and time are filled in as a real fix would carry them; the time is now.
        location.setAltitude(50);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // The shadow hands the location to the listeners registered for it; idling then runs what
        // they posted.
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, so those go straight to delete,
        // which leaves a missing path as it is.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children go first because a folder is only deleted when empty.
        file.delete();
    }

    /**
     * A member registered (name@ex.com, secret1) and logged in through the member service, posted
     * as the app's forms post them, and left signed in as SigninActivity leaves a successful
     * sign-in: session, user name and author set. Returns the session.
     */
    protected String signIn(String name) {
        // The same form serves registration and login; the name is URL-encoded, so "a b" is sent
        // as "a+b" and a '&' cannot split the form.
        String form = "email=" + URLEncoder.encode(name + "@ex.com", UTF_8) + "&password=secret1";
        // The registration reply is not checked; only the login below must succeed.
        post("memberservice.do?action=reg", form + "&aliasname=" + URLEncoder.encode(name, UTF_8));
        // The login reply must hold sessionid and username elements next to each other: the first
        // is a run of word characters, the second any text without '<'.
        Matcher reply = Pattern.compile("<sessionid>(\\w+)</sessionid><username>([^<]*)</username>")
                .matcher(post("memberservice.do?action=login", form));
        assertTrue("signed in as " + name, reply.find());
        SigninActivity.sessionid = reply.group(1);
        SigninActivity.strUsername = reply.group(2);
        SigninActivity.author = SigninActivity.strUsername;
        return SigninActivity.sessionid;
    }

    /** A form posted to the backend's service (e.g. "memberservice.do?action=reg") as the app does; the reply. */
    protected String post(String service, String form) {
        try {
            // The service is appended to the base URL plus "service/", so
            // "memberservice.do?action=reg" is posted to the base URL followed by
            // service/memberservice.do?action=reg.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "service/" + service).openConnection();
            c.setDoOutput(true);
            // Sent as a UTF-8 form, so the values in form must already be URL-encoded.
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(UTF_8));
            }
            // The whole reply is read as UTF-8; an HTTP error status makes getInputStream throw,
            // which surfaces as UncheckedIOException.
            return new String(c.getInputStream().readAllBytes(), UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A real JPEG of that size, as the camera hands it over (needs NATIVE graphics mode). */
    protected static byte[] jpegBytes(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new bitmap of the given size compressed at quality 90; the bytes form a complete JPEG
        // file.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A real JPEG of that size written at the path, its folders made; returns the path. */
    protected static String writeJpeg(String path, int width, int height) {
        // The path must include a folder, since its parent is created first.
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(jpegBytes(width, height));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    /** The image row of the photo (ImageAdapter.getPhotoInfo1), by column name. */
    protected static ContentValues row(int id) {
        ImageAdapter images = new ImageAdapter(context()).open();
        Cursor cursor = images.getPhotoInfo1(id);
        // A missing row fails here with the id in the message.
        assertTrue("row " + id, cursor.moveToFirst());
        ContentValues row = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // Floating columns are kept as Double; every other column, integers included, is kept
            // as String, and SQL NULL becomes null.
            if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                row.put(cursor.getColumnName(i), cursor.getDouble(i));
            } else {
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }
        cursor.close();
        images.close();
        return row;
    }

    /** The photo's four files under capture/ moved from the old name to the new one, and the row naming the new paths. */
    protected static void assertRenamed(ContentValues row, String oldName, String newName) {
        File capture = new File(Init.sdcardDir, "ixneren/capture");
        // Each entry gives the folder, the file name prefix and the row column holding that path.
        // For old name a.jpg and new name b.jpg, capture/.thumb/thumb_a.jpg must be gone,
        // capture/.thumb/thumb_b.jpg must exist, and the THUMB column must equal its path.
        String[][] renamed = { { "photo/", "", ImageAdapter.IMAGE }, { ".thumb/", "thumb_", ImageAdapter.THUMB },
                { ".minithumb/", "minithumb_", ImageAdapter.MINITHUMB }, { ".preview/", "prethumb_", ImageAdapter.PRETHUMB } };
        for (String[] file : renamed) {
            assertFalse(new File(capture, file[0] + file[1] + oldName).exists());
            File now = new File(capture, file[0] + file[1] + newName);
            assertTrue(now.getPath(), now.exists());
            assertEquals(now.getPath(), row.getAsString(file[2]));
        }
    }

    /** Lays a window out on a 480x800 screen (views, the map too, have size 0 until then). */
    protected static void layOut(View window) {
        // EXACTLY forces the window to 480x800 whatever its layout asks for.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
    }

    /** The window laid out and drawn as the screen shows it (pixels need NATIVE graphics mode). */
    protected static Bitmap frame(View window) {
        layOut(window);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Draws the whole view tree onto the bitmap as one frame.
        window.draw(new Canvas(picture));
        return picture;
    }

    /** A touch (down, up) at x, y of the view, then the main looper run. */
    protected static void tap(View view, float x, float y) {
        // Down and up at the same point and time count as a tap, not a drag or a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click handlers that the view posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the laid-out map a few px inside the pin or marker drawn at the point. */
    protected static void tapMap(GeoPoint at) {
        // Uses the static map of the map screen, so a map screen must be open.
        Point p = IxneRenActivity.mapView.getProjection().toPixels(at, null);
        tap(IxneRenActivity.mapView, p.x + 2, p.y + 2);
    }

    /** The map's LoadSDDataThread has ended and its message to the screen has been handled. */
    protected static void waitForSdLoad() {
        // Matched by the class name of each live thread, so any nested class named
        // LoadSDDataThread counts.
        waitUntil("the SD photo load", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("$LoadSDDataThread")));
        // The thread's message may still be queued when the thread ends, so the looper runs once
        // more.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The progress dialog shown last, after the looper has run what is queued, is dismissed. */
    protected static void waitForProgress(String what) {
        shadowOf(Looper.getMainLooper()).idle();    // a dialog button's listener runs from the looper
        Dialog progress = ShadowDialog.getLatestDialog();
        // Fails if the dialog shown last is not a progress dialog.
        assertTrue(progress instanceof ProgressDialog);
        // The dialog is captured once, so a dialog shown later does not change what is waited on.
        waitUntil(what, () -> !progress.isShowing());
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the button's listener posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest alert dialog shows this message. */
    protected static void assertMessage(int message) {
        // Compared as text, so two resources with the same text pass alike.
        assertEquals(context().getString(message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    protected static String text(Activity screen, int id) {
        // The id must name a TextView in the screen, or the cast fails.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The platform's zoom buttons, which Robolectric's own shadow leaves unbuilt (the photo
     * previews' setZoomSpeed then fails): here they only show and hide, telling the listener as
     * the device does. For @Config(shadows = AppTestBase.ZoomButtons.class).
     */
    @Implements(ZoomButtonsController.class)
    public static class ZoomButtons {
        /**
         * Set by setOnZoomListener, which must come before the first change of visibility.
         */
        private ZoomButtonsController.OnZoomListener listener;
        /**
         * Starts hidden, so setVisible(false) before any show notifies nothing.
         */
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
            // Only real changes are passed on: show, show, hide tells the listener true, then
            // false.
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
