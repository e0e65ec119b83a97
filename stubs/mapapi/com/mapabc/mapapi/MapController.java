/*
 * Stand-in for the vendor map SDK com.mapabc.mapapi: moves and zooms one MapView, at once.
 */
package com.mapabc.mapapi;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoomLevel(zoomLevel);
	}

	public boolean zoomIn() {
		int level = mapView.getZoomLevel();
		return mapView.setZoomLevel(level + 1) != level;
	}

	public boolean zoomOut() {
		int level = mapView.getZoomLevel();
		return mapView.setZoomLevel(level - 1) != level;
	}

	public void animateTo(GeoPoint point) {
		if (point != null) {
			mapView.setMapCenter(point);
		}
	}
}
