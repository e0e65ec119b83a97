/*
 * Shows one stored photo full screen and lets the user zoom it, pan it, open its info screen and
 * upload it behind a timed progress bar. onCreate reads the paths from the Intent, loads the
 * photo's database record through ImageAdapter, and starts LoadPhotoThread, which decodes the file
 * (rotated 90 degrees in portrait) and posts GUI_STOP_NOTIFIER so loadProgressHandler shows the
 * image or an error. The accelerometer callback flips screenDirection and raises
 * isScreenDirection, and the still-running load thread then decodes again. Zoom buttons and scroll
 * gestures edit the ImageView matrix and pass it through recalcMatrix. Upload checks state,
 * network and sign-in, then UploadThread runs UploadPhoto while mProgressHandler advances the bar
 * until a result dialog ends it.
 */
package com.ixneren.widget;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.ZoomButtonsController;

import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.http.UploadPhoto;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.signin.SigninActivity;

import java.io.File;

public class SDPhotoPreviewActivity extends Activity {
	/**
	 * LoadPhotoThread sends this code after each decode attempt, whether it succeeded or not.
	 */
	protected static final int GUI_STOP_NOTIFIER = 0x108;// 加载结束
	protected static final int GUI_THREADING_NOTIFIER = 0x109;// 加载进行中
	private static String TAG = "SDPhotoPreviewActivity";
	private ImageView imageView = null;
	private ZoomButtonsController mZoomButtonsController = null;
	private ImageView imageInfoView = null;
	private ImageView imageInfoViewSelected = null;
	private ImageView uploadView = null;
	private ImageView uploadViewSelected = null;
	/**
	 * Both limits stay 0 until the first ACTION_DOWN on the image, when otListener sets them from
	 * the initial scale; zoomIn and zoomOut compare the current scale against them.
	 */
	private float MAX_ZOOM = 0.0f;
	private float MIN_ZOOM = 0.0f;
	static final float NO_ZOOM = 1;
	static final float ZOOMIN_SCALE_RATE = 1.25f;
	static final float ZOOMOUT_SCALE_RATE = 0.8f;
	/**
	 * Matrix scale the ImageView had at the first touch. 0 means not yet measured, and
	 * onConfigurationChanged resets it to 0 so the next touch measures again for the new view
	 * size.
	 */
	private float INIT_SCALE_RATE = 0.0f;
	/**
	 * Set by LoadPhotoThread from the decoded file before any rotation; onScroll multiplies them
	 * by the current scale to decide which axes can pan.
	 */
	private int bitmapW = 0;
	private int bitmapH = 0;
	private int imageViewW = 0;
	private int imageViewH = 0;
	/**
	 * Zoom pivot, half the view size. The halving is integer division before widening, so a
	 * 481-pixel-wide view gives 240.0.
	 */
	private float centerX = 0.0f;
	private float centerY = 0.0f;
	private Bitmap previewBitmap = null;
	private String photoPath = null;
	private int photoType = 0;
	private int galleryPosition = -1;
	private int galleryPhotoID = -1;

	/**
	 * Cleared by the stop button and by onDestroy; UploadThread posts a result dialog only while
	 * it is still true.
	 */
	private boolean runUploadThread = true;
	private int uploadTime = 0;
	/**
	 * These statics are shared by every instance. delayed scales the tick delay below
	 * delayedProgress, mProgress is the bar value the ticks track, and endProgress set to 100
	 * tells the next tick to finish the bar.
	 */
	public static int delayed = 0;
	public static int mProgress = 0;
	private int delayedProgress = 0;
	private ProgressDialog uploadProgressDialog = null;
	private final static int MAX_PROGRESS = 100;
	public static int endProgress = 0;
	private Thread uploadThread = null;
	private UploadPhoto upload = null;

	private ImageAdapter imageAdapter = null;
	private Cursor infoCursor = null;
	private File photoPathFile = null;
	private String photoName = null;
	private String photoAddress = null;
	private String photoNote = null;
	private String albumName = null;
	private String photoAuthor = null;
	private int photoState = 0;
	private String photoTakeDate = null;
	public static String photoThumbPath = null;
	private String photoPreThumbPath = null;
	private String photoLat = null;
	private String photoLon = null;

	private String networkState = null;
	private int onTapPhotoID = 0;
	private int photoID = 0;
	private String serverPhotoID = null;
	private String photoAttention = "0";
	private String flag = null;
	private int photoresolution = 0;

