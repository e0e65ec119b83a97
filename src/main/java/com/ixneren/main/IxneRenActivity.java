/*
 * Runs the main map screen, which shows photo thumbnails from the local photo table (layers 0 and
 * 2) or from the server (layers 1 and 3), along with a location marker and zoom, camera and
 * track-recording controls. The local layer flows from LoadSDDataThread through getDataFromSD,
 * which fills five parallel lists, to showSDThumbHandler on the UI thread, which wraps those lists
 * in a ThumbOverlaySD. The lists and the photo adapter are shared between threads under the
 * activity's own lock. Each layer build clears the map's overlay list and adds its single overlay,
 * so any marker must be added after that build.
 */
package com.ixneren.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Editable;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.http.GetRelationPhoto;
import com.ixneren.http.UploadIdea;
import com.ixneren.http.UploadPhoto;
import com.ixneren.init.Init;
import com.ixneren.map.MarkerOverlay;
import com.ixneren.map.MyTrack;
import com.ixneren.map.ThumbOverlaySD;
import com.ixneren.map.ThumbOverlayServer;
import com.ixneren.map.TrackOverlay;
import com.ixneren.signin.AccountActivity;
import com.ixneren.signin.SigninActivity;
import com.ixneren.widget.CameraControlActivity;
import com.ixneren.widget.CameraDialogActivity;
import com.ixneren.widget.NewTrackActivity;
import com.ixneren.widget.PhotoManagerTabActivity;
import com.ixneren.widget.SDPhotoInfoMainActivity;
import com.ixneren.widget.WifiGPRSSettingActivity;
import com.ixneren.xmlparser.searchxmlparser.PhotoData;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.MapActivity;
import com.mapabc.mapapi.MapController;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.Overlay;
import com.mapabc.mapapi.OverlayItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class IxneRenActivity extends MapActivity implements View.OnClickListener {

	private static final String TAG = "IxneRenActivity";

	/**
	 * Static so that the static setRoute can reach the map; it is assigned in onCreate, so
	 * setRoute works only after an onCreate has run.
	 */
	public static MapView mapView = null;
	/**
	 * True while a track is being recorded. When it is set, onCreate draws the start marker and
	 * the options menu offers track end in place of start and idea. The end item clears it, and
	 * because it is static it outlives this activity.
	 */
	public static boolean drawTrackStart = false;
	public static boolean myLoactionValid = false;
	/**
	 * Set by getWifiGprsSetting to GPRS or WIFI for mobile and Wi-Fi networks; it keeps its old
	 * value for other network types and when no network is up.
	 */
	public static String networkState = null;

	/**
	 * Created on first use and opened and closed around each read of the photo table, both in
	 * getDataFromSD and in the SD search.
	 */
	private ImageAdapter imageAdapter;

	public List<File> listOfFile = new ArrayList<File>();

	private MapController mapController = null;
	private Resources resources = null;
	/**
	 * The list returned by mapView.getOverlays(), taken once in onCreate. Showing any layer clears
	 * it and adds one overlay, so the location and track markers go with it.
	 */
	private List<Overlay> listOfOverlays = null;

	/**
	 * Parallel lists: index i of geoList, SDPhotoNameList, SDPhotoLatList, SDPhotoLonList and
	 * SDPhotoIDList describes the same photo, so they are cleared and appended together. The load
	 * thread and the UI thread share them under the activity's lock.
	 */
	private ArrayList<GeoPoint> geoList = null;
	private ArrayList<String> SDPhotoNameList = null;
	private ArrayList<Double> SDPhotoLatList = null;
	private ArrayList<Double> SDPhotoLonList = null;
	private ArrayList<Integer> SDPhotoIDList = null;

	/**
	 * The current-location marker. addMyMarker replaces it, and touching the location button or
	 * the camera clears it and drops the reference.
	 */
	private MarkerOverlay markerOverlay = null;
	/**
	 * Non-null once an SD overlay has been built, until hideSDPin removes it.
	 */
	private ThumbOverlaySD thumbOverlaySD = null;
	/**
	 * Last server overlay built. hideServerPin checks it before stopping updates, and onResume
	 * checks it before restarting them on layer 1.
	 */
	private ThumbOverlayServer thumbOverlayServer = null;

	/**
	 * Thumbnail strip handed to both kinds of overlay; it is hidden whenever a layer is removed or
	 * the map re-centres on the user.
	 */
	public Gallery gallery = null;
	protected static final int GUI_STOP_NOTIFIER = 0x108;
	protected static final int GUI_THREADING_NOTIFIER = 0x109;

	/**
	 * Shown while server thumbnails download; while it is visible, Back stops the download instead
	 * of offering to quit.
	 */
	public ProgressBar downGalleryProgress = null;

	/**
	 * Each control is a pair of images, a normal one and a pressed one, and the touch listeners
	 * swap their visibility. For the location pair, the pressed image staying visible also records
	 * that the marker is on.
	 */
	private ImageView layerView = null;
	private ImageView layerOnClickView = null;
	ImageView zoomOutView = null;
	private ImageView zoomOutOnClick = null;
	private ImageView zoomInView = null;
	private ImageView zoomInOnClick = null;
	private ImageView mylocationView = null;
	private ImageView mylocationOnClick = null;
	private ImageView cameraView = null;
	private ImageView cameraOnClick = null;

	private boolean run = true;
	/**
	 * Shown while the track-start thread looks up the address; that thread dismisses it and sets
	 * the field back to null.
	 */
	private ProgressDialog addressDialog = null;
	/**
	 * Shown only for reloads started by the user or onResume; the load thread and getDataFromSD
	 * dismiss it when the read is done.
	 */
	private ProgressDialog loadSDDataDialog = null;
	// 当前图层显示 0--手机图层，1--服务器优图图层，2--手机搜索图层，3--服务器搜索图层
	private int showPhotoLayer = 1;
	/**
	 * Zoom passed to each thumbnail overlay. It is read from the map only when an SD overlay is
	 * built, so a server overlay gets the value from the last SD build, or the start value.
	 */
	private int zoomLevel = Init.ZoomLevel;

	/**
	 * Cleared by hideServerPin when a server overlay exists.
	 */
	private List<PhotoData> searchPhotoXMLList = null;
	private Toast toastDownloading = null;
	/**
	 * Layer names in layer-number order, so the index chosen in the layer picker is the value
	 * stored in showPhotoLayer.
	 */
	private final String[] mapLayer = new String[4];

	/**
	 * Scratch files for the row being checked on the first pass of getDataFromSD; afterwards they
	 * hold the last row's paths.
	 */
	private File photoPathFile = null;
	private File photoThumbPathFile = null;
	private File photoMiniThumbPathFile = null;
	private File photoPreviewPathFile = null;
	private int photoID = -1;
	/**
	 * False until the first getDataFromSD pass has checked every row's files and pruned both the
	 * table and the download folder. Later passes trust the table and skip the file checks.
	 */
	private boolean sycData = false;

	/**
	 * Root and first-level folders on external storage, created in onCreate before their
	 * subfolders.
	 */
	private File photoParentPath = null;
	private File fileDownFolder = null;
	private File captureFolder = null;

	private List<Overlay> mapOverlays = null;
	/**
	 * Set when the camera or the photo manager is opened. onResume reloads the local layer once
	 * when layer 0 is shown, then clears the flag.
	 */
	private boolean sdThumbDataRefresh = false;
	/**
	 * Last layer picker shown. Both search dialogs dismiss it on OK, so they rely on the picker
	 * having been built first, as every call in this class does.
	 */
	private AlertDialog layerDialog = null;
	private UploadIdea uploadIdea = null;

	/**
	 * Server-layer filters, passed to ThumbOverlayServer unchanged. The base server layer resets
	 * all four before building: author, album and date to null, and type to 6.
	 */
	private String searchServerAuthor = null;
	// 照片类型
	private int searchServerType = 6;
	private String searchServerAlbum = null;
	private String searchServerTakeDate = null;
	/**
	 * Turned on by the first full pass. An empty photo table therefore brings up the no-photo
	 * notice only on later reloads, never on the start-up read.
	 */
	private boolean isShowNoPhotoDataDialog = false;

	/**
	 * Menu item IDs used as labels in onOptionsItemSelected; they only need to be distinct.
	 */
	private static final int MENU_ITEM_PHOTO_MANAGER = 4;
	private static final int MENU_ITEM_USER_MANAGER = 9;
	private static final int MENU_ITEM_SETTING_SYS = 10;
	private static final int MENU_ITEM_IDEA = 11;
	private static final int MENU_ITEM_TRACK_START = 12;
	private static final int MENU_ITEM_TRACK_END = 13;

	/**
	 * Builds the map and its controls, creates the storage folders, shows the server layer and
	 * starts a background read of the photo table. That read does not change the map here, since
	 * showSDThumbHandler adds its overlay only on layers 0 and 2. It still runs the first-pass
	 * pruning of absent photos.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; the framework rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		geoList = new ArrayList<GeoPoint>();
		SDPhotoNameList = new ArrayList<String>();
		SDPhotoLatList = new ArrayList<Double>();
		SDPhotoLonList = new ArrayList<Double>();
		SDPhotoIDList = new ArrayList<Integer>();
		searchPhotoXMLList = new ArrayList<PhotoData>();

		mapLayer[0] = getString(R.string.menu_SD_photo);
		mapLayer[1] = getString(R.string.menu_server_photo);
		mapLayer[2] = getString(R.string.menu_SD_photo_search);
		mapLayer[3] = getString(R.string.menu_server_photo_search);

		resources = this.getResources();

		gallery = (Gallery) findViewById(R.id.gallery);
		downGalleryProgress = (ProgressBar) findViewById(R.id.down_gallery_progress);

		mapView = (MapView) findViewById(R.id.mapView);
		listOfOverlays = mapView.getOverlays();
		mapView.setTraffic(false);
		mapView.setSatellite(false);
		mapView.setStreetView(false);

		mapController = mapView.getController();
		// Start zoom; the zoom buttons later step past levels 2, 4 and 6.
		mapController.setZoom(Init.ZoomLevel);

		layerView = (ImageView) findViewById(R.id.layer_control);
		layerOnClickView = (ImageView) findViewById(R.id.layer_onclick_control);
		layerView.setVisibility(View.VISIBLE);
		layerView.setOnTouchListener(layerListener);

		zoomOutView = (ImageView) findViewById(R.id.zoom_reduce_control);
		zoomOutOnClick = (ImageView) findViewById(R.id.zoom_reduce_onclick_control);
		zoomInView = (ImageView) findViewById(R.id.zoom_add_control);
		zoomInOnClick = (ImageView) findViewById(R.id.zoom_add_onclick_control);
		zoomOutView.setVisibility(View.VISIBLE);
		zoomInView.setVisibility(View.VISIBLE);
		zoomOutView.setOnTouchListener(zoomOutListener);
		zoomInView.setOnTouchListener(zoomInListener);

		mylocationView = (ImageView) findViewById(R.id.mylocation_control);
		mylocationOnClick = (ImageView) findViewById(R.id.mylocation_onclick_control);
		mylocationView.setVisibility(View.VISIBLE);
		mylocationView.setOnTouchListener(mylocationListener);
		// Both location images share one listener, so touching the pressed image turns the marker
		// off.
		mylocationOnClick.setOnTouchListener(mylocationListener);

		cameraView = (ImageView) findViewById(R.id.camera_control);
		cameraOnClick = (ImageView) findViewById(R.id.camera_onclick_control);
		cameraView.setVisibility(View.VISIBLE);
		cameraView.setOnTouchListener(cameraListener);

		Log.e(TAG, "getGpsSetting() ===== " + getGpsSetting());
		// A disabled GPS provider only brings a notice; without a position, takePhoto warns again
		// later.
		if (!getGpsSetting()) {
			Toast.makeText(this, getString(R.string.mytrack_gps_is_disable),
					Toast.LENGTH_SHORT).show();
		}

		// mkdir creates one level only, so each parent must exist before its children. Keep this
		// order: ixneren, then capture and download, then their subfolders.
		photoParentPath = new File(Init.sdcardDir + "/ixneren/");
		if (!photoParentPath.exists()) {
			photoParentPath.mkdir();
		}
		captureFolder = new File(Init.sdcardDir + "/ixneren/capture/");
		if (!captureFolder.exists()) {
			captureFolder.mkdir();
		}
		fileDownFolder = new File(Init.sdcardDir + "/ixneren/download/");
		if (!fileDownFolder.exists()) {
			fileDownFolder.mkdir();
		}

		File dirFile = new File(Init.sdcardDir + "/ixneren/capture/photo/");
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		dirFile = new File(Init.sdcardDir + "/ixneren/capture/.thumb/");
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		dirFile = new File(Init.sdcardDir + "/ixneren/capture/.minithumb/");
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		dirFile = new File(Init.sdcardDir + "/ixneren/capture/.preview");
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		dirFile = new File(Init.sdcardDir + "/ixneren/download/.thumb/");
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		dirFile = new File(Init.sdcardDir + "/ixneren/download/.minithumb/");
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		dirFile = new File(Init.sdcardDir + "/ixneren/download/.preview/");
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		dirFile = new File(Init.sdcardDir + "/ixneren/download/photo/");
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		// showPhotoLayer starts at 1, so create always builds the server layer. When no network is
		// up, WifiGPRSSettingActivity is constructed first.
		if (showPhotoLayer == 1) {
			if (!getWifiGprsSetting()) {
				new WifiGPRSSettingActivity(this, "");
			}
			searchServerAuthor = null;
			searchServerType = 6;
			searchServerAlbum = null;
			searchServerTakeDate = null;
			showServerThumbOverlay();

		}
		// While a track is being recorded, the map starts with only the start marker and is
		// centred on the current point. This runs after the server layer is added, which clears
		// the overlays.
		if (drawTrackStart) {
			resetOverlay();
			setStartPoint();
			IxneRenActivity.mapView.invalidate();
			mapController.animateTo(MyTrack.currentGeoPoint);
		}

		Log.e(TAG, "start listOfOverlays.size() ====== " + listOfOverlays.size());
		Log.e(TAG, "start MyTrack.currentGeoPoint<<<<<<<<<<<<<"+ MyTrack.currentGeoPoint);
		// The read runs off the UI thread and fills the SD lists for later layer switches, even
		// while the server layer is shown.
		Thread loadSDDataThread = new LoadSDDataThread();
		loadSDDataThread.start();
		}

	// 渐显的布局动画
	private LayoutAnimationController getAnimationControl() {
		// Each child fades from transparent to opaque over 750 ms. A delay of 0.1 starts each
		// child 75 ms (0.1 × 750) after the one before it.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(750);
		set.addAnimation(animation);

		return new LayoutAnimationController(set, 0.1f);
	}

	/**
	 * Called before each reload and search, so that LoadSDDataThread finds geoList empty and
	 * getDataFromSD reads the table again.
	 */
	private synchronized void hideSDPin() {
		Log.e(TAG, "hidePin 000 <<<<<<<<");
		gallery.setVisibility(View.INVISIBLE);

		// The overlays are cleared only when an SD overlay exists. Then every overlay on the map
		// goes, including the location marker and any server overlay. The photo lists are always
		// emptied, as the start load fills them on the server layer too. This waits for a
		// running load, which holds the same lock.
		if (thumbOverlaySD != null) {
			listOfOverlays.clear();
			thumbOverlaySD.clear();
			thumbOverlaySD = null;
			mapView.invalidate();
		}
		geoList.clear();
		SDPhotoNameList.clear();
		SDPhotoLatList.clear();
		SDPhotoLonList.clear();
		SDPhotoIDList.clear();
	}

	/**
	 * Stops updates through the static overlayChangeIsRun flag, which every ThumbOverlayServer
	 * shares. The overlay itself stays in the map list until the next layer build clears it.
	 */
	private void hideServerPin() {
		Log.e(TAG, "hidePin 111 <<<<<<<<");
		gallery.setVisibility(View.INVISIBLE);
		downGalleryProgress.setVisibility(View.INVISIBLE);
		if (thumbOverlayServer != null) {
			ThumbOverlayServer.overlayChangeIsRun = false;
			searchPhotoXMLList.clear();
		}
	}

	// 显示服务器照片的搜索对话框
	private void searchServerPhoto() {
		// Builds the server search dialog; OK copies its fields into the searchServer filters and
		// rebuilds the server overlay. The type spinner writes searchServerType as soon as an item
		// is picked, so the change stays even if the dialog is cancelled.
		Log.e(TAG, "searchServerPhoto <<<<<<<<<<<<< ");
		View photoInfoView = LayoutInflater.from(this).inflate(
				R.layout.alert_dialog_search_server_photo_layer, null);

		ArrayAdapter<String> adapterPhotoType = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				Init.searchPhotoTypeAll);
		ArrayAdapter<String> adapterPhotoState = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				Init.searchPhotoStateAll);
		searchEditAuthor = (EditText) photoInfoView
				.findViewById(R.id.search_server_author_edit);
		searchEditAlbum = (EditText) photoInfoView
				.findViewById(R.id.search_server_albumname_edit);
		searchEditTakeDate = (EditText) photoInfoView
				.findViewById(R.id.search_server_takedate_edit);
		// An input type of zero keeps the soft keyboard from opening. The accepted characters
		// limit hardware typing to digits and dots, and the centre key opens the date picker.
		searchEditTakeDate.setKeyListener(new NumberKeyListener() {

			@Override
			public boolean onKeyDown(View view, Editable content, int keyCode,
					KeyEvent event) {
				// 监听‘转到’键，即确定键
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					Log.e(TAG, "onKeyDown<<<<<<");
					final Calendar c = Calendar.getInstance();
					// The picker starts on today; Calendar.MONTH is zero-based, as
					// DatePickerDialog expects.
					iYear = c.get(Calendar.YEAR);
					iMonth = c.get(Calendar.MONTH);
					iDay = c.get(Calendar.DAY_OF_MONTH);
					// 显示DatePickerDialog组件
					showDialog(0);
				}
				Log.e(TAG, "keycode === " + keyCode);
				return super.onKeyDown(view, content, keyCode, event);
			}

			@Override
			public int getInputType() {
				return 0;
			}

			@Override
			protected char[] getAcceptedChars() {
				return new char[] { '1', '2', '3', '4', '5', '6', '7', '8',
						'9', '0', '.' };
			}

		});
		searchEditTakeDate
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View arg0, boolean isFocused) {
						if (isFocused) {
							Log.e(TAG, "isFocused==true <<<<");
							// Hide the softkeyboard
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									searchEditTakeDate.getWindowToken(), 0);
						}
					}
				});
		// Every touch event, not only a tap, sets today and calls showDialog(0). Returning false
		// lets the field still take focus, and the focus listener then hides the keyboard.
		searchEditTakeDate.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final Calendar c = Calendar.getInstance();
				iYear = c.get(Calendar.YEAR);
				iMonth = c.get(Calendar.MONTH);
				iDay = c.get(Calendar.DAY_OF_MONTH);
				// 显示DatePickerDialog组件
				showDialog(0);
				return false;
			}

		});
		AlertDialog searchServerDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.zujiactivity_menu_search_leyer_title)
				.setView(photoInfoView)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Emptying the SD lists here means a later switch to layer 0 reads
								// the table again rather than reusing old results.
								hideSDPin();
								layerDialog.dismiss();
								searchServerAuthor = searchEditAuthor.getText()
										.toString().trim();
								searchServerAlbum = searchEditAlbum.getText()
										.toString().trim();
								// 年 and 月 become hyphens and 日 is dropped, so the picker's
								// Y年MM月DD日 becomes Y-MM-DD; typed digits and dots pass through
								// unchanged.
								searchServerTakeDate = searchEditTakeDate
										.getText().toString()
										.replace("年", "-").replace("月", "-")
										.replace("日", "").trim();
								Log.e(TAG, "search searchServerAuthor ==== "
										+ searchServerAuthor);
								Log.e(TAG, "search searchServerAlbum ==== "
										+ searchServerAlbum);
								Log
										.e(TAG,
												"search searchServerTakeDate ==== "
														+ searchServerTakeDate);
								Log.e(TAG, "search searchServerType ==== "
										+ searchServerType);
								showServerThumbOverlay();
							}
						})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
		searchServerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				return false;
			}
		});
		// BUTTON1 and BUTTON2 are the positive and negative buttons, and getButton returns them
		// only after show(), which the builder chain has already called.
		Button tempButton0 = searchServerDialog.getButton(DialogInterface.BUTTON1);
		Button tempButton1 = searchServerDialog.getButton(DialogInterface.BUTTON2);
		tempButton0.setTextSize(Init.buttonTextSize);
		tempButton1.setTextSize(Init.buttonTextSize);

		// The spinner is found through the dialog after show() and starts on the stored type, so a
		// type picked earlier carries over to the next search.
		Spinner photoTypeSpinner = (Spinner) searchServerDialog
				.findViewById(R.id.search_server_type_edit);
		adapterPhotoType
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		photoTypeSpinner.setAdapter(adapterPhotoType);
		photoTypeSpinner.setSelection(searchServerType);
		photoTypeSpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						searchServerType = position;
						Log.e(TAG, "searchServerType ===== " + searchServerType);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});
	}

	// 显示搜索对话框
	private void searchSDPhoto() {
		// Uses the same take-date handling as the server search, but OK queries the local photo
		// table by author, type, upload state, album and date, and fills the SD lists with the
		// matches. The type and state spinners write searchSDType and searchPhotoState at once and
		// keep them between searches.
		View photoInfoView = LayoutInflater.from(this).inflate(
				R.layout.alert_dialog_search_sd_photo_layer, null);

		ArrayAdapter<String> adapterPhotoType = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, Init.searchPhotoTypeAll);
		ArrayAdapter<String> adapterPhotoState = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				Init.searchPhotoStateAll);
		searchEditAuthor = (EditText) photoInfoView
				.findViewById(R.id.search_sd_author_edit);
		searchEditAlbum = (EditText) photoInfoView
				.findViewById(R.id.search_sd_albumname_edit);
		searchEditTakeDate = (EditText) photoInfoView
				.findViewById(R.id.search_sd_takedate_edit);
		searchEditTakeDate.setKeyListener(new NumberKeyListener() {

			@Override
			public boolean onKeyDown(View view, Editable content, int keyCode,
					KeyEvent event) {
				// 监听‘转到’键，即确定键
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					Log.e(TAG, "onKeyDown<<<<<<");
					final Calendar c = Calendar.getInstance();
					iYear = c.get(Calendar.YEAR);
					iMonth = c.get(Calendar.MONTH);
					iDay = c.get(Calendar.DAY_OF_MONTH);
					// 显示DatePickerDialog组件
					showDialog(0);
				}
				Log.e(TAG, "keycode === " + keyCode);
				return super.onKeyDown(view, content, keyCode, event);
			}

			@Override
			public int getInputType() {
				return 0;
			}

			@Override
			protected char[] getAcceptedChars() {
				return new char[] { '1', '2', '3', '4', '5', '6', '7', '8',
						'9', '0', '.' };
			}

		});
		searchEditTakeDate
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View arg0, boolean isFocused) {
						if (isFocused) {
							Log.e(TAG, "isFocused==true <<<<");
							// Hide the softkeyboard
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									searchEditTakeDate.getWindowToken(), 0);
						}
					}
				});
		searchEditTakeDate.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final Calendar c = Calendar.getInstance();
				iYear = c.get(Calendar.YEAR);
				iMonth = c.get(Calendar.MONTH);
				iDay = c.get(Calendar.DAY_OF_MONTH);
				// 显示DatePickerDialog组件
				showDialog(0);

				return false;
			}

		});

		AlertDialog searchSDDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.zujiactivity_menu_search_leyer_title)
				.setView(photoInfoView)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Log.e(TAG, "search edittextAuthor ==== "
										+ searchEditAuthor.getText());
								Log.e(TAG, "search edittextAlbum ==== "
										+ searchEditAlbum.getText());
								Log.e(TAG, "search edittextdate ==== "
										+ searchEditTakeDate.getText());
								Log.e(TAG, "search photoType ==== "
										+ searchSDType);
								Log.e(TAG, "search searchPhotoState ==== "
										+ searchPhotoState);
								// A load holds the screen's lock while it fills the lists and uses
								// the adapter: the search waits for it, and a load started below
								// waits for the search.
								synchronized (IxneRenActivity.this) {
									hideSDPin();
									layerDialog.dismiss();
									searchSDAuthor = searchEditAuthor.getText()
											.toString().trim();
									searchSDAlbum = searchEditAlbum.getText()
											.toString().trim();
									searchSDTakeDate = searchEditTakeDate.getText()
											.toString();

									if (imageAdapter == null) {
										imageAdapter = new ImageAdapter(
												IxneRenActivity.this);
									}
									imageAdapter.open();
									Cursor SearchSDPhotoCursor = imageAdapter
											.getSearchPhoto(searchSDAuthor,
													searchSDType,
													searchPhotoState,
													searchSDAlbum,
													searchSDTakeDate.replace("年",
															"-").replace("月", "-")
															.replace("日", "")
															.trim());
									Log
											.e(
													TAG,
													"Search SDPhotoCursor.getCount() === "
															+ SearchSDPhotoCursor
																	.getCount());
									// hideSDPin emptied the lists above, so they now hold only the
									// search results. With no match, the layer falls back from a
									// search layer to its base layer (2 to 0, reloaded; 3 to 1) and a
									// notice is shown.
									if (SearchSDPhotoCursor.getCount() != 0) {
										while (SearchSDPhotoCursor.moveToNext()) {
											// Column 3 is read as latitude and column 2 as
											// longitude, in the same order getDataFromSD uses.
											// Degrees are scaled by one million and truncated, so
											// 39.1234567 becomes 39123456.
											Double lat = SearchSDPhotoCursor
													.getDouble(3);
											Log.e(TAG, "search lat ==== " + lat);
											SDPhotoLatList.add(lat);
											Double lon = SearchSDPhotoCursor
													.getDouble(2);
											Log.e(TAG, "search lon ==== " + lon);
											SDPhotoLonList.add(lon);
											GeoPoint gpt = new GeoPoint(
													(int) (lat * 1E6),
													(int) (lon * 1E6));
											geoList.add(gpt);
											SDPhotoNameList
													.add(SearchSDPhotoCursor
															.getString(9));
											SDPhotoIDList
													.add(SearchSDPhotoCursor
															.getInt(0));
										}

										// Zoom is read from the map at build time and kept for
										// later server builds.
										zoomLevel = IxneRenActivity.mapView
												.getZoomLevel();
										thumbOverlaySD = new ThumbOverlaySD(
												resources
														.getDrawable(R.drawable.mycenter),
												IxneRenActivity.this, mapView,
												gallery, zoomLevel, geoList,
												SDPhotoNameList, SDPhotoLatList,
												SDPhotoLonList, SDPhotoIDList);
										listOfOverlays.clear();
										listOfOverlays.add(thumbOverlaySD);
									} else {
										if (showPhotoLayer == 2) {
											showPhotoLayer = 0;
											new LoadSDDataThread().start();
										} else if (showPhotoLayer == 3) {
											showPhotoLayer = 1;
										}
										// The message is obtained from centerHandler, but
										// sendMessage targets it at the handler that sends it, so
										// only the no-result notice runs and the map is not
										// re-centred.
										searchPhotoDataHandler
												.sendMessage(centerHandler
														.obtainMessage());
									}
									// Both are closed while the lock is still held, so a load
									// thread queued behind this opens the adapter only after the
									// search is done.
									SearchSDPhotoCursor.close();
									imageAdapter.close();
								}
							}
						})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
		searchSDDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				return false;
			}
		});
		Button tempButton0 = searchSDDialog
				.getButton(DialogInterface.BUTTON1);
		Button tempButton1 = searchSDDialog
				.getButton(DialogInterface.BUTTON2);
		tempButton0.setTextSize(Init.buttonTextSize);
		tempButton1.setTextSize(Init.buttonTextSize);

		Spinner photoTypeSpinner = (Spinner) searchSDDialog
				.findViewById(R.id.search_sd_type_edit);
		adapterPhotoType
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		photoTypeSpinner.setAdapter(adapterPhotoType);
		photoTypeSpinner.setSelection(searchSDType);
		photoTypeSpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						searchSDType = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});
		Spinner photoStateSpinner = (Spinner) searchSDDialog
				.findViewById(R.id.search_sd_state_edit);
		adapterPhotoState
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		photoStateSpinner.setAdapter(adapterPhotoState);
		photoStateSpinner.setSelection(searchPhotoState);
		photoStateSpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						searchPhotoState = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});

	}

	/**
	 * Only id 0 is used. The picker opens on iYear, iMonth and iDay and reports the chosen date
	 * through mDateSetListener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return new DatePickerDialog(IxneRenActivity.this, mDateSetListener,
				iYear, iMonth, iDay);
	}

	final View.OnTouchListener zoomOutListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Log.e(TAG, "zoom reduce onTouch<<<<<<");
				Log.e(TAG, "current Lat ====== "
						+ IxneRenActivity.mapView.getMapCenter().getLatitudeE6()
						/ 1e6);
				Log.e(TAG, "current Lon ====== "
						+ IxneRenActivity.mapView.getMapCenter().getLongitudeE6()
						/ 1e6);

				zoomOutView.setVisibility(View.INVISIBLE);
				zoomOutOnClick.setVisibility(View.VISIBLE);

				// After a step out, landing on 2, 4 or 6 takes one more step, so those levels are
				// passed over; from 7 the map goes to 6 and then 5.
				mapController.zoomOut();
				int tempzoomLevel = IxneRenActivity.mapView.getZoomLevel();
				if (tempzoomLevel == 2 || tempzoomLevel == 4
						|| tempzoomLevel == 6) {
					mapController.zoomOut();
				}
				Log.e(TAG, "zoomLevel ==== "
						+ IxneRenActivity.mapView.getZoomLevel());
				// Local layers are rebuilt for the new zoom. The rebuild clears every overlay, so
				// if the pressed location image shows that the marker was on, myLocation
				// re-centres and adds it back.
				if (showPhotoLayer == 0) {
					showSDThumbOverlay();
					if (mylocationView.getVisibility() != View.VISIBLE) {
						if (myLocation()) {
							mylocationView.setVisibility(View.INVISIBLE);
							mylocationOnClick.setVisibility(View.VISIBLE);
						}
					}
				} else if (showPhotoLayer == 2) {
					showSDThumbOverlay();
					if (mylocationView.getVisibility() != View.VISIBLE) {
						if (myLocation()) {
							mylocationView.setVisibility(View.INVISIBLE);
							mylocationOnClick.setVisibility(View.VISIBLE);
						}
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				zoomOutView.setVisibility(View.VISIBLE);
				zoomOutOnClick.setVisibility(View.INVISIBLE);
			}
			return false;
		}
	};

	/**
	 * Kept between touches: at maximum zoom, successive presses alternately show this notice and
	 * cancel it.
	 */
	Toast zoomOutToast = null;
	final View.OnTouchListener zoomInListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Log.e(TAG, "zoom add onTouch<<<<<<");

				zoomInView.setVisibility(View.INVISIBLE);
				zoomInOnClick.setVisibility(View.VISIBLE);
				// Below Init.MaxZoomLevel the map zooms in with the same skip; from 3 it goes to 4
				// and then 5.
				if (IxneRenActivity.mapView.getZoomLevel() < Init.MaxZoomLevel) {
					mapController.zoomIn();
					int tempzoomLevel = IxneRenActivity.mapView.getZoomLevel();
					if (tempzoomLevel == 2 || tempzoomLevel == 4
							|| tempzoomLevel == 6) {
						mapController.zoomIn();
					}
					Log.e(TAG, "zoomLevel ==== "
							+ IxneRenActivity.mapView.getZoomLevel());
					if (showPhotoLayer == 0) {
						showSDThumbOverlay();
						if (mylocationView.getVisibility() != View.VISIBLE) {
							if (myLocation()) {
								mylocationView.setVisibility(View.INVISIBLE);
								mylocationOnClick.setVisibility(View.VISIBLE);
							}
						}
					} else if (showPhotoLayer == 2) {
						showSDThumbOverlay();
						if (mylocationView.getVisibility() != View.VISIBLE) {
							if (myLocation()) {
								mylocationView.setVisibility(View.INVISIBLE);
								mylocationOnClick.setVisibility(View.VISIBLE);
							}
						}
					}

				} else if (zoomOutToast != null) {
					Log.e(TAG, "zoomOutToast cancel() <<<<<< ");
					zoomOutToast.cancel();
					zoomOutToast = null;
				} else {
					Log.e(TAG, "zoomoutToast show() <<<<<<<<");
					zoomOutToast = Toast.makeText(IxneRenActivity.this,
							getString(R.string.zuji_zoom_out), Toast.LENGTH_SHORT);
					zoomOutToast.show();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				zoomInView.setVisibility(View.VISIBLE);
				zoomInOnClick.setVisibility(View.INVISIBLE);
			}
			return false;
		}
	};

	/**
	 * Toggles the marker. With the normal image showing, myLocation centres and adds the marker,
	 * and the pressed image takes over only when a position exists. Otherwise the marker reference
	 * is dropped, the map stays where it is and the normal image returns.
	 */
	final View.OnTouchListener mylocationListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Log.e(TAG, "mylocationListener onTouch<<<<<<");
				if (mylocationView.getVisibility() == View.VISIBLE) {
					if (myLocation()) {
						mylocationView.setVisibility(View.INVISIBLE);
						mylocationOnClick.setVisibility(View.VISIBLE);
					}
				} else {
					if (markerOverlay != null) {
						markerOverlay.clear();
						markerOverlay = null;

						mapController.animateTo(IxneRenActivity.mapView
								.getMapCenter());
					}
					mylocationView.setVisibility(View.VISIBLE);
					mylocationOnClick.setVisibility(View.INVISIBLE);
				}
			}
			return false;
		}
	};

	// 拍照之后重新刷新手机存储照片查询的标志
	final View.OnTouchListener cameraListener = new View.OnTouchListener() {
		// Press drops the marker and flags the local layer for reload on return. Release opens the
		// camera through takePhoto, which first warns when there is no position.
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				cameraView.setVisibility(View.INVISIBLE);
				cameraOnClick.setVisibility(View.VISIBLE);
				if (markerOverlay != null) {
					markerOverlay.clear();
					markerOverlay = null;
					mylocationView.setVisibility(View.VISIBLE);
					mylocationOnClick.setVisibility(View.INVISIBLE);

				}
				sdThumbDataRefresh = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				takePhoto();
				cameraView.setVisibility(View.VISIBLE);
				cameraOnClick.setVisibility(View.INVISIBLE);
			}
			return false;
		}
	};

	/**
	 * On release, opens the photo manager if the storage checks pass.
	 */
	final View.OnTouchListener galleryListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (getMemoryState()) {
					Intent intent = new Intent();
					intent.setClass(IxneRenActivity.this,
							PhotoManagerTabActivity.class);
					startActivity(intent);
				}
			}
			return false;
		}
	};

	// 地图图层的切换
	final View.OnTouchListener layerListener = new View.OnTouchListener() {

		// Release opens the layer picker. shownLayer keeps the layer that was shown before the
		// picker, so Cancel and Back can return to it, because picking an item writes
		// showPhotoLayer at once.
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				layerView.setVisibility(View.INVISIBLE);
				layerOnClickView.setVisibility(View.VISIBLE);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				final int shownLayer = showPhotoLayer;
				layerDialog = new AlertDialog.Builder(IxneRenActivity.this)
						.setTitle(getString(R.string.zuji_select_data_source))
						.setSingleChoiceItems(mapLayer,
								showPhotoLayer,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										showPhotoLayer = whichButton;
										// Picking a search layer opens its search dialog at once,
										// over the picker, and the search OK dismisses the picker.
										// The server search resets its type to 6 first.
										if (whichButton == 2) {
											searchSDPhoto();
										} else if (whichButton == 3) {
											searchServerType = 6;
											searchServerPhoto();
										}
									}
								})
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Restores the normal location image, since every layer
										// build below clears the marker.
										mylocationView.setVisibility(View.VISIBLE);
										mylocationOnClick.setVisibility(View.INVISIBLE);

										if (showPhotoLayer == 0) {
											// Layer 0 always reads the table again: both layers
											// are hidden first, so geoList is empty when the
											// thread checks it.
											if (getMemoryState()) {
												hideServerPin();
												hideSDPin();
												loadSDDataDialog = ProgressDialog
														.show(
																IxneRenActivity.this,
																null,
																getString(R.string.zuji_load_sddata),
																true);
												Thread loadSDDataThread = new LoadSDDataThread();
												loadSDDataThread.start();
											}

										} else if (showPhotoLayer == 1) {
											hideSDPin();
											searchServerAuthor = null;
											searchServerType = 6;
											searchServerAlbum = null;
											searchServerTakeDate = null;
											showServerThumbOverlay();
										} else if (showPhotoLayer == 2) {
											searchSDPhoto();
										} else if (showPhotoLayer == 3) {
											searchServerType = 6;
											searchServerPhoto();
										}
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Cancelling from a search layer falls back to its base
										// layer and reloads it. A base layer picked here goes
										// back to the layer shown.
										if (showPhotoLayer == 2) {
											showPhotoLayer = 0;
											if (getMemoryState()) {
												hideServerPin();
												hideSDPin();
												loadSDDataDialog = ProgressDialog
														.show(
																IxneRenActivity.this,
																null,
																getString(R.string.zuji_load_sddata),
																true);
												Thread loadSDDataThread = new LoadSDDataThread();
												loadSDDataThread.start();
											}
										} else if (showPhotoLayer == 3) {
											showPhotoLayer = 1;
											hideSDPin();
											searchServerAuthor = null;
											searchServerType = 6;
											searchServerAlbum = null;
											searchServerTakeDate = null;
											showServerThumbOverlay();
										} else {
											showPhotoLayer = shownLayer;
										}
									}
								})
						.show();
				Button tempButton0 = layerDialog
						.getButton(DialogInterface.BUTTON1);
				Button tempButton1 = layerDialog
						.getButton(DialogInterface.BUTTON2);
				tempButton0.setTextSize(Init.buttonTextSize);
				tempButton1.setTextSize(Init.buttonTextSize);
				layerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface arg0, int arg1,
							KeyEvent arg2) {
						// Back gives the same fallbacks as Cancel, without the reload. Returning
						// false still lets the dialog close.
						if (arg1 == KeyEvent.KEYCODE_BACK) {
							if (showPhotoLayer == 2) {
								showPhotoLayer = 0;
							} else if (showPhotoLayer == 3) {
								showPhotoLayer = 1;
							} else {
								showPhotoLayer = shownLayer;
							}
						}

						return false;
					}

				});

				// The images swap back as soon as the picker is shown, because show() returns
				// without waiting for a choice.
				layerView.setVisibility(View.VISIBLE);
				layerOnClickView.setVisibility(View.INVISIBLE);
			}

			return false;
		}
	};

	// 日期对话框的搜索条件输入框
	private EditText searchEditTakeDate = null;
	private EditText searchEditAuthor = null;
	private EditText searchEditAlbum = null;
	/**
	 * Date the picker opens on. The field listeners set these with a zero-based month, while
	 * onDateSet leaves a one-based month behind.
	 */
	private int iYear = 0;
	private int iMonth = 0;
	private int iDay = 0;
	private StringBuilder sbTakeDate = null;
	// 搜索照片作者
	private String searchSDAuthor = null;
	// 照片类型
	private int searchSDType = 6;
	// 照片上传状态
	private int searchPhotoState = 3;
	// 照片相册名
	private String searchSDAlbum = null;
	// 照片的拍摄时间
	private String searchSDTakeDate = null;

	/**
	 * Writes the picked date into the take-date field as year年MM月DD日, with month and day padded to
	 * two digits; monthOfYear 2 becomes 3 and is written 03, and day 5 is written 05. The search
	 * OK handlers turn this text back into hyphens.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			iYear = year;
			iMonth = monthOfYear + 1;
			iDay = dayOfMonth;
			String sMonth = null;
			String sDay = null;
			if (iMonth < 10) {
				sMonth = "0" + iMonth;
			} else {
				sMonth = "" + iMonth;
			}
			if (iDay < 10) {
				sDay = "0" + iDay;
			} else {
				sDay = "" + iDay;
			}

			sbTakeDate = new StringBuilder();
			sbTakeDate.append(iYear).append("年").append(sMonth).append("月")
					.append(sDay).append("日");

			searchEditTakeDate.setText(sbTakeDate);

		}
	};

	// 显示指定环境下面无照片的信息
	final Handler noPhotoDataHandler = new Handler() {
		// The notice cannot be cancelled, so Continue is the only way out. It runs only when a
		// reload after the first pass finds an empty table.
		public void handleMessage(Message msg) {
			AlertDialog noPhotoDataDialog = new AlertDialog.Builder(
					IxneRenActivity.this).setTitle(R.string.button_info)
					.setMessage(R.string.zuji_no_find_photo_data)
					.setCancelable(false).setPositiveButton(
							R.string.button_continue,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The server layer is built again, as the layer dialog
									// builds it: loading the local layer stopped its search.
									showPhotoLayer = 1;
									searchServerAuthor = null;
									searchServerType = 6;
									searchServerAlbum = null;
									searchServerTakeDate = null;
									showServerThumbOverlay();
								}
							}).show();
			Button tempButton0 = noPhotoDataDialog
					.getButton(DialogInterface.BUTTON1);
			tempButton0.setTextSize(Init.buttonTextSize);
		}
	};

	// 显示搜索结果无照片的信息
	final Handler searchPhotoDataHandler = new Handler() {
		// Shown when an SD search finds nothing; the layer has already fallen back to its base
		// layer before this runs.
		public void handleMessage(Message msg) {
			AlertDialog searchPhotoDataDialog = new AlertDialog.Builder(
					IxneRenActivity.this).setTitle(R.string.button_info)
					.setMessage(R.string.zuji_no_search_photo_data)
					.setCancelable(false).setPositiveButton(
							R.string.button_continue,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			Button tempButton0 = searchPhotoDataDialog
					.getButton(DialogInterface.BUTTON1);
			tempButton0.setTextSize(Init.buttonTextSize);
		}
	};

	/**
	 * Each run ends by asking showSDThumbHandler, on the UI thread, to show whatever the lists
	 * hold.
	 */
	private class LoadSDDataThread extends Thread {

		public void run() {
			// The table is read only when geoList is empty. Callers that want fresh data call
			// hideSDPin first, which empties the lists. The screen's lock keeps the UI thread off
			// the lists and the adapter until they are filled.
			synchronized (IxneRenActivity.this) {
				if (geoList.size() == 0) {
					getDataFromSD();
				}
			}
			// Stays null on the start-up load, where no progress dialog is shown.
			if (loadSDDataDialog != null) {
				loadSDDataDialog.dismiss();
			}
			// The message comes from centerHandler but is delivered to showSDThumbHandler, the
			// handler that sends it, so no re-centring happens here.
			showSDThumbHandler.sendMessage(centerHandler.obtainMessage());

		}
	}

	final Handler showSDThumbHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs on the UI thread. The SD overlay is put in only on the local layers (0 and 2)
			// and only when SD photos were found; otherwise the overlays are not touched. Another
			// load may still be filling the lists, so this waits for the screen's lock.
			synchronized (IxneRenActivity.this) {
				if (geoList.size() != 0 && (showPhotoLayer == 0 || showPhotoLayer == 2)) {
					zoomLevel = IxneRenActivity.mapView.getZoomLevel();
					thumbOverlaySD = new ThumbOverlaySD(
							resources.getDrawable(R.drawable.mycenter),
							IxneRenActivity.this, mapView, gallery, zoomLevel,
							geoList, SDPhotoNameList, SDPhotoLatList,
							SDPhotoLonList, SDPhotoIDList);
					listOfOverlays.clear();
					listOfOverlays.add(thumbOverlaySD);
					super.handleMessage(msg);
				}
			}
		}
	};

	/**
	 * Re-centres on the user and adds the marker when a message targets it. The other handlers
	 * here take their messages from it but send them through themselves.
	 */
	final Handler centerHandler = new Handler() {
		public void handleMessage(Message msg) {
			setMyCenter();
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on the load thread while the activity's lock is held. Rows are read by column position:
	 * 0 as id, 2 as longitude, 3 as latitude and 9 as name. On the first pass, columns 8, 5, 6 and
	 * 7 are also read into the photo, thumb, mini-thumb and preview files.
	 */
	private void getDataFromSD() {
		Log.e(TAG, "getDataFromPhone() geoList.size() ====== "
				+ geoList.size());
		Log.e(TAG, "sycData ==== " + sycData);

		geoList.clear();
		SDPhotoNameList.clear();
		SDPhotoLatList.clear();
		SDPhotoLonList.clear();
		SDPhotoIDList.clear();

		if (imageAdapter == null) {
			imageAdapter = new ImageAdapter(IxneRenActivity.this);
		}
		imageAdapter.open();

		Cursor SDPhotoCursor = imageAdapter.getAllPhoto();
		Log.e(TAG, "SDPhotoCursor.getCount() === " + SDPhotoCursor.getCount());
		// An empty table brings the notice only once isShowNoPhotoDataDialog is on. On the first
		// pass an empty table falls through instead, runs the download-folder sync with an empty
		// name list and turns both flags on.
		if ((SDPhotoCursor.getCount() == 0) && (isShowNoPhotoDataDialog)) {
			if (this.loadSDDataDialog != null) {
				this.loadSDDataDialog.dismiss();
			}
			noPhotoDataHandler.sendMessage(this.centerHandler.obtainMessage());
		} else {
			if (sycData) {
				while (SDPhotoCursor.moveToNext()) {
					Double lat = SDPhotoCursor.getDouble(3);
					SDPhotoLatList.add(lat);
					Double lon = SDPhotoCursor.getDouble(2);
					SDPhotoLonList.add(lon);
					GeoPoint gpt = new GeoPoint((int) (lat * 1E6),
							(int) (lon * 1E6));
					geoList.add(gpt);
					SDPhotoNameList.add(SDPhotoCursor.getString(9));
					SDPhotoIDList.add(SDPhotoCursor.getInt(0));
				}
			} else {
				// First pass: a row is kept only if its photo, thumb and preview files all exist.
				// Any other row is deleted from the table by id, so later passes never see it.
				while (SDPhotoCursor.moveToNext()) {
					photoPathFile = new File(SDPhotoCursor.getString(8));

					photoThumbPathFile = new File(SDPhotoCursor.getString(5));
					photoMiniThumbPathFile = new File(SDPhotoCursor
							.getString(6));
					photoPreviewPathFile = new File(SDPhotoCursor.getString(7));

					if (photoPathFile.exists() && photoThumbPathFile.exists()
							&& photoPreviewPathFile.exists()) {
						Double lat = SDPhotoCursor.getDouble(3);
						SDPhotoLatList.add(lat);
						Double lon = SDPhotoCursor.getDouble(2);
						SDPhotoLonList.add(lon);
						GeoPoint gpt = new GeoPoint((int) (lat * 1E6),
								(int) (lon * 1E6));
						geoList.add(gpt);
						SDPhotoNameList.add(SDPhotoCursor.getString(9));
						SDPhotoIDList.add(SDPhotoCursor.getInt(0));

					} else {
						photoID = SDPhotoCursor.getInt(0);
						imageAdapter.deletePhoto(photoID);
						Log.e(TAG, "delete photoID ==== " + photoID);
					}
				}
				// Runs after the loop, so that SDPhotoNameList holds every kept name before the
				// download folder is checked against it.
				sycSDToDatabase();

				sycData = true;
				isShowNoPhotoDataDialog = true;
			}
			if (this.loadSDDataDialog != null) {
				this.loadSDDataDialog.dismiss();
			}
		}

		SDPhotoCursor.close();
		imageAdapter.close();
		Log.e(TAG, "geoList.tostring ===== " + geoList.toString());
	}

	// 如果照片数据库中没有存储该照片的任何信息， 同步将下载目录的照片删除

	public void sycSDToDatabase() {
		// Keeps a downloaded file only if the part of its name after the first underscore is a
		// known photo name. For example, 12_abc.jpg is kept when abc.jpg is in the list. A name
		// with no underscore is compared whole, since indexOf gives -1 and the substring then
		// starts at 0.
		try {
			File file = new File(Init.sdcardDir + "/ixneren/download/photo/");
			File[] lists = file.listFiles();
			// listFiles gives null when the folder does not exist or cannot be read, and then
			// nothing is deleted.
			if (lists != null) {
				int length = lists.length;
				for (int i = 0; i < length; i++) {
					String name = lists[i].getName();
					if (SDPhotoNameList.indexOf(name.substring(
							name.indexOf('_') + 1, name.length())) == -1) {
						lists[i].delete();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the SD overlay at the current zoom from the lists as they stand, without reading
	 * the table; the zoom listeners use it after each change.
	 */
	private synchronized void showSDThumbOverlay() {
		Log.e(TAG, "showSDThumbOverlay() <<<<<< ");
		Log.e(TAG, "geoList.size() ===== " + geoList.size());
		// With no SD photos the map is left as it is. A running load holds the same lock, so the
		// lists are read only once it has filled them.
		if (geoList.size() != 0) {
			zoomLevel = IxneRenActivity.mapView.getZoomLevel();
			thumbOverlaySD = new ThumbOverlaySD(
					resources.getDrawable(R.drawable.mycenter),
					IxneRenActivity.this, mapView, gallery, zoomLevel, geoList,
					SDPhotoNameList, SDPhotoLatList, SDPhotoLonList,
					SDPhotoIDList);
			listOfOverlays.clear();
			listOfOverlays.add(thumbOverlaySD);
			// Asks the VM to collect after the previous overlay is dropped; the call is only a
			// hint.
			System.gc();
		}
	}

	/**
	 * Turns updates back on before building, because hideServerPin and the exit path turn the
	 * shared flag off. The type is passed as a string, so 6 goes as "6"; the null after the zoom
	 * and any null filters are passed unchanged.
	 */
	private void showServerThumbOverlay() {
		Log.e(TAG, "showServerThumbOverlay() <<<<<< ");
		ThumbOverlayServer.overlayChangeIsRun = true;
		thumbOverlayServer = new ThumbOverlayServer(resources
				.getDrawable(R.drawable.mycenter), IxneRenActivity.this,
				mapView, gallery, downGalleryProgress, zoomLevel,
				null, searchServerAuthor, String
						.valueOf(searchServerType), searchServerAlbum,
				searchServerTakeDate);

		listOfOverlays.clear();
		listOfOverlays.add(thumbOverlayServer);
		System.gc();
	}

	/**
	 * Starting a running service only delivers another start request, so the calls from onRestart
	 * and onResume do not create a second MyTrack.
	 */
	private void startGPSService() {
		Log.e(TAG, "start GPS <<<<<<< ");
		Intent it = new Intent();
		it.setClass(IxneRenActivity.this, MyTrack.class);
		startService(it);
	}

	private void stopGPSService() {
		Log.e(TAG, "stop GPS <<<<<< ");
		stopService(new Intent(this, MyTrack.class));
		Log.e(TAG, "stop GPS <<<<<< end");
	}

	/**
	 * Runs each time the menu opens and rebuilds it from drawTrackStart. While recording it offers
	 * track end and shows no icons; otherwise it offers idea and track start, with icons on all
	 * but track start. The order values 3 to 10 set the positions.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		Log.e(TAG, "drawTrackStart<<<<<<<<<<<<<" + drawTrackStart);
		if (drawTrackStart) {
			menu.add(0, MENU_ITEM_PHOTO_MANAGER, 3,
					R.string.menu_photo_manager);
			menu.add(0, MENU_ITEM_USER_MANAGER, 7, R.string.menu_user_manager);
			menu.add(0, MENU_ITEM_SETTING_SYS, 8, R.string.menu_setting_sys);
			menu.add(0, MENU_ITEM_TRACK_END, 10, R.string.menu_GPS_track_end);
		} else {
			menu.add(0, MENU_ITEM_PHOTO_MANAGER, 3,
					R.string.menu_photo_manager).setIcon(R.drawable.menu_gallery);
			menu.add(0, MENU_ITEM_USER_MANAGER, 7, R.string.menu_user_manager)
					.setIcon(R.drawable.menu_user);
			menu.add(0, MENU_ITEM_SETTING_SYS, 8, R.string.menu_setting_sys)
					.setIcon(R.drawable.menu_setting);
			menu.add(0, MENU_ITEM_IDEA, 9, R.string.menu_idea)
					.setIcon(R.drawable.menu_idea);
			menu.add(0, MENU_ITEM_TRACK_START, 10, R.string.menu_GPS_track_start);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// sdThumbDataRefresh is set only when the manager actually opens.
		case MENU_ITEM_PHOTO_MANAGER:
			if (getMemoryState()) {
				Intent intent = new Intent();
				intent.setClass(this, PhotoManagerTabActivity.class);
				startActivity(intent);
				sdThumbDataRefresh = true;
			}
			break;
		case MENU_ITEM_USER_MANAGER:
			userManagerMenu();
			break;
		case MENU_ITEM_TRACK_START:
			// Track start needs a position, which the geocoding thread reads; that thread also
			// dismisses this progress dialog.
			if (MyTrack.currentGeoPoint != null) {
				addressDialog = ProgressDialog.show(this, null, getString(R.string.str_prodialog_search_address));
				new DrawTrackThread().start();
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.zuji_get_gps),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case MENU_ITEM_TRACK_END:
			// Adds the end marker between the last two points, then clears the track id and the
			// recording flag, so the next menu offers start again.
			setEndPoint();
			MyTrack.track_id = null;
			drawTrackStart = false;
			mapView.invalidate();
			break;
		case MENU_ITEM_SETTING_SYS:
			settingMenu();
			// Called for its update of networkState; the result is not used here.
			getWifiGprsSetting();
			break;
		case MENU_ITEM_IDEA:
			View textEntryView = LayoutInflater.from(this).inflate(
					R.layout.alert_dialog_idea, null);
			AlertDialog inputIdeaDialog = new AlertDialog.Builder(this).setTitle(
					R.string.menu_idea).setView(textEntryView).setCancelable(
					true).setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					return false;
				}

			}).setPositiveButton(R.string.button_send,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The field is read when Send is pressed, so it holds what was typed;
							// the trimmed text goes to a new UploadIdea.
							EditText editTextIdea = (EditText) textEntryView.findViewById(R.id.idea_edit);
							uploadIdea = new UploadIdea();
							uploadIdea.uploadIdea(editTextIdea.getText().toString().trim());

						}
					}).setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).show();

			Button buttonIdeaOk = inputIdeaDialog.getButton(DialogInterface.BUTTON1);
			Button buttonIdeaCancel = inputIdeaDialog.getButton(DialogInterface.BUTTON2);
			buttonIdeaOk.setTextSize(Init.buttonTextSize);
			buttonIdeaCancel.setTextSize(Init.buttonTextSize);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Without a position, a dialog lets the user go on to the camera anyway or return. With one,
	 * the camera opens directly. Either way the camera opens only if the storage checks pass.
	 */
	private void takePhoto() {
		if (MyTrack.currentGeoPoint == null)// 是否有经纬度
		{
			AlertDialog longLatNullDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_str_GPSnull_title).setMessage(
							R.string.dialog_str_LongLatNull_content)
					.setCancelable(false).setPositiveButton(
							R.string.button_continue,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (getMemoryState()) {
										Intent intent = new Intent();
										intent.setClass(IxneRenActivity.this,
												CameraControlActivity.class);
										startActivity(intent);
									}
								}
							}).setNegativeButton(R.string.button_return,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			Button tempButton0 = longLatNullDialog
					.getButton(DialogInterface.BUTTON1);
			Button tempButton1 = longLatNullDialog
					.getButton(DialogInterface.BUTTON2);
			tempButton0.setTextSize(Init.buttonTextSize);
			tempButton1.setTextSize(Init.buttonTextSize);

		} else {
			if (getMemoryState()) {
				Intent intent = new Intent();
				intent.setClass(IxneRenActivity.this,
						CameraControlActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * True only when external storage is mounted and more than 2 MB are free. Otherwise a notice
	 * is shown and false returned, so each caller simply skips its action.
	 */
	private boolean getMemoryState() {
		boolean state = false;
		if (externalMemoryAvailable()) {
			if (getAvailableExternalMemorySize() > 2) {
				if (Init.sdcardDir.canWrite()) {
					state = true;
				} else {
					state = true;
				}
			} else {
				AlertDialog memoryStateDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_str_noMemorySize_title)
						.setMessage(R.string.dialog_str_noMemorySize_message)
						.setCancelable(false).setPositiveButton(
								R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
				Button tempButton0 = memoryStateDialog
						.getButton(DialogInterface.BUTTON1);
				tempButton0.setTextSize(Init.buttonTextSize);
			}
		} else {
			AlertDialog memoryStateDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_str_noMemory_title).setMessage(
							R.string.dialog_str_noMemory_message)
					.setCancelable(false).setPositiveButton(
							R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			Button tempButton0 = memoryStateDialog
					.getButton(DialogInterface.BUTTON1);
			tempButton0.setTextSize(Init.buttonTextSize);
		}
		return state;
	}

	/**
	 * Free space in whole megabytes. For example, 4096-byte blocks with 1,000,000 free give
	 * 4,096,000,000 bytes, which divided by 1024 twice is 3906 after truncation. blockSize is a
	 * long, so the product is computed as a long.
	 */
	public static long getAvailableExternalMemorySize() {

		StatFs stat = new StatFs(Init.sdcardDir.getPath());
		// getBlockSize()：
		// 获取每一个区块的大小，单位是byte。
		long blockSize = stat.getBlockSize();
		// getAvailableBlocks()：
		// 获取可用区块数，换算后单位是MB。
		long availableBlocks = stat.getAvailableBlocks() * blockSize / 1024L / 1024L;
		Log.e(TAG, "availableBlocks * blockSize = " + availableBlocks);
		return availableBlocks;

	}

	/**
	 * True only for the mounted state; mounted read-only and other states give false.
	 */
	public static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 返回MyLocation
	 */
	private void setMyCenter() {
		// Reads MyTrack.currentGeoPoint directly; myLocation checks for a position before calling
		// it.
		MapController mc = mapView.getController();
		mc.animateTo(MyTrack.currentGeoPoint);
		Log.e(TAG, "setMyCenter Lat ===== "
				+ MyTrack.currentGeoPoint.getLatitudeE6());
		Log.e(TAG, "setMyCenter Lon ===== "
				+ MyTrack.currentGeoPoint.getLongitudeE6());
		mapView.invalidate();
		addMyMarker();
	}

	// 定位到GPS中心点

	private boolean myLocation() {
		// Returns whether a position exists, and callers swap the location images only on true.
		// Without one, any marker is dropped and a notice shown.
		boolean myLocateState = false;
		if (MyTrack.currentGeoPoint != null) {
			myLocateState = true;
			gallery.setVisibility(View.INVISIBLE);
			downGalleryProgress.setVisibility(View.INVISIBLE);
			setMyCenter();
		} else {
			if (markerOverlay != null) {
				markerOverlay.clear();
				markerOverlay = null;
			}
			Toast.makeText(getBaseContext(), getString(R.string.str_prodialog_get_mylocation),
					Toast.LENGTH_SHORT).show();
		}
		return myLocateState;
	}

	/**
	 * Replaces any earlier marker object and appends the new one to the end of the overlay list,
	 * where it stays until the next layer build clears the list.
	 */
	private void addMyMarker() {
		mapOverlays = mapView.getOverlays();
		if (markerOverlay != null) {
			markerOverlay.clear();
			markerOverlay = null;
		}

		Drawable drawable = this.getResources().getDrawable(R.drawable.location);
		markerOverlay = new MarkerOverlay(drawable, this, null);
		if (MyTrack.currentGeoPoint != null) {
			OverlayItem overlayitem = new OverlayItem(MyTrack.currentGeoPoint,
					"", "");
			markerOverlay.addOverlay(overlayitem);
			mapOverlays.add(markerOverlay);
		} else {
			Toast.makeText(getBaseContext(), getString(R.string.zuji_get_gps),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends one segment from MyTrack.preGeoPoint to the current point with mode 2 and moves the
	 * map to the current point. It is static and reads the static mapView, so it can be called
	 * without an instance.
	 */
	public static void setRoute() {
		int mode = 2;

		TrackOverlay mOverlay = new TrackOverlay(MyTrack.preGeoPoint,
				MyTrack.currentGeoPoint, mode);
		List<Overlay> overlays = mapView.getOverlays();
		overlays.add(mOverlay);
		Log.e(TAG, "size<<<<<<<<<<<<<<<<" + overlays.size());
		MapController mc = mapView.getController();
		// show my location point
		mc.animateTo(MyTrack.currentGeoPoint);
	}

	/**
	 * Removes every overlay, layer and markers alike.
	 */
	private void resetOverlay() {
		List<Overlay> overlays = mapView.getOverlays();
		overlays.clear();
	}

	/**
	 * Mode 3, from the previous point to the current one.
	 */
	private void setEndPoint() {
		int mode = 3;
		TrackOverlay mOverlay = new TrackOverlay(MyTrack.preGeoPoint,
				MyTrack.currentGeoPoint, mode);
		List<Overlay> overlays = mapView.getOverlays();
		overlays.add(mOverlay);
	}

	/**
	 * Mode 1, with both ends at the current point.
	 */
	private void setStartPoint() {
		int mode = 1;
		TrackOverlay trackOverlay = new TrackOverlay(MyTrack.currentGeoPoint,
				MyTrack.currentGeoPoint, mode);
		List<Overlay> overlays = mapView.getOverlays();
		overlays.add(trackOverlay);
	}

	/**
	 * Reverse-geocodes the point, takes the first result and joins its lines with commas; three
	 * lines a, b, c give "a, b, c". It returns an empty string for a null point, no result, a
	 * result with no lines, or any exception, which is logged.
	 */
	public String getAddressbyGeoPoint(GeoPoint gp) {
		String strReturn = "";
		try {
			if (gp != null) {
				Geocoder gc = new Geocoder(this, Locale.getDefault());
				double geoLatitude = gp.getLatitudeE6() / 1E6;
				double geoLongitude = gp.getLongitudeE6() / 1E6;
				List<Address> lstAddress = gc.getFromLocation(geoLatitude,
						geoLongitude, 1);
				gc.getFromLocationName("海淀", 10);
				Log.e(TAG, "");
				StringBuilder sb = new StringBuilder();
				if (lstAddress.size() > 0) {
					Address adsLocation = lstAddress.get(0);
					for (int i = 0; i < adsLocation.getMaxAddressLineIndex() + 1; i++) {
						if (i == adsLocation.getMaxAddressLineIndex()) {
							sb.append(adsLocation.getAddressLine(i));
						} else {
							sb.append(adsLocation.getAddressLine(i)).append(
									", ");
						}
					}
				}

				strReturn = sb.toString();
			}
		} catch (Exception e) {
			Log.e(TAG, "error<<<<<<<<<<<<" + e.getMessage());
			e.printStackTrace();
		}
		return strReturn;
	}

	/**
	 * Looks up the address off the UI thread. In finally it then dismisses the progress dialog and
	 * opens NewTrackActivity with the address under the key "address", whether or not the lookup
	 * threw.
	 */
	private class DrawTrackThread extends Thread {
		@Override
		public void run() {
			Log.e(TAG, "getAddressThread is run <<<<<");
			String address = null;
			try {
				// Waits 200 ms before reading the position.
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			if (MyTrack.currentGeoPoint != null) {
				super.run();
				try {
					address = getAddressbyGeoPoint(MyTrack.currentGeoPoint);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					addressDialog.dismiss();
					addressDialog = null;
					Log.e(TAG, "finally address<<<<<<<<<<<" + address);

					Intent intent = new Intent();
					intent.setClass(IxneRenActivity.this,
							NewTrackActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("address", address);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Items 0 and 1 open the system location and wireless settings. Item 2 picks a photo size and
	 * writes CameraControlActivity.photoSize as soon as a choice is tapped, so Cancel does not
	 * undo it.
	 */
	private void settingMenu() {
		// 监听器
		DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Log.e(TAG, "menu is 0");
					Intent intent_GPS_setting = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent_GPS_setting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(intent_GPS_setting);

				} else if (which == 1) {
					Log.e(TAG, "menu is 1");
					Intent intent_internet_setting = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					intent_internet_setting
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent_internet_setting);
				} else if (which == 2) {
					AlertDialog photoSettingDialog = new AlertDialog.Builder(
							IxneRenActivity.this)
							.setTitle(getString(R.string.zuji_select_photo_size))
							.setSingleChoiceItems(
									Init.photoResolution,
									CameraControlActivity.photoSize,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											CameraControlActivity.photoSize = whichButton;
										}
									}).setPositiveButton(R.string.button_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).setNegativeButton(R.string.button_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
					Button tempButton0 = photoSettingDialog
							.getButton(DialogInterface.BUTTON1);
					Button tempButton1 = photoSettingDialog
							.getButton(DialogInterface.BUTTON2);
					tempButton0.setTextSize(Init.buttonTextSize);
					tempButton1.setTextSize(Init.buttonTextSize);
				}

			}
		};
		String[] menu = new String[] {
				getResources().getString(R.string.menu_setting_sys_gps),
				getResources().getString(R.string.menu_setting_sys_internet),
				getResources().getString(R.string.menu_photo_setting) };

		AlertDialog menuDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.menu_setting_sys).setItems(menu,
						menuListener).setPositiveButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialoginterface,
									int i) {
							}
						}).show();
		Button tempButton0 = menuDialog
				.getButton(DialogInterface.BUTTON1);
		tempButton0.setTextSize(Init.buttonTextSize);
	}

	/**
	 * Both items start the sign-in or account screen and then finish this one, so onDestroy resets
	 * the shared state and stops the GPS service.
	 */
	private void userManagerMenu() {

		// 监听器
		DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				if (which == 0) {
					Log.e(TAG, "menu is 0");
					intent.setClass(IxneRenActivity.this, SigninActivity.class);
					startActivity(intent);
					finish();
				} else if (which == 1) {
					Log.e(TAG, "menu is 1");
					intent.setClass(IxneRenActivity.this,
							AccountActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("add", null);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}

			}
		};
		String[] menu = new String[] {
				getResources().getString(R.string.menu_user_manager_signin),
				getResources().getString(R.string.menu_user_manager_account) };

		AlertDialog menuDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.menu_user_manager).setItems(menu,
						menuListener).setPositiveButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialoginterface,
									int i) {
							}
						}).show();

		Button tempButton0 = menuDialog
				.getButton(DialogInterface.BUTTON1);
		tempButton0.setTextSize(Init.buttonTextSize);
	}

	/**
	 * Returns false only when there is no active network or it is marked unavailable; every other
	 * type counts as connected.
	 */
	private boolean getWifiGprsSetting() {
		boolean phoneStateNetwork = true;
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		// 判断网络连接
		if ((networkInfo == null) || !networkInfo.isAvailable()) {
			// 当前网络不可用
			Log.e(TAG, "Network can not connect");
			phoneStateNetwork = false;
		} else {
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				Log.e(TAG, "Network type is GPRS");
				networkState = "GPRS";

			} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				Log.e(TAG, "Network type is Wifi");
				networkState = "WIFI";
			} else {
				Log.e(TAG, "Network can connect");
			}
		}

		return phoneStateNetwork;
	}

	/**
	 * Checks only the GPS provider; network location is not considered.
	 */
	private boolean getGpsSetting() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean startGPS = manager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return startGPS;
	}

	/**
	 * Required by MapActivity; false reports that no route is displayed.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Logs free system memory in kilobytes; shifting right by 10 divides by 1024, so 52,428,800
	 * bytes logs 51200k.
	 */
	private void displayAvailMemory() {
		StringBuffer sbf = new StringBuffer();
		// 1. 获得应用程序的ActivityManager
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		// 2. 获得系统可用的内存，返回值以byte为单位
		am.getMemoryInfo(outInfo);
		sbf.append("\n================memory is:---->").append(
				outInfo.availMem >> 10).append("k");

		Log.e(TAG, sbf.toString());
	}

	/**
	 * Only logs; the controls use touch listeners instead.
	 */
	@Override
	public void onClick(View v) {
		Log.e(TAG, "onclick<<<<<<<<<<<<<<<<");
	}

	/**
	 * The first Back press, with repeat count 0, either stops the server thumbnail download when
	 * its progress bar shows or asks whether to quit; OK stops server updates and finishes. The
	 * method returns false for every key and handles no other key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (downGalleryProgress.getVisibility() == View.VISIBLE) {
				thumbOverlayServer.getRelationPhoto.shutdownHttp();
				downGalleryProgress.setVisibility(View.INVISIBLE);
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
						R.string.button_info).setMessage(
						R.string.dialog_str_exit_system).setCancelable(false)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										ThumbOverlayServer.overlayChangeIsRun = false;
										finish();
									}
								}).setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
				Button tempButton0 = alertDialog
						.getButton(DialogInterface.BUTTON1);
				Button tempButton1 = alertDialog
						.getButton(DialogInterface.BUTTON2);
				tempButton0.setTextSize(Init.buttonTextSize);
				tempButton1.setTextSize(Init.buttonTextSize);
			}
		}
		return false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e(TAG, "onRestart<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		// Starts the GPS service again; onResume, which follows, starts it as well.
		startGPSService();
		if ((SDPhotoInfoMainActivity.galleryPhotoID != -1) && (SDPhotoInfoMainActivity.newPhotoName != null)
				&& (SDPhotoNameList.size() > 0)){
			// galleryPhotoID is used as a position in SDPhotoNameList, so it must lie in 0..size-1.
			// Both fields are reset so the rename is applied once; onRestart is followed by
			// onResume, which then finds -1 and skips.
			SDPhotoNameList.set(SDPhotoInfoMainActivity.galleryPhotoID,
					SDPhotoInfoMainActivity.newPhotoName);
			SDPhotoInfoMainActivity.newPhotoName = null;
			SDPhotoInfoMainActivity.galleryPhotoID = -1;
		}
	}

	/**
	 * Applies any pending rename from the photo info screen, then acts on the layer: layer 1
	 * restarts server updates, and layer 0 reads the table again once if the camera or photo
	 * manager was opened. Layers 2 and 3 are left as they are.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		startGPSService();
		if ((SDPhotoInfoMainActivity.galleryPhotoID != -1) && (SDPhotoInfoMainActivity.newPhotoName != null)
				&& (SDPhotoNameList.size() > 0)){
			SDPhotoNameList.set(SDPhotoInfoMainActivity.galleryPhotoID,
					SDPhotoInfoMainActivity.newPhotoName);
			SDPhotoInfoMainActivity.newPhotoName = null;
			SDPhotoInfoMainActivity.galleryPhotoID = -1;
		}

		if (showPhotoLayer == 1) {
			if (thumbOverlayServer != null) {
				ThumbOverlayServer.overlayChangeIsRun = true;
			} else {
				Log.e(TAG, "onResume thumbOverlayServer is null <<<<<<< ");
			}

		} else if (showPhotoLayer == 0) {
			if (sdThumbDataRefresh) {
				if (getMemoryState()) {
					hideServerPin();
					hideSDPin();
					loadSDDataDialog = ProgressDialog.show(
							IxneRenActivity.this, null,
							getString(R.string.zuji_load_sddata), true);
					Thread loadSDDataThread = new IxneRenActivity.LoadSDDataThread();
					loadSDDataThread.start();
				}
				// Cleared even when the storage checks fail, so a reload is tried only once per
				// return.
				sdThumbDataRefresh = false;
			}
		}
		Log.e(TAG, "onResume listOfOverlays.size() ==== "
				+ listOfOverlays.size());

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e(TAG, "onStop<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	/**
	 * Resets static state shared with other screens to defaults, so a new launch does not inherit
	 * it: position points, upload state, sign-in fields, download and overlay flags, the check-box
	 * flag and the photo size. It then stops the GPS service.
	 */
	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		super.onDestroy();
		MyTrack.currentGeoPoint = null;
		MyTrack.preGeoPoint = null;
		UploadPhoto.uploadEndState = -1;
		SigninActivity.sessionid = null;
		SigninActivity.strUsername = null;
		GetRelationPhoto.stopDown = true;
		ThumbOverlayServer.overlayChangeIsRun = false;

		CameraDialogActivity.showCheckBox = true;

		SigninActivity.isSigninThread = false;
		SigninActivity.strEmail = null;
		SigninActivity.strPassword = null;
		CameraControlActivity.photoSize = 0;

		if (toastDownloading != null) {
			toastDownloading.cancel();
			toastDownloading = null;
		}

		stopGPSService();
	}

}
