/*
 * Shows one stored photo with its rating, take date and upload state, and offers a menu that opens
 * its detail screen, its notes or comments, or (on tab0, for a row without a server ID) an upload.
 * onCreate reads the intent extras, loads the row through getPhotoInfoFromDb, and picks the menu
 * by PhotoManagerTabActivity.TABID. Item clicks start other activities, a comment-download thread
 * or upload(). upload() refreshes the fields with getPhotoData and checks state, network and
 * login; uploadPhoto() then shows a progress dialog whose bar mProgressHandler advances on timers
 * while UploadThread runs the real transfer. The thread reports through handlers that post a
 * result dialog, and that dialog's OK sets the static endProgress to 100 so the timed bar
 * finishes.
 */
package com.ixneren.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.http.GetPhotoComment;
import com.ixneren.http.UploadPhoto;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.signin.SigninActivity;

import java.io.File;
import java.util.ArrayList;

public class SDPhotoInfoMainActivity extends Activity {

	private static final String TAG = "SDPhotoInfoMainActivity";

	/**
	 * The value downPhotoInfoProgressHandler's switch reacts to.
	 */
	protected static final int GUI_STOP_NOTIFIER = 0x108;
	protected static final int GUI_THREADING_NOTIFIER = 0x109;
	private ProgressDialog photoinfoProgressDialog;
	private ImageView thumbImageView = null;
	private ImageView photoRatingImageView = null;
	private TextView takeDateTextView = null;
	private TextView photoStateTextView = null;
	private Cursor infoCursor = null;
	private Cursor noteCursor = null;
	private String photoThumbPath = null;
	private String photoAuthor = null;
	private String photoAddress = null;
	private String photoGPS = null;
	private String photoTakeDate = null;
	private int photoAttention = 0;
	private String downphotoTakeDate = null;
	/**
	 * Static, so it keeps the last loaded name across instances; the upload dialogs and the
	 * progress message print it with ';' replaced by ':'.
	 */
	private static String photoName = null; // 照片名
	public static String newPhotoName = null;
	private String photoStateStr = null; // 上传状态
	private int photoStateInt = 0; // 上传状态
	private int photoID = 0; // ID值根据传递的参数判断ServerPhotoID或者PhotoID
	private String serverPhotoID = null;
	private int galleryPosition = -1;
	public static int galleryPhotoID = -1;
	private int tempPhotoID = -1;
	/**
	 * Static and replaced only when TABID is tab0, tab1 or tab2, so on any other tab the array
	 * left by an earlier instance is used.
	 */
	private static String[] menuArray = null;
	private ListView listView = null;
	private String flag = null;
	/**
	 * Set by getWifiGprsSetting to "GPRS" or "WIFI" only; uploadPhoto and mProgressHandler branch
	 * on it.
	 */
	private String networkState = null;
	/**
	 * Cleared by the Stop button and by onDestroy; UploadThread posts a result dialog only while
	 * it is still true.
	 */
	private boolean runUploadThread = true;
	private int uploadTime = 0;
	/**
	 * Static tick scale in ms for the early progress steps, computed as uploadTime * 10 / 60.
	 */
	public static int delayed = 0;
	/**
	 * Progress value, from 89 to 92, at which the ticks switch to the slower random delay.
	 */
	private int delayedProgress = 0;
	private ProgressDialog uploadProgressDialog = null;
	private Thread uploadThread = null;
	private UploadPhoto upload = null;
	private String photoNote = null; // 说明
	private String albumName = null; // 相册名
	private String photoPreThumbPath = null;
	private String photoLat = null; // 纬度
	private String photoLon = null; // 经度
	private int photoType = 0;
	private ImageAdapter imageAdapter;

	private String photoPath = null;
	private File photoPathFile = null;
	private int photoResolution = 0;
	private ArrayList<String> commentList = null;
	private ArrayList<String> commentAuthorList = null;
	private ArrayList<String> commentDateList = null;
	private GetPhotoComment getPhotoComment = null;
	private Notification notification;
	private NotificationManager notificationManager;
	private CheckBox checkBox = null;
	
