/*
 * Builds and animates a two-option slider question across two containers: a compact bar inside the
 * preview view and a larger panel placed in the surface over it. render fills the preview and
 * plays a chain of three slider animations, then tells the preview it has finished. onTouch waits
 * 500 ms after a release; if no touch came in that time, it locks the slider, shows a spinner and
 * starts a network worker for this question. resultReceived stores the result on the handler's
 * thread and renders it: either a tab that opens the full panel, or, once renderResult has built
 * that panel, the others' average on its second slider. render must run before the rest, since it
 * sets handler, preview, expandedView and the first slider.
 */
package com.caltetor.client.android.model;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltetor.client.android.net.PostResultNetworkWorker;
import com.caltetor.client.android.view.InAppBrowser;
import com.caltetor.client.android.view.InAppBrowserListener;
import com.caltetor.client.android.view.CaltetorSurface;
import com.caltetor.client.android.view.CaltetorView;
import com.caltetor.client.android.view.SliderAnimation;

/**
 * Renders a slider question as a collapsed preview bar inside the CaltetorView and an expanded
 * result panel inside the CaltetorSurface. The field slider always points at whichever SeekBar the
 * user currently answers on; renderResult swaps it for the expanded one.
 */
public class SliderQuestion extends Question implements OnTouchListener,
		InAppBrowserListener {

	// View ids
	public static final int ID_LEFT_SIDE_LOGO = 3949434;
	/**
	 * Fixed ids let RelativeLayout rules and findViewById find the views built here, and onTouch
	 * tells the two answer sliders apart by comparing against ID_QUESTION_SLIDER, so every value
	 * must stay distinct from the others.
	 */
	public static final int ID_QUESTION_TEXT = 3949435;
	public static final int ID_RIGHT_SIDE_BUTTON = 3949437;
	public static final int ID_QUESTION_SLIDER = 3949436;
	public static final int ID_QUESTION_SLIDER_OTHER_PEOPLE = 3949442;
	public static final int ID_EXPAND_BUTTON = 3949441;
	public static final int ID_LEFT_OPTION = 3949439;
	public static final int ID_RIGHT_OPTION = 3949440;
	public static final int ID_LABEL_WHAT_I_THINK = 3949443;
	public static final int ID_LABEL_WHAT_OTHERS_THINK = 3949444;
	public static final int ID_LABEL_WHAT_OTHERS_THINK_LEFT = 3949445;
	public static final int ID_LABEL_WHAT_OTHERS_THINK_RIGHT = 3949446;
	public static final int ID_LABEL_WHAT_I_THINK_LEFT = 3949447;
	public static final int ID_LABEL_WHAT_I_THINK_RIGHT = 3949448;
	public static final int ID_LEFT_SIDE_LOGO_EXPANDED = 3949449;
	public static final int ID_QUESTION_SLIDER_EXPANDED = 3949450;
	public static final int ID_QUESTION_WEBVIEW = 3949451;
	public static final int ID_ABOUT_US_CONTENT = 3949438;
	public static final int ID_LINK_HOLDER = 3949452;

	/**
	 * Created once in render with no looper argument, so it is bound to the thread that called
	 * render; resultReceived posts all result handling through it and drops results while it is
	 * still null.
	 */
	private Handler handler;
	private String optionLeft;
	private String optionRight;
	/**
	 * Always the SeekBar the user is currently answering on: the compact one after render, the
	 * expanded one after renderResult, which copies the old progress before swapping.
	 * getSliderResult reads it, and onTouch checks its id and enabled state.
	 */
	private SeekBar slider;

	/**
	 * Surface that holds the tab, the browser and the expanded panel; removeAllViews is called on
	 * it in render, renderResult and forceCloseExpanded.
	 */
	private CaltetorSurface expandedView;
	private CaltetorView preview;

	/**
	 * Expanded panel; null means it is not built or has been closed. renderResultReceivedNew
	 * branches on this, and forceCloseExpanded sets it back to null once its closing animation
	 * ends.
	 */
	private RelativeLayout holder;

	/**
	 * The spinner on screen, in the preview or in holder depending on which slider posted; it is
	 * set to null each time it is removed, so a non-null value means a post is still waiting for
	 * its answer.
	 */
	private ProgressBar waiting;

	/**
	 * Set by every touch and cleared when a post is scheduled; a scheduled post only goes ahead if
	 * it is still false when the post runs.
	 */
	private boolean touchedInMeantime = false;
	/**
	 * The last post scheduled by onTouch, cancelled by each new touch so that a fresh release
	 * restarts the 500 ms wait.
	 */
	private Runnable pendingPost = null;

	/**
	 * Built hidden in renderResult, with this class as its listener so closing it leads to
	 * inAppBrowserClosed.
	 */
	private InAppBrowser browser;

	public SliderQuestion(String id, String question, String optionLeft,
			String optionRight) {
		// The base class keeps id and question text; the two options label the left and right ends
		// of every slider built here.
		super(id, question);
		this.optionLeft = optionLeft;
		this.optionRight = optionRight;
	}
	
	/**
	 * Renders a received result in one of two ways. When no panel exists and a spinner sits in the
	 * visible preview, the first result after a compact-slider post, the spinner goes and a tab is
	 * added to the surface that opens the panel. Otherwise the spinner is taken out of the panel,
	 * the others' slider is moved to the average and the answer slider is enabled again.
	 */
	private void renderResultReceivedNew(final Result r) {
		if (holder == null && waiting != null && preview != null
				&& preview.getVisibility() == View.VISIBLE) {
			// Remove previous waiting animation
			preview.removeView(waiting);
			waiting = null;
			
			// The density picks the image suffix: 0.75 gives "_ldpi", 1.5 gives "_hdpi", and any
			// other density, such as 2.0, loads the base name. Both values are exact in binary
			// floating point, so the == tests match those densities exactly.
			final float screenDensity = expandedView.getContext().getResources().getDisplayMetrics().density;
			String extension = "";
			if (screenDensity == 0.75f) { //LDPI
				extension = "_ldpi";
			} else if (screenDensity == 1.5f) { //HDPI
				extension = "_hdpi";
			}
			
			// Create button
			final ImageView expand = new ImageView(expandedView.getContext());
			expand.setImageDrawable(loadImageFromClassRessource("what_other_people_think_tab" + extension + ".png", expandedView.getContext()));
			
			// Calculate margins
			int previewPos [] = new int [2];
			int expandedPos[] = new int[2];

			// Both views are measured in screen coordinates so the tab's margins can be given
			// relative to the surface it is added to.
			preview.getLocationOnScreen(previewPos);
			expandedView.getLocationOnScreen(expandedPos);
			
			// Opening sequence: sets the expanded state, clears both click listeners so a second
			// tap cannot start it again, puts a spinner in the preview, then builds the panel 100
			// ms later through the handler, after this click handler has returned.
			expand.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeState(preview, CaltetorView.CaltetorState.STATE_EXPANDED);
					
					preview.setOnClickListener(null);
					expand.setOnClickListener(null);
					
					waiting = new ProgressBar(preview.getContext());
					// 35 dp rounded to pixels by adding 0.5 before the cast; at density 1.5 that
					// is 0.5 + 52.5, giving 53 px.
					RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams((int)(0.5f + 35f * screenDensity), (int)(0.5f + 35f * screenDensity));
					waitingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					waiting.setLayoutParams(waitingParams);
					waiting.setPadding(5, 5, 5, 5);
					preview.addView(waiting);
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							renderResult(r);
						}
					}, 100L);
				}
			});
			
			// Any touch listener on the preview is cleared, and the whole preview becomes a second
			// trigger for the same sequence as the tab, so tapping either one opens the panel.
			preview.setOnTouchListener(null);
			preview.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeState(preview, CaltetorView.CaltetorState.STATE_EXPANDED);
					
					preview.setOnClickListener(null);
					expand.setOnClickListener(null);
					
					waiting = new ProgressBar(preview.getContext());
					RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams((int)(0.5f + 35f * screenDensity), (int)(0.5f + 35f * screenDensity));
					waitingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					waiting.setLayoutParams(waitingParams);
					waiting.setPadding(5, 5, 5, 5);
					preview.addView(waiting);
					
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							renderResult(r);
						}
					}, 100L);
				}
			});
			
			// Prepare layout
			FrameLayout.LayoutParams defaultLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Places the tab 21 dp above the preview's top and centres a 188 dp width over it. At
			// density 1, with the surface at (0, 0) and a 320 px preview at (0, 400), topMargin is
			// 400 - 0 - 21 = 379 and leftMargin is 0 + (320 - 188) / 2 = 66.
			defaultLayoutParams.topMargin = previewPos[1] - expandedPos[1] - (int)(0.5f + 21f * screenDensity);
			defaultLayoutParams.leftMargin = previewPos[0] - expandedPos[0] + (preview.getWidth() - (int)(0.5f + 188f * screenDensity)) / 2;
			defaultLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			expand.setLayoutParams(defaultLayoutParams);
			
			expandedView.addView(expand);
			
			// Slide up from the bottom
			AnimationSet animationSet = new AnimationSet(true);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 0.29f, 1,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 1);
			scaleAnimation.setDuration(500);
			animationSet.addAnimation(scaleAnimation);
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(500);
			animationSet.addAnimation(alphaAnimation);
			
			expand.startAnimation(animationSet);
			// The surface is shown before the state change so the tab is visible as soon as the
			// preview enters the interaction state.
			expandedView.setVisibility(SurfaceView.VISIBLE);
			changeState(preview, CaltetorView.CaltetorState.STATE_INTERACTION);
		} else if (expandedView != null) {
			// Reached once the panel exists, such as after a release on the expanded slider; the
			// spinner was added to holder in that case, not to the preview.
			holder.removeView(waiting);
			waiting = null;
			
			SeekBar s = (SeekBar) expandedView.findViewById(ID_QUESTION_SLIDER_OTHER_PEOPLE);
			// Reads the result field, which resultReceived sets to r just before calling here; the
			// float average is truncated, so 62.8 shows as 62.
			s.setProgress((int) result.getSliderAverage());
			slider.setEnabled(true);
		}
	}

	private void renderResultReceived(final Result r) {
		if (holder == null && waiting != null && preview != null
				&& preview.getVisibility() == View.VISIBLE) {

			// Remove previous waiting animation
			preview.removeView(waiting);
			waiting = null;

			//Hide animations
			TranslateAnimation questionAnimation = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 1,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			questionAnimation.setDuration(500);
			
			View textQuestion = preview.findViewById(ID_QUESTION_TEXT);
			questionAnimation.setAnimationListener(new RemoveAfterAnimationListener(textQuestion));
			questionAnimation.setFillAfter(true);
			
			TranslateAnimation leftOption = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 1,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			leftOption.setDuration(500);
			
			View leftOptionText = preview.findViewById(ID_LEFT_OPTION);
			leftOption.setAnimationListener(new RemoveAfterAnimationListener(leftOptionText));
			leftOption.setFillAfter(true);
			
			
			TranslateAnimation rightOption = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 1,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			rightOption.setDuration(500);
			
			View rightOptionText = preview.findViewById(ID_RIGHT_OPTION);
			rightOption.setAnimationListener(new RemoveAfterAnimationListener(rightOptionText));
			rightOption.setFillAfter(true);
			
			TranslateAnimation sliderAnimation = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 1,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			sliderAnimation.setDuration(500);
			
			sliderAnimation.setAnimationListener(new RemoveAfterAnimationListener(slider));
			sliderAnimation.setFillAfter(true);

			// Expand button
			ImageView expand = new ImageView(preview.getContext());
			expand.setId(ID_EXPAND_BUTTON);
			RelativeLayout.LayoutParams expandLayout = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			expandLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			expand.setLayoutParams(expandLayout);
			expand.setVisibility(View.INVISIBLE);
			expand.setImageDrawable(loadImageFromClassRessource("right_side_button.png", preview.getContext()));
			preview.addView(expand);
			expand.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					renderResult(r);
				}
			});
			
			// See what other people think direct click on expanded
			ImageView direct = new ImageView(preview.getContext());
			RelativeLayout.LayoutParams directParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			directParams.addRule(RelativeLayout.LEFT_OF, ID_EXPAND_BUTTON);
			direct.setLayoutParams(directParams);
			direct.setVisibility(View.INVISIBLE);
			
			direct.setImageDrawable(loadImageFromClassRessource("see_what_other_people_think.png", preview.getContext()));
			preview.addView(direct);
			direct.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					renderResult(r);
				}
			});
			
			TranslateAnimation expandAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, -1F, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			expandAnimation.setDuration(500);
			expand.startAnimation(expandAnimation);
			
			expand.setVisibility(View.VISIBLE);

			TranslateAnimation directAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, -1F, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			directAnimation.setDuration(500);
			direct.startAnimation(directAnimation);
			direct.setVisibility(View.VISIBLE);

			textQuestion.startAnimation(questionAnimation);
			leftOptionText.startAnimation(leftOption);
			rightOptionText.startAnimation(rightOption);
			slider.startAnimation(sliderAnimation);
		} else if (holder != null && preview != null
				&& preview.getVisibility() == View.INVISIBLE) {
			holder.removeView(waiting);
			waiting = null;

			SeekBar s = (SeekBar) holder.findViewById(ID_QUESTION_SLIDER_OTHER_PEOPLE);
			s.setProgress((int) r.getSliderAverage());
			slider.setEnabled(true);
		}
	}

	/**
	 * Builds the expanded panel in the surface, replacing anything already there, and only when
	 * render has supplied a surface. The panel is as wide as the preview and 135 dp tall; a hidden
	 * in-app browser is added to the surface first. The answer slider is replaced by a new
	 * expanded one, then the panel rises and fades in while the preview is hidden.
	 */
	private void renderResult(Result r) {
		if (expandedView != null) {
			
			
			/*
			 * <pre>
			 * RelativeLayout holder
			 *    |- ImageView logo
			 *    |- ImageView shrink
			 *    |- TextView question
			 *    |- TextView whatIThinkLabel
			 *    |- TextView right
			 *    |- TextView left
			 *    |- SeekBar yourSlider
			 *    |- TextView label
			 *    |- TextView right
			 *    |- TextView left
			 *    |- SeekBar otherSlider
			 * </pre>
			 */

			float logicalDensity = expandedView.getContext().getResources()
					.getDisplayMetrics().density;
			String extension = "";
			if (logicalDensity == 0.75F) {
				extension = "_ldpi";
			} else if (logicalDensity == 1.5F) {
				extension = "_hdpi";
			}

			expandedView.removeAllViews();

			holder = new RelativeLayout(expandedView.getContext());

			browser = new InAppBrowser(expandedView.getContext());

			// The browser is 318 by 474 dp, swapped to 474 by 318 when the surface is wider than
			// tall. At density 1.5 a landscape surface gives (int)(0.5 + 711) = 711 px by
			// (int)(0.5 + 477) = 477 px.
			float webviewWidth = 318f;
			float webviewHeight = 474F;
			
			if (expandedView.getWidth() > expandedView.getHeight()) {
				webviewHeight = 318f;
				webviewWidth = 474F;
			}
			
			FrameLayout.LayoutParams webviewParams = new FrameLayout.LayoutParams((int)(0.5f + (webviewWidth * logicalDensity)), (int)(0.5f + (webviewHeight * logicalDensity)));
			webviewParams.gravity = Gravity.CENTER;
			
			browser.setLayoutParams(webviewParams);
			browser.setVisibility(View.INVISIBLE);
			browser.setListener(this);

			expandedView.addView(browser);
			// preview.getWidth() is read here, so the preview must already be laid out for the
			// panel to get a non-zero width.
			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
					preview.getWidth(), (int)(0.5f + 135f * logicalDensity));

			holder.setLayoutParams(layout);

			// Dark gradient with black at the bottom and grey at the top; the info panel in render
			// uses the same colours.
			GradientDrawable background = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] { 0xff000000, 0xff4d4d4d });

			holder.setBackgroundDrawable(background);

			ImageView logo = new ImageView(holder.getContext());
			logo.setScaleType(ImageView.ScaleType.FIT_XY);
			logo.setId(ID_LEFT_SIDE_LOGO_EXPANDED);

			RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			logoParams.setMargins(0, 0, 3, 0);
			logo.setLayoutParams(logoParams);
			logo.setImageDrawable(loadImageFromClassRessource("left_side_logo_expanded"
					+ extension + ".png", holder.getContext()));

			holder.addView(logo);

			ImageView shrink = new ImageView(holder.getContext());
			shrink.setId(ID_RIGHT_SIDE_BUTTON);

			RelativeLayout.LayoutParams shrinkParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			shrinkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			shrinkParams.setMargins(3, 5, 0, (int)(0.5f + 8f * logicalDensity));
			shrink.setLayoutParams(shrinkParams);
			shrink.setImageDrawable(loadImageFromClassRessource("expanded_arrow_down"
					+ extension + ".png", holder.getContext()));

			
			holder.addView(shrink);
			// The arrow sets the state to unknown and asks the preview for a fresh ad; this
			// listener does not itself remove the panel.
			shrink.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeState(preview, CaltetorView.CaltetorState.STATE_UNKNOWN);
					preview.requestFreshAd();
				}
			});

			TextView question = new TextView(holder.getContext());
			question.setId(ID_QUESTION_TEXT);
			question.setText(this.question);
			question.setTextSize(12f);
			question.setTextColor(0xFFFFFFFF);
			question.setTypeface(question.getTypeface(), Typeface.BOLD);
			RelativeLayout.LayoutParams questionParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The question sits between the logo and the arrow, level with the arrow's top; the
			// label rows below are anchored under the arrow.
			questionParams.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
			questionParams.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
			questionParams.addRule(RelativeLayout.ALIGN_TOP, ID_RIGHT_SIDE_BUTTON);
			question.setLayoutParams(questionParams);
			question.setGravity(Gravity.LEFT);
			holder.addView(question);

			// First label row: the "What You Think." heading is centred across the width, and the
			// two option labels below share its row at the far left and right.
			TextView whatIThinkLabel = new TextView(holder.getContext());
			whatIThinkLabel.setId(ID_LABEL_WHAT_I_THINK);

			whatIThinkLabel.setText("What You Think.");
			whatIThinkLabel.setTextSize(10f);
			whatIThinkLabel.setTextColor(0xFFAAAAAA);
			RelativeLayout.LayoutParams whatIThinkLabelParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			whatIThinkLabelParams.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
			whatIThinkLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			whatIThinkLabelParams.addRule(RelativeLayout.BELOW, ID_RIGHT_SIDE_BUTTON);
			whatIThinkLabel.setLayoutParams(whatIThinkLabelParams);
			whatIThinkLabel.setGravity(Gravity.CENTER_HORIZONTAL);
			holder.addView(whatIThinkLabel);

			TextView whatIThinkOptionRight = new TextView(holder.getContext());
			whatIThinkOptionRight.setId(ID_LABEL_WHAT_I_THINK_RIGHT);
			whatIThinkOptionRight.setText(optionRight);
			whatIThinkOptionRight.setTextSize(10f);
			whatIThinkOptionRight.setTextColor(0xFFFFFFFF);
			RelativeLayout.LayoutParams whatIThinkOptionRightParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			whatIThinkOptionRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			whatIThinkOptionRightParams.addRule(RelativeLayout.BELOW, ID_RIGHT_SIDE_BUTTON);
			whatIThinkOptionRightParams.setMargins(0, 0, 5, 0);
			whatIThinkOptionRight.setLayoutParams(whatIThinkOptionRightParams);
			whatIThinkOptionRight.setGravity(Gravity.RIGHT);
			holder.addView(whatIThinkOptionRight);

			TextView whatIThinkOptionLeft = new TextView(holder.getContext());
			whatIThinkOptionLeft.setId(ID_LABEL_WHAT_I_THINK_LEFT);
			whatIThinkOptionLeft.setText(optionLeft);
			whatIThinkOptionLeft.setTextSize(10f);
			whatIThinkOptionLeft.setTextColor(0xFFFFFFFF);
			RelativeLayout.LayoutParams whatIThinkOptionLeftParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			whatIThinkOptionLeftParams.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
			whatIThinkOptionLeftParams.addRule(RelativeLayout.BELOW, ID_RIGHT_SIDE_BUTTON);
			whatIThinkOptionLeftParams.setMargins(5, 0, 0, 0);
			whatIThinkOptionLeft.setLayoutParams(whatIThinkOptionLeftParams);
			whatIThinkOptionLeft.setGravity(Gravity.LEFT);
			holder.addView(whatIThinkOptionLeft);

			// The user's expanded slider is 40 dp tall with an 8 dp gap below; other views are
			// placed under it by its id.
			SeekBar yourSlider = new SeekBar(holder.getContext());
			yourSlider.setId(ID_QUESTION_SLIDER_EXPANDED);
			RelativeLayout.LayoutParams yourSliderParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					(int)(0.5f + 40f * logicalDensity));
			yourSliderParams.addRule(RelativeLayout.RIGHT_OF, logo.getId());
			yourSliderParams.addRule(RelativeLayout.BELOW, ID_RIGHT_SIDE_BUTTON);
			yourSliderParams.setMargins(0, 0, 0, (int)(0.5f + 8f * logicalDensity));
			yourSlider.setLayoutParams(yourSliderParams);
			yourSlider.setPadding(10, 0, 10, 0);
			yourSlider.setThumb(loadImageFromClassRessource(
					"slider_ball_expanded" + extension + ".png", holder.getContext()));
			// With no progress drawable, only the track image and the thumb are drawn, as on the
			// compact slider.
			yourSlider.setProgressDrawable(null);
			yourSlider.setBackgroundDrawable(loadImageFromClassRessource(
					"slider_track_expanded" + extension + ".png", holder.getContext()));
			holder.addView(yourSlider);
			// Max is 100 as on the compact slider, so the copied progress keeps its meaning on the
			// new one.
			yourSlider.setMax(100);
			yourSlider.setProgress(this.slider.getProgress());
			// From here on getSliderResult and onTouch work on the expanded slider; its id is not
			// ID_QUESTION_SLIDER, so its releases take the holder branch in onTouch.
			this.slider = yourSlider;
			
			yourSlider.setOnTouchListener(this);

			TextView label = new TextView(holder.getContext());
			label.setId(ID_LABEL_WHAT_OTHERS_THINK);

			label.setText("What Other People Think.");
			label.setTextSize(10f);
			label.setTextColor(0xFFAAAAAA);
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			labelParams.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			labelParams.addRule(RelativeLayout.BELOW, ID_QUESTION_SLIDER_EXPANDED);
			label.setLayoutParams(labelParams);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			holder.addView(label);

			TextView whatIThinkOptionRight2 = new TextView(holder.getContext());
			whatIThinkOptionRight2.setId(ID_LABEL_WHAT_OTHERS_THINK_RIGHT);
			whatIThinkOptionRight2.setText(optionRight);
			whatIThinkOptionRight2.setTextSize(10f);
			whatIThinkOptionRight2.setTextColor(0xFFFFFFFF);
			RelativeLayout.LayoutParams whatIThinkOptionRightParams2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			whatIThinkOptionRightParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			whatIThinkOptionRightParams2.addRule(RelativeLayout.BELOW, ID_QUESTION_SLIDER_EXPANDED);
			whatIThinkOptionRightParams2.setMargins(0, 0, 5, 0);
			whatIThinkOptionRight2.setLayoutParams(whatIThinkOptionRightParams2);
			whatIThinkOptionRight2.setGravity(Gravity.RIGHT);
			holder.addView(whatIThinkOptionRight2);

			TextView whatIThinkOptionLeft2 = new TextView(holder.getContext());
			whatIThinkOptionLeft2.setId(ID_LABEL_WHAT_OTHERS_THINK_LEFT);
			whatIThinkOptionLeft2.setText(optionLeft);
			whatIThinkOptionLeft2.setTextSize(10f);
			whatIThinkOptionLeft2.setTextColor(0xFFFFFFFF);
			RelativeLayout.LayoutParams whatIThinkOptionLeftParams2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			whatIThinkOptionLeftParams2.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
			whatIThinkOptionLeftParams2.addRule(RelativeLayout.BELOW, ID_QUESTION_SLIDER_EXPANDED);
			whatIThinkOptionLeftParams2.setMargins(5, 0, 0, 0);
			whatIThinkOptionLeft2.setLayoutParams(whatIThinkOptionLeftParams2);
			whatIThinkOptionLeft2.setGravity(Gravity.LEFT);
			holder.addView(whatIThinkOptionLeft2);

			SeekBar otherSlider = new SeekBar(holder.getContext());
			otherSlider.setId(ID_QUESTION_SLIDER_OTHER_PEOPLE);

			RelativeLayout.LayoutParams otherSliderParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					(int)(0.5f + 40f * logicalDensity));
			otherSliderParams.addRule(RelativeLayout.RIGHT_OF, logo.getId());
			otherSliderParams.addRule(RelativeLayout.BELOW, ID_QUESTION_SLIDER_EXPANDED);
			otherSlider.setLayoutParams(otherSliderParams);
			otherSlider.setPadding(10, 0, 10, 0);
			otherSlider.setThumb(loadImageFromClassRessource(
					"slider_ball_other_expanded" + extension + ".png",
					holder.getContext()));
			otherSlider.setBackgroundDrawable(loadImageFromClassRessource(
					"slider_track_expanded" + extension + ".png", holder.getContext()));
			otherSlider.setProgressDrawable(null);
			otherSlider.setMax(100);

			// Shows the others' average truncated to an int and is disabled so the user cannot
			// drag it.
			otherSlider.setProgress((int) r.getSliderAverage());
			otherSlider.setEnabled(false);

			holder.addView(otherSlider);
			
			// Calculate setMargins
			int previewPos [] = new int[2];
			int expandedPos[] = new int[2];
			
			preview.getLocationOnScreen(previewPos);
			expandedView.getLocationOnScreen(expandedPos);

			FrameLayout.LayoutParams defaultLayoutParams = (FrameLayout.LayoutParams) holder.getLayoutParams();
			// Puts the panel's top 85 dp above the preview's top, relative to the surface. The
			// rounding subtracts 0.5: at density 1 it is (int)84.5 = 84, so with the preview at y
			// 400 and the surface at y 0 the panel spans 316 to 451, lapping over the preview.
			defaultLayoutParams.topMargin = previewPos[1] - expandedPos[1] - (int)(85f * logicalDensity - 0.5f);
			// Left edges line up with the preview, and gravity TOP leaves horizontal position to
			// this margin alone.
			defaultLayoutParams.leftMargin = previewPos[0] - expandedPos[0];
			defaultLayoutParams.gravity = Gravity.TOP;
			holder.setLayoutParams(defaultLayoutParams);

			expandedView.addView(holder);

			// Same rise-and-fade as the tab: from 29% height anchored at the bottom edge, with
			// alpha from 0 to 1, over 500 ms.
			AnimationSet animationSet = new AnimationSet(true);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 0.29f, 1,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 1);
			scaleAnimation.setDuration(500);
			animationSet.addAnimation(scaleAnimation);
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(500);
			animationSet.addAnimation(alphaAnimation);

			// At start the surface is raised above its siblings; at the end the spinner is removed
			// from the preview and the preview is made invisible, keeping its space in the layout,
			// until forceCloseExpanded shows it again.
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					expandedView.bringToFront();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					preview.removeView(waiting);
					waiting = null;
					preview.setVisibility(View.INVISIBLE);
				}
			});

			holder.startAnimation(animationSet);

			expandedView.setVisibility(SurfaceView.VISIBLE);
		}
	}

	@Override
	public int getType() {
		// The constant 1 is returned for every instance.
		return 1;
	}

	@Override
	public long getSelectedOption() {
		// The constant -1 is returned for every instance; the answer value comes from
		// getSliderResult instead.
		return -1;
	}

	@Override
	public int getSliderResult() {
		// Progress of whichever slider is current, from 0 to 100 because both answer sliders have
		// max 100.
		return slider.getProgress();
	}

	@Override
	public boolean render(final CaltetorView preview,
			final CaltetorSurface expandedView) {
		// Builds the compact bar into the preview: logo, a right-side anchor image, both option
		// labels, the question and the answer slider. The surface is emptied, but the preview is
		// not, so views are added to whatever it already holds. It always returns true.
		final float logicalDensity = preview.getContext().getResources()
				.getDisplayMetrics().density;
		String extension = "";
		if (logicalDensity == 0.75f) { //LDPI
			extension = "_ldpi";
		} else if (logicalDensity == 1.5f) { //HDPI
			extension = "_hdpi";
		}

		this.expandedView = expandedView;
		this.preview = preview;

		this.expandedView.removeAllViews();

		// The handler is made once and reused on later render calls.
		if (this.handler == null) {
			this.handler = new Handler();
		}
		
		ImageView logo = new ImageView(preview.getContext());
		logo.setImageDrawable(loadImageFromClassRessource("left_side_logo"
				+ extension + ".png", preview.getContext()));
		logo.setScaleType(ImageView.ScaleType.FIT_XY);
		logo.setId(ID_LEFT_SIDE_LOGO);

		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		logoParams.setMargins(0, 0, 3, 0);
		logo.setLayoutParams(logoParams);

		preview.addView(logo);
		
		// Toggles an info panel: if one is shown it collapses and is removed, otherwise a new
		// panel is built to the right of the logo and grows in from width zero.
		logo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Check if already visible
				final View about = SliderQuestion.this.preview.findViewById(ID_ABOUT_US_CONTENT);
				if (about != null) {
					// Horizontal scale from 1 to 0 pivoting on the left edge; fillAfter keeps it
					// collapsed until RemoveAfterAnimationListener detaches it 300 ms after the
					// end.
					ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0F, 1, 1F, Animation.RELATIVE_TO_SELF,  0F, Animation.RELATIVE_TO_SELF, 0.5F);
					
					scaleAnimation.setDuration(500);
					scaleAnimation.setFillAfter(true);
					scaleAnimation.setAnimationListener(new RemoveAfterAnimationListener(about));
					about.startAnimation(scaleAnimation);
					return;
				}
				
				LinearLayout aboutUsPanel = new LinearLayout(v.getContext());
				GradientDrawable backgroundGradient = new GradientDrawable(
						GradientDrawable.Orientation.BOTTOM_TOP,
						new int[] { 0xff000000, 0xff4d4d4d });
				aboutUsPanel.setBackgroundDrawable(backgroundGradient);
				aboutUsPanel.setId(ID_ABOUT_US_CONTENT);
				
				RelativeLayout.LayoutParams aboutUsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				aboutUsParams.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
				
				aboutUsPanel.setLayoutParams(aboutUsParams);
				aboutUsPanel.setPadding(5, 3, 5, 3);
				
				TextView aboutUs = new TextView(v.getContext());
				aboutUs.setText("___ is in closed beta testing. Thanks for participating!");
				aboutUs.setTextColor(0xFFFFFFFF);
				aboutUs.setTextSize(12F);
				aboutUs.setTypeface(aboutUs.getTypeface(), Typeface.BOLD);
				
				aboutUsPanel.addView(aboutUs);
				
				// Tapping the panel itself closes it with the same collapse.
				aboutUsPanel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0F, 1, 1F, Animation.RELATIVE_TO_SELF,  0F, Animation.RELATIVE_TO_SELF, 0.5F);
						
						scaleAnimation.setDuration(500);
						scaleAnimation.setFillAfter(true);
						scaleAnimation.setAnimationListener(new RemoveAfterAnimationListener(v));
						v.startAnimation(scaleAnimation);
					}
				});
				
				// Grows from zero width at the left edge over 500 ms; it is added invisible and
				// shown only once its animation has started.
				ScaleAnimation scaleAnimation = new ScaleAnimation(0F, 1F, 1F, 1F, Animation.RELATIVE_TO_SELF,  0F, Animation.RELATIVE_TO_SELF, 0.5F);
				
				scaleAnimation.setDuration(500);
				aboutUsPanel.setVisibility(View.INVISIBLE);
				SliderQuestion.this.preview.addView(aboutUsPanel);
				aboutUsPanel.startAnimation(scaleAnimation);
				aboutUsPanel.setVisibility(View.VISIBLE);
			}
		});

		// This image gets an id but no drawable; its id is the anchor the question, the right
		// option and the slider use for LEFT_OF.
		ImageView expand = new ImageView(preview.getContext());
		expand.setId(ID_RIGHT_SIDE_BUTTON);
		RelativeLayout.LayoutParams expandLayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		expandLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		expandLayout.setMargins(3, 0, 0, 0);
		expand.setLayoutParams(expandLayout);
		preview.addView(expand);

		TextView rightOption = new TextView(preview.getContext());
		rightOption.setId(ID_RIGHT_OPTION);
		RelativeLayout.LayoutParams rightOptionLayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightOptionLayout.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
		rightOptionLayout.setMargins(0, 3, 0, 0);
		rightOption.setLayoutParams(rightOptionLayout);
		rightOption.setGravity(Gravity.RIGHT);
		rightOption.setText(this.optionRight);
		rightOption.setTextSize(10f);
		rightOption.setTextColor(0xFFFFFFFF);
		preview.addView(rightOption);

		TextView leftOption = new TextView(preview.getContext());
		leftOption.setId(ID_LEFT_OPTION);
		RelativeLayout.LayoutParams leftOptionLayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftOptionLayout.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
		leftOptionLayout.setMargins(0, 3, 0, 0);
		leftOption.setLayoutParams(leftOptionLayout);
		leftOption.setTextColor(0xFFFFFFFF);
		leftOption.setGravity(Gravity.LEFT);
		leftOption.setText(this.optionLeft);
		leftOption.setTextSize(10f);

		preview.addView(leftOption);

		// The question is centred in the gap between the logo and the anchor image and drawn in
		// green, apart from the white option labels.
		TextView question = new TextView(preview.getContext());
		question.setId(ID_QUESTION_TEXT);
		question.setText(this.question);
		question.setTextSize(10f);
		question.setTextColor(0xFF8CC63F);

		RelativeLayout.LayoutParams questionParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		questionParams.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
		questionParams.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
		questionParams.setMargins(0, 3, 0, 0);
		question.setLayoutParams(questionParams);
		question.setGravity(Gravity.CENTER_HORIZONTAL);
		preview.addView(question);

		SeekBar slider = new SeekBar(preview.getContext());

		slider.setId(ID_QUESTION_SLIDER);

		// The compact slider is 50 dp tall and stretches between the logo and the anchor image.
		RelativeLayout.LayoutParams sliderParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int)(0.5f + 50f * logicalDensity));
		sliderParams.addRule(RelativeLayout.RIGHT_OF, logo.getId());
		sliderParams.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
		// A top margin is applied only when the preview is taller than 50 dp. The offset subtracts
		// half the slider height from half the preview height, in pixels, so the slider is centred.
		// At density 1.0 with a 100 px preview, that is 50 - 25 = 25.
		if (this.preview.getHeight() > (int)(0.5f + 50f * logicalDensity)) {
			sliderParams.setMargins(0, preview.getHeight() / 2 - (int)((0.5f + 50f * logicalDensity) / 2f), 0, 0);
		}
		slider.setLayoutParams(sliderParams);
		slider.setPadding(10, 0, 10, 0);
		slider.setThumb(loadImageFromClassRessource("slider_ball" + extension
				+ ".png", preview.getContext()));

		// Without a progress drawable, only the track image behind and the thumb are drawn.
		slider.setProgressDrawable(null);
		slider.setBackgroundDrawable(loadImageFromClassRessource(
				"slider_track" + extension + ".png", preview.getContext()));

		preview.addView(slider);

		// Max 100 before progress 50 puts the thumb at the middle before the animation chain
		// starts.
		slider.setMax(100);
		slider.setProgress(50);
		slider.setOnTouchListener(this);

		// Three 500 ms ease-in-out animations are chained by StartOtherAnimationListener: the end
		// of each starts the next, and the end of the third tells the preview this question
		// finished rendering, about 1.5 s after render returns.
		SliderAnimation firstAnimation = new SliderAnimation(slider, 0, 75);
		firstAnimation.setDuration(500);
		firstAnimation
				.setInterpolator(new AccelerateDecelerateInterpolator());

		SliderAnimation secondAnimation = new SliderAnimation(slider, 75, 25);
		secondAnimation.setDuration(500);
		secondAnimation
				.setInterpolator(new AccelerateDecelerateInterpolator());
		firstAnimation
				.setAnimationListener(new StartOtherAnimationListener(
						secondAnimation, slider));

		SliderAnimation thirdAnimation = new SliderAnimation(slider, 25, 50);
		thirdAnimation.setDuration(500);
		thirdAnimation
				.setInterpolator(new AccelerateDecelerateInterpolator());
		secondAnimation
				.setAnimationListener(new StartOtherAnimationListener(
						thirdAnimation, slider));

		thirdAnimation
				.setAnimationListener(new BaseAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						SliderQuestion.this.preview.finishedRenderingQuestion(SliderQuestion.this);
					}
				});

		slider.startAnimation(firstAnimation);

		// Set after the animation starts; from here until renderResult the field refers to this
		// compact slider.
		this.slider = slider;

		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		touchedInMeantime = true;
		view.removeCallbacks(pendingPost);
		if (event.getAction() == MotionEvent.ACTION_UP && preview != null
				&& slider.isEnabled()) {
			final Context ctx = view.getContext();
			Runnable r;
			// The current slider's id picks the layout: the compact slider puts its spinner in the
			// preview and locks the view, while the expanded slider puts its spinner in the panel
			// and leaves the state as it is.
			if (slider.getId() == ID_QUESTION_SLIDER) {
				r = new Runnable() {
					@Override
					public void run() {
						// Double check besides removeCallbacks: if any touch came after
						// scheduling, nothing is posted.
						if (!touchedInMeantime) {
							// Lock the slider, show a progress indicator and post the result

							DisplayMetrics dm = ctx.getResources()
									.getDisplayMetrics();
							float screenDensity = dm.density;

							// Disabling the slider also stops onTouch from scheduling another post
							// until a rendered result or the error path in resultReceived enables
							// it again.
							slider.setEnabled(false);
							waiting = new ProgressBar(ctx);
							RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(
									(int)(0.5f + 35f * screenDensity), (int)(0.5f + 35f * screenDensity));
							waitingParams
									.addRule(RelativeLayout.CENTER_IN_PARENT);
							waiting.setLayoutParams(waitingParams);
							waiting.setPadding(5, 5, 5, 5);
							preview.addView(waiting);

							// The compact path moves the preview into the locked state while the
							// value is being sent.
							changeState(preview, CaltetorView.CaltetorState.STATE_LOCKED);

							// The worker is given this question, so the value it reads through
							// getSliderResult is that of the current slider.
							PostResultNetworkWorker worker = new PostResultNetworkWorker(
									SliderQuestion.this);
							worker.start();
						}
					}
				};

			} else {
				r = new Runnable() {
					@Override
					public void run() {
						if (!touchedInMeantime) {
							DisplayMetrics dm = ctx.getResources()
									.getDisplayMetrics();
							float screenDensity = dm.density;

							slider.setEnabled(false);
							waiting = new ProgressBar(ctx);
							RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(
									(int)(0.5f + 35f * screenDensity), (int)(0.5f + 35f * screenDensity));
							// Centred across the panel and level with the top of the "What You
							// Think." label, so it sits over the user's slider row.
							waitingParams
									.addRule(RelativeLayout.CENTER_HORIZONTAL);
							waitingParams
									.addRule(
											RelativeLayout.ALIGN_TOP,
											ID_LABEL_WHAT_I_THINK);
							waiting.setLayoutParams(waitingParams);
							waiting.setPadding(5, 5, 5, 5);
							holder.addView(waiting);

							PostResultNetworkWorker worker = new PostResultNetworkWorker(
									SliderQuestion.this);
							worker.start();
						}
					}
				};
			}
			// Cleared after the runnable is built but before it runs. Any touch in the next 500 ms
			// removes this post, so only the last release posts.
			touchedInMeantime = false;
			pendingPost = r;
			// The post runs on the view's thread after 500 ms, unless a later touch removes it
			// first.
			view.postDelayed(r, 500);
		}
		return false;
	}

	@Override
	public void forceCloseExpanded() {
		if (holder != null && expandedView != null
				&& expandedView.getVisibility() == View.VISIBLE) {
			preview.setVisibility(View.VISIBLE);
			AnimationSet animationSet = new AnimationSet(true);
			Animation alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(500);
			animationSet.addAnimation(alphaAnimation);

			ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 1, 0.29f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 1);
			scaleAnimation.setDuration(500);
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					expandedView.setVisibility(SurfaceView.GONE);
					expandedView.removeAllViews();
					holder = null;
				}
			});

			animationSet.addAnimation(scaleAnimation);
			holder.startAnimation(animationSet);
		}
	}

	@Override
	public void inAppBrowserClosed() {
		if (preview != null) {
			preview.requestFreshAd();
		}
	}
	
	/**
	 * Detaches a view from its parent 300 ms after its animation ends. Errors are swallowed, for
	 * example when the view has no parent by then and the cast gives null.
	 */
	class RemoveAfterAnimationListener implements Animation.AnimationListener {
		private View view;
		
		public RemoveAfterAnimationListener(View view) {
			this.view = view;
		}
		
		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			try {
				view.postDelayed(new Runnable() {
					public void run() {
						try {
							ViewGroup vg = (ViewGroup) view.getParent();
							vg.removeView(view);
						} catch (Exception e) {}
					}
				}, 300L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Chains animations: when one ends, the view's finished animation is cleared and the next one
	 * starts on the same view.
	 */
	class StartOtherAnimationListener implements Animation.AnimationListener {
		private Animation other;
		private View view;

		public StartOtherAnimationListener(Animation other, View view) {
			this.other = other;
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			view.clearAnimation();
			view.startAnimation(other);
		}
	}

	/**
	 * May be called from a network thread. The work is moved onto the handler's thread, where
	 * result is stored and the views are updated. An exception thrown while rendering is printed,
	 * and the spinner goes and the slider is enabled again.
	 */
	@Override
	public void resultReceived(final Result r) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Stored before rendering because the panel branch of
						// renderResultReceivedNew reads this field rather than the argument.
						result = r;
						
						renderResultReceivedNew(r);
					} catch (Exception e) {
						e.printStackTrace();
						// The spinner is removed from whichever parent it has, preview or panel,
						// since either can hold it.
						if (waiting != null && waiting.getParent() != null)
							((ViewGroup) waiting.getParent()).removeView(waiting);
						waiting = null;
						if (slider != null)
							slider.setEnabled(true);
					}
				}
			});

		}
	}
}
