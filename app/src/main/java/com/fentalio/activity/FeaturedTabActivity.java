/*
 * Lists featured and promotion vouchers near the user's current location. The location provider
 * notifies this activity between onStart and onStop. Each update refreshes the address button
 * through a background thread and, through checkForUpdate, may start a new featured request at the
 * VoucherController. Finished calls hide the progress indicator, toggle the load-more footer and
 * push the controller's lists into the adapter, and scrolling to the last row requests the next
 * page. Tapping an entry opens its details, and long-press menus are delegated to Utils.
 */
package com.fentalio.activity;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.adapter.VoucherListAdapter;
import com.fentalio.api.GroupMessage;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.api.controller.VoucherController;
import com.fentalio.position.LocationProvider;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.position.LocationUpdateListener;
import com.fentalio.util.Utils;

public class FeaturedTabActivity extends ListActivity implements
		LocationUpdateListener,
		FentalioApiController.ApiCallFinishListener, AbsListView.OnScrollListener {

	private static final String LOG_TAG = FeaturedTabActivity.class.getName();

	private static final int OPTIONS_ITEM_WHERE = Menu.FIRST;

	private View progressView = null;
	private Button txtLocation = null;

	private LocationProvider locationProvider = null;
	private VoucherController voucherController = null;
	private VoucherListAdapter adapter = null;
	private View loadMoreView = null;

	/**
	 * The Handler is created while the activity is constructed, so it posts to the main thread.
	 * The runnable resolves the address on its own thread and posts only the text change back,
	 * since views may only be changed on the main thread.
	 */
	private Handler guiUpdateHandler = new Handler();
	private Runnable updateLocationTextRunnable = new Runnable() {
		@Override
		public void run()
		{
			// Update GUI from thread
			final String locationString = Utils.getLocationAddress(FeaturedTabActivity.this, locationProvider.getCurrentLocation());
			guiUpdateHandler.post(new Runnable() {
				@Override
				public void run()
				{
					txtLocation.setText(locationString);
				}});
		}
	};

	// ==================================================================================== //
	// === Location listener ============================================================== //
	// ==================================================================================== //
	@Override
	public void onUpdateLocation(Location location)
	{
		// update location view
		new Thread(updateLocationTextRunnable).start();

		checkForUpdate();
	}

	/**
	 * startGetFeaturedObjects is reached only when needsUpdateOfFeaturedObjects returns true for
	 * this location, because && stops early. The progress indicator shows only when a request
	 * really began.
	 */
	private void checkForUpdate()
	{
		Location currentLocation = locationProvider.getCurrentLocation();
		if (voucherController.needsUpdateOfFeaturedObjects(currentLocation) && 
				voucherController.startGetFeaturedObjects(currentLocation, this)) 
		{
			progressView.setVisibility(View.VISIBLE);
		}
	}

	private void initView()
	{
		// Replaces the adapter's contents with the controller's current featured and promotion
		// lists. It is called on resume and after every finished call.
		adapter.setObjects(voucherController.getFeaturedObjects(), voucherController.getPromotionObjects());
	}

	/**
	 * The footer stays attached to the list and is only hidden. Its divider is switched along with
	 * it, so no stray line remains under the last entry.
	 */
	private void showLoadMore(boolean visible)
	{
		loadMoreView.setVisibility(visible ? View.VISIBLE : View.GONE);
		getListView().setFooterDividersEnabled(visible);
	}

	// ==================================================================================== //
	// === ApiCall handler ================================================================ //
	// ==================================================================================== //
	@Override
	public void onApiCallException(FentalioException exception)
	{
		progressView.setVisibility(View.GONE);

		// update ui and perform now call again
		Utils.showRetryCancelAlertDialog(
				this,
				exception,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Retry re-runs checkForUpdate, so nothing is fetched if the controller no
						// longer reports a needed update.
						checkForUpdate();
						dialog.dismiss();
					}
				},
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
	}

	@Override
	public void onApiCallFinish(FentalioApiMessage message)
	{
		progressView.setVisibility(View.GONE);

		// remove load-more item if necessary
		showLoadMore(voucherController.canGetMoreFeaturedObjects());

		// Info messages (code above 1) are shown, yet the list is still refreshed with whatever
		// the controller holds.
		if ((message != null) && (message.getCode() > 1))
		{
			Utils.showOkOnlyAlertDialog(
					FeaturedTabActivity.this,
					getString(R.string.info_title),
					message.getMessage());
		}

		initView();
	}

	// ==================================================================================== //
	// === Activity ======================================================================= //
	// ==================================================================================== //
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.featured_tab);

		progressView = Utils.addBlockingProgressIndicatorBlack(FeaturedTabActivity.this);

		txtLocation = (Button) findViewById(R.id.txtLocation);
		txtLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				startActivity(new Intent(FeaturedTabActivity.this, SearchLocationActivity.class));
			}
		});

		// This can be null if the singleton does not exist yet; onStart creates it in that case.
		locationProvider = LocationProviderServiceSingleton.getInstance();

		registerForContextMenu(getListView());
		
		// The footer is added before setListAdapter below, which older ListView versions require.
		// It starts hidden until a finished call reports that more items exist.
		loadMoreView = LayoutInflater.from(this).inflate(R.layout.load_more_footer, getListView(), false);
		getListView().addFooterView(loadMoreView);

		showLoadMore(false);
		
		// create adapter
		adapter = new VoucherListAdapter(this, null, null, VoucherListActivity.ListType.FeaturedObjects);

		// The adapter starts with no lists; onResume fills it through initView.
		setListAdapter(adapter);

		getListView().setOnScrollListener(this);
	}

	/**
	 * Registering here and removing in onStop limits location callbacks to the time the activity
	 * is visible.
	 */
	@Override
	protected void onStart()
	{
		if (locationProvider == null)
		{
			Log.w(LOG_TAG, "locationProvider is null");
			LocationProviderServiceSingleton.createInstance((LocationManager) getSystemService(LOCATION_SERVICE));
			locationProvider = LocationProviderServiceSingleton.getInstance();
		}
		
		locationProvider.addLocationUpdateListener(this);

		super.onStart();
	}

	@Override
	protected void onStop()
	{
		locationProvider.removeLocationUpdateListener(this);
		super.onStop();
	}

	@Override
	protected void onResume() 
	{
		// The controller is obtained here rather than in onCreate, so it must be set before
		// checkForUpdate and initView below use it.
		super.onResume();
		
		// store controller
		voucherController = VoucherController.getInstance(getApplicationContext());
		
		// update location view
		new Thread(updateLocationTextRunnable).start();

		checkForUpdate();
		initView();
	}

	/**
	 * A running featured request is aborted and its progress indicator hidden, so nothing keeps
	 * loading while paused. onResume starts a new request if one is still needed.
	 */
	@Override
	protected void onPause()
	{
		if (voucherController.isGettingFeaturedObjects())
		{
			voucherController.abortGetFeaturedObjects();

			progressView.setVisibility(View.GONE);
		}
		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only long-presses on the list are handled. When the menu info is not an
		// AdapterContextMenuInfo, or Utils builds no menu, the default handling runs.
		if (view instanceof ListView)
		{
			AdapterView.AdapterContextMenuInfo info = null;
			try
			{
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			}
			catch (ClassCastException e)
			{
				Log.d(LOG_TAG, "couldn't cast ContextMenuInfo to AdapterContextMenuInfo\n" + e);
			}
			if (info != null)
			{
				int position = info.position; 
				FentalioObject object = (FentalioObject) getListAdapter().getItem(position);

				if(Utils.createContextMenu(this, menu, object))
					return;
			}
		}
		super.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = null;
		try
		{
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		}
		catch (ClassCastException e)
		{
			Log.d(LOG_TAG, "couldn't cast ContextMenuInfo to AdapterContextMenuInfo\n" + e);
		}
		if (info != null)
		{
			int position = info.position;
			FentalioObject object = (FentalioObject) getListAdapter().getItem(position);

			// Utils performs the chosen action for the pressed entry with the progress indicator;
			// items it does not handle fall back to the default.
			if (Utils.selectContextMenuAction(this, progressView, item, object))
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Adds a single item that opens SearchLocationActivity, the same screen the location button
	 * opens.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// icon is an android system menu drawable
		menu.add(0, OPTIONS_ITEM_WHERE, 0, R.string.btn_where).setIcon(17301561);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case OPTIONS_ITEM_WHERE:
				startActivity(new Intent(FeaturedTabActivity.this, SearchLocationActivity.class));
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		final FentalioObject object = (FentalioObject) getListAdapter().getItem(position);

		// Null entries and GroupMessage entries have no detail screen, so taps on them are
		// ignored.
		if ((object == null) || (object instanceof GroupMessage))
			return;

		VoucherDetailActivity.showDetails(this, object);
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// The last row is visible when totalItemCount - visibleItemCount == firstVisibleItem: with
		// 20 rows and 5 visible, that holds once firstVisibleItem is 15. totalItemCount > 1
		// ignores a list holding only the footer, and the two controller checks block a second
		// request while one runs or when no more pages exist.
		if ((totalItemCount > 1) &&
				((totalItemCount - visibleItemCount) == firstVisibleItem) &&
				!voucherController.isGettingFeaturedObjects() &&
				voucherController.canGetMoreFeaturedObjects()
		)
		{
			// get NEXT items
			voucherController.startGetMoreFeaturedObjects(this);       		
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// do nothing
	}
}
