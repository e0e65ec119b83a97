/*
 * Imports photos listed in the tracks database into the image database, writing resized copies to
 * the SD card. onCreate starts a worker thread that fills three parallel lists with each track
 * row's name and coordinate text, then, for each name whose file decodes, writes a big copy, a
 * 320*240 preview and an 80*60 thumb (saved as both thumb and minithumb), converts the
 * coordinates, inserts an image row and deletes the track row. saveThumbToMemory leaves the file
 * paths in public fields and GpsTranslate leaves the degrees in myLong and myLat, which updateDB
 * then reads, so per photo these calls must run in that order. After the loop the activity
 * finishes itself.
 */
package com.ixneren.inputtools;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;

import com.ixneren.adapter.ImageAdapter;
import com.ixneren.adapter.TracksAdapter;
import com.ixneren.init.Init;
import com.ixneren.widget.CameraControlActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

//添加扫描手机数据库输入法
public class InputActivity extends Activity {

	public static String TAG = "InputActivity";
	private TracksAdapter tracksAdapter = null;
	private ImageAdapter imageAdapter = null;
	private Cursor infoCursor = null;
	// 备用数据库 保存GPS导出Exif得到的经纬度
	private ArrayList<String> photoNameList = null;
	private ArrayList<String> photoLonList = null;
	private ArrayList<String> photoLatList = null;
	// 初始化的磁盘图片读入
	private File photoFile = null;
	private File newPhotoFile = null;
	/**
	 * Set from the current source bitmap in readPhotoFromSD and read by getPhotoThumbnail as the
	 * divisor of its scale, so they must be updated before scaling each photo.
	 */
	private int width = 0;
	private int height = 0;
	private Bitmap newBitmap = null;
	// 地图上覆盖的ItemOverlay
	public File thumbFileName = null;
	/**
	 * Each holds the file written by the latest saveThumbToMemory call of its type, i.e. the paths
	 * of the photo currently being imported.
	 */
	public File miniThumbFileName = null;
	public File preThumbFileName = null;
	public File bigFileName = null;
	
