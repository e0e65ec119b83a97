/*
 * Keeps its items in a list that ItemizedOverlay reads through size() and createItem(i), and
 * follows every change to that list with populate().
 */
package com.ixneren.map;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mapabc.mapapi.ItemizedOverlay;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.OverlayItem;

/**
 * Shows the "my location" marker. After clear() it holds no item and draws nothing, though it
 * stays in the map's overlay list.
 */
public class MarkerOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public MarkerOverlay(Drawable defaultMarker, Context context, MapView mapView) {
		super(defaultMarker);
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate() makes the base class read size() and createItem again; without it the new
		// item would not be drawn.
		populate();
	}

	public void clear() {
		mOverlays.clear();
		// Drops the focus index so it cannot point past the emptied list.
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
