/*
 * Supplies one ImageView per image of a single Location, either as previews or as full-size images
 * depending on previewMode. getView tags each view with its position. If the Location reports that
 * image as loaded, the bitmap is shown right away. Otherwise it asks for the image, shows the
 * standard_thumb placeholder, and a Location.LocationUpdateListener replaces it once the image is
 * loaded. Previews are sized to a quarter of the display; full images use the whole display.
 */
package com.fentalio.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valsaro.moreforme.R;
import com.fentalio.api.Location;

public class LocationImageAdapter extends BaseAdapter	{

	private Activity parentActivity = null;
	
	private boolean showPreview = false;
	private Location location = null;
	
	// ========================
	// Constructors
	// ========================
	
	public LocationImageAdapter(Activity parentActivity, Location location, boolean previewMode) {
		
		this.parentActivity = parentActivity;
		this.location = location;
		// Fixed for the adapter's lifetime; it chooses both the inflated layout and whether
		// getPreview or getImage is used.
		showPreview = previewMode;
		
	} // End of Constructor
	
	// ##############################
	// Public Methods
	// ##############################

	public int getCount() {
		
		return location.getImageCount();
		
	} // End of getCount

	public Object getItem(int position) {
		
		// Every position returns the same Location, since its images are addressed only by
		// position.
		return location;
		
	} // End of getItem

	public long getItemId(int position) {
		
		return position;
		
	} // End of getItemId

	public View getView(final int position, View convertView, ViewGroup parent) {

		final ImageView imageView;
		
		if (convertView == null) {  
			
			LayoutInflater layoutinflater = LayoutInflater.from(parentActivity);

			int layoutId;
			
			if (showPreview) {
				layoutId = R.layout.image_browser_preview;
			} else {
				layoutId = R.layout.image_browser_image;
			}
			 
			// Both image_browser layouts are cast straight to ImageView, so each must have an
			// ImageView as its root.
			imageView = (ImageView)layoutinflater.inflate(layoutId, parent, false);
			
        } else {
        	
            imageView = (ImageView) convertView;
        }
        
        // The tag records which position this possibly recycled view now shows, so the listener
        // can skip a view that has since moved on to another image.
        imageView.setTag(position);
        
		Bitmap thumb = null;
		final Display display = parentActivity.getWindowManager().getDefaultDisplay();
		
		if ((showPreview == true && location.isPreviewLoaded(position) == true) || (showPreview == false && location.isImageLoaded(position) == true)) {
			
			if (showPreview == true) {
				// Example: on a 720x1280 display the preview is requested at 180x320, using
				// integer division.
				thumb = location.getPreview(position, display.getWidth() / 4, display.getHeight() / 4);
			} else {
				thumb = location.getImage(position, display.getWidth(), display.getHeight());
			}
			
		} else {
			
			// A listener is added on every getView call for an image not yet loaded; it removes
			// itself once its position is loaded, and sets the image only if its view still shows
			// that position.
			location.addUpdateListener(new Location.LocationUpdateListener() {
				
				public void onUpdate(Location updatedLocation) {
					
					if (showPreview == true && updatedLocation.isPreviewLoaded(position) == true) {
						
						if (imageView.getTag().equals(position)) {
		            	
							imageView.setImageBitmap(updatedLocation.getPreview(position, display.getWidth() / 4, display.getHeight() / 4));
						}
						updatedLocation.removeUpdateListener(this);
						
					} else if (showPreview == false && updatedLocation.isImageLoaded(position) == true) {
						
						if (imageView.getTag().equals(position)) {
		            	
							imageView.setImageBitmap(updatedLocation.getImage(position, display.getWidth(), display.getHeight()));
						}
						updatedLocation.removeUpdateListener(this);
					}
				}
			});
			
			// The result is discarded here; the call is made for its effect. The placeholder below
			// stays until the listener sets the loaded bitmap.
			if (showPreview == true) {
				location.getPreview(position, display.getWidth() / 4, display.getHeight() / 4);
			} else {
				location.getImage(position, display.getWidth(), display.getHeight());
			}
			
			thumb = BitmapFactory.decodeResource(parentActivity.getResources(), R.drawable.standard_thumb);
		}
		
        imageView.setImageBitmap(thumb);
        
		return imageView;
		
	} // End of getView

	
} // End of Class
