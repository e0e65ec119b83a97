/*
 * Runs after a camera capture. In the background it writes the JPEG bytes to a file named by
 * timestamp, adds GPS EXIF data when a position is known, stores three scaled thumbnails, records
 * the photo and its position in the image database, and then dismisses the save dialog. The static
 * fields carry the paths, name and position of the last saved photo between these steps, so their
 * order matters. The thumb save sets thumbFileName, the mini and preview saves take their names
 * from it, and saveLocateToDB reads it together with the other paths.
 */
package com.ixneren.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.ixneren.adapter.ImageAdapter;
import com.ixneren.exif.GetThumbnail;
import com.ixneren.init.Init;
import com.ixneren.map.MyTrack;
import com.ixneren.widget.CameraControlActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 拍照后保存图片的异步任务类
 *
 */
public class SavePhotoTask extends AsyncTask<byte[], String, String>{
	
	private static final String TAG = "SavePhotoTask";

	/**
	 * 被保存文件路径
	 */
	public static File createPhotoFile = null;
	
	/**
	 * 被保存缩略图路径
	 */
	public static File thumbFileName = null;
	
	/**
	 * 被保存小缩略图路径
	 */
	public static File miniThumbFileName = null;
	
	/**
	 * 被保存预览图路径
	 */
	public static File preThumbFileName = null;
	
	/**
	 * 文件名
	 */
	public static String  takePhotoDate = null;
	
	/**
	 * Row id returned by ImageAdapter.createPhoto for the last saved photo, cast to int.
	 */
	public static int photoID = 0;
	/**
	 * 当前照片的GPS东经坐标
	 */
	public static Double myLong = 0.0;
	
	/**
	 * 当前照片的GPS北纬坐标
	 */
	public static Double myLat = 0.0;
	
	/**
	 * 当前照片的GPS高度坐标
	 */
	public static Double myAlt = 0.0;
	
	/**
	 * Each photo file this task instance saves is appended here.
	 */
	public List<File> listOfFile = new ArrayList<File>();
	
	private Context myContext = null;
	
	private Bitmap thumbBitmap = null;
	
	private Bitmap miniThumbBitmap = null;
	
	private Bitmap preThumbBitmap = null;
	
	private File photoParentPath = null;
	
	private ImageAdapter imageAdapter = null;
	
	public SavePhotoTask(Context context) {
		myContext = context;
	}
	
	/*获取系统时间，并格式化*/
	private String getCurrentDate(){
		
	    // Two-digit year, month and day, then hour, minute and second separated by semicolons. The
	    // resolution is one second, which is why a name clash is resolved by waiting.
	    DateFormat dateFormat = new SimpleDateFormat( "yy-MM-dd HH;mm;ss");
	    return dateFormat.format(new Date());
	}

