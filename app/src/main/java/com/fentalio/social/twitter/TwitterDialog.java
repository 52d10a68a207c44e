package com.fentalio.social.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valsaro.moreforme.R;

import java.util.concurrent.RejectedExecutionException;

/**
 * A dialog we popup for user's Twitter log in and authorize all at it
 *
 */
public class TwitterDialog extends Activity {
	/**
	 * the Twitter instance handed over to the next dialog being started
	 */
	private static Twitter currentTwitter = null;
	
	/**
	 * start the dialog on top of the given context
	 * and keep the current twitter account info for it
	 * @param context
	 * @param twitter
	 */
	public static void loginAndAuthenticate(Context context, Twitter twitter) {
		// An Intent cannot carry this object, so it goes through a static field that the next
		// onCreate reads.
		currentTwitter = twitter;
		context.startActivity(new Intent(context, TwitterDialog.class));
	}

	/**
	 * TAG used to identify this dialog in log files
	 */
	private static final String LOG_TAG = TwitterDialog.class.getName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Taken from the static field; a later call to loginAndAuthenticate before this point
		// would give this dialog the newer instance.
		this.twitter = currentTwitter;
		
		this.progressView = new ProgressDialog(this);
		this.progressView.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressView.setMessage(this.getString(R.string.loading));
		this.progressView.setCancelable(false);
		
		this.browser = new WebView(this);
		this.browser.setWebViewClient(new TwitterWebViewClient());
		this.browser.setVerticalScrollBarEnabled(false);
		this.browser.setHorizontalScrollBarEnabled(false);
		this.browser.getSettings().setJavaScriptEnabled(true);
		
		this.setContentView(this.browser, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// load the URL of log in and authentication page in a separate thread
		AsyncTask<Void, Void, String> execution = new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... arg0) {
				// The token request uses the network, so it runs off the main thread; a null
				// result means the request failed.
				return TwitterDialog.this.twitter.retrieveRequestToken();
			}
			
			@Override
			protected void onPostExecute(String result) {
				TwitterDialog.this.progressView.dismiss();
				if (result != null) TwitterDialog.this.browser.loadUrl(result); 
				else {
					// On failure the listener is told and the dialog closes, rather than staying
					// on a blank page.
					TwitterDialog.this.twitter.onError(null);
					TwitterDialog.this.finish();
				}
				super.onPostExecute(result);
			}
			
			@Override
			protected void onPreExecute() {
				TwitterDialog.this.progressView.show();
				super.onPreExecute();
			}
		};
		try {
			execution.execute();
		} catch (RejectedExecutionException e) {
			Log.d(LOG_TAG, "caught RejectedExecutionException on getting request token for twitter. too many simultaneous threads, skip loading...");
			this.twitter.onError(null);
			this.finish();
		}
	}

	/**
	 * The web browser in this dialog where user enters username and password and Twitter gives authorization upon success
	 */
	private WebView browser = null;
	/**
	 * The progress view while loading the login and authentication page
	 */
	private ProgressDialog progressView = null;
	
	/**
	 * The Twitter instance that directly calls this dialog
	 */
	private Twitter twitter = null;
	
	/**
	 * The custom web view client we use to load URLs within the hosting dialog,
	 * that is this dialog
	 *
	 */
	private class TwitterWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				// dismiss() may throw IllegalArgumentException when the dialog window has already
				// gone, such as after finish(); it is ignored here.
				TwitterDialog.this.progressView.dismiss();
			} catch (IllegalArgumentException e) {}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TwitterDialog.LOG_TAG, "loading " + url);
			// The callback URL is handled here as well, because some redirects start loading
			// before shouldOverrideUrlLoading is called.
			if (this.shouldOverrideUrlLoading(view, url)) return;

			super.onPageStarted(view, url, favicon);

			TwitterDialog.this.progressView.show();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			// Any page loading error ends the whole login flow and also clears the saved token
			// through onError.
			TwitterDialog.this.twitter.onError(description);
			TwitterDialog.this.finish();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(LOG_TAG, "Redirect URL: " + url);
			// check whether we were sent to the callback URL carrying the verifier
			if (url.startsWith(TwitterDialog.this.twitter.getCallbackUrl())) {

				Uri uri = Uri.parse(url);
				Log.d(LOG_TAG, "coming from login with " + uri.toString());
				// A callback URL without oauth_verifier, as when the user denies access, is loaded
				// as a normal page and the dialog stays open.
				if (uri.toString().contains("oauth_verifier")) {
					final String verifier = uri.getQueryParameter("oauth_verifier");
					// The access token request uses the network, so it runs off the main thread like
					// the request token in onCreate.
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... arg0) {
							return TwitterDialog.this.twitter.retrieveAccessToken(verifier);
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (!result) TwitterDialog.this.twitter.onError(null);
							else {
								// The session is saved before the listener hears of success, so
								// isConnected() is already true inside onSuccess.
								TwitterDialog.this.twitter.save();
								TwitterDialog.this.twitter.onSuccess();
							}

							TwitterDialog.this.finish();
						}
					}.execute();

					// Returning true stops the WebView from loading the callback URL itself.
					return true;
				}
			}
			return false;
		}
	}
}
