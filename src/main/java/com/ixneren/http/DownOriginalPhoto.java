package com.ixneren.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Gets original photo file from the server.
 * Gets the original photo file of the full-size corresponding to downloaded preview photo file for previewing locally.
 * 
 */
public class DownOriginalPhoto {
	/** Log Tag */
	private static String TAG = "DownOriginalPhoto";
	
	/** A InputStream for downloading original file context. */
	private InputStream downloadIS = null;
	
	/** A bitmap file for decoderStream fore downloading file. */
	private Bitmap bitmap = null;
	
	/** Download action flag */
	private boolean downloadFlag = false;
	
	/** Data source */
	private HttpClient httpClient = null;
	
	/**
	 * Gets original photo file for the full-size corresponding to the preview photo file
	 * 
	 * @param url - photo file's url
	 * @param originalFilePath - save original photo file to a corresponding file path
	 */
	public void download(String url, File originalFilePath) {
		Log.e(TAG, "url ================= " + url);
		Log.e(TAG, "originalFilePath ==== " + originalFilePath);
		// One client serves every attempt. A status other than 200 or a body that is not an image
		// leads to another attempt. An exception ends all attempts at once.
		try {
			// HTTP client
			httpClient = new DefaultHttpClient();
			
			// Try the download up to 10 times
			for (int i = 0; i < 10; i++) {
				// Create a new HttpPost method to call the server.
				HttpPost httpPost = new HttpPost(url);
				
				// Sends the request and monitors the response
				HttpResponse httpResponse = httpClient.execute(httpPost);
				
				// Verification of the response status code
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// Get response object
					HttpEntity resEntity = httpResponse.getEntity();
					
					// Buffers the content of the HTTP response
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(resEntity);
					// The buffered entity holds the whole body in memory, so the decoder reads a
					// local copy and not the connection.
					downloadIS = bufHttpEntity.getContent();
					
					// Convert an InpuStream to a bitmap
					bitmap = BitmapFactory.decodeStream(downloadIS);
					
					downloadIS.close();
					
					// decodeStream gives null when the bytes cannot be decoded as an image.
					// Nothing is saved, and the loop tries again.
					if (bitmap != null) {
						// Save the photo file to the SD card.
						saveFile(bitmap, originalFilePath);
						
						// The first saved image ends the loop. The finally block still shuts the
						// client down.
						return;
					}else {
						Log.e(TAG, "bitmap is null!");
					}
				}
			}
		}catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e(TAG, String.valueOf(e.getMessage()));
		}catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, String.valueOf(e.getMessage()));
		}catch (Exception e) {
			// e.g. the client shut down by shutdownHttp() when the user backs out
			e.printStackTrace();
			Log.e(TAG, String.valueOf(e.getMessage()));
		}finally {
			// Frees the resources
			HttpClient client = httpClient;
			if (client != null) {
				client.getConnectionManager().shutdown();
				
				httpClient = null;
			}
			// Dropping the bitmap means this object no longer holds the decoded image after the
			// call.
			bitmap = null;
		}
	}
	
	/**
	 * shutdown HTTP client
	 */
	public void shutdownHttp() {
		// Clearing the flag makes an aborted download read as failed.
		downloadFlag = false;
		// Frees the resources
		HttpClient client = httpClient;
		if (client != null) {
			client.getConnectionManager().shutdown();
			
			httpClient = null;
		}
	}

	/**
	 * Save original photo to a corresponding photo file
	 * 
	 * @param bm
	 * @param photoFile
	 */
	public void saveFile(Bitmap bm, File photoFile) {
		try {
			Log.e(TAG, "start save photo!");
			
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(photoFile));
			
			try {
				// The image is re-encoded as JPEG at quality 100 whatever format the server sent,
				// so the saved bytes differ from the downloaded ones.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				
				bos.flush();
			} finally {
				bos.close();
			}
			
			// The flag turns true only after the file has been written and closed. A write failure
			// leaves it unchanged.
			downloadFlag = true;
			
			Log.e(TAG, "DownOriginalPhoto is saved!");
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 'boolean downloadFlag' is accessed by its get method.
	 * 
	 * @return boolean downloadFlag
	 */
	public boolean getDownloadFlag() {
		return downloadFlag;
	}
}
