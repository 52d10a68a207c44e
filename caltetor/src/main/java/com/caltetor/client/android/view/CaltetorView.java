/*
 * Builds the question banner and decides when a new question may be fetched. The constructor adds
 * app and device parameters to the shared static Ajax.DOMAIN query. Each fetch goes through
 * requestFreshAd, which either replays a prefetched question or starts a
 * FetchImpressionNetworkWorker, and results arrive through the two finishedLoadingQuestion
 * overloads. A question is rendered only while this view and its parent are visible; otherwise it
 * is kept and the listener is told one is available. The inner state object gates every refresh,
 * and delayed refreshes run on the shared Handler.
 */
package com.caltetor.client.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.caltetor.client.android.CaltetorStatusListener;
import com.caltetor.client.android.model.Question;
import com.caltetor.client.android.net.Ajax;
import com.caltetor.client.android.net.FetchImpressionNetworkWorker;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * The host view for questions. It builds the shared request query from device data, measures
 * itself at a fixed banner size, and uses CaltetorState to decide when a new question may be
 * fetched.
 */
public class CaltetorView extends RelativeLayout {

	/**
	 * These statics are shared by all instances, and each new view overwrites them.
	 */
	private static String URBIAN_APP_ID;
	private int TEST_TYPE = 1;
	private boolean TEST_MODE = false;

	private Activity on;
	private static String ANDROID_ID;
	private static String MODEL;
	private static String ANDROID_VERSION;
	/**
	 * Stay -1 when no fix from the last 12 hours is found; in that case lat and long are left out
	 * of the query.
	 */
	private static double LOCATION_LONG;
	private static double LOCATION_LAT;
	private static String LANGUAGE;

	/**
	 * Set to true after the first measure pass, just before threads waiting on this view's monitor
	 * are woken.
	 */
	private boolean meassured = false;
	private CaltetorState state = new CaltetorState();
	private CaltetorSurface surface;
	private CaltetorStatusListener listener;
	/**
	 * Holds a question that was fetched while the view was hidden, so the next requestFreshAd can
	 * show it without fetching again.
	 */
	private Question prefechedQuestion=null;
	/**
	 * The delayed refresh compares this against its own question by identity.
	 */
	private Question curQuestion=null;
	private Handler handler;

	public CaltetorView(final Activity on, String app_id, boolean isTestMode) {
		super(on);
		TEST_MODE = isTestMode;
		URBIAN_APP_ID=app_id;
		// Reassigning from BASE_DOMAIN means a second view replaces the earlier parameters instead
		// of adding to them.
		Ajax.DOMAIN = Ajax.BASE_DOMAIN + "&appid=" + URBIAN_APP_ID;
		ANDROID_ID = Secure.getString(getContext().getContentResolver(), Secure.ANDROID_ID);
		Ajax.DOMAIN += "&uid=" + ANDROID_ID;
		ANDROID_VERSION = android.os.Build.VERSION.SDK;
		Ajax.DOMAIN += "&av=" + ANDROID_VERSION;

		// The four build fields are joined with colons and then URL-encoded, because they can hold
		// characters that are not allowed in a query.
		MODEL = URLEncoder.encode(android.os.Build.BRAND + ":"
				+ android.os.Build.MODEL + ":" + android.os.Build.DEVICE + ":"
				+ android.os.Build.PRODUCT);
		Ajax.DOMAIN += "&am=" + MODEL;

		Locale l = getResources().getConfiguration().locale;
		// Used when there is no locale; otherwise the locale gives a three-letter code, for
		// example "deu" for German.
		LANGUAGE = "eng";
		if (l != null) {
			LANGUAGE = l.getISO3Language();
		}
		Ajax.DOMAIN += "&lang=" + LANGUAGE;

		LOCATION_LONG = -1;
		LOCATION_LAT = -1;
		// Any failure here leaves both coordinates at -1 and adds no location parameters.
		try {
			LocationManager lm = (LocationManager) on.getApplication().getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				Location ll = null;
				try {
					// GPS is tried first; the network provider is used only if GPS returns nothing
					// or throws, for example a SecurityException when the permission is missing.
					ll = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				} catch (Exception e) {
				}
				if (ll == null) {
					try {
						ll = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					} catch (Exception e) {
					}
				}
				// 1000*60*60*12 = 43,200,000 ms, which is 12 hours; older fixes are ignored.
				if (ll != null && (System.currentTimeMillis() - ll.getTime()) < 1000 * 60 * 60 * 12) {
					LOCATION_LAT = ll.getLatitude();
					LOCATION_LONG = ll.getLongitude();
					Ajax.DOMAIN += "&lat=" + LOCATION_LAT+"&long=" + LOCATION_LONG;
				}
			}
		} catch (Exception e) {
		}
		handler = new Handler();
		
