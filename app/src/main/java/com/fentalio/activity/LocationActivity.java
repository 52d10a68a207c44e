/*
 * Shows the details of one location that belongs to a voucher, sale, deal or similar object. A
 * caller passes the object and a location index to the static showLocation, which stores them in
 * static fields and starts the activity. onCreate reads those fields and asks the shared
 * LocationController to fetch the full location. The finish callback then builds the logo, a
 * column of detail rows and an image gallery from the controller's result. A vouchers row starts a
 * second controller request and opens the voucher list when it succeeds, a gallery tap opens a
 * full image browser, and onDestroy aborts any request still running.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.adapter.LocationImageAdapter;
import com.fentalio.api.BobVoucher;
import com.fentalio.api.Groupon;
import com.fentalio.api.Location;
import com.fentalio.api.RegularVoucher;
import com.fentalio.api.SaleVoucher;
import com.fentalio.api.ThirdPartyDeal;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.controller.LocationController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

/** 
 * Activity to show location details
 */
public class LocationActivity extends Activity implements FentalioApiController.ApiCallFinishListener, AdapterView.OnItemClickListener {

	/**
	 * These pass data from showLocation to onCreate; they are static because the Intent carries no
	 * extras, so the next new instance sees whatever the latest showLocation call stored.
	 */
	private static FentalioObject currentObject = null;
	private static int currentLocationIndex = -1;

	private View progressView = null;
	private ImageView imgLogo = null;
	private LinearLayout detailLayout = null;
	private Gallery imgGallery = null;

	private LocationController locationController = null;

	/**
	 * Object and index of the location last requested, kept so the retry button in
	 * onApiCallException can repeat loadLocation with the same arguments.
	 */
	private FentalioObject object = null;
	private int locationIndex = 0;
	/**
	 * Location currently displayed; the phone, email, vouchers and gallery click handlers read it
	 * when tapped.
	 */
	private Location location = null;
	private LocationImageAdapter imageAdapter = null;

