/*
 * Static helpers for an Android deals app: building and showing alert dialogs and toasts, binding
 * vouchers and group messages into list rows, building and handling a voucher context menu,
 * posting a voucher to Facebook or Twitter, and formatting or converting dates, distances, prices
 * and coordinates. Row binding stores the shown object as the thumbnail's tag, and a late teaser
 * update checks that tag before it draws. createContextMenu adds items whose IDs
 * selectContextMenuAction later switches on. That second method needs a progress view from
 * addBlockingProgressIndicatorBlack or addBlockingProgressIndicatorWhite, which it makes visible
 * when an API call starts. The only shared state is two date formatters and the menu ID constants.
 */
package com.fentalio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.valsaro.moreforme.R;
import com.fentalio.VConf;
import com.fentalio.FentalioException;
import com.fentalio.activity.GrouponingActivity;
import com.fentalio.activity.ImageActivity;
import com.fentalio.activity.LoginActivity;
import com.fentalio.activity.RedeemPinActivity;
import com.fentalio.activity.ShareActivity;
import com.fentalio.activity.VoucherDetailActivity;
import com.fentalio.api.BobVoucher;
import com.fentalio.api.GroupMessage;
import com.fentalio.api.Groupon;
import com.fentalio.api.RedeemableVoucher;
import com.fentalio.api.RegularVoucher;
import com.fentalio.api.SaleVoucher;
import com.fentalio.api.ThirdPartyDeal;
import com.fentalio.api.UrlDeal;
import com.fentalio.api.FentalioConnectionFailedException;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.FentalioParseException;
import com.fentalio.api.FentalioType;
import com.fentalio.api.Voucher;
import com.fentalio.api.controller.DefaultApiCallFinishListener;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.api.type.ProviderType;
import com.fentalio.map.FentalioMapActivity;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.position.FentalioLocationFailedException;
import com.fentalio.social.ResultListener;
import com.fentalio.social.facebook.Facebook;
import com.fentalio.social.twitter.Twitter;
import com.fentalio.storage.FentalioPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Utils {

	/**
	 * Menu item IDs written by createContextMenu and read back through item.getItemId() in
	 * selectContextMenuAction. Every item is added with group 0 and order 0, so each value must
	 * stay distinct among these seven for the switch to pick the right action.
	 */
	private static final int CONTEXT_ITEM_DETAIL      =  1;
	private static final int CONTEXT_ITEM_REMEMBER    =  2;
	private static final int CONTEXT_ITEM_UNREMEMBER  =  3;
	private static final int CONTEXT_ITEM_SHARE       =  4;
	private static final int CONTEXT_ITEM_MAP         =  5;
	private static final int CONTEXT_ITEM_REDEEM      =  6;
	private static final int CONTEXT_ITEM_SHOW        =  7;
	
	/**
	 * Shared by formatDateLong and formatDateShort. The patterns use no zero padding, so
	 * single-digit months and days print as one digit; the long form adds a four-digit year after
	 * the day.
	 */
	private static final SimpleDateFormat FORMAT_LONG_DATE  = new SimpleDateFormat("M/d/yyyy");
	private static final SimpleDateFormat FORMAT_SHORT_DATE = new SimpleDateFormat("M/d");
	
	/**
	 * Inflates the given layout with no parent, so it gets its size only from the layout params
	 * passed to addContentView. The returned view starts hidden, and the caller switches it to
	 * VISIBLE while work runs, as selectContextMenuAction does after an API call is started.
	 */
	private static View addBlockingProgressIndicator(Activity activity, int indicatorId){
		
		//inflate the progress indicator layout and put it over the activity's content
	    View ui = LayoutInflater.from(activity).inflate(indicatorId, null);
	    // MATCH_PARENT in both directions makes the indicator span the whole content area, on top
	    // of the content the activity already set.
	    activity.addContentView(ui, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	    //hidden at beginning
	    ui.setVisibility(View.GONE);
	    
	    return ui;
	}
	
	/**
	 * Same overlay as the white variant, but inflated from the activity_progress_indicator layout.
	 */
	public static View addBlockingProgressIndicatorBlack(Activity activity){
		return addBlockingProgressIndicator(activity, R.layout.activity_progress_indicator);
	}
	
	/**
	 * Same overlay as the black variant, but inflated from the activity_progress_indicator_white
	 * layout.
	 */
	public static View addBlockingProgressIndicatorWhite(Activity activity){
		return addBlockingProgressIndicator(activity, R.layout.activity_progress_indicator_white);
	}
	
	/**
	 * Builds a maps route request from start to destination. Each coordinate is appended with
	 * Double.toString, so (1.5, 2.5) to (3, 4) yields the query "saddr=1.5,2.5&daddr=3.0,4.0".
	 */
	public static Uri buildRouteUri(double latFrom, double lonFrom, double latTo, double lonTo){

		StringBuilder uriBuilder = new StringBuilder();
	    	   
	    uriBuilder.append("http://maps.google.com/maps?");
	    uriBuilder.append("saddr=").append(latFrom).append(",").append(lonFrom);
	    uriBuilder.append("&daddr=").append(latTo  ).append(",").append(lonTo);

	    return Uri.parse(uriBuilder.toString());		
	}
	
	/**
	 * Converts density-independent pixels to device pixels with the screen density of the
	 * context's resources.
	 */
	public static int convertDpsToPixels(Context context, int valueInDps) {
		
		final float scale = context.getResources().getDisplayMetrics().density;
		    
		// Adding 0.5 before the int cast rounds non-negative results to the nearest pixel: 7 dp at
		// density 1.5 is 10.5, plus 0.5 gives 11, where a plain cast would give 10.
		int valueInPixels = (int) (valueInDps * scale + 0.5f);
		
		return valueInPixels;
	}
	
	/**
	 * Fills the context menu for a voucher and returns true. It returns false and adds nothing for
	 * null or for any object that is not a Voucher. Which entries appear depends on the login and
	 * remember state held by UserController, the voucher subtype, and whether the voucher is
	 * active.
	 */
	public static boolean createContextMenu(Activity activity, ContextMenu menu, FentalioObject object) {
		
		//no object to display
		if ( object==null || !(object instanceof Voucher) ) {
			return false;
		}
		
		//get the controller to check states
		UserController controller = UserController.getInstance(activity.getApplicationContext());
		
		menu.setHeaderTitle( ((Voucher)object).getTitle() );
		// The detail entry is added for every voucher, always first.
		menu.add(0, CONTEXT_ITEM_DETAIL, 0, R.string.actname_detail).setIcon(17301659);

		//offer the unremember item only when the user is logged in
		//and has already remembered the object
		boolean isRemembered = false;
		// A logged-out user always gets the remember entry; selecting it in
		// selectContextMenuAction then asks for a login instead of remembering.
		if ( controller.isLoggedIn() ) {

			//has the user already remembered this object?
			isRemembered = controller.isRemembered(object);
		}
		
		//add the appropriate menu entry for the 
		//user's current remember state	
		if ( ! isRemembered ) {
			menu.add(0, CONTEXT_ITEM_REMEMBER, 0, R.string.btn_remember).setIcon(android.R.drawable.ic_menu_add);
		}
		else {
			menu.add(0, CONTEXT_ITEM_UNREMEMBER, 0, R.string.btn_unremember).setIcon(android.R.drawable.ic_menu_delete);
		}
		
		//add a map menu item when there's geo location embedded in the voucher
		if ( object instanceof RegularVoucher || 
			 object instanceof BobVoucher     || 
			 object instanceof SaleVoucher    || 
			 object instanceof Groupon        ||
			 object instanceof ThirdPartyDeal) {
			// Only these five subtypes get the map entry; a UrlDeal or any other Voucher type does
			// not.
			menu.add(0, CONTEXT_ITEM_MAP, 0, R.string.btn_map).setIcon(android.R.drawable.ic_menu_mapmode);
		}
		
		// Third party deals and URL deals are bought, not redeemed: they get neither the redeem
		// item nor the show item.
		if ( !(object instanceof ThirdPartyDeal) && !(object instanceof UrlDeal) ) {
			
			//an active voucher or a sale voucher can be shown,
			//any other voucher can be redeemed
			boolean isRedeemable = false;
			// Despite its name, a true isRedeemable leads to the show entry and false leads to the
			// redeem entry. For example, an inactive RegularVoucher gets redeem, while any
			// SaleVoucher gets show.
			if ( controller.isActive(object) || 
                 object instanceof SaleVoucher ){
				isRedeemable = true;
			}
			
			//add the appropriate menu entry for the 
			//user's current redeem state	
			if ( !isRedeemable ) {
				menu.add(0, CONTEXT_ITEM_REDEEM, 0, R.string.btn_redeem).setIcon(android.R.drawable.ic_menu_upload);
			}
			else {
				menu.add(0, CONTEXT_ITEM_SHOW, 0, R.string.btn_image).setIcon(android.R.drawable.ic_menu_view);
			}
		}
		
		//menu created
		return true;
	}
	
	/**
	 * Wraps an arbitrary view in a dialog with no title and no buttons. The dialog is built but
	 * not shown; showCustomAlertDialog calls show().
	 */
	public static AlertDialog createCustomAlertDialog(Context context, View view) {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);

		//set the custom view
	    builder.setView(view);
	    
		return builder.create();
	}
	
	/**
	 * Dialog with a title, a message and one positive button. It is returned unshown.
	 */
	public static AlertDialog createCustomAlertDialog(Context context, String title, String message, String positive, OnClickListener positiveListener) {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);

		//set the title
		builder.setTitle(title);
	    
	    //set the message
	    builder.setMessage(message);
	    
		//add the positive button
	    builder.setPositiveButton(positive, positiveListener);
	    
		return builder.create();
	}
	
	/**
	 * Dialog with positive and negative buttons, used by the OK/Cancel, Retry/Cancel and Yes/No
	 * builders with their localized labels. It is returned unshown.
	 */
	public static AlertDialog createCustomAlertDialog(Context context, String title, String message, String positive, OnClickListener positiveListener, String negative, OnClickListener negativeListener) {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);

		//set the title
		builder.setTitle(title);
	    
	    //set the message
	    builder.setMessage(message);
	    
		//add the ok and cancel button
	    builder.setPositiveButton(positive, positiveListener);
	    builder.setNegativeButton(negative, negativeListener);
	    
		return builder.create();
	}
	
	/**
	 * The default cancel action calls dialog.cancel(), which closes the dialog the same way the
	 * back key does.
	 */
	public static AlertDialog createOkCancelAlertDialog(Context context, String title, String message, OnClickListener okListener) {
		
		return createOkCancelAlertDialog(context, title, message, okListener, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}
	
	/**
	 * Labels come from the btn_ok and btn_cancel resources of the given context.
	 */
	public static AlertDialog createOkCancelAlertDialog(Context context, String title, String message, OnClickListener okListener, OnClickListener cancelListener){
	
		return createCustomAlertDialog(context, 
				                       title, 
				                       message, 
				                       context.getString(R.string.btn_ok), 
				                       okListener, 
				                       context.getString(R.string.btn_cancel), 
				                       cancelListener);
	}
	
	/**
	 * The default OK action only dismisses the dialog.
	 */
	public static AlertDialog createOkOnlyAlertDialog(Context context, String title, String message) {

		return createOkOnlyAlertDialog(context, title, message, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Uses the neutral button slot for OK, so the dialog shows a single button.
	 */
	public static AlertDialog createOkOnlyAlertDialog(Context context, String title, String message, OnClickListener okListener) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	
		//set the title
    	builder.setTitle(title);
		
		//set the message
		builder.setMessage(message);
		
		//add the ok button
		builder.setNeutralButton(context.getString(R.string.btn_ok), okListener);
		// With cancelable false, the back key does not close the dialog, so the OK button is the
		// only way out.
		builder.setCancelable(false);
				
		return builder.create();
	}
	
	/**
	 * Retry goes in the positive slot and Cancel in the negative slot, both with localized labels.
	 */
	public static AlertDialog createRetryCancelAlertDialog(Context context, String title, String message, OnClickListener retryListener, OnClickListener cancelListener) {
		
		return createCustomAlertDialog(context, 
				                       title,
				                       message,
				                       context.getString(R.string.btn_retry), 
				                       retryListener,
				                       context.getString(R.string.btn_cancel), 
				                       cancelListener);
	}
	
	/**
	 * The default No action cancels the dialog.
	 */
	public static AlertDialog createYesNoAlertDialog(Context context, String title, String message, OnClickListener yesListener){
		return createYesNoAlertDialog(context, 
				                       title, 
				                       message, 
				                       yesListener, 
				                       new OnClickListener() {
				
						                    @Override
						                    public void onClick(DialogInterface dialog, int which) {
						                    	dialog.cancel();
						                    }
		                               });
	}
	
	/**
	 * Yes goes in the positive slot and No in the negative slot.
	 */
	public static AlertDialog createYesNoAlertDialog(Context context, String title, String message, OnClickListener yesListener, OnClickListener noListener){

		return createCustomAlertDialog(context, 
				                       title, 
				                       message, 
				                       context.getString(R.string.btn_yes), 
				                       yesListener, 
				                       context.getString(R.string.btn_no), 
				                       noListener); 
	}
	
	/**
	 * Binds a group message into the same row layout used for vouchers. It puts the group name in
	 * the company field and the text in the info field, and it hides the type icon and the rating
	 * bar, which messages do not use. All six views must exist in the layout, because they are
	 * used without null checks.
	 */
	private static void fillViewWithMessage(Activity activity, View view, GroupMessage message) {
		
		//set the thumbnail image of the view
		ImageView      imgThumb    = (ImageView)      view.findViewById(R.id.imgThumb);
		TextView       txtCompany  = (TextView)       view.findViewById(R.id.txtCompany);
		TextView       txtTitle    = (TextView)       view.findViewById(R.id.txtTitle);
		TextView       txtInfo     = (TextView)       view.findViewById(R.id.txtInfo);
		View           imgType     =                  view.findViewById(R.id.imgType);
		View           rating      =                  view.findViewById(R.id.rating);
		
		// The tag lets the late teaser listener in fillViewWithFentalioObject check that this row
		// still shows this message.
		imgThumb.setTag(message);
		// A missing teaser shows the standard thumbnail, which the listener later replaces when
		// the teaser arrives.
		if ( message.getTeaser() == null ) {
			imgThumb.setImageDrawable(activity.getResources().getDrawable(R.drawable.standard_thumb));
		}
		else {
			imgThumb.setImageBitmap(message.getTeaser());
		}
		
		txtCompany.setText(message.getGroup());
		txtTitle.setText(message.getTitle());
		txtInfo.setText(message.getText());
		imgType.setVisibility(View.GONE);
		rating.setVisibility(View.GONE);
	}
	
	/**
	 * A distance of -1 tells fillViewWithVoucher to fall back to the voucher's own distance.
	 */
	public static void fillViewWithFentalioObject(Activity activity, View view, FentalioObject object) {
		fillViewWithFentalioObject(activity, view, object, -1, false);
	}
	
	/**
	 * Passes the given distance through without the time-left display; -1 still means "use the
	 * voucher's own distance".
	 */
	public static void fillViewWithFentalioObject(Activity activity, View view, FentalioObject object, float distance) {
		fillViewWithFentalioObject(activity, view, object, distance, false);
	}
	
	/**
	 * Registers the late teaser listener before binding, then dispatches on the object's type.
	 * Vouchers get the full voucher row, and group messages get the message row. Any other
	 * FentalioObject gets only the listener and leaves the view unchanged. The tag each binder
	 * sets on imgThumb is what the listener later compares.
	 */
	public static void fillViewWithFentalioObject(Activity activity, final View view, final FentalioObject object, float distance, boolean showTimeLeft) {
		
		//teaser image not loaded yet?
		if ( ! object.isTeaserLoaded() ) {
		
			//create the update listener to do the late update
			//of the given view with the voochs object. 
			object.setUpdateListener(new FentalioObject.FentalioObjectUpdateListener() {
				
				// Rows can be reused for another object before the teaser arrives. The tag check
				// makes sure the bitmap lands only in a row still bound to this object, and the
				// listener stays registered until that happens.
				@Override
				public void onUpdate(FentalioObject object) {
					
					//get the teaser image
					Bitmap teaser = object.getTeaser();
					
					//get the view's thumbnail image source 
					ImageView imgThumb = (ImageView) view.findViewById(R.id.imgThumb);
					
					Object tag = null;
					if ( imgThumb!=null ) {
						tag = imgThumb.getTag();
					}

					//when the teaser image is available
					//set the update it to the view
					//but only when it is the same object which
					//has been bound to the update listener
					if ( teaser!=null && (imgThumb!=null) && (tag!=null) && tag.equals(object) ) {
						imgThumb.setImageBitmap(teaser);
						// Removal happens only after a successful draw, so an update without a
						// teaser, or one for a row that has moved on, leaves the listener in
						// place.
						object.removeUpdateListener(this);
					}
				}
			});
		}		
		
		// Voucher is tested first, so an object that is both a Voucher and a GroupMessage is bound
		// as a voucher.
		if (object instanceof Voucher) {
			fillViewWithVoucher(activity, view, (Voucher) object, distance, showTimeLeft);
		}
		else if ( object instanceof GroupMessage ) {
			fillViewWithMessage(activity, view, (GroupMessage) object);
		}
	}
	
	/**
	 * Shows either the remaining active time or the distance line, depending on showTimeLeft.
	 */
	public static void fillViewWithFentalioObject(Activity activity, View view, FentalioObject object, boolean showTimeLeft) {
		fillViewWithFentalioObject(activity, view, object, -1, showTimeLeft);
	}
	
	/**
	 * Binds a voucher into a row. imgThumb, the three text fields, imgType, rating and the two
	 * provided-by views must exist, because they are used without null checks. The price, value,
	 * save, expiry and purchase-date views are optional and are filled only when the layout has
	 * them. The info text shows either the remaining active time or a distance plus info text.
	 */
	private static void fillViewWithVoucher(Activity activity, View view, Voucher object, float distance, boolean showTimeLeft){
		
		//set the thumbnail image of the view
		ImageView      imgThumb    = (ImageView)      view.findViewById(R.id.imgThumb);
		TextView       txtCompany  = (TextView)       view.findViewById(R.id.txtCompany);
		TextView       txtTitle    = (TextView)       view.findViewById(R.id.txtTitle);
		TextView       txtInfo     = (TextView)       view.findViewById(R.id.txtInfo);
		ImageView      imgType     = (ImageView)      view.findViewById(R.id.imgType);
		RatingBar      rating      = (RatingBar)      view.findViewById(R.id.rating);
		
		// The tag marks which object this row shows. The late teaser update in
		// fillViewWithFentalioObject relies on it.
		imgThumb.setTag(object);
		if ( object.getTeaser() == null ) {
			imgThumb.setImageDrawable(activity.getResources().getDrawable(R.drawable.standard_thumb));
		}
		else {
			imgThumb.setImageBitmap(object.getTeaser());
		}
		
		txtCompany.setText(object.getCompany());
		txtTitle.setText(object.getTitle());
		// For the T-Mobile US label, the visibility of txtInfo is left as the layout defines it,
		// and the same rule applies to the rating bar below.
		if (FentalioApiController.getLabel() != FentalioApiController.LABEL_TMOBILE_US) {
			txtInfo.setVisibility(View.VISIBLE);
		}
		if (showTimeLeft) {
			// showTimeLeft is only valid for RedeemableVoucher objects; any other Voucher subtype
			// fails this cast with a ClassCastException.
			int active_time_left = ((RedeemableVoucher) object).getActivetimeLeft();
			// A value of 1 uses the singular unit string and larger values the plural. A value of
			// 0 or below prints "< 1" with the singular unit, so 0 and -3 read the same.
			if (active_time_left > 0) {
				txtInfo.setText(activity.getString(R.string.voucher_validity_part1) + " " 
						        + active_time_left + " " 
						        + activity.getString((active_time_left == 1 ? R.string.voucher_validity_part2_single : R.string.voucher_validity_part2))
						        );
			} else {
				txtInfo.setText(activity.getString(R.string.voucher_validity_part1) + " < 1 " 
				        + activity.getString(R.string.voucher_validity_part2_single)
				        );
			}
		} else {
			// Any caller distance other than -1 is shown as given. With -1, the voucher's own
			// distance is used if its subtype has one.
			double shownDistance = distance;
			if ( shownDistance==-1 ) { 
				double rating_distance = -1.;
				// A voucher of none of these six subtypes keeps -1 here and shows only its info
				// text.
				if (object instanceof RegularVoucher) {
					rating_distance = ((RegularVoucher) object).getDistance();
				}
				if (object instanceof BobVoucher) {
					rating_distance = ((BobVoucher) object).getDistance();
				}
				if (object instanceof SaleVoucher) {
					rating_distance = ((SaleVoucher) object).getDistance();
				}
				if (object instanceof Groupon) {
					rating_distance = ((Groupon) object).getDistance();
				}
				if (object instanceof ThirdPartyDeal) {
					rating_distance = ((ThirdPartyDeal) object).getDistance();
				}
				if (object instanceof UrlDeal) {
					rating_distance = ((UrlDeal) object).getDistance();
				}
				
				//use the voucher's own distance, stays -1 when unknown
				shownDistance = rating_distance;
			}
			// Distances are in meters. For example, 1234 yields "1.2 km | " followed by the info
			// text, and 350.4 yields "350 m | ...".
			if (shownDistance >= 0) {
				txtInfo.setText(formatDistance(shownDistance) + " | " + object.getInfoText());
			} else {
				txtInfo.setText(object.getInfoText());
			}
		}
		imgType.setVisibility(View.GONE);
		// The voucher's rating is narrowed to float for the RatingBar.
		rating.setRating((float) object.getRating());
		if (FentalioApiController.getLabel() != FentalioApiController.LABEL_TMOBILE_US) {
			rating.setVisibility(View.VISIBLE);
		}
		
		//optional values
		TextView txtPriceValue = (TextView)       view.findViewById(R.id.txtPriceValue);
		if ( txtPriceValue!=null ) {
			txtPriceValue.setText(formatCurrencyValueUSD(object.getPrice()));
		}

		TextView txtValueValue = (TextView)       view.findViewById(R.id.txtValueValue);
		if ( txtValueValue!=null ) {
			txtValueValue.setText(formatCurrencyValueUSD(object.getValue()));
		}
		
		TextView txtSaveValue = (TextView)       view.findViewById(R.id.txtSaveValue);
		if ( txtSaveValue!=null ) {
			// The percentage is printed as its string form with "%" appended, so 30 shows as
			// "30%".
			txtSaveValue.setText( String.valueOf(object.getSavePercent()).concat("%") );
		}

		TextView txtExpiresValue = (TextView)       view.findViewById(R.id.txtExpiresValue);
		if ( txtExpiresValue!=null ) {
			// formatDateShort returns null for a missing date, and TextView.setText(null) shows
			// empty text.
			txtExpiresValue.setText( formatDateShort(object.getValidUntil()) );
		}
		
		TextView txtPurchaseDateValue = (TextView)       view.findViewById(R.id.txtPurchaseDateValue);
		TextView txtPurchaseDate      = (TextView)       view.findViewById(R.id.txtPurchaseDate);
		if ( txtPurchaseDateValue!=null && txtPurchaseDate!=null ) {
			
			//show the purchase time if set, otherwise the remembered time
			if ( object.getPurchasedTime() != null ) {
				txtPurchaseDateValue.setText( formatDateLong(object.getPurchasedTime()) );
				txtPurchaseDate.setText("PURCHASE DATE");
			}
			else {
				txtPurchaseDateValue.setText( formatDateLong(object.getRememberedTime()) );
				txtPurchaseDate.setText("REMEMBERED DATE");
			}
		}
		
		TextView txtProvidedByProvider = (TextView)       view.findViewById(R.id.txtProvidedByProvider);
		ImageView imgProvidedByImage   = (ImageView)      view.findViewById(R.id.imgProvidedByImage);
		// Every type other than UrlDeal shows a provider logo. A provider that matches none of the
		// listed constants, including null, keeps the default dealmap logo.
		if (!FentalioType.UrlDeal.equals(object.getType())) {
			
			imgProvidedByImage.setVisibility(View.VISIBLE);
			txtProvidedByProvider.setVisibility(View.GONE);
				
			Drawable drawable = activity.getResources().getDrawable(R.drawable.provider_dealmap_small);
			
			// Calling equals on the constant means a null provider compares false instead of
			// throwing.
			if ( ProviderType.T_MOBILE.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_tmobile_small); 
			}
			else if ( ProviderType.GROUPON.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_groupon_small); 
			}
			else if ( ProviderType.LIVING_SOCIAL.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_livingsocial_small); 
			}
			else if ( ProviderType.GOLDSTAR.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_goldstar_small); 
			}
			else if ( ProviderType.TIPPR.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_tippr_small); 
			}
			else if ( ProviderType.YELP.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_yelp_small); 
			}
			else if ( ProviderType.DEALMAP.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_dealmap_small); 
			}
			else if ( ProviderType.BUY_WITH_ME.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_buywithme_small); 
			}
			else if ( ProviderType.HOME_RUN.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_homerun_small); 
			}
			else if ( ProviderType.MAMAPEDIA.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_mamapedia_small); 
			}
			else if ( ProviderType.YOUR_BEST_DEALS.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_yourbestdeals_small); 
			}
			else if ( ProviderType.PLUM_DISTRICT.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_plumdistrict_small); 
			}
			else if ( ProviderType.TRAVELZOO.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_travelzoo_small); 
			}
			else if ( ProviderType.RESTAURANT.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_restaurant_small); 
			}
			else if ( ProviderType.KGB_NATIONAL.equals( object.getProvider() )) {
				drawable = activity.getResources().getDrawable(R.drawable.provider_kgb_small); 
			}
			
			imgProvidedByImage.setImageDrawable(drawable);
		}
		else {
			//check the type attributes of the urlDeal
			if (((UrlDeal) object).getProviderId() < 0) {
				imgProvidedByImage.setVisibility(View.VISIBLE);
				txtProvidedByProvider.setVisibility(View.GONE);
				Drawable drawable = activity.getResources().getDrawable(R.drawable.provider_tmobile_small);
				imgProvidedByImage.setImageDrawable(drawable);
			} else {
				imgProvidedByImage.setVisibility(View.GONE);
				txtProvidedByProvider.setVisibility(View.VISIBLE);
				String providerName = ((UrlDeal) object).getProviderName();
				// An empty or null name leaves whatever text the view already held. A name over 15
				// characters is cut to its first 15, so a 20-character name loses its last 5.
				if (!TextUtils.isEmpty(providerName)) {
					if (providerName.length() > 15) {
						providerName = providerName.substring(0, 15);
					}
					txtProvidedByProvider.setText(providerName);
				}
			}
		}
	}
	
	/**
	 * Whole amounts drop the decimal part and others keep it: 12.0 gives "$12", 12.5 gives
	 * "$12.5", and 12.25 gives "$12.25".
	 */
	public static String formatCurrencyValueUSD(double value) {
		return "$".concat(Math.floor(value) == value ? String.valueOf((int) value) : String.valueOf(value));
	}
	
	public static final String formatDateLong(Date date) {
		// Null in gives null out; the same holds for formatDateShort.
		if ( date == null ) return null;
		return FORMAT_LONG_DATE.format(date); 
	}
	
	public static final String formatDateShort(Date date) {
		if ( date == null ) return null;
		return FORMAT_SHORT_DATE.format(date);
	}
	
	/**
	 * Takes meters. Values of 1000 or more are shown as kilometers with one decimal; smaller
	 * values, including negatives, are shown as whole meters.
	 */
	public static String formatDistance(double distance) {
		
		if (distance >= 1000) {
			// km
			distance = distance / 1000;
			// The ".0" keeps one decimal even for whole kilometers: 1000 gives "1.0 km" and 1234
			// gives "1.2 km". DecimalFormat rounds half-even by default.
			DecimalFormat decFormat = new DecimalFormat("####.0");
			return decFormat.format(distance) + " km";
		} else {
			// m
			DecimalFormat decFormat = new DecimalFormat("####");
			return decFormat.format(distance) + " m";
		}
	}

	/**
	 * Parses the text that getSQLiteDateFormat writes. It returns null for null input, and also on
	 * a parse failure, which is logged.
	 */
	public static final Date fromSQLiteDateFormat(String sqlDateString) {
		if (sqlDateString == null) return null;
		// A new formatter is built for each call rather than sharing one static instance like the
		// display formats.
		SimpleDateFormat sqlFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date result = null;
		try {
			result = sqlFormater.parse(sqlDateString);
		} catch (ParseException e) {
			Log.e("TimeUtils", "Can't convert SQLDateString to Date object: " + sqlDateString, e);
		}
		return result;
	}
	
	/**
	 * Maps a spinner position to the lower bound of the age range, in the same order as
	 * getAgeRangeListAdapter lists its items: 0 gives 18 and 4 gives 55.
	 */
	public static int getAgeRangeForIndex(int index) {
		
		if (index == 0) {
			return 18;
		}
		if (index == 1) {
			return 25;
		}
		if (index == 2) {
			return 31;
		}
		if (index == 3) {
			return 40;
		}
		if (index == 4) {
			return 55;
		}
		// Any other index, negative or above 4, falls back to 18.
		return 18;
	}
	
	/**
	 * The item order here must match the index mapping in getAgeRangeForIndex.
	 */
	public static ArrayAdapter<String> getAgeRangeListAdapter(Context context) {
		
		final String[]				items 	= { 
				                                context.getString(R.string.age_18), 
				                                context.getString(R.string.age_25),
				                                context.getString(R.string.age_31),
				                                context.getString(R.string.age_40),
				                                context.getString(R.string.age_55)
				                                };
		ArrayAdapter<String>  		adapter = new ArrayAdapter<String>(context, 
				                                                       android.R.layout.simple_spinner_item, 
				                                                       items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		return adapter;
		
	}
	
	/**
	 * Returns the telephony device ID. When that is null, it returns Settings.Secure.ANDROID_ID
	 * instead.
	 */
	public static String getDeviceId(Context context) {
		
		//get the telephony manager to retrieve the device id
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String           deviceId;
		
		//call to get the device id
		deviceId = manager.getDeviceId();
		
		//some devices like tablets don't have a working
		//device id, as an alternative, the android id
		//is the correct solution
		if ( deviceId==null ) {
			deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		}
		
		return deviceId;
	}
	
	/**
	 * Returns the subscriber ID from the TelephonyManager, which is null when no subscriber ID is
	 * available.
	 */
	public static String getIMSI(Context context){
		
		//get the telephony manager to retrieve the subscriber id
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		return manager.getSubscriberId();
	}
	
	/**
	 * Returns a display string for a location. It is the location_unknown resource for a null
	 * location. It is the location_resolving resource when the geocoder throws or finds no usable
	 * address. Otherwise the text comes from the first geocoded address in the form chosen by
	 * VConf.ADDRESS_HEADER_FORMAT, optionally followed by the accuracy.
	 */
	public static String getLocationAddress(Context context, Location location){
		
		String locationAddress = context.getString(R.string.location_unknown);

		//when location is available
		if (location != null) {

			locationAddress = context.getString(R.string.location_resolving);
			
			Geocoder geocoder = new Geocoder(context);
			List<Address> addresses = null;

			try {
				// Up to five matches are requested, but only the first one is used below.
				addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
			}
			catch (IOException ioException) {
				//catch network or connection errors
			}

			// An address whose highest line index is below 0 has no lines, so it is treated like
			// no result.
			if (addresses != null && addresses.size() > 0 && addresses.get(0).getMaxAddressLineIndex() >= 0) {
				Address address = addresses.get(0);
				
				// Get the first address line
				if (VConf.ADDRESS_HEADER_FORMAT == VConf.AddressHeaderFormat.CITY_STATE) {
					// In city/state form, a second address line is used on its own when one
					// exists. Otherwise the locality is used, followed by ", " and the admin area
					// when that area is non-empty.
					if (address.getMaxAddressLineIndex() > 0) {
						locationAddress = address.getAddressLine(1);
					} else {
						locationAddress = address.getLocality() + "";
						if (address.getAdminArea() != null && address.getAdminArea().length() > 0) {
							locationAddress += ", " + address.getAdminArea();
						}
					}
				} else {
					// In the other format, the first line is shown, followed by the second line
					// when there is one.
					locationAddress = address.getAddressLine(0); 
					if (address.getMaxAddressLineIndex() > 0) {
						locationAddress += ", " + address.getAddressLine(1);
					}
				}
			}
			
			//include the accuracy info of the location information 
			//does not include when city/state format is used  
			if ( location.hasAccuracy() && (VConf.ADDRESS_HEADER_FORMAT != VConf.AddressHeaderFormat.CITY_STATE) ){
				// The accuracy in meters is rounded to a whole number, so 12.6 is appended as "
				// (+/-13m)". It is added even when the text is still the "resolving" placeholder.
				locationAddress += String.format(" (+/-%.0fm)", location.getAccuracy());
			}
		}
		return locationAddress;
	}
	
	/**
	 * Writes the same pattern that fromSQLiteDateFormat parses. Milliseconds are dropped, so a
	 * round trip loses anything below one second.
	 */
	public static final String getSQLiteDateFormat(Date date) { 
		if (date == null) return null;
		
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
	
	/**
	 * Closes the soft keyboard for the window the edit text belongs to.
	 */
	public static void hideSoftKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Posts a voucher to the Facebook wall, logging in first when needed. After a successful login
	 * it calls itself again with the same arguments, so the posting steps run only with a
	 * connected session. The result toast is shown on both outcomes, and the optional listener is
	 * told afterwards.
	 */
	private static void internalPostToFacebook(final Activity activity, final ResultListener listener, final Voucher voucher, int resIdForMessageString, Object ... formatArgs) {
		
		// This toast runs on every entry, including the re-entry after login, so a user who has to
		// log in sees it twice.
		showShortToast(activity, activity.getString(R.string.fb_message_beginn_process));
		
		//facebook sdk singleton accessor
		final Facebook facebook = Facebook.createOrGetInstance(activity, 
				                                               activity.getString(R.string.facebook_app_id), 
				                                               activity.getString(R.string.facebook_callback_url));
		
		//no valid authentication to facebook 
		//perform a new login to facebook
		if ( ! facebook.isConnected() ) {
			// On a login error, the post is abandoned with a toast and the listener's onError; the
			// message is never formatted.
			facebook.loginAndAuthenticate(new ResultListener() {
				
				@Override
				public void onSuccess() {
					internalPostToFacebook(activity, listener, voucher, resIdForMessageString, formatArgs);
				}
				
				@Override
				public void onError(String message) {
					showLongToast(activity, activity.getString(R.string.fb_message_not_published));
					if ( listener!=null ) {
						listener.onError(message);
					}
				}
			});
			
			return;
		}
		
		// The voucher title is always the first format argument, so the message resource's first
		// placeholder receives the title and the caller's arguments follow from the second.
		List<Object> args = new ArrayList<Object>();
		args.add(voucher.getTitle());

		if ( formatArgs!=null) {
			for ( int i=0; i<formatArgs.length; ++i )
				args.add(formatArgs[i]);
		}
		
		Object[] dynamicArgs = new Object[args.size()];
		args.toArray(dynamicArgs);
		String userMessage = activity.getString(resIdForMessageString, dynamicArgs);
		
		//get all infos about the voucher to prepare the posting into the wall
		facebook.publishToWall(userMessage, 
				               voucher.getTitle(), 
				               null,
				               voucher.getCompany(), 
				               voucher.getDescription(), 
				               activity.getString(R.string.facebook_image_url, voucher.getId()), 
				               new ResultListener() {
					
				                   @Override
				                   public void onSuccess() {
					               showLongToast(activity, activity.getString(R.string.fb_message_published));
					               if ( listener!=null ) {
						               listener.onSuccess();
					               }
				                   }
				
				                   @Override
				                   public void onError(String message) {
					               showLongToast(activity, activity.getString(R.string.fb_message_not_published));
					               if ( listener!=null ) {
						               listener.onError(message);
					               }
				                   }
		                       });
	}
	
	/**
	 * Tweets a voucher, with the same login-then-retry pattern as internalPostToFacebook. The
	 * message is shortened by trimming the voucher title when it exceeds 140 characters.
	 */
	private static void internalPostToTwitter(final Activity activity, final ResultListener listener, final Voucher voucher, final int resIdForMessageString, Object ... formatArgs) {
		
		//twitter sdk singleton accessor
		final Twitter twitter = Twitter.createOrGetInstance(activity, 
				                                            activity.getString(R.string.twitter_key), 
				                                            activity.getString(R.string.twitter_secret), 
				                                            activity.getString(R.string.twitter_callback_url));
		
		if ( ! twitter.isConnected() ) {
			twitter.loginAndAuthenticate(new ResultListener() {
				
				@Override
				public void onSuccess() {
					internalPostToTwitter(activity, listener, voucher, resIdForMessageString, formatArgs);
				}
				
				@Override
				public void onError(String message) {
					showShortToast(activity, activity.getString(R.string.message_not_published));
					if ( listener!=null ) {
						listener.onError(message);
					}
				}
			});
			
			return;
		}
		
		List<Object> args = new ArrayList<Object>();
		args.add(voucher.getTitle());
		// The second format argument is a link built from the voucher ID, so caller arguments
		// start at the third placeholder.
		args.add(activity.getString(R.string.voucher_link, voucher.getId()));
		
		if ( formatArgs!=null) {
			for ( int i=0; i<formatArgs.length; ++i )
				args.add(formatArgs[i]);
		}
		
		Object[] dynamicArgs = new Object[args.size()];
		args.toArray(dynamicArgs);
		String userMessage = activity.getString(resIdForMessageString, dynamicArgs);
		int tweetMaxLength = 140;
		if (userMessage.length() > tweetMaxLength) {
			String title = (String) dynamicArgs[0];
			// When the message exceeds 140 chars, the title is cut by the overflow plus 3 and
			// given "..." so the rebuilt message fits. Example: a 150-char message with a 40-char
			// title keeps 40-(150-140)-3 = 27 chars plus "...", 30 in all, so the message shrinks
			// by 10. If the title is shorter than the overflow plus 3, only "..." is left of it.
			dynamicArgs[0] = title.substring(0, Math.max(0, title.length() - (userMessage.length() - tweetMaxLength) - 3)) + "...";
			userMessage = activity.getString(resIdForMessageString, dynamicArgs);
		}
		
		twitter.publishTweet(userMessage, new ResultListener() {
			
			@Override
			public void onSuccess() {
				showShortToast(activity, activity.getString(R.string.message_published));
				if ( listener!=null ) {
					listener.onSuccess();
				}
			}
			
			@Override
			public void onError(String message) {
				showShortToast(activity, activity.getString(R.string.message_not_published));
				if ( listener!=null ) {
					listener.onError(message);
				}
			}
		});
	}
	
	/**
	 * Converts degrees to the integer microdegrees GeoPoint expects. intValue truncates toward
	 * zero, so 48.1371549 becomes 48137154.
	 */
	public static GeoPoint latLonToPoint(double lat, double lon) {
		
		Double latD = lat * 1E6;
		Double lonD = lon * 1E6;
		
		return new GeoPoint(latD.intValue(), lonD.intValue());
	}
	
	/**
	 * Same conversion for a Location, which must not be null.
	 */
	public static GeoPoint locationToGeoPoint(Location location){
		
		Double latD = location.getLatitude() * 1E6;
		Double lonD = location.getLongitude()* 1E6;
		
		return new GeoPoint(latD.intValue(), lonD.intValue());
	}
	
	/**
	 * Posts without a result listener, so only the toasts report the outcome.
	 */
	public static void postToFacebook(Activity activity, FentalioObject object, int resIdForMessageString, Object ... formatArgs) {
		
		postToFacebook(activity, 
				       null,
				       object, 
				       resIdForMessageString, 
				       formatArgs);
	}
	
	/**
	 * Does nothing for objects that are not vouchers. The dialog listener path runs only when
	 * showCostWarning returns true. That method returns false on every path, so posting goes
	 * straight to internalPostToFacebook.
	 */
	public static void postToFacebook(final Activity activity, final ResultListener listener, FentalioObject object, final int resIdForMessageString, final Object ... formatArgs) {
		
		//currently no support for other than vouchers 
		if ( ! (object instanceof Voucher) ) {
			return;
		}
		
		final Voucher voucher = (Voucher) object;
		
		//whether a cost warning shall be shown the user 
		if ( showCostWarning(activity, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
					internalPostToFacebook(activity, listener, voucher, resIdForMessageString, formatArgs);
				}
		    }) ) {

		}
		
		//no cost warning is required by the user, posting directly 
		else {			
			internalPostToFacebook(activity, listener, voucher, resIdForMessageString, formatArgs);
		}
	}
	
	/**
	 * Posts without a result listener, so only the toasts report the outcome.
	 */
	public static void postToTwitter(Activity activity, FentalioObject object, int resIdForMessageString, Object ... formatArgs) {
		
		postToTwitter(activity, 
			          null, 
			          object,
			          resIdForMessageString, 
			          formatArgs);
	}
	
	/**
	 * Mirrors postToFacebook: it ignores anything that is not a voucher and otherwise posts
	 * through internalPostToTwitter, because showCostWarning returns false.
	 */
	public static void postToTwitter(final Activity activity, final ResultListener listener, FentalioObject object, final int resIdForMessageString, final Object ... formatArgs) {
		
		//currently no support for other than vouchers 
		if ( ! (object instanceof Voucher) ) {
			return;
		}
		
		final Voucher voucher = (Voucher) object;
		
		//whether a cost warning shall be shown the user 
		if ( showCostWarning(activity, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				internalPostToTwitter(activity, listener, voucher, resIdForMessageString, formatArgs);
				}
		    }) ) {

		}
		
		//no cost warning is required by the user, posting directly 
		else {			
			internalPostToTwitter(activity, listener, voucher, resIdForMessageString, formatArgs);
		}
	}
	
	/**
	 * Runs the action for a menu item built by createContextMenu. It returns true when the ID is
	 * one of the seven known ones, even if the action stops early for a login prompt. It returns
	 * false for a null object or an unknown ID. progressView must not be null for the remember,
	 * unremember and redeem actions, which make it visible when the controller reports that the
	 * call started.
	 */
	public static boolean selectContextMenuAction(final Activity activity, final View progressView, MenuItem item, final FentalioObject object){
		
		//no object to display
		if ( object==null ) {
			return false;
		}
		
		//get the controller to check states
		final UserController controller = UserController.getInstance(activity.getApplicationContext());
					
		switch (item.getItemId())
		{
			case CONTEXT_ITEM_DETAIL:
			{
				// The detail, share, map and show actions need no login and pass the object on
				// unchanged.
				VoucherDetailActivity.showDetails(activity, object);
				break;
			}
			case CONTEXT_ITEM_REMEMBER:
			{
				//At first check if user is already logged in
				if ( ! controller.isLoggedIn() ) {
					showCustomAlertDialog(activity,
							activity.getString(R.string.info_title),
				            activity.getString(R.string.remember_need_login),
				            activity.getString(R.string.btn_login),
				            new DialogInterface.OnClickListener() {
					
							   @Override
							   public void onClick(DialogInterface dialog, int which) {

								   //display the login activity
								   LoginActivity.showLogin(activity);
								   dialog.dismiss();
							   }
				            },
							activity.getString(R.string.btn_cancel),
				            new DialogInterface.OnClickListener() {
					
							   @Override
							   public void onClick(DialogInterface dialog, int which) {
								   dialog.cancel();
							   }
				            });
					
					break;
				}
				
				// The progress view is shown only when startRemember returns true, meaning the
				// call was started; it is handed to DefaultApiCallFinishListener along with the
				// success message.
				if ( controller.startRemember(object, false, new DefaultApiCallFinishListener(activity, progressView, activity.getString(R.string.info_remembered))) ) {
					progressView.setVisibility(View.VISIBLE);
				}

				break;
			}
			case CONTEXT_ITEM_UNREMEMBER:
			{
				//check if user is already logged in
				if ( ! controller.isLoggedIn() ) {
					// Unlike remember, a logged-out user gets no prompt here; the item is still
					// reported as handled.
					break;
				}
				
				if ( controller.startUnremember(object, new DefaultApiCallFinishListener(activity, progressView, null) {
					
					@Override
					public void onApiCallFinish(FentalioApiMessage message) {
						
						// The list adapter is refreshed before the default finish handling, so a
						// list of remembered items can drop the row. Activities that are not
						// ListActivity, or adapters that are not BaseAdapter, skip the refresh.
						if ( activity instanceof ListActivity ) {
							ListActivity listActivity = (ListActivity) activity;
							ListAdapter  adapter      = listActivity.getListAdapter();
							
							if ( adapter!=null && (adapter instanceof BaseAdapter) ) {
								((BaseAdapter) adapter).notifyDataSetChanged();
							}
						}
							
						//call to super implementation
						super.onApiCallFinish(message);
					}
				})) {
					progressView.setVisibility(View.VISIBLE);
				}

				break;
	    	}
			
			case CONTEXT_ITEM_SHARE:
			{
				
				//display the share activity
				ShareActivity.showShare(activity, object);
				break;
			}
			case CONTEXT_ITEM_MAP:
			{
				//display the map
				FentalioMapActivity.showMap(activity, object);
				break;
			}
			case CONTEXT_ITEM_REDEEM:
			{
				//At first check if user is already logged in
				if ( ! controller.isLoggedIn() && (object instanceof Voucher) && ((Voucher)object).needLogin() ) {
					showCustomAlertDialog(activity,
							activity.getString(R.string.info_title),
				            activity.getString(R.string.redeem_need_login),
				            activity.getString(R.string.btn_login),
				            new DialogInterface.OnClickListener() {
					
							   @Override
							   public void onClick(DialogInterface dialog, int which) {

								   //display the login activity
								   LoginActivity.showLogin(activity);
								   dialog.dismiss();
							   }
				            },
							activity.getString(R.string.btn_cancel),
				            new DialogInterface.OnClickListener() {
					
							   @Override
							   public void onClick(DialogInterface dialog, int which) {
								   dialog.cancel();
							   }
				            });
					
					break;
				}
				
				// Picks the confirmation text by redeem type; any type without a case keeps the
				// unlimited text.
				int redeemQuestionId = R.string.question_redeem_unlimited;
				switch (((Voucher) object).getRedeemType()) {
				case Unlimited:	
					redeemQuestionId = R.string.question_redeem_unlimited;
					break;
				case Once:
					redeemQuestionId = R.string.question_redeem_once;
					break;
				case OnceADay:
					redeemQuestionId = R.string.question_redeem_once_a_day;
					break;
				}

				// The question is formatted with the active time, so every object reaching this
				// point must be a RedeemableVoucher or this cast fails.
				showYesNoAlertDialog(activity, activity.getString(R.string.btn_redeem), String.format(activity.getString(redeemQuestionId), ((RedeemableVoucher)object).getActivetime()), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Redemption routes by voucher. A voucher that needs a PIN opens the PIN
						// screen, and a Groupon starts the grouponing flow. Only other vouchers
						// call startRedeem directly, with the real device location.
						if (((Voucher) object).needRedeemPin()) {
							RedeemPinActivity.showRedeemPin(activity, object);
						} else {
							if ( object instanceof Groupon ) {
								GrouponingActivity.startGrouponing(activity, (Groupon) object);
							}
							else {
								//try to redeem the voucher with
								//the storage of called api status
								RedeemApiCallFinishListener redeemApiCallFinishListener = new RedeemApiCallFinishListener(activity, progressView, activity.getString(R.string.info_redeemed), activity, object);
								if ( controller.startRedeem(object, LocationProviderServiceSingleton.getInstance().getRealLocation(), redeemApiCallFinishListener) ) {
									progressView.setVisibility(View.VISIBLE);
								}
							}
						}
					}	
					
					// Finish listener that keeps the activity and object, so the redeemed
					// voucher's image can be opened once the redeem call completes.
					final class RedeemApiCallFinishListener extends DefaultApiCallFinishListener {
						
						private final Activity activity;
						private final FentalioObject object;
						
						public RedeemApiCallFinishListener(Activity activity, View progressView, String message, final Activity imageActivity, final FentalioObject object) {
							super(activity, progressView, message);
							// The activity field is filled from imageActivity;
							// selectContextMenuAction passes the same activity for both
							// parameters.
							this.activity = imageActivity;
							this.object = object;
						}

						@Override
						public void onApiCallFinish(FentalioApiMessage message) {
							
							//call to super implementation
							super.onApiCallFinish(message);
							
							//after the redeem call has been finished
							//it shall display the redeemed voucher
							ImageActivity.showImage(activity, object);
						}
					}
				});
				
				break;
			}
			
			case CONTEXT_ITEM_SHOW:
			{
				//display the image of the voucher
				ImageActivity.showImage(activity, object);
				break;
			}
			
			// Returning false lets the caller's menu handling treat the ID as not consumed.
			default:
				//unkown action
				return false;
		}
		
		//item successfully selected
		return true;
	}
	
	/**
	 * Decides whether a cost dialog is needed before posting. It returns false on every path, so
	 * callers never wait for the listener.
	 */
	private static boolean showCostWarning(final Activity activity, DialogInterface.OnClickListener listener) {
		
		final FentalioPreferences preferences	= FentalioPreferences.getInstance();
		
		//the cost warning preference is read, but no warning is shown
		if (FentalioApiController.getLabel() != FentalioApiController.LABEL_FENTALIO) {
			preferences.getCostWarningRead();
		}
		
		return false;
	}

	/**
	 * Builds the custom-view dialog and shows it immediately.
	 */
	public static void showCustomAlertDialog(Context context, View view) {
		
		createCustomAlertDialog(context, view).show();
	}
	
	/**
	 * Builds the one-button dialog and shows it immediately.
	 */
	public static void showCustomAlertDialog(Context context, String title, String message, String positive, OnClickListener positiveListener) {
		
		createCustomAlertDialog(context, title, message, positive, positiveListener).show();
	}
	
	/**
	 * Builds the two-button dialog and shows it immediately.
	 */
	public static void showCustomAlertDialog(Context context, String title, String message, String positive, OnClickListener positiveListener, String negative, OnClickListener negativeListener) {
			
		createCustomAlertDialog(context, title, message, positive, positiveListener, negative, negativeListener).show();
	}
	
	/**
	 * Maps the three known exception types to fixed localized messages, so users see no raw
	 * exception text for them. Any other FentalioException shows its own message.
	 */
	public static void showErrorAlertDialog(Context context, FentalioException e) {
		
		//show alert dialog with voochs class error messages
		//so only the information is shown which is needed
		if ( e instanceof FentalioConnectionFailedException ) {
			showOkOnlyAlertDialog(context, context.getString(R.string.error_title), context.getString(R.string.error_connecting));
		}
				
		//location failed exception
		else if ( e instanceof FentalioLocationFailedException ) {
			showOkOnlyAlertDialog(context, context.getString(R.string.error_title), context.getString(R.string.error_locationing));
		}
				
		//parse exception
		else if ( e instanceof FentalioParseException ) {
			showOkOnlyAlertDialog(context, context.getString(R.string.error_title), context.getString(R.string.error_internal));
		}
		
		//all other errors
		else {
			showOkOnlyAlertDialog(context, context.getString(R.string.error_title), e.getMessage());
		}
	}
	
	/**
	 * Same mapping as the overload above, but the OK button runs okListener.
	 */
	public static void showErrorAlertDialog(Context context, FentalioException e, DialogInterface.OnClickListener okListener) {
		
		//show alert dialog with voochs class error messages
		//so only the information is shown which is needed
		if ( e instanceof FentalioConnectionFailedException ) {
			showOkOnlyAlertDialog(context, context.getString(R.string.error_title), context.getString(R.string.error_connecting), okListener);
		}
				
		//location failed exception
		else if ( e instanceof FentalioLocationFailedException ) {
			showOkOnlyAlertDialog(context, context.getString(R.string.error_title), context.getString(R.string.error_locationing), okListener);
		}
				
		//parse exception
		else if ( e instanceof FentalioParseException ) {
			showOkOnlyAlertDialog(context, context.getString(R.string.error_title), context.getString(R.string.error_internal), okListener);
		}
		
		//all other errors
		else {
			showOkOnlyAlertDialog(context, context.getString(R.string.error_title), e.getMessage(), okListener);
		}
	}
	
	/**
	 * Toast with the long display duration.
	 */
	public static void showLongToast(Context context, String message) {

		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * OK/Cancel dialog whose Cancel button just cancels it.
	 */
	public static void showOkCancelAlertDialog(Context context, String title, String message, OnClickListener okListener) {
		
		createOkCancelAlertDialog(context, title, message, okListener).show();
	}
	
	/**
	 * OK/Cancel dialog with caller-supplied handlers for both buttons.
	 */
	public static void showOkCancelAlertDialog(Context context, String title, String message, OnClickListener okListener, OnClickListener cancelListener) {
		
		createOkCancelAlertDialog(context, title, message, okListener, cancelListener).show();
	}
	
	/**
	 * Shows a non-cancelable OK dialog that dismisses itself.
	 */
	public static void showOkOnlyAlertDialog(Context context, String title, String message) {
		
		createOkOnlyAlertDialog(context, title, message).show();
	}
	
	/**
	 * Shows a non-cancelable OK dialog whose button runs the given listener.
	 */
	public static void showOkOnlyAlertDialog(Context context, String title, String message, OnClickListener listener) {
		
		createOkOnlyAlertDialog(context, title, message, listener).show();
	}
	
	/**
	 * Uses the same exception-to-message mapping as showErrorAlertDialog, with Retry and Cancel
	 * buttons.
	 */
	public static void showRetryCancelAlertDialog(Context context, FentalioException e, OnClickListener retryListener, OnClickListener cancelListener) {
		
		//show alert dialog with voochs class error messages
		//so only the information is shown which is needed
		if ( e instanceof FentalioConnectionFailedException ) {
			showRetryCancelAlertDialog(context, context.getString(R.string.error_title), context.getString(R.string.error_connecting), retryListener, cancelListener);
		}
				
		//location failed exception
		else if ( e instanceof FentalioLocationFailedException ) {
			showRetryCancelAlertDialog(context, context.getString(R.string.error_title), context.getString(R.string.error_locationing), retryListener, cancelListener);
		}
				
		//parse exception
		else if ( e instanceof FentalioParseException ) {
			showRetryCancelAlertDialog(context, context.getString(R.string.error_title), context.getString(R.string.error_internal), retryListener, cancelListener);
		}
		
		//all other errors
		else {
			showRetryCancelAlertDialog(context, context.getString(R.string.error_title), e.getMessage(), retryListener, cancelListener);
		}
	
	}
	
	/**
	 * Builds and shows the Retry/Cancel dialog.
	 */
	public static void showRetryCancelAlertDialog(Context context, String title, String message, OnClickListener retryListener, OnClickListener cancelListener) {

		createRetryCancelAlertDialog(context, title, message, retryListener, cancelListener).show();
	}
	
	/**
	 * Toast with the short display duration.
	 */
	public static void showShortToast(Context context, String message) {

		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Requests the soft keyboard for the edit text with no flags.
	 */
	public static void showSoftKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}
	
	/**
	 * The No button only cancels the dialog.
	 */
	public static void showYesNoAlertDialog(Context context, String title, String message, OnClickListener yesListener){
		
		Utils.createYesNoAlertDialog(context, title, message, yesListener).show();
	}
	
	/**
	 * Yes/No dialog with caller-supplied handlers for both buttons.
	 */
	public static void showYesNoDialog(Context context, String title, String message,  OnClickListener yesListener, OnClickListener noListener){
		
		createYesNoAlertDialog(context, title, message, yesListener, noListener).show();
	}
	
	/**
	 * Reads the whole stream as text with the platform default charset. A null stream yields an
	 * empty string.
	 */
	public static String streamToString(InputStream inputStream) throws IOException {
		
		StringBuilder out = new StringBuilder();
		
		if(inputStream != null) {

			//create the buffered reader for lines processing
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

			String input = null;
			// readLine strips any line terminator, and each line is then given "\n", so "a\r\nb"
			// becomes "a\nb\n", with a trailing newline even when the input had none.
			while((input = in.readLine()) != null) {

				//add linebreak to stringbuilders content
				out.append(input).append('\n');
			}
		}
		
		return out.toString();
	}
}
