/*
 * Fills the start field from the "address" extra. On OK it stores a track row whose description
 * joins start, end and description, and makes that row the current track through MyTrack.track_id.
 * It then opens a fresh map screen with drawTrackStart set. Cancel leaves without storing
 * anything.
 */
package com.ixneren.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixneren.R;
import com.ixneren.adapter.TracksAdapter;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.map.MyTrack;

/**
 * 新建GPS轨迹：输入名称、起点、终点和描述，确定后开始记录轨迹并回到地图
 */
public class NewTrackActivity extends Activity {

	private EditText nameEdit;
	private EditText startEdit;
	private EditText endEdit;
	private EditText descEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newtrack);
		nameEdit = (EditText) findViewById(R.id.newtrack_edit_name);
		startEdit = (EditText) findViewById(R.id.newtrack_edit_start);
		endEdit = (EditText) findViewById(R.id.newtrack_edit_end);
		descEdit = (EditText) findViewById(R.id.newtrack_edit_desc);

		// The start field holds the address found for the current fix.
		String address = getIntent().getStringExtra("address");
		if (address == null || address.length() == 0) {
			startEdit.setText(R.string.str_address_null);
		} else {
			startEdit.setText(address);
		}

		((Button) findViewById(R.id.myButtonOK)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The description has three lines, each a label from resources followed by the
				// field's text; the end and description fields may be empty, leaving just the
				// label.
				String desc = getString(R.string.str_newtracks_start) + startEdit.getText() + "\n"
						+ getString(R.string.str_newtracks_end) + endEdit.getText() + "\n"
						+ getString(R.string.str_newtracks_describe) + descEdit.getText();
				TracksAdapter tracksAdapter = new TracksAdapter(NewTrackActivity.this).open();
				// The returned row id becomes the current track id below; the adapter is closed
				// right after the insert.
				long id = tracksAdapter.createTrack(nameEdit.getText().toString(), desc);
				tracksAdapter.close();
				MyTrack.track_id = id;
				// Set before the map screen starts, so its onCreate sees it.
				IxneRenActivity.drawTrackStart = true;
				// The start marker is drawn only in onCreate, so a new map screen is opened.
				startActivity(new Intent(NewTrackActivity.this, IxneRenActivity.class));
				// This screen is finished, so Back from the new map does not return to the form.
				finish();
			}
		});
		((Button) findViewById(R.id.myButtonCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
