/*
 * Shows an object's average rating, its vote count and a pageable list of comments, and links to
 * the rate screen. showRatings passes the object through a static field. RatingController holds
 * the loaded data: this activity starts loads with itself as listener, and initView reads the
 * count, average and comments back after each successful load and on every resume. The comment
 * list survives a device rotation through onRetainNonConfigurationInstance, which avoids a reload.
 * isLoadingMore records whether the pending load was a first page or a further page, so that a
 * retry repeats the same kind of load.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.adapter.CommentListAdapter;
import com.fentalio.api.Comment;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.controller.RatingController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.util.Utils;

import java.util.ArrayList;

public class RatingActivity extends ListActivity implements FentalioApiController.ApiCallFinishListener {

	/**
	 * Options menu item id for rating.
	 */
	private static final int OPTIONS_ITEM_RATE = 1;

	/**
	 * Keeps the current object.
	 */
	private static FentalioObject currentObject = null;

	private View progressView = null;
	/**
	 * A footer row inside the list. It stays visible only while the controller reports more
	 * comments.
	 */
	private View layoutLoadMore = null;
	
	private TextView txtAverage = null;
	private RatingBar ratingBar = null;
	private Button btnRate = null;
	
	/**
	 * The last list read from the controller; it is handed back on rotation by
	 * onRetainNonConfigurationInstance.
	 */
	private ArrayList<Comment> comments = null;

	private RatingController ratingController = null;
	
	private FentalioObject object = null;
	
	/**
	 * Set when a load-more request starts and cleared only after a successful finish; it selects
	 * the retry path in onApiCallException.
	 */
	private boolean isLoadingMore = false;
	
	private CommentListAdapter adapter = null;

	/**
	 * Shows current ratings for an object.
	 * 
	 * @param caller
	 * @param object
	 */
	public static void showRatings(final Activity caller, final FentalioObject object) {
		currentObject = object;
		final Intent intent = new Intent(caller, RatingActivity.class);
		caller.startActivity(intent);
	}

	/**
	 * Call is loading comments.
	 */
	private void loadComments() {
		// Starts the first page for this object; the progress view is shown only when a request
		// actually started.
		boolean loading = this.ratingController.startLoadComments(this.object, this);
		if (loading) {
			this.progressView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.rating_list);
		
		super.onCreate(savedInstanceState);
		this.object = currentObject;

		this.progressView = Utils.addBlockingProgressIndicatorBlack(this);
		
		final LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated with the list as parent but not attached, so addFooterView can add it. It is
		// added before setListAdapter below, the order older ListView versions require.
		this.layoutLoadMore = inflater.inflate(R.layout.load_more_footer, getListView(),false);
		getListView().addFooterView(this.layoutLoadMore);
		this.layoutLoadMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Passes no object; the controller continues from the state left by the earlier
				// load.
				boolean loading = 
					RatingActivity.this.ratingController.startLoadMoreComments(RatingActivity.this);
				if (loading) {
					isLoadingMore = true;
					progressView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		this.txtAverage = (TextView)findViewById(R.id.txtAverage);
		this.ratingBar = (RatingBar)findViewById(R.id.ratingBar);

		this.btnRate = (Button)findViewById(R.id.btnRate);
		this.btnRate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				RateActivity.showRate(RatingActivity.this, object);
			}
		});
		
		// Starts with no comments; setComments fills it after a rotation or a successful load.
		this.adapter = new CommentListAdapter(this, null);
		setListAdapter(this.adapter);
		
		this.ratingController = RatingController.getInstance(this.getApplicationContext());
		if (this.ratingController == null) {
			this.ratingController = RatingController.createInstance(this.getApplicationContext());
		}

		// restore last saved data.
		final Object last = getLastNonConfigurationInstance();
		if (last != null) {
			// we are reloading after a device rotation.
			this.comments = (ArrayList<Comment>)last;
			this.adapter.setComments(this.comments);
		} else {
			loadComments();
		}
	}

	@Override
	public void onApiCallException(final FentalioException exception) {
		this.progressView.setVisibility(View.GONE);
		Utils.showRetryCancelAlertDialog(this, exception,
			new DialogInterface.OnClickListener() {
    		public void onClick(final DialogInterface dialog, final int id) {
    			// Repeats whichever load failed. performClick re-runs the footer handler, which
    			// sets isLoadingMore and the progress view again.
    			if (RatingActivity.this.isLoadingMore) {
    				RatingActivity.this.layoutLoadMore.performClick();
    			} else {
    				loadComments();
    			}
    			dialog.dismiss();
    		}
			},
			new DialogInterface.OnClickListener() {
    		public void onClick(final DialogInterface dialog, final int id) {
    			dialog.cancel();
    		}
			});
	}

	@Override
	public void onApiCallFinish(final FentalioApiMessage result) {
		this.progressView.setVisibility(View.GONE);
		
		// On this failure path isLoadingMore keeps its value, so a later retry still knows the
		// load kind.
		if ((result != null) && (result.getCode() > 1)) {
			Utils.showOkOnlyAlertDialog(this, 
				getString(R.string.info_title),
				result.getMessage());
			return;
		}

		RatingActivity.this.isLoadingMore = false;
		
		initView();
	}
	
	@Override
	protected void onResume() {
		// Fetches the controller and redraws on every resume, so the screen shows the controller's
		// current data when the user returns from the rate screen.
		this.ratingController = RatingController.getInstance(this.getApplicationContext());
		initView();
		
		super.onResume();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return this.comments;
	}

	private void initView() {
		
		final long votes = this.ratingController.getVotesCount();
		String message = getString(R.string.average_of) + " " + votes + " ";
		// 0 or 1 votes take the singular word, for example 1 vote gives "rating"; 5 votes give
		// "ratings".
		if (votes <= 1) {
			message += getString(R.string.rating);			
		} else {
			message += getString(R.string.ratings);
		}
		this.txtAverage.setText(message);

		this.ratingBar.setRating((float)this.ratingController.getAverageRating());
		
		this.comments = this.ratingController.getComments();
		
		// A null or empty list hides the whole list, and with it the load-more footer.
		if ((this.comments != null) && (this.comments.size() > 0)) {
			getListView().setVisibility(View.VISIBLE);
			this.adapter.setComments(this.comments);
			
			if (this.ratingController.hasMoreComments()) {
				this.layoutLoadMore.setVisibility(View.VISIBLE);
			} else {
				this.layoutLoadMore.setVisibility(View.GONE);
			}
		} else {
			getListView().setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Offers the same action as btnRate.
		menu.add(0, OPTIONS_ITEM_RATE, 0, R.string.rate).setIcon(android.R.drawable.ic_menu_edit);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case OPTIONS_ITEM_RATE: {
				RateActivity.showRate(this, this.object);
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
}
