package com.ixneren.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixneren.init.Init;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Gets the preview photo file from the server.
 * Downloads the preview file and saves the preview file to the corresponding folder locally.
 * 
 */
public class DownPreviewPhoto {
	/** Log Tag */
	private static String TAG = "DownPreviewPhoto";
	
	/** HttpConnecting uses the download thumbnail context url. */
	private URL previewURL = null;
	
	/** Connect to url. */
	private URLConnection conn = null;
	
	/** A InputStream for downloading thumbnail context. */
	private InputStream downloadIS = null;
	
	/** A bitmap file for decoderStream fore downloading file. */
	private Bitmap bitmap = null;
	
	/** File name for saving a thumbnail file. */
	private String previewName = null;
	
	// Preview file path
	private File previewFilePath = null;
	
	/** Data source */
	private HttpClient httpClient = null;
	
	// Download photo flag
	private boolean downPreviewSuccess = false;
	
	/**
	 * Gets the thumnail photo file from the server.
	 * 
	 * @param path - thumbnail photo path
	 * @param name - name of the file
	 * @param id - id number of the photo to be saved
	 */
	public void downLoad(String path, String name, String id) {
		// The cache name joins id and name with an underscore, e.g. id "12" and name "a.jpg" give
		// .../ixneren/download/.preview/12_a.jpg.
		previewFilePath = new File(Init.sdcardDir + Init.downPreThumbFolder + id + "_" + name);
		downPreviewSuccess = false;
		// An existing file counts as a finished download, so no request is sent and the call
		// reports success.
		if (!previewFilePath.exists()) {
			try {
				// HTTP client
				httpClient = new DefaultHttpClient();
				
				// Create a new HttpPost method to call the server.
				HttpPost httpPost = new HttpPost(path);
				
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
					
					// A body that cannot be decoded, or a status other than 200, saves nothing and
					// reports failure.
					if (bitmap != null) {
						// Save the photo file to the SD card.
						saveFile(bitmap, previewFilePath);
					}else {
						Log.e(TAG, "bitmap is null!");
					}
				}
			}catch (MalformedURLException e) {
				downPreviewSuccess = false;
				e.printStackTrace();
				Log.e(TAG, String.valueOf(e.getMessage()));
			}catch (IOException e) {
				downPreviewSuccess = false;
				e.printStackTrace();
				Log.e(TAG, String.valueOf(e.getMessage()));
			}catch (Exception e) {
				// e.g. the client shut down by shutdownHttp() when the user cancels
				downPreviewSuccess = false;
				e.printStackTrace();
				Log.e(TAG, String.valueOf(e.getMessage()));
			}finally {
				// Frees the resources
				HttpClient client = httpClient;
				if (client != null) {
					client.getConnectionManager().shutdown();
					
					httpClient = null;
				}
				// Dropping the bitmap means this object no longer holds the decoded image after
				// the call.
				bitmap = null;
			}
		}else {
			downPreviewSuccess = true;
		}
	}
	
	/**
	 * Save preview photo to the corresponding photo file
	 * 
	 * @param bm
	 * @param thumbFile
	 */
	public void saveFile(Bitmap bm, File thumbFile) {
		try {
			Log.e(TAG, "thumbFile ==== " + thumbFile.toString());
			Log.e(TAG, "bm.Height ====== " + bm.getHeight());
			Log.e(TAG, "bm.width ====== " + bm.getWidth());
			
			// FileOutputStream creates or truncates the file. The .preview folder must already
			// exist, otherwise the exception sets success to false.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(thumbFile));
			
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			
			bos.flush();
			bos.close();
			
			downPreviewSuccess = true;
			
			Log.e(TAG, "thumbnail is saved!");
			
		}catch (Exception e) {
			downPreviewSuccess = false;
			// A file left half written would count as a finished download on the next call
			thumbFile.delete();
			e.printStackTrace();
		}
	}
	
	/**
	 * Call downLoad() first. Before that, previewFilePath is still null.
	 */
	public String getPhotoPath() {
		return previewFilePath.toString();
	}
	
	/**
	 * 'downPreviewSuccess' is accessed by its get method.
	 * 
	 * @return boolean downPreviewSuccess
	 */
	public boolean downSuccess() {
		return downPreviewSuccess;
	}
	
	/**
	 * shutdown HTTP client
	 */
	public void shutdownHttp() {
		// Frees the resources
		HttpClient client = httpClient;
		if (client != null) {
			client.getConnectionManager().shutdown();
			
			httpClient = null;
		}
	}
}
