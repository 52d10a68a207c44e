/*
 * Lets the user enter a PIN across four fields and redeem a voucher through UserController,
 * sending the device's real location with the request. showRedeemPin accepts only
 * RedeemableVoucher objects and passes the object and the caller through static fields. Key and
 * focus listeners move focus forward as a field is filled and back when delete is pressed. Each
 * field is treated as holding one character at index 0. An inner listener handles the result: a
 * code above 1 shows the server message, a Groupon's code 2 opens the grouponing screen and a code
 * of 1 the image screen from the caller, then it finishes.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.api.Groupon;
import com.fentalio.api.RedeemableVoucher;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.util.Utils;

public class RedeemPinActivity extends Activity {

	/**
	 * Logging
	 */
	private static final String LOG_TAG = RedeemPinActivity.class.getName();
	 
	/**
	 * A blocking progress for user interface.
	 */
	private ProgressDialog progressView = null;
	
	/**
	 * The pin fields.
	 */
	private EditText txtPin1 = null;
	private EditText txtPin2 = null;
	private EditText txtPin3 = null;
	private EditText txtPin4 = null; 
		
	private Button btnRedeem = null;
	
	/**
	 * The opening activity. It is the context for the next screen after a successful redeem,
	 * because this activity finishes.
	 */
	private Activity caller = null;
	
	/**
	 * The object to redeem.
	 */
	private FentalioObject object = null;
	
	/**
	 * The controller for redeem.
	 */
	private UserController userController = null;
	
	/**
	 * A currently redeemable object.
	 */
	private static FentalioObject currentObject = null;
	
	/**
	 * Keep reference to the caller.
	 */
	private static Activity currentCaller = null;
	
	/**
	 * Shows the pin entry for a redeemable object.
	 * @param caller
	 * @param object
	 */
	public static void showRedeemPin(Activity caller, FentalioObject object) {
		
		// Any other type returns silently, and no screen is opened.
		if (!(object instanceof RedeemableVoucher)) {
			// redeem pin is only for redeemable vouchers.
			return;
		}
		
		currentCaller = caller;
		currentObject = object;
		Intent intent = new Intent(caller, RedeemPinActivity.class);
		caller.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come after super.onCreate but before setContentView, which Android requires for
		// window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.redeem_pin);
		
		this.caller = currentCaller;
		this.object = currentObject;
		
		// Not cancelable, so back cannot dismiss it while a redeem request runs.
		progressView = new ProgressDialog(this);
	    progressView.setMessage(getString(R.string.loading));
	    progressView.setCancelable(false);

	    txtPin1 = (EditText)findViewById(R.id.txtPin1);
		txtPin2 = (EditText)findViewById(R.id.txtPin2);
		txtPin3 = (EditText)findViewById(R.id.txtPin3);
		txtPin4 = (EditText)findViewById(R.id.txtPin4);

		btnRedeem = (Button)findViewById(R.id.btnRedeem);
		
		// moves the focus between the pin fields while typing and deleting
		View.OnKeyListener onKey = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only key-up events are acted on, so key-down reaches the field normally. Delete
                // on fields 2 to 4 clears that field and moves back one field.
                if (v == txtPin2 && keyCode == KeyEvent.KEYCODE_DEL 
                        && event.getAction() == KeyEvent.ACTION_UP)
                {
                	txtPin2.setText("");
                    txtPin1.requestFocus();
                    return true;
                }
                if (v == txtPin3 && keyCode == KeyEvent.KEYCODE_DEL
                        && event.getAction() == KeyEvent.ACTION_UP)
                {
                	txtPin3.setText("");
                	txtPin2.requestFocus();
                    return true;
                }
                if (v == txtPin4 && keyCode == KeyEvent.KEYCODE_DEL
                        && event.getAction() == KeyEvent.ACTION_UP)
                {
                	txtPin4.setText("");
                	txtPin3.requestFocus();
                    return true;
                }
                // Forward moves: typing "7" in field 1 inserts on key-down, and key-up then sees
                // length 1 and focuses field 2.
                if (v == txtPin1 && ((EditText)v).getText().length()>0 
                        && event.getAction() == KeyEvent.ACTION_UP)
                {
                	txtPin2.requestFocus();
                    return true;
                }
                if (v == txtPin2 && ((EditText)v).getText().length()>0 
                        && event.getAction() == KeyEvent.ACTION_UP)
                {
                	txtPin3.requestFocus();
                    return true;
                }
                if (v == txtPin3 && ((EditText)v).getText().length()>0 
                        && event.getAction() == KeyEvent.ACTION_UP)
                {
                	txtPin4.requestFocus();
                    return true;
                }
                // The last field has no next field; its first character is selected so the next
                // key replaces it. Enter is excluded and passes through.
                if (v == txtPin4 && ((EditText)v).getText().length()>0
                        && event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_ENTER) 
                {
                	txtPin4.setSelection(0,1);
                    return true;
                }
                // Unhandled keys return false, so the EditText processes them itself.
                return false;
            }
        };
        
        View.OnFocusChangeListener onFocus = new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Selecting the existing character on focus makes the next key replace it
                    // instead of appending.
                    if (((EditText)v).getText().length()>0)
                    {
                    	((EditText)v).setSelection(0,1);
                    }
                }
            }
        };

        txtPin1.setOnKeyListener(onKey);
        txtPin1.setOnFocusChangeListener(onFocus);
        txtPin2.setOnKeyListener(onKey);
        txtPin2.setOnFocusChangeListener(onFocus);
        txtPin3.setOnKeyListener(onKey);
        txtPin3.setOnFocusChangeListener(onFocus);
        txtPin4.setOnKeyListener(onKey);
        txtPin4.setOnFocusChangeListener(onFocus);
        
		btnRedeem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Joins the fields in order; empty fields add nothing, so "1", "2", "" and "4"
				// give "124".
				String pin = txtPin1.getText().toString() +
							 txtPin2.getText().toString() +
							 txtPin3.getText().toString() +	txtPin4.getText().toString();  
				
				FentalioApiController.ApiCallFinishListener listener = new RedeemApiCallFinishListener();
				
				// userController is assigned in onResume. The progress dialog is shown only when a
				// request actually started.
				boolean loading = userController.startRedeem(
						object,
						pin,
						LocationProviderServiceSingleton.getInstance().getRealLocation(),
						listener);
				if (loading) {
					progressView.show();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		userController = UserController.getInstance(this.getApplicationContext());
		super.onResume();
	}
	
	
	/**
	 * Defines the listener for Api call finish.
	 */
	private class RedeemApiCallFinishListener implements FentalioApiController.ApiCallFinishListener {
		
		@Override
		public void onApiCallException(FentalioException exception) {
			progressView.hide();
			Utils.showRetryCancelAlertDialog(RedeemPinActivity.this, exception,
				new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// Retry re-runs the click handler, which reads the fields again and makes a
	    			// new listener.
	    			btnRedeem.performClick();
	    			dialog.dismiss();
	    		}
				},
				new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    		}
				});
		}

		@Override
		public void onApiCallFinish(FentalioApiMessage result) {
			progressView.hide();
			
			// A code above 1 shows the message and keeps the screen open, except code 2 for a
			// Groupon, which waits for other users; code 1 moves on and finishes. Any other
			// result just hides the progress dialog.
			if ((result != null) && (result.getCode() > 1) && !(result.getCode() == 2 && object instanceof Groupon)) {
				Utils.showOkOnlyAlertDialog(RedeemPinActivity.this, 
					getString(R.string.info_title),
					result.getMessage());
				return;
			} else if ((result != null) && (result.getCode() >= 1)) {
				// A waiting Groupon continues to the grouponing screen, which keeps redeeming with
				// the whole PIN.
				if (result.getCode() == 2) {
					Groupon grouponObject = (Groupon)object;
					GrouponingActivity
					        .startGrouponing(
					        		caller, 
					        		grouponObject, 
					        		txtPin1.getText().toString() + txtPin2.getText().toString()
					        		+ txtPin3.getText().toString() + txtPin4.getText().toString());
				} else {
				
					Utils.showShortToast(RedeemPinActivity.this, getString(R.string.info_redeemed));
				
					// Opens the image screen from the caller, because this activity finishes on
					// the next line.
					ImageActivity.showImage(caller, object);
				}
				
				progressView.dismiss();
				finish();			
			}
		}
	}
 
}
