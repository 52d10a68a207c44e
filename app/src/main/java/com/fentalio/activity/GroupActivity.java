/*
 * Shows the user's groups in a list, loads more of them when the list is scrolled to its end, and
 * saves them on request through a shared GroupController. Each action starts an asynchronous
 * controller call with this activity as listener, and the result returns in onApiCallFinish or
 * onApiCallException. The isLoadingMore and isSaving flags remember which call is pending. They
 * decide both what a retry repeats and whether a finished call refreshes the list or closes the
 * screen.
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.adapter.GroupListAdapter;
import com.fentalio.api.controller.GroupController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.util.Utils;

public class GroupActivity extends ListActivity implements FentalioApiController.ApiCallFinishListener, OnScrollListener {

	private static final int OPTIONS_ITEM_SAVE = Menu.FIRST;
	private static final int OPTIONS_ITEM_ABORT = Menu.FIRST + 1;

	private GroupController groupController = null;

	private View progressView = null;
	private Button btnSave = null;
	private View layoutLoadMore = null;

	private GroupListAdapter adapter = null;

	/**
	 * Set when a load-more or save call is accepted; cleared in onApiCallFinish (a save also
	 * when its retry is cancelled), and also read by the retry dialog to repeat the right call.
	 */
	private boolean isLoadingMore = false;
	private boolean isSaving = false;

	/**
	 * Rebuilds the list from the controller's current groups; the load-more footer and its divider
	 * are shown only while the controller reports more groups.
	 */
	private void initView() {
		adapter.setGroups(groupController.getGroups());
		layoutLoadMore.setVisibility(groupController.hasMoreGroups() ? View.VISIBLE : View.GONE);
		getListView().setFooterDividersEnabled(groupController.hasMoreGroups());
	}

	/**
	 * The progress overlay appears only if the controller accepted the request; a false return
	 * leaves the screen unchanged.
	 */
	private void loadGroups() {
		if(groupController.startLoadGroups(this)) {
			progressView.setVisibility(View.VISIBLE);
		}
	}

	private void saveGroups() {
		// isSaving is set only after the call is accepted, so a successful result closes the
		// activity instead of refreshing the list.
		if(groupController.startSaveGroups(this)) {
			isSaving = true;

			progressView.setVisibility(View.VISIBLE);
		}
	}

	public static void showGroups(Activity caller) {
		caller.startActivity(new Intent(caller, GroupActivity.class));
	}

	@Override
	public void onApiCallException(FentalioException e) {
		progressView.setVisibility(View.GONE);
		Utils.showRetryCancelAlertDialog(this, e,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retries in priority order: a pending load-more first, then a pending
						// save, otherwise the initial load.
						if(isLoadingMore)
							layoutLoadMore.performClick();
						else if(isSaving)
							saveGroups();
						else
							loadGroups();

						dialog.dismiss();
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The save is given up, so a later result only redraws the list.
						isSaving = false;
						dialog.cancel();
					}
				});
	}

	@Override
	public void onApiCallFinish(FentalioApiMessage apiMessage) {
		progressView.setVisibility(View.GONE);

		// Codes above 1 only show the server message and end a save, so the screen stays open and
		// a later result only redraws the list.
		if(apiMessage != null && apiMessage.getCode() > 1) {
			isSaving = false;
			Utils.showOkOnlyAlertDialog(this, getString(R.string.info_title), apiMessage.getMessage());
		}
		else if(isSaving) {
			isSaving = false;

			// Code 1 may carry an optional message, shown as a toast only when it is non-empty.
			if(apiMessage != null && apiMessage.getCode() == 1) {
				String msg = apiMessage.getMessage();
				if(msg != null && msg.length() > 0)
					Utils.showShortToast(this, msg);
			}

			finish();
		}
		else {
			isLoadingMore = false;

			// Any other result, including a null message, counts as a finished load and redraws
			// the list.
			initView();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.group_list);
		super.onCreate(savedInstanceState);

		groupController = GroupController.createInstance(getApplicationContext());

		progressView = Utils.addBlockingProgressIndicatorBlack(this);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveGroups();
			}
		});

		// Inflated against the list for its layout parameters but not attached, because
		// addFooterView attaches it.
		layoutLoadMore = LayoutInflater.from(this).inflate(R.layout.load_more_footer, getListView(), false);
		// A footer click, also the Retry after a failed page, loads the next page.
		layoutLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(groupController.startLoadMoreGroups(GroupActivity.this))
					isLoadingMore = true;
			}
		});

		// Important: setAdapter() *after* addFooterView()
		getListView().addFooterView(layoutLoadMore);

		adapter = new GroupListAdapter(this, null);
		setListAdapter(adapter);

		// The scroll listener is set after the first load starts, so early scroll callbacks cannot
		// start a load-more call.
		loadGroups();

		getListView().setOnScrollListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, OPTIONS_ITEM_SAVE, Menu.NONE, R.string.save).setIcon(android.R.drawable.ic_menu_save);
		menu.add(Menu.NONE, OPTIONS_ITEM_ABORT, Menu.NONE, R.string.abort).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case OPTIONS_ITEM_SAVE:
				saveGroups();
				break;

			case OPTIONS_ITEM_ABORT:
				finish();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Takes the controller instance that already exists instead of creating a new one, as
		// onCreate does.
		groupController = GroupController.getInstance(getApplicationContext());
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last item is visible. For example, 21 items with 8 visible starting at 13
		// gives 21 - 8 = 13. A count of 1 or less, which may be the footer alone, is ignored, and
		// startLoadMoreGroups is called last so it runs only when no load is running and more
		// groups exist.
		if(totalItemCount > 1
				&& totalItemCount - visibleItemCount == firstVisibleItem
				&& !groupController.isLoadingGroups()
				&& groupController.hasMoreGroups()
				&& groupController.startLoadMoreGroups(this)) {
			isLoadingMore = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int state) {
	}
}