	private SensorManager mManager = null;
	private Sensor mSensor = null;
	private SensorEventListener mListener = null;
	/**
	 * Volatile because the sensor callback on the main thread writes these flags and
	 * LoadPhotoThread reads them in its loop.
	 */
	private volatile String screenDirection = "portrait";
	private Thread loadPhotoThread = null;
	private volatile boolean isLoadPhoto = true;
	private volatile boolean isScreenDirection = true;
	private Bitmap tempBitmap = null;
	private ProgressDialog loadProgressDialog;
	private ProgressDialog downloadProgressDialog;
	private CheckBox checkBox = null;
	/**
	 * Runs on the main thread. A non-null previewBitmap is shown, and only then is otListener
	 * attached, so the zoom limits are measured on a displayed image. A null bitmap means the
	 * decode threw or ran out of memory, and the dialog's only button finishes the activity.
	 */
	Handler loadProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GUI_STOP_NOTIFIER:
				loadProgressDialog.dismiss();
				if (previewBitmap != null) {
					imageView.setImageBitmap(previewBitmap);
					imageView.setOnTouchListener(otListener);
					imageView.invalidate();
				} else {
					new AlertDialog.Builder(SDPhotoPreviewActivity.this)
							.setTitle(R.string.button_info)
							.setMessage(R.string.server_photo_preview_photo_error)
							.setCancelable(false)
							.setPositiveButton(R.string.button_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											finish();
										}
									}).show().getButton(AlertDialog.BUTTON1)
							.setTextSize(Init.buttonTextSize);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	Handler downProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GUI_STOP_NOTIFIER:
				downloadProgressDialog.dismiss();
				Thread.currentThread().interrupt();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * On the first ACTION_DOWN after loading or after an orientation change, records the view size
	 * and initial scale and picks zoom bounds. Example: initial scale 0.5 gives MIN 0.5 and MAX 1
	 * with zoom out off; scale 2 gives MIN 1 and MAX 2; scale 4 gives MIN 1 and MAX 4 with zoom in
	 * off. A scale of exactly 3.0 matches no branch, so the limits keep their earlier values.
	 */
	final OnTouchListener otListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& INIT_SCALE_RATE == 0.0f) {
				imageViewW = imageView.getWidth();// imageView本身的宽度
				imageViewH = imageView.getHeight();// imageView本身的高度
				centerX = imageViewW / 2;
				centerY = imageViewH / 2;
				INIT_SCALE_RATE = getScale();
				if (INIT_SCALE_RATE > 1.0f && INIT_SCALE_RATE < 3.0f) {
					mZoomButtonsController.setZoomOutEnabled(false);
					MIN_ZOOM = NO_ZOOM;
					MAX_ZOOM = 2;
				} else if (INIT_SCALE_RATE > 3.0f) {
					mZoomButtonsController.setZoomInEnabled(false);
					MIN_ZOOM = NO_ZOOM;// 支持的缩小极限
					MAX_ZOOM = INIT_SCALE_RATE;
				} else if (INIT_SCALE_RATE == 1.0f) {
					MIN_ZOOM = NO_ZOOM;// 支持的缩小极限
					MAX_ZOOM = 2;
				} else if (INIT_SCALE_RATE < 1.0f) {
					mZoomButtonsController.setZoomOutEnabled(false);
					mZoomButtonsController.setZoomInEnabled(true);
					MIN_ZOOM = INIT_SCALE_RATE;// 支持的缩小极限
					MAX_ZOOM = NO_ZOOM;
				}
			}
			// Returning false leaves the event unconsumed by this listener.
			return false;
		}
	};

	/**
	 * Last random delay factor drawn by mProgressHandler.
	 */
	int randomNumber = 0;
	/**
	 * Self-rescheduling tick that fakes upload progress with message 0. Below delayedProgress it
	 * adds 1 every delayed times 1..120 ms; from there up to 97 it adds 1 every 40..8800 ms; at 98
	 * it polls every 200 ms until a result dialog sets endProgress. Example on WIFI with
	 * uploadTime 10: delayed is 1, so the early steps take 1..120 ms each.
	 */
	Handler mProgressHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Finishing path. From mProgress 40 the bar jumps by 59 to 99, one more tick is queued
			// 500 ms out, and mProgress becomes 100, so that tick takes the dismiss branch.
			if (endProgress == 100) {
				endProgress = 0;
				uploadProgressDialog.incrementProgressBy(MAX_PROGRESS
						- mProgress - 1);
				mProgress += (MAX_PROGRESS - mProgress - 1);
				Log.e(TAG, "mProgress += (100 - mProgress) <<<<<<<<<<<<"
						+ mProgress);
				mProgressHandler.sendEmptyMessageDelayed(0, 500);
				mProgress+=1;
			} else if (networkState.equals("GPRS") || networkState.equals("WIFI")) {
				if (mProgress >= MAX_PROGRESS) {
					Log.e(TAG, "dialog dismiss<<<<<<<<<<");
					uploadProgressDialog.dismiss();
				} else if (mProgress >= delayedProgress
						&& mProgress < MAX_PROGRESS - 2) {
					randomNumber = (int) (Math.random() * 220) + 1;
					mProgress += 1;
					uploadProgressDialog.incrementProgressBy(1);
					mProgressHandler.sendEmptyMessageDelayed(0,
							(randomNumber * 40));
				} else if (mProgress == MAX_PROGRESS - 2) {
					mProgressHandler.sendEmptyMessageDelayed(0, 200);
				} else {
					randomNumber = (int) (Math.random() * 120) + 1;
					mProgress += 1;
					uploadProgressDialog.incrementProgressBy(1);
					mProgressHandler.sendEmptyMessageDelayed(0, (delayed
							* randomNumber));
				}
			}
		}
	};

	/**
	 * Posted by UploadThread after a successful upload; the photo name is shown with each
	 * semicolon turned into a colon.
	 */
	Handler uploadSucceedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			new AlertDialog.Builder(SDPhotoPreviewActivity.this)
					.setTitle(R.string.camera_control_dialog_upload_succeed_title)
					.setMessage(
							getString(R.string.camera_control_dialog_upload_succeed_message0)
									+ photoName.replace(";", ":")
									+ "\n"
									+ getString(R.string.camera_control_dialog_upload_succeed_message1))
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Setting endProgress to 100 makes the next progress tick run
									// the bar to its end. There is no bar on a network other than
									// GPRS or WIFI.
									if (uploadProgressDialog != null) {
										endProgress = 100;
										uploadProgressDialog.dismiss();
									}
								}
							}).show().getButton(AlertDialog.BUTTON1)
					.setTextSize(Init.buttonTextSize);
		}
	};

	/**
	 * Posted by UploadThread when UploadPhoto reports -1; its button ends the bar the same way the
	 * success dialog does.
	 */
	Handler uploadFailedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			new AlertDialog.Builder(SDPhotoPreviewActivity.this)
					.setTitle(R.string.camera_control_dialog_upload_failed_title)
					.setMessage(
							R.string.camera_control_dialog_upload_failed_message)
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (uploadProgressDialog != null) {
										endProgress = 100;
										uploadProgressDialog.dismiss();
									}
								}
							}).show().getButton(AlertDialog.BUTTON1)
					.setTextSize(Init.buttonTextSize);
		}
	};

	/**
	 * Order matters: the record is read before the load thread starts because getPhotoData may
	 * replace photoPath, and the load dialog exists before the thread runs because the thread's
	 * finish message dismisses it. The sensor listener is created here but registered only in
	 * onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// endProgress is static, so a previous instance could have left it at 100; without this
		// reset the first tick would jump straight to the end.
		endProgress = 0;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Expects extras with these keys; getExtras returns null when the Intent carries none.
		photoPath = bundle.getString("photoPath");
		photoThumbPath = bundle.getString("photoThumbPath");
		galleryPosition = bundle.getInt("galleryPosition");
		galleryPhotoID = bundle.getInt("galleryPhotoID");
		onTapPhotoID = bundle.getInt("onTapPhotoID");
		flag = bundle.getString("flag");

		// photo path
		photoPathFile = new File(photoPath);
		Log.e(TAG, "photoPath  ======== " + photoPath);
		Log.e(TAG, "photoThumbPath ==== " + photoThumbPath);
		Log.e(TAG, "Start memory<<<<<<<<<<<<<<<<<<<");
		displayAvailMemory();

		// header
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photopreview);

		getPhotoData();// get photo data

		// show image
		imageView = (ImageView) findViewById(R.id.mImageView);
		loadProgressDialog = ProgressDialog.show(SDPhotoPreviewActivity.this,
				null, getString(R.string.str_prodialog_loading_photo));
		loadPhotoThread = new LoadPhotoThread();
		loadPhotoThread.start();

		mZoomButtonsController = new ZoomButtonsController(
				findViewById(R.id.abs));
		showOnScreenControls();// zoom control
		imageInfoView = (ImageView) findViewById(R.id.image_info);
		imageInfoViewSelected = (ImageView) findViewById(R.id.image_info_select);
		imageInfoControl();
		uploadView = (ImageView) findViewById(R.id.upload);
		uploadViewSelected = (ImageView) findViewById(R.id.upload_select);
		uploadPhotoControl();

		displayAvailMemory();
		// Receives only the touch events no view consumed, through dispatchTouchEvent.
		mGestureDetector = new GestureDetector(this, new MyGestureListener());// 初始化GestureDetector

		System.gc();

		// get sensor manage object
		mManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// get accelerometer object
		mSensor = mManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// create SensorEventListener
		mListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			public void onSensorChanged(SensorEvent event) {
				// value[0]:X轴；Value[1]:Y轴；values[2]:Z轴
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				screenDirec(x, y, z);
			}
		};
	}

	/**
	 * |x| above 9 means the device lies on its side, |y| above 9 means it stands upright; in
	 * between the direction stays as it was. Each branch acts only on a real change, so repeated
	 * readings do not trigger new decodes. previewBitmap is dropped without recycling because the
	 * ImageView may still be drawing it.
	 */
	private void screenDirec(float x, float y, float z) {
		if (x > 9 || x < -9) {
			if (screenDirection.equals("portrait")) {
				if (previewBitmap != null) {
					previewBitmap = null;
				}
				if (tempBitmap != null) {
					tempBitmap.recycle();
					tempBitmap = null;
				}
				screenDirection = "landscape";
				Log.e(TAG, "landscape <<<<<<<<<<<");
				isScreenDirection = true;
			}
		}
		if (y > 9 || y < -9) {
			if (screenDirection.equals("landscape")) {
				if (previewBitmap != null) {
					previewBitmap = null;
				}
				if (tempBitmap != null) {
					tempBitmap.recycle();
					tempBitmap = null;
				}
				screenDirection = "portrait";
				Log.e(TAG, "portrait <<<<<<<<<<<<<<<");
				isScreenDirection = true;
			}
		}
	}

	/**
	 * Reads the photo's row by fixed column positions; with several rows the last one wins, and
	 * with none every field keeps its earlier value and photoPath stays as the Intent gave it.
	 * Column 20 is read as an int and kept as a string for the info screen. The cursor and adapter
	 * are closed before returning.
	 */
	private void getPhotoData() {
		if (imageAdapter == null) {
			imageAdapter = new ImageAdapter(SDPhotoPreviewActivity.this);
		}
		imageAdapter.open();
		infoCursor = imageAdapter.getPhotoInfo(photoThumbPath);
		while (infoCursor.moveToNext()) {
			photoID = infoCursor.getInt(0);
			serverPhotoID = infoCursor.getString(18);
			photoType = infoCursor.getInt(14);
			photoAddress = infoCursor.getString(11);
			photoNote = infoCursor.getString(15);
			albumName = infoCursor.getString(10);
			photoName = infoCursor.getString(9);
			photoAuthor = infoCursor.getString(16);
			photoState = infoCursor.getInt(13);
			photoTakeDate = infoCursor.getString(12);
			photoPreThumbPath = infoCursor.getString(7);
			photoPath = infoCursor.getString(8);
			photoPathFile = new File(photoPath);
			photoLat = infoCursor.getString(3);
			photoLon = infoCursor.getString(2);
			photoresolution = infoCursor.getInt(17);
			photoAttention = String.valueOf(infoCursor.getInt(20));
		}
		Log.e(TAG, "photoAddress ==== " + photoAddress);
		Log.e(TAG, "photoNote ==== " + photoNote);
		Log.e(TAG, "photoName ==== " + photoName);
		Log.e(TAG, "photoAuthor ==== " + photoAuthor);

		infoCursor.close();
		imageAdapter.close();
	}

	/**
	 * The view lets go of the bitmap before it is recycled so it never draws a recycled one.
	 * Clearing isLoadPhoto ends the load thread's loop, and clearing runUploadThread stops
	 * UploadThread from posting a dialog to a finished activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		displayAvailMemory();
		if (mZoomButtonsController != null) {
			mZoomButtonsController.setVisible(false);
		}
		if (imageView != null) {
			imageView.setImageBitmap(null);
			imageView = null;
		}
		if (previewBitmap != null && !previewBitmap.isRecycled()) {
			previewBitmap.recycle();
			previewBitmap = null;
			Log.e(TAG, "previewBitmap recycle<<<<<<<<<<<<<<<<");
		}
		if (tempBitmap != null && !tempBitmap.isRecycled()) {
			tempBitmap.recycle();
			tempBitmap = null;
			Log.e(TAG, "tempBitmap recycle<<<<<<<<<<<<<<<<");
		}
		runUploadThread = false;
		isLoadPhoto = false;
		isScreenDirection = false;
		mProgressHandler.removeMessages(0);	// no result dialog ends the progress ticks now
		System.gc();
	}

	/**
	 * Sensor updates arrive only while the activity is in the foreground, at the game rate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume <<<<< ");
		mManager.registerListener(mListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause <<<<< ");
		mManager.unregisterListener(mListener);
	}

	/*
	 * 当设备横屏或者竖屏时执行
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mZoomButtonsController.setVisible(false);
			INIT_SCALE_RATE = 0.0f;
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mZoomButtonsController.setVisible(false);
			INIT_SCALE_RATE = 0.0f;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e(TAG, "I am on low memory ");
		System.gc();
	}

	private GestureDetector mGestureDetector;

	/**
	 * The gesture detector sees an event only when the view hierarchy did not consume it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent m) {
		if (!super.dispatchTouchEvent(m))
			return mGestureDetector.onTouchEvent(m);
		else
			return true;
	}

	/**
	 * distanceX and distanceY are the previous position minus the current one, so negating them
	 * moves the image with the finger.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Pans only along axes where the scaled image is larger than the view. Example: a
			// 400x300 image at scale 2 in a 480x800 view is 800 wide and 600 high, so only
			// horizontal moves apply. When one side exactly equals the view no branch matches and
			// nothing moves.
			float tempZoom = getScale();
			mZoomButtonsController.setVisible(false);
			if (bitmapH * tempZoom > imageViewH
					&& bitmapW * tempZoom < imageViewW) {
				postTranslate(0, -distanceY);
			} else if (bitmapH * tempZoom < imageViewH
					&& bitmapW * tempZoom > imageViewW) {
				postTranslate(-distanceX, 0);
			} else if (bitmapH * tempZoom > imageViewH
					&& bitmapW * tempZoom > imageViewW) {
				postTranslate(-distanceX, -distanceY);
			} else if (bitmapH * tempZoom < imageViewH
					&& bitmapW * tempZoom < imageViewW) {
				postTranslate(0, 0);
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			mZoomButtonsController.setVisible(true);
			return true;
		}
	}

	/**
	 * Maps the image's top-left and bottom-right corners through the matrix, then shifts it to
	 * close gaps at the view edges. Example: a 400-wide image at scale 2 whose left edge sits at
	 * 30 is moved left by 30. The corners are not recomputed between shifts, so all four checks
	 * use the positions from before any correction; an image narrower than the view with its left
	 * edge at 0 is shifted until its right edge meets the view's right edge.
	 */
	public Matrix recalcMatrix(Matrix matrix) {
		float[] pts = new float[4];
		pts[0] = 0;
		pts[1] = 0;
		pts[2] = imageView.getDrawable().getIntrinsicWidth();
		pts[3] = imageView.getDrawable().getIntrinsicHeight();

		matrix.mapPoints(pts);
		// 如果当前的图像坐标(xy)大于0 、移动回来
		if (pts[0] > 0) {
			matrix.postTranslate(-pts[0], 0);
		}

		if (pts[1] > 0) {
			matrix.postTranslate(0, -pts[1]);
		}

		if (pts[2] < imageView.getMeasuredWidth()) {
			matrix.postTranslate((imageView.getMeasuredWidth() - pts[2]), 0);
		}

		if (pts[3] < imageView.getMeasuredHeight()) {
			matrix.postTranslate(0, (imageView.getMeasuredHeight() - pts[3]));
		}

		return matrix;
	}

	/**
	 * Swaps in the pressed icon on ACTION_DOWN and restores it on ACTION_UP, then opens
	 * SDPhotoInfoMainActivity with the identifiers the info screen needs. The 100 ms sleep and gc
	 * run on the main thread before the launch.
	 */
	private void imageInfoControl() {
		imageInfoView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (imageInfoView.getVisibility() == View.VISIBLE) {
						imageInfoView.setVisibility(View.INVISIBLE);
						imageInfoViewSelected.setVisibility(View.VISIBLE);
					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (imageInfoViewSelected.getVisibility() == View.VISIBLE) {
						imageInfoView.setVisibility(View.VISIBLE);
						imageInfoViewSelected.setVisibility(View.INVISIBLE);
					}
					try {
						Thread.sleep(100);
						System.gc();
					} catch (Exception e) {
					}
					Intent mIntent = new Intent();
					mIntent.setClass(SDPhotoPreviewActivity.this,
							SDPhotoInfoMainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("photoThumbPath", photoThumbPath);
					bundle.putInt("galleryPosition", galleryPosition);
					bundle.putInt("galleryPhotoID", galleryPhotoID);
					bundle.putString("flag", flag);
					bundle.putInt("photoID", photoID);
					bundle.putString("serverPhotoID", serverPhotoID);
					bundle.putString("photoAttention", photoAttention);

					mIntent.putExtras(bundle);
					startActivity(mIntent);
				}
				return false;
			}
		});

		imageInfoViewSelected.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				}
				return false;
			}
		});
	}

	/**
	 * Same pressed-icon feedback as the info button; ACTION_UP starts upload().
	 */
	private void uploadPhotoControl() {
		uploadView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (uploadView.getVisibility() == View.VISIBLE) {
						uploadView.setVisibility(View.INVISIBLE);
						uploadViewSelected.setVisibility(View.VISIBLE);
					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (uploadViewSelected.getVisibility() == View.VISIBLE) {
						uploadView.setVisibility(View.VISIBLE);
						uploadViewSelected.setVisibility(View.INVISIBLE);
					}
					try {
						Thread.sleep(100);
						System.gc();
					} catch (Exception e) {
					}
					upload();
				}
				return false;
			}
		});

		imageInfoViewSelected.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				}
				return false;
			}
		});
	}

	/**
	 * While held, a zoom button repeats every 500 ms. The upload icon is shown or hidden only on
	 * tab0 and only when serverPhotoID is the empty string, the value the record keeps for a photo
	 * not yet on the server.
	 */
	private void showOnScreenControls() {
		mZoomButtonsController.setZoomSpeed(500);
		mZoomButtonsController
				.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
					public void onVisibilityChanged(boolean visible) {
						if (visible) {
							imageInfoView.setVisibility(View.VISIBLE);
							if (PhotoManagerTabActivity.TABID.equals("tab0")) {
								if (serverPhotoID.equals("")) {
									uploadView.setVisibility(View.VISIBLE);
								}
							}
						} else {
							imageInfoView.setVisibility(View.INVISIBLE);
							if (PhotoManagerTabActivity.TABID.equals("tab0")) {
								if (serverPhotoID.equals("")) {
									uploadView.setVisibility(View.INVISIBLE);
								}
							}
							imageInfoViewSelected.setVisibility(View.INVISIBLE);
							uploadViewSelected.setVisibility(View.INVISIBLE);
						}
					}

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

	/**
	 * Checks the current scale before scaling, after both sides are multiplied by 10000 and
	 * truncated, so differences below 1/10000 count as equal. Example: at scale 1.9 with MAX_ZOOM
	 * 2 the step goes ahead and gives 2.375, and the next press disables zoom in.
	 */
	public void zoomIn(float scale) {
		if ((int) (getScale() * 10000) >= (int) (MAX_ZOOM * 10000)) {
			mZoomButtonsController.setZoomInEnabled(false);
		} else {
			mZoomButtonsController.setZoomOutEnabled(true);
			Matrix matrix = imageView.getImageMatrix();
			matrix.postScale(scale, scale, centerX, centerY);
			recalcMatrix(matrix);
			imageView.setImageMatrix(matrix);
			imageView.invalidate();
		}
	}

	/**
	 * Unlike zoomIn, tests the scale the step would produce: at scale 1.1 with MIN_ZOOM 1 the
	 * result would be 0.88, so nothing moves and zoom out is disabled.
	 */
	public void zoomOut(float scale) {
		if ((int) ((getScale() * scale) * 10000) < (int) (MIN_ZOOM * 10000)) {
			mZoomButtonsController.setZoomOutEnabled(false);
		} else {
			mZoomButtonsController.setZoomInEnabled(true);
			Matrix matrix = imageView.getImageMatrix();
			matrix.postScale(scale, scale, centerX, centerY);
			recalcMatrix(matrix);
			imageView.setImageMatrix(matrix);
			imageView.invalidate();
		}
	}

	/**
	 * Uses only MSCALE_X; the matrix here is only scaled uniformly and translated, so that entry
	 * is the overall scale.
	 */
	protected float getScale() {
		Matrix matrix = imageView.getImageMatrix();
		return getValue(matrix, Matrix.MSCALE_X);
	}

	/**
	 * Matrix values come out as nine floats in row-major order, and the Matrix constant is the
	 * index into them.
	 */
	protected float getValue(Matrix matrix, int whichValue) {
		float[] matrixvalue = new float[9];
		matrix.getValues(matrixvalue);
		return matrixvalue[whichValue];
	}

	/**
	 * availMem is in bytes; shifting right by 10 logs kilobytes, so 1048576 bytes prints 1024.
	 */
	private void displayAvailMemory() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(outInfo);
		long size = outInfo.availMem;
		size = size >> 10;
		Log.e(TAG, "AvailMemory ==== " + size);
	}

	public void postTranslate(float distanceX, float distanceY) {
		Matrix matrix = imageView.getImageMatrix();
		matrix.postTranslate(distanceX, distanceY);
		recalcMatrix(matrix);
		imageView.setImageMatrix(matrix);
		imageView.invalidate();
	}

	// upload photo
	private void upload() {
		getPhotoData();
		if (UploadPhoto.uploadEndState == 0) {
			AlertDialog uploadisRunDialog = new AlertDialog.Builder(
					SDPhotoPreviewActivity.this)
					.setTitle(
							getString(R.string.camera_control_dialog_upload_progress_alert))
					.setMessage(
							getString(R.string.camera_control_dialog_upload_progress_photo_isuploading0)
									+ photoName.replace(";", ":")
									+ "\n"
									+ getString(R.string.camera_control_dialog_upload_progress_photo_isuploading1))
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();
			uploadisRunDialog.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
		} else if (photoState == 1) {
			AlertDialog uploadisRunDialog = new AlertDialog.Builder(
					SDPhotoPreviewActivity.this)
					.setTitle(
							getString(R.string.camera_control_dialog_upload_progress_alert))
					.setMessage(getString(R.string.sd_photo_preview_file_uploaded))
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();
			uploadisRunDialog.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
		} else if (getWifiGprsSetting(true)) {// network is available
			if (SigninActivity.sessionid == null) {// not signed in
				AlertDialog sessionidNotnullDialog = new AlertDialog.Builder(
						SDPhotoPreviewActivity.this)
						.setTitle(getString(R.string.button_info))
						.setMessage(
								R.string.camera_control_dialog_upload_savephoto_sessionid_notnull)
						.setCancelable(false)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

									}
								}).show();
				sessionidNotnullDialog.getButton(AlertDialog.BUTTON1)
						.setTextSize(Init.buttonTextSize);
			} else if (SigninActivity.strUsername.equals("guest")) {
				if (CameraDialogActivity.showCheckBox == true) {
					LayoutInflater factory = LayoutInflater
							.from(SDPhotoPreviewActivity.this);
					final View unSigninView = factory.inflate(
							R.layout.alert_dialog_unsignin, null);
					checkBox = (CheckBox) unSigninView
							.findViewById(R.id.checkbox);
					checkBox.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (checkBox.isChecked()) {
								CameraDialogActivity.showCheckBox = false;
								Log.e(TAG, "ischecked <<<<<<<<<<<<<<<<,");
							} else {
								CameraDialogActivity.showCheckBox = true;
								Log.e(TAG, "unchecked <<<<<<<<<<<<<<<<,");
							}
						}
					});
					AlertDialog unSigninDialog = new AlertDialog.Builder(
							SDPhotoPreviewActivity.this)
							.setTitle(R.string.button_info)
							.setView(unSigninView)
							.setCancelable(false)
							.setPositiveButton(
									R.string.button_continue,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											uploadPhoto();
										}
									})
							.setNegativeButton(
									R.string.camera_control_dialog_upload_progress_button_stop,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

										}
									}).show();
					unSigninDialog.getButton(AlertDialog.BUTTON1).setTextSize(
							20);
					unSigninDialog.getButton(AlertDialog.BUTTON2).setTextSize(
							20);
				} else {
					uploadPhoto();
				}
			} else {
				uploadPhoto();
			}
		}
	}

	/**
	 * Estimates duration as file kilobytes divided by the configured speed. Example at 500 KB and
	 * speed 20: 25, which GPRS rounds down to 20 and WIFI rounds up to 30; the shown range adds
	 * 10, 20 or 30 more. GPRS computes delayed before rounding and WIFI after, so WIFI 30 gives
	 * delayed 5. On any other network no bar is built but the upload still starts.
	 */
	private void uploadPhoto() {
		endProgress = 0;
		runUploadThread = true;
		if ("GPRS".equals(networkState)) {
			uploadTime = (int) (photoPathFile.length() / 1024 / Init.GPRSUploadSpeed);
			delayed = (uploadTime * 10) / 60;// 文件时间转换成进度条时间
			Log.e(TAG, "delayed <<<<< " + delayed);
			delayedProgress = 91 - (int) (Math.random() * 4.0) + 1;
			uploadProgressDialog = new ProgressDialog(
					SDPhotoPreviewActivity.this);
			uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress = 0;
			uploadProgressDialog.setProgress(0);

			// The first tick runs on the main thread only after this method returns, so the dialog
			// is already shown when it fires.
			mProgressHandler.sendEmptyMessage(0);

			uploadProgressDialog
					.setTitle(getText(R.string.camera_control_dialog_upload_progress_title));
			
			Log.e(TAG, "uploadTime <<<<< " + uploadTime);
			if (uploadTime < 11) {
				uploadTime = 10;
			} else {
				uploadTime = (uploadTime / 10) * 10;
			}
			int tempRandom = (int) (Math.round(Math.random() * 2.0) + 1);
			StringBuffer tempMessage = new StringBuffer(
					getText(R.string.camera_control_dialog_upload_progress_gprs_message0)
							+ " "
							+ uploadTime
							+ "-"
							+ (uploadTime + tempRandom * 10)
							+ " "
							+ getText(R.string.camera_control_dialog_upload_progress_gprs_message1)
							+ getText(R.string.camera_control_dialog_upload_progress_split)
							+ getText(R.string.camera_control_dialog_progress_upload_releaser)
							+ SigninActivity.strUsername
							+ "\n"
							+ getText(R.string.camera_control_dialog_upload_succeed_message0)
							+ photoName.replace(";", ":")
							+ "\n"
							+ getText(R.string.camera_control_dialog_progress_upload_resolution)
							+ Init.photoResolution[photoresolution]
							+ "\n"
							+ getText(R.string.camera_control_dialog_progress_upload_size)
							+ photoPathFile.length() / 1000 + "K" + "\n");
			uploadProgressDialog.setMessage(tempMessage);
			uploadProgressDialog.setMax(MAX_PROGRESS);
			uploadProgressDialog.setCancelable(false);
			uploadProgressDialog
					.setButton(
							getText(R.string.camera_control_dialog_upload_progress_button_hide),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Hiding only dismisses the dialog; the ticks and the upload
									// go on and a notification takes its place.
									uploadProgressDialog.dismiss();
									startNotification();
								}
							});
			uploadProgressDialog
					.setButton2(
							getText(R.string.camera_control_dialog_upload_progress_button_stop),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									runUploadThread = false;
									mProgressHandler.removeMessages(0);	// no result dialog will end the ticks
									upload.shutdownHttp();
								}
							});
			uploadProgressDialog.show();
			uploadProgressDialog.getButton(AlertDialog.BUTTON1).setTextSize(
					20);
			uploadProgressDialog.getButton(AlertDialog.BUTTON2).setTextSize(
					20);
		} else if ("WIFI".equals(networkState)) {
			uploadTime = (int) (photoPathFile.length() / 1024 / Init.WiFiUploadSpeed);
			Log.e(TAG, "uploadTime <<<<< " + uploadTime);
			if (uploadTime < 11) {
				uploadTime = 10;
			} else {
				uploadTime = (uploadTime / 10 + 1) * 10;
			}
			int tempRandom = (int) (Math.round(Math.random() * 2.0) + 1);
			delayed = (uploadTime * 10) / 60;// 文件时间转换成进度条时间
			Log.e(TAG, "delayed <<<<< " + delayed);
			delayedProgress = 91 - (int) (Math.random() * 4.0) + 1;
			uploadProgressDialog = new ProgressDialog(
					SDPhotoPreviewActivity.this);
			uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress = 0;
			uploadProgressDialog.setProgress(0);

			mProgressHandler.sendEmptyMessage(0);

			uploadProgressDialog
					.setTitle(getText(R.string.camera_control_dialog_upload_progress_title));
			StringBuffer tempMessage = new StringBuffer(
					getText(R.string.camera_control_dialog_upload_progress_wifi_message0)
							+ " "
							+ uploadTime
							+ "-"
							+ (uploadTime + tempRandom * 10)
							+ " "
							+ getText(R.string.camera_control_dialog_upload_progress_wifi_message1)
							+ getText(R.string.camera_control_dialog_upload_progress_split)
							+ getText(R.string.camera_control_dialog_progress_upload_releaser)
							+ SigninActivity.strUsername
							+ "\n"
							+ getText(R.string.camera_control_dialog_upload_succeed_message0)
							+ photoName.replace(";", ":")
							+ "\n"
							+ getText(R.string.camera_control_dialog_progress_upload_resolution)
							+ Init.photoResolution[photoresolution]
							+ "\n"
							+ getText(R.string.camera_control_dialog_progress_upload_size)
							+ photoPathFile.length() / 1000 + "K" + "\n");
			uploadProgressDialog.setMessage(tempMessage);
			uploadProgressDialog.setMax(MAX_PROGRESS);
			uploadProgressDialog.setCancelable(false);
			uploadProgressDialog
					.setButton(
							getText(R.string.camera_control_dialog_upload_progress_button_hide),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									uploadProgressDialog.dismiss();
									startNotification();
								}
							});
			uploadProgressDialog
					.setButton2(
							getText(R.string.camera_control_dialog_upload_progress_button_stop),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									runUploadThread = false;
									mProgressHandler.removeMessages(0);	// no result dialog will end the ticks
									upload.shutdownHttp();
								}
							});
			uploadProgressDialog.show();
			uploadProgressDialog.getButton(AlertDialog.BUTTON1).setTextSize(
					20);
			uploadProgressDialog.getButton(AlertDialog.BUTTON2).setTextSize(
					20);
		}
		// Starts for every network type, including the case with no progress dialog.
		uploadThread = new UploadThread();
		uploadThread.start();
	}

	/**
	 * The result is read right after addPhoto returns, so the whole transfer runs on this thread.
	 * On success the local record gets state 1, the server id and the user name. The loop body
	 * runs at most once because it clears its own flag; a status other than 1 or -1 posts no
	 * dialog.
	 */
	private class UploadThread extends Thread {
		public void run() {
			Log.e(TAG, "upload<<<<<<<<");
			PhotoListActivity.listRefresh = true;
			upload = new UploadPhoto();
			upload.addPhoto(photoPath, photoPreThumbPath, photoThumbPath,
					photoThumbPath, photoTakeDate, photoLat, photoLon,
					photoAddress, albumName, photoNote, String.valueOf(photoType),
					"0");
			if (UploadPhoto.uploadEndState == 1) {
				if (imageAdapter == null) {
					imageAdapter = new ImageAdapter(SDPhotoPreviewActivity.this);
				}
				imageAdapter.open();
				imageAdapter.update2(photoID, 1, upload.getServerPhotoID(),
						SigninActivity.strUsername);
				imageAdapter.close();
				uploadSuccessNotification();
			} else {
				uploadFailNotification();
			}
			while (runUploadThread) {
				Log.e(TAG, "runUploadThread  <<<<<<<<<<<<<< ");
				if (UploadPhoto.uploadEndState == 1) {
					uploadSucceedHandler.sendMessage(uploadSucceedHandler
							.obtainMessage());
				} else if (UploadPhoto.uploadEndState == -1) {
					uploadFailedHandler.sendMessage(uploadFailedHandler
							.obtainMessage());
				}
				runUploadThread = false;
			}
		}
	}

	/**
	 * Keeps looping until onDestroy clears isLoadPhoto and decodes only when isScreenDirection is
	 * raised. A null decode makes getWidth throw, which the catch absorbs, so previewBitmap keeps
	 * whatever it held: null on the first load or after a turn, which leads to the error dialog.
	 */
	private class LoadPhotoThread extends Thread {
		public void run() {
			while (isLoadPhoto) {
				if (isScreenDirection) {
					// Cleared before decoding, so a turn during this load asks for another one.
					isScreenDirection = false;
					try {
						Log.e(TAG, "photoPath ==== " + photoPath);
						// Decoded into a local: screenDirec, on the main thread, recycles the
						// tempBitmap field, which must not be a bitmap this thread is still using.
						Bitmap tempBitmap = BitmapFactory.decodeFile(photoPath);
						bitmapW = tempBitmap.getWidth();
						bitmapH = tempBitmap.getHeight();
						// Landscape shows the file as decoded; portrait shows a copy rotated by 90
						// degrees.
						if (screenDirection.equals("landscape")) {
							previewBitmap = tempBitmap;
						}
						if (screenDirection.equals("portrait")) {
							Matrix matrix = new Matrix();
							matrix.postRotate(90,
									tempBitmap.getWidth() / 2 + 10,
									tempBitmap.getHeight() / 2 + 10);
							previewBitmap = Bitmap.createBitmap(tempBitmap, 0,
									0, tempBitmap.getWidth(),
									tempBitmap.getHeight(), matrix, true);
						}
					} catch (Exception e) {
						Log.e(TAG, "error ====  " + e.toString());
						e.printStackTrace();
					} catch (OutOfMemoryError ex) {
						Log.e(TAG, "error ====  " + ex.toString());
					} finally {
						// Here the name means the field, because the local is scoped to the try
						// block. The finish message is sent on every path, success or failure.
						tempBitmap = null;
						Message message = new Message();
						message.what = GUI_STOP_NOTIFIER;
						loadProgressHandler.sendMessage(message);
					}

				}
			}
		}
	}

	/**
	 * One shared ID, so the cancel calls in UploadThread remove the notification that the hide
	 * button posted.
	 */
	private final static int NOTIFICATION_ID = 1;
	private NotificationManager notificationManager;
	private Notification notification;

	/**
	 * Tapping the notification opens IxneRenActivity, not this screen.
	 */
	private void startNotification() {
		Log.e(TAG, "startNotification <<<<<< ");
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	// a local: the upload thread nulls the field
		notification = new Notification(R.drawable.uploading,
				getString(R.string.camera_control_notification_title),
				System.currentTimeMillis());
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.notification);
		Intent notificationIntent = new Intent(this, IxneRenActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.contentIntent = contentIntent;
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Runs on the upload thread; it only cancels the progress notification and posts nothing new.
	 */
	private void uploadSuccessNotification() {
		Log.e(TAG, "uploadSuccessNotification <<<<<<<<");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
		notificationManager = null;
	}

	/**
	 * Same body as the success case: it cancels the same ID.
	 */
	private void uploadFailNotification() {
		Log.e(TAG, "uploadFailNotification <<<<<<<");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
		notificationManager = null;
	}

	/**
	 * Returns true for any available network, but stores networkState only for mobile and Wi-Fi;
	 * other types leave the earlier value. showdialog only controls a log line.
	 */
	private boolean getWifiGprsSetting(boolean showdialog) {
		boolean available = false;
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isAvailable()) {
			if (showdialog) {
				Log.e(TAG, "Network can not connect");
			}
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			Log.e(TAG, "Network type is GPRS");
			networkState = "GPRS";
			available = true;
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			Log.e(TAG, "Network type is Wifi");
			networkState = "WIFI";
			available = true;
		} else {
			Log.e(TAG, "Network can connect");
			available = true;
		}
		return available;
	}
}
