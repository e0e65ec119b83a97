package com.ixneren.widget;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.http.DownOriginalPhoto;
import com.ixneren.http.GetPhotoComment;
import com.ixneren.http.GetPhotoDetail;
import com.ixneren.init.Init;

import java.io.File;
import java.util.ArrayList;

public class ServerPhotoPreviewActivity extends Activity {
	/**
	 * Message code that each worker thread posts when it is done; every handler here acts only on
	 * this value and passes any other straight to the superclass.
	 */
	protected static final int GUI_STOP_NOTIFIER = 0x108;
	protected static final int GUI_THREADING_NOTIFIER = 0x109;
	// 放大或缩小 
	private GestureDetector mGestureDetector;
	private ImageView imageView = null;
	private ZoomButtonsController mZoomButtonsController = null;
	/**
	 * NO_ZOOM is a scale of 1, one bitmap pixel per view pixel. The zoom-out rate is the
	 * reciprocal of the zoom-in rate (1.25 × 0.8 = 1), so one press each way returns to about the
	 * same scale.
	 */
	final static float NO_ZOOM = 100f / 100f;
	// 每次放大或缩小的比率
	final static float ZOOMIN_SCALE_RATE = 125f / 100f;
	final static float ZOOMOUT_SCALE_RATE = 80f / 100f;

	private ImageView imageInfoView = null;
	private ImageView imageInfoViewSelected = null;
	private ImageView downloadView = null;
	private ImageView downloadViewSelected = null;
	
	// 最大缩放,最小缩放
	private float MAX_ZOOM = 0;
	/**
	 * Bounds checked by zoomIn and zoomOut, set by otListener from INIT_SCALE_RATE; both stay 0
	 * until the image is first pressed.
	 */
	private float MIN_ZOOM = 0;
	/**
	 * Zero means the zoom bounds are not yet worked out; the first ACTION_DOWN on the image fills
	 * it in, and onConfigurationChanged sets it back to zero so the bounds are recomputed for the
	 * new view size.
	 */
	private float INIT_SCALE_RATE = 0;
	// Width and height of the bitmap shown, after any rotation
	private int bitmapW = 0;
	private int bitmapH = 0;
	
	/**
	 * View size read at the first press; it gives the zoom centre and the limits that onScroll
	 * compares the scaled bitmap against.
	 */
	private int imageViewW = 0;
	private int imageViewH = 0;
	// 默认围绕中心缩放
	private float centerX = 0;
	private float centerY = 0;

	/**
	 * Bitmap currently shown, written by LoadPhotoThread, read by loadProgressHandler on the main
	 * thread, and dropped by screenDirec before a reload.
	 */
	private Bitmap previewBitmap = null;

	private String photoPreviewPath = null;
	private String photoOriginalUrl = null;
	/**
	 * Only when this is 1 are the download icons shown and hidden along with the zoom controls.
	 */
	private int photoType = 0;
	private String photoName = null;
	private String photoID = null;
	private int addPhotoID = 0;
	private GetPhotoDetail getPhotoDetail = null;
	private GetPhotoComment getPhotoComment = null;
	private Double photoAlt = 0.0;
	private Double photoLat = 0.0;
	private Double photoLon = 0.0;
	private String photoCategory = "0";
	private String photoAlbum = null;
	private String photoAuthor = null;
	private String photoAddress = null;
	private String photoNote = null;
	private String photoAttention = "0";
	private String photoTakedate = null;
	private ProgressDialog loadProgressDialog;
	private ProgressDialog photoinfoProgressDialog;
	private ProgressDialog downloadProgressDialog;
	/**
	 * Target file for the original photo, set in downloadPhotoControl before
	 * DownOriginalPhotoThread reads it.
	 */
	private File downPhotoName = null;
	/**
	 * Shared by both download flows: each worker thread writes it before posting its message, and
	 * the matching handler reads it to choose its dialog.
	 */
	private boolean downloadFlag = false;
	private ImageAdapter imageAdapter = null;

	private ArrayList<String> commentList = null;
	private ArrayList<String> commentAuthorList = null;
	private ArrayList<String> commentDateList = null;
	private DownOriginalPhoto downOriginalPhoto = null;
	private static String TAG = "ServerPhotoPreviewActivity";
	
	private SensorManager mManager = null;
	private Sensor mSensor = null;
	private SensorEventListener mListener = null;
	/**
	 * Holds "portrait" or "landscape" as judged from accelerometer readings; it starts as
	 * portrait, so the first decode is rotated.
	 */
	private volatile String screenDirection = "portrait";
	/**
	 * Keeps LoadPhotoThread's loop running; onDestroy clears it so the loop ends.
	 */
	private volatile boolean isLoadPhoto = true;
	/**
	 * True while a decode is wanted. It starts true so the loader decodes once at start; the
	 * loader clears it after each attempt and screenDirec sets it again on an orientation change.
	 */
	private volatile boolean isScreenDirection = true;
	private Bitmap tempBitmap = null;
	private Thread loadPhotoThread = null;
	private Thread downloadThread = null;
	private Thread downPhotoInfoThread = null;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras: photoPreviewPath is what the loader decodes,
        // while photoOriginalUrl, photoID and photoName drive both downloads and the stored file
        // names.
        photoOriginalUrl = bundle.getString("photoOriginalUrl");
        photoPreviewPath = bundle.getString("photoPreviewPath");
        photoType = bundle.getInt("photoType");
        photoName = bundle.getString("photoName");
        photoID = bundle.getString("photoID");
        
