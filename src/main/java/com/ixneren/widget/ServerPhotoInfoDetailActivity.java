/*
 * Shows a photo's details passed in as intent extras, read-only: every view is disabled, and
 * nothing is loaded from or written to the database.
 */
package com.ixneren.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.ixneren.R;
import com.ixneren.init.Init;

public class ServerPhotoInfoDetailActivity extends Activity {
	private static final String TAG = "ServerPhotoInfoDetailActivity";
	
	
	// 传递过来的照片信息
	private String photoName = null;
	/**
	 * The "0" default is replaced by the photoCategory extra in onCreate.
	 */
	private String photoCategory = "0";
	private String photoAlbum = null;
	private String photoAuthor = null;
	private String photoAddress = null;
	private String photoGPS = null;
	
	// photoinfo_server_detail布局
	private TextView photoTypeEditText = null;
	private TextView photoNameEditText = null;
	private TextView photoAddressEditText = null;
	private TextView photoGPSTextView = null;
	private TextView photoAlbumEditText = null;
	private TextView photoAuthorEditText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 不显示标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置生成的Dialog的界面
		setContentView(R.layout.photoinfo_server_detail);
		
		// 获取传递过来的照片信息
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		photoName = bundle.getString("photoName");
		photoCategory = bundle.getString("photoCategory");
		photoAlbum = bundle.getString("photoAlbum");
		photoAuthor = bundle.getString("photoAuthor");
		photoAddress = bundle.getString("photoAddress");
		photoGPS = bundle.getString("photoGPS");
		
		photoTypeEditText = (TextView) findViewById(R.id.photoTypeEditText);
		photoTypeEditText.setEnabled(false);
		photoNameEditText = (TextView) findViewById(R.id.photoNameEditText);
		photoNameEditText.setEnabled(false);
		photoAddressEditText = (TextView) findViewById(R.id.addressEditText);
		photoAddressEditText.setEnabled(false);
		photoAlbumEditText = (TextView) findViewById(R.id.albumNameEditText);
		photoAlbumEditText.setEnabled(false);
		photoAuthorEditText = (TextView) findViewById(R.id.authorEditText);
		photoAuthorEditText.setEnabled(false);
		photoGPSTextView = (TextView) findViewById(R.id.GPSTextView);
		photoGPSTextView.setEnabled(false);
		
		// photoCategory must be a decimal string indexing Init.photoTypeAll, so "2" shows the
		// third type.
		photoTypeEditText.setText(Init.photoTypeAll[Integer.parseInt(photoCategory)]);
		// The stored ';' is shown as ':', as on the SD card detail screen.
		photoNameEditText.setText(photoName.replace(";", ":"));
		photoAddressEditText.setText(photoAddress);
		photoAlbumEditText.setText(photoAlbum);
		photoAuthorEditText.setText(photoAuthor);
		photoGPSTextView.setText(photoGPS);
		
	}
	
}
