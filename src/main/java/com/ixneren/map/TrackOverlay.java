/*
 * Holds two fixed geo points and a mode. On each draw it turns them into screen pixels through the
 * map's current projection, so the drawing follows pans and zooms.
 */
package com.ixneren.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.Overlay;

/**
 * One piece of a GPS track: mode 1 the start marker, mode 2 the segment from the previous fix to
 * the current one, mode 3 the end marker. A missing point draws nothing.
 */
public class TrackOverlay extends Overlay {

	private GeoPoint fromPoint;
	private GeoPoint toPoint;
	private int mode;
	private Paint paint = new Paint();

	public TrackOverlay(GeoPoint from, GeoPoint to, int mode) {
		this.fromPoint = from;
		this.toPoint = to;
		this.mode = mode;
		paint.setAntiAlias(true);
		paint.setStrokeWidth(4);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The map calls draw once for the shadow pass and once for the normal pass; drawing only
		// in the second keeps each piece from being drawn twice.
		if (shadow) {
			return;
		}
		if (mode == 2) {
			if (fromPoint == null || toPoint == null) {
				return;
			}
			Point from = mapView.getProjection().toPixels(fromPoint, null);
			Point to = mapView.getProjection().toPixels(toPoint, null);
			paint.setColor(Color.BLUE);
			canvas.drawLine(from.x, from.y, to.x, to.y, paint);
		} else {
			// Any mode other than 1 or 2 is treated as the end marker at toPoint: mode 1 with from
			// at A draws a green dot at A, and mode 3 draws a red dot at the to point.
			GeoPoint markerPoint = (mode == 1) ? fromPoint : toPoint;
			if (markerPoint == null) {
				return;
			}
			Point point = mapView.getProjection().toPixels(markerPoint, null);
			paint.setColor(mode == 1 ? Color.GREEN : Color.RED);
			// The radius is 8 px, and the paint keeps its default fill style, so the dot is solid.
			canvas.drawCircle(point.x, point.y, 8, paint);
		}
	}
}
