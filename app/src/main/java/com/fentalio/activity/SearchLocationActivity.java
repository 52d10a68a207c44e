package com.fentalio.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.api.FentalioParseException;
import com.fentalio.position.LocationProvider;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.storage.FentalioStorage;
import com.fentalio.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * a activity for determining a voucher search location.
 * the user could decide between a location list and the
 * current location
 */
public class SearchLocationActivity extends Activity
{
	/** the logging tag for this class */
	final private static String LOG_TAG = SearchLocationActivity.class.getName();
	/** static data that holds the last selected address. prevent losing
	 * the selected address between activity instantiations */
	private static Address selectedAddress = null;
	/** the list of addresses that could be selected */
	private List<Address> addresses = null;
	/** the progress view */
	private View progressView = null;
	/** the view to hold the address entries */
	private LinearLayout addressList = null;
	
	/**
	 * task which returns the a list of search location that the user could choose from
	 */
	static final class GetLastLocationsTask extends AsyncTask<Void, Void, FentalioException>
	{
		/**
		 * Static, so the three automatic parse retries are counted across all task instances and
		 * activity restarts; a successful read starts the count afresh.
		 */
		private static int ParseExceptionCounter = 0;
		
		/**
		 * Holds the activity, whose list and views the UI thread updates.
		 */
		SearchLocationActivity context = null;
		
		/**
		 * The list read in the background; onPostExecute hands it to the activity on the UI thread,
		 * so a load still running cannot replace the list while initView builds the rows from it.
		 */
		List<Address> addresses = null;
		
		public GetLastLocationsTask(SearchLocationActivity context)
		{
			this.context = context;
		}
	
		@Override
		protected FentalioException doInBackground(Void... params)
		{
			try
			{
				Log.d(LOG_TAG, "try to read search locations");	
				
				// Runs off the UI thread and reads a fresh list into the task; the placeholder
				// added by initView is rebuilt afterwards.
				addresses = FentalioStorage.getInstance().getSearchLocations();
				
				Log.d(LOG_TAG, "succeeded to read search locations");
				
				return null;
			}
			catch(Exception e)
			{
				Log.d(LOG_TAG, "failed to perform read:\n" + e.getMessage());
				return new FentalioException(e);
			}
		}

