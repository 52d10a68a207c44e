/*
 * Shows a text ad as a banner inside the preview view: a logo on the left, an empty image box on
 * the right, and a bold title with smaller text between them. Tapping the logo opens or closes an
 * "about" panel that grows and shrinks sideways. Tapping the banner locks the view and starts a
 * PostResultNetworkWorker for this question. resultReceived then resets the state, opens the
 * returned URL with an ACTION_VIEW intent, and asks the preview for a fresh ad. render must run
 * before resultReceived, because render sets the preview and handler fields that resultReceived
 * reads.
 */
package com.caltetor.client.android.model;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.caltetor.client.android.net.PostResultNetworkWorker;
import com.caltetor.client.android.view.CaltetorSurface;
import com.caltetor.client.android.view.CaltetorView;

public class TextAd extends Question {
	/**
	 * The RelativeLayout rules in render place views against these ids, and the logo click uses
	 * ID_ABOUT_US_CONTENT to find the panel; WebQuestionare declares the same five values.
	 */
	public static final int ID_LEFT_SIDE_LOGO = 3949434;
	public static final int ID_AD_TEXT = 3949435;
	public static final int ID_AD_LABEL = 3949436;
	public static final int ID_RIGHT_SIDE_BUTTON = 3949437;
	public static final int ID_ABOUT_US_CONTENT = 3949438;

	/**
	 * preview, expandedView and handler are set in render and read later by the click listeners
	 * and by resultReceived.
	 */
	private CaltetorView preview;
	private String adText;
	private String adLabel;
	private CaltetorSurface expandedView;
	/**
	 * Created on the first render with the no-argument constructor, so it is bound to the Looper
	 * of the thread that called render; later renders reuse it.
	 */
	private Handler handler;

	/**
	 * adTitle is handed to the superclass and also kept as adLabel for the title TextView.
	 */
	public TextAd(String questionId, String adTitle, String adText) {
		super(questionId, adTitle);

		this.adLabel = adTitle;
		this.adText = adText;
	}

	@Override
	public void forceCloseExpanded() {
		// no action for this question type
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public int getSliderResult() {
		// nicht benötigt
		return 0;
	}

	@Override
	public long getSelectedOption() {
		// nicht benötigt
		return 0;
	}

	@Override
	public boolean render(final CaltetorView preview,
			final CaltetorSurface expandedView) {
		this.preview = preview;
		this.expandedView = expandedView;

		// Only the expanded surface is cleared; everything this ad shows is added to preview.
		this.expandedView.removeAllViews();

		if (handler == null)
			handler = new Handler();

		float targetValue = expandedView.getContext().getResources()
				.getDisplayMetrics().density;

		// The exact density picks the logo file: 0.75 gives "left_side_logo_ldpi.png", 1.5 gives
		// "left_side_logo_hdpi.png", and any other value, such as 1.0 or 2.0, keeps the empty
		// suffix and loads "left_side_logo.png".
		String resolutionNotation = "";
		if (targetValue == 0.75f)
			// target = ldpi
			resolutionNotation = "_ldpi";
		else if (targetValue == 1.5f)
			// target = hdpi
			resolutionNotation = "_hdpi";

		ImageView leftSideLogo = new ImageView(preview.getContext());
		leftSideLogo.setScaleType(ImageView.ScaleType.FIT_XY);
		leftSideLogo.setId(ID_LEFT_SIDE_LOGO);
		// FILL_PARENT height makes the logo as tall as the banner, and FIT_XY stretches the image
		// to fill that box.
		LayoutParams logoParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		logoParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		logoParam.setMargins(0, 0, 3, 0);
		leftSideLogo.setLayoutParams(logoParam);
		leftSideLogo.setImageDrawable(loadImageFromClassRessource(
				("left_side_logo" + resolutionNotation + ".png"),
				preview.getContext()));
		preview.addView(leftSideLogo);

		leftSideLogo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The panel's id also serves as the toggle state: if a view with that id is found,
				// it is shrunk and removed, otherwise a new one is built and grown.
				View aboutUs = TextAd.this.preview.findViewById(ID_ABOUT_US_CONTENT);

				if (aboutUs != null) {
					// Scales x from 1 to 0 and leaves y alone, pivoting on the panel's left edge
					// at half its height, so it collapses toward the logo over 500 ms;
					// setFillAfter keeps it collapsed until the listener removes it.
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
					LayoutParams aboutUsParam = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					// The panel sits right of the logo and does not cover it, so the logo stays
					// tappable to close the panel again.
					aboutUsParam.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
					aboutUsLayout.setLayoutParams(aboutUsParam);
					aboutUsLayout.setPadding(5, 3, 5, 3);

					TextView about = new TextView(v.getContext());
					about.setText("___ is in closed beta testing. Thanks for participating!");
					about.setTextColor(Color.WHITE);
					about.setTextSize(12);
					about.setTypeface(about.getTypeface(), Typeface.BOLD);

					aboutUsLayout.addView(about);

					// Tapping the panel itself closes it the same way the logo does.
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

					// The grow animation, x from 0 to 1, is started before the panel is made
					// visible, so the panel is first drawn at zero width instead of flashing at
					// full size.
					aboutUsLayout.setVisibility(View.INVISIBLE);
					TextAd.this.preview.addView(aboutUsLayout);
					aboutUsLayout.startAnimation(sa);
					aboutUsLayout.setVisibility(View.VISIBLE);
				}

			}
		});

		// No image or listener is set on this view; it only takes up the right edge that the title
		// and text are laid out LEFT_OF.
		ImageView rightSideButton = new ImageView(preview.getContext());
		rightSideButton.setId(ID_RIGHT_SIDE_BUTTON);
		LayoutParams buttonParam = new RelativeLayout.LayoutParams(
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

		LayoutParams titleTextParam = new RelativeLayout.LayoutParams(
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

		LayoutParams textParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParam.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
		textParam
				.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
		// ALIGN_PARENT_BOTTOM together with BELOW the title stretches the text box from under the
		// title down to the bottom; TOP gravity keeps the text at the top of that box.
		textParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		textParam.addRule(RelativeLayout.BELOW, ID_AD_LABEL);
		textParam.setMargins(0, 5, 0, 0);

		adText.setLayoutParams(textParam);
		adText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		preview.addView(adText);

		this.preview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The view is set to STATE_LOCKED before the worker starts; resultReceived sets it
				// back to STATE_UNKNOWN.
				changeState(TextAd.this.preview, CaltetorView.CaltetorState.STATE_LOCKED);

				PostResultNetworkWorker w = new PostResultNetworkWorker(
						TextAd.this);
				w.start();
			}
		});

		// Called only after all children have been added to preview.
		this.preview.finishedRenderingQuestion(this);

		return true;
	}

	@Override
	public void resultReceived(final Result result) {
		// The state is reset first, then the URL is opened from preview's context; the fresh-ad
		// request is posted through handler, so it runs later on the handler's thread rather than
		// here.
		changeState(preview, CaltetorView.CaltetorState.STATE_UNKNOWN);

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(result.getTextAdUrl()));

		preview.getContext().startActivity(i);

		handler.post(new Runnable() {

			@Override
			public void run() {
				preview.requestFreshAd();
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
							// A null parent makes this line throw, and the catch below swallows
							// that, so a repeated removal does nothing.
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
