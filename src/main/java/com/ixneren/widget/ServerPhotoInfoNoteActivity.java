/*
 * Shows a photo's note and its server comments as one numbered, read-only text, and lets a
 * signed-in user post a new comment. onCreate reads the photo's note, id, author and take date
 * from the launching intent and builds the text from the note plus three static comment lists held
 * by ServerPhotoInfoMainActivity. The send button opens an input dialog; a non-empty comment goes
 * to uploadComment, which checks the session and network, shows a progress dialog and starts a
 * worker thread that posts through AddComment. The worker stores its result in shared fields and
 * messages uploadCommentProgressHandler, which runs on the main thread and either appends the
 * comment to the text and to the static lists or shows a failure dialog.
 */
package com.ixneren.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixneren.R;
import com.ixneren.http.AddComment;
import com.ixneren.init.Init;
import com.ixneren.signin.SigninActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerPhotoInfoNoteActivity extends Activity {
	private static final String TAG = "ServerPhotoNoteActivity";
	
	private String photoNote = null;
	private TextView photoNoteEditText = null;
	private Button myNoteButton = null;
	private AddComment addComment = null;
	
	private String photoID = null;
	public String photoMyNote = null;
	private String photoAuthor = null;
	/**
	 * Holds the whole displayed text; getCommentBuffer fills it once and the handler appends to
	 * it, so the text view is always reset from this buffer rather than edited in place.
	 */
	private StringBuffer commentBuffer = null;
	private String photoTakedate = null;
	private TextView commentCountTextView = null;
	/**
	 * Running entry number, used both as each line's prefix and in the title. Example: a note plus
	 * three stored comments gives 4, and the next successful post is shown as "5. ".
	 */
	private int commentCount = 0;
	
	private EditText editTextComment = null;
	private ProgressDialog uploadCommentProgressDialog = null;
	private Thread uploadCommentThread = null;
	/**
	 * Written by the worker thread before it sends its message and read by the handler after the
	 * message arrives.
	 */
	private boolean uploadFlag = false;

	protected static final int GUI_STOP_NOTIFIER = 0x108;
	protected static final int GUI_THREADING_NOTIFIER = 0x109;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photoinfo_server_note);
		
		// Must exist before getCommentBuffer runs below, which appends to it.
		commentBuffer = new StringBuffer(); 
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		photoNote = bundle.getString("photoNote");
		photoID = bundle.getString("photoID");
		photoAuthor = bundle.getString("photoAuthor");
		photoTakedate = bundle.getString("photoTakedate");
		Log.e(TAG,"photoNote ==== " + photoNote);
		Log.e(TAG,"photoID ==== " + photoID);

		photoNoteEditText = (TextView) findViewById(R.id.noteEditText);
		// Disabled, so the list is display only and comments enter only through the dialog.
		photoNoteEditText.setEnabled(false);
		// getCommentBuffer also sets commentCount, so it has to run before the title is built on
		// the next lines.
		photoNoteEditText.setText(getCommentBuffer());
		
		commentCountTextView = (TextView)findViewById(R.id.noteEditTextTitle);
		commentCountTextView.setText(getString(R.string.photo_info_server_note0) + commentCount + getString(R.string.photo_info_server_note1));
		
		//添加按钮
		myNoteButton = (Button) findViewById(R.id.button_mynote);
		myNoteButton.setOnClickListener(noteButtonClick);
	}
	
	View.OnClickListener noteButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no usable network the click does nothing and no dialog appears.
			if(getWifiGprsSetting()){
				LayoutInflater factory = LayoutInflater
						.from(ServerPhotoInfoNoteActivity.this);
				final View textEntryView = factory.inflate(R.layout.alert_dialog_input_comment, null);
				final AlertDialog inputIdeaDialog = new AlertDialog.Builder(
						ServerPhotoInfoNoteActivity.this).setTitle(
						R.string.photo_info_server_mynote).setView(textEntryView)
						.setPositiveButton(R.string.button_send,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										editTextComment = (EditText) textEntryView
										.findViewById(R.id.comment_edit);
										// Trimmed so that input of only spaces counts as empty and
										// is not sent.
										photoMyNote = editTextComment.getText()
										.toString().trim();
										if (!photoMyNote.equals("")) {
											uploadComment();
										}
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
									}
								}).show();
				//AlertDialog 里面按钮放大
				inputIdeaDialog.getButton(DialogInterface.BUTTON1).setTextSize(Init.buttonTextSize);
				inputIdeaDialog.getButton(DialogInterface.BUTTON2).setTextSize(Init.buttonTextSize);
			}
		}
	};
	
	/***
	 * 提交评论
	 */
	private void uploadComment(){
		// A null session id means the user is not signed in, so only an info dialog is shown and
		// nothing is sent.
		if(SigninActivity.sessionid == null) {
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.button_info))
			.setMessage(
					R.string.camera_control_dialog_upload_savephoto_sessionid_notnull)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
						}
					}).show().getButton(DialogInterface.BUTTON1).setTextSize(Init.buttonTextSize);
		} else if(getWifiGprsSetting(true)){
			// 加载上传评论进度条
			uploadCommentProgressDialog = ProgressDialog.show(
					this, null,
					getString(R.string.sd_photo_info_note_upload));
			// Back closes the progress dialog and asks AddComment to stop its HTTP work; the
			// worker still sends its message, and the handler then dismisses the dialog again.
			uploadCommentProgressDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(
								DialogInterface dialogInterface, int keyCode,
								KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								// 取消进度条的处理内容
								Log.e(TAG,"cancel photoinfoProgressDialog <<<<<<<<<<<<<<<< ");
								uploadCommentProgressDialog.dismiss();
								// The worker creates addComment, so it may still be null here.
								if (addComment != null) {
									addComment.shutdownHttp();
								}
							}
							// Returning false leaves the key unconsumed, so the dialog's own back
							// handling also runs.
							return false;
						}
					});
			// Each send starts a new thread, which replaces addComment with a fresh instance.
			uploadCommentThread = new UploadCommentThread();
			uploadCommentThread.start();
		}
	}
	/***
	 * 提交评论线程
	 *
	 */
	private class UploadCommentThread extends Thread{
		@Override
		public void run() {
			addComment = new AddComment();
			Log.e(TAG,"addComment ===== " + photoID);
			// A blocking network call, which is why it runs on the worker and not the main thread.
			addComment.addComment(photoID, photoMyNote);
			// The flag is set before the message is sent, so the handler reads this run's result.
			uploadFlag = addComment.getUploadFlag();
			Message m = new Message();
			m.what = GUI_STOP_NOTIFIER;
			uploadCommentProgressHandler.sendMessage(m);
		}
	}
	/***
	 * 调用Handler来关闭进度条
	 */
	Handler uploadCommentProgressHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GUI_STOP_NOTIFIER:
				uploadCommentProgressDialog.dismiss();
				Log.e(TAG,"uploadFlag == " + uploadFlag);
				if (uploadFlag){
					// Pre-increment so the new comment takes the number after the last shown
					// entry.
					commentCountTextView.setText(getString(R.string.photo_info_server_note0) + (++commentCount) + getString(R.string.photo_info_server_note1));
					// The local date comes from getCurrentDate in yy-MM-dd form, eight characters,
					// so it is shown whole when the list is rebuilt.
					commentBuffer.append(commentCount + ". " + SigninActivity.strUsername + getString(R.string.photo_info_note_date) + getCurrentDate() + getString(R.string.photo_info_note_say));
					commentBuffer.append(photoMyNote + "\n");
					photoNoteEditText.setText(commentBuffer.toString());
					// The three static lists stay parallel: one index holds one comment's text,
					// author and date. All three are appended together, so a later
					// getCommentBuffer call shows this comment too.
					ServerPhotoInfoMainActivity.commentList.add(photoMyNote);
					ServerPhotoInfoMainActivity.commentAuthorList.add(SigninActivity.strUsername);
					ServerPhotoInfoMainActivity.commentDateList.add(getCurrentDate());
				}else if(!isFinishing()){
					// A screen the user has left has no window for the dialog.
					new AlertDialog.Builder(ServerPhotoInfoNoteActivity.this)
					.setTitle(R.string.button_info)
					.setMessage(R.string.sd_photo_info_note_upload_fail)
					.setCancelable(false)
					.setPositiveButton(R.string.button_continue,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
								}
							}).show().getButton(DialogInterface.BUTTON1).setTextSize(Init.buttonTextSize);
				}
				
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Builds the text as numbered lines of author, date and comment, starting with the photo's own
	 * note when there is one, then every stored comment, and returns the whole buffer.
	 */
	private String getCommentBuffer(){
		int commentListSize = ServerPhotoInfoMainActivity.commentList.size();
		Log.e(TAG,"photoNote ==== " + photoNote);
		if(photoNote != null){
			commentCount++;
			// Only the first ten characters of the take date are shown, so the take date must be
			// at least that long whenever a note is present.
			commentBuffer.append(commentCount + ". " + photoAuthor + getString(R.string.photo_info_note_date) + photoTakedate.substring(0, 10) + getString(R.string.photo_info_note_say));
			commentBuffer.append(photoNote + "\n");
		}
		// Walks the lists from the last index down to 0, so the last-stored comment comes right
		// after the note. Example: with a note and three comments, the note is 1, index 2 is 2 and
		// index 0 is 4.
		for(int i = commentListSize-1;i>=0;i--){
			Log.e(TAG,"i === " + i);
			if(i==27){
				Log.e(TAG,"commentAuthorList.get(i) ====  " + ServerPhotoInfoMainActivity.commentAuthorList.get(i));
				Log.e(TAG,"commentDateList.get(i) ==== " + ServerPhotoInfoMainActivity.commentDateList.get(i));
				Log.e(TAG,"commentList.get(i) ==== " + ServerPhotoInfoMainActivity.commentList.get(i));
				Log.e(TAG,"commentDateList.get(i).indexOf() ==== " + ServerPhotoInfoMainActivity.commentDateList.get(i).indexOf(" "));
			}
			if(i==28){
				Log.e(TAG,"commentDateList.get(i) ==== " + ServerPhotoInfoMainActivity.commentDateList.get(i));
				Log.e(TAG,"commentList.get(i) ==== " + ServerPhotoInfoMainActivity.commentList.get(i));

			}
			commentCount++;
			// Dates longer than ten characters are cut to ten; shorter ones, like the
			// eight-character dates added by this screen, are kept whole.
			if(ServerPhotoInfoMainActivity.commentDateList.get(i).length()>10){
				commentBuffer.append(commentCount + ". " + ServerPhotoInfoMainActivity.commentAuthorList.get(i) + getString(R.string.photo_info_note_date) + ServerPhotoInfoMainActivity.commentDateList.get(i).substring(0, 10) + getString(R.string.photo_info_note_say));
			}else{
				commentBuffer.append(commentCount + ". " + ServerPhotoInfoMainActivity.commentAuthorList.get(i) + getString(R.string.photo_info_note_date) + ServerPhotoInfoMainActivity.commentDateList.get(i) + getString(R.string.photo_info_note_say));
			}
			commentBuffer.append(ServerPhotoInfoMainActivity.commentList.get(i) + "\n");
		}
		Log.e(TAG,"commentBuffer.toString() ===== " + commentBuffer.toString());
		return commentBuffer.toString();
	}
	
	private TextWatcher notewatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			Log.e(TAG,"watcher <<<<<<< ");
		}
	};
	
	/**
	 * Returns true for any active, available network; the type checks only choose the log message.
	 */
	private boolean getWifiGprsSetting(){
		// 获取手机中网络的信息
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				Log.e(TAG, "Network type is GPRS");
				return true;
			} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				Log.e(TAG, "Network type is Wifi");
				return true;
			}
				Log.e(TAG, "Network can connect");
				return true;
		} else {
			Log.e(TAG, "Network can not connect");
			return false;
		}
	}
	
	/**
	 * Gives the same results as the version without a parameter; showdialog only decides which
	 * branch returns false, and no dialog is shown.
	 */
	private boolean getWifiGprsSetting(boolean showdialog){
		// 获取手机中网络的信息
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				Log.e(TAG, "Network type is GPRS");
				return true;
			} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				Log.e(TAG, "Network type is Wifi");
				return true;
			}
				Log.e(TAG, "Network can connect");
				return true;
		} else if(showdialog){
			Log.e(TAG, "Network can not connect");
			return false;
		}
		return false;
	}
	
	//获得系统当前的日期，年月日。
    private String getCurrentDate(){
    	// Two-digit year, so this differs in form from the server dates cut to ten characters.
    	SimpleDateFormat sdf1=new SimpleDateFormat("yy-MM-dd");
    	return sdf1.format(new Date());
    }
	
	
	/**
	 * 返回照片评论
	 */
	public String getPhotoNote(){
		// Returns the note passed in the intent, not the comment the user typed.
		return photoNote;
	}
}
