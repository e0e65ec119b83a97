/*
 * Shows the details screen for a photo held on the server. It reads the photo's metadata and
 * comments from the launching intent, shows the cached thumbnail and a star image chosen from the
 * attention count, and shows whether the original is already on external storage. A three-item
 * list opens a detail screen, opens a note screen, or starts a download of the original. The
 * download needs mounted storage with more than 2 MB free and checks the local database record
 * against the file on disk. It then runs DownOriginalPhoto on a worker thread, which posts
 * GUI_STOP_NOTIFIER to the main-thread handler; on success the handler records the photo in the
 * database and then shows a result dialog.
 */
package com.ixneren.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.http.DownOriginalPhoto;
import com.ixneren.init.Init;

import java.io.File;
import java.util.ArrayList;

public class ServerPhotoInfoMainActivity extends Activity {	
	private static final String TAG = "ServerPhotoInfoActivity";
	private ImageView thumbImageView = null;
	private ImageView photoRatingImageView = null;
	
	private String photoName = null;
	private String photoThumbPath = null;
	private String photoCategory = "0";
	private String photoAlbum = null;
	private String photoAuthor = null;
	private String photoAddress = null;
	private String photoNote = null;
	private String photoID = null;
	private int photoAttention = 0;
	private String photoTakedate = null;
	private Double photoLon = 0.0;
	private Double photoLat = 0.0;
	private Double photoAlt = 0.0;
	
	private TextView takeDateTextView = null;
	private TextView photoStateTextView = null;
	
	/**
	 * onCreate replaces these with the intent's lists, so, being static, they hold whatever the
	 * most recently created screen received, shared by every instance.
	 */
	public static ArrayList<String> commentList = new ArrayList<String>();
	public static ArrayList<String> commentAuthorList = new ArrayList<String>();
	public static ArrayList<String> commentDateList = new ArrayList<String>();
	private StringBuffer commentBuffer = null;
	private File photoDownPath = null;	
	
	private ArrayAdapter<String> menuList = null;
	private ListView listView = null;
	/**
	 * The list position of each entry picks the action in the click listener: 0 details, 1 note, 2
	 * download.
	 */
	private static final String [] menuArray = new String[3];	
	
