/*
 * Supplies one ImageView per image of a single Company, either as previews or as full-size images
 * depending on previewMode. getView tags each view with its position. If the Company reports that
 * image as loaded, the bitmap is shown at once. Otherwise it asks for the image, shows the
 * standard_thumb placeholder, and a Company.CompanyUpdateListener swaps in the real bitmap later.
 * Previews are sized to a quarter of the display; full images use the whole display. Every item
 * maps to the same Company.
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
import com.fentalio.api.Company;

public class CompanyImageAdapter extends BaseAdapter	{

	private Activity parentActivity = null;
	
	private boolean showPreview = false;
	private Company company = null;
	
	// ========================
	// Constructors
	// ========================
	
	public CompanyImageAdapter(Activity parentActivity, Company company, boolean previewMode) {
		
		this.parentActivity = parentActivity;
		this.company = company;
		// Fixed for the adapter's lifetime; it picks both the layout inflated for new views and
		// whether getPreview or getImage is used.
		showPreview = previewMode;
		
	} // End of Constructor
	
	// ##############################
	// Public Methods
	// ##############################

	public int getCount() {
		
		return company.getImageCount();
		
	} // End of getCount

	public Object getItem(int position) {
		
		// Every position returns the same Company, since the images are addressed only by position
		// within it.
		return company;
		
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
			 
			// The root of both image_browser layouts is cast straight to ImageView, so each must
			// have an ImageView as its root.
			imageView = (ImageView)layoutinflater.inflate(layoutId, parent, false);
			
        } else {
        	
            imageView = (ImageView) convertView;
        }
        
        // The tag records which position this possibly recycled view now shows, and the update
        // listener compares against it so a late image for an old position does not overwrite a
        // reused view.
        imageView.setTag(position);
        
		Bitmap thumb = null;
		final Display display = parentActivity.getWindowManager().getDefaultDisplay();
		
		if ((showPreview == true && company.isPreviewLoaded(position) == true) || (showPreview == false && company.isImageLoaded(position) == true)) {
			
			if (showPreview == true) {
				// Example: on a 1080x1920 display the preview is requested at 270x480, using
				// integer division.
				thumb = company.getPreview(position, display.getWidth() / 4, display.getHeight() / 4);
			} else {
				thumb = company.getImage(position, display.getWidth(), display.getHeight());
			}
			
		} else {
			
			// A listener is added on every getView call for an image not yet loaded; it removes
			// itself once its position is loaded, and sets the image only if its view still shows
			// that position.
			company.addUpdateListener(new Company.CompanyUpdateListener() {
				
				public void onUpdate(Company updatedCompany) {
					
					if (showPreview == true && updatedCompany.isPreviewLoaded(position) == true) {
						
						if (imageView.getTag().equals(position)) {
		            	
							imageView.setImageBitmap(updatedCompany.getPreview(position, display.getWidth() / 4, display.getHeight() / 4));
						}
						updatedCompany.removeUpdateListener(this);
						
					} else if (showPreview == false && updatedCompany.isImageLoaded(position) == true) {
						
						if (imageView.getTag().equals(position)) {
		            	
							imageView.setImageBitmap(updatedCompany.getImage(position, display.getWidth(), display.getHeight()));
						}
						updatedCompany.removeUpdateListener(this);
					}
				}
			});
			
			// The result is discarded here; the call is made for its effect. The placeholder below
			// is shown until the listener sets the real bitmap.
			if (showPreview == true) {
				company.getPreview(position, display.getWidth() / 4, display.getHeight() / 4);
			} else {
				company.getImage(position, display.getWidth(), display.getHeight());
			}
			
			thumb = BitmapFactory.decodeResource(parentActivity.getResources(), R.drawable.standard_thumb);
		}
		
        imageView.setImageBitmap(thumb);
        
		return imageView;
		
	} // End of getView

	
} // End of Class
