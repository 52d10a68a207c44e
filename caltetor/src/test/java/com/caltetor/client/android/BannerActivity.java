package com.caltetor.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.caltetor.client.android.view.CaltetorView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host for BannerTest: joins the banner to a live (not test-mode) ad request the way the app's My
 * tab (MyFentalioTabActivity) does, for the app id given as the "appId" extra.
 */
public class BannerActivity extends Activity {
	final List<String> noFills = new ArrayList<String>();
	FrameLayout adLayout;
	CaltetorView caltetorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setGravity(Gravity.BOTTOM);
		adLayout = new FrameLayout(this);
		root.addView(adLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setContentView(root);

		caltetorView = new CaltetorView(this, getIntent().getStringExtra("appId"), false);
		caltetorView.setListener(new CaltetorStatusListener() {
			public void onQuestionAvailable() {
				adLayout.setVisibility(View.VISIBLE);
				caltetorView.requestFreshAd();
			}

			public void onNewAdReceived() {
				adLayout.setVisibility(View.VISIBLE);
			}

			public void onNoFill(int reason, String message) {
				noFills.add(reason + " " + message);
				adLayout.setVisibility(View.GONE);
			}
		});
		adLayout.addView(caltetorView);
		caltetorView.requestFreshAd();
	}
}
