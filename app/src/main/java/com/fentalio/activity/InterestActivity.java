/*
 * Lists the user's interests for editing, loaded page by page from InterestController, and saves
 * them. A load-more footer stays visible while the controller reports more interests, and
 * scrolling to the end fetches the next page. This activity receives the results of load,
 * load-more and save, and the isSaving flag tells onApiCallFinish whether to rebuild the list or
 * close. The same flag tells the retry dialog which call to repeat.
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
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.adapter.InterestListAdapter;
import com.fentalio.api.controller.InterestController;
import com.fentalio.api.controller.FentalioApiController.ApiCallFinishListener;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.util.Utils;

public class InterestActivity extends ListActivity implements
		ApiCallFinishListener, OnScrollListener {
	private static final int OPTIONS_ITEM_SAVE = Menu.FIRST;
	private static final int OPTIONS_ITEM_ABORT = Menu.FIRST + 1;

	private InterestController interestController = null;
	private View progressView = null;
	private Button btnSave = null;
	private View layoutLoadMore = null;
	private InterestListAdapter adapter = null;
	/**
	 * Set only once a save request was accepted, and cleared when the save ends without closing
	 * the screen; it steers both the finish callback and the retry choice.
	 */
	private boolean isSaving = false;

	/**
	 * Pushes the controller's current interests into the adapter; the footer and its divider
	 * appear only while more pages exist.
	 */
	private void initView() {
		adapter.setInterests(interestController.getInterests());
		layoutLoadMore
				.setVisibility(interestController.hasMoreInterests() ? View.VISIBLE
						: View.GONE);
		getListView().setFooterDividersEnabled(
				interestController.hasMoreInterests());
	}

	/**
	 * Shows the progress indicator only if the controller actually started the load.
	 */
	private void loadInterests() {
		if (interestController.startLoadInterests(this)) {
			progressView.setVisibility(View.VISIBLE);
		}
	}

	private void saveInterests() {
		if (interestController.startSaveInterests(this)) {
			isSaving = true;
			progressView.setVisibility(View.VISIBLE);
		}
	}

	public static void showInterests(Activity activity) {
		activity.startActivity(new Intent(activity, InterestActivity.class));
	}

	/**
	 * Retry repeats, in this order of precedence: the save if one was started, otherwise a footer
	 * click while the footer is shown and more interests exist, otherwise the first load.
	 */
	public void onApiCallException(FentalioException e) {
		progressView.setVisibility(View.GONE);
		Utils.showRetryCancelAlertDialog(this, e,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (!isSaving && layoutLoadMore.getVisibility() == View.VISIBLE
								&& interestController.hasMoreInterests())
							layoutLoadMore.performClick();
						else if (isSaving)
							saveInterests();
						else
							loadInterests();
						dialog.dismiss();
					}
				}, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						isSaving = false;
						dialog.cancel();
					}
				});
	}

	/**
	 * A code above 1 shows an info dialog, ends a save and returns, so the screen stays open.
	 * During a save, code 1 with a non-empty message gives a short toast before finish; without a
	 * save, the list is rebuilt.
	 */
	public void onApiCallFinish(FentalioApiMessage info) {
		progressView.setVisibility(View.GONE);
		if (info != null && info.getCode() > 1) {
			isSaving = false;
			Utils.showOkOnlyAlertDialog(this, getString(R.string.info_title),
					info.getMessage());
			return;
		}
		if (isSaving) {
			if (info != null && info.getCode() == 1) {
				String message = info.getMessage();
				if (message != null && message.length() > 0)
					Utils.showShortToast(this, message);
			}
			finish();
		} else {
			initView();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.interest_list);
		super.onCreate(savedInstanceState);

		interestController = InterestController.createInstance(getApplicationContext());
		progressView = Utils.addBlockingProgressIndicatorBlack(this);

		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				saveInterests();
			}
		});

		layoutLoadMore = LayoutInflater.from(this).inflate(
				R.layout.load_more_footer, getListView(), false);
		// A footer click, also the Retry after a failed page, loads the next page.
		layoutLoadMore.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				interestController.startLoadMoreInterests(InterestActivity.this);
			}
		});
		// The footer is added before setListAdapter, which ListView on older platform versions
		// requires.
		getListView().addFooterView(layoutLoadMore);

		adapter = new InterestListAdapter(this, null);
		setListAdapter(adapter);

		// The first load starts before the scroll listener is attached, so onScroll sees
		// isLoadingInterests while it runs.
		loadInterests();
		getListView().setOnScrollListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, OPTIONS_ITEM_SAVE, 0, R.string.save).setIcon(
				android.R.drawable.ic_menu_save);
		menu.add(0, OPTIONS_ITEM_ABORT, 0, R.string.abort).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTIONS_ITEM_SAVE:
			saveInterests();
			return true;
		case OPTIONS_ITEM_ABORT:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fetches the controller singleton again on each resume.
		interestController = InterestController
				.getInstance(getApplicationContext());
	}

	/**
	 * The end is in view when totalItemCount - visibleItemCount == firstVisibleItem. Example: 20
	 * items, 8 visible, first 12 gives 20 - 8 = 12, so more are loaded. totalItemCount > 1 skips a
	 * list that holds only the footer. The isLoadingInterests check stops repeated scroll events
	 * from sending duplicate requests.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// load more interests once the end of the list is visible
		if (totalItemCount > 1
				&& totalItemCount - visibleItemCount == firstVisibleItem
				&& !interestController.isLoadingInterests()) {
			if (interestController.hasMoreInterests())
				interestController.startLoadMoreInterests(this);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