	private static final int NOTIFICATION_ID = 1;
	private static final int MAX_PROGRESS = 100;
	/**
	 * The count mProgressHandler keeps in step with the bar's value.
	 */
	public static int mProgress = 0;
	/**
	 * Static; the result dialogs' OK sets it to 100, and mProgressHandler then jumps the bar to
	 * the end and resets it to 0.
	 */
	public static int endProgress = 0;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.photoinfo_sd_main);
		
		// Reset so that a 100 left by an earlier result dialog does not make the first tick of a
		// new upload jump to the end.
		endProgress = 0;
		
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		photoThumbPath = bundle.getString("photoThumbPath");
		galleryPosition = bundle.getInt("galleryPosition");
		tempPhotoID = bundle.getInt("galleryPhotoID");
		flag = bundle.getString("flag");
		photoID = bundle.getInt("photoID");
		serverPhotoID = bundle.getString("serverPhotoID");
		photoAttention = Integer.parseInt(bundle.getString("photoAttention"));
		// Must run before the menu is built: it overwrites photoID and serverPhotoID with the
		// database row's values, and the tab0 choice below tests that serverPhotoID.
		getPhotoInfoFromDb();

		// listView 选项设置 start

		if (PhotoManagerTabActivity.TABID.equals("tab1")
				|| PhotoManagerTabActivity.TABID.equals("tab2")) {

			// Tabs 1 and 2 get only the detail and note items, so position 2 (upload) can't be
			// clicked there.
			menuArray = new String[2];

			menuArray[0] = getString(R.string.photo_info_server_menu_photo);
			menuArray[1] = getString(R.string.photo_info_server_menu_note);

		}

		if (PhotoManagerTabActivity.TABID.equals("tab0")) {

			// Upload is offered only for a row whose server ID is empty; a row that has one gets
			// the two-item menu.
			if (serverPhotoID.equals("")) {
				menuArray = new String[3];
				menuArray[0] = getString(R.string.photo_info_server_menu_photo);
				menuArray[1] = getString(R.string.photo_info_server_menu_note);
				menuArray[2] = getString(R.string.photo_info_sd_menu_upload);
			} else if (!serverPhotoID.equals("")) {

				menuArray = new String[2];
				menuArray[0] = getString(R.string.photo_info_server_menu_photo);
				menuArray[1] = getString(R.string.photo_info_server_menu_note);
			}
		}

		thumbImageView = (ImageView) this.findViewById(R.id.infoThumbImageView); // 显示图片的图像控件，在xml里面配置
		takeDateTextView = (TextView) this.findViewById(R.id.takeDateTextView);
		photoStateTextView = (TextView) this
				.findViewById(R.id.photoStateTextView);

		photoRatingImageView = (ImageView) this.findViewById(R.id.photoRatingImageView);

		Bitmap rateThumb = null;

		// Maps the attention value to one of five rating images: 0 or 1 gives rating1, 2 to 4 give
		// rating2 to rating4, and 5 or more gives rating5.
		if (photoAttention < 2) {

			rateThumb = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.rating1);

		} else if (photoAttention < 3) {

			rateThumb = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.rating2);

		} else if (photoAttention < 4) {
			rateThumb = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.rating3);
		} else if (photoAttention < 5) {
			rateThumb = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.rating4);
		} else if (photoAttention >= 5) {
			rateThumb = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.rating5);
		}

		photoRatingImageView.setImageBitmap(rateThumb);

		// On tab2 the raw column 19 value is shown; on other tabs, the labelled take date built in
		// getPhotoInfoFromDb.
		if (PhotoManagerTabActivity.TABID == "tab2") {
			takeDateTextView.setText(downphotoTakeDate);
		} else

			takeDateTextView.setText(photoTakeDate);

		photoStateTextView.setText(photoStateStr);

		// BitmapFactory.decodeFile returns null when the file is missing or can't be decoded; in
		// that case the thumbnail file is deleted and the image view keeps its layout default.
		Bitmap bmpThumb = BitmapFactory.decodeFile(photoThumbPath);

		if (bmpThumb != null) {

			thumbImageView.setImageBitmap(bmpThumb);

		} else {

			File bmpThumbFile = new File(photoThumbPath);
			bmpThumbFile.delete();
		}

		ArrayAdapter menuAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item_1, menuArray);

		listView = (ListView) findViewById(R.id.myListView);

		listView.setAdapter(menuAdapter);

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long rowId) {

				// Position 0 opens a detail screen. On tab1 or tab2 it is the server-style screen
				// filled from a fresh getPhotoData read; otherwise it is the SD detail screen,
				// given the gallery position, IDs and flag as they were received.
				if (position == 0) {

					if (PhotoManagerTabActivity.TABID == "tab1"
							|| PhotoManagerTabActivity.TABID == "tab2") {

						getPhotoData();
						Intent intent = new Intent();
						intent.setClass(SDPhotoInfoMainActivity.this,
								ServerPhotoInfoDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("photoName", photoName);
						bundle.putString("photoCategory", String.valueOf(photoType));
						bundle.putString("photoAlbum", albumName);
						bundle.putString("photoAuthor", photoAuthor);
						bundle.putString("photoAddress", photoAddress);
						// Latitude and longitude, columns 3 and 2 of the row, joined as "lat,
						// lon".
						bundle.putString("photoGPS", photoLat + ", " + photoLon);
						intent.putExtras(bundle);
						startActivity(intent);

					} else {

						Intent intent = new Intent();
						intent.setClass(SDPhotoInfoMainActivity.this,
								SDPhotoInfoDetailActivity.class);
						Bundle bundle = new Bundle();

						bundle.putInt("galleryPosition", galleryPosition);
						bundle.putInt("galleryPhotoID", tempPhotoID);
						bundle.putInt("photoID", photoID);
						bundle.putString("flag", flag);

						intent.putExtras(bundle);
						startActivity(intent);
					}

				} else if (position == 1) {

					// Position 1 downloads comments on tab1 or tab2, or when the row already has a
					// server ID; otherwise the local note editor opens with photoID.
					if (PhotoManagerTabActivity.TABID == "tab1"
							|| PhotoManagerTabActivity.TABID == "tab2") {

						photoinfoProgressDialog = ProgressDialog.show(
								SDPhotoInfoMainActivity.this,
								null,
								getString(R.string.thumboverlay_server_download_photo_info));

						// Back key dismisses the dialog and asks the thread's GetPhotoComment to
						// shut down its HTTP request; returning false lets the dialog handle the
						// key as usual.
						photoinfoProgressDialog.setCancelable(true);
						photoinfoProgressDialog
								.setOnKeyListener(new DialogInterface.OnKeyListener() {

									public boolean onKey(DialogInterface dialog,
											int keyCode, KeyEvent event) {
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											photoinfoProgressDialog.dismiss();

											getPhotoComment.shutdownHttp();
										}
										return false;
									}

								});

						DownPhotoNoteThread downPhotoNoteThread = new DownPhotoNoteThread();
						downPhotoNoteThread.start();

					} else {

						if (serverPhotoID.equals("")) {

							Intent intent = new Intent();
							intent.setClass(SDPhotoInfoMainActivity.this,
									SDPhotoInfoNoteActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("photoID", photoID);
							intent.putExtras(bundle);
							startActivity(intent);

						} else {

							photoinfoProgressDialog = ProgressDialog
									.show(SDPhotoInfoMainActivity.this,
											null,
											getString(R.string.thumboverlay_server_download_photo_info));

							photoinfoProgressDialog.setCancelable(true);
							photoinfoProgressDialog
									.setOnKeyListener(new DialogInterface.OnKeyListener() {

										public boolean onKey(
												DialogInterface dialog,
												int keyCode, KeyEvent event) {
											if (keyCode == KeyEvent.KEYCODE_BACK) {
												photoinfoProgressDialog
														.dismiss();

												getPhotoComment.shutdownHttp();
											}
											return false;
										}

									});

							DownPhotoNoteThread downPhotoNoteThread = new DownPhotoNoteThread();
							downPhotoNoteThread.start();

						}
					}

				} else if (position == 2) {

					// Only tab0 rows without a server ID have a third item.
					upload();
				}

			}
		});

		// listView 选项设置 end

	}

	/**
	 * Runs the comment download off the main thread. On success it replaces
	 * ServerPhotoInfoMainActivity's static comment, author and date lists with the downloaded
	 * ones, appends this row's local notes, and opens ServerPhotoInfoNoteActivity. Either way, it
	 * asks the main-thread handler to close the progress dialog.
	 */
	private class DownPhotoNoteThread extends Thread {

		public void run() {

			getPhotoComment = new GetPhotoComment();
			getPhotoComment.getComment(serverPhotoID);

			if (getPhotoComment.getDownloadFlag()) {
				// Clearing empties the old lists before the references are swapped for the ones
				// returned by getPhotoComment; the adds below then go into the new lists.
				ServerPhotoInfoMainActivity.commentList.clear();
				ServerPhotoInfoMainActivity.commentAuthorList.clear();
				ServerPhotoInfoMainActivity.commentDateList.clear();

				ServerPhotoInfoMainActivity.commentList = getPhotoComment
						.getComment();
				ServerPhotoInfoMainActivity.commentAuthorList = getPhotoComment
						.getCommantAuthor();
				ServerPhotoInfoMainActivity.commentDateList = getPhotoComment
						.getCommentDate();

				if (imageAdapter == null)
					imageAdapter = new ImageAdapter(
							SDPhotoInfoMainActivity.this);

				imageAdapter.open();

				// Looked up by server ID. Each row with a non-empty column 15 adds its columns 15,
				// 21 and 19 as one comment, author and date, so the three lists stay the same
				// length.
				noteCursor = imageAdapter.getPhotoNote(serverPhotoID);

				Log.e(TAG, "serverPhotoID ==== " + serverPhotoID);

				while (noteCursor.moveToNext()) {
					Log.e(TAG,
							"noteCursor.getString(15) === "
									+ noteCursor.getString(15));

					String note = noteCursor.getString(15);

					if (note != null && !note.equals("")) {

						ServerPhotoInfoMainActivity.commentList
								.add(noteCursor.getString(15));
						ServerPhotoInfoMainActivity.commentAuthorList
								.add(noteCursor.getString(21));
						ServerPhotoInfoMainActivity.commentDateList
								.add(noteCursor.getString(19));
					}

				}

				noteCursor.close();
				imageAdapter.close();

				imageAdapter = null;

				// Sent before startActivity so the dialog closes; message.obj carries this thread
				// for the handler to interrupt.
				Message m = new Message();
				m.what = SDPhotoInfoMainActivity.GUI_STOP_NOTIFIER;
				m.obj = this;
				downPhotoInfoProgressHandler.sendMessage(m);

				Intent intent = new Intent();
				intent.setClass(SDPhotoInfoMainActivity.this,
						ServerPhotoInfoNoteActivity.class);
				Bundle bundle = new Bundle();
				// Key "photoID" carries the server ID as a string here, unlike the int photoID
				// given to SDPhotoInfoNoteActivity.
				bundle.putString("photoID", serverPhotoID);
				intent.putExtras(bundle);
				startActivity(intent);

			} else {

				Message m = new Message();
				m.what = SDPhotoInfoMainActivity.GUI_STOP_NOTIFIER;
				m.obj = this;
				downPhotoInfoProgressHandler.sendMessage(m);

			}

		}

	}

	/**
	 * Created on the main thread, so its messages run there and may touch the dialog.
	 */
	Handler downPhotoInfoProgressHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case GUI_STOP_NOTIFIER:
				photoinfoProgressDialog.dismiss();
				((Thread) message.obj).interrupt();	// the download thread, not this main thread
				break;
			}
			super.handleMessage(message);
		}
	};

	/**
	 * Calls getPhotoData first so the fields UploadThread sends come straight from the row. The
	 * checks then run in order: a static uploadEndState of 0 or a row state of 1 each shows only
	 * an info dialog; no active network does nothing; a null session shows a login notice; a guest
	 * may see a continue/stop prompt. Every other path reaches uploadPhoto.
	 */
	private void upload() {

		getPhotoData();

		if (UploadPhoto.uploadEndState == 0) {

			AlertDialog uploadisRunDialog = new AlertDialog.Builder(this)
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

			// getButton is called after show(), once the dialog has built its buttons; BUTTON1 is
			// the positive one.
			Button    btnPositive=uploadisRunDialog.getButton(AlertDialog.BUTTON1);
			btnPositive.setTextSize(20.0F);
			
		} else if (photoStateInt == 1) {

			AlertDialog uploadisRunDialog = new AlertDialog.Builder(this)
					.setTitle(
							getString(R.string.camera_control_dialog_upload_progress_alert))
					.setMessage(
							getString(R.string.sd_photo_preview_file_uploaded))
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();

			Button    btnPositive=uploadisRunDialog.getButton(AlertDialog.BUTTON1);
			btnPositive.setTextSize(20.0F);
			
			
		} else {

			// True for any available network; for the mobile and WiFi types it also records GPRS
			// or WIFI in networkState.
			if (getWifiGprsSetting(true)) {

				if (SigninActivity.sessionid == null) {

					AlertDialog sessionidNotnullDialog = new AlertDialog.Builder(
							this)
							.setTitle(getString(R.string.button_info))
							.setMessage(
									R.string.camera_control_dialog_upload_savephoto_sessionid_notnull)
							.setCancelable(false)
							.setPositiveButton(
									R.string.button_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

										}
									}).show();

					 Button    btnPositive=sessionidNotnullDialog.getButton(AlertDialog.BUTTON1);
					 btnPositive.setTextSize(20.0F);
				

				} else {

					// 游客身份时根据设置显示是否需要登录上传提示
					if (SigninActivity.strUsername.equals("guest")) {

						// The checkbox writes the static CameraDialogActivity.showCheckBox
						// directly, so ticking it skips this prompt on later guest uploads; Stop
						// closes the dialog without uploading.
						if (CameraDialogActivity.showCheckBox) {

							View view = LayoutInflater.from(this).inflate(
									R.layout.alert_dialog_unsignin, null);

							checkBox = (CheckBox) view
									.findViewById(R.id.checkbox);

							checkBox.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {

									if (checkBox.isChecked()) {

										CameraDialogActivity.showCheckBox = false;

										Log.e(TAG,
												"ischecked <<<<<<<<<<<<<<<<,");
									} else {

										CameraDialogActivity.showCheckBox = true;

										Log.e(TAG,
												"unchecked <<<<<<<<<<<<<<<<,");
									}

								}
							});

							AlertDialog unSigninDialog = new AlertDialog.Builder(
									this)
									.setTitle(R.string.button_info)
									.setView(view)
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

							Button    btnPositive=unSigninDialog.getButton(AlertDialog.BUTTON1);
							btnPositive.setTextSize(20.0F);
							Button    btnNegative=unSigninDialog.getButton(AlertDialog.BUTTON2);
							btnNegative.setTextSize(20.0F);

						} else {

							uploadPhoto();

						}

					} else {

						uploadPhoto();

					}

				}

			}

		}

	}

	/**
	 * For GPRS or WIFI it builds the estimate and the progress dialog and starts the tick loop; it
	 * then always starts UploadThread. If networkState matches neither, no dialog or ticking is
	 * set up, but the thread still starts.
	 */
	private void uploadPhoto() {

		endProgress = 0;
		
		// Set before the thread starts so the thread may post its result dialog.
		runUploadThread = true;
		
		if ("GPRS".equals(networkState)) {

			// Kilobytes divided by the configured GPRS speed. Here delayed uses this raw value
			// before rounding: raw 35 gives delayed 350 / 60 = 5 and a shown time of 30; raw 7
			// gives delayed 1 and a shown time of 10.
			uploadTime = (int) (photoPathFile.length() / 1024 / Init.GPRSUploadSpeed);

			delayed = (uploadTime * 10) / 60;

			// Math.random() * 4 truncates to 0..3, so this is 92, 91, 90 or 89.
			delayedProgress = 91 - (int) (Math.random() * 4) + 1;

			uploadProgressDialog = new ProgressDialog(this);

			// 设置进度条风格，风格为长形，有刻度的
			uploadProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			mProgress = 0;
			uploadProgressDialog.setProgress(0);

			// Starts the tick loop at once; the dialog itself is shown further down, after its
			// message and buttons are set.
			mProgressHandler.sendEmptyMessage(0);

			// 设置ProgressDialog 标题
			uploadProgressDialog
					.setTitle(getText(R.string.camera_control_dialog_upload_progress_title));

			 Log.e(TAG, "uploadTime <<<<< " + uploadTime);
		

			// Rounds the shown time down to a multiple of 10, with 10 as the floor.
			if (uploadTime < 11) {
				uploadTime = 10;
			} else {
				uploadTime = (uploadTime / 10 * 10);
			}

			// round of 0..2, plus 1, gives 1, 2 or 3, so the shown range ends 10 to 30 past
			// uploadTime, e.g. 30-50.
			int tempRandom = (int) (Math.round(Math.random() * 2) + 1);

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
							+ Init.photoResolution[photoResolution] 
							+ "\n"
							+ getText(R.string.camera_control_dialog_progress_upload_size)
							+ (photoPathFile.length() / 1000) + "K"
							+ "\n");

			uploadProgressDialog.setMessage(tempMessage);

			uploadProgressDialog.setMax(MAX_PROGRESS);

			uploadProgressDialog.setCancelable(false);// 表示设置进度对话框不可以被取消

			uploadProgressDialog
					.setButton(
							getText(R.string.camera_control_dialog_upload_progress_button_hide),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Hide only closes the dialog and posts the notification; the
									// upload thread and the tick loop go on.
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

									// Asks UploadPhoto to abort its HTTP transfer.
									upload.shutdownHttp();

								}
							});

			uploadProgressDialog.show();

				
			Button    btnPositive=uploadProgressDialog.getButton(AlertDialog.BUTTON1);
			btnPositive.setTextSize(20.0F);
			Button    btnNegative=uploadProgressDialog.getButton(AlertDialog.BUTTON2);
			btnNegative.setTextSize(20.0F);
			

		} else if ("WIFI".equals(networkState)) {

			// Same estimate as for GPRS but with the WiFi speed, and here delayed is taken after
			// rounding.
			uploadTime = (int) (photoPathFile.length() / 1024 / Init.WiFiUploadSpeed);

			Log.e(TAG, "uploadTime <<<<< " + uploadTime);

			if (uploadTime < 11) {
				uploadTime = 10;

			} else {
				// Rounds up to the next multiple of 10: raw 35 gives 40 and raw 40 gives 50; for
				// 40, delayed below is 400 / 60 = 6.
				uploadTime = ((uploadTime / 10) + 1) * 10;
			}

			int tempRandom = (int) (Math.round(Math.random() * 2) + 1);

			delayed = (uploadTime * 10) / 60;

			Log.e(TAG, "delayed <<<<< " + delayed);

			delayedProgress = 91 - (int) (Math.random() * 4) + 1;

			uploadProgressDialog = new ProgressDialog(this);

			// 设置进度条风格，风格为长形，有刻度的
			uploadProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			mProgress = 0;

			uploadProgressDialog.setProgress(0);

			mProgressHandler.sendEmptyMessage(0);

			// 设置ProgressDialog 标题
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
							+ Init.photoResolution[photoResolution] 
							+ "\n"
							+ getText(R.string.camera_control_dialog_progress_upload_size)
							+ (photoPathFile.length() / 1000) + "K"
							+ "\n");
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

			Button    btnPositive=uploadProgressDialog.getButton(AlertDialog.BUTTON1);
			btnPositive.setTextSize(20.0F);
			Button    btnNegative=uploadProgressDialog.getButton(AlertDialog.BUTTON2);
			btnNegative.setTextSize(20.0F);

		}

		// Reached for every network state, even when no progress dialog was built.
		uploadThread = new UploadThread();
		uploadThread.start();

	}

	/**
	 * Uses NOTIFICATION_ID so the success and fail paths can cancel it. Tapping it opens
	 * IxneRenActivity.
	 */
	private void startNotification() {
		
		Log.e(TAG, "startNotification <<<<<< ");
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	// a local: the upload thread nulls the field

		notification = new Notification(R.drawable.uploading,
				getString(R.string.camera_control_notification_title),
				System.currentTimeMillis());

		// The notification uses the custom notification layout as its view; nothing in this class
		// updates it later, so it stays as built until it is canceled.
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);

		Intent notificationIntent = new Intent(this, IxneRenActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.contentIntent = contentIntent;
		
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	
	/**
	 * Called from UploadThread after the transfer; it cancels NOTIFICATION_ID whether or not Hide
	 * has posted it yet.
	 */
	private void uploadSuccessNotification() {

		Log.e(TAG, "uploadSuccessNotification <<<<<<<<");

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notificationManager.cancel(NOTIFICATION_ID);

		notificationManager = null;

	}

	/**
	 * Same cancel as on success; the two differ only in their log text.
	 */
	private void uploadFailNotification() {

		Log.e(TAG, "uploadFailNotification <<<<<<<");
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notificationManager.cancel(NOTIFICATION_ID);

		notificationManager = null;

	}

	/**
	 * Clearing the flag stops the thread from posting result dialogs for this activity, and the
	 * pending progress tick is dropped; the transfer itself is not stopped.
	 */
	public void onDestroy() {

		Log.e(TAG, "onDestroy<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		runUploadThread = false;
		mProgressHandler.removeMessages(0);	// nor do the progress ticks go on

		
	 
		super.onDestroy();
	}

	/**
	 * Re-reads the row for photoID into the fields used by the upload and the server detail
	 * screen. If several rows come back, the last one wins; if none do, the fields keep their
	 * earlier values. The adapter is closed and dropped, so the next caller creates a new one.
	 */
	private void getPhotoData() {

		if (imageAdapter == null)
			imageAdapter = new ImageAdapter(SDPhotoInfoMainActivity.this);

		imageAdapter.open();

		infoCursor = imageAdapter.getPhotoInfo1(photoID);

		while (infoCursor.moveToNext()) {

			// Column 0 replaces photoID, so later reads and UploadThread's update use the stored
			// ID.
			photoID = infoCursor.getInt(0);
			photoType = infoCursor.getInt(14);
			photoAddress = infoCursor.getString(11);
			photoNote = infoCursor.getString(15);
			albumName = infoCursor.getString(10); // 相册
			photoName = infoCursor.getString(9); // 名称
			photoAuthor = infoCursor.getString(16);
			
			
			
			photoStateInt = infoCursor.getInt(13);

			// Raw column 12 replaces the labelled text set in getPhotoInfoFromDb; upload() relies
			// on this so that the raw value is sent.
			photoTakeDate = infoCursor.getString(12);

			photoPreThumbPath = infoCursor
					.getString(7);

			photoLat = infoCursor.getString(3); // 纬度
			photoLon = infoCursor.getString(2); // 经度

			photoPath = infoCursor.getString(8);
			photoThumbPath = infoCursor.getString(5);

			// Its length drives both the upload estimate and the size line in uploadPhoto.
			photoPathFile = new File(photoPath);

	

		}

		Log.e(TAG, "photoAddress ==== " + photoAddress);

		Log.e(TAG, "photoNote ==== " + photoNote);

		Log.e(TAG, "photoName ==== " + photoName);

		Log.e(TAG, "photoAuthor ==== " + photoAuthor);

		Log.e(TAG, "photoState ==== " + photoStateInt);

		infoCursor.close();

		imageAdapter.close();

		imageAdapter = null;

	}

	/**
	 * Loads the row shown on screen. When photoID is not positive, it runs the same getPhotoInfo1
	 * query with serverPhotoID parsed as an int. Besides filling the display strings, it replaces
	 * serverPhotoID with column 18, which onCreate then tests when building the menu.
	 */
	private void getPhotoInfoFromDb() {

		if (imageAdapter == null)
			imageAdapter = new ImageAdapter(SDPhotoInfoMainActivity.this);

		// 打开数据库
		imageAdapter.open();
		if (photoID > 0) {
			infoCursor = imageAdapter.getPhotoInfo1(photoID);

		} else if (Integer.parseInt(serverPhotoID) > 0) {
			infoCursor = imageAdapter.getPhotoInfo1(Integer
					.parseInt(serverPhotoID));

		}

		while (infoCursor.moveToNext()) {

			photoID = infoCursor.getInt(0);
			photoPath = infoCursor.getString(8);

			photoPathFile = new File(photoPath);

			photoStateInt = infoCursor.getInt(13);
			// Column 13 indexes Init.photoStateAll, so it must lie within that array's range.
			photoStateStr = getString(R.string.photo_info_state) + " "
					+ Init.photoStateAll[photoStateInt];
			photoTakeDate = getString(R.string.photo_info_takephoto_date) + " "
					+ infoCursor.getString(12);
			photoResolution = infoCursor.getInt(17);
			serverPhotoID = infoCursor.getString(18);
			downphotoTakeDate =  infoCursor.getString(19);

		}

		infoCursor.close();
		// Closed but kept; getPhotoData reuses this adapter and reopens it.
		imageAdapter.close();

	}

	/**
	 * Reads the active network, and only an available one counts. Mobile sets networkState to GPRS
	 * and WiFi sets it to WIFI; any other type returns true without setting it. showdialog only
	 * decides whether the unavailable case is logged.
	 */
	private boolean getWifiGprsSetting(boolean showdialog) {

		boolean success = false;

		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		if ((networkInfo != null) && networkInfo.isAvailable()) {

			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

				Log.e(TAG, "Network type is GPRS");
				networkState = "GPRS";
				success = true;

			} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

				Log.e(TAG, "Network type is Wifi");
				networkState = "WIFI";
				success = true;
			} else

			{
				Log.e(TAG, "Network can connect");
				success = true;
			}

		}

		else if (showdialog) {
			Log.e(TAG, "Network can not connect");
		}

		return success;

	}
	
	
	
	 /**
	  * Drives the fake progress bar, one tick per message on the main thread. Up to
	  * delayedProgress it steps by 1 every delayed * (1..120) ms; from there to 97 it steps every
	  * 40..8800 ms; at 98 it holds, polling every 200 ms until endProgress becomes 100. Without a
	  * result the bar never passes 98 on its own; Stop and onDestroy drop the pending tick.
	  */
	 Handler mProgressHandler = new Handler(){
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
		           
		         
				
				
					// A finished result is handled first. From 98, the bar goes up by 100 - 98 - 1
					// = 1 to 99, and mProgress becomes 99 and then 100; the tick 500 ms later
					// reaches the dismiss branch.
					if (endProgress == 100) {
						
						endProgress = 0;

						uploadProgressDialog.incrementProgressBy(MAX_PROGRESS-mProgress-1);

						mProgress  += MAX_PROGRESS- mProgress-1;

						Log.e(TAG, "mProgress += (100 - mProgress) <<<<<<<<<<<<" + mProgress);
						
						mProgressHandler.sendEmptyMessageDelayed(0, 500);

						 mProgress++;

					} else if (networkState.equals("GPRS") || networkState.equals("WIFI")) {

						// Reached only after the endProgress jump above; it closes the progress
						// dialog and schedules nothing more.
						if (  mProgress >= MAX_PROGRESS) {
						

							Log.e(TAG, "dialog dismiss<<<<<<<<<<");
							
							uploadProgressDialog.dismiss();

						} else if (  mProgress >= delayedProgress && 	mProgress < 98) {

							// 1..220 times 40 ms, so between 40 ms and 8.8 s per step.
							randomNumber = (int) (Math.random() * 220) + 1;

							 mProgress++;
							// 设置ProgressDialog 进度条进度
							uploadProgressDialog.incrementProgressBy(1);

							mProgressHandler.sendEmptyMessageDelayed(0, randomNumber * 40);
						} else if ( 	mProgress == 98) {

							mProgressHandler.sendEmptyMessageDelayed(0, 200);

						} 
						else 
						{
							// delayed times 1..120 ms; with delayed 5, a step waits 5 to 600 ms.
							// On GPRS a raw estimate under 6 gives delayed 0, which makes these
							// steps immediate.
							randomNumber = (int) (Math.random() * 120) + 1;

							 mProgress++;
							// 设置ProgressDialog 进度条进度
							uploadProgressDialog.incrementProgressBy(1);

							mProgressHandler.sendEmptyMessageDelayed(0,
									delayed * randomNumber);
						}
					}
	                }
	    };

		/**
		 * Shared scratch value for the delay of the next tick.
		 */
		int randomNumber = 0;
		

	 /**
	  * Posts the success dialog on the main thread; its OK is what ends the tick loop.
	  */
	 Handler uploadSucceedHandler = new Handler() {
			public void handleMessage(Message msg) {

				AlertDialog uploadSucceedDialog = new AlertDialog.Builder(
						SDPhotoInfoMainActivity.this)
						.setTitle(
								R.string.camera_control_dialog_upload_succeed_title)
						.setMessage(
								getString(R.string.camera_control_dialog_upload_succeed_message0)
										+ photoName.replace(";", ":") + "\n"
										+ getString(R.string.camera_control_dialog_upload_succeed_message1))
						.setCancelable(false)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {
										if (uploadProgressDialog != null) {	// none on other networks
											// The next tick then runs the jump-to-end branch,
											// while dismiss closes the bar at once.
											endProgress = 100;
											uploadProgressDialog.dismiss();
										}
									}
								}).show();

				 Button    btnPositive=uploadSucceedDialog.getButton(AlertDialog.BUTTON1);
				 btnPositive.setTextSize(20.0F);
			}
		};

		/**
		 * Same as the success handler but with the failure text; OK ends the tick loop in the same
		 * way.
		 */
		Handler uploadFailedHandler = new Handler() {

			public void handleMessage(Message msg) {

				AlertDialog uploadFailedDialog = new AlertDialog.Builder(SDPhotoInfoMainActivity.this)

						.setTitle(
								R.string.camera_control_dialog_upload_failed_title)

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
						}).show();

				 Button    btnPositive=uploadFailedDialog.getButton(AlertDialog.BUTTON1);
				 btnPositive.setTextSize(20.0F);
			}
		};

		/**
		 * Runs the transfer off the main thread. addPhoto blocks until it is done; the static
		 * UploadPhoto.uploadEndState is then read to choose the database update, the notification
		 * cancel and which result dialog to post.
		 */
		private class UploadThread extends Thread {

			public void run() {

				Log.e(TAG, "upload<<<<<<<<");

				// Set first, so the photo list reloads whatever the outcome.
				PhotoListActivity.listRefresh = true;

				upload = new UploadPhoto();

				upload.addPhoto(photoPath, photoPreThumbPath, photoThumbPath,
						photoThumbPath, photoTakeDate, photoLat, photoLon,
						photoAddress, albumName, photoNote,
						String.valueOf(photoType), "0");

				if (UploadPhoto.uploadEndState == 1) {

					// The thread's own adapter: the main thread opens, closes and drops the field.
					ImageAdapter imageAdapter = new ImageAdapter(
								SDPhotoInfoMainActivity.this);

					imageAdapter.open();

					// Passes the row's photoID, the value 1, the server ID returned by the upload
					// and the signed-in user name to update2.
					imageAdapter.update2(photoID, 1,
							upload.getServerPhotoID(), SigninActivity.strUsername);

					imageAdapter.close();

					imageAdapter = null;

					uploadSuccessNotification();

				} else {

					uploadFailNotification();

				}

				// Runs at most once, since it clears the flag at the end; if Stop or onDestroy has
				// already cleared it, no dialog is posted. An end state other than 1 or -1 posts
				// neither dialog, and the tick loop then waits at 98.
				while (runUploadThread == true) {

					Log.e(TAG, "runUploadThread");

					if (UploadPhoto.uploadEndState == 1) {

						uploadSucceedHandler
								.sendMessage(uploadSucceedHandler.obtainMessage());

					} else if (UploadPhoto.uploadEndState == -1) {

						uploadFailedHandler
								.sendMessage(uploadFailedHandler.obtainMessage());
					}

					runUploadThread = false;

				}

			}

		}
		

}
