/*
 * A map overlay groups photo locations into pins and shows the photos of a tapped pin in a
 * Gallery. The constructor takes parallel lists, where index i of the geo point, latitude,
 * longitude and photo id lists describes one photo. getFitOverlay clusters them by a
 * zoom-dependent threshold into topScreenID (one representative index per pin) and overlayPinList
 * (the members of each pin); size, createItem, draw and the tap handlers all read these. A pin tap
 * stores its point, may animate the map to it and loads the group's paths from ImageAdapter; the
 * next non-shadow draw shows the gallery, and a tap elsewhere on the map empties and hides it.
 */
package com.ixneren.map;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.ixneren.R;
import com.ixneren.adapter.GalleryImageAdapter;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.init.Init;
import com.ixneren.widget.SDPhotoPreviewActivity;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.ItemizedOverlay;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.OverlayItem;

import java.util.ArrayList;

public class ThumbOverlaySD extends ItemizedOverlay {
	private static final String TAG = "ThumbOverLaySD";
	/**
	 * These are static so other classes can read the current gallery paths. Each constructor
	 * replaces them with new empty lists, and both follow the order of the gallery positions.
	 */
	public	static ArrayList<String> galleryThumbPath = null;
	public static ArrayList<String> galleryPhotoPath = null;
	private Gallery gallery = null;
	private ArrayList<GeoPoint> geoPointList = null;
	/**
	 * This is the overlay's item list: entry k is the index, into geoPointList, the coordinate
	 * lists and photoIDList, of the pin shown as item k.
	 */
	private ArrayList<Integer> topScreenID = null;
	private ArrayList<String> SDPhotoNameList  = null;
	private ArrayList<Double> SDPhotoLatList = null;
	private ArrayList<Double> SDPhotoLonList = null;
	private Context context = null;
	private Bitmap pinBitmap = null;
	private Bitmap pinSelectedBitmap = null;
	private int zoomLevel = 0;
	/**
	 * This is the half-width, in degrees, of the box around the map centre inside which draw
	 * paints pin bitmaps; it is set once from getFitInScreen.
	 */
	private Double inScrrenFitVal = 0.0d;
	private Point screenPoint = null;
	private OverlayItem overLayItem = null;
	private MapView mMapView = null;
	private String thumbPathHead = null;
	private String photoPathHead = null;
	private ArrayList<Integer> galleryPhotoIDList = null;
	private LayoutAnimationController animationControl = null;
	/**
	 * A pin tap sets this and the draw that shows the gallery clears it, so the adapter is rebuilt
	 * once per tap rather than on every frame.
	 */
	private boolean galleryShowable = false;
	/**
	 * This is the point of the last tapped pin. draw compares each pin with it to choose the
	 * selected bitmap, and a map tap resets it to null.
	 */
	private GeoPoint onTapPinGeoPoint = null;
	private ArrayList<Integer> overlapPinID = null;
	/**
	 * This runs parallel to topScreenID: entry k lists the photo indexes grouped under pin k,
	 * starting with the pin's own index.
	 */
	private ArrayList<ArrayList<Integer>> overlayPinList = null;
	/**
	 * This is a scratch list of indexes already grouped during getFitOverlay, and it is emptied
	 * when that method finishes.
	 */
	private ArrayList<Integer> tempOverlapPinID = null;
	private ArrayList<Integer> photoIDList = null;
	private Handler handlerAnimate = new Handler();
	private Handler handlerZoomIn = new Handler();
	private boolean stopAnimateRun = true;
	private int onTapPhotoID = 0;
	private ImageAdapter imageAdapter = null;
	private GeoPoint curGeoPoint = null;
	private GeoPoint tempGeoPoint = null;
	private double tempLat = 0.0d;
	private double tempLong = 0.0d;
	private boolean animateRun = false;
	private Cursor infoCursor;

