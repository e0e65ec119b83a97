package com.ixneren.http;

import android.util.Log;

import com.ixneren.init.Init;
import com.ixneren.signin.SigninActivity;
import com.ixneren.xmlparser.sign.HandlerSign;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Add new comment(note) to the comment list of the current photo file from the server.
 * Insert new comment to the comment list of current photo file at the server-side.
 * 
 */
public class AddComment {
	// Log Tag
	private static String TAG = "AddComment";
	
	// Server status code
	private int serverStatusCode = 0;
	
	// Data source
	private HttpClient httpClient = null;
	
	// Upload flag
	private boolean uploadFlag = false;
	
	/**
	 * Add new comment(note) to the current photo comments.
	 * Send picid and new comment to the server.
	 * 
	 * @param id - id number of the current photo
	 * @param comment - new comment(note)
	 */
	public void addComment(String id, String comment) {
		// A new client is made on every call and kept in the field so that shutdownHttp() can shut
		// it down while the request is still running. The finally block releases it on every path.
		httpClient = new DefaultHttpClient();
		
		String url = Init.initUrl + "service/picservice.do?action=addComment";
		
		HttpPost httpPost = new HttpPost(url);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Log.e(TAG, "picid ==== " + id);
		Log.e(TAG, "content ==== " + comment);
		// The session id is read from SigninActivity when the call is made, so sign-in has to have
		// stored it before a comment is sent.
		params.add(new BasicNameValuePair("sessionid", SigninActivity.sessionid));
		params.add(new BasicNameValuePair("picid", id));
		params.add(new BasicNameValuePair("content", comment));
		
		try {
			// Sets the entity for the HTTP request
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			// Sends the request and monitors the response
			HttpResponse httpResponse = httpClient.execute(httpPost);
			
			// Get the server status code
			serverStatusCode = httpResponse.getStatusLine().getStatusCode();
			Log.e(TAG, "serverStatusCode <<<<<<" + serverStatusCode);
			
			// Get back the server response if OK
			if (serverStatusCode == 200) {
				// Reads the content of the HTTP response as a string
				String strResult = EntityUtils.toString( httpResponse.getEntity() );
				Log.e(TAG, "strResult<<<<<<<" + strResult);
				
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				// Creates a reader
				XMLReader xr = sp.getXMLReader();

				// Creates a new handler
				HandlerSign myExampleHandler = new HandlerSign();

				xr.setContentHandler(myExampleHandler);

				// Create an InputStream object of xml string
				InputStream in = new ByteArrayInputStream(strResult.getBytes());

				// Calls the parse method
				xr.parse(new InputSource(in));
				
				// Send action errorcode: 0 - called the add comment successfull; otherwise is failed
				int errorCode = myExampleHandler.getParsedData().getExtractedErrorcode();
				
				in.close();
				
				// Only an errorcode of 0 in the parsed reply marks the comment as added. A status
				// other than 200 leaves uploadFlag as it was before the call.
				if (errorCode == 0) {
					Log.e(TAG, "addPhoto successed!!!!!!!!!!!!!!!!!!!!!!!!");
					uploadFlag = true;
				}else {
					uploadFlag = false;
				}
			}
			else {
				// Marks the request as failed
				serverStatusCode = 1;
				
				Log.e(TAG, "Error Response<<<<<<<" + httpResponse.getStatusLine().toString());
				Log.e(TAG, "Error getStatusCode<<<<<<<" + httpResponse.getStatusLine().getStatusCode());
			}
		}
		catch(Exception e) {
			// Any exception from sending, reading or parsing reports the comment as not added.
			uploadFlag = false;
			Log.e(TAG, "Exception <<<< " + String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
		// Frees the resources
		finally {
			// A local copy, as shutdownHttp() on another thread may null the field meanwhile
			HttpClient client = httpClient;
			if (client != null) {      
				// Shutting down the connection manager closes its connections. Nulling the field
				// tells shutdownHttp() there is nothing left to release.
				client.getConnectionManager().shutdown();

				httpClient = null;
			}
		}
	}
	
	/**
	 * shutdown HTTP client
	 */
	public void shutdownHttp() {
		Log.e(TAG, "shutdownHttp() <<<<<<<< ");
		// Clearing the flag makes an aborted call read as failed.
		uploadFlag = false;
		// Frees the resources. A local copy, as addComment() may null the field meanwhile.
		HttpClient client = httpClient;
		if (client != null) {
			client.getConnectionManager().shutdown();
			httpClient = null;
		}
	}
	
	/**
	 * 'boolean uploadFlag' is accessed by its get method.
	 * 
	 * @return boolean upload flag (true/false)
	 */
	public boolean getUploadFlag() {
		return uploadFlag;
	}
}
