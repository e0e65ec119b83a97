/*
 * Reads GPS data from JPEG photos with two libraries. The constructor walks the given files with
 * Sanselan, stores each file's EXIF GPS record in gpsInfo and logs its position through the two
 * getters. After the constructor returns, gpsInfo holds the record of the last file whose EXIF was
 * read, so later getter calls report that photo. extractExifInfo and getAllEXIF instead load a
 * file into memory through getFileIS and parse it with JpegMetadataReader, and they only log what
 * they find.
 */
package com.ixneren.exif;

import android.util.Log;

import com.drewChanged.imaging.jpeg.JpegMetadataReader;
import com.drewChanged.imaging.jpeg.JpegProcessingException;
import com.drewChanged.lang.Rational;
import com.drewChanged.metadata.Directory;
import com.drewChanged.metadata.Metadata;
import com.drewChanged.metadata.Tag;
import com.drewChanged.metadata.exif.ExifDirectory;
import com.drewChanged.metadata.exif.GpsDirectory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;

public class GetPhotoExifInfo {

	private static final String TAG = "GetPhotoInfo";
	
	private TiffImageMetadata.GPSInfo gpsInfo;
	
	/**
	 * Set by getFileIS and returned from it. It keeps its earlier value, null at first, when a
	 * read fails.
	 */
	ByteArrayInputStream bis;
	
	public GetPhotoExifInfo( List<File> listFilePath ){

		for (int i = 0; i < listFilePath.size(); i++) {
			
			File file = listFilePath.get(i);
			
			// A missing file ends the loop, so files listed after it are not read.
			if( !file.exists()){  
				
				Log.e(TAG, "file is null!");
				break;  
			}
			 
			IImageMetadata SanselanMetadata = null;
			
			try {
				
				// A read failure leaves SanselanMetadata null. That fails the instanceof test
				// below, and the file is skipped.
				SanselanMetadata =  Sanselan.getMetadata(file);
				
			} catch (ImageReadException e) {
				
				e.printStackTrace();
				
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			
			if( SanselanMetadata instanceof JpegImageMetadata ) {
				
				  JpegImageMetadata jpegMetadata = (JpegImageMetadata)SanselanMetadata;
				  
				  TiffImageMetadata exifMetadata = jpegMetadata.getExif();
				  
				  if( null != exifMetadata ) {
					   
					  try {
						
						   gpsInfo = exifMetadata.getGPS();
						   
						   // The return values are discarded, so these calls only log the
						   // position.
						   GetPhotoLongitude();
						   GetPhotoLatitude();
						   
					} catch (Exception e) {
						
						e.printStackTrace();
					}
					   
					   
				  }
			  
				ArrayList items = jpegMetadata.getItems();
				
				for (int ii = 0; ii < items.size(); ii++) {
					
						items.get(ii);
				}
				  
			  }
		}
	}
	
	/**
	 * 获取照片的GPS经度值
	 * @return
	 */
	public double GetPhotoLongitude(){
		
		// Returns 0.0 when there is no GPS record or the conversion throws, so a missing position
		// and a real 0.0 look the same to the caller.
		if(gpsInfo != null){
			
			 gpsInfo.toString();
			 
			 try {
				 
				 double dlongitude = gpsInfo.getLongitudeAsDegreesEast();
				 
				 Log.e(TAG, "take photo latitude = " + dlongitude);
				 
				 return dlongitude;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			 
			
		}
		
		return 0.0;
	}
	
	/**
	 * 获取照片的GPS纬度值
	 * @return
	 */
	public double GetPhotoLatitude(){
		
		// Same fallback as the longitude getter: 0.0 without a record or on a conversion error.
		if(gpsInfo != null){
			
			 try {
				
				 double dlatitude = gpsInfo.getLatitudeAsDegreesNorth();
				 
				 Log.e(TAG, "take photo latitude = " + dlatitude);
				 
				 return dlatitude;
				 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return 0.0;
	}
	
	
	public void extractExifInfo(File curFile) { 
	
		ByteArrayInputStream bais = getFileIS(curFile);
	
		try { 
			Metadata metadata = JpegMetadataReader.readMetadata(bais); 
		
			 // If the GPS directory or either tag is absent, the exception is caught below and
			 // only its message is logged.
			 Directory gpsDirectory = metadata.getDirectory(GpsDirectory.class);
			 
			 Rational[] lat = gpsDirectory.getRationalArray(2);
			 // The three rationals are combined as a + b/60 + c/3600. For 30, 15 and 36 that gives
			 // 30 + 0.25 + 0.01 = 30.26.
			 double lats = lat[0].doubleValue() +(lat[1].doubleValue())/60 + ( lat[2].doubleValue() )/3600;
			 Rational[] lon = gpsDirectory.getRationalArray(4);
			 double lons = lon[0].doubleValue() +(lon[1].doubleValue())/60 + ( lon[2].doubleValue() )/3600;
			 Log.e(TAG, "lats = "+lats);
			 Log.e(TAG, "lons = "+lons);
		} catch (JpegProcessingException e) {
			Log.e(TAG,e.getMessage());
		}catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}
	}
	
	private void getAllEXIF(File curFile ){
		
		ByteArrayInputStream bais = getFileIS(curFile);
		
		try {
			Metadata metadata = JpegMetadataReader.readMetadata(bais); 
			
			 Directory exif = metadata.getDirectory(ExifDirectory.class); 
			 // Logs each tag in the EXIF directory. Nothing is returned, and any failure is only
			 // logged.
			 Vector tags = exif.getTagIterator();
			 
			 for (int i=0; i < tags.size(); i++) {
		            Tag t = (Tag)tags.get(i); 
		            Log.e(TAG, "tag = "+t);
		       }
			
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}
		
	}
	
	private ByteArrayInputStream getFileIS(File curFile){
		
		try {
			InputStream is = new FileInputStream(curFile);
			// The buffer is sized from the file length cast to int, and the file is read into it
			// before being wrapped in a stream, so the parsers work from memory.
			byte[] raw = new byte[(int) curFile.length()];
		    is.read(raw, 0, raw.length);
		    bis = new ByteArrayInputStream(raw);
		    is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		
		return bis;
	}
}