	// 读取目录 ---父目录
	private File photoParentPath = null;
	// DB 读取的数据，转换成double类的经纬度
	private Double myLong = 0.0;
	private Double myLat = 0.0;
	private Double myAlt = 0.0;
	private String splitStr = null;
	private String splitStr0 = null;
	private String splitStr1 = null;
	private String splitStr2 = null;
	private String splitStr21 = null;
	private String splitStrNEWS = null;
	private String splitTemp = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		photoNameList = new ArrayList<String>();
		photoLonList = new ArrayList<String>();
		photoLatList = new ArrayList<String>();
		// Every output file goes straight into this folder; nothing here creates it, and if it is
		// absent each save throws FileNotFoundException, which is printed while the import carries
		// on.
		photoParentPath = new File(Init.sdcardDir+ Init.captureFolder);			
		// The import runs off the UI thread, one import at a time, so a recreated screen reads only
		// the records still left.
		new Thread() {
			public void run() {
				synchronized (InputActivity.class) {
					// 读取DB的数据-----
					getDBData();
					// 读取SD卡固定路径的全部照片-----
					readPhotoFromSD();
				}
			}
		}.start();
	}
	
	/**
	 * Reads all tracks rows in cursor order, taking column 1 as the name, 6 as latitude text and 9
	 * as longitude text, so index i of the three lists always comes from the same row.
	 */
	private void getDBData(){
		if (tracksAdapter == null)
		tracksAdapter = new TracksAdapter(this);
		tracksAdapter.open();
		infoCursor = tracksAdapter.getAllTracks();
		// 读取每张照片的名称和经纬度
		while (infoCursor.moveToNext()) {
			photoNameList.add(infoCursor.getString(1).trim());
			photoLatList.add(infoCursor.getString(6).trim());
			photoLonList.add(infoCursor.getString(9).trim());	
			}
		infoCursor.close();
		if (tracksAdapter != null)
		tracksAdapter.close();
	}
	
	
	private void readPhotoFromSD() {
		final int count = photoNameList.size();
		Log.e(TAG, "photo count === "+count);
		for (int i = 0; i < count; i++) {
			Log.e(TAG, "is read photo ID ==== "+i);
			Log.e(TAG, "is read photo name ==== "+photoNameList.get(i));
				photoFile = new File(Init.sdcardDir+Init.inputPhotoFolder+ photoNameList.get(i));
				Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath());
				// A record whose photo is missing or undecodable is skipped and keeps its row.
				if (bitmap == null) continue;
				width = bitmap.getWidth();
				height = bitmap.getHeight();
				// Only photos wider than 1024 px are scaled to 800*600 for the big copy: 1600*1200
				// scales by 0.5 both ways, while 1600*900 gets 0.5 by 0.667 and is stretched to
				// 4:3; a photo 1024 px wide or less is re-encoded at its own size.
				if(width> 1024){
				newBitmap = getPhotoThumbnail(bitmap,"big");
				saveThumbToMemory(newBitmap, photoNameList.get(i),"big");}
				else {saveThumbToMemory(bitmap, photoNameList.get(i),"big");}
				newBitmap =null;
				// Preview and thumb are scaled from the decoded original, not from the big copy.
				newBitmap = getPhotoThumbnail(bitmap,"prethumb");
				saveThumbToMemory(newBitmap, photoNameList.get(i),"prethumb"); 
				newBitmap =null;
				newBitmap = getPhotoThumbnail(bitmap, "thumb");
				saveThumbToMemory(newBitmap, photoNameList.get(i),"thumb");
				saveThumbToMemory(newBitmap,photoNameList.get(i),"minithumb");
				// Coordinates are converted before updateDB reads them, and the track row is
				// deleted only after the image row is inserted.
				GpsTranslate(photoLonList.get(i),photoLatList.get(i));
				updateDB();
				deleteDB(photoNameList.get(i));
				// 释放原图内存
				 bitmap.recycle();
				 System.gc();
		}
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	//按类型缩放生成缩略图
	public Bitmap getPhotoThumbnail(Bitmap bitmap, String type) {
		// 剪裁好的图
		Bitmap mBitmap;
		// Any type other than the three below leaves both sizes at 0, giving a zero scale.
		int thumbWidth =0;
		int thumbHeight =0;
		// 这样有失通用性
		// 如果不同的分辨率出现失真现象
		if (type.equals("big")){thumbWidth = 800; thumbHeight = 600;}
		else if (type.equals("prethumb")){thumbWidth = Init.PreThumbWidthH; thumbHeight = Init.PreThumbHeightH;}
		else if(type.equals("thumb")) {thumbWidth = Init.ThumbWidthH; thumbHeight = Init.ThumbHeightH;}
		
		// 定义预转换成的图片的宽度和高度
		final int newWidth = thumbWidth;
		final int newHeight = thumbHeight;
		// 计算缩放率，新尺寸除原始尺寸
		Matrix matrix = new Matrix();
		// Width and height are scaled independently, so the aspect ratio is kept only for a 4:3
		// source: 2048*1536 to 320*240 gives 0.15625 on both axes.
		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		mBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,true);
		return mBitmap;
	}

	/**
	 * Maps the type to a name in photoParentPath: for a.jpg, thumb gives thumb_a.jpg, minithumb
	 * gives minithumb_a.jpg, prethumb gives prethumb_a.jpg and big keeps a.jpg, so the big copy
	 * has the same name as the input file. The File is also stored in the matching public field
	 * for updateDB.
	 */
	public void saveThumbToMemory(Bitmap bitmap, String fileName,String type) {
		File thumbFile = null;
		if(type == "thumb"){
		thumbFileName = new File(photoParentPath,Init.thumbNameHead + fileName);
		thumbFile = thumbFileName;}
		else if(type == "minithumb"){
		miniThumbFileName = new File(photoParentPath,"minithumb_" +fileName);
		thumbFile = miniThumbFileName;}
		else if (type == "prethumb"){
		preThumbFileName = new File(photoParentPath,"prethumb_" +fileName);
		thumbFile = preThumbFileName;}
		else if (type == "big"){
		bigFileName = new File(photoParentPath, fileName);
		thumbFile = bigFileName;}
		Log.e(TAG, "thumbFile getAbsoluteFile = "+thumbFile);
		try {
			FileOutputStream out = new FileOutputStream(thumbFile);
			try {
				// JPEG quality 80; flush runs only when compress succeeds, and close runs in every
				// case through finally.
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
					out.flush();
				}
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 导入之后，删除原数据库中该照片的记录
		private void deleteDB(String photoName) {
			if (tracksAdapter == null)
				tracksAdapter = new TracksAdapter(this);
			tracksAdapter.open();
			boolean flag = tracksAdapter.deleteTrack1(photoName);
			if (tracksAdapter != null)
				tracksAdapter.close();
			Log.e(TAG, "deleteDB =================== "+flag);
			}

	// 导入之后，将照片信息写入图片数据库
	private void updateDB() {
		// Inserts one image row with owner 0, the coordinates and four paths from the latest
		// conversion and saves, and the big file's name; the adapter is opened and closed on each
		// call.
		if (imageAdapter == null)
			imageAdapter = new ImageAdapter(this);
		imageAdapter.open();
		int owner =0;
			imageAdapter.createPhoto(owner,
					myLong, myLat, myAlt, 
						thumbFileName.getPath(), miniThumbFileName.getPath(), preThumbFileName.getPath(), bigFileName.getPath(),  bigFileName.getName(), 
								"" , 
									" ." , 
										0, 
											"", 
												"过客", 
													"0", 
														CameraControlActivity.photoSize, "", "", 0);
		if (imageAdapter != null)
			imageAdapter.close();
	}
	
	/**
	 * Parses text shaped D,M<S>H into decimal degrees as D + (M + S/60)/60: for 116,23<30>E, (23 +
	 * 30/60)/60 = 0.391666…, whose plain string is cut to its first 8 characters 0.391666, giving
	 * 116.391666. toPlainString keeps small values out of exponent form. A missing separator or a
	 * non-numeric part throws, which ends the worker thread.
	 */
	private void GpsTranslate(String lon, String lat){
		// GPS的换算 lon
		splitStr0 = lon.split(",")[0].trim();
		splitTemp = lon.split(",")[1].trim();
		splitStr1 = splitTemp.split("<")[0].trim();
		splitTemp = splitTemp.split("<")[1].trim();
		splitStr2 = splitTemp.split(">")[0].trim();
		splitStrNEWS = splitTemp.split(">")[1].trim();
		Log.e(TAG, "splitStr1 + splitStr2 ===== "+((Double.parseDouble(splitStr1) + Double.parseDouble(splitStr2)/60)/60));
		splitStr = BigDecimal.valueOf((Double.parseDouble(splitStr1) + Double.parseDouble(splitStr2)/60)/60).toPlainString();
		if (splitStr.length() > 8 )
		{myLong = Double.parseDouble(splitStr0) + Double.parseDouble(splitStr.substring(0,8));}
		else {myLong = Double.parseDouble(splitStr0) + Double.parseDouble(splitStr);}
		// Only W negates the longitude; E or any other letter leaves it positive.
		if (splitStrNEWS.equals("W")) {myLong = -myLong;}
		splitStr2 =null;
		splitStr21 =null;
		splitStr1 =null;
		splitStr0 =null;
		splitStr =null;
		splitStrNEWS =null;
		
		// GPS的换算 lat
		splitStr0 = lat.split(",")[0].trim();
		splitTemp = lat.split(",")[1].trim();
		splitStr1 = splitTemp.split("<")[0].trim();
		splitTemp = splitTemp.split("<")[1].trim();
		splitStr2 = splitTemp.split(">")[0].trim();
		splitStrNEWS = splitTemp.split(">")[1].trim();
		Log.e(TAG, "splitStr1 + splitStr2 ===== "+((Double.parseDouble(splitStr1) + Double.parseDouble(splitStr2)/60)/60));
		splitStr = BigDecimal.valueOf((Double.parseDouble(splitStr1) + Double.parseDouble(splitStr2)/60)/60).toPlainString();
		if (splitStr.length() > 8)
		{myLat = Double.parseDouble(splitStr0) + Double.parseDouble(splitStr.substring(0,8));}
		else {myLat = Double.parseDouble(splitStr0) + Double.parseDouble(splitStr);}
		// Only S negates the latitude; any other letter leaves it positive.
		if (splitStrNEWS.equals("S")) {myLat = -myLat;}
		splitStr2 =null;
		splitStr21 =null;
		splitStr1 =null;
		splitStr0 =null;
		splitStr =null;
		splitStrNEWS =null;
	}
}
