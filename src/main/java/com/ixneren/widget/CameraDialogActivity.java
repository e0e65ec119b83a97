/*
 * Runs after a photo is captured: it shows a rotated preview and a non-cancelable dialog where the
 * user edits the photo's name, album, address, type and note, then saves the record locally or
 * uploads it. When a network is active, a background thread reverse-geocodes
 * MyTrack.currentGeoPoint once and posts the text into the address field. Saving renames the four
 * image files held in SavePhotoTask's static fields and writes the record through ImageAdapter.
 * Uploading shows a timed progress bar driven by mProgressHandler while UploadThread sends the
 * photo and posts the result to the success or failure handler. getWifiGprsSetting must run first,
 * because its networkState decides which progress dialog is built and whether the bar ticks at
 * all.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.control.SavePhotoTask;
import com.ixneren.http.UploadPhoto;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.map.MyTrack;
import com.ixneren.signin.SigninActivity;
import com.mapabc.mapapi.GeoPoint;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * dialog for camera control
 */
public class CameraDialogActivity extends Activity {
	/**
	 * Set and then nulled again by the success and failure notification methods, which run on the
	 * upload thread.
	 */
	private NotificationManager notificationManager; //通知栏管理者
    private Notification notification; //通知栏
    /**
     * The single id that startNotification posts under and that both cancel methods remove, so a
     * finished upload clears the notification shown by Hide.
     */
    private static final int NOTIFICATION_ID = 1;
	private ImageView imageView = null;
	private static String TAG = "CameraDialogActivity";
	private Bitmap previewBitmap = null;
	private int bitmapW = 0;
	private int bitmapH = 0;
	/**
	 * Loop flag of GetAddressThread: cleared after one lookup, or by onDestroy if no location ever
	 * arrives.
	 */
	private boolean runAddress = true;
	/**
	 * Written on the address thread and read on the main thread by setAddressHandler.
	 */
	private String address = null;
	/**
	 * Stays null while the name field is untouched, because the watcher is attached after the
	 * field is prefilled; a non-null value selects the rename path in both dialog buttons.
	 */
	private String newPhotoName = null; //新的照片名
	private EditText editPhotoAddress = null;
	private EditText editPhotoName = null;
	/**
	 * Static, so the next dialog prefills the album field with the album last saved or uploaded.
	 */
	public static String albumName = null;
	private EditText editAlbum = null;
	/**
	 * Set only by the spinner listener, as the trimmed entry of Init.photoTypeAll at the chosen
	 * index.
	 */
	private String photoTypeName = null;
	/**
	 * Static spinner index, restored by setSelection in the next dialog and stored or sent as the
	 * photo type.
	 */
	private static int photoType = 0;
	private EditText editPhotoNote = null;
	private TextView textPhotoGps = null;
	private ImageAdapter imageAdapter = null;
	
	/**
	 * Lets UploadThread post its result dialog; Stop, Hide (through onDestroy) and onDestroy clear
	 * it so no dialog is posted to a closed screen.
	 */
	private boolean runUploadThread = true;
	/**
	 * File size in KB divided by the configured speed, then rounded to a multiple of ten for the
	 * estimate shown in the message.
	 */
	private int uploadTime = 0;
	private static String uploadPhotoName = null;
	private ProgressDialog uploadProgressDialog = null;
	/**
	 * Progress value from which the bar moves in slow random steps; 92 minus an integer 0..3, so
	 * it lies between 89 and 92.
	 */
	private int delayedProgress = 0;

    private static final int MAX_PROGRESS = 100;
    /**
     * Setting it to 100 makes the next progress tick jump the bar to 99 and then close it;
     * onCreate and uploadPhoto reset it to 0.
     */
    public static int endProgress = 0;  //上传结束时置为100，用来约束进度条更新
    /**
     * Mirrors the bar's value so the handler can decide the next step without reading the dialog.
     */
    public static int mProgress = 0;
    /**
     * Millisecond multiplier for the fast phase of the bar: uploadTime*10/60 in integer division.
     */
    public static int delayed = 0;
    
	private Thread uploadThread = null;
	private UploadPhoto upload = null;
	ArrayAdapter<String> adapterPhotoType = null;
	
	private Bitmap rotateBmp  = null;
	
	public static boolean showCheckBox = true;
	private CheckBox checkBox = null;
	/**
	 * Photo id taken when the upload thread starts, so the record it updates is the one being
	 * sent.
	 */
	private int currentPhotoID = 0;
	
	/**
	 * "GPRS" or "WIFI" after getWifiGprsSetting; a connected network of another type leaves it
	 * unchanged, null in a fresh instance.
	 */
	private String networkState = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter is built before showSaveDialog because the dialog's spinner is bound to it
        // there.
        super.onCreate(savedInstanceState);
        
