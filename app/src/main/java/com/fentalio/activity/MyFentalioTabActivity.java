/*
 * Builds the account tab: sections for account actions, remembered vouchers, groups and interests,
 * social connections and the agb page, plus an optional portrait-only ad banner. onCreate wires
 * each row either to open another activity or to start an action. onResume fetches the user
 * controller and calls initView, which picks the visible sections from the login state and sets
 * the Facebook row text. Account deletion, logout, and the Facebook and Twitter connect and
 * disconnect flows all end by calling initView again, so the screen follows the new state.
 * userController is only set in onResume, so every listener that uses it depends on the activity
 * having been resumed.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltetor.client.android.CaltetorStatusListener;
import com.caltetor.client.android.view.CaltetorView;
import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.social.ResultListener;
import com.fentalio.social.facebook.Facebook;
import com.fentalio.social.twitter.Twitter;
import com.fentalio.util.Utils;

public class MyFentalioTabActivity extends Activity {
	
	private static final String LOG_TAG = MyFentalioTabActivity.class.getName();
	
	private LinearLayout loggedOutLayout = null;
	private LinearLayout voucherLayout = null;
	private LinearLayout groupsInterestsLayout = null;
	private LinearLayout loggedInLayout = null;
	private LinearLayout socialLayout = null;
	private RelativeLayout btnFacebook = null;
	private RelativeLayout btnTwitter = null;
	private LinearLayout agbLayout = null;
	/**
	 * Blocking overlay from Utils; it is shown while an account delete runs and hidden in both of
	 * that call's callbacks.
	 */
	private View progressView = null;
	/**
	 * Container for the ad view; assigned only when the label is 1, and its visibility then
	 * follows the ad listener's callbacks.
	 */
	private FrameLayout adLayout = null;
	
	/**
	 * Set in onResume; initView and the delete, logout and remembered-list listeners all read it.
	 */
	private UserController userController = null;

	//-----------------------------------------------------------------------------------------
	// private methods
	//-----------------------------------------------------------------------------------------
	private void initView() 
		{
		//-----------------------------------------------------------------------------------------
		// set visibility of layouts
		//-----------------------------------------------------------------------------------------
		if (userController.isLoggedIn()) 
			{
			// Logged in: the logged-out section is hidden and the account section is shown, but
			// its logout, change-password and delete rows are hidden.
			loggedOutLayout.setVisibility(View.GONE);
			voucherLayout.setVisibility(View.VISIBLE);
			// The groups and interests section is hidden in both login states.
			groupsInterestsLayout.setVisibility(View.GONE);
			loggedInLayout.setVisibility(View.VISIBLE);

			((RelativeLayout)loggedInLayout.findViewById(R.id.btnLogout)).setVisibility(View.GONE);
			((RelativeLayout)loggedInLayout.findViewById(R.id.btnChangePwd)).setVisibility(View.GONE);
			((RelativeLayout)loggedInLayout.findViewById(R.id.btnDelete)).setVisibility(View.GONE);
			// This second call overrides the VISIBLE set above, so the voucher section also ends
			// hidden when logged in.
			voucherLayout.setVisibility(View.GONE);
			}
		else 
			{
			// Logged out: only the logged-out section is shown, and its login, register and
			// forgot-password rows are hidden.
			loggedOutLayout.setVisibility(View.VISIBLE);
			voucherLayout.setVisibility(View.GONE);
			groupsInterestsLayout.setVisibility(View.GONE);
			loggedInLayout.setVisibility(View.GONE);

			((RelativeLayout)loggedOutLayout.findViewById(R.id.btnLogin)).setVisibility(View.GONE);
			((RelativeLayout)loggedOutLayout.findViewById(R.id.btnRegister)).setVisibility(View.GONE);
			((RelativeLayout)loggedOutLayout.findViewById(R.id.btnForgotPwd)).setVisibility(View.GONE);
			}

		//-----------------------------------------------------------------------------------------
		// Check if facebook is connected and set the button text
		//-----------------------------------------------------------------------------------------
		Facebook fb = Facebook.createOrGetInstance(this, getString(R.string.facebook_app_id), getString(R.string.facebook_callback_url));
		// The Facebook instance is created or reused with the app id and callback url from
		// resources; the row text offers the opposite of the current connection state.
		if (fb.isConnected()) {
			((TextView)btnFacebook.findViewById(R.id.txtText)).setText(R.string.facebook_disconnect);
		}
		else {
			((TextView)btnFacebook.findViewById(R.id.txtText)).setText(R.string.facebook_connect);
		}

		//-----------------------------------------------------------------------------------------
		// twitter is hidden
		//-----------------------------------------------------------------------------------------
		btnTwitter.setVisibility(View.GONE);
		}


	//-----------------------------------------------------------------------------------------
	// overrides
	//-----------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
    	//-----------------------------------------------------------------------------------------
		// call the super
    	//-----------------------------------------------------------------------------------------
		super.onCreate(savedInstanceState);
    	//-----------------------------------------------------------------------------------------
		// create the content view
    	//-----------------------------------------------------------------------------------------
		setContentView(R.layout.my_fentalio);

		//-----------------------------------------------------------------------------------------
		// Load ads
		//-----------------------------------------------------------------------------------------
		if (FentalioApiController.getLabel() == FentalioApiController.LABEL_FENTALIO) {
			// Ad setup happens only when the API controller's label is 1.
			adLayout = (FrameLayout)findViewById(R.id.AdLayout);
	
	        // Display width and height reflect the current rotation, so the result depends on how
	        // the device is held when onCreate runs.
	        Display display = getWindowManager().getDefaultDisplay();
			int orientation = Configuration.ORIENTATION_UNDEFINED;
			
			// Equal sides give 3, a width smaller than the height gives 1, and anything else
			// gives 2; for example, 480x800 yields 1 and 800x480 yields 2.
			if (display.getWidth() == display.getHeight()) {
				// square
				orientation = Configuration.ORIENTATION_SQUARE;
			} else if (display.getWidth() < display.getHeight()) {
				// portrait
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				// landscape
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}

			// Only the portrait case (1) creates an ad view; in any other orientation adLayout
			// gets no child and keeps its layout visibility.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				// ads only in portrait
				CaltetorView caltetorView = new CaltetorView(MyFentalioTabActivity.this, "YOUR_CALTETOR_APP_ID", false);
				// The container is shown when a question or a new ad is available and hidden on no
				// fill; onQuestionAvailable also requests a fresh ad.
				caltetorView.setListener(new CaltetorStatusListener() { 
					@Override
					public void onQuestionAvailable() {
						adLayout.setVisibility(View.VISIBLE);
						caltetorView.requestFreshAd();
					} 
					@Override
					public void onNewAdReceived() {
						adLayout.setVisibility(View.VISIBLE);
					}
					@Override
					public void onNoFill(int errorCode, String errorMessage) {
						adLayout.setVisibility(View.GONE);
					}
				});
		        
				// The view is attached to the container before the first ad request, so the
				// listener's visibility changes apply to a container that already holds the ad.
				adLayout.addView(caltetorView);
				caltetorView.requestFreshAd();
			}
		}
		
    	//-----------------------------------------------------------------------------------------
		// main progress indication
    	//-----------------------------------------------------------------------------------------
        progressView = Utils.addBlockingProgressIndicatorBlack(this);
		
    	//-----------------------------------------------------------------------------------------
		// locate all layout
    	//-----------------------------------------------------------------------------------------
        loggedOutLayout = (LinearLayout)findViewById(R.id.LoggedOutLayout);
        ((RelativeLayout)loggedOutLayout.findViewById(R.id.btnLogin)).setOnClickListener(new OnClickListener() {	
	        	// Login, register and forgot-password rows each just open their screen through a
	        	// static helper.
	        	@Override
				public void onClick(View v) 
					{
		            // start activity
		            LoginActivity.showLogin(MyFentalioTabActivity.this);
					}
				});

        ((RelativeLayout)loggedOutLayout.findViewById(R.id.btnRegister)).setOnClickListener(new OnClickListener() {	
	        	@Override
				public void onClick(View v) {
					RegisterActivity.showRegister(MyFentalioTabActivity.this);
				}
			});

        
        ((RelativeLayout)loggedOutLayout.findViewById(R.id.btnForgotPwd)).setOnClickListener(new OnClickListener() {	
	        	@Override
				public void onClick(View v) {
					RequestPasswordActivity.showRequestPassword(MyFentalioTabActivity.this);
				}
			});
        
    	//-----------------------------------------------------------------------------------------
		// view layout
    	//-----------------------------------------------------------------------------------------
        voucherLayout = (LinearLayout)findViewById(R.id.VoucherLayout);
        ((RelativeLayout)voucherLayout.findViewById(R.id.btnRemembered)).setOnClickListener(new OnClickListener() {	
	        	// Opens the shared list screen in remembered-objects mode, passing the user
	        	// controller it reads from; that controller is set once onResume has run.
	        	@Override
				public void onClick(View v) {
	        		// start remembered fentalio list
					VoucherListActivity.showList(MyFentalioTabActivity.this, getString(R.string.remembered_vouchers), VoucherListActivity.ListType.RememberedObjects, userController);
				}
			});
        
    	//-----------------------------------------------------------------------------------------
		// groups and interests layout
    	//-----------------------------------------------------------------------------------------
        groupsInterestsLayout = (LinearLayout)findViewById(R.id.GroupsInterestsrLayout);
        ((RelativeLayout)groupsInterestsLayout.findViewById(R.id.btnGroups)).setOnClickListener(new OnClickListener() {	
	        	@Override
				public void onClick(View v) {
					GroupActivity.showGroups(MyFentalioTabActivity.this);
				}
			});
        
        ((RelativeLayout)groupsInterestsLayout.findViewById(R.id.btnInterests)).setOnClickListener(new OnClickListener() {	
	        	@Override
				public void onClick(View v) {
					InterestActivity.showInterests(MyFentalioTabActivity.this);
				}
			});
		//-----------------------------------------------------------------------------------------
		// user layout
		//-----------------------------------------------------------------------------------------
        loggedInLayout = (LinearLayout)findViewById(R.id.LoggedInLayout);
        ((RelativeLayout)loggedInLayout.findViewById(R.id.btnPersonal)).setOnClickListener(new OnClickListener() {	
	        	@Override
				public void onClick(View v) 
					{
					// start personal data
					PersonalDataActivity.showPersonalData(MyFentalioTabActivity.this);
					}
				});
        
        ((RelativeLayout)loggedInLayout.findViewById(R.id.btnChangePwd)).setOnClickListener(new OnClickListener() {	
	        	@Override
				public void onClick(View v) 
					{
					ChangePasswordActivity.showChangePassword(MyFentalioTabActivity.this);
					}
				});
        
        ((RelativeLayout)loggedInLayout.findViewById(R.id.btnDelete)).setOnClickListener(new OnClickListener() {	
	        	// Deletion asks for confirmation first. On Yes, the confirm listener builds an API
	        	// listener, starts the delete and shows the overlay only if startDelete reports
	        	// that it began.
	        	@Override
				public void onClick(View v) 
					{
		        	Utils.showYesNoAlertDialog(MyFentalioTabActivity.this, 
	        		getString(R.string.question_delete_account_title), 
	        		getString(R.string.question_delete_account),
	        		new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int id) {
	                		// kept to repeat the delete on "Retry"
	                		final DialogInterface.OnClickListener deleteListener = this;
	                		// create api listener
	                		FentalioApiController.ApiCallFinishListener apiListener = new FentalioApiController.ApiCallFinishListener() {
								@Override
								public void onApiCallException(FentalioException ex) {
									// The overlay is hidden before the error dialog so it does not
									// cover it.
									progressView.setVisibility(View.GONE);	
									Utils.showRetryCancelAlertDialog(MyFentalioTabActivity.this, ex,
							            new DialogInterface.OnClickListener() {
							                // Retry runs the confirm listener again, which builds
							                // a fresh API listener and starts a new delete, and
							                // then closes the error dialog.
							                public void onClick(DialogInterface dialog, int id) {
							            		// "Retry" button
							                	deleteListener.onClick(dialog, id);
							                	dialog.dismiss();
							                }
							            },
							            new DialogInterface.OnClickListener() {
							                public void onClick(DialogInterface dialog, int id) {
							                	// "Cancel" button
							        			dialog.cancel();
							                }
							            });						
								}
								
								@Override
								public void onApiCallFinish(FentalioApiMessage message) {
									progressView.setVisibility(View.GONE);	
									// A code above 1 is shown in an info dialog, just as in the
									// deals tab.
									if (message != null && message.getCode() > 1) {
										Utils.showOkOnlyAlertDialog(MyFentalioTabActivity.this, getString(R.string.info_title), message.getMessage());
									}
									//-----------------------------------------------------------------------------------------
									// set message.
									//-----------------------------------------------------------------------------------------			
									String msgStr = message != null ? message.getMessage() : null;
									// Any non-empty message is also shown as a short toast,
									// whatever its code.
									if ((msgStr != null) && (msgStr.length()>0)) {
										Utils.showShortToast(MyFentalioTabActivity.this, msgStr);
									}
									// Re-reads the login state so the sections match the result of
									// the delete.
									initView();
								}
							};
							                	
	                		// start delete
	                		if (userController.startDelete(apiListener)) {
	                			// When startDelete returns false the overlay stays hidden.
	                			progressView.setVisibility(View.VISIBLE);	
	                		}	        		
	                	}
	        		});
					}
				});

        ((RelativeLayout)loggedInLayout.findViewById(R.id.btnLogout)).setOnClickListener(new OnClickListener() {	
	        	@Override
				public void onClick(View v) 
					{
		        	Utils.showYesNoAlertDialog(MyFentalioTabActivity.this, 
	        		getString(R.string.question_logout_title), 
	        		getString(R.string.question_logout),
	        		new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int id) {
	                		// start logout
	                		if (userController.logout()) {
								// The screen is refreshed only when logout returns true; otherwise
								// the sections keep their current state.
								initView();
	                		}
	                	}
	        		});
					}
				});

    	//-----------------------------------------------------------------------------------------
		// facebook and twitter layout
    	//-----------------------------------------------------------------------------------------
        socialLayout = (LinearLayout)findViewById(R.id.SocialLayout);
        // Both social rows are looked up inside the social section; initView later sets the
        // Facebook text and always hides the Twitter row.
        btnFacebook  = (RelativeLayout)socialLayout.findViewById(R.id.btnFacebook);
        btnTwitter   = (RelativeLayout)socialLayout.findViewById(R.id.btnTwitter);

        // Toggles the connection. If connected, it logs out, lets initView restore the connect
        // text and shows a toast. Otherwise it shows a logging-in text and starts authentication,
        // refreshing on success and on error, so the row shows the outcome.
        btnFacebook.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v)
				{
				Facebook fb = Facebook.createOrGetInstance(MyFentalioTabActivity.this, getString(R.string.facebook_app_id), getString(R.string.facebook_callback_url));
				if (fb.isConnected())
					{
					fb.logout();
					initView();
					Utils.showShortToast(MyFentalioTabActivity.this, getString(R.string.facebook_logout_toast));
					}
				else {
					((TextView)btnFacebook.findViewById(R.id.txtText)).setText(R.string.facebook_logging_in);
					//-----------------------------------------------------------------------------------------
					// Authenticate
					//-----------------------------------------------------------------------------------------
					fb.loginAndAuthenticate(new ResultListener() {
						@Override
						public void onSuccess() {
							Log.d("MyFentalioTabActivity", "Facebook auth success");
							initView();
						}
						
						@Override
						public void onError(String msg) {
							Log.d("MyFentalioTabActivity", "Facebook auth error: "+msg);
							initView();
						}
					});
					}
				}
			});

        // Same toggle as the Facebook row, using the key, secret and callback url from resources;
        // errors are ignored and only success refreshes the view.
        btnTwitter.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) 
				{
				Twitter twitter = Twitter.createOrGetInstance(MyFentalioTabActivity.this, 
						getString(R.string.twitter_key), 
						getString(R.string.twitter_secret),
						getString(R.string.twitter_callback_url));

				if (twitter.isConnected()) {
					twitter.logout();
					initView();
				}
				else {
					//-----------------------------------------------------------------------------------------
					// Authenticate
					//-----------------------------------------------------------------------------------------
					twitter.loginAndAuthenticate(new ResultListener() {
						@Override
						public void onSuccess() {
							initView();
						}
						
						@Override
						public void onError(String msg) {
						}
					});
				}
				}
			});

		//-----------------------------------------------------------------------------------------
		// agb layout
		//-----------------------------------------------------------------------------------------
        agbLayout = (LinearLayout)findViewById(R.id.AgbLayout);
        ((RelativeLayout)agbLayout.findViewById(R.id.btnAgb)).setOnClickListener(new OnClickListener() {	
	        	@Override
				public void onClick(View v) 
					{
					// start agb
					AgbActivity.showAgb(MyFentalioTabActivity.this);
					}
				});
		}

    /**
     * The user controller is fetched here rather than in onCreate, so initView has it on every
     * return to the tab and picks up logins done in other screens.
     */
    @Override
	protected void onResume()
		{
    	//-----------------------------------------------------------------------------------------
		// call the super
    	//-----------------------------------------------------------------------------------------
		super.onResume();
        //-----------------------------------------------------------------------------------------
		// create and initialize API controller
        //-----------------------------------------------------------------------------------------
		userController = UserController.getInstance(getApplicationContext());
        //-----------------------------------------------------------------------------------------
		// init
        //-----------------------------------------------------------------------------------------
		initView();
		}
    }
