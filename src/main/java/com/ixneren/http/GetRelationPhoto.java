/*
 * Fetches the photos related to a given photo from the picture service and caches their thumbnails
 * on the SD card. getRelation posts the filters, parses the XML reply into PhotoData records and
 * passes them to downThumb. downThumb fills four parallel lists (local path, preview URL, name,
 * id) in reply order and downloads each thumbnail not yet on disk. The client, response, stream
 * and bitmap are instance fields shared by these methods. Callers read the results through the
 * getters after getRelation returns.
 */
package com.ixneren.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.xmlparser.searchxmlparser.PhotoData;
import com.ixneren.xmlparser.searchxmlparser.SaxReadxml;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GetRelationPhoto {
	private static String TAG = "GetRelationPhoto";
	public static boolean stopDown = false;
	private int serverStatusCode = 0;
	
	private ArrayList<String> downThumbPathList = null;
	private List<PhotoData> xmlList = null;
	private ArrayList<String> previewUrlList = null;
	private ArrayList<String> photoNameList = null;
	private ArrayList<String> photoIdList = null;
	
	private InputStream instream = null;
	private HttpClient httpClient = null;
	private HttpResponse httpResponse = null;
	private HttpEntity httpEntity = null;         
	private String thumbName = null;
	private File thumbFile = null;
	private Bitmap bitmap = null;
	
	/**
	 * Each call makes a new client and new empty lists, so earlier results are dropped. A null
	 * type or null IxneRenActivity.networkState throws inside the try; the catch below then sets
	 * the status to -1 and the lists stay empty.
	 */
	public void getRelation(String id, String author, String type, String album, String date) {
		
		httpClient = new DefaultHttpClient();
		xmlList = new ArrayList<PhotoData>();
		downThumbPathList =  new ArrayList<String>();
		previewUrlList = new ArrayList<String>();
		photoNameList = new ArrayList<String>();
		photoIdList = new ArrayList<String>();
		
		//HttpPost 方式提交。要创建 HttpPost对象。
		Log.e(TAG, "srart GetRelationPic<<<<<");
		String url = Init.initUrl + "service/picservice.do?action=getRelationPic";
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
        try {
        	params.add(new BasicNameValuePair("picid", id));
        	
        	Log.e(TAG, "GetRelationPhoto.networkState ===== " + IxneRenActivity.networkState);
        	// Page size follows the connection: 10 records on GPRS, 20 on WIFI, and no len at all
        	// for any other state.
        	if (IxneRenActivity.networkState.equals("GPRS")) {
        		params.add(new BasicNameValuePair("len", "10"));
        	}
        	if(IxneRenActivity.networkState.equals("WIFI")) {
        		params.add(new BasicNameValuePair("len", "20"));
        	}
        	
        	if(author != null) {
        		// The name is percent-encoded here and again by UrlEncodedFormEntity, so "a b"
        		// becomes "a+b" and is then sent as "a%2Bb".
        		params.add(new BasicNameValuePair("customername", URLEncoder.encode(author, "UTF-8")));
        	}
        	if(!type.equals("6")) {
        		params.add(new BasicNameValuePair("categoryid", type));
        	}
        	if(album != null) {
        		params.add(new BasicNameValuePair("gallery", URLEncoder.encode(album, "UTF-8")));
        	}
        	params.add(new BasicNameValuePair("createdate", date));
        	
        	Log.e(TAG, "author ===== " + author);
        	Log.e(TAG, "type ===== " + type);
        	Log.e(TAG, "album ===== " + album);
        	Log.e(TAG, "date ===== " + date);
        	httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        	httpResponse = httpClient.execute(httpPost);
			serverStatusCode = httpResponse.getStatusLine().getStatusCode();
			Log.e(TAG, "serverStatusCode <<<<<<" + serverStatusCode);
			if (serverStatusCode == 200) {
				httpEntity = httpResponse.getEntity();
				// A reply without a charset is read as UTF-8, as the server writes it. getBytes uses
				// the platform default charset to turn the reply back into bytes for the parser.
				String strResult = EntityUtils.toString(httpEntity, "UTF-8");
				instream = new ByteArrayInputStream(strResult.getBytes());
				
				try {
					//get the data in xml
					xmlList = SaxReadxml.readXml(instream);
					Log.e(TAG, "xmlList.size <<<< " + xmlList.size());
					stopDown = false;
					// This runs before the finally block shuts the client down, because downThumb
					// sends its GETs on the same httpClient.
					downThumb(xmlList);
				}
				catch (Exception e) {
				    Log.e(TAG, e.toString());
				}
			}
			else {
				serverStatusCode = -1;
				Log.e(TAG, "Error Response<<<<<<<" + httpResponse.getStatusLine().toString());
				Log.e(TAG, "Error getStatusCode<<<<<<<" + httpResponse.getStatusLine().getStatusCode());
			}     
        }
        catch (ClientProtocolException e) {
        	serverStatusCode = -1;
			Log.e(TAG, "ClientProtocolException <<<< " + String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
        catch (IOException e) {
        	serverStatusCode = -1;
			Log.e(TAG, "IOException <<<< " + String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
        catch (Exception e) {
        	serverStatusCode = -1;
			Log.e(TAG, "Exception <<<< " + String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
        finally {
        	Log.e(TAG, "httpClient.shutdown() <<<<<< ");
        	HttpClient client = httpClient;
        	if (client != null) {
        		client.getConnectionManager().shutdown();
        		httpClient = null;
        	}
        }		
	}
	
	/**
	 * Each record adds its cache path "<sdcardDir><downThumbFolder><id>_<picName>", preview URL,
	 * name and id before the download decision. Index i in every list and in xmlList therefore
	 * names the same photo, even when the file is already cached or skipped. The shared path list
	 * is returned, not a copy.
	 */
	public ArrayList<String> downThumb(List<PhotoData> photodata) {
		
		for(int i=0; i<photodata.size(); i++) {
			//生成文件 
			thumbName = null;
			thumbName = photodata.get(i).getPicName();
			thumbFile = new File(Init.sdcardDir + Init.downThumbFolder + photodata.get(i).getId() + "_" + thumbName);
			
			downThumbPathList.add(thumbFile.toString());
			previewUrlList.add(photodata.get(i).getPreviewUrl());
			photoNameList.add(photodata.get(i).getPicName());
			photoIdList.add(photodata.get(i).getId());
			
			if (!thumbFile.exists()) {
				try {
					// A name with "../" could resolve outside the thumbnail folder; such a record
					// is skipped but keeps its list entries.
					if (!isInsideFolder(new File(Init.sdcardDir + Init.downThumbFolder), thumbFile)) {
						continue;
					}
					HttpGet httpRequest = new HttpGet(photodata.get(i).getThumbUrl());
					
					httpResponse = httpClient.execute(httpRequest);
					httpEntity = httpResponse.getEntity();
					// Reads the whole body into memory, so decodeStream works on a complete
					// buffer.
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);
					instream = bufHttpEntity.getContent();
					
					bitmap = null;
					bitmap = BitmapFactory.decodeStream(instream);
					instream.close();
					// A reply that is no picture decodes to null and is not saved.
					if (bitmap != null) {
						saveFile(bitmap, thumbFile);
					}
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return downThumbPathList;
	}
	
	/**
	 * Downloads the mini URL into downMiniThumbFolder in the same way as downThumb, but adds
	 * nothing to the lists. It returns the path list as downThumb left it.
	 */
	public ArrayList<String> downMiniThumb(List<PhotoData> photodata) {
		
		for(int i=0; i<photodata.size(); i++) {
			//生成文件 
			thumbName = null;
			thumbName = photodata.get(i).getPicName();
			thumbFile = new File(Init.sdcardDir + Init.downMiniThumbFolder + photodata.get(i).getId() + "_" + thumbName);
			
			if (!thumbFile.exists()) {
				try {
					if (!isInsideFolder(new File(Init.sdcardDir + Init.downMiniThumbFolder), thumbFile)) {
						continue;
					}
					Log.e(TAG, "download downMiniThumb <<<<< ");
					HttpGet httpRequest = new HttpGet(photodata.get(i).getMiniUrl());
					
					httpResponse = httpClient.execute(httpRequest);
					httpEntity = httpResponse.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);
					instream = bufHttpEntity.getContent();
					
					bitmap = null;
					bitmap = BitmapFactory.decodeStream(instream);
					instream.close();
					Log.e(TAG, "save is start <<<<< ");
					if (bitmap != null) {
						saveFile(bitmap, thumbFile);
					}
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return downThumbPathList;
	}
	
	/**
	 * Canonical paths resolve "..", "." and symbolic links. The appended separator makes a sibling
	 * folder fail: for folder "/sd/thumb", "/sd/thumb2/x.jpg" does not start with "/sd/thumb/". An
	 * IOException here is caught by the caller's loop.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Always writes JPEG at quality 80, whatever the file's extension, and replaces any existing
	 * file. The stream is closed even if compress or flush throws, and the exception then goes to
	 * the caller.
	 */
	public void saveFile(Bitmap bm, File thumbFile) throws IOException {
		Log.e(TAG, "myCaptureFile ==== " + thumbFile.toString());
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(thumbFile));
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
		} finally {
			bos.close();
		}
		
		Log.e(TAG, "thumbnail is saved!");
	}
	
	public ArrayList<String> getPreviewUrl() {
		return this.previewUrlList;
	}
	/**
	 * i follows the order of getDownThumbPathList. Out of range throws IndexOutOfBoundsException,
	 * and before any getRelation call the lists are null.
	 */
	public String getPhotoName(int i) {
		return this.photoNameList.get(i);
	}
	public String getPhotoID(int i) {
		return this.photoIdList.get(i);
	}
	public String getOriginalPhotoUrl(int i) {
		return this.xmlList.get(i).getOriginalUrl();
	}
	public ArrayList<String> getDownThumbPathList() {
		return this.downThumbPathList;
	}
	
	/**
	 * Does the same release as getRelation's finally block; the field is then null, so a second
	 * call does nothing.
	 */
	public void shutdownHttp() {
		Log.e(TAG, "shutdownHttp() <<<<<<<< ");
		HttpClient client = httpClient;
		if (client != null) {
    		client.getConnectionManager().shutdown();
    		httpClient = null;
    	}
	}
}
