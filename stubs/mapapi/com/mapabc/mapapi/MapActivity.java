/*
 * Stand-in for the vendor map SDK com.mapabc.mapapi: the Activity base class of a map screen.
 */
package com.mapabc.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
