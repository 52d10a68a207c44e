/*
 * Shows a list of Group objects as rows with the group's image, its name and a checkbox for
 * whether the user is signed up. fillViewWithGroup clears the image, tags the ImageView with the
 * group and sets a Group.GroupUpdateListener so an image that arrives later lands in the right
 * row. Tapping a row flips the group's signed-up flag and the checkbox with it. setGroups replaces
 * the list and refreshes the attached views.
 */
package com.fentalio.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.api.Group;

import java.util.ArrayList;

public class GroupListAdapter extends BaseAdapter	{

	private Activity parentActivity = null;
	private ArrayList<Group> groups = null;
	private LayoutInflater layoutInflater = null;
	
	// ========================
	// Constructors
	// ========================
	
	public GroupListAdapter(Activity parentActivity, ArrayList<Group> groupList) {
		
		this.parentActivity = parentActivity;
		this.groups = groupList;
		this.layoutInflater = LayoutInflater.from(parentActivity);
		
	} // End of Constructor
	
	// ##############################
	// Private Methods
	// ##############################
	
	private void fillViewWithGroup(final View view, final Group group) {

        final ImageView imageView = (ImageView)view.findViewById(R.id.imgGroup);
		// Clearing first stops a recycled row from showing the previous group's image while this
		// group has none yet.
		imageView.setImageBitmap(null);
        // The listener checks this tag, so if the view is later rebound to another group, a late
        // image for the old group is ignored.
        imageView.setTag(group);
		
		group.setUpdateListener(new Group.GroupUpdateListener() {
			
			public void onUpdate(Group updatedGroup) {
				
				Bitmap thumb = updatedGroup.getImage();
				
				// While the group still has no image nothing happens. The listener removes itself
				// only after it has set the bitmap on a view still tagged with this group.
				if (thumb != null) {
					
					if (imageView.getTag().equals(updatedGroup)) {
		            	
						imageView.setImageBitmap(thumb);
						updatedGroup.removeUpdateListener(this);
					}
				}
			}
		});
			
        // An image the group already holds is shown at once; otherwise the view stays blank until
        // onUpdate fires.
        Bitmap thumb =	group.getImage();

        if (thumb != null) {

            imageView.setImageBitmap(thumb);
        }
        
		((TextView)view.findViewById(R.id.txtText)).setText(group.getName());
		((CheckBox)view.findViewById(R.id.cbxSelected)).setChecked(group.isSignedup());
		
		// The click listener is replaced on every bind, so a recycled row always toggles the group
		// it currently shows; the flag is stored on the Group itself and the checkbox is set to
		// match.
		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View clickedView) {
				
				group.setSignedup(group.isSignedup() ? false : true);
				((CheckBox)view.findViewById(R.id.cbxSelected)).setChecked(group.isSignedup());
			}
			
		});
		
	} // End of fillViewWithGroup
	
	// ##############################
	// Public Methods
	// ##############################

	public int getCount() {
		
		if ( groups == null ) {
			return 0;
		}
		
		return groups.size();
		
	} // End of getCount

	public Object getItem(int position) {
		
		if ( groups == null ) {
			return null;
		}
		
		if ( position < groups.size() ) {
			return groups.get(position);
		}
		return null;
		
	} // End of getItem

	public long getItemId(int position) {
		
		if ( groups == null ) {
			return -1;
		}
		
		return position;
		
	} // End of getItemId

	public View getView(int position, View convertView, ViewGroup parent) {

		// A position at or past the end yields null instead of a row.
		if ( position >= groups.size() ) {
			return null;
		}
			
		View view = convertView;
		
        if (view == null) {
        	view = layoutInflater.inflate(R.layout.group_list_entry, parent, false);
        }
		
		fillViewWithGroup(view, groups.get(position));
		
		return view;
		
	} // End of getView

	
	public void setGroups(ArrayList<Group> groups) {
		
		this.groups = groups;
		notifyDataSetChanged();
		
	}
	
	
	
	
	
} // End of Class
