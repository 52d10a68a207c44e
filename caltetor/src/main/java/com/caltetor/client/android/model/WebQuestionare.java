/*
 * Shows the same banner as TextAd: a left logo with an about-panel toggle, an empty right box, a
 * title and text. Here a tap only starts a PostResultNetworkWorker. resultReceived posts work to
 * the handler that adds an InAppBrowser to the expanded surface, sizes it by orientation, grows it
 * from the centre, and loads the result's questionnaire URL as the animation starts. When the
 * browser reports it has closed, bListener hides and clears the surface, resets the state and
 * requests a fresh ad. render must come first, because it creates the handler and browser that
 * resultReceived uses.
 */
package com.caltetor.client.android.model;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltetor.client.android.net.PostResultNetworkWorker;
import com.caltetor.client.android.view.InAppBrowser;
import com.caltetor.client.android.view.InAppBrowserListener;
import com.caltetor.client.android.view.CaltetorSurface;
import com.caltetor.client.android.view.CaltetorView;

public class WebQuestionare extends Question {
	/**
	 * These values are the same as the id constants in TextAd; render's layout rules and the
	 * about-panel lookup depend on them.
	 */
	public static final int ID_LEFT_SIDE_LOGO = 3949434;
	public static final int ID_AD_TEXT = 3949435;
	public static final int ID_AD_LABEL = 3949436;
	public static final int ID_RIGHT_SIDE_BUTTON = 3949437;
	public static final int ID_ABOUT_US_CONTENT = 3949438;

	private CaltetorView preview;
	private String adText;
	private String adLabel;
	private Handler handler;
	/**
	 * Replaced with a new instance on each render; resultReceived uses its parent to tell whether
	 * it is already shown.
	 */
	private InAppBrowser browser;
	private CaltetorSurface expandedView;

	public WebQuestionare(String questionId, String adTitle, String adText) {
		super(questionId, adTitle);

		this.adLabel = adTitle;
		this.adText = adText;

	}

	/**
	 * Attached to the browser in resultReceived. The steps run in order: hide the surface, remove
	 * the browser from it, reset the view state, then request the next ad.
	 */
	private InAppBrowserListener bListener = new InAppBrowserListener() {

		@Override
		public void inAppBrowserClosed() {
			expandedView.setVisibility(View.GONE);
			expandedView.removeAllViews();
			changeState(preview, CaltetorView.CaltetorState.STATE_UNKNOWN);
			preview.requestFreshAd();
		}
	};

	@Override
	public void forceCloseExpanded() {
	}

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public int getSliderResult() {
		return 0;
	}

	@Override
	public long getSelectedOption() {
		return 0;
	}

