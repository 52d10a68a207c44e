/*
 * Shows a list of vouchers fetched by one of several API controllers, chosen by a ListType.
 * Callers go through showList, which parks the title, type and controller in static fields that
 * onCreate then copies into instance fields, so showList has to run before the activity starts.
 * initView pulls the current lists out of the controller by type and hands them to the adapter; it
 * runs on resume, after each API callback and after each sort. Scrolling to the end asks category
 * or search controllers for another page, whose completion returns through onApiCallFinish. The
 * activity listens for location updates only between onStart and onStop.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.adapter.VoucherListAdapter;
import com.fentalio.api.GroupMessage;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.controller.CategoryController;
import com.fentalio.api.controller.CompanyController;
import com.fentalio.api.controller.LocationController;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.api.controller.VoucherController;
import com.fentalio.map.FentalioMapActivity;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.position.LocationUpdateListener;
import com.fentalio.util.Utils;
import com.fentalio.util.FentalioObjectComparator;
import com.fentalio.util.FentalioObjectComparator.CompareCriteria;

import java.util.ArrayList;
import java.util.Collections;

public class VoucherListActivity extends ListActivity implements FentalioApiController.ApiCallFinishListener, LocationUpdateListener, OnScrollListener {
	private static final String LOG_TAG = VoucherListActivity.class.getName();
	/**
	 * Menu ids: the sort submenu and the map item use FIRST and FIRST + 1, while the sort choices
	 * sit ten and more above, so the two groups never share an id.
	 */
	private static final int OPTIONS_ITEM_SORT = Menu.FIRST;
	private static final int OPTIONS_ITEM_SORT_DISTANCE = Menu.FIRST + 10;
	private static final int OPTIONS_ITEM_SORT_NEWEST = Menu.FIRST + 11;
	private static final int OPTIONS_ITEM_SORT_RATED = Menu.FIRST + 12;
	private static final int OPTIONS_ITEM_SHOWMAP = Menu.FIRST + 1;

	/**
	 * Static hand-off from showList to onCreate; each showList call overwrites all three, so a
	 * newly created activity reads only the most recent request.
	 */
	private static String currentTitle;
	private static ListType currentListType;
	private static FentalioApiController currentApiController = null;
	
	public enum ListType { FeaturedObjects, CategoryObjects, RedeemableObjects, RedeemedObjects, SearchObjects, RememberedObjects, CompanyObjects, LocationObjects, MyDealsObjects };
	private ArrayList<FentalioObject> objects = null;
	private ArrayList<FentalioObject> promotionObjects = null;
	
	private FentalioApiController apiController;
	/**
	 * Id of the last chosen sort option, or -1 while the list keeps the order the controller
	 * delivered; onApiCallFinish reapplies it after each result.
	 */
	private int currentSorting = -1;
	private String title = null;
	private ListType listType;
	private VoucherListAdapter adapter = null;
	/**
	 * Blocking progress overlay added in onCreate; every API callback hides it, and context-menu
	 * actions receive it.
	 */
	private View progressView = null;
	/**
	 * List footer shown only while the controller reports more pages; the retry button of the
	 * error dialog re-fires its click.
	 */
	private View loadMoreView = null;

	/**
	 * Casts apiController to the controller class that matches listType, so a mismatched pair
	 * passed to showList throws ClassCastException here. It needs adapter and loadMoreView, which
	 * exist only after onCreate.
	 */
	private void initView() {
		switch (listType) {
		case CategoryObjects:
			CategoryController categoryController = ((CategoryController) apiController);
			objects = categoryController.getCategoryObjects();
			promotionObjects = categoryController.getPromotionObjects();
			// Only category and search lists page, so only they can show the footer; for example,
			// when canGetMoreCategoryObjects is false, the footer and its divider are hidden.
			showLoadMore(categoryController.canGetMoreCategoryObjects());
			break;
		case RedeemableObjects:
			objects = ((CategoryController) apiController).getRedeemableObjects();
			promotionObjects = null;
			showLoadMore(false);
			break;
		case RedeemedObjects:
			objects = ((UserController) apiController).getRedeemedObjects();
			promotionObjects = null;
			showLoadMore(false);
			break;
		case SearchObjects:
			VoucherController searchController = ((VoucherController) apiController);
			objects = searchController.getSearchObjects();
			promotionObjects = null;
			showLoadMore(searchController.canSearchMore());
			break;
		case RememberedObjects:
			objects = ((UserController) apiController).getRememberedObjects();
			promotionObjects = null;
			showLoadMore(false);
			break;
		case CompanyObjects:
			objects = ((CompanyController) apiController).getObjects();
			promotionObjects = null;
			showLoadMore(false);
			break;
		case LocationObjects:
			objects = ((LocationController) apiController).getObjects();
			promotionObjects = null;
			showLoadMore(false);
			break;
		}
		// Promotion objects are non-null only for category lists; the adapter gets both lists on
		// every call, so it always mirrors the controller's current state.
		adapter.setObjects(objects, promotionObjects);
	}

	public static void showList(Activity activity, String title, ListType listType, FentalioApiController apiController) {
		currentTitle = title;
		currentListType = listType;
		currentApiController = apiController;
		// The statics must be set before startActivity, because the new activity reads them in
		// onCreate.
		activity.startActivity(new Intent(activity, VoucherListActivity.class));
	}
	
	private void showLoadMore(boolean visible) {
		loadMoreView.setVisibility(visible ? View.VISIBLE : View.GONE);
		// Footer dividers follow the footer's visibility, so a hidden footer leaves no stray
		// divider.
		getListView().setFooterDividersEnabled(visible);
	}

	/*
	 * (non-Javadoc)
	 * @see com.fentalio.api.controller.FentalioApiController.ApiCallFinishListener#onApiCallException(com.fentalio.FentalioException)
	 */
	@Override
    public void onApiCallException(FentalioException e) {
		// Hide the blocking indicator first so the alert dialog can be used.
		progressView.setVisibility(View.GONE);
		Utils.showRetryCancelAlertDialog(this, e, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retry re-fires the footer's click handler, which replays the load-more request,
				// then closes the dialog.
				loadMoreView.performClick();
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	dialog.cancel();
		    }
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.fentalio.api.controller.FentalioApiController.ApiCallFinishListener#onApiCallFinish(com.fentalio.api.controller.FentalioApiMessage)
	 */
	@Override
    public void onApiCallFinish(FentalioApiMessage message) {
		progressView.setVisibility(View.GONE);
		if (message != null) {
			// Codes above 1 carry a message that is shown to the user; codes 0 and 1 pass
			// silently.
			if (message.getCode() > 1) {
				Utils.showOkOnlyAlertDialog(this, getString(R.string.info_title), message.getMessage());
			}
		}
		// Read the controller's updated list first, then re-apply the chosen sorting to it
		// (distance order is left as delivered).
		initView();
		switch (currentSorting) {
		case OPTIONS_ITEM_SORT_DISTANCE:
		case -1:
			break;
		case OPTIONS_ITEM_SORT_NEWEST:
			Collections.sort(objects, new FentalioObjectComparator(CompareCriteria.Newest));
			break;
		case OPTIONS_ITEM_SORT_RATED:
			Collections.sort(objects, new FentalioObjectComparator(CompareCriteria.BestRated));
		}
		// Rebuild from the controller so newly loaded pages and the re-sorted order reach the
		// adapter.
		initView();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = null;
		// The menu info may be of another type; a failed cast leaves info null, and the item then
		// goes to the default handler.
		try {
			info = (AdapterContextMenuInfo)item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.d(LOG_TAG, "couldn't cast ContextMenuInfo to AdapterContextMenuInfo\n" + e);
		}
		if (info != null) {
			int position = info.position;
			final FentalioObject object = (FentalioObject)getListAdapter().getItem(position);
			// Utils returns true when it handled the item, which ends dispatch here.
			if (Utils.selectContextMenuAction(this, progressView, item, object)) {
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// apply the voucher_list template
        setContentView(R.layout.voucher_list);
        // Copy the static hand-off into instance fields; the list type and controller stay fixed
        // for this activity's lifetime. A screen that the system recreates in a new process,
        // without showList, has no list to show and closes; onStart and onResume then don't run.
        listType = currentListType;
        if (listType == null) {
            finish();
            return;
        }
        title = currentTitle;
        ((TextView)findViewById(R.id.txtTitle)).setText(title);
        progressView = Utils.addBlockingProgressIndicatorBlack(this);
        // Long-press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        apiController = currentApiController;
        // Inflated against the list without attaching, so the layout params fit the ListView;
        // addFooterView attaches it before setListAdapter runs, which older ListView versions
        // require.
        loadMoreView = LayoutInflater.from(this).inflate(R.layout.load_more_footer, getListView(), false);
        getListView().addFooterView(loadMoreView);
        // A click on the footer (and the Retry of a failed page, which re-fires it) asks for the
        // next page.
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadMore();
            }
        });
        // Hidden until initView learns from the controller whether more pages exist.
        showLoadMore(false);
        // Starts with no objects; the lists arrive from initView in onResume.
        adapter = new VoucherListAdapter(this, null, null, listType);
        setListAdapter(adapter);
		getListView().setOnScrollListener(this);
    }
    
    // Long-press menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // Only rows of a ListView get the voucher menu; other views, or a menu Utils declines to
        // build, fall through to the superclass.
        if (v instanceof ListView) {
            AdapterContextMenuInfo info = null;
            try {
                info = (AdapterContextMenuInfo)menuInfo;
            } catch (ClassCastException e) {
    			Log.d(LOG_TAG, "couldn't cast ContextMenuInfo to AdapterContextMenuInfo\n" + e);
            }
            if (info != null) {
                int position = info.position;
                final FentalioObject object = (FentalioObject)getListAdapter().getItem(position);
				if (Utils.createContextMenu(this, menu, object)) {
                	return;
                }
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Built once; onPrepareOptionsMenu refreshes the check marks each time the menu opens.
    	SubMenu sortMenu = menu.addSubMenu(Menu.NONE, OPTIONS_ITEM_SORT, Menu.NONE, R.string.btn_sort).setIcon(android.R.drawable.ic_menu_sort_by_size);
    	sortMenu.add(Menu.NONE, OPTIONS_ITEM_SORT_DISTANCE, Menu.NONE, R.string.btn_sort_distance).setCheckable(true).setChecked(currentSorting == OPTIONS_ITEM_SORT_DISTANCE);
    	sortMenu.add(Menu.NONE, OPTIONS_ITEM_SORT_NEWEST, Menu.NONE, R.string.btn_sort_newest).setCheckable(true).setChecked(currentSorting == OPTIONS_ITEM_SORT_NEWEST);
    	menu.add(Menu.NONE, OPTIONS_ITEM_SHOWMAP, Menu.NONE, R.string.btn_map).setIcon(android.R.drawable.ic_menu_mapmode);
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final FentalioObject object = (FentalioObject)getListAdapter().getItem(position);
        // Rows that hold a GroupMessage, or no object, open no detail screen.
        if (object != null && !(object instanceof GroupMessage)) {
        	VoucherDetailActivity.showDetails(this, object);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case OPTIONS_ITEM_SORT_DISTANCE:
        	// Sorts the objects list in place and records the choice so later API results keep
        	// this order; initView then hands the list back to the adapter.
        	Collections.sort(objects, new FentalioObjectComparator(CompareCriteria.Distance));
        	currentSorting = OPTIONS_ITEM_SORT_DISTANCE;
            initView();
            return true;
        case OPTIONS_ITEM_SORT_NEWEST:
        	Collections.sort(objects, new FentalioObjectComparator(CompareCriteria.Newest));
        	currentSorting = OPTIONS_ITEM_SORT_NEWEST;
            initView();
            return true;
        case OPTIONS_ITEM_SORT_RATED:
        	Collections.sort(objects, new FentalioObjectComparator(CompareCriteria.BestRated));
        	currentSorting = OPTIONS_ITEM_SORT_RATED;
            initView();
            return true;
        case OPTIONS_ITEM_SHOWMAP:
        	// The map receives the list in its current order, together with the screen title.
        	FentalioMapActivity.showMap(this, title, objects);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Resync the check marks with currentSorting, because the menu built in
		// onCreateOptionsMenu is reused across openings.
		SubMenu sortMenu = menu.findItem(OPTIONS_ITEM_SORT).getSubMenu();
    	sortMenu.findItem(OPTIONS_ITEM_SORT_DISTANCE).setChecked(currentSorting == OPTIONS_ITEM_SORT_DISTANCE);
    	sortMenu.findItem(OPTIONS_ITEM_SORT_NEWEST).setChecked(currentSorting == OPTIONS_ITEM_SORT_NEWEST);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
    	// Refresh from the controller every time the screen returns to the foreground, so data the
    	// controller gathered meanwhile shows up.
    	initView();
        super.onResume();
    }

	/*
	 * (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The end is reached when the hidden rows above equal the rows not visible; for example, a
		// total of 20 (footer included), 8 visible and a first visible index of 12 gives 20 - 8 =
		// 12. A total of 1 or less is ignored, which covers a list holding only the footer.
		if (totalItemCount > 1 && totalItemCount - visibleItemCount == firstVisibleItem) {
			// end of ListView reached:
			loadMore();
		}
	}

	private void loadMore() {
		if (listType == ListType.CategoryObjects) {
			// onScroll fires repeatedly while the end stays in view, so the in-progress check
			// keeps one page request in flight at a time, and the can-more check stops
			// requests once the controller has no more.
			if (((CategoryController) apiController).isGettingCategoryObjects() == false && 
					((CategoryController) apiController).canGetMoreCategoryObjects() == true) {
				((CategoryController) apiController).startGetMoreCategoryObjects(this);
			}
		} else if (listType == ListType.SearchObjects) {
			if (((VoucherController) apiController).isSearching() == false && 
					((VoucherController) apiController).canSearchMore() == true) {
				((VoucherController) apiController).startSearchMore(this);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onStart() {
		// Registered only while visible and removed in onStop, so the singleton holds this
		// activity only between those two calls.
		LocationProviderServiceSingleton.getInstance().addLocationUpdateListener(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		LocationProviderServiceSingleton.getInstance().removeLocationUpdateListener(this);
		super.onStop();
	}

	/*
	 * (non-Javadoc)
	 * @see com.fentalio.position.LocationUpdateListener#onUpdateLocation(android.location.Location)
	 */
	@Override
	public void onUpdateLocation(Location location) {
	}
}
