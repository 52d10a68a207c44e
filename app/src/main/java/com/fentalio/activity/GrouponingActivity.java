/*
 * Redeems a group deal and, if other users must join first, shows a countdown while retrying the
 * redeem every few seconds. Callers pass the deal, caller activity and optional PIN through static
 * fields, because startGrouponing only launches the activity. onCreate copies them into instance
 * fields and starts the first redeem through UserController. The result code of each reply either
 * ends the screen or starts the shared WaitingTimer. That timer ticks once a second on a Handler,
 * redraws the countdown, and calls tryRedeeming every UPDATE_TIME ticks until it is stopped, times
 * out or waiting ends.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.api.Groupon;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.util.Utils;

public class GrouponingActivity extends Activity implements FentalioApiController.ApiCallFinishListener {

	private static final String LOG_TAG = GrouponingActivity.class.getName();

	/**
	 * Static handoff slots written by startGrouponing and read in onCreate; the caller is
	 * released when the screen finishes.
	 */
	private static Activity currentCaller = null;
	private static Groupon currentGroupon = null;
	private static String currentRedeemPin = null;

	/**
	 * The static started flag allows only one tick chain at a time. stop() clears the flag and
	 * removes the chain's pending tick, so no tick of a stopped chain runs after a new start.
	 */
	private static final class WaitingTimer implements Runnable {
		private static final int UPDATE_TIME = 5;
		private static boolean started = false;
		private static Handler handler = null;

		private GrouponingActivity grouponing = null;
		private int remainingWaitTime = 0;
		private int remainingUpdateTime = UPDATE_TIME;

		private static final long DELAY_TIME = 1000;

		private WaitingTimer(GrouponingActivity grouponing) {
			this.grouponing = grouponing;

			// The starting count is 60 times the groupon's remaining wait time; run() later lowers
			// it to the groupon's current value whenever that is smaller.
			remainingWaitTime = 60 * grouponing.groupon.getRemainingWaitTime();
		}

		public static boolean start(GrouponingActivity grouponing) {
			Log.d(LOG_TAG, "try starting...");

			// A second start while a chain runs is refused, so repeated waiting replies do not
			// post extra tick chains.
			if(started)
				return false;

			Log.d(LOG_TAG, "started");
			started = true;
			handler = new Handler();
			handler.post(new WaitingTimer(grouponing));

			return true;
		}

		private static boolean stop() {
			Log.d(LOG_TAG, "try stopping...");

			if(!started)
				return false;

			Log.d(LOG_TAG, "stopped");
			started = false;
			handler.removeCallbacksAndMessages(null);
			return true;
		}

		@Override
		public void run() {
			Log.d(LOG_TAG, "updating timer...");

			int remainingSecs = grouponing.groupon.getRemainingWaitTime();

			if(remainingSecs < remainingWaitTime) {
				this.remainingWaitTime = remainingSecs;
			}
			Log.d(LOG_TAG, "remaining secs: " + remainingWaitTime);
			Log.d(LOG_TAG, "remaining update secs: " + remainingUpdateTime);

			// Splits the counter for display, for example 125 gives 2 minutes and 125 - 120 = 5
			// seconds, shown as 02:05.
			int minutes = remainingWaitTime / 60;
			int seconds = remainingWaitTime - minutes * 60;
			grouponing.txtTimer.setText(String.format("%02d:%02d", minutes, seconds));

			--remainingWaitTime;
			--remainingUpdateTime;

			// Keeps ticking only while started, time is left and waiting; every UPDATE_TIME ticks
			// (5) it asks the server again and resets the countdown.
			if(started && remainingWaitTime >= 0 && grouponing.isWaitingForOtherUsers) {
				if(remainingUpdateTime <= 0) {
					grouponing.tryRedeeming();
					remainingUpdateTime = UPDATE_TIME;
				}

				Log.d(LOG_TAG, "next update in " + DELAY_TIME + " msecs");
				handler.postDelayed(this, DELAY_TIME);
			}
			else if(started && remainingWaitTime < 0 && grouponing.isWaitingForOtherUsers) {
				Log.d(LOG_TAG, "waiting timed out");
				grouponing.finish();
			}
			else {
				// Reached once waiting has ended; no further tick is posted.
				stop();
			}
		}
	}

	private Activity caller = null;

	private Groupon groupon = null;
	private String redeemPin = null;
	private boolean isWaitingForOtherUsers = false;

	private UserController userController = null;

	private ProgressBar progressView = null;

	private TextView txtMessage = null;
	private TextView txtTimer = null;
	private TextView txtRequiredUsers = null;
	private TextView txtCurrentUsers = null;

	private void initView(String message) {
		txtMessage.setText(message);
		txtRequiredUsers.setText(groupon.getRequiredUserCount() + "");
		txtCurrentUsers.setText(groupon.getCurrentUserCount() + "");
	}

	public static void startGrouponing(Activity caller, Groupon groupon) {
		startGrouponing(caller, groupon, null);
	}

	/**
	 * Stores the arguments statically before launching, since the new activity instance reads them
	 * only in onCreate.
	 */
	public static void startGrouponing(Activity caller, Groupon groupon, String redeemPin) {
		currentCaller = caller;
		currentGroupon = groupon;
		currentRedeemPin = redeemPin;

		caller.startActivity(new Intent(caller, GrouponingActivity.class));
	}

	private void tryRedeeming() {
		// The device's current location is sent with each redeem request. If the controller
		// refuses to start the call, the activity closes.
		if(userController.startRedeem(groupon, redeemPin,
				LocationProviderServiceSingleton.getInstance().getRealLocation(), this))
			progressView.setVisibility(View.VISIBLE);
		else
			finish();
	}

	@Override
	public void onApiCallException(FentalioException e) {
		progressView.setVisibility(View.GONE);
		Utils.showRetryCancelAlertDialog(this, e,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tryRedeeming();
						dialog.dismiss();
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling the retry dialog ends the whole redeem screen, not just the
						// dialog.
						dialog.cancel();
						finish();
					}
				});
	}

	@Override
	public void onApiCallFinish(FentalioApiMessage apiMessage) {
		// Codes above 2 end the process with the server message. Code 2 means keep waiting and
		// shows the current user counts. Anything else, including null, is treated as redeemed and
		// opens the deal's image for the caller.
		if(apiMessage != null && apiMessage.getCode() > 2) {
			isWaitingForOtherUsers = false;

			WaitingTimer.stop();

			// Toasts use the caller's context, since this activity is finishing.
			Utils.showShortToast(caller, apiMessage.getMessage());
			finish();
		}
		else if(apiMessage != null && apiMessage.getCode() == 2) {
			isWaitingForOtherUsers = true;

			WaitingTimer.start(this);

			initView(apiMessage.getMessage());
		}
		else {
			isWaitingForOtherUsers = false;

			WaitingTimer.stop();

			Utils.showShortToast(caller, getString(R.string.info_redeemed));
			ImageActivity.showImage(caller, groupon);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.grouponing);

		// Copies the static handoff into instance fields; a second launch overwrites the statics,
		// not these copies.
		caller = currentCaller;
		groupon = currentGroupon;
		redeemPin = currentRedeemPin;

		// A new process restoring this screen has no handoff, so there is no deal to redeem.
		if(groupon == null) {
			finish();
			return;
		}

		// Reuses an existing controller and creates one only when none exists yet.
		userController = UserController.getInstance(getApplicationContext());
		if(userController == null)
			userController = UserController.createInstance(getApplicationContext());

		progressView = (ProgressBar) findViewById(R.id.progressView);
		txtMessage = (TextView) findViewById(R.id.txtMessage);
		txtTimer = (TextView) findViewById(R.id.txtTimer);
		txtRequiredUsers = (TextView) findViewById(R.id.txtRequiredUsers);
		txtCurrentUsers = (TextView) findViewById(R.id.txtCurrentUsers);

		// A fresh start shows the full maximum wait in minutes; a restored instance shows the
		// groupon's remaining time split into minutes and seconds.
		if(savedInstanceState == null) {
			txtTimer.setText(String.format("%02d:00", groupon.getMaxWaitTime()));
		}
		else {
			int remainingSecs = groupon.getRemainingWaitTime();
			int minutes = remainingSecs / 60;
			int seconds = remainingSecs - minutes * 60;
			txtTimer.setText(String.format("%02d:%02d", minutes, seconds));
		}

		// Clears a chain left by an earlier instance, so the next waiting reply can start a timer
		// bound to this activity.
		WaitingTimer.stop();

		tryRedeeming();
	}

	@Override
	protected void onDestroy() {
		// Stops the shared timer so no tick chain outlives this activity, and lets the caller go
		// once this screen is done for good.
		WaitingTimer.stop();
		if(isFinishing())
			currentCaller = null;

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		userController = UserController.getInstance(getApplicationContext());

		super.onResume();
	}
}
