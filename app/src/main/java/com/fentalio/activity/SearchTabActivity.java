/*
 * Lets the user type a search term, runs a voucher search through the shared VoucherController,
 * and opens the result list when the call completes, while also showing the address of the current
 * location. Clicking the search button hides the keyboard and starts the search with this activity
 * as the finish listener. onApiCallFinish or onApiCallException then hides the blocking progress
 * view and either shows the results or offers a retry. The controller is fetched again on every
 * onResume, and a running search is aborted in onPause. Location updates arrive between onStart
 * and onStop, and each one starts a background thread that resolves the address and posts the text
 * back.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.api.controller.VoucherController;
import com.fentalio.position.LocationProvider;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.position.LocationUpdateListener;
import com.fentalio.util.Utils;

public class SearchTabActivity extends Activity implements LocationUpdateListener, FentalioApiController.ApiCallFinishListener 
{
	private final static String LOG_TAG = SearchTabActivity.class.getName(); 
	
	private static final int OPTIONS_ITEM_WHERE = Menu.FIRST;
	
	private VoucherController voucherController = null; 
	private EditText txtWhat = null;
	private View progressView = null;
	private TextView txtLocation = null;
	private LocationProvider locationProvider = null;
	private Button btnSearch = null;
	
	private Handler guiUpdateHandler = new Handler();
	/**
	 * The address lookup runs on a new thread started from onResume and onUpdateLocation. The
	 * resolved string is handed to guiUpdateHandler, which was created on the UI thread together
	 * with the activity, because txtLocation may only be changed on that thread.
	 */
	private Runnable updateLocationTextRunnable = new Runnable() 
	{	
		@Override
		public void run() 
		{
			final String locationString = Utils.getLocationAddress(SearchTabActivity.this, locationProvider.getCurrentLocation());
			guiUpdateHandler.post(new Runnable() 					
			{	
				@Override
				public void run() 
				{
					txtLocation.setText(locationString);
				}
			});
		}
	};
	
	public SearchTabActivity() 
	{
		txtWhat = null;
		progressView = null;
		txtLocation = null;
		locationProvider = null;
		btnSearch = null;
	}
	
	@Override
	public void onApiCallException(FentalioException ex) 
	{
		progressView.setVisibility(View.GONE);
		Utils.showRetryCancelAlertDialog(SearchTabActivity.this, ex, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				btnSearch.performClick();
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() 
		{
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
		
		// A code above 1 shows the server's message as information, but a result list may still
		// open below it.
		if(message != null && message.getCode() > 1)
		{
			Utils.showOkOnlyAlertDialog(this, getString(R.string.info_title), message.getMessage());	
		}
		
		// The list opens only when the controller holds search objects. An empty search field
		// makes the list use the tab name as its title.
		if(voucherController.getSearchObjects() != null)
		{
			String title = txtWhat.getText().toString();
			if(title == null || title.length() == 0)
			{
				title = getString(R.string.tabname_search);
			}
			
			VoucherListActivity.showList(SearchTabActivity.this, title, VoucherListActivity.ListType.SearchObjects, voucherController);
		}	
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_tab);

		progressView = Utils.addBlockingProgressIndicatorBlack(this);
		txtWhat = (EditText) findViewById(R.id.txtWhat);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				Utils.hideSoftKeyboard(SearchTabActivity.this, txtWhat);
				
				// The progress view is shown only when startSearch reports that a search was
				// started, since otherwise no callback would hide it again.
				if(voucherController.startSearch(txtWhat.getText().toString(), SearchTabActivity.this))
				{
					progressView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		txtLocation = (TextView) findViewById(R.id.txtLocation);
		locationProvider = LocationProviderServiceSingleton.getInstance();
		
		// Creates the shared controller if it does not exist yet, so the getInstance call in
		// onResume finds it.
		if(VoucherController.getInstance(getApplicationContext()) == null)
		{
			VoucherController.createInstance(getApplicationContext());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuItem item = menu.add(0, OPTIONS_ITEM_WHERE, 0, R.string.btn_where);
		// framework drawable resource id
		item.setIcon(17301561);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
			case OPTIONS_ITEM_WHERE:
			{
				startActivity(new Intent(this, SearchLocationActivity.class));
				return true;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	@Override
	protected void onPause() 
	{
		// Abandoning the search here keeps a late result from opening a list after the user has
		// left this screen. The progress view is hidden at once because the search no longer runs.
		if(voucherController.isSearching())
		{
			voucherController.abortSearch();
			progressView.setVisibility(View.GONE);
		}
	    super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// The controller is read again on every resume, and the address text is refreshed right
		// away instead of waiting for the next location update.
		voucherController = VoucherController.getInstance(getApplicationContext());
		new Thread(updateLocationTextRunnable).start();
	}
	
	@Override
	protected void onStart() 
	{
		// Registered here and removed in onStop, so location updates only reach the activity while
		// it is visible.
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
	public void onUpdateLocation(Location location) 
	{
		new Thread(updateLocationTextRunnable).start();
	}
}
