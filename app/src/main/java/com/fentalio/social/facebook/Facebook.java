package com.fentalio.social.facebook;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.fentalio.social.ResultListener;

/**
 * Singleton service layer for the Facebook actions of the application, shaped like the Twitter one:
 * {@link #createOrGetInstance(Context, String, String)}, {@link #isConnected()},
 * {@link #loginAndAuthenticate(ResultListener)} through {@link FacebookDialog}, {@link #logout()} and
 * {@link #publishToWall(String, String, String, String, String, String, ResultListener)}.
 */
public class Facebook {
	private static final String LOG_TAG = Facebook.class.getName();

	/** The OAuth 2 login dialog, which redirects to the callback URL with the access token. */
	private static final String AUTHORIZATION_ENDPOINT = "https://www.facebook.com/dialog/oauth";
	/** The wall of the logged-in user. */
	private static final String WALL_URL = "https://graph.facebook.com/me/feed";

	private static final String PREFERENCES = Facebook.class.getName();
	private static final String ACCESS_TOKEN = PREFERENCES + ".access_token";

	private static Facebook instance = null;

	private Context context;
	private String appId;
	private String callbackUrl;
	private String accessToken;
	private ResultListener listener = null;

	private Facebook(Context context, String appId, String callbackUrl) {
		this.context = context;
		this.appId = appId;
		this.callbackUrl = callbackUrl;
		this.accessToken = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(ACCESS_TOKEN, null);
	}

	public static Facebook createOrGetInstance(Context context, String appId, String callbackUrl) {
		if (context == null || appId == null || callbackUrl == null)
			throw new IllegalArgumentException("null values not allowed!");
		synchronized (Facebook.class) {
			if (instance == null) instance = new Facebook(context, appId, callbackUrl);
		}
		return instance;
	}

	public boolean isConnected() {
		return this.accessToken != null;
	}

	/**
	 * Shows the Facebook login dialog.
	 * @return <code>false</code> if already logged in
	 */
	public boolean loginAndAuthenticate(ResultListener listener) {
		if (this.isConnected()) return false;
		this.listener = listener;
		FacebookDialog.loginAndAuthenticate(this.context, this);
		return true;
	}

	public boolean logout() {
		SharedPreferences.Editor editor = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.remove(ACCESS_TOKEN);
		if (editor.commit()) {
			this.accessToken = null;
			return true;
		}
		return false;
	}

	protected String getCallbackUrl() {
		return this.callbackUrl;
	}

	protected String getAuthorizationUrl() {
		return AUTHORIZATION_ENDPOINT + "?client_id=" + encode(this.appId) + "&redirect_uri=" + encode(this.callbackUrl)
				+ "&scope=publish_stream&display=touch&response_type=token";
	}

	/** Keeps the token that the login dialog received. */
	protected boolean save(String accessToken) {
		this.accessToken = accessToken;
		return this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(ACCESS_TOKEN, accessToken).commit();
	}

	protected void onSuccess() {
		try {
			if (listener != null) listener.onSuccess();
		} catch (Exception e) {e.printStackTrace();}
	}

	protected void onError(String message) {
		try {
			if (listener != null) listener.onError(message);
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Posts to the user's wall; parameters that are <code>null</code> are left out.
	 * @return <code>false</code> if not logged in; otherwise the listener hears the outcome
	 */
	public boolean publishToWall(String message, String name, String link, String caption, String description, String picture, ResultListener listener) {
		if (!this.isConnected()) return false;
		this.listener = listener;
		final StringBuilder form = new StringBuilder("access_token=").append(encode(this.accessToken));
		String[][] fields = {{"message", message}, {"name", name}, {"link", link}, {"caption", caption}, {"description", description}, {"picture", picture}};
		for (String[] field : fields)
			if (field[1] != null) form.append('&').append(field[0]).append('=').append(encode(field[1]));

		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... arg0) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(WALL_URL).openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					return connection.getResponseCode();
				} catch (Exception e) {
					Log.d(LOG_TAG, "wall post failed", e);
					return -1;
				}
			}

			@Override
			protected void onPostExecute(Integer status) {
				if (status == HttpURLConnection.HTTP_OK) onSuccess();
				else onError("wall post failed with " + status);
			}
		}.execute();
		return true;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
