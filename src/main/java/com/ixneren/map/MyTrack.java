/*
 * A background service listens to both the GPS and the network location providers and keeps the
 * latest fix in static fields that other classes read. Each fix is turned into an offset GeoPoint,
 * the previous one moves into preGeoPoint, and its altitude is kept. While track_id is set, the
 * raw longitude, latitude and altitude are also written through LocateAdapter and
 * IxneRenActivity.setRoute() is called. onStart gets the LocationManager, registers both listeners
 * and opens the adapter; onDestroy closes the adapter and then removes the listeners.
 */
package com.ixneren.map;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ixneren.adapter.LocateAdapter;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.mapabc.mapapi.GeoPoint;

/**
 * 使用 GPS 和 Network 的 LocationListener 收集位置数据并存入数据库表
 *
 */
public class MyTrack extends Service {

	private static final String TAG = "MyTrack";
	/**
	 * These are shared through static access and hold the newest and the one-before-newest
	 * converted fixes from either provider, so the two may come from different providers.
	 */
	public static GeoPoint currentGeoPoint=null;
	public static GeoPoint preGeoPoint = null;
	public static Double currentAltitude=null;
	/**
	 * Rows are written only while this is non-null; while it is null, fixes still update the
	 * position fields but are not recorded.
	 */
	public static Long track_id = null;
	private  LocationManager locationManager = null;
	private LocateAdapter locateAdapter = null;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.e(TAG, "MyTrack onStart<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		// 获得LocationManager代理
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 绑定
		register();

		// The guard makes repeated onStart calls reuse the one open adapter. The listeners
		// registered above call back on the calling thread's looper (here the main thread), so
		// they cannot run before onStart returns and the adapter exists.
		if (locateAdapter == null) {
			locateAdapter = new LocateAdapter(this);
			locateAdapter.open();
		}
	}

	public void destroy() {
		locateAdapter.close();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroy();
		unregister();
	}

	/**
	 * Both providers ask for updates no more often than 1000 ms and 1 m apart; the platform treats
	 * these values as hints.
	 */
	private void register() {
		Log.e(TAG, "GPS wifi or network is start");
		// 注册Locationlistener代理用来监听LOCATION_CHANGED事件;
		//GPS
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				1000, 1, locationListenerGPS);
		//Network
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				1000, 1, locationListenerNetwork);

	}

	private void unregister() {
		Log.e(TAG, "GPS is close!");
		//GPS
		Log.e(TAG, "GPS LocationListener is removed!");
		// 移除Locationlistener代理
		locationManager.removeUpdates(locationListenerGPS);
		//Network
		locationManager.removeUpdates(locationListenerNetwork);
		// 清空
		locationManager = null;
	}

	/**从经纬获得GEO*/
	private void processLocationUpdated(Location location, String provider) {
		// A null location, as sent by onProviderDisabled, leaves both points untouched.
		if(null!=location){
			// The shift must come before the conversion so that preGeoPoint keeps the old fix.
			preGeoPoint = currentGeoPoint;
			currentGeoPoint = getGeoByLocation(location);
			//log
			Log.e(TAG,provider+"<<<<<  long ====="+currentGeoPoint.getLatitudeE6()/1000000d+"");
			Log.e(TAG,provider+"<<<<<  lat ====="+currentGeoPoint.getLongitudeE6()/1000000d+"");
		}
	}

	/**
	 * 位置监听器 GPS
	 */
	public final LocationListener locationListenerGPS = new LocationListener() {

		public void onLocationChanged(Location location) {
			if (location != null) {
				Log.e(TAG, "GPS location != null<<<<<<<<<<<<<");
				// The GeoPoint gets the Init offsets, but the stored row uses the unshifted
				// coordinates, with longitude passed before latitude in createLocate's argument
				// order.
				processLocationUpdated(location,"GPS");
				currentAltitude = location.getAltitude();
				if (track_id != null) {
					locateAdapter.createLocate(track_id, location.getLongitude(), location
							.getLatitude(), location.getAltitude());
					IxneRenActivity.setRoute();
				}
			}
		}

		public void onProviderDisabled(String provider) {
			Log.e(TAG, "GPS is onProviderDisabled");
			processLocationUpdated(null,null);
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (extras != null) {
				int ttff = extras.getInt("TTFF");
				String ttffStr = String.valueOf(ttff);
				int num = extras.getInt("NumSatellite");
				String numStr = String.valueOf(num);
				String str = "";
				for (int i = 0; i < num; i++) {
					str += String.valueOf(i + 1) + ": ";
					int id = extras.getInt("SatelliteID" + i);
					str += "ID " + String.valueOf(id) + ", ";

					int strength = extras.getInt("SignalStrength" + i);
					str += "Strength: " + String.valueOf(strength) + ", ";

					int azimuth = extras.getInt("Azimuth" + i);
					str += "Azimuth: " + String.valueOf(azimuth) + ", ";

					int angle = extras.getInt("ElevationAngle" + i);
					str += "ElevationAngle: " + String.valueOf(angle) + "\n";
				}

			}
		}

	};

	/**
	 * 位置监听器 NetWork
	 */
	public final LocationListener locationListenerNetwork = new LocationListener() {

		public void onLocationChanged(Location location) {
			if (location != null) {
				Log.e(TAG, "Network location != null<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
				// This is the same handling as the GPS listener, so fixes from both providers go
				// into the same track.
				processLocationUpdated(location,"Network");
				currentAltitude = location.getAltitude();
				if (track_id != null) {
					locateAdapter.createLocate(track_id, location.getLongitude(), location
							.getLatitude(), location.getAltitude());
					IxneRenActivity.setRoute();
				}
			}
		}

		public void onProviderDisabled(String provider) {
			Log.e(TAG, "Network is onProviderDisabled");
			processLocationUpdated(null,null);
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

	/**
	 * The method adds the Init offsets in degrees, scales to microdegrees and truncates toward
	 * zero. For example, latitude 30.5 with a 0.25 offset gives 30.75 * 1E6 = 30750000. It returns
	 * null for a null location or if the construction throws.
	 */
	private GeoPoint getGeoByLocation(Location location){
		GeoPoint gp = null;
		if(null!=location){
			try {
				double geoLatitude = ((location.getLatitude() + Init.GeoPointOffsetLat)*1E6);
				double geoLongitude = ((location.getLongitude() + Init.GeoPointOffsetLon )*1E6 );
				gp = new GeoPoint((int)geoLatitude,(int)geoLongitude );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return gp;
	}
}
