/*
 * Binds vouchers and other FentalioObjects to list rows, with an optional promotions row. For
 * position 0 with promotions, getView rebinds the single cached promotionView through
 * setPromotionObjects. Otherwise it inflates or reuses a voucher_list_entry or my_deals_list_entry
 * row and fills it with Utils.fillViewWithFentalioObject, registering the adapter as the object's
 * update listener. onUpdate then places a late promotion teaser through objectToPromoImgView and,
 * in the redeemed list, drops vouchers that are no longer active. setObjects replaces both lists
 * and refreshes.
 */
package com.fentalio.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valsaro.moreforme.R;
import com.fentalio.activity.VoucherDetailActivity;
import com.fentalio.activity.VoucherListActivity;
import com.fentalio.api.RedeemableVoucher;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.Voucher;
import com.fentalio.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List adapter for FentalioObjects; when promotions are set, row 0 is one shared row holding up to
 * two promotion teasers and the objects follow, shifted down by one.
 */
public class VoucherListAdapter extends BaseAdapter	implements FentalioObject.FentalioObjectUpdateListener {

	private static final String LOG_TAG = VoucherListAdapter.class.getName();
	
	/**
	 * Each promotion image gets its own instance, so a tap opens the detail view for exactly the
	 * voucher it was built with.
	 */
	private final class PromotionOnClickListener implements View.OnClickListener { 
		
		private Voucher promoVoucher = null; 
		
		public PromotionOnClickListener(Voucher voucher) { 
			
			promoVoucher = voucher; 
			
		} // End of Constructor
		
		public void onClick(View view) {
			
			VoucherDetailActivity.showDetails(parentActivity, promoVoucher);

		} // End of onClick
	} // End of Inner Class
	
	private Activity parentActivity = null;
	private ArrayList<FentalioObject> objects = null;
	private ArrayList<FentalioObject> promotionObjects = null;
	private LayoutInflater layoutInflater = null;
	private VoucherListActivity.ListType listType = null;
	/**
	 * Inflated once and kept, so the promotions row is always the same View, rebound by
	 * setPromotionObjects on each getView for position 0.
	 */
	private View promotionView = null;
	/**
	 * Maps each shown promotion voucher to the ImageView displaying it, so onUpdate can find where
	 * a late teaser belongs.
	 */
	private HashMap<FentalioObject, ImageView> objectToPromoImgView = null;
	
	// ========================
	// Constructors
	// ========================
	
	public VoucherListAdapter(Activity parentActivity, ArrayList<FentalioObject> fentalioObjectList, VoucherListActivity.ListType listType) {
		
		this(parentActivity, fentalioObjectList, null, listType);
		
	} // End of Constructor
	
	public VoucherListAdapter(Activity parentActivity, ArrayList<FentalioObject> fentalioObjectList, ArrayList<FentalioObject> promotionVouchers, VoucherListActivity.ListType listType) {
		
		this.parentActivity = parentActivity;
		this.objects = fentalioObjectList;
		this.promotionObjects = promotionVouchers;
		this.layoutInflater = LayoutInflater.from(parentActivity);
		this.listType = listType;
		// Capacity 2 matches the two promotion slots, left and right.
		this.objectToPromoImgView = new HashMap<FentalioObject, ImageView>(2);
		
	} // End of Constructor
	
	// ##############################
	// Private Methods
	// ##############################
	