	public ThumbOverlaySD(Drawable defaultMarker, Context con, MapView mv,
			Gallery photoGallery, int curZoomLevel, ArrayList<GeoPoint> GeoPointList,
			ArrayList<String> PhotoNameList, ArrayList<Double> SDPhotoLatList, ArrayList<Double> SDPhotoLonList,
			ArrayList<Integer> photoIDList) {
		super(defaultMarker);
		geoPointList = new ArrayList<GeoPoint>();
		topScreenID = new ArrayList<Integer>();
		SDPhotoNameList = new ArrayList<String>();
		this.SDPhotoLatList = new ArrayList<Double>();
		this.SDPhotoLonList = new ArrayList<Double>();
		screenPoint = new Point();
		galleryPhotoIDList = new ArrayList<Integer>();
		galleryThumbPath = new ArrayList<String>();
		galleryPhotoPath = new ArrayList<String>();
		overlayPinList = new ArrayList<ArrayList<Integer>>();
		tempOverlapPinID = new ArrayList<Integer>();
		this.photoIDList = new ArrayList<Integer>();
		context = con;
		zoomLevel = curZoomLevel;
		// These assignments store the caller's lists themselves, not copies, so clear() also
		// empties the caller's geo point list.
		this.geoPointList = GeoPointList;
		this.SDPhotoNameList = PhotoNameList;
		this.SDPhotoLatList = SDPhotoLatList;
		this.SDPhotoLonList = SDPhotoLonList;
		mMapView = mv;
		gallery = photoGallery;
		this.photoIDList = photoIDList;
		Resources sdRes = context.getResources();
		pinBitmap = BitmapFactory.decodeResource(sdRes, R.drawable.mycenter);
		pinSelectedBitmap = BitmapFactory.decodeResource(sdRes, R.drawable.mycenterselected);
		setGallery();
		getThumbPathHead();
		getPhotoPathHead();
		// Clustering must follow the list assignments because it reads them, and it ends with
		// populate().
		getFitOverlay(getFitShowTop(zoomLevel));
		inScrrenFitVal = getFitInScreen(zoomLevel);
		mMapView.getController().animateTo(mMapView.getMapCenter());
	}

	private void setGallery() {
		animationControl = getAnimationControl();
		// position indexes the static path lists and galleryPhotoIDList, which getGalleryPhoto
		// fills together; the preview also gets the photo id of the tapped pin.
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Log.e(TAG, "onItemClick() position ===== " + position);
				Log.e(TAG, "onItemClick() id ===== " + id);
				System.gc();
				Intent intent = new Intent();
				intent.setClass(context, SDPhotoPreviewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("photoPath", galleryPhotoPath
						.get(position));
				bundle.putString("photoThumbPath", galleryThumbPath
						.get(position));
				bundle.putInt("galleryPosition", position);
				bundle.putInt("galleryPhotoID",
						galleryPhotoIDList.get(position));
				bundle.putString("flag", "gallery");
				bundle.putInt("onTapPhotoID", onTapPhotoID);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		gallery.setAdapter(new GalleryImageAdapter(context, galleryThumbPath));
		gallery.setVisibility(View.INVISIBLE);
	}

	private LayoutAnimationController getAnimationControl(){
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		// Each child fades in over 750 ms, and the 0.1 delay starts each child 75 ms (0.1 of 750)
		// after the one before it.
		animation.setDuration(750);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.1f);
		return controller;
	}

	private void getThumbPathHead() {
		// This builds the thumbnail file prefix; with sdcardDir "/sdcard" it would be
		// "/sdcard/ixneren/capture/.thumb/thumb_".
		StringBuffer tempBuffer = new StringBuffer();
		tempBuffer.append(Init.sdcardDir);
		tempBuffer.append("/ixneren/capture/.thumb/");
		tempBuffer.append("thumb_");
		thumbPathHead = tempBuffer.toString();
		Log.e(TAG, "thumbPathHead === " + thumbPathHead);
	}

	private void getPhotoPathHead() {
		StringBuffer tempBuffer = new StringBuffer();
		tempBuffer.append(Init.sdcardDir);
		tempBuffer.append("/ixneren/capture/photo/");
		photoPathHead = tempBuffer.toString();
		Log.e(TAG, "photoPathHead === " + photoPathHead);
	}

	@Override
	protected OverlayItem createItem(int i) {
		// Item i is placed at the representative point of topScreenID entry i, so item indexes and
		// topScreenID positions match.
		overLayItem = new OverlayItem(
				geoPointList.get(topScreenID.get(i)), "",
				"");
		return overLayItem;
	}

