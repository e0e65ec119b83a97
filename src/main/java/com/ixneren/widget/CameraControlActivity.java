/*
 * Owns the camera only between onResume and onPause. onResume opens it and sets the JPEG picture
 * size chosen by photoSize; the surface callbacks attach the camera and start the preview; onPause
 * stops and releases it. A tap on the shutter image takes a JPEG, which is handed to SavePhotoTask
 * while the shared progress dialog is shown. Dismissing that dialog leads on to
 * CameraDialogActivity.
 */
package com.ixneren.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixneren.R;
import com.ixneren.control.SavePhotoTask;
import com.ixneren.init.Init;

import java.io.IOException;

/**
 * 拍照界面：预览、拍照，保存照片后打开照片信息对话框
 */
public class CameraControlActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = "CameraControlActivity";

	/**
	 * 照片尺寸，Init.photoResolution 的下标（0..2）
	 */
	public static int photoSize = 0;

	/**
	 * 保存照片的进度框，SavePhotoTask 保存完毕后关闭
	 */
	public static ProgressDialog savePhotoDialog = null;

	private Camera mCamera = null;
	private SurfaceHolder mSurfaceHolder = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   //去除标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  //去除信息栏
		setContentView(R.layout.camera);

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.mSurfaceView);
		mSurfaceHolder = surfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// A camera preview surface on older platform versions needs the push-buffer type.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		ImageView takePhotoView = (ImageView) findViewById(R.id.image_takephoto);
		takePhotoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCamera != null) {
					mCamera.takePicture(null, null, jpegCallback);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCamera = Camera.open();
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setPictureFormat(PixelFormat.JPEG);
		// Entries are width*height strings, so "640*480" is split into 640 and 480; the size
		// applies to pictures, not to the preview.
		String[] size = Init.photoResolution[photoSize].split("\\*");
		parameters.setPictureSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		mCamera.setParameters(parameters);
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			// Nulled so the shutter listener and the surface callbacks skip the released camera.
			mCamera = null;
		}
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mCamera != null) {
				// If the surface cannot be used, the IOException is only logged.
				mCamera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			Log.e(TAG, "setPreviewDisplay failed", e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			// Starts the preview on every surface change, including the first one after creation.
			mCamera.startPreview();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * 拍照得到 jpeg 数据后，显示保存进度框并异步保存；保存完毕（进度框关闭）后打开照片信息对话框
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			savePhotoDialog = ProgressDialog.show(CameraControlActivity.this, null,
					getString(R.string.str_prodialog_save_photo));
			// The listener is set before the task is started, so the save finishing always leads
			// to the photo info screen.
			savePhotoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					Intent intent = new Intent();
					intent.setClass(CameraControlActivity.this, CameraDialogActivity.class);
					startActivity(intent);
				}
			});
			new SavePhotoTask(CameraControlActivity.this).execute(data);
			// The platform stops the preview when a picture is taken; restarting it lets the next
			// shot be taken while saving runs.
			camera.startPreview();
		}
	};
}
