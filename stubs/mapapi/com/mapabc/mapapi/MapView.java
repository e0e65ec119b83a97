/*
 * Stand-in for the vendor map SDK com.mapabc.mapapi (a map renderer that can't be had): a plain
 * background with no tiles, the overlays drawn over it in list order (each shadow pass first),
 * a tap turned into a GeoPoint for every overlay (top first) and a drag that pans. Zoom levels
 * 1..19, 16 at first; centre and zoom are plain fields, safe to read from any thread.
 */
package com.mapabc.mapapi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class MapView extends View {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 19;

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private volatile int zoomLevel = 16;
	private volatile GeoPoint center = new GeoPoint(39904200, 116407400);
	private float downX;
	private float downY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/**
	 * These three switches do nothing in this stub, which draws no map; the SDK's MapView shows or
	 * hides the matching map layer.
	 */
	public void setTraffic(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	public void setStreetView(boolean on) {
	}

	int setZoomLevel(int level) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		postInvalidate();
		return zoomLevel;
	}

	void setMapCenter(GeoPoint point) {
		center = point;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(232, 228, 216));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (dragging || Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
				dragging = true;
				GeoPoint from = projection.fromPixels((int) downX, (int) downY);
				GeoPoint to = projection.fromPixels((int) event.getX(), (int) event.getY());
				setMapCenter(new GeoPoint(center.getLatitudeE6() + from.getLatitudeE6() - to.getLatitudeE6(),
						center.getLongitudeE6() + from.getLongitudeE6() - to.getLongitudeE6()));
				downX = event.getX();
				downY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
				List<Overlay> topFirst = new ArrayList<Overlay>(overlays);
				for (int i = topFirst.size() - 1; i >= 0; i--) {
					if (topFirst.get(i).onTap(p, this)) {
						break;
					}
				}
				invalidate();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
