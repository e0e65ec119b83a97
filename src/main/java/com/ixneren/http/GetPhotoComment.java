package com.ixneren.http;

import android.util.Log;

import com.ixneren.init.Init;
import com.ixneren.xmlparser.searchxmlparser.PhotoData;
import com.ixneren.xmlparser.searchxmlparser.SaxReadxml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Gets comment from comment list of the current photo file from the server corresponding with selected photo file in PhotoGallery view.
 * Gets comments for the corresponding photo file base on its id number.
 * 
 */
public class GetPhotoComment {
	// Log Tag
	private static String TAG = "GetPhotoComment";
	
	// Server status code
	private int serverStatusCode = 0;
	
	// Current photo's comment, comment author and comment date
	private ArrayList<String> commentList = null;
	private ArrayList<String> authorList = null;
	private ArrayList<String> commentDateList = null;
	
	// Data source
	private HttpClient httpClient = null;
	
	// Download action flag
	private boolean downloadFlag = false;
	
	/**
	 * Get the comments of the current photo
	 * 
	 * @param id - id number of the current photo corresponding with selected photo file.
	 */
	public void getComment(String id) {
		httpClient = new DefaultHttpClient();
		// The lists are replaced on every call, so lists handed out earlier keep their old
		// content. After a failed request the getters return empty lists.
		commentList = new ArrayList<String>();
		authorList = new ArrayList<String>();
		commentDateList = new ArrayList<String>();
		Log.e(TAG, "srart GetPhotoComment<<<<<");
		String url = Init.initUrl + "service/picservice.do?action=getComments";
		
		HttpPost httpPost = new HttpPost(url);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("len", "200"));
		params.add(new BasicNameValuePair("picid", id));
		
		try {
			// Sets the entity of the HTTP request
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			// Sends the request and monitors the response
			HttpResponse httpResponse = httpClient.execute(httpPost);
			
			// Get the server status code
			serverStatusCode = httpResponse.getStatusLine().getStatusCode();
			Log.e(TAG, "serverStatusCode <<<<<<" + serverStatusCode);
			if (serverStatusCode == 200) {				
				// Reads the content of the HTTP response as a string
				String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				Log.e(TAG, "strResult ==== " + strResult);
				
				// The reply string is turned back into bytes with the platform default charset for
				// the parser.
				InputStream in = new ByteArrayInputStream(strResult.getBytes());
				
				try {
					// Gets download xml data to object list
					List<PhotoData> xmlList = SaxReadxml.readXml(in);
					// The three lists are filled in step, so index i in each one belongs to the
					// same comment.
					int count = xmlList.size();
					Log.e(TAG, "count ===== " + count);
					if (count > 0) {// Some comments exist.
						//Gets photo comments for each single photo file
						for (int i = 0; i < count; i++) {
							commentList.add(xmlList.get(i).getComment());
							authorList.add(xmlList.get(i).getCommentAuthor());
							commentDateList.add(xmlList.get(i).getCommentDate());
						}
						Log.e(TAG, "commentList.tostring ====== " + commentList.toString());
						Log.e(TAG, "authorList.toString ======= " + authorList.toString());
						Log.e(TAG, "commentDateList.toString == " + commentDateList.toString());
					}// No comment exists
					// A reply with no comments still counts as success: the flag is true and the
					// lists are empty.
					downloadFlag = true;
				}catch (Exception e) {// Gets exception
					// A parse failure marks the download as failed but leaves serverStatusCode at
					// 200. Comments added before the failure stay in the lists.
					downloadFlag = false;
				}finally {
					in.close();
				}
			}else {
				// Here a failed status is marked with -1, not the 1 that AddComment uses.
				downloadFlag = false;
				// Marks the request as failed
				serverStatusCode = -1;
				
				Log.e(TAG, "Error Response<<<<<<<" + httpResponse.getStatusLine().toString());
				Log.e(TAG, "Error getStatusCode<<<<<<<" + httpResponse.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so its catch must stay before the
			// IOException catch. All three catches leave the same state.
			downloadFlag = false;
			serverStatusCode = -1;
			Log.e(TAG, "ClientProtocolException <<<< " + String.valueOf(e.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			downloadFlag = false;
			serverStatusCode = -1;
			Log.e(TAG, "IOException <<<< " + String.valueOf(e.getMessage()));
			e.printStackTrace();
		} catch(Exception e) {
			downloadFlag = false;
			serverStatusCode = -1;
			Log.e(TAG, "Exception <<<< " + String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
		// Frees the resources
		finally {
			// A local copy, as shutdownHttp() on another thread may null the field meanwhile
			HttpClient client = httpClient;
			if (client != null) {      
				client.getConnectionManager().shutdown();
				
				httpClient = null;
			}
		}
	}
	
	/**
	 * 'commentList' is accessed by its get method.
	 * 
	 * @return ArrayList<String> commentList
	 */
	public ArrayList<String> getComment() {
		return commentList;
	}
	
	/**
	 * 'authorList' is accessed by its get method.
	 * 
	 * @return ArrayList<String> authorList
	 */
	public ArrayList<String> getCommantAuthor() {
		return authorList;
	}
	
	/**
	 * 'commentDateList' is accessed by its get method.
	 * 
	 * @return ArrayList<String> commentDateList
	 */
	public ArrayList<String> getCommentDate() {
		return commentDateList;
	}
	
	/**
	 * shutdown HTTP client
	 */
	public void shutdownHttp() {
		Log.e(TAG, "shutdownHttp() <<<<<<<< ");
		
		// Clearing the flag makes an aborted request read as failed.
		downloadFlag = false;
		
		// Frees the resources. A local copy, as getComment() may null the field meanwhile.
		HttpClient client = httpClient;
		if (client != null) {
			client.getConnectionManager().shutdown();
			
			httpClient = null;
		}
	}
	
	/**
	 * 'downloadFlag' is accessed by its get method.
	 * 
	 * @return boolean downloadFlag
	 */
	public boolean getDownloadFlag() {
		return downloadFlag;
	}
}
