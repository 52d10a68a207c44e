/*
 * Shows a rating question as a compact row inside a preview view and, once a rating has been
 * posted, can open a larger panel over a surface that shows the user's bar next to the others'
 * average. render builds the row, plays an intro sweep on the bar and stores the preview, the
 * surface and a Handler for later use. onTouch waits 500 ms after a finger lift and, if no touch
 * has marked the wait, disables the bar, shows a spinner and starts a PostResultNetworkWorker for
 * this question. resultReceived posts the reply to that Handler, and renderResultReceived then
 * either swaps the compact row for expand buttons or updates the open panel. The slider, holder
 * and waiting fields carry the state that these steps share.
 */
package com.caltetor.client.android.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltetor.client.android.net.PostResultNetworkWorker;
import com.caltetor.client.android.view.CaltetorSurface;
import com.caltetor.client.android.view.CaltetorView;
import com.caltetor.client.android.view.RatingAnimation;

public class RatingQuestion
extends Question
implements View.OnTouchListener
{
	/**
	 * Fixed view ids set on the generated views so RelativeLayout rules can place views against
	 * each other and findViewById can find them again; the about-us id is what turns the logo
	 * click into a toggle.
	 */
	public static final int ID_EXPAND_BUTTON = 3949441;
	public static final int ID_RIGHT_SIDE_BUTTON = 3949437;
	public static final int ID_QUESTION_TEXT = 3949435;
	public static final int ID_LEFT_SIDE_LOGO = 3949434;
	public static final int ID_QUESTION_RATING = 3949436;
	public static final int ID_QUESTION_RATING_OTHER_PEOPLE = 3949442;
	public static final int ID_LEFT_SIDE_LOGO_EXPANDED = 3949449;
	public static final int ID_ABOUT_US_CONTENT = 3949438;
	public static final int ID_QUESTION_RATING_EXPANDED = 3949450;
	public static final int ID_LABEL_WHAT_I_THINK = 3949443;
	public static final int ID_LABEL_WHAT_OTHERS_THINK = 3949444;
	/**
	 * Set by render; the container of the compact row, whose width and screen position also size
	 * and place the expanded panel.
	 */
	private CaltetorView preview;
	/**
	 * Set by render; the expanded panel is added here, and its visibility decides whether
	 * forceCloseExpanded does anything.
	 */
	private CaltetorSurface expandedView;
	/**
	 * Created on the first call to render, on the calling thread, and used by resultReceived to
	 * run view changes there; while it is null, results are dropped.
	 */
	private Handler handler;
	/**
	 * The bar whose 0 to 100 progress is reported and watched: the compact bar after render, then
	 * the expanded bar once renderResult has run.
	 */
	private RatingBar slider;
	/**
	 * Root layout of the expanded panel; set from renderResult until the close animation ends, and
	 * renderResultReceived uses it to tell the expanded case from the compact one.
	 */
	private RelativeLayout holder;
	/**
	 * Spinner shown while a rating is being posted; in the compact case a result is only handled
	 * while this is set.
	 */
	private ProgressBar waiting;
	/**
	 * Set by every touch event on a bar and cleared just before a send is scheduled; a scheduled
	 * send that finds it set is skipped.
	 */
	private boolean touchedInMeantime = false;
	public RatingQuestion(String id, String question)
	{
		super(id, question);
	}
	/**
	 * Reverses the expansion: the preview is made visible again, then the panel fades out while
	 * its height shrinks to 29 percent toward its bottom edge over 500 ms. Before any expansion,
	 * or once the surface is hidden, it does nothing.
	 */
	@Override
	public void forceCloseExpanded()
	{
		if(holder != null && expandedView != null && expandedView.getVisibility() == View.VISIBLE)
		{
    		preview.setVisibility(View.VISIBLE);
    		AnimationSet animSet = new AnimationSet(true);
    		Animation fadeOut = new AlphaAnimation(1, 0);
    		fadeOut.setDuration(500);
    		animSet.addAnimation(fadeOut);
    		ScaleAnimation zoom = new ScaleAnimation(1F, 1F, 1F, 0.29F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 1F);
    		zoom.setDuration(500);
    		zoom.setAnimationListener(new Animation.AnimationListener()
    		{

				// When the shrink ends the surface is hidden and emptied, and clearing holder
				// sends a later result down the compact branch of renderResultReceived again.
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					expandedView.setVisibility(View.GONE);
					expandedView.removeAllViews();
					holder = null;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
				
			});
    		animSet.addAnimation(zoom);
    		holder.startAnimation(animSet);
		}
	}

	/**
	 * Builds the expanded panel in a new holder and animates it open over the surface; it is
	 * reached from the expand and see-all-results images that renderResultReceived adds. It copies
	 * the progress of the current slider, so render must have run first, and it then points slider
	 * at the expanded bar so later touches and getSliderResult use that bar. Without a surface
	 * from render it does nothing.
	 */
	private void renderResult(final Result result)
	{
		if(expandedView != null)
		{
			expandedView.removeAllViews();
    		// The panel takes the preview's width so it lines up with the row it covers.
    		holder = new RelativeLayout(expandedView.getContext());
			FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
    				preview.getWidth(),
    				RelativeLayout.LayoutParams.WRAP_CONTENT);
    		holder.setLayoutParams(parentParams);
    		Drawable bg = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{
    				Color.BLACK, 0xff4d4d4d });
    		holder.setBackgroundDrawable(bg);
    		ImageView leftSideLogo = new ImageView(holder.getContext());
    		leftSideLogo.setId(ID_LEFT_SIDE_LOGO_EXPANDED);
    		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
    				RelativeLayout.LayoutParams.WRAP_CONTENT);
    		logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		logoParams.setMargins(0, 0, 3, 0);
    		leftSideLogo.setLayoutParams(logoParams);
    		leftSideLogo.setImageDrawable(loadImageFromClassRessource("left_side_logo_expanded.png", expandedView.getContext()));
    		holder.addView(leftSideLogo);
    		// Same about-us toggle as in render, but looked up inside holder and stretched to the
    		// logo's top and bottom instead of filling the panel.
    		leftSideLogo.setOnClickListener(new View.OnClickListener() 
    		{
				@Override
				public void onClick(View v) 
				{
					View aboutUsView = holder.findViewById(ID_ABOUT_US_CONTENT);
					if(aboutUsView != null)
					{
						Animation zoom = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0.5F);
						zoom.setDuration(500);
						zoom.setFillAfter(true);
						zoom.setAnimationListener(new RemoveAfterAnimationListener(aboutUsView));
						aboutUsView.startAnimation(zoom);
					}
					else
					{
						LinearLayout aboutUs = new LinearLayout(v.getContext());
		        		Drawable bg = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{
				    				Color.BLACK, 0xff4d4d4d });
		        		aboutUs.setBackgroundDrawable(bg);
		        		aboutUs.setId(ID_ABOUT_US_CONTENT);	        		
		        		RelativeLayout.LayoutParams labelParmas = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
		        				RelativeLayout.LayoutParams.WRAP_CONTENT);
		        		labelParmas.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
		        		labelParmas.addRule(RelativeLayout.ALIGN_TOP, ID_LEFT_SIDE_LOGO_EXPANDED);
		        		labelParmas.addRule(RelativeLayout.ALIGN_BOTTOM, ID_LEFT_SIDE_LOGO_EXPANDED);
		        		aboutUs.setLayoutParams(labelParmas);
		        		aboutUs.setGravity(Gravity.CENTER_VERTICAL);
		        		aboutUs.setPadding(5, 3, 5, 3);//Left, top, right, bottom
		        		TextView aboutUsLabel = new TextView(v.getContext());
		        		aboutUsLabel.setText("___ is in closed beta testing. Thanks for participating!");
		        		aboutUsLabel.setTextColor(Color.WHITE);
		        		aboutUsLabel.setTextSize(12);
		        		aboutUsLabel.setTypeface(aboutUsLabel.getTypeface(), Typeface.BOLD);
		        		aboutUs.addView(aboutUsLabel);
		        		aboutUs.setOnClickListener(new View.OnClickListener() 
    		        	{
    						
    						@Override
    						public void onClick(View v) 
    						{	
    							Animation zoom = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0.5F);
    							zoom.setDuration(500);
    							zoom.setFillAfter(true);
    							zoom.setAnimationListener(new RemoveAfterAnimationListener(v));
    							v.startAnimation(zoom);
    						}
    					});
		        		Animation zoom = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0.5F);
		        		zoom.setDuration(500);
		        		aboutUs.setVisibility(View.INVISIBLE);
		        		holder.addView(aboutUs);
		        		aboutUs.startAnimation(zoom);
		        		aboutUs.setVisibility(View.VISIBLE);
					}
				}
			});
    		ImageView rightSideButton = new ImageView(holder.getContext());
    		rightSideButton.setId(ID_RIGHT_SIDE_BUTTON);
    		RelativeLayout.LayoutParams rightArrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
    				RelativeLayout.LayoutParams.WRAP_CONTENT);
    		rightArrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		rightArrowParams.setMargins(3, 2, 0, 0);
    		rightSideButton.setLayoutParams(rightArrowParams);
    		rightSideButton.setImageDrawable(loadImageFromClassRessource("expanded_arrow_down.png", holder.getContext()));
    		holder.addView(rightSideButton);
    		// In the panel the arrow only calls requestFreshAd on the preview; it does not close
    		// the panel.
    		rightSideButton.setOnClickListener(new View.OnClickListener() 
    		{
				@Override
				public void onClick(View v) 
				{
					preview.requestFreshAd();
				}
			});
    		TextView questionLabel = new TextView(holder.getContext());
    		questionLabel.setId(ID_QUESTION_TEXT);
    		questionLabel.setText(question);
    		questionLabel.setTextSize(12);
    		questionLabel.setTextColor(Color.WHITE);
    		questionLabel.setTypeface(questionLabel.getTypeface(), Typeface.BOLD);
    		RelativeLayout.LayoutParams labelParmas = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
    				RelativeLayout.LayoutParams.WRAP_CONTENT);
    		labelParmas.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
    		// Held between the logo and the arrow and aligned with the arrow's top, so the text
    		// gets only the width left between them.
    		labelParmas.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
    		labelParmas.addRule(RelativeLayout.ALIGN_TOP, ID_RIGHT_SIDE_BUTTON);
    		questionLabel.setLayoutParams(labelParmas);
    		questionLabel.setGravity(Gravity.LEFT);
    		holder.addView(questionLabel);
    		TextView whatIThink = new TextView(holder.getContext());
    		whatIThink.setId(ID_LABEL_WHAT_I_THINK);
    		whatIThink.setText("What You Think.");
    		whatIThink.setTextSize(10);
    		whatIThink.setTextColor(0xffaaaaaa);
    		RelativeLayout.LayoutParams whatIThinkParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
    				RelativeLayout.LayoutParams.WRAP_CONTENT);
    		whatIThinkParams.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
    		whatIThinkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		whatIThinkParams.addRule(RelativeLayout.BELOW, ID_RIGHT_SIDE_BUTTON);
    		whatIThink.setLayoutParams(whatIThinkParams);
    		whatIThink.setGravity(Gravity.CENTER_HORIZONTAL);
    		holder.addView(whatIThink);
    		RatingBar mySliderBar = new RatingBar(holder.getContext());
    		mySliderBar.setId(ID_QUESTION_RATING_EXPANDED);
    		RelativeLayout.LayoutParams myRatingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
    				RelativeLayout.LayoutParams.WRAP_CONTENT);
    		myRatingParams.addRule(RelativeLayout.RIGHT_OF, leftSideLogo.getId());
    		myRatingParams.addRule(RelativeLayout.BELOW, ID_RIGHT_SIDE_BUTTON);
    		// The negative left margin pulls the bar 10 px toward the logo, as on the compact bar.
    		myRatingParams.setMargins(-10, 0, 0, 0);
    		mySliderBar.setLayoutParams(myRatingParams);
    		mySliderBar.setPadding(0, 0, 0, 0);
    		mySliderBar.setMax(100);
    		// Starts at the value the user chose on the compact bar; this needs slider to still be
    		// the compact bar, which the next assignment changes.
    		mySliderBar.setProgress(slider.getProgress());
    		holder.addView(mySliderBar);
    		slider = mySliderBar;
    		// Touches on this bar also go to onTouch, which sees an id other than
    		// ID_QUESTION_RATING and puts its spinner in holder.
    		mySliderBar.setOnTouchListener(this);
    		TextView othersSliderLabel = new TextView(holder.getContext());
    		othersSliderLabel.setId(ID_LABEL_WHAT_OTHERS_THINK);
    		othersSliderLabel.setText("What Other People Think.");
    		othersSliderLabel.setTextSize(10);
    		othersSliderLabel.setTextColor(0xffaaaaaa);
    		RelativeLayout.LayoutParams labelOthersThinkParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
    				RelativeLayout.LayoutParams.WRAP_CONTENT);
    		labelOthersThinkParams.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
    		labelOthersThinkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		labelOthersThinkParams.addRule(RelativeLayout.BELOW, ID_QUESTION_RATING_EXPANDED);
    		// Negative top margins here and on the others' bar close up the vertical gaps between
    		// label and bar by 10 px.
    		labelOthersThinkParams.setMargins(0, -10, 0, 0);
    		othersSliderLabel.setLayoutParams(labelOthersThinkParams);
    		othersSliderLabel.setGravity(Gravity.CENTER_HORIZONTAL);
    		holder.addView(othersSliderLabel);
    		RatingBar othersSliderBar = new RatingBar(holder.getContext());
    		othersSliderBar.setId(ID_QUESTION_RATING_OTHER_PEOPLE);
    		RelativeLayout.LayoutParams othersRatingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
    				RelativeLayout.LayoutParams.WRAP_CONTENT);
    		othersRatingParams.addRule(RelativeLayout.RIGHT_OF, leftSideLogo.getId());
    		othersRatingParams.addRule(RelativeLayout.BELOW, ID_QUESTION_RATING_EXPANDED);
    		othersRatingParams.setMargins(-10, -10, 0, 0);
    		othersSliderBar.setLayoutParams(othersRatingParams);
    		othersSliderBar.setPadding(0, 0, 0, 0);
    		holder.addView(othersSliderBar);
    		othersSliderBar.setMax(100);
    		// The average is truncated to int, so 72.9 shows as 72 on the 0 to 100 scale.
    		othersSliderBar.setProgress((int) result.getSliderAverage());
    		// Disabled so the others' average cannot be dragged.
    		othersSliderBar.setEnabled(false);
    		// The surface is padded so the panel's top-left lands at the preview's x and 95 px
    		// above the preview's top, both measured on screen; a preview at (0, 700) over a
    		// surface at (0, 0) gives left padding 0 and top padding 605.
    		int[] availablePlaceTopLeft = new int[2];
    		int[] wholePlaceTopLeft = new int[2];
    		preview.getLocationOnScreen(availablePlaceTopLeft);
    		expandedView.getLocationOnScreen(wholePlaceTopLeft);
    		expandedView.removeAllViews();
    		expandedView.setPadding(availablePlaceTopLeft[0] - wholePlaceTopLeft[0], availablePlaceTopLeft[1] - wholePlaceTopLeft[1] - 95, 0, 0);
    		expandedView.addView(holder);
    		AnimationSet animationSet = new AnimationSet(true);
    		// Grows from 29 percent of its height to full, anchored at the bottom edge, while
    		// fading in over 500 ms, the reverse of forceCloseExpanded.
    		ScaleAnimation grow = new ScaleAnimation(1, 1, 0.29F, 1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 1F);
    		grow.setDuration(500);
    		animationSet.addAnimation(grow);
    		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
    		fadeIn.setDuration(500);
    		animationSet.addAnimation(fadeIn);
    		fadeIn.setAnimationListener(new AnimationListener()
    		{

				// Hiding the preview only after the fade-in is what lets the expanded branch of
				// renderResultReceived run, since that branch needs the preview to be invisible.
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					preview.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
	    			
    		});
    		holder.startAnimation(animationSet);
    		expandedView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Progress of whichever bar slider points at, 0 to 100 given setMax(100); render must have
	 * run, since slider is set there.
	 */
	@Override
	public int getSliderResult() 
	{
		return slider.getProgress();
	}

	@Override
	public long getSelectedOption()
	{
		return -1;//No options since a slider question
	}

	@Override
	public int getType() 
	{
		return 2;
	}
	

	/**
	 * Removes a view from its parent 300 ms after an animation on it ends; used for the about-us
	 * panel and for the question text and bar that slide away, whose animations all keep their end
	 * frame until then.
	 */
	class RemoveAfterAnimationListener
	implements AnimationListener
	{
		private View v;
		public RemoveAfterAnimationListener(View v)
		{
			this.v = v;
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			try
			{
				v.postDelayed(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						// If the view has no parent by then, for example because it was already
						// removed, the cast gives null and removeView throws, which is ignored.
						try
						{
							((ViewGroup) v.getParent()).removeView(v);
						}
						catch(Exception e)
						{}
						
					}
				}, 300);//Remove the view shortly after the animation has ended
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
		
	};

	/**
	 * Schedules a post of the rating 500 ms after a finger lift on an enabled bar, once render has
	 * set preview. Returning false leaves the event unconsumed, so the RatingBar still handles the
	 * drag itself.
	 */
	@Override
	public boolean onTouch(final View v, MotionEvent event) 
	{
		touchedInMeantime = true;
		if(event.getAction() ==  MotionEvent.ACTION_UP && preview != null && slider.isEnabled())
		{
			final int selectedRatingdInt = slider.getProgress();
			final Context ctx = v.getContext();
			Runnable send;
			// The compact bar centers its spinner in the preview; the expanded bar puts it in
			// holder level with the "What You Think." label, which is where renderResultReceived
			// later looks for it.
			if(slider.getId() == ID_QUESTION_RATING)
			{
				send = new Runnable()
				{
					public void run() 
					{
						if(!touchedInMeantime)
						{
							// The bar stays disabled, blocking new sends, until the expanded
							// branch of renderResultReceived or the error path in resultReceived
							// enables it again.
							slider.setEnabled(false);
							waiting = new ProgressBar(ctx);
							RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							waitingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
							waiting.setLayoutParams(waitingParams);
							waiting.setPadding(5,5,5,5);
							preview.addView(waiting);
							new PostResultNetworkWorker(RatingQuestion.this).start();
						}
					}
					
				};
			}
			else
			{
				send = new Runnable() 
				{

					@Override
					public void run() 
					{
    					if(!touchedInMeantime)
    					{
    						slider.setEnabled(false);
    						waiting = new ProgressBar(ctx);
    						RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
    								RelativeLayout.LayoutParams.WRAP_CONTENT);
    						waitingParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    						waitingParams.addRule(RelativeLayout.ALIGN_TOP, ID_LABEL_WHAT_I_THINK);
    						waiting.setLayoutParams(waitingParams);
    						waiting.setPadding(5,5,5,5);
    						holder.addView(waiting);
    						new PostResultNetworkWorker(RatingQuestion.this).start();
    					}
					}
					
				};
			}
			// Cleared after the runnable is built and right before it is posted, so only touches
			// after this lift mark the flag.
			touchedInMeantime = false;
			v.postDelayed(send, 500);//Send only if the slider was not touched again in the meantime
		}
		return false;
	}

	/**
	 * Builds the compact row in the preview: a logo with the about-us toggle, an empty image at
	 * the right, the question text and a five-star bar. It stores preview and surface for the
	 * other methods and returns true.
	 */
	@Override
	public boolean render(final CaltetorView preview, CaltetorSurface expandedView) 
	{
		this.expandedView = expandedView;
		this.preview = preview;
		// The Handler binds to the looper of the thread that calls render, so results posted later
		// run on that thread; it is kept across renders.
		if(handler == null)
		{
			handler = new Handler();
		}
		ImageView leftSideLogo = new ImageView(preview.getContext());
		leftSideLogo.setId(ID_LEFT_SIDE_LOGO);
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		logoParams.setMargins(0, 0, 3, 0);
		leftSideLogo.setLayoutParams(logoParams);
		leftSideLogo.setImageDrawable(loadImageFromClassRessource("left_side_logo.png", preview.getContext()));
		preview.addView(leftSideLogo);
		leftSideLogo.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// If a panel with ID_ABOUT_US_CONTENT is already in the preview it shrinks toward
				// its left edge and is removed; otherwise a new one is built right of the logo and
				// grown from zero width, so a second panel is not added while one is there.
				View aboutUsView = preview.findViewById(ID_ABOUT_US_CONTENT);
				if(aboutUsView != null)
				{
					Animation zoom = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0.5F);
					zoom.setDuration(500);
					zoom.setFillAfter(true);
					zoom.setAnimationListener(new RemoveAfterAnimationListener(aboutUsView));
					aboutUsView.startAnimation(zoom);
				}
				else
				{
	        		LinearLayout aboutUs = new LinearLayout(v.getContext());
	        		Drawable bg = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{
			    				Color.BLACK, 0xff4d4d4d });
	        		aboutUs.setBackgroundDrawable(bg);
	        		aboutUs.setId(ID_ABOUT_US_CONTENT);	        		
	        		RelativeLayout.LayoutParams labelParmas = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
	        				RelativeLayout.LayoutParams.FILL_PARENT);
	        		labelParmas.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
	        		aboutUs.setLayoutParams(labelParmas);
	        		aboutUs.setPadding(5, 3, 5, 3);//Left, top, right, bottom
	        		TextView aboutUsLabel = new TextView(v.getContext());
	        		aboutUsLabel.setText("___ is in closed beta testing. Thanks for participating!");
	        		aboutUsLabel.setTextColor(Color.WHITE);
	        		aboutUsLabel.setTextSize(12);
	        		aboutUsLabel.setTypeface(aboutUsLabel.getTypeface(), Typeface.BOLD);
	        		aboutUs.addView(aboutUsLabel);
	        		// Tapping the panel itself closes it the same way.
	        		aboutUs.setOnClickListener(new View.OnClickListener() 
		        	{
						
						@Override
						public void onClick(View v) 
						{	
							Animation zoom = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0.5F);
							zoom.setDuration(500);
							zoom.setFillAfter(true);
							zoom.setAnimationListener(new RemoveAfterAnimationListener(v));
							v.startAnimation(zoom);
						}
					});
	        		Animation zoom = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0.5F);
	        		zoom.setDuration(500);
	        		aboutUs.setVisibility(View.INVISIBLE);
	        		preview.addView(aboutUs);
	        		aboutUs.startAnimation(zoom);
	        		aboutUs.setVisibility(View.VISIBLE);
				}
			}
		});
		// No drawable is set on this image; it only serves as the right-hand anchor for the
		// question text.
		ImageView rightSideButton = new ImageView(preview.getContext());
		rightSideButton.setId(ID_RIGHT_SIDE_BUTTON);
		RelativeLayout.LayoutParams rightArrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightArrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightArrowParams.setMargins(3, 0, 0, 0);
		rightSideButton.setLayoutParams(rightArrowParams);
		preview.addView(rightSideButton);
		TextView questionLabel = new TextView(preview.getContext());
		questionLabel.setId(ID_QUESTION_TEXT);
		questionLabel.setText(question);
		questionLabel.setTextSize(10);
		questionLabel.setTextColor(0xff8cc63f);
		RelativeLayout.LayoutParams labelParmas = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		labelParmas.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
		labelParmas.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
		questionLabel.setLayoutParams(labelParmas);
		questionLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		preview.addView(questionLabel);
		RatingBar mySliderBar = new RatingBar(preview.getContext());
		mySliderBar.setId(ID_QUESTION_RATING);
		RelativeLayout.LayoutParams myRatingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		myRatingParams.addRule(RelativeLayout.RIGHT_OF, leftSideLogo.getId());
		myRatingParams.setMargins(-10, 0, 0, 0);
		mySliderBar.setLayoutParams(myRatingParams);
		mySliderBar.setPadding(0, 0, 0, 0);
		preview.addView(mySliderBar);
		// With max 100 over five stars, progress maps to half a star per 10, so the starting 50
		// shows as two and a half stars.
		mySliderBar.setNumStars(5);
		mySliderBar.setMax(100);
		mySliderBar.setProgress(50);
		mySliderBar.setOnTouchListener(this);
		// Intro sweep: three RatingAnimations with the arguments 0 to 100, 100 to 0 and 0 to 50,
		// each 500 ms, chained by StartOtherAnimationListener; only when the last one ends is
		// finishedRenderingQuestion called on the preview.
		RatingAnimation up = new RatingAnimation(mySliderBar, 0, 100);
		up.setDuration(500);
		up.setInterpolator(new AccelerateDecelerateInterpolator());
		RatingAnimation down = new RatingAnimation(mySliderBar, 100, 0);
		down.setDuration(500);
		down.setInterpolator(new AccelerateDecelerateInterpolator());
		up.setAnimationListener(new StartOtherAnimationListener(down, mySliderBar));
		RatingAnimation toCenter = new RatingAnimation(mySliderBar, 0, 50);
		toCenter.setDuration(500);
		toCenter.setInterpolator(new AccelerateDecelerateInterpolator());
		down.setAnimationListener(new StartOtherAnimationListener(toCenter, mySliderBar));
		toCenter.setAnimationListener(new Question.BaseAnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				preview.finishedRenderingQuestion(RatingQuestion.this);
			}	
		});
		mySliderBar.startAnimation(up);
		// slider stays this compact bar until renderResult replaces it.
		slider = mySliderBar;
		return true;//This method returns whether it rendered correctly	
	}
	
	/**
	 * Chains animations on one view: when one ends, the view's current animation is cleared and
	 * the next one is started on it.
	 */
	class StartOtherAnimationListener
	implements AnimationListener
	{
		private Animation other;
		private View on;
		public StartOtherAnimationListener(Animation other, View on)
		{
			this.other = other;
			this.on = on;
		}
		@Override
		public void onAnimationEnd(Animation animation) 
		{
			on.clearAnimation();
			on.startAnimation(other);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
		
	};
	
	/**
	 * Handles a reply in one of two ways. With no panel, a spinner pending and the preview
	 * visible, it removes the spinner, slides the question text and bar off to the right and
	 * slides in an expand button and a see-all-results image from the left, both of which call
	 * renderResult with this result. With a panel open and the preview hidden, it removes the
	 * spinner from holder, shows the new average and re-enables the bar. Any other state leaves
	 * the views unchanged.
	 */
	private void renderResultReceived(final Result result)
	{
		if(holder == null && waiting != null && preview != null && preview.getVisibility() == View.VISIBLE)
		{
			preview.removeView(waiting);
			waiting = null;
			// Moves from its place to one parent width to the right over 500 ms and keeps the end
			// frame until the listener removes the view.
			TranslateAnimation questionAway = new TranslateAnimation(Animation.ABSOLUTE, 0F, Animation.RELATIVE_TO_PARENT, 1F, Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F);
			questionAway.setDuration(500);
			View questionView = preview.findViewById(ID_QUESTION_TEXT);
			questionAway.setAnimationListener(new RemoveAfterAnimationListener(questionView));
			questionAway.setFillAfter(true);
			TranslateAnimation sliderAway = new TranslateAnimation(Animation.ABSOLUTE, 0F, Animation.RELATIVE_TO_PARENT, 1F, Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F);
			sliderAway.setDuration(500);
			sliderAway.setAnimationListener(new RemoveAfterAnimationListener(slider));
			sliderAway.setFillAfter(true);
			// The expand button sits at the right edge, and see-all-results is placed to its left
			// by this id.
			ImageView expand = new ImageView(preview.getContext());
			expand.setId(ID_EXPAND_BUTTON);
			RelativeLayout.LayoutParams expandButtonParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			expandButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			expand.setLayoutParams(expandButtonParams);
			expand.setVisibility(View.INVISIBLE);
			expand.setImageDrawable(loadImageFromClassRessource("right_side_button.png", preview.getContext()));
			preview.addView(expand);
			expand.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					renderResult(result);
				}
				
			});
			ImageView seeAllResults = new ImageView(preview.getContext());
			RelativeLayout.LayoutParams resultsParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			resultsParams.addRule(RelativeLayout.LEFT_OF, ID_EXPAND_BUTTON);
			seeAllResults.setLayoutParams(resultsParams);
			seeAllResults.setVisibility(View.INVISIBLE);
			seeAllResults.setImageDrawable(loadImageFromClassRessource("see_what_other_people_think.png", preview.getContext()));
			preview.addView(seeAllResults);
			seeAllResults.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					renderResult(result);
				}
				
			});
			// Starts one parent width to the left of its place and slides in over 500 ms.
			TranslateAnimation movedFromLeftIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1F, Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0);
			movedFromLeftIn.setDuration(500);
			expand.startAnimation(movedFromLeftIn);
			expand.setVisibility(View.VISIBLE);
			TranslateAnimation seeAllResultsFromLeftIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1F, Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0);
			seeAllResultsFromLeftIn.setDuration(500);
			seeAllResults.startAnimation(seeAllResultsFromLeftIn);
			seeAllResults.setVisibility(View.VISIBLE);
			questionView.startAnimation(questionAway);
			slider.startAnimation(sliderAway);
		}
		else if(holder != null && preview != null && preview.getVisibility() == View.INVISIBLE)
		{
			// This matches the spinner that onTouch added to holder for the expanded bar.
			holder.removeView(waiting);
			waiting = null;
			((RatingBar) holder.findViewById(ID_QUESTION_RATING_OTHER_PEOPLE)).setProgress((int) result.getSliderAverage());
			slider.setEnabled(true);
		}
	}

	/**
	 * When render has never run, handler is null and the result is dropped.
	 */
	@Override
	public void resultReceived(final Result result) 
	{
		if(handler != null)
		{
			// The network callback may come from a worker thread, so view changes are posted to
			// the handler created on the rendering thread; an exception from them is printed, and the
			// spinner goes and the slider is enabled again.
			handler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						renderResultReceived(result);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						if(waiting != null && waiting.getParent() != null)
							((ViewGroup) waiting.getParent()).removeView(waiting);
						waiting = null;
						if(slider != null)
							slider.setEnabled(true);
					}
				}
			});
		}
	}
}