	private void setPromotionObjects() {
		
		ImageView firstImgView = (ImageView)promotionView.findViewById(R.id.imgPromoLeft);
		ImageView secondImgView = (ImageView)promotionView.findViewById(R.id.imgPromoRight);
		Drawable first = parentActivity.getResources().getDrawable(R.drawable.standard_thumb);
		Drawable second = parentActivity.getResources().getDrawable(R.drawable.standard_thumb);
		Bitmap firstThumb = null;
		Bitmap secondThumb = null;
		// Both slots start with the standard_thumb placeholder and GONE; a slot turns visible only
		// when a promotion voucher fills it.
		int firstImgVisibility = View.GONE;
		int secondImgVisibility = View.GONE;
		Voucher promoVoucher = null;
		Display display = parentActivity.getWindowManager().getDefaultDisplay();

		// Reset On Click Listener
		
		firstImgView.setOnClickListener(null);
		// Clearing first keeps a slot that has no voucher this time from still opening the voucher
		// it showed before.
		secondImgView.setOnClickListener(null);

		if ( promotionObjects != null ) {
			
			// Fill First Promotion Voucher

			if ( promotionObjects.size() > 0 ) {
				
				// Each promotion entry must be a Voucher, or this cast throws ClassCastException.
				promoVoucher = (Voucher)promotionObjects.get(0);
				firstImgView.setTag(promoVoucher);
				objectToPromoImgView.put(promoVoucher, firstImgView);
				promoVoucher.setUpdateListener(this);
				// Each teaser gets half the display width minus 15 pixels so two fit side by side
				// with a gap; on a 1080-pixel display that is (1080-15)/2 = 532.
				firstThumb = promoVoucher.getPromotionTeaser((display.getWidth()-15) / 2);
				firstImgView.setOnClickListener(new PromotionOnClickListener(promoVoucher));
				firstImgVisibility = View.VISIBLE;
				
				// A null teaser keeps the placeholder; the real image is set later in onUpdate,
				// which this voucher now reports to.
				if ( firstThumb != null ) {
					first = new BitmapDrawable(firstThumb);
				}
			}
			
			// Fill Second Promotion Voucher

			if ( promotionObjects.size() > 1 ) {
				
				promoVoucher = (Voucher)promotionObjects.get(1);
				secondImgView.setTag(promoVoucher);
				objectToPromoImgView.put(promoVoucher, secondImgView);
				promoVoucher.setUpdateListener(this);
				secondThumb = promoVoucher.getPromotionTeaser((display.getWidth()-15) / 2);
				secondImgView.setOnClickListener(new PromotionOnClickListener(promoVoucher));
				secondImgVisibility = View.VISIBLE;
				
				if ( secondThumb != null ) {
					second = new BitmapDrawable(secondThumb);
				}
			}
		}
		
		// Drawables and visibility are applied last, so with one promotion the right slot is
		// hidden and with none both are.
		firstImgView.setImageDrawable(first);
		firstImgView.setVisibility(firstImgVisibility);
		secondImgView.setImageDrawable(second);
		secondImgView.setVisibility(secondImgVisibility);
		
		
	} // End of setPromotionObjects
	
	// ##############################
	// Public Methods
	// ##############################

	public int getCount() {
		
		int numObjects = 0;
		int numPromotionObjects = 0;
		
		if ( objects != null ) {
			numObjects = objects.size();
		}
		
		if ( promotionObjects != null ) {
			// All promotions share one row, so they add exactly one to the count however many
			// there are, even for an empty promotion list.
			numPromotionObjects = 1;
		}
		
		return numObjects + numPromotionObjects;
		
	} // End of getCount

	public Object getItem(int position) {
		
		// First entry is reserved for promotions
		
		if ( promotionObjects != null && position == 0 ) {
			return null;
		}
		
		if ( promotionObjects == null ) { 
	
			// If there are no promotions the first entry is a default entry
			
			if ( objects == null ) {
				return null;
			}
			
			if ( position < objects.size() ) {
				return objects.get(position);
			}
			return null;
			
		} else {
			
			// Example: with promotions set, position 3 maps to objects index 2.
			int objectPosition = position - 1;
			
			if ( objects == null ) {
				return null;
			}
			
			if ( objectPosition < objects.size() ) {
				return objects.get(objectPosition);
			}
			return null;
		}
		
	} // End of getItem

	public long getItemId(int position) {
		
		// First entry is reserved for promotions
		
		if ( promotionObjects != null && position == 0 ) {
			return -1;
		}
		
		if ( promotionObjects == null ) { 
	
			// If there are no promotions the first entry is a default entry
			
			if ( objects == null ) {
				return -1;
			}
			
			if ( position < objects.size() ) {
				// Unlike the simpler adapters, ids here come from the object's getId, not from the
				// position.
				return objects.get(position).getId();
			}
			return -1;
			
		} else {
			
			int objectPosition = position - 1;
			
			if ( objects == null ) {
				return -1;
			}
			
			if ( objectPosition < objects.size() ) {
				return objects.get(objectPosition).getId();
			}
			return -1;
		}
		
	} // End of getItemId

