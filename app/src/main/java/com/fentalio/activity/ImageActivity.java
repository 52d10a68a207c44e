/*
 * Shows a voucher image full screen, with buttons to share it on Facebook or Twitter and to report
 * a problem. showImage passes the object through the static currentObject field, which onCreate
 * copies into the instance. The screen opens only when UserController reports the object as active
 * or it is a SaleVoucher. While resumed, it listens for updates to the object and checks again on
 * each one, closing once neither condition holds.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.valsaro.moreforme.R;
import com.fentalio.api.SaleVoucher;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.FentalioObject.FentalioObjectUpdateListener;
import com.fentalio.api.Voucher;
import com.fentalio.api.controller.UserController;
import com.fentalio.util.Utils;

public class ImageActivity extends Activity implements FentalioObjectUpdateListener {
	private static final String LOG_TAG = ImageActivity.class.getName();

	private static FentalioObject currentObject = null;

	private ImageView image = null;
	private FentalioObject object = null;

	/**
	 * Closes the screen if the object is no longer active and is not a SaleVoucher. Otherwise, for
	 * a Voucher, it asks for a bitmap sized to the display; a null bitmap keeps the image already
	 * shown.
	 */
	private void initView() {
		if (!UserController.getInstance(getApplicationContext()).isActive(
				object)
				&& !(object instanceof SaleVoucher)) {
			finish();
		} else {
			if (object instanceof Voucher) {
				Display display = getWindowManager().getDefaultDisplay();
				Bitmap bmp = ((Voucher) object).getImage(display.getWidth(),
						display.getHeight());
				if (bmp != null)
					image.setImageBitmap(bmp);
			}
		}
	}

	/**
	 * Does nothing when the check fails, so no screen opens and currentObject keeps its previous
	 * value.
	 */
	public static void showImage(Activity activity, FentalioObject object) {
		if (UserController.getInstance(activity.getApplicationContext())
				.isActive(object)
				|| object instanceof SaleVoucher) {
			ImageActivity.currentObject = object;
			activity.startActivity(new Intent(activity, ImageActivity.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);

		object = currentObject;

		image = (ImageView) findViewById(R.id.imgVoucher);

		ImageView btnFacebook = (ImageView) findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Utils.postToFacebook(ImageActivity.this, object,
						R.string.facebook_message_redeem);
			}
		});

		ImageView btnTwitter = (ImageView) findViewById(R.id.btnTwitter);
		btnTwitter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Utils.postToTwitter(ImageActivity.this, object,
						R.string.twitter_message_redeem);
			}
		});

		ImageView btnReport = (ImageView) findViewById(R.id.btnReport);
		btnReport.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ReportProblemActivity.showReport(ImageActivity.this, object);
			}
		});
	}

	@Override
	protected void onDestroy() {
		object.removeUpdateListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered on every resume but removed only in onDestroy.
		object.setUpdateListener(this);

		initView();
	}

	public void onUpdate(FentalioObject object) {
		initView();
	}
}
