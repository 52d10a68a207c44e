/*
 * Lets the user recommend a voucher, either by email through the system chooser or by SMS sent
 * through the server. showShare picks the channel and stores the object and channel in static
 * fields, then starts this activity, which copies them in onCreate; this activity therefore needs
 * showShare to start it. For email, the message is built and handed to the chooser, and the screen
 * closes at once. For SMS, the text is shown and the recipient can be picked from contacts.
 * Sending goes through UserController.startRecommendBySms, and RecommendListener closes the screen
 * on success.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.Voucher;
import com.fentalio.api.controller.DefaultApiCallFinishListener;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.util.ContactAccessor;
import com.fentalio.util.ShareUtils;
import com.fentalio.util.Utils;

public class ShareActivity extends Activity 
{
	private enum RecommendationType
	{
		Email, SMS
	}
	
	private final static int PICK_CONTACT = 1;
	
	/**
	 * These are hand-off fields: showShare writes them just before starting the activity, and
	 * onCreate copies them into the instance fields below. A second showShare call before that
	 * onCreate would overwrite them.
	 */
	private static RecommendationType recommendationType = null;
	private static FentalioObject currentObject = null;
	
	private FentalioObject object = null;
	private RecommendationType type = null;
	private UserController userController = null;
	
	private View progressView = null;
	private EditText txtRecipient = null;
	private TextView txtText = null;
	private Button btnSend = null;
	
	public ShareActivity()
	{
		progressView = null;
		txtRecipient = null;
		txtText = null;
		btnSend = null;
	}
	
	private void sendEmail(String subject, String text)
	{
		ShareUtils.shareViaEmailApplication(subject, text, this);
	}
	
	/**
	 * Runs the base listener's default handling first. A code of 1 then counts as success: a
	 * non-empty server message is shown as a toast and the share screen finishes. Any other code
	 * leaves the screen open.
	 */
	private final class RecommendListener extends DefaultApiCallFinishListener
	{
		private Activity receiver = null;
		
		public RecommendListener(Activity context, View progressView)
		{
			super(context, progressView);
			receiver = context;
		}
		
		@Override
		public void onApiCallFinish(FentalioApiMessage message) 
		{
			super.onApiCallFinish(message);
			if(message.getCode() == 1)
			{
				String msg = message.getMessage();
				if(msg != null && msg.length() > 0)
				{
					Utils.showShortToast(receiver, message.getMessage());
				}
				receiver.finish();
			}
		}
	}
	
	public static void showShare(Activity caller, final FentalioObject object)
	{
		int deploymentTarget = FentalioApiController.getLabel();
		// Labels 2, 3 and 4 skip the channel dialog and always use SMS. Every other label lets the
		// user choose between email and SMS.
		if(deploymentTarget == FentalioApiController.LABEL_A1 || deploymentTarget == FentalioApiController.LABEL_BOB || deploymentTarget == FentalioApiController.LABEL_MTEL)
		{
			recommendationType = RecommendationType.SMS;
			currentObject = object;
			caller.startActivity(new Intent(caller, ShareActivity.class));
		}
		else
		{
			final Activity currentActivity = caller;
			
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(currentActivity);
			builderSingle.setTitle(caller.getString(R.string.recommend_via));
			
			CharSequence[] items = new CharSequence[2];
			items[0] = caller.getString(R.string.email);
			items[1] = caller.getString(R.string.sms);
	
			builderSingle.setItems(items, 
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// The index follows the order of the items array, so 0 means Email and 1 means
					// SMS. Any other index clears the channel, and no activity is started.
					switch(which)
					{
						case 0:
						{
							recommendationType = RecommendationType.Email;
							break;
						}
						case 1:
						{
							recommendationType = RecommendationType.SMS;
							break;
						}
						default:
						{
							recommendationType = null;
							break;
						}
					}
					
					if(recommendationType != null)
					{
						currentObject = object;
						currentActivity.startActivity(new Intent(currentActivity, ShareActivity.class));
					}
				}
			});
			builderSingle.show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) 
	    {
			case PICK_CONTACT:
			{
		        // The contact's numbers decide what happens: a single number fills the recipient
		        // field directly, several numbers are offered in a selection dialog, and none
		        // clears the field.
		        if (resultCode == Activity.RESULT_OK) 
				{
		        	ContactAccessor ca = ContactAccessor.getInstance();
		        	String [] numbers = ca.getPhoneNumbersOfContact(getApplicationContext(), data.getData());
		        	
		        	if(numbers != null && numbers.length > 0)
					{
						if(numbers.length == 1)
						{
							txtRecipient.setText(numbers[0]);
						}
						else
						{
							final String[] finalNumbers = numbers;
							AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
							builder.setItems(numbers, new DialogInterface.OnClickListener() 
							{
							    public void onClick(DialogInterface dialog, int which) 
								{
							    	if(which >= 0 && which < finalNumbers.length)
							        {
							    		txtRecipient.setText(finalNumbers[which]);
							        }
							    }
							});
							builder.show();
						}
					}
		        	else
					{
						txtRecipient.setText("");
					}
		            break;
		        }
			}
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.voucher_recommendation);
		super.onCreate(savedInstanceState);
		
		object = currentObject;
		type = recommendationType;
		progressView = Utils.addBlockingProgressIndicatorBlack(this);
		txtRecipient = (EditText)findViewById(R.id.txtRecipient);
		txtText = (TextView)findViewById(R.id.txtText);
		btnSend = (Button)findViewById(R.id.btnSend);
		
		// Releasing a touch on the recipient field opens the contact picker, and returning true
		// consumes the event. If no picker intent is available, false lets the field take normal
		// text input.
		txtRecipient.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					Intent contactPicker = ContactAccessor.getInstance().getPickerIntent();
					if(contactPicker != null)
					{
						startActivityForResult(contactPicker, PICK_CONTACT);
						return true;
					}
				}
				return false;
			}
		});
		
		btnSend.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final Activity activity = ShareActivity.this;
				
				// A user who is not logged in is offered the login screen instead, and nothing is
				// sent. After logging in, the user must press send again.
				if(!userController.isLoggedIn())
				{
					Utils.showCustomAlertDialog(activity, activity.getString(R.string.info_title), 
							activity.getString(R.string.recommend_need_login), activity.getString(R.string.btn_login), 
							new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							LoginActivity.showLogin(activity);
							dialog.dismiss();
						}
					}, activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();
						}
					});
				}
				else
				{
					// The progress view is shown only if the request was started.
					// RecommendListener hides it through the base listener and closes the screen
					// on success.
					if(userController.startRecommendBySms(txtRecipient.getText().toString(), object, new RecommendListener(activity, progressView)))
					{
						progressView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	
		// Only a Voucher can be shared, and any other object closes the screen at once. For email,
		// voucher_link is formatted with the voucher id, and the result is then inserted into
		// sharing_text together with the company and the title. The SMS variant uses only the
		// title and the short link.
		if(object instanceof Voucher)
		{
			Voucher voucher = (Voucher)object;
			
			if(type == RecommendationType.Email)
			{
				String voucherLink = String.format(getString(R.string.voucher_link), voucher.getId());
				String text = String.format(getString(R.string.sharing_text), voucher.getCompany(), voucher.getTitle(), voucherLink);
				sendEmail(getString(R.string.voucher_recommendation), text);
				finish();
			}
			else if(type == RecommendationType.SMS)
			{
				String voucherLink = String.format(getString(R.string.voucher_link_sms), voucher.getId());
				String text = String.format(getString(R.string.sharing_text_sms), voucher.getTitle(), voucherLink);
				txtText.setText(text);
			}
		}
		else
		{
			finish();
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Fetched on resume, which always runs before the user can press send.
		userController = UserController.getInstance(getApplicationContext());
	}
}
