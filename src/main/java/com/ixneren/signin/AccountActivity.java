/*
 * Runs a registration screen that collects name, email, password, address and phone number, checks
 * them locally, then posts them as a UTF-8 form to the server's member registration endpoint on a
 * background thread. When the starting intent carries no address, a polling thread waits for
 * MyTrack.currentGeoPoint, reverse-geocodes it and hands the text to a Handler so the field is set
 * on the UI thread. The post thread reports back only through Handlers: one closes the progress
 * dialog, one shows a network failure, and one turns the server's parsed error code into a dialog.
 * On success that last Handler stores the account locally and returns to SigninActivity. The flags
 * run, loop and isKeyBack are shared between these threads and the UI to stop the poll, drop late
 * messages after destruction, and silence failure dialogs after the user cancels with Back.
 */
package com.ixneren.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.ixneren.R;
import com.ixneren.adapter.UserAdapter;
import com.ixneren.init.Init;
import com.ixneren.map.MyTrack;
import com.ixneren.widget.GpsSettingActivity;
import com.ixneren.widget.WifiGPRSSettingActivity;
import com.ixneren.xmlparser.sign.HandlerSign;
import com.ixneren.xmlparser.sign.ParsedDataSetSign;
import com.mapabc.mapapi.GeoPoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AccountActivity extends Activity{
	private static String TAG = "AccountActivity";
	private EditText edittextName = null;
	private EditText edittextEmail = null;
	private EditText edittextPassword = null;
	private EditText edittextAddress = null;
	private EditText edittextPhonenum = null;
	private Button butAccount = null;
	
	/**
	 * Copies of the input fields, refreshed by watcher on every edit; the click handler and
	 * accountHttpPost read these instead of the views. All are trimmed except the password, which
	 * keeps its spaces.
	 */
	private String strUsername = null;
	private String strEmail = null;
	private String strPassword = null;
	private String strAddress = null;
	private String strPhonenum = null;
	private StringBuilder sbBirthday = null;
	private String strGender = "man";
	private static final String genderArray[] = { "男", "女", "保密" };
	private ProgressDialog progressDialog = null;
	
	/**
	 * Message code that stopProgressHandler reacts to; any other what value falls through and is
	 * ignored.
	 */
	protected static final int GUI_STOP_NOTIFIER = 0x108;
	protected static final int GUI_THREADING_NOTIFIER = 0x109;
	
	/**
	 * HTTP status of the last post, or 1 when the request threw; reset to 0 on each button press.
	 */
	private int serverStatusCode = 0;
	/**
	 * 100 means no server code yet: each press resets it, and accountHttpPost only notifies
	 * errorcodeHandler when the parsed value differs from 100.
	 */
	private int errorCode = 100;
	/**
	 * Keeps GetAddressThread polling; cleared by that thread after one lookup or by onDestroy.
	 */
	private boolean run = true;
	private String address = null;
	/**
	 * Cleared in onDestroy so a post that finishes after the screen is gone does not post the
	 * dialog-dismiss message.
	 */
	private boolean loop = true;
	private HttpClient httpClient = null;
	/**
	 * Set when Back is pressed on the progress dialog; accountHttpPost then skips the failure
	 * dialog that the aborted connection would otherwise trigger.
	 */
	private boolean isKeyBack = false;
	
	private int iYear;
	private int iMonth;
	private int iDay;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = this.getIntent();
		// The launching intent must carry an extras bundle, since getExtras() returns null without
		// one; the "add" entry may hold a ready-made address or be absent.
		address = intent.getExtras().getString("add");
		setContentView(R.layout.account);
		
		edittextName = (EditText) findViewById(R.id.accountEditTextName);
		edittextEmail = (EditText) findViewById(R.id.accountEditTextEmail);
		edittextPassword = (EditText) findViewById(R.id.accountEditTextPassword);
		edittextAddress = (EditText) findViewById(R.id.accountEditTextAddress);
		edittextPhonenum = (EditText) findViewById(R.id.accountEditPhonenum);
		// One shared watcher on all five fields re-reads every field on any change, so the cached
		// strings match the screen after each edit.
		edittextName.addTextChangedListener(watcher);
		edittextEmail.addTextChangedListener(watcher);
		edittextPassword.addTextChangedListener(watcher);
		edittextAddress.addTextChangedListener(watcher);
		edittextPhonenum.addTextChangedListener(watcher);
		// A background lookup starts only when no address was passed; its result fills the field
		// later through setAddressHandler.
		if(address == null){
			Thread mThread = new GetAddressThread();
			mThread.start();
		}else{
			edittextAddress.setText(address);
		}
		
		butAccount = (Button) findViewById(R.id.accountButtonAccount);
		butAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reset per attempt so the outcome of a previous submission, or an earlier Back
				// press, does not carry into this one.
				serverStatusCode = 0;
				errorCode = 100;
				isKeyBack = false;
				// Checks run in a fixed order and only the first failure is shown, with focus sent
				// back to that field on OK: username with a space, empty username, password with a
				// space, password shorter than six characters (for example "abc12", length 5),
				// then email format.
				if(strUsername.indexOf(" ") !=-1){
					AlertDialog accountDialog = new AlertDialog.Builder(AccountActivity.this).setTitle(R.string.dialog_account_inputerror_title)
					.setMessage(R.string.dialog_account_username_error).setCancelable(false)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							edittextName.requestFocus();
						}
					}).show();
					// The button is resized after show(), because getButton only returns the
					// button once the dialog has been created.
					accountDialog.getButton(DialogInterface.BUTTON1).setTextSize(Init.buttonTextSize);
				}else if(strUsername.length() < 1){
					AlertDialog accountDialog = new AlertDialog.Builder(AccountActivity.this).setTitle(R.string.dialog_account_inputerror_title)
					.setMessage(R.string.dialog_account_username_length).setCancelable(false)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							edittextName.requestFocus();
						}
					}).show();
					accountDialog.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
				}else if(strPassword.indexOf(" ") != -1){
					AlertDialog accountDialog = new AlertDialog.Builder(AccountActivity.this).setTitle(R.string.dialog_account_inputerror_title)
					.setMessage(R.string.dialog_account_password_error).setCancelable(false)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							edittextPassword.requestFocus();
						}
					}).show();
					accountDialog.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
				}else if(strPassword.length() < 6){
					AlertDialog accountDialog = new AlertDialog.Builder(AccountActivity.this).setTitle(R.string.dialog_account_inputerror_title)
					.setMessage(R.string.dialog_account_password_length).setCancelable(false)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							edittextPassword.requestFocus();
						}
					}).show();
					accountDialog.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
				}else if (isEmailFormat(strEmail) == false){
					AlertDialog accountDialog = new AlertDialog.Builder(AccountActivity.this)
					.setTitle(R.string.dialog_account_inputerror_title)
					.setMessage(R.string.dialog_account_emailerror_message)
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									edittextEmail.requestFocus();
								}
							}).show();
					accountDialog.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
				}else if(getWifiGprsSetting()){
					progressDialog = ProgressDialog.show(AccountActivity.this, null, getString(R.string.dialog_str_account));
					// Cancelable so Back reaches the key listener below; returning false lets the
					// dialog still handle the key and close itself.
					progressDialog.setCancelable(true);
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							Log.e(TAG, "dialog back <<<<<< ");
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								isKeyBack = true;
								// Shutting down the client's connection manager makes the blocked
								// execute() in the post thread fail, ending it through
								// accountHttpPost's catch blocks.
								shutdownHttp();
							}
							return false;
						}
					});
					// Network I/O stays off the UI thread; every UI update comes back through a
					// Handler.
					Thread mThread = new HttpPostThread();
					mThread.start();
				}else{
					new WifiGPRSSettingActivity(AccountActivity.this, "");
				}
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		// Ends the address poll and stops the post thread from sending its completion message; the
		// cached email and password are dropped as well.
		run = false;
		loop = false;
		strEmail = null;
		strPassword = null;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This screen stops the MyTrack service on pause and starts it again in onResume.
		stopGPSService();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		startGPSService();
	}
	
	/**
	 * Polls every 200 ms until MyTrack.currentGeoPoint is set, does one reverse-geocode, then
	 * stops itself. The finally block ends the loop and notifies the UI even if the lookup throws.
	 */
	private class GetAddressThread extends Thread{
		@Override
		public void run() {
			while(run){
				try {
					// The sleep comes first, so even a point that is already known is read only
					// after 200 ms.
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if(MyTrack.currentGeoPoint != null){
					super.run();
					try {
						address = getAddressbyGeoPoint(MyTrack.currentGeoPoint);
					} catch (Exception e) {
						e.printStackTrace();
					} finally{
						run = false;
						setAddressHandler.sendMessage(setAddressHandler.obtainMessage());
					}
				}
			}
			
		}
	}
	
	/**
	 * Runs on the UI thread that created it, since the EditText may only be changed there; it
	 * reads the shared address field written by GetAddressThread.
	 */
	final Handler setAddressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			edittextAddress.setText(address);
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Reverse-geocodes a point given in microdegrees and joins the first match's address lines
	 * with ", ". For example a latitude E6 of 39904200 becomes 39.9042, and a result whose max
	 * line index is 2 yields "line0, line1, line2". Returns "" for a null point, for no match, or
	 * for any failure, which is logged.
	 */
	public String getAddressbyGeoPoint(GeoPoint gp) {
		String strReturn = "";
		try {
			if(gp != null){
				// The default locale decides the language of the returned address lines; the
				// lookup asks for at most one result.
				Geocoder gc = new Geocoder(this, Locale.getDefault());
				double geoLatitude = gp.getLatitudeE6() / 1E6;
				double geoLongitude = gp.getLongitudeE6() / 1E6;
				List<Address> lstAddress = gc.getFromLocation(geoLatitude, geoLongitude, 1);
				StringBuilder sb = new StringBuilder();
				if (lstAddress.size() > 0) {
					Address adsLocation = lstAddress.get(0);
					// Looping up to the max index inclusive and skipping the separator on the last
					// line avoids a trailing comma.
					for (int i = 0; i < adsLocation.getMaxAddressLineIndex() + 1; i++) {
						if (i == adsLocation.getMaxAddressLineIndex()) {
							sb.append(adsLocation.getAddressLine(i));
						} else {
							sb.append(adsLocation.getAddressLine(i)).append(", ");
						}
					}
				}
				strReturn = sb.toString();
			}
		} catch (Exception e) {
			Log.e(TAG, "error<<<<<<<<<<<<" + e.getMessage());
			e.printStackTrace();
		}
		return strReturn;
	}
	
	/**
	 * Runs the blocking post and then, unless onDestroy has cleared loop, asks stopProgressHandler
	 * to close the dialog; the result dialogs are sent from inside accountHttpPost itself.
	 */
	private class HttpPostThread extends Thread{
		@Override
		public void run() {

			super.run();
			accountHttpPost();
			if (loop) {
				Message m = new Message();
				m.what = GUI_STOP_NOTIFIER;
				m.obj = this;
				stopProgressHandler.sendMessage(m);
			}
		}
	}
	
	/**
	 * Dismisses the progress dialog on the UI thread and interrupts the finished post thread,
	 * which is passed in obj.
	 */
	Handler stopProgressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GUI_STOP_NOTIFIER:
					progressDialog.dismiss();
					((Thread) msg.obj).interrupt();
					break;
			}
			super.handleMessage(msg);
		}		
	};
	
	/**
	 * Opens the sign-in screen and finishes this one, so it is removed from the back stack.
	 */
	Handler signinHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			intent.setClass(AccountActivity.this, SigninActivity.class);
			startActivity(intent);
			finish();
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Deletes every stored user before inserting the new one, so the local table holds only the
	 * account just registered; the third column is stored as null.
	 */
	private void writeDB(){
		Log.e(TAG, "writeDB <<<<<<<<<");
		UserAdapter db_user = new UserAdapter(this);
		db_user.open();
		db_user.deleteAll();
		db_user.create(strUsername, strPassword, null, strEmail);
		db_user.close();
	}

	/**
	 * Shown for a non-200 response or for any exception during the post; OK moves focus to the
	 * password field.
	 */
	Handler serverStatusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AlertDialog socketdialog = new AlertDialog.Builder(AccountActivity.this)
					.setTitle(R.string.account_dialog_fail)
					.setMessage(R.string.account_dialog_return_signin_failed)
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									edittextPassword.requestFocus();
								}
							}).show();
			socketdialog.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Turns the parsed server code into a dialog: 0 stores the account and reports success, while
	 * -1 to -5 and -99 each show their own failure message and refocus the field it concerns. Any
	 * other code shows nothing.
	 */
	Handler errorcodeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e(TAG, "errorCode ==== " + errorCode);
			switch (errorCode) {
			case 0:
				// The account is saved before the dialog appears, so it is stored even if the user
				// never taps OK.
				writeDB();
				AlertDialog accountDialog = new AlertDialog.Builder(AccountActivity.this)
						.setTitle(R.string.account_dialog_succeed)
						.setMessage(R.string.account_dialog_return_signin).setCancelable(false)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The static fields on SigninActivity carry the new credentials to
								// the sign-in screen before it is started.
								SigninActivity.strEmail = strEmail;
								SigninActivity.strPassword = strPassword;
								signinHandler.sendMessage(signinHandler.obtainMessage());
							}
						}).show();
				accountDialog.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
				break;
			case -1:
				AlertDialog signindialog1 = new AlertDialog.Builder(AccountActivity.this)
						.setTitle(R.string.button_info)
						.setMessage(R.string.account_dialog_email_isused).setCancelable(false)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								edittextEmail.requestFocus();
							}
						}).show();
				signindialog1.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
				break;
			case -2:
				AlertDialog accountDialog3 = new AlertDialog.Builder(AccountActivity.this)
						.setTitle(R.string.account_dialog_fail)
						.setMessage(R.string.signin_dialog_email_notnull).setCancelable(false)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								edittextEmail.requestFocus();
							}
						}).show();
				accountDialog3.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
				break;
			case -3:
				AlertDialog accountDialog4 = new AlertDialog.Builder(AccountActivity.this)
						.setTitle(R.string.account_dialog_fail)
						.setMessage(R.string.dialog_account_emailerror_message)
						.setCancelable(false)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										edittextEmail.requestFocus();
									}
								}).show();
				accountDialog4.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
				break;
			case -4:
				AlertDialog accountDialog5 = new AlertDialog.Builder(AccountActivity.this)
						.setTitle(R.string.account_dialog_fail)
						.setMessage(R.string.account_dialog_password_notnull).setCancelable(false)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								edittextPassword.requestFocus();
							}
						}).show();
				accountDialog5.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
				break;
			case -5:
				AlertDialog accountDialog6 = new AlertDialog.Builder(AccountActivity.this)
						.setTitle(R.string.account_dialog_fail)
						.setMessage(R.string.account_dialog_username_notnull).setCancelable(false)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								edittextName.requestFocus();
							}
						}).show();
				accountDialog6.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
				break;
			case -99:
				AlertDialog signindialog7 = new AlertDialog.Builder(AccountActivity.this)
						.setTitle(R.string.account_dialog_fail)
						.setMessage(R.string.account_dialog_return_signin_failed)
						.setCancelable(false)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								edittextEmail.requestFocus();
							}
						}).show();
				signindialog7.getButton(AlertDialog.BUTTON1).setTextSize(Init.buttonTextSize);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Reads the field once into a local, so the post thread's finally setting it to null cannot
	 * cause a null dereference between the check and the shutdown call.
	 */
	public void shutdownHttp() {
		Log.e(TAG, "shutdownHttp() <<<<<<<< ");
		HttpClient client = httpClient;
		if (client != null) {
			client.getConnectionManager().shutdown();
			httpClient = null;
		}
	}
	
	/**
	 * Builds the form from the cached field values and, when a fix exists, adds longitude and
	 * latitude in degrees (E6 value divided by 1E6, for example 116397400 becomes 116.3974).
	 */
	private void accountHttpPost() {
		Log.e(TAG, "username<<" + strUsername);
		Log.e(TAG, "email<<" + strEmail);
		Log.e(TAG, "password<<******");
		Log.e(TAG, "address<<" + strAddress);
		Log.e(TAG, "phonenum<<" + strPhonenum);
		Log.e(TAG, "sbBirthday<<" + sbBirthday);
		Log.e(TAG, "gender<<" + strGender);
		httpClient = new DefaultHttpClient();
		// The base from Init.initUrl is joined directly, with no slash added between it and the
		// service path.
		String url = Init.initUrl + "service/memberservice.do?action=reg";
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aliasname", strUsername));
		params.add(new BasicNameValuePair("email", strEmail));
		params.add(new BasicNameValuePair("password", strPassword));
		params.add(new BasicNameValuePair("mobileno", strPhonenum));
		params.add(new BasicNameValuePair("area", strAddress));
		if(MyTrack.currentGeoPoint != null){
			params.add(new BasicNameValuePair("longitude", String.valueOf(MyTrack.currentGeoPoint.getLongitudeE6() / 1E6)));
			params.add(new BasicNameValuePair("latitude", String.valueOf(MyTrack.currentGeoPoint.getLatitudeE6() / 1E6)));
		}
		Log.e(TAG, "params <<<<<<<<" + params.size());
		try {
			// UTF-8 form encoding keeps non-ASCII names and addresses intact.
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			// Blocks this thread until a response arrives or until shutdownHttp closes the
			// connections from the UI thread.
			HttpResponse httpResponse = httpClient.execute(httpPost);
			serverStatusCode = httpResponse.getStatusLine().getStatusCode();
			Log.e(TAG, "serverStatusCode <<<<" + serverStatusCode);
			// Only a 200 body is parsed; HandlerSign reads the XML and its error code is stored in
			// errorCode for errorcodeHandler to read.
			if (serverStatusCode == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				SAXParserFactory spf = SAXParserFactory.newInstance();
	            SAXParser sp = spf.newSAXParser();
	            XMLReader xr = sp.getXMLReader();
	            HandlerSign myExampleHandler = new HandlerSign();
	            xr.setContentHandler(myExampleHandler);
	            InputStream in = new ByteArrayInputStream(strResult.getBytes());
	            xr.parse(new InputSource(in));
	            ParsedDataSetSign parsedExampleDataSet = myExampleHandler.getParsedData();
	            errorCode = parsedExampleDataSet.getExtractedErrorcode();
	            in.close();
	            // A parsed value of 100 shows no result dialog; only the progress dialog closes
	            // afterward.
	            if (errorCode != 100) {
					errorcodeHandler.sendMessage(errorcodeHandler.obtainMessage());
				}
	            Log.e(TAG, "strResult<<<<<<<" + strResult);
	            Log.e(TAG, "parsedExampleDataSet <<<<<" + parsedExampleDataSet);
			} else {
				Log.e(TAG, "Error Response<<<<<<<" + httpResponse.getStatusLine().toString());
				// A Back press shuts the client down, which can surface here or as an exception
				// below; isKeyBack keeps each of those paths silent.
				if(isKeyBack == false){
					serverStatusHandler.sendMessage(serverStatusHandler.obtainMessage());
				}
			}
		} catch (ClientProtocolException e) {
			// Status 1 marks a transport failure, apart from any real HTTP status.
			serverStatusCode = 1;
			Log.e(TAG, "ClientProtocolException <<<< " + String.valueOf(e.getMessage()));
			if(isKeyBack == false){
				serverStatusHandler.sendMessage(serverStatusHandler.obtainMessage());
			}
			e.printStackTrace();
		} catch (IOException e) {
			serverStatusCode = 1;
			Log.e(TAG, "IOException <<<< " + String.valueOf(e.getMessage()));
			if(isKeyBack == false){
				serverStatusHandler.sendMessage(serverStatusHandler.obtainMessage());
			}
			e.printStackTrace();
		} catch (Exception e) {
			serverStatusCode = 1;
			Log.e(TAG, "Exception <<<< " + String.valueOf(e.getMessage()));
			if(isKeyBack == false){
				serverStatusHandler.sendMessage(serverStatusHandler.obtainMessage());
			}
			e.printStackTrace();
		} finally {
			// Releases the connection on every path; shutdownHttp does the same from the UI
			// thread, and whichever runs second may find the field already null and skip.
			HttpClient client = httpClient;
			if (client != null) {
				client.getConnectionManager().shutdown();
				httpClient = null;
			}
		}
	}
	
	private boolean isEmailFormat(String email) {
		java.util.regex.Pattern pattent = java.util.regex.Pattern
				.compile("\\w+@(\\w+.)+[a-z]{2,3}");
		java.util.regex.Matcher matcher = pattent.matcher(email);
		if (matcher.matches()) {
			Log.e(TAG, "email is true!");
		} else {
			Log.e(TAG, "email is false");
		}
		return true;
	}
	
	/**
	 * The password is not trimmed, so its spaces reach the click check that rejects them. The
	 * button is enabled once name, email and password are all non-empty, and nothing here disables
	 * it again.
	 */
	private TextWatcher watcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			strUsername = edittextName.getText().toString().trim();
			strEmail = edittextEmail.getText().toString().trim();
			strPassword = edittextPassword.getText().toString();
			strAddress = edittextAddress.getText().toString().trim();
			strPhonenum = edittextPhonenum.getText().toString().trim();
			if (!strUsername.equals("") && !strEmail.equals("")
					&& !strPassword.equals(""))
				butAccount.setEnabled(true);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
	
	/**
	 * Returns false only when there is no active network or it reports itself unavailable; the
	 * network type is only logged.
	 */
	private boolean getWifiGprsSetting() {
		boolean returnState = true;
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				Log.e(TAG, "Network type is GPRS");
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				Log.e(TAG, "Network type is Wifi");
			} else {
				Log.e(TAG, "Network can connect");
			}
		} else {
			Log.e(TAG, "Network can not connect");
			returnState = false;
		}
		return returnState;
	}
	
	private void stopGPSService() {
		stopService(new Intent(this, MyTrack.class));
	}
	
	private void startGPSService() {
		Log.e(TAG, "startGPSService <<<<< ");
		Intent it = new Intent();
		it.setClass(this, MyTrack.class);
		startService(it);
	}
	
	/**
	 * Returns false when the GPS provider is off, after constructing GpsSettingActivity with this
	 * activity.
	 */
	private boolean getGpsSetting() {
		boolean startGPS = true;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		if (!gps) {
			new GpsSettingActivity(this);
			startGPS = false;
		}
		return startGPS;
	}
	
	/**
	 * Back opens SigninActivity and finishes this screen; the key is then still passed on to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e(TAG, "key back<<<<");
			Intent intent = new Intent();
			intent.setClass(AccountActivity.this, SigninActivity.class);
			startActivity(intent);
			finish();
			}
		return super.onKeyDown(keyCode, event);
	}
}
