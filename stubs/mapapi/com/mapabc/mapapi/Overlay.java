/*
 * Stand-in for the vendor map SDK com.mapabc.mapapi: a layer drawn over the map, in the order of
 * MapView.getOverlays(), that is told of taps on the map.
 */
package com.mapabc.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
