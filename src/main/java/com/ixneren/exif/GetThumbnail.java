/*
 * Produces Bitmaps from JPEG photos in two ways. One overload decodes the thumbnail embedded in
 * the EXIF data. The other decodes the full photo and scales it to one of three sizes from Init,
 * chosen by a type string.
 */
package com.ixneren.exif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.drewChanged.imaging.jpeg.JpegMetadataReader;
import com.drewChanged.imaging.jpeg.JpegProcessingException;
import com.drewChanged.metadata.Directory;
import com.drewChanged.metadata.Metadata;
import com.drewChanged.metadata.MetadataException;
import com.drewChanged.metadata.exif.ExifDirectory;
import com.ixneren.init.Init;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/*这个类专门用来取得指定照片的EXIF中的缩略图*/
public class GetThumbnail {

	private static final String TAG = "GetThumbnail";

	private Metadata metadata;
	
	private final String LOGTAG = TAG;
	
	/**
	 * Kept between calls on the same instance, and set only when the EXIF holds a thumbnail.
	 */
	private byte[] thumbByte = null;

	/*读取照片文件，并取得文件的EXIF。
		并在EXIF中取得指定照片文件的缩略图，并返回Bitmap*/
	public Bitmap getPhotoThumbnail(String imageFile) {

		Bitmap bm = null;

		try {

			InputStream is = new FileInputStream(imageFile);
			metadata = JpegMetadataReader.readMetadata(is);
			Directory directory = metadata.getDirectory(ExifDirectory.class);

			if (((ExifDirectory) directory).containsThumbnail()) {
				Log.e(TAG, "exif contains thumbnail!");
				thumbByte = ((ExifDirectory) directory).getThumbnailData();
			} else {
				Log.e(TAG, "exif thumbnail is not available!");
			}

			// If thumbByte is still null, this throws, and the generic catch below turns the
			// failure into a null return.
			bm = BitmapFactory
					.decodeByteArray(thumbByte, 0, thumbByte.length);

		}  catch (JpegProcessingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MetadataException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;

	}

	/*专门为拍照生成各种尺寸的缩略图设置*/
	public Bitmap getPhotoThumbnail(File photoFile, String type) throws IOException {

		// Decodes the full-size photo. An undecodable file throws an IOException.
		Bitmap mBitmap = BitmapFactory.decodeFile(photoFile.getPath());
		if (mBitmap == null) {
			throw new IOException("photo cannot be decoded: " + photoFile);
		}
		
		// 获得图片的宽高
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		 
		int thumbW = 0;
		int thumbH = 0;
		
		// Any type other than miniThumb or preThumb, such as galleryThumb, gets the Thumb size.
		if(type.equals("miniThumb")){
			
			thumbW = Init.MiniThumbWidthH;
			thumbH = Init.MiniThumbHeightH;
			
		}else if(type.equals("preThumb")){
			
			thumbW = Init.PreThumbWidthH;
			thumbH = Init.PreThumbHeightH;
			
		}else{
			
			thumbW = Init.ThumbWidthH;
			thumbH = Init.ThumbHeightH;
		}
		
		// 设置想要的大小
		float newWidth = thumbW;
		float newHeight = thumbH;
		// 计算缩放比例
		float wScale = newWidth / width;
		float hScale = newHeight / height;
		// 计算宽高缩放率
		Matrix matrix = new Matrix();
		matrix.postScale(wScale, hScale);
		// 创建新的图片
		Bitmap bitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height,
				matrix, true);

		mBitmap.recycle();
		return bitmap;
	}

}
