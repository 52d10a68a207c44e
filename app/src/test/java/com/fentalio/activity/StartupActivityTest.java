/*
 * Tests start-up with Robolectric, from a new process each time, through each branch it can take.
 * The branches are the terms screen on a first run only, API init and auto-login on to the tab
 * host, an auto-login whose answer comes after a manual login, the retry-or-cancel dialogs when
 * network or location is missing, and the location question when no fix comes. Stored preferences
 * decide which branch launch takes. giveFix, or its absence, decides how start-up gets past its
 * wait for a location.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import com.fentalio.api.controller.UserController;
import com.valsaro.moreforme.R;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
	@Before
	public void setUp() throws Exception {
		// Each test starts from a new process, so start-up state from an earlier test cannot
		// decide which branch launch takes.
		newProcess();
	}

	@Test
	public void termsScreenOnTheFirstRunOnly() throws Exception {
		StartupActivity startup = launch();
		// The terms screen is left without accepting, so start-up gets RESULT_CANCELED and must
		// close the app.
		shadowOf(startup).receiveResult(nextStarted(WelcomeActivity.class), Activity.RESULT_CANCELED, null);
		assertTrue("back from the terms without accepting ends the app", startup.isFinishing());

		newProcess();
		startup = launch();
		Intent welcome = nextStarted(WelcomeActivity.class);
		// The welcome screen never runs here, so the accepted flag is written directly before
		// RESULT_OK is delivered, as Continue would save it (see WelcomeActivityTest).
		prefs().edit().putBoolean(".agb_accepted", true).commit();
		shadowOf(startup).receiveResult(welcome, Activity.RESULT_OK, null);
		// Once the terms are settled, start-up still waits for a location, and only a fix lets it
		// go on to the tabs.
		giveFix(LAT, LNG);
		awaitStarted(FentalioTabHost.class);

		newProcess();
		launch();
		// On the third run the flag saved in the second run is still in the preferences, so launch
		// must open no screen before the fix arrives.
		assertNull("accepted once, no terms screen again", shadowOf(app()).getNextStartedActivity());
		giveFix(LAT, LNG);
		awaitStarted(FentalioTabHost.class);
	}

	/** API init, auto-login, the five tabs; Featured lists the deals around the fix, each with its distance. */
	@Test
	public void startsThroughInitAndAutoLoginToTheTabsAndTheDealsAroundTheFix() throws Exception {
		// launchToTabs gets the new user's id and password hash so that start-up has a stored user
		// to log in automatically.
		NewUser user = newUser();
		FentalioTabHost tabs = launchToTabs(user.id, user.passwordHash);
		assertTrue("auto-login with the stored user", UserController.getInstance(tabs).isLoggedIn());
		TabHost host = tabs.getTabHost();
		assertEquals(0, host.getCurrentTab());
		int[] labels = { R.string.tabname_featured, R.string.tabname_home, R.string.tabname_search, R.string.tabname_my_deals, R.string.tabname_myvooch };
		Class<?>[] screens = { FeaturedTabActivity.class, HomeTabActivity.class, SearchTabActivity.class, MyDealsTabActivity.class,
				MyFentalioTabActivity.class };
		// Counting down from 4 means each setCurrentTab call moves away from the current tab,
		// which starts at 0. It also leaves Featured selected at the end.
		for (int i = 4; i >= 0; i--) {
			host.setCurrentTab(i);
			TabHost.TabSpec spec = shadowOf(host).getCurrentTabSpec();
			// Each tab's content must be an intent for the matching screen class, checked by class
			// name.
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
			View indicator = shadowOf(spec).getIndicatorAsView();
			assertEquals(app().getString(labels[i]), text(indicator, R.id.txtTabView));
			assertNotNull(((ImageView) indicator.findViewById(R.id.tabIcon)).getDrawable());
		}

		FeaturedTabActivity featured = openTab(tabs, R.string.tabname_featured, FeaturedTabActivity.class);
		ListView list = featured.getListView();
		// The wait is for more than one row because position 0 is there before any deal arrives.
		waitFor("featured deals", () -> list.getAdapter().getCount() > 1);
		String[] expected = { "407 m | All jeans -30%", "533 m | Melange for free", "533 m | 2 for 1 at lunch", "853 m | Any film, any day" };
		// Position 0 is not a deal, so the four deals sit at positions 1 to 4 and the count is 5.
		assertEquals(1 + expected.length, featured.getListAdapter().getCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], text(list.getAdapter().getView(i + 1, null, list), R.id.txtInfo));
	}

	/** The user is logged in (here: at once) while the auto-login waits its turn: its answer is empty, and start-up goes on. */
	@Test
	public void anEmptyAutoLoginAnswerStillLeadsToTheTabs() throws Exception {
		NewUser user = newUser();
		// With these keys start-up skips the terms screen and finds a stored user for the
		// auto-login.
		prefs().edit().putBoolean(".agb_accepted", true).putBoolean(".gender_age_stored", true).putLong("com.fentalio.user_id", user.id)
				.putString("com.fentalio.pwd_enc", user.passwordHash).commit();
		launch();
		waitFor("API init", () -> UserController.getInstance(app()) != null); // the wait for a fix runs
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.execute(() -> {
			try {
				hold.await(); // the background tasks run one after another: the auto-login waits behind this
			} catch (InterruptedException e) {
			}
		});
		// The finally block frees the blocked background task even when an assertion fails.
		// Otherwise every task queued behind it, the auto-login included, would never run.
		try {
			giveFix(LAT, LNG);
			// This waits until the auto-login has been queued, so the manual login below finishes
			// first while the auto-login is still held.
			waitFor("auto-login", () -> users().isLoggingIn());
			assertEquals(1, login(user.name, PASSWORD));
		} finally {
			hold.countDown();
		}
		// The auto-login then runs with the user already logged in, and start-up must still reach
		// the tabs.
		awaitStarted(FentalioTabHost.class);
	}

	@Test
	public void noNetworkOrNoLocationProviderAsksToRetryOrCancel() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Both mobile and Wi-Fi are reported as disconnected, so start-up finds no network.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		StartupActivity startup = launch();
		assertEquals(app().getString(R.string.error_internet), message(dialog()));
		// The negative button cancels and ends start-up.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(startup.isFinishing());

		// The second launch still finds no network and shows the same dialog. Wi-Fi is connected
		// and GPS switched off before Retry is pressed, so the retry passes the network check and
		// stops at the location check.
		startup = launch();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.error_locationing_not_enabled_at_startup), message(dialog()));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// With GPS back on, the retry goes through. No terms have been accepted, so the welcome
		// screen opens and start-up stays alive behind it.
		nextStarted(WelcomeActivity.class);
		assertFalse(startup.isFinishing());
	}

	/** No fix within the wait (10 s on the emulator build): the location question, then on to the tabs; gender and age reach the server once. */
	@Test
	public void withoutAFixAsksForALocationAndStoresGenderAndAgeAtLogin() throws Exception {
		NewUser user = newUser();
		// gender_age_stored is absent here, so the stored gender and age range are still to be
		// sent when the auto-login succeeds.
		prefs().edit().putBoolean(".agb_accepted", true).putLong("com.fentalio.user_id", user.id)
				.putString("com.fentalio.pwd_enc", user.passwordHash).putString(".gender", "f").putInt(".age_range", 31).commit();
		String product = Build.PRODUCT;
		// Setting this Build field makes start-up use the emulator build's wait, so the test does
		// not depend on the build that runs it.
		ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "google_sdk");
		try {
			StartupActivity startup = launch();
			waitFor("location question", () -> dialog() != null && dialog().isShowing());
			assertEquals(app().getString(R.string.info_location), message(dialog()));
			// The neutral button leads to the location search screen instead of waiting longer.
			press(dialog(), AlertDialog.BUTTON_NEUTRAL);
			Intent where = nextStarted(SearchLocationActivity.class);
			SearchLocationActivity choice = Robolectric.buildActivity(SearchLocationActivity.class, where).setup().get();
			assertFalse("nearby needs a real fix", ((LinearLayout) choice.findViewById(R.id.listNearby)).getChildAt(0).isEnabled());
			// Cancelling the location choice still leads start-up on to the tabs.
			shadowOf(startup).receiveResult(where, Activity.RESULT_CANCELED, null);
			awaitStarted(FentalioTabHost.class);
		} finally {
			// The real value is put back even if the test fails, because the field is static and
			// would leak into later tests.
			ReflectionHelpers.setStaticField(Build.class, "PRODUCT", product);
		}
		assertTrue(prefs().getBoolean(".gender_age_stored", false));
		// The server's own copy of the user is read back to show that the "f" and 31 from the
		// preferences arrived there.
		JSONObject data = api("users/mobile_edit?userId=" + user.id + "&password=" + user.passwordHash).getJSONObject("userdata");
		assertEquals("f", data.getString("sex"));
		assertEquals(31, data.getInt("agerange"));
	}
}
