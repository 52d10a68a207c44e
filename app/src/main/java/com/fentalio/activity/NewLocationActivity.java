/*
 * Lets the user type a place, looks it up with the Geocoder on a background task, and lists each
 * match as a tappable row. Tapping a row stores that address as a search location and closes the
 * screen. The search button starts DoSearchTask. Its background step writes the static address
 * list, and its completion step calls initView to rebuild the rows. The list is also handed back
 * as the non-configuration instance, so onCreate can redraw the last results after a configuration
 * change without searching again; a search still running then is taken over by the new instance.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.api.FentalioConnectionFailedException;
import com.fentalio.api.FentalioParseException;
import com.fentalio.storage.FentalioStorage;
import com.fentalio.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * used to search for an address or a location and show result in a list
 */
public class NewLocationActivity extends Activity {

	private static final String LOG_TAG = NewLocationActivity.class.getName();
	
	private View progressView = null;	
	private EditText txtWhere = null;
	private LinearLayout addressList = null;
	
	// this will be filled by the geocoder to store everything
	private static List<Address> addresses = null;
	
	// the search running in the background, if any; an instance created meanwhile takes it over
	private static DoSearchTask runningSearch = null;
	
	/*
	 * fill address into view
	 */
	private void fillViewWithAddress(View v, final Address a){
		// get address as one-liner
		String text = null;
		// Joins every address line with ", " into one string. The first pass turns null into an
		// empty string, so no separator leads: lines "Main St 1" and "Berlin" give "Main St 1,
		// Berlin". If the highest index is -1 the loop is skipped and the text stays null.
		for (int i = 0;i<=a.getMaxAddressLineIndex();i++){
			text = (text == null) ? new String() : text+", ";
			text += a.getAddressLine(i);
		}
		TextView txtText = (TextView)v.findViewById(R.id.txtText);
		txtText.setText(text);
		v.findViewById(R.id.imgExpand).setVisibility(View.GONE);
		// The Address is captured as final, so each row's listener stores its own match. Finishing
		// the activity right after the choice returns to the caller.
		v.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// add the selected location to the search locations
				FentalioStorage.getInstance().addSearchLocation(a);
				NewLocationActivity.this.finish();
			}
		});
	}
	
	
	/*
	 * show data
	 */
	private void initView() {
		// Clears the previous rows first, so a repeated search replaces the results instead of
		// appending to them.
		addressList.removeAllViewsInLayout();
		if (addresses != null && addresses.size() > 0){
			addressList.setVisibility(View.VISIBLE);
			// add each address-entry to the list
			LayoutInflater vi = LayoutInflater.from(this);
			// fill in entries
			for (Address a : addresses){				
				// Inflates with the list as parent so the row gets the list's layout params.
				// attachToRoot is false because addView below adds the row, exactly once.
				View v = vi.inflate(R.layout.address_list_entry, addressList, false); 
				fillViewWithAddress(v, a);
				addressList.addView(v);
			}
		}
		else addressList.setVisibility(View.GONE);
	}	
	
	
	/*
	 * perform search for the location
	 */
	static final class DoSearchTask extends AsyncTask<Void, Void, FentalioException>{
		
		/**
		 * The owning activity, set in the constructor and replaced by the instance that onCreate
		 * builds while this search runs; used to reach its text field, progress view and initView.
		 */
		NewLocationActivity context = null;
		
		/**
		 * Static, so the count is shared by every task; a successful search starts it afresh. It
		 * allows up to three automatic re-runs after a FentalioParseException before the retry
		 * dialog is shown.
		 */
		private static int ParseExceptionCounter = 0;
		
		public DoSearchTask(NewLocationActivity context){
			this.context = context;
		}
		
		@Override
		protected FentalioException doInBackground(Void... params) {
			try {
				Log.d(LOG_TAG, "try to perform search");
				// Runs off the UI thread and asks for at most 25 matches for the typed text. It
				// overwrites the shared static list, which onPostExecute then reads on the UI
				// thread.
				addresses = (new Geocoder(context)).getFromLocationName(context.txtWhere.getText().toString(),
						25);
				Log.d(LOG_TAG, "succeeded to perform search");
				return null;
			} catch (IOException e) {
				Log.d(LOG_TAG, "failed to perform location search:\n"+e.getMessage());
				// The IOException is wrapped and returned instead of thrown, so onPostExecute
				// receives it and can offer a retry.
				return new FentalioConnectionFailedException(e);
			}
		}		
		
		@Override
		protected void onPostExecute(FentalioException e) {
			runningSearch = null;
			try {				
				// The progress indicator is hidden before branching, so it disappears in every
				// outcome.
				context.progressView.setVisibility(View.GONE);
				if (e != null){					
					if (e instanceof FentalioParseException && ParseExceptionCounter < 3){
						// got parse exception, try again
						ParseExceptionCounter++;
						Log.d(LOG_TAG, "got parse exception. try again "+ParseExceptionCounter);
						(new DoSearchTask(context)).execute();
						return;
					}
					// show retry/ok dialog
					Utils.showRetryCancelAlertDialog(context, e, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							(new DoSearchTask(context)).execute();
							dialog.dismiss();
						}
					},new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					return;					
				}
				ParseExceptionCounter = 0;
				// fill data
				context.initView();
				// show message in case of no address has been found
				if (addresses == null || addresses.size() == 0){
					// show dialog
					Utils.showOkOnlyAlertDialog(context, context.getString(R.string.info_title),
							context.getString(R.string.no_loc_found));					
				}
			}
			catch (Exception ex) {
				// nothing to do here...
				Log.d(LOG_TAG, "silent catch in onPostExecute: "+ex.getMessage());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background step, showing the blocking indicator
			// created in onCreate.
			runningSearch = this;
			context.progressView.setVisibility(View.VISIBLE);
		}
		
	};

	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_location);
    
		// get components
		progressView = Utils.addBlockingProgressIndicatorBlack(this);
		txtWhere = (EditText)findViewById(R.id.txtWhere);
		Button btnSearch = (Button)findViewById(R.id.btnSearch);
	
		// add actions
		btnSearch.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				Utils.hideSoftKeyboard(NewLocationActivity.this, txtWhere);
				(new DoSearchTask(NewLocationActivity.this)).execute();
			}
		});
		
		// view for the list of selectable addresses
		addressList = (LinearLayout)findViewById(R.id.listAddress);
		
		// restore data to the view
		Object data = getLastNonConfigurationInstance();
		// After a configuration change, takes back the list returned by the previous instance,
		// unless a search still runs: it may have written newer results, and it now reports to
		// this instance. Otherwise whatever the static field already holds is shown.
		if (data != null && runningSearch == null) addresses = (List<Address>)data;
		if (runningSearch != null){
			runningSearch.context = this;
			progressView.setVisibility(View.VISIBLE);
		}
		initView();
	}
	
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the current results to the instance created after a configuration change, read
		// back in onCreate.
		return addresses;
	}	
		

}
