/*
 * Builds three tabs that all open PhotoListActivity with identical intents carrying no extras. The
 * only thing telling the lists apart is the static TABID, which the tab-change listener keeps
 * equal to the selected tab's tag.
 */
package com.ixneren.widget;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.ixneren.R;

/**
 * 照片管理：未上传、已上传、已下载三个标签，每个标签显示 PhotoListActivity
 */
public class PhotoManagerTabActivity extends TabActivity {

	/**
	 * 当前标签："tab0" 未上传，"tab1" 已上传，"tab2" 已下载。取值总是这三个字面量，调用处用 == 比较
	 */
	public static String TABID = "tab0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		// Registered before the tabs are added, so every later switch updates TABID; being static,
		// TABID keeps its last value after this screen closes.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				TABID = tabId;
			}
		});
		Resources res = getResources();
		// These tags are the same literals callers compare TABID against, so they must not be
		// built at run time.
		tabHost.addTab(tabHost.newTabSpec("tab0")
				.setIndicator(getString(R.string.photomanager_tab1_name), res.getDrawable(R.drawable.tab_local))
				.setContent(new Intent(this, PhotoListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab1")
				.setIndicator(getString(R.string.photomanager_tab2_name), res.getDrawable(R.drawable.tab_upload))
				.setContent(new Intent(this, PhotoListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab2")
				.setIndicator(getString(R.string.photomanager_tab3_name), res.getDrawable(R.drawable.tab_download))
				.setContent(new Intent(this, PhotoListActivity.class)));
	}
}