	public int size() {
		return topScreenID.size();
	}

	/**
	 * handle the onTap event of a pin: move the map to the pin and load all
	 * the photos grouped under it, so they can be looked through by gallery
	 */
	@Override
	protected boolean onTap(int index) {
		// index is an item index, and topScreenID maps it to the photo index used by every
		// parallel list.
		onTapPinGeoPoint = geoPointList.get(topScreenID.get(index));
		onTapPhotoID = photoIDList.get(topScreenID.get(index));
		Log.e(TAG, "onTapPhotoID ====" + onTapPhotoID);
		Log.e(TAG, "onTap zoomLevel ===== " + zoomLevel);
		Log.e(TAG, "onTap Init.MaxZoomLevel ===== " + Init.MaxZoomLevel);
		// The map is animated only at or below Init.MaxZoomLevel, but the gallery is loaded either
		// way.
		if (zoomLevel <= Init.MaxZoomLevel) {
			animateRun = true;
			handlerAnimate.post(animateTask);
		}
		Log.e(TAG, "getGalleryPhoto is start <<<<< ");
		getGalleryPhoto(onTapPinGeoPoint);
		galleryShowable = true;
		return super.onTap(index);
	}

	/**
	 * handle the onTap event when a ontap event occur by clicking at screen ,that
	 * can make the gallery disappear
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// The gallery is emptied and hidden only when it holds thumbnails, but the selected point
		// is cleared on every tap so no pin stays highlighted.
		if (galleryThumbPath.size() > 0) {
			galleryPhotoIDList.clear();
			galleryThumbPath.clear();
			galleryPhotoPath.clear();
			gallery.setAdapter(new GalleryImageAdapter(context, galleryThumbPath));
			gallery.setVisibility(View.INVISIBLE);
		}
		onTapPinGeoPoint = null;
		return super.onTap(p, mapView);
	}

	public void clear() {
		geoPointList.clear();
		topScreenID.clear();
		// The focused index is reset before populate because the item count drops to zero.
		setLastFocusedIndex(-1);
		populate();
	}

	/**
	 * Grouping is greedy: each index not yet grouped becomes a pin and takes every later index
	 * whose latitude and longitude both differ from it by less than fitTop. For example, with
	 * fitTop 0.01 and points (30.000,120.000), (30.005,120.004) and (30.100,120.200), index 0
	 * takes 1, index 1 is skipped and index 2 stands alone. That gives topScreenID [0, 2] and
	 * overlayPinList [[0, 1], [2]].
	 */
	private void getFitOverlay(Double fitTop) {
		Log.e(TAG, "getFitOverlay is stsrt <<<< ");
		topScreenID.clear();
		overlayPinList.clear();
		int count = geoPointList.size();
		for (int i = 0; i < count; i++) {
			if (tempOverlapPinID.contains(i) == false) {
				overlapPinID = new ArrayList<Integer>();
				overlapPinID.add(i);
				topScreenID.add(i);
				for (int ii = i + 1; ii < count; ii++) {
					if (Math.abs(SDPhotoLatList.get(i).doubleValue()
							- SDPhotoLatList.get(ii).doubleValue()) < fitTop
							&& Math.abs(SDPhotoLonList.get(i).doubleValue()
									- SDPhotoLonList.get(ii).doubleValue()) < fitTop) {
						overlapPinID.add(ii);
					}
				}
				tempOverlapPinID.addAll(overlapPinID);
				overlayPinList.add(overlapPinID);
			}
		}
		tempOverlapPinID.clear();
		Log.e(TAG, "overlayPinList.tostring() ===== " +  overlayPinList.toString());
		Log.e(TAG,"topScreenID.tostring ===== " +  topScreenID.toString());
		// populate rebuilds the items through size and createItem from the new topScreenID.
		populate();
	}

