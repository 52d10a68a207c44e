package com.fentalio.social.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.fentalio.social.ResultListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Singleton class to behave a service layer for handling all Twitter related actions from your Application
 * The major URLs like <code>REQUEST_TOKEN_ENDPOINT</code>, <code>ACCESS_TOKEN_ENDPOINT</code>, <code>AUTHORIZATION_ENDPOINT</code> and <code>STATUS_UPDATE_URL</code>
 * are filled with constants needed for Twitter.
 * <p>To use this service, follow steps below:</p>
 * <ol>
 * <li>Call {@link #createOrGetInstance(Context, String, String, String)} to set up the keys, tokens and callback URL</li>
 * <li>Use {@link #isConnected()} to determine if the user has log into this Twitter account</li>
 * <li>Use {@link #loginAndAuthenticate(ResultListener)} to actively show Twitter login dialog</li>
 * <li>Send your tweet by using {@link #publishTweet(String, ResultListener)}</li>
 * </ol>
 *  
 */
public class Twitter {
	/**
	 * the tag used by Logcat to identify logs issued by this service
	 */
	private static String LOG_TAG = Twitter.class.getName();
	
	/**
	 * The default endpoint to get a request token from
	 */
	private static final String REQUEST_TOKEN_ENDPOINT = "https://api.twitter.com/oauth/request_token";
	/**
	 * The default endpoint to get an access token from
	 */
	private static final String ACCESS_TOKEN_ENDPOINT  = "https://api.twitter.com/oauth/access_token";
	/**
	 * The default endpoint to redirect the user to after requested an access token
	 */
	private static final String AUTHORIZATION_ENDPOINT = "https://api.twitter.com/oauth/authorize";
	
	/**
	 * The default endpoint to update a status to
	 */
	private static final String STATUS_UPDATE_URL = "https://api.twitter.com/1/statuses/update.xml";
	
	/**
	 * a private constructor to encourage singleton usage
	 * @param context the current context calling this constructor
	 * @param consumerKey the consumer key offered by Twitter when you registered your app
	 * @param consumerSecret the consumer secret offered by Twitter when you registered your app
	 * @param callbackUrl the callback URL you entered when you set up with Twitter
	 */
	private Twitter(Context context, String consumerKey, String consumerSecret, String callbackUrl) {
		// Kept before restore() because restore() and logout() both read SharedPreferences through
		// this context.
		this.context = context;

		// The consumer and provider are static, so every construction replaces them for all
		// callers of this class. They exist before logout() below clears the token.
		oauthConsumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
		oauthProvider = new CommonsHttpOAuthProvider(REQUEST_TOKEN_ENDPOINT, ACCESS_TOKEN_ENDPOINT, AUTHORIZATION_ENDPOINT);
		oauthProvider.setOAuth10a(true);

		// Must run before the given keys are assigned, so the saved keys can still be compared
		// with the new ones below.
		this.restore();
		// Logs out when the saved key or the saved secret differs, so a saved access token is never
		// reused with another consumer.
		if (this.consumerKey != null && !this.consumerKey.equals(consumerKey) || this.consumerSecret != null && !this.consumerSecret.equals(consumerSecret))
			this.logout(); // the saved consumer key or secret differs from the given one
		
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.callbackUrl = callbackUrl;

		// Restores a saved session, so isConnected() can be true straight after construction
		// without any login.
		if (this.accessToken != null && this.accessSecret != null) oauthConsumer.setTokenWithSecret(accessToken, accessSecret);
	}
	
	/**
	 * one and only allowed instance for interaction
	 */
	private static Twitter instance = null;
	/**
	 * get or create an instance of this singleton service
	 * @param context the current context calling this constructor
	 * @param consumerKey the consumer key offered by Twitter when you registered your app
	 * @param consumerSecret the consumer secret offered by Twitter when you registered your app
	 * @param callbackUrl the callback URL you entered when you set up with Twitter
	 * @return an singleton instance of this class 
	 * @throws IllegalArgumentException thrown when any of the four argument is null
	 */
	public static Twitter createOrGetInstance(Context context, String consumerKey, String consumerSecret, String callbackUrl) {
		if (context == null || consumerKey == null || consumerSecret == null || callbackUrl == null) 
			throw new IllegalArgumentException("null values not allowed!");
		
		// The unsynchronized check lets matching keys return at once; with different keys, the
		// block below still keeps the existing instance, so a second key pair never replaces the
		// first.
		if (instance == null || instance.consumerKey == null || !instance.consumerKey.equals(consumerKey) || instance.consumerSecret == null || !instance.consumerSecret.equals(consumerSecret))
			synchronized (Twitter.class) {
				// Creates an instance only when none exists yet, so the context, keys and callback
				// of the first call stay in use.
				if (instance == null) instance = new Twitter(context, consumerKey, consumerSecret, callbackUrl);
			}
		return instance;
	}
	
	/**
	 * The consumer key offered by Twitter when you registered your app
	 */
	private String consumerKey = null;
	/**
	 * The consumer secret offered by Twitter when you registered your app
	 */
	private String consumerSecret = null; 
	/**
	 * The callback URL you entered when you registered your app. The callback URL will be called after succesfully log in, while in which 
	 * we are still in control. After the callback we retrieve the access token and save the info for future use.
	 */
	private String callbackUrl = null;
	/**
	 * The access token we got from Twitter when successfully log in. We use this to sign the status update request
	 */
	private String accessToken = null;
	/**
	 * The access token secret we got from Twitter when successfully log in. We use this to sign the status update request
	 */
	private String accessSecret = null;
	/**
	 * data fields we use to store the access token and secret
	 */
	private static final String PREFERENCES = Twitter.class.getName();
	private static final String CONSUMER_KEY = PREFERENCES + ".consumer_key";
	private static final String CONSUMER_SECRET = PREFERENCES + ".consumer_secret";
	private static final String ACCESS_TOKEN = PREFERENCES + ".access_token"; 
	private static final String ACCESS_SECRET = PREFERENCES + ".access_secret";
	/**
	 * the base context for this service
	 */
	private Context context = null;
	
	/**
	 * {@link SharedPreferences} restore the consumer key, consumer secret, access token and access secret
	 * @return <code>true</code> if consumer key and secret, access token and secret are all set while restoring from {@link SharedPreferences}
	 * <code>false</code> otherwise.
	 */
	private boolean restore() {
		// MODE_PRIVATE limits the preferences file to this application.
		SharedPreferences savedStuff = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String consumerKey = savedStuff.getString(CONSUMER_KEY, null);
		String consumerSecret = savedStuff.getString(CONSUMER_SECRET, null);
		String accessToken = savedStuff.getString(ACCESS_TOKEN, null);
		String accessSecret = savedStuff.getString(ACCESS_SECRET, null);
		// All four values must be present or none is taken, so a half-saved state never counts as
		// connected.
		if (consumerKey != null && consumerSecret != null && accessToken != null && accessSecret != null) {
			this.consumerKey = consumerKey;
			this.consumerSecret = consumerSecret;
			this.accessToken = accessToken;
			this.accessSecret = accessSecret;
			return true;
		}
		return false;
	}
	
	/**
	 * @return the callback URL
	 */
	protected String getCallbackUrl() {
		return this.callbackUrl;
	}
	
	/**
	 * @return <code>true</code> if all the Twitter info, like consumer key and secret, access token and secret are set
	 * <code>false</code> otherwise
	 */
	public boolean isConnected() {
		// True only when all four values are non-null; logout() clears only the token and secret,
		// which is enough to make this false.
		return !((this.consumerKey == null) || (this.consumerSecret == null) || (this.accessToken == null) || (this.accessSecret == null));
	}
	/**
	 * the listener who will be notified when the tweet is fired successfully or not
	 */
	private ResultListener listener = null;
	/**
	 * log in to a Twitter account and obtain the access token and secret needed to authenticate the status update request
	 * @param listener the listener who will be notified when the tweet is fired successfully or not
	 * @return <code>true</code> if popup dialog of Twitter login is shown
	 * <code>false</code> if already logged in. In this case what you really want to do is publishTweet by calling {@link #publishTweet(String, ResultListener)}
	 */
	public boolean loginAndAuthenticate(ResultListener listener) {
		if (this.isConnected()) return false;
		
		// Only one listener is held; a later login or tweet replaces it before an earlier result
		// arrives.
		this.listener = listener;
		
		// The flow continues asynchronously in TwitterDialog, which reports back through
		// onSuccess() or onError().
		TwitterDialog.loginAndAuthenticate(this.context, this);
		
		return true;
	}
	
	/**
	 * log out from the Twitter account by clearing the access token and secret from {@link SharedPreferences}
	 * @return  <code>true</code> if the clear-out operation is committed successfully
	 * <code>false</code> otherwise
	 */
	public boolean logout() {
		SharedPreferences.Editor editor = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		// Storing null for a key removes it from the preferences; the consumer key and secret stay
		// stored.
		editor.putString(ACCESS_TOKEN, null);
		editor.putString(ACCESS_SECRET, null);
		// The in-memory token is cleared only when the commit succeeds, so memory and storage stay
		// consistent.
		if (editor.commit()) {
			this.accessToken = null;
			this.accessSecret = null;
			oauthConsumer.setTokenWithSecret(null, null);
			return true;
		}
		return false;
	}

	/**
	 * invoke the listener's onError method indicating the tweet is not published successfully
	 * it will also drop the saved access token and secret, assuming they're invalid
	 * @param message  the message associated with this error
	 */
	protected void onError(String message) {
		// the access token saved is not valid anymore
		this.logout();
		
		try {
			// Exceptions thrown by the listener are caught so that a faulty listener cannot stop
			// the callback that called it.
			if (listener != null) listener.onError(message);
		} 
		catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * invoke the listener's onSuccess method indicating the tweet is published successfully
	 */
	protected void onSuccess() {
		try {
			if (listener != null) listener.onSuccess();
		} 
		catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * The OAuth consumer we use in signing http requests
	 */
	private static OAuthConsumer oauthConsumer = null;
	/**
	 * The OAuth provider
	 */
	private static OAuthProvider oauthProvider = null;
	/**
	 * Publish Tweet out
	 * @param tweet the message to post
	 * @param listener to be notified after the post is a successful one or not
	 * @return whether the call is successfully finished
	 * <code>true</code> successfully. The listener will be notified when the outcome of the post is determined
	 * <code>false</code> otherwise
	 */
	public boolean publishTweet(String tweet, ResultListener listener) {
		// Returns false without calling the listener when no access token is held; the caller is
		// expected to log in first.
		if (!this.isConnected()) return false;
		
		this.listener = listener;
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		final HttpPost httpPost = new HttpPost(STATUS_UPDATE_URL);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    nameValuePairs.add(new BasicNameValuePair("status", tweet));
	    try {
			// The status goes as a form field encoded as UTF-8, so characters beyond ASCII survive
			// the request.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));	    	
	    } 
	    catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}		
		// Turns off the Expect: 100-continue handshake so the body is sent with the request
		// headers in a single exchange.
		httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		try {
			// Signing must come after the entity is set, because OAuth signatures of form posts
			// cover the form parameters.
			oauthConsumer.sign(httpPost);
		} 
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		AsyncTask<Void, Void, HttpResponse> execution = new AsyncTask<Void, Void, HttpResponse>(){
			@Override
			protected HttpResponse doInBackground(Void... arg0) {
				try {
					// Runs off the main thread; any network failure becomes a null response, which
					// onPostExecute treats as an error.
					return httpClient.execute(httpPost);	
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(HttpResponse response) {
				super.onPostExecute(response);
				// Only HTTP 200 counts as success; any other status or a missing response is an
				// error.
				if (response != null && response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
					onSuccess();
				else {
					if (response != null) {
						// The error body is read only for logging and is never passed to the
						// listener.
						StringBuilder stringBuilder = new StringBuilder();
						try {
							if (response.getEntity() != null) {
								InputStream inputStream = response.getEntity().getContent();
								if (inputStream != null) {
									BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
									try {
										String line;
										while ((line = bufferedReader.readLine()) != null)
											stringBuilder.append(line).append("\n");
									} finally {
										bufferedReader.close();
									}
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
	
						Log.d(LOG_TAG, "failed with " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + "\n" + stringBuilder.toString());
					}
					// Only a rejected token (HTTP 401) goes through onError, which logs the user
					// out; network and other errors keep the session and only tell the listener.
					if (response != null && response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
						onError(null);
					else
						try {
							if (listener != null) listener.onError(null);
						}
						catch (Exception e) {e.printStackTrace();}
				}
				// The client serves this one request; shutting it down releases its connection
				// and the unread response.
				httpClient.getConnectionManager().shutdown();
			}			
		};
		try {
			execution.execute();
			return true;
		} catch (RejectedExecutionException e) {
			Log.d(LOG_TAG, "caught RejectedExecutionException on publishing tweet. too many simultaneous threads, skip loading...");
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * use this after authorized successfully to obtain the access token from Twitter
	 * @param verifier the verifier carried by the response from Twitter for an successful authorization 
	 * @return <code>true</code> success. The access token and secret is also saved to the OAuthConsumer and available after the operation
	 * <code>false</code> failed
	 */
	protected boolean retrieveAccessToken(String verifier) {
		try {
			// Stores the new token and secret in oauthConsumer, which signs every later request.
			oauthProvider.retrieveAccessToken(oauthConsumer, verifier);
			// Held only in memory here; save() writes them to the preferences.
			this.accessToken = oauthConsumer.getToken();
			this.accessSecret = oauthConsumer.getTokenSecret();
			
			return true;
		} 
		catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} 
		catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
		} 
		catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} 
		catch (OAuthCommunicationException e) {
			e.printStackTrace();
		}	
		return false;
	}
	
	/**
	 * @return a new request token, used for user log in to authorize
	 */
	protected String retrieveRequestToken() {
		String url = null;
		try {
			// The returned value is the authorization URL to show to the user, not the raw token;
			// it is null on any OAuth error.
			url = oauthProvider.retrieveRequestToken(oauthConsumer, this.callbackUrl);
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * save the consumer key, consumer secret, access token and access secret to {@link SharedPreferences}
	 * @return <code>true</code> if the consumer key and secret, access token and secret are all non-<code>null</code> and saved, 
	 * <code>false</code> otherwise
	 */
	protected boolean save() {
		SharedPreferences savedStuff = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		
		// Reads the token again from the consumer, so save() works even if retrieveAccessToken was
		// not called on this instance.
		this.accessToken = oauthConsumer.getToken();
		this.accessSecret = oauthConsumer.getTokenSecret();
		
		if (this.consumerKey != null && this.consumerSecret != null && this.accessToken != null && this.accessSecret != null) {
			SharedPreferences.Editor editor = savedStuff.edit();
			
			editor.putString(CONSUMER_KEY, this.consumerKey);
			editor.putString(CONSUMER_SECRET, this.consumerSecret);	
			editor.putString(ACCESS_TOKEN, this.accessToken);
			editor.putString(ACCESS_SECRET, this.accessSecret);
			
			return editor.commit();
		}
		return false;
	}
}