		// FILL_PARENT is requested here, but onMeasure forces a fixed banner size anyway.
		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { 0xFF000000, 0xFF4D4D4D });
		setBackgroundDrawable(gd);
		
		surface  = new CaltetorSurface(on);
		// addContentView puts the surface above the activity's existing layout and spreads it over
		// the whole window.
		on.addContentView(surface, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.on = on;
	}

	public Activity getActivity() {
		return on;
	}

	public int getTestType() {
		return TEST_TYPE;
	}

	public boolean isMeassured() {
		return meassured;
	}

	public boolean isTestMode() {
		return TEST_MODE;
	}

	/**
	 * Example at density 2.0: hpix = 100.5, giving a height of 100; wpix = 600.5 and margin = 30.
	 * A parent offering 1080 gets min(1080, 660.5), so 660 wide. A parent offering 480 gets 480,
	 * which the max then raises to 570, so the width never drops below wpix minus one margin.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// base size of 300x50 dp, scaled to pixels
		float hpix = 50.0f;
		float wpix = 300.0f;
		try {
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			// Adding 0.5 before the later int cast rounds to the nearest pixel.
			hpix = 0.5f + hpix * dm.density;
			wpix = 0.5f + wpix * dm.density;
		} catch (Exception e) {
			// If this fails, the unscaled dp values are used as pixel sizes.
			e.printStackTrace();
		}

		int margin = (int) (wpix / 20);

		int wspec = (int) Math.min(MeasureSpec.getSize(widthMeasureSpec), wpix
				+ margin * 2);

		wspec = Math.max(wspec, (int) (wpix - margin));

		super.onMeasure(
				MeasureSpec.makeMeasureSpec(wspec, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) hpix, MeasureSpec.EXACTLY));

		meassured = true;
		// Wakes any thread blocked in wait() on this view until it has a size.
		synchronized (this) {
			this.notifyAll();
		}

	}

	public void finishedLoadingQuestion(int errorCode, String message) {
		// Removes the loading spinner as well; setting STATE_UNKNOWN afterwards lets the next
		// requestFreshAd go ahead at once.
		this.removeAllViews();
		if(listener!=null){
			try{
				listener.onNoFill(errorCode, message);
			}catch(Exception e){
				Log.e("Caltetor", "You have an error in your onNoFill() method: "+e);
			}
		}
		state.setCurState(CaltetorState.STATE_UNKNOWN);
	}

	public void finishedLoadingQuestion(Question fetchedQuestion) {
		this.removeAllViews();
			if (fetchedQuestion != null) {
				boolean vis= true;
				// Only this view and its direct parent are checked, and having no parent counts as
				// not visible.
				if(super.getVisibility()!=VISIBLE){
					vis=false;
				}
				if(this.getParent()==null){
					vis=false;
				}else if(this.getParent() instanceof View){
					if(((View)this.getParent()).getVisibility()!=VISIBLE){
						vis=false;
					}
				}
				if(vis){
					fetchedQuestion.render(this, surface);
				}else{
					// isFreshRequestAllowed accepts STATE_PREFECHED, so the next request uses this
					// question right away.
					prefechedQuestion=fetchedQuestion;
					state.setCurState(CaltetorState.STATE_PREFECHED);
					if(listener!=null){
						try{
							listener.onQuestionAvailable();
						}catch(Exception e){
							Log.e("View", "You have an error in your onQuestionAvailable() method: "+e);
						}
					}
				}
			} else {
				prefechedQuestion=null;
				if(listener!=null){
					try{
						listener.onNoFill(CaltetorStatusListener.STATUS_OTHER_PROBLEM, "SDK error, this should not happen.");
					}catch(Exception e){
						Log.e("View", "You have an error in your onNoFill() method: "+e);
					}
				}
				state.setCurState(CaltetorState.STATE_UNKNOWN);
			}
			// Set even when the question was only stored or was null, so the last result always
			// replaces the previous question.
			curQuestion=fetchedQuestion;
	}

	public void finishedRenderingQuestion(final Question q) {
		state.setCurState(CaltetorState.STATE_IMPRESSION);
		if(listener!=null){
			try{
				listener.onNewAdReceived();
			}catch(Exception e){
				Log.e("View", "You have an error in your onNewAdReceived() method: "+e);
			}
		}
		// refresh once the same question has been shown long enough
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The refresh is skipped if a newer question replaced this one or the state has
				// moved on, for example to interaction.
				if(curQuestion!=null && curQuestion==q && state.curState==CaltetorState.STATE_IMPRESSION){
					requestFreshAd();
				}
			}
		}, 121000);
	}

	
	public void requestFreshAd(){
		if(!state.isFreshRequestAllowed()){
			return;
		}
		// Setting REQUESTED first makes any further call return early until loading ends.
		state.setCurState(CaltetorState.STATE_REQUESTED);
		this.removeAllViews();
		// The last ad's tap action goes with its views, so a tap runs only the ad shown.
		this.setOnClickListener(null);
		// The small centred spinner shows until finishedLoadingQuestion clears the views.
		ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		progress.setLayoutParams(params);
		addView(progress);
		
		if(curQuestion!=null){
			// Closes any expanded view of the current question before the reference is dropped.
			curQuestion.forceCloseExpanded();
		}
		curQuestion=null;
		if(prefechedQuestion!=null){
			Question q=prefechedQuestion;
			prefechedQuestion=null;
			// The stored question goes through the normal path again, so visibility is checked
			// anew; if the view is still hidden, the question is stored again.
			finishedLoadingQuestion(q);
		}else{
			FetchImpressionNetworkWorker worker = new FetchImpressionNetworkWorker(this, handler);
			worker.start();
		}
	}
	
	
	/**
	 * An inner class, not a static one, so it can use the outer handler and call requestFreshAd.
	 */
	public class CaltetorState{
		
		public static final int STATE_REQUESTED = 0;
		public static final int STATE_IMPRESSION = 1;
		public static final int STATE_INTERACTION = 2;
		public static final int STATE_EXPANDED = 3;
		public static final int STATE_PREFECHED = 4;
		public static final int STATE_UNKNOWN = 5;
		public static final int STATE_LOCKED = 6;
		/**
		 * 120,000 ms (2 minutes) measured from the last REQUESTED; 10,000 ms (10 s) measured from
		 * the last state change.
		 */
		private static final long MIN_TIME_BETWEEN_REQUESTS = 1000*60*2;
		private static final long MIN_TIME_VISIBLE_VIEW_ALL = 1000*10;
		
		private int curState=STATE_UNKNOWN;
		private long lastStateChange;
		private long lastRequest;
		
		protected int getCurState(){ return curState; }
		/**
		 * Example: a request at t=0 and an impression at t=5 s; at t=100 s the gap is 100,000 ms,
		 * which is not over 120,000, so the answer is false. Unknown state values also return
		 * false.
		 */
		protected boolean isFreshRequestAllowed(){
			if(curState==STATE_UNKNOWN){
				return true;
			}else if(curState==STATE_LOCKED){
				return false;
			}else if(curState==STATE_PREFECHED){
				return true;
			}else if(curState==STATE_REQUESTED){
				return false;
			}else if(curState==STATE_IMPRESSION){
				if(System.currentTimeMillis()-lastRequest>MIN_TIME_BETWEEN_REQUESTS){
					return true;
				}
				return false;
			}else if(curState==STATE_INTERACTION){
				if(System.currentTimeMillis()-lastStateChange>MIN_TIME_VISIBLE_VIEW_ALL){
					return true;
				}
				return false;
			}else if(curState==STATE_EXPANDED){
				return false;
			}
			return false;
		}
		protected void setCurState(final int state){
			// Every call resets lastStateChange, even when the state stays the same. Each call
			// that sets INTERACTION schedules one more delayed check.
			lastStateChange=System.currentTimeMillis();
			if(state==STATE_REQUESTED){
				lastRequest=System.currentTimeMillis();
			}
			curState=state;
			if(state==STATE_INTERACTION){
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The 11 s delay goes past the 10 s gap, so requestFreshAd can go ahead
						// if the state has not changed since.
						if(curState==STATE_INTERACTION){
							requestFreshAd();
						}
					}
				}, 11000);
			}
		}
	}
	
	/**
	 * Lets other code push states such as interaction, expanded or locked into the refresh rules.
	 */
	public void reportState(int state){
		this.state.setCurState(state);
	}

	public void setListener(CaltetorStatusListener listsner){
		// May be null; every callback checks for null first and logs any exception the listener
		// throws.
		listener=listsner;
	}

}
