/*
 * Drives app startup as a chain of steps, each of which ends by calling checkState again. The
 * chain runs connectivity and location-provider checks, the welcome screen until the Agb flag is
 * accepted, API init, a wait of about 25 seconds for a first location fix, an optional manual
 * location pick, auto-login, and finally the tab host. The state* flags record which steps have
 * started, so each checkState call picks the next one. Asynchronous steps re-enter checkState from
 * their callbacks, and the welcome and location screens re-enter it through onActivityResult with
 * request code 1.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.fenrenia.trace.ExceptionHandler;
import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.api.User;
import com.fentalio.api.UserData;
import com.fentalio.api.controller.CategoryController;
import com.fentalio.api.controller.ImageController;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.api.controller.VoucherController;
import com.fentalio.position.LocationProvider;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.position.LocationUpdateListener;
import com.fentalio.position.FentalioLocationFailedException;
import com.fentalio.storage.FentalioPreferences;
import com.fentalio.storage.FentalioStorage;
import com.fentalio.util.Utils;

public class StartupActivity extends Activity implements LocationUpdateListener {

	private final static String LOG_TAG = StartupActivity.class.getName();

	/**
	 * Set only once startFentalio reaches the location service; onDestroy stops the service only
	 * when this is non-null.
	 */
	private Intent locationService = null;
	/**
	 * Each flag is set when its step starts, not when it succeeds, so checkState never repeats a
	 * step; for example, a failed API init still counts as done and startup moves on to the
	 * location wait.
	 */
	private boolean stateWelcomeShown = false;
	private boolean stateApiInited = false;
	private boolean stateWaitedForLocation = false;
	private boolean stateLocationSelectionShown = false;
	private boolean stateAutoLoginTried = false;

	/**
	 * Polls the location provider off the UI thread and returns a FentalioLocationFailedException
	 * on timeout, or null on a fix. onPostExecute ignores that result because checkState reads the
	 * current location itself.
	 */
	private final class WaitForFirstFixTask extends AsyncTask<Void, Void, FentalioException> {

		private long startMillis = 0;

		@Override
		protected FentalioException doInBackground(Void... params) {

			LocationProvider locationProvider = LocationProviderServiceSingleton.getInstance();
			startMillis = System.currentTimeMillis();

			Location fix = null;
			// Polls every 500 ms rather than reacting to onUpdateLocation, which is empty.
			while ((fix = locationProvider.getCurrentLocation()) == null) {

				long timeOutS = 25;
				try {
					if ("google_sdk".equals(Build.PRODUCT)) {
						timeOutS = 10;
					}
					// Elapsed time is truncated to whole seconds before the strict comparison, so
					// with the 25 s limit, 25999 ms still waits and the loop stops from 26000 ms
					// on; when Build.PRODUCT equals google_sdk the limit is 10 s.
					if (((System.currentTimeMillis() - startMillis) / 1000) > timeOutS) {
						break;
					} else {
						Log.d(LOG_TAG, "wait 500 ms for fix");
						// wait needs the task's own monitor; an interrupt is swallowed and the
						// loop simply checks the location again.
						synchronized (this) {
							this.wait(500);
						}
					}
				} catch (InterruptedException e1) {
				}
			}

			if (fix == null) {
				String ex = "timeout on getting location";
				Log.e(LOG_TAG, "no fix: " + ex);
				return new FentalioLocationFailedException(ex);
			}

			Log.d(LOG_TAG, "got fix: " + fix.toString());

			return null;
		}

		@Override
		protected void onPostExecute(FentalioException result) {
			// Runs on the UI thread; any exception from unregistering or from the next step is
			// only logged at debug level, not rethrown.
			try {
				LocationProviderServiceSingleton.getInstance().removeLocationUpdateListener(StartupActivity.this);
				checkState();
			} catch (Exception e) {
				Log.d(LOG_TAG, "silent catch in onPostExecute: " + e.getMessage());
			}
		}

		@Override
		protected void onPreExecute() {
			// The activity is registered on the UI thread before polling starts and is removed
			// again in onPostExecute.
			LocationProviderServiceSingleton.getInstance().addLocationUpdateListener(StartupActivity.this);
			super.onPreExecute();
		}

	}

	/**
	 * Picks the next step from the flags, the Agb preference and the current location; the nesting
	 * fixes the order welcome, API init, location wait, location pick, auto-login, tab host. On a
	 * first run with Agb not accepted, WelcomeActivity starts; when it returns with Agb still
	 * false, stateWelcomeShown is already true, so the activity finishes.
	 */
	private void checkState() {

		synchronized (this) {

			boolean isAgbAccepted = FentalioPreferences.getInstance().getAgbAccepted();
			Location currentLocation = LocationProviderServiceSingleton.getInstance().getCurrentLocation();

			if (isAgbAccepted) {
				if (stateApiInited) {
					if (stateWaitedForLocation) {
						// Only one manual pick is offered; if the location is still missing after
						// it returns, startup goes on to auto-login with a null location.
						if (currentLocation == null && !stateLocationSelectionShown) {
							showLocation();
						} else {
							if (stateAutoLoginTried) {
								showFentalio();
							} else {
								startAutoLogin();
							}
						}
					} else {
						// Set before the task starts so that the checkState call from its
						// onPostExecute moves past this branch.
						stateWaitedForLocation = true;
						new WaitForFirstFixTask().execute();
					}
				} else {
					initApi();
				}
			} else {
				if (!stateWelcomeShown) {
					showWelcome();
				} else {
					finish();
				}
			}
		}

	}

	/**
	 * Both callbacks create the four controllers before continuing, so later steps such as
	 * onResume and startAutoLogin can ask for instances whether init succeeded or failed.
	 */
	private void initApi() {

		FentalioApiController.ApiCallFinishListener apiListener = new FentalioApiController.ApiCallFinishListener() {

			@Override
			public void onApiCallFinish(FentalioApiMessage message) {

				UserController.createInstance(getApplicationContext());
				VoucherController.createInstance(getApplicationContext());
				CategoryController.createInstance(getApplicationContext());
				ImageController.createInstance(getApplicationContext());

				checkState();
			}

			@Override
			public void onApiCallException(FentalioException vochException) {

				UserController.createInstance(getApplicationContext());
				VoucherController.createInstance(getApplicationContext());
				CategoryController.createInstance(getApplicationContext());
				ImageController.createInstance(getApplicationContext());

				Log.d(LOG_TAG, "got exception on initing api: " + vochException);

				checkState();
			}
		};

		// Set before startInit so that checkState, whether called after an immediate false return
		// or from a callback, moves on instead of calling initApi again.
		stateApiInited = true;
		if (!FentalioApiController.startInit(getApplicationContext(), apiListener)) {
			checkState();
		}

	}

	private boolean isConnectionAvailable() {

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// a network type may be missing on the device, e.g. no mobile radio
		if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
				|| ((wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED))) {
			return true;
		} else {
			return false;
		}

	}

	private boolean isLocationingAvailable() {

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 comes from the welcome and location screens and resumes the startup
		// chain; any other code, such as 0 from the tab host, finishes this activity.
		if (requestCode == 1) {
			checkState();
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.startup_fentalio);

		// Registered before startFentalio so that failures during startup are reported too.
		ExceptionHandler.register(this, "http://api.example/android-bugtrace/");

		startFentalio();
	}

	private void showLocation() {

		Utils.showOkOnlyAlertDialog(this, getString(R.string.info_title), getString(R.string.info_location),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Set on click, before the search screen starts, so the checkState that
						// follows its return does not show this dialog again.
						stateLocationSelectionShown = true;
						startActivityForResult(new Intent(StartupActivity.this, SearchLocationActivity.class), 1);
					}
				});
	}

	@Override
	protected void onDestroy() {
		stopLocationService();
		super.onDestroy();
	}

	@Override
	public void onUpdateLocation(Location newLocation) {
	}

	@Override
	protected void onResume() {

		// Once API init has started, each resume resets the voucher and category controllers,
		// creating them first when getInstance returns null.
		if (stateApiInited) {
			VoucherController voucherController = VoucherController.getInstance(getApplicationContext());
			if (voucherController == null) {
				voucherController = VoucherController.createInstance(getApplicationContext());
			}
			voucherController.reset();

			CategoryController categoryController = CategoryController.getInstance(getApplicationContext());
			if (categoryController == null) {
				categoryController = CategoryController.createInstance(getApplicationContext());
			}
			categoryController.reset();
		}

		super.onResume();
	}

	private void showFentalio() {
		startActivityForResult(new Intent(StartupActivity.this, FentalioTabHost.class), 0);
	}

	private void showWelcome() {
		stateWelcomeShown = true;
		startActivityForResult(new Intent(StartupActivity.this, WelcomeActivity.class), 1);
	}

	private void startAutoLogin() {

		final UserController userController = UserController.getInstance(getApplicationContext());

		FentalioApiController.ApiCallFinishListener apiCallFinishListener = new FentalioApiController.ApiCallFinishListener() {

			@Override
			public void onApiCallFinish(FentalioApiMessage message) {
				Log.d(LOG_TAG, "Auto login finished: " + (message != null ? message.getCode() + ", " + message.getMessage() : null));
				// Code 1 counts as success. Any other code, or a null message, stores nothing and
				// goes on to checkState, which then opens the tab host because the login already
				// counts as tried.
				if (message == null || message.getCode() != 1) {
					if(message != null && message.getCode() == 999 && !FentalioPreferences.getInstance().getGenderAgeStored()) {
						Log.d(LOG_TAG, "User could not be auto logged in but gender/age is not yet stored on server. Will try again next time.");
					}	
				} else {
					// On success, the user id and password hash go into the preferences before the
					// gender and age update.
					User user = userController.getUser();
					FentalioPreferences storage = FentalioPreferences.getInstance();
					storage.setUserId(user.getUserId());
					storage.setPasswordEncrypted(user.getPasswordHash());
					
					// the user is now logged in; store gender and age on the server if not done yet
					if(userController != null) {
						if(!storage.getGenderAgeStored()) {
							UserData data = new UserData(storage.getGender(), storage.getAgeRange());
							try {
								// edit runs inside this callback, and its result decides whether
								// the stored flag is set and saved; on a code other than 1 or on
								// an exception the flag stays false, so the next auto-login tries
								// again.
								message = userController.edit(data);
								if(message.getCode() == 1) {
									storage.setGenderAgeStored(true);
									storage.save();
								} else {
									Log.w(LOG_TAG, "Could not store gender and age on server: " + message.getCode() + ", " + message.getMessage());
								}
							} catch (FentalioException e) {
								e.printStackTrace();
								Log.e(LOG_TAG, "Error storing user data on server: " + e);
							}
						}
					}
				}
				checkState();
			}

			@Override
			public void onApiCallException(FentalioException exception) {
				// An exception skips checkState and opens the tab host directly.
				showFentalio();
				Log.d(LOG_TAG, "Auto login finished with exception: " + exception);
			}
		};

		// Set first so that the checkState after an immediate failure, or after the callback, goes
		// on to showFentalio instead of retrying.
		stateAutoLoginTried = true;
		// The location passed to startLogin is null when no fix arrived and the manual pick did
		// not provide one.
		if (userController == null
				|| !userController.startLogin(userController.getUser(), LocationProviderServiceSingleton
						.getInstance().getCurrentLocation(), apiCallFinishListener)) {
			checkState();
		}
	}

	private void startLocationService() {
		// createInstance runs before startService and before checkState, both of which read the
		// provider through getInstance.
		LocationProviderServiceSingleton.createInstance((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		locationService = new Intent(this, LocationProviderServiceSingleton.class);
		startService(locationService);
	}

	private void startFentalio() {

		// Connectivity is checked before location providers. Each failure shows a retry/cancel
		// dialog: retry reruns this whole check and cancel finishes the activity.
		boolean isConnectionAvailable = isConnectionAvailable();
		boolean isLocationingAvailable = isLocationingAvailable();

		if (!isConnectionAvailable) {
			Utils.showRetryCancelAlertDialog(StartupActivity.this, getString(R.string.error_title),
					getString(R.string.error_internet), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							startFentalio();
						}
					}, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							finish();
							dialog.cancel();
						}
					});
		} else if (!isLocationingAvailable) {
			Utils.showRetryCancelAlertDialog(StartupActivity.this, getString(R.string.error_title),
					getString(R.string.error_locationing_not_enabled_at_startup), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							startFentalio();
						}
					}, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							finish();
							dialog.cancel();
						}
					});
		} else if (isConnectionAvailable && isLocationingAvailable) {
			// Storage and preferences must exist before checkState, which reads the Agb flag
			// through FentalioPreferences.getInstance.
			FentalioStorage.createInstance(getApplicationContext());
			FentalioPreferences.createStorage(getApplicationContext());
			startLocationService();

			checkState();
		}
	}

	private void stopLocationService() {

		if (locationService != null) {
			stopService(locationService);
		}

	}

}
