/*
 * Stand-in for the vendor map SDK com.mapabc.mapapi: one marked point of an ItemizedOverlay.
 */
package com.mapabc.mapapi;

public class OverlayItem {

	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		// The title and snippet are dropped here, while the SDK's OverlayItem keeps them.
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
