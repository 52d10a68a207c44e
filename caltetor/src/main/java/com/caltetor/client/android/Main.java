/*
 * Shows a full-screen activity that puts a CaltetorView inside a hidden frame and asks for an ad
 * right away. The frame is shown only when the listener reports that a question is available, and
 * that callback also asks for a fresh ad. Other callbacks just log.
 */
package com.caltetor.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.caltetor.client.android.view.CaltetorView;

public class Main extends Activity {
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		String app_Id = "YOUR_APP_ID";
		
		setContentView(R.layout.esel_list);

		final CaltetorView caltetorView = 
	    	new CaltetorView(this, app_Id, true);

		final FrameLayout holder = (FrameLayout) this.findViewById(R.id.ad_holder);
		holder.setVisibility(View.GONE);
		holder.addView(caltetorView);
		
		caltetorView.setListener(new CaltetorStatusListener() {
			
			public void onQuestionAvailable() {
				Log.e("main", "question available");
				holder.setVisibility(View.VISIBLE);
				caltetorView.requestFreshAd();
			}

			
			public void onNewAdReceived() {
				Log.e("main", "on ad received");
			}
			
			public void onNoFill(int reason, String message) {
				Log.e("main", "on no fill: " + reason + "/" + message);
			}
		});
		// This first request comes after the listener is set, so every callback from it reaches
		// that listener.
		caltetorView.requestFreshAd();
    }
}
