/*
 * Posts a user's comment to the information service under the signed-in session and checks the XML
 * reply. uploadIdea sends the session id from SigninActivity with the content, parses the reply
 * with HandlerSign, and logs success when the error code is 0 and a picid came back. Nothing is
 * returned, and the client is shut down when the call ends.
 */
package com.ixneren.http;

import android.util.Log;

import com.ixneren.init.Init;
import com.ixneren.signin.SigninActivity;
import com.ixneren.xmlparser.sign.HandlerSign;
import com.ixneren.xmlparser.sign.ParsedDataSetSign;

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

public class UploadIdea {
	private static String TAG = "UploadIdea";
	private String myIdea = null;
	private int serverStatusCode = 0;
	private HttpClient httpClient = null;
		
	public void uploadIdea(String idea) {
		
		httpClient = new DefaultHttpClient();
		
		//HttpPost 方式提交。要创建 HttpPost对象。
		String url = Init.initUrl + "service/infoservice.do?action=addComment";
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
        // Logs only whether a session id is set, never its value.
        Log.e(TAG, "sessionid ==== " + (SigninActivity.sessionid != null ? "<hidden>" : null));
    	Log.e(TAG, "content ==== " + idea);
    	params.add(new BasicNameValuePair("sessionid", SigninActivity.sessionid));
		params.add(new BasicNameValuePair("content", idea));
		try {
	        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
	        HttpResponse httpResponse = httpClient.execute(httpPost);
        
			serverStatusCode = httpResponse.getStatusLine().getStatusCode();
			Log.e(TAG, "serverStatusCode <<<<<<" + serverStatusCode);
			if (serverStatusCode == 200) {
				
				// With no charset passed, the reply is decoded with the entity's declared charset
				// or the library default. getBytes then re-encodes it with the platform default
				// for the parser.
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				
				Log.e(TAG, "strResult<<<<<<<" + strResult);
				
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				HandlerSign myExampleHandler = new HandlerSign();
				xr.setContentHandler(myExampleHandler);
				
				InputStream in = new ByteArrayInputStream(strResult.getBytes());
				
				xr.parse(new InputSource(in));
				ParsedDataSetSign parsedExampleDataSet = myExampleHandler.getParsedData();
				int errorCode = parsedExampleDataSet.getExtractedErrorcode();
				String picid = parsedExampleDataSet.getExtractedPicid();
				
				in.close();
				// Success needs error code 0 and a non-null picid; any other parsed reply passes
				// without a log line.
				if (errorCode == 0 && picid != null) { 
					Log.e(TAG, "addPhoto successed!!!!!!!!!!!!!!!!!!!!!!!!");
				}
			}
			else {
				// A non-200 reply is recorded as 1 here, unlike the -1 used by the search classes.
				serverStatusCode = 1;
				Log.e(TAG, "Error Response<<<<<<<" + httpResponse.getStatusLine().toString());
				Log.e(TAG, "Error getStatusCode<<<<<<<" + httpResponse.getStatusLine().getStatusCode());
			}
		}
		catch (Exception e) {
        	Log.e(TAG, "Exception <<<< " + String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
        finally {
        	if (httpClient != null) {
        		httpClient.getConnectionManager().shutdown();
        		httpClient = null;
        	}
        }
	}
	
	/**
	 * Shuts down a client still held by uploadIdea and nulls the field, so a second call does
	 * nothing.
	 */
	public void shutdownHttp() {
		Log.e(TAG, "shutdownHttp() <<<<<<<< ");
		if (httpClient != null) {
    		httpClient.getConnectionManager().shutdown();
    		httpClient = null;
    	}
	}
}
