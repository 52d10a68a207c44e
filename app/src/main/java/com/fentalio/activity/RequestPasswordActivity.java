/*
 * Lets a user ask for a new password either by e-mail address or by mobile prefix and phone
 * number. onCreate fills the prefix spinner, hides the e-mail field and both "or" labels for three
 * labels, and wires the request button. A click sends the e-mail request when the e-mail field has
 * text and the phone request otherwise. Each request gets a RequestListener, which closes the
 * activity once a code 1 reply arrives.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.api.UserData;
import com.fentalio.api.controller.DefaultApiCallFinishListener;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.util.Utils;

import java.util.ArrayList;

/**
 * activity for the request of a new password
 */
public class RequestPasswordActivity extends Activity
{
	/** the spinner for the mobile phone prefix */
	private Spinner cbxPrefix = null;
	/** input text field for the mobile phone number */
	private EditText txtPhone = null;
	/** input text field for the e-mail address */
	private EditText txtEmail = null;
	/** the button for the request */
	private Button btnRequest = null;
	/** the UI block indicator */
	private View progressView = null;
	
	/**
	 * the request listener. gets the notification of successful
	 * or failed request
	 */
	private final class RequestListener extends DefaultApiCallFinishListener
    {
		/**
		 * Kept so the toast and finish act on the activity that started the request.
		 */
		private Activity receiver = null;
		
    	public RequestListener(Activity activity, View v)
		{
			super(activity, v);
			this.receiver = activity;
		}

		@Override
		public void onApiCallFinish(FentalioApiMessage message)
		{
			// The default handling runs first for every reply; only code 1 adds the toast and
			// closes the screen, so other codes leave the form open for another try.
			super.onApiCallFinish(message);	
			
			if((null != message) && (message.getCode() == 1))
			{
				String msg = message.getMessage();
				
				// A null or empty message skips the toast, but the activity still finishes.
				if(msg != null && msg.length() > 0)
				{
					Utils.showShortToast(this.receiver, msg);
				}
				
				// close the activity
				receiver.finish();				
			}
		}		
    }
	
	/**
	 * starts the RequestPasswordActivity
	 * @param activity the instance of the calling activity
	 */
	public static void showRequestPassword(Activity activity)
	{
		activity.startActivity(new Intent(activity, RequestPasswordActivity.class));
	}
	
	/**
	 * initializes the controls and retrieves all available
	 * mobile phone prefixes
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.request_password);
		super.onCreate(savedInstanceState);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		cbxPrefix = (Spinner) findViewById(R.id.cbxPrefix);
		txtPhone = (EditText) findViewById(R.id.txtPhone);
		btnRequest = (Button) findViewById(R.id.btnRequestPassword);
		
		int label = FentalioApiController.getLabel();
		
		// With the e-mail field hidden it stays empty, so every click for these labels takes the
		// phone path.
		if((label == FentalioApiController.LABEL_A1) ||
		   (label == FentalioApiController.LABEL_BOB) ||
		   (label == FentalioApiController.LABEL_MTEL))
		{
			TextView lblMail = (TextView) findViewById(R.id.lblEmail);
			lblMail.setVisibility(View.GONE);
			txtEmail.setVisibility(View.GONE);
			
			TextView lblOr = (TextView) findViewById(R.id.lblOr);
			lblOr.setVisibility(View.GONE);
			TextView lblOr2 = (TextView) findViewById(R.id.lblOr2);
			lblOr2.setVisibility(View.GONE);
		}
		
		progressView = Utils.addBlockingProgressIndicatorBlack(this);
		ArrayList<UserData.MobilePrefix> prefixes = UserData.MobilePrefix.getAvailablePrefixes();
		String[] items = null;
		
		// With a null list the spinner gets no adapter, so getSelectedItemPosition returns -1 and
		// the prefix lookup decides what is sent.
		if(null != prefixes)
		{
			items = new String[prefixes.size()];
			
			// Spinner positions follow list order, and the click handler turns the selected
			// position back into a prefix through getPrefixByIndex.
			for(int i = 0; i < prefixes.size(); i++)
			{
				items[i] = prefixes.get(i).getPrefix();
			}			
						
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cbxPrefix.setAdapter(adapter);
			cbxPrefix.setSelection(0);
		}
		
		btnRequest.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v)
			{
				Utils.hideSoftKeyboard(RequestPasswordActivity.this, txtEmail);				
				
				UserController userController = UserController.getInstance(getApplicationContext());
				
				// The controller is created on demand when no instance exists yet.
				if(userController == null)
				{
					userController = UserController.createInstance(RequestPasswordActivity.this);
				}					
				
				String mailAddr = txtEmail.getText().toString();
				
				// toString never returns null here, so the empty check decides the path: "" sends
				// the phone request, "a@b" sends the e-mail request.
				if(mailAddr == null || mailAddr.length() <= 0)
				{
					UserData.MobilePrefix prefix = UserData.MobilePrefix.getPrefixByIndex(cbxPrefix.getSelectedItemPosition()); 
					// Sent as -1 when no prefix matches the selected position.
					int prefixId = -1;
					
					if(prefix != null)
					{
						prefixId = prefix.getId();
					}
					
					if(userController.startRequestPassword(prefixId, txtPhone.getText().toString(), 
														   new RequestListener(RequestPasswordActivity.this, progressView)))
					{
						// The UI is blocked only when the controller accepted the request; a false
						// return leaves the form usable.
						progressView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// if the user has given a e-mail address, use it for the request
					if(userController.startRequestPassword(mailAddr,
														   new RequestListener(RequestPasswordActivity.this, progressView)))
					{
						progressView.setVisibility(View.VISIBLE);
					}	
				}
			}
		});
	}
}
