/*
 * Collects a star rating and an optional comment for an object and saves it through
 * RatingController, with this activity as the callback for the result. showRate passes the object
 * and the opening activity through static fields rather than intent extras. The rate button first
 * requires a logged-in user, then a rating of at least one whole star, and only then starts the
 * vote. After a successful save, the selected Twitter and Facebook posts run one after another,
 * each one's listener starting the next. The activity finishes only when the last selected post
 * reports back, or at once if neither box is checked.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.controller.RatingController;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.social.ResultListener;
import com.fentalio.util.Utils;

public class RateActivity extends Activity implements FentalioApiController.ApiCallFinishListener {

	/**
	 * The request code which identifies the request to twitter.
	 */
	private static final int REQUEST_TWITTER = 1;
	
	/**
	 * A blocking progress for user interface.
	 */
	private View progressView = null;
	
	/**
	 * The rating bar for setting the rating.
	 */
	private RatingBar ratingBar = null;
	
	/**
	 * The edit text for the comment.
	 */
	private EditText txtComment = null;
	
	private CheckBox cbxFacebook = null;
	private CheckBox cbxTwitter = null;
	
	private Button btnRate = null;
	
	/**
	 * The controllers for the login state and for saving rating votes.
	 */
	private UserController userController = null;
	private RatingController ratingController = null;
	
	/**
	 * Copied from currentObject in onCreate, so this screen keeps its own object even if a later
	 * showRate call replaces the static field.
	 */
	private FentalioObject object = null;
	
	/**
	 * A currently showing object.
	 */
	private static FentalioObject currentObject = null;
	
	/**
	 * Keep reference to the caller.
	 */
	private static Activity currentCaller = null;
	
	/**
	 * Shows the rate screen for an object.
	 *
	 * @param caller
	 * @param object
	 */
	public static void showRate(Activity caller, FentalioObject object) {
		// The caller is kept beyond this call because postToFacebook later uses it as the context
		// for the Facebook post.
		currentCaller = caller;
		currentObject = object;
		Intent intent = new Intent(caller, RateActivity.class);
		caller.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.rate);
		
		super.onCreate(savedInstanceState);
		
		this.object = currentObject;
		
		// Shown only while startVote reports that a request is running, and hidden again in both
		// API callbacks.
		progressView = Utils.addBlockingProgressIndicatorBlack(this);
		
		ratingBar = (RatingBar)findViewById(R.id.ratingBar);
		txtComment = (EditText)findViewById(R.id.txtComment);

		cbxFacebook = (CheckBox)findViewById(R.id.cbxFacebook);
		cbxTwitter = (CheckBox)findViewById(R.id.cbxTwitter);

		btnRate = (Button)findViewById(R.id.btnRate);
		btnRate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// userController is assigned in onResume, so the login check below reads the state
				// as it was when this screen last resumed.
				Utils.hideSoftKeyboard(RateActivity.this, txtComment);

				// check first if we are logged in.
				if (!userController.isLoggedIn()) {

					final Activity activity = RateActivity.this;
					Utils.showCustomAlertDialog(activity,
						activity.getString(R.string.info_title),
						activity.getString(R.string.rate_need_login),
						activity.getString(R.string.btn_login),
						new DialogInterface.OnClickListener() {
		       	    		public void onClick(DialogInterface dialog, int id) {
		       	    			// Only opens the login screen; the rating is not sent, so the user
		       	    			// must press rate again after logging in.
		       	    			LoginActivity.showLogin(activity);
		       	    			dialog.dismiss();
		       	    		}
		       			},
		       			activity.getString(R.string.btn_cancel),
		       			new DialogInterface.OnClickListener() {
		       	    		public void onClick(DialogInterface dialog, int id) {
		       	    			dialog.cancel();
		       	    		}
		       			});				
				} else if ((int)ratingBar.getRating() <= 0) {
					// A rating below one whole star means no star was chosen, since only whole
					// stars are sent; this check runs only for a logged-in user.
					Utils.showOkOnlyAlertDialog(RateActivity.this, 
						getString(R.string.error_title),
						getString(R.string.error_rating));				
				} else {
					// The float rating is cast to int, so half a star is dropped: 3.5 stars is
					// sent as 3.
					boolean loading = ratingController.startVote(object,
							(int)ratingBar.getRating(),
							txtComment.getText().toString(),
							RateActivity.this);
					if (loading) {
						progressView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		// Falls back to creating the controller when none exists yet; onResume fetches it again
		// with getInstance.
		ratingController = RatingController.getInstance(this.getApplicationContext());
		if (ratingController == null) {
			ratingController = RatingController.createInstance(this.getApplicationContext());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ratingController = RatingController.getInstance(this.getApplicationContext());
		userController = UserController.getInstance(this.getApplicationContext());
	}
	
	@Override
	public void onApiCallException(final FentalioException exception) {
		progressView.setVisibility(View.GONE);
		Utils.showRetryCancelAlertDialog(this, exception,
			new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			// Retry re-runs the whole click handler, so the login and rating checks are
    			// repeated against the current inputs.
    			btnRate.performClick();
    			dialog.dismiss();
    		}
			},
			new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}
			});
	}

	@Override
	public void onApiCallFinish(final FentalioApiMessage result) {
		progressView.setVisibility(View.GONE);

		// A code above 1 counts as a failure: the server message is shown and the screen stays
		// open, so the input can be changed. A null result or a code of 0 or 1 counts as saved.
		if ((result != null) && (result.getCode() > 1)) {
			Utils.showOkOnlyAlertDialog(this, 
				getString(R.string.info_title),
				result.getMessage());
			return;
		}
		Utils.showShortToast(this, getString(R.string.rating_saved));
		
		// If a Twitter post started, its listener continues to Facebook; otherwise Facebook is
		// tried directly; with neither box checked, the activity finishes here.
		if (!this.postToTwitterAndWaitForFinish()) {
			if (!this.postToFacebook()) {
				finish();
			}
		}
	}

	/**
	 * Returns true when a post was started, which tells the caller the chain continues in the
	 * listener and the activity must not finish yet.
	 */
	private boolean postToTwitterAndWaitForFinish() {
		
		if (this.cbxTwitter.isChecked()) {
    		final int rating = (int)ratingBar.getRating();
    		
			final ResultListener listener = new ResultListener() {

				@Override
				public void onError(final String error) {
					// Error and success are handled alike: the rating is already saved, so a
					// failed post only moves on to the next step.
					if (!RateActivity.this.postToFacebook()) {
						RateActivity.this.finish();
					}
				}

				@Override
				public void onSuccess() {
					if (!RateActivity.this.postToFacebook()) {
						RateActivity.this.finish();
					}
				}
			};

			Utils.postToTwitter(
					 this,
					 listener,
					 this.object,
					 R.string.twitter_message_rate,
					 rating
					 );
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when a post was started; its listener then finishes the activity on either
	 * outcome.
	 */
	private boolean postToFacebook() {

		if (this.cbxFacebook.isChecked()) {
			// rating for the facebook post.
    		final int rating = (int)ratingBar.getRating();

    		final ResultListener listener = new ResultListener() {

				@Override
				public void onError(final String error) {
					RateActivity.this.finish();
				}

				@Override
				public void onSuccess() {
					RateActivity.this.finish();
				}
			};
    		
			// comment for the facebook post.
    		final String comment = txtComment.getText().toString();
    		// A non-empty comment selects the message that includes it. An empty field uses the
    		// rating-only message.
    		if ((comment != null) && (comment.length() > 0)) {
    			// Posts through the activity that opened this screen, which is still running after
    			// this one finishes.
    			Utils.postToFacebook(
    				RateActivity.currentCaller,
    				listener,
					this.object,
					R.string.facebook_message_rate_comment,
					rating,
					comment
					);
    		} else {
    			Utils.postToFacebook(
    				RateActivity.currentCaller,
    				listener,
					this.object,
					R.string.facebook_message_rate,
					rating
					);
    		}
    		return true;
		}
		return false;
	}
}
