/*
 * Shows a list of android.location.Address results, one address per row as a single line of text.
 * getView reuses a recycled row when there is one and otherwise inflates address_list_entry.
 * fillViewWithAddress then joins the address lines into the row's txtText view. getCount, getItem
 * and getItemId treat a null list as empty, and the row position serves as the id.
 */
package com.fentalio.adapter;

import android.app.Activity;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valsaro.moreforme.R;

import java.util.List;

public class AddressListAdapter extends BaseAdapter	{

	private Activity parentActivity = null;
	private List<Address> addresses = null;
	private LayoutInflater layoutInflater = null;
	
	// ========================
	// Constructors
	// ========================
	
	public AddressListAdapter(Activity parentActivity, List<Address> addressList) {
		
		this.parentActivity = parentActivity;
		this.addresses = addressList;
		this.layoutInflater = LayoutInflater.from(parentActivity);
		
	} // End of Constructor
	
	// ##############################
	// Private Methods
	// ##############################
	
	private void fillViewWithAddress(View view, Address address) {
		
		String addressText = null;
		
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			
			// The first pass starts from an empty string so no separator comes before the first
			// line; every later pass adds ", " before appending.
			if (addressText == null) {
				addressText = new String();
			} else {
				addressText += ", ";
			}
			
			addressText += address.getAddressLine(i);
		}

		((TextView)view.findViewById(R.id.txtText)).setText(addressText);
		
	} // End of fillViewWithAddress
	
	// ##############################
	// Public Methods
	// ##############################

	public int getCount() {
		
		if ( addresses == null ) {
			return 0;
		}
		
		return addresses.size();
		
	} // End of getCount

	public Object getItem(int position) {
		
		if ( addresses == null ) {
			return null;
		}
		
		// A position at or past the end yields null instead of an exception.
		if ( position < addresses.size() ) {
			return addresses.get(position);
		}
		return null;
		
	} // End of getItem

	public long getItemId(int position) {
		
		if ( addresses == null ) {
			return -1;
		}
		
		return position;
		
	} // End of getItemId

	public View getView(int position, View convertView, ViewGroup parent) {

		if ( position >= addresses.size() ) {
			return null;
		}
			
		View view = convertView;
		
        if (view == null) {
        	view = layoutInflater.inflate(R.layout.address_list_entry, parent, false);
        }
		
		fillViewWithAddress(view, addresses.get(position));
		
		return view;
		
	} // End of getView

	
} // End of Class
