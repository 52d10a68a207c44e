/*
 * Shows a list of Interest objects as rows, each with the interest's name and a checkbox for
 * whether the user is signed up. getView reuses or inflates interest_list_entry and binds it
 * through fillViewWithInterest. Tapping anywhere on a row toggles the interest's flag and its
 * checkbox. setInterests swaps the list and calls notifyDataSetChanged, and a null list counts as
 * empty.
 */
package com.fentalio.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.api.Interest;

import java.util.ArrayList;

public class InterestListAdapter extends BaseAdapter	{

	private Activity parentActivity = null;
	private ArrayList<Interest> interests = null;
	private LayoutInflater layoutInflater = null;
	
	// ========================
	// Constructors
	// ========================
	
	public InterestListAdapter(Activity parentActivity, ArrayList<Interest> interestList) {
		
		this.parentActivity = parentActivity;
		this.interests = interestList;
		this.layoutInflater = LayoutInflater.from(parentActivity);
		
	} // End of Constructor
	
	// ##############################
	// Private Methods
	// ##############################
	
	private void fillViewWithInterest(final View view, final Interest interest) {
		
		((TextView)view.findViewById(R.id.txtText)).setText(interest.getName());
		((CheckBox)view.findViewById(R.id.cbxSelected)).setChecked(interest.isSignedup());
		
		// A new listener is set on every bind, replacing the one from the row's previous item, so
		// a recycled row never toggles an interest it no longer shows.
		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View clickedView) {
				
				// The flag lives on the Interest object, so after scrolling away and back the
				// checkbox is set again from isSignedup when the row is rebound.
				interest.setSignedup(interest.isSignedup() ? false : true);
				((CheckBox)view.findViewById(R.id.cbxSelected)).setChecked(interest.isSignedup());
			}
			
		});
		
	} // End of fillViewWithInterest
	
	// ##############################
	// Public Methods
	// ##############################

	public int getCount() {
		
		if ( interests == null ) {
			return 0;
		}
		
		return interests.size();
		
	} // End of getCount

	public Object getItem(int position) {
		
		if ( interests == null ) {
			return null;
		}
		
		// A position at or past the end yields null instead of an exception.
		if ( position < interests.size() ) {
			return interests.get(position);
		}
		return null;
		
	} // End of getItem

	public long getItemId(int position) {
		
		if ( interests == null ) {
			return -1;
		}
		
		// Ids are plain positions, not identities of the interests.
		return position;
		
	} // End of getItemId

	public View getView(int position, View convertView, ViewGroup parent) {

		if ( position >= interests.size() ) {
			return null;
		}
			
		View view = convertView;
		
        if (view == null) {
        	view = layoutInflater.inflate(R.layout.interest_list_entry, parent, false);
        }
		
		fillViewWithInterest(view, interests.get(position));
		
		return view;
		
	} // End of getView

	
	public void setInterests(ArrayList<Interest> interests) {
		
		this.interests = interests;
		notifyDataSetChanged();
		
	}
	
	
	
	
	
} // End of Class
