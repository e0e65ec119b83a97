/*
 * Shows and edits the stored details of one photo on the SD card, found by the photoID extra, and
 * writes changes back through ImageAdapter. onCreate reads the row once into fields, fills the
 * form and then attaches the listeners. The save button's enabled state acts as the
 * unsaved-changes flag: the watchers and the spinner set it, and a successful save clears it. A
 * save either updates only the row (savePhotoInfo) or, when the name was edited, first renames the
 * photo and its three thumbnail files and then updates the row (savePhotoAllInfo). After a rename,
 * shared static state of the calling screen is refreshed according to the flag extra.
 */
package com.ixneren.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.init.Init;
import com.ixneren.map.ThumbOverlaySD;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SDPhotoInfoDetailActivity extends Activity {
	private static final String TAG = "SDPhotoInfoDetailActivity";
	
	// 声明需要数据库中查询的数据信息
	private int photoID = -1;
	/**
	 * Stored file name including ".jpg", read from column 9. The old paths for a rename are built
	 * from it, and it takes the new name after a successful rename.
	 */
	private String photoName = null;
	/**
	 * Null means the name is unchanged since the last save. Otherwise it holds the typed name with
	 * ':' turned into ';' and trimmed, which sends the next save through the rename path.
	 */
	private String newPhotoName = null;
	private String photoAuthor = null;
	private String photoAddress = null;
	/**
	 * Columns 3 and 2 of the row, in that order, joined by ", ". It stays empty when no row is
	 * read.
	 */
	private String GPSStr = "";
	/**
	 * Index into Init.photoTypeAll. The spinner listener keeps it equal to the current selection.
	 */
	private int photoType = 0;
	private String photoAlbum = null;
	private String photoTakeDate = null;
	/**
	 * Names the calling screen. "gallery" and "list" choose which shared state is refreshed after
	 * a rename.
	 */
	private String flag = null;
	/**
	 * Index into the ThumbOverlaySD path lists whose entries receive the new paths after a rename.
	 */
	private int galleryPosition = -1;
	// 声明一个全局变量，记录相册中的第几张
	public static int galleryPhotoID = -1;
	/**
	 * Taken from the galleryPhotoID extra and handed to SDPhotoInfoMainActivity.galleryPhotoID
	 * after a gallery rename.
	 */
	private int tempPhotoID = -1;
	// photoinfo_sd_detail布局
	private EditText photoTypeEditText = null;
	private EditText photoNameEditText = null;
	private EditText photoAddressEditText = null;
	private TextView photoGPSTextView = null;
	private EditText photoAlbumEditText = null;
	private TextView photoAuthorTextView = null;
	private Button saveButton = null;
	
	// spinner控件
	private Spinner photoTypeSpinner;
	// 下拉列表适配器
	private ArrayAdapter<String> adapter;
	// 照片类型列表
	private List<String> photoTypes;
	
	private ImageAdapter imageAdapter = null;
	private Cursor infoCursor = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 不显示标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置生成的Dialog的界面
		setContentView(R.layout.photoinfo_sd_detail);
		
		// 获取点击SD卡照片列表传递过来的图片ID
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// 声明了一个全局变量用来记录此位置信息
		galleryPosition = bundle.getInt("galleryPosition");
		tempPhotoID = bundle.getInt("galleryPhotoID");
		photoID = bundle.getInt("photoID");
		flag = bundle.getString("flag");
		Log.e(TAG, "flag ==== " + flag);
		
		// 获取数据库中表的数据
		getPhotoInfoFromDb();
		
		photoNameEditText = (EditText) findViewById(R.id.photoNameEditText);
		photoAddressEditText = (EditText) findViewById(R.id.addressEditText);
		photoGPSTextView = (TextView) findViewById(R.id.GPSTextView);
		photoAlbumEditText = (EditText) findViewById(R.id.albumNameEditText);
		photoAuthorTextView = (TextView) findViewById(R.id.authorEditText);
		saveButton = (Button) findViewById(R.id.button_save);
		
		// The text before ".jpg" is shown with the stored ';' displayed as ':', so "a;b.jpg" shows
		// as "a:b"; the name watcher reverses this swap. Each field is filled before its watcher
		// is added, so loading the form does not enable the save button.
		photoNameEditText.setText(photoName.split("\\.jpg")[0].replace(";", ":"));
		photoNameEditText.addTextChangedListener(namewatcher);
		photoAddressEditText.setText(photoAddress);
		photoAddressEditText.addTextChangedListener(watcher);
		photoGPSTextView.setText(GPSStr);
		photoAlbumEditText.setText(photoAlbum);
		photoAlbumEditText.addTextChangedListener(watcher);
		photoAuthorTextView.setText(photoAuthor);
		photoAuthorTextView.addTextChangedListener(watcher);
		
		saveButton.setOnClickListener(saveButtonClick);
		
		// spinner控件
		
		// 创建适配器
		photoTypes = new ArrayList<String>();
		// 注意哦，这里填充的是适配器的资源
		for(int i = 0; i < Init.photoTypeAll.length; i++) {
			photoTypes.add(Init.photoTypeAll[i]);
		}
		
		// The spinner position equals the index into Init.photoTypeAll, which is the value stored
		// as the photo type.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,photoTypes);
		// 注意哦，这里填充的是下拉Spinner样式
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
		// 设置下拉列表数据
		photoTypeSpinner = (Spinner)findViewById(R.id.photoTypeSpinner);
		photoTypeSpinner.setAdapter(adapter);
		// The stored type is selected before the listener is attached. The spinner still reports
		// its first selection later, with position equal to photoType, and the check in the
		// listener keeps that report from enabling the button.
		photoTypeSpinner.setSelection(photoType);
		
		// 下拉触发事件
		photoTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e(TAG, "setOnItemSelectedListener <<<<<< ");
				Log.e(TAG, "photoType === " + photoType);
				Log.e(TAG, "position ==== " + position);
				// Only a real change of type marks the form dirty.
				if (photoType != position) {
					saveButton.setEnabled(true);
					photoType = position;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	// 获取数据库信息
	private void getPhotoInfoFromDb() {
		// The adapter is created once and reused. Each query or update opens it and closes it
		// again.
		if (imageAdapter == null) {
			imageAdapter = new ImageAdapter(this);
		}
		imageAdapter.open();
	
		infoCursor = imageAdapter.getPhotoInfo1(photoID);
		// Every returned row is read and the last one's values are kept. With no row, the fields
		// keep their initial values.
		while (infoCursor.moveToNext()) {
			photoType = infoCursor.getInt(14);
			photoAddress = infoCursor.getString(11);
			photoAlbum = infoCursor.getString(10);
			photoName = infoCursor.getString(9);
			photoAuthor = infoCursor.getString(16);
			// Label text plus column 12.
			photoTakeDate = getString(R.string.photo_info_takephoto_date) + " "
					 + infoCursor.getString(12);
			Log.e(TAG, "infoCursor.getInt(3) === " + infoCursor.getDouble(3));
			Log.e(TAG, "infoCursor.getInt(2) === " + infoCursor.getDouble(2));
			GPSStr = infoCursor.getDouble(3) + ", " + infoCursor.getDouble(2);
		}
		infoCursor.close();
		imageAdapter.close();
	}
	
	// 保存照片信息的点击事件
	View.OnClickListener saveButtonClick = new View.OnClickListener() {
		// A pending name edit sends the save through the rename path, which also writes address,
		// album and type. Otherwise only those three fields are updated.
		public void onClick(View v) {
			if (newPhotoName != null) {
				savePhotoAllInfo(newPhotoName);
			}
			else {
				savePhotoInfo();
			}
		}
	};
	
	// 监听照片名称输入框的字符输入
	private TextWatcher namewatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
 			Log.e(TAG, "watcher <<<<<<< ");
			saveButton.setEnabled(true);
			// Turns ':' back into ';', the form the file name is stored in. For example, typing
			// "a:b " gives "a;b".
			newPhotoName = photoNameEditText.getText().toString().replace(":", ";").trim();
		}
	};
	
	// 监听EditText控件
	private TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
 			Log.e(TAG, "watcher <<<<<<< ");
			// Only marks the form dirty. The address and album are read straight from their views
			// when saving.
			saveButton.setEnabled(true);
		}
	};
	
	/**
	 * Checks the typed name, renames the photo and its thumb_, minithumb_ and prethumb_ files,
	 * then writes the new name, the four paths, the address, the album and the type to the row. It
	 * returns true only when every rename and the update succeed. Each failure shows a dialog and
	 * returns false.
	 */
	private boolean savePhotoAllInfo(String newphotoname) {
		
		AlertDialog.Builder temp = null;
		
		newPhotoName = newphotoname;
		
		// The limit counts the typed name without the extension: 30 characters pass, 31 show the
		// length error.
		if (newPhotoName.length() > 30) {
			temp = new AlertDialog.Builder(SDPhotoInfoDetailActivity.this)
					  .setTitle(getText(R.string.camera_control_dialog_upload_savephoto_error))
					  .setMessage(getText(R.string.camera_control_dialog_upload_savephoto_filename_limited))
					  .setCancelable(false)
					  .setPositiveButton(R.string.button_ok,
              	        new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the pending name sends the next save through savePhotoInfo
							// until the name field changes again.
							newPhotoName = null;
						}
              });
			temp.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(Init.buttonTextSize);
			return false;
		}
		else if (newPhotoName.length() == 0) {
			temp = new AlertDialog.Builder(SDPhotoInfoDetailActivity.this)
					  .setTitle(getText(R.string.camera_control_dialog_upload_savephoto_error))
					  .setMessage(getText(R.string.camera_control_dialog_upload_savephoto_filename_notnull))
					  .setCancelable(false)
					  .setPositiveButton(R.string.button_ok,
		              	        new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								newPhotoName = null;
							}
		              });
			temp.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(Init.buttonTextSize);
			return false;
		}
		else {
			// ".jpg" is added after the length check. The photo, thumb_, minithumb_ and
			// .preview/prethumb_ paths all come from this one name.
			newPhotoName = newPhotoName + ".jpg";
			File newPhotoFile = new File(Init.sdcardDir + "/ixneren/capture/photo/" + newPhotoName);
			File newThumbFile = new File(Init.sdcardDir + "/ixneren/capture/.thumb/" + "thumb_" + newPhotoName);
			File newMiniThumbFile = new File(Init.sdcardDir + "/ixneren/capture/.minithumb/" + "minithumb_" + newPhotoName);
			File newPreThumbFile = new File(Init.sdcardDir + "/ixneren/capture/.preview/" + "prethumb_" + newPhotoName);
			// A photo file already at the new name stops the rename before any file is moved.
			if (newPhotoFile.exists()) {
				temp = new AlertDialog.Builder(SDPhotoInfoDetailActivity.this)
				  .setTitle(getText(R.string.camera_control_dialog_upload_savephoto_error))
				  .setMessage(R.string.camera_control_dialog_upload_savephoto_filename_exist)
				  .setCancelable(false)
				  .setPositiveButton(R.string.button_ok,
	              	        new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							newPhotoName = null;
						}
					});
				temp.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(Init.buttonTextSize);
				return false;
			}			
			else {
				File photoFile = new File(Init.sdcardDir + "/ixneren/capture/photo/" + photoName);
				File thumbFile = new File(Init.sdcardDir + "/ixneren/capture/.thumb/" + "thumb_" + photoName);
				File miniThumbFile = new File(Init.sdcardDir + "/ixneren/capture/.minithumb/" + "minithumb_" + photoName);
				File preThumbFile = new File(Init.sdcardDir + "/ixneren/capture/.preview/" + "prethumb_" + photoName);
				
				Log.e(TAG, "photoFile ==== " + photoFile.toString());
				Log.e(TAG, "newPhotoFile ==== " + newPhotoFile.toString());
				
				// The && chain stops at the first rename that fails, so the later files keep their
				// old names.
				if (photoFile.renameTo(newPhotoFile) && thumbFile.renameTo(newThumbFile)
						&& miniThumbFile.renameTo(newMiniThumbFile) && preThumbFile.renameTo(newPreThumbFile) ) {
					
					if (imageAdapter == null) {
						imageAdapter = new ImageAdapter(this);
					}
					imageAdapter.open();
					
					// For an ArrayAdapter the selected item id is the position, which is the
					// photoTypeAll index.
					Boolean update = imageAdapter.update3(photoID, newPhotoName,
							newPhotoFile.toString(), newThumbFile.toString(),
							newMiniThumbFile.toString(),newPreThumbFile.toString(),
							null, photoAddressEditText.getText().toString().trim(),
							photoAlbumEditText.getText().toString().trim(),
							photoTypeSpinner.getSelectedItemId(), null, null);
					imageAdapter.close();
					Log.e(TAG, "update ==== " + update);
					if (update) {
						Log.e(TAG, "update3 is success!");
						Log.e(TAG, "galleryPosition ==== " + galleryPosition);
						Log.e(TAG, "flag ==== " + flag);
						// The gallery keeps its own path lists. The entry at galleryPosition and
						// the preview's thumb path are replaced, since the old file names no
						// longer exist.
						if (flag.equals("gallery")) {
							ThumbOverlaySD.galleryThumbPath.set(galleryPosition, newThumbFile.toString());
							ThumbOverlaySD.galleryPhotoPath.set(galleryPosition, newPhotoFile.toString());
							SDPhotoPreviewActivity.photoThumbPath = newThumbFile.toString();
							// 声明一个全局变量，记录相册中的第几张
							SDPhotoInfoMainActivity.galleryPhotoID = tempPhotoID;
							SDPhotoInfoMainActivity.newPhotoName = newPhotoName;
						}
						else if (flag.equals("list")) {
							// The list only gets a flag telling it to reload.
							PhotoListActivity.listRefresh = true;
						}
						saveButton.setEnabled(false);
						// A later rename must start from the files under their new names.
						photoName = newPhotoName;
						// 重命名已完成，下次保存不再重命名
						newPhotoName = null;
						return true;
					}
					else {
						// The row still holds the old paths, so the files go back to match it
						// before the failure is reported.
						newPhotoFile.renameTo(photoFile);
						newThumbFile.renameTo(thumbFile);
						newMiniThumbFile.renameTo(miniThumbFile);
						newPreThumbFile.renameTo(preThumbFile);
						// A problem occurred when storing information 
						saveFailedDialog();
					}
				}
				else {
					Log.e(TAG, "rename is failed!");
					// The renames stopped at the first failure; the files already moved go back to
					// match the unchanged row.
					newPhotoFile.renameTo(photoFile);
					newThumbFile.renameTo(thumbFile);
					newMiniThumbFile.renameTo(miniThumbFile);
					newPreThumbFile.renameTo(preThumbFile);
					// A problem occurred when storing information 
					saveFailedDialog();
				}
			}
		}
		return false;
	}
	
	/**
	 * Shows the generic save-failure alert. OK only closes it, so the form stays dirty.
	 */
	private void saveFailedDialog() {
		AlertDialog.Builder temp = new AlertDialog.Builder(SDPhotoInfoDetailActivity.this)
		  .setTitle(getText(R.string.photo_info_save_failed_title))
		  .setMessage(getText(R.string.photo_info_save_failed_message))
		  .setCancelable(false)
		  .setPositiveButton(R.string.button_ok,
	        new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
	        });
		temp.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(Init.buttonTextSize);
	}
	
	/**
	 * Writes only address, album and type, passing null for the name and path arguments. On
	 * success the button is disabled; on failure the generic dialog appears and the edits stay
	 * pending.
	 */
	private boolean savePhotoInfo() {
		if (imageAdapter == null) {
			imageAdapter = new ImageAdapter(this);
		}
		imageAdapter.open();
		Boolean update = imageAdapter.update3(photoID, null,
				null, null,
				null, null,
				null, photoAddressEditText.getText().toString().trim(),
				photoAlbumEditText.getText().toString().trim(),
				photoTypeSpinner.getSelectedItemId(), null, null);
		imageAdapter.close();
		Log.e(TAG, "update ==== " + update);
		if (update) {
			Log.e(TAG, "update3 is success!");
			saveButton.setEnabled(false);
			return true;
		}
		else {
			// A problem occurred when storing information 
			saveFailedDialog();
		}
		return false;
	}
	
	@SuppressWarnings("static-access")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled. Unsaved changes on tab "tab0" bring up a prompt;
		// any other state finishes at once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (this.saveButton.isEnabled()
					&& PhotoManagerTabActivity.TABID.equals("tab0")) {
				// 提示用户保存信息
				AlertDialog temp = new AlertDialog.Builder(
						SDPhotoInfoDetailActivity.this)
						.setTitle(R.string.button_info)
						.setMessage(R.string.photo_info_exit)
						.setCancelable(false)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// OK saves through the same branch as the save button and
										// closes only if that save succeeded. A failed save leaves
										// its error dialog and the screen open.
										if (newPhotoName != null) {
											if (savePhotoAllInfo(newPhotoName)) {
												finish();
											}
										}
										else if (savePhotoInfo()) {
											finish();
										}
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Cancel discards the unsaved edits.
										finish();
									}
								}).show();
				temp.getButton(temp.BUTTON_POSITIVE).setTextSize(Init.buttonTextSize);
				temp.getButton(temp.BUTTON_NEGATIVE).setTextSize(Init.buttonTextSize);
			} else {
				finish();
			}
			return false;
		}
		return false;
	}
	
}