	public View getView(int position, View convertView, ViewGroup parent) {

		FentalioObject object = null;
		
		if ( position >= getCount() ) {
			return null;
		}
			
		View view = convertView;
		
		// First entry is reserved for promotions
		
		if ( promotionObjects != null && position == 0 ) {

			view = layoutInflater.inflate(R.layout.voucher_list_entry, parent, false);
		}
		
		// The promotions row always returns the cached promotionView, whatever view was passed in
		// for recycling.
		if ( promotionObjects != null && position == 0 ) {
			
			if ( promotionView == null ) {
				promotionView = layoutInflater.inflate(R.layout.promo_vouchers_list_entry, parent, false);
			}
			
			setPromotionObjects();
			view = promotionView;
			
		} else {
			
	        // A recycled view lacking imgThumb cannot be filled as an object row, so a fresh row
	        // is inflated; MyDealsObjects lists use their own layout.
	        if ( view == null || (view != null && view.findViewById(R.id.imgThumb) == null) ) {
	        	
	        	int resource = R.layout.voucher_list_entry;
	        	
	        	if ( listType == VoucherListActivity.ListType.MyDealsObjects ) {
	        		resource = R.layout.my_deals_list_entry;
	        	}
	        	view = layoutInflater.inflate(resource, parent, false);
	        }
		}
		
		if ( promotionObjects != null && position > 0 ) {
			
			object = objects.get(position-1);
			// Registering the adapter here routes each shown object's later changes into onUpdate.
			object.setUpdateListener(this);
			// The last argument is true only for the RedeemedObjects list.
			Utils.fillViewWithFentalioObject(parentActivity, view, object, listType == VoucherListActivity.ListType.RedeemedObjects ? true : false);
			
		} else if ( promotionObjects == null ) {
		
			object = objects.get(position);
			object.setUpdateListener(this);
			Utils.fillViewWithFentalioObject(parentActivity, view, object, listType == VoucherListActivity.ListType.RedeemedObjects ? true : false);
		}
		
		return view;
		
	} // End of getView
	
	public void onUpdate(final FentalioObject updatedObject) {
		
		Bitmap thumb = null;
		ImageView imageView = null;

		// Only promotion vouchers are in the map; for ordinary rows imageView stays null and only
		// the redeemed-list step below can apply.
		if (objectToPromoImgView.containsKey(updatedObject) == true) {
			
			imageView = objectToPromoImgView.get(updatedObject);
			
			if ( updatedObject instanceof Voucher ) {
				// Uses the no-argument getPromotionTeaser, not the width-taking form used in
				// setPromotionObjects.
				thumb = ((Voucher)updatedObject).getPromotionTeaser();
			}
		}
		

		if (imageView != null && thumb != null) {
        	
	        Object imageObject = imageView.getTag();
	        
	        // The tag check confirms the view still shows this voucher; the adapter stops
	        // listening only once the teaser has actually been placed.
	        if ( imageObject != null && imageObject.equals(updatedObject) ) {
	        	
				imageView.setImageBitmap(thumb);
				updatedObject.removeUpdateListener(this);
	        }
		}

		
		// In the redeemed list, any update to a contained RedeemableVoucher refreshes the list,
		// and one that is no longer active is removed from objects first.
		if ( listType == VoucherListActivity.ListType.RedeemedObjects ) {
			
			if ( objects.contains(updatedObject) && updatedObject instanceof RedeemableVoucher ) {
								
				if ( ((RedeemableVoucher)updatedObject).isActive() == false ) {
					objects.remove(updatedObject);
				}
				notifyDataSetChanged();
			}
		} 
		
	} // End of onUpdate
	
	public void setObjects(ArrayList<FentalioObject> objects) {
		
		// Passing null removes the promotions row, so getCount drops by one and positions map
		// straight onto objects.
		setObjects(objects, null);
		
	} // End of setObjects
	
	public void setObjects(ArrayList<FentalioObject> fentalioObjects, ArrayList<FentalioObject> vouchObjectsPromotion) {
		
		objects = fentalioObjects;
		promotionObjects = vouchObjectsPromotion;
		// Both lists are stored by reference, and the refresh makes attached views recompute the
		// count and the promotions offset.
		notifyDataSetChanged();
		
	} // End of setObjects
	
} // End of Class
