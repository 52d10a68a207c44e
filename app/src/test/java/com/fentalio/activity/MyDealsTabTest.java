/*
 * Checks the My Deals tab in two login states and its location header. The first test remembers
 * deal 104 for a fresh user through the API, then opens the tab logged in and expects only that
 * deal, with the empty label hidden. It then starts a new process logged out (id -1, empty hash)
 * and expects an empty list with the label shown. The second test queues addresses in
 * GivenGeocoder and moves the user location, so the header's postcode line changes while the tab
 * is open.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.fentalio.api.FentalioObject;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.valsaro.moreforme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The My Deals tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GivenGeocoder.class)
public class MyDealsTabTest {
	@Before
	public void setUp() throws Exception {
		// A fresh process for each test keeps the login and loaded deals of one test out of the
		// next.
		newProcess();
	}

	@Test
	public void theLoggedInUsersRememberedDealsOrTheNoDealsLabel() throws Exception {
		NewUser user = newUser();
		api("vouchers/mobile_remember?voucherid=104&userId=" + user.id + "&password=" + user.passwordHash);
		MyDealsTabActivity myDeals = openTab(launchToTabs(user.id, user.passwordHash), R.string.tabname_my_deals, MyDealsTabActivity.class);
		assertEquals(1, myDeals.getListAdapter().getCount());
		assertEquals(104, ((FentalioObject) myDeals.getListAdapter().getItem(0)).getId());
		assertEquals(View.GONE, myDeals.findViewById(R.id.lblNoDealsYet).getVisibility());

		// The second half needs its own process so the user logged in above is gone.
		newProcess();
		myDeals = openTab(launchToTabs(-1, ""), R.string.tabname_my_deals, MyDealsTabActivity.class);
		assertEquals(0, myDeals.getListAdapter().getCount());
		assertEquals(View.VISIBLE, myDeals.findViewById(R.id.lblNoDealsYet).getVisibility());
	}

	/** The location listener it implements is registered while the tab shows. */
	@Test
	public void theAddressHeaderFollowsANewLocation() throws Exception {
		GivenGeocoder.results.add(address("Stephansplatz 1", "1010 Wien", LAT, LNG));
		MyDealsTabActivity myDeals = openTab(launchToTabs(-1, ""), R.string.tabname_my_deals, MyDealsTabActivity.class);
		TextView header = myDeals.findViewById(R.id.txtLocation);
		waitFor("address", () -> header.getText().toString().equals("1010 Wien"));
		// Entry 0 is swapped before the location moves, so the lookup the move triggers answers
		// with Graz instead of the first address.
		GivenGeocoder.results.set(0, address("Hauptplatz 1", "8010 Graz", 47.0708, 15.4382));
		LocationProviderServiceSingleton.getInstance().setUserLocation(47.0708, 15.4382);
		waitFor("new address", () -> header.getText().toString().equals("8010 Graz"));
	}
}
