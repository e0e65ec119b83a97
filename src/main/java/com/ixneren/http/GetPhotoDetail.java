package com.ixneren.http;

import android.util.Log;

import com.ixneren.init.Init;
import com.ixneren.xmlparser.photoinfo.HandlerPhotoInfo;
import com.ixneren.xmlparser.photoinfo.ParsedDataSetPhotoInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Gets photo info such as album, note, address, category, totaldownload, attention, take date, author, longitude and latitude.
 * 
 */
public class GetPhotoDetail {
	// Log Tag
	private static String TAG = "GetPhotoDetail";
	
	// Server status code
	private int serverStatusCode = 0;
	
	// Current photo's album, note, address, category, totaldownload, attention, take date and author
	private String strGallery = null;
	private String strNote = null;
	private String strAddress = null;
	/**
	 * strCategory and strAttention start as "0" while the other text fields start as null, so
	 * before a successful call these two getters return "0" and the rest return null.
	 */
	private String strCategory = "0";
	private String strTotaldownload = null;
	private String strAttention = "0";
	private String strTakeDate = null;
	private String strAuthor = null;
	/**
	 * Latitude and longitude start as empty strings, not null.
	 */
	private	String lat = ""; 
	private String lon = "";
	
	// Data source
	private HttpClient httpClient = null;
	
	// Download flag
	private boolean downloadFlag = false;
	
	/**
	 * Get the details of the current photo
	 * 
	 * @param id - id number of the current photo corresponding with selected photo file
	 */
	public void getDetail(String id) {
		// A new client is made on every call and kept in the field so that shutdownHttp() can shut
		// it down while the request runs. The finally block releases it on every path.
		httpClient = new DefaultHttpClient();
		
		Log.e(TAG, "srart GetPhotoDetail<<<<<");
		String url = Init.initUrl + "service/picservice.do?action=getPicDetail";
		
		HttpPost httpPost = new HttpPost(url);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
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
				Log.e(TAG, "photoinfo strResult ===== " + strResult);
				
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				// Creates a reader
				XMLReader xr = sp.getXMLReader();

				// Creates a new handler
				HandlerPhotoInfo myExampleHandler = new HandlerPhotoInfo();

				xr.setContentHandler(myExampleHandler);

				// Create an InputStream object of xml string
				InputStream in = new ByteArrayInputStream(strResult.getBytes());

				// Calls the parse method
				xr.parse(new InputSource(in));
				
				ParsedDataSetPhotoInfo parsedExampleDataSet = myExampleHandler.getParsedData();
				String errorCode = parsedExampleDataSet.getExtractedErrorcode();
				
				// Here the errorcode is compared as the text "0". Only then are the fields
				// overwritten. Any other code keeps the values from the previous call but marks
				// this call as failed.
				if(errorCode.equals("0")){
					// Extract the album, note, address, category, totaldownload, attention, take date, author, longitude and latitude
					// from the parsed data
					strGallery = parsedExampleDataSet.getExtractedGallery();
					strNote = parsedExampleDataSet.getExtractedNote();
					strAddress = parsedExampleDataSet.getExtractedAddress();
					strCategory = parsedExampleDataSet.getExtractedCategory();
					strTotaldownload = parsedExampleDataSet.getExtractedTotaldownload();
					strAttention = parsedExampleDataSet.getExtractedAttention();
					strTakeDate = parsedExampleDataSet.getExtractedTakedate();
					strAuthor = parsedExampleDataSet.getExtractedAuthor();
					// Latitude and longitude stay as the text the server sent. Nothing here parses
					// them into numbers.
					lat = parsedExampleDataSet.getExtractedLatitude();
					lon = parsedExampleDataSet.getExtractedLongitude();
					Log.e(TAG, "strGallery ==== " + strGallery);
					Log.e(TAG, "strNote == " + strNote);
					Log.e(TAG, "strAddress == " + strAddress);
					Log.e(TAG, "strCategory == " + strCategory);
					Log.e(TAG, "strTotaldownload == " + strTotaldownload);
					Log.e(TAG, "strAttention == " + strAttention);
					Log.e(TAG, "strTakeDate == " + strTakeDate);
					Log.e(TAG, "strAuthor == " + strAuthor);
					Log.e(TAG, "lat == " + lat);
					Log.e(TAG, "lon == " + lon);
					
					downloadFlag = true;
				}else {
					downloadFlag = false;
				}
				
				in.close();
			}else {
				// On a failed status serverStatusCode becomes -1, not the HTTP status. The logs
				// read the real status from the response.
				downloadFlag = false;
				// Marks the request as failed
				serverStatusCode = -1;
				
				Log.e(TAG, "Error Response<<<<<<<" + httpResponse.getStatusLine().toString());
				Log.e(TAG, "Error getStatusCode<<<<<<<" + httpResponse.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so its catch must stay before the
			// IOException catch. All three catches set the same failed state.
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
	 * shutdown HTTP client
	 */
	public void shutdownHttp() {
		// Clearing the flag makes an aborted request read as failed. The detail fields keep their
		// last values.
		downloadFlag = false;
		
		// Frees the resources. A local copy, as getDetail() may null the field meanwhile.
		HttpClient client = httpClient;
		if (client != null) {
			client.getConnectionManager().shutdown();
			
			httpClient = null;
		}
	}
	
	/**
	 * 'strGallery' is accessed by its get method.
	 * 
	 * @return String strGallery
	 */
	public String getAlbum() {
		return strGallery;
	}
	
	/**
	 * 'strNote' is accessed by its get method.
	 * 
	 * @return String strNote
	 */
	public String getNote() {
		return strNote;
	}
	
	/**
	 * 'strAddress' is accessed by its get method.
	 * 
	 * @return String strAddress
	 */
	public String getAddress() {
		return strAddress;
	}

	/**
	 * 'strCategory' is accessed by its get method.
	 * 
	 * @return String strCategory
	 */
	public String getCategory() {
		return strCategory;
	}
	
	/**
	 * 'strTotaldownload' is accessed by its get method.
	 * 
	 * @return String strTotaldownload
	 */
	public String getTotaldownload() {
		return strTotaldownload;
	}
	
	/**
	 * 'strAttention' is accessed by its get method.
	 * 
	 * @return String strAttention
	 */
	public String getAttention() {
		return strAttention;
	}
	
	/**
	 * 'strAuthor' is accessed by its get method.
	 * 
	 * @return String strAuthor
	 */
	public String getAuthor() {
		return strAuthor;
	}
	
	/**
	 * 'strTakeDate' is accessed by its get method.
	 * 
	 * @return String strTakeDate
	 */
	public String getTakedate() {
		return strTakeDate;
	}
	
	/**
	 * 'lat' is accessed by its get method.
	 * 
	 * @return String lat
	 */
	public String getLat() {
		// This returns "" until a call succeeds.
		Log.e(TAG, "return lat === " + lat);
		return lat;
	}
	
	/**
	 * 'lon' is accessed by its get method.
	 * 
	 * @return String lon
	 */
	public String getLon() {
		Log.e(TAG, "return lon === " + lon);
		return lon;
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
