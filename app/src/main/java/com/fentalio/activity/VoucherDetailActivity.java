/*
 * Shows the details of one voucher-like object and lets the user redeem, remember, share, rate and
 * locate it. showDetails hands the object over through a static field, and onCreate copies it and
 * wires up the click handlers. fillDetails fills every view from the object, and the redeem button
 * picks its action from the object's type and the user's login and activation state. fillDetails
 * runs on each resume, on each update from the object, and after redeem API calls finish. The
 * activity listens to the object only between onResume and onPause, and to the location service
 * only between onStart and onStop.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.api.BobVoucher;
import com.fentalio.api.Groupon;
import com.fentalio.api.Location;
import com.fentalio.api.RedeemableVoucher;
import com.fentalio.api.RegularVoucher;
import com.fentalio.api.SaleVoucher;
import com.fentalio.api.ThirdPartyDeal;
import com.fentalio.api.UrlDeal;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.FentalioType;
import com.fentalio.api.Voucher;
import com.fentalio.api.controller.DefaultApiCallFinishListener;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.api.type.ProviderType;
import com.fentalio.map.FentalioMapActivity;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.position.LocationUpdateListener;
import com.fentalio.util.ShareUtils;
import com.fentalio.util.Utils;

import java.util.ArrayList;

/**
 * Implements the object's update listener so that changes to the shown voucher redraw the screen,
 * and the location listener so that it can register with the location service in onStart.
 */
public class VoucherDetailActivity extends Activity implements FentalioObject.FentalioObjectUpdateListener, LocationUpdateListener {

	private static final String LOG_TAG = VoucherDetailActivity.class.getName();
	private ImageView imgThumb = null;

	private Button btnRemember = null;
	private TextView txtExpiresValue = null;

	/**
	 * Process-wide handoff slot written by showDetails and read once in onCreate. It keeps
	 * pointing at the last object shown after the screen is gone.
	 */
	private static FentalioObject currentObject = null;

	/**
	 * The object this screen shows. Every click handler and API callback reads this field, not the
	 * static one, so a later showDetails call does not change a screen that is already open.
	 */
	private FentalioObject object = null;
	private TextView txtCompany = null;
	private TextView txtTitle = null;
	
	private Button btnRedeem = null;
	private ImageView btnShareSms = null;
	private ImageView btnShareFacebook = null;
	private ImageView btnShareEmail = null;
	private ImageView imgProvidedByImage = null;
	private TextView txtDescription = null;
	private TextView txtPriceValue = null;
	private TextView txtValueValue = null;
	private TextView txtSaveValue = null;

	private LinearLayout locationHeaderContainer = null;
	private LinearLayout locationDetailsContainer = null;
	private LinearLayout layoutRating = null;
	private View progressView = null;

	/**
	 * Assigned in onResume, not in onCreate, so it is null until the first resume. fillDetails and
	 * the click handlers rely on that resume having happened.
	 */
	private UserController userController = null;
	/**
	 * Mirrors whether the user has remembered the object. fillDetails sets it from the controller,
	 * and the remember and unremember callbacks flip it. switchRemembered uses it to choose which
	 * call to make.
	 */
	private boolean isRemembered = false;

