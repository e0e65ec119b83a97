/*
 * Stand-in for the vendor map SDK com.mapabc.mapapi: turns points into the map view's pixels and
 * back, at 360 / (256 * 2^zoom) degrees a pixel, the map centre in the middle of the view.
 */
package com.mapabc.mapapi;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private static double degreesPerPixel(int zoom) {
		return 360.0 / (256.0 * (1 << zoom));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mapView.getMapCenter();
		double microPerPixel = degreesPerPixel(mapView.getZoomLevel()) * 1e6;
		out.x = (int) Math.round(mapView.getWidth() / 2.0
				+ (in.getLongitudeE6() - center.getLongitudeE6()) / microPerPixel);
		// Latitude scales linearly here, at the same rate as longitude, while the SDK's tiled map
		// uses Mercator, so away from the equator its pixels differ.
		out.y = (int) Math.round(mapView.getHeight() / 2.0
				- (in.getLatitudeE6() - center.getLatitudeE6()) / microPerPixel);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.getMapCenter();
		double microPerPixel = degreesPerPixel(mapView.getZoomLevel()) * 1e6;
		return new GeoPoint(
				(int) Math.round(center.getLatitudeE6() - (y - mapView.getHeight() / 2.0) * microPerPixel),
				(int) Math.round(center.getLongitudeE6() + (x - mapView.getWidth() / 2.0) * microPerPixel));
	}
}
