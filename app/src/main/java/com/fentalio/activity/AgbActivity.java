/*
 * Shows the page named by the url_agb string resource in a WebView without a title bar; showAgb
 * starts it from any activity.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.valsaro.moreforme.R;

public class AgbActivity extends Activity {

	public static void showAgb(Activity context)
	{
		context.startActivity(new Intent(context, AgbActivity.class));
	}
	
	private WebView browser = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.agb);

		browser = (WebView) findViewById(R.id.browser);

		browser.loadUrl(getString(R.string.url_agb));
	}

	@Override
	protected void onDestroy()
	{
		browser.destroy();
		super.onDestroy();
	}
}