	public void draw(Canvas canvas, MapView mapView,
			boolean shadow) {
		// The shadow pass only records the map centre; the non-shadow pass draws the markers and
		// then the pin bitmaps around the centre last recorded.
		if (shadow == false) {
			super.draw(canvas, mapView, shadow);
			int count = topScreenID.size();
			Log.e(TAG,"draw count ==== " + count );
			for (int i = 0; i < count; i++) {
				// A pin bitmap is painted only if both its coordinates lie within inScrrenFitVal
				// of the centre, so a value of 0.0 paints none. The top-left corner of the bitmap
				// sits at the pin's screen point.
				if (Math.abs(lat - SDPhotoLatList.get(topScreenID.get(i)).doubleValue()) < inScrrenFitVal
						&& Math.abs(lon - SDPhotoLonList.get(topScreenID.get(i)).doubleValue()) < inScrrenFitVal) {
					curGeoPoint = geoPointList.get(topScreenID.get(i));
					mapView.getProjection().toPixels(curGeoPoint, screenPoint);
					if (curGeoPoint.equals(onTapPinGeoPoint)) {
						canvas.drawBitmap(pinSelectedBitmap, screenPoint.x,
								screenPoint.y, null);
					} else {
						canvas.drawBitmap(pinBitmap, screenPoint.x,
								screenPoint.y, null);
					}

				} else {
					Log.e(TAG, "inScrrenFitVal  ===  " + inScrrenFitVal);
					Log.e(TAG,"Math.abs(lat - SDPhotoLatList.get(topScreenID.get(i)))  ===  " 
							+Math.abs(lat - SDPhotoLatList.get(topScreenID.get(i)).doubleValue()));
					Log.e(TAG, "inScrrenFitVal  ===  " + inScrrenFitVal);
					Log.e(TAG,"Math.abs(lon - SDPhotoLonList.get(topScreenID.get(i)))  ===  " 
							+Math.abs(lon - SDPhotoLonList.get(topScreenID.get(i)).doubleValue()));
					Log.e(TAG, "zoomLevel === " + zoomLevel );
				}
			}
			if (galleryThumbPath.size() > 0 && galleryShowable) {
				Log.e(TAG, "draw galleryThumbPath <<<<<<<" + galleryThumbPath.toString());
				gallery.setAdapter(new GalleryImageAdapter(context, galleryThumbPath));
				gallery.setLayoutAnimation(animationControl);
				gallery.setVisibility(View.VISIBLE);
				galleryShowable = false;
			}
		} else {
			tempGeoPoint = mapView.getMapCenter();
			// This converts microdegrees to degrees; for example, 39900000 becomes 39.9.
			lat = (double) tempGeoPoint.getLatitudeE6() / 1000000;
			lon = (double) tempGeoPoint.getLongitudeE6() / 1000000;
		}

	}

	/**
	 * These hold the map centre in degrees from the latest shadow pass and are read by the
	 * non-shadow pass.
	 */
	private double lat = 0.0d;
	private double lon = 0.0d;
	/**
	 * The task posts itself again before it clears animateRun, so the reposted run finds the flag
	 * false and does nothing; one tap yields one animateTo.
	 */
	private Runnable animateTask = new Runnable() {
		public void run() {
			if (animateRun) {
				handlerAnimate.post(this);
				mMapView.getController().animateTo(onTapPinGeoPoint);
				animateRun = false;
				stopAnimateRun = false;
			}
		}
	};

	/**
	 * get all the photo that have the same geoPoint with the ontap Pin
	 *
	 * @param ontapGP
	 *            ;the Geopoint of ontap pin
	 */
	private void getGalleryPhoto(GeoPoint ontapGP) {
		galleryPhotoIDList.clear();
		galleryThumbPath.clear();
		galleryPhotoPath.clear();
		int count = topScreenID.size();
		int ontapIndex = -1;
		// The loop finds the pin whose representative point equals the tapped point, taking the
		// last match if several share it; with no match the gallery lists stay empty.
		for (int i = 0; i < count; i++) {
			if (ontapGP.equals(geoPointList.get(topScreenID.get(i)))) {
				ontapIndex = i;
			}
		}
		if (ontapIndex == -1) {
		} else {
			int count2 = overlayPinList.get(ontapIndex).size();
			if (count2 > 0) {
				// The adapter is created once, reopened on each call and closed after the loop.
				if (imageAdapter == null) {
					imageAdapter = new ImageAdapter(context);
				}
				imageAdapter.open();
			}
			for (int i = 0; i < count2; i++) {
				// The photo id of each group member selects rows, and columns 5 and 8 of every row
				// become the thumbnail and full photo paths; the member's photo index itself goes
				// into galleryPhotoIDList.
				infoCursor = imageAdapter.getPhotoInfo1(photoIDList.get(overlayPinList.get(ontapIndex).get(i)));
				galleryPhotoIDList.add(overlayPinList.get(ontapIndex).get(i));
				while (infoCursor.moveToNext()) {
					galleryThumbPath.add(infoCursor.getString(5));
					galleryPhotoPath.add(infoCursor.getString(8));
				}
				infoCursor.close();
			}
			if (imageAdapter != null) {
				imageAdapter.close();
			}
		}
	}