	@Override
	public boolean render(final CaltetorView preview,
			final CaltetorSurface expandedView) {
		this.preview = preview;
		this.expandedView = expandedView;

		// Created on the first render with the no-argument constructor, so it is bound to the
		// Looper of the thread that called render; posts from resultReceived run there.
		if (handler == null)
			handler = new Handler();
		// Built with the expanded surface's context, since it is shown on that surface and not in
		// the preview.
		browser = new InAppBrowser(expandedView.getContext());

		ImageView leftSideLogo = new ImageView(preview.getContext());
		leftSideLogo.setScaleType(ImageView.ScaleType.FIT_XY);
		leftSideLogo.setId(ID_LEFT_SIDE_LOGO);
		RelativeLayout.LayoutParams logoParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		logoParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		logoParam.setMargins(0, 0, 3, 0);
		leftSideLogo.setLayoutParams(logoParam);
		// Unlike TextAd, no density suffix is added; the plain "left_side_logo.png" is always
		// loaded.
		leftSideLogo.setImageDrawable(loadImageFromClassRessource(
				"left_side_logo.png", preview.getContext()));
		preview.addView(leftSideLogo);

		leftSideLogo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// If a panel with ID_ABOUT_US_CONTENT is found, this tap closes it; otherwise a
				// new panel is built and opened.
				View aboutUs = WebQuestionare.this.preview.findViewById(ID_ABOUT_US_CONTENT);

				if (aboutUs != null) {
					// Shrinks the width from 1 to 0 around the panel's left edge over 500 ms,
					// keeps it collapsed through setFillAfter, and then lets the listener detach
					// it.
					ScaleAnimation sa = new ScaleAnimation(1f, 0f, 1f, 1f,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0.5f);
					sa.setDuration(500);
					sa.setFillAfter(true);
					sa.setAnimationListener(new RemoveAfterAnimationListener(
							aboutUs));

					aboutUs.startAnimation(sa);
				} else {

					LinearLayout aboutUsLayout = new LinearLayout(v
							.getContext());
					aboutUsLayout
							.setBackgroundDrawable(new GradientDrawable(
									GradientDrawable.Orientation.BOTTOM_TOP,
									new int[] { Color.BLACK, 0xff4d4d4d }));
					aboutUsLayout.setId(ID_ABOUT_US_CONTENT);
					RelativeLayout.LayoutParams aboutUsParam = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					aboutUsParam.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
					aboutUsLayout.setLayoutParams(aboutUsParam);
					aboutUsLayout.setPadding(5, 3, 5, 3);

					TextView about = new TextView(v.getContext());
					about.setText("___ is in closed beta testing. Thanks for participating!");
					about.setTextColor(Color.WHITE);
					about.setTextSize(12);
					about.setTypeface(about.getTypeface(), Typeface.BOLD);

					aboutUsLayout.addView(about);

					// Tapping the panel closes it with the same collapse the logo uses.
					aboutUsLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ScaleAnimation sa = new ScaleAnimation(1f, 0f, 1f,
									1f, Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0.5f);
							sa.setDuration(500);
							sa.setFillAfter(true);
							sa.setAnimationListener(new RemoveAfterAnimationListener(
									v));

							v.startAnimation(sa);
						}
					});

					ScaleAnimation sa = new ScaleAnimation(0f, 1f, 1f, 1f,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0.5f);
					sa.setDuration(500);

					// The grow animation starts before the panel is made visible, so it first
					// appears at zero width.
					aboutUsLayout.setVisibility(View.INVISIBLE);
					WebQuestionare.this.preview.addView(aboutUsLayout);
					aboutUsLayout.startAnimation(sa);
					aboutUsLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// No image or listener is set here; this box only reserves the right edge that the title
		// and text are placed LEFT_OF.
		ImageView rightSideButton = new ImageView(preview.getContext());
		rightSideButton.setId(ID_RIGHT_SIDE_BUTTON);
		RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonParam.setMargins(3, 0, 0, 0);
		rightSideButton.setLayoutParams(buttonParam);
		preview.addView(rightSideButton);

		TextView adTitleText = new TextView(preview.getContext());
		adTitleText.setId(ID_AD_LABEL);
		adTitleText.setText(adLabel);
		adTitleText.setTextSize(14f);
		adTitleText.setTextColor(Color.WHITE);
		adTitleText.setTypeface(adTitleText.getTypeface(), Typeface.BOLD);

		RelativeLayout.LayoutParams titleTextParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleTextParam.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
		titleTextParam
				.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
		titleTextParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleTextParam.setMargins(0, 5, 0, 0);

		adTitleText.setLayoutParams(titleTextParam);
		adTitleText.setGravity(Gravity.CENTER);

		preview.addView(adTitleText);

		TextView adText = new TextView(preview.getContext());
		adText.setId(ID_AD_TEXT);
		adText.setText(this.adText);
		adText.setTextSize(10f);
		adText.setTextColor(Color.WHITE);

		RelativeLayout.LayoutParams textParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParam.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
		textParam
				.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
		// Aligned to the bottom and placed BELOW the title, the text box fills the space under the
		// title, and its gravity keeps the text at the top.
		textParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		textParam.addRule(RelativeLayout.BELOW, ID_AD_LABEL);
		textParam.setMargins(0, 5, 0, 0);

		adText.setLayoutParams(textParam);
		adText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		preview.addView(adText);

		this.preview.setOnClickListener(new OnClickListener() {

			// Unlike TextAd, the state is not changed on a tap; it is reset only when the browser
			// closes through bListener.
			@Override
			public void onClick(View v) {
				PostResultNetworkWorker w = new PostResultNetworkWorker(
						WebQuestionare.this);
				w.start();
			}
		});

		// Called only after every child has been added to preview.
		this.preview.finishedRenderingQuestion(this);

		return true;
	}

	@Override
	public void resultReceived(final Result result) {
		// All the view work is posted to the handler, so it runs on the thread that created the
		// handler in render.
		handler.post(new Runnable() {

			@Override
			public void run() {
				// A second result (a double tap) finds the browser already on the surface and
				// leaves it as it is.
				if (browser.getParent() != null)
					return;
				// Wider than tall means landscape: an 800×480 surface gets a 474×318 box, while
				// 480×800, or a square surface, gets 310×400. Both sizes are FrameLayout params
				// centred by gravity.
				if (expandedView.getWidth() > expandedView.getHeight()) {
					LayoutParams lp = new LayoutParams(474, 318);
					lp.gravity = Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL;
					browser.setLayoutParams(lp);
				} else {
					LayoutParams lp = new LayoutParams(310, 400);
					lp.gravity = Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL;
					browser.setLayoutParams(lp);
				}
				// The browser is added while still invisible and only becomes visible in
				// onAnimationStart, so it does not appear at full size before the animation
				// begins.
				browser.setVisibility(View.INVISIBLE);
				browser.setListener(bListener);
				expandedView.addView(browser);
				browser.setVisibility(View.INVISIBLE);
				expandedView.setVisibility(View.VISIBLE);
				// Scales both axes from 0 to 1 around the browser's centre over 600 ms.
				ScaleAnimation sa = new ScaleAnimation(0f, 1f, 0f, 1f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
				sa.setDuration(600);
				sa.setAnimationListener(new Animation.AnimationListener() {
					// the page is loaded once the opening animation starts
					@Override
					public void onAnimationStart(Animation animation) {
						browser.loadUrl(result.getWebQuestionareUrl());
						// Logs each loaded URL at error level under the tag "webquestionaire".
						Log.e("webquestionaire", "load url: "
								+ result.getWebQuestionareUrl());
						browser.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				browser.startAnimation(sa);
			}
		});
	}

	/**
	 * After a collapse animation ends, detaches the animated view from its parent 300 ms later;
	 * until then, setFillAfter holds the view at zero width.
	 */
	class RemoveAfterAnimationListener implements AnimationListener {

		private View view;

		public RemoveAfterAnimationListener(View view) {
			this.view = view;
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			try {
				view.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							// A null parent makes this line throw, and the catch swallows that, so
							// removing the same view again does nothing.
							ViewGroup vg = (ViewGroup) view.getParent();
							vg.removeView(view);
						} catch (Exception e) {
							// the view may have no parent
						}
					}
				}, 300);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// no use
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// no use
		}

	}

}