	/**保存照片文件，并添加对应的exif信息和缩略图
	 * @param jpeg 异步任务传入的byte[]的jpeg数据
	 */
	@Override
	protected String doInBackground(byte[]... jpeg) {
		
        photoParentPath = new File(Init.sdcardDir+"/ixneren/");
        // The photo subfolders are created only when the base ixneren folder was missing.
        if(!photoParentPath.exists()){
        	photoParentPath.mkdir(); 
        	photoParentPath = new File(Init.sdcardDir+"/ixneren/capture/photo/");
        	photoParentPath.mkdirs();
        }else{
        	photoParentPath = new File(Init.sdcardDir+"/ixneren/capture/photo/");
        }
		try {
			createPhotoFile = null;
			takePhotoDate = getCurrentDate();
			createPhotoFile = new File(photoParentPath, takePhotoDate+".jpg");
			// On a name clash it waits 500 ms and takes a new timestamp, until the name is free.
			while(createPhotoFile.exists()){
				Thread.sleep(500);
				takePhotoDate = getCurrentDate();
				createPhotoFile = new File(photoParentPath,takePhotoDate+".jpg");
			}
			
			Log.e(TAG,"takePhotoDate <<<< " + takePhotoDate);
			listOfFile.add(createPhotoFile);
			
			// The full JPEG array is written unchanged before any metadata or thumbnail work, so a
			// later failure still leaves the photo on disk.
			FileOutputStream fos = new FileOutputStream(createPhotoFile.getPath());
			fos.write(jpeg[0]);
			fos.close();
			
			/*照片中添加GPS信息*/
			if(MyTrack.currentGeoPoint != null){
				writeGpsToPhoto(createPhotoFile);
			}
			
				GetThumbnail getThumbnail = new GetThumbnail();
				
				// 'galleryThumb' matches neither named type in GetThumbnail, so it gets the
				// default Thumb size. This save also sets thumbFileName.
				thumbBitmap = getThumbnail.getPhotoThumbnail(createPhotoFile,"galleryThumb");
				saveThumbToMemory(thumbBitmap, createPhotoFile, "thumb");
				thumbBitmap = null;
			    
				// The mini and preview files are named from thumbFileName, not from the photo. For
				// a photo NAME.jpg they become minithumb_NAME.jpg and prethumb_NAME.jpg.
				if(thumbFileName != null){
					miniThumbBitmap = getThumbnail.getPhotoThumbnail(createPhotoFile,"miniThumb");
					saveThumbToMemory(miniThumbBitmap, thumbFileName, "minithumb");
					miniThumbBitmap = null;
				}
				
				if(thumbFileName != null){
					preThumbBitmap = getThumbnail.getPhotoThumbnail(createPhotoFile,"preThumb");
					saveThumbToMemory(preThumbBitmap, thumbFileName, "prethumb");
					preThumbBitmap = null;
				}
				
				/*添加拍照GPS信息和本地缩略图信息到db中*/
				saveLocateToDB();
				
		} catch (IOException e) {
			Log.e(TAG , "Exception in photoCallback === ", e);
		}catch (OutOfMemoryError ex){
			Log.e(TAG , "Exception in photoCallback === ", ex);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reached after success and after each caught failure, so the dialog is closed either way.
		Log.e(TAG, "save photo END<<<<<<<<<<<<<<<<<<<<");
		
		/*关闭保存dialog*/
		CameraControlActivity.savePhotoDialog.dismiss();
		
		return null;
	}
	
	/*照片中添加GPS信息*/
    private void writeGpsToPhoto(File photoFile) {
    	
		try {
			// The temp file goes to the default temporary directory with a timestamped prefix.
			// Both coordinates are passed as E6 integers, and any exception is only logged, so the
			// photo is kept without GPS tags.
			File tempFile = File.createTempFile("temp-"+getCurrentDate(), ".jpg");
			WriteExifMetadata wm = new WriteExifMetadata();
			wm.changeExifMetadata(photoFile, tempFile, MyTrack.currentGeoPoint.getLatitudeE6(), MyTrack.currentGeoPoint.getLongitudeE6());
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}
		
	}
    
    /**
     * Picks the target folder and name prefix from flag ('thumb', 'minithumb' or 'prethumb'),
     * stores the path in the matching static field, then writes bitmap as JPEG at quality 80. For
     * the photo NAME.jpg, 'thumb' gives thumb_NAME.jpg.
     */
    public void saveThumbToMemory(Bitmap bitmap,File photoFile,String flag){
    	
    	String fileName = photoFile.getName();

    	File thumbFile = null;
		if(flag=="thumb"){
			
			thumbFileName = new File(new File(Init.sdcardDir+"/ixneren/capture/.thumb/"),"thumb_"+fileName);
			thumbFile = thumbFileName;
			
		}else if(flag=="minithumb"){
			
			miniThumbFileName = new File(new File(Init.sdcardDir+"/ixneren/capture/.minithumb/"),"mini"+fileName);
			thumbFile = miniThumbFileName;
			
		}else if(flag=="prethumb"){
			
			preThumbFileName= new File(new File(Init.sdcardDir+"/ixneren/capture/.preview"),"pre"+fileName);
			thumbFile = preThumbFileName;
		}
    	
    	Log.e(TAG,"thumbFile getAbsoluteFile = "+thumbFile);
		
    	FileOutputStream out;
		try {
			out = new FileOutputStream(thumbFile);
			try {
				// Flushes only after a successful compress. The finally block closes the stream
				// either way.
				if(bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)){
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
    
	/*GPS信息和本地缩略图信息添加到db中*/
    private void saveLocateToDB() {
    	
    	Log.e(TAG,"SavePhotoTask.thumbFileName.getName() = "+thumbFileName.getName());
    	
    	// Without a fix, the position is 0.0.
    	if(MyTrack.currentGeoPoint!=null){
    		
    		Log.e(TAG,"MyTrack.location.getLongitude() <<<<<<<<<<<<<<"+MyTrack.currentGeoPoint.getLongitudeE6());
    		
    		// E6 values are degrees times one million, so 116397000 becomes 116.397.
    		myLong = (MyTrack.currentGeoPoint.getLongitudeE6())/1000000.0;
    		/*获取当前GPS北纬坐标*/
    		myLat = (MyTrack.currentGeoPoint.getLatitudeE6())/1000000.0;
    		/*获取当前GPS高度坐标*/
    		myAlt = MyTrack.currentAltitude;
    		
    	}else{
    		
    		Log.e(TAG,"MyTrack.location.getLongitude() <<<<<<<<<<<<<< is null");
    		myLong = 0.0;
    		myLat = 0.0;
    		myAlt = 0.0;
    	}
    	
    	int id = 0;
    
		// A fresh adapter is opened for each save, then closed and dropped at the end, so no
		// connection outlives this call.
		if(imageAdapter == null){
			
	    	imageAdapter = new ImageAdapter(myContext);
	    	imageAdapter.open();
		}
		
		// id is passed as 0. The paths come from static fields set earlier in doInBackground, so
		// saveThumbToMemory must already have run for all three flags.
		photoID = (int)imageAdapter.createPhoto(id, myLong, myLat, myAlt, thumbFileName.getPath(), miniThumbFileName.getPath(),
				preThumbFileName.getPath(),createPhotoFile.getPath(), createPhotoFile.getName(), "", "", 0, "", "", "",
				CameraControlActivity.photoSize, "", "", 0);
    	
    	imageAdapter.close();
    	imageAdapter = null;
    }
}