	/**
	 * root zoomLevel to get a fit InScreenRange val
	 *
	 * @param zoomLevel
	 * @return fitInScreenVal;
	 */
	private double getFitInScreen(int zoomLevel) {
		double outScreen = 0.0d;
		// Zoom levels 1 to 19 map to Init.outScreen1 through outScreen19, and any other level
		// leaves 0.0.
		switch (zoomLevel) {
		case 1:
			outScreen = Init.outScreen1;
			break;
		case 2:
			outScreen = Init.outScreen2;
			break;
		case 3:
			outScreen = Init.outScreen3;
			break;
		case 4:
			outScreen = Init.outScreen4;
			break;
		case 5:
			outScreen = Init.outScreen5;
			break;
		case 6:
			outScreen = Init.outScreen6;
			break;
		case 7:
			outScreen = Init.outScreen7;
			break;
		case 8:
			outScreen = Init.outScreen8;
			break;
		case 9:
			outScreen = Init.outScreen9;
			break;
		case 10:
			outScreen = Init.outScreen10;
			break;
		case 11:
			outScreen = Init.outScreen11;
			break;
		case 12:
			outScreen = Init.outScreen12;
			break;
		case 13:
			outScreen = Init.outScreen13;
			break;
		case 14:
			outScreen = Init.outScreen14;
			break;
		case 15:
			outScreen = Init.outScreen15;
			break;
		case 16:
			outScreen = Init.outScreen16;
			break;
		case 17:
			outScreen = Init.outScreen17;
			break;
		case 18:
			outScreen = Init.outScreen18;
			break;
		case 19:
			outScreen = Init.outScreen19;
			break;

		}
		return outScreen;
	}

	private double getFitShowTop(int zoomLelvel) {
		Log.e(TAG, "getFitShowTop() zoom ===== " + zoomLelvel);
		double showTop = 0.0d;
		// Levels 2 and 3 both use topScreen3, levels 4 and 5 use topScreen5, and levels 6 and 7
		// use topScreen7. Levels outside 1 to 19 return 0.0, and with that value no two photos are
		// grouped, so each photo gets its own pin.
		switch (zoomLelvel) {
		case 1:
			showTop = Init.topScreen1;
			break;
		case 2:
			showTop = Init.topScreen3;
			break;
		case 3:
			showTop = Init.topScreen3;
			break;
		case 4:
			showTop = Init.topScreen5;
			break;
		case 5:
			showTop = Init.topScreen5;
			break;
		case 6:
			showTop = Init.topScreen7;
			break;
		case 7:
			showTop = Init.topScreen7;
			break;
		case 8:
			showTop = Init.topScreen8;
			break;
		case 9:
			showTop = Init.topScreen9;
			break;
		case 10:
			showTop = Init.topScreen10;
			break;
		case 11:
			showTop = Init.topScreen11;
			break;
		case 12:
			showTop = Init.topScreen12;
			break;
		case 13:
			showTop = Init.topScreen13;
			break;
		case 14:
			showTop = Init.topScreen14;
			break;
		case 15:
			showTop = Init.topScreen15;
			break;
		case 16:
			showTop = Init.topScreen16;
			break;
		case 17:
			showTop = Init.topScreen17;
			break;
		case 18:
			showTop = Init.topScreen18;
			break;
		case 19:
			showTop = Init.topScreen19;
			break;
		default:
			break;
		}
		return showTop;
	}
}
