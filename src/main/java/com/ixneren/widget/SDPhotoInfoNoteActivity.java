/*
 * Shows the note stored with one SD card photo, lets the user edit it and writes it back through
 * ImageAdapter.update4. onCreate reads the note from column 15 of the row for the photoID extra.
 * The note watcher keeps photoMyNote equal to the text and enables the save button, which marks
 * unsaved changes until a save succeeds.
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
import android.widget.Button;
import android.widget.EditText;

import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.init.Init;

public class SDPhotoInfoNoteActivity extends Activity {
	private static final String TAG = "SDPhotoInfoNoteActivity";
	
	// photoinfo_sd_note布局控件
	private EditText photoNoteEditText = null;
	/**
	 * Its enabled state means unsaved edits. The back key checks it before offering to save.
	 */
	private Button saveNoteButton = null;
	// 用来获取数据库中的图片信息ID
	private int photoID = 0;
	// 记录我的笔记信息，用来显示在EditText控件内
	private String photoMyNote = null;
	
	private Cursor infoCursor = null;
	private ImageAdapter imageAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 不显示标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置生成的Dialog的界面
		setContentView(R.layout.photoinfo_sd_note);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		photoID = bundle.getInt("photoID");
		
		getPhotoInfoFromDb();
		
		photoNoteEditText = (EditText) findViewById(R.id.noteEditText);
		// The note is filled in before the watcher is attached, so loading does not mark it dirty.
		photoNoteEditText.setText(photoMyNote);
		photoNoteEditText.addTextChangedListener(notewatcher);
		saveNoteButton = (Button) findViewById(R.id.button_mynote);
		
		saveNoteButton.setOnClickListener(savenoteButtonClick);
	}
	
	@SuppressWarnings("static-access")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled. With unsaved edits, OK closes only after a
		// successful save and Cancel discards the edits.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (this.saveNoteButton.isEnabled()) {
				// 提示用户保存信息
				AlertDialog temp = new AlertDialog.Builder(SDPhotoInfoNoteActivity.this)
						.setTitle(R.string.button_info)
						.setMessage(R.string.photo_info_exit)
						.setCancelable(false)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										if (photoNoteEditText != null) {
											if (savePhotoNote()) {
												finish();
											}
										}
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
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
	
	// 保存照片信息的点击事件
	View.OnClickListener savenoteButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Saves whatever photoMyNote holds: the loaded note, or the latest text once the note
			// has been edited.
			if (photoNoteEditText != null) {
				savePhotoNote();
			}
		}
	};
		
	private TextWatcher notewatcher = new TextWatcher() {
		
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
			saveNoteButton.setEnabled(true);
			// Kept in step with every edit, because savePhotoNote reads this field rather than the
			// view.
			photoMyNote = photoNoteEditText.getText().toString();
		}
	};
	
	/**
	 * Returns true and disables the button when update4 reports success. Otherwise it shows the
	 * failure dialog and returns false, leaving the edits pending.
	 */
	private boolean savePhotoNote() {
		if (imageAdapter == null) {
			imageAdapter = new ImageAdapter(this);
		}
		imageAdapter.open();
		
		Boolean update = imageAdapter.update4(photoID, photoMyNote);
		imageAdapter.close();
		Log.e(TAG, "update ==== " + update);
		if (update) {
			Log.e(TAG, "update3 is success!");
			saveNoteButton.setEnabled(false);
			return true;
		}
		else {
			// A problem occurred when storing information 
			saveFailedDialog();
		}
		return false;
	}
	
	private void saveFailedDialog() {
		AlertDialog.Builder temp = new AlertDialog.Builder(SDPhotoInfoNoteActivity.this)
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
	
	// 获取数据库信息
	private void getPhotoInfoFromDb() {
		if (imageAdapter == null) {
			imageAdapter = new ImageAdapter(this);
		}
		imageAdapter.open();

		infoCursor = imageAdapter.getPhotoInfo1(photoID);
		// Keeps column 15 of the last row. With no row, photoMyNote stays null.
		while (infoCursor.moveToNext()) {
			photoMyNote = infoCursor.getString(15);
		}
		infoCursor.close();
		imageAdapter.close();
	}
	
}
