package com.fentalio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.api.controller.VoucherController;
import com.fentalio.util.Utils;

/**
 * activity for sending a feedback to Fentalio to improve the service.
 */
public class ReportProblemActivity extends Activity implements FentalioApiController.ApiCallFinishListener
{
	/** the name of the class for logging */
	final private static String LOG_TAG = ReportProblemActivity.class.getName(); 
	/** the input text field */
	private EditText txtComment = null;
	/** the dialog that blocks the UI when sending a report */
	private ProgressDialog progressDialog = null;
	/** the current object */
	private FentalioObject object = null;
	/** the voucher controller instance. used to send the request */
	private VoucherController voucherController = null;
	/** static data for a given call */
	static private FentalioObject currentObject = null;
	
	/**
	 * sends the given report and blocks the UI
	 */
	private void sendReport()
	{
		// The report uses the static currentObject set by showReport, not the instance field
		// object.
		if(voucherController.startSendReport(currentObject, txtComment.getText().toString(), ReportProblemActivity.this))
		{
			progressDialog.show();
		}	
	}
	
	/**
	 * starts the ReportProblemActivity
	 * @param activity the activity that would like to start this activity
	 * @param object the data for which the report is made
	 */
	static public void showReport(Activity activity, FentalioObject object)
	{
		// Stored statically because only the class, not the object, is put into the intent; a
		// later call replaces it for any instance still open.
		currentObject = object;
		Intent intent = new Intent(activity, ReportProblemActivity.class);
		activity.startActivity(intent);
	}
	
	/**
	 * ends the report process and lets the user decide if he
	 * want to try to send the report again.
	 */
	@Override
	public void onApiCallException(FentalioException e)
	{
		// hide() keeps the dialog instance, so the same dialog can be shown again on retry.
		progressDialog.hide();		
		Utils.showRetryCancelAlertDialog(this, e, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface tDialog, int tId)
			{
				sendReport();
				tDialog.dismiss();				
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();				
			}
		});
	}
	
	/**
	 * displays a success or failure popup after the results of the 
	 * report send process arrived 
	 */
	@Override
	public void onApiCallFinish(FentalioApiMessage message)
	{
		progressDialog.hide();		
		
		// Codes above 1 keep the activity open behind an info dialog; code 1, any other code and a
		// null message close it.
		if((null != message) && (message.getCode() > 1))
		{
			Utils.showOkOnlyAlertDialog(this, getString(R.string.info_title), message.getMessage());
		}
		else
		{
			if(message != null && message.getCode() == 1)
			{
				String msg = message.getMessage();
				
				// Unlike registration, an empty but non-null text still produces a toast.
				if(msg != null)
				{
					Utils.showShortToast(this, msg);
				}
			}
			
			progressDialog.dismiss();
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage(getString(R.string.provide_feedback) + "...");
		// Not cancelable, so the user cannot leave the blocking dialog until a result or exception
		// callback hides it.
		progressDialog.setCancelable(false);
		
		txtComment = (EditText) findViewById(R.id.txtComment);
		((Button) findViewById(R.id.btnReport)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v)
			{
				sendReport();
			}
		});
		
		// Copies the static object at creation time.
		object = currentObject;
		
		// make sure the voucher controller exists
		if(VoucherController.getInstance(getApplicationContext()) == null)
		{
			// Created here because onResume reads the instance and sendReport uses it without a
			// null check.
			VoucherController.createInstance(getApplicationContext());
		}
	}
	
	/**
	 * gets the voucher controller
	 */
	@Override
	protected void onResume()
	{
		// Read before super.onResume() so the controller is set before the activity is
		// interactive.
		voucherController = VoucherController.getInstance(getApplicationContext());
		super.onResume();		
	}
}
