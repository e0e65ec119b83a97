/*
 * Starts the app's location service, feeds fixes to the shadowed location manager and reads the
 * static MyTrack fields the service updates. Each fix moves the old current point into preGeoPoint
 * and adds a fixed latitude and longitude shift before storing the new one. Without an active
 * track nothing goes to the locate table, and once the service is destroyed, later fixes change
 * nothing.
 */
package com.ixneren.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import com.ixneren.AppTestBase;
import com.ixneren.adapter.LocateAdapter;
import com.mapabc.mapapi.GeoPoint;

/** The location service: fixes from the device become the app's current point. */
public class MyTrackTest extends AppTestBase {

    @Test
    public void gpsFixBecomesTheCurrentPointWithTheFixedMapOffset() {
        startLocationService();
        gpsFix(39.9, 116.4);
        // lat + 0.00135, lon + 0.00623 (a float, 0.0062299999...), in E6, truncated
        assertEquals(new GeoPoint(39901350, 116406229), MyTrack.currentGeoPoint);
        assertEquals(50.0, MyTrack.currentAltitude, 0.0);
        // The first fix has no earlier point to keep.
        assertNull(MyTrack.preGeoPoint);
    }

    @Test
    public void eachFixFromGpsOrNetworkKeepsThePreviousPointAndNoneIsStoredWithoutATrack() {
        startLocationService();
        fix(LocationManager.GPS_PROVIDER, 39.9, 116.4);
        GeoPoint first = MyTrack.currentGeoPoint;
        fix(LocationManager.NETWORK_PROVIDER, 31.2, 121.5);
        assertEquals(first, MyTrack.preGeoPoint);
        // The network fix gets the same shift: 31.2 + 0.00135 = 31.20135, so 31201350 in E6.
        assertEquals(31201350, MyTrack.currentGeoPoint.getLatitudeE6());

        LocateAdapter locates = new LocateAdapter(context()).open();
        Cursor rows = locates.getAllLocate();
        // No track was started, so the fixes left no rows in the locate table.
        assertEquals(0, rows.getCount());
        rows.close();
        locates.close();

        GeoPoint last = MyTrack.currentGeoPoint;
        // After destroy the service no longer hears fixes, so the next one leaves the current
        // point as it was.
        locationService.destroy();
        fix(LocationManager.GPS_PROVIDER, 22.5, 114.1);
        assertEquals(last, MyTrack.currentGeoPoint);
    }

    /** A fix a few seconds after the last one, so the location manager hands it on. */
    private static void fix(String provider, double lat, double lon) {
        // Moving the clock on before each fix stamps it later than the one before, because both
        // the wall time and the elapsed-realtime below are read from the moved clocks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The listener is called through the main looper, so the looper has to be idled before
        // MyTrack is read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
