/*
 * Asks the picture service for the photos around a map position and keeps each result's id and
 * location for the map. search posts the position, zoom and filters and parses the XML reply into
 * PhotoData records. It then fills two parallel lists, which callers read through getPhotoID and
 * getPointList after it returns true. The HTTP client is made for each call and shut down in its
 * finally block.
 */
package com.ixneren.http;

import android.util.Log;

import com.ixneren.init.Init;
import com.ixneren.xmlparser.searchxmlparser.PhotoData;
import com.ixneren.xmlparser.searchxmlparser.SaxReadxml;
import com.mapabc.mapapi.GeoPoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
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

public class SearchImage {
	private static String TAG = "SearchImage";
	private int serverStatusCode = 0;
	private ArrayList<PhotoData> xmlList = null;
	private ArrayList<GeoPoint> geoPointList = null;
	private ArrayList<String> photoIDList = null;
	private HttpClient httpClient = null;

	/**
	 * Returns true only when the status is 200 and the reply parses to at least one record. An
	 * empty result, a parse error, another status, a null type or a network failure all give
	 * false. Both lists are made new at the start of each call.
	 */
	public boolean search(String lon, String lat, String zoomLevel, String author, String type, String album, String date) {
		
		httpClient = new DefaultHttpClient();
		geoPointList = new ArrayList<GeoPoint>();
		photoIDList = new ArrayList<String>();
		//HttpPost 方式提交。要创建 HttpPost对象。
		Log.e(TAG, "srart searchImage<<<<<");
		String url = Init.initUrl + "service/picservice.do?action=searchPic";
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
        try {
        	Log.e(TAG, "zoomLevel ==== " + zoomLevel);
        	params.add(new BasicNameValuePair("longitude", lon));
        	params.add(new BasicNameValuePair("latitude", lat));
        	params.add(new BasicNameValuePair("zoomlevel", zoomLevel));
        	// A fixed len of 9999 is sent whatever the network state.
        	params.add(new BasicNameValuePair("len", "9999"));
        	
        	if (author != null) {
        		// Encoded twice, as in the related-photo request: once here and once by the form
        		// entity.
        		params.add(new BasicNameValuePair("customername", URLEncoder.encode(author, "UTF-8")));
        	}
        	if (!type.equals("6")) {
        		params.add(new BasicNameValuePair("categoryid", type));
        	}
        	if (album != null) {
        		params.add(new BasicNameValuePair("gallery", URLEncoder.encode(album, "UTF-8")));
        	}
        	params.add(new BasicNameValuePair("createdate", date));
        	
        	Log.e(TAG, "author ===== " + author);
        	Log.e(TAG, "type ===== " + type);
        	Log.e(TAG, "album ===== " + album);
        	Log.e(TAG, "date ===== " + date);
        	httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        	HttpResponse httpResponse = httpClient.execute(httpPost);
			serverStatusCode = httpResponse.getStatusLine().getStatusCode();
			Log.e(TAG, "serverStatusCode <<<<<<" + serverStatusCode);
			if (serverStatusCode == 200) {
				String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				InputStream in = new ByteArrayInputStream(strResult.getBytes());
				
				try {
					//get the data in xml
					List<PhotoData> xmlList = SaxReadxml.readXml(in);
					int count = xmlList.size();
					Log.e(TAG, "count ==== " + count);
					if (count > 0) {
						for (int i=0; i<count; i++) {
							photoIDList.add(xmlList.get(i).getId());
							// Degrees become integer microdegrees, latitude first: 39.5 gives
							// 39500000, and the cast drops any remaining fraction.
							geoPointList.add(new GeoPoint((int)(xmlList.get(i).getLat() * 1E6), (int)(xmlList.get(i).getLon() * 1E6)));
						}
						// The finally below closes the stream before this value reaches the
						// caller.
						return true;
					}
					else {
						return false;
					}
				}
				catch (Exception e) {
				    Log.e(TAG, e.toString());
				    return false;
				}
				finally {
					in.close();
				}
			}
			else {
				serverStatusCode = -1;
				Log.e(TAG, "Error Response<<<<<<<" + httpResponse.getStatusLine().toString());
				Log.e(TAG, "Error getStatusCode<<<<<<<" + httpResponse.getStatusLine().getStatusCode());
				return false;
			}     
        }
        catch (ClientProtocolException e) {
        	serverStatusCode = -1;
			Log.e(TAG, "ClientProtocolException <<<< " + String.valueOf(e.getMessage()));
			e.printStackTrace();
			return false;
		}
        catch (IOException e) {
        	serverStatusCode = -1;
			Log.e(TAG, "IOException <<<< " + String.valueOf(e.getMessage()));
			e.printStackTrace();
			return false;
		}
        catch (Exception e) {
        	serverStatusCode = -1;
			Log.e(TAG, "Exception <<<< " + String.valueOf(e.getMessage()));
			e.printStackTrace();
			return false;
		}
        finally {
        	HttpClient client = httpClient;
        	if (client != null) {
        		client.getConnectionManager().shutdown();
        		httpClient = null;
        	}
        }
	}
	
	private String readString(List<PhotoData> personsList) {
		StringBuilder stringBuilder = new StringBuilder();
		
		for (PhotoData person : personsList) {
			stringBuilder.append(person.toString());
			}
		
		return stringBuilder.toString();
		
	}
	
	public ArrayList<String> getPhotoID() {
		return this.photoIDList;
	}
	
	public ArrayList<GeoPoint> getPointList() {
		return this.geoPointList;
	}
	
	/**
	 * Releases the client if search is still holding it; the field is nulled, so a repeat call
	 * does nothing.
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