	/**
	 * Only GUI_STOP_NOTIFIER is handled by downPhotoProgressHandler.
	 */
	protected static final int GUI_STOP_NOTIFIER = 0x108;
	protected static final int GUI_THREADING_NOTIFIER = 0x109;	
	private File downPhotoName = null;
	private ProgressDialog downloadProgressDialog;
	private ImageAdapter imageAdapter = null;
	private String photoOriginalUrl = null;
	/**
	 * The worker writes this before it posts GUI_STOP_NOTIFIER, and the handler reads it only
	 * after that message arrives.
	 */
	private boolean downloadFlag = false;
	/**
	 * The worker thread creates this, so the back-key listener can run while it is still null.
	 */
	private DownOriginalPhoto downOriginalPhoto = null;
	private Thread downloadThread = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "ServerPhotoInfoActivity");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photoinfo_server_main);
		
		commentBuffer = new StringBuffer();
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras; getExtras returns null otherwise and this call
		// would throw a NullPointerException.
		photoName = bundle.getString("photoName");
		photoCategory = bundle.getString("photoCategory");
		photoAlbum = bundle.getString("photoAlbum");
		photoAuthor = bundle.getString("photoAuthor");
		photoAddress = bundle.getString("photoAddress");
		photoNote = bundle.getString("photoNote");
		photoID = bundle.getString("photoID");
		photoTakedate = bundle.getString("photoTakedate");
		photoOriginalUrl = bundle.getString("photoOriginalUrl");
		photoLon = bundle.getDouble("photoLon");
		photoLat = bundle.getDouble("photoLat");
		commentList = bundle.getStringArrayList("commentList");	
		commentAuthorList = bundle.getStringArrayList("commentAuthorList");	
		commentDateList = bundle.getStringArrayList("commentDateList");	
		Log.e(TAG, "photoAttention  string ===== " + bundle.getString("photoAttention"));
		// The attention count arrives as a string, so a missing or non-numeric value makes
		// parseInt throw NumberFormatException.
		photoAttention = Integer.parseInt(bundle.getString("photoAttention"));
		Log.e(TAG, "photoAttention int ==== " + photoAttention);
			
		// File names join the ID and the name, so ID "17" and name "a.jpg" give
		// ".../download/.thumb/17_a.jpg". downloadPhoto and addDataToDB build the same ID_name
		// paths.
		photoThumbPath = Init.sdcardDir + "/ixneren/download/.thumb/" + photoID + "_" + photoName;
		photoDownPath = new File(Init.sdcardDir + "/ixneren/download/photo/" + photoID + "_" + photoName);		
		
		thumbImageView = (ImageView) findViewById(R.id.infoThumbImageView);
		// decodeFile returns null for a missing or undecodable file; that file is then deleted so
		// a broken thumbnail does not stay cached.
		Bitmap bmpThumb = BitmapFactory.decodeFile(photoThumbPath);
		if(bmpThumb != null) {
			thumbImageView.setImageBitmap(bmpThumb);
		} else {
			File thumbImageFile = new File(photoThumbPath);
			thumbImageFile.delete();
		}		
		
		photoRatingImageView = (ImageView) findViewById(R.id.photoRatingImageView);
		Bitmap rateThumb = null;
		// Counts of 1 or less, including negatives, give one image; 2, 3 and 4 each pick their
		// own; 5 or more give rating5. A count of 3 therefore shows rating3.
		if(photoAttention < 2) { //多少颗星
			rateThumb = BitmapFactory.decodeResource(getResources(), R.drawable.rating1);
		} else if (photoAttention < 3) {
			rateThumb = BitmapFactory.decodeResource(getResources(), R.drawable.rating2);
		} else if (photoAttention < 4) {
			rateThumb = BitmapFactory.decodeResource(getResources(), R.drawable.rating3);
		} else if (photoAttention < 5) {
			rateThumb = BitmapFactory.decodeResource(getResources(), R.drawable.rating4);
		} else if (photoAttention >= 5) {
			rateThumb = BitmapFactory.decodeResource(getResources(), R.drawable.rating5);
		}
		photoRatingImageView.setImageBitmap(rateThumb);
		
		takeDateTextView = (TextView) findViewById(R.id.takeDateTextView);
		photoStateTextView = (TextView) findViewById(R.id.photoStateTextView);
		
		// The entries must be filled before the ArrayAdapter below is built on this array.
		menuArray[0] = getString(R.string.photo_info_server_menu_photo);
		menuArray[1] = getString(R.string.photo_info_server_menu_note);
		menuArray[2] = getString(R.string.photo_info_server_menu_download);
		
		takeDateTextView.setText(getString(R.string.photo_info_takephoto_date) + " " + photoTakedate);//拍摄日期		
		if(photoDownPath.exists()) {
			photoStateTextView.setText(getString(R.string.photo_info_state) + " " + Init.photoStateAll[2]); //已下载
		} else {
			photoStateTextView.setText(getString(R.string.photo_info_state) + " " + Init.photoStateAll[3]); //可下载
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, menuArray);
		listView = (ListView) findViewById(R.id.myListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position == 0) { //详细信息
					Intent intent = new Intent();
					intent.setClass(ServerPhotoInfoMainActivity.this, ServerPhotoInfoDetailActivity.class);
					
					Bundle bundle = new Bundle();	
					bundle.putString("photoName",  photoName);
					bundle.putString("photoCategory",  photoCategory);
					bundle.putString("photoAlbum",  photoAlbum);
					bundle.putString("photoAddress",  photoAddress);
					// Latitude comes first, so lat 39.9 and lon 116.4 are sent as "39.9, 116.4".
					bundle.putString("photoGPS",  String.valueOf(photoLat) + ", " + String.valueOf(photoLon));
					bundle.putString("photoAuthor",  photoAuthor);					
					
					intent.putExtras(bundle);
					startActivity(intent);
				} else if(position == 1) { //look detail note
					Intent intent = new Intent();
					intent.setClass(ServerPhotoInfoMainActivity.this, ServerPhotoInfoNoteActivity.class);
					
					Bundle bundle = new Bundle();									
					bundle.putString("photoNote",  photoNote);
					bundle.putString("photoID",  photoID);
					bundle.putString("photoAuthor",  photoAuthor);	
					bundle.putString("photoTakedate",  photoTakedate);						
					
					intent.putExtras(bundle);
					startActivity(intent);
				}  else if(position == 2) { //下载原图
					// No new screen opens; downloadPhoto shows a progress dialog or an alert
					// itself.
					downloadPhoto();
				}
			}						
		});		
	}
	
	private void downloadPhoto() {
		// getMemoryState shows its own alert when it returns false, so nothing else happens here.
		if(getMemoryState()) {
			downPhotoName = new File(Init.sdcardDir + "/ixneren/download/photo/" + photoID + "_" + photoName);				
			if(imageAdapter == null) {
				imageAdapter = new ImageAdapter(ServerPhotoInfoMainActivity.this);
			} 
			imageAdapter.open();
			// The row count of this cursor tells whether a record with this photo ID exists.
			Cursor countCursor = imageAdapter.getPhotoInfo2(photoID);
			if(countCursor.getCount() > 0 && !downPhotoName.exists()) { //记录存在但原图文件不存在，删除该记录后重新下载
				imageAdapter.deletePhoto(photoID);
				countCursor.close();
				// The query is repeated so that the count below reflects the deletion.
				countCursor = imageAdapter.getPhotoInfo2(photoID);
			}
			// The count is read before the table is closed: a cursor of a closed database cannot
			// count its rows. The table is closed before the download thread, which opens it again.
			boolean notDownloaded = countCursor.getCount() == 0;
			countCursor.close();
			imageAdapter.close();
			imageAdapter = null;
			// A download starts when no record exists, including after a stale record was removed.
			// A file with no record also counts as not downloaded and is fetched again. Only a
			// record whose file exists leads to the alert.
			if(notDownloaded) {
				downloadProgressDialog = ProgressDialog.show(ServerPhotoInfoMainActivity.this, null, getString(R.string.thumboverlay_server_download_photo));
				downloadProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Closing the dialog and shutting down the HTTP transfer does not stop the
						// worker from posting GUI_STOP_NOTIFIER, so the result dialog still
						// follows while the screen stays open.
						if (keyCode == KeyEvent.KEYCODE_BACK) { //back
							downloadProgressDialog.dismiss();
							// The worker creates downOriginalPhoto, so it may still be null here.
							if(downOriginalPhoto != null) {
								downOriginalPhoto.shutdownHttp();
							}
						}
						// Returning false lets the dialog handle the key as well.
						return false;
					}			
				});
				// The thread starts only after the dialog is shown, so the handler always has a
				// dialog to dismiss.
				downloadThread = new DownOriginalPhotoThread();
				downloadThread.start();
			} else {
				AlertDialog alert = new AlertDialog.Builder(ServerPhotoInfoMainActivity.this)
				.setTitle(R.string.button_info)
				.setMessage(R.string.server_photo_preview_file_exist)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//取消下载
					}
				}).show();
				// getButton returns the button only after show() has built the dialog.
				Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				positiveButton.setTextSize(Init.buttonTextSize);	
			}
		}		
	}
	
	/**
	 * Returns true when storage is mounted and more than 2 MB is free. With exactly 2 MB free it
	 * shows the size alert and returns false; unmounted storage shows the no-card alert.
	 */
	private boolean getMemoryState() {
		boolean isWriteable = true;
	    //判断SD卡上是否有足够的空间
	    if(externalMemoryAvailable()) {
	    	if(getAvailableExternalMemorySize() > 2) { //单位Mb
	    		if(Init.sdcardDir.canWrite()) {
	    			isWriteable = true;
	    		} else {
	    			isWriteable = true;
	    		}
	    	} else {
	    		showDialog(getResources().getString(R.string.camera_dialog_str_noMemory_title), 
	    				getResources().getString(R.string.dialog_str_noMemorySize_message));
	    		isWriteable = false;
	    	}
        } else {
        	showDialog(getResources().getString(R.string.camera_dialog_str_noMemory_title), 
        			getResources().getString(R.string.dialog_str_noMemory_message));
	        isWriteable = false;
        }
	    return isWriteable;
	}	
	
	/**
	 * Runs the blocking download off the main thread and reports back only through the handler,
	 * never touching views.
	 */
	private class DownOriginalPhotoThread extends Thread {
		public void run() {
			downOriginalPhoto = new DownOriginalPhoto();
			downOriginalPhoto.download(photoOriginalUrl, downPhotoName);
			downloadFlag = downOriginalPhoto.getDownloadFlag();	
			Message m = new Message();
			m.what = GUI_STOP_NOTIFIER;
			downPhotoProgressHandler.sendMessage(m);	
		 }
	}	
	
	/**
	 * Created with the no-argument constructor during activity construction, so it is bound to the
	 * main thread's looper and may touch dialogs and views.
	 */
	Handler downPhotoProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			    case GUI_STOP_NOTIFIER:
			    	// This can also run after the back key has already dismissed the dialog;
			    	// dismissing an already dismissed dialog has no effect.
			    	downloadProgressDialog.dismiss();	
			    	Log.e(TAG, "downloadFlag == " + downloadFlag);
			    	if(downloadFlag) {
			    		// The record is written before the isFinishing check below, so a
			    		// successful download is stored even if the screen has been left.
			    		addDataToDB();
			    	}
			    	// A screen the user has left has no window for a dialog; the download is recorded above.
			    	if(isFinishing()) {
			    		break;
			    	}
			    	if(downloadFlag) {
			    		AlertDialog alert = new AlertDialog.Builder(ServerPhotoInfoMainActivity.this)
		    			.setTitle(R.string.button_info)
		    			.setMessage(R.string.server_photo_preview_download_success)
		    			.setCancelable(false)
		    			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int whichButton) {
		    				}
		    			}).show();
			    		Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			    		positiveButton.setTextSize(Init.buttonTextSize);
			    	} else {
			    		AlertDialog alert = new AlertDialog.Builder(ServerPhotoInfoMainActivity.this)
		    			.setTitle(R.string.button_info)
		    			.setMessage(R.string.server_photo_preview_download_fail)
		    			.setCancelable(false)
		    			.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int whichButton) {
		    				}
		    			}).show();	
			    		Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			    		positiveButton.setTextSize(Init.buttonTextSize);
			    	}	
			    	downloadThread.interrupt();
			    	break;
			}
			super.handleMessage(msg);
		}
	}; 
	
	/**
	 * The stored paths follow the same ID_name pattern under the .thumb, .minithumb, .preview and
	 * photo folders. A new adapter is opened here because downloadPhoto leaves the field null.
	 * After closing, the field is reset so the next use opens a fresh connection.
	 */
	private void addDataToDB() {
		if(imageAdapter == null) {
  			imageAdapter = new ImageAdapter(this);
  			imageAdapter.open();
  		}
		Log.e(TAG, "addDataToDB photoID === " + photoID);   		
		int photoState = 2; //已下载  		
  		imageAdapter.createPhoto(0, photoLon, photoLat, photoAlt, 
  				Init.sdcardDir + "/ixneren/download/.thumb/" + photoID + "_" + photoName, 
  				Init.sdcardDir + "/ixneren/download/.minithumb/" + photoID + "_" + photoName,
  				Init.sdcardDir + "/ixneren/download/.preview/" + photoID + "_" + photoName, 
  				Init.sdcardDir + "/ixneren/download/photo/" + photoID + "_" + photoName, 
  				photoName, photoAddress, photoAlbum, photoState, photoNote, 
  				photoAuthor, photoCategory, 0, photoID, photoTakedate, photoAttention);
		imageAdapter.close();
		imageAdapter = null;  
	}
	
	/***
	 * 判断SDCARD是否存在
	 */
	public boolean externalMemoryAvailable() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/***
	 * 获取外接存储剩余空间，单位Mb
	 */
	public long getAvailableExternalMemorySize() {
		// Free space is measured on Init.sdcardDir, the same root all download paths use.
		File path = Init.sdcardDir;
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		// The int block count is multiplied by a long, so the product is computed as a long and
		// cannot overflow. The MB value is truncated: 1000 free blocks of 4096 bytes is 4,096,000
		// bytes, which gives 3.
		long availableBlocks = stat.getAvailableBlocks() * blockSize / 1024 / 1024;
		Log.e(TAG, "availableBlocks * blockSize = " + availableBlocks);
		return availableBlocks;
	}	
	
	/**
	 * This private overload takes strings and is separate from Activity.showDialog(int). Its OK
	 * button only closes the dialog.
	 */
	private void showDialog(String title, String message) {
		AlertDialog alert = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		}).show();
		
		Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setTextSize(Init.buttonTextSize);
	}	
}