	/**
	 * Fills the screen from a fetched location; a null location leaves the existing view
	 * unchanged.
	 */
	private void initView(Location location) {
		if (location == null) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(this);

		this.location = location;
		Bitmap logoBitmap = null;

		if (location.isLogoLoaded()) {
			logoBitmap = location.getLogo();
		} else {
			// The listener removes itself after the first update in which the logo is loaded, so
			// later updates leave imgLogo alone.
			location.addUpdateListener(new Location.LocationUpdateListener() {
				public void onUpdate(Location location) {
					if (location.isLogoLoaded()) {
						imgLogo.setImageBitmap(location.getLogo());
						location.removeUpdateListener(this);
					}
				}
			});

			// triggers loading; the logo is set by the update listener once available
			location.getLogo();
		}

		// Runs after the listener is registered, so a logo delivered synchronously by getLogo() above
		// would be overwritten with null here.
		imgLogo.setImageBitmap(logoBitmap);

		// Clears the rows from an earlier call, so a retry or a second finish callback does not
		// add duplicate rows.
		detailLayout.removeAllViewsInLayout();
		View entry = null;
		TextView txtTitle = null;
		TextView txtText = null;

		// The name row is always added; each optional row below appears only when the location
		// reports that field.
		entry = inflater.inflate(R.layout.detail_entry, detailLayout, false);
		txtTitle = (TextView) entry.findViewById(R.id.txtTitle);
		txtText = (TextView) entry.findViewById(R.id.txtText);
		txtTitle.setText(R.string.location);
		txtText.setText(location.getName());
		detailLayout.addView(entry);

		if (location.hasStreet()) {
			entry = inflater.inflate(R.layout.detail_entry, detailLayout, false);
			txtTitle = (TextView) entry.findViewById(R.id.txtTitle);
			txtText = (TextView) entry.findViewById(R.id.txtText);
			txtTitle.setText(R.string.address);
			txtText.setText(location.getStreet());
			detailLayout.addView(entry);
		}

		if (location.hasZipCity()) {
			entry = inflater.inflate(R.layout.detail_entry, detailLayout, false);
			txtTitle = (TextView) entry.findViewById(R.id.txtTitle);
			txtText = (TextView) entry.findViewById(R.id.txtText);
			txtTitle.setText(R.string.city);
			txtText.setText(location.getZipCity());
			detailLayout.addView(entry);
		}

		if (location.hasPhone()) {
			// Uses the clickable row layout and swaps its expander icon for a call icon.
			entry = inflater.inflate(R.layout.detail_entry_clickable, detailLayout, false);
			txtTitle = (TextView) entry.findViewById(R.id.txtTitle);
			txtText = (TextView) entry.findViewById(R.id.txtText);
			txtTitle.setText(R.string.phonenumber);
			txtText.setText(location.getPhone());

			ImageView img = (ImageView) entry.findViewById(R.id.imgExpander);
			img.setImageResource(R.drawable.call);

			entry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The number is read from location at tap time, and ACTION_CALL dials it
					// directly instead of only opening the dialer.
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + location.getPhone()));
					startActivity(callIntent);
				}
			});

			detailLayout.addView(entry);
		}

		if (location.hasEmail()) {
			entry = inflater.inflate(R.layout.detail_entry_clickable, detailLayout, false);
			txtTitle = (TextView) entry.findViewById(R.id.txtTitle);
			txtText = (TextView) entry.findViewById(R.id.txtText);
			txtTitle.setText(R.string.email);
			txtText.setText(location.getEmail());

			ImageView img = (ImageView) entry.findViewById(R.id.imgExpander);
			img.setImageResource(R.drawable.mail);

			entry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// EXTRA_EMAIL takes an array of recipient addresses; the message/rfc822 type
					// and the chooser present apps that can send mail.
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { location.getEmail() });
					emailIntent.setType("message/rfc822");

					startActivity(Intent.createChooser(emailIntent, getString(R.string.email)));
				}
			});

			detailLayout.addView(entry);
		}

		if (location.hasOpeningHours()) {
			entry = inflater.inflate(R.layout.detail_entry, detailLayout, false);
			ArrayList<String> openingHours = location.getOpeningHours().getLocaleStrings();
			StringBuilder txt = new StringBuilder("");

			// Joins the opening-hours lines with newlines, e.g. ["Mo 9-18", "Sa 9-12"] becomes "Mo
			// 9-18\nSa 9-12". The trailing newline is trimmed, and the length check stops an empty
			// list from calling deleteCharAt(-1).
			for (String s : openingHours) {
				txt.append(s).append('\n');
			}
			if (txt.length() > 0) {
				txt.deleteCharAt(txt.length() - 1);
			}

			txtTitle = (TextView) entry.findViewById(R.id.txtTitle);
			txtText = (TextView) entry.findViewById(R.id.txtText);
			txtTitle.setText(R.string.openinghours);
			txtText.setText(txt.toString());
			detailLayout.addView(entry);
		}

		// detailView is final so the retry button inside the nested listener can call performClick
		// on it and repeat the request.
		final View detailView = inflater.inflate(R.layout.detail_entry_clickable, detailLayout, false);
		txtTitle = (TextView) detailView.findViewById(R.id.txtTitle);
		txtText = (TextView) detailView.findViewById(R.id.txtText);
		txtTitle.setText(R.string.vouchers);
		txtText.setText(R.string.show_vouchers);

		detailView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This listener is separate from the activity's own because the result of this
				// request opens the voucher list instead of rebuilding the detail view.
				FentalioApiController.ApiCallFinishListener listener = new FentalioApiController.ApiCallFinishListener() {
					@Override
					public void onApiCallException(FentalioException ex) {
						progressView.setVisibility(View.GONE);

						Utils.showRetryCancelAlertDialog(LocationActivity.this, ex,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										detailView.performClick();
										dialog.dismiss();
									}
								}, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.cancel();
									}
								});
					}

					@Override
					public void onApiCallFinish(FentalioApiMessage msg) {
						progressView.setVisibility(View.GONE);

						LocationActivity thisActivity = LocationActivity.this;

						// A message code above 1 is shown in an info dialog and the list is not
						// opened; a null message or a code of 1 or below counts as success.
						if (msg != null && msg.getCode() > 1) {
							Utils.showOkOnlyAlertDialog(thisActivity, getString(R.string.info_title), msg.getMessage());
						} else {
							// The list receives the controller and ListType.LocationObjects
							// instead of a list of objects.
							VoucherListActivity.showList(thisActivity, location.getName(),
									VoucherListActivity.ListType.LocationObjects, locationController);
						}
					}
				};

				// The overlay is shown only when startGetObjects returns true, so a start that is
				// refused leaves the screen usable.
				if (locationController.startGetObjects(location, listener)) {
					progressView.setVisibility(View.VISIBLE);
				}
			}
		});

		detailLayout.addView(detailView);

		// The gallery uses an adapter built with true; a tap passes this adapter and a second one
		// built with false to the image browser.
		imageAdapter = new LocationImageAdapter(this, location, true);
		imgGallery.setAdapter(imageAdapter);
		
		// Starts the gallery at the middle item; for example, 5 images select index 2, and 4
		// images also select index 2.
		imgGallery.setSelection(imageAdapter.getCount() / 2, true);
	}

	/**
	 * Finds the Location at locIndex in whichever of the five supported object types obj is, then
	 * requests its full data. For any other type, including null, it returns without changing
	 * state or starting a request. locIndex must be a valid index into that object's location
	 * list.
	 */
	private void loadLocation(FentalioObject obj, int locIndex) {
		Location loc = null;
		if (obj instanceof RegularVoucher) {
			loc = ((RegularVoucher) obj).getLocations().get(locIndex);
		} else if (obj instanceof SaleVoucher) {
			loc = ((SaleVoucher) obj).getLocations().get(locIndex);
		} else if (obj instanceof BobVoucher) {
			loc = ((BobVoucher) obj).getLocations().get(locIndex);
		} else if (obj instanceof Groupon) {
			loc = ((Groupon) obj).getLocations().get(locIndex);
		} else if (obj instanceof ThirdPartyDeal) {
			loc = ((ThirdPartyDeal) obj).getLocations().get(locIndex);
		} else {
			return;
		}

		// These are stored only after a location has been resolved, so a retry reuses the last
		// pair that worked.
		object = obj;
		locationIndex = locIndex;
		// The activity itself is the listener, so the result arrives in onApiCallFinish or
		// onApiCallException.
		if (locationController.startGetLocation(loc.getId(), this)) {
			progressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ignores every type that loadLocation does not handle, which keeps unsupported objects out of
	 * the static fields.
	 */
	public static void showLocation(Activity caller, FentalioObject obj, int locIndex) {
		if (!(obj instanceof RegularVoucher) && !(obj instanceof SaleVoucher) && !(obj instanceof BobVoucher)
				&& !(obj instanceof Groupon) && !(obj instanceof ThirdPartyDeal)) {
			return;
		}

		currentObject = obj;
		currentLocationIndex = locIndex;

		Intent intent = new Intent(caller, LocationActivity.class);
		caller.startActivity(intent);
	}

	@Override
	public void onApiCallException(FentalioException ex) {
		progressView.setVisibility(View.GONE);

		Utils.showRetryCancelAlertDialog(LocationActivity.this, ex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				loadLocation(object, locationIndex);
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
	}

	@Override
	public void onApiCallFinish(FentalioApiMessage msg) {
		progressView.setVisibility(View.GONE);

		// Even after an info message, the view is built from whatever location the controller
		// holds, unlike the vouchers flow, which stops at the message.
		if (msg != null && msg.getCode() > 1) {
			Utils.showOkOnlyAlertDialog(LocationActivity.this, getString(R.string.info_title), msg.getMessage());
		}

		initView(locationController.getLocation());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_detail);

		progressView = Utils.addBlockingProgressIndicatorBlack(this);

		imgLogo = (ImageView) findViewById(R.id.imgLogo);
		detailLayout = (LinearLayout) findViewById(R.id.DetailLayout);
		imgGallery = (Gallery) findViewById(R.id.imgGallery);
		imgGallery.setOnItemClickListener(this);

		// The controller is a shared instance; it is created here if none exists yet.
		locationController = LocationController.getInstance();
		if (locationController == null) {
			locationController = LocationController.createInstance(this);
		}

		// On a fresh start the location is requested. When the system recreates the activity, the
		// location the controller already holds is shown without a new request.
		if (savedInstanceState == null) {
			loadLocation(currentObject, currentLocationIndex);
		} else {
			initView(locationController.getLocation());
		}
	}

	@Override
	protected void onDestroy() {
		// Aborts only the requests that are still running, so work started by this screen does not
		// continue after it closes.
		if (locationController.isGettingLocation()) {
			locationController.abortGetLocation();
		}
		if (locationController.isGettingObjects()) {
			locationController.abortGetObjects();
		}

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the browser at the tapped position, passing the gallery's adapter and a new
		// adapter built with false.
		ImageBrowser.showImageBrowser(this, location.getName(), imageAdapter, new LocationImageAdapter(this, location, false), position);
	}

	@Override
	protected void onResume() {
		// Fetches the controller again with the application context on every resume, replacing the
		// one set in onCreate.
		locationController = LocationController.getInstance(getApplicationContext());
		super.onResume();
	}
}
