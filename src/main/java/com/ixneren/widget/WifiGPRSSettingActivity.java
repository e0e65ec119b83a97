package com.ixneren.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixneren.R;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;

/**
 * 
 * @description 开启网络设置的对话框，取消时根据所传参数决定是否返回GpsPhotoActivity
 * 
 */
public class WifiGPRSSettingActivity extends Activity {

	private Context mContext;
	private String state = null;

	/**
	 * The dialog opens as soon as this object is constructed, on the passed context rather than on
	 * this activity. Each instance keeps its own mContext, for its dialog's buttons.
	 */
	public WifiGPRSSettingActivity(Context context, final String settingState) {
		mContext = context;
		state = settingState;
		AlertDialog wifisettingDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.dialog_str_openNetwork_title)
				.setCancelable(false)
				.setMessage(R.string.dialog_str_openNetwork_content)
				.setPositiveButton(R.string.button_setting,
				// 去设置
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										"android.settings.WIRELESS_SETTINGS");
								// NEW_TASK is required because mContext may be any Context, not
								// only an Activity.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(intent);
							}
						}).setNegativeButton(R.string.button_cancel,
						// 取消、关闭返回GpsPhotoActivity
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only "signin" returns to IxneRenActivity on cancel.
								// settingState must be non-null, or this throws.
								if(state.equals("signin")) {
									Intent intent=new Intent();
									intent.setClass(mContext, IxneRenActivity.class);
									mContext.startActivity(intent);
								}
							}
						}).show();
		wifisettingDialog.getButton(DialogInterface.BUTTON1).setTextSize(Init.buttonTextSize);
		wifisettingDialog.getButton(DialogInterface.BUTTON2).setTextSize(Init.buttonTextSize);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