	/**
	 * The static field must be set before startActivity, because the new activity's onCreate reads
	 * it rather than any intent extra.
	 */
	public static void showDetails(Activity activity, FentalioObject currentObject) {
		VoucherDetailActivity.currentObject = currentObject;
		Intent intent = new Intent(activity, VoucherDetailActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Every result of RESULT_OK shows the registration-success dialog, whatever the requestCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Utils.showOkOnlyAlertDialog(this, getString(R.string.welcome_fentalio), getString(R.string.register_success));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voucher_detail);

		// The object comes from the static field set by showDetails, not from the intent. If the
		// activity is created without that call, as after the process was killed, the field may
		// be null or stale; a null object gets no update listener, and fillDetails closes the
		// screen.
		object = currentObject;

		// The blocking indicator is created once and shared. The redeem path makes it visible, and
		// it is passed to every DefaultApiCallFinishListener created here.
		progressView = Utils.addBlockingProgressIndicatorBlack(VoucherDetailActivity.this);

		imgThumb = (ImageView) findViewById(R.id.imgPreview);
		txtCompany = (TextView) findViewById(R.id.txtCompany);
		txtTitle = (TextView) findViewById(R.id.txtVoucherTitle);

		btnRedeem = (Button) this.findViewById(R.id.btnRedeem);
		btnRemember = (Button) this.findViewById(R.id.btnRemember);
		btnShareSms = (ImageView) this.findViewById(R.id.btnShareSms);
		btnShareFacebook = (ImageView) this.findViewById(R.id.btnShareFacebook);
		btnShareEmail = (ImageView) this.findViewById(R.id.btnShareEmail);
		imgProvidedByImage = (ImageView) this.findViewById(R.id.imgProvidedByImage);
		txtDescription = (TextView) this.findViewById(R.id.txtDescription);
		txtPriceValue = (TextView) this.findViewById(R.id.txtPriceValue);
		txtValueValue = (TextView) this.findViewById(R.id.txtValueValue);
		txtSaveValue = (TextView) this.findViewById(R.id.txtSaveValue);
		txtExpiresValue = (TextView) this.findViewById(R.id.txtExpiresValue);

		locationHeaderContainer = (LinearLayout) findViewById(R.id.locationHeaderContainer);
		locationDetailsContainer = (LinearLayout) findViewById(R.id.locationDetailsContainer);
		layoutRating = (LinearLayout) findViewById(R.id.layoutRating);

		txtCompany.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CompanyActivity.showCompany(VoucherDetailActivity.this, object);
			}
		});

		// The branches are checked in order. First, a Voucher that needs login prompts a
		// logged-out user to log in. Next, a RedeemableVoucher that is not yet active asks for
		// confirmation. Then an active object or a SaleVoucher shows its image. Last, third-party
		// and URL deals open their transaction URL.
		btnRedeem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Activity activity = VoucherDetailActivity.this;
				if (userController.isLoggedIn() == false && object instanceof Voucher
						&& ((Voucher) object).needLogin()) {
					Utils.showCustomAlertDialog(activity, activity.getString(R.string.info_title),
							activity.getString(R.string.redeem_need_login), activity.getString(R.string.btn_login),
							new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										LoginActivity.showLogin(activity);
										dialog.dismiss();
									}
								}, activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
				} else if ((object instanceof RedeemableVoucher) && !userController.isActive(object)) {

					// Starts as the unlimited question, so a redeem type that matches no case
					// still gets a valid prompt.
					int questionId = R.string.question_redeem_unlimited;
					switch (((Voucher) object).getRedeemType()) {
					case Unlimited:
						questionId = R.string.question_redeem_unlimited;
						break;
					case Once:
						questionId = R.string.question_redeem_once;
						break;
					case OnceADay:
						questionId = R.string.question_redeem_once_a_day;
						break;
					}

					// The chosen question is a format string, and the active time of the
					// redeemable voucher fills its placeholder.
					Utils.showYesNoAlertDialog(VoucherDetailActivity.this, getString(R.string.btn_redeem),
							String.format(getString(questionId), ((RedeemableVoucher) object).getActivetime()),
							new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int i) {
										final Activity activity = VoucherDetailActivity.this;
										// A voucher that needs a PIN leaves the redeem call to the
										// PIN screen, and a Groupon leaves it to the grouponing
										// screen. Only other objects are redeemed directly from
										// here.
										if (((Voucher) object).needRedeemPin()) {
											RedeemPinActivity.showRedeemPin(activity, object);
										} else {

											if (object instanceof Groupon) {
												GrouponingActivity.startGrouponing(activity, (Groupon) object);
											} else {
												FentalioApiController.ApiCallFinishListener redeemApiCallFinishListener = new RedeemApiCallFinishListener(
														VoucherDetailActivity.this, progressView,
														getString(R.string.info_redeemed));

												// The progress indicator appears only when
												// startRedeem returns true. Otherwise no call is
												// pending, and nothing would hide the indicator.
												if (userController.startRedeem(object, LocationProviderServiceSingleton
														.getInstance().getRealLocation(), redeemApiCallFinishListener)) {
													progressView.setVisibility(View.VISIBLE);
												}
											}

										}
									}

								}) ;
					} else if (userController.isActive(object) || object instanceof SaleVoucher) {
						// An already active object, or any SaleVoucher, skips the confirmation and
						// shows its redeem image directly.
						ImageActivity.showImage(activity, object);
					} else if (object instanceof ThirdPartyDeal) {
						ThirdPartyDeal thirdPartyDeal = (ThirdPartyDeal) object;
						// A null or empty transaction URL makes this click do nothing: nothing
						// opens and nothing is remembered.
						if ((thirdPartyDeal.getTransactionUrl() != null)
								&& (thirdPartyDeal.getTransactionUrl().length() > 0)) {
							Log.d(LOG_TAG, "ThirdPartyDeal: Opening tx URL: " + thirdPartyDeal.getTransactionUrl());
							Intent browserIntent = new Intent(Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse(thirdPartyDeal.getTransactionUrl()));
							startActivity(browserIntent);
							// After the browser opens, the deal is remembered with isPurchase set
							// to true. Like every remember call here, this happens only when the
							// user is logged in.
							rememberVoucherAutomaticallyInBackground(true);
						}
					} else if (object instanceof UrlDeal) {
						UrlDeal urlDeal = (UrlDeal) object;
						if ((urlDeal.getTransactionUrl() != null) && (urlDeal.getTransactionUrl().length() > 0)) {
							Log.d(LOG_TAG, "UrlDeal: Opening tx URL: " + urlDeal.getTransactionUrl());
							Intent browserIntent = new Intent(Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse(urlDeal.getTransactionUrl()));
							startActivity(browserIntent);
							rememberVoucherAutomaticallyInBackground(true);
						}
					}
				}
			});

			// A single button both remembers and unremembers. Its label is kept in step by
			// fillDetails and by the two API callbacks.
			btnRemember.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					switchRemembered();
				}
			});

			// Inserts the voucher title into the SMS text template before handing it to the share
			// helper.
			btnShareSms.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String sms = getString(R.string.share_voucher_via_sms_text);
					sms = String.format(sms, ((Voucher) object).getTitle());
					// The first argument is passed as null.
					ShareUtils.shareViaSMSApplication(null, sms, VoucherDetailActivity.this);
				}
			});

			btnShareFacebook.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Utils.postToFacebook(VoucherDetailActivity.this, object,
							R.string.share_voucher_via_facebook_text);
				}
			});

			// The subject template takes the company name, and the body template takes the voucher
			// title.
			btnShareEmail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String subject = getString(R.string.share_voucher_via_email_subject);
					subject = String.format(subject, ((Voucher) object).getCompany());
					String rawText = getString(R.string.share_voucher_via_email_text);
					rawText = String.format(rawText, ((Voucher) object).getTitle());
					ShareUtils.shareViaEmailApplication(subject, rawText, VoucherDetailActivity.this);
				}
			});
		}

		/**
		 * Stops update callbacks, so a paused screen is not refilled in the background. onResume
		 * registers the listener again.
		 */
		@Override
		protected void onPause() {
			if (object != null) object.removeUpdateListener(this);
			super.onPause();
		}

		@Override
		protected void onResume() {
			// Fetched before initView because fillDetails queries login, activation and remembered
			// state from the controller.
			userController = UserController.getInstance(getApplicationContext());
			if (object != null) object.setUpdateListener(this);
			// The screen refills on every resume, so changes made on other screens show up on
			// return, such as logging in, entering a redeem PIN or rating.
			initView();
			super.onResume();
		}

		@Override
		protected void onStart() {
			// The singleton can be null, for example in a recreated process. It is rebuilt from
			// the system LocationManager so that the listener registration below has an instance
			// to use.
			if (LocationProviderServiceSingleton.getInstance() == null) {
				Log.w(LOG_TAG, "LocationProviderServiceSingleton.getInstance() is null - have to manually create an Instance again..");
				LocationProviderServiceSingleton.createInstance((LocationManager) getSystemService(Context.LOCATION_SERVICE));
			}
			LocationProviderServiceSingleton.getInstance().addLocationUpdateListener(this);
			super.onStart();
		}

		@Override
		protected void onStop() {
			// Mirrors the registration in onStart, so the service holds no reference to a stopped
			// activity.
			LocationProviderServiceSingleton.getInstance().removeLocationUpdateListener(this);
			super.onStop();
		}

		private void initView() {
			fillDetails();

		}

		/**
		 * Decides from the cached flag, not from a fresh controller query. The flag therefore has
		 * to be up to date from fillDetails or from the last callback.
		 */
		private void switchRemembered() {
			if (isRemembered == false) {
				rememberVoucher();
			} else {
				unrememberVoucher();
			}
		}

		/**
		 * Rebuilds the whole screen from the object's current state. Containers are cleared first,
		 * so repeated calls from onResume, onUpdate and API callbacks do not duplicate rows.
		 */
		private void fillDetails() {
			if (object instanceof Voucher) {
				Voucher voucher = (Voucher) object;

				if (voucher.getThumbnail() != null) {
					imgThumb.setImageBitmap(voucher.getThumbnail());
				}

				txtTitle.setText(voucher.getTitle());
				txtCompany.setText(voucher.getCompany());

				// An object counts as started when the user has activated it or when it is a
				// SaleVoucher. Started objects get the "show image" label and the special
				// background.
				boolean isStarted = (userController.isActive(object) || (object instanceof SaleVoucher));
				if (isStarted == false) {
					btnRedeem.setText(R.string.btn_redeem);
					btnRedeem.setBackgroundResource(R.drawable.button);
				} else {
					btnRedeem.setText(R.string.btn_image);
					btnRedeem.setBackgroundResource(R.drawable.button_special);
				}

				// Runs after the started check and overrides it: third-party and URL deals always
				// show the buy label with the normal background.
				if ((object instanceof ThirdPartyDeal) || (object instanceof UrlDeal)) {
					btnRedeem.setText(R.string.btn_buy);
					btnRedeem.setBackgroundResource(R.drawable.button);
				}
                
				txtDescription.setText(voucher.getDescription());
				// Checks the text that ended up in the view, so both a null and an empty
				// description fall back to the default text.
				if ((txtDescription.getText() == null) || (txtDescription.getText().length() == 0)) {
                   txtDescription.setText(getString(R.string.deal_default_description));
				}

				txtPriceValue.setText(Utils.formatCurrencyValueUSD(voucher.getPrice()));
				txtValueValue.setText(Utils.formatCurrencyValueUSD(voucher.getValue()));
				// A save percent of 40 is shown as "40%".
				txtSaveValue.setText(String.valueOf(voucher.getSavePercent()).concat("%"));
				txtExpiresValue.setText(Utils.formatDateShort(voucher.getValidUntil()));

				// Deals that are not URL deals get a bundled provider logo. Any provider not
				// listed keeps the initial T-Mobile drawable.
				if(FentalioType.UrlDeal.equals(voucher.getType()) == false) {
				    Drawable myDrawable = getResources().getDrawable(R.drawable.provider_tmobile_large);
				    if( ProviderType.T_MOBILE.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_tmobile_large);
				    } else if( ProviderType.GROUPON.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_groupon_large);
				    } else if( ProviderType.LIVING_SOCIAL.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_livingsocial_large);
				    } else if( ProviderType.GOLDSTAR.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_goldstar_large);
				    } else if( ProviderType.TIPPR.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_tippr_large);
				    } else if( ProviderType.YELP.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_yelp_large);
				    } else if( ProviderType.DEALMAP.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_dealmap_large);
				    } else if( ProviderType.BUY_WITH_ME.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_buywithme_large);
				    } else if( ProviderType.HOME_RUN.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_homerun_large);
				    } else if( ProviderType.MAMAPEDIA.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_mamapedia_large);
				    } else if( ProviderType.YOUR_BEST_DEALS.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_yourbestdeals_large);
				    } else if( ProviderType.PLUM_DISTRICT.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_plumdistrict_large);
				    } else if( ProviderType.TRAVELZOO.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_travelzoo_large);
				    } else if( ProviderType.RESTAURANT.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_restaurant_large);
				    } else if( ProviderType.KGB_NATIONAL.equals(voucher.getProvider())){
				        myDrawable = getResources().getDrawable(R.drawable.provider_kgb_large);
				    }
	                imgProvidedByImage.setImageDrawable(myDrawable);
				} else {
				    // Only a type of UrlDeal reaches this branch, and the voucher is cast to the
				    // UrlDeal class for its provider data.
				    UrlDeal urlDeal = (UrlDeal)voucher;
				    if(urlDeal.getProviderId() < 0) { // no provider: fall back to the default logo
	                    imgProvidedByImage.setImageDrawable(getResources().getDrawable(R.drawable.provider_tmobile_large));
				    } else {
				        imgProvidedByImage.setImageBitmap(urlDeal.getProviderLogoBig());
				    }
				}

				// A logged-out user always sees the remember label, whatever the controller stores
				// for the object.
				isRemembered = (userController.isLoggedIn()) && userController.isRemembered(object);
				if (isRemembered) {
					btnRemember.setText(getString(R.string.btn_unremember));
				} else {
					btnRemember.setText(getString(R.string.btn_remember));
				}

				// Rebuilds the single ratings row. With a count of 5, the row reads the reviews
				// string formatted with 5; with 0, it invites the first review.
				layoutRating.removeAllViews();
				String ratingText = (voucher.getRatingsCount() > 0) ? String.format(getString(R.string.reviews),
						voucher.getRatingsCount()) : getString(R.string.write_first_review);
				addDetailClickable(layoutRating, getString(R.string.ratings), ratingText, new View.OnClickListener() {
					public void onClick(View v) {
						RatingActivity.showRatings(VoucherDetailActivity.this, object);
					}
				}, R.drawable.expand);

				// Clears the location rows, which are rebuilt below from the voucher's current
				// location list.
				locationDetailsContainer.removeAllViewsInLayout();
				String branchName = voucher.getCompany();

				// Stays null for voucher types that carry no locations. If the object matches
				// several of the checks below, the last match supplies the list.
				ArrayList<Location> locations = null;

				if (voucher instanceof RegularVoucher) {
					locations = ((RegularVoucher) voucher).getLocations();
				}
				if (voucher instanceof BobVoucher) {
					locations = ((BobVoucher) voucher).getLocations();
				}
				if (voucher instanceof SaleVoucher) {
					locations = ((SaleVoucher) voucher).getLocations();
				}
				if (voucher instanceof Groupon) {
					locations = ((Groupon) voucher).getLocations();
				}
				if (voucher instanceof ThirdPartyDeal) {
                    locations = ((ThirdPartyDeal) voucher).getLocations();
                }

				// Each location adds a row and a divider, so n locations give 2n children. With 3
				// locations there are 6 children, and removing the last leaves 5 views, ending in
				// a row.
				if (locations != null) {
					for (int i = 0; i < locations.size(); i++) {
						addLocation(locationDetailsContainer, locations.get(i), branchName, i);
					}
				}

				// With no rows, both the header and the list are hidden, so no empty "locations"
				// section appears.
				if (locationDetailsContainer.getChildCount() == 0) {
					locationHeaderContainer.setVisibility(View.GONE);
					locationDetailsContainer.setVisibility(View.GONE);
				} else {
					locationHeaderContainer.setVisibility(View.VISIBLE);
					locationDetailsContainer.setVisibility(View.VISIBLE);
					// drop the trailing divider after the last location
					locationDetailsContainer.removeViewAt(locationDetailsContainer.getChildCount() - 1);
				}

			} else {
				// Only Voucher objects can be shown here, so any other FentalioObject, or none,
				// closes the screen.
				VoucherDetailActivity.this.finish();
			}
		}

		/**
		 * @param parent            parent-layout for this location
		 * @param location          containing the location-details for this location
		 * @param branchName        name this location belongs to
		 * @param positionInMap     index of this location, passed on to the map
		 */
		private void addLocation(LinearLayout parent, Location location, String branchName, final int positionInMap) {
			// Inflates with attachToRoot false so that the parent's layout params apply. The view
			// is added explicitly after its listeners are set.
			View view = LayoutInflater.from(this).inflate(R.layout.location_entry, parent, false);
			((TextView) view.findViewById(R.id.txtStreet)).setText(location.getStreet());
			((TextView) view.findViewById(R.id.txtCity)).setText(location.getZipCity());
			((TextView) view.findViewById(R.id.txtLocationHeader)).setText(branchName);

			// Tapping a row opens the location screen for this index.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					// The location screen receives the location's index in the voucher's list,
					// which is also the order in which the rows were added.
					LocationActivity.showLocation(VoucherDetailActivity.this, object, positionInMap);
				}
			});

			((ImageView)view.findViewById(R.id.imgMap)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					// The map icon opens the map at the same index as the row.
					FentalioMapActivity.showMap(VoucherDetailActivity.this, object, positionInMap);
				}
			});

			Log.d(LOG_TAG, "Adding Location View index=" + positionInMap + " " + view);
			parent.addView(view);
			// A 1-pixel-high divider that fills the parent's width. fillDetails removes the
			// divider after the last location.
			LinearLayout divider = new LinearLayout(this);
			divider.setBackgroundResource(R.color.divider);
			parent.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));

		}

		/**
		 * Adds a non-clickable title and text row followed by a divider.
		 */
		private void addDetail(LinearLayout parent, String title, String text) {
			View view = LayoutInflater.from(this).inflate(R.layout.detail_entry, parent, false);
			((TextView) view.findViewById(R.id.txtTitle)).setText(title);
			((TextView) view.findViewById(R.id.txtText)).setText(text);
			parent.addView(view);
			addDivider(parent);
		}

		/**
		 * Same as addDetail, but the row also shows the given icon and runs the given listener
		 * when tapped.
		 */
		private void addDetailClickable(LinearLayout parent, String title, String text, View.OnClickListener clickListener,
				int imageResourceId) {
			View view = LayoutInflater.from(this).inflate(R.layout.detail_entry_clickable, parent, false);
			((TextView) view.findViewById(R.id.txtTitle)).setText(title);
			((TextView) view.findViewById(R.id.txtText)).setText(text);
			((ImageView) view.findViewById(R.id.imgExpander)).setImageResource(imageResourceId);
			view.setOnClickListener(clickListener);
			parent.addView(view);
			addDivider(parent);
		}

		/**
		 * A 1-pixel-high view that fills the parent's width, colored with the divider color.
		 */
		private void addDivider(LinearLayout parent) {
			LinearLayout divider = new LinearLayout(this);
			divider.setBackgroundResource(R.color.divider);
			parent.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
		}

		/**
		 * Refills the screen before the default finish handling runs, so the controller's updated
		 * state is visible by the time that handling completes.
		 */
		private class DetailApiCallFinishListener extends DefaultApiCallFinishListener {
			public DetailApiCallFinishListener(Activity activity, View progresView, String successMsg) {
				super(activity, progresView, successMsg);
			}

			@Override
			public void onApiCallFinish(FentalioApiMessage message) {
				fillDetails();
				super.onApiCallFinish(message);
			}
		}

		/**
		 * Chains to the detail refill and default handling first. Then it reacts to the message
		 * code.
		 */
		private class RedeemApiCallFinishListener extends DetailApiCallFinishListener {
			public RedeemApiCallFinishListener(Activity activity, View progresView, String successMsg) {
				super(activity, progresView, successMsg);
			}

			@Override
			public void onApiCallFinish(FentalioApiMessage message) {
				super.onApiCallFinish(message);
				// direct redeem
				if (message != null && message.getCode() == 1) {
					final Activity activity = VoucherDetailActivity.this;
					ImageActivity.showImage(activity, object);
					rememberVoucherAutomaticallyInBackground(true);
				}
			}
		}

		/**
		 * Does nothing when logged out. The button label and flag change only in the success
		 * callback, not when the request is sent.
		 */
		private void rememberVoucher() {
			if (userController.isLoggedIn()) {
				userController.startRemember(object, false, new DefaultApiCallFinishListener(this, progressView, getString(R.string.info_remembered)) {
					@Override
					public void onApiCallException(FentalioException ve) {
						Log.d(LOG_TAG, "Voucher could not be UNremembered: " + ve);
					}

					@Override
					public void onApiCallFinish(FentalioApiMessage message) {
						Log.d(LOG_TAG, "Voucher was remembered successfully: " + message);
						isRemembered = true;
						btnRemember.setText(getString(R.string.btn_unremember));
						btnRemember.postInvalidate();
						super.onApiCallFinish(message);
					}
				});
			}
		}

		/**
		 * Sends a remember call with no progress indicator or user message. Its outcome is only
		 * logged, and the screen's flag and label are not updated.
		 */
		private void rememberVoucherAutomaticallyInBackground(final boolean isPurchase) {
			if (userController.isLoggedIn()) {
				Log.d(LOG_TAG, ">>>>> rememberVoucherAutomaticallyInBackground isPurchase=" + isPurchase);
				userController.startRemember(object, isPurchase, new FentalioApiController.ApiCallFinishListener() {
					@Override
					public void onApiCallException(FentalioException ve) {
						Log.d(LOG_TAG, "Redeemed voucher could not be remembered: " + ve);
					}

					@Override
					public void onApiCallFinish(FentalioApiMessage message) {
						Log.d(LOG_TAG, "Redeemed voucher was remembered: " + message);
					}
				});
			}
		}

		/**
		 * Like rememberVoucher, this is a no-op when logged out. The flag and label are reset only
		 * after the server call finishes.
		 */
		private void unrememberVoucher() {
			if (userController.isLoggedIn()) {
				userController.startUnremember(object, new DefaultApiCallFinishListener(this, progressView, getString(R.string.info_unremembered)) {
					@Override
					public void onApiCallException(FentalioException ve) {
						Log.d(LOG_TAG, "Voucher could not be UNremembered: " + ve);
					}

					@Override
					public void onApiCallFinish(FentalioApiMessage message) {
						Log.d(LOG_TAG, "Voucher was UNremembered successfully: " + message);
						isRemembered = false;
						btnRemember.setText(getString(R.string.btn_remember));
						btnRemember.postInvalidate();
						super.onApiCallFinish(message);
					}
				});
			}
		}

		/**
		 * Called while registered, between onResume and onPause, and redraws from the changed
		 * object.
		 */
		@Override
		public void onUpdate(FentalioObject fentalioObject) {
			fillDetails();
		}

		/**
		 * Location updates do nothing here. The redeem path reads the current location from the
		 * singleton when it is needed.
		 */
		@Override
		public void onUpdateLocation(android.location.Location location) {			
		}
	}
