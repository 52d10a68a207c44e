/*
 * Shows the company behind a voucher. showCompany stores the voucher in a static field and starts
 * the activity. onCreate passes the voucher to loadCompany, which asks the shared
 * CompanyController for the company by its id, and onApiCallFinish then renders the controller's
 * company through initView. initView fills in the logo, name, optional description and website, a
 * vouchers entry that fetches the company's objects before opening VoucherListActivity, and an
 * image gallery. Failed calls offer retry or cancel dialogs, and onDestroy aborts pending requests
 * and detaches the logo listener.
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
import com.fentalio.adapter.CompanyImageAdapter;
import com.fentalio.api.Company;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.Voucher;
import com.fentalio.api.controller.CompanyController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.util.Utils;

public class CompanyActivity extends Activity implements AdapterView.OnItemClickListener, FentalioApiController.ApiCallFinishListener
{
	/**
	 * Carries the voucher from showCompany to the next onCreate, since the Intent holds no extras;
	 * it is never cleared after use.
	 */
	private static FentalioObject currentObject = null;
	
	private View progressView = null;

	private ImageView imgLogo = null;
	private LinearLayout detailLayout = null;
	private Gallery imgGallery = null;

	private CompanyController companyController = null;
	private FentalioObject object = null;
	private Company company = null;
	private CompanyImageAdapter imageAdapter = null;
	/** Waits on the shared company for its logo; removed at the latest in onDestroy. */
	private Company.CompanyUpdateListener logoListener = null;

	/**
	 * Rebuilds the detail rows from scratch on each call, so running again after a retry or a
	 * restore does not duplicate entries. A null company leaves the screen unchanged.
	 */
	private void initView(final Company company)
	{
		if (company == null)
			return;

		LayoutInflater inflater = LayoutInflater.from(this);

		this.company = company;

		// set logo
		Bitmap bitmap = null;
		if (company.isLogoLoaded())
			bitmap = company.getLogo();
		else
		{
			// The logo is not ready yet, so this listener fills it in once it arrives and then
			// unregisters itself, so later company updates do not set it again.
			logoListener = new Company.CompanyUpdateListener() {
				@Override
				public void onUpdate(Company company) {
					if (company.isLogoLoaded()) {
						imgLogo.setImageBitmap(company.getLogo());
						company.removeUpdateListener(this);
					}
				}
			};
			company.addUpdateListener(logoListener);
			
			// triggers loading; the listener sets the logo when it is available
			company.getLogo();
		}
		// The bitmap is null while the logo is still loading, which also clears any logo from an
		// earlier initView call.
		imgLogo.setImageBitmap(bitmap);

		detailLayout.removeAllViewsInLayout();

		// add views
		View entry = inflater.inflate(R.layout.detail_entry, detailLayout, false);
		((TextView) entry.findViewById(R.id.txtTitle)).setText(R.string.company);
		((TextView) entry.findViewById(R.id.txtText)).setText(company.getName());
		detailLayout.addView(entry);

		if (company.hasDescription())
		{
			entry = inflater.inflate(R.layout.detail_entry, detailLayout, false);
			((TextView) entry.findViewById(R.id.txtTitle)).setText(R.string.description);
			((TextView) entry.findViewById(R.id.txtText)).setText(company.getDescription());
			detailLayout.addView(entry);
		}

		if (company.hasUrl())
		{
			entry = inflater.inflate(R.layout.detail_entry_clickable, detailLayout, false);
			((TextView) entry.findViewById(R.id.txtTitle)).setText(R.string.website);
			((TextView) entry.findViewById(R.id.txtText)).setText(company.getUrl());
			entry.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The website text is opened as given with ACTION_VIEW, so it must be a URL
					// that some installed app can handle.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(company.getUrl())));
				}
			});
			detailLayout.addView(entry);
		}

		// objects
		final View detailView = inflater.inflate(R.layout.detail_entry_clickable, detailLayout, false);
		((TextView) detailView.findViewById(R.id.txtTitle)).setText(R.string.vouchers);
		((TextView) detailView.findViewById(R.id.txtText)).setText(R.string.show_vouchers);
		// Each tap builds a new callback and starts a fresh object request. A retry from the error
		// dialog replays this same click through performClick.
		detailView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				FentalioApiController.ApiCallFinishListener callback = new FentalioApiController.ApiCallFinishListener()
				{
					@Override
					public void onApiCallException(FentalioException exception)
					{
						progressView.setVisibility(View.GONE);

						Utils.showRetryCancelAlertDialog(
								CompanyActivity.this,
								exception,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										detailView.performClick();
										dialog.dismiss();
									}
								},
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.cancel();
									}
								});
					}

					@Override
					public void onApiCallFinish(FentalioApiMessage message)
					{
						progressView.setVisibility(View.GONE);

						CompanyActivity activity = CompanyActivity.this;

						// A code above 1 carries an info message, and no list is opened. For
						// example, code 2 shows only the dialog, while code 1 or a null message
						// opens the company's voucher list.
						if ((message != null) && (message.getCode() > 1))
						{
							Utils.showOkOnlyAlertDialog(
									activity,
									getString(R.string.info_title),
									message.getMessage());
						}
						else
							VoucherListActivity.showList(activity, company.getName(), VoucherListActivity.ListType.CompanyObjects, companyController);
					}
				};

				// The progress indicator appears only if the controller actually started the
				// request.
				if (companyController.startGetObjects(company, callback))
					progressView.setVisibility(View.VISIBLE);
			}
		});
		detailLayout.addView(detailView);

		// update gallery
		imageAdapter = new CompanyImageAdapter(this, company, true);
		// The gallery then opens on index getCount() / 2, the middle image: 5 images give index 2,
		// and 4 images also give 2, the later of the two middles.
		imgGallery.setAdapter(imageAdapter);
		// select the middle image
		imgGallery.setSelection(imageAdapter.getCount() / 2, true);
	}

	/**
	 * Only vouchers can be resolved, through their company id. The object is remembered so that
	 * the retry dialog in onApiCallException can call this again with it.
	 */
	private void loadCompany(FentalioObject fentalioObject)
	{
		if (!(fentalioObject instanceof Voucher))
			return;

		Voucher voucher = (Voucher) fentalioObject;

		object = fentalioObject;
		if (companyController.startGetCompany(voucher.getCompanyId(), this))
			progressView.setVisibility(View.VISIBLE);
	}

	public CompanyActivity()
	{
		imgLogo = null;
		detailLayout = null;
		imgGallery = null;

		companyController = null;
		object = null;
		company = null;
		imageAdapter = null;
	}

	/**
	 * Objects that are not vouchers are ignored, and no activity is started for them.
	 */
	public static void showCompany(Activity caller, FentalioObject fentalioObject)
	{
		if (!(fentalioObject instanceof Voucher))
			return;
		currentObject = fentalioObject;
		caller.startActivity(new Intent(caller, CompanyActivity.class));
	}

	@Override
	public void onApiCallException(FentalioException exception)
	{
		progressView.setVisibility(View.GONE);

		Utils.showRetryCancelAlertDialog(
				this,
				exception,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						loadCompany(object);
						dialog.dismiss();
					}
				},
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
	}

	@Override
	public void onApiCallFinish(FentalioApiMessage message)
	{
		progressView.setVisibility(View.GONE);

		// An info message (code above 1) is shown, but initView still runs with whatever company
		// the controller now holds.
		if ((message != null) && (message.getCode() > 1))
		{
			Utils.showOkOnlyAlertDialog(
					CompanyActivity.this,
					getString(R.string.info_title),
					message.getMessage());
		}

		initView(companyController.getCompany());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.company_detail);

		progressView = Utils.addBlockingProgressIndicatorBlack(CompanyActivity.this);

		imgLogo = (ImageView) findViewById(R.id.imgLogo);
		detailLayout = (LinearLayout) findViewById(R.id.DetailLayout);
		imgGallery = (Gallery) findViewById(R.id.imgGallery);
		imgGallery.setOnItemClickListener(this);

		// The controller is shared and is created here only when no instance exists yet. After
		// that, a fresh start loads the company for the stored voucher, while a restore after
		// recreation re-renders the company the controller already holds, without a new request.
		companyController = CompanyController.getInstance();
		if (companyController == null)
			companyController = CompanyController.createInstance(this);

		// load or display last object
		if (savedInstanceState == null)
			loadCompany(currentObject);
		else
			initView(companyController.getCompany());
	}

	@Override
	protected void onDestroy()
	{
		// Pending requests are aborted so their results do not arrive after the activity is gone.
		// The logo listener is detached because the company object is held by the controller, not
		// by this activity.
		if (companyController.isGettingCompany())
			companyController.abortGetCompany();
		if (companyController.isGettingObjects())
			companyController.abortGetObjects();
		if (company != null)
			company.removeUpdateListener(logoListener);

		super.onDestroy();
	}

	/**
	 * Opens ImageBrowser at the tapped position. It receives the current gallery adapter plus a
	 * second CompanyImageAdapter built with false where the gallery's uses true.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// open gallery;
		ImageBrowser.showImageBrowser(this, company.getName(), imageAdapter, new CompanyImageAdapter(CompanyActivity.this, company, false), position);
	}

	/**
	 * The controller is fetched again on every resume, this time with the application context
	 * rather than the activity.
	 */
	@Override
	protected void onResume()
	{
		// store controller
		companyController = CompanyController.getInstance(getApplicationContext());
		
		super.onResume();
	}
}
