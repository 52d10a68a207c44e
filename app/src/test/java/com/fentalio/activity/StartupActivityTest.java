package com.fentalio.activity;

import static com.fentalio.activity.TabHostTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalio.api.FentalioObject;
import com.fentalio.api.Location;
import com.fentalio.api.controller.VoucherController;
import com.valsaro.moreforme.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHostTestSupport.GivenGeocoder.class)
public class StartupActivityTest {
	@Before
	public void setUp() throws Exception {
		newProcess();
	}

	@Test
	public void termsScreenOnTheFirstRunOnly() throws Exception {
		StartupActivity startup = launch();
		shadowOf(startup).receiveResult(nextStarted(WelcomeActivity.class), Activity.RESULT_CANCELED, null);
		assertTrue("back from the terms without accepting ends the app", startup.isFinishing());

		newProcess();
		startup = launch();
		Intent welcome = nextStarted(WelcomeActivity.class);
		prefs().edit().putBoolean(".agb_accepted", true).commit();
		shadowOf(startup).receiveResult(welcome, Activity.RESULT_OK, null);
		giveFix(LAT, LNG);
		awaitStarted(FentalioTabHost.class);

		newProcess();
		launch();
		assertNull("accepted once, no terms screen again", shadowOf(app()).getNextStartedActivity());
	}

	/** Issue 3: terms accepted, a fix given: API init, auto-login, the tab host, Featured lists the deals around it. */
	@Test
	public void startsThroughInitAndAutoLoginToTheFeaturedDealsAroundTheFix() throws Exception {
		Object[] user = newUser();
		FentalioTabHost tabs = launchToTabs((Long) user[0], (String) user[1]);
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertEquals(user[0], prefs().getLong("com.fentalio.user_id", -1));

		FeaturedTabActivity featured = Robolectric.buildActivity(FeaturedTabActivity.class, new Intent(tabs, FeaturedTabActivity.class)).setup().get();
		ListView list = featured.getListView();
		waitFor("featured deals", () -> list.getAdapter().getCount() > 1);
		List<FentalioObject> deals = VoucherController.getInstance(featured).getFeaturedObjects();
		assertEquals(4, deals.size());
		int withDistance = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FentalioObject deal = (FentalioObject) list.getAdapter().getItem(i);
			if (deal == null)
				continue; // the promotion row
			List<Location> locations = ReflectionHelpers.callInstanceMethod(deal, "getLocations");
			if (locations == null || locations.isEmpty())
				continue; // online shops have no distance
			float[] nearest = { Float.MAX_VALUE }, d = new float[1];
			for (Location l : locations) {
				android.location.Location.distanceBetween(LAT, LNG, l.getLatitude(), l.getLongitude(), d);
				nearest[0] = Math.min(nearest[0], d[0]);
			}
			String info = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtInfo)).getText().toString();
			Matcher m = Pattern.compile("^([\\d.,]+) (m|km) \\| ").matcher(info);
			assertTrue(info, m.find());
			double shown = Double.parseDouble(m.group(1).replace(',', '.')) * (m.group(2).equals("km") ? 1000 : 1);
			assertEquals(info, nearest[0], shown, nearest[0] * 0.01 + 50);
			withDistance++;
		}
		assertTrue(withDistance >= 3);
	}

	@Test
	public void noNetworkOrNoLocationProviderAsksToRetryOrCancel() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		StartupActivity startup = launch();
		assertEquals(app().getString(R.string.error_internet), message(dialog()));
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(startup.isFinishing());

		startup = launch();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(app().getString(R.string.error_locationing_not_enabled_at_startup), message(dialog()));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		nextStarted(WelcomeActivity.class);
		assertFalse(startup.isFinishing());
	}

	/** No fix within the wait (10 s on the emulator build): the location question, then on to the tabs; gender and age reach the server once. */
	@Test
	public void withoutAFixAsksForALocationAndStoresGenderAndAgeAtLogin() throws Exception {
		Object[] user = newUser();
		prefs().edit().putBoolean(".agb_accepted", true).putLong("com.fentalio.user_id", (Long) user[0])
				.putString("com.fentalio.pwd_enc", (String) user[1]).putString(".gender", "f").putInt(".age_range", 31).commit();
		String product = Build.PRODUCT;
		ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "google_sdk");
		try {
			StartupActivity startup = launch();
			waitFor("location question", 20000, () -> dialog() != null && dialog().isShowing());
			assertEquals(app().getString(R.string.info_location), message(dialog()));
			dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			Intent where = nextStarted(SearchLocationActivity.class);
			shadowOf(startup).receiveResult(where, Activity.RESULT_CANCELED, null);
			awaitStarted(FentalioTabHost.class);
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "PRODUCT", product);
		}
		assertTrue(prefs().getBoolean(".gender_age_stored", false));
		JSONObject data = api("users/mobile_edit?userId=" + user[0] + "&password=" + user[1]).getJSONObject("userdata");
		assertEquals("f", data.getString("sex"));
		assertEquals(31, data.getInt("agerange"));
	}
}
