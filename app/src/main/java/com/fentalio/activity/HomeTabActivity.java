/*
 * Builds the home tab: a location line that opens SearchLocationActivity when tapped, and a
 * category list read from the shared CategoryController singleton. Location updates from
 * LocationProvider start a background address lookup, whose text is posted back to the UI thread
 * through guiUpdateHandler, and a check whether categories must be refetched for the new position.
 * The category fetch reports to this activity's own onApiCallFinish and onApiCallException, which
 * rebuild the view from the controller's cached data or offer a retry. Controllers are looked up
 * in onResume, so checkForUpdate and initView depend on onResume having run first.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.activity.VoucherListActivity.ListType;
import com.fentalio.api.Category;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.controller.CategoryController;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController.ApiCallFinishListener;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.position.LocationProvider;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.position.LocationUpdateListener;
import com.fentalio.util.Utils;

import java.util.ArrayList;

/**
 * Serves as listener for location updates and for the category fetch started in checkForUpdate;
 * each category tap uses its own anonymous listener instead.
 */
public class HomeTabActivity extends Activity implements
		LocationUpdateListener,
		ApiCallFinishListener {
	private static final String LOG_TAG = HomeTabActivity.class.getName();

	/**
	 * Id of the only options item; onOptionsItemSelected matches it to open
	 * SearchLocationActivity.
	 */
	private static final int OPTIONS_ITEM_WHERE = Menu.FIRST;

	private UserController userController = null;
	private CategoryController categoryController = null;
	private LayoutInflater layoutInflater = null;
	private View progressView = null;
	private LinearLayout redeemableLayout = null;
	private TextView redeemableVoucherHeader = null;
	private LinearLayout redeemableEntryLayout = null;
	private LinearLayout redeemedLayout = null;
	private LinearLayout categoriesLayout = null;
	private TextView txtLocation = null;

	private LocationProvider locationProvider = null;

	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it run
	 * there and may touch views.
	 */
	private Handler guiUpdateHandler = new Handler();

	/**
	 * Appends a full-width, 1-pixel-high strip in the divider colour; setCategories adds one after
	 * every entry and then drops the trailing one.
	 */
	private void addDivider(LinearLayout layout) {
		LinearLayout divider = new LinearLayout(this);
		divider.setBackgroundResource(R.color.divider);
		LayoutParams layoutDivider = new LayoutParams(LayoutParams.FILL_PARENT,
				1);
		layout.addView(divider, layoutDivider);
		return;
	}

	/**
	 * Fetches only when the controller reports the cached categories as stale for this location,
	 * and shows the blocking progress only when startGetCategories returns true. A refused start
	 * therefore never leaves a spinner that no callback would hide. The result arrives in this
	 * activity's onApiCallFinish or onApiCallException.
	 */
	private void checkForUpdate() {
		// check for update of categories
		Location currentLocation = locationProvider.getCurrentLocation();
		if (categoryController.needsUpdateForCategories(currentLocation)) {
			if (categoryController.startGetCategories(currentLocation, this)) {
				progressView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fills the entry's name and description, then makes a tap fetch the category's objects and
	 * open VoucherListActivity once they arrive.
	 */
	private void fillViewWithCategory(View viewEntry, final Category category) {
		TextView txtText = (TextView) viewEntry.findViewById(R.id.txtText);
		txtText.setText(category.getName());
		TextView txtDescription = (TextView) viewEntry
				.findViewById(R.id.txtDescription);
		txtDescription.setText(category.getDescription());

		OnClickListener onClickListener = new OnClickListener() {

			public void onClick(final View v) {
				ApiCallFinishListener onFinishListener = new ApiCallFinishListener() {

					// Retry calls v.performClick(), which runs the whole click handler again and
					// so starts a new fetch with a new listener.
					public void onApiCallException(FentalioException e) {
						progressView.setVisibility(View.GONE);
						Utils.showRetryCancelAlertDialog(HomeTabActivity.this,
								e, new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										v.performClick();
										dialog.dismiss();
									}
								}, new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
					}

					public void onApiCallFinish(FentalioApiMessage info) {
						progressView.setVisibility(View.GONE);
						HomeTabActivity activity = HomeTabActivity.this;
						// Codes above 1 carry a message for the user, shown as a long toast; the
						// list still opens if objects were delivered.
						if (info != null && info.getCode() > 1) {
							Utils.showLongToast(activity, info.getMessage());
						}
						// A null result means there is nothing to list, so the tap only hides the
						// progress indicator.
						if (categoryController.getCategoryObjects() != null)
							VoucherListActivity
									.showList(
											activity,
											category.getName(),
											VoucherListActivity.ListType.CategoryObjects,
											categoryController);
					}
				};
				// The progress indicator is shown only when the controller accepted the request,
				// matching the hide calls in both callbacks.
				if (categoryController.startGetCategoryObjects(category,
						onFinishListener))
					progressView.setVisibility(View.VISIBLE);
			}
		};

		viewEntry.setOnClickListener(onClickListener);

		// In some entry layouts txtText is a Button, which takes its own clicks, so it gets the
		// same listener as the row; otherwise taps on it would do nothing.
		if (viewEntry.findViewById(R.id.txtText) instanceof Button) {
			Button btnText = (Button) viewEntry.findViewById(R.id.txtText);
			btnText.setOnClickListener(onClickListener);
		}
	}

	/**
	 * Runs from onResume and from onApiCallFinish; it keeps the redeemed section hidden and
	 * rebuilds the category list and the redeemable section from the cache.
	 */
	private void initView() {
		synchronized (this) {
			redeemableLayout.setVisibility(View.GONE);
			redeemedLayout.setVisibility(View.GONE);
			setCategories();
			setRedeemableVouchers();
		}
	}

	/**
	 * Started on a new Thread by onResume and onUpdateLocation so the address lookup runs off the
	 * UI thread; the text is set through guiUpdateHandler because views may only change on the UI
	 * thread.
	 */
	private Runnable updateLocationTextRunnable = new Runnable() {

		public void run() {
			final String locationString = Utils.getLocationAddress(HomeTabActivity.this,
					locationProvider.getCurrentLocation());
			guiUpdateHandler.post(new Runnable() {

				public void run() {
					txtLocation.setText(locationString);
				}
			});
		}
	};
	
	/**
	 * Clears the list and adds an entry and a divider for each category, then removes the last
	 * child so no divider trails. Example: 3 categories give 6 children (e, d, e, d, e, d);
	 * removing index 5 leaves 5. A null list hides the section; an empty list shows it with no
	 * children and removes nothing.
	 */
	private void setCategories() {
		LinearLayout listLayout = (LinearLayout) categoriesLayout.findViewById(R.id.listCategory);
		listLayout.removeAllViewsInLayout();
		ArrayList<Category> categories = categoryController.getCategories();
		if (categories != null) {
			categoriesLayout.setVisibility(View.VISIBLE);
			for (Category category : categories) {
				View viewEntry;
				// A category with id 999 gets the category_list_entry_special layout, every other
				// category the standard one.
				if (category.getId() == 999) {
					viewEntry = layoutInflater.inflate(
							R.layout.category_list_entry_special, listLayout,
							false);
				} else {
					viewEntry = layoutInflater.inflate(
							R.layout.category_list_entry, listLayout, false);
				}
				fillViewWithCategory(viewEntry, category);
				listLayout.addView(viewEntry);
				addDivider(listLayout);
			}
			if (listLayout.getChildCount() > 0)
				listLayout.removeViewAt(listLayout.getChildCount() - 1);
		} else {
			categoriesLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * No redeemable vouchers hides the section. Exactly one, with an SDK level above 3, shows the
	 * header and a full voucher entry that opens its details. Anything else (two or more, or an
	 * older SDK) hides the header and shows one summary row such as "5 " plus the
	 * redeemable_vouchers text, which opens the full list.
	 */
	private void setRedeemableVouchers() {
		redeemableEntryLayout.removeAllViewsInLayout();
		ArrayList<FentalioObject> redeemableObjects = categoryController
				.getRedeemableObjects();
		if (redeemableObjects != null && redeemableObjects.size() > 0) {
			redeemableLayout.setVisibility(View.VISIBLE);
			int size = redeemableObjects.size();
			View viewEntry;
			// Build.VERSION.SDK is a string, so it is parsed to an int before the level
			// comparison.
			if (size == 1 && Integer.parseInt(Build.VERSION.SDK) > 3) {
				redeemableVoucherHeader.setVisibility(View.VISIBLE);
				viewEntry = layoutInflater.inflate(R.layout.voucher_list_entry,
						redeemableLayout, false);
				final FentalioObject object = redeemableObjects.get(0);
				Utils.fillViewWithFentalioObject(HomeTabActivity.this, viewEntry,
						object);
				viewEntry.setBackgroundResource(R.drawable.list_selector_background);
				viewEntry.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						VoucherDetailActivity.showDetails(HomeTabActivity.this,
								object);
					}
				});
			} else {
				redeemableVoucherHeader.setVisibility(View.GONE);
				// entry showing the number of redeemable vouchers
				viewEntry = layoutInflater.inflate(
						R.layout.voucherlist_list_entry, redeemableEntryLayout,
						false);
				TextView txtText = (TextView) viewEntry
						.findViewById(R.id.txtText);
				txtText.setText(size + " "
						+ getString(R.string.redeemable_vouchers));
				viewEntry.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						VoucherListActivity.showList(HomeTabActivity.this,
								getString(R.string.redeemable_vouchers),
								ListType.RedeemableObjects, categoryController);
					}
				});
			}
			redeemableEntryLayout.addView(viewEntry);
		} else {
			redeemableLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Always shows a single summary row with the count taken from UserController; a tap opens the
	 * redeemed list with userController as its source. A null or empty list hides the section.
	 */
	private void setRedeemedVouchers() {
		redeemedLayout.removeAllViews();
		ArrayList<FentalioObject> redeemedObjects = userController
				.getRedeemedObjects();
		if (redeemedObjects != null && redeemedObjects.size() > 0) {
			redeemedLayout.setVisibility(View.VISIBLE);
			int size = redeemedObjects.size();

			// entry showing the number of redeemed vouchers
			View viewEntry = layoutInflater.inflate(
					R.layout.voucherlist_list_entry, redeemableEntryLayout,
					false);
			TextView txtText = (TextView) viewEntry.findViewById(R.id.txtText);
			txtText.setText(size + " " + getText(R.string.redeemed_vouchers));
			viewEntry.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					VoucherListActivity.showList(HomeTabActivity.this,
							getString(R.string.redeemed_vouchers),
							ListType.RedeemedObjects, userController);
				}
			});
			redeemedLayout.addView(viewEntry);
		} else {
			redeemedLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Retry calls checkForUpdate again, which asks the controller again whether a fetch is needed
	 * before starting one.
	 */
	public void onApiCallException(FentalioException e) {
		progressView.setVisibility(View.GONE);
		Utils.showRetryCancelAlertDialog(this, e,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						checkForUpdate();
						dialog.dismiss();
					}
				}, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
	}

	/**
	 * Codes above 1 appear in an info dialog, but the view is rebuilt from the cached categories
	 * either way.
	 */
	public void onApiCallFinish(FentalioApiMessage info) {
		progressView.setVisibility(View.GONE);
		if (info != null && info.getCode() > 1) {
			Utils.showOkOnlyAlertDialog(this, getString(R.string.info_title),
					info.getMessage());
		}

		initView();
	}

	/**
	 * Looks up the views, creates the CategoryController singleton if it is missing so that
	 * onResume's getInstance finds it, and takes the location singleton, which onStart creates if
	 * it is still null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home_tab);

		layoutInflater = LayoutInflater.from(this);
		progressView = Utils.addBlockingProgressIndicatorBlack(this);

		txtLocation = (Button) findViewById(R.id.txtLocation);
		txtLocation.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(HomeTabActivity.this,
						SearchLocationActivity.class));
			}
		});

		// redeemable voucher stuff for gui
		redeemableLayout = (LinearLayout) findViewById(R.id.redeemableLayout);
		redeemableVoucherHeader = (TextView) redeemableLayout
				.findViewById(R.id.redeemableVoucherHeader);
		redeemableEntryLayout = (LinearLayout) redeemableLayout
				.findViewById(R.id.redeemableEntryLayout);

		// redeemed voucher stuff for gui
		redeemedLayout = (LinearLayout) findViewById(R.id.redeemedLayout);

		categoriesLayout = (LinearLayout) findViewById(R.id.categoriesLayout);
		txtLocation = (TextView) findViewById(R.id.txtLocation);

		// create category controller if not done yet
		if (CategoryController.getInstance(getApplicationContext()) == null)
			CategoryController.createInstance(getApplicationContext());

		locationProvider = LocationProviderServiceSingleton.getInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, OPTIONS_ITEM_WHERE, 0, R.string.btn_where).setIcon(
				17301561);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTIONS_ITEM_WHERE:
			startActivity(new Intent(this, SearchLocationActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Aborts any running category or category-object fetch and hides the blocking indicator
	 * directly.
	 */
	@Override
	protected void onPause() {
		if (categoryController.isGettingCategories()) {
			categoryController.abortGetCategories();
			progressView.setVisibility(View.GONE);
		}
		if (categoryController.isGettingCategoryObjects()) {
			categoryController.abortGetCategoryObjects();
			progressView.setVisibility(View.GONE);
		}

		super.onPause();
	}

	/**
	 * Re-reads both controller singletons on every resume; checkForUpdate and initView below
	 * dereference them, so this order must stay.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		categoryController = CategoryController
				.getInstance(getApplicationContext());
		userController = UserController.getInstance(getApplicationContext());

		// start a new thread for translating geo coordinates into a address
		new Thread(updateLocationTextRunnable).start();

		checkForUpdate();

		initView();
	}

	/**
	 * Creates the location singleton from the system LocationManager if onCreate found none, then
	 * registers for updates. onStop unregisters, so updates arrive only between start and stop.
	 */
	@Override
	protected void onStart() {
		if (locationProvider == null) {
			Log.w(LOG_TAG, "locationProvider is null");
			LocationProviderServiceSingleton
					.createInstance((LocationManager) (getSystemService(Context.LOCATION_SERVICE)));
			locationProvider = LocationProviderServiceSingleton.getInstance();
		}
		locationProvider.addLocationUpdateListener(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		locationProvider.removeLocationUpdateListener(this);
		super.onStop();
	}

	/**
	 * Refreshes the address text and re-checks whether the category list must be refetched for the
	 * new position.
	 */
	public void onUpdateLocation(Location location) {
		// start a new thread for translating geo coordinates into a address
		new Thread(updateLocationTextRunnable).start();
		checkForUpdate();
	}
}
