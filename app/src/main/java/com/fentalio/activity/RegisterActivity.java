package com.fentalio.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.api.UserData;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.util.Utils;

import java.util.ArrayList;

/**
 * RegisterActivity.
 * Shows all the controls during registration.
 */
public class RegisterActivity extends Activity implements FentalioApiController.ApiCallFinishListener
{
	/** the class name for logging */
	final private static String LOG_TAG = RegisterActivity.class.getName();
	/** the registration button */
	private Button btnRegister;
	/** the checbox for newsletter/voucher ticker */
	private CheckBox cbxNewsletter;
	/** the combo box for mobile phone prefix */
	private Spinner cbxPrefix;
	/** the checkbox for sms alert feature */
	private CheckBox cbxSmsAlert;
	/** the progress bar for the registration process */
	private View progressView = null;
	/** the user controller. used to actually process registration */
	private UserController userController = null;
	/** the input text field for e-mail */
	private EditText txtMail;
	/** the input text field for password */
	private EditText txtPwd;
	/** the input text field for phone number */
	private EditText txtPhone;
	/** the input text field for user name */
	private EditText txtUser;
	
	/**
	 * initializes the controls
	 */
	private void initView()
	{
		// The spinner position is later mapped back through getPrefixByIndex, so the adapter order
		// must match the order of this list.
		ArrayList<UserData.MobilePrefix> prefixes = UserData.MobilePrefix.getAvailablePrefixes();
		String[] items = null;
		
		// With a null list the spinner keeps no adapter; a click then passes
		// getSelectedItemPosition() to getPrefixByIndex and sends prefix id -1 when that returns
		// null. Once built, the spinner is kept, so a later resume leaves the user's pick.
		if(null != prefixes && null == cbxPrefix.getAdapter())
		{
			items = new String[prefixes.size()];
			
			for(int i = 0; i < prefixes.size(); i++)
			{
				items[i] = prefixes.get(i).getPrefix();
			}			
						
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cbxPrefix.setAdapter(adapter);
			// Starts at the first prefix.
			cbxPrefix.setSelection(0);
		}
	}
	
	/**
	 * starts the RegisterActivity
	 * @param activity the instance of the calling activity
	 */
	public static void showRegister(Activity activity)
	{
		Intent intent = new Intent(activity, RegisterActivity.class);
		activity.startActivity(intent);
	}
	
	/**
	 * shows the exception and lets the user decide if he wants to retry 
	 * the registration process
	 */
	@Override
	public void onApiCallException(FentalioException e)
	{
		progressView.setVisibility(View.GONE);
		Utils.showRetryCancelAlertDialog(this, e, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface tDialog, int tId)
			{
				// Retry replays the register button click, so the current field values are read
				// again and the progress view is shown only if startRegister accepts the call.
				btnRegister.performClick();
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
	 * displays a alert popup after a finished registration attempt.
	 * when registration succeeded, the RegistrationActivity is closed.
	 */
	@Override
	public void onApiCallFinish(FentalioApiMessage message)
	{
		progressView.setVisibility(View.GONE);				
		
		// Codes above 1 are shown in a dialog and keep the activity open so the user can correct
		// the input; code 1, any other code and a null message all close it.
		if((null != message) && (message.getCode() > 1))
		{			
			Utils.showOkOnlyAlertDialog(this, getString(R.string.info_title), message.getMessage());
		}
		else 
		{
			if(message != null && message.getCode() == 1)
			{
				String msg = message.getMessage();
				
				// An empty success text is not shown as a toast; the activity still closes.
				if(msg != null && msg.length() > 0)
				{
					Utils.showShortToast(this, msg);
				}
			}
			
			finish();
		}		
	}
	
	/**
	 * initializes the controllers and the listeners
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		
		progressView = Utils.addBlockingProgressIndicatorBlack(this);
		txtUser = (EditText) findViewById(R.id.txtUser);
		txtPwd = (EditText) findViewById(R.id.txtPwd);
		txtMail = (EditText) findViewById(R.id.txtEmail);
		cbxPrefix = (Spinner) findViewById(R.id.cbxPrefix);
		txtPhone = (EditText) findViewById(R.id.txtPhone);
		cbxNewsletter = (CheckBox) findViewById(R.id.cbxVoucherTicker);
		cbxSmsAlert = (CheckBox) findViewById(R.id.cbxSmsAlert);
		
		// for these labels the e-mail field and the newsletter option are hidden
		int label = FentalioApiController.getLabel();
		
		// Labels 2, 3 and 4 hide the e-mail field; the newsletter box is also unchecked before
		// hiding, so the registration sends false for it.
		if((label == FentalioApiController.LABEL_A1) ||
		   (label == FentalioApiController.LABEL_BOB) ||
		   (label == FentalioApiController.LABEL_MTEL))
		{
			TextView lblMail = (TextView) findViewById(R.id.lblEmail);
			lblMail.setVisibility(View.GONE);
			txtMail.setVisibility(View.GONE);
			cbxNewsletter.setChecked(false);
			cbxNewsletter.setVisibility(View.GONE);
		}
		
		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v)
			{
				UserData.MobilePrefix prefix = UserData.MobilePrefix.getPrefixByIndex(cbxPrefix.getSelectedItemPosition());
				int prefixId = -1;
				
				if(prefix != null)
				{
					prefixId = prefix.getId();
				}
				
				// userController is assigned in onResume, which runs before any click can reach
				// this listener.
				if(userController.startRegister(txtUser.getText().toString(), txtPwd.getText().toString(), 
											    txtMail.getText().toString(), cbxNewsletter.isChecked(), 
											    prefixId, txtPhone.getText().toString(), cbxSmsAlert.isChecked(),
											    RegisterActivity.this))
				{
					// The blocking view appears only when the controller accepted the request;
					// onApiCallFinish and onApiCallException hide it again.
					progressView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * initializes the controls
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// The controller is fetched again on every resume, not only once in onCreate.
		this.userController = UserController.getInstance(getApplicationContext());
		initView();
	}
}