        commentList =  new ArrayList<String>();
        commentAuthorList =  new ArrayList<String>();
        commentDateList =  new ArrayList<String>();
		
        Log.e(TAG, "Start memory<<<<<<<<<<<<<<<<<<<");
		displayAvailMemory();

		// 隐藏标题栏，全屏显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The window features above come before setContentView, which Android requires for
		// requestWindowFeature.
		setContentView(R.layout.photopreview);
		imageView = (ImageView) findViewById(R.id.mImageView);
		// Stays up until loadProgressHandler receives the loader's first result.
		loadProgressDialog = ProgressDialog.show(ServerPhotoPreviewActivity.this,
				null, getString(R.string.str_prodialog_loading_photo)
						.toString());
		// The loader may finish before the rest of onCreate runs, but its result is applied by a
		// main-thread handler, so it is handled only after onCreate returns and the views below
		// exist.
		loadPhotoThread = new LoadPhotoThread();
		loadPhotoThread.start();
		
		// The zoom controls attach to the view with id abs; showOnScreenControls wires the
		// listener that links their visibility to the icons.
		mZoomButtonsController = new ZoomButtonsController(findViewById(R.id.abs));
		showOnScreenControls();
		
		imageInfoView = (ImageView) findViewById(R.id.image_info);
		imageInfoViewSelected = (ImageView) findViewById(R.id.image_info_select);
		imageInfoControl();
		
		downloadView = (ImageView) findViewById(R.id.download);
		downloadViewSelected = (ImageView) findViewById(R.id.download_select);
		downloadPhotoControl();
		
