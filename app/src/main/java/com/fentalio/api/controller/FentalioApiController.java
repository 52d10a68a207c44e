/*
 * Builds request URLs for a remote JSON API and turns its responses into API messages and object
 * lists, with concrete subclasses supplying the call-specific path. All settings are static and
 * shared by every controller: the application context, the short app version, the language, the
 * label and the internal base URL. init (or startInit, which runs it off the main thread) picks
 * the label and base URL from the package name and then lets the server override them, so it
 * should finish before controllers are built. Each instance then caches its full base URL in
 * updateContext and reports one outcome per registered listener through onCallFinish or
 * onCallException.
 */
package com.fentalio.api.controller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.User;
import com.fentalio.api.FentalioConnectionFailedException;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.FentalioParseException;
import com.fentalio.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FentalioApiController {
	
	private static final String LOG_TAG = FentalioApiController.class.getName();
	
	// labels
	public static final int LABEL_FENTALIO			= 1;
	public static final int LABEL_A1 				= 2;
	public static final int LABEL_BOB				= 3;
	public static final int LABEL_MTEL			= 4;
	public static final int LABEL_3					= 5;

	public static final int LABEL_TMOBILE_US = 26;

	// API
	private static final String BASE_URL_FENTALIO	= "https://api-main.example/";
	private static final String BASE_URL_A1 		= "https://api-a.example/";
	private static final String BASE_URL_BOB 		= "https://api-b.example/";
	private static final String BASE_URL_MTEL 	= "https://api-c.example/";

	/**
	 * Mutable and shared: init replaces it first from the package name and then with the server's
	 * "baseUrl" value, and constructBaseUrl reads it each time it runs.
	 */
	private static String baseUrlIntern  = "https://api-us.example/";

	/**
	 * Sent as the "label" query parameter on every request; init may change it, so instances built
	 * earlier keep the old value inside their cached baseUrl.
	 */
	protected static int label  = LABEL_FENTALIO;
	
	// params/result attribute names
	private static final String RESPONSE_CODE 	= "code";
	private static final String RESPONSE_MESSAGE	= "message";
	
	protected static final String PLATFORM 	= "android";
	private static final String ENCODING			= "UTF-8";

	protected static String version 					= null;
	protected static String language				= null;

	protected static Context context  = null;
		
	private static AsyncTask<Void, Void, FentalioApiMessage> initTask	= null;
	private ApiCallFinishListener apiListener				= null;		
	
	protected String baseUrl	= null;
	
	public FentalioApiController(Context aContext) {
		super();
		// Running updateContext here calls the subclass's appendCallUrl before the subclass's own
		// field initializers have run, so that override must not depend on instance fields.
		this.updateContext(aContext.getApplicationContext());
	}

	public static int getLabel() {
		return label;
	}
		
	// utility
	protected static StringBuilder appendEncoded(StringBuilder url, String unencoded) {
		// A null value adds nothing, not even an empty string, so the parameter name written
		// before it is left with no value.
		if (unencoded == null)
			return url;
		try {
			url.append(URLEncoder.encode(unencoded, ENCODING));
		} catch (UnsupportedEncodingException e) {
			// If the encoding is rejected, the raw text is appended instead, so the URL may then
			// hold characters that were not escaped.
			Log.d(LOG_TAG, "got UnsupportedEncodingException on encoding username/password\n" + e);
			url.append(unencoded);
		}
		return url;
	}
	
	protected static StringBuilder appendLocation(StringBuilder urlBuilder, Location location) {
		if (location != null) {
			urlBuilder.append("&my_latitude=").append(location.getLatitude());
			urlBuilder.append("&my_longitude=").append(location.getLongitude());
			if (location.hasAccuracy())
				urlBuilder.append("&locationaccuracy=").append(location.getAccuracy());
		} else {
			// The server is told explicitly that no position is available rather than just leaving
			// the coordinates out.
			urlBuilder.append("&noLocation=" + "TRUE");
		}
		return urlBuilder;
	}
	
	protected static StringBuilder appendUser(StringBuilder urlBuilder, User user) {
		// Only one identity is sent, in this order: a userId of 0 or more, else a non-empty
		// username, else a phone prefix of 0 or more together with a number.
		if (user != null) {
			if (user.getUserId() > -1) {
				urlBuilder.append("&userId=").append(user.getUserId());
			} else if (user.getUsername() != null && user.getUsername().length() > 0) {
				urlBuilder.append("&username=");
				urlBuilder = appendEncoded(urlBuilder, user.getUsername());
			} else if (user.getPhonePrefix() > -1 && user.getPhoneNr() != null) {
				urlBuilder.append("&prefixId=").append(user.getPhonePrefix());
				urlBuilder.append("&phoneNr=");
				urlBuilder = appendEncoded(urlBuilder, user.getPhoneNr());
			} else {
				// With no usable identity the password is also left out, so the URL carries no
				// credentials at all.
				return urlBuilder;
			}
			
			// A stored hash goes under "password"; without one the plain password goes under
			// "passwort".
			if (user.hasPasswordHash()) {
				urlBuilder.append("&password=");
				urlBuilder = appendEncoded(urlBuilder, user.getPasswordHash());
			} else {
				urlBuilder.append("&passwort=");
				urlBuilder = appendEncoded(urlBuilder, user.getPassword());
			}
		}
		return urlBuilder;
	}
	
	public static StringBuilder appendUser(StringBuilder urlBuilder) {
		// Uses the static context, so init, startInit or a controller constructor must have set it
		// first.
		UserController userController = UserController.getInstance(context);
		if (userController != null && userController.isLoggedIn())
			return FentalioApiController.appendUser(urlBuilder, userController.getUser());
		else
			return urlBuilder;
	}

	protected static String encode(String unencoded) throws FentalioException {
		try {
			return URLEncoder.encode(unencoded, ENCODING);
		} catch (UnsupportedEncodingException e) {
			String message = "Got UnsupportedEncodingException on encoding " + unencoded;
			Log.d(LOG_TAG, message);
			throw new FentalioParseException(message, e);
		}
	}
	
	protected abstract StringBuilder appendCallUrl(StringBuilder urlBuilder);
	
	protected StringBuilder constructBaseUrl() {
		// The URL is base URL, then the subclass path, then a query that starts with "?version=",
		// so appendCallUrl must add path segments only and no query of its own.
		StringBuilder urlBuilder = new StringBuilder(baseUrlIntern);
		urlBuilder = this.appendCallUrl(urlBuilder);
		// version, platform, output type, language, label
		urlBuilder.append("?version=").append(version).append("&platform=");
		urlBuilder.append(PLATFORM).append("&output_type=").append("JSON").append("&language=");
		urlBuilder.append(language).append("&label=").append(label);
		return urlBuilder;
	}
	
	public void updateContext(Context aContext) {
		if (aContext != null) {
			// Only the application context is kept in the static field, so a single Activity is
			// not held for the lifetime of the process.
			FentalioApiController.context = aContext.getApplicationContext();
			String fullVersion = null;
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				fullVersion = packageInfo.versionName;
			} catch (NameNotFoundException e) {
				fullVersion = "unknown";
			} finally {
				// keep only major.minor
				String[] versionSub = fullVersion.split("\\.");
				String newVersion = "";
				for (int i=0; i<versionSub.length; i++) {
					if (i>=2)
						break;
					if (!newVersion.equals("")) {
						newVersion += ".";
					}
					newVersion += versionSub[i];
				}
				version = newVersion;
			}
			Locale locale = context.getResources().getConfiguration().locale; 
			language = locale.getLanguage();
			// The full base URL is cached here, so a later change to label or baseUrlIntern takes
			// effect only when updateContext runs again.
			baseUrl = constructBaseUrl().toString();
		}
	}

		
	
	// network
	protected static JSONObject getJSON(String urlString) throws FentalioException {
		String jsonString = null;
		// connecting to api/backend
		try {
			URL url = new URL(urlString);
			// Blocking network I/O: Android does not allow it on the main thread, which is why
			// init is normally started through startInit.
			URLConnection conn = url.openConnection();
			jsonString = Utils.streamToString(conn.getInputStream());
			conn.getInputStream().close();
		} catch (IOException e) {
			throw new FentalioConnectionFailedException(e);
		}
		
		// An empty body counts as a failed connection rather than a parse error, so callers can
		// handle it like a network outage.
		if (jsonString == null || jsonString.length() == 0) {
			String message = "received JSONString from " + urlString + " is empty";
			Log.d(LOG_TAG, message);
			throw new FentalioConnectionFailedException(message);			
		}
		JSONObject json = null;
		try {
			json = new JSONObject(jsonString);
		} catch (JSONException e) {
			String message = "Got JSONException on creating JSON from " + jsonString;
			Log.d(LOG_TAG, message);
			throw new FentalioParseException(message, e);
		}
		return json;
	}
	
	protected static JSONObject getJSONOutput(String urlString) throws FentalioException {
		JSONObject jsonResponse = getJSON(urlString);
		JSONObject jsonOutput = null;
		try {
			// Every response must wrap its payload in an "output" object; a missing or non-object
			// value raises FentalioParseException.
			jsonOutput = jsonResponse.getJSONObject("output");
		} catch (JSONException e) {
			String message = "Got JSONException on getting output from " + jsonResponse;
			Log.d(LOG_TAG, message);
			throw new FentalioParseException(message, e);
		}
		return jsonOutput;
	}
	
	// static api usage
	public static FentalioApiMessage init(Context context) throws FentalioException {
		FentalioApiMessage apiMessage = null;
		// With a null context nothing is set and null is returned.
		if (context != null) {
			FentalioApiController.context = context.getApplicationContext();
			
			String fullVersion = null;
			try {
				PackageInfo packageInfo = FentalioApiController.context.getPackageManager().getPackageInfo(FentalioApiController.context.getPackageName(), 0);
				fullVersion = packageInfo.versionName;
				// i) set label
				if (packageInfo.packageName.contains("a1")) {
					baseUrlIntern = BASE_URL_A1;
					label = LABEL_A1;
				} else if (packageInfo.packageName.contains("bob")) {
					baseUrlIntern = BASE_URL_BOB;
					label = LABEL_BOB;
				} else if (packageInfo.packageName.contains("mtel")) {
					baseUrlIntern = BASE_URL_MTEL;
					label = LABEL_MTEL;
				} else if (packageInfo.packageName.contains("tmobile")) {
					baseUrlIntern = "https://api-us.example/";
					label = LABEL_TMOBILE_US;
				} else {
					baseUrlIntern = BASE_URL_FENTALIO;
					label = LABEL_FENTALIO;
				}
			} catch (NameNotFoundException e) {
				// The label is not reset here, so it keeps whatever value it held before.
				baseUrlIntern = BASE_URL_FENTALIO;
				fullVersion = "unknown";
			} finally {
				// ii) set version to e.g. 2.27 (ignore subminor/build)
				String[] versionSub = fullVersion.split("\\.");
				String newVersion = "";
				for (int i=0; i<versionSub.length; i++) {
					if (i>=2)
						break;
					if (!newVersion.equals("")) {
						newVersion += ".";
					}
					newVersion += versionSub[i];
				}
				version = newVersion;
			}
						
			// This request is built by hand and not through constructBaseUrl, so it sends only
			// label and language, with no version or platform.
			StringBuilder urlBuilder = new StringBuilder(baseUrlIntern).append("inits/getBaseUrl?label=").append(label).append("&language=").append(FentalioApiController.context.getResources().getConfiguration().locale.getLanguage());
			JSONObject updateJSON = FentalioApiController.getJSONOutput(urlBuilder.toString());
			apiMessage = parseApiMessage(updateJSON);	
			// The code is read from the "output" object. A missing code or code 1 accepts the
			// server's label and baseUrl, with the current values as defaults. Any other code is
			// returned unchanged and the settings stay as they are.
			if (apiMessage == null || apiMessage.getCode() == 1) {				
				label = updateJSON.optInt("label", label);
				baseUrlIntern = updateJSON.optString("baseUrl", baseUrlIntern);
				Log.d(LOG_TAG, "new values after api init: label=" + label + " baseUrl=" + baseUrlIntern);
				if (apiMessage == null) {
					// An empty message stands for success when the server sent no code, so callers
					// get a non-null result on this path.
					apiMessage = new FentalioApiMessage();
				}
			}
			
		}
		return apiMessage;
	}
		
	public static boolean isIniting() {
		// initTask is cleared in onPostExecute, so this reports true from startInit until the
		// listener has been called.
		return (initTask != null && !initTask.isCancelled());
	}

	protected static FentalioApiMessage parseApiMessage(JSONObject jsonResponse) throws FentalioException {
		FentalioApiMessage message = null;
		try {
			// A response without "code" gives null, not an exception; init treats that null as
			// success.
			if (jsonResponse.has(RESPONSE_CODE)) {
				int code = jsonResponse.getInt(RESPONSE_CODE);
				String responseMessage = "No Message";
				if (jsonResponse.has(RESPONSE_MESSAGE)) {
					responseMessage = jsonResponse.getString(RESPONSE_MESSAGE);
				}
				message = new FentalioApiMessage(code, responseMessage);
			}
		} catch (JSONException e) {
			String jsonMessage = "Got JSONException on parsing ApiMessage from " + jsonResponse;
			Log.d(LOG_TAG, jsonMessage);
			throw new FentalioParseException(jsonMessage, e);
		}
		return message;
	}

	protected static ArrayList<FentalioObject> parseList(JSONObject jsonObject, String objectArrayName, String singleObjectName) throws FentalioException {
		ArrayList<FentalioObject> parsedList = null;
		// Returns null, not an empty list, when the array is absent; an empty array gives an empty
		// list.
		if (jsonObject.has(objectArrayName)) {
			try {
				JSONArray jsonObjectList = jsonObject.getJSONArray(objectArrayName);
				final int size = jsonObjectList.length();
				parsedList = new ArrayList<FentalioObject>(size);
				JSONObject jsonObjectContainer	= null;
				FentalioObject fentalioObject				= null;
				for (int i=0; i<size; i++) {
					jsonObjectContainer = jsonObjectList.getJSONObject(i);
					// Entries without the named inner object are skipped, so for example a
					// three-entry array with one such entry yields a list of two.
					if (jsonObjectContainer.has(singleObjectName)) {
						fentalioObject = FentalioObject.parse(jsonObjectContainer.getJSONObject(singleObjectName));
						parsedList.add(fentalioObject);
					}
				}
			} catch (JSONException e) {
				String message = "Got JSONException on parsing FentalioObject list from " + jsonObject;
				Log.d(LOG_TAG, message);
				throw new FentalioParseException(message, e);
			}
		}
		return parsedList;
	}

	public static boolean startInit(final Context aContext, final ApiCallFinishListener finishListener) {
		// Returns false without queuing anything when the context is null or an init is already
		// running, so the listener gets no callback in that case.
		if (aContext != null && !isIniting()) {
			initTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
				FentalioException exception = null;
				@Override
				protected FentalioApiMessage doInBackground(Void... params) {
					try {
						return init(aContext);
					} catch (FentalioException e) {
						// The exception is stored and delivered on the main thread in
						// onPostExecute, because doInBackground cannot throw checked exceptions.
						exception = e;
						return null;
					}
				}

				@Override
				protected void onPostExecute(FentalioApiMessage result) {
					if (finishListener != null) {
						if (exception != null)
							finishListener.onApiCallException(exception);
						else
							finishListener.onApiCallFinish(result);
					}
					initTask = null;
				}
				
			}.execute();
			return true;
		} else {
			return false;
		}
	}
	
	protected void onCallException(FentalioException exception) {
		// Each registered listener gets at most one outcome: it is cleared after delivery, so a
		// second finish or exception for the same registration is dropped.
		if (apiListener != null) {
			try {
				apiListener.onApiCallException(exception);
			} catch (Exception e) {
				// Exceptions thrown by the listener are logged and swallowed, so the listener is
				// still cleared.
				Log.d(LOG_TAG, "silent catch in onUpdateException: " + e.getMessage());
			}
			apiListener = null;
		}
	}

	protected void onCallFinish(FentalioApiMessage message) {
		if (apiListener != null) {
			try {
				apiListener.onApiCallFinish(message);
			} catch (Exception e) {
				Log.d(LOG_TAG, "silent catch in onUpdateFinish: " + e.getMessage());
			}
			apiListener = null;
		}
	}

	protected void setApiCallFinishListener(ApiCallFinishListener apiListener) {
		// Replaces any listener that is still waiting, and that listener then gets no callback.
		this.apiListener = apiListener;
	}
	
	/**
	 * Callbacks from startInit arrive on the main thread through onPostExecute.
	 */
	public static interface ApiCallFinishListener {
		public void onApiCallFinish(FentalioApiMessage message);
		public void onApiCallException(FentalioException exception);

	}

}
