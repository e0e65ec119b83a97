/*
 * Stand-in for the vendor map SDK com.mapabc.mapapi: an overlay of marked items. populate()
 * takes the items from size() and createItem(); draw puts the marker's top-left on each item's
 * point, and a tap on a marker calls onTap(index).
 */
package com.mapabc.mapapi;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private static final int TAP_SLOP = 4;

	private final Drawable defaultMarker;
	private volatile List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
		if (defaultMarker != null && defaultMarker.getBounds().isEmpty()) {
			defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(), defaultMarker.getIntrinsicHeight());
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		int count = size();
		for (int i = 0; i < count; i++) {
			list.add(createItem(i));
		}
		items = list;
	}

	/** This map shows no focus, so there is nothing to keep. */
	protected void setLastFocusedIndex(int i) {
	}

	protected boolean onTap(int index) {
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (defaultMarker == null) {
			return false;
		}
		Point tap = mapView.getProjection().toPixels(p, null);
		Point at = new Point();
		List<Item> list = items;
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i) == null) {
				continue;
			}
			mapView.getProjection().toPixels(list.get(i).getPoint(), at);
			Rect hit = new Rect(defaultMarker.getBounds());
			hit.offset(at.x, at.y);
			hit.inset(-TAP_SLOP, -TAP_SLOP);
			if (hit.contains(tap.x, tap.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || defaultMarker == null) {
			return;
		}
		Point at = new Point();
		for (Item item : items) {
			if (item != null) {
				mapView.getProjection().toPixels(item.getPoint(), at);
				canvas.save();
				canvas.translate(at.x, at.y);
				defaultMarker.draw(canvas);
				canvas.restore();
			}
		}
	}
}