        displayAvailMemory();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);   //去除标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);  //去除信息栏
        this.setContentView(R.layout.camera_dialog);
        
        // endProgress is static, so a 100 left by an earlier instance's onDestroy would otherwise
        // make the first tick jump the bar.
        endProgress = 0;
        
        // Positions in this adapter are the same indexes the spinner listener reads back from
        // Init.photoTypeAll.
        adapterPhotoType = new ArrayAdapter<String>(this, 
        		android.R.layout.simple_spinner_item, Init.photoTypeAll);
        imageView = (ImageView) findViewById(R.id.mImageView);  
        
        // This call also sets networkState; the address thread is started only when some network
        // is active.
        if(getWifiGprsSetting()){
			Thread addressThread = new GetAddressThread(); //启动gps地址转域接线程
			addressThread.start();
        }
           
        // The dialog is built first; the preview is then drawn in the activity's own image view
        // behind it.
        showSaveDialog();
        showTakePhoto();
    }
	     
    /**
     * 显示照片预览
     */
    private void showTakePhoto(){
		try {
			Log.e(TAG, "preThumbFileName ==== " +SavePhotoTask.preThumbFileName.getPath());
			previewBitmap = BitmapFactory.decodeFile(SavePhotoTask.preThumbFileName.getPath());
			bitmapW = previewBitmap.getWidth(); //图像的宽度
			bitmapH = previewBitmap.getHeight(); //图像的高度
			
			Matrix matrix = new Matrix();
			// createBitmap sizes its result to the rotated bounds, so a 640x480 preview comes out
			// 480x640.
			matrix.postRotate(90,  previewBitmap.getWidth()/2 + 10, previewBitmap.getHeight()/2 + 10);//旋转
			rotateBmp = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), 
					matrix, true);
			// The rotated copy is independent of the source, so the source is recycled at once;
			// the view keeps its own reference to the copy after the field is nulled.
			previewBitmap.recycle();
			previewBitmap = null;			
			if(rotateBmp != null){
				imageView.setImageBitmap(rotateBmp); //设置显示
				imageView.invalidate();
			}
			rotateBmp = null;
			
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {	
			if(previewBitmap != null){
				previewBitmap.recycle();
				previewBitmap = null;
			}
			Toast.makeText(this, "Error:Out Of Memory!", Toast.LENGTH_SHORT).show();
		}
		
	}
    
    /**
     * Builds the photo-info dialog with Save and Upload buttons and wires the type spinner, the
     * keyboard hiding and the name watcher. Both buttons read the edit fields at click time.
     */
    private void showSaveDialog(){
        View photoInfoView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_edit_photoinfo, null);
        
        editPhotoAddress = (EditText)photoInfoView.findViewById(R.id.camera_control_address_edit);
        editPhotoName = (EditText)photoInfoView.findViewById(R.id.camera_control_photoname_edit);
        // Undoes the watcher's mapping: a file named "12;30.jpg" shows as "12:30", and editing it
        // to "12:31" gives newPhotoName "12;31.jpg".
        editPhotoName.setText(SavePhotoTask.createPhotoFile.getName().
        		split(".jpg")[0].replace(";", ":"));
        // Attached after setText, so the prefilled name does not count as an edit.
        editPhotoName.addTextChangedListener(watcher);
        editAlbum = (EditText)photoInfoView.findViewById(R.id.camera_control_albumname_edit);
        editPhotoNote = (EditText)photoInfoView.findViewById(R.id.camera_control_note_edit);   
        textPhotoGps = (TextView)photoInfoView.findViewById(R.id.camera_control_address_GPS);
        
        Log.e(TAG, "albumName <<<<<<<<<<<<"+albumName);
        editAlbum.setText(albumName);
        
		Log.e(TAG, "SavePhotoTask.createPhotoFile.getName()<<<<<" + SavePhotoTask.createPhotoFile.getName());
        
        AlertDialog photoInfoDialog = new AlertDialog.Builder(this)
	    .setTitle(R.string.camera_control_dialog_title)
	    .setView(photoInfoView)
	    .setCancelable(false)
	    .setPositiveButton(R.string.camera_control_dialog_textview_button_save,
       		 new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int  whichButton) {
				 // Stored in the static field so the next dialog starts with this album.
				 albumName = editAlbum.getText().toString().trim();
				 // A changed name renames the files and rewrites the record through savePhotoInfo.
				 // An unchanged name only updates the record's fields through update1.
				 // A refused rename keeps the screen and its error dialog up, as Upload does.
				 if(newPhotoName!= null ){					
					 if(savePhotoInfo(newPhotoName, albumName, 
		        			editPhotoAddress.getText().toString().trim(), photoTypeName, 0)){
						 finish();
					 }
				 }else{
					 // finish only requests closing, so the record update below still runs with
					 // this instance's fields and views.
					 finish();
					 try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
					 if(imageAdapter == null ){
			    			imageAdapter = new ImageAdapter(CameraDialogActivity.this);
			   		 }			        	
					 imageAdapter.open();
					 
					 Log.e(TAG, "editPhotoAddress.getText()<<<<<<<<"+editPhotoAddress.getText().toString().trim());
					 Log.e(TAG, "editAlbum.getText()<<<<<<<<"+editAlbum.getText().toString().trim());
					 
					 // Arguments in order: photo id, address, album, state 0, type index, note,
					 // author and size index.
					 imageAdapter.update1(SavePhotoTask.photoID, editPhotoAddress.getText().toString().trim(), albumName, 0, photoType, 
							 editPhotoNote.getText().toString().trim(), SigninActivity.author, CameraControlActivity.photoSize);
					 // The id is cleared after a plain save; on the Upload path it is kept because
					 // UploadThread reads it.
					 imageAdapter.close(); imageAdapter = null; SavePhotoTask.photoID = 0;
					 newPhotoName = null;					 
				}							 
			 }
       	 })
       	 .setNegativeButton(R.string.camera_control_dialog_textview_button_upload,
       		 new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton) {
				 Log.e(TAG, "endProgress <<<<<<<" + endProgress);
				 Log.e(TAG, "UploadPhoto.uploadEndState <<<<<" + UploadPhoto.uploadEndState);
				
				 // By the time the checks below run, the record has already been written, so a
				 // refused upload still leaves the photo stored locally.
				 albumName = editAlbum.getText().toString().trim();
				 if(newPhotoName!= null){
					 if(!savePhotoInfo(newPhotoName, albumName, 
		        			editPhotoAddress.getText().toString().trim(), photoTypeName, 0)){
		        		return;
					 }
				 }else{
					 if(imageAdapter == null ){
			    			imageAdapter = new ImageAdapter(CameraDialogActivity.this);
			   		 }
					 imageAdapter.open();
					 
					 Log.e(TAG, "editPhotoAddress.getText()<<<<<<<<"+editPhotoAddress.getText().toString().trim());
					 Log.e(TAG, "editAlbum.getText()<<<<<<<<"+editAlbum.getText().toString().trim());
					 
					 imageAdapter.update1(SavePhotoTask.photoID, editPhotoAddress.getText().toString().trim(), albumName, 0, photoType, 
							 editPhotoNote.getText().toString().trim(), SigninActivity.author, CameraControlActivity.photoSize);
					 imageAdapter.close();
					 newPhotoName = null;					 
				 }
				// Rechecks the connection at click time, which also refreshes networkState for
				// uploadPhoto.
				if(!getWifiGprsSetting()){
					AlertDialog uploadFailDialog = new AlertDialog.Builder(CameraDialogActivity.this)
					    .setTitle(getString(R.string.camera_control_dialog_upload_progress_alert))
					    .setMessage(R.string.camera_control_dialog_networkerror)
					    .setCancelable(false)
					    .setPositiveButton(R.string.button_ok,
					         new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
					uploadFailDialog.getButton(DialogInterface.BUTTON1).setTextSize(20.0f);
				}else if(UploadPhoto.uploadEndState == 0){
					AlertDialog uploadisRunDialog = new AlertDialog.Builder(CameraDialogActivity.this)
					    .setTitle(getString(R.string.camera_control_dialog_upload_progress_alert))
					    .setMessage(getString(R.string.camera_control_dialog_upload_progress_photo_isuploading0) + 
					    		UploadPhoto.uploadPhotoName + "\n" +
					    		getString(R.string.camera_control_dialog_upload_progress_photo_isuploading1))
					    .setCancelable(false)
					    .setPositiveButton(R.string.button_ok,
					         new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
					uploadisRunDialog.getButton(DialogInterface.BUTTON1).setTextSize(20.0f);
				}else if(SigninActivity.sessionid == null){
					new AlertDialog.Builder(CameraDialogActivity.this)
				    .setTitle(getString(R.string.button_info))
				    .setMessage(R.string.camera_control_dialog_upload_savephoto_sessionid_notnull)
				    .setCancelable(false)
				    .setPositiveButton(R.string.button_ok,
				         new DialogInterface.OnClickListener() {				        
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show().getButton(DialogInterface.BUTTON1).setTextSize(20.0f);
				}else if(SigninActivity.strUsername.equals(Init.nameless_username)){					
					if(CameraDialogActivity.showCheckBox){
						View unSigninView = LayoutInflater.from(CameraDialogActivity.this).
							inflate(R.layout.alert_dialog_unsignin, null);
						checkBox = (CheckBox) unSigninView.findViewById(R.id.checkbox);
					
						// The static flag survives this activity, so checking the box suppresses
						// the prompt for later uploads in the same process.
						checkBox.setOnClickListener(new View.OnClickListener(){
							@Override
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
					
					   AlertDialog unSigninDialog = new AlertDialog.Builder(CameraDialogActivity.this)
						 .setTitle(R.string.button_info)
						 .setView(unSigninView)
						 .setCancelable(false)
						 .setPositiveButton(R.string.button_continue,
						    new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
						    	uploadPhoto();
						     }})
						 .setNegativeButton(R.string.camera_control_dialog_upload_progress_button_stop,
						    new DialogInterface.OnClickListener() {				     
						    public void onClick(DialogInterface dialog, 
						    		int whichButton) {
						    	finish();
						    } }).show();
					   unSigninDialog.getButton(DialogInterface.BUTTON1).setTextSize(20.0f);
					   unSigninDialog.getButton(DialogInterface.BUTTON2).setTextSize(20.0f);
					}else{
						uploadPhoto();
					}
   
				}else{
					uploadPhoto(); //开始上传照片
				}		
			  }	
       	  }).show();
        
        // Looked up through the shown dialog, which contains photoInfoView, and set to the type
        // chosen last time.
        Spinner photoTypeSpinner = (Spinner)photoInfoDialog.findViewById(R.id.camera_control_type_edit);
        adapterPhotoType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        photoTypeSpinner.setAdapter(adapterPhotoType);
        photoTypeSpinner.setSelection(photoType);
        
		// BUTTON1 is the positive (Save) button and BUTTON2 the negative (Upload) one; both can be
		// fetched only after show().
		Button tempButton0 = photoInfoDialog.getButton(DialogInterface.BUTTON1);
        tempButton0.setTextSize(20.0f);
        tempButton0.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					Log.e(TAG, "isFocused==true <<<<");
					// Any field's window token serves, since all fields sit in the dialog's
					// window; this hides the keyboard when focus reaches a button.
					InputMethodManager imm = (InputMethodManager) CameraDialogActivity.this.getSystemService(
					  Context.INPUT_METHOD_SERVICE);  
				   imm.hideSoftInputFromWindow(editPhotoAddress.getWindowToken(), 0);  
				}						
			}
		});
        
        Button tempButton1 = photoInfoDialog.getButton(DialogInterface.BUTTON2);
        tempButton1.setTextSize(20.0f);
        tempButton1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					Log.e(TAG, "isFocused==true <<<<");
					InputMethodManager imm = (InputMethodManager) CameraDialogActivity.this.getSystemService(
							  Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(editPhotoAddress.getWindowToken(), 0);  
				}						
			}
		});
        
        photoTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){	
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Both the name and the index are kept: the name goes to savePhotoInfo, the index
				// is stored and sent.
				photoTypeName = Init.photoTypeAll[position].trim();
				photoType = position;			
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}         	
        });  
    }
    
    /**
     * 上传照片
     */
    private void uploadPhoto(){
    	// ';' goes back to ':' so the dialogs show the name as the user typed it.
    	uploadPhotoName = SavePhotoTask.createPhotoFile.getName().replace(";", ":");
    	runUploadThread = true;
    	endProgress = 0;
		Log.e(TAG, "uploadPhotoName ==== " + uploadPhotoName);
		
		if("GPRS".equals(networkState)){			
			// Length in bytes is turned into KB before dividing; with a speed of 5, a 512000-byte
			// file gives 100.
			uploadTime = (int)(SavePhotoTask.createPhotoFile.length()/1024/Init.GPRSUploadSpeed);
			// Computed before the rounding below, so on GPRS an estimate under 6 gives 0 and the
			// fast phase ticks with no delay.
			delayed = uploadTime*10/(60);
			delayedProgress = 91 - (int)(Math.random()*4) + 1;
			
			uploadProgressDialog = new ProgressDialog(this);  
			uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			
			mProgress = 0;
			uploadProgressDialog.setProgress(0);
			// Starts the tick loop; the first tick runs on the main thread after this method
			// returns.
			mProgressHandler.sendEmptyMessage(0);
			
			uploadProgressDialog.setTitle(getText(R.string.camera_control_dialog_upload_progress_title));
			Log.e(TAG, "uploadTime <<<<< " + uploadTime);
			// GPRS rounds down to a multiple of ten with a floor of 10: 5 gives 10, 137 gives 130.
			if(uploadTime < 11){			
				uploadTime = 10;
			}else{
			    uploadTime = uploadTime/10*10;
			}	
			
			// Math.round of a value in [0,2) gives 0, 1 or 2, so this is 1 to 3 and the shown
			// range is 10 to 30 wide, as in "130-150".
			int tempRandom = (int)(Math.round(Math.random()*2) + 1);
			StringBuffer tempMessage =new StringBuffer();
	
			tempMessage.append(getText(R.string.camera_control_dialog_upload_progress_gprs_message0)); //上传时间
			tempMessage.append(" " + uploadTime + "-" + 
					(uploadTime+tempRandom*10) + " ");
			tempMessage.append(getText(R.string.camera_control_dialog_upload_progress_gprs_message1)); //第一行
			tempMessage.append(getText(R.string.camera_control_dialog_upload_progress_split));
			tempMessage.append(getText(R.string.camera_control_dialog_progress_upload_releaser));  //上传者
			tempMessage.append(SigninActivity.strUsername+"\n");
			tempMessage.append(getText(R.string.camera_control_dialog_upload_succeed_message0) + 
					uploadPhotoName + "\n");  //相片名称
			
			tempMessage.append(getText(R.string.camera_control_dialog_progress_upload_resolution));
			tempMessage.append(Init.photoResolution[CameraControlActivity.photoSize] + "\n");
			tempMessage.append(getText(R.string.camera_control_dialog_progress_upload_size));
			// Shown size divides by 1000, while the time estimate above divides by 1024.
			tempMessage.append((SavePhotoTask.createPhotoFile.length()/1000)+"K" + "\n");
			
			uploadProgressDialog.setMessage(tempMessage);
			uploadProgressDialog.setMax(MAX_PROGRESS);     
			uploadProgressDialog.setCancelable(false);
			// Hide closes the screen and leaves an ongoing notification; UploadThread keeps
			// running and cancels that notification when the upload ends.
			uploadProgressDialog.setButton(getText(R.string.camera_control_dialog_upload_progress_button_hide), 
					new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, 
			    		  int whichButton) {
			    	  uploadProgressDialog.dismiss();
			    	  startNotification();
			          finish();
			        }
			      });

			// Stop clears the loop flag first so UploadThread posts no result dialog, then aborts
			// the HTTP transfer and closes.
			uploadProgressDialog.setButton2(getText(R.string.camera_control_dialog_upload_progress_button_stop), 
			        new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, 
				    		  int whichButton) {
				    	  runUploadThread = false;
					  upload.shutdownHttp();
				      	  finish();				    	  
				        }			      
			});
			uploadProgressDialog.show();
			uploadProgressDialog.getButton(DialogInterface.BUTTON1).setTextSize(20.0f);
			uploadProgressDialog.getButton(DialogInterface.BUTTON2).setTextSize(20.0f);
		}else if("WIFI".equals(networkState)){
			// WIFI uses its own speed and rounds up instead: 137 gives 140, and an exact 100 gives
			// 110.
			uploadTime = (int)(SavePhotoTask.createPhotoFile.length()/1024/Init.WiFiUploadSpeed);
			Log.e(TAG, "uploadTime <<<<< " + uploadTime);
			if(uploadTime < 11){		
				uploadTime = 10;
			}else{
				uploadTime = (uploadTime/10 + 1)*10;
			}			
			Log.e(TAG, "imagePath <<< " + SavePhotoTask.createPhotoFile.toString());

			int tempRandom = (int)(Math.round(Math.random()*2) + 1);
			// Computed after rounding, so on WIFI it is always at least 1 (10*10/60).
			delayed = uploadTime*10/(60);
			Log.e(TAG, "delayed <<<<< " + delayed);
			delayedProgress = 91 - (int)(Math.random()*4) + 1;
			uploadProgressDialog = new ProgressDialog(this);  
			uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			
			mProgress = 0;
			uploadProgressDialog.setProgress(0);
			mProgressHandler.sendEmptyMessage(0);
		
			uploadProgressDialog.setTitle(getText(R.string.camera_control_dialog_upload_progress_title));
			StringBuffer tempMessage =new StringBuffer();
	
			tempMessage.append(getText(R.string.camera_control_dialog_upload_progress_wifi_message0)); //上传时间
			tempMessage.append(" " + uploadTime + "-" + 
					(uploadTime+tempRandom*10) + " ");
			tempMessage.append(getText(R.string.camera_control_dialog_upload_progress_wifi_message1)); //第1行
			tempMessage.append(getText(R.string.camera_control_dialog_upload_progress_split));
			tempMessage.append(getText(R.string.camera_control_dialog_progress_upload_releaser));  //上传者
			tempMessage.append(SigninActivity.strUsername+"\n");
			tempMessage.append(getText(R.string.camera_control_dialog_upload_succeed_message0) + 
					uploadPhotoName + "\n");
			
			tempMessage.append(getText(R.string.camera_control_dialog_progress_upload_resolution));
			tempMessage.append(Init.photoResolution[CameraControlActivity.photoSize] + "\n");
			tempMessage.append(getText(R.string.camera_control_dialog_progress_upload_size));
			tempMessage.append((SavePhotoTask.createPhotoFile.length()/1000)+"K" + "\n");
			
			uploadProgressDialog.setMessage(tempMessage);
			uploadProgressDialog.setMax(MAX_PROGRESS);     
			uploadProgressDialog.setCancelable(false);
			uploadProgressDialog.setButton(getText(R.string.camera_control_dialog_upload_progress_button_hide), 
					new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, 
			    		  int whichButton) {
			    	  uploadProgressDialog.dismiss();
			    	  startNotification();
			          finish();
			        }
			      });

			uploadProgressDialog.setButton2(getText(R.string.camera_control_dialog_upload_progress_button_stop), 
			        new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, 
				    		  int whichButton) {
				    	  runUploadThread = false;
					  upload.shutdownHttp();
				      	  finish();				    	  
				        }			      
			});
			uploadProgressDialog.show();
			uploadProgressDialog.getButton(DialogInterface.BUTTON1).setTextSize(20.0f);
			uploadProgressDialog.getButton(DialogInterface.BUTTON2).setTextSize(20.0f);
		}
  
		// Started for every network type, after any progress dialog is shown.
		uploadThread = new UploadThread();
		uploadThread.start();  	
    }
    
    /**
     * Validates the new name, renames the photo and its three thumbnails, points SavePhotoTask at
     * the new files and rewrites the record. It returns true only when every rename worked; each
     * refusal shows an error whose OK clears newPhotoName.
     */
    private boolean savePhotoInfo(String photoName, String albumname, String address, String type, int state){   	
    	// The length includes the ".jpg" suffix, so 26 typed characters is the most accepted; 27
    	// gives 31 and is refused.
    	if(photoName.length() > 30){
	        AlertDialog saveFailDialog = new AlertDialog.Builder(this)
		    .setTitle(getText(R.string.camera_control_dialog_upload_savephoto_error))
	        .setMessage(getText(R.string.camera_control_dialog_upload_savephoto_filename_limited))
		    .setCancelable(false)
		    .setPositiveButton(R.string.button_ok,
		         new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					newPhotoName = null;
				}
			}).show();
	        saveFailDialog.getButton(DialogInterface.BUTTON1).setTextSize(20.0f);
	        return false;
    	}else if(photoName.equals(".jpg")){	// an empty name, with the ".jpg" the watcher appends
	        AlertDialog saveFailDialog = new AlertDialog.Builder(this)
		    .setTitle(getText(R.string.camera_control_dialog_upload_savephoto_error))
	        .setMessage(getText(R.string.camera_control_dialog_upload_savephoto_filename_notnull))
		    .setCancelable(false)
		    .setPositiveButton(R.string.button_ok,
		         new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					newPhotoName = null;
				}
			}).show();
	        saveFailDialog.getButton(DialogInterface.BUTTON1).setTextSize(20.0f);
	        return false;
    	}
    	
		// Each file keeps its folder; the thumbnails add their "thumb_", "minithumb_" and
		// "prethumb_" prefixes to the same name.
		File newPhotoFile = new File(Init.sdcardDir+"/ixneren/capture/photo/" + photoName);
		File newThumbFile = new File(Init.sdcardDir+"/ixneren/capture/.thumb/" + 
				"thumb_" + photoName);
		File newMiniThumbFile = new File(Init.sdcardDir+"/ixneren/capture/.minithumb/" + 
				"minithumb_" + photoName);
		File newPreThumbFile = new File(Init.sdcardDir+"/ixneren/capture/.preview/" + 
				"prethumb_" + photoName);
		
		// Only the main photo's new path is checked for an existing file.
		if(newPhotoFile.exists()){
	        AlertDialog saveFailDialog = new AlertDialog.Builder(this)
		    .setTitle(getText(R.string.camera_control_dialog_upload_savephoto_error))
		    .setMessage(R.string.camera_control_dialog_upload_savephoto_filename_exist)
		    .setCancelable(false)
		    .setPositiveButton(R.string.button_ok,
		         new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					newPhotoName = null;
				}
			}).show();
	        saveFailDialog.getButton(DialogInterface.BUTTON1).setTextSize(20.0f);
			return false;
		}else if(SavePhotoTask.createPhotoFile.renameTo(newPhotoFile) && 
				SavePhotoTask.thumbFileName.renameTo(newThumbFile) &&
				SavePhotoTask.miniThumbFileName.renameTo(newMiniThumbFile) &&
				SavePhotoTask.preThumbFileName.renameTo(newPreThumbFile)){
			// Later readers, such as the upload thread and the upload message, now see the renamed
			// files.
			SavePhotoTask.createPhotoFile = newPhotoFile;
			SavePhotoTask.thumbFileName = newThumbFile;
			SavePhotoTask.miniThumbFileName = newMiniThumbFile;
			SavePhotoTask.preThumbFileName = newPreThumbFile;
			
			if(imageAdapter == null ){
    			imageAdapter = new ImageAdapter(CameraDialogActivity.this);
   		 	}
        	imageAdapter.open();
        	
			Log.e(TAG, "editPhotoAddress.getText()<<<<<<<<"+editPhotoAddress.getText().toString().trim());
			Log.e(TAG, "editAlbum.getText()<<<<<<<<"+editAlbum.getText().toString().trim());
			
			// Stores newPhotoName with its ";" mapping and ".jpg" suffix, the four new paths and
			// the caller's state.
			imageAdapter.update0(SavePhotoTask.photoID, newPhotoName, newPhotoFile.toString(), 
					newThumbFile.toString(), newMiniThumbFile.toString(), newPreThumbFile.toString(), 
					editPhotoAddress.getText().toString().trim(), albumName, state, 
					photoType, editPhotoNote.getText().toString().trim(),
					SigninActivity.author, CameraControlActivity.photoSize);
			imageAdapter.close();			
			return true;
		}else{  //rename不成功
			// The files renamed before the failing one are moved back under the paths SavePhotoTask keeps.
			newPhotoFile.renameTo(SavePhotoTask.createPhotoFile);
			newThumbFile.renameTo(SavePhotoTask.thumbFileName);
			newMiniThumbFile.renameTo(SavePhotoTask.miniThumbFileName);
			newPreThumbFile.renameTo(SavePhotoTask.preThumbFileName);
	        AlertDialog saveFailDialog = new AlertDialog.Builder(this)
		    .setTitle(R.string.camera_control_dialog_upload_savephoto_error)
		    .setMessage(R.string.camera_control_dialog_upload_savephoto_filename_invalid)
		    .setCancelable(false)
		    .setPositiveButton(R.string.button_ok,
		         new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					newPhotoName = null;
				}
			}).show();
	        saveFailDialog.getButton(DialogInterface.BUTTON1).setTextSize(20.0f);
			return false;
		}    	
    }
			     
	/**
	 * 用Handler来更新UI 进度条控制
	 */
    Handler mProgressHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
           // The jump is MAX_PROGRESS-mProgress-1, so the bar lands on 99 whatever value it had
           // reached.
           if( endProgress == 100){		   
        	   endProgress = 0;  //endProgress 重置为0
        	   uploadProgressDialog.incrementProgressBy(MAX_PROGRESS-mProgress-1);
        	   //通过方法调用来更改loading 任务进度
        	   mProgress += (MAX_PROGRESS-mProgress-1);
        	   Log.e(TAG, "mProgress += (100 - mProgress) <<<<<<<<<<<<" + mProgress);
        	   mProgressHandler.sendEmptyMessageDelayed(0, 500);
        	   // Incremented after queuing, so the queued tick sees 100 and dismisses instead of
        	   // adding more.
        	   mProgress++;
           }else if(networkState.equals("GPRS") || networkState.equals("WIFI")){
        	//判断要不要关闭进度条
	        if (mProgress >= MAX_PROGRESS) {  //如果进度到100，撤销对话框
	            Log.e(TAG, "dialog dismiss<<<<<<<<<<");
	            uploadProgressDialog.dismiss();
	        }else if(mProgress >=delayedProgress && mProgress < 98){ //进度快100时，延迟当前的进度时间并赋值进去
	            randomNumber = (int)(Math.random()*220) + 1;
	        	mProgress++;
            	uploadProgressDialog.incrementProgressBy(1); //通过方法调用来更改loading 任务进度
            	//延迟当前
	            mProgressHandler.sendEmptyMessageDelayed(0, randomNumber*40);
	        }else if(mProgress == 98){
	            mProgressHandler.sendEmptyMessageDelayed(0, 200);
	        }else{
	            randomNumber = (int)(Math.random()*120) + 1;
	            mProgress++;
            	uploadProgressDialog.incrementProgressBy(1); //通过方法调用来更改loading 任务进度
	            //当前进度小于设定进度， 延迟当前的进度时间并赋值进去
	            mProgressHandler.sendEmptyMessageDelayed(0, delayed*randomNumber);
	        } 
           }
        }
    };
    
    /**
     * 上传失败Handler
     */
    Handler uploadFailedHandler = new Handler(){
    	// Posted by UploadThread when the end state is -1; OK lets the bar finish through
    	// endProgress, then closes the screen.
    	public void handleMessage(Message msg) {
    		new AlertDialog.Builder(CameraDialogActivity.this)
		    .setTitle(R.string.camera_control_dialog_upload_failed_title)
		    .setMessage(R.string.camera_control_dialog_upload_failed_message)
		    .setCancelable(false)
		    .setPositiveButton(R.string.button_ok,
		         new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(uploadProgressDialog != null){
						endProgress = 100;
						uploadProgressDialog.dismiss();
					}
					finish();
				}
			}).show().getButton(DialogInterface.BUTTON1).setTextSize(20.0f);
    	}
    };
    
    /**
     * 上传成功Handler
     */
    Handler uploadSucceedHandler = new Handler(){
    	// Posted by UploadThread when the end state is 1, naming the uploaded file with ':'
    	// restored.
    	public void handleMessage(Message msg) {
    		new AlertDialog.Builder(CameraDialogActivity.this)
		    .setTitle(R.string.camera_control_dialog_upload_succeed_title)
		    .setMessage(getString(R.string.camera_control_dialog_upload_succeed_message0) + 
		    		uploadPhotoName + "\n" +
		    		getString(R.string.camera_control_dialog_upload_succeed_message1))
		    .setCancelable(false)
		    .setPositiveButton(R.string.button_ok,
		         new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(uploadProgressDialog != null){	// none on a network other than GPRS or WIFI
						endProgress = 100;
						uploadProgressDialog.dismiss();
					}
					finish();						
				}
			}).show().getButton(DialogInterface.BUTTON1).setTextSize(20.0f);
    	}
    };

    /**
     * 用Handler来更改当前的地址 
     */
    final Handler setAddressHandler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, which owns the view, after the address thread has written
			// the field.
			editPhotoAddress.setText(address);
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 上传照片线程
	 */
	private class UploadThread extends Thread{
		/**
		 * Sends the photo with the dialog's address, album, note and type index, then reads the
		 * static end state. On 1 it marks the record uploaded with the server's id and the user
		 * name and clears SavePhotoTask.photoID; in either case it cancels the upload
		 * notification. The loop body runs at most once and posts a result dialog only while
		 * runUploadThread is still set.
		 */
		public void run(){
			Log.e(TAG, "upload<<<<<<<<");
			currentPhotoID = SavePhotoTask.photoID;
			upload = new UploadPhoto();
			upload.addPhoto(null, null,
					null, null, 
					null, null, null, 
					editPhotoAddress.getText().toString().trim(), editAlbum.getText().toString().trim(),
					editPhotoNote.getText().toString().trim(),
					Integer.toString(photoType), "0");
		
			// A state of 1 means success; any other value skips the record update.
			if(UploadPhoto.uploadEndState == 1){
				if(imageAdapter == null){
	    			imageAdapter = new ImageAdapter(CameraDialogActivity.this);
				}
				
				Log.e(TAG, "upload.getServerPhotoID() ==== "+upload.getServerPhotoID());
				imageAdapter.open();
				// Arguments: the photo id taken at start, state 1, the id returned by the server
				// and the uploading user's name.
				imageAdapter.update2(currentPhotoID, 1, upload.getServerPhotoID(), 
						SigninActivity.strUsername);                          
				imageAdapter.close();
				SavePhotoTask.photoID = 0;
				
				uploadSuccessNotification();
			}else{				
				uploadFailNotification();
			}
			while(runUploadThread == true){
				Log.e(TAG, "runUploadThread");
				
				// States other than 1 and -1 post no dialog.
				if(UploadPhoto.uploadEndState == 1){
					uploadSucceedHandler.sendMessage(uploadSucceedHandler.obtainMessage());
				}else if(UploadPhoto.uploadEndState == -1){
					uploadFailedHandler.sendMessage(uploadFailedHandler.obtainMessage());
				}
				runUploadThread = false; //结束循环
			}	
		}		
	}
	
	/**
	 * 上传失败时取消通知
	 */
	private void uploadFailNotification(){
		Log.e(TAG, "uploadFailNotification <<<<<<<");
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		notificationManager.cancel(NOTIFICATION_ID);
		notificationManager = null; //GC
		
    }
	
	/**
	 * 启动通知
	 */
	private void startNotification(){
		Log.e(TAG, "startNotification <<<<<< ");
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);	// a local: the upload thread nulls the field
		
		//设定通知栏状态
		notification = new Notification(R.drawable.uploading, 
				getString(R.string.camera_control_notification_title), 
				System.currentTimeMillis());

        //指定通知的内容视图
        notification.contentView = new RemoteViews(getPackageName(), 
        		R.layout.notification);
        
        Intent notificationIntent = new Intent(this, IxneRenActivity.class);
        
        PendingIntent contentIntent = 
        	PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;
        
        notificationManager.notify(NOTIFICATION_ID, notification);		
	}
	
	/**
	 * 上传成功时取消通知
	 */
	private void uploadSuccessNotification(){
		Log.e(TAG, "uploadSuccessNotification <<<<<<<<");
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		notificationManager.cancel(NOTIFICATION_ID);
		notificationManager = null; //GC
	}
	
	/**
	 *  根据GPS位置获取实际地址
     */
	public String getAddressbyGeoPoint(GeoPoint gp){	
		String strReturn = "";
		try{
			if(gp != null){
        	
				Geocoder gc = new Geocoder(this, Locale.getDefault());
				double geoLatitude = (double)gp.getLatitudeE6()/1E6;
				double geoLongitude = (double)gp.getLongitudeE6()/1E6;
				final String gps = new StringBuilder().append(geoLatitude) 
						.append(", ").append(geoLongitude).toString();
				runOnUiThread(new Runnable() {	// this runs on the address thread; views belong to the main thread
					public void run() {
						textPhotoGps.setText(gps);
					}
				});
				
				List<Address> lstAddress = gc.getFromLocation(geoLatitude, geoLongitude, 1);                
				StringBuilder sb = new StringBuilder();
				if (lstAddress.size() > 0)                
				{                         
					Address adsLocation = lstAddress.get(0);                  
					for (int i = 0; i < adsLocation.getMaxAddressLineIndex() + 1; i++)
					{     
						if(i == adsLocation.getMaxAddressLineIndex()){
							sb.append(adsLocation.getAddressLine(i));
						}else{
							sb.append(adsLocation.getAddressLine(i)).append(", ");  
						}		                         
					}          	
				}              
				strReturn = sb.toString();
				
				}
			}catch(Exception e){
				Log.e(TAG, "error<<<<<<<<<<<<"+e.getMessage());
				e.printStackTrace();
			}
       return strReturn;
   }
  
	/**
	 * 根据GPS位置获取实际地址线程
	 */
	private class GetAddressThread extends Thread{
	    @Override   
		public void run() {        	
	    	while(runAddress){
	    		try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
            
	    		if(MyTrack.currentGeoPoint != null){
	    			super.run();    		
	    			try {                
	    				address = getAddressbyGeoPoint(MyTrack.currentGeoPoint);
	    			} catch (Exception e) {            	
	    				e.printStackTrace();
	    			} finally {
	    				runAddress = false;  //停止地址查询
	    				setAddressHandler.sendMessage(setAddressHandler.obtainMessage());
	    				Log.e(TAG, "camera get address <<<<< " + address);
	    			}
	    		}
	    	}
	    }	
	}	

	/**
	 * 判断网络是Wifi还是Gprs还是不能连接
	 */
	private boolean getWifiGprsSetting() {
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectionManager.getActiveNetworkInfo();

		if (activeNetInfo != null && activeNetInfo.isAvailable()) { // 网络是否已经连接
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {			
				networkState = "GPRS";
				Log.e(TAG,"Network type is GPRS");
				return true;
			} else if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				networkState = "WIFI";
				Log.e(TAG,"Network type is Wifi");
				return true;
			}else{
				Log.e(TAG, "Network can connect");
				return true;
			}
		}else{
			Log.e(TAG,"Network can not connect");
			return false;
		}
	}

	
	/**
	 * 进度条延迟用的随机数
	 */
	int randomNumber = 0;
	
	/**
	 * 根据输入更新新照片名
	 */
    private TextWatcher watcher = new TextWatcher() {
        // Maps ':' to ';' and appends ".jpg", so clearing the field yields ".jpg", which
        // savePhotoInfo treats as an empty name.
        public void afterTextChanged(Editable s) {
        	newPhotoName = editPhotoName.getText().toString().replace(":", ";").trim()+".jpg";
           }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {       	
        }        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }     
    };    
    
    /**
     * 查询当前可用内存，只输出日志
     */
	private void displayAvailMemory(){
		StringBuffer sbf = new StringBuffer();
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(outInfo);
		Log.e(TAG, sbf.toString());
	}
	
    @Override
    public void onDestroy() {
    	Log.e(TAG, "onDestroy<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        runAddress = false;
        runUploadThread = false;
        if(uploadProgressDialog != null){
        	 endProgress = 100;
        	 uploadProgressDialog.dismiss();
        	 uploadProgressDialog.cancel();
        }
        super.onDestroy();
    }


	/**
	 * Only logs; nothing is saved on pause or restored on resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume <<<<< ");
	}


	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause <<<<< ");
	}
	
}