		displayAvailMemory();
		// Fed from dispatchTouchEvent; it drives panning and the tap that shows the zoom controls.
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		System.gc();
		mManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		mSensor = mManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Only built here: onResume registers it and onPause removes it, so readings arrive only
		// while the screen is in front.
		mListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				
				screenDirec(x,y,z);
			}
			
		};
	}
	
	/**
	 * Created on the main thread, so its messages run there. It handles the end of every load,
	 * including reloads after rotation: it shows the decoded bitmap and installs otListener, or,
	 * when no bitmap came out, offers a dialog whose OK deletes the preview file and closes the
	 * screen.
	 */
	Handler loadProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GUI_STOP_NOTIFIER:
				// After a reload caused by rotation this dialog is already gone, and dismissing it
				// again does nothing.
				loadProgressDialog.dismiss();
				// A screen the user has left has no view or window for the result.
				if(isFinishing()) break;
				if(previewBitmap!=null){
					imageView.setImageBitmap(previewBitmap);
					imageView.setOnTouchListener(otListener);
					imageView.invalidate();
				}else{
					AlertDialog photoLoadFailDialog = new AlertDialog.Builder(
							ServerPhotoPreviewActivity.this).setTitle(
							R.string.button_info).setMessage(
							R.string.server_photo_preview_photo_error).setCancelable(
							false).setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// A preview file that could not be decoded is removed before
									// the screen closes.
									File prePhoto = new File(photoPreviewPath);
									prePhoto.delete();
									finish();
								}
							}).show();
					photoLoadFailDialog.getButton(AlertDialog.BUTTON_POSITIVE)
							.setTextSize(Init.buttonTextSize);
				}
				loadPhotoThread.interrupt();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Handles the end of DownOriginalPhotoThread: a successful download is recorded in the local
	 * table even when the screen is closing, and then a success or failure dialog is shown if it
	 * is not.
	 */
	Handler downPhotoProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GUI_STOP_NOTIFIER:
				downloadProgressDialog.dismiss();
				Log.e(TAG, "downloadFlag == "+downloadFlag);
				if (downloadFlag == true) {
					// addDataToDB stores the detail fields the download thread filled in just
					// before posting this message.
					addDataToDB();
				}
				// A screen the user has left has no window for a dialog; the download is recorded above.
				if(isFinishing()) {
					break;
				}
				if (downloadFlag == true) {
					AlertDialog photoDownSuccessDialog = new AlertDialog.Builder(
							ServerPhotoPreviewActivity.this).setTitle(
							R.string.photo_info_save_success_title).setMessage(
							R.string.server_photo_preview_download_success)
							.setCancelable(false).setPositiveButton(
									R.string.button_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
					photoDownSuccessDialog.getButton(
							AlertDialog.BUTTON_POSITIVE).setTextSize(Init.buttonTextSize);
				} else {
					AlertDialog photoDownFailDialog = new AlertDialog.Builder(
							ServerPhotoPreviewActivity.this).setTitle(
							R.string.photo_info_save_failed_title).setMessage(
							R.string.server_photo_preview_download_fail)
							.setCancelable(false).setPositiveButton(
									R.string.button_continue,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
					photoDownFailDialog.getButton(AlertDialog.BUTTON_POSITIVE)
							.setTextSize(Init.buttonTextSize);
				}
				downloadThread.interrupt();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * On success the worker thread has already started the info screen, so this handler shows a
	 * dialog only on failure, and only while the screen is still open.
	 */
	Handler downPhotoInfoProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GUI_STOP_NOTIFIER:
				if(downloadFlag == false && !isFinishing()) {
					AlertDialog photoInfoDownFailDialog = new AlertDialog.Builder(
							ServerPhotoPreviewActivity.this).setTitle(
							R.string.button_info).setMessage(
							R.string.server_photo_info_download_fail)
							.setCancelable(false).setPositiveButton(
									R.string.button_continue,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
					photoInfoDownFailDialog.getButton(AlertDialog.BUTTON_POSITIVE)
					.setTextSize(Init.buttonTextSize);
				}
				photoinfoProgressDialog.dismiss();
				downPhotoInfoThread.interrupt();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Downloads the original file into downPhotoName; only on success does it fetch the details
	 * and copy them into the fields that addDataToDB stores. It posts GUI_STOP_NOTIFIER whether or
	 * not the download worked, so the progress dialog is always closed.
	 */
	private class DownOriginalPhotoThread extends Thread {
		public void run() {
			downOriginalPhoto = new DownOriginalPhoto();
			downOriginalPhoto.download(photoOriginalUrl,downPhotoName);
			downloadFlag = downOriginalPhoto.getDownloadFlag();
			if (downloadFlag == true) {
				getPhotoDetail = new GetPhotoDetail();
				getPhotoDetail.getDetail(photoID);
				// An empty latitude or longitude leaves the field at its previous value, which is
				// 0.0 unless an earlier fetch set it.
				if(!getPhotoDetail.getLat().equals("")) photoLat = Double.parseDouble(getPhotoDetail.getLat());
				if(!getPhotoDetail.getLon().equals("")) photoLon = Double.parseDouble(getPhotoDetail.getLon());
				photoCategory = getPhotoDetail.getCategory();
				photoAlbum = getPhotoDetail.getAlbum();
				photoAuthor = null;
				photoAddress = getPhotoDetail.getAddress();
				photoNote = getPhotoDetail.getNote();
				photoAttention = getPhotoDetail.getAttention();
				photoAuthor = getPhotoDetail.getAuthor();

				photoTakedate = getPhotoDetail.getTakedate();
			}
			Message m = new Message();
			m.what = GUI_STOP_NOTIFIER;
			downPhotoProgressHandler.sendMessage(m);
		}
	};

	/**
	 * Fetches the comments, then the details. Only when both report success does it fill the
	 * fields, put them with the three comment lists into a bundle and start
	 * ServerPhotoInfoMainActivity; downloadFlag ends true only in that case.
	 */
	private class DownPhotoInfoThread extends Thread {
		public void run() {
			downloadFlag = false;
			getPhotoComment = new GetPhotoComment();
			getPhotoComment.getComment(photoID);
			if(getPhotoComment.getDownloadFlag()){
				
				commentList = getPhotoComment.getComment();
				commentAuthorList = getPhotoComment.getCommantAuthor();
				commentDateList = getPhotoComment.getCommentDate();
				getPhotoDetail = new GetPhotoDetail();
				getPhotoDetail.getDetail(photoID);
				if(getPhotoDetail.getDownloadFlag()){
					// downloadFlag is shared with the original-photo download. In this flow the
					// thread clears it first and sets it only when the details arrive, and the
					// handler checks it to decide whether to show the failure dialog.
					downloadFlag = getPhotoDetail.getDownloadFlag();
					photoCategory = getPhotoDetail.getCategory();
					photoAlbum = getPhotoDetail.getAlbum();
					photoAuthor = null;
					photoAddress = getPhotoDetail.getAddress();
					photoNote = getPhotoDetail.getNote();
					photoAttention = getPhotoDetail.getAttention();
					photoAuthor = getPhotoDetail.getAuthor();
					if(!getPhotoDetail.getLon().equals("")) photoLon = Double.parseDouble(getPhotoDetail.getLon());
					if(!getPhotoDetail.getLat().equals("")) photoLat = Double.parseDouble(getPhotoDetail.getLat());
					photoTakedate = getPhotoDetail.getTakedate();
					
					Intent mIntent = new Intent();
					mIntent.setClass(ServerPhotoPreviewActivity.this, ServerPhotoInfoMainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("photoName", photoName);
					bundle.putString("photoCategory", photoCategory);
					bundle.putString("photoAlbum", photoAlbum);
					bundle.putString("photoAddress", photoAddress);
					bundle.putString("photoNote", photoNote);
					bundle.putString("photoAttention", photoAttention);
					bundle.putString("photoID", photoID);
					bundle.putString("photoAuthor", photoAuthor);
					bundle.putString("photoTakedate", photoTakedate);
					bundle.putString("photoOriginalUrl", photoOriginalUrl);
					bundle.putDouble("photoLat", photoLat);
					bundle.putDouble("photoLon", photoLon);
					
					bundle.putStringArrayList("commentList", commentList);
					bundle.putStringArrayList("commentAuthorList", commentAuthorList);
					bundle.putStringArrayList("commentDateList", commentDateList);
					Log.e(TAG, "photoAttention ==== "+photoAttention);
					mIntent.putExtras(bundle);
					startActivity(mIntent);
				}
			}

			Message m = new Message();
			m.what = GUI_STOP_NOTIFIER;
			downPhotoInfoProgressHandler.sendMessage(m);
		}
	};
	
	/**
	 * Loops while isLoadPhoto is set but works only while isScreenDirection is set. It decodes the
	 * preview, keeps it as it is in landscape or turns it 90 degrees in portrait, and records the
	 * shown size; the finally block then clears the request and posts GUI_STOP_NOTIFIER whether or
	 * not decoding worked.
	 */
	private class LoadPhotoThread extends Thread {
		@Override
		public void run() {

			while(isLoadPhoto){
				if (isScreenDirection) {
					try {
						Log.e(TAG, "photoPreviewPath ==== " + photoPreviewPath);
						// If the file is missing or cannot be decoded, decodeFile returns null and
						// getWidth throws; the catch logs it, previewBitmap stays null, and the
						// handler then shows the failure dialog.
						tempBitmap = BitmapFactory.decodeFile(photoPreviewPath);
						bitmapW = tempBitmap.getWidth();
						bitmapH = tempBitmap.getHeight();
						if(screenDirection.equals("landscape")) { 
							previewBitmap = tempBitmap;
						}
						if(screenDirection.equals("portrait")) {
							Matrix matrix = new Matrix();
							// A quarter turn swaps the sides, so a 640×480 decode becomes 480×640,
							// which is why bitmapW and bitmapH are read again from the result.
							matrix.postRotate(90,(tempBitmap.getWidth()/2)+10,(tempBitmap.getHeight()/2)+10);
							previewBitmap = Bitmap.createBitmap(tempBitmap,0,0,tempBitmap.getWidth(),tempBitmap.getHeight(), matrix, true);
							bitmapW = previewBitmap.getWidth();
							bitmapH = previewBitmap.getHeight();
						}
					
					} catch (Exception e) {
						Log.e(TAG, "error ====  " + e.toString());
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						// A toast needs a thread with a message loop: it is shown from the main thread.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ServerPhotoPreviewActivity.this,
										"Error:Out Of Memory!", Toast.LENGTH_SHORT).show();
							}
						});
					} finally {
						Log.e(TAG, "finally!<<<<<");
						// Clearing the request lets the loop idle until screenDirec asks for
						// another decode.
						tempBitmap = null;
						isScreenDirection = false;
						Message m = new Message();
						m.what = GUI_STOP_NOTIFIER;
						loadProgressHandler.sendMessage(m);
					}
					
				}
				
			}

		}
	}

	/**
	 * Installed on the image only once a bitmap is shown; it returns false so the event goes on to
	 * other handlers. On the first press it reads the view size and the scale the image matrix
	 * already holds, and sets the zoom bounds: a start scale of 0.5 gives MIN 0.5, MAX 1 and no
	 * zoom out; 2 gives MIN 1, MAX 2 and no zoom out; 4 gives MIN 1, MAX 4 and no zoom in.
	 */
	final View.OnTouchListener otListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if(INIT_SCALE_RATE == 0) {
					imageViewW = imageView.getWidth();
					imageViewH = imageView.getHeight();
					// Integer division comes before the conversion to float: a 481-pixel-wide view
					// gives a centre of 240.
					centerX =imageViewW/2;
					centerY =imageViewH/2;
					INIT_SCALE_RATE = getScale();
					if(INIT_SCALE_RATE >1 && INIT_SCALE_RATE < 3 ) {
						mZoomButtonsController.setZoomOutEnabled(false);
						MIN_ZOOM = NO_ZOOM;
						MAX_ZOOM = MIN_ZOOM * 2f;
					}else if(INIT_SCALE_RATE > 3) {
						mZoomButtonsController.setZoomInEnabled(false);
						MIN_ZOOM = NO_ZOOM;
						MAX_ZOOM = INIT_SCALE_RATE;
					}else if(INIT_SCALE_RATE == 1) {
						MIN_ZOOM = NO_ZOOM;
						MAX_ZOOM = MIN_ZOOM * 2f;
					}else if(INIT_SCALE_RATE <1) {
						mZoomButtonsController.setZoomOutEnabled(false);
						mZoomButtonsController.setZoomInEnabled(true);
						MIN_ZOOM = INIT_SCALE_RATE;
						MAX_ZOOM = NO_ZOOM;
					}
				}
			}
			return false;
		}
	};

	// 根据加速度传感器判断横竖屏，方向改变时重新加载图片
	private void screenDirec(float x, float y, float z) {
		// A reading above 9 or below -9 on one axis means gravity lies mostly along that axis, so
		// the device is held sideways (x) or upright (y). A reload is requested only when the
		// orientation actually changes, so a steady stream of readings does not keep retriggering
		// it, and only while no load runs: the loader owns tempBitmap until its load ends, and a
		// later reading then takes the turn.
		if ((x > 9 || x < -9) && screenDirection.equals("portrait") && !isScreenDirection) {
			if(previewBitmap!=null) {
				// The ImageView still draws the old bitmap until the handler sets the next one; if
				// the reload fails, this null makes the handler show the failure dialog.
				previewBitmap = null;
			}
			if(tempBitmap!=null) {
				tempBitmap.recycle();
				tempBitmap = null;
			}
			
			screenDirection = "landscape";
			Log.e(TAG, "landscape <<<<<<<<<<<");
			isScreenDirection = true;
		}

		if ((y > 9 || y < -9) && screenDirection.equals("landscape") && !isScreenDirection) {
			if(previewBitmap!=null) {
				previewBitmap = null;
			}
			if(tempBitmap!=null) {
				tempBitmap.recycle();
				tempBitmap = null;
			}
			
			screenDirection = "portrait";
			Log.e(TAG, "portrait <<<<<<<<<<<<<<<");
			isScreenDirection = true;
		}
			
	}
	/**
	 * Opens the local photo table and inserts one row whose four file paths all end in
	 * photoID_photoName under the download folders; photoID 17 and name a.jpg give
	 * .../ixneren/download/photo/17_a.jpg. The table is then closed and the adapter dropped, so
	 * the next use opens a fresh one. photoAttention must be a decimal integer string for
	 * parseInt.
	 */
	private void addDataToDB() {

		if(imageAdapter == null) {
		imageAdapter = new ImageAdapter(this);
		imageAdapter.open();
		}
		Log.e(TAG, "addDataToDB photoID === " + photoID);
		addPhotoID = (int) imageAdapter.createPhoto(0, photoLon, photoLat,
				photoAlt, Init.sdcardDir + "/ixneren/download/.thumb/"
						+ photoID + "_" + photoName, Init.sdcardDir
						+ "/ixneren/download/.minithumb/" + photoID + "_"
						+ photoName, Init.sdcardDir
						+ "/ixneren/download/.preview/" + photoID + "_"
						+ photoName, Init.sdcardDir
						+ "/ixneren/download/photo/" + photoID + "_"
						+ photoName, photoName, photoAddress, photoAlbum, 2,
				photoNote, photoAuthor, photoCategory, 0, photoID, photoTakedate,Integer.parseInt(photoAttention));

		imageAdapter.close();
		imageAdapter = null;
	}

	/**
	 * The view lets go of its bitmap before the bitmaps are recycled, so a recycled bitmap is not
	 * drawn. Clearing both flags ends the loader loop and stops any further decode from starting.
	 */
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		
		Log.e(TAG, "End memory<<<<<<<<<<<<");
		displayAvailMemory();	
		if(mZoomButtonsController!=null) {
			mZoomButtonsController.setVisible(false);
		}
		if(imageView!=null) {
			imageView.setImageBitmap(null);
			imageView = null;
		}
		if (previewBitmap != null && !previewBitmap.isRecycled()) {
			previewBitmap.recycle();
			previewBitmap = null;
			Log.e(TAG, "bitmap recycle<<<<<<<<<<<<<<<<");
		}
		
		if (tempBitmap != null && !tempBitmap.isRecycled()) {
			tempBitmap.recycle();
			tempBitmap = null;
			Log.e(TAG, "tempBitmap recycle<<<<<<<<<<<<<<<<");
		}

		isLoadPhoto = false;
		isScreenDirection = false;
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume <<<<< ");
		// The game-rate delay gives frequent readings for orientation changes; the registration
		// lasts until onPause.
		mManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause <<<<< ");
		mManager.unregisterListener(mListener);
	}

	/**
	 * Both orientations reset INIT_SCALE_RATE, so the next press recomputes the zoom bounds for
	 * the new view size, and both hide the zoom controls.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e(TAG, "MAX_ZOOM === "+MAX_ZOOM);
		Log.e(TAG, "MIN_ZOOM === "+MIN_ZOOM);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			INIT_SCALE_RATE = 0;
			mZoomButtonsController.setVisible(false);
			
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			INIT_SCALE_RATE = 0;
			mZoomButtonsController.setVisible(false);
			
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e(TAG, "I am on low memory ");
		System.gc();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent m) {
		// Only events the view tree leaves unconsumed reach the gesture detector.
		if (super.dispatchTouchEvent(m)) {
			return true;
		} else {
			return mGestureDetector.onTouchEvent(m);
		}
	}

	/**
	 * The matrix is changed in place and also returned. After mapping, pts[2] and pts[3] are the
	 * image's right and bottom edges in view coordinates. For a 1000-pixel-wide image at scale 1
	 * in a 480-pixel view, a left edge at 30 is shifted by -30, and a right edge at 400 is shifted
	 * by +80.
	 */
	public Matrix recalcMatrix(Matrix matrix) {// 关键.对image进行缩放,平移等操作后,看到的image如果大于容器,可能不是你想象中的位置,这时要重置image在容器的坐标
		float[] pts = new float[4];// pts[0] 就是图片 X方向最左边的坐标,pts[1]就是图片Y方向最上边的坐标
									// pts[2]就是图片最后位置的宽度,pts[3]就是图片最后位置的高度
		pts[0] = 0;
		pts[1] = 0;
		pts[2] = imageView.getDrawable().getIntrinsicWidth();
		pts[3] = imageView.getDrawable().getIntrinsicHeight();
		matrix.mapPoints(pts);// 使用矩阵更改点，然后回传结果
		if (pts[0] > 0) {
			matrix.postTranslate(-pts[0], 0);// 把图片移动到左边从0纵坐标开始
		}
		if (pts[1] > 0) {
			matrix.postTranslate(0, -pts[1]);// 把图片移动到上方从0横坐标开始
		}
		if (pts[2] < imageView.getMeasuredWidth()) {// 如果图片最后位置的宽度
													// 小于 容器的宽度
			matrix.postTranslate(imageView.getMeasuredWidth() - pts[2], 0);// 就把它拉到右边
		}
		if (pts[3] < imageView.getMeasuredHeight()) {// 如果图片最后位置的高度
														// 小于 容器的高度
			matrix.postTranslate(0, imageView.getMeasuredHeight() - pts[3]);// 就把它向下拉
		}
		return matrix;
	}

	/******** 判断SDCard是否可用，可用空间是否足够 *********/
	private boolean getMemoryState() {// 判断SDCard是否可用
		if (externalMemoryAvailable()) {
			if (getAvailableExternalMemorySize() > 2) {
				return true;
			} else {
				showDialog(
						getResources().getString(
								R.string.camera_dialog_str_noMemory_title),
						getResources().getString(
								R.string.dialog_str_noMemorySize_message));
				return false;
			}
		} else {
			showDialog(
					getResources().getString(
							R.string.camera_dialog_str_noMemory_title),
					getResources().getString(
							R.string.dialog_str_noMemory_message));
			return false;
		}
	}

	/**
	 * Takes two Strings, so it is a separate method from Activity's showDialog(int).
	 */
	private void showDialog(String title, String msg) {
		AlertDialog photoInfoSaveDialog = new AlertDialog.Builder(
				ServerPhotoPreviewActivity.this).setTitle(title).setMessage(msg)
				.setCancelable(false).setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
		photoInfoSaveDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(
				20);
	}

	/******** 外部存储器(SDCard)可用空间(MB) *********/
	public long getAvailableExternalMemorySize() {
		StatFs stat = new StatFs(Init.sdcardDir.getPath());
		// Size(每一块的字节数)
		long blockSize = stat.getBlockSize();
		// Available(可用多少块)
		long availableBlocks = stat.getAvailableBlocks();
		// The product is taken in long, then divided twice by 1024 down to whole megabytes: 1000
		// blocks of 4096 bytes are 4096000 bytes, which gives 3.
		long availableMemory = (availableBlocks * blockSize) / 1024 / 1024;
		Log.e(TAG, "availableBlocks * blockSize = " + availableMemory);
		return availableMemory;
	}

	/******** SDCard MOUNTED *********/
	public boolean externalMemoryAvailable() {
		// True only when the external storage state is exactly MEDIA_MOUNTED.
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * A press swaps the info icon for its selected form, and the release swaps it back. The
	 * release then shows a progress dialog, whose Back key stops the HTTP requests, and starts
	 * DownPhotoInfoThread; each release starts a new thread.
	 */
	private void imageInfoControl(){
		imageInfoView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if(imageInfoView.getVisibility() == View.VISIBLE){
						imageInfoView.setVisibility(View.INVISIBLE);
					imageInfoViewSelected.setVisibility(View.VISIBLE);
					}
				}
				// 松开后下载照片信息
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (imageInfoViewSelected.getVisibility() == View.VISIBLE) {
						imageInfoView.setVisibility(View.VISIBLE);
						imageInfoViewSelected.setVisibility(View.INVISIBLE);
					}
					// The 100 ms sleep and the collection request run on the main thread before
					// the request starts.
					try {
						Thread.sleep(100);
						System.gc();
					} catch (Exception e) {
					}
					
					photoinfoProgressDialog = ProgressDialog.show(
							ServerPhotoPreviewActivity.this,null,
							getString(R.string.thumboverlay_server_download_photo_info));
					photoinfoProgressDialog
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										Log.e(TAG,
												"cancel photoinfoProgressDialog <<<<<<<<<<<<<<<< ");
										photoinfoProgressDialog.dismiss();
										// getPhotoComment and getPhotoDetail are created by the
										// worker thread, so they may still be null when Back is
										// pressed.
										if (getPhotoComment != null) {
											getPhotoComment.shutdownHttp();
										}
										if (getPhotoDetail != null) {
											getPhotoDetail.shutdownHttp();
										}
									}
									return false;
								}
							});
					downPhotoInfoThread = new DownPhotoInfoThread();
					downPhotoInfoThread.start();
				}
				return false;
			}
        	
        });
        
        imageInfoViewSelected.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.getAction();

				return false;
			}
        	
        });
	}
	
	/******** 下载照片，并写入数据库 ********/
	private void downloadPhotoControl() {
		// A release on the download icon checks the storage, builds the target path
		// photoID_photoName under download/photo, and consults the local table before starting
		// DownOriginalPhotoThread.
		downloadView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if(downloadView.getVisibility() == View.VISIBLE){
						downloadView.setVisibility(View.INVISIBLE);
					downloadViewSelected.setVisibility(View.VISIBLE);}
				}
				// 松开后下载原图
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (downloadViewSelected.getVisibility() == View.VISIBLE) {
						downloadView.setVisibility(View.VISIBLE);
						downloadViewSelected.setVisibility(View.INVISIBLE);
					}
					try {
						Thread.sleep(100);
						System.gc();
					} catch (Exception e) {
					}
					if (getMemoryState()) {
						downPhotoName = new File(Init.sdcardDir
								+ "/ixneren/download/photo/" + photoID + "_"
								+ photoName);
						if(imageAdapter == null) {
							imageAdapter = new ImageAdapter(ServerPhotoPreviewActivity.this);
						}
						
						imageAdapter.open();
						Cursor countCursor = imageAdapter.getPhotoInfo2(photoID);
						// Row present and file present: the count stays 1 and the file-exists
						// dialog is shown. Row present but file gone: the row is deleted, the new
						// query counts 0 and the download starts. No row: the download starts.
						if (countCursor.getCount() > 0
								&& !downPhotoName.exists()) {
							imageAdapter.deletePhoto(photoID);
							countCursor.close();
							countCursor = imageAdapter.getPhotoInfo2(photoID);
						}
						// The count is read before the table is closed: a cursor of a closed
						// database cannot count its rows. The table is closed before the download
						// thread, which opens it again.
						boolean notDownloaded = countCursor.getCount() == 0;
						countCursor.close();
						imageAdapter.close();
						imageAdapter = null;
						if (notDownloaded) {
							downloadProgressDialog = ProgressDialog.show(
									ServerPhotoPreviewActivity.this,null,
									getString(R.string.thumboverlay_server_download_photo));
							downloadProgressDialog
									.setOnKeyListener(new DialogInterface.OnKeyListener() {
										public boolean onKey(
												DialogInterface dialog,
												int keyCode, KeyEvent event) {
											if (keyCode == KeyEvent.KEYCODE_BACK) {
												Log.e(
														TAG,
														"cancel downloadProgressDialog <<<<<<<<<<<<<<<< ");
												downloadProgressDialog
														.dismiss();
												if (downOriginalPhoto != null) {
													downOriginalPhoto
															.shutdownHttp();
												}
												if (getPhotoDetail != null) {
													getPhotoDetail
															.shutdownHttp();
												}
											}
											return false;
										}
									});
							// The download thread opens the table again through addDataToDB once
							// its handler runs.
							downloadThread = new DownOriginalPhotoThread();
							downloadThread.start();
							
						} else {
							AlertDialog photoInfoSaveDialog = new AlertDialog.Builder(
									ServerPhotoPreviewActivity.this).setTitle(
											R.string.button_info).setMessage(
													R.string.server_photo_preview_file_exist).setCancelable(
															false).setPositiveButton(
																	R.string.button_ok,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
															}
														}).show();
							photoInfoSaveDialog.getButton(
									AlertDialog.BUTTON_POSITIVE).setTextSize(
									20);
						}
					}
				}
				return false;
			}

		});
		imageInfoViewSelected.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				event.getAction();

				return false;
			}

		});
	}

	/**
	 * Showing or hiding the zoom buttons also shows or hides the info icon and, for photoType 1,
	 * the download icon, so they come and go together. Each zoom press steps by one fixed rate.
	 */
	private void showOnScreenControls() {
		mZoomButtonsController.setZoomSpeed(500);
		mZoomButtonsController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
			@Override
			public void onVisibilityChanged(boolean visible) {
				if (visible) {
				imageInfoView.setVisibility(View.VISIBLE);
				if(photoType ==1){
				downloadView.setVisibility(View.VISIBLE);
				}
			  }else{
				imageInfoView.setVisibility(View.INVISIBLE);
			    imageInfoViewSelected.setVisibility(View.INVISIBLE);	
			    if(photoType ==1) {
					downloadView.setVisibility(View.INVISIBLE);
					downloadViewSelected.setVisibility(View.INVISIBLE);
				}
			   }
			}

			@Override
			public void onZoom(boolean zoomIn) {
				if (zoomIn) {
					zoomIn(ZOOMIN_SCALE_RATE);
					System.gc();
					displayAvailMemory();
					
				} else {
					zoomOut(ZOOMOUT_SCALE_RATE);
					System.gc();
					displayAvailMemory();
					
				}
			}
		});
	}

	/********************** 放大 ***********************/
	public void zoomIn(float f) {
		
		// Scales are compared as integers in ten-thousandths, and the check looks at the scale
		// before the step. From 1.0 with MAX_ZOOM 2 the presses give 1.25, 1.5625, 1.953 and
		// 2.441; the next press finds 24414 ≥ 20000 and turns zoom in off.
		int currentScale =(int)(getScale()*10000);
		int maxScale =(int)(MAX_ZOOM * 10000);
		if(currentScale >= maxScale){
			mZoomButtonsController.setZoomInEnabled(false);
		} else{
			mZoomButtonsController.setZoomOutEnabled(true);
		    Matrix matrix = imageView.getImageMatrix();
		    matrix.postScale(f, f, centerX, centerY);
		    recalcMatrix(matrix);
		    imageView.setImageMatrix(matrix);
		    imageView.invalidate();/*重绘:放大缩小图片时要把界面也重绘下，不然就显示不出效果*/
		} 
	}

	/********************** 缩小 ***********************/
	public void zoomOut(float f) {
		// Unlike zoomIn, this tests the scale after the step. From 1.25 with MIN_ZOOM 1, 1.25 ×
		// 0.8 gives about 1.0, which is 10000 and not below 10000, so it steps to 1; the next
		// press gives 8000 and turns zoom out off.
		int newScale = (int)(getScale() * f * 10000);
		int minScale = (int)(MIN_ZOOM * 10000);
		if (newScale < minScale) {
			mZoomButtonsController.setZoomOutEnabled(false);
		} else {
			mZoomButtonsController.setZoomInEnabled(true);
			Matrix matrix = imageView.getImageMatrix();
			matrix.postScale(f, f, centerX, centerY);
			recalcMatrix(matrix);
			imageView.setImageMatrix(matrix);
			imageView.invalidate();
		}
	}
	
	/**
	 * Only scaling and translation are applied to the image matrix here, so its x scale entry is
	 * the current zoom level.
	 */
	protected float getScale() {
		Matrix matrix = imageView.getImageMatrix();
		return getValue(matrix, Matrix.MSCALE_X);
	}

	protected float getValue(Matrix matrix, int whichValue) {
		float[] matrixvalue = new float[9];
		matrix.getValues(matrixvalue);
		return matrixvalue[whichValue];
	}

	/********* 记录可用内存 ****************/
	private void displayAvailMemory() {
		StringBuffer sbf = new StringBuffer();
		ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(outInfo);
		// Shifting by 10 turns bytes into kilobytes: 2097152 >> 10 is 2048k.
		sbf.append("\n================memory is:---->").append(
				outInfo.availMem >> 10).append("k");
		Log.e(TAG, sbf.toString());
	}
	
	/**
	 * A pan step followed by recalcMatrix, so the image edges are pinned before the redraw.
	 */
	public void postTranslate(float distanceX, float distanceY) {
		Matrix matrix = imageView.getImageMatrix();
		matrix.postTranslate(distanceX, distanceY);
		recalcMatrix(matrix);
		imageView.setImageMatrix(matrix);
		imageView.invalidate();
	}
	
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {  
    	@Override
    	public boolean onScroll(MotionEvent e1, MotionEvent e2,
    			float distanceX, float distanceY) {
    		float tempZoom = getScale();
    		mZoomButtonsController.setVisible(false);
			// bitmapW and bitmapH are the size of the bitmap shown, after any rotation. Panning happens only
			// along axes where the scaled image is larger than the view. The distances are negated
			// because GestureDetector reports the old position minus the new one.
			if(bitmapH*tempZoom>imageViewH&&bitmapW*tempZoom<imageViewW) {
				postTranslate(0,-distanceY);
			} else if(bitmapH*tempZoom<imageViewH&&bitmapW*tempZoom>imageViewW) {
				postTranslate(-distanceX,0);
			} else if(bitmapH*tempZoom>imageViewH&&bitmapW*tempZoom>imageViewW) {
				postTranslate(-distanceX, -distanceY);
			} else if(bitmapH*tempZoom<imageViewH&&bitmapW*tempZoom<imageViewW) {
				postTranslate(0, 0);
			}
    	    		
    		return true;
    	}

    	// 单击图像时显示缩放按钮
    	@Override
    	public boolean onSingleTapUp(MotionEvent e) {
    		mZoomButtonsController.setVisible(true);
    		return true;
    	}
    }

}
