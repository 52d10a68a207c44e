package com.fentalio.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The Facebook login page in a WebView; the redirect to the callback URL carries the access token
 * (or an error), which is kept before the listener hears of it.
 */
public class FacebookDialog extends Activity {
	private static final String LOG_TAG = FacebookDialog.class.getName();

	/** The Facebook instance handed over to the next dialog being started. */
	private static Facebook currentFacebook = null;

	public static void loginAndAuthenticate(Context context, Facebook facebook) {
		currentFacebook = facebook;
		context.startActivity(new Intent(context, FacebookDialog.class));
	}

	private Facebook facebook = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.facebook = currentFacebook;

		WebView browser = new WebView(this);
		browser.setWebViewClient(new FacebookWebViewClient());
		browser.getSettings().setJavaScriptEnabled(true);
		this.setContentView(browser, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		browser.loadUrl(this.facebook.getAuthorizationUrl());
	}

	private class FacebookWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (this.shouldOverrideUrlLoading(view, url)) return;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			facebook.onError(description);
			finish();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(LOG_TAG, "Redirect URL: " + url);
			if (!url.startsWith(facebook.getCallbackUrl())) return false;

			// The token comes in the fragment, an error in the query.
			Uri uri = Uri.parse(url.replace('#', url.contains("?") ? '&' : '?'));
			String token = uri.getQueryParameter("access_token");
			if (token != null && facebook.save(token)) facebook.onSuccess();
			else facebook.onError(uri.getQueryParameter("error"));
			finish();
			return true;
		}
	}
}
