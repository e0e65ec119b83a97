/*
 * Shows a sign-in screen that prefills email and password from the local user table, checks the
 * input, and posts the credentials to a login service together with the device's location and its
 * reverse-geocoded address. onCreate reads the stored row and, when a network is up, starts
 * GetAddressThread, which waits for MyTrack.currentGeoPoint and turns it into the address field.
 * The sign-in button runs UserSigninThread, which calls signinHttpPost off the UI thread. On
 * success signinHttpPost saves the user and opens IxneRenActivity; other error codes go to
 * errorcodeHandler so their dialogs appear on the UI thread. The static fields carry account and
 * session state to other screens, and the MyTrack service runs between onResume and onPause.
 */
package com.ixneren.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.ixneren.R;
import com.ixneren.adapter.UserAdapter;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SigninActivity extends Activity {
	private static String TAG = "SigninActivity";

	/**
	 * Static, so other activities can read the credentials after this one finishes; readDB and the
	 * text watcher overwrite them.
	 */
	public static String strEmail = null;
	public static String strPassword = null;
	public static String strPhone = null;
	public static String strUsername = null;
	/**
	 * Starts as the nameless user name from Init. A successful username sign-in replaces it with
	 * the server's username, and the failure paths replace it with the stored DBUserName when one
	 * exists.
	 */
	public static String author = Init.nameless_username;
	/**
	 * Set only from a parsed success reply; null means no session has been obtained yet.
	 */
	public static String sessionid = null;
	public static boolean isSigninThread = false;

	private EditText edittextEmail = null;
	private EditText edittextPassword = null;
	private Button butAccount = null;
	private Button butSignin = null;
	private UserAdapter db_user;
	private Cursor userCursor;
	private String DBUserName = null;
	private ProgressDialog progressDialog = null;

	/**
	 * 100 is the value reset before each attempt. signinHttpPost only posts to errorcodeHandler
	 * when the parsed code is neither 0 nor 100, so an unchanged value shows no dialog.
	 */
	private int errorCode = 100;
	private int serverStatusCode = 0;

	/**
	 * Loop flag for GetAddressThread. It is cleared by the sign-in click, by onPause and
	 * onDestroy, or after the first address lookup, and clearing it ends that thread.
	 */
	private boolean run = true;

	/**
	 * Written by GetAddressThread on a background thread and read when the POST is built. It stays
	 * null until a geocode has run, and it is handed to AccountActivity as "add".
	 */
	private String address = null;
	/**
	 * Set when Back is pressed on the progress dialog, so the failure paths in signinHttpPost
	 * don't open the main screen after the user has cancelled.
	 */
	private boolean isKeyBack = false;

	private String signinState = null;

	/**
	 * Kept as a field so shutdownHttp can close the request in flight from the UI thread; both
	 * shutdownHttp and the finally block in signinHttpPost null it after shutdown.
	 */
	private HttpClient httpClient = null;

	private int getAddressWaitTime = 0;

	private boolean isGetGeoPoint = false;
	private boolean isGetAddress = false;
	/**
	 * One Intent is reused for every startActivity and startService call here, and each caller
	 * retargets it with setClass first.
	 */
	private Intent intent = new Intent();

	/**
	 * Value of Message.what that makes progressHandler dismiss the progress dialog.
	 */
	protected static final int GUI_STOP_NOTIFIER = 0x108;
	protected static final int GUI_THREADING_NOTIFIER = 0x109;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These statics outlive the activity, so values left by an earlier instance are reset
		// here.
		isSigninThread = false;
		getAddressWaitTime = 0;
		setContentView(R.layout.signin);
		// readDB runs before the fields are filled, so the last stored email and password appear
		// in the edit texts.
		readDB();
		// The address lookup only starts when a network is available; otherwise address stays null
		// in the POST.
		if (getWifiGprsSetting()) {
			Thread getAddressThread = new GetAddressThread();
			getAddressThread.start();
		}
		Log.e(TAG, "bundle email ,<<<<<" + strEmail);

		edittextEmail = (EditText) findViewById(R.id.signinEditTextEmail);
		if (strEmail != null) {
			edittextEmail.setText(strEmail);
		}
		edittextEmail.addTextChangedListener(watcher);
		edittextPassword = (EditText) findViewById(R.id.signinEditTextPassword);
		if (strPassword != null) {
			edittextPassword.setText(strPassword);
		}
		edittextPassword.addTextChangedListener(watcher);

		butSignin = (Button) findViewById(R.id.signinButtonSingin);
		butAccount = (Button) findViewById(R.id.signinButtonLogin);
		// This step is needed because the watcher is added after the prefill and so never ran for
		// it. Without stored credentials the button keeps its layout state until the user types.
		if (strEmail != null && strPassword != null) {
			butSignin.setEnabled(true);
		}
		butSignin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The email is trimmed but the password is not, so spaces inside the password
				// reach the check below.
				strEmail = edittextEmail.getText().toString().trim();
				strPassword = edittextPassword.getText().toString();
				signinState = "username";
				// Ends GetAddressThread's polling once sign-in starts.
				run = false;
				// Reset for each attempt so a code left by an earlier attempt can't trigger a
				// dialog.
				errorCode = 100;
				serverStatusCode = 0;
				isKeyBack = false;
				Log.e(TAG, "singin address <<<<<<<<<<<<<" + address);
				Log.e(TAG, "signin getPoint <<<<<<<<<<<<<"
						+ MyTrack.currentGeoPoint);
				if (getWifiGprsSetting()) {

					// The checks run in order: email format, then any space in the password, then
					// a length of at least six. Each failure shows a non-cancelable dialog and
					// focuses the field. For example "abc 12" fails on the space before its length
					// is looked at.
					if (!isEmailFormat(strEmail)) {
						AlertDialog signinDialog = new AlertDialog.Builder(
								SigninActivity.this)
								.setTitle(R.string.dialog_account_inputerror_title)
								.setMessage(
										R.string.dialog_account_emailerror_message)
								.setCancelable(false)
								.setPositiveButton(R.string.button_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialoginterface,
													int i) {
												edittextEmail.requestFocus();
											}

										}).show();
						signinDialog.getButton(DialogInterface.BUTTON_POSITIVE)
								.setTextSize(Init.buttonTextSize);
					} else if (strPassword.indexOf(" ") != -1) {
						AlertDialog signinDialog = new AlertDialog.Builder(
								SigninActivity.this)
								.setTitle(R.string.dialog_account_inputerror_title)
								.setMessage(
										R.string.dialog_account_password_error)
								.setCancelable(false)
								.setPositiveButton(R.string.button_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialoginterface,
													int i) {
												edittextPassword
														.requestFocus();
											}

										}).show();
						signinDialog.getButton(DialogInterface.BUTTON_POSITIVE)
								.setTextSize(Init.buttonTextSize);
					} else if (strPassword.length() < 6) {
						AlertDialog signinDialog = new AlertDialog.Builder(
								SigninActivity.this)
								.setTitle(R.string.dialog_account_inputerror_title)
								.setMessage(
										R.string.dialog_account_password_length)
								.setCancelable(false)
								.setPositiveButton(R.string.button_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialoginterface,
													int i) {
												edittextPassword
														.requestFocus();
											}

										}).show();
						signinDialog.getButton(DialogInterface.BUTTON_POSITIVE)
								.setTextSize(Init.buttonTextSize);
					} else {
						progressDialog = ProgressDialog
								.show(SigninActivity.this,
										null,
										getString(R.string.dialog_str_account));
						// Cancelable so that Back closes it; the key listener below also shuts
						// down the HTTP request, so the blocked call in UserSigninThread ends
						// instead of running on.
						progressDialog.setCancelable(true);
						progressDialog
								.setOnKeyListener(new DialogInterface.OnKeyListener() {

									@Override
									public boolean onKey(DialogInterface arg0,
											int keyCode, KeyEvent event) {
										Log.e(TAG, "dialog back <<<<<< ");
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											Log.e(TAG,
													"progressDialog.setCancelable <<<<<<<<<<<<<<,");
											isKeyBack = true;
											shutdownHttp();
										}
										// Returning false leaves the key to the dialog's default
										// handling, so the dialog still closes.
										return false;
									}
								});

						Thread userSigninThread = new UserSigninThread();
						userSigninThread.start();
					}
				} else {
					// Without an active network no sign-in is attempted; WifiGPRSSettingActivity
					// is constructed with the "signin" tag instead.
					new WifiGPRSSettingActivity(SigninActivity.this, "signin");
				}

			}
		});
		butAccount.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent.setClass(SigninActivity.this, AccountActivity.class);
				Bundle bundle = new Bundle();
				// Passes the geocoded address, which may still be null, to AccountActivity before
				// this screen finishes.
				bundle.putString("add", address);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Read Database
	 */
	private void readDB() {
		Log.e(TAG, "readDB <<<<<< ");
		db_user = new UserAdapter(this);
		db_user.open();
		userCursor = db_user.getAll();
		// Loops over every row but keeps only the last one's values, reading column 1 as name, 2
		// as password, 3 as phone and 4 as email. With an empty table the statics keep their
		// previous values.
		while (userCursor.moveToNext()) {
			DBUserName = userCursor.getString(1);
			strEmail = userCursor.getString(4);
			strPassword = userCursor.getString(2);
			strPhone = userCursor.getString(3);
		}
		userCursor.close();
		db_user.close();
		db_user = null;
	}

	/**
	 * write DB user
	 */
	private void writeDB() {
		Log.e(TAG, "writeDB <<<<<<<<<");
		db_user = new UserAdapter(this);
		db_user.open();
		// deleteAll before create keeps the table at one row, which is the row readDB picks up on
		// the next launch; the phone is stored as null.
		db_user.deleteAll();
		db_user.create(strUsername, strPassword, null, strEmail);
		db_user.close();
		db_user = null;
	}

	/* 根据地图上点的坐标，获得该点的地址信息 */
	public String getAddressbyGeoPoint(GeoPoint gp) {
		Log.e(TAG, "getAddressGeoPoint <<<<<< ");
		String strReturn = "";
		try {
			if (gp != null) {
				Geocoder gc = new Geocoder(this, Locale.getDefault());
				// GeoPoint holds microdegrees, so dividing by 1,000,000 gives degrees; for example
				// 39904200 becomes 39.9042.
				double geoLatitude = (double) gp.getLatitudeE6() / 1000000;
				double geoLongitude = (double) gp.getLongitudeE6() / 1000000;
				List<Address> lstAddress = gc.getFromLocation(geoLatitude,
						geoLongitude, 1);
				StringBuilder sb = new StringBuilder();
				if (lstAddress.size() > 0) {
					Address adsLocation = lstAddress.get(0);
					for (int i = 0; i < adsLocation.getMaxAddressLineIndex() + 1; i++) {
						if (i == adsLocation.getMaxAddressLineIndex()) {
							sb.append(adsLocation.getAddressLine(i));
						} else {
							sb.append(adsLocation.getAddressLine(i)).append(
									", ");
						}
					}
				}
				strReturn = sb.toString();
			}
		} catch (Exception e1) {
			Log.e(TAG, "getAddressbyGeoPoint error<<<<<<<<<<<<"
					+ e1.getMessage());
			e1.printStackTrace();
		}
		return strReturn;
	}

	/**
	 * signin HttpPost
	 */
	public void signinHttpPost(String state) {
		Log.e(TAG, "signinHttpPost <<<<<< ");
		Log.e(TAG, "email<<" + strEmail);
		// state picks the credentials: "username" sends the typed ones and "nameless" the fixed
		// ones from Init. Any other value sends no credentials at all.
		String url = Init.initUrl + "service/memberservice.do?action=login";
		HttpPost httpPost = new HttpPost(url);
		// A new client is made for each call and stored in the field so shutdownHttp can reach it.
		httpClient = new DefaultHttpClient();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (state.equals("username")) {
			params.add(new BasicNameValuePair("email", strEmail));
			params.add(new BasicNameValuePair("password", strPassword));
		} else if (state.equals("nameless")) {
			params.add(new BasicNameValuePair("email", Init.nameless_email));
			params.add(new BasicNameValuePair("password", Init.nameless_pass));
		}
		// address may be null if no geocode has finished yet.
		params.add(new BasicNameValuePair("address", address));
		// Coordinates are added only when MyTrack has a location, converted from microdegrees to
		// degrees as in getAddressbyGeoPoint.
		if (MyTrack.currentGeoPoint != null) {
			params.add(new BasicNameValuePair("longitude", String
					.valueOf((double) MyTrack.currentGeoPoint.getLongitudeE6() / 1000000)));
			params.add(new BasicNameValuePair("latitude", String
					.valueOf((double) MyTrack.currentGeoPoint.getLatitudeE6() / 1000000)));
		}
		
		Log.e(TAG, "address<<<<<<<" + address);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			serverStatusCode = httpResponse.getStatusLine().getStatusCode();
			// Only a 200 reply is parsed; any other status goes to the else branch.
			if (serverStatusCode == 200) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				try {
					// Turns off external entity resolution where the parser supports it; a parser
					// that rejects these features keeps its defaults.
					xr.setFeature(
							"http://xml.org/sax/features/external-general-entities",
							false);
					xr.setFeature(
							"http://xml.org/sax/features/external-parameter-entities",
							false);
				} catch (SAXException e) {
					// parser does not support these features; keep its defaults
				}
				HandlerSign myExampleHandler = new HandlerSign();
				xr.setContentHandler(myExampleHandler);
				InputStream in = new ByteArrayInputStream(strResult.getBytes());
				xr.parse(new InputSource(in));
				ParsedDataSetSign parsedExampleDataSet = myExampleHandler
						.getParsedData();
				errorCode = parsedExampleDataSet.getExtractedErrorcode();
				Log.e(TAG, "signinHttpPost  errorCode ====  " + errorCode);
				// 0 is the success code: the session id and username are stored.
				if (errorCode == 0) {
					// login success
					sessionid = null;
					sessionid = parsedExampleDataSet.getExtractedSessionid();
					strUsername = parsedExampleDataSet.getExtractedUsername();
					if (state.equals("username")) {
						author = strUsername;
						Log.e(TAG, "signin success <<<<<<<<<<<");
						if (signinState.equals("username")) {
							// Saves the credentials that just worked so readDB prefills them next
							// time.
							writeDB();
						}
						intent.setClass(SigninActivity.this,
								IxneRenActivity.class);
						startActivity(intent);
						finish();
					} else if (state.equals("nameless")) {
						// In the nameless flow, author falls back to the stored name when there is
						// one.
						if (DBUserName != null) {
							author = DBUserName;
						}

					}
				} else if (errorCode != 100) {
					// The message carries no data; the handler reads errorCode itself on the UI
					// thread.
					errorcodeHandler
							.sendMessage(errorcodeHandler.obtainMessage());

				}
				in.close();
				Log.e(TAG, "parsedExampleDataSet <<<<<" + parsedExampleDataSet);
				Log.e(TAG, "parsedExampleDataSet.getExtractedInt() <<<<<"
						+ parsedExampleDataSet.getExtractedErrorcode());

				Log.e(TAG, "username ============= "
						+ parsedExampleDataSet.getExtractedUsername());
				Log.e(TAG, "strUsername ===== " + strUsername);

			} else {
				Log.e(TAG, "Error Response<<<<<<<"
						+ httpResponse.getStatusLine().toString());
				Log.e(TAG, "Error getStatusCode<<<<<<<"
						+ httpResponse.getStatusLine().getStatusCode());
				// A non-200 status on an uncancelled username sign-in still opens the main screen,
				// without a session.
				if (signinState == "username") {
					if (!isKeyBack) {
						intent.setClass(SigninActivity.this,
								IxneRenActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}
		} catch (ClientProtocolException e) {
			// Network failures follow the same rule: author falls back to the stored name, and the
			// main screen opens unless Back cancelled. A shutdown from shutdownHttp ends up here
			// with isKeyBack set, so the user stays on this screen.
			if (DBUserName != null) {
				author = DBUserName;
			}
			if (signinState == "username") {
				if (!isKeyBack) {
					intent.setClass(SigninActivity.this,
							IxneRenActivity.class);
					startActivity(intent);
					finish();
				}
			}
			Log.e(TAG, "ClientProtocolException <<<< "
					+ String.valueOf(e.getMessage()));
		} catch (IOException e) {
			if (DBUserName != null) {
				author = DBUserName;
			}
			if (signinState == "username") {
				if (!isKeyBack) {
					intent.setClass(SigninActivity.this,
							IxneRenActivity.class);
					startActivity(intent);
					finish();
				}
			}
			Log.e(TAG, "IOException <<<< " + String.valueOf(e.getMessage()));
		} catch (Exception e) {
			// Other failures, such as parse errors, only set author and log; the screen stays, and
			// UserSigninThread then dismisses the dialog.
			if (DBUserName != null) {
				author = DBUserName;
			}
			if (signinState == "username") {
			}
			Log.e(TAG, "Exception <<<< " + String.valueOf(e.getMessage()));
		} finally {
			// Always shuts down the connection manager. Copying to a local first means a
			// concurrent shutdownHttp nulling the field can't cause a null call.
			HttpClient client = httpClient;
			if (client != null) {
				client.getConnectionManager().shutdown();
				httpClient = null;
			}
		}
	}

	/**
	 * shutdown httpClient thread
	 */
	public void shutdownHttp() {
		Log.e(TAG, "shutdownHttp() <<<<<<<< ");
		Log.e(TAG, "httpClient ==== " + httpClient);
		// Uses the same local copy as signinHttpPost's finally block; calling it when no request
		// is running does nothing.
		HttpClient client = httpClient;
		if (client != null) {
			client.getConnectionManager().shutdown();
			httpClient = null;
		}
	}

	/**
	 * start GPS Location
	 */
	private void startGPSService() {
		Log.e(TAG, "startGPSService <<<<< ");
		// Reuses the shared intent; every later startActivity here sets its own class first.
		intent.setClass(this, MyTrack.class);
		startService(intent);
	}

	/**
	 * stop the MyTrack service
	 */
	private void stopGPSService() {
		Intent serviceIntent = new Intent(this, MyTrack.class);
		stopService(serviceIntent);
	}

	/*
	 * @see android.app.Activity#onResume() OnResume
	 */

	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		// Location tracking runs only while the screen is in the foreground; onPause stops it.
		startGPSService();
	}

	/**
	 * Activity is paused: set run = false and stop the GPS service
	 */
	protected void onPause() {
		super.onPause();
		// Also ends GetAddressThread, so if the screen is left before a location arrives, no
		// address is looked up.
		run = false;
		stopGPSService();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		Log.e(TAG, "onDestory <<<<< ");
		run = false;
		Log.e(TAG, "progressDialog ===== " + progressDialog);
		super.onDestroy();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e(TAG, "leycode <<<<" + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e(TAG, "key back<<<<");
			// Stops tracking on Back only when no sign-in dialog was ever shown in this instance,
			// because progressDialog stays non-null after dismiss.
			if (progressDialog == null) {
				stopGPSService();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * edittext change listener
	 */
	private TextWatcher watcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// Re-reads both fields on every edit so the statics mirror what is typed. The button
			// is enabled only when the trimmed email and the password are both non-empty; an email
			// of three spaces trims to "" and disables it.
			strEmail = edittextEmail.getText().toString().trim();
			strPassword = edittextPassword.getText().toString();
			if (strEmail.equals("") || strPassword.equals("")) {
				butSignin.setEnabled(false);
			} else {
				butSignin.setEnabled(true);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.e(TAG, "beforeTextChanged<<<<<<");
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.e(TAG, "onTextChanged<<<<<<<<");
		}
	};

	/**
	 * GetAddress thread
	 */
	private class GetAddressThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Polls every 200 ms while run is true. The first time MyTrack has a point it geocodes
			// once, and the finally block clears run, so the thread ends after one lookup even if
			// that lookup fails.
			while (run) {
				Log.e(TAG, "GetAddressThread run <<<<<<< ");
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (MyTrack.currentGeoPoint != null) {
					try {
						Log.e(TAG, "getLatitudeE6 ===== "
								+ MyTrack.currentGeoPoint.getLatitudeE6());
						Log.e(TAG, "getLongitudeE6 ===== "
								+ MyTrack.currentGeoPoint.getLongitudeE6());
						address = getAddressbyGeoPoint(MyTrack.currentGeoPoint);
						Log.e(TAG, "signin thread address <<<<<<<<" + address);
					} catch (Exception e1) {
						e1.printStackTrace();
					} finally {
						run = false;
					}
				}
			}
		}
	}

	/**
	 * UserSignin thread
	 */
	private class UserSigninThread extends Thread {
		@Override
		public void run() {
			Log.e(TAG, "UserSigninThread run <<<<<<");
			super.run();
			// Gives the location service one second to produce a point when there is none, then
			// posts anyway, with or without coordinates.
			if (MyTrack.currentGeoPoint == null) {
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
				}
			}
			Log.e(TAG, "UserSigninThread  MyTrack.currentGeoPoint ===== "
					+ MyTrack.currentGeoPoint);

			signinHttpPost(signinState);
			// Whatever signinHttpPost did, the dialog is dismissed through the UI-thread handler;
			// the thread passes itself so the handler can interrupt it.
			Message m = new Message();
			m.what = GUI_STOP_NOTIFIER;
			m.obj = this;
			progressHandler.sendMessage(m);
		}
	}

	/**
	 * NamelessSignin thread
	 */
	private class NamelessSigninThread extends Thread {
		@Override
		public void run() {
			Log.e(TAG, "NamelessSigninThread  start <<<<<<");
			super.run();
			// Retries the POST once a second until a session id is set. isGetGeoPoint and
			// isGetAddress record whether location and address were present before the attempt.
			while (sessionid == null) {
				Log.e(TAG, "while session is null <<<<<<<<<<< ");
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
				}
				Log.e(TAG, "MyTrack.currentGeoPoint ===== "
						+ MyTrack.currentGeoPoint);
				if (MyTrack.currentGeoPoint != null) {
					isGetGeoPoint = true;
				}
				Log.e(TAG, "address ===== " + address);
				if (address != null) {
					isGetAddress = true;
				}
				signinHttpPost(signinState);

				if (sessionid != null) {
					// If the session was obtained without location or address, a second phase
					// waits for them.
					if (!isGetGeoPoint || !isGetAddress) {
						isSigninThread = true;
					}
				}
			}
			while (isSigninThread) {
				Log.e(TAG, "while GPS is null <<<<<<<<<<< ");
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
				}
				// Each pass takes about one second, so the check below first passes on the 28th
				// pass. It retries once with whichever piece was missing, then stops.
				getAddressWaitTime++;
				if (getAddressWaitTime > 27) {
					if (!isGetGeoPoint) {
						if (MyTrack.currentGeoPoint != null) {
							Log.e(TAG,
									"while MyTrack.currentGeoPoint ===== "
											+ MyTrack.currentGeoPoint);
							signinHttpPost(signinState);
						}
					} else if (!isGetAddress) {
						if (address != null) {
							Log.e(TAG, "while address ===== " + address);
							signinHttpPost(signinState);
						}
					}
					isSigninThread = false;
					Log.e(TAG, "while is end <<<<<<<");

				}
			}
		}
	}

	/**
	 * Verification of E - mail format (only logs the result, always returns
	 * true)
	 */
	private boolean isEmailFormat(String email) {

		Pattern pattent = Pattern.compile("\\w+@(\\w+.)+[a-z]{2,3}");
		Matcher matcher = pattent.matcher(email);

		if (matcher.matches()) {
			Log.e(TAG, "email is true!");
		} else {
			Log.e(TAG, "email is false");
		}
		return true;
	}

	private boolean getWifiGprsSetting() {
		Log.e(TAG, "getWifiGprsSetting <<<<<<<<<<<<");
		boolean flag = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// Any available active network counts, whatever its type; the branches differ only in
		// their log line.
		if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {

			if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				Log.e(TAG, "Network type is GPRS");
				flag = true;
			} else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				Log.e(TAG, "Network type is Wifi");
				flag = true;
			} else {
				Log.e(TAG, "Network can connect");
				flag = true;
			}
		} else {
			flag = false;// network can not use
			Log.e(TAG, "Network can not connect");
		}
		return flag;
	}

	private boolean getGpsSetting() {
		Log.e(TAG, "getGprsSetting <<<<<<<<<<<<<");
		boolean GPSFlag = false;
		LocationManager locManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		GPSFlag = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// When GPS is off, GpsSettingActivity is constructed and false is returned.
		if (!GPSFlag) {
			new GpsSettingActivity(this);
		} else {
			GPSFlag = true;// GPS can use
		}
		return GPSFlag;
	}

	Handler progressHandler = new Handler() {

		public void handleMessage(Message msg) {
			Log.e(TAG, "progressHandler   <<<<< ");
			switch (msg.what) {
			case GUI_STOP_NOTIFIER:
				// Dismisses the dialog created by the sign-in click; only UserSigninThread posts
				// this message.
				progressDialog.dismiss();
				((Thread) msg.obj).interrupt();
				break;
			}
			super.handleMessage(msg);
		}
	};
	Handler serverStatusErrorHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.e(TAG, "serverStatusHandler <<<<<< ");
			// Non-cancelable server error dialog; OK stops the MyTrack service.
			AlertDialog serverStatusErrorDialog = new AlertDialog.Builder(
					SigninActivity.this)
					.setTitle(R.string.signin_dialog_error)
					.setMessage(R.string.signin_dialog_server_error)
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int i) {
									stopGPSService();
								}

							}).show();
			serverStatusErrorDialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setTextSize(Init.buttonTextSize);
			super.handleMessage(msg);
		}

	};

	Handler errorcodeHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.e(TAG, "errorcodeHandler errorCode  =====  " + errorCode);
			// Switches on the field, not the message. -1 shows the wrong-password dialog, and only
			// for username sign-ins. -2 shows the email dialog. -99 shows the server error dialog,
			// whose OK stops tracking. Other codes show nothing.
			switch (errorCode) {
			case -1:
				if (signinState.equals("username")) {
					AlertDialog loginErrorDialog = new AlertDialog.Builder(
							SigninActivity.this)
							.setTitle(R.string.signin_dialog_error)
							.setMessage(R.string.signin_dialog_check_userpass)
							.setCancelable(false)
							.setPositiveButton(R.string.button_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialoginterface,
												int i) {
											edittextPassword.requestFocus();

										}

									}).show();
					loginErrorDialog
							.getButton(DialogInterface.BUTTON_POSITIVE)
							.setTextSize(Init.buttonTextSize);
				}
				break;

			case -2:
				AlertDialog loginDialog = new AlertDialog.Builder(
						SigninActivity.this)
						.setTitle(R.string.signin_dialog_error)
						.setMessage(R.string.signin_dialog_email_notnull)
						.setCancelable(false)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialoginterface,
											int i) {
										edittextEmail.requestFocus();

									}

								}).show();
				loginDialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setTextSize(Init.buttonTextSize);
				break;
			case -99:
				AlertDialog dbServerErrorDialog = new AlertDialog.Builder(
						SigninActivity.this)
						.setTitle(R.string.signin_dialog_error)
						.setMessage(R.string.signin_dialog_server_error)
						.setCancelable(false)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialoginterface,
											int i) {
										stopGPSService();
									}

								}).show();
				dbServerErrorDialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setTextSize(Init.buttonTextSize);
				break;
			}

			super.handleMessage(msg);
		}

	};

}