		@Override
		protected void onPostExecute(FentalioException result)
		{
			try
			{
				context.progressView.setVisibility(View.GONE);
				
				if(result != null)
				{
					// Parse failures are retried silently up to three times in a row, for example
					// counts 0, 1 and 2 each start a new task; after that a retry dialog is shown.
					if((result instanceof FentalioParseException) && (ParseExceptionCounter < 3))
					{
						ParseExceptionCounter++;
						Log.d(LOG_TAG, "got parse exception. try again " + ParseExceptionCounter);
						(new GetLastLocationsTask(context)).execute();
						return;
					}
					
					Utils.showRetryCancelAlertDialog(context, result, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface tDialog, int tId)
						{
							(new GetLastLocationsTask(context)).execute();
							tDialog.dismiss();				
						}
					}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();				
							}
						});
				}
				else
				{
					ParseExceptionCounter = 0;
					context.addresses = addresses;
					context.initView();
				}
			}
			catch(Exception e)
			{
				// Exceptions here are logged only, for instance when the activity has gone by the
				// time the result arrives.
				Log.d(LOG_TAG, "silent catch in onPostExecute: " + e.getMessage());
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			context.progressView.setVisibility(View.VISIBLE);
		}	
	}
	
	/**
	 * fills one address entry in the UI
	 * @param view the UI view for the address entry
	 * @param address the address to fill in
	 * @param empty true if the address entry is the manually entry field.
	 * 		  which shows just a UI placeholder for adding new addresses 
	 */
	private void fillViewWithAddress(View view, final Address address, boolean empty)
	{
		String addrStr = null;
		
		// build the string of all address lines
		for(int i = 0; i <= address.getMaxAddressLineIndex(); i++)
		{
			if(addrStr == null)
			{
				addrStr = new String();
			}
			else
			{
				addrStr += ", ";
			}
			
			addrStr += address.getAddressLine(i);
		}
		
		// if a address is selected, what is the string representation
		String selAddrStr = null;
		
		if(selectedAddress != null)
		{
			for(int i = 0; i <= selectedAddress.getMaxAddressLineIndex(); i++)
			{
				if(selAddrStr == null)
				{
					selAddrStr = new String();
				}
				else
				{
					selAddrStr += ", ";
				}
				
				selAddrStr += selectedAddress.getAddressLine(i);
			}
		}
		
		// show the address string representation
		TextView addrView = (TextView) view.findViewById(R.id.txtText);
		addrView.setText(addrStr);
		CheckBox addrCheckbox = (CheckBox) view.findViewById(R.id.cbxSelected);
		// Selection is matched by the joined text, not by identity, because selectedAddress may
		// come from an earlier list that has since been reloaded.
		addrCheckbox.setChecked((selectedAddress != null) && addrStr.equals(selAddrStr));
		
		// Entries without coordinates cannot be selected as a search location.
		if(address.hasLatitude() && address.hasLongitude())
		{
			// is a real address: -> ok
		}
		else
		{
			// an address without coordinates whose first line is the "new location" text is the placeholder for adding new ones
			if(address.getAddressLine(0).equals(getString(R.string.new_location)))
			{
				// this is the entry for entering a new location
				CheckBox cbxSelect = (CheckBox) view.findViewById(R.id.cbxSelected);
				cbxSelect.setVisibility(View.INVISIBLE);
			}
		}
		
		View imgExpand = view.findViewById(R.id.imgExpand);
		// Only the last entry, the new-location placeholder, shows the expand icon.
		imgExpand.setVisibility(empty ? View.VISIBLE : View.GONE);		
		
		// set a click lister for this address entry
		view.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v)
			{
				LocationProvider locationProvider = LocationProviderServiceSingleton.getInstance();
				
				if(address.hasLatitude() && address.hasLongitude())
				{
					locationProvider.setUserLocation(address.getLatitude(), address.getLongitude());
					selectedAddress = address;
					CheckBox addrCheckbox = (CheckBox) v.findViewById(R.id.cbxSelected);
					addrCheckbox.setChecked(true);
				}
				else
				{
					// if the address is not a real one, it is the "enter new location" place holder
					if(address.getAddressLine(0).equals(getString(R.string.new_location)))
					{
						Intent intent = new Intent(SearchLocationActivity.this, NewLocationActivity.class);
						startActivity(intent);
						// Returns without finish so this list is still there when the new-location
						// screen closes, and onResume reloads it.
						return;
					}
				}
				
				finish();				
			}
		});
	}
	
	/**
	 * initializes the UI
	 */
	private void initView()
	{
		// Rebuilds from scratch, since initView runs both in onCreate and after every reload.
		addressList.removeAllViewsInLayout();
		
		if(addresses == null)
		{
			addresses = new ArrayList<Address>();
		}
		
		// add a address place holder for manually entering a new location
		Address address = new Address(getResources().getConfiguration().locale);
		address.setAddressLine(0, getString(R.string.new_location));
		// The placeholder is appended last, which is what makes the empty flag in the loop below
		// true for it alone.
		addresses.add(addresses.size(), address);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		int i = 0;
		
		for(Address addr : addresses)
		{
			View view = inflater.inflate(R.layout.address_list_entry, addressList, false);
			boolean empty = (i == (addresses.size() - 1));
			fillViewWithAddress(view, addr, empty);
			addressList.addView(view);
			i++;
		}
	}
	
	/**
	 * initializes all controls
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_location);
		
		progressView = Utils.addBlockingProgressIndicatorBlack(this);		
		LinearLayout listView = (LinearLayout) findViewById(R.id.listNearby);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View nearbyView = inflater.inflate(R.layout.address_list_entry, listView, false);
		TextView textView = (TextView) nearbyView.findViewById(R.id.txtText);
		textView.setText(getString(R.string.search_nearby));
		
		LocationProvider locationProvider = LocationProviderServiceSingleton.getInstance();
		// Search nearby is only selectable when the provider reports a real location.
		nearbyView.setEnabled(locationProvider.hasRealLocation());
		
		if(nearbyView.isEnabled())
		{
			CheckBox cbxSelected = (CheckBox) nearbyView.findViewById(R.id.cbxSelected);
			// Without a stored address, nearby is the current choice.
			cbxSelected.setChecked(selectedAddress == null);
		}
		
		nearbyView.findViewById(R.id.imgExpand).setVisibility(View.GONE);
		
		// set UI callback for setting the "search nearby" address 
		nearbyView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v)
			{
				LocationProvider locationProvider = LocationProviderServiceSingleton.getInstance();
				// A null user location means nearby search, which is why selectedAddress is
				// cleared with it.
				locationProvider.setUserLocation(null);
				selectedAddress = null;
				CheckBox cbxSelected = (CheckBox) nearbyView.findViewById(R.id.cbxSelected);
				cbxSelected.setChecked(true);
				finish();
			}
		});
		
		listView.addView(nearbyView);		
		addressList = (LinearLayout) findViewById(R.id.listAddress);
		
		Object data = getLastNonConfigurationInstance();
		
		if(data != null)
		{
			// After a configuration change the retained list is reused; it already holds a
			// placeholder, so initView appends a second one until onResume reloads the list.
			addresses = (List<Address>) data;
		}
		
		initView();
	}
	
	/**
	 * gets the location list from the storage
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		(new GetLastLocationsTask(this)).execute();
	}
	
	/**
	 * requests the save of the location list across activity restarts. f.e. when the device rotates
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Keeps the list across rotation so it is not lost between the restart and the reload.
		return addresses;
	}
}
