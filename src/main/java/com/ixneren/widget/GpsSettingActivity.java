/*
 * Its constructor, not onCreate, does the work: building the object shows a non-cancelable dialog
 * on the given context. The positive button opens the system location settings, and the negative
 * button only closes the dialog.
 */
package com.ixneren.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.ixneren.R;
import com.ixneren.init.Init;

/**
 * 
 * @description 开启GPS设置的对话框
 * 
 */
public class GpsSettingActivity extends Activity {

	private static Context mContext;

	/**
	 * The dialog opens as soon as this object is constructed, on the passed context.
	 */
	public GpsSettingActivity(Context context) {
		// Kept in a static field so the button listener can reach it; each new instance replaces
		// it.
		mContext = context;
		AlertDialog gpssettingDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.dialog_str_openGPS_title)
				.setCancelable(false)
				.setMessage(R.string.dialog_str_openGPS_content)
				.setPositiveButton(R.string.button_setting,
				// 去设置
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								// Needed because the context may not be an Activity, and starting
								// a screen from any other context requires a new task.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(intent);
							}
						}).setNegativeButton(R.string.button_cancel,
						// 取消、关闭
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
		// getButton returns the buttons only after show(); BUTTON1 is the positive button and
		// BUTTON2 the negative one.
		gpssettingDialog.getButton(DialogInterface.BUTTON1).setTextSize(Init.buttonTextSize);
		gpssettingDialog.getButton(DialogInterface.BUTTON2).setTextSize(Init.buttonTextSize);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
