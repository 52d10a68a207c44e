/*
 * Shows the user's remembered vouchers as a list tab, with a header button that displays the
 * current address and opens location search. onResume fetches the shared voucher and user
 * controllers. It then starts a background thread that turns the current location into an address
 * and posts it to the UI through guiUpdateHandler, and calls initView to fill the adapter from the
 * remembered objects. Long-press menus and their actions are handed to Utils for the pressed item.
 * onApiCallFinish and onApiCallException hide the blocking progress view, and onApiCallFinish also
 * reloads the list. The controllers are only assigned in onResume, so initView and onPause depend
 * on onResume having run first.
 */
package com.fentalio.activity;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.adapter.VoucherListAdapter;
import com.fentalio.api.GroupMessage;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.api.controller.VoucherController;
import com.fentalio.position.LocationProvider;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.position.LocationUpdateListener;
import com.fentalio.util.Utils;

import java.util.ArrayList;

public class MyDealsTabActivity extends ListActivity implements 
															LocationUpdateListener, 
															FentalioApiController.ApiCallFinishListener, 
															OnScrollListener {
	private static final String LOG_TAG = MyDealsTabActivity.class.getName();
	/**
	 * ID of the only options menu item; onOptionsItemSelected matches on it to open location
	 * search.
	 */
	private static final int OPTIONS_ITEM_WHERE = Menu.FIRST;
	private LocationProvider locationProvider = null;
	private VoucherController voucherController = null;
	private UserController userController = null;
	private VoucherListAdapter adapter = null;
	/**
	 * Footer row added once in onCreate; it is kept hidden through showLoadMore(false), which both
	 * onCreate and onApiCallFinish call.
	 */
	private View loadMoreView = null;
	/**
	 * Blocking progress overlay created by Utils in onCreate; it is handed to context-menu actions
	 * and hidden when an API call finishes, fails, or is aborted in onPause.
	 */
	private View progressView = null;
	private Button txtLocation = null;
	/**
	 * Empty-state label of this instance's layout.
	 */
	private TextView lblNoDealsYet = null;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the address thread run where views may be changed.
	 */
	private Handler guiUpdateHandler = new Handler();
	
	/**
	 * Reads the remembered objects from userController and gives them to the adapter, showing the
	 * empty-state label for both a null and an empty list. userController must already be set by
	 * onResume. It is called on every resume and after each finished API call, so the list
	 * reflects changes made by context-menu actions.
	 */
	private void initView() {
		ArrayList<FentalioObject> objects = userController.getRememberedObjects();

		if (objects == null || objects.size() == 0) {
			lblNoDealsYet.setVisibility(View.VISIBLE);
		} else {
			lblNoDealsYet.setVisibility(View.GONE);		
		}

		adapter.setObjects(objects);
	}
	
	/**
	 * Toggles the footer row and its divider together, so a hidden footer leaves no divider line
	 * at the end of the list.
	 */
	private void showLoadMore(boolean show) {
		loadMoreView.setVisibility(show ? View.VISIBLE : View.GONE);
		getListView().setFooterDividersEnabled(show);
	}
	
	/**
	 * update the location text
	 */
    @Override
	public void onUpdateLocation(Location location) {
    	// Address lookup runs off the UI thread through the same runnable that onResume uses; each
    	// update starts a new thread, so lookups can overlap and the last one to post sets the
    	// text.
    	new Thread(updateLocationTextRunnable).start();
	}

	@Override
	public void onApiCallException(FentalioException ex) {
		// The overlay is hidden before the error dialog with Retry and Cancel buttons is shown.
		progressView.setVisibility(View.GONE);
		Utils.showRetryCancelAlertDialog(this, ex,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
            		// "Retry" button
        			dialog.dismiss();
                }
            },
            new DialogInterface.OnClickListener() {
                // cancel(), unlike dismiss(), also invokes any cancel listener on the dialog
                // before closing it.
                public void onClick(DialogInterface dialog, int id) {
                	// "Cancel" button
        			dialog.cancel();
                }
            });
	}
    
    @Override
	public void onApiCallFinish(FentalioApiMessage message) {
		progressView.setVisibility(View.GONE);
		showLoadMore(false);
		// Any code above 1 counts as a message worth an info dialog; codes 0 and 1 pass silently.
		if (message != null && message.getCode() > 1) {
			Utils.showOkOnlyAlertDialog(this, getString(R.string.info_title), message.getMessage());
		}
		// The list is rebuilt from the remembered objects whatever the result was.
		initView();
	}
    
    /**
     * create context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
    	{
    	//---------------------------------------------------------------------------------------------------------------------
    	// only handle the list view
    	//---------------------------------------------------------------------------------------------------------------------
        AdapterContextMenuInfo info = null;
        // Only long presses on the list view are considered. The pressed position indexes into the
        // list adapter. If Utils declines to build a menu for that object (returns false), or no
        // adapter menu info is available, the default menu is built instead.
        if (v instanceof ListView) {
        	// try to convert it to a AdapterContextMenuInfo.
        	try {
        		// A ClassCastException for any other kind of menu info is logged and treated the
        		// same as a null info.
        		info = (AdapterContextMenuInfo)menuInfo;
        	}
        	catch (ClassCastException e) {
        		Log.d(LOG_TAG, "couldn't cast ContextMenuInfo to AdapterContextMenuInfo\n" + e);
        	}
        }        

        // check if info is not null.
        if (info==null) {
        	// call the super to handle the event.
        	super.onCreateContextMenu(menu, v, menuInfo);
        	// done.
        	return;
        }
        
        // get selected position
        int position = info.position;
        // get selected object
        FentalioObject object = (FentalioObject)getListAdapter().getItem(position);
        // let the Util to create menu
        if (!Utils.createContextMenu(this, menu, object)) {
            //---------------------------------------------------------------------------------------------------------------------
        	// call the super to handle the event.
            //---------------------------------------------------------------------------------------------------------------------
        	super.onCreateContextMenu(menu, v, menuInfo);
        }
    }    
    
    /**
     * Mirrors onCreateContextMenu: the menu info gives the list position, and Utils performs the
     * chosen action on that object, being given progressView for the duration. If the info is
     * missing or Utils reports the item unhandled, the superclass handles it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    	{
        //----------------------------------------------------
        // check if the menuInfo is not null
        //----------------------------------------------------
    	AdapterContextMenuInfo info = null;
    	try {
    		// A failed cast leaves info null, so the item falls through to the superclass.
    		info = (AdapterContextMenuInfo)item.getMenuInfo();
    	}
    	catch (ClassCastException e) {
    		Log.d(LOG_TAG, "couldn't cast ContextMenuInfo to AdapterContextMenuInfo\n" + e);
    	}

    	// check if info is not null
        if (info != null) {
	        // get selected position
	        int position = info.position;
	        // get selected object
	        FentalioObject object = (FentalioObject)getListAdapter().getItem(position);
	        // let the util class handle the context item
	        if (Utils.selectContextMenuAction(this, progressView, item, object)) {
		        // done.
	        	return true;
	        }
        }
                
        // call the super to handle this event
        return super.onContextItemSelected(item);
    }	

    /**
     * Builds views only. The controllers are fetched in onResume, which Android always calls after
     * onCreate and before the activity is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	//---------------------------------------------------------------------------------------------------------------------
    	// call the super.
    	//---------------------------------------------------------------------------------------------------------------------
        super.onCreate(savedInstanceState);
        
    	//---------------------------------------------------------------------------------------------------------------------
    	// create the GUI
    	//---------------------------------------------------------------------------------------------------------------------
        setContentView(R.layout.my_deals_tab);
        //---------------------------------------------------------------------------------------------------------------------
        // main progress indication
        //---------------------------------------------------------------------------------------------------------------------
        progressView = Utils.addBlockingProgressIndicatorBlack(this);
        //---------------------------------------------------------------------------------------------------------------------
        // location text
        //---------------------------------------------------------------------------------------------------------------------
        txtLocation = (Button) findViewById(R.id.txtLocation);
        // The location button opens location search, the same target as the options menu item.
        txtLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyDealsTabActivity.this, com.fentalio.activity.SearchLocationActivity.class));
			}
		});
        // Process-wide location provider, read later by the address runnable.
        locationProvider = LocationProviderServiceSingleton.getInstance();
        lblNoDealsYet = (TextView) findViewById(R.id.lblNoDealsYet);
        // Enables long-press context menus on list rows, which onCreateContextMenu handles.
        registerForContextMenu(getListView());
		//---------------------------------------------------------------------------------------------------------------------
    	// initialize the list.
		// use the LayoutInflater to inflate the footer view (the load more ... row).
		// set the footer and hide it.
		//---------------------------------------------------------------------------------------------------------------------
		loadMoreView = LayoutInflater.from(this).inflate(R.layout.load_more_footer, getListView(), false);
		// The footer is added before setListAdapter, which older Android versions require for
		// addFooterView to take effect.
		getListView().addFooterView(loadMoreView);
		showLoadMore(false);
        //---------------------------------------------------------------------------------------------------------------------
    	// set the adapter.
        //---------------------------------------------------------------------------------------------------------------------
        adapter = new VoucherListAdapter(this, null, null, VoucherListActivity.ListType.MyDealsObjects);
		// The adapter receives its objects later, from initView through setObjects.
		setListAdapter(adapter);
		//---------------------------------------------------------------------------------------------------------------------
		// set scroll listener.
		//---------------------------------------------------------------------------------------------------------------------
		getListView().setOnScrollListener(this);
    }
    
    /**
     * create options menu
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
		{
    	//------------------------------------------------------------------------------------------------
    	// make up own menu items
    	//------------------------------------------------------------------------------------------------
		menu.add(Menu.NONE, OPTIONS_ITEM_WHERE, Menu.NONE, R.string.btn_where).setIcon(17301561);
		//------------------------------------------------------------------------------------------------
		// done.
		//------------------------------------------------------------------------------------------------
		return true;
	}
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Group messages are listed but not opened; any other non-null object opens its detail
    	// screen.
    	FentalioObject object = (FentalioObject)getListAdapter().getItem(position);
    	
    	if (object != null && !(object instanceof GroupMessage)) {
    		VoucherDetailActivity.showDetails(MyDealsTabActivity.this, object);
    	}
	}

	/**
     * handle options menu
     */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    	{
	    switch (item.getItemId())
	    	{
	        // Same destination as tapping the location button.
	        case OPTIONS_ITEM_WHERE:
	        	startActivity(new Intent(this, com.fentalio.activity.SearchLocationActivity.class));
	            return true;
	    	}
	    
	    return super.onOptionsItemSelected(item);
    }
	
    @Override
	protected void onPause() 
    	{
    	// If a featured-objects request is still running, it is aborted and the overlay hidden as
    	// the activity leaves the screen. voucherController was set in onResume, which always runs
    	// before onPause.
    	if (voucherController.isGettingFeaturedObjects()) {
    		voucherController.abortGetFeaturedObjects();
    		progressView.setVisibility(View.GONE);
    	}
    	// call parent.
		super.onPause();
	}

	/**
	 * Registered here and removed in onStop, so a new location updates the address text while
	 * the tab is visible.
	 */
	@Override
	protected void onStart() {
		locationProvider.addLocationUpdateListener(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		locationProvider.removeLocationUpdateListener(this);
		super.onStop();
	}

	/**
	 * Scroll events are received but ignored; nothing here drives the load-more footer.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
    
    /**
     * Controllers come from application-scoped getInstance calls on every resume. The address
     * lookup is then restarted and the list rebuilt, so changes made in other screens show up when
     * the user returns to the tab.
     */
    @Override
	protected void onResume() {
    	//------------------------------------------------------------------------------------------------
    	// call super
    	//------------------------------------------------------------------------------------------------
		super.onResume();
        //------------------------------------------------------------------------------------------------
		// create and initialize API controller
        //------------------------------------------------------------------------------------------------
		voucherController = VoucherController.getInstance(getApplicationContext());
		//------------------------------------------------------------------------------------------------
		// create and initialize API controller
        //------------------------------------------------------------------------------------------------
		userController = UserController.getInstance(getApplicationContext());
		
		//------------------------------------------------------------------------------------------------
		// update the location text
		//------------------------------------------------------------------------------------------------
		new Thread(updateLocationTextRunnable).start();
		
		//------------------------------------------------------------------------------------------------
		// init
		//------------------------------------------------------------------------------------------------		
		initView();
	}
    
	/**
	 * Resolves the provider's current location to an address on the background thread, since that
	 * can be slow. It then posts setText to guiUpdateHandler because views may only be changed on
	 * the main thread.
	 */
	private Runnable updateLocationTextRunnable = new Runnable() {
		@Override
        public void run() {
			final String addressString = Utils.getLocationAddress(MyDealsTabActivity.this, locationProvider.getCurrentLocation());
			// update the gui on the main thread
			guiUpdateHandler.post(new Runnable() {
				@Override
				public void run() {
					txtLocation.setText(addressString);
				}
			});
		}
	};
}
