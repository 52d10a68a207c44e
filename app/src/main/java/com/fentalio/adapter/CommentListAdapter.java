/*
 * Shows a list of Comment objects as rows with the author's name, the date as day.month.year, a
 * star rating and the comment text. getView reuses the recycled row or inflates
 * comment_list_entry, then fills it through fillViewWithComment. setComments swaps the backing
 * list and calls notifyDataSetChanged, so attached list views ask again for the count and the
 * rows. A null list counts as empty in getCount, getItem and getItemId.
 */
package com.fentalio.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.api.Comment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CommentListAdapter extends BaseAdapter	{

	private Activity parentActivity = null;
	private List<Comment> comments = null;
	private LayoutInflater layoutInflater = null;
	
	// ========================
	// Constructors
	// ========================
	
	public CommentListAdapter(Activity parentActivity, List<Comment> commentList) {
		
		this.parentActivity = parentActivity;
		this.comments = commentList;
		this.layoutInflater = LayoutInflater.from(parentActivity);
		
	} // End of Constructor
	
	// ##############################
	// Private Methods
	// ##############################
	
	private void fillViewWithComment(View view, Comment comment) {
		
		((TextView)view.findViewById(R.id.txtUser)).setText(comment.getUsername());
		((TextView)view.findViewById(R.id.txtDate)).setText(new SimpleDateFormat("dd.MM.yyyy").format(comment.getDate()));
		((RatingBar)view.findViewById(R.id.ratingBar)).setRating(comment.getRating());
		((TextView)view.findViewById(R.id.txtComment)).setText(comment.getComment());
		
	} // End of fillViewWithComment
	
	// ##############################
	// Public Methods
	// ##############################

	public int getCount() {
		
		if ( comments == null ) {
			return 0;
		}
		
		return comments.size();
		
	} // End of getCount

	public Object getItem(int position) {
		
		if ( comments == null ) {
			return null;
		}
		
		// A position at or past the end yields null instead of an exception.
		if ( position < comments.size() ) {
			return comments.get(position);
		}
		return null;
		
	} // End of getItem

	public long getItemId(int position) {
		
		if ( comments == null ) {
			return -1;
		}
		
		// The id is only the position, so an item's id shifts when entries are inserted or removed
		// before it.
		return position;
		
	} // End of getItemId

	public View getView(int position, View convertView, ViewGroup parent) {

		if ( position >= comments.size() ) {
			return null;
		}
			
		// A recycled row can be filled directly because this adapter only ever creates
		// comment_list_entry rows.
		View view = convertView;
		
        if (view == null) {
        	view = layoutInflater.inflate(R.layout.comment_list_entry, parent, false);
        }
		
		fillViewWithComment(view, comments.get(position));
		
		return view;
		
	} // End of getView

	
	
	
	public void setComments(ArrayList<Comment> comments) {
		
		// The list is kept by reference, not copied, so later changes the caller makes to it also
		// appear on the next refresh.
		this.comments = comments;
		// Without this call, attached views would keep showing the old count and rows until
		// something else redraws them.
		notifyDataSetChanged();
		
	}
	
	
	
	
	
} // End of Class
