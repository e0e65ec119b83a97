/*
 * Uploads a photo and its three smaller versions to the server in two HTTP steps. addPhoto posts
 * the photo's metadata as a UTF-8 form, reads a picture id from the XML reply and, on success,
 * calls post with that id; post sends the four image files as one multipart request over the same
 * client. Progress is reported through the public static uploadEndState: 0 while running, 1 after
 * the server accepts the files, and -1 on any failure or after shutdownHttp. The client is created
 * in addPhoto, shared with post through the httpClient field, and shut down and nulled by
 * whichever finally block runs first. post1 sends the same files over HttpURLConnection with a
 * hand-built multipart body.
 */
package com.ixneren.http;

import android.util.Log;

import com.ixneren.control.SavePhotoTask;
import com.ixneren.init.Init;
import com.ixneren.map.MyTrack;
import com.ixneren.signin.SigninActivity;
import com.ixneren.widget.CameraDialogActivity;
import com.ixneren.xmlparser.sign.HandlerSign;
import com.ixneren.xmlparser.sign.ParsedDataSetSign;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class UploadPhoto {
	
	private static String TAG = "UploadPhoto";
	
	/**
	 * Static, so one value is shared by every instance: -1 means failed or not started, 0 means in
	 * progress, and 1 means finished successfully.
	 */
	public static int uploadEndState = -1;
	public static String uploadPhotoName = null;
	/**
	 * Holds the files in upload order: full image, pre-thumbnail, mini thumbnail, thumbnail.
	 * addPhoto fills it, and post and post1 read it.
	 */
	private File[] photoFileArray = new File[4];
	/**
	 * Holds the HTTP status of the metadata request, or 1 as a failure marker set by the error
	 * paths.
	 */
	private int serverStatusCode = 0 ;
	/**
	 * Failure marker for the file upload, set to 1 by post and post1 on errors; post1 also stores
	 * the HTTP response code here.
	 */
	private int resCode = 0 ;
	/**
	 * The picid returned by the server, null until a metadata request succeeds.
	 */
	private String serverPhotoID = null ;
	private HttpClient httpClient = null ;
	
	/**
	 * A null imagePath means the photo just taken, so the files, date and coordinates come from
	 * SavePhotoTask's static fields and the path arguments are ignored. Otherwise the four paths
	 * are opened as given.
	 */
	public void addPhoto(
			String imagePath, String preThumbPath, String thumbPath, String miniThumbPath,
			String takePhotoDate, String lat, String lon,
			String address, String gallery, String note, String category, String geoPoint)
	{
		// Marks the upload as running before any network work; every failure path below puts it
		// back to -1.
		uploadEndState = 0 ;
		Log.e(TAG, "addPhoto srart!!!!!!!!!!!!!!!!!!!!!!!");
		httpClient = new DefaultHttpClient();
		String url = Init.initUrl + "service/picservice.do?action=newPic" ;
		HttpPost httpPost = new HttpPost(url);
		if(imagePath == null){
			// The mini thumbnail goes to index 2 and the thumbnail to 3, the reverse of the
			// parameter order; the else branch keeps the same layout.
			photoFileArray[0] = SavePhotoTask.createPhotoFile;
			photoFileArray[1] = SavePhotoTask.preThumbFileName;
			photoFileArray[2] = SavePhotoTask.miniThumbFileName;
			photoFileArray[3] = SavePhotoTask.thumbFileName;
			// Prefixes the century and turns ';' into ':', so a stored 13-01-02 08;15;00 is sent
			// as 2013-01-02 08:15:00.
			takePhotoDate = "20" + SavePhotoTask.takePhotoDate.replace(";", ":");
			// SavePhotoTask coordinates replace lat and lon only while MyTrack has a current
			// position; otherwise the arguments are sent unchanged.
			if(MyTrack.currentGeoPoint != null){
				lat = String.valueOf(SavePhotoTask.myLat);
				lon = String.valueOf(SavePhotoTask.myLong);
			}
			// The display name has ';' replaced by ':', but picname below is sent with the raw
			// file name.
			uploadPhotoName = SavePhotoTask.createPhotoFile.getName().replace(";", ":");
			Log.e(TAG, "uploadPhotoName ===== "+uploadPhotoName);
		}
		else{
			photoFileArray[0] = new File(imagePath);
			photoFileArray[1] = new File(preThumbPath);
			photoFileArray[2] = new File(miniThumbPath);
			photoFileArray[3] = new File(thumbPath);
			uploadPhotoName = new File(imagePath).getName().replace(";", ":");
			Log.e(TAG, "uploadPhotoName ===== "+uploadPhotoName);
		}
		
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		// The same session id is also sent in the uploadPic URL built by post.
		params.add(new BasicNameValuePair("sessionid", SigninActivity.sessionid));
		
		Log.e(TAG, "takePhotoDate <<<< "+takePhotoDate);
		params.add(new BasicNameValuePair("createdate", takePhotoDate));
		params.add(new BasicNameValuePair("category", category));
		params.add(new BasicNameValuePair("latitude", lat));
		params.add(new BasicNameValuePair("longitude", lon));
		params.add(new BasicNameValuePair("address", address));
		params.add(new BasicNameValuePair("gallery", gallery));
		params.add(new BasicNameValuePair("note", note));
		params.add(new BasicNameValuePair("geopoint", geoPoint));
		if(imagePath == null){
			params.add(new BasicNameValuePair("picname", SavePhotoTask.createPhotoFile.getName()));
		}
		else{
			params.add(new BasicNameValuePair("picname", photoFileArray[0].getName()));
		}
		 
		try {
			// Encodes all fields as a URL-encoded form in UTF-8, so non-ASCII address or note text
			// is kept.
			httpPost.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			serverStatusCode = httpResponse.getStatusLine().getStatusCode();
			Log.e(TAG, "serverStatusCode <<<<<<" + serverStatusCode);
			// Only a 200 reply is parsed; any other status is recorded as a failure without
			// reading the body.
			if(serverStatusCode == HttpStatus.SC_OK)
			{
				String strResult = EntityUtils.toString(httpResponse.getEntity());  
				Log.e(TAG, "strResult<<<<<<<" + strResult);
				// The reply is XML, and HandlerSign extracts an error code and a picture id from
				// it.
				XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				HandlerSign myExampleHandler = new HandlerSign();
				xr.setContentHandler(myExampleHandler);
				InputStream in = new ByteArrayInputStream(strResult.getBytes());
				xr.parse(new InputSource(in));
				ParsedDataSetSign parsedExampleDataSet = myExampleHandler.getParsedData();
			    int errorCode = parsedExampleDataSet.getExtractedErrorcode();
				serverPhotoID = parsedExampleDataSet.getExtractedPicid();
				in.close();
				// Both a zero error code and a picid are required, because post builds its URL
				// from the id.
				if(errorCode==0 && serverPhotoID!=null)
				{
					Log.e(TAG, "addPhoto successed!!!!!!!!!!!!!!!!!!!!!!!!");
					Log.e(TAG, "picid ===== "+serverPhotoID);
					// post runs inside this try and reuses httpClient. Its own finally shuts the
					// client down and nulls the field, so the finally block here then finds null
					// and does nothing.
					post(serverPhotoID);
				}
				else{
					uploadEndState = -1 ;
				}
			}
			else{
				// The value 1 overwrites the real status code as a generic failure marker; the
				// code itself is only logged.
				serverStatusCode = 1 ;
				uploadEndState = -1 ;
				Log.e(TAG, "Error Response<<<<<<<" + httpResponse.getStatusLine().toString());  
				Log.e(TAG, "Error getStatusCode<<<<<<<" + httpResponse.getStatusLine().getStatusCode());
			}
			
		}  
		catch (ClientProtocolException e) {  
			uploadEndState = -1;
			serverStatusCode = 1 ;
			Log.e(TAG, "ClientProtocolException <<<< "+String.valueOf(e.getMessage()));
			e.printStackTrace();
			return;
		} 
		catch (IOException e) {  
			uploadEndState = -1;
			serverStatusCode = 1 ;
			Log.e(TAG, "IOException <<<< "+String.valueOf(e.getMessage()));
			e.printStackTrace();
			return;
		}
		catch (Exception e){
			uploadEndState = -1;
			serverStatusCode = 1 ;
			Log.e(TAG, "Exception <<<< "+String.valueOf(e.getMessage()));
			e.printStackTrace();
			return;
		}
		finally
		{
			Log.e(TAG, "addPhoto finally shutdown() <<<<<<<< ");
            // Copies the field before testing it, so the null check and the shutdown act on the
            // same reference.
            HttpClient client = httpClient;
            if(client!=null)
    		{
                client.getConnectionManager().shutdown();
    	        httpClient = null;
    		}
		}
	}
	
    public String getServerPhotoID(){
    	return serverPhotoID;
    }
    
	/**
	 * Aborts an upload from outside by marking it failed first and then closing the client's
	 * connection manager.
	 */
	public void shutdownHttp(){
		Log.e(TAG, "shutdownHttp() <<<<<<<< ");
		uploadEndState = -1;
		serverStatusCode = 1 ;
		HttpClient client = httpClient;
		if(client!=null)
		{
            client.getConnectionManager().shutdown();
	        httpClient = null;
		}
		return;
	}
    
	/**
	 * Requires httpClient created by addPhoto and a filled photoFileArray; without them the
	 * exception handler records a failure. Success is decided only by the error code in the XML
	 * body, not by the HTTP status.
	 */
	public void post(String picid) {
        
		// The session id and picid travel as query parameters, while the body carries only the
		// files.
		String actionUrl = Init.initUrl + "service/picservice.do?action=uploadPic&sessionid=" + SigninActivity.sessionid + "&picid=" + picid ;
        try {
        	httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);   
			HttpPost httppost = new HttpPost(actionUrl);   
			MultipartEntity mpEntity = new MultipartEntity();
				
				// All four files are added under the same part name, photofile, with image/jpeg as
				// their type, so their order in the body follows the array.
				for( int i=0; i<photoFileArray.length; i++){
					ContentBody cbFile = new FileBody(photoFileArray[i],"image/jpeg");
					mpEntity.addPart("photofile", cbFile);
				}
				httppost.setEntity(mpEntity);   
				// the request URI carries the session id, so only method and path are logged
				Log.e(TAG, "httppost.getRequestLine()  === "+httppost.getMethod()+" "+httppost.getURI().getPath());   
				HttpResponse response = httpClient.execute(httppost);   
				HttpEntity resEntity = response.getEntity();
				Log.e(TAG, "response.getStatusLine()  ==== "+response.getStatusLine().getStatusCode());
				// A reply with no body counts as a failure and falls through to the markers below.
				if(resEntity != null){  
					String strResult = EntityUtils.toString(resEntity);
					Log.e(TAG, "strResult === "+strResult);
			    	SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					HandlerSign myExampleHandler = new HandlerSign();
					xr.setContentHandler(myExampleHandler);
					InputStream in = new ByteArrayInputStream(strResult.getBytes());
					xr.parse( new InputSource(in) );  
					ParsedDataSetSign parsedExampleDataSet = myExampleHandler.getParsedData();
					int errorCode = parsedExampleDataSet.getExtractedErrorcode();
					in.close();
					Log.e(TAG, "errorCode ==== "+errorCode);
					// Releases the response content before the finally block shuts the connection
					// manager down.
					resEntity.consumeContent(); 
					if(errorCode==0)
					{
						uploadEndState = 1 ;
						// Sets CameraDialogActivity's progress to 100 once the server reports
						// success.
						CameraDialogActivity.endProgress = 100 ;
						Log.e(TAG, "upload Photo successed!!!!!!!!!!!!!!!!!!!!!!!!");
						return ;
                    }
					else{
						uploadEndState = -1 ;
						return ;
					}
				}    
				resCode = 1 ; 
				uploadEndState = -1 ;
				
        } 
        catch (Exception e) {
        	resCode = 1 ; 
        	uploadEndState = -1 ;
            e.printStackTrace();
        }
        finally
		{
			Log.e(TAG, "post finally shutdown() <<<<<<<< ");
            HttpClient client = httpClient;
            if(client!=null)
    		{
                client.getConnectionManager().shutdown();
    	        httpClient = null;
    		}
		}

	}
	
	
	/**
	 * Sends the same four files over HttpURLConnection and does not use httpClient, so it still
	 * works after the client has been shut down. It needs photoFileArray filled by addPhoto.
	 */
	public void post1(String picid) {
		
		Log.e(TAG, "post start <<<<<<");
        // A random UUID serves as the boundary, so a clash with the file bytes is unlikely.
        String BOUNDARY = UUID.randomUUID().toString();
        String PREFIX = "--" , LINEND = "\r\n";
        String MULTIPART_FROM_DATA = "multipart/form-data"; 
        String CHARSET = "UTF-8";
        String actionUrl = Init.initUrl + "service/picservice.do?action=uploadPic&sessionid=" + SigninActivity.sessionid + "&picid=" + picid ;
		try {
		URL uri = new URL(actionUrl);            
		HttpURLConnection httpConn = (HttpURLConnection) uri.openConnection();
		httpConn.setDoInput(true);  
		httpConn.setDoOutput(true);
		httpConn.setUseCaches(false);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("connection", "keep-alive");  
		httpConn.setRequestProperty("Charsert", "UTF-8");  
		httpConn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA+";boundary="+BOUNDARY);  
		StringBuilder sb = new StringBuilder();
		// The first part is a fixed text field; with boundary B it is written as --B, the headers,
		// a blank line, strParamValue and a CRLF.
		sb.append(PREFIX);  
		sb.append(BOUNDARY);  
		sb.append(LINEND);  
		sb.append("Content-Disposition: form-data; name=\"strParamName\""+ LINEND);   
		sb.append("Content-Type: text/plain; charset=" + CHARSET + LINEND);  
		sb.append("Content-Transfer-Encoding: 8bit" + LINEND);  
		sb.append(LINEND);  
		sb.append("strParamValue");  
		sb.append(LINEND); 
		Log.e(TAG, "sb ==== "+sb);
		DataOutputStream outStream = new DataOutputStream( httpConn.getOutputStream());  
		outStream.write(sb.toString().getBytes()); 
		
		for(int i=0;i<photoFileArray.length;i++){
			Log.e(TAG, "upload photo for (i) ===== " + i);
				StringBuilder sb1 = new StringBuilder();
				sb1.append(PREFIX);  
				sb1.append(BOUNDARY);  
				sb1.append(LINEND);  
				// Each file gets its own part named file, carrying its name as filename; the blank
				// line after the headers separates them from the raw bytes.
				sb1.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + photoFileArray[i].getName() + "\"" + LINEND);  
				sb1.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINEND);  
				sb1.append(LINEND);  
				outStream.write(sb1.toString().getBytes());  
				Log.e(TAG, "sb1 ==== "+sb1);
				InputStream is = null;
				is = new FileInputStream(photoFileArray[i]);
				// The buffer is as long as the file, so one read usually copies all of it, and the
				// loop covers short reads. An empty file gives a zero-length buffer and writes no
				// bytes.
				int bufferSize = (int) photoFileArray[i].length();
				byte[] buffer = new byte[bufferSize];  
				int len = 0;  
				while((len=is.read(buffer)) > 0) {
					outStream.write(buffer, 0, len); 
				}
				is.close();
				// The CRLF ends the part before the next boundary.
				outStream.write(LINEND.getBytes());
		}	
		// The closing delimiter is --B-- plus a CRLF, which marks that no more parts follow.
		byte[] end_data = (PREFIX+BOUNDARY+PREFIX+LINEND).getBytes();
		outStream.write(end_data);  
		outStream.flush();  
		// getResponseCode completes the request and waits for the reply, so the status is known
		// only after the whole body has been written.
		resCode=httpConn.getResponseCode();
		Log.e(TAG, "getResponseCode =====" + resCode);
		if(resCode==200){
			int ch = 0;
			StringBuilder strResult = new StringBuilder();
			InputStream in = httpConn.getInputStream();
			// Reads the reply one byte at a time before it is parsed the same way as in post.
			while (( ch = in.read()) != -1) {
				strResult.append((char) ch);
			}
			in.close();
			Log.e(TAG, "upload result <<<<<<<<" + strResult.toString().trim());
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			HandlerSign myExampleHandler = new HandlerSign();
			xr.setContentHandler(myExampleHandler);
			in = new ByteArrayInputStream(strResult.toString().getBytes());
			xr.parse( new InputSource(in) );  
			ParsedDataSetSign parsedExampleDataSet = myExampleHandler.getParsedData();
			int errorcode = parsedExampleDataSet.getExtractedErrorcode();
			in.close();
			Log.e(TAG, "errorcode <<<<<<<" + errorcode);
			if(errorcode==0)
            {
            	uploadEndState = 1 ;
            	CameraDialogActivity.endProgress = 100 ;
            	Log.e(TAG, "upload Photo successed!!!!!!!!!!!!!!!!!!!!!!!!");
            }
            else{
            	uploadEndState = -1 ;
            }
        }
        else{
        	// Non-200 replies set serverStatusCode to 1 and leave resCode holding the HTTP code.
        	serverStatusCode = 1 ; 
        	uploadEndState = -1 ;
        }
		// Runs only on the normal path, after the reply has been handled.
		outStream.close();  
		httpConn.disconnect();  
		
        }
        catch (ClientProtocolException e) {  
        	resCode = 1 ; 
        	uploadEndState = -1 ;
			Log.e(TAG, "ClientProtocolException <<<< "+String.valueOf(e.getMessage()));
			e.printStackTrace();
		} 
        catch (IOException e) {  
        	resCode = 1 ; 
        	uploadEndState = -1 ;
        	Log.e(TAG, "IOException <<<< "+String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
        catch (Exception e){
        	resCode = 1 ; 
        	uploadEndState = -1 ;
        	Log.e(TAG, "Exception <<<< "+String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
	}
	
}
