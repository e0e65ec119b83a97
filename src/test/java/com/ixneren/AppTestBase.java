package com.ixneren;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.function.BooleanSupplier;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.ixneren.http.GetRelationPhoto;
import com.ixneren.http.UploadPhoto;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.map.MyTrack;
import com.ixneren.map.ThumbOverlayServer;
import com.ixneren.signin.SigninActivity;
import com.ixneren.widget.CameraControlActivity;
import com.ixneren.widget.PhotoManagerTabActivity;

import stubserver.BackendServer;

/**
 * The device the app runs on, under Robolectric: the backend stand-in with Init.initUrl set to
 * it, a mounted, roomy and empty SD card, and the app's process-wide statics at their first
 * values (Robolectric keeps them from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;
    protected ServiceController<MyTrack> locationService;

    @Before
    public void startDevice() {
        server = BackendServer.start();
        Init.initUrl = server.baseUrl();
        deleteTree(new File(Init.sdcardDir, "ixneren"));
        Init.sdcardDir.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Init.sdcardDir, 262144, 131072, 131072);
        MyTrack.currentGeoPoint = null;
        MyTrack.preGeoPoint = null;
        MyTrack.track_id = null;
        SigninActivity.sessionid = null;
        SigninActivity.strUsername = null;
        SigninActivity.strEmail = null;
        SigninActivity.strPassword = null;
        SigninActivity.author = Init.nameless_username;
        UploadPhoto.uploadEndState = -1;
        IxneRenActivity.drawTrackStart = false;
        ThumbOverlayServer.overlayChangeIsRun = true;
        GetRelationPhoto.stopDown = false;
        PhotoManagerTabActivity.TABID = "tab0";
        CameraControlActivity.photoSize = 0;
    }

    @After
    public void stopDevice() {
        ThumbOverlayServer.overlayChangeIsRun = false;
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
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
        fail("timed out waiting for " + what);
    }

    /** Runs the location service, as the platform does when the app starts it. */
    protected void startLocationService() {
        locationService = Robolectric.buildService(MyTrack.class).create().startCommand(0, 1);
    }

    /** A GPS fix from the device, through the LocationManager the service listens to. */
    protected static void gpsFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(50);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
